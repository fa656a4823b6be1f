/*
 * Builds and edits a JSON description of audio files stored below a "cdreco" directory. Tags come
 * from Android's MediaStore and from MediaMetadataRetriever reading the file itself.
 * createJsonOneFile assembles a root object from three parts: manager info (version and the path
 * below "cdreco"), album info from getAlbumToJson, and a one-element track_info array from
 * getTrackToJson. addJsonTrack appends one more track to an existing JSON string, and
 * delteJsonTrack drops tracks by their recorded track_path, editing the passed object in place.
 * The builders share setElement, so null or empty values leave a key out instead of writing an
 * empty string.
 */
package com.evrenia.network;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.evrenia.encoder.AACEncode;
import com.evrenia.encoder.FLACEncode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import jp.wellavio.cdreco.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdrecoJsonReadWrite {
	/**
	 * Keys of the written JSON: the root holds cdreco_info and album_info objects and a track_info
	 * array, and the remaining keys sit inside those.
	 */
	private static final String TAG_ALBUM_INFO = "album_info";
	private static final String TAG_ALBUM_NAME = "album_name";
	private static final String TAG_ALBUM_ARTIST = "album_artist";
	private static final String TAG_COMPILATION = "compilation";
	private static final String TAG_DISC_NO = "disc_no";
	private static final String TAG_TRACK_TOTAL_NO = "track_total_no";
	private static final String TAG_YEAR = "year";
	private static final String TAG_GN_ID = "gn_id";
	private static final String TAG_GN_XD = "gn_xd";
	private static final String TAG_AV_FORMAT = "av_format";
	private static final String TAG_BITRATE = "bitrate";
	private static final String TAG_ARTIST = "artist";
	private static final String TAG_COMPOSER = "composer";
	private static final String TAG_DURATION = "duration";
	private static final String TAG_GENRE = "genre";
	private static final String TAG_TRACK_NO = "track_no";
	private static final String TAG_AV_FILE_TYPE = "av_file_type";
	private static final String TAG_TRACK_TITLE = "track_title";

	private static final String TAG_TRACK_PATH = "track_path";
	private static final String TAG_CDRECO_INFO = "cdreco_info";
	private static final String TAG_VERSION = "version";
	private static final String TAG_SHORTDIRPATH = "shortDirPath";
	private static final String TAG_TRACK_INFO = "track_info";
	private static final String TAG = "CdrecoJsonReadWrite";

	/**
	 * Written under "version" in cdreco_info by makeManagerInfo.
	 */
	private static final String JSON_VERSION = "1.0.0.0";

	/**
	 * Returns the text after the last dot, so "01.flac" gives "flac"; a name with no dot comes
	 * back whole, and null gives null.
	 */
	public static String getSuffix(String fileName) {
		if (fileName == null)
			return null;
		int point = fileName.lastIndexOf(".");
		if (point != -1)
			return fileName.substring(point + 1);
		return fileName;
	}

	// CDRECOカテゴリのファイルからJSONを作成する
	// 引数 CDRECOカテゴリ配下のパス、対象の音声ファイルのパス、JSONに記録するトラックパス、ALAC判別フラグ(true の場合ALACとして扱う)、アルバムアーティスト、コンピレーション("1"の場合コンピレーション扱い)
	// 戻り値 成功の場合作成したJSONデータ(String)を返す。 失敗の場合nullを返す。
	public static String createJsonOneFile(Context context, String fullPath,
			String sharePath, String filePath, boolean alac_flag,
			String album_artist, String compilation) {
		// Checked first so that a path with no "cdreco" segment fails before any file or
		// MediaStore is read; fullPath must not be null, since split would throw.
		String underCDRecoPath = getUnderCDRecoPath(fullPath);
		if (underCDRecoPath == null) {
			Log.e(TAG, "underSharePath or underCDRecoPath is null");
			return null;
		}
		// sharePath is the file actually read for tags, while filePath is only recorded as
		// track_path and used to pick av_format.
		File pathOfFile = new File(sharePath);
		JSONObject managerJson = makeManagerInfo(pathOfFile, fullPath);
		JSONObject albumJson = getAlbumToJson(context, pathOfFile,
				album_artist, compilation);

		// Any of the three parts can be null on failure, and one null part makes the whole result
		// null.
		JSONObject trackJson = getTrackToJson(context, pathOfFile, filePath, alac_flag);
		if (managerJson == null || albumJson == null || trackJson == null) {
			return null;
		}

		JSONObject rootJson = new JSONObject();
		try {
			rootJson.put(TAG_CDRECO_INFO, managerJson);
			rootJson.put(TAG_ALBUM_INFO, albumJson);
			// track_info is always an array, even for one track, so that addJsonTrack and
			// delteJsonTrack can treat it alike.
			JSONArray trackJsonA = new JSONArray();
			trackJsonA.put(trackJson);
			rootJson.put(TAG_TRACK_INFO, trackJsonA);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return rootJson.toString();
	}

	// 引数 既存のJSONデータ文字列、追加するファイルのパス
	// 引数 JSONに記録するトラックパス、ALAC判別フラグ
	// 戻り値 成功の場合、トラック情報を追加したJSONデータ(String)を返す。 失敗の場合nullを返す。
	public static String addJsonTrack(Context context, String jsonStr,
			String filePath, String trackJsonPath, boolean alac_flag) {
		JSONObject jsonAlbum;
		try {
			// Malformed JSON, a missing track_info array or any later exception all end in null
			// rather than a partly edited string.
			jsonAlbum = new JSONObject(jsonStr);
			JSONArray filesJson = jsonAlbum.getJSONArray(TAG_TRACK_INFO);
			// The array is taken out and put back after the append; put on the same key would
			// replace it anyway.
			jsonAlbum.remove(TAG_TRACK_INFO);
			File pathOfFile = new File(filePath);
			JSONObject trackJson = getTrackToJson(context, pathOfFile,
					trackJsonPath, alac_flag);
			if (trackJson == null) {
				return null;
			}

			// Appended without checking for an existing entry with the same track_path, so adding
			// a path twice gives two entries.
			filesJson.put(trackJson);
			jsonAlbum.put(TAG_TRACK_INFO, filesJson);
		} catch (Exception e) {
			return null;
		}

		return jsonAlbum.toString();
	}

	// track_pathが一致するトラックを削除する。成功の場合true、失敗の場合falseを返す
	public static boolean delteJsonTrack(JSONObject rootJson, String trackJsonPath) {
		try {
			JSONArray filesJson = rootJson.getJSONArray(TAG_TRACK_INFO);

			JSONArray resultJson = new JSONArray();
			// Copies every entry whose track_path differs into a new array; when nothing matches
			// the result equals the input and true is still returned.
			for (int i = 0; i < filesJson.length(); i++) {
				// A non-object entry or one without track_path throws here, returning false;
				// because removal comes after the loop, rootJson is then left unchanged.
				JSONObject trackJson = (JSONObject) filesJson.get(i);
				String track_path = trackJson.getString(TAG_TRACK_PATH);

				if (!track_path.equals(trackJsonPath)) {
					resultJson.put(trackJson);
				}
			}

			rootJson.remove(TAG_TRACK_INFO);
			rootJson.put(TAG_TRACK_INFO, resultJson);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	private static String getUnderCDRecoPath(String fullPath) {
		// Keeps everything after the first segment exactly equal to "cdreco", each part prefixed
		// by "/": "/sdcard/cdreco/Album_1/01.flac" splits into "", "sdcard", "cdreco", "Album_1"
		// and "01.flac", giving "/Album_1/01.flac". A path ending in "cdreco" gives "", and one
		// without that segment gives null.
		String[] pathArray = fullPath.split("/");
		String underCDRecoPath = null;
		for (int i = 0; i < pathArray.length; i++) {
			if (underCDRecoPath != null) {
				underCDRecoPath = underCDRecoPath + "/" + pathArray[i];
			} else {
				if (pathArray[i].equals("cdreco")) {
					underCDRecoPath = "";
				}
			}

		}

		return underCDRecoPath;
	}

	private static JSONObject makeManagerInfo(File pathOfFile, String fullPath) {
		JSONObject json = new JSONObject();
		try {
			// Cutting the file name off the path leaves the parent directory with its trailing
			// slash, e.g. "/a/Album_1/01.flac" gives "/a/Album_1/"; File drops that slash, so
			// getName yields "Album_1".
			int pos = pathOfFile.getPath().length()
					- pathOfFile.getName().length();
			String albumDir = pathOfFile.getPath().substring(0, pos);

			File aFile = new File(albumDir);
			String albumName = aFile.getName();

			// String.split drops trailing empty strings, so this is only true for a directory name
			// made solely of underscores, such as "__".
			if (albumName.split("_").length <= 0) {
				return null;
			}
			json.put(TAG_VERSION, JSON_VERSION);

			if (fullPath == null) {
				return null;
			}
			// Recomputed from fullPath, so shortDirPath is the part below "cdreco" of fullPath,
			// not of the file that was read.
			String underCDRecoPath = getUnderCDRecoPath(fullPath);
			if (underCDRecoPath == null) {
				return null;
			}
			json.put(TAG_SHORTDIRPATH, underCDRecoPath);
		} catch (Exception e) {
			json = null;
		}

		return json;
	}

	/**
	 * Each value is chosen from several sources in a fixed order. compilation must not be null,
	 * because equals is called on it. A file MediaMetadataRetriever can't open returns null, and a
	 * failure while filling the object sets it to null; the finally block still releases the
	 * retriever and closes the cursors.
	 */
	public static JSONObject getAlbumToJson(Context context, File pathOfFile,
			String album_artist, String compilation) {
		JSONObject json = null;
		Cursor cursor = null;
		Cursor albumCusor = null;
		MediaMetadataRetriever mmr = null;
		try {

			try {
				mmr = new MediaMetadataRetriever();
				mmr.setDataSource(pathOfFile.getPath());
			} catch (Exception e) {
				return null;
			}
			// アーティスト名,アルバムアーティスト名,アルバム名を取得
			String artistName = null;
			String albumArtistName = null;
			String albumName = null;
			try {

				String path = pathOfFile.getPath();
				// Looks up the file's MediaStore row by exact path, then reads its columns through
				// a content URI built from its _id. A missing row makes getInt throw, which is
				// swallowed and leaves all three names null, so the file tags below take over.
				cursor = context.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
						MediaStore.Audio.Media.DATA + " = ?", new String[] { path }, null);
				cursor.moveToFirst();
				String content = "content://media/external/audio/media/"
						+ cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.close();

				cursor = context.getContentResolver().query(Uri.parse(content),
						new String[] { "artist", "album_artist", "album" },
						null, null, null);
				int columnArtistName = cursor.getColumnIndex("artist");
				int columnIndexAlbumAtrtistName = cursor
						.getColumnIndex("album_artist");
				int columnIndexAlbumName = cursor.getColumnIndex("album");

				cursor.moveToFirst();

				artistName = cursor.getString(columnArtistName);
				albumArtistName = cursor.getString(columnIndexAlbumAtrtistName);
				albumName = cursor.getString(columnIndexAlbumName);

				cursor.close();

			} catch (Exception e) {
				;
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
			}

			if (artistName == null || artistName.length() == 0) {
				artistName = mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			}

			if (albumArtistName == null || albumArtistName.length() == 0) {
				albumArtistName = mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
			}
			// The file's own album tag decides: when it is absent the name is empty even if
			// MediaStore had one; otherwise MediaStore's name is kept unless empty. Either way
			// albumName is non-null, so the trim later can't throw.
			String tmpAlbumName = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			if (tmpAlbumName == null) {
				albumName = "";
			} else if (albumName == null || albumName.length() == 0) {
				albumName = tmpAlbumName;
			}

			// ファイルからTOCを取得
			int pos = pathOfFile.getPath().length()
					- pathOfFile.getName().length();

			// The TOC file is the hidden ".toc" inside the album directory, e.g.
			// "/a/Album_1/.toc"; its lines are joined with no separator, and a missing or
			// unreadable file simply leaves the "toc" key out.
			String tocPath = pathOfFile.getPath().substring(0, pos) + ".toc";
			File tocfile = new File(tocPath);

			json = new JSONObject();

			FileReader tocfr = null;
			try {
				String tocString = "";
				tocfr = new FileReader(tocfile);
				BufferedReader br = new BufferedReader(tocfr);
				String buff = "";
				for (;;) {
					buff = br.readLine();

					if (buff == null)
						break;

					tocString = tocString + buff;

				}
				br.close();

				json.put("toc", tocString);

			} catch (Exception e) {
			}

			// 全音声ファイルを見て1つでも他のアーティストのファイルがあればコンピレーション扱いとする。
			// また、トラック番号が一番小さい音声ファイルからアルバムアーティスト名を取得する。
			String albumArtist = null;
			boolean isCompilationFlag_at_first = false;

			try {
				ContentResolver albumContentResolver = context
						.getContentResolver();
				// LIKE with the plain path and no wildcards matches just that file, and only rows
				// flagged as music; its album id leads to the album table's artist, a first guess
				// that the directory scan below may replace.
				albumCusor = albumContentResolver.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						null,
						MediaStore.Audio.Media.IS_MUSIC + "= 1 AND "
								+ MediaStore.Audio.Media.DATA + " LIKE ?",
						new String[] { pathOfFile.getPath() },
						MediaStore.Audio.Media.TRACK);
				String albumId = null;

				if (albumCusor.moveToFirst()) {
					albumId = albumCusor.getString(albumCusor
							.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
				}

				if (albumId == null) {
					albumArtist = null;
				} else {
					cursor = albumContentResolver.query(
							MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
							null, MediaStore.Audio.Albums._ID + " = ?",
							new String[] { albumId }, null);
					if (cursor.moveToFirst()) {
						albumArtist = cursor
								.getString(cursor
										.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
					}

				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (albumCusor != null) {
					albumCusor.close();
				}
			}

			// Same cut as the TOC path but one character shorter, so the directory path has no
			// trailing slash.
			File file = new File(pathOfFile.getPath().substring(0,
					pathOfFile.getPath().length()
							- pathOfFile.getName().length() - 1));
			File[] files = file.listFiles();

			ContentResolver artistGenericResolver = context
					.getContentResolver();

			if (compilation.equals("1")) {
				isCompilationFlag_at_first = true;
			}

			// アルバムアーティストの指定があれば、それを比較の基準とする
			String artistGenericTmp = null;
			// A given album_artist is the baseline that every track's artist is compared with;
			// without one, the first track found in MediaStore sets it.
			if (!TextUtils.isEmpty(album_artist)) {
				artistGenericTmp = album_artist;
			}
			int trackTmp = -1;

			// Files not found in MediaStore as music are skipped. Example with files in listing
			// order track 3 artist A, track 1 artist B, track 2 artist A: the baseline becomes A,
			// B differs so the album is a compilation, and the smallest track, 1, makes B the
			// album artist.
			for (File af : files) {
				Cursor artistGenericCursor = artistGenericResolver.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						null,
						MediaStore.Audio.Media.IS_MUSIC + "= 1 AND "
								+ MediaStore.Audio.Media.DATA + " LIKE ?",
						new String[] { af.getPath() },
						MediaStore.Audio.Media.TRACK);

				if (artistGenericCursor.moveToFirst()) {

					if (artistGenericTmp == null) {
						artistGenericTmp = artistGenericCursor
								.getString(artistGenericCursor
										.getColumnIndex(MediaStore.Audio.Media.ARTIST));
					} else {
						// A null artist on a later track also counts as different, since
						// equals(null) is false.
						if (!artistGenericTmp
								.equals(artistGenericCursor
										.getString(artistGenericCursor
												.getColumnIndex(MediaStore.Audio.Media.ARTIST)))) {
							isCompilationFlag_at_first = true;
						}
					}
					int nowTrack = artistGenericCursor
							.getInt(artistGenericCursor
									.getColumnIndex(MediaStore.Audio.Media.TRACK));

					// Strict comparison keeps the first file seen when two share a track number;
					// listFiles gives no fixed order.
					if (trackTmp > nowTrack || trackTmp == -1) {
						trackTmp = nowTrack;
						albumArtist = artistGenericCursor
								.getString(artistGenericCursor
										.getColumnIndex(MediaStore.Audio.Media.ARTIST));
					}

				}
				artistGenericCursor.close();
			}

			try {
				setElement(json, albumName.trim(), TAG_ALBUM_NAME);
				if (isCompilationFlag_at_first) {
					json.put(TAG_COMPILATION, "1");
				} else {
					json.put(TAG_COMPILATION, "0");
				}
				// Album artist order: the given album_artist, else the artist from the scan or
				// album table, else the tagged album artist, else the track artist. The last three
				// are skipped when they equal the app's unknown-name string, and an unknown album
				// artist doesn't fall through to the track artist.
				if (!TextUtils.isEmpty(album_artist)) {
					setElement(json, album_artist, TAG_ALBUM_ARTIST);
				} else {
					if (albumArtist == null) {
						if (albumArtistName != null) {
							if (!albumArtistName.equals(context
									.getString(R.string.unknown_local_manager))) {
								setElement(json, albumArtistName.trim(),
										TAG_ALBUM_ARTIST);
							}
						} else if (artistName != null) {
							if (!artistName.equals(context
									.getString(R.string.unknown_local_manager))) {
								setElement(json, artistName.trim(),
										TAG_ALBUM_ARTIST);
							}
						}
					} else {
						if (albumArtist != null) {
							if (!albumArtist.equals(context
									.getString(R.string.unknown_local_manager))) {
								setElement(json, albumArtist, TAG_ALBUM_ARTIST);
							}
						}
					}
				}
				// Disc number defaults to "1" when the file has no tag.
				String disc_no = mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
				if (disc_no != null) {
					json.put(TAG_DISC_NO, disc_no);
				} else {
					json.put(TAG_DISC_NO, "1"); // Fixed value
				}
				String track_total_no = mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
				if (track_total_no != null) {
					// The total is the part after the last slash: "3/12" gives "12", while "3"
					// with no slash gives "3"; only a string made of slashes, such as "/", splits
					// into nothing and writes "".
					String[] track_total_no_list = track_total_no.split("/");
					if (track_total_no_list.length > 0) {
						json.put(
								TAG_TRACK_TOTAL_NO,
								track_total_no_list[track_total_no_list.length - 1]);
					} else {
						json.put(TAG_TRACK_TOTAL_NO, ""); // Fixed value
					}

				}
				String year = mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				setElement(json, year, TAG_YEAR);

			} catch (Exception e) {
				json = null;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (albumCusor != null) {
				albumCusor.close();
			}
			if (mmr != null) {
				try {
					mmr.release();
				} catch (Exception e) {
				}
			}
		}
		return json;
	}

	/**
	 * The file at pathOfFile is read for tags; filePath is recorded as track_path and decides the
	 * format name. A retriever that can't open the file returns null.
	 */
	private static JSONObject getTrackToJson(Context context, File pathOfFile,
			String filePath, boolean alac_flag) {
		JSONObject json = null;
		MediaMetadataRetriever mmr = null;

		try {

			mmr = new MediaMetadataRetriever();
			mmr.setDataSource(pathOfFile.getPath());
			// track_info
			String trackTitle = null;
			String artist = null;
			Cursor cursor = null;

			try {
				String path = pathOfFile.getPath();
				// Same two-step MediaStore lookup as getAlbumToJson; a missing row leaves title
				// and artist null.
				cursor = context.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
						MediaStore.Audio.Media.DATA + " = ?", new String[] { path }, null);
				cursor.moveToFirst();
				String content = "content://media/external/audio/media/"
						+ cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.close();

				cursor = context.getContentResolver().query(Uri.parse(content),
						new String[] { "title", "artist" }, null, null, null);
				int columnIndexTrackTitle = cursor.getColumnIndex("title");
				int columnIndexArtist = cursor.getColumnIndex("artist");

				cursor.moveToFirst();
				trackTitle = cursor.getString(columnIndexTrackTitle);
				artist = cursor.getString(columnIndexArtist);
				cursor.close();

			} catch (Exception e) {
				;
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
			}

			String mmrArtist = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			// When MediaStore has an artist that differs from the file tag, the tag wins even if
			// it is null; an equal value that is the unknown-name string becomes "", and with no
			// MediaStore artist the trimmed tag is used.
			if (artist != null && artist.length() != 0) {
				if (!artist.equals(mmrArtist)) {
					artist = mmrArtist;
				} else if (artist.equals(context
						.getString(R.string.unknown_local_manager))) {
					artist = "";
				}
			} else if (mmrArtist != null) {
				artist = mmrArtist.trim();
			}

			// A file without a title tag always gets "", whatever MediaStore holds; otherwise
			// MediaStore's title is kept unless it is empty (then the trimmed tag) or the
			// unknown-name string (then "").
			if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) != null) {
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = mmr
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
							.trim();
				} else if (trackTitle.equals(context
						.getString(R.string.unknown_local_manager))) {
					trackTitle = "";
				}
			} else {
				trackTitle = "";
			}

			// From here on the object already exists, so a later exception is swallowed by the
			// outer catch and a partly filled object is returned instead of null.
			json = new JSONObject();
			String av_format = getSuffix(filePath);
			// The ALAC flag overrides the suffix, and "m4a" is renamed "aac"; other suffixes pass
			// through as they are.
			if (alac_flag) {
				av_format = "alac";
			} else if (av_format != null) {
				if (av_format.equals("m4a")) {
					av_format = "aac";
				}
			}

			if (av_format != null) {
				json.put(TAG_AV_FORMAT, av_format);
			}
			// Only "flac" gives a flac file type; "alac", "aac" and everything else are stored as
			// "m4a". A null filePath makes av_format null and equals throws here.
			String av_file_type = null;
			if (av_format.equals("flac")) {
				av_file_type = "flac";
			} else {
				av_file_type = "m4a";
			}

			json.put(TAG_AV_FILE_TYPE, av_file_type);
			// The bitrate key is only read on API level 14 and above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				String bitrate = mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
				setElement(json, bitrate, TAG_BITRATE);
			}
			setElement(json, artist, TAG_ARTIST);

			String composer = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
			setElement(json, composer, TAG_COMPOSER);
			String duration = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

			if (duration != null) {
				json.put(TAG_DURATION, duration);
			}

			String genre = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			setElement(json, genre, TAG_GENRE);

			String track_no = null;

			String track_no_str = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);

			// Keeps the part before the first slash, so "3/12" gives "3".
			if (track_no_str != null) {
				String[] track_no_list = track_no_str.split("/");
				if (track_no_list.length > 0) {
					track_no = track_no_list[0];
					json.put(TAG_TRACK_NO, track_no);
				}
			}

			setElement(json, trackTitle, TAG_TRACK_TITLE);

			json.put(TAG_TRACK_PATH, filePath);

			// The two meta items, indices 0 and 1, are read only for files named ".m4a" or
			// ".flac"; failures there are ignored so the rest of the track data is still returned.
			try {
				if (pathOfFile.getName().endsWith(".m4a")) {
					setElement(json,
							AACEncode.GetMetaItem(pathOfFile.getPath(), 0),
							TAG_GN_ID);
					setElement(json,
							AACEncode.GetMetaItem(pathOfFile.getPath(), 1),
							TAG_GN_XD);
				}
				if (pathOfFile.getName().endsWith(".flac")) {
					setElement(json,
							FLACEncode.GetMetaItem(pathOfFile.getPath(), 0),
							TAG_GN_ID);
					setElement(json,
							FLACEncode.GetMetaItem(pathOfFile.getPath(), 1),
							TAG_GN_XD);
				}

			} catch (Exception e) {
			}

		} catch (Exception e) {
		} finally {
			if (mmr != null) {
				try {
					mmr.release();
				} catch (Exception e) {
				}
			}
		}

		return json;

	}

	/**
	 * Writes str under tagName only when the object, the key and a non-empty value are all
	 * present; a JSON error is printed and the key left out.
	 */
	private static void setElement(JSONObject json, String str, String tagName) {

		if (json != null) {
			if (str != null && str.length() > 0) {
				if (tagName != null) {
					try {
						json.put(tagName, str);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

}
