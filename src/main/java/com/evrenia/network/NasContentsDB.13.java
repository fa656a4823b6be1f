package com.evrenia.network;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.searchcard.SongCard;
import java.util.ArrayList;
import java.util.BitSet;

import jp.wellavio.cdreco.R;

/**
 * Reads track, album and artist rows from the playlist database and builds TrackData results.
 */
public class NasContentsDB {

	private PlayListDBAccess mPlaylistDB;
	private Context mContext;

	/**
	 * 引数のalbumidに該当する楽曲の保存先を取得する
	 * (bit0:ローカル bit1:NAS bit2:メディア)
	 * @param mDB データベースオブジェクト(nullの場合は内部で開閉する)
	 * @param albumId albumid
	 * @return 保存先のビットセット
	 */
	public BitSet getAlbumDestination(SQLiteDatabase mDB, String albumId) {
		// The database is closed only when it was opened here, and a caller-supplied one stays
		// open.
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

			// Bits are set only after all three counts succeed, so any query failure returns an
			// empty BitSet.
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
		Log.d("NasContentsDB","send broadcast ");
		Intent intent = new Intent("UPDATE_ALBUM_INFOR_BROADCAST");
		intent.putExtra("get_cdjournal_information", true);
		// A local broadcast reaches only receivers inside this process.
		LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
	}

	/**
	 * Returns the text after the last dot, the whole path when there is no dot, and null for null.
	 * For example, "a/b.tar.gz" gives "gz".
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
	 * Closing errors are swallowed so cleanup in finally blocks never throws.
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
		boolean isOwnerDbAccess = false;
		TrackData orgTrack = null;
		String rest;
		String resta;
		String restAr;

		// Placeholder labels from the card are mapped to the literal values the query must match:
		// title and album become "", artist becomes "<unknown>".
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

			// Only the first matching row is used. Column indexes follow the SELECT list order
			// above.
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

				// The destination bits map to path column pairs: bit0 to 14/15 (local), bit2 to
				// 16/17 (media), bit1 to 18/19 (NAS). For example, destination 5 fills the local
				// and media paths and leaves the NAS paths unset.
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
		// The database is always opened and closed here and is shared by the lookups and the album
		// artist correction below.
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

				// This releases the previous iteration's cursor before it is replaced.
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

					// Rows sharing title, album and artist are kept only when the track number
					// also matches the search card entry.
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
				// For each track, the first edit entry with the same album name and the same album
				// artist id sets AlbumArtist.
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

		// If a query fails, the tracks collected before the failure are still returned.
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
				// The artist counts are set from this single album alone.
				track.ArtistTrackCount = track.AlbumTrackCount;
				track.ArtistAlbumCount = 1;

				closeCursor(cur2);

				/* 全ソース共通: アルバム総再生時間 */
				int at = 0;
				try{
					// An empty or non-numeric duration leaves AlbumDuration at 0.
					at = Integer.parseInt(cur.getString(11));
				}catch(Exception ex){
				}
				track.AlbumDuration = at;
				// The album columns are read by position from SELECT *, so these indexes depend on
				// the album table's column order.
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
				// AlbumId is a long, so it is compared in decimal text form: AlbumId 42 matches
				// "42" but not "042". The first matching entry wins.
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
				// Titles are compared upper-cased, and the shorter must be a prefix of the longer:
				// "Song" matches "SONG (LIVE)" in either order.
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
					// The album names are compared case-sensitively, with the shorter as a prefix
					// of the longer.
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
		// Returns "" when no row with this track number passes both prefix checks.
		return trName;
	}


	public int checkCountALbumTable(){
		SQLiteDatabase mDB = mPlaylistDB.getWritableDatabase();
		// Stays -1 when the query fails.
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

}
