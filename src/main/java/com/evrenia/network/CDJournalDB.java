/*
 * Stores and reads album release dates, artist kana and song kana in a local SQLite database of
 * three tables, where most rows hold a value from the CDJ source next to a value typed by the
 * user. Each of the three input methods first tries a plain INSERT through a compiled statement
 * and, when that throws (for example because the primary key already exists), falls back to an
 * UPDATE of selected columns, so one call acts as insert-or-merge. Row keys are built by
 * concatenation: album+artist for release rows, album+artist+song for song rows, and the artist
 * name alone for artist rows, with an empty artist replaced by "<unknown>" on writes and on most
 * keyed reads so the keys line up. Many methods take an optional open database; given null, they
 * open a writable one from the helper and close it before returning, so a caller can batch several
 * calls on one handle.
 */
package com.evrenia.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdripper.TrackItem;
import com.evrenia.tageditor.source.LocalMusicSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All public methods work through the single helper created in the constructor, and each reads or
 * writes through its own calls, so the class itself keeps no cached rows between calls.
 */
public class CDJournalDB {
    /**
     * Database file opened by the helper; every table in this class lives in this one file.
     */
    private static String PLAYLIST_DB_NAME = "CDJournal.sqlite";
    /**
     * Schema version passed to the helper; a file opened with a lower stored version triggers
     * onUpgrade, which drops and recreates all three tables.
     */
    private static int DB_VERSION2 = 2;
    /**
     * Helper shared by every method; methods that open a database from it close that handle
     * themselves before returning.
     */
    private PlayListDBAccess mPlaylistDB;
    private static final String TAG = "CDJournalDB";
    /**
     * Kept only to build NasContentsDB instances, which supply the library track list and song
     * titles by track number.
     */
    private Context mContext;

    private static final String CDJ_RELEASEDATE_TABLE = "CDJ_Releasedate";
    private static final String CDJ_ARTIST_TABLE = "CDJ_Artist";
    private static final String CDJ_SONG_TABLE = "CDJ_Song";

    // Column indices below are 1-based bind positions; cursor index is the constant - 1.

    //CDJ_Releasedate columns:
    //id, album_name, artist_name, release_date, kana, user_input_release, user_input_kana, kcd
    private static final String ALBUM_RELEASE_DATE_INSERT = "INSERT INTO " + CDJ_RELEASEDATE_TABLE +
            " VALUES (?,?,?,?,?,?,?,?);";

    public static final String RELEASE_DATE_NONE = "-2";
    /**
     * Marker stored in release_date when an insert is given no release date, so an unset date is
     * stored as this text and not as an empty string.
     */
    public static final String RELEASE_DATE_NOT_SET = "-1";
    /**
     * Bind positions follow the column order of the CREATE TABLE statement in PlayListDBAccess;
     * reads with SELECT * use the constant minus one, e.g. RELEASE_DATE_KCD 8 reads cursor column
     * 7 (kcd).
     */
    public static final int RELEASE_DATE_ID = 1;
    public static final int RELEASE_DATE_ALBUM_NAME = 2;
    public static final int RELEASE_DATE_ARTIST_NAME = 3;
    public static final int RELEASE_DATE = 4;
    public static final int RELEASE_DATE_KANA = 5;
    public static final int RELEASE_DATE_USER_INPUT_RELEASE = 6;
    public static final int RELEASE_DATE_USER_INPUT_KANA = 7;
    public static final int RELEASE_DATE_KCD = 8;

    //CDJ_Artist columns:
    //artist_name, cdjournal_artist_kana, user_artist_kana
    public static final String KANA_NOT_SET = "-1";
    /**
     * Marker that getReleaseDateFromAlbumNameAndArtist treats, like KANA_NOT_SET, as "no user
     * release date" when it finds it in user_input_release.
     */
    public static final String KANA_NONE = "-2";
    /**
     * Three placeholders, one per CDJ_Artist column, bound in the order of the ARTIST_KANA_*
     * positions below.
     */
    private static final String ARTIST_KANA_INFOR = "INSERT INTO " + CDJ_ARTIST_TABLE +
            " VALUES (?,?,?);";
    public static final int ARTIST_KANA_ARTIST_NAME = 1;
    public static final int ARTIST_KANA_CDJOURNAL_ARTIST_KANA = 2;
    public static final int ARTIST_KANA_USER_ARTIST_KANA = 3;

    //CDJ_Song columns:
    //id, artist_name, song_name, cdjournal_song_kana, user_song_kana, cdjournal_release_date, user_release_date, album_name
    public static final String SONG_KANA_INFOR = "INSERT INTO " + CDJ_SONG_TABLE +
            " VALUES (?,?,?,?,?,?,?,?);";
    /**
     * The id column holds album name + artist name + song name concatenated with no separator,
     * built in inputSongKanaTable and rebuilt by every keyed song lookup.
     */
    public static final int SONG_KANA_ID = 1;
    public static final int SONG_KANA_ARTIST_NAME = 2;
    public static final int SONG_KANA_SONG_NAME = 3;
    public static final int SONG_KANA_CDJOURNAL_SONG_KANA = 4;
    public static final int SONG_KANA_USER_SONG_KANA = 5;
    public static final int SONG_KANA_CDJOURNAL_RELEASE_DATE = 6;
    public static final int SONG_KANA_USER_RELEASE_DATE = 7;
    public static final int SONG_KANA_ALBUM_NAME = 8;
    /**
     * Creating the helper does not open the file; SQLiteOpenHelper opens it and runs onCreate or
     * onUpgrade on the first getWritableDatabase call.
     */
    public CDJournalDB(Context context) {
        mContext = context;
        mPlaylistDB = new PlayListDBAccess(context);
    }

    /**
     * Returns a writable handle from the shared helper; the getListSongKanaBy* methods use it and
     * close it when their loop ends.
     */
    public SQLiteDatabase getCurrentDatabase() { return mPlaylistDB.getWritableDatabase();}

    /**
     * Writes one artist row keyed by artistName; on insert failure it merges into the existing
     * row, where the CDJ kana changes only when a non-empty one is given and the user kana follows
     * isOverwrite.
     */
    public void inputArtistKanaTable(SQLiteDatabase inputDb, String artistName, String cdjKana, String userKana, boolean isOverwrite) {
        boolean isNeedCloseDB = false;
        if (inputDb == null) {
            inputDb = mPlaylistDB.getWritableDatabase();
            isNeedCloseDB = true;
        }
        // The statement is compiled before the try, so a failure here escapes the method instead
        // of reaching the update fallback.
        SQLiteStatement stmt = inputDb.compileStatement(ARTIST_KANA_INFOR);

        // Empty or null artist becomes "<unknown>", the same substitute the read methods use, so
        // the key written here matches their lookups.
        if(TextUtils.isEmpty(artistName)) {
            artistName = "<unknown>";
        }

        try {
            stmt.bindString(ARTIST_KANA_ARTIST_NAME, artistName);
            // An empty CDJ kana is stored as KANA_NOT_SET ("-1"), while an empty user kana is
            // stored as an empty string, so the two columns mark "absent" differently.
            if ( TextUtils.isEmpty(cdjKana)) {
                stmt.bindString(ARTIST_KANA_CDJOURNAL_ARTIST_KANA, KANA_NOT_SET);
            } else {
                stmt.bindString(ARTIST_KANA_CDJOURNAL_ARTIST_KANA, cdjKana);
            }
            if (TextUtils.isEmpty(userKana)) {
                stmt.bindString(ARTIST_KANA_USER_ARTIST_KANA, "");
            } else {
                stmt.bindString(ARTIST_KANA_USER_ARTIST_KANA, userKana);
            }
            // Throws when artist_name, the primary key, already exists, which sends control to the
            // update below.
            stmt.executeInsert();
        } catch (Exception e) {
            Log.e(TAG, "ALBUM_RELEASE_DATE_INSERT : " + e);
            try {
                ContentValues contentValues = new ContentValues();
                // Only a non-empty CDJ kana replaces the stored one, so a later call without it
                // keeps the earlier value.
                if (!TextUtils.isEmpty(cdjKana)) {
                    contentValues.put("cdjournal_artist_kana", cdjKana);
                }
                // With isOverwrite the user kana is written even when empty or null, which clears
                // the stored user kana; without it an empty value leaves the stored one alone.
                if (isOverwrite) {
                    contentValues.put("user_artist_kana", userKana);
                } else {
                    if (!TextUtils.isEmpty(userKana)) {
                        contentValues.put("user_artist_kana", userKana);
                    }
                }
                // Updates the row whose key is the possibly substituted artist name; if no column
                // was put the update has nothing to write and any exception is only logged.
                inputDb.update(CDJ_ARTIST_TABLE, contentValues, "artist_name = ?", new String[]{artistName});
            } catch (Exception e1) {
                Log.d(TAG, "update artist kana " + e1.toString());
            }
        }
        // The statement is closed on both the insert and the update path; the database is closed
        // only when this method opened it.
        stmt.close();
        if (isNeedCloseDB) {
            inputDb.close();
        }
    }

    /**
     * Returns one library track per album/artist pair among tracks that have no exact
     * album+artist+song row in CDJ_Song, or all tracks when CDJ_Song is empty; returns an empty
     * list when NasContentsDB has no albums.
     */
    public ArrayList<TrackData> getListSongNotSetKana(SQLiteDatabase dbName) {
        ArrayList<TrackData> listAlbum;
        ArrayList<TrackData> listCdjSongInfo = new ArrayList<>();
        ArrayList<TrackData> listNotSetKanaSong = new ArrayList<>();
        boolean isNeedCloseDB = false;

        if (dbName == null) {
            dbName = mPlaylistDB.getWritableDatabase();
            isNeedCloseDB = true;
        }

        NasContentsDB nasContentsDB = new NasContentsDB(mContext);
        // Library tracks are loaded only when the album table has at least one row; otherwise the
        // method returns the empty list right away, closing the database first if it opened it.
        if (nasContentsDB.checkCountALbumTable() >= 1) {
            listAlbum = nasContentsDB.getListFullTrack();
        }
        else {
            if (isNeedCloseDB) {
                dbName.close();
            }
            return listNotSetKanaSong;
        }

        Cursor cursor = null;
        try {
            // Selected column order: album_name, artist_name, song_name
            cursor = dbName.rawQuery("SELECT album_name, artist_name, song_name FROM CDJ_Song", null);
            for (boolean flag = cursor.moveToFirst(); flag; flag = cursor.moveToNext()) {
                TrackData trackData = new TrackData();
                trackData.Title = cursor.getString(2);
                trackData.Artist = cursor.getString(1);
                trackData.Album = cursor.getString(0);
                listCdjSongInfo.add(trackData);
            }
        } catch (Exception e) {
            // A query failure is only logged, leaving listCdjSongInfo empty, which sends the
            // method into the branch that uses every library track.
            Log.d(TAG, e.toString());
        } finally {
            closeCursor(cursor);
        }

        // When CDJ_Song has rows, only library tracks missing from it are candidates; otherwise
        // every library track is a candidate.
        if ((listAlbum != null && listAlbum.size() > 0) && listCdjSongInfo.size() > 0) {
            ArrayList<TrackData> listNotInCdj = new ArrayList<>();

            // Each library track is compared against every CDJ_Song row, so the cost grows with
            // library size times table size.
            for (TrackData trackAlbum : listAlbum) {
                boolean isNotIn = true;
                for (TrackData trackCdj : listCdjSongInfo) {
                    // A track counts as already stored only when album, artist and title all match
                    // exactly; a difference in any one keeps it as a candidate.
                    if (trackAlbum.Album.equals(trackCdj.Album) && trackAlbum.Artist.equals(trackCdj.Artist)
                            && trackAlbum.Title.equals(trackCdj.Title)) {
                        isNotIn = false;
                        break;
                    }
                }
                if (isNotIn) {
                    listNotInCdj.add(trackAlbum);
                }
            }

            // Keeps the first candidate of each album/artist pair, e.g. candidates (A,X,t1),
            // (A,X,t2), (B,Y,t3) yield (A,X,t1) and (B,Y,t3).
            for (int i = 0; i < listNotInCdj.size(); i++) {
                // The very first candidate is added without the empty album/artist check; later
                // ones are added only if both fields are non-empty and the pair is new.
                if (listNotSetKanaSong.size() != 0) {
                    boolean isNotIn = true;
                    for (TrackData trackAlbum : listNotSetKanaSong) {
                        if (listNotInCdj.get(i).Album.equals(trackAlbum.Album) &&
                                listNotInCdj.get(i).Artist.equals(trackAlbum.Artist)) {
                            isNotIn = false;
                            break;
                        }
                    }
                    if (isNotIn && !TextUtils.isEmpty(listNotInCdj.get(i).Album) && !TextUtils.isEmpty(listNotInCdj.get(i).Artist)) {
                        listNotSetKanaSong.add(listNotInCdj.get(i));
                    }
                } else {
                    listNotSetKanaSong.add(listNotInCdj.get(i));
                }
            }
        } else {
            // Same first-per-album/artist reduction as above, applied to the whole library list
            // because there is nothing in CDJ_Song to exclude.
            for (int i = 0; i < listAlbum.size(); i++) {
                if (listNotSetKanaSong.size() != 0) {
                    boolean isNotIn = true;
                    for (TrackData trackAlbum : listNotSetKanaSong) {
                        if (listAlbum.get(i).Album.equals(trackAlbum.Album)  &&
                                listAlbum.get(i).Artist.equals(trackAlbum.Artist)) {
                            isNotIn = false;
                            break;
                        }
                    }
                    if (isNotIn && !TextUtils.isEmpty(listAlbum.get(i).Album) && !TextUtils.isEmpty(listAlbum.get(i).Artist)) {
                        listNotSetKanaSong.add(listAlbum.get(i));
                    }
                } else {
                    listNotSetKanaSong.add(listAlbum.get(i));
                }
            }
        }

        // Closes only a database this method opened; a database passed in stays open for the
        // caller.
        if (isNeedCloseDB) {
            dbName.close();
        }
        return listNotSetKanaSong;
    }

    /**
     * Resolves the song title from NasContentsDB by album, album artist and track number, then
     * writes the CDJ kana and release date under a key built from album, artist and that title;
     * nothing is written when no title is found.
     */
    public void inputSongKanaByAlbumArtist(SQLiteDatabase inputDb, String album, String artist,
                                           String albumArtist, String cdjKana, int trackNum,
                                           String cdjReleaseDate, int songId) {
        boolean isNeedCloseDB = false;
        if (inputDb == null) {
            inputDb = mPlaylistDB.getWritableDatabase();
            isNeedCloseDB = true;
        }

        NasContentsDB nasContentsDB = new NasContentsDB(mContext);
        String songName = nasContentsDB.getSongNameByAlbumInfor(album, albumArtist, trackNum);
        if (!TextUtils.isEmpty(songName)) {
            // User kana and user release date are passed empty with isOverwrite false, so on the
            // update path existing user values survive and only the CDJ fields change.
            inputSongKanaTable(inputDb, artist, songName, cdjKana, "", cdjReleaseDate, "", album, false);
        }

        if (isNeedCloseDB) {
            inputDb.close();
        }
    }

    /**
     * Writes one song row keyed by album+artist+song; on insert failure it merges into the
     * existing row, where each CDJ field and the user release date change only when non-empty and
     * the user kana follows isOverwrite.
     */
    public void inputSongKanaTable(SQLiteDatabase inputDb, String artistName, String songName, String cdjKana, String userKana,
                                   String cdjReleaseDate, String userReleaseDate, String albumName, boolean isOverwrite) {
        boolean isNeedCloseDB = false;
        if (inputDb == null) {
            inputDb = mPlaylistDB.getWritableDatabase();
            isNeedCloseDB = true;
        }
        Log.e(TAG, "Song_INSERT : " + artistName + ":" + songName + ":" +cdjKana);
        SQLiteStatement stmt = inputDb.compileStatement(SONG_KANA_INFOR);
        // Empty artist becomes "<unknown>", the substitute used by the song lookups, so they
        // rebuild the same key.
        if(TextUtils.isEmpty(artistName)) {
            artistName = "<unknown>";
        }
        // Null album and song become empty strings; otherwise StringBuilder would append the text
        // "null" into the key.
        if (albumName == null) {
            albumName = "";
        }
        if (songName == null) {
            songName = "";
        }

        // Key example: album "A", artist "" (becomes "<unknown>"), song "S" gives id
        // "A<unknown>S".
        StringBuilder sb = new StringBuilder();
        sb.append(albumName);
        sb.append(artistName);
        sb.append(songName);
        try {
            stmt.bindString(SONG_KANA_ID, sb.toString());
            stmt.bindString(SONG_KANA_ARTIST_NAME, artistName);
            stmt.bindString(SONG_KANA_SONG_NAME, songName);
            // An empty CDJ kana is stored as KANA_NOT_SET ("-1"); every other empty field is
            // stored as an empty string.
            if ( TextUtils.isEmpty(cdjKana)) {
                stmt.bindString(SONG_KANA_CDJOURNAL_SONG_KANA, KANA_NOT_SET);
            } else {
                stmt.bindString(SONG_KANA_CDJOURNAL_SONG_KANA, cdjKana);
            }
            if (TextUtils.isEmpty(userKana)) {
                stmt.bindString(SONG_KANA_USER_SONG_KANA, "");
            } else {
                stmt.bindString(SONG_KANA_USER_SONG_KANA, userKana);
            }
            if (TextUtils.isEmpty(cdjReleaseDate)) {
                stmt.bindString(SONG_KANA_CDJOURNAL_RELEASE_DATE, "");
            } else {
                stmt.bindString(SONG_KANA_CDJOURNAL_RELEASE_DATE, cdjReleaseDate);
            }
            if (TextUtils.isEmpty(userReleaseDate)) {
                stmt.bindString(SONG_KANA_USER_RELEASE_DATE, "");
            } else {
                stmt.bindString(SONG_KANA_USER_RELEASE_DATE, userReleaseDate);
            }
            stmt.bindString(SONG_KANA_ALBUM_NAME, albumName);
            // Throws when the id already exists, which sends control to the update below keyed by
            // the same id.
            stmt.executeInsert();
        } catch (Exception e) {
            Log.e(TAG, "Song_INSERT : " + e);
            try {
                ContentValues contentValues = new ContentValues();
                if (!TextUtils.isEmpty(cdjKana)) {
                    contentValues.put("cdjournal_song_kana", cdjKana);
                }
                if (!TextUtils.isEmpty(cdjReleaseDate)) {
                    contentValues.put("cdjournal_release_date", cdjReleaseDate);
                }
                // With isOverwrite the user kana is written even when empty or null, clearing it;
                // otherwise an empty value keeps the stored one.
                if (isOverwrite) {
                    contentValues.put("user_song_kana", userKana);
                } else {
                    if (!TextUtils.isEmpty(userKana)) {
                        contentValues.put("user_song_kana", userKana);
                    }
                }
                if (!TextUtils.isEmpty(userReleaseDate)) {
                    contentValues.put("user_release_date", userReleaseDate);
                }
                // The same concatenated id used for the insert selects the row to merge into.
                inputDb.update(CDJ_SONG_TABLE, contentValues, "id = ?", new String[]{sb.toString()});
            } catch (Exception e1) {
                Log.d(TAG, "update song kana " + e1.toString());
            }
        }

        // The statement is closed on both paths; the database is closed only when this method
        // opened it.
        stmt.close();
        if (isNeedCloseDB) {
            inputDb.close();
        }
    }

    /**
     * Writes one release row keyed by album+artist; on insert failure it merges into the existing
     * row, where the CDJ fields and kcd change only when non-empty and the two user fields follow
     * isUpdate.
     */
    public void inputReleaseDateData(SQLiteDatabase inputDb, String albumName, String artist, String kana, String releaseDate, String userInputKana,
                                     String userInputRelease, String kcd, boolean isUpdate) {
        boolean isNeedCloseDB = false;
        if (inputDb == null) {
            inputDb = mPlaylistDB.getWritableDatabase();
            isNeedCloseDB = true;
        }
        // Compiled before the try, so a failure here escapes the method instead of reaching the
        // update fallback.
        SQLiteStatement stmt = inputDb.compileStatement(ALBUM_RELEASE_DATE_INSERT);

        if(TextUtils.isEmpty(artist)) {
            artist = "<unknown>";
        }
        if (albumName == null) {
            albumName = "";
        }
        // Key example: album "A", artist "" (becomes "<unknown>") gives id "A<unknown>", matching
        // what getKcdFromAlbumAndArtist and getReleaseDateFromAlbumNameAndArtist look up.
        StringBuilder id = new StringBuilder();
        id.append(albumName);
        id.append(artist);

        try {
            stmt.bindString(RELEASE_DATE_ID, id.toString());
            stmt.bindString(RELEASE_DATE_ALBUM_NAME, albumName);
            stmt.bindString(RELEASE_DATE_ARTIST_NAME, artist);
            // An empty release date is stored as RELEASE_DATE_NOT_SET ("-1"); the other empty
            // fields are stored as empty strings.
            if ( TextUtils.isEmpty(releaseDate)) {
                stmt.bindString(RELEASE_DATE, RELEASE_DATE_NOT_SET);
            } else {
                stmt.bindString(RELEASE_DATE, releaseDate);
            }
            if (TextUtils.isEmpty(kana)) {
                stmt.bindString(RELEASE_DATE_KANA, "");
            } else {
                stmt.bindString(RELEASE_DATE_KANA, kana);
            }
            if (TextUtils.isEmpty(userInputRelease)) {
                stmt.bindString(RELEASE_DATE_USER_INPUT_RELEASE, "");
            } else {
                stmt.bindString(RELEASE_DATE_USER_INPUT_RELEASE, userInputRelease);
            }
            if (TextUtils.isEmpty(userInputKana)) {
                stmt.bindString(RELEASE_DATE_USER_INPUT_KANA, "");
            } else {
                stmt.bindString(RELEASE_DATE_USER_INPUT_KANA, userInputKana);
            }
            if (TextUtils.isEmpty(kcd)) {
                stmt.bindString(RELEASE_DATE_KCD, "");
            } else {
                stmt.bindString(RELEASE_DATE_KCD, kcd);
            }
            // Throws when the id already exists, which sends control to the update below.
            stmt.executeInsert();
        } catch (Exception e) {
            Log.e(TAG, "ALBUM_RELEASE_DATE_INSERT : " + e);
            try {
                ContentValues contentValues = new ContentValues();
                // With isUpdate both user fields are written as given, so an empty or null value
                // clears them; without it each user field changes only when non-empty.
                if (isUpdate) {
                    contentValues.put("user_input_release", userInputRelease);
                    contentValues.put("user_input_kana", userInputKana);
                } else {
                    if (!TextUtils.isEmpty(userInputRelease)) {
                        contentValues.put("user_input_release", userInputRelease);
                    }
                    if (!TextUtils.isEmpty(userInputKana)) {
                        contentValues.put("user_input_kana", userInputKana);
                    }
                }
                if (!TextUtils.isEmpty(kcd)) {
                    contentValues.put("kcd", kcd);
                }
                if (!TextUtils.isEmpty(releaseDate)) {
                    contentValues.put("release_date", releaseDate);
                }
                if (!TextUtils.isEmpty(kana)) {
                    contentValues.put("kana", kana);
                }
                // Merges into the row with the same album+artist id built above.
                inputDb.update(CDJ_RELEASEDATE_TABLE, contentValues, "id = ?", new String[]{id.toString()});
            } catch (Exception e1) {
                Log.e(TAG, "ALBUM_RELEASE_DATE_UPDATE : " + e1);
            }
        }
        // The statement is closed on both paths; the database is closed only when this method
        // opened it.
        stmt.close();
        if (isNeedCloseDB) {
            inputDb.close();
        }
    }

    /**
     * Looks up the kcd column of the release row keyed by album+artist; returns null when no row
     * matches or the query fails, and neither opens nor closes myDb, which stays owned by the
     * caller.
     */
    public String getKcdFromAlbumAndArtist(SQLiteDatabase myDb, String albumName, String artist) {
        Cursor cursor = null;
        String kcd = null;
        try {
            if (TextUtils.isEmpty(artist)) {
                artist = "<unknown>";
            }
            cursor = myDb.rawQuery("SELECT * FROM CDJ_Releasedate WHERE id = ?",
                    new String[]{albumName + artist});
            if (cursor.moveToFirst()) {
                // With SELECT * the column index is the bind position minus one, so
                // RELEASE_DATE_KCD 8 reads column 7.
                kcd = cursor.getString(RELEASE_DATE_KCD -1);
            }
        } catch (Exception exception) {
            Log.d("get", exception.toString());
        } finally {
            closeCursor(cursor);
        }
        return kcd;
    }

    /**
     * Builds a TrackData from the release row keyed by id+artist, where id is the album name, plus
     * the artist row for the same artist; fields stay unset for any row not found.
     */
    public TrackData getReleaseDateFromAlbumNameAndArtist(String id,String artist) {
        Cursor cursor = null;
        TrackData tData = new TrackData();
        SQLiteDatabase myDb = mPlaylistDB.getWritableDatabase();
        try {
            if (TextUtils.isEmpty(artist)) {
                artist = "<unknown>";
            }
            cursor = myDb.rawQuery("SELECT * FROM CDJ_Releasedate WHERE id = ?",
                    new String[]{id+artist});
            if (cursor.moveToFirst()) {
                // The user release date wins unless it is empty or one of the "-1"/"-2" markers,
                // in which case the CDJ release date is used; e.g. user "" and CDJ "2001" give
                // ReleaseDate "2001".
                String userRelease = cursor.getString(RELEASE_DATE_USER_INPUT_RELEASE - 1);
                if (TextUtils.isEmpty(userRelease) || userRelease.equals(KANA_NONE) || userRelease.equals(KANA_NOT_SET)) {
                    userRelease = cursor.getString(RELEASE_DATE - 1);
                }
                tData.ReleaseDate = userRelease;
                tData.UserAlbumReleaseDate = cursor.getString(RELEASE_DATE_USER_INPUT_RELEASE - 1);//.user_input_release
                tData.CDJorunalAlbumReleaseDate = cursor.getString(RELEASE_DATE - 1);//.release_date
                tData.userInputKana = cursor.getString(RELEASE_DATE_USER_INPUT_KANA - 1);//.user_input_kana
                tData.Kana = cursor.getString(RELEASE_DATE_KANA - 1);//.kana
            }
            // The first cursor is closed before the variable is reused for the artist query; the
            // finally block closes only the last cursor.
            closeCursor(cursor);
            // Uses the substituted artist, so an empty artist reads the "<unknown>" row written by
            // inputArtistKanaTable.
            cursor = myDb.rawQuery("SELECT * FROM CDJ_Artist WHERE artist_name = ?", new String[]{artist});
            if (cursor.moveToFirst()) {
                tData.UserArtistKana = cursor.getString(ARTIST_KANA_USER_ARTIST_KANA - 1);//.user_artist_kana
                tData.CDJorunalArtistKana = cursor.getString(ARTIST_KANA_CDJOURNAL_ARTIST_KANA - 1);//.cdjournal_artist_kana
            }
            closeCursor(cursor);
        } catch (Exception exception) {
            Log.d(TAG, exception.toString());
        } finally {
            // Always closes the database it opened, even after an exception.
            myDb.close();
        }
        return tData;
    }

    /**
     * Fills kana and release fields into each TrackData in place and returns the same list; every
     * lookup uses the one artistName given, not each track's own artist.
     */
    public ArrayList<TrackData> getListSongKanaByTrackdata(ArrayList<TrackData> listAlbum, String artistName) {
        if (listAlbum != null && listAlbum.size() > 0) {
            SQLiteDatabase db = getCurrentDatabase();
            Cursor cursor = null;
            for (TrackData track : listAlbum) {
                try {
                    if (TextUtils.isEmpty(artistName)) {
                        artistName = "<unknown>";
                    }
                    // Rebuilds the album+artist+song id used by inputSongKanaTable; tracks with no
                    // matching row keep their current fields.
                    cursor = db.rawQuery("SELECT * FROM CDJ_Song WHERE id = ?", new String[]{track.Album + artistName + track.Title});
                    if (cursor.moveToFirst()) {
                        track.UserTitleKana = cursor.getString(SONG_KANA_USER_SONG_KANA - 1);
                        track.CDJorunalTitleKana = cursor.getString(SONG_KANA_CDJOURNAL_SONG_KANA - 1);
                        track.CDJorunalSongRelease = cursor.getString(SONG_KANA_CDJOURNAL_RELEASE_DATE - 1);
                        track.UserSongRelease = cursor.getString(SONG_KANA_USER_RELEASE_DATE - 1);
                    }
                } catch (Exception e) {
                    // a failed lookup leaves the track unchanged
                }
                // Closed every iteration so at most one cursor is open while the loop runs.
                closeCursor(cursor);
            }
            // The handle from getCurrentDatabase is closed after the loop; on null or empty input
            // nothing is opened and the list is returned as given.
            db.close();
        }
        return listAlbum;
    }

    /**
     * Same in-place fill as getListSongKanaByTrackdata for TrackItem, with the album name and
     * artist supplied once for every track.
     */
    public List<TrackItem> getListSongKanaByTrackItem(List<TrackItem> listAlbum, String albumName, String artistName) {
        if (listAlbum != null && listAlbum.size() > 0) {
            SQLiteDatabase db = getCurrentDatabase();
            Cursor cursor = null;
            for (TrackItem track : listAlbum) {
                try {
                    if (TextUtils.isEmpty(artistName)) {
                        artistName = "<unknown>";
                    }
                    // Key is the given album + artist + the track's mTitle, matching the id format
                    // written by inputSongKanaTable.
                    cursor = db.rawQuery("SELECT * FROM CDJ_Song WHERE id = ?", new String[]{albumName + artistName + track.mTitle});
                    if (cursor.moveToFirst()) {
                        track.UserTitleKana = cursor.getString(SONG_KANA_USER_SONG_KANA - 1);
                        track.CDJorunalTitleKana = cursor.getString(SONG_KANA_CDJOURNAL_SONG_KANA - 1);
                        track.CDJorunalSongReleaseDate = cursor.getString(SONG_KANA_CDJOURNAL_RELEASE_DATE - 1);
                        track.UserSongReleaseDate = cursor.getString(SONG_KANA_USER_RELEASE_DATE - 1);
                    }
                } catch (Exception e) {
                    // a failed lookup leaves the track unchanged
                }
                closeCursor(cursor);
            }
            db.close();
        }
        return listAlbum;
    }

    /**
     * Same in-place fill for local music entries, but here each track supplies its own artist and
     * its album name comes from track.mAlbum.mAlbum.
     */
    public ArrayList<LocalMusicSource.MusicListData> getListSongKanaByLocalMusic(ArrayList<LocalMusicSource.MusicListData> listAlbum) {
        if (listAlbum != null && listAlbum.size() > 0) {
            SQLiteDatabase db = getCurrentDatabase();
            Cursor cursor = null;
            for (LocalMusicSource.MusicListData track : listAlbum) {
                try {

                    String artistName = track.Artist;
                    if ( TextUtils.isEmpty(artistName)) {
                        artistName = "<unknown>";
                    }
                    cursor = db.rawQuery("SELECT * FROM CDJ_Song WHERE id = ?", new String[]{track.mAlbum.mAlbum + artistName + track.Title});
                    if (cursor.moveToFirst()) {
                        // The user song kana goes into TitleKana, while the CDJ kana goes into
                        // CDJorunalTitleKana.
                        track.TitleKana = cursor.getString(SONG_KANA_USER_SONG_KANA - 1);
                        track.CDJorunalTitleKana = cursor.getString(SONG_KANA_CDJOURNAL_SONG_KANA - 1);
                        track.CDJorunalSongRelease = cursor.getString(SONG_KANA_CDJOURNAL_RELEASE_DATE - 1);
                        track.UserSongRelease = cursor.getString(SONG_KANA_USER_RELEASE_DATE - 1);
                    }
                } catch (Exception e) {
                    // a failed lookup leaves the track unchanged
                }
                closeCursor(cursor);
            }
            db.close();
        }
        return listAlbum;
    }

    /**
     * Returns one TrackData per CDJ_Releasedate row; on a query failure it returns the rows read
     * so far, possibly none.
     */
    public ArrayList<TrackData> getAllAlbumKanaInfo(SQLiteDatabase inputDb) {
        ArrayList<TrackData> listAlbum = new ArrayList<>();
        boolean isNeedClose = false;
        if (inputDb == null) {
            inputDb = mPlaylistDB.getWritableDatabase();
            isNeedClose = true;
        }
        Cursor cursor = null;
        try {
            cursor = inputDb.rawQuery("SELECT * FROM " + CDJ_RELEASEDATE_TABLE, null);
            for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
                TrackData item = new TrackData();
                item.Album = cursor.getString(RELEASE_DATE_ALBUM_NAME - 1);
                item.Artist = cursor.getString(RELEASE_DATE_ARTIST_NAME - 1);
                // ReleaseDate takes the user release date when non-empty, else the CDJ date;
                // unlike getReleaseDateFromAlbumNameAndArtist, "-1"/"-2" markers in the user
                // column are not skipped here.
                String releaseDate = cursor.getString(RELEASE_DATE_USER_INPUT_RELEASE - 1);
                if (TextUtils.isEmpty(releaseDate)) {
                    releaseDate = cursor.getString(RELEASE_DATE - 1);
                }
                item.ReleaseDate = releaseDate;
                item.CDJorunalAlbumReleaseDate = cursor.getString(RELEASE_DATE - 1);
                item.UserAlbumReleaseDate = cursor.getString(RELEASE_DATE_USER_INPUT_RELEASE - 1);
                item.Kana = cursor.getString(RELEASE_DATE_KANA - 1);
                item.userInputKana = cursor.getString(RELEASE_DATE_USER_INPUT_KANA - 1);
                listAlbum.add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "getAllAlbumInfo:" + e);
        } finally {
            // The cursor, and the database when opened here, are closed in finally so a failure
            // partway still releases both.
            closeCursor(cursor);
            if (isNeedClose) {
                inputDb.close();
            }
        }
        return listAlbum;
    }

    /**
     * Returns one TrackData per CDJ_Artist row with the artist name and both kana values; returns
     * an empty list when the table is empty or the query fails.
     */
    public ArrayList<TrackData> getAllArtistKanaInfo(SQLiteDatabase inputDb) {
        ArrayList<TrackData> listArtist = new ArrayList<>();
        boolean isNeedClose = false;
        if (inputDb == null) {
            inputDb = mPlaylistDB.getWritableDatabase();
            isNeedClose = true;
        }
        Cursor cursor = null;
        try {
            cursor = inputDb.rawQuery("SELECT * FROM " + CDJ_ARTIST_TABLE, null);
            for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
                TrackData track = new TrackData();
                track.Artist = cursor.getString(ARTIST_KANA_ARTIST_NAME - 1);
                track.CDJorunalArtistKana = cursor.getString(ARTIST_KANA_CDJOURNAL_ARTIST_KANA - 1);
                track.UserArtistKana = cursor.getString(ARTIST_KANA_USER_ARTIST_KANA - 1);
                listArtist.add(track);
            }
        } catch (Exception e) {
            Log.e(TAG, "getAllArtistInfo:" + e);
        } finally {
            closeCursor(cursor);
            if (isNeedClose) {
                inputDb.close();
            }
        }
        return listArtist;
    }

    /**
     * Returns one TrackData per CDJ_Song row with album, artist, title, both kana and both release
     * dates; the id column is not read.
     */
    public ArrayList<TrackData> getAllSongKanaInfo(SQLiteDatabase inputDb) {
        ArrayList<TrackData> listSong = new ArrayList<>();
        boolean isNeedClose = false;
        if (inputDb == null) {
            inputDb = mPlaylistDB.getWritableDatabase();
            isNeedClose = true;
        }
        Cursor cursor = null;
        try {
            cursor = inputDb.rawQuery("SELECT * FROM " + CDJ_SONG_TABLE, null);
            for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
                TrackData track = new TrackData();
                track.Album = cursor.getString(SONG_KANA_ALBUM_NAME - 1);
                track.Artist = cursor.getString(SONG_KANA_ARTIST_NAME - 1);
                track.Title = cursor.getString(SONG_KANA_SONG_NAME - 1);
                track.CDJorunalTitleKana = cursor.getString(SONG_KANA_CDJOURNAL_SONG_KANA - 1);
                track.UserTitleKana = cursor.getString(SONG_KANA_USER_SONG_KANA - 1);
                track.CDJorunalSongRelease = cursor.getString(SONG_KANA_CDJOURNAL_RELEASE_DATE - 1);
                track.UserSongRelease = cursor.getString(SONG_KANA_USER_RELEASE_DATE - 1);
                listSong.add(track);
            }
        } catch (Exception e) {
            Log.e(TAG, "getAllSongInfo:" + e);
        } finally {
            closeCursor(cursor);
            if (isNeedClose) {
                inputDb.close();
            }
        }
        return listSong;
    }

    /**
     * Reads both kana values for one artist; the name is used exactly as given, with no
     * "<unknown>" substitution, and an empty TrackData comes back when no row matches.
     */
    public TrackData getArtistKanaByArtist(String inputArtist) {
        SQLiteDatabase myDb = mPlaylistDB.getWritableDatabase();
        TrackData track = new TrackData();
        Cursor cursor = null;
        try {
            cursor = myDb.rawQuery("SELECT * FROM CDJ_Artist where artist_name = ?", new String[]{inputArtist});
            if (cursor.moveToFirst()) {
                track.CDJorunalArtistKana = cursor.getString(ARTIST_KANA_CDJOURNAL_ARTIST_KANA - 1);
                track.UserArtistKana = cursor.getString(ARTIST_KANA_USER_ARTIST_KANA - 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "getAllArtistInfo:" + e);
        } finally {
            closeCursor(cursor);
            // The database opened here is always closed, so callers cannot pass in or reuse a
            // handle for this lookup.
            myDb.close();
        }
        return track;
    }

    /**
     * Null-tolerant close that swallows any exception, so cleanup in finally blocks and loops
     * never throws.
     */
    private void closeCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Deletes one release row; the id must be the album+artist concatenation, including the
     * "<unknown>" substitute if the row was stored with it.
     */
    public void deleteReleaseDateById(SQLiteDatabase inputDb, String id) {
        boolean isNeedClose = false;
        if (inputDb == null) {
            inputDb = mPlaylistDB.getWritableDatabase();
            isNeedClose = true;
        }
        try {
            // Returns the number of rows removed; zero, as for an unknown id, is only logged, and
            // the caller gets no result either way.
            int result = inputDb.delete(CDJ_RELEASEDATE_TABLE, "id = ?", new String[]{id});
            if (result > 0) {
                Log.d(TAG, "delete release date success");
            } else {
                Log.d(TAG, "delete release date fail");
            }

        } catch (Exception e) {
            Log.d(TAG, "delete release date fail" + e.toString());
        }

        if (isNeedClose) {
            inputDb.close();
        }
    }

    /**
     * Deletes the artist row whose name matches exactly; a missing row or a failure is only
     * logged.
     */
    public void deleteArtistByArtistName(SQLiteDatabase inputDb, String artist) {
        boolean isNeedClose = false;
        if (inputDb == null) {
            inputDb = mPlaylistDB.getWritableDatabase();
            isNeedClose = true;
        }
        try {
            int result = inputDb.delete(CDJ_ARTIST_TABLE, "artist_name = ?", new String[]{artist});
            if (result > 0) {
                Log.d(TAG, "delete artist success");
            } else {
                Log.d(TAG, "delete artist fail");
            }
        } catch (Exception e) {
            Log.d(TAG, "delete artist fail" + e.toString());
        }

        if (isNeedClose) {
            inputDb.close();
        }
    }

    /**
     * Deletes one song row; the id must be the album+artist+song concatenation built by
     * inputSongKanaTable.
     */
    public void deleteSongById(SQLiteDatabase inputDb, String id) {
        boolean isNeedClose = false;
        if (inputDb == null) {
            inputDb = mPlaylistDB.getWritableDatabase();
            isNeedClose = true;
        }
        try {
            int result = inputDb.delete(CDJ_SONG_TABLE, "id = ?", new String[]{id});
            if (result > 0) {
                Log.d(TAG, "delete song success");
            } else {
                Log.d(TAG, "delete song fail");
            }
        } catch (Exception e) {
            Log.d(TAG, "delete song fail" + e.toString());
        }
        if (isNeedClose) {
            inputDb.close();
        }
    }

    /**
     * Opens the database file at DB_VERSION2 and defines the three tables; their column order must
     * match the bind positions and cursor indices declared in the outer class.
     */
    private class PlayListDBAccess extends SQLiteOpenHelper {
        /**
         * id is the primary key, which is what makes a second insert of the same album+artist fail
         * and fall back to an update.
         */
        private final String SQL_CREATE_RELEASE_TABLE = "CREATE TABLE IF NOT EXISTS " + CDJ_RELEASEDATE_TABLE + "( " +
                "id TEXT PRIMARY KEY, " +
                "album_name TEXT, " +
                "artist_name TEXT,  " +
                "release_date TEXT,  kana TEXT, " +
                "user_input_release TEXT, " +
                "user_input_kana TEXT, " +
                "kcd TEXT" +
                ");";
        /**
         * artist_name as primary key makes each artist appear at most once, so a repeat insert
         * fails into the update path.
         */
        private final String SQL_CREATE_ARTIST_KANA_TABLE = "CREATE TABLE IF NOT EXISTS " + CDJ_ARTIST_TABLE + "( " +
                "artist_name TEXT PRIMARY KEY, " +
                "cdjournal_artist_kana TEXT, " +
                "user_artist_kana TEXT" +
                ");";
        /**
         * id, the album+artist+song concatenation, is the primary key; album_name is stored last,
         * matching SONG_KANA_ALBUM_NAME 8.
         */
        private final String SQL_CREATE_SONG_KANA_TABLE = "CREATE TABLE IF NOT EXISTS " + CDJ_SONG_TABLE + "( " +
                "id TEXT PRIMARY KEY, " +
                "artist_name TEXT, " +
                "song_name TEXT, " +
                "cdjournal_song_kana TEXT, " +
                "user_song_kana TEXT, " +
                "cdjournal_release_date TEXT, " +
                "user_release_date TEXT, " +
                "album_name TEXT" +
                ");";

        public PlayListDBAccess(Context context) {
            // No cursor factory is given, so the default cursors are used.
            super(context, PLAYLIST_DB_NAME, null, DB_VERSION2);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(SQL_CREATE_RELEASE_TABLE);
            sqLiteDatabase.execSQL(SQL_CREATE_ARTIST_KANA_TABLE);
            sqLiteDatabase.execSQL(SQL_CREATE_SONG_KANA_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading from any version below 2 drops and recreates all three tables, so every
            // stored row is lost; SQLite table names are case-insensitive, so the lower-cased
            // names still match the mixed-case tables.
            if (oldVersion < DB_VERSION2) {
                db.execSQL("DROP TABLE IF EXISTS " + CDJ_RELEASEDATE_TABLE.toLowerCase(Locale.US));
                db.execSQL(SQL_CREATE_RELEASE_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + CDJ_ARTIST_TABLE.toLowerCase(Locale.US));
                db.execSQL(SQL_CREATE_ARTIST_KANA_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + CDJ_SONG_TABLE.toLowerCase(Locale.US));
                db.execSQL(SQL_CREATE_SONG_KANA_TABLE);
            }
        }
    }
}
