package com.evrenia.network;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.evrenia.backuprestore.restore.data.TrackInfo;
import com.evrenia.cdcreater.data.TrackData;
import java.util.ArrayList;

/**
 * Read-only queries over the track, album and artist tables. Every method takes an open database
 * or, when given null, opens one through mPlaylistDB and closes it before returning; a database
 * passed in by the caller is never closed here.
 */
public class NasContentsDB {

    private PlayListDBAccess mPlaylistDB;
    private Context mContext = null;


    // ----------------------------------------------------------------
    //   指定したアルバムIDのトラック情報(NAS上のファイルのみ)を取得
    // ----------------------------------------------------------------
    public ArrayList<TrackInfo> getTrackInfoByAlbumBDId(SQLiteDatabase db, String albumId) {
        ArrayList<TrackInfo> trackInfoList = new ArrayList<>();
        // A null or empty id returns an empty list without opening a database.
        if (albumId == null || albumId.isEmpty()) {
            return trackInfoList;
        }
        boolean isLocalSQLiteDatabase = false;
        // Only a database opened here is closed in the finally block; a caller's handle stays
        // open.
        if(db == null){
            db = mPlaylistDB.getWritableDatabase();
            isLocalSQLiteDatabase = true;
        }
        Cursor cursor = null;
        try {
            String strSql  = "SELECT ";
            strSql += "av_format,av_file_type,bitrate,artist_name,composer,duration,genere,track_no,track_title,nas_file_path,nas_dir_path ";
            strSql += "FROM track,artist ";
            // Only tracks that have a NAS file path are returned.
            strSql += "WHERE track.artist_id=artist.artist_id AND track.album_id=? AND nas_file_path IS NOT NULL ";
            // The CAST gives track_no numeric affinity in SQLite, so "10" sorts after "2" instead
            // of between "1" and "2".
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
            // "(x)<>0 or null" is 1 when the bit is set and NULL otherwise, so COUNT counts only
            // matching tracks. For destinations 1, 3 and 2, the bit-1 count is 2.
            strSql += "COUNT((destination&1)<>0 or null),";           // md
            strSql += "COUNT((destination&2)<>0 or null),";           // nd
            strSql += "COUNT((destination&4)<>0 or null),";           // rd
            // Placeholder column 9. The reads below use fixed positions 10 to 13, so removing it
            // shifts every later index.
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

                // If ms_album_id cannot be read as a long, -1 is stored instead and the row is
                // still kept.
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

                // sources index 0, 1 and 2 follow destination bits 1, 2 and 4. Any track of the
                // album with a bit set marks the whole album.
                trackData.sources.clear();
                // 楽曲存在判定と参照先の決定
                if(cursor.getInt( 6)>0){
                    trackData.sources.set(0);
                }
                if(cursor.getInt( 7)>0){
                    trackData.sources.set(1);
                }
                if(cursor.getInt( 8)>0){
                    trackData.sources.set(2);
                }

                // Column 9 is skipped on purpose; see the placeholder in the query.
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
            // This pass must run before the kana pass below, because it can replace Artist, and
            // the kana match compares Artist.
            ArrayList<TrackData> albumArtistEditList = getListAlbumArtistEdit(db);
            if (albumArtistEditList != null ) {
                for (TrackData albumInfo : albumList) {
                    for (TrackData albumArtistList : albumArtistEditList) {
                        //アルバム名が一致した場合
                        if (albumInfo.Album.equals(albumArtistList.Album)){
                            //アルバムアーティストIDの同一チェック
                            String albumArtistId = getAlbumArtistId(db, albumInfo.Album, albumInfo.DBAlbumId);
                            if (albumArtistList.AlbumArtistId.equals(albumArtistId)) {
                                //編集済みのアルバムアーティストをアーティストにセット
                                albumInfo.Artist = albumArtistList.AlbumArtist;
                            }
                            // Stops at the first entry with the same album name, whether or not
                            // its album artist id matched.
                            break;
                        }
                    }
                }
            }
        }

        // Release date and kana come from the first CDJournalDB entry whose artist name and album
        // name both match. Albums with no match keep their defaults.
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
        // Closing waits until here because the album-artist helpers above reuse db.
        if(isLocalSQLiteDatabase)db.close();
        return albumList;
    }


    // ----------------------------------------------------------------
    //   指定したアーティストIDのアルバム情報を取得
    // ----------------------------------------------------------------
    public ArrayList<TrackData> getAlbumFromArtistID(SQLiteDatabase db, String artistId) {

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
                    trackData.sources.set(0);
                }
                if(cursor.getInt( 7)>0){
                    trackData.sources.set(1);
                }
                if(cursor.getInt( 8)>0){
                    trackData.sources.set(2);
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
            // AlbumArtist is set from the first entry with the same DBAlbumId; albums with no
            // match keep their default.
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
        // Closed only after the album-artist lookup above, which reuses db.
        if(isLocalSQLiteDatabase)db.close();
        return albumList;
    }


    // ----------------------------------------------------------------
    //   アーティスト情報を取得
    // ----------------------------------------------------------------
    public ArrayList<String> getArtist(SQLiteDatabase db) {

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
                // Column 2 of "SELECT *" is taken as the artist name, so this depends on the
                // artist table's column order.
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
                // A track_no that is not an integer throws here, and the outer catch then ends the
                // loop, keeping only earlier tracks.
                trackData.TrackNo = Integer.parseInt(cursor.getString(6));
                trackData.Artist = aArtistData.Artist;
                // A duration that cannot be parsed is ignored and Duration keeps its default.
                try{
                    trackData.Duration = Integer.parseInt(cursor.getString(7));
                }catch(Exception ignored){
                }
                trackData.Album = cursor.getString(8);
                trackData.Artwork = getArtWork(cursor.getString(9), cursor.getString(10));

                // 楽曲存在判定と参照先の決定
                int destination=0;
                // Bit 1 is this machine, bit 2 the NAS and bit 4 media. Paths are copied only for
                // the bits that are set, so destination 3 fills the local and NAS paths and leaves
                // the media paths unset.
                destination = cursor.getInt(11);
                trackData.sources.clear();
                if((destination&1) != 0){
                    trackData.sources.set(0);  // thismachine
                    trackData.localDirPath = cursor.getString(12);
                    trackData.localFilePath = cursor.getString(13);
                }
                if((destination&4) != 0){
                    trackData.sources.set(2);  // media
                    trackData.mediaDirPath = cursor.getString(14);
                    trackData.mediaFilePath = cursor.getString(15);
                }
                if((destination&2) != 0){
                    trackData.sources.set(1);  // nas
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
        String albumArtist = null;

        boolean isLocalSQLiteDatabase = false;
        if(db == null){
            db = mPlaylistDB.getWritableDatabase();
            isLocalSQLiteDatabase = true;
        }
        Cursor cursor = null;
        Cursor cursorArtistId = null;

        try {
            // Only the first matching album row is used. Its column 2 is taken as the artist id,
            // so this depends on the album table's column order.
            cursor = db.rawQuery("SELECT * FROM album WHERE album_id = ?",
                    new String[]{albumId});

            // アルバム一覧が存在した場合
            if(cursor != null && cursor.moveToFirst()){
                cursorArtistId = db.rawQuery("SELECT * FROM artist WHERE artist_id = ?",
                        new String[]{cursor.getString(2)});

                // アルバムアーティスト情報が存在した場合
                if(cursorArtistId != null && cursorArtistId.moveToFirst()){
                    // Column 2 of the artist row is taken as the artist name.
                    albumArtist = cursorArtistId.getString(2);
                }
            }

        }catch (Exception e){
            // Any failure returns null. Null is also returned when no album or artist row matches.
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
        String albumArtist = null;

        boolean isLocalSQLiteDatabase = false;
        if(db == null){
            db = mPlaylistDB.getWritableDatabase();
            isLocalSQLiteDatabase = true;
        }
        Cursor cursor = null;
        Cursor cursorArtistId = null;

        try {
            // String.valueOf turns a null msAlbumId into the text "null", which is bound as the
            // parameter.
            cursor = db.rawQuery("SELECT * FROM album WHERE ms_album_id = ?",
                    new String[]{String.valueOf(msAlbumId)});

            // アルバム一覧が存在した場合
            if(cursor != null && cursor.moveToFirst()){
                // As in getAlbumArtistFromAlbumId, column 2 of the album row is taken as the
                // artist id.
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


}
