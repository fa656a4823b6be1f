package com.evrenia.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.evrenia.cdreco.CdrecoUtil;
import java.util.UUID;
import org.json.JSONObject;

public class NasContentsDB {

	private PlayListDBAccess mPlaylistDB;

	private String setTrack(SQLiteDatabase db, SQLiteStatement stmt, String tag, String tag2, String size,
										 String artistId, String track_date,
										 String play_count_ms, String play_count_dt,
										 String play_count_at, String play_count_pl,
										 String last_play_at,
										 String trackNumber, String title, String filePath, String msFilePath,
										 String phoneAlbumId, String destination,
										 String dirPath, String msDirPath, String msTrackId, String msMediaTrackId) {
		final String METHOD_NAME = "setTrack";
		String trackId = null;

		// Null strings become empty so that bindString, which rejects null, and the equals checks
		// below do not throw.
		if (tag == null) { tag = ""; }
		if (tag2 == null) { tag2 = ""; }
		if (size == null) { size = ""; }
		if (track_date == null) { track_date = ""; }
		if (play_count_ms == null) { play_count_ms = ""; }
		if (play_count_dt == null) { play_count_dt = ""; }
		if (play_count_at == null) { play_count_at = ""; }
		if (play_count_pl == null) { play_count_pl = ""; }
		if (last_play_at == null) { last_play_at = ""; }
		if (trackNumber == null) { trackNumber = ""; }
		if (title == null || title.length() == 0) { title = ""; }
		if (filePath == null) { filePath = ""; }
		if (msFilePath == null) { msFilePath = ""; }
		if (destination == null) { destination = ""; }
		if (dirPath == null) { dirPath = ""; }
		if (msDirPath == null) { msDirPath = ""; }
		if (msTrackId == null) { msTrackId = ""; }
		if (msMediaTrackId == null) { msMediaTrackId = ""; }

		boolean isOpen = false;
		// Without a caller's database, the method opens its own and closes it in finally. A
		// database passed in stays open.
		if (db == null) {
			db = mPlaylistDB.getWritableDatabase();
			isOpen = true;
		}

		Cursor cursor = null;
		String nas_file_path = null;
		String nas_dir_path = null;
		// 既存行の確認後に新しい行を追加するかどうか（前の行の結果を引き継ぐ）
		boolean isExistNasBin = false;

		try {
			String sql = "SELECT * FROM track WHERE artist_id = ? AND album_id = ? AND track_title = ? AND track_no = ?";
			String sqlParams[] = new String[] { artistId, phoneAlbumId, title, trackNumber };
			cursor = db.rawQuery(sql, sqlParams);

			// Every row matching artist, album, title and track number is visited. The last row
			// decides both the returned id and whether a new row is still inserted after the loop.
			if(cursor.moveToFirst()) {

				do {
					// Cursor columns are 0-based while the insert binds from 1. So cursor column
					// 15 is bind index 16, and columns 18 and 19 are bind indices 19 and 20.
					String destCd = cursor.getString(15);
					// The merged destination is the sum of the stored and incoming codes when they
					// share no part. For example, stored 2 with incoming 1 becomes 3, 1 with 4
					// becomes 5, and 5 with 2 becomes 7.
					if("2".equals(destCd)) {
						if (destination.equals("1")) {
							ContentValues values = new ContentValues();
							values.put("destination", "3");
							values.put("file_path", filePath);
							values.put("dir_path", dirPath);
							values.put("ms_track_id", msTrackId);
							db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
							isExistNasBin = false;
						}
						else if (destination.equals("4")) {
							ContentValues values = new ContentValues();
							values.put("destination", "6");
							values.put("media_file_path", msFilePath);
							values.put("media_dir_path", msDirPath);
							values.put("ms_media_track_id", msMediaTrackId);
							db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
							isExistNasBin = false;
						}
						else if (destination.equals("5")) {
							ContentValues values = new ContentValues();
							values.put("destination", "7");
							values.put("media_file_path", msFilePath);
							values.put("media_dir_path", msDirPath);
							values.put("ms_media_track_id", msMediaTrackId);
							values.put("file_path", filePath);
							values.put("dir_path", dirPath);
							values.put("ms_track_id", msTrackId);
							db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
							isExistNasBin = false;
						}
						else if (destination.equals("2")) {
							updateTrackNas(db, cursor, tag, tag2, size, track_date,
									play_count_ms, play_count_dt, play_count_at, play_count_pl, last_play_at,
									filePath, dirPath, msTrackId);
							isExistNasBin = false;
						}
					}
					else if ("1".equals(destCd)) {
						if (destination.equals("2")) {
							ContentValues values = new ContentValues();
							values.put("destination", "3");
							values.put("nas_file_path", filePath);
							values.put("nas_dir_path", dirPath);
							db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
							isExistNasBin = false;
						}
						else if (destination.equals("4")) {
							ContentValues values = new ContentValues();
							values.put("destination", "5");
							values.put("ms_media_track_id", msTrackId);
							values.put("media_dir_path", dirPath);
							values.put("media_file_path", filePath);
							db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
						}
						else if (destination.equals("1")) {
							// The same code is already stored, so this row is left alone and a
							// separate row is inserted after the loop.
							isExistNasBin = true;
						}
					}
					else if ("3".equals(destCd)) {
						if (destination.equals("1")) {
							// The incoming code is already part of this row, so a separate row is
							// inserted instead. It carries this row's NAS paths and the merged
							// code.
							nas_file_path = cursor.getString(18);
							nas_dir_path = cursor.getString(19);
							destination = "3";
							isExistNasBin = true;
						}
						// NASフラグを変更する
						else if (destination.equals("2")) {
							// An existing NAS path is replaced only when its file is not flac. The
							// row counts as handled either way.
							if (! CdrecoUtil.getSuffix(cursor.getString(18)).equals("flac")) {
								ContentValues values = new ContentValues();
								values.put("nas_file_path", filePath);
								values.put("nas_dir_path", dirPath);
								db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
							}
							isExistNasBin = false;
						}
						else if (destination.equals("4")) {
							ContentValues values = new ContentValues();
							values.put("destination", "7");
							values.put("ms_media_track_id", msTrackId);
							values.put("media_dir_path", dirPath);
							values.put("media_file_path", filePath);
							db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
							isExistNasBin = false;
						}
					}
					else if ("6".equals(destCd)) {

						if (destination.equals("1")) {
							// MEDIAフラッグを変更する
							ContentValues values = new ContentValues();
							values.put("destination", "7");
							values.put("ms_media_track_id", msTrackId);
							values.put("media_dir_path", dirPath);
							values.put("media_file_path", filePath);
							db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
							isExistNasBin = false;
						} else if (destination.equals("2")) {
							// NASフラグを変更する
							if (!CdrecoUtil.getSuffix(cursor.getString(18)).equals("flac")) {

								ContentValues values = new ContentValues();
								values.put("nas_file_path", filePath);
								values.put("nas_dir_path", dirPath);
								db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
							}
							isExistNasBin = false;
						} else if (destination.equals("4")) {

							nas_file_path = cursor.getString(18);
							nas_dir_path = cursor.getString(19);
							destination = "6";
							isExistNasBin = true;
						}
					}
					else if ("7".equals(destCd)) {
						if (destination.equals("1")) {
							nas_file_path = cursor.getString(18);
							nas_dir_path = cursor.getString(19);
							destination = "7";
							isExistNasBin = true;
						}
						else if (destination.equals("2")) {
							// NASフラグを変更する
							if (! CdrecoUtil.getSuffix(cursor.getString(18)).equals("flac")) {

								ContentValues values = new ContentValues();
								values.put("nas_file_path", filePath);
								values.put("nas_dir_path", dirPath);
								db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
							}
							isExistNasBin = false;
						}
						else if (destination.equals("4") || destination.equals("5")) {

							nas_file_path = cursor.getString(18);
							nas_dir_path = cursor.getString(19);
							destination = "7";
							isExistNasBin = true;
						}
					}
					else if ("4".equals(destCd)) {
						if (destination.equals("1")) {
							// MEDIAフラッグを変更する

							ContentValues values = new ContentValues();
							values.put("destination", "5");
							values.put("file_path", filePath);
							values.put("dir_path", dirPath);
							values.put("ms_track_id", msTrackId);
							db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
							isExistNasBin = false;
						}
						else if (destination.equals("2")) {
							ContentValues values = new ContentValues();
							values.put("destination", "6");
							values.put("nas_file_path", filePath);
							values.put("nas_dir_path", dirPath);
							db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
							isExistNasBin = false;
						}
						else if (destination.equals("4")) {
							isExistNasBin = true;
						}
					}
					else if ("5".equals(destCd)) {
						if (destination.equals("1")) {
							destination = "5";
							isExistNasBin = true;
						}
						else if (destination.equals("2")) {
							ContentValues values = new ContentValues();
							values.put("destination", "7");
							values.put("nas_file_path", filePath);
							values.put("nas_dir_path", dirPath);
							db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
							isExistNasBin = false;
						}
						else if (destination.equals("4")) {
							destination = "5";
							isExistNasBin = true;
						}
						else if (destination.equals("5")) {
							isExistNasBin = true;
						}
					}

					trackId = cursor.getString(0);
				} while (cursor.moveToNext());
				closeCursor(cursor);

				// Returning here skips the insert. The id is that of the last matched row.
				if (!isExistNasBin) {
					return trackId;
				}
			}

			closeCursor(cursor);
			trackId = UUID.randomUUID().toString();

			boolean isNewSqlStatement = false;
			// A statement passed in by the caller is reused and left open. Only a statement
			// compiled here is closed.
			if(stmt == null) {
				isNewSqlStatement = true;
				stmt = db.compileStatement("INSERT INTO track VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
			}

			stmt.bindString(1, trackId);
			stmt.bindString(5, tag);
			stmt.bindString(6, tag2);
			stmt.bindString(7, size);
			stmt.bindString(3, artistId);

			stmt.bindString(8, track_date);
			stmt.bindString(9, play_count_ms);
			stmt.bindString(10, play_count_dt);
			stmt.bindString(11, play_count_at);
			stmt.bindString(12, play_count_pl);
			stmt.bindString(13, last_play_at);
			stmt.bindString(14, trackNumber);
			stmt.bindString(15, title);
			stmt.bindString(4, phoneAlbumId);

			// A code of 2 stores its paths in the NAS columns. Other codes fill the file and media
			// path columns instead.
			if( destination.equals("2")) {
				stmt.bindString(19, filePath);
				stmt.bindString(20, dirPath);
			} else {
				if        (  (msTrackId  != null) && (filePath  != null) && (dirPath  != null) ) {
					stmt.bindString(17, filePath);
					stmt.bindString(18, dirPath);
					stmt.bindString(2, msTrackId);
				}
				if( (msMediaTrackId != null) && (msFilePath != null) && (msDirPath != null) ) {
					stmt.bindString(22, msFilePath);
					stmt.bindString(23, msDirPath);
					stmt.bindString(21, msMediaTrackId);
				}
			}

			// NASバイン保存
			if(nas_file_path != null && nas_dir_path != null) {
				stmt.bindString(19, nas_file_path);
				stmt.bindString(20, nas_dir_path);
			}

			stmt.bindString(16, destination);

			stmt.executeInsert();

			if(isNewSqlStatement) {
				stmt.close();
			}
		} catch (Exception e) {
			Log.e("NasContentsDB", METHOD_NAME + ":" + e);
		} finally {
			closeCursor(cursor);

			if(isOpen) {
				db.close();
			}
		}

		return trackId;
	}

	/**
	 * Returns "" when the key is missing, its value is not a String (JSON null included), or json
	 * is null.
	 */
	public String getJsonString(JSONObject json, String param) {
		String value;
		try {
			value = (String) json.get(param);
		} catch(Exception e) {
			value = "";
		}
		return value;
	}

}
