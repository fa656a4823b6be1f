package com.evrenia.network;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.util.UtilFunc;
import java.io.File;
import java.util.ArrayList;

public class NasContentsDB {
    private PlayListDBAccess mPlaylistDB;

    /**
     * Sizes of locally stored tracks. The ForSD fields cover files outside the external storage
     * root.
     */
    public class MusicCount2 {
        public int cdreco;
        public long useSize;
        public long useSizeForSD;
        public int cdrecoForSD;
    }
    /**
     * Track counts per destination bit, plus storage figures filled in from getMusicSizeForCDRECO.
     */
    public class MusicCount {
        public int total;
        public int cdreco;
        public int nas;
        public int android;
        public long freeSize;
        public long useSize;
        public long useSizeForSD;
        public int cdrecoForSD;
    }



 public ArrayList<TrackData> getListFullTrack() {
       SQLiteDatabase db = mPlaylistDB.getWritableDatabase();

       ArrayList<TrackData> result = new ArrayList<TrackData>();
       ArrayList<TrackData> listAllAlbum = new ArrayList<TrackData>();

       listAllAlbum = getAlbumAristList(db, null);

       if (listAllAlbum.size() > 0 ) {
           for (TrackData item : listAllAlbum) {
               Cursor cursor = null;
               try {
                   // CAST to INTEGER sorts track "10" after "9"; plain text order would put it
                   // before "2". The key builders below rely on this same order.
                   cursor = db.rawQuery("select artist_name, track_title from track,artist where track.artist_id = artist.artist_id" +
                           " AND track.album_id = ? ORDER BY CAST(track.track_no AS INTEGER) ASC",
                           new String[]{item.DBAlbumId});
                   for(boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {

                       TrackData track = new TrackData();
                       // Artist and album come from the album entry, not from the track row.
                       track.Artist = item.Artist;
                       track.Album = item.Album;
                       track.Title = cursor.getString(1);
                       result.add(track);
                   }
               } catch (Exception e) {
                   Log.d("NasContentsDB", e.toString());
               } finally {
                   closeCursor(cursor);
               }
           }
       }
       db.close();
       return result;
   }




    /**
     * Stores one album-artist override keyed by id. If the insert fails, for example on a
     * duplicate id, and bUpdate is set, the existing row is updated instead. A database passed in
     * by the caller is left open; only one opened here is closed.
     */
    public void inputAlbumArtist(SQLiteDatabase db, String id, String albumName, String artistName, boolean bUpdate) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            bClose = true;
        }

        // Positional insert. Columns are id, album_name, artist_name in that order, which
        // getListAlbumArtistEdit reads back by index.
        SQLiteStatement stmInfor = db.compileStatement(
                "INSERT INTO album_artist VALUES (?,?,?);");
        try {
            stmInfor.bindString(1, id);
            stmInfor.bindString(2, albumName);
            stmInfor.bindString(3, artistName);
            stmInfor.executeInsert();
        } catch (Exception e) {
            Log.e("NasContentsDB", "album Artist infor : " + e);
            if (bUpdate) {
                try {
                    // insert fail, so can only update
                    ContentValues cv = new ContentValues(2);
                    cv.put("artist_name", artistName);
                    cv.put("album_name", albumName);
                    db.update("album_artist", cv, "id = ?", new String[]{id});
                } catch (Exception e1) {
                    Log.d("NasContentsDB", "update artist kana " + e1.toString());
                }
            }
        }
        stmInfor.close();
        if (bClose)
            db.close();

    }
    public TrackData getAlbumArtistEdit(SQLiteDatabase db, String msAlbumID, String album) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            bClose = true;
        }
        // The key built here must match the ids written by inputAlbumArtist: a prefix, then
        // "_title_artist" for every track in numeric track order. For example, prefix "A" with
        // track "X" by "B" and track "Y" with no artist gives "A_X_B_Y_<unknown>". Here the prefix
        // is msAlbumID, while the tracks are selected by the album argument.
        StringBuilder sAlbumArtist = new StringBuilder(msAlbumID);
        Cursor cursor = null;
        ArrayList<TrackData> listTrack = new ArrayList<TrackData>();

        try {
                cursor = db.rawQuery("select track_title,artist.artist_name" +
                                " from album,track,artist " +
                                " where track.artist_id = artist.artist_id AND album.album_id = track.album_id AND album.album_id = ?" +
                                " ORDER BY CAST(track.track_no AS INTEGER) ASC",
                        new String[]{album});
                for(boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                    TrackData track = new TrackData();
                    track.Title = cursor.getString(0);
                    track.Artist = cursor.getString(1);
                    listTrack.add(track);
                }
        } catch (Exception e) {
            Log.d("NasContentsDB", e.toString());
        } finally {
            closeCursor(cursor);
        }

        if (listTrack.size() > 0) {
            for (TrackData track : listTrack) {
                sAlbumArtist.append("_");
                sAlbumArtist.append(track.Title);
                sAlbumArtist.append("_");
                String sArtist = track.Artist;
                if (TextUtils.isEmpty(sArtist)) {
                    sArtist = "<unknown>";
                }
                sAlbumArtist.append(sArtist);
            }
        }

        TrackData Album = new TrackData();
        try{
            cursor = db.rawQuery("SELECT artist_name, id FROM album_artist WHERE id = ?", new String[] {sAlbumArtist.toString()});
            if (cursor.moveToFirst()){
                Album.AlbumArtist = cursor.getString(0);
                Album.AlbumArtistId = cursor.getString(1);
            }
        } catch (Exception e){
            Log.d("NasContentsDB", e.toString());
        } finally{
            closeCursor(cursor);
        }

        if (bClose)
            db.close();
        return Album;
    }
    public ArrayList<TrackData> getListAlbumArtistEdit(SQLiteDatabase db) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            bClose = true;
        }
        ArrayList<TrackData> listAlbum = new ArrayList<TrackData>();
        Cursor cursor = null;

        try{
            // Column indexes 0, 1 and 2 assume the table order id, album_name, artist_name written
            // by inputAlbumArtist.
            cursor = db.rawQuery("select * from album_artist", null);
            for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                TrackData Album = new TrackData();
                Album.AlbumArtistId = cursor.getString(0);
                Album.Album = cursor.getString(1);
                Album.AlbumArtist = cursor.getString(2);
                listAlbum.add(Album);
            }
        } catch (Exception e){
            Log.d("NasContentsDB", e.toString());
        } finally{
            closeCursor(cursor);
        }

        if (bClose)
            db.close();
        return  listAlbum;
    }


    /**
     * Returns "" when no override exists for this id.
     */
    public String getAlbumArtistEditByAlbumArtistID(SQLiteDatabase db, String msAlbumArtistID) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            bClose = true;
        }
        Cursor cursor = null;
        String albumArtist = "";
        try {
            cursor = db.rawQuery("SELECT artist_name FROM album_artist WHERE id = ?", new String[] {msAlbumArtistID});
            if (cursor.moveToFirst()) {
                albumArtist = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.d("NasContentsDB", e.toString());
        } finally {
            closeCursor(cursor);
        }

        if (bClose) {
            db.close();
        }
        return  albumArtist;
    }
    /**
     * Builds the album-artist key for an album found by ms_album_id and returns the stored artist,
     * or "" when none is stored.
     */
    public String getAlbumArtistEditByMsID(SQLiteDatabase db, Long msAlbumID) {
        String sAlbumArtist = "";
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            bClose = true;
        }
        Cursor cursor = null;
        ArrayList<TrackData> listTrack = new ArrayList<TrackData>();
        String sAlbum = "";
        try {
            cursor = db.rawQuery("select track_title,artist.artist_name, album.album_name" +
                            " from album,track,artist " +
                            " where track.artist_id = artist.artist_id AND album.album_id = track.album_id AND album.ms_album_id = ?" +
                            " ORDER BY CAST(track.track_no AS INTEGER) ASC",
                    new String[]{String.valueOf(msAlbumID)});
            for(boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                TrackData track = new TrackData();
                track.Title = cursor.getString(0);
                track.Artist = cursor.getString(1);
                sAlbum = cursor.getString(2);
                listTrack.add(track);
            }
        } catch (Exception e) {
            Log.d("NasContentsDB", e.toString());
        } finally {
            closeCursor(cursor);
        }

        // The prefix is the album_name of the last row read. When no track matches, the key is
        // only that default value with no track part.
        StringBuilder sAlbumArtistEdit = new StringBuilder(sAlbum);
        if (listTrack.size() > 0) {
            for (TrackData track : listTrack) {
                sAlbumArtistEdit.append("_");
                sAlbumArtistEdit.append(track.Title);
                sAlbumArtistEdit.append("_");
                String sArtist = track.Artist;
                if (TextUtils.isEmpty(sArtist)) {
                    sArtist = "<unknown>";
                }
                sAlbumArtistEdit.append(sArtist);
            }
        }

        try{
            cursor = db.rawQuery("SELECT artist_name FROM album_artist WHERE id = ?", new String[] {sAlbumArtistEdit.toString()});
            if (cursor.moveToFirst()){
               sAlbumArtist  = cursor.getString(0);
            }
        } catch (Exception e){
            Log.d("NasContentsDB", e.toString());
        } finally{
            closeCursor(cursor);
        }

        if (bClose)
            db.close();
        return sAlbumArtist;
    }

    /**
     * Returns only the key. The table is not looked up, so the key is returned whether or not an
     * override exists.
     */
    public String getAlbumArtistId(SQLiteDatabase db, String albumName, String albumId) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            bClose = true;
        }
        StringBuilder sAlbumArtist = new StringBuilder(albumName);
        Cursor cursor = null;
        ArrayList<TrackData> listTrack = new ArrayList<TrackData>();
        try {
            cursor = db.rawQuery("select track_title,artist.artist_name" +
                            " from album,track,artist " +
                            " where track.artist_id = artist.artist_id AND album.album_id = track.album_id AND album.album_id = ?" +
                            " ORDER BY CAST(track.track_no AS INTEGER) ASC",
                    new String[]{albumId});
            for(boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                TrackData track = new TrackData();
                track.Title = cursor.getString(0);
                track.Artist = cursor.getString(1);
                listTrack.add(track);
            }
        } catch (Exception e) {
            Log.d("NasContentsDB", e.toString());
        } finally {
            closeCursor(cursor);
            // The database is closed here, before the key is built. That is safe because the rows
            // are already copied into listTrack.
            if (bClose)
                db.close();
        }

        if (listTrack.size() > 0) {
            for (TrackData track : listTrack) {
                sAlbumArtist.append("_");
                sAlbumArtist.append(track.Title);
                sAlbumArtist.append("_");
                String sArtist = track.Artist;
                if (TextUtils.isEmpty(sArtist)) {
                    sArtist = "<unknown>";
                }
                sAlbumArtist.append(sArtist);
            }
        }
        return sAlbumArtist.toString();
    }

    public String getAlbumArtistIdByMsAlbumID(SQLiteDatabase db, String albumName, String msAlbumID) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            bClose = true;
        }
        // This builds the same key format as getAlbumArtistId, but the tracks are selected by
        // ms_album_id instead of album_id.
        StringBuilder sAlbumArtist = new StringBuilder(albumName);
        Cursor cursor = null;
        ArrayList<TrackData> listTrack = new ArrayList<TrackData>();
        try {
            cursor = db.rawQuery("select track_title,artist.artist_name" +
                            " from album,track,artist " +
                            " where track.artist_id = artist.artist_id AND album.album_id = track.album_id AND album.ms_album_id = ?" +
                            " ORDER BY CAST(track.track_no AS INTEGER) ASC",
                    new String[]{msAlbumID});
            for(boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                TrackData track = new TrackData();
                track.Title = cursor.getString(0);
                track.Artist = cursor.getString(1);
                listTrack.add(track);
            }
        } catch (Exception e) {
            Log.d("NasContentsDB", e.toString());
        } finally {
            closeCursor(cursor);
            if (bClose)
                db.close();
        }

        if (listTrack.size() > 0) {
            for (TrackData track : listTrack) {
                sAlbumArtist.append("_");
                sAlbumArtist.append(track.Title);
                sAlbumArtist.append("_");
                String sArtist = track.Artist;
                if (TextUtils.isEmpty(sArtist)) {
                    sArtist = "<unknown>";
                }
                sAlbumArtist.append(sArtist);
            }
        }
        return sAlbumArtist.toString();
    }

    public void updateAlbumArtistByAbumArtistID(SQLiteDatabase db, String albumArtistID, String newAlbumArtistID, String albumName) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            bClose = true;
        }
        // the new key carries no track part, so the entry is just dropped
        if (newAlbumArtistID.equals(albumName)) {
            try {
                db.delete("album_artist", "id = ?", new String[]{albumArtistID});
            } catch (Exception e) {}
            if (bClose)
                db.close();
            return;
        }
        Cursor cursor = null;
        // The stored artist name must be read before the row is deleted, or it would be lost when
        // the row is re-keyed.
        String artistName = "";
        try {
            cursor = db.rawQuery("SELECT artist_name FROM album_artist WHERE id = ?", new String[] {albumArtistID});
            if (cursor.moveToFirst()) {
                artistName = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.d("NasContentsDB", e.toString());
        } finally {
            closeCursor(cursor);
        }
        // When no artist is stored under the old id, nothing is deleted or inserted.
        if (TextUtils.isEmpty(artistName)) {
            if (bClose)
                db.close();
            return;
        }
        try {
            db.delete("album_artist", "id = ?", new String[]{albumArtistID});
        } catch (Exception e) {}
        // bUpdate is true so that an id that already exists is overwritten instead of the insert
        // failing silently.
        inputAlbumArtist(db, newAlbumArtistID, albumName, artistName, true);
        if (bClose)
            db.close();
    }

    /**
     * Deletion errors are swallowed; a missing id is not reported.
     */
    public void deleteAlbumArtistByID(SQLiteDatabase db, String albumArtistID) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            bClose = true;
        }
        try {
            db.delete("album_artist", "id = ?", new String[]{albumArtistID});
        } catch (Exception e) {}
        if (bClose)
            db.close();
    }

    /**
     * Runs the full scan, including per-file size lookups, and returns only the total size.
     */
    public long getMusicSizeForCDRECO_OnlySize(SQLiteDatabase db) {
        MusicCount2 result = getMusicSizeForCDRECO(db);

        return result.useSize;
    }
    public MusicCount2 getMusicSizeForCDRECO(SQLiteDatabase db) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getReadableDatabase();
            bClose = true;
        }

        MusicCount2 result = new MusicCount2();
        ArrayList<String> list = new ArrayList<String>();

        try {
            // Bit 1 of destination marks tracks held locally. Rows with a null or empty dir_path
            // or file_path are skipped.
            Cursor cursor = db.rawQuery("SELECT dir_path, file_path FROM track WHERE (destination & 1) = 1;", null);
            for(boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                String dir = cursor.getString(0);
                String file = cursor.getString(1);
                if (dir != null && file != null && !dir.isEmpty() && !file.isEmpty()) {
                    list.add(dir + "/" + file);
                }
            }

            closeCursor(cursor);

        } catch (Exception e){
        }  finally {
            if (bClose)
                db.close();
        }

        // The path is read after the database is closed, so the file system work happens without
        // holding the database.
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        for (String filename : list) {
            result.useSize += UtilFunc.fileSize(new File(filename));
            // A path that does not contain the external storage root counts toward the SD totals.
            // fileSize is read again for that file.
            if (!filename.contains(sdcardPath))
            {
                result.cdrecoForSD++;
                result.useSizeForSD += UtilFunc.fileSize(new File(filename));
            }
        }
        return result;
    }


    public MusicCount getMusicCount(SQLiteDatabase db) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getReadableDatabase();
            bClose = true;
        }

        MusicCount result = new MusicCount();

        try {
            // "x or null" yields NULL when x is false, and count() skips NULLs, so each column
            // counts the rows with that bit set. A track with destination 3 is counted in both
            // local and nas.
            Cursor cursor = db.rawQuery("SELECT count(*) as total, " +
                    "count((track.destination&1)<>0 or null) as local, " +
                    "count((track.destination&2)<>0 or null) as nas, " +
                    "count((track.destination&4)<>0 or null) as android " +
                    "FROM track;", null);

            // If the query fails, all counts stay 0 and the error is swallowed.
            if (cursor.moveToFirst()) {
                result.total = cursor.getInt(0);
                result.cdreco = cursor.getInt(1);
                result.nas = cursor.getInt(2);
                result.android = cursor.getInt(3);
            }
            closeCursor(cursor);

        } catch (Exception e){
        }  finally {
            if (bClose)
                db.close();
        }

        MyPreferences pref = new MyPreferences(MyApplication.getAppContext());
        String cdrecoPath = pref.GetMusicRootPath() + "/cdreco";
        // Passing null makes the size scan open and close its own database, even when the caller
        // supplied one.
        MusicCount2 ret = getMusicSizeForCDRECO(null);
        result.useSize = ret.useSize;
        result.useSizeForSD = ret.useSizeForSD;
        result.cdrecoForSD = ret.cdrecoForSD;
        // Free space is measured at the cdreco folder under the configured music root.
        result.freeSize = UtilFunc.getFreeSize(cdrecoPath);
        return result;
    }
}
