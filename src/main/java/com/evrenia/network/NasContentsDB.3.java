package com.evrenia.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.network.MediaProviderScan.AlbumListData;
import com.evrenia.network.MediaProviderScan.ArtistListData;
import com.evrenia.network.MediaProviderScan.MusicListData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.wellavio.cdreco.R;

/**
 * <p>
 * Manipulate SQLite database
 * </P>
 *
 */

public class NasContentsDB {
    private boolean cancelFlag;
    private Context mContext;
    private PlayListDBAccess mPlaylistDB;


    /**
     * Kinds of db types
     */
    public enum db_type {
        type_nas,
        type_local,
        type_media,
        type_local_media,
        type_local_nas,
    }


    /**
     * Returns 2 when an argument is null or when no matching album or track is found. Otherwise it
     * returns the result of updateDBStart.
     */
    public int updatelocalDB(String Artist, String Album, String Title, String TrackNo, long album_msid,String album_artist) {

        if( Artist == null ||Album == null ||Title == null ){
            return 2;
        }else {
            // An empty artist or either "unknown" label is replaced by the "none" string. The
            // album label "<unknown>" becomes "".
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
            Log.d("#7409","scan all album name :"+aList.mAlbumName);
            if(aList.mAlbumMSId == album_msid ) {
                CompAlbum = aList;
                break;
            }
        }
        ArrayList<MusicListData> CompMusic = new ArrayList<MusicListData>();

        if(CompAlbum == null){
            Log.d("#7409","return: can not search album name: "+Album);
            return 2;
        }
        // -1 marks an unparsable TrackNo. The match below requires compNum != -1, so such input
        // finds no track and returns 2.
        int compNum=-1;
        try{
            compNum = Integer.parseInt(TrackNo);
        }catch(NumberFormatException e){
        }
        for (MusicListData mList : musicList) {

            Log.d("#7409","scan all artist name:"+mList.mArtist.mArtistName+", title name: "+mList.Title);
            // A track qualifies only when title, normalised artist name, album id and track number
            // all match.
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
            Log.d("#7409","return: can not search artist name: "+Artist+", title name: "+Title);
            return 2;
        }


        boolean hitflag=false;
        String artistForDB;


        // key: album name followed by "_title_artist" of every track
        StringBuilder keyStrBuilder = new StringBuilder(CompAlbum.mAlbumName);
        // hitflag depends only on the first entry of the track list. It is true when that track's
        // number equals TrackNo, and it stays false when TrackNo does not parse.
        for (int i = 0; i < CompAlbum.mTrackList.size(); i++) {
            if(i==0) {
                try{
                    if(CompAlbum.mTrackList.get(i).Track == Integer.parseInt(TrackNo) ){
                        hitflag = true;
                    }

                }catch(Exception e){

                }
            }

            // Builds album name plus "_title_artist" per track, with an empty artist written as
            // "<unknown>". Album "A" with tracks (T1, X) and (T2, "") gives "A_T1_X_T2_<unknown>".
            keyStrBuilder.append("_").append(CompAlbum.mTrackList.get(i).Title);
            keyStrBuilder.append("_");
            artistForDB =CompAlbum.mTrackList.get(i).mArtist.mArtistName;
            if( TextUtils.isEmpty(artistForDB) == true)
                artistForDB ="<unknown>";
            keyStrBuilder.append(artistForDB);
        }

        inputAlbumArtist(null,keyStrBuilder.toString(),CompAlbum.mAlbumName,album_artist,true);
        // Deletion uses the normalised Artist and Album, not the raw arguments, so it matches the
        // same names the search used.
        deleteTrackFromName(null,Artist,Album,Title,TrackNo,db_type.type_local_media);

        int retVal=updateDBStart( CompMusic,artistList,CompAlbum,Artist,Album,TrackNo,hitflag);
        return retVal;
    }
    /*****
    function updateDBStart() is to update track and album data.
    returns 1 on success, 2 on error or cancel, 3 when a file can not be opened.
     *****/
    public int updateDBStart( ArrayList<MusicListData> musicList,ArrayList<ArtistListData> artistList,
                              AlbumListData albumList,String nowPlayArtist,String nowPlayAlbum,String nowPlayTrackNo,boolean Title_samAlbum)
    {


        SQLiteDatabase db = mPlaylistDB.getWritableDatabase();


        SQLiteStatement stmtRegTrack,stmtRegAlbum ;
        db.beginTransaction();
            // Both statements are compiled after beginTransaction and live until the finally
            // block, so every insert in the loop shares one transaction and is discarded together
            // unless the loop finishes.
            stmtRegTrack = db.compileStatement( "INSERT INTO track VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
            stmtRegAlbum = db.compileStatement( "INSERT INTO album VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);");

        // Each return inside this try, including 2 for cancel and 3 for an unreadable file, still
        // runs the finally block; setTransactionSuccessful has not been called then, so
        // endTransaction rolls back every track and album written earlier in the same call.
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


                // Pauses 50 ms once per track while the cache path is null, then goes on whether
                // or not it was filled.
                if(albumList.mAlbumArtCache == null){
                    try{
                        Thread.sleep(50);
                    }catch(InterruptedException e){
                    }
                }
                albumArt_album = albumList.mAlbumArt;
                albumArt_mediatel = albumList.mAlbumArtCache;
                // The first non-empty art path wins and is kept for every later track. mAlbumArt
                // is preferred over mAlbumArtCache.
                if( albumArtForDB.isEmpty()== true && albumArt_album != null && albumArt_album.isEmpty()== false) {
                    albumArtForDB = albumArt_album;
                }else if(albumArtForDB.isEmpty()==true && albumArt_mediatel != null && albumArt_mediatel.isEmpty() ==false){
                    albumArtForDB = albumArt_mediatel;
                }
                AlbumMSId = track.mAlbum.mAlbumMSId;
                if( artistNameForDB==null ||artistNameForDB.equals("") ) {
                    artistNameForDB = mContext.getString(R.string.unknown_local_manager);
                }
                // Location 0 has only a local file, 2 only a media file, and 3 has both.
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

                MediaMetadataRetriever mmr = new MediaMetadataRetriever();

                try{
                    // The local file path is preferred, and the media path is used only when there
                    // is no local file.
                    mmr.setDataSource(filePathForDB == null ? mediaPathForDB : filePathForDB);
                }catch(Exception e){
                    Log.e("NasContentsDB"," mmr.setDataSource error:"+e);
                    return 3;
                }
                String artistMS;
                // Ids of 0 or below are passed as null.
                if(track.mAlbum.mArtist.mArtistMSId >0){
                    artistMS = ""+track.mAlbum.mArtist.mArtistMSId;
                }else{
                    artistMS =null;
                }
                String artistIdForest = setArtist( db, track.mAlbum.mArtist.mArtistName, artistMS );
                String albumForDB = getNextAlbumByMSAlbumID(db,String.valueOf(AlbumMSId));
                String apendTitle = track.Title;
                boolean samename = apendTitle.equals(CdrecoUtil.getPreffix(track.FileName));
                // A title equal to the file name without its suffix is stored as "" for non-media
                // tracks, when the title tag is null or non-empty.
                if(samename== true && track.location != 2
                        && (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) == null ||
                            (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE).length() > 0) )) {
                    apendTitle = "";
                }

                // Cancel is checked once per track, after the artist row for the album artist has
                // been set. Returning here discards that row too.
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

                if(Location == 2) {
                    mediaFile = new File(mediaPathForDB);
                    // Strips "/" plus the name, so "/m/d/x.flac" gives "/m/d".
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
                String extForDB = "";
                if( file !=null) {
                    extForDB = getSuffix( file.getName() );
                }
                // The local file's suffix wins. The media file's suffix is used only when the
                // local one is empty.
                if( extForDB.isEmpty() && mediaFile !=null){
                    extForDB = getSuffix( mediaFile.getName() );
                }
                File ctrlFile;
                if(file == null){
                    ctrlFile = mediaFile;
                }else{
                    ctrlFile =file;
                }

                String tocString = "";
                if( ctrlFile != null) {
                    // the .toc file sits beside the music file's folder
                    String path = ctrlFile.getPath();
                    // Removing only the file name keeps the trailing slash, so "/a/b/c.mp3" gives
                    // "/a/b/" and the file read is "/a/b/.toc".
                    String tocFilePathForDB = path.substring(0, path.length() - ctrlFile.getName().length());
                    tocFilePathForDB = tocFilePathForDB+".toc";
                    File tocFile = new File(tocFilePathForDB);

                    try {
                        FileReader fr = new FileReader(tocFile);
                        BufferedReader bufferedReader = new BufferedReader(fr);

                        String readString = "";

                        String line = null;
                        // Lines are joined with no separator. A missing or unreadable .toc leaves
                        // tocString as "" and does not fail the track.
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
                String path = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                if(path != null){
                    // For "3/12" this keeps "12", the part after the slash. A value without a
                    // slash, such as "3", is kept whole.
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
                if(Build.VERSION.SDK_INT >= 14) {
                    bitRateForest = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                }else{
                    bitRateForest = null;
                }
                String artistForDB = track.mArtist.mArtistName;
                String composerForDB = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_COMPOSER);
                String DurationForest = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION);
                String genreForDB = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_GENRE);
                path = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                // Here the part before the slash is kept, so "3/12" gives "3". If the metadata has
                // no track number, the caller's nowPlayTrackNo stays in place.
                if( path != null ){
                    String Folder[] = path.split("/");
                    if( Folder.length > 0 ){
                        trackNoForDB = Folder[0];
                    }
                }
                if( artistForDB == null || artistForDB.equals("") )
                    artistForDB = mContext.getString(R.string.unknown_local_manager);
                String artistIdForDB = setArtist(db, artistForDB.trim(), artistMSForDB );

                int nowtime= getAlbumDuration(db,albumForDB);

                // The track's duration is added to the album total only when the same artist,
                // album, title and number are not already stored, so a re-insert does not count
                // twice. A null or non-numeric duration makes parseInt throw, which ends in return
                // 2 with a rollback.
                if (checkSameTrack(db,artistIdForDB,albumForDB,apendTitle,trackNoForDB) == false) {
                    nowtime = nowtime + (Integer.parseInt(DurationForest));
                }

                // Location codes map to stored values: 0 and others give "1", 2 gives "4", and 3
                // gives "5".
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
                setTrack(db,stmtRegTrack,"",extForDB,bitRateForest,artistIdForDB,"","",composerForDB,DurationForest,genreForDB,"",trackNoForDB,apendTitle,filePath,MediaPathstr,albumForDB,locaSTR,localdirPath,
                        mediadirPath,musicFileMSId,mediaMusicFileMSId);

                setAlbumByMSAlbumID(db,stmtRegAlbum,albumForDB,nowPlayAlbum,"0",artistIdForest,"",diskNoForDB,numTrackForDB,yearForDB,tocString,albumArtForDB,String.valueOf(nowtime),""+AlbumMSId,db_type.type_local,Title_samAlbum);

            }

            db.setTransactionSuccessful();
            return 1;
        } catch (Exception e) {
            return 2;
        }finally{

            stmtRegTrack.close();
            stmtRegAlbum.close();
            db.endTransaction();
            // The database is closed here, so a caller must reopen it through mPlaylistDB rather
            // than reuse a handle.
            db.close();
        }

    }

    /**
     * With a null db, this opens its own writable database and closes it at the end. A db passed
     * in is left open for its owner.
     */
    public void makeLocalDB(SQLiteDatabase db) {

        boolean in_trans = false;
        if( db == null) {
            db =mPlaylistDB.getWritableDatabase();
            in_trans=true;
        }

        MediaProviderScan scan = new MediaProviderScan(mContext);
        scan.scan(null);



        // Artists, tracks and albums are all written in one transaction. Any exception is logged
        // and rolls back the whole rebuild.
        try {
            db.beginTransaction();
            ArrayList<ArtistListData> artistList = scan.getArtistList();

            SQLiteStatement stmtReg;
                stmtReg = db.compileStatement(
                        "INSERT INTO artist VALUES (?,?,?);");


            String Str;
            for (ArtistListData aList : artistList) {


                // Artist columns are: 1 GUID, 2 MS id and 3 name. An empty name is stored as
                // "<unknown>".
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

            HashMap<String,String> NameList = new  HashMap<String,String>() ;
            ArrayList<AlbumListData> albumList = scan.getAlbumList();



                stmtReg = db.compileStatement(
                        "INSERT INTO album VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);");


            for (AlbumListData aList : albumList) {
                NameList.put( aList.mGUID,aList.mAlbumName);
            }
            ArrayList<MusicListData> musicList = scan.getMusicList();

                stmtReg = db.compileStatement(
                        "INSERT INTO track VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");


            for (MusicListData mList : musicList) {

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
                    // The file columns 2, 17 and 18 are bound for location 0 and 3. The media
                    // columns 21, 22 and 23 are bound for location 2 and 3.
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


                stmtReg = db.compileStatement(
                        "INSERT INTO album VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);");

            for (AlbumListData aList : albumList) {

                stmtReg.bindString(1, aList.mGUID);
                stmtReg.bindString(4, aList.mAlbumName);

                Str = "0";
                // The compilation flag is stored as "1" or "0". Columns 6 and 7 are always "1".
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
                // mAlbumArt is preferred, then mAlbumArtCache, and otherwise "".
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


            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("NasContentsDB", "makeLocalDB : " + e);

        } finally {
            db.endTransaction();
            if(in_trans) {
                db.close();
            }
        }

    }

    }
