package com.evrenia.network;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;
import com.evrenia.cdcreater.data.TrackData;
import java.util.UUID;

import jp.wellavio.cdreco.R;

public class NasContentsDB {

	/** DBﾀｲﾌﾟ定義 */
	public static enum db_type {
		/** nasﾌｧｲﾙ(2) */
		type_nas,

		/** ﾛｰｶﾙﾌｧｲﾙ(1) */
		type_local,

		/** ﾒﾃﾞｨｱｻｰﾊﾞﾌｧｲﾙ(3) */
		type_media,

		/** ﾛｰｶﾙ,ﾒﾃﾞｨｱｻｰﾊﾞ(2,3) */
		type_local_media,

		/** ﾛｰｶﾙ,NAS(1,2) */
		type_local_nas,
	}

	private Context mContext;
	private PlayListDBAccess mPlaylistDB;

	/**
	 * アルバム削除
	 * @param db
	 * @param album_id
	 * @param type 削除対象のDBﾀｲﾌﾟ
	 * @return
	 */
	private boolean deleteAlbum(SQLiteDatabase db, String album_id, db_type type) {
		String			whereString;
		String[]		bindVal = new String[3];
		Cursor			trackCur = null;
		ContentValues	insertval;
		boolean			db_close_flag = false;

		// A database opened here is closed in finally. One passed in by the caller is left open.
		if(db == null){
			db = mPlaylistDB.getWritableDatabase();
			db_close_flag = true;
		}
		try {
			// Destination codes: 1 local, 2 NAS, 3 media server. Local and NAS deletes remove only
			// that side's tracks and may keep the album. Every other type removes all tracks and
			// the album row.
			if(type == db_type.type_local){
				/* ﾛｰｶﾙ */
				db.delete("track", "album_id = ? AND destination = ?", new String[] { album_id, "1" });
			}
			else if(type == db_type.type_nas){
				/* NAS */
				db.delete("track", "album_id = ? AND destination = ?", new String[] { album_id, "2" });
			}
			else{
				/* MTP/UPnP */
				db.delete("track", "album_id = ?", new String[] { album_id });
				db.delete("album", "album_id = ?", new String[] { album_id });
			    return true;
			}

		    whereString =
				"album_id = ? AND (destination = ? OR destination = ?)";
		    bindVal[0] = album_id;

		    if(type == db_type.type_local){
		    	/* NAS/MTP/UPnP の情報を探す */
			    bindVal[1] = "2"; // nas
			    bindVal[2] = "3"; // media
		    }
		    else{
		    	/* local/MTP/UPnP の情報を探す */
			    bindVal[1] = "1"; // local
			    bindVal[2] = "3"; // media
		    }

		    trackCur = db.rawQuery(
				"SELECT * FROM track WHERE " + whereString,
				bindVal);
		    // Any surviving track keeps the album row. Only when none is left at the other
		    // destinations is the album itself deleted.
		    if (trackCur.moveToFirst()) {
		    	/* 残りのTracksがあれば、destinationを変更 */
		    	insertval = new ContentValues();

		    	if(type == db_type.type_local){
		    		insertval.put("destination", "2");
		    	}
		    	else{
		    		insertval.put("destination", "1");
		    	}
			    insertval.put("file_path", "");
				insertval.put("dir_path", "");
			    insertval.put("ms_track_id", "");

				// Only rows at destination 3 are moved to the other side (2 after a local delete,
				// 1 after a NAS delete), and their paths and ms_track_id are blanked. Remaining
				// rows already at 1 or 2 are left unchanged.
				db.update("track", insertval,
						"album_id = ? AND destination = ?",
						new String[] { album_id, "3" });
		    }
		    else{
		    	/* 残りのTracksがなければ、Albumごと削除 */
		    	db.delete("album", "album_id = ?", new String[] { album_id });
			}
		}
		catch (Exception e) {
			Log.e("NasContentsDB", "deleteAlbum:" + e);
		    return false;
		}
		finally{
			if(trackCur != null){
				trackCur.close();
			}
			trackCur = null;
			if(db_close_flag){
				db.close();
			}
			db = null;
		}
		return true;
	}

	/**
	 * 指定アルバムIDからアルバムアーティスト名取得
	 * @param album_id
	 * @param artist_id
	 * @return artist_name
	 */
	public String getAlbumArtistName(SQLiteDatabase db, String album_id, String artist_id) {
		String sql_stmt;
		Cursor artistCur = null;
		Cursor albumCur = null;
		String artist_name;
		SQLiteDatabase rdb = null;
		boolean db_close_flag = false;
		TrackData data = null;

		if(db == null){
			rdb = mPlaylistDB.getWritableDatabase();
			db_close_flag = true;
		}
		else{
			rdb = db;
		}
		// The unknown-artist string is the fallback when no edited name, album or artist row is
		// found, or when a query throws.
		artist_name = mContext.getString(R.string.unknown_local_manager);
		data = getAlbumArtistEdit(rdb, artist_id, album_id);
		if(data != null && !TextUtils.isEmpty(data.AlbumArtist)){
			artist_name = data.AlbumArtist;
			if(db_close_flag){
				rdb.close();
			}
		}
		else{
			try {
				String[] uuid = {album_id};
				String sel;

				sql_stmt = "SELECT * FROM album WHERE album_id = ?";

				albumCur = rdb.rawQuery(sql_stmt, uuid);

				if (albumCur.moveToFirst()) {
					// Column 2 of album is artist_id, so the passed artist_id is replaced by the
					// one stored for the album.
					artist_id = albumCur.getString(2);
				}
				else {
					artist_id = null;
				}
				if (artist_id != null) {
					sel = "SELECT * FROM artist WHERE artist_id = ?";

					artistCur = rdb.rawQuery(sel, new String[] { artist_id });

					if (artistCur.moveToFirst()) {
						artist_name = artistCur.getString(2);
					}
				}
			}
			catch (Exception e) {
				/* 不明アーティスト名をそのまま返す */
			}
			finally {
				closeCursor(albumCur);
				albumCur = null;
				closeCursor(artistCur);
				artistCur = null;
				if(db_close_flag){
					rdb.close();
				}
				rdb = null;
			}
		}
		return artist_name;
	}

	/**
	 * 指定アーティストIDからアーティスト名取得
	 * @param artist_id
	 * @return artist_name
	 */
	public String getTrackArtistName(SQLiteDatabase db, String artist_id) {
		String sel;
		Cursor artistCur = null;
		String artist_name;
		SQLiteDatabase rdb = null;
		boolean db_close_flag = false;

		if(db == null){
			rdb = mPlaylistDB.getWritableDatabase();
			db_close_flag = true;
		}
		else{
			rdb = db;
		}
		try {
			artist_name = mContext.getString(R.string.unknown_local_manager);
			sel = "SELECT * FROM artist WHERE artist_id = ?";

			artistCur = rdb.rawQuery(sel, new String[] { artist_id });

			if (artistCur.moveToFirst()) {
				artist_name = artistCur.getString(2);
			}
		}
		catch (Exception e) {
			artist_name = mContext.getString(R.string.unknown_local_manager);
		}
		finally {
			closeCursor(artistCur);
			artistCur = null;
			if(db_close_flag){
				rdb.close();
			}
			rdb = null;
		}
		return artist_name;
	}

	/**
	 * ｱｰﾃｨｽﾄ情報挿入/更新
	 * @param artist_name
	 * @param artistReading
	 * @param db
	 * @return
	 */
	private String setArtist(SQLiteDatabase db, String artist_name, String artistReading) {
		String uuid = null;
		Cursor artistCur = null;
		boolean db_close_flag = false;

		if(db == null){
			db = mPlaylistDB.getWritableDatabase();
			db_close_flag = true;
		}
		try {
			// An empty or null name is stored under the unknown-artist string, so all nameless
			// artists share one row.
			if (artist_name == null || artist_name.equals("")) {
				artist_name = mContext.getString(R.string.unknown_local_manager);
			}

			if(artistReading == null){
				/* localの場合はnull */
				artistReading = "";
			}

			if (artist_name != null) {
				String where;

				where = "artist_name = ?";
				// Lookup is by name only. An existing artist keeps its uuid and its reading is not
				// updated.
				artistCur = db.rawQuery("SELECT * FROM artist WHERE " + where, new String[] { artist_name });
			}

			/* artistがすでに存在する場合 */
			if (artistCur != null && artistCur.moveToFirst()) {
				uuid = artistCur.getString(0);
			}
			else{
				/* artistがすでに存在しない場合 */
				SQLiteStatement art = db.compileStatement("INSERT INTO artist VALUES (?,?,?);");

				uuid = UUID.randomUUID().toString();

				// Column order is id, reading, name. The name goes to index 3 and is read back
				// later as column 2.
				art.bindString(1, uuid);
				art.bindString(3, artist_name);
				art.bindString(2, artistReading);

				art.executeInsert();
				art.close();
				art = null;
			}
		}
		catch (Exception e) {
			Log.e("NasContentsDB", "setArtist:" + e);
		}
		finally{
			closeCursor(artistCur);
			artistCur = null;
			if(db_close_flag){
				db.close();
			}
			db = null;
		}
		return uuid;
	}

	/**
	 * 指定ｱﾙﾊﾞﾑIDから楽曲時間合計の取得
	 * @param db
	 * @param album_id
	 * @return 合計(sec)
	 */
	private int getAlbumDuration(SQLiteDatabase db, String album_id) {
		Cursor album_cur = null;
		boolean db_close_flag = false;
		int count = 0;
		String sql_stmt;

		if(db == null){
			db = mPlaylistDB.getWritableDatabase();
			db_close_flag = true;
		}

		sql_stmt = "SELECT * FROM album WHERE album_id = ?";

		album_cur = db.rawQuery(sql_stmt, new String[] { album_id });

		if (album_cur.moveToFirst()) {
			// Column 11 is all_time, bound at index 12 on insert.
			int column = 11; /* all_time */
			String duration;

			try {
				duration = album_cur.getString(column);
				// A null or non-numeric all_time leaves the result at 0.
				count = Integer.parseInt(duration);
			}
			catch (Exception e) {
			}
		}
		closeCursor(album_cur);
		album_cur = null;
		if(db_close_flag){
			db.close();
			db = null;
		}
		return count;
	}

	/**
	 * 楽曲時間の更新、ｱﾙﾊﾞﾑ情報挿入/更新
	 * @param db
	 * @param album
	 * @param uuid
	 * @param album_name
	 * @param artist_name
	 * @param artist_id
	 * @param album_edit
	 * @param year
	 * @param album_jacket
	 * @param plx_path
	 * @param dir_path
	 * @param jacket_url
	 * @param all_time
	 * @param ms_album_id
	 * @param type
	 */
	private void setAlbum(SQLiteDatabase db, SQLiteStatement album, String uuid,
			String album_name, String artist_name, String artist_id,
			String album_edit, String year, String album_jacket,
			String plx_path, String dir_path, String jacket_url,
			String all_time, String ms_album_id, db_type type){

		try{
			Cursor trackCur2 = null;
			String recentArtistId = null, compilation = "0";
			SQLiteDatabase xdb = null;
			boolean sqlstmt_close = false;
			boolean db_close_flag = false;

			// bindString rejects null, so every bound value except artist_id is defaulted to ""
			// first.
			uuid = uuid == null ? "" : uuid;
			album_name = (album_name == null || album_name.length() == 0) ? "" : album_name;
			album_edit = album_edit == null ? "" : album_edit;
			year = year == null ? "" : year;
			album_jacket = album_jacket == null ? "" : album_jacket;
			plx_path = plx_path == null ? "" : plx_path;
			dir_path = dir_path == null ? "" : dir_path;
			jacket_url = jacket_url == null ? "" : jacket_url;
			all_time = all_time == null ? "" : all_time;
			ms_album_id = ms_album_id == null ? "" : ms_album_id;

			if(db == null){
				xdb = mPlaylistDB.getWritableDatabase();
				db_close_flag = true;
			}
			else{
				xdb = db;
			}

			try {
				/* ｱﾙﾊﾞﾑに入っている楽曲のアーティストを調べる */
				trackCur2 = xdb.rawQuery("SELECT * FROM track WHERE album_id = ?", new String[] { uuid });

				// compilation becomes "1" as soon as two tracks of the album carry different
				// artist ids in column 2. One track, or all tracks sharing one artist, leaves it
				// "0".
				if (trackCur2.moveToFirst()) {
					do {
						String track_artist_id = trackCur2.getString(2);

						if (recentArtistId == null) {
							recentArtistId = track_artist_id;
							continue;
						}
						if (!recentArtistId.equals(track_artist_id)) {
							/* Trackで複数のアーティストが存在する場合 */
							/* コンピレーション判定=1 */
							compilation = "1";
							break;
						}
					} while (trackCur2.moveToNext());
				}
			}
			catch (Exception e) {
				Log.e("NasContentsDB", "setAlbumTrackCursor:" + e);
			}
			finally {
				closeCursor(trackCur2);
			}

			try {
				// An existing album is matched by artist_id and album_name, not by uuid. So a
				// second uuid for the same name and artist updates the first row instead of
				// inserting.
				trackCur2 = xdb.rawQuery("SELECT * FROM album WHERE artist_id = ? AND album_name = ?", new String[] { artist_id, album_name });

				if (trackCur2.moveToFirst()) {
					/* アルバムがすでに挿入されていれば、そのアルバム名のアルバムから楽曲時間合計を更新 */
					ContentValues values = new ContentValues();

					if (jacket_url != null && jacket_url.length() > 0) {
						if (type == db_type.type_nas) {
							values.put("nas_jacket_url", jacket_url);
						} else {
							values.put("jacket_url", jacket_url);
						}
					}
					values.put("all_time", all_time);
					values.put("compilation", compilation);
					// Both "" and "-1" count as no server album id, so a known id is never
					// overwritten by them.
					if (!ms_album_id.equals("") && !ms_album_id.equals("-1")) {
						values.put("ms_album_id", ms_album_id);
					}

					xdb.update("album", values, "artist_id = ? AND album_name = ?", new String[] { artist_id, album_name });
					return;
				}
			}
			catch (Exception e) {
				Log.e("NasContentsDB", "update album:" + e);
			}

			finally {
				closeCursor(trackCur2);
			}

			try {
				// A statement passed in by the caller is reused and stays open. Only one compiled
				// here is closed.
				if(album == null){
					album = xdb.compileStatement("INSERT INTO album VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);");
					sqlstmt_close = true;
				}

				/* 新規アルバム登録処理 */
				album.bindString(1, uuid);
				album.bindString(4, album_name);
				album.bindString(5, compilation);
				album.bindString(3, artist_id);
				album.bindString(6, album_edit);
				album.bindString(7, year);
				album.bindString(8, album_jacket);
				album.bindString(9, plx_path);
				album.bindString(10, dir_path);
				// Only one of the two jacket columns is bound. NAS rows get index 13 and others
				// get index 11.
				if (jacket_url != null && jacket_url.length() > 0) {
					if (type == db_type.type_nas) {
						album.bindString(13, jacket_url);
					} else {
						album.bindString(11, jacket_url);
					}
				}
				album.bindString(12, all_time);
				album.bindString(2, ms_album_id);

				album.executeInsert();

				if(sqlstmt_close){
					album.close();
				}
			}
	    	catch (Exception e){
				Log.e("NasContentsDB", "setAlbum:" + e);
	    	}
			finally{
				if(db_close_flag){
					xdb.close();
				}
				xdb = null;
			}
		}finally{
			/* 何もしない */
		}
	}
}
