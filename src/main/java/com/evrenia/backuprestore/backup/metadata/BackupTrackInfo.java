/*
 * Plain mutable record for one track. It is filled first from the NasContentsDB row that
 * MetaDataGenerator requests, then completed by MetaDataModel.getFullTrackInfo from the audio
 * file, and MetaDataModel's inner AlbumInfo and TrackInfo copy its fields into the backup JSON.
 */
package com.evrenia.backuprestore.backup.metadata;

public class BackupTrackInfo {
	public String DBAlbumId;	

	/**
	 * Set from the file extension and uppercased, such as "M4A", rather than read from the
	 * database.
	 */
	public String AvFileType;
	public String AvFormat;
	public String Bitrate;
	public String Artist;
	public String Composer;
	public String Duration;
	public String Genre;
	public String TrackNo;
	public String TrackTitle;
	public String LocalDir;
	public String LocalFile;
	public String Gnix;
	public String Gnxd;
	
	public String Album;
	public boolean Compilation;
	public String AlbumArtist;
	public String DiscTotalNo;
	public String DiscNo;
	public String TrackTotalNo;
	public String Year;
	public String Toc;
	public String ReleaseDate;
	public String KanaInfor;
	public String UserInputRelease;
	public String UserInputKana;
	public String artistKanaInfor;
	public String artistUserInputKana;
	public String songReleaseDate;
	public String songUserInputReleaseDate;
	public String songTitleUserInputKana;
	public String songTitleKanaInfor;
}
