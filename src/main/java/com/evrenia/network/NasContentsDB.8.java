package com.evrenia.network;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.evrenia.cdcreater.data.TrackData;

import jp.wellavio.cdreco.R;

public class NasContentsDB {

	public static enum db_type {
		type_nas,
		type_local,
		type_media,
		type_local_media,
		type_local_nas,
	};
	
	private PlayListDBAccess mPlaylistDB;
	private Context mContext;
	
	public TrackData getTrackDataFromDB(
			SQLiteDatabase db,
			String artist,
			String album_artist,
			String album,
			String title,
			String track_no) {
		String sql;
		Cursor artist_data = null;
		Cursor album_data = null;
		Cursor track_data = null;
		TrackData trackData = null;
		boolean need_close = false;
		int flags;
		
		// An empty or null artist is replaced by the localized unknown-artist string so it can
		// match the artist row stored under that name.
		if(artist == null || artist.equals(""))
			artist = mContext.getString(R.string.unknown_local_manager);
		if(album_artist == null || album_artist.equals(""))
			album_artist = mContext.getString(R.string.unknown_local_manager);
		// A null db means this call opens its own connection and closes it in finally. A db passed
		// in is left open for the caller.
		if(db == null) {
			db = mPlaylistDB.getWritableDatabase();
			need_close = true;
		}
		try {
			sql = "SELECT * FROM artist WHERE artist_name = ?";
			artist_data = db.rawQuery(sql, new String[]{artist});
			if(artist_data != null && artist_data.moveToFirst()) {
				// The album is looked up under the artist_id of artist. The track is looked up
				// under the artist_id of album_artist, so both names must exist as artist rows.
				sql = "SELECT * FROM album WHERE album_name = ? AND artist_id = ?";
				album_data = db.rawQuery(sql, new String[]{album, artist_data.getString(0)});
				if(album_data != null && album_data.moveToFirst()) {
					// Closes the first artist cursor before the variable is reused. Otherwise only
					// the second cursor would be closed in finally.
					closeCursor(artist_data);
					sql = "SELECT * FROM artist WHERE artist_name = ?";
					artist_data = db.rawQuery(sql, new String[]{album_artist});
				
					if(artist_data != null && artist_data.moveToFirst()) {
						sql = "SELECT * FROM track WHERE artist_id = ? AND album_id = ? AND track_title = ? AND track_no = ?";
						track_data = db.rawQuery(sql, new String[]{artist_data.getString(0), album_data.getString(0), title, track_no});
						
						if(track_data != null && track_data.moveToFirst()) {
							trackData = new TrackData();
							trackData.DBAlbumId = track_data.getString(3);
							trackData.DBArtistId = track_data.getString(2);
							trackData.DBTrackId = track_data.getString(0);
							trackData.TrackId = track_data.getString(1);
							trackData.MediaTrackId = track_data.getString(20);
							trackData.Title = track_data.getString(14);
							// This parse is not guarded, so a non-numeric track_no falls through
							// to the outer catch and the method returns null.
							trackData.TrackNo = Integer.parseInt(track_data.getString(13));
							trackData.Artist = album_artist;
							try {
								// A bad or missing duration leaves Duration at its default instead
								// of failing the lookup.
								trackData.Duration = Integer.parseInt(track_data.getString(10));
							} catch(Exception unused) {
								
							}
							trackData.Album = album_data.getString(3);
							trackData.Artwork = getArtWork(album_data.getString(10), album_data.getString(12));
							// save flags: bit 0 = local, bit 1 = NAS, bit 2 = media
							flags = track_data.getInt(15);
							// Each bit in sources matches its flag bit: index 0 is local, 1 is NAS
							// and 2 is media. For example, flags 5 sets indices 0 and 2 and fills
							// the local and media paths. The checks are independent, so their
							// order does not matter.
							trackData.sources.clear();
							if((flags & 1) != 0) {
								trackData.sources.set(0);
								trackData.localDirPath = track_data.getString(17);
								trackData.localFilePath = track_data.getString(16);
							}
							if((flags & 4) != 0) {
								trackData.sources.set(2);
								trackData.mediaDirPath = track_data.getString(22);
								trackData.mediaFilePath = track_data.getString(21);
							}
							if((flags & 2) != 0) {
								trackData.sources.set(1);
								trackData.nasDirPath = track_data.getString(19);
								trackData.nasFilePath = track_data.getString(18);
							}
							return trackData;
						}
					}
				}
			}
		} catch(Exception unused) {
			
		} finally {
			closeCursor(artist_data);
			closeCursor(album_data);
			closeCursor(track_data);
			if(need_close) {
				db.close();
			}
		}
		return null;
	}

	/**
	 * Returns true only if at least one track row still refers to album_id.
	 */
	private boolean albumTrackCheck(SQLiteDatabase db, String album_id) {
		Cursor track_data = null;
		boolean result = false;
		String sql;
		boolean need_close = false;
		
		if(db == null) {
			db = mPlaylistDB.getWritableDatabase();
			need_close = true;
		}
		try {
			sql = "SELECT * FROM track WHERE album_id = ?";
			track_data = db.rawQuery(sql, new String[]{album_id});
			if(track_data != null && track_data.moveToFirst()) {
				result = true;
			} else {
				result = false;
			}
		} catch(Exception unused) {
			result = false;
		} finally {
			closeCursor(track_data);
			if(need_close)
				db.close();
		}
		
		return result;
	}

	private boolean checkSameTrackFromTrackId(SQLiteDatabase db, String track_id) {
		boolean result = false;
		boolean need_close = false;
		Cursor trackdata = null;
		
		String artist_id = null;
		String album_id = null;
		String title = null;
		String track_no = null;
		if(db == null) {
			db = mPlaylistDB.getWritableDatabase();
			need_close = true;
		}
		try {
			trackdata = db.rawQuery("SELECT * FROM track WHERE track_id = ?", new String[]{track_id});

			// If track_id has no row, the four values stay null. rawQuery rejects null binding
			// arguments, so the next query throws and the result is false.
			if(trackdata != null && trackdata.moveToFirst()) {
				title     = trackdata.getString(14);
				track_no  = trackdata.getString(13);
				artist_id = trackdata.getString(2);
				album_id  = trackdata.getString(3);
			}
			closeCursor(trackdata);

			trackdata = db.rawQuery("SELECT * FROM track WHERE artist_id = ? AND album_id = ? AND track_title = ? AND track_no = ?",
				new String[] {artist_id, album_id, title, track_no});
			
			// The track itself is one of the matches, so a count above 1 means another row shares
			// its artist, album, title and number.
			if(trackdata.getCount() > 1) {
				result = true;
			} else
				result = false;
		} catch(Exception e) {
			Log.e("NasContentsDB", "deleteTrack:" + e);
			result = false;
		} finally {
			closeCursor(trackdata);
			if(need_close)
				db.close();
		}
		return result;
	}

	public boolean deleteTrackFromMsId(SQLiteDatabase db, Long ms_id, db_type db_mode) {
		boolean result = false;
		boolean need_close = false;
		Cursor trackdata = null;
		
		if(db == null) {
			db = mPlaylistDB.getWritableDatabase();
			need_close = true;
		}
		try {
			// A row matches if ms_id is either its track id or its media track id. Each matching
			// row is deleted.
			trackdata = db.rawQuery("SELECT * FROM track WHERE ms_track_id = ? OR ms_media_track_id = ?", 
					new String[]{"" + ms_id, "" + ms_id});
			if(trackdata.moveToFirst()) {
				do {
					deleteTrack(db, trackdata.getString(0), db_mode, false);
				} while(trackdata.moveToNext());
				result = true;
			} else
				result = false;
		} catch(Exception e) {
			Log.e("NasContentsDB", "deleteTrackFromMsId:" + e);
			result = false;
		} finally {
			closeCursor(trackdata);
			if(need_close)
				db.close();
		}
		return result;
	}

	public boolean deleteTrackFromName(SQLiteDatabase db, String artist_name, String album_name,
			String track_name, String track_no, db_type db_mode) {
		boolean need_close = false;
		boolean ret = false;
		Cursor tmp = null;
		Cursor tmp2 = null;
		String artist_id = null;
		String album_id = null;
		
		if(db == null) {
			db = mPlaylistDB.getWritableDatabase();
			need_close = true;
		}
		try {
			// An empty artist name maps to the literal "<unknown>" here, not to the localized
			// string used in getTrackDataFromDB.
			tmp = db.rawQuery("SELECT * FROM artist WHERE artist_name = ?", new String[] {
					(artist_name == null || artist_name.length() == 0) ? "<unknown>" : artist_name
			});
			if(tmp.moveToFirst()) {
				artist_id = tmp.getString(0);
			}
			closeCursor(tmp);
			// The album is matched by name only, and the first matching row is used whatever its
			// artist.
			tmp2 = db.rawQuery("SELECT * FROM album WHERE album_name = ?", new String[] {album_name});
			if(tmp2.moveToFirst()) {
				album_id = tmp2.getString(0);
			}
			closeCursor(tmp2);
			if(artist_id != null && album_id != null) {
				ret = deleteTrackFromIds(db, artist_id, album_id, track_name, track_no, db_mode);
			} else
				ret = false;
			
		} catch(Exception e) {
			Log.e("NasContentsDB", "deleteTrack:" + e);
			ret = false;
		} finally {
			closeCursor(tmp);
			closeCursor(tmp2);
			if(need_close)
				db.close();
		}
		return ret;
	}

	public boolean deleteTrackFromIds(SQLiteDatabase db, String artist_id, String album_id,
			String track_name, String track_no, db_type db_mode) {
		Cursor trackdata = null;
		String sql;
		boolean result = false;
		boolean need_close = false;
		
		if(db == null) {
			db = mPlaylistDB.getWritableDatabase();
			need_close = true;
		}
		try {
			sql = "SELECT * FROM track WHERE artist_id = ? AND album_id = ? AND track_title = ? AND track_no = ?";
	
			trackdata = db.rawQuery(sql, new String[]{artist_id, album_id, track_name, track_no});
			if(trackdata.moveToFirst()) {
				while(true) {
					deleteTrack(db, trackdata.getString(0), db_mode, false);
					if(!trackdata.moveToNext())
						break;
				}
			}
			// succeeds even when no matching track exists
			result = true;
		} catch(Exception e) {
			Log.e("NasContentsDB", "deleteTrack:" + e);
			result = false;
		} finally {
			closeCursor(trackdata);
			if(need_close)
				db.close();
		}
		return result;
		
	}

	public boolean deleteTrackFromIdAll(SQLiteDatabase db, String track_id, db_type db_mode) {
		boolean result = false;
		boolean need_close = false;
		Cursor trackdata = null;
		String album_id = null;
		String artist_id = null;
		String track_name = null;
		String track_no = null;
		
		if(db == null) {
			db = mPlaylistDB.getWritableDatabase();
			need_close = true;
		}
		try {
			trackdata = db.rawQuery("SELECT * FROM track WHERE track_id = ?", new String[]{track_id});

			if(trackdata != null && trackdata.moveToFirst()) {
				track_name = trackdata.getString(14);
				track_no   = trackdata.getString(13);
				artist_id  = trackdata.getString(2);
				album_id   = trackdata.getString(3);
			}
			closeCursor(trackdata);
			
			// When track_id has no row, null ids are passed on. deleteTrackFromIds then fails
			// inside its own try and returns false.
			result = deleteTrackFromIds(db, artist_id, album_id, track_name, track_no, db_mode);
		} catch(Exception e) {
			Log.e("NasContentsDB", "deleteTrack:" + e);
			result = false;
		} finally {
			closeCursor(trackdata);
			if(need_close)
				db.close();
		}
		
		return result;
	}
}
