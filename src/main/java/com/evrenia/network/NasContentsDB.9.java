package com.evrenia.network;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Deletes or detaches track rows, and adjusts the owning album, depending on each track's
 * destination code and the db_type of the caller.
 */
public class NasContentsDB {
	/**
	 *	DBアクセスクラス 
	 */
    private PlayListDBAccess mPlaylistDB;
    
    /**
     * 外部のデータベースアクセス部との接続種別
     */
    public enum db_type {
        type_nas,
        type_local,
        type_media,
        type_local_media,
        type_local_nas,
    };
    
    //==================================================================================
    // 楽曲
    //==================================================================================
    
    /**
     * 削除処理
     */
    public boolean deleteTrack(
            SQLiteDatabase db, String strTrackID, db_type dbType, boolean bForceDelete) {

        // A caller-supplied database is used as is and never closed here. Only a database opened
        // below is closed in finally.
        SQLiteDatabase sqlite = db;
        ContentValues data = null;
        Cursor dbCursor = null;
        Cursor dbAlbumCursor = null;
        
        boolean ret = false;
        String albumID = null;
        String strDestination = null;
        
        boolean isDBOpen = false;
        
        // With no database passed in, a writable one is opened and isDBOpen marks it for closing.
        // This also holds on the early returns inside try.
        if (sqlite == null) {
            sqlite = mPlaylistDB.getWritableDatabase();
            isDBOpen = true;
        }
        
        try {
            
            dbCursor = sqlite.rawQuery(
                    "SELECT * FROM track WHERE track_id = ?", 
                    new String[] { strTrackID });
            
            if (dbCursor.moveToFirst()) {
                
                // Column 15 of "SELECT *" is read as the destination code, so this depends on the
                // track table's column order.
                strDestination = dbCursor.getString(15);
                
                // Only db_type.type_nas matches this branch. The row is kept and its NAS paths are
                // cleared, with destination mapped 3→5, 6→4 and 7→1.
                if ( ((null != strDestination) && (("3".equals(strDestination)) || ("6".equals(strDestination)) || ("7".equals(strDestination))))
                        && (dbType == db_type.type_nas) ) {

                    data = new ContentValues();
                    
                    if ("3".equals(strDestination)) {
                        data.put("destination", "5");
                    } else if ("6".equals(strDestination)) {
                        data.put("destination", "4");
                    } else if ("7".equals(strDestination)) {
                        data.put("destination", "1");
                    }
                    
                    data.put("nas_file_path", "");
                    data.put("nas_dir_path", "");
                    
                    sqlite.update("track", data, "track_id = ? ",
                            new String[] { strTrackID });
                    ret = true;
                    return true;
                    
                } else if ((("3".equals(strDestination)) || ("5".equals(strDestination)) || ("7"
                        .equals(strDestination)))
                        && (dbType == db_type.type_local)) {

                    // The row is kept with its local paths cleared (3→2, 5→4, 7→6) when forced or
                    // when checkSameTrackFromTrackId is false. Otherwise the row is deleted.
                    if ((bForceDelete ||
                    		(!checkSameTrackFromTrackId(sqlite, strTrackID)))) {
                        data = new ContentValues();

                        if ("3".equals(strDestination)) {
                            data.put("destination", "2");
                        } else if ("5".equals(strDestination)) {
                            data.put("destination", "4");
                        } else if ("7".equals(strDestination)) {
                            data.put("destination", "6");
                        }
                        
                        data.put("file_path", "");
                        data.put("dir_path", "");
                        data.put("ms_track_id", "");
                        
                        sqlite.update("track", data, "track_id = ? ",
                                new String[] { strTrackID });

                    } else {
                        sqlite.delete("track", "track_id = ?",
                                new String[] { strTrackID });
                    }
                    ret = true;
                    return true;

                } else if ((("6".equals(strDestination)) || ("5".equals(strDestination)) || ("7"
                        .equals(strDestination)))
                        && (dbType == db_type.type_media)) {
                	
                    // Same rule as the local branch, but the media fields are cleared and
                    // destination is mapped 6→2, 5→1 and 7→3.
                    if ((bForceDelete ||
                    		(!checkSameTrackFromTrackId(sqlite, strTrackID)))) {
                        data = new ContentValues();

                        if ("6".equals(strDestination)) {
                            data.put("destination", "2");
                        } else if ("5".equals(strDestination)) {
                            data.put("destination", "1");
                        } else if ("7".equals(strDestination)) {
                            data.put("destination", "3");
                        }
                        data.put("media_file_path", "");
                        data.put("media_dir_path", "");
                        data.put("ms_media_track_id", "");
                        
                        sqlite.update("track", data, "track_id = ? ",
                                new String[] { strTrackID });
                        
                    } else {
                        sqlite.delete("track", "track_id = ?",
                                new String[] { strTrackID });
                    }
                    ret = true;
                    return true;
                } else if ((("7".equals(strDestination)) || ("3".equals(strDestination)) || ("6"
                        .equals(strDestination)))
                        && (dbType == db_type.type_local_media)) {

                    // Every accepted code (7, 3, 6) becomes "2", and both the media and the local
                    // fields are cleared.
                    if (bForceDelete || 
                    		(!checkSameTrackFromTrackId(sqlite, strTrackID))) {
                        data = new ContentValues();
                        data.put("destination", "2");

                        data.put("media_file_path", "");
                        data.put("media_dir_path", "");
                        data.put("ms_media_track_id", "");

                        data.put("file_path", "");
                        data.put("dir_path", "");
                        data.put("ms_track_id", "");
                        
                        sqlite.update("track", data, "track_id = ? ",
                                new String[] { strTrackID });
                    } else {
                        sqlite.delete("track", "track_id = ?",
                                new String[] { strTrackID });
                    }
                    ret = true;
                    return true;
                } else if ("1".equals(strDestination) && (dbType == db_type.type_nas)) {
                    // 削除対象外
                    return false;
                } else if (("1".equals(strDestination) && (dbType == db_type.type_media))) {
                    // These combinations leave the row unchanged and report false.
                    return false;
                } else if ("2".equals(strDestination) && (dbType == db_type.type_media)) {
                    return false;
                } else if ("2".equals(strDestination) && (dbType == db_type.type_local)) {
                    return false;
                } else if ("2".equals(strDestination) && (dbType == db_type.type_local_media)) {
                    return false;
                } else if (("4".equals(strDestination) && (dbType == db_type.type_local))
                		|| ("4".equals(strDestination) && (dbType == db_type.type_nas))) {
                    return false;
                } else {
                    
                    // Every remaining case, including a null destination and
                    // db_type.type_local_nas, deletes the row outright. Column 3 is the album id
                    // and column 10 is the track time.
                    albumID = dbCursor.getString(3);

                    dbAlbumCursor = sqlite.rawQuery(
                            "SELECT * FROM album WHERE album_id = ?",
                            new String[] { albumID });
                    // allTime stays 0 if the album row is missing. For example, an album all_time
                    // of 300 and a track time of 120 give 180. If only the track time fails to
                    // parse, the album total is kept unchanged.
                    int allTime = 0;
                    if (dbAlbumCursor.moveToFirst()) {
                        try {
                            allTime = Integer.parseInt(dbAlbumCursor.getString(11));
                            allTime -= Integer.parseInt(dbCursor.getString(10));
                        } catch (Exception e) {
                            Log.e("NasContentsDB", "deleteTrack:" + e);
                        }
                    }

                    // The track must be deleted before albumTrackCheck, so that the check no
                    // longer counts it.
                    sqlite.delete("track", "track_id = ?",
                            new String[] { strTrackID });

                    // An album with no remaining tracks is deleted instead of having its all_time
                    // rewritten.
                    if (!albumTrackCheck(sqlite, albumID)) {
                        deleteAlbum(sqlite, albumID, dbType);
                    } else {
                        data = new ContentValues();
                        data.put("all_time", allTime + "");
                        
                        sqlite.update("album", data, "album_id = ? ",
                                new String[] { albumID });
                    }

                    ret = true;
                    return true;
                }
            } else {
                // 該当する楽曲が無い場合も成功とする
                ret = true;
            }
        } catch (Exception e) {
            // An exception thrown before any return leaves ret false.
            Log.e("NasContentsDB", "deleteTrack:" + e);
        } finally {
            closeCursor(dbCursor);
            closeCursor(dbAlbumCursor);

            if (isDBOpen) {
                sqlite.close();
            }
        }

        return ret;
    }
}
