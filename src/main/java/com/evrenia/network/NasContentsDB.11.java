package com.evrenia.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.evrenia.cdreco.CdrecoUtil;
import java.util.UUID;

public class NasContentsDB {

    /**
     * Only type_nas changes behaviour in this class; it routes jacket URLs to the NAS column.
     */
    public enum db_type {
        type_nas,
        type_local,
        type_media,
        type_local_media,
        type_local_nas,
    }

    private PlayListDBAccess mPlaylistDB;

    /**
     * Inserts the album keyed by msalbum_id, or updates compilation, play time, jacket and
     * optionally artist when a row with that msalbum_id already exists. A null db opens a writable
     * database for this call, and a null stmt compiles a one-off insert that is closed afterwards.
     * A stmt passed in is left open for the caller.
     */
    private void setAlbumByMSAlbumID(SQLiteDatabase db, SQLiteStatement stmt, String album_id,
                                     String album_name, String artist_name,
                                     String artist_id, String genre, String year_of_release,
                                     String comment, String composer,
                                     String super_contents_list, String jacket_url,
                                     String allTime, String msalbum_id, db_type type,
                                     boolean bUpdateArtist) {
        // Nulls become empty strings because SQLiteStatement.bindString rejects null.
        if (album_id == null) {
            album_id = "";
        }
        if (album_name == null || album_name.length() == 0) {
            album_name = "";
        }
        if (genre == null) {
            genre = "";
        }
        if (year_of_release == null) {
            year_of_release = "";
        }
        if (comment == null) {
            comment = "";
        }
        if (composer == null) {
            composer = "";
        }
        if (super_contents_list == null) {
            super_contents_list = "";
        }

        if (jacket_url == null) {
            jacket_url = "";
        }

        if (allTime == null) {
            allTime = "";
        }

        if (msalbum_id == null) {
            msalbum_id = "";
        }


        boolean bNewDb = false;
        if (db == null) {
            bNewDb = true;
            db = mPlaylistDB.getWritableDatabase();
        }


        // The album is a compilation when its tracks have more than one artist
        String cpltn = "0";
        Cursor cur = null;
        try {
            String select = "SELECT * FROM track WHERE album_id = ?";
            cur = db.rawQuery(select, new String[]{album_id});
            boolean next = cur.moveToFirst();
            String artist = null;
            while (next) {
                // Column 2 of track is compared as the artist; the first differing value marks the
                // album as a compilation, so one or zero tracks give "0".
                String sTemp = cur.getString(2);
                if (artist == null) {
                    artist = sTemp;
                } else {
                    if (!artist.equals(sTemp)) {
                        cpltn = "1";
                        break;
                    }
                }
                next = cur.moveToNext();
            }
        } catch (Exception e) {
            Log.e("NasContentsDB", "setAlbumTrackCursor:" + e);
        }finally {
            closeCursor(cur);
        }

        cur = null;
        try {
            cur = db.rawQuery("SELECT * FROM album WHERE ms_album_id = ?", new String[]{msalbum_id});
            if (cur.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                // An empty jacket URL leaves the stored URL untouched. NAS albums keep their
                // jacket in nas_jacket_url so it never overwrites the local jacket_url.
                if( jacket_url != null && jacket_url.length() > 0 ) {
                    if( type == db_type.type_nas ) {
                        contentValues.put("nas_jacket_url", jacket_url);
                    }
                    else {
                        contentValues.put("jacket_url", jacket_url);
                    }
                }
                contentValues.put("all_time", allTime);
                contentValues.put("compilation", cpltn);
                if (bUpdateArtist) {
                    contentValues.put("artist_id", artist_id);
                }
                // An existing album is only updated, so the insert below runs only when no row
                // matched or the lookup threw.
                db.update("album", contentValues, "ms_album_id = ?", new String[]{msalbum_id});
                return;
            }
        } catch (Exception e) {
            Log.e("NasContentsDB", "update album:" + e);
        }finally {
            closeCursor(cur);
        }


        try {
            boolean bNewStmt = false;
            if (stmt == null) {
                // Thirteen columns are bound by position: 1 album_id, 2 ms_album_id, 3 artist_id,
                // 4 album_name, 5 compilation, 11 jacket_url, 12 all_time, 13 nas_jacket_url.
                stmt = db.compileStatement("INSERT INTO album VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);");
                bNewStmt = true;
            }
            stmt.bindString(1, album_id);
            stmt.bindString(4, album_name);
            stmt.bindString(5, cpltn);
            stmt.bindString(3, artist_id);
            stmt.bindString(6, genre);
            stmt.bindString(7, year_of_release);
            stmt.bindString(8, comment);
            stmt.bindString(9, composer);
            stmt.bindString(10, super_contents_list);
            // Only one of parameters 11 and 13 is bound.
            if( jacket_url != null && jacket_url.length() > 0 ) {
                if( type == db_type.type_nas ) {
                    stmt.bindString(13, jacket_url);
                }
                else {
                    stmt.bindString(11, jacket_url);
                }
            }
            stmt.bindString(12, allTime);
            stmt.bindString(2, msalbum_id);
            stmt.executeInsert();
            if (bNewStmt) {
                stmt.close();
            }
        } catch (Exception e) {
            Log.e("NasContentsDB", "setAlbum:" + e);
        } finally {
            if (bNewDb) {
                db.close();
            }
        }
    }


    /**
     * Returns column 0 of the album matching this artist and name, or a fresh random UUID when
     * none matches. Nothing is inserted here. Returns null if the query throws.
     */
    private String getNextAlbumId(SQLiteDatabase db, String sArtistID, String sAlbum) {
        String sAlbumId = null;
        boolean bNewDb = false;
        if (db == null) {
            bNewDb = true;
            db = mPlaylistDB.getWritableDatabase();
        }
        Cursor cur = null;
        try {
            String select = "SELECT * FROM album WHERE artist_id = ? AND album_name = ?";
            cur = db.rawQuery(select, new String[]{sArtistID, sAlbum});

            if (cur.moveToFirst()) {
                sAlbumId = cur.getString(0);
            }
            else {
                UUID uuid = UUID.randomUUID();
                sAlbumId = uuid.toString();
            }
        } catch (Exception e) {
            Log.e("NasContentsDB", "getNextAlbumId:" + e);
        }finally {
            closeCursor(cur);
            if (bNewDb) {
                db.close();
            }
        }
        return sAlbumId;
    }

    /**
     * Same as getNextAlbumId, but the match is by msalbum_id alone.
     */
    private String getNextAlbumByMSAlbumID(SQLiteDatabase db, String msalbum_id) {
        String sAlbumId = null;
        boolean bNewDb = false;
        if (db == null) {
            bNewDb = true;
            db = mPlaylistDB.getWritableDatabase();
        }
        Cursor cur = null;
        try {
            String select = "SELECT * FROM album WHERE ms_album_id = ? ";
            cur = db.rawQuery(select, new String[]{msalbum_id});
            if (cur.moveToFirst()) {
                sAlbumId = cur.getString(0);
            }
            else {
                UUID uuid = UUID.randomUUID();
                sAlbumId = uuid.toString();
            }
        } catch (Exception e) {
            Log.e("NasContentsDB", "getNextAlbumId:" + e);
        }finally {
            closeCursor(cur);
            if (bNewDb) {
                db.close();
            }
        }
        return sAlbumId;
    }


    /**
     * True only when a track matches all four of artist, album, title and track number.
     */
    private boolean checkSameTrack(SQLiteDatabase db, String sArtistID, String sAlbumID, String sTrackTitle, String sTrackNo) {
        boolean bNewDb = false;
        boolean b_result = false;
        if (db == null) {
            bNewDb = true;
            db = mPlaylistDB.getWritableDatabase();
        }
        Cursor cur = null;
        try {
            String select = "SELECT * FROM track WHERE artist_id = ? AND album_id = ? AND track_title = ? AND track_no = ?";
            cur = db.rawQuery(select, new String[]{sArtistID, sAlbumID, sTrackTitle, sTrackNo});
            if (cur.moveToFirst()) {
                b_result = true;
            }
        } catch (Exception e) {
            // a failed query counts as no matching track
        } finally {
            closeCursor(cur);
            if (bNewDb) {
                db.close();
            }
        }
        return b_result;
    }

    /**
     * cur must already sit on a track row: column 0 is its track_id and column 18 its file path.
     * Returns the number of rows updated, which is 0 when the track is skipped.
     */
    private int updateTrackNas(SQLiteDatabase db, Cursor cur, String av_format, String av_file_type,
                               String bitrate,
                               String bmp,
                               String comment,
                               String composer,
                               String duration,
                               String genere,
                               String track_group,
                               String nas_file_path,
                               String nas_dir_path,
                               String ms_track_id) {
        int ret = 0;
        String path = cur.getString(18);
        String suffix = CdrecoUtil.getSuffix(path);
        // Tracks whose path ends in flac keep their stored metadata and are not overwritten with
        // NAS values.
        if( ! suffix.equals("flac")) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("av_format", av_format);
            contentValues.put("av_file_type", av_file_type);
            contentValues.put("bitrate", bitrate);
            contentValues.put("bmp", bmp);
            contentValues.put("comment", comment);
            contentValues.put("composer", composer);
            contentValues.put("duration", duration);
            contentValues.put("genere", genere);
            contentValues.put("track_group", track_group);
            contentValues.put("ms_track_id", ms_track_id);
            contentValues.put("nas_file_path", nas_file_path);
            contentValues.put("nas_dir_path", nas_dir_path);
            String track_id = cur.getString(0);
            ret = db.update("track", contentValues, "track_id = ? ", new String[]{track_id});
        }
        return ret;
    }

}
