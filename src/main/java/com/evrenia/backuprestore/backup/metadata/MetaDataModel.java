/*
 * Builds the JSON metadata document for one track, with backup_info, album_info and track_info
 * objects keyed by the constants below. The constructor first completes the given BackupTrackInfo
 * from the audio file through the caller's MediaMetadataRetriever, which must already point at
 * that file. It also uses native encoder tag lookups and a .toc file in the same folder. Only then
 * are the inner BackupInfo, AlbumInfo and TrackInfo built, since their constructors copy from the
 * completed track; getTrackMetadata serializes those three objects and generateKey derives a text
 * key from them.
 */
package com.evrenia.backuprestore.backup.metadata;

import android.media.MediaMetadataRetriever;

import com.evrenia.encoder.AACEncode;
import com.evrenia.encoder.FLACEncode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataModel {
	private MediaMetadataRetriever mMediaMetadataRetriever;
	/**
	 * Placeholder written when a tag is missing; it is the string "0", not an empty value.
	 */
	public static final String BLANK_VALUE = "0";
	/**
	 * Instance field, unlike the keys below; BackupInfo writes it as backup_info.version.
	 */
	public final String VERSION_CONSTANT = "0.1";
	
	public static final String VERSION = 			"version";

	public static final String TRACK_TITLE = 			"track_title";
	public static final String AV_FILE_TYPE = 			"av_file_type";
	public static final String AV_FORMAT = 			"av_format";

	
	public static final String ARTIST = 				"artist";
	public static final String COMPOSER = 				"composer";
	
	public static final String GNID = 		"gnid";
	public static final String GNXD = 		"gnxd";
	public static final String TRACK_NO = "track_no";
	public static final String DURATION = "duration";
	public static final String GENRE = 	  "genre";
	public static final String ALBUM_ARTIST = 			"album_artist";
	public static final String ALBUM_NAME = 				"album_name";

	
	public static final String TRACK_PATH = "track_path";
	public static final String YEAR = 		"year";
	public static final String BITRARTE = 	"bitrate";
	public static final String TOC = 		"toc";
	public static final String COMPILATION = 		"compilation";
	
	public static final String DISC_TOTAL_NO = "disc_total_no";
	public static final String DISC_NO = "disc_no";
	public static final String TRACK_TOTAL_NO = "track_total_no";
	public static final String ALBUM_INFO = 			"album_info";
	public static final String TRACK_INFO = 			"track_info";
	public static final String BACKUP_INFO = 			"backup_info";

	public static final String RELEASE_DATE = 					"release_date";
	public static final String KANA_INFOR = 					"kana_infor";
	public static final String USER_INPUT_RELEASE = 			"user_input_release";
	public static final String USER_INPUT_KANA = 				"user_input_kana";
	public static final String ALBUM_ARTIST_KANA_INFOR = 		"album_artist_kana_infor";
	public static final String ALBUM_ARTIST_USER_INPUT_KANA = 	"album_artist_user_input_kana";
	
	
	
	public static final String SONG_RELEASE_DATE = 					"song_release_date";
	public static final String SONG_USER_INPUT_RELEASE_DATE = 		"song_user_input_release_date";
	public static final String SONG_TITLE_USER_INPUT_KANA = 		"song_title_user_input_kana";
	public static final String SONG_TITLE_KANA_INFOR = 				"song_title_kana_infor";
	
	
	/**
	 * The caller's object, modified in place by getFullTrackInfo, so the caller sees the
	 * file-derived values too.
	 */
	private BackupTrackInfo track;
	private BackupInfo backupInfo;
	private AlbumInfo albumInfo;
	private TrackInfo trackInfo;
	
	public MetaDataModel(BackupTrackInfo track, MediaMetadataRetriever mediaRetriever) {
		this.mMediaMetadataRetriever = mediaRetriever;
		this.track = getFullTrackInfo(track);
		if (this.track == null) {
			throw new NullPointerException();
		}
		
		// Must follow the assignment of track, because each inner constructor reads track's
		// fields.
		this.backupInfo = new BackupInfo();
		this.albumInfo = new AlbumInfo();
		this.trackInfo = new TrackInfo();
	}
	
	/**
	 * Returns BLANK_VALUE when the retriever has no value for the key.
	 */
	private String extractMetadata(int key) {
		String value = mMediaMetadataRetriever.extractMetadata(key);
		return value != null ? value : BLANK_VALUE;
	}
	/**
	 * Overwrites the format, disc, tag, Gnix, Gnxd and Toc fields of bt from the file and returns
	 * the same object.
	 */
	private BackupTrackInfo getFullTrackInfo(BackupTrackInfo bt) {
		String iFile = bt.LocalDir + "/" + bt.LocalFile;
		// Splits on a literal dot: "Live.Song.flac" gives "flac", and a name without a dot gives
		// "0"; AvFileType is the uppercased result, such as "FLAC".
		String[] parts = bt.LocalFile.split("\\.");
		String fileType = parts.length > 1 ? parts[parts.length - 1] : "0";
		bt.AvFileType = fileType.toUpperCase(Locale.ROOT);
		// Only m4a and flac are renamed; other extensions keep their original case in AvFormat, so
		// "x.mp3" yields AvFileType "MP3" but AvFormat "mp3".
		if (fileType.equalsIgnoreCase("m4a")) {
			fileType = "AAC";
		} else if (fileType.equalsIgnoreCase("flac")) {
			fileType = "FLAC";
		}
		bt.AvFormat = fileType;
		// Read without extractMetadata so that a missing disc tag becomes "1" rather than
		// BLANK_VALUE.
		bt.DiscNo = mMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
		if (bt.DiscNo == null) {
			bt.DiscNo = "1"; // if disc_no is null, it 1 by default
		}
		// The track number tag reads "3/12" when it carries the total: the total is the part after
		// the last "/", and a bare "3" gives "3", as CdrecoJsonReadWrite records it.
		String trackNumber = extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
		bt.TrackTotalNo = trackNumber.substring(trackNumber.lastIndexOf('/') + 1);
		bt.Year = extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		bt.Bitrate = extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		bt.Composer = extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
		bt.Duration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		bt.Genre = extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		// Keeps the full tag such as "3/12"; generateKey strips the total when building the key.
		bt.TrackNo = extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
		// Compared with the uppercased type, so .m4a and .M4A both match; other formats keep
		// whatever Gnix and Gnxd the database row held. Item indexes 0 and 1 feed Gnix and Gnxd
		// respectively.
		if (bt.AvFileType.equals("M4A")) {
			bt.Gnix = AACEncode.GetMetaItem(iFile, 0);
			bt.Gnxd = AACEncode.GetMetaItem(iFile, 1);			
		}
		if (bt.AvFileType.equals("FLAC")) {
			bt.Gnix = FLACEncode.GetMetaItem(iFile, 0);
			bt.Gnxd = FLACEncode.GetMetaItem(iFile, 1);
		}
		// Scans the audio file's folder for names ending in ".toc" (case-sensitive) and stores a
		// file's lines joined without line breaks. With several such files the last one listed
		// wins, and with none Toc keeps its earlier value. listFiles returns null for an
		// unreadable folder, which makes the loop throw NullPointerException.
		File file = new File(iFile);
		File fl = file.getParentFile();
		File[] files = fl.listFiles();
		for (int j = 0; j < files.length; j++)
		{
			if (files[j].isFile() && files[j].getName().endsWith(".toc"))
			{
				StringBuilder text = new StringBuilder();
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(files[j]));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
					}
					bt.Toc = text.toString();
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bt;
	}
	
	/**
	 * Produces text like {"backup_info":{"version":"0.1"},"album_info":{...},"track_info":{...}};
	 * org.json drops a key whose value is null, so missing database fields are absent rather than
	 * null.
	 */
	public String getTrackMetadata() throws JSONException {
		JSONObject jbRoot = new JSONObject();
		jbRoot.put(MetaDataModel.BACKUP_INFO, backupInfo.getJsonObject());
		jbRoot.put(MetaDataModel.ALBUM_INFO, albumInfo.getJsonObject());
		jbRoot.put(MetaDataModel.TRACK_INFO, trackInfo.getJsonObject());
		return jbRoot.toString();
	}
	/**
	 * string type value: 
	 * track no + _ + artist + _ + track name + _ + album name + _ + lossless or aac
	 * @return
	 */
	public String generateKey() {
		String type = "aac";
		if (trackInfo.avFormat.equalsIgnoreCase("FLAC") ||
				trackInfo.avFormat.equalsIgnoreCase("ALAC")) {
			type = "lossless";
		}
		String trackNo = trackInfo.trackNo;
		int index = trackInfo.trackNo.indexOf('/');
		// index > 0 requires text before the slash, so a value starting with "/" is kept whole.
		if (index > 0) {
			trackNo = trackInfo.trackNo.substring(0, index);
		}
		return trackNo + "_" + trackInfo.artist + "_" + trackInfo.trackTitle + 
				"_" + albumInfo.albumName + "_" + type; 
	}

	private class BackupInfo {
		
		public String version = VERSION_CONSTANT;
		
		public JSONObject getJsonObject() throws JSONException {
			JSONObject jobject = new JSONObject();
			jobject.put(MetaDataModel.VERSION, version);
			return jobject;
		}
		
	}
	
	/**
	 * The constructor replaces every BLANK_VALUE default, so a null track field stays null here.
	 */
	private class TrackInfo {
		public String avFormat = BLANK_VALUE;
		public String avFileType = BLANK_VALUE;
		public String bitrate = BLANK_VALUE;
		
		public String artist = BLANK_VALUE;
		public String composer = BLANK_VALUE;
		public String duration = BLANK_VALUE;
		public String genre = BLANK_VALUE;
		public String trackNo = BLANK_VALUE;
		public String trackTitle = BLANK_VALUE;
		public String trackPath = BLANK_VALUE;
		
		public String gnid = BLANK_VALUE;
		public String gnxd = BLANK_VALUE;
		

		
		/**
		 * These four have no default and are copied as they are, so they may be null.
		 */
		public String songTitleUserInputKana;
		public String songTitleKanaInfor;
		public String songReleaseDate;
		public String songUserInputReleaseDate;

		
		public TrackInfo() {
			this.avFileType = track.AvFileType;
			this.avFormat = track.AvFormat;
			this.bitrate = track.Bitrate;
			this.artist = track.Artist;
			this.composer = track.Composer;
			this.duration = track.Duration;
			// The retriever reports duration in milliseconds, and integer division truncates
			// before Math.round, so "215999" becomes "215".
			this.duration = String.valueOf(Math.round(Long.parseLong(duration) / 1000));
			this.genre = track.Genre;
			this.trackNo = track.TrackNo;
			this.trackTitle = track.TrackTitle;
			
			this.trackPath = track.LocalDir+File.separator+track.LocalFile;
			this.gnid = track.Gnix;
			this.gnxd = track.Gnxd;

			this.songTitleKanaInfor = track.songTitleKanaInfor;
			this.songTitleUserInputKana = track.songTitleUserInputKana;
			this.songReleaseDate = track.songReleaseDate;
			this.songUserInputReleaseDate = track.songUserInputReleaseDate;
			
		}
		
		public JSONObject getJsonObject() throws JSONException {
			JSONObject jobject = new JSONObject();
			jobject.put(MetaDataModel.AV_FILE_TYPE, this.avFileType);
			jobject.put(MetaDataModel.AV_FORMAT, this.avFormat);
			jobject.put(MetaDataModel.BITRARTE, this.bitrate);

			jobject.put(MetaDataModel.ARTIST, this.artist);
			jobject.put(MetaDataModel.COMPOSER, this.composer);
			jobject.put(MetaDataModel.DURATION, this.duration);
			jobject.put(MetaDataModel.GENRE, this.genre);
			
			jobject.put(MetaDataModel.TRACK_NO, this.trackNo);
			jobject.put(MetaDataModel.TRACK_TITLE, this.trackTitle);
			jobject.put(MetaDataModel.TRACK_PATH, this.trackPath);
			jobject.put(MetaDataModel.GNID, this.gnid);
			jobject.put(MetaDataModel.GNXD, this.gnxd);
			
			jobject.put(MetaDataModel.SONG_TITLE_KANA_INFOR, this.songTitleKanaInfor);
			jobject.put(MetaDataModel.SONG_TITLE_USER_INPUT_KANA, this.songTitleUserInputKana);
			jobject.put(MetaDataModel.SONG_RELEASE_DATE, this.songReleaseDate);
			jobject.put(MetaDataModel.SONG_USER_INPUT_RELEASE_DATE, this.songUserInputReleaseDate);
			return jobject;
		}
	}
	
	/**
	 * Album-level values: discNo, trackTotalNo and year come from the file via getFullTrackInfo,
	 * toc does when a .toc file exists, and the rest come straight from the database row. The
	 * constructor replaces every default.
	 */
	private class AlbumInfo {
		public String albumName = BLANK_VALUE;
		public boolean compilation = false;
		public String albumArtist = BLANK_VALUE;
		public String discTotalNo = BLANK_VALUE;
		public String discNo = BLANK_VALUE;
		public String trackTotalNo = BLANK_VALUE;
		public String year = BLANK_VALUE;
		public String toc = BLANK_VALUE;
		public String releaseDate = "";
		public String kanaInfor = "";
		public String userInputRelease = "";
		public String userInputKana = "";
		public String artistKanaInfor;
		public String artistUserInputKana;
		
		
		public AlbumInfo() {
			this.albumName = track.Album;
			this.compilation = track.Compilation;
			this.albumArtist = track.AlbumArtist;
			this.discTotalNo = track.DiscTotalNo;
			this.discNo = track.DiscNo;
			this.trackTotalNo = track.TrackTotalNo;
			this.year = track.Year;
			this.toc = track.Toc;
			this.releaseDate = track.ReleaseDate;
			this.kanaInfor = track.KanaInfor;
			this.userInputRelease = track.UserInputRelease;
			this.userInputKana = track.UserInputKana;
			this.artistKanaInfor = track.artistKanaInfor;
			this.artistUserInputKana = track.artistUserInputKana;
			
		}
		
		public JSONObject getJsonObject() throws JSONException {
			JSONObject jobject = new JSONObject();
			jobject.put(MetaDataModel.ALBUM_NAME, this.albumName);
			// Written as a JSON boolean, while every other album value is a string.
			jobject.put(MetaDataModel.COMPILATION, this.compilation);
			jobject.put(MetaDataModel.ALBUM_ARTIST, this.albumArtist);
			jobject.put(MetaDataModel.DISC_TOTAL_NO, this.discTotalNo);
			
			jobject.put(MetaDataModel.DISC_NO, this.discNo);
			jobject.put(MetaDataModel.TRACK_TOTAL_NO, this.trackTotalNo);
			jobject.put(MetaDataModel.YEAR, this.year);
			jobject.put(MetaDataModel.TOC, this.toc);
			
			jobject.put(MetaDataModel.RELEASE_DATE, this.releaseDate);
			jobject.put(MetaDataModel.KANA_INFOR, this.kanaInfor);
			jobject.put(MetaDataModel.USER_INPUT_RELEASE, this.userInputRelease);
			jobject.put(MetaDataModel.USER_INPUT_KANA, this.userInputKana);
			
			jobject.put(MetaDataModel.ALBUM_ARTIST_KANA_INFOR, this.artistKanaInfor);
			jobject.put(MetaDataModel.ALBUM_ARTIST_USER_INPUT_KANA, this.artistUserInputKana);
			
			return jobject;
		}
	}
}
