/*
 * Keeps per-track overrides (album, artist, title, genre, jacket, year, gnid and gnxd) in an
 * SQLite table keyed by a track id string. updateMediaTrack writes rows for the matching tracks in
 * a list, getMusiclistData reads one row, and getMediaTrackDataList reads them all. Each call
 * opens the database through the helper and closes it before returning. MediaProviderScan reads
 * the full list at the start of each scan.
 */
package com.evrenia.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrenia.tageditor.source.LocalMusicSource;

import java.util.ArrayList;
import java.util.List;

public class MediaTrackDB {
    private Context mContext;
    private final static String TAG = "MediaTrackDB";

    private static String DB_NAME = "mediaTrack.db";
    private static int DB_VERSION = 1;

    private MediaTrackDBAccess mMediaTrackDB;

    /**
     * One row of media_track. The fields map to columns 0 to 9 in table order, and the reserve
     * columns are not read.
     */
    public class MediaTrack
    {
        public String Id;
        public String Path;
        public String Album;
        public String Artist;
        public String Title;
        public String Genre;
        public String Jacket;
        public String Year;
        public String Gnid;
        public String Gnxd;
    }

    /**
     * Closes quietly: null is allowed, and exceptions from close are swallowed.
     */
    private void closeCursor(Cursor cursor) {
        try{
            if (cursor != null) {
                cursor.close();
            }
        }catch (Exception e){}
    }

    public MediaTrackDB(Context context) {
        mContext = context;
        mMediaTrackDB = new MediaTrackDBAccess(mContext);
    }

    /**
     * Writes the given values for every track in musicListData that matches mMusicData on title,
     * album, artist and track number, keyed by that track's id. A null jacket is left out, so an
     * update keeps the stored jacket, while other nulls are written as NULL. The path column is
     * not set here.
     */
    public void updateMediaTrack(List<LocalMusicSource.MusicListData> musicListData, LocalMusicSource.MusicListData mMusicData, String album, String artist, String title, String genre, String jacket, String year, String gnid, String gnxd) {

        SQLiteDatabase db = mMediaTrackDB.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("album", album);
        values.put("artist", artist);
        values.put("title", title);
        values.put("genre", genre);
        if (jacket != null) {
            values.put("jacket", jacket);
        }

        values.put("year", year);
        values.put("gnid", gnid);
        values.put("gnxd", gnxd);

        try {
            for (LocalMusicSource.MusicListData musicData : musicListData) {
                if (musicData.Title.equals(mMusicData.Title) && musicData.mAlbum.equals(mMusicData.mAlbum) && musicData.Artist.equals(mMusicData.Artist) && musicData.Track == mMusicData.Track) {
                    int updateCount = db.update("media_track", values, "_id = ?", new String[]{String.valueOf(musicData.id)});

                    // No existing row for this track yet, so add one
                    if (updateCount <= 0) {
                        // The id is added only for the insert and then removed, so the next
                        // matching track's update does not try to change its key.
                        values.put("_id", musicData.id);
                        db.insert("media_track", null, values);
                        values.remove("_id");
                    }
                }
            }
        } finally {
            db.close();
        }
    }


    /**
     * Returns the row with this id, or null when there is none. Columns are read by position, so
     * they depend on the column order in onCreate.
     */
    public MediaTrack getMusiclistData(String id) {

        SQLiteDatabase db = mMediaTrackDB.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from media_track where _id = ?", new String[]{id});
        boolean ret = cursor.moveToFirst();

        if (ret) {

            MediaTrackDB.MediaTrack data = new MediaTrack();

            data.Id = cursor.getString(0);
            data.Path = cursor.getString(1);
            data.Album = cursor.getString(2);
            data.Artist = cursor.getString(3);
            data.Title = cursor.getString(4);
            data.Genre = cursor.getString(5);
            data.Jacket = cursor.getString(6);
            data.Year = cursor.getString(7);
            data.Gnid = cursor.getString(8);
            data.Gnxd = cursor.getString(9);

            closeCursor(cursor);
            db.close();
            return data;
        }
        closeCursor(cursor);
        db.close();

        return null;
    }

    /**
     * Reads every row. An exception partway through is logged and the rows read so far are
     * returned; the cursor and the database are closed in every case.
     */
    public List<MediaTrack> getMediaTrackDataList() {

        SQLiteDatabase db = mMediaTrackDB.getWritableDatabase();
        List<MediaTrack> mediaTracks = new ArrayList<>();

        Cursor cursor = db.rawQuery("select * from media_track", null);
        try{
            for (boolean ret = cursor.moveToFirst(); ret; ret = cursor.moveToNext())
            {

                MediaTrackDB.MediaTrack data = new MediaTrack();

                data.Id = cursor.getString(0);
                data.Path = cursor.getString(1);
                data.Album = cursor.getString(2);
                data.Artist = cursor.getString(3);
                data.Title = cursor.getString(4);
                data.Genre = cursor.getString(5);
                data.Jacket = cursor.getString(6);
                data.Year = cursor.getString(7);
                data.Gnid = cursor.getString(8);
                data.Gnxd = cursor.getString(9);

                mediaTracks.add(data);

            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            closeCursor(cursor);
            db.close();

        }
        return mediaTracks;
    }

    /**
     * Opens or creates mediaTrack.db at version 1 and creates media_track on first use.
     */
    private class MediaTrackDBAccess extends SQLiteOpenHelper {

        public MediaTrackDBAccess(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            StringBuilder strBld = new StringBuilder();

            strBld.append("CREATE TABLE media_track( ");
            // _id is a TEXT primary key; MediaProviderScan looks rows up with the MediaStore id
            // converted to a string.
            strBld.append("_id TEXT PRIMARY KEY, ");
            strBld.append("path TEXT, ");
            strBld.append("album TEXT, ");
            strBld.append("artist TEXT, ");
            strBld.append("title TEXT, ");
            strBld.append("genre TEXT, ");
            strBld.append("jacket TEXT, ");
            strBld.append("year TEXT, ");
            strBld.append("gnid TEXT, ");
            strBld.append("gnxd TEXT, ");
            strBld.append("reserve1 TEXT, ");
            strBld.append("reserve2 TEXT, ");
            strBld.append("reserve3 TEXT");
            strBld.append(");");

            db.execSQL( strBld.toString() );

        }


        /**
         * With DB_VERSION at 1 this is not called. If the version is raised, the existing table
         * stays as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Nothing to do.
        }


    }
}
