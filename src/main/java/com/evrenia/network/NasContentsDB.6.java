package com.evrenia.network;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.evrenia.backuprestore.restore.data.TrackInfo;
import com.evrenia.cdcreater.data.TrackData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Reads album and track rows from the playlist database into TrackData and TrackInfo lists. Each
 * public method accepts a null database and then opens one from mPlaylistDB and closes it before
 * returning. A database passed in is left open for the caller.
 */
public class NasContentsDB
{
    private Context					mContext;
    private PlayListDBAccess		mPlaylistDB;

    /**
     * Returns one TrackData per album whose compilation column is "1", ordered by album_name. If a
     * query fails, the albums built so far are still returned.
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
                    // Album ids that cannot be parsed, including null, become -1.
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
                // Artist stays null when no artist row matches.
                cAR = db.rawQuery("SELECT * FROM artist where artist_id = ?", new String[] { "" + artistId });
                if (cAR.moveToFirst())
                {
                    artist = cAR.getString(2);
                }
                item.DBArtistId = artistId;
                item.Artist = artist;

                // アーティストカナ取得
                CDJournalDB jourNalDB = new CDJournalDB(mContext);
                TrackData td = jourNalDB.getArtistKanaByArtist(artist);
                item.CDJorunalArtistKana = td.CDJorunalArtistKana;
                item.UserArtistKana = td.UserArtistKana;

                // Counts this album's tracks and collects their artist ids. ArtistAlbumCount
                // starts at 1 and may be raised by the pass below.
                sqlString = "SELECT * FROM track where album_id = ?";
                cT = db.rawQuery(sqlString, new String[] { cA.getString(0) });
                item.AlbumTrackCount = cT.getCount();
                item.ArtistTrackCount = item.AlbumTrackCount;
                item.ArtistAlbumCount = 1;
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
                // The artist cursor is closed on every pass so only one is open at a time. The
                // finally block releases any cursor left open by an exception.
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
            // Single-count pass. For each album td, if its artist also appears as a track artist
            // on another album, its ArtistAlbumCount goes from 1 to 2; the flag allows only one
            // increment. If that other album comes earlier in the list, td also takes over its
            // DBAlbumId. Example: A is at index 0 and B at index 1, and B's artist has a track on
            // A, so B gets A's DBAlbumId and a count of 2. The rewritten id feeds the comparisons
            // that follow, so the result depends on list order.
            boolean compYesNo = false;
            for (TrackData td2 : list)
            {
                for (String s : td2.mListTrackArtistId)
                {
                    // Comparing DBAlbumId skips the album itself. After a rewrite, it also skips
                    // the album whose id was taken.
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

        // The database is closed only when it was opened here. This point is reached even after a
        // query error, because the catch swallows it.
        if (closeDB)
        {
            db.close();
        }
        return list;
    }

    /**
     * Returns the tracks of albumData's album, but only if that album is marked as a compilation;
     * otherwise the list is empty. The result is sorted by TrackNo.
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
                        // On a parse failure, here and below, the field keeps its TrackData
                        // default.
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

                    // Album name and artwork come from the track's own album_id row, looked up
                    // once per track.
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
                    // Bit 0x01 maps to source index 0, 0x02 to index 1 and 0x04 to index 2. Only
                    // the paths of set bits are filled. Example: dest 5 sets indexes 0 and 2 and
                    // fills the local and media paths, leaving the NAS paths untouched.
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
                    // The per-track lookup cursors are closed on every pass so they do not pile up
                    // across tracks.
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

        // Sorts the in-memory list after the database is closed. Collections.sort is stable, so
        // tracks with equal TrackNo, including those whose number failed to parse, keep query
        // order.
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
     * Returns one album's tracks joined with their album and artist rows, in numeric track_no
     * order, with AlbumArtist filled from the album's artist list. A null albumId returns an empty
     * list without touching the database.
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
            // The cursor indexes read below follow this column order, 0 to 21. Adding or moving a
            // column means renumbering the getters.
            StringBuilder str = new StringBuilder();
            str.append("SELECT ");
            str.append("track_id,album.album_id,artist.artist_id,");
            str.append("ms_track_id,ms_media_track_id,ms_album_id,");
            str.append("track_title,duration,track_no,destination,");
            str.append("dir_path,file_path,media_dir_path,media_file_path,nas_dir_path,nas_file_path,");
            str.append("album_name,compilation,jacket_url,nas_jacket_url,");
            str.append("artist_name,");
            str.append("album.artist_id ");
            // This is an inner join, so a track whose album or artist row is missing is left out.
            str.append("FROM track,album,artist ");
            str.append("WHERE track.album_id=album.album_id ");
            str.append("AND track.artist_id=artist.artist_id ");
            str.append("AND track.album_id=? ");
            // The cast makes track_no sort as a number, so "10" comes after "9" instead of after
            // "1".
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
                try
                {
                    // Fallbacks when a read fails: AlbumId becomes -1, Duration 0 and TrackNo 1.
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

                // A failure reading the title or the destination ends the loop with break. Tracks
                // already added are kept.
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
                // getString returns null for a NULL column. Calling equals on it throws, and the
                // outer catch then ends the scan.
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

        // This must run before the database is closed below. The first entry's Artist is copied to
        // every track.
        if (list.size() > 0)
        {
            ArrayList<TrackData> albumList = getAlbumAristList(db, albumId);
            if (albumList != null && albumList.size() > 0)
            {
                for (TrackData td : list)
                {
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
     * Returns NAS-side track info for one album: only tracks with a non-null nas_file_path, with
     * values kept as stored strings, in numeric track_no order. A null or empty albumId returns an
     * empty list.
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
            // This is an inner join with artist, so tracks without an artist row are dropped.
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
}
