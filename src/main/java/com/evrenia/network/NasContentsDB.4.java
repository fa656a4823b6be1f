package com.evrenia.network;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import com.evrenia.backuprestore.restore.data.AlbumInfo;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.searchcard.SearchCardDBManager;
import com.evrenia.searchcard.SearchingCard;
import com.evrenia.searchcard.SongCard;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.wellavio.cdreco.R;

/**
 * Reads artist, album and search-card listings from the playlist database for display.
 */
public class NasContentsDB {

	private Context mContext;
	private PlayListDBAccess mPlaylistDB;

	public SQLiteDatabase getCurrentDatabase() {
		return mPlaylistDB.getWritableDatabase();
	}
	
	/**
	 * Builds one entry per search card from its name, id and date.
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
	
	public ArrayList<TrackData> getSearchCardTrack(int id) {
		SearchCardDBManager searchCardDB = new SearchCardDBManager(mContext);
		ArrayList<TrackData> data = new ArrayList<TrackData>();
		List<SongCard> songCards = searchCardDB.getListSongCardBySearchCardId(id);
		
		for(SongCard songcard : songCards){
			TrackData track = songcard.getTrack();
			// Tags each track with the id and type of the song card it came from.
			track.SongCardID = String.valueOf(songcard.getId());
			track.CardType = songcard.getCardType();
			data.add(songcard.getTrack());
		}
		
		return data;
	}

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
				String shadowId = cursor.getString(3);
				// Counts distinct albums by watching album_id change. This works only while the
				// sort keeps each album's rows adjacent within an artist.
				if (lastDBAlbumId == null || !lastDBAlbumId.equals(shadowId)) {
					trackInfo.ArtistAlbumCount++;
					lastDBAlbumId = shadowId;
				}
				trackInfo.DBAlbumArtistId = cursor.getString(9);
				// A track is counted unless it sits on a compilation album whose album artist is
				// this same artist. If either id is null the track is always counted.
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
				if (trackInfo.Artwork == null) {
					trackInfo.Artwork = getArtWork(cursor.getString(5),
							cursor.getString(6));
				}

				if (trackInfo.DBAlbumId == null) {
					trackInfo.DBAlbumId = lastDBAlbumId;
				}
				// Keeps the first non-negative ms_album_id seen for the artist.
				if (trackInfo.AlbumId < 0) {
					int _albumId = cursor.getInt(7);
					if (_albumId >= 0) {
						trackInfo.AlbumId = _albumId;
					}
				}

				// Each destination bit sets one source: 1 is index 0, 2 is index 1 and 4 is index
				// 2. A destination of 5 sets indexes 0 and 2.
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
				// Rows of one artist arrive together because the query sorts by artist_name and
				// then artist_id, so a change of artist_id closes the current group. Any new ORDER
				// BY must keep artist_id grouped.
				if ( next && cursor.getString(0).equals(trackInfo.DBArtistId) ) {
					continue;
				}
				// artists having only compilation tracks are left out
				if (_cnt_compilation != 0) {
					trackInfo.sources.clear();
					if (_nas) {
						trackInfo.sources.set(0);
					}
					if (_iPhone) {
						trackInfo.sources.set(1);
					}
					if (_iPod) {
						trackInfo.sources.set(2);
					}
					listData.add(trackInfo);
				}
				// Clearing trackInfo makes the next pass start a new artist group.
				trackInfo = null;
			}

		} catch (Exception e) {
			Log.e("NasContentsDB", "getArtistList:" + e);
		} finally {
			closeCursor(cursor);
		}

		// Kana is copied from the first journal entry whose artist name equals this one. Artists
		// with no match keep their kana fields unset.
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
		
		// The database is closed only when it was opened here. A database passed in by the caller
		// stays open.
		if (dbClose) {
			db.close();
		}
		return listData;
	}

	/**
	 * Folds every compilation album into one pseudo-artist entry. Returns null when there are no
	 * compilation rows or the query fails.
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
			// "or null" turns a false test into NULL, so COUNT only counts matching tracks. For
			// destinations 1, 3 and 4 the first count is 2, the second 1 and the third 1.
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
					// Each row is one album, so column 0 is that album's track count and the sum
					// gives the total.
					trackCount += cursor.getInt(0);
					if (Artwork == null) {
						Artwork = getArtWork(cursor.getString(1),
						cursor.getString(2));
					}
					if (AlbumId < 0) {
						// Album ids come from the first album in album_name order.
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
				// A source is set when at least one compilation track carries that destination
				// bit.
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
				// A fresh random id is made on every call, so this pseudo-artist's DBArtistId
				// never matches between two calls.
				trackInfo.DBArtistId = UUID.randomUUID().toString();
				trackInfo.ArtistTrackCount = trackCount;
				trackInfo.ArtistAlbumCount = albumCount;
				trackInfo.AlbumId = AlbumId;
				trackInfo.DBAlbumId = lastDBAlbumId;
				trackInfo.Compilation = true;
				trackInfo.sources.clear();
				if (_nas) {
					trackInfo.sources.set(0);
				}
				if (_iPhone) {
					trackInfo.sources.set(1);
				}
				if (_iPod) {
					trackInfo.sources.set(2);
				}
				trackInfo.Artwork = Artwork;
			}
		} catch (Exception e) {
			Log.e("NasContentsDB", "getArtistList:" + e);
		} finally {
			closeCursor(cursor);
			// Closing sits in finally, so it also happens after a failed query.
			if (dbClose) {
				db.close();
			}
		}

		return trackInfo;
	}

	/**
	 * Returns one AlbumInfo per album. Any nonzero compilation value counts as a compilation.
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
	 * Returns one entry per album with track count, summed duration and the sources of its tracks.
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
				// A failure to read ms_album_id gives -1 for that album instead of aborting the
				// whole list.
				try {
					trackInfo.AlbumId = cursor.getLong(3);
				} catch (Exception e) {
					trackInfo.AlbumId = -1;
				}
				trackInfo.Artwork = getArtWork(cursor.getString(4),
						cursor.getString(5));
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
					trackInfo.sources.set(0);
				}
				if (_iPhone) {
					trackInfo.sources.set(1);
				}
				if (_iPod) {
					trackInfo.sources.set(2);
				}

				listData.add(trackInfo);
				next = cursor.moveToNext();

			}
		} catch (Exception e) {
			Log.e("NasContentsDB", "getAlbumList:" + e);
		} finally {
			closeCursor(cursor);
		}

		// The album-artist override runs before the kana merge because that merge matches on
		// Artist and Album. It therefore sees the edited artist name.
		if(listData.size() > 0){
			ArrayList<TrackData> arraylist = getListAlbumArtistEdit(db);
			if(arraylist != null && arraylist.size() > 0){

				for(TrackData trackdata :listData){
					for(TrackData arraydata : arraylist){
						if(trackdata.Album.equals(arraydata.Album)){
							// This runs one extra query for every album whose name matches an edit
							// entry.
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
		CDJournalDB cdjournaldb = new CDJournalDB(mContext);
		ArrayList<TrackData> arraylist = cdjournaldb.getAllAlbumKanaInfo(null);
	    // Release date and kana are taken from the first journal entry matching both artist and
	    // album name.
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
	 * A null or empty albumid lists every album. Otherwise only that album is queried, with the id
	 * bound as a parameter.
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
		        	// An empty ms_album_id maps to -1. A value Long.parseLong rejects ends the
		        	// loop through the catch, and rows added before it are kept.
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
						// Albums are matched to edits by name, and only the edit whose
						// AlbumArtistId equals this album's album artist replaces Artist. The
						// first such edit wins.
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
	
}
