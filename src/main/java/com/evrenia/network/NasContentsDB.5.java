package com.evrenia.network;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.evrenia.backuprestore.backup.metadata.BackupTrackInfo;
import com.evrenia.cdcreater.data.TrackData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * データベースから各情報を検索するクラスです<br>
 * データベースのオープン・クローズはこのクラス内で行います<br>
 */
public class NasContentsDB {

    /**
     * In this class it is used only to create CDJournalDB for the kana lookups.
     */
    private Context mContext;

    /**
     * This is the source of the db opened when a caller passes null.
     */
    private PlayListDBAccess mPlaylistDB; // データベースのヘルパークラス

    /**
     * アルバムアーティストの一覧をアルバムIDをキーにしたマップで取得して返します。
     * @param db DB接続情報
     * @return アルバムアーティスト情報
     */
    public Map<Long, TrackData> getAlbumArtistMap(SQLiteDatabase db) {
        Cursor cr = null;
        boolean isClose;
        TrackData td;
        Map<Long, TrackData> albumArtistMap;

        albumArtistMap = new HashMap<Long, TrackData>();

        // With no db given, a writable one is opened here and closed before returning. A db passed
        // in is left open for the caller.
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
                // An empty id becomes -1, which keeps the row out of the map below. A value that
                // Long.parseLong rejects throws, and the catch below ends the scan with the rows
                // read so far.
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
                // Rows lacking either id are only logged, so -1 is never a key. A later row with
                // the same AlbumId replaces the earlier one.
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

        // In a second pass, an edited album artist replaces Artist when both the album name and
        // the album artist id match, and the first match wins. getAlbumArtistId runs once per name
        // match on the same db, so this must come before the close below.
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
                    // SELECT * is read by position. Album column 2 is the artist id, 0 the
                    // internal id, 1 the album id, 3 the name, 4 the compilation flag and 11 the
                    // duration, so reordering the album table columns changes what is read.
                    cArtist = db.rawQuery(cmd, new String[]{"" + cr.getString(2)});
                    try {
                        String artist = null;
                        // With no artist row, artist stays null and the album is still returned.
                        if (!cArtist.moveToFirst()) {
                            // データが見つからない場合
                        } else {
                            artist = cArtist.getString(2);
                        }
                        String albumId = cr.getString(0);
                        int db_duration;
                        try {
                            // A missing or non-numeric duration becomes 0.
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
                        // The track cursor is used only for its row count.
                        trackData.AlbumTrackCount = cTrack.getCount();
                        trackData.AlbumDuration = db_duration;

                        String compilation = cr.getString(4);
                        // Only "0" means not a compilation; any other value counts as one.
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
            TrackData attd = getAlbumArtistEdit(db, trackData.Album, trackData.DBAlbumId);
            String albumArtist = null;
            if ( (attd != null) && (!TextUtils.isEmpty(attd.AlbumArtist)) ) {
                albumArtist = attd.AlbumArtist;
            } else {
                albumArtist = trackData.Artist;
            }
            trackData.AlbumArtist = albumArtist;
        }

        // Closed only after the album artist lookup, which uses the same db.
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
                // The columns are read by position below, from 0 (track_title) to 19
                // (nas_file_path), so a column added to the SELECT must keep this order. The inner
                // join leaves out tracks whose artist or album row is missing.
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
                    // If the read fails, TrackNo and Duration keep their TrackData defaults.
                    try {
                        td.TrackNo = cr.getInt(11);
                    } catch (Exception e) {
                    }
                    try {
                        td.Duration = cr.getInt(12);
                    } catch (Exception e) {
                    }

                    // Cleared first so that only the bits of this row's destination are set.
                    td.sources.clear(); // とりあえずsourcesをクリアしておきます。

                    // destination is a bit set: 1 local, 2 NAS, 4 media, mapped to sources bits 0,
                    // 1 and 2. For example 5 sets bits 0 and 2, and fills the local and media
                    // paths while the NAS paths stay unset.
                    int src = cr.getInt(13);

                    // ビット0:ローカル、ビット1:NAS、ビット2:メディア
                    int src_local = src & 1;
                    if (src_local != 0) {
                        td.sources.set(0);
                    }

                    int src_nas = src & 2;
                    if (src_nas != 0) {
                        td.sources.set(1);
                    }

                    int src_media = src & 4;
                    if (src_media != 0) {
                        td.sources.set(2);
                    }

                    // Paths are read only for the sources flagged in destination.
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
            // Each track takes as its AlbumArtist the Artist of the first entry with the same
            // DBAlbumId. With no match, AlbumArtist is left unchanged.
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
        if ( (trackDataList.size() > 0) && (songInfo != null) && (songInfo.size() > 0) ) {
            String artistName;
            // Kana is matched on the album artist, or on the track artist when none was found,
            // plus album and title. The first match wins.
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

        // Closed last because the album artist lookup above needs db open.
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
                // track_no+0 in the ORDER BY makes SQLite compare track numbers as numbers, so
                // "10" sorts after "9" rather than before "2". Rows without file_path are left
                // out.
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
                    // Only rows with the local bit (1) of destination are kept: 6 (NAS and media)
                    // is skipped, 7 is kept.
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
            // This is the same album artist lookup as in getTrackList, and it needs db still open.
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
            // Album kana and release date are matched on album artist and album name. A release
            // date of "-1" or "-2" is stored as an empty string, and an empty or null date is kept
            // as it is.
            for (BackupTrackInfo listVO : trackInfos) {
                for (TrackData trackData : albumKana) {
                    if ((listVO.AlbumArtist.equals(trackData.Artist)) &&
                            (listVO.Album.equals(trackData.Album))) {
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
            // Artist kana is matched on album artist alone, and "-1" and "-2" again become empty.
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
        if ((trackInfos.size() > 0) && (songInfo != null) && (songInfo.size() > 0)) {
            // Songs are matched on album artist, album and title. The song release dates are
            // copied without that replacement.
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

}
