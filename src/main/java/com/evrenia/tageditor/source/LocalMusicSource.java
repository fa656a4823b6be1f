/*
 * Builds the track and album lists from MediaStore audio rows. scan() filters the rows by path and
 * by the media-visibility preference, overlays tag values stored in MediaTrackDB, and groups the
 * tracks into AlbumListData entries. App-folder tracks and MediaStore tracks are collected apart,
 * then mergeToMusicList() folds matching pairs into one entry. reconst() then rebuilds each
 * album's sorted track list, total time, compilation flag and artist. The getters read the lists
 * that scan() fills, so scan() must run first, while convertTrackDataToAlbumList() builds one
 * album from TrackData records on its own.
 */
package com.evrenia.tageditor.source;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.MediaTrackDB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.wellavio.ioutils.MediaHeader;

/***
 * 端末内の楽曲・アルバム一覧を MediaStore と cd_reco.db から構築する
 */
public class LocalMusicSource {
	private Context mContext = null;
	/**
	 * Created at the start of each scan() and released at its end, and used only to reread album
	 * and title tags from app-folder files.
	 */
	private MediaMetadataRetriever mmr;
	private ArrayList<MusicListData> mMusicList;
	private ArrayList<AlbumListData> mAlbumList;
	
	/**
	 * MediaStore-origin tracks (location 2) from the last scan; rows folded into an app-folder
	 * track stay in this list with isMerged set.
	 */
	private ArrayList<MusicListData> mediaList;
	
	private MyPreferences mMyPref;
	/**
	 * Read once in the constructor, so a later change to the preference applies only to a new
	 * LocalMusicSource.
	 */
	private boolean isAndroidMusicDataInclude; 

	private MediaTrackDB db; 
	/**
	 * Reloaded by each scan(); getMediaTrackById() removes every entry it returns, so the list
	 * shrinks as rows are matched.
	 */
	private List<MediaTrackDB.MediaTrack> mediaTracks;
	private MediaHeader mediaHeader = null;

	public LocalMusicSource(Context context) {
		mContext = context;
		mMyPref = new MyPreferences(mContext);
		db = new MediaTrackDB(mContext);
		isAndroidMusicDataInclude = mMyPref.GetMediaVisible();
		mediaHeader = new MediaHeader();
	}

	/***
	 * アプリフォルダ由来の楽曲と MediaStore 由来の楽曲を mMusicList にまとめる
	 * 
	 * @param source1 アプリフォルダ由来の楽曲
	 * @param source2 MediaStore 由来の楽曲
	 */
	private void mergeToMusicList(ArrayList<MusicListData> source1,
			ArrayList<MusicListData> source2) {
		// Title, Album, Artist, Track が一致する曲は location = 3 として一件にまとめる
		for (MusicListData item2 : source1) {
			// Every source2 item that matches is flagged isMerged so the second loop skips it, but
			// only the first match adds a combined entry; e.g. two MediaStore rows equal to one
			// app-folder track give one location-3 entry.
			boolean isDouble = false;
			for (MusicListData item3 : source2) {
				// mAlbum.equals goes through AlbumListData.equals, so albums match by album ID or
				// by name plus artist.
				if (item2.Title.equals(item3.Title)
						&& item2.mAlbum.equals(item3.mAlbum)
						&& item2.Artist.equals(item3.Artist)
						&& item2.Track == item3.Track) {
					// The clone shares the app-folder track's AlbumListData and records the
					// MediaStore row id as mediaId, leaving the source object untouched.
					MusicListData item = item2.clone();
					item.mediaId = item3.id;
					item3.isMerged = true;
					item.location = 3;
					if (!isDouble) {
						mMusicList.add(item);
					}
					isDouble = true;
				}
			}
			if (isDouble == false) {
				// Unmatched app-folder tracks keep their default mediaId of 0.
				mMusicList.add(item2);
			}
		}
		for (MusicListData item2 : source2) {
			if (item2.isMerged == false) {
				// For MediaStore-only tracks, id and mediaId hold the same row id.
				item2.mediaId = item2.id;
				mMusicList.add(item2);
			}
		}
	}

	/***
	 * DB のエントリから，指定された Id の MediaTrack を(あれば)取得する
	 * @param Id
	 * @return 見つかったエントリ．無ければ null を返す
	 */
	private MediaTrackDB.MediaTrack getMediaTrackById(String Id) {
		MediaTrackDB.MediaTrack mediaTrackEntry = null;

		// Linear search on the string form of the MediaStore row id; the first equal entry wins.
		for (MediaTrackDB.MediaTrack keyValue : mediaTracks) {
			if (keyValue.Id.equals(Id)) {
				mediaTrackEntry = keyValue;
				break;
			}
		}

		// 一度見つかったエントリは削除して，同じエントリを二度取り出さないようにする
		if( mediaTrackEntry != null )
			mediaTracks.remove(mediaTrackEntry);
		return mediaTrackEntry;
	}

	/***
	 * MediaStore から楽曲とアルバムの一覧を構築する
	 */
	public void scan() {
		mmr = new MediaMetadataRetriever();
		// Reloaded here because earlier lookups removed matched entries from the previous list.
		mediaTracks = db.getMediaTrackDataList();
		mMusicList = new ArrayList<MusicListData>();
		mAlbumList = new ArrayList<AlbumListData>();
		// Collects the app-folder tracks (location 0); they are passed as the first argument of
		// mergeToMusicList.
		ArrayList<MusicListData> source2 = new ArrayList<MusicListData>();
		mediaList = new ArrayList<MusicListData>();

		ContentResolver resolverMusic = mContext.getContentResolver();
		
		// Keeps rows flagged as music, drops notification, alarm and ringtone sounds, and returns
		// rows ordered by album, then track.
		String selection = MediaStore.Audio.Media.IS_MUSIC + "=1";
		selection += " AND " + MediaStore.Audio.Media.IS_NOTIFICATION + "=0";
		selection += " AND " + MediaStore.Audio.Media.IS_ALARM + "=0";
		selection += " AND " + MediaStore.Audio.Media.IS_RINGTONE + "=0";
		Cursor cursorMusic = resolverMusic.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
		                                         selection, null, MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TRACK);
		
		if (cursorMusic != null) {
			HashMap<Long, String> artistHash = new HashMap<Long, String>();
			while (true) {
				// カーソル移動で例外が起きた場合もそこで読み込みを打ち切る
				boolean hasNext = false;
				try {
					hasNext = cursorMusic.moveToNext();
				} catch (Exception e) {
				}
				if (!hasNext) {
					break;
				}

				// (1) 楽曲のファイルパス
				String path = cursorMusic.getString(cursorMusic.getColumnIndex(MediaStore.Audio.Media.DATA));						
				// With the preference off, a row survives only if it ends in .m4a or .flac and its
				// path contains /cdreco/ or /tair/; with it on, every non-null, non-WMA path
				// passes.
				if( path == null ){
					continue;
				}
				else if( path.endsWith(".wma") || path.endsWith(".WMA") ){
					// WMA は扱わない
					continue;
				}
				else if( !isAndroidMusicDataInclude && !path.endsWith(".m4a") && !path.endsWith(".flac") ){
					// Android 側の楽曲を含めない設定では m4a, flac のみを対象とする
					continue;
				}
				else if( !isAndroidMusicDataInclude && !path.contains("/cdreco/") && !path.contains("/tair/") ) {
					// Android 側の楽曲を含めない設定ではアプリフォルダ内のみを対象とする
					continue;
				}
				
				MusicListData musicListData = new MusicListData();
				//
				// (2) location の設定
				//
				// アプリフォルダ内の m4a, flac 以外は MediaStore 由来として扱う
				if( !(path.contains("/cdreco/") || path.contains("/tair/"))
						|| !(path.endsWith(".m4a") || path.endsWith(".flac")) ) {
					musicListData.location = 2;
				}
				musicListData.id = cursorMusic.getLong((cursorMusic
						.getColumnIndex(MediaStore.Audio.Media._ID)));
				new MediaTrackDB(mContext);
				// cd_reco.db に登録されている情報 (あれば)
				MediaTrackDB.MediaTrack data = getMediaTrackById(String.valueOf(musicListData.id));

				//
				// (3) アルバム ID
				//
				long albumId = cursorMusic
						.getLong(cursorMusic
								.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
				//
				// (4) アルバム名，アーティスト名，タイトル
				//
				String album = cursorMusic
						.getString(cursorMusic
								.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				String artist_ = cursorMusic
						.getString(cursorMusic
								.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				String title_ = cursorMusic
						.getString(cursorMusic
								.getColumnIndex(MediaStore.Audio.Media.TITLE));
				// Only MediaStore-origin rows take album, artist and title from the DB, though the
				// jacket further down is applied to either kind.
				if (musicListData.location == 2) {
					// MediaStore 由来のデータは cd_reco.db の情報を優先する
					if (data != null) {
						if (data.Album != null) album = data.Album;
						if (data.Artist != null) artist_ = data.Artist;
						if (data.Title != null) title_ = data.Title;
					}
				} else {
					// アルバム名がフォルダ名，タイトルがファイル名になっている場合はファイルのタグから読み直す
					String[] separatedPath = path.split("/");
					// The second-to-last path segment is the parent folder, e.g.
					// /sdcard/cdreco/Blue/01.m4a gives Blue; on a match the file's album tag is
					// read instead, and a missing tag or a failure leaves an empty album.
					if (album != null && album.equals(separatedPath[separatedPath.length - 2])) {
						try {
							mmr.setDataSource(path);
							album = mmr
									.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
							if (album == null) {
								album = "";
							}
						} catch (Exception e) {
							album = "";
						}
					}
					// When the title equals CdrecoUtil.getPreffix of the file name, the title tag
					// is read from the file; any failure leaves an empty title.
					if (title_.equals(CdrecoUtil.getPreffix(new File(path).getName()))) {
						title_ = "";
						try {
							mmr.setDataSource(path);
							title_ = mmr
									.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
							if (title_ == null) {
								title_ = "";
							}
						} catch (Exception e) {
						}
					}
				}
				String albumPath = new File(path).getParentFile()
						.getAbsolutePath();
				// アルバムのアーティストは，そのアルバム ID で最初に見つかった曲のアーティストとする
				String albumArtist = artistHash.get(albumId);
				if (albumArtist == null) {
					artistHash.put(albumId, artist_);
					albumArtist = artist_;
				}
				AlbumListData key = new AlbumListData(albumId, album,
						albumPath, albumArtist);
				boolean isSameAlbum = false;
				// An existing album matches on the same MediaStore album ID or on equal name and
				// first-track artist, so tracks with different MediaStore IDs can share one
				// AlbumListData.
				for (AlbumListData albumListData : mAlbumList) {
					if (albumListData.mAlbumId == albumId
							|| (albumListData.mAlbum.equals(album) && albumListData.mArtist_
									.equals(albumArtist))) {
						isSameAlbum = true;
						if (musicListData.location == 0) {
							// アプリフォルダ側のパスと ID を優先する
							albumListData.mAlbumPath = albumPath;
							albumListData.mAlbumId = key.mAlbumId;
						}
						// From here, key is the shared album object, so the jacket and ID list
						// below update the existing entry.
						key = albumListData;
						break;
					}
				}
				// cd_reco.db に登録されているジャケット情報を復元
				if( data != null && data.Jacket != null )
					key.mAlbumArt = data.Jacket;
				if (isSameAlbum == false) {
					mAlbumList.add(key);
				}
				// The ID is appended once per track, so the list can hold the same ID many times;
				// getAlbumPosition() searches it.
				key.mAlbumMSIdList.add(albumId);
				musicListData.mAlbum = key;
				musicListData.Artist = artist_;
				// The <unknown> placeholder becomes an empty artist, while albumArtist above keeps
				// the raw cursor value.
				if (musicListData.Artist.equalsIgnoreCase("<unknown>")) {
					musicListData.Artist = "";
				}
				musicListData.Title = title_;
				musicListData.Track = cursorMusic
						.getInt(cursorMusic
								.getColumnIndex(MediaStore.Audio.Media.TRACK));
				if (musicListData.Track == 0) {
					// MediaStore にトラック番号が無ければファイルから読む
					musicListData.Track = mediaHeader
							.ReadMediaTrackNumber(path);
					// A negative result from the header reader is stored as 0.
					if (musicListData.Track < 0) musicListData.Track = 0;
				}
				// Only the last three digits are kept, e.g. 2005 becomes 5 and 1012 becomes 12,
				// which also bounds the value to -999..999.
				musicListData.Track %= 1000;
				musicListData.Duration = cursorMusic.getLong(cursorMusic
						.getColumnIndex(MediaStore.Audio.Media.DURATION));
				int yearInt = cursorMusic
						.getInt(cursorMusic
								.getColumnIndex(MediaStore.Audio.Media.YEAR));
				// A year of 0 is stored as an empty string.
				musicListData.Year = (yearInt != 0) ? String.valueOf(yearInt) : "";
				musicListData.Genre = null;						
				musicListData.Path = path;
				musicListData.ext = "unknown";
				// The extension is the text after the last dot, e.g. /a/01.flac gives flac.
				final String[] extSplit = path.split("\\.");

				if (extSplit.length > 0) {
					musicListData.ext = extSplit[extSplit.length - 1];
				}
				
				// Location 0 goes to the app-folder list and everything else to mediaList;
				// mergeToMusicList then combines both into mMusicList.
				if (musicListData.location == 0) {
					source2.add(musicListData);
				} else {
					mediaList.add(musicListData);
				}
			}
			cursorMusic.close();
			mergeToMusicList(source2, mediaList);
		}
		// Runs even if the music query returned null; with no albums collected, it changes
		// nothing.
		Cursor cursorAlbum = resolverMusic.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
		                                    null, null, null, null);
		if (cursorAlbum != null) {
			while (cursorAlbum.moveToNext()) {
				long albumId = cursorAlbum.getLong(cursorAlbum
						.getColumnIndex(MediaStore.Audio.Albums._ID));
				// Only the album whose current mAlbumId equals this row gets the art cache path,
				// artist and id; the artist set here is overwritten later by reconst().
				for (AlbumListData key : mAlbumList) {
					if (key.mAlbumId == albumId) {
						key.mAlbumArtCache = cursorAlbum.getString(cursorAlbum
								.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
						key.mArtist = cursorAlbum
								.getString(cursorAlbum
										.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
						if (key.mArtist.equalsIgnoreCase("<unknown>")) {
							key.mArtist = "";
						}
						key.id = cursorAlbum.getLong(cursorAlbum
								.getColumnIndex(MediaStore.Audio.Albums._ID));
					}
				}
			}
			cursorAlbum.close();
		}
		// Released before reconst(), which uses only the lists built above.
		try { mmr.release(); } catch (IOException e) { }
		reconst();
	}

	
	/***
	 * mMusicList から各アルバムの曲一覧，合計時間，コンピレーションかどうか，アーティストを作り直す
	 */
	private void reconst() {
		// Albums are sorted by name, so the positions used by getAlbum and the lookups follow that
		// order.
		Collections.sort(mAlbumList, new AlbumnComparator());
		for (AlbumListData key : mAlbumList) {
			// Totals and track lists are rebuilt from scratch, so values from any earlier pass are
			// discarded.
			key.mTotalTime = 0;
			key.mTrackList = new ArrayList<MusicListData>();
			key.mCompilation = false;
		}
		// Each track in mMusicList adds its duration and itself to the album it points to;
		// MediaStore rows folded into an app-folder track are not in mMusicList, so they are not
		// counted.
		for (MusicListData music : mMusicList) {
			AlbumListData key = music.mAlbum;
			key.mTotalTime += music.Duration;
			key.mTrackList.add(music);
		}
		for (AlbumListData key : mAlbumList) {
			Collections.sort(key.mTrackList, new TrackComparator());
		}
		for (AlbumListData key : mAlbumList) {
			// An album is a compilation when any track's artist differs from the first sorted
			// track's artist, and its mArtist becomes that first artist; e.g. tracks by X, X, Y
			// give artist X and compilation true.
			String albumArtist = key.mTrackList.get(0).Artist;
			for (MusicListData music : key.mTrackList) {
				if (!music.Artist.equals(albumArtist)) {
					key.mCompilation = true;
					break;
				}
			}
			key.mArtist = new String(albumArtist);
		}
	}
	/**
	 * Returns the MediaStore-origin list from the last scan, including merged rows; it is null
	 * before scan().
	 */
	public List<MusicListData> getTracksOfMedia(){
		return mediaList;
	}
	public int getAlbumCount() {
		return mAlbumList.size();
	}

	/**
	 * Positions at or past the end return null; a negative position throws from ArrayList.get.
	 */
	public AlbumListData getAlbum(int position) {
		if( position >= mAlbumList.size() )
			return null;
		else 
			return mAlbumList.get(position);
	}
	
	
	/**
	 * Checks every MediaStore album ID collected for each album; indexOf uses
	 * AlbumListData.equals, so it returns the first album equal by ID or by name and artist, and
	 * -1 when no album holds the ID.
	 */
	public int getAlbumPosition(long id) {
		for(AlbumListData album: mAlbumList) {
			for(Long i: album.mAlbumMSIdList) {
				if(i == id) {
					return mAlbumList.indexOf(album);
				}
			}
		}
		return -1;
	}
	
	/**
	 * Exact, case-sensitive name match; the first match in sorted order wins, and the result is -1
	 * if none.
	 */
	public int getAlbumPositionByName(String name) {
		for(AlbumListData album: mAlbumList) {
			if(album.mAlbum.equals(name)) {
				return mAlbumList.indexOf(album);
			}
		}
		return -1;
	}
	
	/**
	 * Copies each non-null DB field; album name and jacket go to the shared AlbumListData, so
	 * every track of that album sees them.
	 */
	private void replaceData(MusicListData music, MediaTrackDB.MediaTrack d) { 
		if (d.Album != null) {
			music.mAlbum.mAlbum = d.Album;
		}
		if (d.Artist != null) {
			music.Artist = d.Artist;
		}
		if (d.Title != null) {
			music.Title = d.Title;
		}
		if (d.Genre != null) {
			music.Genre = d.Genre;
		}
		if (d.Jacket != null) {
			music.mAlbum.mAlbumArt = d.Jacket;
		}
		if (d.Year != null) {
			music.Year = d.Year;
		}
		if (d.Gnid != null) {
			music.gnid = d.Gnid;
		}
		if (d.Gnxd != null) {
			music.gnxd = d.Gnxd;
		}
	}
	/*** 
	 * TrackData の一覧から一枚分の AlbumListData を構築する．
	 * 一覧が null または空なら空の AlbumListData を返す．
	 */
	public AlbumListData convertTrackDataToAlbumList(ArrayList<TrackData> objectList,
			String albumArtist) {
		// Returned unchanged for null or empty input, with mAlbumMSIdList and mTrackList left
		// null.
		AlbumListData albumListData = new AlbumListData();
		ArrayList<MusicListData> _musicList;
		if (objectList == null || objectList.size() <= 0) {
			return albumListData;
		}
		// The first record supplies the album ID, album name and matching artist; the caller's
		// albumArtist becomes mArtist at the end.
		String tmpArtist = objectList.get(0).Artist;
		if (tmpArtist.equals("<unknown>")) {
			tmpArtist = "";
		}
		albumListData = new AlbumListData(objectList.get(0).AlbumId,
				objectList.get(0).Album, "", tmpArtist);
		long tmpDuration = 0;

		String localPathPrefix = mMyPref.GetBoxRootPath();
		String path = "";
		// Drops the first two segments of the root path, e.g. /storage/emulated/0 splits into "",
		// storage, emulated, 0 and becomes /emulated/0/cdreco.
		String[] separatedPath = localPathPrefix.split("/");
		// 最初の 2 要素を除いて連結する
		for (int i = 2; i < separatedPath.length; i++) {
			path = path + "/" + separatedPath[i];
		}
		path += "/cdreco";

		_musicList = new ArrayList<MusicListData>();
		for (TrackData trackData : objectList) {
			tmpDuration += trackData.Duration;
			MusicListData musicListData = new MusicListData();
			musicListData.Title = trackData.Title;
			musicListData.mAlbum = albumListData;
			musicListData.Artist = (trackData.Artist.equals("<unknown>")) ? ""
					: trackData.Artist;
			musicListData.Duration = trackData.Duration;
			musicListData.Track = trackData.TrackNo;
			musicListData.TitleKana = trackData.UserTitleKana;
			String uri = null;
			String albumPath = null;
			// The source checks run in order, and later matches overwrite uri, location and ext;
			// e.g. a record that is both NAS and local-only ends as location 0 with the local
			// path.
			if (trackData.sources.get(TrackData.SOURCE_NAS)) {
				// NAS 由来の音楽データの Path を構築する
				musicListData.location = 1;
				// NAS tracks are addressed as URLs on the loopback host, joining the path built
				// above with the NAS directory and file names.
				albumPath = "http://127.0.0.1" + path + trackData.nasDirPath;
				uri = "http://127.0.0.1" + path + trackData.nasDirPath + "/" + trackData.nasFilePath;
				final String[] extsplit = trackData.nasFilePath.split("\\.");
				// The extension is set only when the name has a dot; otherwise ext stays null.
				if (extsplit.length > 1) {
					musicListData.ext = extsplit[extsplit.length - 1];
				}
				albumListData.mAlbumArt = trackData.Artwork;
			}
			if (trackData.sources.get(TrackData.SOURCE_MEDIA) && !trackData.sources.get(TrackData.SOURCE_LOCAL)) {
				// MediaStore 由来の Path を構築する
				musicListData.location = 2;
				uri = trackData.mediaDirPath + "/" + trackData.mediaFilePath;
				albumPath = trackData.mediaDirPath;
				final String[] extsplit = trackData.mediaFilePath.split("\\.");
				if (extsplit.length > 1) {
					musicListData.ext = extsplit[extsplit.length - 1];
				}
				albumListData.mAlbumArt = trackData.Artwork;
				albumListData.mAlbumPath = albumPath;
			}
			if(trackData.sources.get(TrackData.SOURCE_LOCAL) && !trackData.sources.get(TrackData.SOURCE_MEDIA)) { 
				// アプリフォルダ由来の Path を構築する
				musicListData.location = 0;
				uri = trackData.localDirPath + "/" + trackData.localFilePath;
				albumPath = trackData.localDirPath;
				final String[] extsplit = trackData.localFilePath.split("\\.");
				if (extsplit.length > 1) {
					musicListData.ext = extsplit[extsplit.length - 1];
				}
				// Album art and album path are album-wide, so the last track whose branch runs
				// decides them.
				albumListData.mAlbumArt = null;
				albumListData.mAlbumPath = albumPath;
			}
			if(trackData.sources.get(TrackData.SOURCE_LOCAL) && trackData.sources.get(TrackData.SOURCE_MEDIA)) { 
				// アプリフォルダと MediaStore の両方にある場合はアプリフォルダの Path を使う
				musicListData.location = 3;
				uri = trackData.localDirPath + "/" + trackData.localFilePath;
				albumPath = trackData.localDirPath;
				final String[] extsplit = trackData.localFilePath.split("\\.");
				if (extsplit.length > 1) {
					musicListData.ext = extsplit[extsplit.length - 1];
				}
				albumListData.mAlbumArt = null;
				albumListData.mAlbumPath = albumPath;
			}
			// For NAS-only tracks, the first track's directory fills an unset album path, and
			// later tracks see it already set.
			if( albumListData.mAlbumPath == null )
				albumListData.mAlbumPath = albumPath;
			musicListData.Path = uri;
			musicListData.CDJorunalTitleKana = trackData.CDJorunalTitleKana;
			musicListData.CDJorunalSongRelease = trackData.CDJorunalSongRelease;
			musicListData.TitleKana = trackData.UserTitleKana;
			musicListData.UserSongRelease = trackData.UserSongRelease;
			_musicList.add(musicListData);
		}
		albumListData.mTotalTime = tmpDuration;
		albumListData.mArtist = albumArtist;
		albumListData.mTrackList = _musicList;
		// The compilation flag and album ID come from the first record, not from comparing
		// artists.
		albumListData.mCompilation = objectList.get(0).Compilation;
		albumListData.mAlbumId = objectList.get(0).AlbumId;
		return albumListData;
	}

	/**
	 * Non-static inner class, so instances are created through a LocalMusicSource and hold a
	 * reference to it.
	 */
	public class MusicListData implements Cloneable {
		public boolean mDeleteCheck = false;
		public long id;
		public long mediaId;
		public AlbumListData mAlbum;
		public String Title;
		public String TitleKana;
		public String CDJorunalTitleKana;
		public String CDJorunalSongRelease;
		public String UserSongRelease;
		public String Artist;
		public int Track;
		public long Duration;
		public String Year;
		public String Genre;
		public String Path;
		public String ext;
		public String gnid = null;
		public String gnxd = null;
		// 0 = アプリフォルダ，1 = NAS，2 = MediaStore，3 = アプリフォルダと MediaStore の両方
		public int location = 0;
		/**
		 * Set by mergeToMusicList on MediaStore rows folded into an app-folder track.
		 */
		public boolean isMerged = false;

		/**
		 * Shallow copy: the clone shares mAlbum and every string with the source, and null is
		 * returned if cloning is refused.
		 */
		@Override
		public MusicListData clone() {
			Object musicListData = null;
			try {
				musicListData = super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
			return (MusicListData) musicListData;
		}
	}

	public class AlbumListData implements Cloneable {
		public long id;
		public long mAlbumId;
		public String mAlbum;
		public String mAlbumPath;
		/**
		 * Artist of the first track seen for the album in scan(), used with the album name for
		 * matching; mArtist is the display artist that reconst() rebuilds.
		 */
		public String mArtist_;
		public String mArtist = "";
		public String mAlbumArt = null;
		public String mKana;
		public String CDJorunalArtistKana;
		public String CDJorunalSongRelease;
		public String UserSongRelease;
		public String mUserKana;
		public String mRelease;
		public long mTotalTime;
		/**
		 * Album art path from the MediaStore albums table, filled in at the end of scan().
		 */
		public String mAlbumArtCache = null;
		public String mArtistKana;
		public ArrayList<MusicListData> mTrackList;
		public Bitmap mAlbumArtBmp = null;
		public boolean mCompilation;
		public ArrayList<Long> mAlbumMSIdList; // このアルバムに属する MediaStore のアルバム ID

		/**
		 * Leaves mAlbumMSIdList and mTrackList null.
		 */
		public AlbumListData() {
		}
		
		public AlbumListData(long albumId, String album, String albumPath,
				String artist) {
			mAlbumId = albumId;
			mAlbum = album;
			mAlbumPath = albumPath;
			mArtist_ = artist;
			mAlbumMSIdList = new ArrayList<Long>();
		}

		/**
		 * Equal when the album IDs match, or else when both name and mArtist_ match.
		 */
		@Override
		public boolean equals(Object target) {
			AlbumListData key = (AlbumListData) target;
			if (mAlbumId == key.mAlbumId) {
				return true;
			} else {
				if (mAlbum.equals(key.mAlbum) && mArtist_.equals(key.mArtist_)) {
					return true;
				} else {
					return false;
				}
			}
		}

		/**
		 * Orders by album name, the same as AlbumnComparator.
		 */
		int CompareTo(AlbumListData key) {
			return (mAlbum.compareTo(key.mAlbum));
		}

		/**
		 * Copies the album and clones each track into a new list; the cloned tracks still point
		 * mAlbum at the original album, not at the copy.
		 */
		@Override
		public AlbumListData clone() {
			Object albumListData = null;
			try {
				albumListData = super.clone();
				((AlbumListData) albumListData).mTrackList = new ArrayList<MusicListData>();
				for (MusicListData musicListData : mTrackList) {
					((AlbumListData) albumListData).mTrackList
							.add(musicListData.clone());
				}
			} catch (CloneNotSupportedException e) {
				return null;
			}
			return (AlbumListData) albumListData;
		}
	}

	/**
	 * Uses case-sensitive String.compareTo, so uppercase ASCII names sort before lowercase ones.
	 */
	private class AlbumnComparator implements Comparator<AlbumListData> {
		public int compare(AlbumListData o1, AlbumListData o2) {
			return (o1.mAlbum.compareTo(o2.mAlbum));
		}
	}

	/**
	 * Ascending track number; tracks from scan() lie within -999..999, so the subtraction cannot
	 * overflow.
	 */
	private class TrackComparator implements Comparator<MusicListData> {
		public int compare(MusicListData o1, MusicListData o2) {
			return (o1.Track - o2.Track);
		}
	}
}
