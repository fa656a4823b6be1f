package com.evrenia.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdcreater.data.TrackDataSorter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wellavio.cdreco.R;

public class NasContentsDB
{
    private Context mContext = null;

    private PlayListDBAccess mPlaylistDB;

    /** DBテーブル種別<br>
     * type_nas:NAS
     * type_local:ローカル
     * type_media:MediaServer
     * type_local_media:ローカル + MediaServer
     * type_local_nas:ローカル + NAS
     * */
    public enum db_type
    {
        type_nas,
        type_local,
        type_media,
        type_local_media,
        type_local_nas
    };

    // PlaylistDB
    private static String PLAYLIST_DB_NAME = "NasAndLocalContents.db";
    /**
     * Version 2 is the point below which the track table is rebuilt. Version 13 is the current
     * version passed to the helper.
     */
    private static int DB_VERSION_2 = 2;
    private static int DB_VERSION_13 = 13;


    /* ******************************************************************************************************************** */
    /* DB I/F                                                                                                               */
    /* ******************************************************************************************************************** */
    
    
     private class AlbumData
     {
         String AlbumArtist;
         String AlbumName;
         List<TrackData> listTrack = new ArrayList<TrackData>();
     }

     /***************************************************************
      * 機　能　：　TrackList テーブルからアアーティスト一覧の取得
      * 引　数　：　lpDb:    PlaylistDB アクセス用インスタンス
      * 戻り値　：　ArrayList<TrackData> アーティスト一覧
      ***************************************************************/
     private ArrayList<TrackData> getArtistListFromTrackList_internal(SQLiteDatabase lpDb)
     {
         String SQL = "";
         ArrayList<TrackData> listTagData = new ArrayList<TrackData>();
         Cursor            singleCur   = null;

         HashMap<String, List<TrackData>> mapAlbumList = new HashMap<String, List<TrackData>>();
         HashMap<String, String>          mapAlbumArtistList = new HashMap<String, String>();

         // Any exception while reading ends the loop. Rows already added are kept, and the edit
         // and kana steps below still run on them.
         try
         {
             SQL  = "select ";
             SQL += "track.album_id, ";
             SQL += "album.album_name, ";
             SQL += "track.artist_id, ";
             SQL += "artist.artist_name, ";
             SQL += "track.track_id, ";
             // The cast gives the text column numeric affinity, so "2" sorts before "10" in the
             // order by.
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
             // The album-artist logic below relies on this order: rows of one album arrive
             // together, lowest track number first.
             SQL += "order by track.album_id, track_no asc ";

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
                     // The destination column is a bit mask, and each bit sets one source index:
                     // 0x01 sets index 0 (local), 0x02 sets index 1 (NAS), 0x04 sets index 2
                     // (media). For example, a destination of 5 sets indexes 0 and 2.
                     int loc1 = loc & 0x01;
                     if(loc1 != 0) lpTrackData.sources.set(0);

                     int loc2 = loc & 0x02;
                     if(loc2 != 0) lpTrackData.sources.set(1);

                     // media
                     int loc3 = loc & 0x04;
                     if(loc3 != 0) lpTrackData.sources.set(2);


                     // ArtworkUrl
                     String strCompil = singleCur.getString(cnt++);
                     lpTrackData.Compilation = strCompil.equals("1");
                     String strLocalArtUrl = singleCur.getString(cnt++);
                     String strRemoteArtUrl = singleCur.getString(cnt++);
                     lpTrackData.Artwork =getArtWork(strLocalArtUrl, strRemoteArtUrl);

                     // duration
                     lpTrackData.Duration = singleCur.getInt(cnt++);


                     // Path columns are read in pairs. When a source bit is clear, the pair is
                     // skipped so that cnt stays aligned with the select list. The matching path
                     // fields are then left unset.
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

                     // After all three path pairs are read or skipped, cnt points at ms_track_id,
                     // the last selected column.
                     lpTrackData.TrackId = singleCur.getString(cnt++);


                     // For a compilation, the first artist met for an album id becomes the album
                     // artist of every track in that album. Because rows come ordered by album id
                     // and track number, this is the artist of the lowest-numbered track.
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
             // The cursor is closed whether reading finished or threw.
             if( singleCur != null ) closeCursor( singleCur );
             singleCur = null;
         }


         // Compilation tracks get an id built from the album name plus "_title_artist" for each
         // track of the album, in query order. For album "A" with tracks (T1, X) and (T2, Y), the
         // id is "A_T1_X_T2_Y". When that id equals an edit's AlbumArtistId, the album artist is
         // taken from the edit. An empty edit list changes nothing.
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
                     // The id is built once per album id and reused for the album's other tracks
                     // and for later edits.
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
         // Artist kana is matched by exact track artist name, and the first match wins.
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
         // Album kana needs both the track artist and the album name to match exactly. The first
         // match wins.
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

     /**
      * The database is opened and closed here only when the caller passes null. A database passed
      * in stays open for its caller. A sort of 2 orders albums by release date, and any other
      * value orders them by kana.
      */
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

             // Each artist keeps one track per album id, the first one met. That is the
             // lowest-numbered track, and its artwork stands for the album.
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

         // A compilation track whose own artist differs from its album artist is also counted
         // under its own artist. This happens only if that artist already has a group.
         for (TrackData t : listTmp) {
             if (t.Compilation == false) continue;

             String artist = t.AlbumArtist.trim().replace("　", "");
             String realArtist = t.Artist.trim().replace("　", "");
             if (artist.equals(realArtist)) continue;
             if(mapListTrack.containsKey(realArtist)){
                 mapListTrack.get(realArtist).add(t);

                 // This map exists because mapListTrack and mapListAlbum always get the same keys.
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
             // The list is reused for every artist, so it is cleared first.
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
             // listTrack has at least one entry, because every artist key has at least one album.
             // After sorting, the first album supplies the id and artwork.
             artisttrackdata.DBAlbumId = listTrack.get(0).DBAlbumId;
             artisttrackdata.Artwork = listTrack.get(0).Artwork;
             artisttrackdata.ArtistAlbumCount = listTrack.size();

             // 文字一致のアーティストにおけるAlbum, Track, Artistの停車集計結果
             List<TrackData> artistTrackAll = mapListTrack.get(albumArtist);

             artisttrackdata.DBArtistId = artistTrackAll.get(0).DBArtistId;
             // The displayed name is the first track's album artist as stored, not the normalized
             // key.
             artisttrackdata.Artist = artistTrackAll.get(0).AlbumArtist;
             artisttrackdata.CDJorunalArtistKana = artistTrackAll.get(0).CDJorunalArtistKana;

             artisttrackdata.UserArtistKana = artistTrackAll.get(0).UserArtistKana;
             artisttrackdata.ArtistTrackCount = artistTrackAll.size();

             // The artist's sources are the union of its tracks' sources.
             for (TrackData track : artistTrackAll) {
                 if( track.sources.get(0) ) artisttrackdata.sources.set(0);

                 if( track.sources.get(1) ) artisttrackdata.sources.set(1);

                 if( track.sources.get(2) ) artisttrackdata.sources.set(2);
             }

             listArtist.add(artisttrackdata);
         }

         return listArtist;
     }


     /**
      * A track matches if either its album artist or its track artist equals the name, with or
      * without normalization. Matching tracks are grouped by album id and keep query order. An
      * unknown name gives an empty map.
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

    // コンテンツの件数保持用クラス
    public class MusicCount {
        public int total;
        public int cdreco;
        public int cdrecoForSD;
        public int android;
        public int nas;
        public long useSize;
        public long useSizeForSD;
        public long freeSize;
    }

    public class MusicCount2 {
        public int cdreco;
        public int cdrecoForSD;
        public long useSize;
        public long useSizeForSD;
    }

    /**
     * Opens the database file at version 13. The track, artist, album and album_artist tables all
     * store their values as TEXT.
     */
    private class PlayListDBAccess extends SQLiteOpenHelper
    {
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

        private final String SQL_CREATE_ALBUM_ARTIST
                = "CREATE TABLE IF NOT EXISTS album_artist("
                + " id TEXT PRIMARY KEY, album_name TEXT, artist_name TEXT"
                + ");";

        public PlayListDBAccess( Context context )
        {
            super( context, PLAYLIST_DB_NAME, null, DB_VERSION_13 );
        }

        @Override
        public void onCreate( SQLiteDatabase db )
        {
            String sql = "";

            sql  = "CREATE TABLE IF NOT EXISTS artist( artist_id TEXT PRIMARY KEY, ms_artist_id TEXT, artist_name TEXT);";
            db.execSQL( sql );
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
                sql = "DROP TABLE IF EXISTS track";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS track( track_id TEXT PRIMARY KEY, ms_track_id TEXT, artist_id TEXT, album_id TEXT, av_format TEXT, av_file_type TEXT, bitrate TEXT, bmp TEXT, comment TEXT, composer TEXT, duration TEXT, genere TEXT, track_group TEXT, track_no TEXT, track_title TEXT, destination TEXT, file_path TEXT, dir_path TEXT, nas_file_path TEXT, nas_dir_path TEXT, ms_media_track_id TEXT, media_file_path TEXT, media_dir_path TEXT);";
                db.execSQL(sql);
            }

            // Databases older than version 13 lose the kana and release date tables, and
            // album_artist is recreated empty, so earlier album-artist edits are gone.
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

            // Every upgrade, whatever the old version, shows a non-cancelable spinner and starts
            // ReloadTask on the thread pool. The spinner closes and the update broadcast is sent
            // only when the task calls onFinish. The callback ignores the result and connection
            // flags.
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
