/*
 * Builds an in-memory music library from the Android MediaStore. scan queries audio rows, filters
 * them by path, extension and preference flags, and turns each kept row into a MusicListData
 * linked to shared AlbumListData and ArtistListData objects. Rows in the cdreco folder (or also
 * the tair folder, when that integration is on) with .m4a or .flac become location 0 tracks; other
 * kept rows become location 2 tracks, whose album, artist and title may be replaced by rows from
 * MediaTrackDB. mergeToMusicList pairs the two kinds into location 3 entries, then reconst groups
 * the tracks into sorted albums. scan must run before any getter, and the getters return the lists
 * it built.
 */
package com.evrenia.network;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.evrenia.backuprestore.USBDataGenerator;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import jp.wellavio.ioutils.MediaHeader;

public class MediaProviderScan
{
    /**
     * Reads the media-visible preference once here, so a later change to it takes effect only in a
     * new instance. mmr is not created until scan runs.
     */
    public MediaProviderScan( Context context )
    {
        mContext = context;
        mMyPref = new MyPreferences(mContext);
        isAndroidMusicDataInclude = mMyPref.GetMediaVisible();
        db = new MediaTrackDB(mContext);
        mediaHeader = new MediaHeader();
    }

    /**
     * Orders tracks by ascending track number. scan reduces the numbers modulo 1000, so the
     * subtraction stays small.
     */
    private class TrackComparator implements Comparator<MusicListData>
    {
        @Override
        public int compare( MusicListData data1, MusicListData data2 )
        {
            return data1.Track - data2.Track;
        }
    }

    /**
     * Orders albums by case-sensitive String.compareTo on the album name; reconst uses this order
     * for the album list.
     */
    private class AlbumComparator implements Comparator<AlbumListData>
    {
        @Override
        public int compare( AlbumListData list1, AlbumListData list2 )
        {
            return list1.mAlbumName.compareTo(list2.mAlbumName);
        }
    }

    /**
     * One album in the scan result. mAlbumMSId is a MediaStore album id and may be overwritten
     * while rows are matched; reconst fills mTrackList, mTotalTime, mCompilation and mArtist.
     */
    public class AlbumListData implements Cloneable
    {
        public long mAlbumMSId;
        public String mAlbumName;
        public ArtistListData mArtist;
        public String mArtistName;
        public ArrayList<MusicListData> mTrackList;
        public long mTotalTime;
        public boolean mCompilation;
        public String mYear;
        public String mAlbumArt = null;
        public String mAlbumArtCache = null;
        public String mGUID = UUID.randomUUID().toString();

        public AlbumListData( long id, String name, String artistname )
        {
            mAlbumMSId = id;
            mAlbumName = name;
            mArtistName = artistname;
        }

        /**
         * Two albums are equal when their MediaStore ids match, or otherwise when both the album
         * name and the album artist name match. mergeToMusicList relies on this to pair tracks,
         * and the argument must be an AlbumListData.
         */
        @Override
        public boolean equals( Object _album )
        {
            AlbumListData album = (AlbumListData)_album;

            if( mAlbumMSId == album.mAlbumMSId )
            {
                return true;
            }
            else if( !mAlbumName.equals(album.mAlbumName) )
            {
                return false;
            }
            else if( !mArtistName.equals(album.mArtistName) )
            {
                return false;
            }

            return true;
        }

        int CompareTo( AlbumListData album )
        {
            return mAlbumName.compareTo(album.mAlbumName);
        }

        /**
         * Copies the fields, then gives the copy its own list of cloned tracks. The cloned tracks
         * still point to their original mAlbum, and the GUID is shared. mTrackList must already be
         * set by reconst, or the loop throws.
         */
        @Override
        public AlbumListData clone()
        {
            AlbumListData album = null;

            try
            {
                album = (AlbumListData)super.clone();
                album.mTrackList = new ArrayList<MusicListData>();
                for( MusicListData data : mTrackList )
                {
                    album.mTrackList.add(data.clone());
                }
            }
            catch( CloneNotSupportedException e )
            {
            }

            return album;
        }
    }

    /**
     * One artist. The scan finds existing artists by name alone, so each name appears once per
     * scan.
     */
    public class ArtistListData implements Cloneable
    {
        public long mArtistMSId;
        public String mArtistName;
        public String mGUID = UUID.randomUUID().toString();

        public ArtistListData( long id, String name )
        {
            mArtistMSId = id;
            mArtistName = name;
        }

        /**
         * Equal only when both the MediaStore id and the name match, unlike AlbumListData, where a
         * matching id alone is enough.
         */
        @Override
        public boolean equals( Object _artist )
        {
            ArtistListData artist = (ArtistListData)_artist;

            if( mArtistMSId != artist.mArtistMSId )
            {
                return false;
            }
            else if( !mArtistName.equals(artist.mArtistName) )
            {
                return false;
            }

            return true;
        }
    }

    /**
     * One track. location is 0 for a cdreco/tair .m4a or .flac file (mMusicMSId, Path and FileName
     * set), 2 for any other kept file (mMediaMusicMSId, MediaPath and MediaFileName set), and 3
     * for a merged entry that carries both sets.
     */
    public class MusicListData implements Cloneable
    {
        public AlbumListData mAlbum;
        public ArtistListData mArtist;
        public long mMusicMSId;
        public long mMediaMusicMSId;
        public String Path;
        public String FileName;
        public String MediaPath;
        public String MediaFileName;
        public String Title;
        public int Track;
        public long Duration;
        public String Year;
        public String Genre;
        public boolean mDeleteCheck = false;
        public String ext;
        public String gnid = null;
        public String gnxd = null;
        public boolean isMerged = false;
        public int location = 0;
        public String mGUID = UUID.randomUUID().toString();

        /**
         * Shallow copy: mAlbum and mArtist are shared with the source, and mGUID is copied unless
         * the caller replaces it.
         */
        @Override
        public MusicListData clone()
        {
            MusicListData data = null;

            try {
                data = (MusicListData)super.clone();
            } catch( CloneNotSupportedException e )
            {
            }

            return data;
        }
    }

    /**
     * scan calls this with the location 0 tracks as musicList and the location 2 tracks as
     * mediaMusicList. Each location 0 track is compared with every location 2 track on title,
     * album, artist and track number. The result goes to mMusicList: location 0 or merged entries
     * first, in input order, then the unmatched location 2 tracks.
     */
    private void mergeToMusicList(ArrayList<MusicListData> musicList, ArrayList<MusicListData> mediaMusicList) {
        int sameTrackCount = 0;

        for (MusicListData musicData : musicList) {

            // Counts the matches for this track. Only the first match adds a merged entry, but
            // every match marks its location 2 track so that it is not appended later. Example:
            // one location 0 track equal to two location 2 tracks yields one location 3 entry, and
            // neither location 2 track is added.
            sameTrackCount = 0;

            for (MusicListData mediaMusicData : mediaMusicList) {

                if (musicData.Title.equals(mediaMusicData.Title)
                        && musicData.mAlbum.equals(mediaMusicData.mAlbum)
                        && musicData.mArtist.equals(mediaMusicData.mArtist)
                        && musicData.Track == mediaMusicData.Track) {

                    // The merged entry keeps the location 0 track's id, path, album and artist,
                    // takes the media id and path from the location 2 track, and gets a fresh GUID
                    // so it is told apart from its source.
                    MusicListData mergeMusicData = musicData.clone();

                    mergeMusicData.mGUID = UUID.randomUUID().toString();
                    mergeMusicData.mMediaMusicMSId = mediaMusicData.mMediaMusicMSId;
                    mergeMusicData.MediaPath = mediaMusicData.MediaPath;
                    mergeMusicData.MediaFileName = mediaMusicData.MediaFileName;
                    mergeMusicData.location = 3;
                    mediaMusicData.isMerged = true;

                    if (sameTrackCount == 0) {
                        mMusicList.add(mergeMusicData);
                    }
                    sameTrackCount++;
                }
            }

            // No partner was found, so the location 0 track goes in unchanged.
            if (sameTrackCount == 0) {
                mMusicList.add(musicData);
            }
        }

        // Location 2 tracks that no location 0 track claimed are appended after all the others.
        for (MusicListData mediaListData : mediaMusicList) {
            if (!mediaListData.isMerged) {
                mMusicList.add(mediaListData);
            }
        }
    }

    /**
     * Loaded from MediaTrackDB at the start of each scan and consumed by getMediaTrackById, so
     * each stored row is handed out at most once per scan.
     */
    private List<MediaTrackDB.MediaTrack> mediaTracks;
    /**
     * Result lists rebuilt by each scan and returned as they are by the getters; they are null
     * until the first scan.
     */
    private ArrayList<MusicListData> mMusicList;
    private ArrayList<AlbumListData> mAlbumList;
    private ArrayList<ArtistListData> mArtistList;
    private Context mContext = null;
    private boolean isAndroidMusicDataInclude = false;
    private MediaHeader mediaHeader = null;
    private MyPreferences mMyPref;
    /**
     * Created per scan to re-read the tags of location 0 files, and released at the end of scan.
     */
    private MediaMetadataRetriever mmr;

    private MediaTrackDB db;

    /**
     * Builds a comma-separated list of len SQL bind markers: len 3 gives "?,?,?" and len 1 gives
     * "?". len must be at least 1 for the builder capacity to be valid.
     */
    String makePlaceholders(int len) {
        StringBuilder sb = new StringBuilder( len * 2 - 1 );
        sb.append( "?" );

        for (int i = 1; i < len; i++) {
            sb.append( ",?" );
        }

        return sb.toString();
    }

    /**
     * Linear search by id string. The found entry is removed, so later lookups in the same scan
     * skip it; returns null when no entry matches.
     */
    private MediaTrackDB.MediaTrack getMediaTrackById(String Id) {

        MediaTrackDB.MediaTrack mediaTrack = null;

        for (MediaTrackDB.MediaTrack track : mediaTracks) {
            if (track.Id.equals(Id)) {
                mediaTrack = track;
                break;
            }
        }

        if (mediaTrack != null) {
            mediaTracks.remove(mediaTrack);
        }

        return mediaTrack;
    }

    /**
     * Rebuilds all the result lists. When album is non-null, the query keeps only rows whose
     * MediaStore album equals it, passed as a bind argument; null scans all music. Rows are read
     * in album, then track order, then filtered, converted, merged, given album art from the
     * albums table and grouped by reconst.
     */
    public void scan(String album) {
        mmr = new MediaMetadataRetriever();
        mediaTracks = db.getMediaTrackDataList();

        mMusicList = new ArrayList<MusicListData>();
        mAlbumList = new ArrayList<AlbumListData>();
        mArtistList = new ArrayList<ArtistListData>();

        ArrayList<MusicListData> musicList = new ArrayList<MusicListData>();
        ArrayList<MusicListData> mediaMusicList = new ArrayList<MusicListData>();

        ContentResolver resolver = mContext.getContentResolver();

        StringBuilder stringBuilder = new StringBuilder();
        // The selection keeps rows flagged as music and drops notification and ringtone sounds.
        stringBuilder.append(MediaStore.Audio.Media.IS_MUSIC + "!=0");

        stringBuilder.append(" AND " + MediaStore.Audio.Media.IS_NOTIFICATION + "=0");
        stringBuilder.append(" AND " + MediaStore.Audio.Media.IS_RINGTONE + "=0");

        Cursor cursor;
        if (album != null) {
            stringBuilder.append(" AND " + MediaStore.Audio.Media.ALBUM + "=?");
            List<String> selectionArgList = new ArrayList<>();
            selectionArgList.add(album);

            String[] selectionArgs = selectionArgList.toArray(new String[selectionArgList.size()]);

            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, stringBuilder.toString(),
                    selectionArgs, MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TRACK);
        } else {
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, stringBuilder.toString(),
                    null, MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TRACK);
        }

        // Stays empty below Lollipop or when no USB storage path is found, and the USB filter
        // below is then off.
        String usbPrivatePath = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Pair<String, String> usb = USBDataGenerator.getStoragePath(mContext, true);
            if (usb != null) {
                usbPrivatePath = usb.first;
            }
        }

        if( cursor != null )
        {
            HashMap<Long, String> albumArtists = new HashMap<Long, String>();

            // A failing moveToNext ends the row loop just as the end of the cursor does; the rows
            // read so far are kept.
            while( true )
            {
                try
                {
                    if( !cursor.moveToNext() )
                    {
                        break;
                    }
                }
                catch( Exception e )
                {
                    break;
                }

                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                // Rows whose file no longer exists on disk are skipped.
                if( (path == null) || !((new File(path)).exists()) )
                {
                    continue;
                }

                // USBミュージック内の曲は対象外とする
                if (!TextUtils.isEmpty(usbPrivatePath) && path.contains(usbPrivatePath)) {
                    continue;
                }

                if (path.endsWith(".wma") || path.endsWith(".WMA")) {
                    continue;
                }

                // Without the media-visible preference, only .m4a and .flac files pass; with it,
                // every extension except .wma passes.
                if( isAndroidMusicDataInclude || path.endsWith(".m4a") || path.endsWith(".flac") )
                {
                }
                else
                {
                    continue;
                }

                // Folder filter: without the media-visible preference, the path must contain
                // /cdreco/, or also /tair/ when that integration is enabled.
                if (mMyPref.getTairIntegration()) {
                    if (isAndroidMusicDataInclude || path.contains("/cdreco/") || path.contains("/tair/")) {
                    } else {
                        continue;
                    }
                } else {
                    if (isAndroidMusicDataInclude || path.contains("/cdreco/")) {
                    } else {
                        continue;
                    }
                }

                // A file counts as location 0 only if it is .m4a or .flac inside one of the
                // accepted folders. Anything else that passed the filters becomes location 2; for
                // example, /sdcard/Music/a.mp3 does so when the preference is on.
                boolean tairmusicflag = false;

                MusicListData data = new MusicListData();

                if (mMyPref.getTairIntegration()) {
                    if (path.contains("/cdreco/") || path.contains("/tair/")) {
                        if (path.endsWith(".m4a") || path.endsWith(".flac")) {
                            tairmusicflag = true;
                        }
                    }
                } else {
                    if (path.contains("/cdreco/")) {
                        if (path.endsWith(".m4a") || path.endsWith(".flac")) {
                            tairmusicflag = true;
                        }
                    }
                }

                if (tairmusicflag) {

                } else {
                    data.location = 2;
                }

                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

                MediaTrackDB.MediaTrack mediaTrack = null;
                // Looked up for every row, so a matching stored row is consumed even when a
                // location 0 row ignores it.
                mediaTrack = getMediaTrackById(String.valueOf(id));

                String albumname = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                String artistname = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                // A missing artist or MediaStore's "<unknown>" marker becomes an empty name, so
                // all such tracks share one artist entry.
                if (artistname == null || artistname.equalsIgnoreCase("<unknown>")) {
                    artistname = "";
                }
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

                if (data.location != 2) {
                    data.mMusicMSId = id;
                    data.Path = (new File(path)).getParentFile().getAbsolutePath();
                    data.FileName = (new File(path)).getName();

                    String[] arr = path.split("/");
                    // When the stored album name equals the parent folder name (album "Foo" for
                    // /sdcard/cdreco/Foo/01.m4a, say), the album is read again from the file's own
                    // tag, and a missing tag gives an empty name. If the file cannot be read, the
                    // whole row is skipped.
                    if (albumname != null && albumname.equals(arr[arr.length - 2])) {

                        try {
                            mmr.setDataSource(path);
                            String mmrAlbum = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);

                            if (mmrAlbum == null) {
                                mmrAlbum = "";
                            }

                            albumname = mmrAlbum;
                        } catch (Exception ed) {
                            continue;
                        }
                    }

                    // The same applies to the title: if it equals what CdrecoUtil.getPreffix
                    // returns for the file name, the tag title is used instead, and a read failure
                    // skips the row.
                    if (title.equals(CdrecoUtil.getPreffix(new File(path).getName()))) {

                        try {
                            mmr.setDataSource(path);
                            String mmrTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                            if (mmrTitle == null) {
                                mmrTitle = "";
                            }

                            title = mmrTitle;
                        } catch (Exception ed) {
                            continue;
                        }
                    }

                } else {
                    data.mMediaMusicMSId = id;
                    data.MediaPath = (new File(path)).getParentFile().getAbsolutePath();
                    data.MediaFileName = (new File(path)).getName();
                    // A location 2 track with a stored row takes its album, artist and title from
                    // MediaTrackDB instead of MediaStore.
                    if (mediaTrack != null) {
                        albumname = mediaTrack.Album;
                        artistname = mediaTrack.Artist;
                        title = mediaTrack.Title;
                    }
                }


                // A track number of 0 is read from the file header instead, and a negative result
                // counts as 0. The modulo drops the disc part that MediaStore packs into the
                // thousands, so 2005 becomes 5.
                int track = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK));
                if (track == 0) {
                    track = mediaHeader.ReadMediaTrackNumber(path);
                    track = track < 0 ? 0 : track;
                }
                track = track % 1000;

                AlbumListData samealbum = null;
                long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                // The first artist seen for an album id becomes that album's artist name for every
                // later row with the same id, so an album with several artists is not split.
                // Example: rows A/X then B/X with one album id both use artist A.
                String tempartistname = albumArtists.get(albumId);
                if (tempartistname == null) {
                    albumArtists.put(albumId, artistname);
                    tempartistname = artistname;
                }
                samealbum = new AlbumListData(albumId, albumname, tempartistname);

                boolean find = false;
                for (AlbumListData sameAlbum : mAlbumList) {
                    // An existing album matches on the same MediaStore id, or on the same name and
                    // album artist; the new object built above is then discarded. A location 0 row
                    // moves the album's id to its own, so album art found later follows that id.
                    if (sameAlbum.mAlbumMSId == albumId || (sameAlbum.mAlbumName.equals(albumname) && sameAlbum.mArtistName.equals(tempartistname))) {
                        samealbum = sameAlbum;

                        if (data.location == 0) {
                            sameAlbum.mAlbumMSId = albumId;
                        }

                        find = true;
                        break;
                    }
                }

                // A stored jacket overrides the album art, even on an album found from an earlier
                // row. The year is likewise overwritten by each row, so the last row wins.
                if (mediaTrack != null && mediaTrack.Jacket != null) {
                    samealbum.mAlbumArt = mediaTrack.Jacket;
                }

                int year = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
                samealbum.mYear = (year != 0) ? String.valueOf(year) : "";

                if (!find) {
                    mAlbumList.add(samealbum);
                }

                ArtistListData sameartist = null;

                long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                sameartist = new ArtistListData(artistId, artistname);

                find = false;
                // Artists are matched by name only, and the first row's artist id is kept for that
                // name.
                for (ArtistListData artist : mArtistList) {
                    if (artist.mArtistName.equals(artistname)) {
                        sameartist = artist;
                        find = true;
                        break;
                    }
                }

                if (!find) {
                    mArtistList.add(sameartist);
                }

                data.mAlbum = samealbum;
                data.mArtist = sameartist;
                data.Title = title;
                data.Track = track;
                data.Duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                int music_year = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
                data.Year = (music_year != 0) ? String.valueOf(music_year) : "";
                data.Genre = null;
                data.ext = "unknown";

                // The extension is the text after the last dot of the path, for example "flac" for
                // /x/01.flac.
                String[] parts = path.split("\\.");
                if( parts.length > 0 )
                {
                    data.ext = parts[parts.length - 1];
                }

                // Mind the local names: location 0 tracks go to mediaMusicList and the others go
                // to musicList, and the merge call below passes them in that order.
                if (data.location == 0) {
                    mediaMusicList.add(data);
                } else {
                    musicList.add(data);
                }


            }


            // Merging happens only when the query returned a cursor; otherwise mMusicList and
            // mAlbumList stay empty.
            cursor.close();
            mergeToMusicList(mediaMusicList, musicList);
        }

        // A second pass over the MediaStore albums table copies each album's cached art path onto
        // every result album with that id. Albums without a matching row keep a null cache.
        cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null);
        if( cursor != null )
        {
            while( cursor.moveToNext() )
            {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));

                for( AlbumListData data : mAlbumList )
                {
                    if( data.mAlbumMSId != id )
                    {
                        continue;
                    }

                    data.mAlbumArtCache = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                }
            }

            cursor.close();
        }

        // release is declared to throw IOException, which is ignored here.
        try { mmr.release(); } catch (IOException e) { }

        reconst();
    }

    /**
     * Groups mMusicList into mAlbumList. Each album's totals and list are reset first, so this can
     * run again on the same data. Every track's mAlbum must be in mAlbumList, or its track list is
     * still null when the track is added.
     */
    private void reconst()
    {
        Collections.sort( mAlbumList, new AlbumComparator() );

        for( AlbumListData album : mAlbumList )
        {
            album.mTotalTime = 0;
            album.mTrackList = new ArrayList<MusicListData>();
            album.mCompilation = false;
        }

        for( MusicListData track : mMusicList )
        {
            AlbumListData album = track.mAlbum;

            album.mTotalTime += track.Duration;
            album.mTrackList.add(track);
        }

        // Collections.sort is stable, so tracks with the same number keep their mMusicList order.
        for( AlbumListData album : mAlbumList )
        {
            Collections.sort( album.mTrackList, new TrackComparator() );
        }

        // The album artist is the first sorted track's artist, and the album is a compilation when
        // any track holds a different ArtistListData object. Artists are shared per name, so this
        // means a different artist name. Albums without tracks keep a null mArtist.
        for( AlbumListData album : mAlbumList )
        {
            if( album.mTrackList.size() <= 0 )
            {
                continue;
            }

            ArtistListData art1 = album.mTrackList.get(0).mArtist;

            for( MusicListData track : album.mTrackList )
            {
                if( track.mArtist != art1 )
                {
                    album.mCompilation = true;
                    break;
                }
            }

            album.mArtist = art1;
        }
    }

    public int getAlbumCount()
    {
        return mAlbumList.size();
    }

    /**
     * Indexes the sorted album list; an index past the end gives null rather than an exception.
     */
    public AlbumListData getAlbum( int index )
    {
        if( index >= mAlbumList.size() )
        {
            return null;
        }

        return mAlbumList.get(index);
    }

    /**
     * Returns the first position whose MediaStore album id matches, or -1 when none does.
     */
    public int getAlbumPosition( long AlbumMSId )
    {
        for( int i = 0;i < mAlbumList.size();i++ )
        {
            AlbumListData data = mAlbumList.get(i);

            if( data.mAlbumMSId == AlbumMSId )
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * These getters return the lists themselves, so a caller's changes affect this object; they
     * are null before scan.
     */
    public ArrayList<AlbumListData> getAlbumList()
    {
        return mAlbumList;
    }

    public ArrayList<MusicListData> getMusicList()
    {
        return mMusicList;
    }

    public ArrayList<ArtistListData> getArtistList()
    {
        return mArtistList;
    }

}
