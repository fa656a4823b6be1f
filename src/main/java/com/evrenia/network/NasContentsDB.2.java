package com.evrenia.network;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.tageditor.source.LocalMusicSource;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import jp.wellavio.cdreco.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class NasContentsDB {

	private Context mContext;
	private boolean cancelFlag = false;
	private PlayListDBAccess mPlaylistDB;


	public enum db_type {
		type_nas,
		type_local,
		type_media,
		type_local_media,
		type_local_nas
	}

	private class AlbumData{//nasから受け取った1アルバム分のreco情報
		String AlbumName;
		String AlbumArtist;

		List<TrackData> listTrack = new ArrayList<TrackData>();
	}


	/**
	 * Imports one album from NAS JSON (album_info, cdreco_info, track_info). Any exception is
	 * logged and ends the import; rows already written stay, since no transaction is opened here.
	 */
	public void addDBfromJson(SQLiteDatabase db, String json_string, String albumJacketPath, String target_track_no, String target_track_title, String nas_path) {

		boolean sharedDBflg = false;
		// With a null db this method opens its own writable database and closes it in finally; a
		// database passed in by the caller is left open.
		if (db == null) {
			db = mPlaylistDB.getWritableDatabase();
			sharedDBflg = true;
		} else {
			sharedDBflg = false;
		}

		// 23 placeholders, one per track column. Compiled once and reused by setTrack for every
		// track, then closed in finally.
		SQLiteStatement stmt = db
				.compileStatement("INSERT INTO track VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

		try {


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


			compilation = getJsonString(albumInfoJson, "compilation");

			album_artist = getJsonString(albumInfoJson, "album_artist");

			disc_total_no = getJsonString(albumInfoJson, "disc_total_no");
			disc_no = getJsonString(albumInfoJson, "disc_no");
			track_total_no = getJsonString(albumInfoJson, "track_total_no");
			year = getJsonString(albumInfoJson, "year");
			toc = getJsonString(albumInfoJson, "toc");
			if (album_artist == null || album_artist.equals("")) {
				album_artist = mContext.getString(R.string.unknown_local_manager);
			}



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
				// re-importing the same source path overwrites the same jacket file.
				albumJacketPath = mContext.getFilesDir()+"/jacket/"+albumJacketFile.hashCode();
				CdrecoUtil.CopyFile(srcJacketPath,albumJacketPath);
			}



			String strAlbumName = album_name;

			AlbumData AlbumDataitem = new AlbumData();

			AlbumDataitem.AlbumName			= strAlbumName;
			AlbumDataitem.AlbumArtist		= album_artist;

			JSONObject elm = null;

			JSONObject cdrecoInfo = json.getJSONObject("cdreco_info");
			JSONArray track_info = json.getJSONArray("track_info");


			// for a compilation the album is registered under the artist of its first track
			String albumArtistName = album_artist;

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
					if(TextUtils.isEmpty(artist))
						artist="<unknown>";
					trackDataitem.Artist = artist;


					AlbumDataitem.listTrack.add(trackDataitem);
				}

				// Tracks whose track_no failed to parse have TrackNo 0 and sort first. An empty
				// track_info makes get(0) below throw, so nothing is imported.
				Collections.sort(AlbumDataitem.listTrack, new Comparator<TrackData>() {
					@Override
					public int compare(TrackData arg0, TrackData arg1) {
						return 	arg0.TrackNo - arg1.TrackNo;
					}
				});

				albumArtistName = AlbumDataitem.listTrack.get(0).Artist;


			}

			String artist_id = setArtist(db, albumArtistName, null);
			String AlbumId;

				AlbumId = getNextAlbumId(db,artist_id,album_name);


				TrackData albumInfo = getAlbum(db,AlbumId);

				int duration = 0;
				if(albumInfo != null){
					// Starts from the duration already stored for the album so that tracks added
					// now are summed onto it.
					duration = albumInfo.AlbumDuration;//一旦設定されてるものを取得
				}


				// A track needs both a matching title and a matching track number here to count as
				// present.
				List<TrackData> listDBTrack = getAlbumTrack(db,albumInfo.DBAlbumId);

				boolean 	insertalbum = false;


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

					// ALAC tracks are never registered.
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


					String track_artist_id = setArtist(db, artist, null);

					boolean addFlg = true;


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

					// Only tracks not already on the album add their duration. The row is still
					// inserted below either way.
					if (addFlg) {
						duration += Integer.parseInt(np_duration);
					}

					if ((compilation != null) && compilation.equals("1") ) {
						// Only the first element of track_info can switch the album to its track
						// artist. If that element was skipped by the filters above, this never
						// happens.
						if (j == 0 && !album_artist.equals(artist)) {
							artist_id = track_artist_id;
						}
					}



					setTrack(db, stmt, av_format, av_file_type, bitrate,
							track_artist_id, bmp, comment, composer, np_duration,
							genere, track_group, track_no, track_title,
							track_path, "", AlbumId, nas_path, getJsonString(cdrecoInfo, "shortDirPath"), "","","");
					insertalbum = true;

				}


				// Builds a key from the album name plus every sorted track's title and artist,
				// e.g. "Best" with (A, X), (B, Y) gives "Best_A_X_B_Y".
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

				// The album row is written only if at least one track was inserted. If every track
				// was filtered out or was ALAC, no album is written.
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
			Log.e("NasContentsDB", "addDBfromJson:" + e);
		} finally {
				stmt.close();
				if (sharedDBflg) {
					db.close();
				}

		}

	}

	public void cancelDB(){
		cancelFlag = true;
	}

	public void updateDBFromMsId(LocalMusicSource.AlbumListData mAlbumData){
		ArrayList<LocalMusicSource.MusicListData> listTrack = mAlbumData.mTrackList;
		SQLiteDatabase db = mPlaylistDB.getWritableDatabase();
		try{
			for(LocalMusicSource.MusicListData item :listTrack){
				db_type type = db_type.type_local;
				long id = item.id;

				// location 2 is keyed by mediaId as type_media. location 3 keeps item.id as
				// type_local_media, and everything else is type_local. The re-add loop below uses
				// the same id choice.
				if(item.location == 2){
					type = db_type.type_media;
					id = item.mediaId;
				}else if(item.location == 3) {
					type = db_type.type_local_media;
				}

				// Exceptions from the deletes are swallowed. The database is closed before the
				// media provider rescan re-adds each track.
				deleteTrackFromMsId(db,id,type);
			}
		}catch (Exception e){

		}finally {
			db.close();
		}

		MediaProviderScan mediaProvider = new MediaProviderScan(mContext);

		//曲を登録
		mediaProvider.scan(null);

		ArrayList<MediaProviderScan.MusicListData> mediaTrackList = mediaProvider.getMusicList();
		ArrayList<MediaProviderScan.ArtistListData> mediaAristList = mediaProvider.getArtistList();

		for(LocalMusicSource.MusicListData item : listTrack){
			long id = item.id;
			if(item.location == 2){
				id = item.mediaId;
			}
			updatelocalDBFromMsId(id,mediaTrackList,mediaAristList);
		}

	}

	public void updateChangeLocalDB(ArrayList<String> old_album_title,ArrayList<String> old_artist,
									String new_album_title,ArrayList<String> new_tag_track_no,
									ArrayList<String> new_tag_artist,ArrayList<String> new_tag_title,
									String new_artist,ArrayList<String> new_tag_album_title){

		SQLiteDatabase db = mPlaylistDB.getWritableDatabase();
		try{
			int i = 0;
			// The title and artist lists are indexed in step with new_tag_album_title. If either
			// is shorter, the exception is swallowed after the earlier deletes have run.
			for(String item : new_tag_album_title){
				deleteTrackFromName(db, new_tag_title.get(i), new_artist, item, new_tag_artist.get(i), db_type.type_local);
				i++;
			}
		}catch (Exception e){

		}finally {
			db.close();
		}

		return;

	}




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
			// For "/music/a/b.flac": file_name "b.flac", dir_path "/music/a/",
			// dir_path_no_separator "/music/a". Without a "/", these stay null and all ms ids stay
			// 0.
			if(split_str.length > 1){
				file_name = split_str[split_str.length-1];
				dir_path = path.substring(0,path.length()-file_name.length());
				dir_path_no_separator = path.substring(0,path.length()-(file_name.length()+1));
			}

			MediaProviderScan mMediaProvider = new MediaProviderScan(mContext);
			mMediaProvider.scan(null);
			ArrayList<MediaProviderScan.MusicListData> mediaTrackList = mMediaProvider.getMusicList();
			for(MediaProviderScan.MusicListData item : mediaTrackList){
				// location 2 entries are skipped. The rest are matched against both forms of the
				// directory.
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
			if (csr.moveToFirst()){

				// Positions 2, 3 and 17 are artist_id, album_id and dir_path in the column order
				// that the INSERT ... SELECT below copies.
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


			sql = "SELECT * FROM track where nas_file_path = ?";
			csr = db.rawQuery(sql, new String[]{file_name});

			int copyCount = 0;
			while (csr.moveToNext()) {
				copyCount++;
			}




			//すでに同じもの（nas)が登録されている
			if(copyCount==2) {
				return true;
			}

			sql = "SELECT * FROM track where nas_file_path = ?";
			csr = db.rawQuery(sql, new String[]{file_name});

			String targetID = id;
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
				// A single matching row stored outside the music root is duplicated under a new
				// UUID, and the copy gets the local file fields. With no stored path or a
				// different count, the row for id is updated in place.
				if (!localDir.contains(rootDir)) {
					if (localDir.length() == 0 || copyCount != 1 ) {
					} else {
						String uuidString = UUID.randomUUID().toString();
						targetID = uuidString;

						// Copies every column of the row for id except track_id, which takes the
						// new UUID. The column list must stay in table order.
						sql = "INSERT INTO track " +
								"SELECT ?,ms_track_id,artist_id,album_id,av_format,av_file_type,bitrate,bmp,comment,composer,duration,genere,track_group,track_no,track_title,destination,file_path,dir_path,nas_file_path,nas_dir_path,ms_media_track_id,media_file_path,media_dir_path " +
								"FROM track where track_id = ?";
						db.execSQL(sql, new String[]{uuidString, id});

					}

				}

			}else if(!TextUtils.isEmpty(nas_path)){
				String uuidString = UUID.randomUUID().toString();

				targetID = uuidString;
				sql = "INSERT INTO track " +
						"SELECT ?,ms_track_id,artist_id,album_id,av_format,av_file_type,bitrate,bmp,comment,composer,duration,genere,track_group,track_no,track_title,destination,file_path,dir_path,nas_file_path,nas_dir_path,ms_media_track_id,media_file_path,media_dir_path " +
						"FROM track where track_id = ?";
				db.execSQL(sql, new String[] {uuidString,id});

			}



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
		// Always returns true, including after a caught exception.
		return true;
	}



	public boolean updatelocalDBFromMsId(Long updateMsId,ArrayList<MediaProviderScan.MusicListData> albumTrackList,ArrayList<MediaProviderScan.ArtistListData> artistList){
		boolean result = false;

		MediaProviderScan.MusicListData targetMusicData = null;

		// Takes the first track whose MediaStore id or media id equals updateMsId. Returns false
		// when none matches.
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

		// Updates just this one track and reports success only when updateDBStart returns 1.
		int updateResult = updateDBStart(musicList,artistList,targetMusicData.mAlbum,targetMusicData.mArtist.mArtistName,targetMusicData.mAlbum.mAlbumName,targetMusicData.Track+"", false);
		if(updateResult == 1){
			result = true;
		}

		return result;


	}

}
