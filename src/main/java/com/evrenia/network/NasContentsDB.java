package com.evrenia.network;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.util.UtilFunc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import jp.wellavio.cdreco.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class NasContentsDB {

    // ログ用
    private static final String TAG = "NasContentsDB";

    // DBファイル名
    private static String PLAYLIST_DB_NAME = "NasAndLocalContents.db";
    private static int DB_VERSION_13 = 13;
    private static int DB_VERSION_2 = 2;
    private PlayListDBAccess mPlaylistDB;

    /**
     * These are bit sums kept as strings: LOCAL=1, NAS=2, MEDIA=4. So LOCAL_NAS is 1+2=3,
     * NAS_MEDIA is 2+4=6, and all three make 7.
     */
    public static final String SAVE_NAS = "2";
    public static final String SAVE_MEDIA = "4";
    public static final String SAVE_LOCAL = "1";
    public static final String SAVE_LOCAL_NAS = "3";
    public static final String SAVE_NAS_MEDIA = "6";
    public static final String SAVE_LOCAL_NAS_MEDIA = "7";
    public static final String SAVE_LOCAL_MEDIA = "5";

    private Context mContext;
    private boolean cancelFlag;

    /**
     * コンストラクタ.<br></br>
     */
    public NasContentsDB(Context context) {
        mContext = context;
        mPlaylistDB = new PlayListDBAccess(context);
    }

    public boolean doesDatabaseExist() {
        // Checks only that the file exists. It does not open or create the database.
        return mContext.getDatabasePath(PLAYLIST_DB_NAME).exists();
    }

    /**
     * A non-empty artWork containing "media_jackets" always wins. Otherwise a non-empty
     * albumArtWork is used. For example, ("a.jpg", "b.jpg") gives "b.jpg", and ("", null) gives
     * "".
     */
    private String getArtWork(String artWork, String albumArtWork) {
        String result = artWork;

        if (artWork != null && !artWork.isEmpty()) {
            if (!artWork.contains("media_jackets")) {
                if (albumArtWork != null && !albumArtWork.isEmpty()) {
                    result = albumArtWork;
                }
            }
        } else if (albumArtWork != null && !albumArtWork.isEmpty()) {
            result = albumArtWork;
        }
        return result;
    }

    public void NasDbDelete() {
        SQLiteDatabase nasDB = mPlaylistDB.getWritableDatabase();
        try {
            // Clears track, artist and album. The database is closed even if a delete fails.
            nasDB.delete("track",null, null);
            nasDB.delete("artist",null, null);
            nasDB.delete("album",null, null);
        }catch(Exception e){
            Log.e(TAG, "NasDbDelete:" + e);
        }
        finally {
            nasDB.close();
        }
    }

    public boolean hasDBTrack(SQLiteDatabase sqDB) {
        // The database is closed only when this method opened it. A database passed in by the
        // caller stays open.
        boolean close;
        if (sqDB == null) {
            sqDB = mPlaylistDB.getWritableDatabase();
            close = true;
        } else {
            close = false;
        }
        Cursor trackCursor = null;
        try {
            trackCursor = sqDB.query(
                    "track",
                    new String[]{"track_id"},
                    null, null,
                    null, null,
                    null
            );
            if (trackCursor.moveToFirst()) {
                return true;
            }
        } catch (Exception ex) {
            // A failed query counts as "no tracks", not as an error.
            return false;
        } finally {
            closeCursor(trackCursor);
            if (close) {
                sqDB.close();
            }
        }
        return false;
    }

    public boolean checkJsonFromDB (SQLiteDatabase sqDB, JSONObject jsonString,TrackData mTrackData) {
        // Same ownership rule as hasDBTrack: close only what was opened here.
        boolean close;
        if (sqDB == null) {
            sqDB = mPlaylistDB.getWritableDatabase();
            close = true;
        } else {
            close = false;
        }
        Cursor trackCursor = null;
        Cursor albumCursor = null;
        Cursor artistCursor = null;
        try {
                JSONArray jsonArray = jsonString.getJSONArray("track_info");
                JSONObject trackJsonObject = null;
                // Only the first entry whose path and track number both match is used. Later
                // duplicates are ignored.
                for (int i = 0; i < jsonArray.length() ; i++) {
                    String track_path = getJsonString((JSONObject)jsonArray.get(i),"track_path");
                    // A track_no that is not an integer throws NumberFormatException. It is caught
                    // below and the result is false.
                    int track_no = Integer.valueOf(getJsonString((JSONObject)jsonArray.get(i),"track_no"));
                    if (track_path.equals(mTrackData.nasFilePath) && (track_no == mTrackData.TrackNo)) {
                        trackJsonObject = (JSONObject)jsonArray.get(i);
                        break;
                    }
                }

                if (trackJsonObject == null) {
                    return false;
                }

                trackCursor = sqDB.rawQuery("SELECT * FROM track where track_id = ?",
                        new String[]{mTrackData.DBTrackId});
                if (trackCursor.moveToFirst()) {
                    // Column 18 of the track row must hold the stored path. The method returns
                    // true only if every check below passes. A missing row, a mismatch or any
                    // exception (missing key, null column, bad number) gives false.
                    if (!getJsonString(trackJsonObject,"track_path").equals(trackCursor.getString(18))) return false;
                    artistCursor = sqDB.rawQuery("SELECT * FROM artist where artist_id = ?",
                            new String[]{mTrackData.DBArtistId});
                    if (artistCursor.moveToFirst()) {

                        String artistName = artistCursor.getString(2);
                        String track_artist = getJsonString(trackJsonObject, "artist");
                        // An empty or missing JSON artist is compared as the unknown_local_manager
                        // string, so it matches a row holding that text.
                        track_artist = track_artist == null || track_artist.length() == 0 ? mContext.getString(R.string.unknown_local_manager) : track_artist;
                        if (!track_artist.equals(artistName)) return false;

                        String dbTitle = trackCursor.getString(14);
                        // An empty DB title and an empty JSON title both become unknown_title, so
                        // they compare equal. A null column throws and gives false.
                        dbTitle = dbTitle.length() == 0 ? mContext.getString(R.string.unknown_title) : dbTitle;
                        String trackTitle = getJsonString(trackJsonObject, "track_title");
                        trackTitle = trackTitle == null || trackTitle.length() == 0 ? mContext.getString(R.string.unknown_title) : trackTitle;
                        if (!trackTitle.equals(dbTitle)) return false;

                        // If album_info is missing, this throws and the result is false.
                        JSONObject albumJsonObject = jsonString.getJSONObject("album_info");
                        albumCursor = sqDB.rawQuery("SELECT * FROM album where album_id = ?",new String[]{mTrackData.DBAlbumId});
                        if (albumCursor.moveToFirst()) {
                            String dbAlbumName = albumCursor.getString(3);
                            // Same rule as the title: both empty album names become unknown_album.
                            dbAlbumName = dbAlbumName.length() == 0 ? mContext.getString(R.string.unknown_album) : dbAlbumName;
                            String albumName = getJsonString(albumJsonObject,"album_name");
                            albumName = albumName == null || albumName.length() == 0 ? mContext.getString(R.string.unknown_album) : albumName;
                            if (!albumName.equals(dbAlbumName)) return false;
                        } else {
                            return false;
                        }
                        // cdreco_info が無ければ例外となり不一致扱い
                        jsonString.getJSONObject("cdreco_info");
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
        } catch (Exception ex) {
            Log.e(TAG, "checkJsonFromDB:" + ex);
            return false;
        } finally {
            closeCursor(trackCursor);
            closeCursor(albumCursor);
            closeCursor(artistCursor);
            if (close) {
                sqDB.close();
            }
        }
        return true;
    }

    public SQLiteDatabase getDB () {
        return mPlaylistDB.getWritableDatabase();
    }

    private  String readDBFile(File file) {
        FileInputStream fis = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            fis = new FileInputStream(file.getAbsolutePath());

            br = new BufferedReader(new InputStreamReader(fis));

            String line;
            // Lines are joined with no separator, so the newlines in the file are lost.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any read failure returns null, not a partial text.
            sb = null;
        }
        return sb == null ? null : sb.toString();
    }

    /**
     * Walks the tree recursively. Each cdrecoData.list is paired with the cdrecoData.dat in the
     * same folder and registered as SAVE_LOCAL. A missing or unlistable folder is skipped.
     */
    private void addDBfromJsonUSB_internal(File dir) {
        if (!dir.exists())
            return;
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                addDBfromJsonUSB_internal(files[i]);
            } else {
                if (files[i].getName().equals("cdrecoData.list")) {
                    Log.i(TAG,files[i].getAbsolutePath());
                    String usbDat = files[i].getParent() + File.separator +"cdrecoData.dat";
                    // readDBFile may return null here when the file cannot be read.
                    addDBfromJson(null, readDBFile(files[i]) ,usbDat,null, null,SAVE_LOCAL);
                }
            }
        }
    }

    public void addDBfromJsonUSB() {
        // Each removable storage is searched under its own "cdreco" folder.
        String[] externalStorages = UtilFunc.getExternalFilesDirsForRemovable(mContext);
        for (String path : externalStorages ){
            File fdir = new  File(path,"cdreco");
            addDBfromJsonUSB_internal (fdir);
        }
    }

    /**
     * Without an explicit location, entries are saved as SAVE_NAS.
     */
    public void addDBfromJson(SQLiteDatabase sqDB, String json, String datPath, String s2, String s3) {
        addDBfromJson(sqDB, json, datPath, s2, s3, SAVE_NAS);
    }

    public static final int RESULT_OK = 1;
    public static final int RESULT_NG = 2;
    public static final int RESULT_BUSY = 3;

    /**
     * Indexes belong to different tables or queries, so equal values such as AV_FORMAT_INDEX and
     * COMPILATION_INDEX both being 5 do not clash.
     */
    public static final int TRACK_ID_INDEX = 1;
    public static final int ALBUM_ID_INDEX = 1;
    public static final int ARTIST_ID_INDEX = 1;
    public static final int TRACK_ARTIST_ID_INDEX = 3;
    public static final int TRACK_ALBUM_ID_INDEX = 4;
    public static final int ALBUM_NAME_INDEX = 4;
    public static final int ARTIST_NAME_INDEX = 3;

    public static final int ALBUM_ARTIST_ID = 1;
    public static final int ALBUM_ARTIST_ALBUM_NAME = 2;
    public static final int ALBUM_ARTIST_ARTIST_NAME = 3;

    public static final int MS_TRACK_ID_INDEX = 2;

    public static final int MS_MEDIA_TRACK_ID_INDEX = 21;
    public static final int MS_ALBUM_ID_INDEX = 2;
    public static final int MS_ARTIST_ID_INDEX = 2;
    public static final int ALBUM_ARTIST_ID_INDEX = 3;

    public static final int AV_FORMAT_INDEX = 5;
    public static final int COMPILATION_INDEX = 5;
    public static final int AV_FILE_TYPE_INDEX = 6;
    public static final int DISC_TOTAL_NO_INDEX = 6;
    public static final int DISC_NO_INDEX = 7;
    public static final int BITRATE_INDEX = 7;
    public static final int BMP_INDEX = 8;
    public static final int TRACK_TOTAL_NO_INDEX = 8;
    public static final int COMMENT_INDEX = 9;
    public static final int YEAR_INDEX = 9;
    public static final int COMPOSER_INDEX = 10;
    public static final int TOC_INDEX = 10;
    public static final int DURATION_INDEX = 11;
    public static final int JACKET_URL_INDEX = 11;
    public static final int GENERE_INDEX = 12;
    public static final int ALLTIME_INDEX = 12;
    public static final int GROUP_INDEX = 13;
    public static final int NAS_JACKET_URL_INDEX = 13;
    public static final int TRACK_NO_INDEX = 14;
    public static final int TRACK_TITLE_INDEX = 15;
    public static final int TRACK_DESTINATION_INDEX = 16;
    public static final int FILE_PATH_INDEX = 17;
    public static final int DIR_PATH_INDEX = 18;
    public static final int NAS_FILE_PATH_INDEX = 19;
    public static final int NAS_DIR_PATH_INDEX = 20;
    public static final int MEDIA_FILE_PATH_INDEX = 22;
    public static final int MEDIA_DIR_PATH_INDEX = 23;

    /**
     * Placeholder counts must equal the table column counts: album 13, artist 3, track 23,
     * album_artist 3.
     */
    private static final String ALBUM_INSERT = "INSERT INTO album VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";
    private static final String ARTIST_INSERT = "INSERT INTO artist VALUES (?,?,?);";
    private static final String TRACK_INSERT = "INSERT INTO track VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
    private static final String ALBUM_ARTIST_INFOR = "INSERT INTO album_artist VALUES (?,?,?);";
}
