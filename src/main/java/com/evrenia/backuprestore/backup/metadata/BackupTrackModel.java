/*
 * Holds the three absolute paths MetaDataGenerator produces for one track: the encrypted .DAT
 * metadata file, the extracted cover image, and the source audio file.
 */
package com.evrenia.backuprestore.backup.metadata;

public class BackupTrackModel {
	private String metaDataFile;
	/**
	 * Null when the audio has no embedded picture or writing the image failed.
	 */
	private String jacketImage;
	private String audioFile;
	
	public BackupTrackModel(String metaDataFile, String jacketImage, String audioFile) {
		this.metaDataFile = metaDataFile;
		this.jacketImage = jacketImage;
		this.audioFile = audioFile;
	}
	
	public String getMetaDataFile() {
		return metaDataFile;
	}
	
	
	public void setMetaDataFile(String metaDataFile) {
		this.metaDataFile = metaDataFile;
	}
	
	public String getJacketImage() {
		return jacketImage;
	}
	
	
	public void setJacketImage(String jacketImage) {
		this.jacketImage = jacketImage;
	}
	
	public String getAudioFile() {
		return audioFile;
	}
	
	
	public void setAudioFile(String audioFile) {
		this.audioFile = audioFile;
	}
}
