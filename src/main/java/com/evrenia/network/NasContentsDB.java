/*
 * Keeps a SQLite catalogue of music tracks, albums and artists drawn from three sources: local
 * recordings, NAS copies described by JSON list files, and the device media store. The app's
 * browse, search-card and backup screens read it through the query methods here. Each track row
 * carries a destination code that is a bitmask of its sources (1 local, 2 NAS, 4 media), so one
 * row can stand for the same song in several places. setTrack usually merges an incoming copy into
 * a matching row by adding its bit, and deleteTrack removes one bit or the whole row. Albums are
 * keyed by UUIDs, or found by ms_album_id for media-store albums, and their all_time column keeps
 * a running duration total as tracks come and go. A separate album_artist table stores edited
 * album artists under a key made of the album name plus each track's "_title_artist" in
 * track-number order, and many readers rebuild that key to apply the edit.
 */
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
import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.tageditor.source.LocalMusicSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import com.evrenia.network.MediaProviderScan.AlbumListData;
import com.evrenia.network.MediaProviderScan.ArtistListData;
import com.evrenia.network.MediaProviderScan.MusicListData;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import com.evrenia.backuprestore.restore.data.AlbumInfo;
import com.evrenia.searchcard.SearchCardDBManager;
import com.evrenia.searchcard.SearchingCard;
import com.evrenia.searchcard.SongCard;
import com.evrenia.backuprestore.backup.metadata.BackupTrackInfo;
import java.util.Map;
import com.evrenia.backuprestore.restore.data.TrackInfo;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.BitSet;
import android.os.Environment;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import com.evrenia.cdcreater.data.TrackDataSorter;

/**
 * Beyond mContext and mPlaylistDB the only instance state is the cancel flag; the catalogue itself
 * lives in the helper's database file, which every instance built with the same Context opens.
 */
public class NasContentsDB {

    // ログ用
    private static final String TAG = "NasContentsDB";

    // DBファイル名
    private static String PLAYLIST_DB_NAME = "NasAndLocalContents.db";
    /**
     * Schema version handed to PlayListDBAccess; raising it makes the next open run onUpgrade,
     * which drops and rebuilds tables and then starts a reload.
     */
    private static int DB_VERSION_13 = 13;
    /**
     * Only a threshold inside onUpgrade: databases older than this get their track table dropped
     * and recreated empty.
     */
    private static int DB_VERSION_2 = 2;
    private PlayListDBAccess mPlaylistDB;

    /**
     * Destination codes stored as text in track.destination. Each is a sum of 1 (local), 2 (NAS)
     * and 4 (media), so SAVE_LOCAL_NAS_MEDIA "7" is 1+2+4 and SAVE_NAS_MEDIA "6" is 2+4. Queries
     * test the bits with (destination&1) and similar, while the merge and delete code compares the
     * strings.
     */
    public static final String SAVE_NAS = "2";
    public static final String SAVE_MEDIA = "4";
    public static final String SAVE_LOCAL = "1";
    public static final String SAVE_LOCAL_NAS = "3";
    public static final String SAVE_NAS_MEDIA = "6";
    public static final String SAVE_LOCAL_NAS_MEDIA = "7";
    public static final String SAVE_LOCAL_MEDIA = "5";

    private Context mContext;
    /**
     * Set by cancelDB and tested by updateDBStart once per scanned track; when true that loop
     * returns 2, the RESULT_NG value, and its transaction is rolled back.
     */
    private boolean cancelFlag;

    /**
     * コンストラクタ.<br></br>
     */
    public NasContentsDB(Context context) {
        mContext = context;
        // Constructing the helper does not touch the file; the first getWritableDatabase or
        // getReadableDatabase call creates it through onCreate or migrates it through onUpgrade.
        mPlaylistDB = new PlayListDBAccess(context);
    }

    public boolean doesDatabaseExist() {
        // Checks only that the file is present, so unlike the query methods it never triggers
        // creation or an upgrade.
        return mContext.getDatabasePath(PLAYLIST_DB_NAME).exists();
    }

    /**
     * Chooses between the two jacket columns; callers pass (jacket_url, nas_jacket_url). A
     * non-empty artWork wins when it contains "media_jackets" or when albumArtWork is empty;
     * otherwise a non-empty albumArtWork wins. Examples: ("/f/media_jackets/1.jpg", "n.jpg") gives
     * the first, ("/f/jacket/77", "n.jpg") gives "n.jpg", ("", "") gives "", and (null, null)
     * gives null.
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

    /**
     * Empties track, artist and album but leaves album_artist, so edited album artists stay and
     * apply again when the same albums are registered with identical keys. Failures are only
     * logged, and the database is closed either way.
     */
    public void NasDbDelete() {
        SQLiteDatabase nasDB = mPlaylistDB.getWritableDatabase();
        try {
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

    /**
     * Answers whether at least one track row exists. A null argument opens and afterwards closes
     * the helper's database, while a passed handle stays open. A failing query counts as empty.
     */
    public boolean hasDBTrack(SQLiteDatabase sqDB) {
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
            return false;
        } finally {
            closeCursor(trackCursor);
            if (close) {
                sqDB.close();
            }
        }
        return false;
    }

    /**
     * Confirms that a NAS track already in the catalogue still agrees with a JSON track list. The
     * track_info entry is picked by track_path equal to mTrackData.nasFilePath and track_no equal
     * to TrackNo. The row for DBTrackId must then have the same nas_file_path, its artist row the
     * same name, the same title, and its album row the same album name. Any mismatch, missing row
     * or exception returns false; true needs every check to pass plus a cdreco_info object.
     */
    public boolean checkJsonFromDB (SQLiteDatabase sqDB, JSONObject jsonString,TrackData mTrackData) {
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
                for (int i = 0; i < jsonArray.length() ; i++) {
                    String track_path = getJsonString((JSONObject)jsonArray.get(i),"track_path");
                    // A track_no that is missing or not a JSON string reads as "" through
                    // getJsonString, so Integer.valueOf throws and the catch returns false.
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
                    // Column 18 of track is nas_file_path; the NAS path is what ties a catalogue
                    // row to its JSON entry.
                    if (!getJsonString(trackJsonObject,"track_path").equals(trackCursor.getString(18))) return false;
                    artistCursor = sqDB.rawQuery("SELECT * FROM artist where artist_id = ?",
                            new String[]{mTrackData.DBArtistId});
                    if (artistCursor.moveToFirst()) {

                        String artistName = artistCursor.getString(2);
                        String track_artist = getJsonString(trackJsonObject, "artist");
                        // A blank JSON artist is compared as the localized unknown_local_manager
                        // text, because addDBfromJson stores blank artists under that same text.
                        track_artist = track_artist == null || track_artist.length() == 0 ? mContext.getString(R.string.unknown_local_manager) : track_artist;
                        if (!track_artist.equals(artistName)) return false;

                        String dbTitle = trackCursor.getString(14);
                        // Blank titles on both sides are mapped to the same unknown_title text, so
                        // an empty JSON title equals an empty stored title.
                        dbTitle = dbTitle.length() == 0 ? mContext.getString(R.string.unknown_title) : dbTitle;
                        String trackTitle = getJsonString(trackJsonObject, "track_title");
                        trackTitle = trackTitle == null || trackTitle.length() == 0 ? mContext.getString(R.string.unknown_title) : trackTitle;
                        if (!trackTitle.equals(dbTitle)) return false;

                        JSONObject albumJsonObject = jsonString.getJSONObject("album_info");
                        // The album is looked up by the caller's DBAlbumId, not by name; a missing
                        // album row counts as a mismatch.
                        albumCursor = sqDB.rawQuery("SELECT * FROM album where album_id = ?",new String[]{mTrackData.DBAlbumId});
                        if (albumCursor.moveToFirst()) {
                            String dbAlbumName = albumCursor.getString(3);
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
        // Reached only after every lookup and comparison above succeeded.
        return true;
    }

    /**
     * Returns the helper's writable database without closing anything; the caller owns the handle
     * and can pass it to the methods here so they skip their own open and close.
     */
    public SQLiteDatabase getDB () {
        return mPlaylistDB.getWritableDatabase();
    }

    /**
     * Reads a whole text file with the platform default charset and joins the lines with no
     * separator, which keeps a single JSON object intact. Returns null when opening or reading
     * fails.
     */
    private  String readDBFile(File file) {
        FileInputStream fis = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            fis = new FileInputStream(file.getAbsolutePath());

            br = new BufferedReader(new InputStreamReader(fis));

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
            sb = null;
        } finally {
            // Closing the BufferedReader also closes the wrapped stream, so the FileInputStream is
            // closed on its own only when the reader was never created.
            try {
                if (br != null) {
                    br.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        return sb == null ? null : sb.toString();
    }

    /**
     * Depth-first walk of dir. Every file named cdrecoData.list is read and registered as local
     * content, with cdrecoData.dat in the same folder passed as the jacket image. Missing or
     * unreadable directories end the walk quietly.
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
                    // A read failure passes null as the JSON, which addDBfromJson's parse rejects
                    // and logs, so one bad list does not stop the walk.
                    addDBfromJson(null, readDBFile(files[i]) ,usbDat,null, null,SAVE_LOCAL);
                }
            }
        }
    }

    /**
     * Looks under a "cdreco" folder inside every removable storage directory reported by UtilFunc
     * and imports each list found there.
     */
    public void addDBfromJsonUSB() {
        String[] externalStorages = UtilFunc.getExternalFilesDirsForRemovable(mContext);
        for (String path : externalStorages ){
            File fdir = new  File(path,"cdreco");
            addDBfromJsonUSB_internal (fdir);
        }
    }

    /**
     * Five-argument form registers the tracks as NAS content (SAVE_NAS).
     */
    public void addDBfromJson(SQLiteDatabase sqDB, String json, String datPath, String s2, String s3) {
        addDBfromJson(sqDB, json, datPath, s2, s3, SAVE_NAS);
    }

    /**
     * Return codes of updateDBStart and updatelocalDB; both methods also return the bare literal
     * 2, which equals RESULT_NG.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_NG = 2;
    public static final int RESULT_BUSY = 3;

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
     * Placeholder counts match the table layouts in PlayListDBAccess: 13 album columns, 3 artist,
     * 23 track and 3 album_artist. The insert paths below compile the same text inline.
     */
    private static final String ALBUM_INSERT = "INSERT INTO album VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";
    private static final String ARTIST_INSERT = "INSERT INTO artist VALUES (?,?,?);";
    private static final String TRACK_INSERT = "INSERT INTO track VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
    private static final String ALBUM_ARTIST_INFOR = "INSERT INTO album_artist VALUES (?,?,?);";


    /** DBテーブル種別<br>
     * type_nas:NAS
     * type_local:ローカル
     * type_media:MediaServer
     * type_local_media:ローカル + MediaServer
     * type_local_nas:ローカル + NAS
     * */
    public enum db_type
    {
        /**
         * deleteTrack uses the type to decide which source to strip from a row, setAlbum uses
         * type_nas to choose nas_jacket_url over jacket_url, and deleteAlbum uses it to pick which
         * single-source rows to drop.
         */
        type_nas,
        type_local,
        type_media,
        type_local_media,
        type_local_nas
    };


    /* ******************************************************************************************************************** */
    /* DB I/F                                                                                                               */
    /* ******************************************************************************************************************** */
    
    
     private class AlbumData
     {
         /**
          * Scratch holder used only by the compilation path of addDBfromJson, to sort the album's
          * tracks and build its album_artist key.
          */
         String AlbumArtist;
         String AlbumName;
         List<TrackData> listTrack = new ArrayList<TrackData>();
     }


	/**
	 * Imports one album from a JSON document with album_info, cdreco_info and track_info. The
	 * jacket is copied into app storage, artists are found or created, each accepted track goes
	 * through setTrack with nas_path as its destination code, and finally the album row is
	 * inserted or updated with a duration total. When target_track_no or target_track_title is
	 * non-null, only tracks matching it are written. Nothing runs in a transaction: an exception
	 * is logged, rows already written stay, and the album row is written only if the loop
	 * completes.
	 */
	public void addDBfromJson(SQLiteDatabase db, String json_string, String albumJacketPath, String target_track_no, String target_track_title, String nas_path) {

		// True when the handle was opened here, so the finally block must close it; a caller's
		// handle is left open.
		boolean sharedDBflg = false;
		if (db == null) {
			db = mPlaylistDB.getWritableDatabase();
			sharedDBflg = true;
		} else {
			sharedDBflg = false;
		}

		// Compiled once and passed to every setTrack call in the loop so each insert reuses it;
		// closed in finally.
		SQLiteStatement stmt = db
				.compileStatement("INSERT INTO track VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

		try {


			// A missing album_info throws here, and the whole import is logged and skipped before
			// anything is written.
			JSONObject json = new JSONObject(json_string);
			JSONObject albumInfoJson = json.getJSONObject("album_info");
			String album_name = "";
			String compilation = "";
			String album_artist = "";
			String disc_total_no = "";
			String disc_no = "";
			String track_total_no = "";
			String year = "";
			String toc = "";
			album_name = getJsonString(albumInfoJson, "album_name");
			if (album_name == null || album_name.length() == 0) {
				album_name = "";
			}


			// compilation is compared with "1" below; any other value, including "" from
			// getJsonString, means a normal album.
			compilation = getJsonString(albumInfoJson, "compilation");

			album_artist = getJsonString(albumInfoJson, "album_artist");

			disc_total_no = getJsonString(albumInfoJson, "disc_total_no");
			disc_no = getJsonString(albumInfoJson, "disc_no");
			track_total_no = getJsonString(albumInfoJson, "track_total_no");
			year = getJsonString(albumInfoJson, "year");
			toc = getJsonString(albumInfoJson, "toc");
			// Blank album artists are stored under the localized unknown_local_manager text, the
			// same text setArtist and the lookup methods use.
			if (album_artist == null || album_artist.equals("")) {
				album_artist = mContext.getString(R.string.unknown_local_manager);
			}



			// An empty jacket path is stored as ""; otherwise the file is copied into
			// filesDir/jacket and the album row keeps the copy's path.
			if(albumJacketPath == null || albumJacketPath.isEmpty())
				albumJacketPath = "";
			else{
				File albumJacketFile = new File(albumJacketPath);

				File JacketDir = new File(mContext.getFilesDir()+"/jacket");

				String[] jacketList = JacketDir.list();

				int jacketCount = 0;
				if (jacketList != null) {
					jacketCount = jacketList.length;
				}


				String srcJacketPath = albumJacketPath;
				// The copy is named by the source File's hashCode, which follows its path, so
				// importing the same source path again overwrites the same copy.
				albumJacketPath = mContext.getFilesDir()+"/jacket/"+albumJacketFile.hashCode();
				CdrecoUtil.CopyFile(srcJacketPath,albumJacketPath);
			}



			String strAlbumName = album_name;

			AlbumData AlbumDataitem = new AlbumData();

			AlbumDataitem.AlbumName			= strAlbumName;
			AlbumDataitem.AlbumArtist		= album_artist;

			JSONObject elm = null;

			// Fetched before any database write, so a document without cdreco_info aborts the
			// import after only the jacket copy has been made.
			JSONObject cdrecoInfo = json.getJSONObject("cdreco_info");
			JSONArray track_info = json.getJSONArray("track_info");


			// for a compilation the album is registered under the artist of its first track
			String albumArtistName = album_artist;

			// For a compilation the JSON tracks are gathered and sorted by track number, and the
			// artist of the lowest-numbered track becomes the album's artist. Example: tracks (2,
			// "B") and (1, "A") sort with A first, so the album is filed under A. A non-numeric
			// track_no is read as 0 and so sorts first.
			if ((compilation != null) && compilation.equals("1")) {


				TrackData trackDataitem;
				for (int i = 0; i < track_info.length(); i++) {
					trackDataitem = new TrackData();


					trackDataitem.Title = getJsonString((JSONObject) track_info.get(i), "track_title");
					try {
						trackDataitem.TrackNo 	= Integer
								.parseInt(getJsonString((JSONObject) track_info.get(i), "track_no"));
					} catch (Exception e) {
						trackDataitem.TrackNo 	= 0;
					}

					String artist = getJsonString((JSONObject) track_info.get(i),"artist");
					// Empty artists become "<unknown>" here, the placeholder the album_artist key
					// builders in this class use for an empty artist.
					if(TextUtils.isEmpty(artist))
						artist="<unknown>";
					trackDataitem.Artist = artist;


					AlbumDataitem.listTrack.add(trackDataitem);
				}

				Collections.sort(AlbumDataitem.listTrack, new Comparator<TrackData>() {
					@Override
					public int compare(TrackData arg0, TrackData arg1) {
						// Plain subtraction orders by ascending track number; the values are small
						// track numbers, far from overflow.
						return 	arg0.TrackNo - arg1.TrackNo;
					}
				});

				// With an empty track_info this get(0) throws and the import ends in the catch.
				albumArtistName = AlbumDataitem.listTrack.get(0).Artist;


			}

			// Returns the id of the existing artist with this exact name or inserts a new one, so
			// every import of the same artist name reuses one row.
			String artist_id = setArtist(db, albumArtistName, null);
			String AlbumId;

				// Reuses the album id when this artist already has an album of this name, so
				// re-importing a disc merges into one album; otherwise a fresh UUID is returned
				// that no row uses yet.
				AlbumId = getNextAlbumId(db,artist_id,album_name);


				TrackData albumInfo = getAlbum(db,AlbumId);

				int duration = 0;
				if(albumInfo != null){
					// For an existing album the running total starts from its stored all_time, so
					// new tracks add to it.
					duration = albumInfo.AlbumDuration;//一旦設定されてるものを取得
				}


				// Existing tracks of the album, used to spot songs already present so their
				// durations are not added twice.
				List<TrackData> listDBTrack = getAlbumTrack(db,albumInfo.DBAlbumId);

				boolean 	insertalbum = false;


				// One pass per JSON track; filtered-out and ALAC tracks are skipped, and every
				// other track is written through setTrack.
				for(int j=0; j< track_info.length(); j++){
					elm = null;
					String av_format = "";
					String av_file_type = "";
					String bitrate = "";
					String bmp = "";
					String comment = "";
					String composer = "";
					String np_duration = "";
					String genere = "";
					String track_group = "";
					String track_no = "";
					String track_title = "";
					String track_path = "";
					String artist = "";
					elm = (JSONObject) track_info.get(j);

					track_no = getJsonString(elm, "track_no");

					// when a track number or title is given, only the matching track is registered
					if(target_track_no != null && !target_track_no.equals(track_no))
						continue;

					track_title = getJsonString(elm, "track_title");
					if(target_track_title != null && !target_track_title.equals(track_title))
						continue;

					if (track_title == null||
							track_title.length() == 0) {
						track_title = "";
					}

					av_format = getJsonString(elm, "av_format");

					// Tracks whose av_format is "alac" are never registered.
					if (av_format.equals("alac")) {
						continue;
					}

					av_file_type = getJsonString(elm, "av_file_type");

					bitrate = getJsonString(elm, "bitrate");

					bmp = getJsonString(elm, "bmp");

					comment = getJsonString(elm, "comment");

					composer = getJsonString(elm, "composer");

					np_duration = getJsonString(elm, "duration");

					genere = getJsonString(elm, "genre");

					track_group = getJsonString(elm, "group");

					track_path = getJsonString(elm, "track_path");



					artist = getJsonString(elm, "artist");
					if (artist == null || artist.equals("")) {
						artist = mContext.getString(R.string.unknown_local_manager);
					}


					// Each track's own artist gets its own artist row; for a compilation this
					// differs from the album's artist.
					String track_artist_id = setArtist(db, artist, null);

					boolean addFlg = true;


					// A track counts as already present when an existing row has the same title
					// and the same numeric track number. Integer.parseInt throws for a non-numeric
					// track_no, which ends the import in the catch with earlier tracks kept.
					for(TrackData data : listDBTrack){
						if(data.Title == null){
							continue;
						}else if (!track_title.equals(data.Title)) {
							continue;
						} else if (Integer.parseInt(track_no) == data.TrackNo) {
							addFlg = false;
							break;
						}
					}

					// Only new tracks add their duration, so importing the same disc twice leaves
					// all_time unchanged; durations are summed as plain integers in whatever unit
					// the JSON gives.
					if (addFlg) {
						duration += Integer.parseInt(np_duration);
					}

					// For a compilation whose first JSON entry (index 0, before sorting) has an
					// artist other than album_artist, the album row is filed under that track's
					// artist instead.
					if ((compilation != null) && compilation.equals("1") ) {
						if (j == 0 && !album_artist.equals(artist)) {
							artist_id = track_artist_id;
						}
					}



					// setTrack's parameter names do not match the columns. By position these
					// values land in av_format, av_file_type, bitrate, artist_id, bmp, comment,
					// composer, duration, genere and track_group, then track_no and track_title.
					// track_path becomes the file path, AlbumId the album, nas_path the
					// destination code and cdreco_info's shortDirPath the folder; the media-side
					// values are empty.
					setTrack(db, stmt, av_format, av_file_type, bitrate,
							track_artist_id, bmp, comment, composer, np_duration,
							genere, track_group, track_no, track_title,
							track_path, "", AlbumId, nas_path, getJsonString(cdrecoInfo, "shortDirPath"), "","","");
					// Marks that at least one track passed the filters, which is what allows the
					// album row to be written.
					insertalbum = true;

				}


				// For a compilation an album_artist entry is created whose key is the album name
				// followed by "_title_artist" for each track in track-number order, holding the
				// JSON album_artist. Example: album "Hits" with tracks (1, "X", "A") and (2, "Y",
				// "B") gives the key "Hits_X_A_Y_B". bUpdate is false, so an entry that already
				// exists under that key keeps its edited artist.
				if(compilation != null && compilation.equals("1")) {
					StringBuilder AlbumNameString = new StringBuilder(AlbumDataitem.AlbumName);

					for(TrackData item : AlbumDataitem.listTrack){
						AlbumNameString.append("_");
						AlbumNameString.append(item.Title);
						AlbumNameString.append("_");
						AlbumNameString.append(item.Artist);
					}

					inputAlbumArtist(db,AlbumNameString.toString(),AlbumDataitem.AlbumName,
							AlbumDataitem.AlbumArtist,false);
				}

				// setAlbum's parameter names do not match the columns either: by position
				// disc_total_no, disc_no, track_total_no, year and toc land in those same columns,
				// albumJacketPath in the jacket and duration in all_time. type_nas sends the
				// jacket to nas_jacket_url, and setAlbum itself works out compilation from the
				// stored track artists, which is why it runs after the track loop.
				if (insertalbum) {
					setAlbum(db, null,
							AlbumId,
							album_name,
							compilation,
							artist_id,
							disc_total_no,
							disc_no,
							track_total_no,
							year,
							toc,
							albumJacketPath,
							duration + "",
							"",
							db_type.type_nas);
				}




		} catch (Exception e) {
			// Failures are only logged; the caller cannot tell that the import stopped.
			Log.e("NasContentsDB", "addDBfromJson:" + e);
		} finally {
				// The statement is always closed, the database only when it was opened above.
				stmt.close();
				if (sharedDBflg) {
					db.close();
				}

		}

	}

	/**
	 * Asks a running updateDBStart to stop before its next track; its transaction is then rolled
	 * back.
	 */
	public void cancelDB(){
		cancelFlag = true;
	}

	/**
	 * Re-reads one album's tracks from the media store. First each track's existing rows are
	 * removed by media-store id, choosing the source by location: 2 uses mediaId and type_media, 3
	 * uses id and type_local_media, anything else id and type_local. Then the store is scanned
	 * once and each track is re-registered through updatelocalDBFromMsId. An exception in the
	 * delete loop stops further deletes, but the re-registration still runs.
	 */
	public void updateDBFromMsId(LocalMusicSource.AlbumListData mAlbumData){
		ArrayList<LocalMusicSource.MusicListData> listTrack = mAlbumData.mTrackList;
		SQLiteDatabase db = mPlaylistDB.getWritableDatabase();
		try{
			for(LocalMusicSource.MusicListData item :listTrack){
				db_type type = db_type.type_local;
				long id = item.id;

				if(item.location == 2){
					type = db_type.type_media;
					id = item.mediaId;
				}else if(item.location == 3) {
					type = db_type.type_local_media;
				}

				deleteTrackFromMsId(db,id,type);
			}
		}catch (Exception e){

		}finally {
			db.close();
		}

		// A fresh scan taken after the deletes, so the registration sees the store's current tags.
		MediaProviderScan mediaProvider = new MediaProviderScan(mContext);

		//曲を登録
		mediaProvider.scan(null);

		ArrayList<MediaProviderScan.MusicListData> mediaTrackList = mediaProvider.getMusicList();
		ArrayList<MediaProviderScan.ArtistListData> mediaAristList = mediaProvider.getArtistList();

		// Same id choice as above: location 2 tracks are found by mediaId, all others by id.
		for(LocalMusicSource.MusicListData item : listTrack){
			long id = item.id;
			if(item.location == 2){
				id = item.mediaId;
			}
			updatelocalDBFromMsId(id,mediaTrackList,mediaAristList);
		}

	}

	/**
	 * Removes the local entry of each edited track, looked up by its new artist, new album title,
	 * title and track number through deleteTrackFromName.
	 */
	public void updateChangeLocalDB(ArrayList<String> old_album_title,ArrayList<String> old_artist,
									String new_album_title,ArrayList<String> new_tag_track_no,
									ArrayList<String> new_tag_artist,ArrayList<String> new_tag_title,
									String new_artist,ArrayList<String> new_tag_album_title){

		SQLiteDatabase db = mPlaylistDB.getWritableDatabase();
		try{
			int i = 0;
			// The title, artist and track number lists are indexed in step with new_tag_album_title.
			// If any is shorter, the exception is swallowed after the earlier deletes have run.
			for(String item : new_tag_album_title){
				deleteTrackFromName(db, new_tag_artist.get(i), item, new_tag_title.get(i), new_tag_track_no.get(i), db_type.type_local);
				i++;
			}
		}catch (Exception e){

		}finally {
			db.close();
		}

		return;

	}




	/**
	 * Attaches a local copy of a file to catalogue row id. The file's media-store ids come from a
	 * fresh scan, the row's artist and album rows get those ids, and then either the row itself or
	 * a cloned row receives ms_track_id, destination, file_path and dir_path. Always returns true;
	 * errors are only logged.
	 */
	public boolean addlocalDB(String path, String id, String destination){
		SQLiteDatabase db = mPlaylistDB.getWritableDatabase();

		Cursor csr = null;

		try{
			long msMusicID = 0;
			long msAlbumID = 0;
			long msArtistID = 0;
			String dir_path = null;
			String dir_path_no_separator = null;
			String file_name = null;
			//加算上書きさせない

			String[] split_str = path.split("/");
			// Splits path into name and folder. Example: "/sd/Music/a.flac" gives file_name
			// "a.flac", dir_path "/sd/Music/" and dir_path_no_separator "/sd/Music". A path
			// without "/" leaves all three null, so no media-store entry matches and the ids stay
			// 0.
			if(split_str.length > 1){
				file_name = split_str[split_str.length-1];
				dir_path = path.substring(0,path.length()-file_name.length());
				dir_path_no_separator = path.substring(0,path.length()-(file_name.length()+1));
			}

			MediaProviderScan mMediaProvider = new MediaProviderScan(mContext);
			mMediaProvider.scan(null);
			ArrayList<MediaProviderScan.MusicListData> mediaTrackList = mMediaProvider.getMusicList();
			// Takes the first entry that is not media-only (location other than 2), sits in the
			// same folder with or without a trailing separator, and has the same file name.
			for(MediaProviderScan.MusicListData item : mediaTrackList){
				if(item.location == 2)
					continue;

				if(!item.Path.equals(dir_path) && !item.Path.equals(dir_path_no_separator))
					continue;

				if(item.FileName.equals(file_name)){
					msMusicID = item.mMusicMSId;
					msAlbumID = item.mAlbum.mAlbumMSId;
					msArtistID = item.mArtist.mArtistMSId;
					break;
				}
			}

			String sql = "SELECT * FROM track where track_id = ?";
			String[] param = {id};

			csr = db.rawQuery(sql, param);
			String nas_path = "";
			String artist_id = "";
			String album_id = "";
			// Columns 2 and 3 are artist_id and album_id, and column 17 is dir_path, which is the
			// value read into nas_path. The artist and album rows get the media-store ids found
			// above, 0 when nothing matched.
			if (csr.moveToFirst()){

				artist_id = csr.getString(2);
				album_id = csr.getString(3);
				nas_path = csr.getString(17);
				ContentValues values = new ContentValues();
				values.put("ms_artist_id", msArtistID);
				db.update("artist", values, "artist_id = ?", new String[] {artist_id});

				values = new ContentValues();
				values.put("ms_album_id", msAlbumID);
				db.update("album", values, "album_id = ?", new String[] {album_id});
			}


			closeCursor(csr);
			sql = "SELECT * FROM track where nas_file_path = ?";
			csr = db.rawQuery(sql, new String[]{file_name});

			// Counts rows whose nas_file_path equals the bare file name; with exactly two such
			// rows the method stops here without touching the track.
			int copyCount = 0;
			while (csr.moveToNext()) {
				copyCount++;
			}




			//すでに同じもの（nas)が登録されている
			if(copyCount==2) {
				return true;
			}

			// The same query again from the start, now to decide whether the local data goes onto
			// row id or onto a copy of it.
			closeCursor(csr);
			sql = "SELECT * FROM track where nas_file_path = ?";
			csr = db.rawQuery(sql, new String[]{file_name});

			String targetID = id;
			// When a row matches the file name, its dir_path is non-empty and lies outside the
			// preferred music root (the SD card root when saving to SD), and it is the only match,
			// row id is cloned and the clone is updated instead, leaving the original row as it
			// was.
			if(csr.moveToFirst()) {
				MyPreferences pref = new MyPreferences(MyApplication.getAppContext());
				String localDir = csr.getString(17);
				if(localDir == null)
					localDir = "";

				String rootDir = "";
				if(pref.isSaveToSDCard())
					rootDir = pref.getMusicSDCardRootPath();
				else
					rootDir = pref.GetMusicRootPath();


				Log.e("Music path", rootDir);
				Log.e("cd reco path",localDir);
				if (!localDir.contains(rootDir)) {
					if (localDir.length() == 0 || copyCount != 1 ) {
					} else {
						String uuidString = UUID.randomUUID().toString();
						targetID = uuidString;

						// INSERT ... SELECT copies every column of row id except the key, which
						// becomes the new UUID; the column list must stay in table order.
						sql = "INSERT INTO track " +
								"SELECT ?,ms_track_id,artist_id,album_id,av_format,av_file_type,bitrate,bmp,comment,composer,duration,genere,track_group,track_no,track_title,destination,file_path,dir_path,nas_file_path,nas_dir_path,ms_media_track_id,media_file_path,media_dir_path " +
								"FROM track where track_id = ?";
						db.execSQL(sql, new String[]{uuidString, id});

					}

				}

			}else if(!TextUtils.isEmpty(nas_path)){
				// No row matched the file name but row id has a dir_path: the row is cloned the
				// same way and the clone receives the local data.
				String uuidString = UUID.randomUUID().toString();

				targetID = uuidString;
				sql = "INSERT INTO track " +
						"SELECT ?,ms_track_id,artist_id,album_id,av_format,av_file_type,bitrate,bmp,comment,composer,duration,genere,track_group,track_no,track_title,destination,file_path,dir_path,nas_file_path,nas_dir_path,ms_media_track_id,media_file_path,media_dir_path " +
						"FROM track where track_id = ?";
				db.execSQL(sql, new String[] {uuidString,id});

			}



			// Overwrites destination with the caller's code as given rather than adding a bit, and
			// records the media-store track id plus the file and folder split above.
			ContentValues values = new ContentValues();
			values.put("ms_track_id", msMusicID);
			values.put("destination", destination);
			values.put("file_path", file_name);
			values.put("dir_path", dir_path);
			db.update("track", values, "track_id = ?", new String[]{targetID});



		}catch(Exception e){
			Log.e("Error",e.getMessage());
		}finally {
			closeCursor(csr);
			db.close();
		}
		return true;
	}



	/**
	 * Finds the scanned track whose local or media-store id equals updateMsId and re-registers
	 * only that track through updateDBStart, with the scan's artist and album names and its track
	 * number. Returns false when no scanned track matches.
	 */
	public boolean updatelocalDBFromMsId(Long updateMsId,ArrayList<MediaProviderScan.MusicListData> albumTrackList,ArrayList<MediaProviderScan.ArtistListData> artistList){
		boolean result = false;

		MediaProviderScan.MusicListData targetMusicData = null;

		// updateMsId is unboxed for each comparison, so a null argument throws here.
		for (MediaProviderScan.MusicListData musicData : albumTrackList) {
			if(musicData.mMusicMSId == updateMsId || musicData.mMediaMusicMSId == updateMsId){
				targetMusicData = musicData;
				break;
			}
		}
		if(targetMusicData == null){
			return false;
		}

		ArrayList<MediaProviderScan.MusicListData> musicList = new ArrayList<MediaProviderScan.MusicListData>();
		musicList.add(targetMusicData);

		// Updates just this one track and reports success only when updateDBStart returns RESULT_OK.
		int updateResult = updateDBStart(musicList,artistList,targetMusicData.mAlbum,targetMusicData.mArtist.mArtistName,targetMusicData.mAlbum.mAlbumName,targetMusicData.Track+"", false);
		if(updateResult == RESULT_OK){
			result = true;
		}

		return result;


	}


    /**
     * Re-registers one track after its tags were edited. Names are normalised first, the media
     * store is scanned, the album is found by album_msid and the track by title, artist name,
     * album and track number. The album's album_artist entry is written with album_artist, the old
     * catalogue rows are removed by name, and updateDBStart registers the match. Returns RESULT_NG
     * when the album or the track is not found.
     */
    public int updatelocalDB(String Artist, String Album, String Title, String TrackNo, long album_msid,String album_artist) {

        // 2 is the RESULT_NG value.
        if( Artist == null ||Album == null ||Title == null ){
            return 2;
        }else {
            // Blank artists and both unknown placeholders are compared as the localized "none"
            // text.
            if(Artist .length() ==0 || Artist.equals(mContext.getString(R.string.unknown_artist))||Artist.equals(mContext.getString(R.string.unknown_local_manager)) ){
                Artist= mContext.getString(R.string.none);

            }
            if(Album .equals("<unknown>") ){
                Album ="";
            }
        }
        MediaProviderScan scan = new MediaProviderScan(mContext);
        scan.scan(null);
        ArrayList<MusicListData> musicList = scan.getMusicList();
        ArrayList<AlbumListData> albumList = scan.getAlbumList();
        ArrayList<ArtistListData> artistList = scan.getArtistList();

        AlbumListData CompAlbum = null;
        for (AlbumListData aList : albumList) {
            Log.d(TAG, "scan all album name :"+aList.mAlbumName);
            if(aList.mAlbumMSId == album_msid ) {
                CompAlbum = aList;
                break;
            }
        }
        ArrayList<MusicListData> CompMusic = new ArrayList<MusicListData>();

        // album_msid is the only album criterion; the Album name plays no part in finding it.
        if(CompAlbum == null){
            Log.d(TAG, "return: can not search album name: "+Album);
            return RESULT_NG;
        }
        // A non-numeric TrackNo leaves compNum at -1, so no track matches and RESULT_NG is
        // returned.
        int compNum=-1;
        try{
            compNum = Integer.parseInt(TrackNo);
        }catch(NumberFormatException e){
        }
        for (MusicListData mList : musicList) {

            Log.d(TAG, "scan all artist name:"+mList.mArtist.mArtistName+", title name: "+mList.Title);
            if (mList.Title.equals(Title)) {
                if (mList.mArtist.mArtistName.equals(Artist)) {
                    if( mList.mAlbum.mAlbumMSId == CompAlbum.mAlbumMSId){
                        if(compNum != -1 && mList.Track == compNum) {
                            CompMusic.add(mList);
                        }
                    }
                }
            }
        }
        if(CompMusic.size()==0){
            Log.d(TAG, "return: can not search artist name: "+Artist+", title name: "+Title);
            return RESULT_NG;
        }


        // hitflag becomes true only when the album's first scanned track has the edited track's
        // number; it is passed on as bUpdateArtist, so only then does an existing album row take
        // the new artist id.
        boolean hitflag=false;
        String artistForDB;


        // key: album name followed by "_title_artist" of every track
        StringBuilder keyStrBuilder = new StringBuilder(CompAlbum.mAlbumName);
        // Example: album "Hits" with scanned tracks "X" by "A" and "Y" by an empty artist gives
        // "Hits_X_A_Y_<unknown>", the same shape of key the getAlbumArtistId methods build.
        for (int i = 0; i < CompAlbum.mTrackList.size(); i++) {
            if(i==0) {
                try{
                    if(CompAlbum.mTrackList.get(i).Track == Integer.parseInt(TrackNo) ){
                        hitflag = true;
                    }

                }catch(Exception e){

                }
            }

            keyStrBuilder.append("_").append(CompAlbum.mTrackList.get(i).Title);
            keyStrBuilder.append("_");
            artistForDB =CompAlbum.mTrackList.get(i).mArtist.mArtistName;
            if( TextUtils.isEmpty(artistForDB) == true)
                artistForDB ="<unknown>";
            keyStrBuilder.append(artistForDB);
        }

        // bUpdate is true, so an existing entry under this key has its artist replaced by
        // album_artist.
        inputAlbumArtist(null,keyStrBuilder.toString(),CompAlbum.mAlbumName,album_artist,true);
        // Old rows are removed by name with type_local_media before re-registering, so the insert
        // below does not merge into them.
        deleteTrackFromName(null,Artist,Album,Title,TrackNo,db_type.type_local_media);

        return updateDBStart( CompMusic,artistList,CompAlbum,Artist,Album,TrackNo,hitflag);
    }
    /*****
    function updateDBStart() is to update track and album data.
    returns RESULT_OK on success, RESULT_NG on error or cancel, RESULT_BUSY when a file can not be opened.
     *****/
    public int updateDBStart( ArrayList<MusicListData> musicList,ArrayList<ArtistListData> artistList,
                              AlbumListData albumList,String nowPlayArtist,String nowPlayAlbum,String nowPlayTrackNo,boolean Title_samAlbum)
    {


        // Opens its own handle and does all writes inside one transaction. Only the normal end of
        // the loop marks it successful, so returning RESULT_BUSY, the cancel code or RESULT_NG
        // rolls back every track written by this call.
        SQLiteDatabase db = mPlaylistDB.getWritableDatabase();


        SQLiteStatement stmtRegTrack,stmtRegAlbum ;
        db.beginTransaction();
            stmtRegTrack = db.compileStatement( "INSERT INTO track VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
            stmtRegAlbum = db.compileStatement( "INSERT INTO album VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);");
        MediaMetadataRetriever mmr = null;

        try {
            String albumArtForDB ="";
            String artistNameForDB = nowPlayArtist;
            String trackNoForDB = nowPlayTrackNo;
            long AlbumMSId;
            String artistMSForDB, musicFileMSId, mediaMusicFileMSId;
            String albumArt_album;
            String albumArt_mediatel;
            Iterator<MusicListData> it = musicList.iterator();
            while (it.hasNext()) {
                MusicListData track = it.next();
                int Location =track.location;
                String filePathForDB = null ;
                String mediaPathForDB= null;
                String localdirPath = null, mediadirPath = null;
                File file  = null;
                File mediaFile =null;


                // The scan may still be filling in cached album art; the loop waits 50 ms once per
                // track and then uses whatever is present.
                if(albumList.mAlbumArtCache == null){
                    try{
                        Thread.sleep(50);
                    }catch(InterruptedException e){
                    }
                }
                albumArt_album = albumList.mAlbumArt;
                albumArt_mediatel = albumList.mAlbumArtCache;
                // albumArtForDB is chosen once, from the album's own art or else its cache, and
                // then kept for every later track.
                if( albumArtForDB.isEmpty()== true && albumArt_album != null && albumArt_album.isEmpty()== false) {
                    albumArtForDB = albumArt_album;
                }else if(albumArtForDB.isEmpty()==true && albumArt_mediatel != null && albumArt_mediatel.isEmpty() ==false){
                    albumArtForDB = albumArt_mediatel;
                }
                AlbumMSId = track.mAlbum.mAlbumMSId;
                if( artistNameForDB==null ||artistNameForDB.equals("") ) {
                    artistNameForDB = mContext.getString(R.string.unknown_local_manager);
                }
                // location 0 is local only, 2 media only and 3 both; full paths are folder plus
                // "/" plus file name.
                if(Location==2) {
                    mediaPathForDB = track.MediaPath + "/" + track.MediaFileName;
                    String[] tDir = track.MediaPath.split("/");

                }else if(Location ==0){
                    filePathForDB = track.Path + "/" + track.FileName;
                    String[] tDir = track.Path.split("/");

                }else if(Location == 3){
                    mediaPathForDB = track.MediaPath + "/" + track.MediaFileName;
                    String[] tLDir = track.Path.split("/");
                    filePathForDB = track.Path + "/" + track.FileName;

                }

                if (mmr != null) {
                    mmr.release();
                }
                // A new retriever per track; the previous one was released just above, so only one
                // is held at a time.
                mmr = new MediaMetadataRetriever();

                try{
                    // The local file is read when there is one, else the media file; if it cannot
                    // be opened the call returns RESULT_BUSY and the transaction is rolled back.
                    mmr.setDataSource(filePathForDB == null ? mediaPathForDB : filePathForDB);
                }catch(Exception e){
                    Log.e("NasContentsDB"," mmr.setDataSource error:"+e);
                    return RESULT_BUSY;
                }
                String artistMS;
                // The album artist's media-store id is passed only when positive; otherwise
                // setArtist stores "" for a new artist.
                if(track.mAlbum.mArtist.mArtistMSId >0){
                    artistMS = ""+track.mAlbum.mArtist.mArtistMSId;
                }else{
                    artistMS =null;
                }
                // Id of the album's artist, used for the album row; the track row gets the track
                // artist's id further down.
                String artistIdForest = setArtist( db, track.mAlbum.mArtist.mArtistName, artistMS );
                // The album is keyed by media-store album id: an existing row's album_id is
                // reused, otherwise a fresh UUID is used.
                String albumForDB = getNextAlbumByMSAlbumID(db,String.valueOf(AlbumMSId));
                String apendTitle = track.Title;
                // For tracks that are not media-only and whose title equals the file name as
                // returned by CdrecoUtil.getPreffix, the title is stored empty unless the file's
                // title tag is present but empty.
                boolean samename = apendTitle.equals(CdrecoUtil.getPreffix(track.FileName));
                if(samename== true && track.location != 2
                        && (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) == null ||
                            (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE).length() > 0) )) {
                    apendTitle = "";
                }

                // Checked before anything of this track is written; 2 equals RESULT_NG.
                if(cancelFlag) {
                    return  2;
                }

                musicFileMSId= ""+track.mMusicMSId;
                mediaMusicFileMSId =""+track.mMediaMusicMSId;
                artistMSForDB = "" + track.mArtist.mArtistMSId;
                for (ArtistListData mList : artistList) {
                    if (mList.mArtistName.equals(track.mArtist)) {
                        artistMSForDB = ""+mList.mArtistMSId;
                        break;
                    }
                }

                // Folder paths drop the final "/" and file name, so "/sd/Music/a.mp3" gives
                // "/sd/Music". Location 3 takes the last branch and needs both paths.
                if(Location == 2) {
                    mediaFile = new File(mediaPathForDB);
                    mediadirPath = mediaPathForDB.substring(0, mediaPathForDB.length() - mediaFile.getName().length() - 1);

                }else if(Location ==0){
                    file = new File(filePathForDB);
                    localdirPath = filePathForDB.substring(0, filePathForDB.length() - file.getName().length() - 1);
                }else{
                    mediaFile = new File(mediaPathForDB);
                    mediadirPath = mediaPathForDB.substring(0, mediaPathForDB.length() - mediaFile.getName().length() - 1);
                    file = new File(filePathForDB);
                    localdirPath = filePathForDB.substring(0, filePathForDB.length() - file.getName().length() - 1);
                }
                // Extension from the local file name, else from the media one; getSuffix returns
                // the whole name when there is no dot.
                String extForDB = "";
                if( file !=null) {
                    extForDB = getSuffix( file.getName() );
                }
                if( extForDB.isEmpty() && mediaFile !=null){
                    extForDB = getSuffix( mediaFile.getName() );
                }
                File ctrlFile;
                if(file == null){
                    ctrlFile = mediaFile;
                }else{
                    ctrlFile =file;
                }

                // Reads the file named ".toc" inside the track's folder: "/sd/Music/Album/01.flac"
                // gives "/sd/Music/Album/.toc". A missing or unreadable file leaves tocString
                // empty, and lines are joined without separators.
                String tocString = "";
                if( ctrlFile != null) {
                    // the .toc file sits beside the music file's folder
                    String path = ctrlFile.getPath();
                    String tocFilePathForDB = path.substring(0, path.length() - ctrlFile.getName().length());
                    tocFilePathForDB = tocFilePathForDB+".toc";
                    File tocFile = new File(tocFilePathForDB);

                    try {
                        FileReader fr = new FileReader(tocFile);
                        BufferedReader bufferedReader = new BufferedReader(fr);

                        String readString = "";

                        String line = null;
                        while ((line = bufferedReader.readLine()) != null) {
                            readString += line;
                        }
                        bufferedReader.close();

                        tocString = readString;
                    } catch (Exception e) {
                    }
                }

                String diskNoForDB = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);

                String numTrackForDB;
                // METADATA_KEY_CD_TRACK_NUMBER may be "3" or "3/12"; numTrackForDB takes the part
                // after the slash when present, so "3/12" gives "12" and "3" gives "3". It fills
                // the album's track_total_no.
                String path = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                if(path != null){
                    String Folder[] = path.split("/");
                    if(Folder.length == 1){
                        numTrackForDB = Folder[0];
                    }else if( Folder.length >1){
                        numTrackForDB = Folder[1];
                    }else{
                        numTrackForDB = "";
                    }
                }else{
                    numTrackForDB = "";
                }

                String yearForDB = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR);
                String bitRateForest;
                // The bitrate key needs API 14 or later; on older releases bitrate ends up empty
                // through setTrack's null handling.
                if(Build.VERSION.SDK_INT >= 14) {
                    bitRateForest = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                }else{
                    bitRateForest = null;
                }
                String artistForDB = track.mArtist.mArtistName;
                String composerForDB = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_COMPOSER);
                String DurationForest = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION);
                String genreForDB = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_GENRE);
                // The same tag's first part becomes the track number, so "3/12" gives "3". Without
                // the tag the current value stays, which starts as nowPlayTrackNo.
                path = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                if( path != null ){
                    String Folder[] = path.split("/");
                    if( Folder.length > 0 ){
                        trackNoForDB = Folder[0];
                    }
                }
                if( artistForDB == null || artistForDB.equals("") )
                    artistForDB = mContext.getString(R.string.unknown_local_manager);
                // The track artist is found or created by its trimmed name.
                String artistIdForDB = setArtist(db, artistForDB.trim(), artistMSForDB );

                // Running album total: the stored all_time plus this track's duration, added only
                // when no row with the same artist, album, title and number exists, so
                // re-registering a track does not count it twice. Example: all_time 600000 and a
                // new 200000 track give 800000. A missing duration tag makes parseInt throw and
                // the call returns RESULT_NG.
                int nowtime= getAlbumDuration(db,albumForDB);

                if (checkSameTrack(db,artistIdForDB,albumForDB,apendTitle,trackNoForDB) == false) {
                    nowtime = nowtime + (Integer.parseInt(DurationForest));
                }

                // Destination code: location 2 gives "4" (media), 3 gives "5" (local and media),
                // anything else "1" (local).
                String locaSTR = "1";
                if(Location == 2) {
                    locaSTR = "4";
                }else if(Location ==3){
                    locaSTR = "5";
                }
                String filePath;
                if(file != null){
                    filePath = file.getName();
                }else{
                    filePath = "";
                }
                String MediaPathstr = mediaFile != null ? mediaFile.getName() : "";
                // By position: "" goes to av_format, the extension to av_file_type, then bitrate,
                // the track artist id, "" for bmp and comment, composer, duration, genre, "" for
                // track_group, track number, title, local file name, media file name, album id,
                // destination, local folder, media folder and the two media-store track ids.
                // setTrack merges into a matching row when it can.
                setTrack(db,stmtRegTrack,"",extForDB,bitRateForest,artistIdForDB,"","",composerForDB,DurationForest,genreForDB,"",trackNoForDB,apendTitle,filePath,MediaPathstr,albumForDB,locaSTR,localdirPath,
                        mediadirPath,musicFileMSId,mediaMusicFileMSId);

                // By position the album row gets nowPlayAlbum as its name, the album artist id, ""
                // for disc_total_no, the disc tag as disc_no, the track total, year, toc text, the
                // art as jacket_url, the running total as all_time and the media-store album id.
                // Title_samAlbum decides whether an existing album row's artist_id is replaced.
                setAlbumByMSAlbumID(db,stmtRegAlbum,albumForDB,nowPlayAlbum,"0",artistIdForest,"",diskNoForDB,numTrackForDB,yearForDB,tocString,albumArtForDB,String.valueOf(nowtime),""+AlbumMSId,db_type.type_local,Title_samAlbum);

            }

            // Reached only after every track succeeded; this is the single commit point.
            db.setTransactionSuccessful();
            return RESULT_OK;
        } catch (Exception e) {
            return RESULT_NG;
        }finally{

            // Runs on every return path: statements and retriever are released, the transaction
            // ends, committing only if marked, and the database is closed.
            stmtRegTrack.close();
            stmtRegAlbum.close();
            try {
                if (mmr != null) {
                    mmr.release();
                }
            } catch (Exception e) {
            }
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Bulk-loads one media-store scan into artist, track and album, using the scan's GUIDs as
     * keys. Plain INSERTs are used, so a key already present throws, the catch skips
     * setTransactionSuccessful and the whole load is rolled back. A passed handle is not closed;
     * one opened here is.
     */
    public void makeLocalDB(SQLiteDatabase db) {

        // True means the handle was opened here and must be closed in finally.
        boolean in_trans = false;
        if( db == null) {
            db =mPlaylistDB.getWritableDatabase();
            in_trans=true;
        }

        MediaProviderScan scan = new MediaProviderScan(mContext);
        scan.scan(null);



        try {
            db.beginTransaction();
            ArrayList<ArtistListData> artistList = scan.getArtistList();

            SQLiteStatement stmtReg;
                stmtReg = db.compileStatement(
                        "INSERT INTO artist VALUES (?,?,?);");


            String Str;
            for (ArtistListData aList : artistList) {


                // Columns are artist_id, ms_artist_id and artist_name; an empty scanned name is
                // stored as "<unknown>".
                stmtReg.bindString(1, aList.mGUID);
                if(aList.mArtistName.isEmpty() == false){
                    Str =aList.mArtistName;
                }else{
                    Str  = "<unknown>";
                }
                stmtReg.bindString( 3, Str);
                Str = ""+aList.mArtistMSId;
                stmtReg.bindString( 2, Str);

                stmtReg.executeInsert();
            }

            stmtReg.close();
            HashMap<String,String> NameList = new  HashMap<String,String>() ;
            ArrayList<AlbumListData> albumList = scan.getAlbumList();



                stmtReg = db.compileStatement(
                        "INSERT INTO album VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);");


            for (AlbumListData aList : albumList) {
                NameList.put( aList.mGUID,aList.mAlbumName);
            }
            ArrayList<MusicListData> musicList = scan.getMusicList();

            stmtReg.close();
                stmtReg = db.compileStatement(
                        "INSERT INTO track VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");


            for (MusicListData mList : musicList) {

                    // clearBindings resets every column to NULL, so path and id columns of sources
                    // the track is not in stay NULL rather than keeping the previous track's
                    // values.
                    stmtReg.clearBindings();
                    stmtReg.bindString(1, mList.mGUID);
                    stmtReg.bindString(5, "");

                    stmtReg.bindString(6, mList.ext);

                    stmtReg.bindString(7, "");

                    stmtReg.bindString(3, mList.mArtist.mGUID);

                    stmtReg.bindString(8, "");
                    stmtReg.bindString(9, "");
                    stmtReg.bindString(10, "");

                    stmtReg.bindString(11, String.valueOf(mList.Duration));
                    stmtReg.bindString(12, mList.Genre == null ? "" : mList.Genre);

                    stmtReg.bindString(13, "");
                    stmtReg.bindString(14, String.valueOf(mList.Track));
                    stmtReg.bindString(4, mList.mAlbum.mGUID);
                    String locaSTR;
                    // Location 0 fills the local id, file_path and dir_path with code "1"; 2 fills
                    // the media id and media paths with "4"; 3 fills both with "5"; any other
                    // location gets "1" with no paths.
                    if (mList.location == 0) {
                        locaSTR = "1";
                        stmtReg.bindString(2, String.valueOf(mList.mMusicMSId));
                        stmtReg.bindString(17, mList.FileName);
                        stmtReg.bindString(18, mList.Path);

                    } else if (mList.location == 2) {
                        locaSTR = "4";
                        stmtReg.bindString(21, String.valueOf(mList.mMediaMusicMSId));
                        stmtReg.bindString(22, mList.MediaFileName);
                        stmtReg.bindString(23, mList.MediaPath);

                    } else if (mList.location == 3) {
                        locaSTR = "5";
                        stmtReg.bindString(2, String.valueOf(mList.mMusicMSId));
                        stmtReg.bindString(21, String.valueOf(mList.mMediaMusicMSId));


                        stmtReg.bindString(17, mList.FileName);
                        stmtReg.bindString(18, mList.Path);

                        stmtReg.bindString(22, mList.MediaFileName);
                        stmtReg.bindString(23, mList.MediaPath);
                    }else{
                        locaSTR = "1";
                    }
                    stmtReg.bindString(16,locaSTR);

                    Str = mList.Title;
                    stmtReg.bindString(15, Str);


                    String album =NameList.get(mList.mAlbum.mGUID);

                    stmtReg.executeInsert();

            }


            stmtReg.close();
                stmtReg = db.compileStatement(
                        "INSERT INTO album VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);");

            // No clearBindings here: every column except 13 (nas_jacket_url) is rebound per album,
            // so that column stays NULL.
            for (AlbumListData aList : albumList) {

                stmtReg.bindString(1, aList.mGUID);
                stmtReg.bindString(4, aList.mAlbumName);

                // compilation is "1" or "0" from the scan; disc_total_no and disc_no are fixed at
                // "1", track_total_no is the scanned track count, and the jacket prefers the album
                // art over its cache.
                Str = "0";
                if (aList.mCompilation) {
                    Str = "1";
                }
                stmtReg.bindString(5, Str);
                stmtReg.bindString(3, aList.mArtist.mGUID);
                Str="1";
                stmtReg.bindString( 6,Str );
                Str="1";
                stmtReg.bindString( 7,Str );
                Str  = ""+ aList.mTrackList.size();
                stmtReg.bindString( 8,Str );
                Str =aList.mYear;
                stmtReg.bindString( 9,Str );
                Str = "";
                stmtReg.bindString( 10,Str );
                String path;
                if( aList.mAlbumArt != null )
                    path = aList.mAlbumArt;
                else if(aList.mAlbumArtCache != null )
                    path =aList.mAlbumArtCache;
                else
                    path = "";
                stmtReg.bindString( 11,path );
                Str = ""+aList.mTotalTime;
                stmtReg.bindString( 12,Str );
                Str  = ""+aList.mAlbumMSId;
                stmtReg.bindString( 2,Str );

                stmtReg.executeInsert();
            }


            stmtReg.close();
            // Commits artists, tracks and albums together.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Failures are logged; endTransaction in finally then rolls back everything from this
            // call.
            Log.e("NasContentsDB", "makeLocalDB : " + e);

        } finally {
            db.endTransaction();
            if(in_trans) {
                db.close();
            }
        }

    }

	/**
	 * Same as getDB: an open writable handle that the caller must close.
	 */
	public SQLiteDatabase getCurrentDatabase() {
		return mPlaylistDB.getWritableDatabase();
	}
	
	/**
	 * Turns each saved search card into a TrackData holding its name, id and date, with the last
	 * constructor argument false. The cards come from SearchCardDBManager, not from the catalogue
	 * tables.
	 */
	public ArrayList<TrackData> getSearchCardList(SQLiteDatabase sqlitedb) {
		ArrayList<TrackData> listData = new ArrayList<TrackData>();
		SearchCardDBManager searchCardDB = new SearchCardDBManager(mContext);
		
		List<SearchingCard> listSearchingCard = searchCardDB.getAllSearchCard();
		for (SearchingCard searchingcard : listSearchingCard) {
			TrackData trackdata = new TrackData(searchingcard.getName(), searchingcard.getId(), searchingcard.getDate(), false);
			listData.add(trackdata);
		}
		
		return listData;
	}
	
	/**
	 * Lists the songs of search card id, tagging each card's track with the card's id and type.
	 */
	public ArrayList<TrackData> getSearchCardTrack(int id) {
		SearchCardDBManager searchCardDB = new SearchCardDBManager(mContext);
		ArrayList<TrackData> data = new ArrayList<TrackData>();
		List<SongCard> songCards = searchCardDB.getListSongCardBySearchCardId(id);
		
		for(SongCard songcard : songCards){
			TrackData track = songcard.getTrack();
			track.SongCardID = String.valueOf(songcard.getId());
			track.CardType = songcard.getCardType();
			data.add(songcard.getTrack());
		}
		
		return data;
	}

	/**
	 * Builds one entry per artist from the artist–track–album join. Rows arrive sorted by artist,
	 * then compilation, album name and album id, so rows of one album and of one artist are
	 * adjacent, and counts are accumulated until artist_id changes. Artists whose rows all come
	 * from compilation albums are left out, and each kept entry gets kana readings from
	 * CDJournalDB by artist name.
	 */
	public ArrayList<TrackData> getArtistList(SQLiteDatabase db) {

		ArrayList<TrackData> listData = new ArrayList<TrackData>();
		
		boolean dbClose = false;
		if (db == null) {
			db = mPlaylistDB.getWritableDatabase();
			dbClose = true;
		}
		Cursor cursor = null;

		try {
			String sql = "SELECT ";
			sql += "artist.artist_id,ms_artist_id,artist.artist_name,";
			sql += "album.album_id,compilation,";
			sql += "jacket_url,nas_jacket_url,ms_album_id,";
			sql += "destination,";
			sql += "album.artist_id, album.album_name ";
			sql += "FROM artist,album,track ";
			sql += "WHERE artist.artist_id=track.artist_id AND ";
			sql += "track.album_id=album.album_id ";
			sql += "ORDER BY ";
			sql += "artist.artist_name,artist.artist_id,";
			sql += "compilation,album_name,album.album_id;";

			cursor = db.rawQuery(sql, null);

			boolean next = cursor.moveToFirst();
			TrackData trackInfo = null;
			String lastDBAlbumId = null;
			// number of non-compilation rows of the current artist
			int _cnt_compilation = 0;
			boolean _nas = false;
			boolean _iPhone = false;
			boolean _iPod = false;
			// rows are sorted by artist; accumulate them until the artist changes
			while (next) {
				if (trackInfo == null) {
					trackInfo = new TrackData();
					trackInfo.DBArtistId = cursor.getString(0);
					trackInfo.ArtistId = cursor.getLong(1);
					trackInfo.Artist = cursor.getString(2);
					trackInfo.ArtistAlbumCount = 0;
					trackInfo.ArtistTrackCount = 0;
					trackInfo.DBAlbumId = null;
					trackInfo.AlbumId = -1;
					trackInfo.Compilation = false;
					lastDBAlbumId = null;
					_cnt_compilation = 0;
					_nas = false;
					_iPhone = false;
					_iPod = false;
				}
				// The album count rises whenever the album id differs from the previous row; since
				// rows of one album are adjacent, each album counts once. Example: album ids A, A,
				// B give 2.
				String shadowId = cursor.getString(3);
				if (lastDBAlbumId == null || !lastDBAlbumId.equals(shadowId)) {
					trackInfo.ArtistAlbumCount++;
					lastDBAlbumId = shadowId;
				}
				// Each row counts as a track unless its album is a compilation filed under this
				// same artist; compilation tracks by other artists still count.
				trackInfo.DBAlbumArtistId = cursor.getString(9);
				if (trackInfo.DBArtistId == null ||
					trackInfo.DBAlbumArtistId == null ||
					!trackInfo.DBArtistId.equals(trackInfo.DBAlbumArtistId) ||
					cursor.getInt(4) != 1
				) {
					trackInfo.ArtistTrackCount++;
				}
				if (cursor.getInt(4) == 0) {
					_cnt_compilation++;
				}
				// Artwork, album id, media-store album id and album name come from the first row
				// of the artist that supplies them.
				if (trackInfo.Artwork == null) {
					trackInfo.Artwork = getArtWork(cursor.getString(5),
							cursor.getString(6));
				}

				if (trackInfo.DBAlbumId == null) {
					trackInfo.DBAlbumId = lastDBAlbumId;
				}
				if (trackInfo.AlbumId < 0) {
					int _albumId = cursor.getInt(7);
					if (_albumId >= 0) {
						trackInfo.AlbumId = _albumId;
					}
				}

				// destination is stored as text; getInt reads its number so the bits can be
				// tested. Bit 1 sets SOURCE_LOCAL, bit 2 SOURCE_NAS and bit 4 SOURCE_MEDIA below.
				int destination = cursor.getInt(8);
				if ((destination & 1) != 0) {
					_nas = true;
				}
				if ((destination & 2) != 0) {
					_iPhone = true;
				}
				if ((destination & 4) != 0) {
					_iPod = true;
				}

				if (trackInfo.Album == null) {
					trackInfo.Album = cursor.getString(10);
				}

				next = cursor.moveToNext();
				// Stay on this entry while the next row has the same artist_id; otherwise the
				// entry is finished.
				if ( next && cursor.getString(0).equals(trackInfo.DBArtistId) ) {
					continue;
				}
				// artists having only compilation tracks are left out
				if (_cnt_compilation != 0) {
					trackInfo.sources.clear();
					if (_nas) {
						trackInfo.sources.set(TrackData.SOURCE_LOCAL);
					}
					if (_iPhone) {
						trackInfo.sources.set(TrackData.SOURCE_NAS);
					}
					if (_iPod) {
						trackInfo.sources.set(TrackData.SOURCE_MEDIA);
					}
					listData.add(trackInfo);
				}
				trackInfo = null;
			}

		} catch (Exception e) {
			Log.e("NasContentsDB", "getArtistList:" + e);
		} finally {
			closeCursor(cursor);
		}

		// Kana readings are matched by exact artist name; the first match wins.
		CDJournalDB cdjournaldb = new CDJournalDB(mContext);
		ArrayList<TrackData> arraylist = cdjournaldb.getAllArtistKanaInfo(null);
		if(listData.size() > 0 && arraylist != null && arraylist.size() > 0){
			
			for(TrackData trackdata :listData){
				for(TrackData arraydata : arraylist){
				   if(trackdata.Artist.equals(arraydata.Artist)){
					   trackdata.CDJorunalArtistKana = arraydata.CDJorunalArtistKana;
					   trackdata.UserArtistKana = arraydata.UserArtistKana;
					   break;
				   }
				}
			}
		}
		
		// The database is closed only after the kana merge, which uses its own CDJournalDB.
		if (dbClose) {
			db.close();
		}
		return listData;
	}

	/**
	 * Returns one pseudo-artist entry standing for all compilation albums together, or null when
	 * there are none or the query fails. The grouped query's per-album figures are summed: albums,
	 * tracks and per-source track counts.
	 */
	public TrackData getCompilation(SQLiteDatabase db) {

		TrackData trackInfo = null;
		boolean dbClose = false;
		if (db == null) {
			db = mPlaylistDB.getWritableDatabase();
			dbClose = true;
		}
		Cursor cursor = null;

		try {
			String sql = "SELECT ";
			sql += "COUNT(*),";
			sql += "jacket_url,nas_jacket_url,ms_album_id,album.album_id, ";
			// COUNT(x or null) counts only rows where x is true, because false or null turns into
			// NULL and COUNT skips NULLs; this gives per-album numbers of local, NAS and media
			// tracks.
			sql += "COUNT((destination&1)<>0 or null),COUNT((destination&2)<>0 or null),COUNT((destination&4)<>0 or null) ";
			sql += "FROM album,track ";
			sql += "WHERE album.album_id=track.album_id AND ";
			sql += "compilation=1 ";
			sql += "GROUP BY album.album_id ";
			sql += "ORDER BY album_name;";

			cursor = db.rawQuery(sql, null);

			String lastDBAlbumId = null;
			boolean next = cursor.moveToFirst();
			if (next) {
				boolean _nas = false;
				boolean _iPhone = false;
				boolean _iPod = false;
				int _cnt_nas = 0;
				int _cnt_iPhone = 0;
				int _cnt_iPod = 0;
				int albumCount = 0;
				int trackCount = 0;
				String Artwork = null;
				long AlbumId = -1;
				while (next) {
					albumCount++;
					trackCount += cursor.getInt(0);
					// Artwork, media-store album id and album_id come from the first album in
					// album_name order.
					if (Artwork == null) {
						Artwork = getArtWork(cursor.getString(1),
						cursor.getString(2));
					}
					if (AlbumId < 0) {
						AlbumId = cursor.getInt(3);
					}
					if (lastDBAlbumId == null) {
						lastDBAlbumId = cursor.getString(4);
					}
					_cnt_nas += cursor.getInt(5);
					_cnt_iPhone += cursor.getInt(6);
					_cnt_iPod += cursor.getInt(7);

					next = cursor.moveToNext();
				}
				if (_cnt_nas != 0) {
					_nas = true;
				}
				if (_cnt_iPhone != 0) {
					_iPhone = true;
				}
				if (_cnt_iPod != 0) {
					_iPod = true;
				}

				trackInfo = new TrackData();
				trackInfo.Artist = mContext.getString(R.string.compilation_title);
				// A fresh random id on every call, so this entry's DBArtistId never matches a
				// stored artist or an earlier call.
				trackInfo.DBArtistId = UUID.randomUUID().toString();
				trackInfo.ArtistTrackCount = trackCount;
				trackInfo.ArtistAlbumCount = albumCount;
				trackInfo.AlbumId = AlbumId;
				trackInfo.DBAlbumId = lastDBAlbumId;
				trackInfo.Compilation = true;
				trackInfo.sources.clear();
				if (_nas) {
					trackInfo.sources.set(TrackData.SOURCE_LOCAL);
				}
				if (_iPhone) {
					trackInfo.sources.set(TrackData.SOURCE_NAS);
				}
				if (_iPod) {
					trackInfo.sources.set(TrackData.SOURCE_MEDIA);
				}
				trackInfo.Artwork = Artwork;
			}
		} catch (Exception e) {
			Log.e("NasContentsDB", "getArtistList:" + e);
		} finally {
			closeCursor(cursor);
			if (dbClose) {
				db.close();
			}
		}

		return trackInfo;
	}

	/**
	 * Lists every album joined with its artist row, ordered by album name and artist. Albums whose
	 * artist_id has no artist row are left out, and no album_artist edits are applied.
	 */
	public ArrayList<AlbumInfo> getAllAlbumInfo(SQLiteDatabase db){
		
		ArrayList<AlbumInfo> albumInfoList = new ArrayList<AlbumInfo>();
		AlbumInfo albumInfo = null;
		boolean dbClose = false;
		if (db == null) {
			db = mPlaylistDB.getWritableDatabase();
			dbClose = true;
		}
		Cursor cursor = null;

		try {
			  String sql = "SELECT ";
			  sql += "album_name,artist_name,album_id,nas_jacket_url,compilation,disc_total_no,disc_no,track_total_no,year,toc ";
			  sql += "FROM album,artist ";
			  sql += "WHERE album.artist_id=artist.artist_id ";
			  sql += "GROUP BY album.album_id ";
			  sql += "ORDER BY album_name,artist_name;";
			
			 cursor = db.rawQuery(sql, null);

			 boolean next = cursor.moveToFirst();
			 while (next) {
				if(albumInfo == null){
				   albumInfo = new AlbumInfo();
				   albumInfo.mAlbumName = cursor.getString(0);
				   albumInfo.mAlbumArtist = cursor.getString(1);
				   albumInfo.mAlbumDbid = cursor.getString(2);
				   albumInfo.mNasJacket = cursor.getString(3);
				   if(cursor.getInt(4) == 0)
				      albumInfo.mCompilation = false;
				   else
					  albumInfo.mCompilation = true;
				   albumInfo.mDiscTotalNo = cursor.getString(5);
				   albumInfo.mDiscNo = cursor.getString(6);
				   albumInfo.mTrackTotalNo = cursor.getString(7);
				   albumInfo.mYear = cursor.getString(8);
				   albumInfo.mToc = cursor.getString(9);
				   albumInfoList.add(albumInfo);
				   albumInfo = null;
				}			
				next = cursor.moveToNext();
			 }
		}catch(Exception e){
	    	Log.e("NasContentsDB","getAllAlbumInfo:" + e);
	    }finally{
	    	closeCursor(cursor);
	    	if (dbClose) {
	    		db.close();
	    	}
	    }
		
		return albumInfoList;
		
	}

	/**
	 * One entry per album that has tracks, with track count, summed duration and per-source
	 * counts. The album artist is then replaced by an edited one when an album_artist entry has
	 * the same album name and the key rebuilt by getAlbumArtistId matches its id. Last,
	 * CDJournalDB release date and kana are added by artist and album name.
	 */
	public ArrayList<TrackData> getAlbumList(SQLiteDatabase db) {

		ArrayList<TrackData> listData = new ArrayList<TrackData>();
		boolean dbClose = false;
		if (db == null) {
			db = mPlaylistDB.getWritableDatabase();
			dbClose = true;
		}
		Cursor cursor = null;

		try {
			String sql = "SELECT ";
			sql += "album.album_name,artist.artist_name,";
			sql += "album.album_id,ms_album_id,";
			sql += "jacket_url,nas_jacket_url,";
			sql += "compilation,";
			// SUM over the text duration column adds the values numerically in SQLite.
			sql += "COUNT(*),SUM(duration),";
			sql += "COUNT((destination&1)<>0 or null),COUNT((destination&2)<>0 or null),COUNT((destination&4)<>0 or null) ";
			sql += "FROM album,artist,track ";
			sql += "WHERE album.artist_id=artist.artist_id AND ";
			sql += "album.album_id=track.album_id ";
			sql += "GROUP BY album.album_id ";
			sql += "ORDER BY album.album_name,artist.artist_name;";

			cursor = db.rawQuery(sql, null);
			boolean next = cursor.moveToFirst();
			while (next) {
				TrackData trackInfo = new TrackData();

				trackInfo.Album = cursor.getString(0);
				trackInfo.Artist = cursor.getString(1);
				trackInfo.DBAlbumId = cursor.getString(2);
				try {
					trackInfo.AlbumId = cursor.getLong(3);
				} catch (Exception e) {
					trackInfo.AlbumId = -1;
				}
				trackInfo.Artwork = getArtWork(cursor.getString(4),
						cursor.getString(5));
				// compilation is stored as text; getInt reads "1" as 1 and "0" as 0.
				if (cursor.getInt(6) == 0) {
					trackInfo.Compilation = false;
				} else {
					trackInfo.Compilation = true;
				}
				trackInfo.AlbumTrackCount = cursor.getInt(7);
				trackInfo.AlbumDuration = cursor.getInt(8);
				boolean _nas;
				boolean _iPhone;
				boolean _iPod;
				_nas		= cursor.getInt( 9) != 0;
				_iPhone		= cursor.getInt(10) != 0;
				_iPod		= cursor.getInt(11) != 0;
				trackInfo.sources.clear();
				if (_nas) {
					trackInfo.sources.set(TrackData.SOURCE_LOCAL);
				}
				if (_iPhone) {
					trackInfo.sources.set(TrackData.SOURCE_NAS);
				}
				if (_iPod) {
					trackInfo.sources.set(TrackData.SOURCE_MEDIA);
				}

				listData.add(trackInfo);
				next = cursor.moveToNext();

			}
		} catch (Exception e) {
			Log.e("NasContentsDB", "getAlbumList:" + e);
		} finally {
			closeCursor(cursor);
		}

		// Rebuilding the key costs one query per same-named entry; because the key includes the
		// exact track list, a same-named album with different tracks keeps its own artist.
		if(listData.size() > 0){
			ArrayList<TrackData> arraylist = getListAlbumArtistEdit(db);
			if(arraylist != null && arraylist.size() > 0){

				for(TrackData trackdata :listData){
					for(TrackData arraydata : arraylist){
						if(trackdata.Album.equals(arraydata.Album)){
							String albumartistid = getAlbumArtistId(db,trackdata.Album,trackdata.DBAlbumId);
							if(arraydata.AlbumArtistId.equals(albumartistid)){
								trackdata.Artist = arraydata.AlbumArtist;
								break;
							}					
						}
					}
				}
			}
		}
		// Kana matching uses the artist after the edit overlay, so an edited album artist is the
		// name that must match in CDJournalDB.
		CDJournalDB cdjournaldb = new CDJournalDB(mContext);
		ArrayList<TrackData> arraylist = cdjournaldb.getAllAlbumKanaInfo(null);
	    if(listData.size() > 0 && arraylist != null && arraylist.size() > 0){
			
			for(TrackData trackdata :listData){
				for(TrackData arraydata : arraylist){
				   if(trackdata.Artist.equals(arraydata.Artist) && trackdata.Album.equals(arraydata.Album)){
					   trackdata.ReleaseDate = arraydata.ReleaseDate;
					   trackdata.Kana = arraydata.Kana;
					   trackdata.userInputKana = arraydata.userInputKana;
					   break;
				   }
				}
			}
		}
		
		if (dbClose) {
			db.close();
		}
		return listData;
	}

	/**
	 * Lists album name, album artist name and ids for every album, or only for albumid when one is
	 * given, then applies album_artist edits the same way as getAlbumList. AlbumId is the
	 * media-store album id, -1 when stored empty.
	 */
	public ArrayList<TrackData> getAlbumAristList(SQLiteDatabase db ,String albumid){
		
		ArrayList<TrackData> listData = new ArrayList<TrackData>();
		boolean dbClose = false;
		if (db == null) {
			db = mPlaylistDB.getWritableDatabase();
			dbClose = true;
		}
		Cursor cursor = null;
		
		if(TextUtils.isEmpty(albumid)){
			try{
				String sql = "select album_name, artist_name, album_id, ms_album_id from album, artist where album.artist_id=artist.artist_id";
				
				cursor = db.rawQuery(sql, null);
				boolean next = cursor.moveToFirst();
				while(next){
					TrackData trackdata = new TrackData();
					
					trackdata.DBAlbumId = cursor.getString(2);
					trackdata.Album = cursor.getString(0);
					trackdata.Artist = cursor.getString(1);
					String albumid_1 = cursor.getString(3);
		        	// ms_album_id is "" for albums that have none, as NAS imports store it, which
		        	// becomes -1.
		        	if(!albumid_1.isEmpty()){
		        		trackdata.AlbumId = Long.parseLong(albumid_1);
		        	}else{
		        		trackdata.AlbumId = -1;
		        	}
		        	listData.add(trackdata);
					next = cursor.moveToNext();
				}
			}catch(Exception e){
	        	Log.d("NasContentsDB",e.toString());
	        }finally{
	        	closeCursor(cursor);
	        }
		}else{
			try{
				String sql = "select album_name, artist_name, album_id, ms_album_id from album, artist " +
					"where album.artist_id=artist.artist_id and album.album_id = ?";
				
				cursor = db.rawQuery(sql, new String[]{albumid});
				boolean next = cursor.moveToFirst();
				while(next){
					TrackData trackdata = new TrackData();
					
					trackdata.DBAlbumId = cursor.getString(2);
					trackdata.Album = cursor.getString(0);
					trackdata.Artist = cursor.getString(1);
					String albumid_1 = cursor.getString(3);
		        	if(!albumid_1.isEmpty()){
		        		trackdata.AlbumId = Long.parseLong(albumid_1);
		        	}else{
		        		trackdata.AlbumId = -1;
		        	}
		        	listData.add(trackdata);
					next = cursor.moveToNext();
				}
			}catch(Exception e){
	        	Log.d("NasContentsDB",e.toString());
	        }finally{
	        	closeCursor(cursor);
	        }
		}

		if(listData.size() > 0){
			ArrayList<TrackData> arraylist = getListAlbumArtistEdit(db);
			if(arraylist != null && arraylist.size() > 0){

				for(TrackData trackdata :listData){
					for(TrackData arraydata : arraylist){
						if(trackdata.Album.equals(arraydata.Album)){
							String albumartistid = getAlbumArtistId(db,trackdata.Album,trackdata.DBAlbumId);
							if(arraydata.AlbumArtistId.equals(albumartistid)){
								trackdata.Artist = arraydata.AlbumArtist;
								break;
							}					
						}
					}
				}
			}
		}
		
		if(dbClose){
			db.close();
		}
		return listData;
		
	}
 // データベースのヘルパークラス

    /**
     * アルバムアーティストの一覧をアルバムIDをキーにしたマップで取得して返します。
     * @param db DB接続情報
     * @return アルバムアーティスト情報
     */
    public Map<Long, TrackData> getAlbumArtistMap(SQLiteDatabase db) {
        // Maps media-store album id to album data with the edited album artist applied. Albums
        // missing either media-store id are logged and left out, and when two albums share a
        // media-store id the later row replaces the earlier one.
        Cursor cr = null;
        boolean isClose;
        TrackData td;
        Map<Long, TrackData> albumArtistMap;

        albumArtistMap = new HashMap<Long, TrackData>();

        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            isClose = true;
        } else {
            isClose = false;
        }
        try {
            // アルバムアーティスト
            String cmd = "select album_name, artist_name, album_id, ms_album_id , ms_artist_id from album, artist where album.artist_id=artist.artist_id";
            cr = db.rawQuery(cmd, null);
            for ( boolean ret = cr.moveToFirst(); ret; ret = cr.moveToNext() ) {
                td = new TrackData();
                td.Album = cr.getString(0);
                td.Artist = cr.getString(1);
                td.DBAlbumId = cr.getString(2);
                String s1 = cr.getString(3);
                String s2 = cr.getString(4);
                if (!s1.isEmpty()) {
                    td.AlbumId = Long.parseLong(s1);
                } else {
                    td.AlbumId = -1;
                }
                if (!s2.isEmpty()) {
                    td.ArtistId = Long.parseLong(s2);
                } else {
                    td.ArtistId = -1;
                }
                if ( (td.AlbumId == -1) || (td.ArtistId == -1) ) {
                    Log.i("NasContentsDB", "===> data.AlbumId="+td.AlbumId+", data.ArtistId="+td.ArtistId+", "+td.Artist);
                } else {
                    albumArtistMap.put(td.AlbumId, td);
                }
            }
        } catch (Exception e) {
            Log.d("NasContentsDB", e.toString());
        } finally {
            closeCursor(cr);
        }

        // Same edit overlay as getAlbumList, applied to the map's values.
        if (albumArtistMap.size() > 0) {
            ArrayList<TrackData> albumArtistList = getListAlbumArtistEdit(db);
            if ( (albumArtistList != null) && (albumArtistList.size() > 0) ) {
                Map.Entry<Long, TrackData> me;
                Iterator<Map.Entry<Long, TrackData>> it;
                int idx;
                String dbAlbumId;
                String albumArtistId;
                for ( it = albumArtistMap.entrySet().iterator(); it.hasNext();) {
                    me = it.next();
                    td = me.getValue();

                    for ( idx = 0; idx < albumArtistList.size(); idx++ ) {
                        TrackData albumArtist;
                        albumArtist = albumArtistList.get(idx);
                        if ( td.Album.equals(albumArtist.Album) ) {
                            dbAlbumId = td.DBAlbumId;
                            albumArtistId = getAlbumArtistId(db, td.Album, dbAlbumId);
                            if ( albumArtist.AlbumArtistId.equals(albumArtistId) ) {
                                td.Artist = albumArtist.AlbumArtist;
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (isClose == true) {
            db.close();
        }

        return albumArtistMap;
    }


    /**
     * 指定されたアルバムIDのアルバム詳細情報を取得して返します。
     * @param db DB接続情報
     * @param id アルバムID
     * @return アルバム詳細情報
     */
    public TrackData getAlbum(SQLiteDatabase db, String id) {
        // Reads one album by album_id with its artist name, track count, stored all_time, artwork,
        // compilation flag and per-source bits. When no row exists the returned object is empty
        // rather than null and no album artist is set. AlbumArtist is the edited album artist when
        // getAlbumArtistEdit finds one, otherwise the album's artist.
        Cursor cr = null;
        boolean isClose;
        TrackData trackData = new TrackData();

        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            isClose = true;
        } else {
            isClose = false;
        }
        try {
            // 検索クエリーを取得しカーソルを生成
            String cmd = "SELECT * FROM album" + " where album_id = ?";
            Cursor cArtist = null;
            Cursor cTrack = null;
            try {
                cr = db.rawQuery(cmd, new String[]{"" + id});
                if (!cr.moveToFirst()) {
                    // データが見つからない場合
                    // nop;
                } else {
                    // 検索クエリーを取得しカーソルを生成
                    cmd = "SELECT * FROM artist" + " where artist_id = ?";
                    // Column 2 of album is artist_id, and column 2 of artist is artist_name.
                    cArtist = db.rawQuery(cmd, new String[]{"" + cr.getString(2)});
                    try {
                        String artist = null;
                        if (!cArtist.moveToFirst()) {
                            // データが見つからない場合
                        } else {
                            artist = cArtist.getString(2);
                        }
                        String albumId = cr.getString(0);
                        int db_duration;
                        try {
                            // all_time is column 11; an empty or non-numeric value counts as 0.
                            db_duration = Integer.parseInt(cr.getString(11));
                        } catch (Exception e) {
                            db_duration = 0;
                        }
                        // 検索クエリーを取得しカーソルを生成
                        cmd = "SELECT * FROM track" + " where album_id = ?";
                        cTrack = db.rawQuery(cmd, new String[]{albumId});

                        // TrackDataのフィールドを作成
                        trackData.DBAlbumId = albumId;          // DBId
                        try {
                            trackData.AlbumId = Long.parseLong(cr.getString(1));    // AudioId
                        } catch (Exception e) {
                            trackData.AlbumId = -1;
                        }
                        trackData.Album = cr.getString(3);       // Album
                        trackData.Artwork = getArtWork(cr.getString(10), cr.getString(12));         // Artwork
                        trackData.Artist = artist; // Artist
                        trackData.AlbumTrackCount = cTrack.getCount();
                        trackData.AlbumDuration = db_duration;

                        // Only the exact text "0" means not a compilation.
                        String compilation = cr.getString(4);
                        if(compilation.equals("0")) trackData.Compilation = false;
                        else trackData.Compilation = true;

                        // 録音場所を取得
                        trackData.sources = getAlbumDestination(db, albumId);

                    } finally {
                        closeCursor(cTrack);
                        // カーソルを破棄
                        closeCursor(cArtist);
                        closeCursor(cr);
                    }
                }
            } catch (Exception e) {
                Log.e("NasContentsDB", "getAlbum:" + e);
                closeCursor(cr);
                closeCursor(cArtist);
                closeCursor(cTrack);
            }
        } finally {
            closeCursor(cr);
        }
        // アルバムアーティスト情報を取得・編集。
        if ( (trackData.Album != null) ) {
            // The edit key is rebuilt from the album name plus its tracks in track-number order,
            // so an edit follows the album only while its track list stays the same.
            TrackData attd = getAlbumArtistEdit(db, trackData.Album, trackData.DBAlbumId);
            String albumArtist = null;
            if ( (attd != null) && (!TextUtils.isEmpty(attd.AlbumArtist)) ) {
                albumArtist = attd.AlbumArtist;
            } else {
                albumArtist = trackData.Artist;
            }
            trackData.AlbumArtist = albumArtist;
        }

        if (isClose == true) {
            db.close();
        }

        return trackData;
    }


    /**
     * トラック一覧を取得して返します。
     * @param db DB接続情報
     * @return トラック一覧
     */
    public ArrayList<TrackData> getTrackList(SQLiteDatabase db) {
        // Lists every track with its artist and album, ordered by title, album and artist, then
        // fills AlbumArtist from getAlbumAristList, edited where applicable, and per-title kana
        // from CDJournalDB.
        boolean isClose;

        // トラックリストを取得する
        ArrayList<TrackData> trackDataList = new ArrayList<TrackData>();

        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            isClose = true;
        } else {
            isClose = false;
        }
        Cursor cr = null;
        try {
            // 検索クエリーを取得しカーソルを生成
            String cmd = "SELECT "
                    + "track_title,artist.artist_name,album.album_name,"
                    + "track_id,artist.artist_id,album.album_id,ms_track_id,ms_media_track_id,ms_album_id,"
                        + "jacket_url,nas_jacket_url,"
                    + "track_no,duration,"
                    + "destination,dir_path,file_path,media_dir_path,media_file_path,nas_dir_path,nas_file_path "
                    + "FROM track,artist,album "
                    + "WHERE track.artist_id=artist.artist_id AND "
                    + "track.album_id=album.album_id "
                    + "ORDER BY track_title,album.album_name,artist.artist_name;";

            try {
                cr = db.rawQuery(cmd, null);
                for (boolean ret = cr.moveToFirst(); ret; ret = cr.moveToNext()) {
                    TrackData td = new TrackData();
                    td.Title = cr.getString(0);
                    td.Artist = cr.getString(1);
                    td.Album = cr.getString(2);
                    td.DBTrackId = cr.getString(3);       // TracK
                    td.DBArtistId = cr.getString(4);      // アーティスト
                    td.DBAlbumId = cr.getString(5);      // アルバム
                    try {
                        td.TrackId = cr.getString(6);
                    } catch (Exception e) {
                        td.TrackId = "-1";
                    }
                    try {
                        td.MediaTrackId = cr.getString(7);
                    } catch (Exception e) {
                        td.MediaTrackId = "-1";
                    }
                    try {
                        td.AlbumId = cr.getLong(8);
                    } catch (Exception e) {
                        td.AlbumId = -1;
                    }
                    td.Artwork = getArtWork(cr.getString(9), cr.getString(10));
                    try {
                        td.TrackNo = cr.getInt(11);
                    } catch (Exception e) {
                    }
                    try {
                        td.Duration = cr.getInt(12);
                    } catch (Exception e) {
                    }

                    td.sources.clear(); // とりあえずsourcesをクリアしておきます。

                    // Paths are copied only for the sources whose bit is set; the others stay
                    // unset.
                    int src = cr.getInt(13);

                    // ビット0:ローカル、ビット1:NAS、ビット2:メディア
                    int src_local = src & 1;
                    if (src_local != 0) {
                        td.sources.set(TrackData.SOURCE_LOCAL);
                    }

                    int src_nas = src & 2;
                    if (src_nas != 0) {
                        td.sources.set(TrackData.SOURCE_NAS);
                    }

                    int src_media = src & 4;
                    if (src_media != 0) {
                        td.sources.set(TrackData.SOURCE_MEDIA);
                    }

                    if (src_local != 0) {
                        td.localDirPath = cr.getString(14);
                        td.localFilePath = cr.getString(15);
                    }
                    if (src_media != 0) {
                        td.mediaDirPath = cr.getString(16);
                        td.mediaFilePath = cr.getString(17);
                    }
                    if (src_nas != 0) {
                        td.nasDirPath = cr.getString(18);
                        td.nasFilePath = cr.getString(19);
                    }
                    trackDataList.add(td);
                }
            } catch (Exception e) {
                Log.e("NasContentsDB", "getTrackList:" + e);
            }
            // カーソルを破棄
        } finally {
            closeCursor(cr);
        }


        // アルバムアーティスト一覧を取得。（AlbumArtist をセットする為）
        if (trackDataList.size() > 0) {
            // Each track's album artist comes from the first list entry with the same album id.
            ArrayList<TrackData> aristList = getAlbumAristList(db, null);
            if ( (aristList != null) && (aristList.size() > 0) ) {

                TrackData albumArtistData;
                for (TrackData trackData : trackDataList) {
                    for ( int idx = 0; idx < aristList.size(); idx++ ) {
                        albumArtistData = aristList.get(idx);
                        if ( (trackData.DBAlbumId.equals(albumArtistData.DBAlbumId)) ) {
                            trackData.AlbumArtist = albumArtistData.Artist;
                            break;
                        }
                    }
                }
            }
        }

        CDJournalDB cdJournalDB;
        cdJournalDB = new CDJournalDB(mContext);
        // 個別補足文字　をセットする為
        ArrayList<TrackData> songInfo = cdJournalDB.getAllSongKanaInfo(null);
        // Title kana is matched on album artist (or track artist when none was set), album and
        // title.
        if ( (trackDataList.size() > 0) && (songInfo != null) && (songInfo.size() > 0) ) {
            String artistName;
            for (TrackData listVO : trackDataList) {
                if(listVO.AlbumArtist != null)
                    artistName = listVO.AlbumArtist;
                else
                    artistName = listVO.Artist;
                for (TrackData trackData : songInfo) {
                    if ((artistName.equals(trackData.Artist)) &&
                            (listVO.Album.equals(trackData.Album)) &&
                            (listVO.Title.equals(trackData.Title))) {
                        listVO.CDJorunalTitleKana = trackData.CDJorunalTitleKana;
                        listVO.UserTitleKana = trackData.UserTitleKana;
                        break;
                    }
                }
            }
        }

        if (isClose) {
            db.close();
        }

        return trackDataList;
    }

    /**
     * ローカルに録音されたトラックのバックアップ用情報を取得します。
     * @param db DB接続情報
     * @return BackupTrackInfo
     */
    public ArrayList<BackupTrackInfo> getBackupTrackInfo(SQLiteDatabase db) {
        // オープンFlag
        boolean dbOpenFlag;
        // Collects the local files to back up: every track with a non-NULL file_path whose
        // destination has the local bit, ordered by album name, folder, album id and numeric track
        // number. Each record then gets its album artist and the CDJournalDB release dates and
        // readings for album, artist and song.
        BackupTrackInfo trackInfo;
        ArrayList<BackupTrackInfo> trackInfos = new ArrayList<BackupTrackInfo>();
        Cursor cr = null;

        //データベースをOpen
        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            dbOpenFlag = true;
        } else {
            dbOpenFlag = false;
        }

        try {
            //検索クエリーを取得しカーソルを生成。
            //album_nameでソートする。
            String cmd =    "SELECT " + "album.album_name,compilation,destination,artist.artist_name,disc_total_no," +
                    "disc_no,track_total_no,year,toc,av_format,av_file_type,bitrate," +
                    "composer,duration,genere,track_no,track_title," + "file_path,dir_path, album.album_id " +
                    "FROM track,artist,album " +
                    "WHERE track.artist_id=artist.artist_id AND " + "track.album_id=album.album_id AND " +
                    "file_path IS NOT NULL " + "ORDER BY album.album_name,dir_path,album.album_id,track_no+0;";

            try {
                // track_no+0 in the ORDER BY turns the text into a number, so track 10 sorts after
                // track 9.
                cr = db.rawQuery(cmd, null);
                for (boolean ret = cr.moveToFirst(); ret; ret = cr.moveToNext()) {

                    // 1トラック分の音楽情報を初期化
                    trackInfo = new BackupTrackInfo();

                    // アルバム名
                    trackInfo.Album = cr.getString(cr.getColumnIndexOrThrow("album_name"));

                    // コンピレーション
                    if (cr.getInt(cr.getColumnIndexOrThrow("compilation")) == 0)
                        trackInfo.Compilation = false;// false
                    else
                        trackInfo.Compilation = true;// true

                    // アーティスト名
                    trackInfo.Artist = cr.getString(cr.getColumnIndexOrThrow("artist_name"));

                    // ディスク数
                    trackInfo.DiscTotalNo = cr.getString(cr.getColumnIndexOrThrow("disc_total_no"));

                    // ディスク番号
                    trackInfo.DiscNo = cr.getString(cr.getColumnIndexOrThrow("disc_no"));

                    // トラック数
                    trackInfo.TrackTotalNo = cr.getString(cr.getColumnIndexOrThrow("track_total_no"));

                    // リリース年
                    trackInfo.Year = cr.getString(cr.getColumnIndexOrThrow("year"));

                    // コンパクトディスク識別子
                    trackInfo.Toc = cr.getString(cr.getColumnIndexOrThrow("toc"));

                    // 音声形式
                    trackInfo.AvFormat = cr.getString(cr.getColumnIndexOrThrow("av_format"));

                    // 音声ファイル種類
                    trackInfo.AvFileType = cr.getString(cr.getColumnIndexOrThrow("av_file_type"));

                    // ビットレート
                    trackInfo.Bitrate = cr.getString(cr.getColumnIndexOrThrow("bitrate"));

                    // 作曲家
                    trackInfo.Composer = cr.getString(cr.getColumnIndexOrThrow("composer"));

                    // デューレーション
                    trackInfo.Duration = cr.getString(cr.getColumnIndexOrThrow("duration"));

                    // ジャンル名
                    trackInfo.Genre = cr.getString(cr.getColumnIndexOrThrow("genere"));

                    // トラックナンバー
                    trackInfo.TrackNo = cr.getString(cr.getColumnIndexOrThrow("track_no"));

                    // トラックタイトル
                    trackInfo.TrackTitle = cr.getString(cr.getColumnIndexOrThrow("track_title"));

                    // アルバムID(内部ID)
                    trackInfo.DBAlbumId = cr.getString(cr.getColumnIndexOrThrow("album_id"));

                    // 録音先　ローカルがONの行のみ抽出して取得。
                    int destination = cr.getInt(cr.getColumnIndexOrThrow("destination"));
                    // The SQL demands only a non-NULL file_path; the local bit is tested here.
                    if ((destination & 1) != 0) {

                        trackInfo.LocalFile = cr.getString(cr.getColumnIndexOrThrow("file_path"));
                        trackInfo.LocalDir = cr.getString(cr.getColumnIndexOrThrow("dir_path"));

                        // filePath を作成。
                        String filePath = trackInfo.LocalDir + trackInfo.LocalFile;

                        // DBにセットしたデータを追加
                        trackInfos.add(trackInfo);
                    }
                }
            } catch (Exception e) {
                Log.e("NasContentsDB", "getBackupTrackInfo:" + e);
            }
            // カーソルを破棄
        } finally {
            closeCursor(cr);
        }

        // アルバムアーティスト一覧を取得。（AlbumArtist をセットする為）
        if (trackInfos.size() > 0) {
            // Album artist by album id with edits applied; records whose album is absent from that
            // list keep AlbumArtist unset.
            ArrayList<TrackData> aristList = getAlbumAristList(db, null);
            TrackData albumArtist;
            for (BackupTrackInfo backupTrackInfo : trackInfos) {
                for (int idx = 0; idx < aristList.size(); idx++) {
                    albumArtist = aristList.get(idx);
                    if ((backupTrackInfo.DBAlbumId.equals(albumArtist.DBAlbumId))) {
                        backupTrackInfo.AlbumArtist = albumArtist.Artist;
                        break;
                    }
                }
            }
        }

        CDJournalDB cdJournalDB;
        String result = null;
        cdJournalDB = new CDJournalDB(mContext);

        // DBからデータを取得する。
        ArrayList<TrackData> albumKana = cdJournalDB.getAllAlbumKanaInfo(null);

        // アルバムの読み方、リリース日をセットする為
        if ((trackInfos.size() > 0) && (albumKana != null) && (albumKana.size() > 0)) {
            for (BackupTrackInfo listVO : trackInfos) {
                for (TrackData trackData : albumKana) {
                    if ((listVO.AlbumArtist.equals(trackData.Artist)) &&
                            (listVO.Album.equals(trackData.Album))) {
                        // The release-date markers "-1" and "-2" from CDJournalDB are turned into
                        // empty strings; any other value is copied as it is.
                        result = trackData.CDJorunalAlbumReleaseDate;
                        if (!TextUtils.isEmpty(result)) {
                            if ((result.equals("-1")) || (result.equals("-2"))) {
                                result = "";
                            }
                        }
                        listVO.ReleaseDate = result;// リリース日
                        listVO.KanaInfor = trackData.Kana;// アルバムの読み方
                        // ↓UserInputから取得したデータ
                        listVO.UserInputRelease = trackData.UserAlbumReleaseDate;
                        listVO.UserInputKana = trackData.userInputKana;
                        break;
                    }
                }
            }
        }

        // アーティストの読み方を取得
        ArrayList<TrackData> artistKana = cdJournalDB.getAllArtistKanaInfo(null);

        // アーティストの読み方をセットする為
        if ((trackInfos.size() > 0) && (artistKana != null) && (artistKana.size() > 0)) {
            // Artist readings are matched on the album artist, with the same marker handling.
            for (BackupTrackInfo listVO : trackInfos) {
                for (TrackData trackData : artistKana) {
                    if ((listVO.AlbumArtist.equals(trackData.Artist))) {
                        result = trackData.CDJorunalArtistKana;
                        if ((result.equals("-1")) || (result.equals("-2"))) {
                            result = "";
                        }
                        listVO.artistKanaInfor = result;
                        // ↓UserInputから取得したデータ
                        listVO.artistUserInputKana = trackData.UserArtistKana;
                        break;
                    }
                }
            }
        }

        // 個別補足をセットする為
        ArrayList<TrackData> songInfo = cdJournalDB.getAllSongKanaInfo(null);
        // Song readings and song release dates match on album artist, album and title.
        if ((trackInfos.size() > 0) && (songInfo != null) && (songInfo.size() > 0)) {
            for (BackupTrackInfo listVO : trackInfos) {
                for (TrackData trackData : songInfo) {
                    if ((listVO.AlbumArtist.equals(trackData.Artist)) &&
                            (listVO.Album.equals(trackData.Album)) &&
                            (listVO.TrackTitle.equals(trackData.Title))) {
                        result = trackData.CDJorunalTitleKana;
                        if ((result.equals("-1")) || (result.equals("-2"))) {
                            result = "";
                        }
                        listVO.songTitleKanaInfor = result;
                        // ↓UserInputから取得したデータ
                        listVO.songTitleUserInputKana = trackData.UserTitleKana;

                        // 曲リリース日
                        listVO.songReleaseDate = trackData.CDJorunalSongRelease;
                        // 曲リリース日(UserInputから取得したデータ)
                        listVO.songUserInputReleaseDate = trackData.UserSongRelease;
                        break;
                    }
                }
            }
        }

        //データベースをClose
        if (dbOpenFlag == true) {
            db.close();
        }
        return trackInfos;
    }

    /**
     * Lists every compilation album with its album artist and kana, track count, track artist ids,
     * all_time, compilation flag and source bits, then links albums for artist counting.
     */
    public ArrayList<TrackData> getCompilationAlbum(SQLiteDatabase db)
    {
        ArrayList<TrackData> list = new ArrayList<TrackData>();

        boolean closeDB = false;
        if (db == null)
        {
            db = mPlaylistDB.getWritableDatabase();
            closeDB = true;
        }
        String sqlString;
        sqlString = "SELECT * FROM album WHERE compilation = ? ORDER BY album_name";

        Cursor cA = null, cT = null, cAR = null;
        try
        {
            cA = db.rawQuery(sqlString, new String[] { "1" });
            boolean moveOk = cA.moveToFirst();
            while(moveOk)
            {
                TrackData item = null;
                item = new TrackData();
                item.DBAlbumId = cA.getString(0);
                try
                {
                    item.AlbumId = Long.parseLong(cA.getString(1));
                }
                catch (Exception e)
                {
                    item.AlbumId = -1;
                }
                item.Album = cA.getString(3);
                item.Artwork = getArtWork(cA.getString(10), cA.getString(12));

                String artistId = cA.getString(2);
                String artist = null;
                cAR = db.rawQuery("SELECT * FROM artist where artist_id = ?", new String[] { "" + artistId });
                if (cAR.moveToFirst())
                {
                    artist = cAR.getString(2);
                }
                item.DBArtistId = artistId;
                item.Artist = artist;

                // アーティストカナ取得
                CDJournalDB jourNalDB = new CDJournalDB(mContext);
                // A new CDJournalDB is created per album to look up the album artist's kana.
                TrackData td = jourNalDB.getArtistKanaByArtist(artist);
                item.CDJorunalArtistKana = td.CDJorunalArtistKana;
                item.UserArtistKana = td.UserArtistKana;

                sqlString = "SELECT * FROM track where album_id = ?";
                cT = db.rawQuery(sqlString, new String[] { cA.getString(0) });
                item.AlbumTrackCount = cT.getCount();
                item.ArtistTrackCount = item.AlbumTrackCount;
                item.ArtistAlbumCount = 1;
                // Track artist ids are collected so the pass below can see which artists appear
                // inside which compilation.
                boolean moveOkT = cT.moveToFirst();
                ArrayList<String> idList = new ArrayList<String>();
                while(moveOkT)
                {
                    idList.add(cT.getString(2));
                    moveOkT = cT.moveToNext();
                }
                item.mListTrackArtistId = idList;
                closeCursor(cT);

                int albumDuration = 0;
                String albumId = cA.getString(0);
                try
                {
                    albumDuration = Integer.parseInt(cA.getString(11));
                }
                catch (Exception e)
                {
                    albumDuration = 0;
                }
                item.AlbumDuration = albumDuration;

                // cA.getString(4)はコンピレーションアルバムかどうか：1=コンピレーションアルバム
                if (cA.getString(4).equals("0"))
                {
                    item.Compilation = false;
                }
                else
                {
                    item.Compilation = true;
                }

                item.sources = getAlbumDestination(db, albumId);

                list.add(item);
                moveOk = cA.moveToNext();
                closeCursor(cAR);
            }
        }
        catch (Exception e)
        {
            Log.e("NasContentsDB", "getCompilationAlbum:" + e);
        }
        finally
        {
            closeCursor(cA);
            closeCursor(cAR);
            closeCursor(cT);
        }

        // コンピレーションアルバムシングルカウント対応
        for (TrackData td : list)
        {
            // An album whose album artist appears among the track artists of another compilation
            // gets ArtistAlbumCount raised from 1 to 2, and when it comes later in the list it
            // takes that album's DBAlbumId. Example: P at index 0 and Q at index 1 are both filed
            // under artist X, and X sings a track on P; Q gets count 2 and P's DBAlbumId.
            boolean compYesNo = false;
            for (TrackData td2 : list)
            {
                for (String s : td2.mListTrackArtistId)
                {
                    if (!td.DBAlbumId.equals(td2.DBAlbumId) && (td.DBArtistId.equals(s)))
                    {
                        compYesNo = true;
                        if (list.indexOf(td) > list.indexOf(td2))
                        {
                            td.DBAlbumId = td2.DBAlbumId;
                        }
                    }
                }
            }

            if (compYesNo)
            {
                td.ArtistAlbumCount++;
            }
        }

        if (closeDB)
        {
            db.close();
        }
        return list;
    }

    /**
     * Lists the tracks of one compilation album, each with album name, artwork, artist, title,
     * duration, number and source paths, sorted by track number.
     */
    public ArrayList<TrackData> getCompilationtrack(SQLiteDatabase db, TrackData albumData)
    {
        ArrayList<TrackData> list = new ArrayList<TrackData>();

        boolean closeDB = false;
        if (db == null)
        {
            db = mPlaylistDB.getWritableDatabase();
            closeDB = true;
        }
        String sqlString;
        sqlString = "SELECT * FROM album WHERE compilation = ?";

        Cursor cA = null, cT = null, cAL = null, cAR = null, cAlT = null;
        try
        {
            cAlT = db.rawQuery(sqlString, new String[] { "0" });
            ArrayList<String> albumId = new ArrayList<String>();
            boolean moveOk = cAlT.moveToFirst();
            while(moveOk)
            {
                albumId.add(cAlT.getString(2));
                moveOk = cAlT.moveToNext();
            }
            closeCursor(cAlT);

            // Matches only when albumData.DBAlbumId is a compilation album; any other id leaves
            // the list empty.
            cA = db.rawQuery("SELECT * FROM album WHERE album_id = ? AND compilation = ?", new String[] { "" + albumData.DBAlbumId, "1" });
            moveOk = cA.moveToFirst();
            if (moveOk)
            {
                cT = db.rawQuery("SELECT * FROM track WHERE album_id = ?", new String[] { cA.getString(0) });
                moveOk = cT.moveToFirst();
                while(moveOk)
                {
                    TrackData item = new TrackData();
                    try
                    {
                        item.AlbumId = Long.parseLong(cA.getString(1));
                    }
                    catch (Exception e)
                    {
                        ;
                    }
                    item.Compilation = true;
                    item.DBTrackId = cT.getString(0);
                    item.DBAlbumId = cT.getString(3);
                    item.TrackId = cT.getString(1);
                    item.MediaTrackId = cT.getString(20);

                    cAL = db.rawQuery("SELECT * FROM album WHERE album_id = ?", new String[] { cT.getString(3) });
                    if (cAL.moveToFirst())
                    {
                        item.Album = cAL.getString(3);
                        item.Artwork = getArtWork(cAL.getString(10), cAL.getString(12));
                    }

                    item.DBArtistId = cT.getString(2);
                    cAR = db.rawQuery("SELECT * FROM artist WHERE artist_id = ?", new String[] { cT.getString(2) });
                    if (cAR.moveToFirst())
                    {
                        item.Artist = cAR.getString(2);
                    }

                    item.Title = cT.getString(14);
                    try
                    {
                        item.Duration = Integer.parseInt(cT.getString(10));
                    }
                    catch (Exception e)
                    {
                        ;
                    }
                    try
                    {
                        item.TrackNo = Integer.parseInt(cT.getString(13));
                    }
                    catch (Exception e)
                    {
                        ;
                    }

                    // destination bits: 0x01 local, 0x02 NAS, 0x04 media
                    int dest = cT.getInt(15);
                    // Bit 1 sets source 0 with file_path (16) and dir_path (17), bit 4 sets source
                    // 2 with the media paths (21, 22), and bit 2 sets source 1 with the NAS paths
                    // (18, 19).
                    item.sources
                            .clear();
                    if (
                                (dest & 0x01) != 0)
                    {
                        item.sources
                                .set(0);
                        item.localDirPath = cT.getString(17);
                        item.localFilePath = cT.getString(16);
                    }
                    if (
                                (dest & 0x04) != 0)
                    {
                        item.sources
                                .set(2);
                        item.mediaDirPath = cT.getString(22);
                        item.mediaFilePath = cT.getString(21);
                    }
                    if (
                                (dest & 0x02) != 0)
                    {
                        item.sources
                                .set(1);
                        item.nasDirPath = cT.getString(19);
                        item.nasFilePath = cT.getString(18);
                    }

                    list.add(item);
                    moveOk = cT.moveToNext();
                    closeCursor(cAL);
                    closeCursor(cAR);
                }
                closeCursor(cT);
            }
        }
        catch (Exception e)
        {
            Log.e("NasContentsDB", "getCompilationtrack:" + e);
        }
        finally
        {
            closeCursor(cA);
            closeCursor(cT);
            closeCursor(cAL);
            closeCursor(cAR);
            closeCursor(cAlT);

            if (closeDB)
            {
                db.close();
            }
        }

        // Sorted after reading because the SQL has no ORDER BY; unparsable numbers keep
        // TrackData's default TrackNo.
        Collections.sort(list, new Comparator<TrackData>()
                    {
            @Override
            public int compare(TrackData o1, TrackData o2)
            {
                if (o1.TrackNo > o2.TrackNo)
                    return 1;
                else if (o1.TrackNo == o2.TrackNo)
                    return 0;
                else
                    return -1;
            }
        });

        return list;
    }

    /**
     * Lists the tracks of one album with album and artist details, ordered numerically by track
     * number, and sets every item's AlbumArtist from getAlbumAristList for that album. A null
     * albumId returns an empty list without opening the database.
     */
    public ArrayList<TrackData> getAlbumTrack(SQLiteDatabase db, String albumId)
    {
        ArrayList<TrackData> list = new ArrayList<TrackData>();

        if (albumId == null)
        {
            return list;
        }

        boolean closeDB = false;
        if (db == null)
        {
            db = mPlaylistDB.getWritableDatabase();
            closeDB = true;
        }

        Cursor cT = null;
        try
        {
            StringBuilder str = new StringBuilder();
            str.append("SELECT ");
            str.append("track_id,album.album_id,artist.artist_id,");
            str.append("ms_track_id,ms_media_track_id,ms_album_id,");
            str.append("track_title,duration,track_no,destination,");
            str.append("dir_path,file_path,media_dir_path,media_file_path,nas_dir_path,nas_file_path,");
            str.append("album_name,compilation,jacket_url,nas_jacket_url,");
            str.append("artist_name,");
            str.append("album.artist_id ");
            str.append("FROM track,album,artist ");
            str.append("WHERE track.album_id=album.album_id ");
            str.append("AND track.artist_id=artist.artist_id ");
            str.append("AND track.album_id=? ");
            // CAST to SIGNED gives the text numeric affinity in SQLite, so "10" sorts after "9"
            // instead of before it.
            str.append("ORDER BY CAST(`track_no` AS SIGNED) asc");
            String sqlquery = str.toString();

            cT = db.rawQuery(sqlquery, new String[] { albumId });
            boolean moveOk = cT.moveToFirst();
            while (moveOk)
            {
                TrackData item = new TrackData();
                item.DBTrackId = cT.getString(0);
                item.DBAlbumId = cT.getString(1);
                item.DBArtistId = cT.getString(2);
                try
                {
                    item.TrackId = cT.getString(3);
                }
                catch (Exception e)
                {
                    ;
                }
                try
                {
                    item.MediaTrackId = cT.getString(4);
                }
                catch (Exception e)
                {
                    ;
                }
                // When a title, source or path read fails, break ends the loop and the items read
                // so far are kept.
                try
                {
                    item.AlbumId = (cT.getLong(5));
                }
                catch (Exception e)
                {
                    try
                    {
                        item.AlbumId = -1;
                    }
                    catch (Exception e1)
                    {
                        Log.e("NasContentsDB", "getAlbumTrack:" + e1);
                        break;
                    }
                }

                try
                {
                    item.Title = cT.getString(6);
                }
                catch (Exception e)
                {
                    Log.e("NasContentsDB", "getAlbumTrack:" + e);
                    break;
                }

                try
                {
                    item.Duration = cT.getInt(7);
                }
                catch (Exception e)
                {
                    try
                    {
                        item.Duration = (0);
                    }
                    catch (Exception e2)
                    {
                        Log.e("NasContentsDB", "getAlbumTrack:" + e2);
                        break;
                    }
                }
                try
                {
                    item.TrackNo = cT.getInt(8);
                }
                catch (Exception e)
                {
                    try
                    {
                        item.TrackNo = (1);
                    }
                    catch (Exception e1)
                    {
                        Log.e("NasContentsDB", "getAlbumTrack:" + e1);
                        break;
                    }
                }

                try
                {
                    // destination bits: 0x01 local, 0x02 NAS, 0x04 media
                    int dest = cT.getInt(9);
                    item.sources
                            .clear();
                    if (
                                (dest & 0x01) != 0)
                    {
                        item.sources
                                .set(0);
                        item.localDirPath = cT.getString(10);
                        item.localFilePath = cT.getString(11);
                    }
                    if (
                                (dest & 0x04) != 0)
                    {
                        item.sources
                                .set(2);
                        item.mediaDirPath = cT.getString(12);
                        item.mediaFilePath = cT.getString(13);
                    }
                    if (
                                (dest & 0x02) != 0)
                    {
                        item.sources
                                .set(1);
                        item.nasDirPath = cT.getString(14);
                        item.nasFilePath = cT.getString(15);
                    }
                }
                catch (Exception e)
                {
                    Log.e("NasContentsDB", "getAlbumTrack:" + e);
                    break;
                }

                item.Album = cT.getString(16);
                if (cT.getString(17).equals("0"))
                {
                    item.Compilation = false;
                }
                else
                {
                    item.Compilation = true;
                }
                item.Artwork = getArtWork(cT.getString(18), cT.getString(19));
                item.Artist = cT.getString(20);
                item.DBAlbumArtistId = cT.getString(21);

                list.add(item);
                moveOk = cT.moveToNext();
            }
        }
        catch (Exception e)
        {
            Log.e("NasContentsDB", "getAlbumTrack:" + e);
        }
        finally
        {
            closeCursor(cT);
        }

        if (list.size() > 0)
        {
            ArrayList<TrackData> albumList = getAlbumAristList(db, albumId);
            if (albumList != null && albumList.size() > 0)
            {
                for (TrackData td : list)
                {
                    // Every track gets the same album artist: the edited one when an entry
                    // matches, otherwise the album row's artist.
                    td.AlbumArtist = albumList.get(0).Artist;
                }
            }
        }

        if (closeDB)
        {
            db.close();
        }
        return list;
    }

    /**
     * Lists tag data and NAS paths of an album's tracks whose nas_file_path is not NULL, ordered
     * numerically by track number. A null or empty id returns an empty list without opening the
     * database.
     */
    public ArrayList<TrackInfo> getNasTrackInfoByAlbumBDId(SQLiteDatabase db, String albumId)
    {
        ArrayList<TrackInfo> list = new ArrayList<TrackInfo>();

        if (albumId == null || albumId.isEmpty())
        {
            return list;
        }

        boolean closeDB = false;
        if (db == null)
        {
            db = mPlaylistDB.getWritableDatabase();
            closeDB = true;
        }

        Cursor cT = null;
        try
        {
            String sqlquery = "SELECT av_format,av_file_type,bitrate,artist_name,composer,duration,genere,track_no,track_title,nas_file_path,nas_dir_path FROM track,artist WHERE track.artist_id=artist.artist_id AND track.album_id=? AND nas_file_path IS NOT NULL ORDER BY CAST(`track_no` AS SIGNED) asc";

            cT = db.rawQuery(sqlquery, new String[] { albumId });
            boolean moveOk = cT.moveToFirst();
            while (moveOk)
            {
                TrackInfo item = new TrackInfo();
                item.mAvFormat = cT.getString(0);
                item.mAvFileType = cT.getString(1);
                item.mBitrate = cT.getString(2);
                item.mArtist = cT.getString(3);
                item.mComposer = cT.getString(4);
                item.mDuration = cT.getString(5);
                item.mGenre = cT.getString(6);
                item.mTrackNo = cT.getString(7);
                item.mTrackTitle = cT.getString(8);
                item.mNasFile = cT.getString(9);
                item.mNasDir = cT.getString(10);
                list.add(item);

                moveOk = cT.moveToNext();
            }
        }
        catch (Exception e)
        {
            Log.e("NasContentsDB", "getAlbumTrack:" + e);
        }
        finally
        {
            closeCursor(cT);

            if (closeDB)
            {
                db.close();
            }
        }

        return list;
    }


    // ----------------------------------------------------------------
    //   指定したアルバムIDのトラック情報(NAS上のファイルのみ)を取得
    // ----------------------------------------------------------------
    public ArrayList<TrackInfo> getTrackInfoByAlbumBDId(SQLiteDatabase db, String albumId) {
        // Same query and result as getNasTrackInfoByAlbumBDId.
        ArrayList<TrackInfo> trackInfoList = new ArrayList<>();
        if (albumId == null || albumId.isEmpty()) {
            return trackInfoList;
        }
        boolean isLocalSQLiteDatabase = false;
        if(db == null){
            db = mPlaylistDB.getWritableDatabase();
            isLocalSQLiteDatabase = true;
        }
        Cursor cursor = null;
        try {
            String strSql  = "SELECT ";
            strSql += "av_format,av_file_type,bitrate,artist_name,composer,duration,genere,track_no,track_title,nas_file_path,nas_dir_path ";
            strSql += "FROM track,artist ";
            strSql += "WHERE track.artist_id=artist.artist_id AND track.album_id=? AND nas_file_path IS NOT NULL ";
            strSql += "ORDER BY CAST(`track_no` AS SIGNED) asc";

            cursor = db.rawQuery(strSql, new String[]{albumId});

            for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
                TrackInfo trackInfo = new TrackInfo();

                trackInfo.mAvFormat = cursor.getString(0);
                trackInfo.mAvFileType = cursor.getString(1);
                trackInfo.mBitrate = cursor.getString(2);
                trackInfo.mArtist = cursor.getString(3);
                trackInfo.mComposer = cursor.getString(4);
                trackInfo.mDuration = cursor.getString(5);
                trackInfo.mGenre = cursor.getString(6);
                trackInfo.mTrackNo = cursor.getString(7);
                trackInfo.mTrackTitle = cursor.getString(8);
                trackInfo.mNasFile = cursor.getString(9);
                trackInfo.mNasDir = cursor.getString(10);
                trackInfoList.add(trackInfo);
            }
        } catch (Exception e) {
            Log.e("NasContentsDB", "getAlbumTrack:" + e);
        }finally{
            closeCursor(cursor);
            if(isLocalSQLiteDatabase)db.close();
        }
        return trackInfoList;
    }


    // ----------------------------------------------------------------
    //   指定したアーティストのアルバム情報を取得
    // ----------------------------------------------------------------
    public ArrayList<TrackData> getAlbumFromArtistData(SQLiteDatabase db, TrackData aArtistData) {

        // Lists albums that contain tracks by the given artist, matched on the track artist, one
        // entry per album with source bits, track count, summed duration, year and album artist
        // id. Artist starts as the given artist's name, may be replaced by an edited album artist,
        // and kana is then matched on artist and album.
        ArrayList<TrackData> albumList = new ArrayList<>();
        boolean isLocalSQLiteDatabase = false;
        if(db == null){
            db = mPlaylistDB.getWritableDatabase();
            isLocalSQLiteDatabase = true;
        }
        Cursor cursor = null;

        try {
            String strSql  = "SELECT ";
            strSql += "ms_album_id,album.album_id,album.album_name,";
            strSql += "jacket_url,nas_jacket_url,";
            strSql += "compilation,";
            strSql += "COUNT((destination&1)<>0 or null),";           // md
            strSql += "COUNT((destination&2)<>0 or null),";           // nd
            strSql += "COUNT((destination&4)<>0 or null),";           // rd
            // Placeholder column at index 9 that keeps the later indexes, 10 onward, in place.
            strSql += "0,";
            strSql += "COUNT(*),SUM(duration),";                      // count(*)=トラック数 SUM(duration)=合計再生時間
            strSql += "album.year, ";
            strSql += "album.artist_id ";
            strSql += "FROM track,album,artist ";
            strSql += "WHERE track.album_id=album.album_id AND ";
            strSql += "album.artist_id=artist.artist_id AND ";
            strSql += "track.artist_id=? ";
            strSql += "GROUP BY track.album_id ";
            strSql += "ORDER BY album.album_name;";
            cursor = db.rawQuery(strSql,
                    new String[]{ aArtistData.DBArtistId+""});

            for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
                TrackData trackData = new TrackData();

                try{
                    trackData.AlbumId = cursor.getLong(0);
                }catch(Exception e){
                    trackData.AlbumId = -1L;
                }

                trackData.DBAlbumId = cursor.getString(1);
                trackData.Album = cursor.getString(2);
                trackData.Artwork = getArtWork(cursor.getString(3), cursor.getString(4));

                // アーティスト名 = 引数のアーティスト名
                trackData.Artist = aArtistData.Artist;

                // compilationは文字列なのでBooleanに変換
                if (cursor.getString(5).equals("0")) {
                    trackData.Compilation = false;
                } else {
                    trackData.Compilation = true;
                }

                trackData.sources.clear();
                // 楽曲存在判定と参照先の決定
                if(cursor.getInt( 6)>0){
                    trackData.sources.set(TrackData.SOURCE_LOCAL);
                }
                if(cursor.getInt( 7)>0){
                    trackData.sources.set(TrackData.SOURCE_NAS);
                }
                if(cursor.getInt( 8)>0){
                    trackData.sources.set(TrackData.SOURCE_MEDIA);
                }

                trackData.AlbumTrackCount = cursor.getInt( 10);
                trackData.AlbumDuration   = cursor.getInt(11);

               // 年度
                trackData.Year = cursor.getInt(12);
                trackData.DBAlbumArtistId = cursor.getString(13);
                albumList.add(trackData);
            }
        } catch (Exception e) {
            Log.e("NasContentsDB", "getAlbumFromArtistData:" + e);
        }finally{
            closeCursor(cursor);
        }

        //アルバムアーティスト情報を取得
        if (albumList.size()>0) {
            ArrayList<TrackData> albumArtistEditList = getListAlbumArtistEdit(db);
            if (albumArtistEditList != null ) {
                for (TrackData albumInfo : albumList) {
                    for (TrackData albumArtistList : albumArtistEditList) {
                        //アルバム名が一致した場合
                        if (albumInfo.Album.equals(albumArtistList.Album)){
                            //アルバムアーティストIDの同一チェック
                            String albumArtistId = getAlbumArtistId(db, albumInfo.Album, albumInfo.DBAlbumId);
                            // Unlike getAlbumList, the search stops at the first entry with the
                            // album's name whether or not its key matched.
                            if (albumArtistList.AlbumArtistId.equals(albumArtistId)) {
                                //編集済みのアルバムアーティストをアーティストにセット
                                albumInfo.Artist = albumArtistList.AlbumArtist;
                            }
                            break;
                        }
                    }
                }
            }
        }

        CDJournalDB mCDJournalDB;
        mCDJournalDB = new CDJournalDB(mContext);

        ArrayList<TrackData> albumKanaList = mCDJournalDB.getAllAlbumKanaInfo(null);
        if(albumList.size()>0 && albumKanaList != null && albumKanaList.size()>0) {
            // albumListにCDJournalDBからのアルバム発売日（CD発売日）とカナを設定
            for (TrackData albumInfo : albumList) {
                for (TrackData albumKanaInfo : albumKanaList) {
                    // アーティスト名・アルバム名が同じものを探す
                    if (albumInfo.Artist.equals(albumKanaInfo.Artist) && albumInfo.Album.equals(albumKanaInfo.Album)) {
                        albumInfo.ReleaseDate = albumKanaInfo.ReleaseDate;
                        albumInfo.Kana = albumKanaInfo.Kana;
                        albumInfo.userInputKana = albumKanaInfo.userInputKana;
                        break;
                    }
                }
            }
        }
        if(isLocalSQLiteDatabase)db.close();
        return albumList;
    }


    // ----------------------------------------------------------------
    //   指定したアーティストIDのアルバム情報を取得
    // ----------------------------------------------------------------
    public ArrayList<TrackData> getAlbumFromArtistID(SQLiteDatabase db, String artistId) {

        // Same query as getAlbumFromArtistData with the album's own artist name added; Artist is
        // that name and AlbumArtist the edited-or-stored album artist from getAlbumAristList.
        ArrayList<TrackData> albumList = new ArrayList<>();
        boolean isLocalSQLiteDatabase = false;
        if(db == null){
            db = mPlaylistDB.getWritableDatabase();
            isLocalSQLiteDatabase = true;
        }
        Cursor cursor = null;

        try {
            String strSql  = "SELECT ";
            strSql += "ms_album_id,album.album_id,album.album_name,";
            strSql += "jacket_url,nas_jacket_url,";
            strSql += "compilation,";
            strSql += "COUNT((destination&1)<>0 or null),";           // md
            strSql += "COUNT((destination&2)<>0 or null),";           // nd
            strSql += "COUNT((destination&4)<>0 or null),";           // rd
            strSql += "0,";
            strSql += "COUNT(*),SUM(duration),";                      // count(*)=トラック数 SUM(duration)=合計再生時間
            strSql += "album.year, ";
            strSql += "album.artist_id, artist.artist_name ";
            strSql += "FROM track,album,artist ";
            strSql += "WHERE track.album_id=album.album_id AND ";
            strSql += "album.artist_id=artist.artist_id AND ";
            strSql += "track.artist_id=? ";
            strSql += "GROUP BY track.album_id ";
            strSql += "ORDER BY album.album_name;";
            cursor = db.rawQuery(strSql,
                    new String[]{ artistId +""});

            for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
                TrackData trackData = new TrackData();

                try{
                    trackData.AlbumId = cursor.getLong(0);
                }catch(Exception e){
                    trackData.AlbumId = -1L;
                }

                trackData.DBAlbumId = cursor.getString(1);
                trackData.Album = cursor.getString(2);
                trackData.Artwork = getArtWork(cursor.getString(3), cursor.getString(4));

                // アーティスト名 = アルバムのアーティスト名
                trackData.Artist = cursor.getString(14);

                // compilationは文字列なのでBooleanに変換
                if (cursor.getString(5).equals("0")) {
                    trackData.Compilation = false;
                } else {
                    trackData.Compilation = true;
                }

                trackData.sources.clear();
                // 楽曲存在判定と参照先の決定
                if(cursor.getInt( 6)>0){
                    trackData.sources.set(TrackData.SOURCE_LOCAL);
                }
                if(cursor.getInt( 7)>0){
                    trackData.sources.set(TrackData.SOURCE_NAS);
                }
                if(cursor.getInt( 8)>0){
                    trackData.sources.set(TrackData.SOURCE_MEDIA);
                }

                trackData.AlbumTrackCount = cursor.getInt( 10);
                trackData.AlbumDuration   = cursor.getInt(11);

               // 年度
                trackData.Year = cursor.getInt(12);
                trackData.DBAlbumArtistId = cursor.getString(13);
                albumList.add(trackData);
            }
        } catch (Exception e) {
            Log.e("NasContentsDB", "getAlbumFromArtistData:" + e);
        }finally{
            closeCursor(cursor);
        }

        //アルバムアーティスト情報を取得
        if (albumList.size()>0) {
            ArrayList<TrackData> albumArtistList = getAlbumAristList(db, null);
            for (TrackData albumInfo : albumList) {
                for (TrackData albumArtistInfo : albumArtistList) {
                    //アルバムIDが一致した場合
                    if (albumInfo.DBAlbumId.equals(albumArtistInfo.DBAlbumId)) {
                        albumInfo.AlbumArtist = albumArtistInfo.Artist;
                        break;
                    }
                }
            }
        }

        CDJournalDB mCDJournalDB;
        mCDJournalDB = new CDJournalDB(mContext);

        ArrayList<TrackData> albumKanaList = mCDJournalDB.getAllAlbumKanaInfo(null);
        if(albumList.size()>0 && albumKanaList != null && albumKanaList.size()>0) {
            // albumListにCDJournalDBからのアルバム発売日（CD発売日）とカナを設定
            for (TrackData albumInfo : albumList) {
                for (TrackData albumKanaInfo : albumKanaList) {
                    // アーティスト名・アルバム名が同じものを探す
                    if (albumInfo.Artist.equals(albumKanaInfo.Artist) && albumInfo.Album.equals(albumKanaInfo.Album)) {
                        albumInfo.ReleaseDate = albumKanaInfo.ReleaseDate;
                        albumInfo.Kana = albumKanaInfo.Kana;
                        albumInfo.userInputKana = albumKanaInfo.userInputKana;
                        break;
                    }
                }
            }
        }
        if(isLocalSQLiteDatabase)db.close();
        return albumList;
    }


    // ----------------------------------------------------------------
    //   アーティスト情報を取得
    // ----------------------------------------------------------------
    public ArrayList<String> getArtist(SQLiteDatabase db) {

        // Every name in the artist table, in table order, including artists that no longer have
        // tracks.
        ArrayList<String> artistList = new ArrayList<>();
        boolean isLocalSQLiteDatabase = false;
        if(db == null){
            db = mPlaylistDB.getWritableDatabase();
            isLocalSQLiteDatabase = true;
        }
        Cursor cursor = null;
        try {
            String strSql  = "SELECT * " ;
            strSql += "FROM artist";
            cursor = db.rawQuery(strSql, null);

            for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
                artistList.add(cursor.getString(2));
            }
        } catch (Exception e) {
            Log.e("NasContentsDB", "getArtist:" + e);
        }finally{
            closeCursor(cursor);
            if(isLocalSQLiteDatabase)db.close();
        }
        return artistList;
    }


   // ----------------------------------------------------------------
   //  指定したアーティストIDに対するトラック情報を取得
   // ----------------------------------------------------------------
    public ArrayList<TrackData> getTrackFromArtistData(SQLiteDatabase db, TrackData aArtistData) {
        // Lists the given artist's own tracks ordered by album name and numeric track number,
        // copying the caller's artist name onto each. A non-numeric track_no ends the loop through
        // the catch, keeping earlier tracks.
        ArrayList<TrackData> trackList = new ArrayList<>();
        boolean isLocalSQLiteDatabase = false;
        if(db == null){
            db = mPlaylistDB.getWritableDatabase();
            isLocalSQLiteDatabase = true;
        }
        Cursor cursor = null;
        try {
            String strSql  = "SELECT ";
            strSql += "track.album_id,track.artist_id,";
            strSql += "track_id,ms_track_id,";
            strSql += "ms_media_track_id,";
            strSql += "track_title,track_no,duration,";
            strSql += "album_name,jacket_url,nas_jacket_url,";
            strSql += "destination,";
            strSql += "dir_path,file_path,";
            strSql += "media_dir_path,media_file_path,";
            strSql += "nas_dir_path,nas_file_path ";

            strSql += "FROM track,album ";
            strSql += "WHERE track.album_id=album.album_id AND ";
            strSql += "track.artist_id = ? ";
            strSql += "ORDER BY album_name,CAST( `track_no` AS SIGNED ) asc";

            cursor = db.rawQuery(strSql, new String[]{ aArtistData.DBArtistId+""});

            for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
                TrackData trackData = new TrackData();

                trackData.DBAlbumId = cursor.getString(0);
                trackData.DBArtistId = cursor.getString(1);
                trackData.DBTrackId = cursor.getString(2);
                trackData.TrackId = cursor.getString(3);
                trackData.MediaTrackId = cursor.getString(4);
                trackData.Title = cursor.getString(5);
                trackData.TrackNo = Integer.parseInt(cursor.getString(6));
                trackData.Artist = aArtistData.Artist;
                try{
                    trackData.Duration = Integer.parseInt(cursor.getString(7));
                }catch(Exception ignored){
                }
                trackData.Album = cursor.getString(8);
                trackData.Artwork = getArtWork(cursor.getString(9), cursor.getString(10));

                // 楽曲存在判定と参照先の決定
                int destination=0;
                destination = cursor.getInt(11);
                trackData.sources.clear();
                if((destination&1) != 0){
                    trackData.sources.set(TrackData.SOURCE_LOCAL);  // thismachine
                    trackData.localDirPath = cursor.getString(12);
                    trackData.localFilePath = cursor.getString(13);
                }
                if((destination&4) != 0){
                    trackData.sources.set(TrackData.SOURCE_MEDIA);  // media
                    trackData.mediaDirPath = cursor.getString(14);
                    trackData.mediaFilePath = cursor.getString(15);
                }
                if((destination&2) != 0){
                    trackData.sources.set(TrackData.SOURCE_NAS);  // nas
                    trackData.nasDirPath = cursor.getString(16);
                    trackData.nasFilePath = cursor.getString(17);
                }
                trackList.add(trackData);
            }
        } catch (Exception e) {
            Log.e("NasContentsDB", "getAlbumFromArtistData:" + e);
        }finally{
            closeCursor(cursor);
            if(isLocalSQLiteDatabase)db.close();
        }
        return trackList;
    }


    // ----------------------------------------------------------------
    //  指定したアルバムIDのアルバムアーティストを取得
    // ----------------------------------------------------------------
    public String getAlbumArtistFromAlbumId(SQLiteDatabase db, String albumId){
        // Resolves album_id to its album row's artist name, or null when either row is missing or
        // the lookup fails. album_artist edits are not consulted.
        String albumArtist = null;

        boolean isLocalSQLiteDatabase = false;
        if(db == null){
            db = mPlaylistDB.getWritableDatabase();
            isLocalSQLiteDatabase = true;
        }
        Cursor cursor = null;
        Cursor cursorArtistId = null;

        try {
            cursor = db.rawQuery("SELECT * FROM album WHERE album_id = ?",
                    new String[]{albumId});

            // アルバム一覧が存在した場合
            if(cursor != null && cursor.moveToFirst()){
                cursorArtistId = db.rawQuery("SELECT * FROM artist WHERE artist_id = ?",
                        new String[]{cursor.getString(2)});

                // アルバムアーティスト情報が存在した場合
                if(cursorArtistId != null && cursorArtistId.moveToFirst()){
                    albumArtist = cursorArtistId.getString(2);
                }
            }

        }catch (Exception e){
            albumArtist = null;
        } finally {
            closeCursor(cursor);
            closeCursor(cursorArtistId);
            if(isLocalSQLiteDatabase)db.close();
        }


        return albumArtist;
    }


    // ----------------------------------------------------------------
    //  指定したms_album_idのアルバムアーティストを取得
    // ----------------------------------------------------------------
    public String getAlbumArtistFromMsAlbumId(SQLiteDatabase db, Long msAlbumId){
        // Same as getAlbumArtistFromAlbumId but looked up by media-store album id; the first album
        // with that id is used.
        String albumArtist = null;

        boolean isLocalSQLiteDatabase = false;
        if(db == null){
            db = mPlaylistDB.getWritableDatabase();
            isLocalSQLiteDatabase = true;
        }
        Cursor cursor = null;
        Cursor cursorArtistId = null;

        try {
            cursor = db.rawQuery("SELECT * FROM album WHERE ms_album_id = ?",
                    new String[]{String.valueOf(msAlbumId)});

            // アルバム一覧が存在した場合
            if(cursor != null && cursor.moveToFirst()){
                cursorArtistId = db.rawQuery("SELECT * FROM artist WHERE artist_id = ?",
                        new String[]{cursor.getString(2)});

                // アルバムアーティスト情報が存在した場合
                if(cursorArtistId != null && cursorArtistId.moveToFirst()){
                    albumArtist = cursorArtistId.getString(2);
                }
            }

        }catch (Exception e){
            albumArtist = null;
        } finally {
            closeCursor(cursor);
            closeCursor(cursorArtistId);
            if(isLocalSQLiteDatabase)db.close();
        }


        return albumArtist;
    }
	
	/**
	 * Finds a track by names: the artist by name, the album by name within that artist, then the
	 * album artist by name, and finally the track whose artist_id is the album artist's with the
	 * given album, title and number. Blank names become the unknown_local_manager text. The first
	 * row is used at each step, and null is returned when any step fails.
	 */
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
		
		if(artist == null || artist.equals(""))
			artist = mContext.getString(R.string.unknown_local_manager);
		if(album_artist == null || album_artist.equals(""))
			album_artist = mContext.getString(R.string.unknown_local_manager);
		if(db == null) {
			db = mPlaylistDB.getWritableDatabase();
			need_close = true;
		}
		try {
			sql = "SELECT * FROM artist WHERE artist_name = ?";
			artist_data = db.rawQuery(sql, new String[]{artist});
			if(artist_data != null && artist_data.moveToFirst()) {
				sql = "SELECT * FROM album WHERE album_name = ? AND artist_id = ?";
				album_data = db.rawQuery(sql, new String[]{album, artist_data.getString(0)});
				if(album_data != null && album_data.moveToFirst()) {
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
							// track_no (column 13) is parsed; a non-numeric value throws and the
							// method returns null.
							trackData.TrackNo = Integer.parseInt(track_data.getString(13));
							trackData.Artist = album_artist;
							try {
								trackData.Duration = Integer.parseInt(track_data.getString(10));
							} catch(Exception unused) {
								
							}
							trackData.Album = album_data.getString(3);
							trackData.Artwork = getArtWork(album_data.getString(10), album_data.getString(12));
							// save flags: bit 0 = local, bit 1 = NAS, bit 2 = media
							flags = track_data.getInt(15);
							trackData.sources.clear();
							if((flags & 1) != 0) {
								trackData.sources.set(TrackData.SOURCE_LOCAL);
								trackData.localDirPath = track_data.getString(17);
								trackData.localFilePath = track_data.getString(16);
							}
							if((flags & 4) != 0) {
								trackData.sources.set(TrackData.SOURCE_MEDIA);
								trackData.mediaDirPath = track_data.getString(22);
								trackData.mediaFilePath = track_data.getString(21);
							}
							if((flags & 2) != 0) {
								trackData.sources.set(TrackData.SOURCE_NAS);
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
	 * True when album_id has at least one track; failures count as false.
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

	/**
	 * True when more than one row shares the given track's artist, album, title and number, that
	 * is, the track has a duplicate besides itself. An unknown track_id leaves the bind values
	 * null, which rawQuery rejects, so the result is false.
	 */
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

			if(trackdata != null && trackdata.moveToFirst()) {
				title     = trackdata.getString(14);
				track_no  = trackdata.getString(13);
				artist_id = trackdata.getString(2);
				album_id  = trackdata.getString(3);
			}
			closeCursor(trackdata);

			trackdata = db.rawQuery("SELECT * FROM track WHERE artist_id = ? AND album_id = ? AND track_title = ? AND track_no = ?",
				new String[] {artist_id, album_id, title, track_no});
			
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

	/**
	 * Runs deleteTrack, not forced, on every row whose local or media-store track id equals ms_id.
	 * True when at least one row matched, whatever each deleteTrack did.
	 */
	public boolean deleteTrackFromMsId(SQLiteDatabase db, Long ms_id, db_type db_mode) {
		boolean result = false;
		boolean need_close = false;
		Cursor trackdata = null;
		
		if(db == null) {
			db = mPlaylistDB.getWritableDatabase();
			need_close = true;
		}
		try {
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

	/**
	 * Resolves the artist by name ("<unknown>" when blank) and the album by name alone, first
	 * match each, and deletes through deleteTrackFromIds. False when either name is not found.
	 */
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
			tmp = db.rawQuery("SELECT * FROM artist WHERE artist_name = ?", new String[] {
					(artist_name == null || artist_name.length() == 0) ? "<unknown>" : artist_name
			});
			if(tmp.moveToFirst()) {
				artist_id = tmp.getString(0);
			}
			closeCursor(tmp);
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

	/**
	 * Applies deleteTrack, not forced, to every row with this artist, album, title and number, so
	 * all duplicates made by setTrack are handled.
	 */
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

	/**
	 * Reads the identity of track_id and applies the db_mode removal to every row sharing it,
	 * track_id itself included.
	 */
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
    
    //==================================================================================
    // 楽曲
    //==================================================================================
    
    /**
     * 削除処理
     */
    public boolean deleteTrack(
            SQLiteDatabase db, String strTrackID, db_type dbType, boolean bForceDelete) {

        // Removes the source given by dbType from one track. A row in several sources keeps the
        // others: its destination code is rewritten and that source's paths and ids are blanked.
        // Some pairs of stored code and dbType are refused with false, and the remaining ones
        // delete the row and adjust or remove its album. A missing track_id counts as success.
        SQLiteDatabase sqlite = db;
        ContentValues data = null;
        Cursor dbCursor = null;
        Cursor dbAlbumCursor = null;
        
        boolean ret = false;
        String albumID = null;
        String strDestination = null;
        
        boolean isDBOpen = false;
        
        if (sqlite == null) {
            sqlite = mPlaylistDB.getWritableDatabase();
            isDBOpen = true;
        }
        
        try {
            
            dbCursor = sqlite.rawQuery(
                    "SELECT * FROM track WHERE track_id = ?", 
                    new String[] { strTrackID });
            
            if (dbCursor.moveToFirst()) {
                
                // destination is column 15; the codes are compared as strings here.
                strDestination = dbCursor.getString(15);
                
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

                    // Local removal: 3 becomes 2, 5 becomes 4 and 7 becomes 6, with local paths
                    // and media-store track id blanked. When another row has the same identity and
                    // bForceDelete is false, this row is deleted instead.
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
                	
                    // Media removal: 6 becomes 2, 5 becomes 1 and 7 becomes 3, with media paths
                    // and id blanked, or the row is deleted when a duplicate exists and
                    // bForceDelete is false.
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

                    // Local-and-media removal sets "2" and blanks both local and media data,
                    // leaving only the NAS copy.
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
                    // These pairs are refused: nothing changes and false is returned.
                    return false;
                } else if ("2".equals(strDestination) && (dbType == db_type.type_media)) {
                    return false;
                } else if ("2".equals(strDestination) && (dbType == db_type.type_local)) {
                    return false;
                } else if ("2".equals(strDestination) && (dbType == db_type.type_local_media)) {
                    return false;
                } else if (("4".equals(strDestination) && (dbType == db_type.type_local))
                		|| ("4".equals(strDestination) && (dbType == db_type.type_nas))
                		|| ("6".equals(strDestination) && (dbType == db_type.type_local))) {
                    return false;
                } else {
                    
                    // Remaining cases delete the row outright and take its duration off the album
                    // total. Example: all_time "600" and a track duration "200" leave "400"; if
                    // all_time is not a number, allTime stays 0 and "0" is written.
                    albumID = dbCursor.getString(3);

                    dbAlbumCursor = sqlite.rawQuery(
                            "SELECT * FROM album WHERE album_id = ?",
                            new String[] { albumID });
                    int allTime = 0;
                    if (dbAlbumCursor.moveToFirst()) {
                        try {
                            allTime = Integer.parseInt(dbAlbumCursor.getString(11));
                            allTime -= Integer.parseInt(dbCursor.getString(10));
                        } catch (Exception e) {
                            Log.e("NasContentsDB", "deleteTrack:" + e);
                        }
                    }

                    sqlite.delete("track", "track_id = ?",
                            new String[] { strTrackID });

                    // The album goes once its last track is gone; otherwise only its total is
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

	/**
	 * アルバム削除
	 * @param db
	 * @param album_id
	 * @param type 削除対象のDBﾀｲﾌﾟ
	 * @return
	 */
	private boolean deleteAlbum(SQLiteDatabase db, String album_id, db_type type) {
		// From deleteTrack this runs only after albumTrackCheck found no tracks, so its track
		// deletes and lookup find nothing and the album row itself is deleted. The type selects
		// which single-source rows to drop when tracks do remain.
		String			whereString;
		String[]		bindVal = new String[3];
		Cursor			trackCur = null;
		ContentValues	insertval;
		boolean			db_close_flag = false;

		if(db == null){
			db = mPlaylistDB.getWritableDatabase();
			db_close_flag = true;
		}
		try {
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
		// false is returned only when a statement throws.
		return true;
	}

	/**
	 * 指定アルバムIDからアルバムアーティスト名取得
	 * @param album_id
	 * @param artist_id
	 * @return artist_name
	 */
	public String getAlbumArtistName(SQLiteDatabase db, String album_id, String artist_id) {
		// Album artist name for album_id: the edited album_artist entry when one matches the
		// album's current key, else the album row's artist name, else the unknown_local_manager
		// text. The artist_id argument is replaced by the album row's value before use.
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
		// Default returned when neither lookup finds a name.
		artist_name = mContext.getString(R.string.unknown_local_manager);
		TrackData albumData = getAlbum(rdb, album_id);
		data = albumData.Album == null ? null : getAlbumArtistEdit(rdb, albumData.Album, album_id);
		if(data != null && !TextUtils.isEmpty(data.AlbumArtist)){
			artist_name = data.AlbumArtist;
			// When an edit is found, a handle opened here is closed at once; the else branch
			// closes it in its finally.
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
		// Artist name for artist_id, or the unknown_local_manager text when absent or on error.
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
		// Returns the artist_id for artist_name, inserting a row with a new UUID when no artist
		// has that exact name. artistReading is stored as ms_artist_id on insert only; an existing
		// artist keeps its stored value. Returns null when the lookup or insert throws.
		String uuid = null;
		Cursor artistCur = null;
		boolean db_close_flag = false;

		if(db == null){
			db = mPlaylistDB.getWritableDatabase();
			db_close_flag = true;
		}
		try {
			// Blank names share one row under the unknown_local_manager text.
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
				artistCur = db.rawQuery("SELECT * FROM artist WHERE " + where, new String[] { artist_name });
			}

			/* artistがすでに存在する場合 */
			if (artistCur != null && artistCur.moveToFirst()) {
				// With several artists of the same name, the first row's id is used.
				uuid = artistCur.getString(0);
			}
			else{
				/* artistがすでに存在しない場合 */
				SQLiteStatement art = db.compileStatement("INSERT INTO artist VALUES (?,?,?);");

				uuid = UUID.randomUUID().toString();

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
		// Stored all_time of the album as an int, 0 when the row is missing or the value is not a
		// number.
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
			int column = 11; /* all_time */
			String duration;

			try {
				duration = album_cur.getString(column);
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

		// Inserts or updates an album row identified by artist_id plus album_name, not by uuid.
		// compilation is worked out from the tracks already stored under uuid: "1" as soon as two
		// track rows have different artist ids, so ids a, a, b give "1", a, a give "0" and no
		// tracks give "0". An existing row gets its jacket when non-empty, all_time, compilation
		// and a usable ms_album_id; otherwise a new row is inserted with uuid as key.
		try{
			Cursor trackCur2 = null;
			String recentArtistId = null, compilation = "0";
			SQLiteDatabase xdb = null;
			boolean sqlstmt_close = false;
			boolean db_close_flag = false;

			// Null text becomes "" because bindString rejects null.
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
				trackCur2 = xdb.rawQuery("SELECT * FROM album WHERE artist_id = ? AND album_name = ?", new String[] { artist_id, album_name });

				// The update matches on artist_id and album_name, so a row found here keeps its
				// own album_id even when uuid differs.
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
					// An empty or "-1" media-store id never overwrites a stored one.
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
				// A statement is compiled here when none was passed and closed after this insert;
				// a passed statement stays open for the caller.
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
				// Only one jacket column is bound: nas_jacket_url (13) for type_nas, jacket_url
				// (11) otherwise; an empty jacket binds neither.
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

    /**
     * Media-store counterpart of setAlbum: the album row is identified by ms_album_id. compilation
     * is recomputed from the tracks under album_id; an existing row gets jacket, all_time,
     * compilation and, when bUpdateArtist is set, artist_id; otherwise a row is inserted with
     * album_id as key.
     */
    private void setAlbumByMSAlbumID(SQLiteDatabase db, SQLiteStatement stmt, String album_id,
                                     String album_name, String artist_name,
                                     String artist_id, String genre, String year_of_release,
                                     String comment, String composer,
                                     String super_contents_list, String jacket_url,
                                     String allTime, String msalbum_id, db_type type,
                                     boolean bUpdateArtist) {
        // All text arguments are made non-null for bindString.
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
            // Matched by ms_album_id only; the update does not write album_name, so the stored
            // name is kept.
            cur = db.rawQuery("SELECT * FROM album WHERE ms_album_id = ?", new String[]{msalbum_id});
            if (cur.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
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
                db.update("album", contentValues, "ms_album_id = ?", new String[]{msalbum_id});
                return;
            }
        } catch (Exception e) {
            Log.e("NasContentsDB", "update album:" + e);
        }finally {
            closeCursor(cur);
        }


        // Binding positions follow the album table, so genre through super_contents_list fill
        // disc_total_no, disc_no, track_total_no, year and toc.
        try {
            boolean bNewStmt = false;
            if (stmt == null) {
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
     * Album id for an artist's album name: the existing row's id, or a new UUID that is not
     * inserted here; null when the query throws.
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
     * Album id for a media-store album id: the existing row's id, or a new UUID not yet stored.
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
     * True when a row with this artist, album, title and number already exists; a failing query
     * counts as false.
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
     * Refreshes an existing NAS row's tag and NAS path columns unless its stored nas_file_path
     * (column 18) has the suffix "flac", in which case nothing changes and 0 is returned. Returns
     * the number of rows updated.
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

	/**
	 * Writes one track, merging with existing rows when possible. Rows with the same artist,
	 * album, title and number are examined in order, and the incoming destination is combined with
	 * each row's code as a bitmask: stored "2" plus incoming "1" updates it to "3" with local
	 * paths, and no new row is needed. When the source is already present, e.g. stored "1" plus
	 * another "1", a new row is inserted, taking over the NAS paths and combined code when the
	 * stored row has NAS. Returns the id of the inserted row, or of the last examined row when
	 * nothing was inserted.
	 */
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

		// Every argument is made non-null so bindString and equals can be used on it.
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
			// A track's identity is artist_id, album_id, track_title and track_no, all compared as
			// text.
			String sql = "SELECT * FROM track WHERE artist_id = ? AND album_id = ? AND track_title = ? AND track_no = ?";
			String sqlParams[] = new String[] { artistId, phoneAlbumId, title, trackNumber };
			cursor = db.rawQuery(sql, sqlParams);

			if(cursor.moveToFirst()) {

				do {
					String destCd = cursor.getString(15);
					// Stored NAS-only ("2"): local "1" becomes "3", media "4" becomes "6" and
					// local-and-media "5" becomes "7", each copying the incoming paths and ids;
					// another NAS copy refreshes the row through updateTrackNas.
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
							// By position these reach updateTrackNas as av_format through
							// track_group, then the new NAS file, folder and msTrackId.
							updateTrackNas(db, cursor, tag, tag2, size, track_date,
									play_count_ms, play_count_dt, play_count_at, play_count_pl, last_play_at,
									filePath, dirPath, msTrackId);
							isExistNasBin = false;
						}
					}
					else if ("1".equals(destCd)) {
						// Stored local-only ("1"): NAS "2" becomes "3" with NAS paths and media
						// "4" becomes "5" with media data; another local copy asks for a new row.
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
							values.put("ms_media_track_id", msMediaTrackId);
							values.put("media_dir_path", msDirPath);
							values.put("media_file_path", msFilePath);
							db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
						}
						else if (destination.equals("1")) {
							isExistNasBin = true;
						}
					}
					else if ("3".equals(destCd)) {
						// Stored local-and-NAS ("3"): another local copy becomes a new row coded
						// "3" that inherits the stored NAS paths; a NAS copy replaces the NAS
						// paths unless the stored NAS file is FLAC; media "4" becomes "7".
						if (destination.equals("1")) {
							nas_file_path = cursor.getString(18);
							nas_dir_path = cursor.getString(19);
							destination = "3";
							isExistNasBin = true;
						}
						// NASフラグを変更する
						else if (destination.equals("2")) {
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
							values.put("ms_media_track_id", msMediaTrackId);
							values.put("media_dir_path", msDirPath);
							values.put("media_file_path", msFilePath);
							db.update("track", values, "track_id = ? ", new String[]{cursor.getString(0)});
							isExistNasBin = false;
						}
					}
					else if ("6".equals(destCd)) {

						// Stored NAS-and-media ("6"): local "1" becomes "7"; a NAS copy replaces
						// the NAS paths unless FLAC; another media copy becomes a new row coded
						// "6" inheriting the NAS paths.
						if (destination.equals("1")) {
							// ローカルフラグを変更する
							ContentValues values = new ContentValues();
							values.put("destination", "7");
							values.put("ms_track_id", msTrackId);
							values.put("dir_path", dirPath);
							values.put("file_path", filePath);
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
						// Stored "7": a local, media or local-and-media copy becomes a new row
						// coded "7" inheriting the NAS paths; a NAS copy replaces the NAS paths
						// unless FLAC.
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
						// Stored media-only ("4"): local "1" becomes "5" and NAS "2" becomes "6";
						// another media copy asks for a new row.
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
						// Stored local-and-media ("5"): NAS "2" becomes "7"; local, media or
						// local-and-media copies ask for a new row coded "5".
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

					// trackId ends as the last examined row's id; it is the return value when no
					// insert follows.
					trackId = cursor.getString(0);
				} while (cursor.moveToNext());
				closeCursor(cursor);

				// isExistNasBin holds the decision of the last row that set it, so an earlier
				// row's request for a new row is dropped when a later row was merged.
				if (!isExistNasBin) {
					return trackId;
				}
			}

			closeCursor(cursor);
			// The new row always gets a fresh UUID as track_id.
			trackId = UUID.randomUUID().toString();

			boolean isNewSqlStatement = false;
			// A passed statement is reused across calls and stays open; one compiled here is
			// closed after the insert.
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

			// A NAS-only insert fills nas_file_path and nas_dir_path; anything else fills the
			// local group (file_path, dir_path, ms_track_id) and the media group. After the
			// normalisation above the null checks always pass, so both groups are bound, with ""
			// where no value was given.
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
				// NAS paths inherited from an examined row override the NAS columns of the new
				// row.
				stmt.bindString(19, nas_file_path);
				stmt.bindString(20, nas_dir_path);
			}

			// destination may have been replaced by the combined code from the merge pass.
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
	 * Returns the value for param when it is a JSON string, else "": a missing key, a number such
	 * as 3 and JSON null all read as "", so numeric fields in a list file must be strings to be
	 * read.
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

	/**
	 * 引数のalbumidに該当する楽曲の保存先を取得する
	 * (bit0:ローカル bit1:NAS bit2:メディア)
	 * @param mDB データベースオブジェクト(nullの場合は内部で開閉する)
	 * @param albumId albumid
	 * @return 保存先のビットセット
	 */
	public BitSet getAlbumDestination(SQLiteDatabase mDB, String albumId) {
		// Each query counts one source among the album's tracks; any count above zero sets bit 0
		// (local), 1 (NAS) or 2 (media). The bits are set only after all three counts, so an error
		// returns an empty set.
		boolean isOwnerDbAccess = false;
		BitSet destination = new BitSet();

		/* DB OPEN */
		if ( mDB == null ){
			isOwnerDbAccess = true;
			mDB = mPlaylistDB.getWritableDatabase();
		}

		Cursor cur = null;
		try {
			cur = mDB.rawQuery("SELECT * FROM track where album_id = ? AND (destination&1)<>0",
					new String[]{albumId});
			int localCount = cur.getCount();
			closeCursor( cur );

			cur = mDB.rawQuery("SELECT * FROM track where album_id = ? AND (destination&2)<>0",
					new String[]{albumId});
			int nasCount = cur.getCount();
			closeCursor( cur );

			cur = mDB.rawQuery("SELECT * FROM track where album_id = ? AND (destination&4)<>0",
					new String[]{albumId});
			int mediaCount = cur.getCount();
			closeCursor( cur );

			if ( localCount > 0 ){
				destination.set ( 0 );
			}
			if ( nasCount > 0 ){
				destination.set ( 1 );
			}
			if ( mediaCount > 0 ){
				destination.set ( 2 );
			}
		} catch ( Exception ex ) {
			Log.e("NasContentsDB","getAlbumDestination:"+ex);
		} finally {
			closeCursor ( cur );
			/* DB CLOSE */
			if( isOwnerDbAccess ){
				mDB.close();
			}
		}
		return destination;
	}

	/**
	 * アルバム情報の更新をブロードキャストで通知する
	 */
	private void sendBroadcastUpdate() {
		// Posts UPDATE_ALBUM_INFOR_BROADCAST through LocalBroadcastManager on the application
		// context, with get_cdjournal_information set to true; onUpgrade sends it once the reload
		// finishes.
		Log.d("NasContentsDB","send broadcast ");
		Intent intent = new Intent("UPDATE_ALBUM_INFOR_BROADCAST");
		intent.putExtra("get_cdjournal_information", true);
		LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
	}

	/**
	 * Text after the last dot, or the whole path when there is none: "a.b.flac" gives "flac",
	 * "readme" gives "readme", and null gives null.
	 */
	private static String getSuffix(final String path) {
		String suf = path;

		if(path == null){
			return null;
		}

		final int offset = path.lastIndexOf(".");
		if(offset != -1){
			suf = path.substring(offset + 1);
		}

		return suf;
	}

	/**
	 * Closes a possibly null cursor and swallows close errors, so finally blocks can call it on
	 * every cursor, even one closed earlier.
	 */
	private void closeCursor(final Cursor cursor) {
		if ( cursor != null ) {
			try {
				cursor.close();
			}catch( Exception e ){
			}
		}
	}


	/**
	 * 引数の検索カードに該当する楽曲の情報を取得する
	 * @param mDB データベースオブジェクト(nullの場合は内部で開閉する)
	 * @param searchCard 検索カード
	 * @return 該当する楽曲(見つからない場合やエラー時はnull)
	 */
	public TrackData getTrackBySongCard(SQLiteDatabase mDB, SongCard searchCard){
		// Finds the catalogue track for a song card by exact title, album and artist name. The
		// card's unknown placeholders are translated to the stored forms: unknown title and album
		// become "", unknown artist "<unknown>". Only the first matching row is returned; null
		// when none matches or on error.
		boolean isOwnerDbAccess = false;
		TrackData orgTrack = null;
		String rest;
		String resta;
		String restAr;

		if ( ! searchCard.getTitle().equals(mContext.getResources().getString(R.string. unknown_title))){
			rest = searchCard.getTitle();
		} else{
			rest = "";
		}

		if ( ! searchCard.getAlbum().equals(mContext.getResources().getString(R.string. unknown_album))){
			resta = searchCard.getAlbum();
		} else{
			resta = "";
		}

		if ( ! searchCard.getArtist().equals(mContext.getResources().getString(R.string. unknown_artist))){
			restAr = searchCard.getArtist();
		} else{
			restAr = "<unknown>";
		}

		/* DB OPEN */
		if ( mDB == null ){
			isOwnerDbAccess = true;
			mDB = mPlaylistDB.getWritableDatabase();
		}


		Cursor cur = null;
		try{
			String[] args;
			String sql;

			sql = "SELECT ";
			sql += "track_title,artist_name,album_name,";
			sql += "track_id,artist.artist_id,album.album_id,ms_track_id,ms_media_track_id,ms_album_id,";
			sql += "jacket_url,nas_jacket_url,";
			sql += "track_no,duration,";
			sql += "destination,dir_path,file_path,media_dir_path,media_file_path,nas_dir_path,nas_file_path ";
			sql +="FROM track,artist,album ";
			sql +="WHERE track.artist_id=artist.artist_id AND ";
			sql +="track.album_id=album.album_id AND ";
			sql +="track_title=?";
			sql += " AND album_name=?";
			sql += " AND artist_name=?";
			args = new String[] { rest, resta, restAr };

			cur = mDB.rawQuery ( sql, args );

			if ( cur.moveToFirst() ) {
				orgTrack = new TrackData();
				orgTrack.MediaTrackId    = "-1";
				orgTrack.Title        = cur.getString ( 0 );
				orgTrack.Artist      = cur.getString ( 1 );
				orgTrack.Album      = cur.getString ( 2 );
				orgTrack.DBTrackId       = cur.getString ( 3 );
				orgTrack.DBArtistId      = cur.getString ( 4 );
				orgTrack.DBAlbumId      = cur.getString ( 5 );

				try{
					orgTrack.TrackId       = cur.getString ( 6 );
				}catch( Exception ex ){
					orgTrack.TrackId       = "-1";
				}
				try{
					orgTrack.MediaTrackId  = cur.getString ( 7 );
				}catch( Exception ex ){
					orgTrack.MediaTrackId  = "-1";
				}
				try{
					orgTrack.AlbumId      = cur.getLong   ( 8 );
				}catch( Exception ex ){
					orgTrack.AlbumId = -1;
				}

				orgTrack.Artwork     = getArtWork(cur.getString ( 9 ),cur.getString ( 10 ));
				try{
					orgTrack.TrackNo        = cur.getInt    ( 11 );
				}catch( Exception ex ){}

				try{
					orgTrack.Duration		= cur.getInt	 ( 12);
				}catch( Exception ex ){}

				orgTrack.sources.clear();
				int sou = cur.getInt ( 13 );


				if ( (sou&1) != 0 ){
					orgTrack.sources.set ( 0 );
				}

				if ( (sou&2) != 0 ){
					orgTrack.sources.set ( 1 );
				}

				if ( (sou&4) != 0 ){
					orgTrack.sources.set ( 2 );
				}

				if ( (sou&1) != 0 ){
					orgTrack.localDirPath = cur.getString(14);
					orgTrack.localFilePath = cur.getString(15);
				}
				if ( (sou&4) != 0 ){
					orgTrack.mediaDirPath = cur.getString(16);
					orgTrack.mediaFilePath = cur.getString(17);
				}
				if ( (sou&2) != 0 ){
					orgTrack.nasDirPath = cur.getString(18);
					orgTrack.nasFilePath = cur.getString(19);
				}

				cur.moveToNext();
			}

		}catch(Exception ex){
			Log.e("NasContentsDB","getTrackList:"+ex);
			orgTrack = null;
		}finally{
			closeCursor ( cur );

			/* DB CLOSE */
			if( isOwnerDbAccess ){
				mDB.close();
			}
		}
		return orgTrack;
	}

	/**
	 * 検索カードから情報取得
	 */
	public ArrayList<TrackData> getPlayTrackListCondition(int index){
		// Resolves every song of search card index to catalogue tracks with the same title, album,
		// artist and track number. All matching rows are kept, so one song can yield several
		// tracks. Album artist edits are then applied as in getAlbumList, and the database is
		// closed.
		ArrayList<TrackData> playTracks = new ArrayList<>();
		ArrayList<TrackData> allTracks = getSearchCardTrack ( index );
		TrackData orgTrack = null;

		SQLiteDatabase mDB = mPlaylistDB.getWritableDatabase();

		Cursor cur = null;
		try{
			String[] args;
			String sql;

			for(TrackData track : allTracks){
				sql = "SELECT ";
				sql += "track_title,artist_name,album_name,";
				sql += "track_id,artist.artist_id,album.album_id,ms_track_id,ms_media_track_id,ms_album_id,";
				sql += "jacket_url,nas_jacket_url,";
				sql += "track_no,duration,";
				sql += "destination,dir_path,file_path,media_dir_path,media_file_path,nas_dir_path,nas_file_path ";
				sql +="FROM track,artist,album ";
				sql +="WHERE track.artist_id=artist.artist_id AND ";
				sql +="track.album_id=album.album_id AND ";
				sql +="track_title=?";
				sql += " AND album_name=?";
				sql += " AND artist_name=?";
				args = new String[] { track.Title, track.Album, track.Artist };

				closeCursor ( cur );
				cur = mDB.rawQuery ( sql, args );

				boolean next = cur.moveToFirst();
				while ( next ) {
					orgTrack = new TrackData();
					orgTrack.Title        = cur.getString ( 0 );
					orgTrack.Artist      = cur.getString ( 1 );
					orgTrack.Album      = cur.getString ( 2 );
					orgTrack.DBTrackId       = cur.getString ( 3 );
					orgTrack.DBArtistId      = cur.getString ( 4 );
					orgTrack.DBAlbumId      = cur.getString ( 5 );

					try{
						orgTrack.TrackId       = cur.getString ( 6 );
					}catch( Exception ex ){
						orgTrack.TrackId       = "-1";
					}
					try{
						orgTrack.MediaTrackId  = cur.getString ( 7 );
					}catch( Exception ex ){
						orgTrack.MediaTrackId  = "-1";
					}
					try{
						orgTrack.AlbumId      = cur.getLong   ( 8 );
					}catch( Exception ex ){
						orgTrack.AlbumId = -1;
					}

					orgTrack.Artwork = getArtWork ( cur.getString( 9 ),cur.getString( 10 ));

					try{
						orgTrack.TrackNo        = cur.getInt    ( 11 );
					}catch( Exception ex ){}

					try{
						orgTrack.Duration		= cur.getInt	 ( 12);
					}catch( Exception ex ){}

					orgTrack.sources.clear();
					int sou = cur.getInt ( 13 );
					if ( ( sou & 1 ) != 0 ){
						orgTrack.sources.set ( 0 );
					}
					if ( ( sou & 2 ) != 0 ){
						orgTrack.sources.set ( 1 );
					}
					if ( ( sou & 4 ) != 0 ){
						orgTrack.sources.set ( 2 );
					}
					if ( ( sou & 1 ) != 0 ){
						orgTrack.localDirPath = cur.getString(14);
						orgTrack.localFilePath = cur.getString(15);
					}
					if ( ( sou & 4 ) != 0 ){
						orgTrack.mediaDirPath = cur.getString(16);
						orgTrack.mediaFilePath = cur.getString(17);
					}
					if ( ( sou & 2 ) != 0 ) {
						orgTrack.nasDirPath = cur.getString(18);
						orgTrack.nasFilePath = cur.getString(19);
					}

					// The track number is compared after the name match, so rows of the same song
					// with another number are dropped.
					if(orgTrack.TrackNo == track.TrackNo){
						playTracks.add(orgTrack);
					}

					next = cur.moveToNext();
				}
			}

		}catch(Exception ex){
			Log.e("NasContentsDB","getTrackList:"+ex);
		}finally{
			closeCursor ( cur );
		}

		//アルバムアーティスト補正
		if(playTracks.size() > 0) {
			//編集したアルバムアーティスト取得
			ArrayList<TrackData> list_edit  = getListAlbumArtistEdit(mDB);
			if (list_edit != null && list_edit.size() > 0) {
				for (TrackData play_track: playTracks) {
					for (TrackData edit_track: list_edit) {
						if(play_track.Album.equals(edit_track.Album)) {
							String artist_id = getAlbumArtistId(mDB, play_track.Album, play_track.DBAlbumId);
							if (edit_track.AlbumArtistId.equals(artist_id)) {
								play_track.AlbumArtist = edit_track.AlbumArtist;
								break;
							}
						}
					}
				}
			}
		}

		if ( mDB != null ){
			mDB.close();
		}
		return playTracks;
	}

	/**
	 * 引数のalbumidに該当するコンピレーション状態のアルバムを取得する
	 * @param mDB album_idを含むデータベースオブジェクト
	 * @param albumId albumid
	 * @return albumidに該当するコンピレーション状態のアルバムコンテンツ
	 */
	public TrackData getCompilationAlbumAtAlbumID(SQLiteDatabase mDB, String albumId) {
		// Reads one album as a compilation entry, like an item of getCompilationAlbum without kana
		// or linking; null when albumId is not a compilation album.
		boolean isOwnerDbAccess = false;
		TrackData track = null;

		/* DB OPEN */
		if ( mDB == null ){
			isOwnerDbAccess = true;
			mDB = mPlaylistDB.getWritableDatabase();
		}

		Cursor cur = null;
		Cursor cur1 = null;
		Cursor cur2 = null;
		try {

			String[] args;
			String artistid = null;
			String sql;
			sql = "SELECT * FROM album WHERE album_id = ? AND compilation = ?";
			args = new String[]{albumId, "1"};
			cur = mDB.rawQuery(sql, args);
			if (cur.moveToFirst()) {
				track = new TrackData();

				track.DBAlbumId = cur.getString ( 0 );

				try{
					track.AlbumId      = Long.parseLong(cur.getString ( 1 ));
				}catch( Exception ex ){
					track.AlbumId = -1;
				}
				track.Album = cur.getString(3);
				track.Artwork = getArtWork(cur.getString(10), cur.getString(12));
				artistid = cur.getString(2);

				sql = "SELECT * FROM artist where artist_id = ?";
				args = new String[]{""+artistid};
				cur1 = mDB.rawQuery(sql, args);
				String artist = null;
				if ( cur1.moveToFirst()){
					artist = cur1.getString(2);
				}

				/* リストに含める情報 */
				track.DBArtistId = artistid;
				track.Artist = artist;

				sql = "SELECT * FROM track where album_id = ?";
				args = new String[]{cur.getString ( 0 )};
				cur2 = mDB.rawQuery(sql, args);
				track.AlbumTrackCount = cur2.getCount();
				track.ArtistTrackCount = track.AlbumTrackCount;
				track.ArtistAlbumCount = 1;

				closeCursor(cur2);

				/* 全ソース共通: アルバム総再生時間 */
				int at = 0;
				try{
					at = Integer.parseInt(cur.getString(11));
				}catch(Exception ex){
				}
				track.AlbumDuration = at;
				if(cur.getString(4).equals("0")) {
					track.Compilation = false;
				} else {
					track.Compilation = true;
				}

				//destination get
				track.sources = getAlbumDestination(mDB,cur.getString ( 0 ));

			}else{
				track = null;
			}

			closeCursor( cur );
			closeCursor( cur1 );
			closeCursor( cur2 );

		} catch ( Exception ex ) {
			Log.e("NasContentsDB","getCompilationAlbumAtDBAlbumID:"+ex);
		} finally {
			closeCursor ( cur );
			closeCursor ( cur1 );
			closeCursor ( cur2 );
		}

		/* DB CLOSE */
		if(isOwnerDbAccess) {
			mDB.close ();
		}
		return track;
	}

	/**
	 * 引数のalbumidに該当するアルバムのアーティスト名を取得する
	 * @param mDB データベースオブジェクト(nullの場合は内部で開閉する)
	 * @param albumId albumid
	 * @return アーティスト名(該当なしの場合はnull)
	 */
	public String getMainAristOfAlbum(SQLiteDatabase mDB, String albumId) {
		// Album artist, edited where applicable, of the album whose media-store album id as text
		// equals albumId, so AlbumId 42 matches "42". Null when none matches.
		boolean isOwnerDbAccess = false;

		/* DB OPEN */
		if ( mDB == null ){
			isOwnerDbAccess = true;
			mDB = mPlaylistDB.getWritableDatabase();
		}

		String artist = null;
		ArrayList<TrackData> albumArtistList = getAlbumAristList(mDB, null);
		if ( albumArtistList != null ){
			for ( TrackData track : albumArtistList ){
				if ( ("" + track.AlbumId).equals(albumId) ){
					artist = track.Artist;
					break;
				}
			}
		}

		/* DB CLOSE */
		if( isOwnerDbAccess ){
			mDB.close();
		}
		return artist;
	}

	/**
	 * Finds a stored title for a track number that loosely matches songName within albumName.
	 * Titles are compared upper-cased, the shorter being a prefix of the longer; album names are
	 * compared the same way but case-sensitively. Example: songName "Blue" matches stored "BLUE
	 * (Live)" in album "Best Of" when albumName is "Best". Returns the first matching stored
	 * title, or "".
	 */
	public String getSongNameByAlbumInfor(String albumName, String songName, int trackNo){
		SQLiteDatabase mDB = mPlaylistDB.getWritableDatabase();
		String trName = "";
		Cursor cur = null;

		try{
			String[] args;
			String sql;
			sql = "SELECT album.album_name, track.track_title FROM track,album WHERE track.album_id=album.album_id AND track.track_no = ? ";
			args = new String[]{String.valueOf(trackNo)};
			cur = mDB.rawQuery(sql, args);
			boolean first = cur.moveToFirst();
			while (first){
				String album = cur.getString(0);
				String track = cur.getString(1);

				String track_str_lower = "";
				String albumName_str_lower = "";
				if((track.toUpperCase()).length() > (songName.toUpperCase()).length()) {
					track_str_lower = track.toUpperCase();
					albumName_str_lower = songName.toUpperCase();
				} else {
					track_str_lower = songName.toUpperCase();
					albumName_str_lower = track.toUpperCase();
				}
				if(track_str_lower.startsWith(albumName_str_lower)){
					String album_str_lower = "";
					String album_str_short = "";
					if(album.length() > albumName.length()) {
						album_str_lower = album;
						album_str_short = albumName;
					} else {
						album_str_lower = albumName;
						album_str_short = album;
					}
					if(album_str_lower.startsWith(album_str_short)) {
						trName = track;
						break;
					}
				}
				first = cur.moveToNext();
			}
		} catch ( Exception ex ) {
			Log.d("NasContentsDB",ex.toString());
		} finally {
			closeCursor ( cur );
			mDB.close();
		}
		return trName;
	}


	/**
	 * Number of album rows, or -1 when the count cannot be read.
	 */
	public int checkCountALbumTable(){
		SQLiteDatabase mDB = mPlaylistDB.getWritableDatabase();
		int count = -1;
		Cursor cur = null;

		try{
			String sql;
			sql = "SELECT count(*) FROM album";
			cur = mDB.rawQuery(sql, null);
			if(cur.moveToFirst()){
				count = cur.getInt(0);
			}
		} catch ( Exception ex ) {
			Log.d("NasContentsDB",ex.toString());
		} finally {
			closeCursor ( cur );
			mDB.close();
		}
		return count;
	}

    /**
     * Filled by getMusicSizeForCDRECO: useSize is the byte total of local files, and cdrecoForSD
     * with useSizeForSD count and size those outside primary storage.
     */
    public class MusicCount2 {
        public int cdreco;
        public long useSize;
        public long useSizeForSD;
        public int cdrecoForSD;
    }
    /**
     * Filled by getMusicCount: total tracks, per-source counts (cdreco for the local bit, nas,
     * android for the media bit), the local byte sizes and free space.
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



 /**
  * Flat list of every track title per album, albums in getAlbumAristList order and tracks in
  * numeric order; Artist is the album's edited-or-stored artist, not the track's.
  */
 public ArrayList<TrackData> getListFullTrack() {
       SQLiteDatabase db = mPlaylistDB.getWritableDatabase();

       ArrayList<TrackData> result = new ArrayList<TrackData>();
       ArrayList<TrackData> listAllAlbum = new ArrayList<TrackData>();

       listAllAlbum = getAlbumAristList(db, null);

       if (listAllAlbum.size() > 0 ) {
           for (TrackData item : listAllAlbum) {
               Cursor cursor = null;
               try {
                   cursor = db.rawQuery("select artist_name, track_title from track,artist where track.artist_id = artist.artist_id" +
                           " AND track.album_id = ? ORDER BY CAST(track.track_no AS INTEGER) ASC",
                           new String[]{item.DBAlbumId});
                   for(boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {

                       TrackData track = new TrackData();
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
     * Stores an album artist under key id. The insert fails when the key already exists, since id
     * is the primary key; then, only if bUpdate, the existing entry's names are overwritten, so
     * without bUpdate an earlier edit wins.
     */
    public void inputAlbumArtist(SQLiteDatabase db, String id, String albumName, String artistName, boolean bUpdate) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            bClose = true;
        }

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
        // msAlbumID starts the key, and callers here pass the album name in it; album is the
        // album_id whose tracks are appended. Example: "Hits" with tracks (1, "X", "A") and (2,
        // "Y", empty artist) gives "Hits_X_A_Y_<unknown>". The returned object's fields stay unset
        // when no entry has that key.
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
    /**
     * Every album_artist entry as TrackData: AlbumArtistId holds the key, Album the album name and
     * AlbumArtist the edited artist.
     */
    public ArrayList<TrackData> getListAlbumArtistEdit(SQLiteDatabase db) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getWritableDatabase();
            bClose = true;
        }
        ArrayList<TrackData> listAlbum = new ArrayList<TrackData>();
        Cursor cursor = null;

        try{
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
     * Edited artist stored under the key, or "" when there is none.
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
     * Builds the key from the tracks of the albums with this media-store id, using the album name
     * of the last row, and returns the stored edited artist or "". When several albums share the
     * id, their tracks go into one key.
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
     * Rebuilds the album_artist key for an album: albumName followed by "_title_artist" for each
     * track in numeric track order, with empty artists as "<unknown>". An album without tracks
     * yields just albumName.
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

    /**
     * Same key, built from the tracks of the albums with media-store id msAlbumID.
     */
    public String getAlbumArtistIdByMsAlbumID(SQLiteDatabase db, String albumName, String msAlbumID) {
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

    /**
     * Moves an edited album artist from an old key to a new one when an album's track list
     * changed. A new key equal to the album name means no tracks, so the old entry is only
     * deleted; an old key with no stored artist leaves everything as it is.
     */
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
        if (TextUtils.isEmpty(artistName)) {
            if (bClose)
                db.close();
            return;
        }
        try {
            db.delete("album_artist", "id = ?", new String[]{albumArtistID});
        } catch (Exception e) {}
        // bUpdate is true, so an entry already at the new key is overwritten with the moved
        // artist.
        inputAlbumArtist(db, newAlbumArtistID, albumName, artistName, true);
        if (bClose)
            db.close();
    }

    /**
     * Deletes the entry with this key; errors are ignored.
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
     * Only the byte total from getMusicSizeForCDRECO.
     */
    public long getMusicSizeForCDRECO_OnlySize(SQLiteDatabase db) {
        MusicCount2 result = getMusicSizeForCDRECO(db);

        return result.useSize;
    }
    /**
     * Sums file sizes of tracks with the local bit and non-empty folder and file names, joined as
     * folder + "/" + name. Paths that do not contain the primary external storage path are also
     * counted and summed separately as SD-card content.
     */
    public MusicCount2 getMusicSizeForCDRECO(SQLiteDatabase db) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getReadableDatabase();
            bClose = true;
        }

        MusicCount2 result = new MusicCount2();
        ArrayList<String> list = new ArrayList<String>();

        try {
            // (destination & 1) = 1 selects every code with the local bit: 1, 3, 5 and 7.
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

        // Sizes are read after the database is closed; only the collected paths are used.
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        for (String filename : list) {
            result.useSize += UtilFunc.fileSize(new File(filename));
            if (!filename.contains(sdcardPath))
            {
                result.cdrecoForSD++;
                result.useSizeForSD += UtilFunc.fileSize(new File(filename));
            }
        }
        return result;
    }


    /**
     * Counts all tracks and those with the local, NAS and media bits in one pass, then adds
     * local-file sizes and the free space under the music root's cdreco folder.
     */
    public MusicCount getMusicCount(SQLiteDatabase db) {
        boolean bClose = false;
        if (db == null) {
            db = mPlaylistDB.getReadableDatabase();
            bClose = true;
        }

        MusicCount result = new MusicCount();

        try {
            Cursor cursor = db.rawQuery("SELECT count(*) as total, " +
                    "count((track.destination&1)<>0 or null) as local, " +
                    "count((track.destination&2)<>0 or null) as nas, " +
                    "count((track.destination&4)<>0 or null) as android " +
                    "FROM track;", null);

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
        // The size pass opens and closes its own handle.
        MusicCount2 ret = getMusicSizeForCDRECO(null);
        result.useSize = ret.useSize;
        result.useSizeForSD = ret.useSizeForSD;
        result.cdrecoForSD = ret.cdrecoForSD;
        result.freeSize = UtilFunc.getFreeSize(cdrecoPath);
        return result;
    }

     /***************************************************************
      * 機　能　：　TrackList テーブルからアアーティスト一覧の取得
      * 引　数　：　lpDb:    PlaylistDB アクセス用インスタンス
      * 戻り値　：　ArrayList<TrackData> アーティスト一覧
      ***************************************************************/
     private ArrayList<TrackData> getArtistListFromTrackList_internal(SQLiteDatabase lpDb)
     {
         // Reads every track with album, artist, source bits, artwork, duration and paths, ordered
         // by album id and numeric track number, and works out each track's album artist. For
         // normal albums it is the track's own artist; for compilations it is the artist of the
         // album's first track, replaced by an edited album artist when a key matches. Artist and
         // album kana from CDJournalDB are added last.
         String SQL = "";
         ArrayList<TrackData> listTagData = new ArrayList<TrackData>();
         Cursor            singleCur   = null;

         HashMap<String, List<TrackData>> mapAlbumList = new HashMap<String, List<TrackData>>();
         HashMap<String, String>          mapAlbumArtistList = new HashMap<String, String>();

         try
         {
             SQL  = "select ";
             SQL += "track.album_id, ";
             SQL += "album.album_name, ";
             SQL += "track.artist_id, ";
             SQL += "artist.artist_name, ";
             SQL += "track.track_id, ";
             SQL += "cast(track.track_no as SIGNED) as track_no, ";
             SQL += "track.track_title, ";
             SQL += "cast(track.destination as SIGNED), ";
             SQL += "album.compilation, ";
             SQL += "album.jacket_url, ";
             SQL += "album.nas_jacket_url, ";
             SQL += "cast(track.duration as SIGNED), ";
             SQL += "track.dir_path, ";
             SQL += "track.file_path, ";
             SQL += "track.nas_dir_path, ";
             SQL += "track.nas_file_path, ";
             SQL += "track.media_dir_path, ";
             SQL += "track.media_file_path, ";
             SQL += "track.ms_track_id ";
             SQL += "from track, artist, album ";
             SQL += "where track.artist_id=artist.artist_id and track.album_id=album.album_id ";
             SQL += "order by track.album_id, track_no asc ";

             // Columns are read in order through cnt; paths are read only when their bit is set,
             // otherwise cnt skips two columns so the later indexes stay aligned.
             singleCur = lpDb.rawQuery(SQL, null);
             if(singleCur!=null && singleCur.getCount()!=0)
             {
                 boolean bLoop = singleCur.moveToFirst();
                 while( bLoop ){

                     TrackData lpTrackData = new TrackData();

                     int cnt = 0;
                     // track_data.album_id
                     lpTrackData.DBAlbumId = singleCur.getString(cnt++);
                     // track_data.Album
                     lpTrackData.Album = singleCur.getString(cnt++);
                     // track_data.artist_id
                     lpTrackData.DBArtistId = singleCur.getString(cnt++);
                     // track_data.Artist
                     lpTrackData.Artist = singleCur.getString(cnt++);
                     // track_data.track_id
                     lpTrackData.DBTrackId = singleCur.getString(cnt++);
                     // track_data.TrackNo
                     lpTrackData.TrackNo = singleCur.getInt(cnt++);
                     // track_data.Title
                     lpTrackData.Title = singleCur.getString(cnt++);

                     // location
                     int loc = singleCur.getInt(cnt++);
                     // destination is read as a number and split into bit 1 local, bit 2 NAS and
                     // bit 4 media.
                     int loc1 = loc & 0x01;
                     if(loc1 != 0) lpTrackData.sources.set(TrackData.SOURCE_LOCAL);

                     int loc2 = loc & 0x02;
                     if(loc2 != 0) lpTrackData.sources.set(TrackData.SOURCE_NAS);

                     // media
                     int loc3 = loc & 0x04;
                     if(loc3 != 0) lpTrackData.sources.set(TrackData.SOURCE_MEDIA);


                     // ArtworkUrl
                     String strCompil = singleCur.getString(cnt++);
                     lpTrackData.Compilation = strCompil.equals("1");
                     String strLocalArtUrl = singleCur.getString(cnt++);
                     String strRemoteArtUrl = singleCur.getString(cnt++);
                     lpTrackData.Artwork =getArtWork(strLocalArtUrl, strRemoteArtUrl);

                     // duration
                     lpTrackData.Duration = singleCur.getInt(cnt++);


                     if(loc1 != 0)
                     {
                         // LOCAL PATH
                         lpTrackData.localDirPath = singleCur.getString(cnt++);
                         lpTrackData.localFilePath = singleCur.getString(cnt++);
                     }
                     else
                     {
                         cnt+=2;
                     }

                     if(loc2 != 0)
                     {
                         // NAS PATH
                         lpTrackData.nasDirPath = singleCur.getString(cnt++);
                         lpTrackData.nasFilePath = singleCur.getString(cnt++);
                     }
                     else
                     {
                         cnt+=2;
                     }

                     // MEDIA_PATH
                     if(loc3 != 0)
                     {
                         lpTrackData.mediaDirPath = singleCur.getString(cnt++);
                         lpTrackData.mediaFilePath = singleCur.getString(cnt++);
                     }
                     else
                     {
                         cnt +=2;
                     }

                     lpTrackData.TrackId = singleCur.getString(cnt++);


                     // Rows come in track order within an album, so the first compilation row seen
                     // fixes the album artist for all its tracks. Example: a compilation whose
                     // track 1 is by A and track 2 by B gets album artist A on both.
                     if(lpTrackData.Compilation == false)
                     {
                         // アルバムアーティストとアーティスト が同じ → 別ファイル
                         lpTrackData.AlbumArtist = lpTrackData.Artist;
                     }
                     else
                     {
                         // アルバムアーティストとアーティスト が違う
                         // アルバムidが同じ　且つ　アーティストidが同じアルバムアーティストを取得
                         if(mapAlbumList.containsKey(lpTrackData.DBAlbumId))
                         {
                             mapAlbumList.get(lpTrackData.DBAlbumId).add(lpTrackData);
                         }
                         else
                         {
                             List<TrackData> list = new ArrayList<TrackData>();
                             list.add(lpTrackData);
                             mapAlbumList.put(lpTrackData.DBAlbumId, list);
                         }

                         if(mapAlbumArtistList.containsKey(lpTrackData.DBAlbumId))
                         {
                             lpTrackData.AlbumArtist = mapAlbumArtistList.get(lpTrackData.DBAlbumId);
                         }
                         else
                         {
                             mapAlbumArtistList.put(lpTrackData.DBAlbumId, lpTrackData.Artist);
                             lpTrackData.AlbumArtist = lpTrackData.Artist;
                         }
                     }
                     listTagData.add(lpTrackData);

                     bLoop = singleCur.moveToNext();
                 }
             }
         }
         catch( Exception e )
         {
             //
         }
         finally
         {
             if( singleCur != null ) closeCursor( singleCur );
             singleCur = null;
         }


         // For each edit and each compilation track, the key is the album name plus
         // "_title_artist" of the album's tracks in the order read, built once per album and
         // cached in mapAlbumCheck; a matching key replaces the album artist.
         ArrayList<TrackData> listEdit = getListAlbumArtistEdit(lpDb);
         HashMap<String, String> mapAlbumCheck = new HashMap<String, String>();
         for(TrackData edit : listEdit)
         {
             for(TrackData track : listTagData)
             {
                 if(track.Compilation)
                 {
                     // id生成
                     List<TrackData> list = mapAlbumList.get(track.DBAlbumId);
                     String strId = track.Album;
                     if(mapAlbumCheck.containsKey(track.DBAlbumId))
                     {
                         strId = mapAlbumCheck.get(track.DBAlbumId);
                     }
                     else
                     {
                         for(TrackData tmp : list)
                         {
                             strId += "_";
                             strId += tmp.Title;
                             strId += "_";
                             strId += tmp.Artist;
                         }
                         mapAlbumCheck.put(track.DBAlbumId, strId);
                     }

                     if(edit.AlbumArtistId.equals(strId))
                     {
                         // 同じアルバム。なのでartworkはkeep
                         track.AlbumArtist = edit.AlbumArtist;
                     }
                 }
             }
         }


         // artistに対してカナ情報を付与
         ArrayList<TrackData> allArtistKanaInfoList = new CDJournalDB(mContext).getAllArtistKanaInfo(null);
         // Artist kana is matched by track artist name; album kana and release date by track
         // artist and album name.
         if(listTagData.size()>0 && allArtistKanaInfoList!=null && allArtistKanaInfoList.size()>0){
             for(TrackData track: listTagData){
                 for(TrackData artist : allArtistKanaInfoList){
                     if(track.Artist.equals(artist.Artist)){
                         track.CDJorunalArtistKana = artist.CDJorunalArtistKana;
                         track.UserArtistKana = artist.UserArtistKana;
                         break;
                     }
                 }
             }
         }

         // albumに対してカナ情報を付与
         ArrayList<TrackData> allAlbumKanaInfoList = new CDJournalDB(mContext).getAllAlbumKanaInfo(null);
         if(listTagData.size()>0 && allAlbumKanaInfoList!=null && allAlbumKanaInfoList.size()>0){
             for(TrackData track: listTagData){
                 for(TrackData album : allAlbumKanaInfoList){
                     if(track.Artist.equals(album.Artist) && track.Album.equals(album.Album)){
                         track.ReleaseDate = album.ReleaseDate;
                         track.Kana = album.Kana;
                         track.userInputKana = album.userInputKana;
                         break;
                     }
                 }
             }
         }

         return listTagData;
     }

     public ArrayList<TrackData> getArtistListFromTrackList(SQLiteDatabase lpDb, int sort) {
         boolean isOpen = false;
         if( lpDb == null ) {
             lpDb = mPlaylistDB.getReadableDatabase();
             isOpen = true;
         }

         ArrayList<TrackData> listTmp = getArtistListFromTrackList_internal(lpDb);

         if( isOpen == true )    lpDb.close();
         lpDb = null;


         // 要確認
         // アーティストでtrackをgroup化
         HashMap<String, List<TrackData>> mapListTrack = new HashMap<String, List<TrackData>>();
         HashMap<String, Map<String, TrackData>> mapListAlbum = new HashMap<String, Map<String, TrackData>>();

         for (TrackData t : listTmp) {
             String artist = t.AlbumArtist.trim().replace("　", "");
             if (mapListTrack.containsKey(artist)) {
                 mapListTrack.get(artist).add(t);
             } else {
                 List<TrackData> list = new ArrayList<TrackData>();
                 list.add(t);
                 mapListTrack.put(artist, list);
             }

             if (mapListAlbum.containsKey(artist)) {
                 Map<String, TrackData> map = mapListAlbum.get(artist);
                 if (!map.containsKey(t.DBAlbumId)) {
                     // アートワーク含めてここでもってあるのでオーケー
                     map.put(t.DBAlbumId, t);
                 }
             } else {
                 Map<String, TrackData> map = new HashMap<String, TrackData>();
                 map.put(t.DBAlbumId, t);
                 mapListAlbum.put(artist, map);
             }
         }

         for (TrackData t : listTmp) {
             if (t.Compilation == false) continue;

             String artist = t.AlbumArtist.trim().replace("　", "");
             String realArtist = t.Artist.trim().replace("　", "");
             // Skips tracks whose artist is the album artist; the pass above already grouped them.
             if (artist.equals(realArtist)) continue;
             // Only artists that already have their own group receive compilation tracks; an
             // artist heard only on compilations gets no entry.
             if(mapListTrack.containsKey(realArtist)){
                 mapListTrack.get(realArtist).add(t);

                 Map<String, TrackData> map = mapListAlbum.get(realArtist);
                 if (!map.containsKey(t.DBAlbumId)) {
                     // アートワーク含めてここでもってあるのでオーケー
                     map.put(t.DBAlbumId, t);
                 }
             }
         }


         ArrayList<TrackData> listTrack = new ArrayList<TrackData>();
         ArrayList<TrackData> listArtist = new ArrayList<TrackData>();
         for (String albumArtist : mapListTrack.keySet()) {
             listTrack.clear();

             Map<String, TrackData> map = mapListAlbum.get(albumArtist);
             // mapListAlbum album分のソート
             for (String albumid : map.keySet()) {
                 listTrack.add(map.get(albumid));
             }

             // 2: 発売日順
             if( sort == 2 ) TrackDataSorter.sortByReleaseDate( listTrack );
             else													   TrackDataSorter.sort(listTrack, TrackDataSorter.Order.Kana);

             // 文字一致のアーティストにおけるAlbum,Trackの集計結果
             TrackData artisttrackdata = new TrackData();
             // listTrack is never empty here, because each group key was put into both maps
             // together.
             artisttrackdata.DBAlbumId = listTrack.get(0).DBAlbumId;
             artisttrackdata.Artwork = listTrack.get(0).Artwork;
             artisttrackdata.ArtistAlbumCount = listTrack.size();

             // 文字一致のアーティストにおけるAlbum, Track, Artistの停車集計結果
             List<TrackData> artistTrackAll = mapListTrack.get(albumArtist);

             artisttrackdata.DBArtistId = artistTrackAll.get(0).DBArtistId;
             artisttrackdata.Artist = artistTrackAll.get(0).AlbumArtist;
             artisttrackdata.CDJorunalArtistKana = artistTrackAll.get(0).CDJorunalArtistKana;

             artisttrackdata.UserArtistKana = artistTrackAll.get(0).UserArtistKana;
             artisttrackdata.ArtistTrackCount = artistTrackAll.size();

             for (TrackData track : artistTrackAll) {
                 if( track.sources.get(TrackData.SOURCE_LOCAL) ) artisttrackdata.sources.set(TrackData.SOURCE_LOCAL);

                 if( track.sources.get(TrackData.SOURCE_NAS) ) artisttrackdata.sources.set(TrackData.SOURCE_NAS);

                 if( track.sources.get(TrackData.SOURCE_MEDIA) ) artisttrackdata.sources.set(TrackData.SOURCE_MEDIA);
             }

             listArtist.add(artisttrackdata);
         }

         return listArtist;
     }


     /**
      * Tracks whose album artist or track artist equals artistName, compared raw or normalised
      * (trimmed, full-width spaces removed), grouped by album id.
      */
     public HashMap<String, ArrayList<TrackData>> getArtistListTrackFromTrackList(SQLiteDatabase lpDb, String artistName)
    {
        boolean isOpen = false;
        if( lpDb == null )
        {
            lpDb = mPlaylistDB.getReadableDatabase();
            isOpen = true;
        }
        ArrayList<TrackData> listTmp = getArtistListFromTrackList_internal(lpDb);

        if( isOpen == true )    lpDb.close();
        lpDb = null;

        HashMap<String, ArrayList<TrackData>> albumMap = new HashMap<String, ArrayList<TrackData>>();
        // まずtrackからアーティストルックアップ
        for(TrackData track : listTmp){
            String artist = track.AlbumArtist.trim().replace("　", "");
            String artist2 = track.Artist.trim().replace("　", "");
            if(artist.equals(artistName) || artist2.equals(artistName) || track.AlbumArtist.equals(artistName)||track.Artist.equals(artistName)){
                if(albumMap.containsKey(track.DBAlbumId)){
                    albumMap.get(track.DBAlbumId).add(track);
                }else{
                    ArrayList<TrackData> albumTracks = new ArrayList<>();
                    albumTracks.add(track);
                    albumMap.put(track.DBAlbumId, albumTracks);
                }
            }
        }

        return albumMap;
    }

    /**
     * 機　能　：　TrackList テーブルから全Trackのリスト取得
     * 引　数　：　lpDb:    PlaylistDB アクセス用インスタンス
     * 戻り値　：　ArrayList<TrackData> トラック
     */
    public ArrayList<TrackData> getTrackListForDetectionDataMove(SQLiteDatabase lpDb){
        // The per-track list of getArtistListFromTrackList_internal, unchanged; a handle opened
        // here comes from getReadableDatabase and is closed.
        boolean isOpen = false;
        if( lpDb == null )
        {
            lpDb = mPlaylistDB.getReadableDatabase();
            isOpen = true;
        }

        ArrayList<TrackData> albumMap = getArtistListFromTrackList_internal(lpDb);

        if( isOpen == true )    lpDb.close();
        lpDb = null;

        return albumMap;
    }

    /**
     * Owns the schema. Every column is TEXT, so numbers such as track_no, duration, destination
     * and all_time are stored as text, which is why queries CAST them and readers parse them.
     */
    private class PlayListDBAccess extends SQLiteOpenHelper
    {
        /**
         * 23 columns in this order; the positional getString indexes and 23-placeholder inserts in
         * this class depend on it, e.g. 13 track_no, 14 track_title, 15 destination, 18
         * nas_file_path.
         */
        private final String SQL_CREATE_TRACK_TABLE
                = "CREATE TABLE IF NOT EXISTS track("
                + " track_id TEXT PRIMARY KEY"
                + ", ms_track_id TEXT"
                + ", artist_id TEXT, album_id TEXT"
                + ", av_format TEXT, av_file_type TEXT"
                + ", bitrate TEXT"
                + ", bmp TEXT, comment TEXT, composer TEXT"
                + ", duration TEXT, genere TEXT"
                + ", track_group TEXT"
                + ", track_no TEXT"
                + ", track_title TEXT"
                + ", destination TEXT"
                + ", file_path TEXT"
                + ", dir_path TEXT"
                + ", nas_file_path TEXT"
                + ", nas_dir_path TEXT"
                + ", ms_media_track_id TEXT"
                + ", media_file_path TEXT"
                + ", media_dir_path TEXT"
                + ");";

        /**
         * id holds the key built from the album name and each track's "_title_artist"; artist_name
         * is the edited album artist.
         */
        private final String SQL_CREATE_ALBUM_ARTIST
                = "CREATE TABLE IF NOT EXISTS album_artist("
                + " id TEXT PRIMARY KEY, album_name TEXT, artist_name TEXT"
                + ");";

        public PlayListDBAccess( Context context )
        {
            // Version 13 is passed, so a database created at any lower version runs onUpgrade on
            // its first open.
            super( context, PLAYLIST_DB_NAME, null, DB_VERSION_13 );
        }

        @Override
        public void onCreate( SQLiteDatabase db )
        {
            String sql = "";

            sql  = "CREATE TABLE IF NOT EXISTS artist( artist_id TEXT PRIMARY KEY, ms_artist_id TEXT, artist_name TEXT);";
            db.execSQL( sql );
            // 13 album columns; index 3 album_name, 4 compilation, 10 jacket_url, 11 all_time and
            // 12 nas_jacket_url are read by position elsewhere.
            sql  = "CREATE TABLE IF NOT EXISTS album( album_id TEXT PRIMARY KEY, ms_album_id TEXT, artist_id TEXT, album_name TEXT, compilation TEXT, disc_total_no TEXT, disc_no TEXT, track_total_no TEXT, year TEXT, toc TEXT, jacket_url TEXT, all_time TEXT, nas_jacket_url TEXT);";
            db.execSQL( sql );
            db.execSQL( SQL_CREATE_TRACK_TABLE );
            db.execSQL( SQL_CREATE_ALBUM_ARTIST );
        }

        @Override
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
        {
            String sql = "";

            // trackテーブルをdrop&再作成
            if( oldVersion < DB_VERSION_2 ) {
                // Drops every track row before the reload below is started.
                sql = "DROP TABLE IF EXISTS track";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS track( track_id TEXT PRIMARY KEY, ms_track_id TEXT, artist_id TEXT, album_id TEXT, av_format TEXT, av_file_type TEXT, bitrate TEXT, bmp TEXT, comment TEXT, composer TEXT, duration TEXT, genere TEXT, track_group TEXT, track_no TEXT, track_title TEXT, destination TEXT, file_path TEXT, dir_path TEXT, nas_file_path TEXT, nas_dir_path TEXT, ms_media_track_id TEXT, media_file_path TEXT, media_dir_path TEXT);";
                db.execSQL(sql);
            }

            // Versions before 13 also lose the kana and release-date tables and the album_artist
            // edits; album_artist is recreated empty.
            if( oldVersion < DB_VERSION_13 ) {
                sql = "DROP TABLE IF EXISTS release_date";
                db.execSQL(sql);
                sql = "DROP TABLE IF EXISTS artist_kana";
                db.execSQL(sql);
                sql = "DROP TABLE IF EXISTS song_kana";
                db.execSQL(sql);
                sql = "DROP TABLE IF EXISTS album_artist";
                db.execSQL(sql);
                sql = "CREATE TABLE IF NOT EXISTS album_artist( id TEXT PRIMARY KEY, album_name TEXT, artist_name TEXT);";
                db.execSQL( sql );

            }

            // Runs on every upgrade: a non-cancelable spinner is shown while ReloadTask runs on
            // the thread-pool executor, and its callback dismisses the spinner and broadcasts the
            // album update.
            final ProgressDialog mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(mContext.getString(R.string.request_cancel));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            ReloadTask task = new ReloadTask(mContext, new ReloadTask.ReloadCallback() {
                @Override public void onFinish(boolean result, boolean connectVailid) {
                    mProgressDialog.cancel();
                    sendBroadcastUpdate();
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
}
