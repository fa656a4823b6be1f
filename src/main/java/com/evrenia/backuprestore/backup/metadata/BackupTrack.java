package com.evrenia.backuprestore.backup.metadata;

import android.net.Uri;

import com.evrenia.backuprestore.FileData;

/**
 * One track handed to the backup transfer: its metadata text, its jacket image as bytes or as a
 * Uri, its audio path, the FileData handles and a key.
 */
public class BackupTrack {

	/**
	 * An unset mode field reads 0, so a new track is in MODE_NONE until setMode is called.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_CREATE = 1;
	public static final int MODE_DELETE = 2;
	
	private int mode;
	private int prefix;
	private String metaData;
	private byte[] jacketImage;
	private String audioFile;
	private Uri jacketFile;
	private FileData fdAudio;
	private FileData fdImage;
	private FileData fdMetaData;
	private long transferTime;
	private String key;
	
	public BackupTrack() {}
	/**
	 * Sets the jacket as raw bytes; jacketFile stays null.
	 */
	public BackupTrack(String metadata, byte[] jackerImage, String audioFile) {
		this.metaData = metadata;
		this.jacketImage = jackerImage;
		this.audioFile = audioFile;
	}
	
	/**
	 * Sets the jacket as a Uri; jacketImage stays null, so readers have to check which of the two
	 * is present.
	 */
	public BackupTrack(String metada, Uri jackerImage, String audioFile) {
		this.metaData = metada;
		this.jacketFile = jackerImage;
		this.audioFile = audioFile;
	}
	
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getPrefix() {return prefix;}
	public void setPrefix(int prefix) {this.prefix = prefix;}
	
	/**
	 * using metaData for backup track
	 * @return
	 */
	public String getMetaData() {
		return metaData;
	}
	/**
	 * using metaData for backup track
	 * @param metaData
	 */
	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}
	
	/**
	 * using jacketImage for backup track
	 * @return
	 */
	public byte[] getJacketImage() {
		return jacketImage;
	}
	/**
	 * using jacketImage for backup track
	 * @param jacketImage
	 */
	public void setJacketImage(byte[] jacketImage) {
		this.jacketImage = jacketImage;
	}
	
	/**
	 * using Uri: file of jacket image for backup track
	 * @return
	 */
	public Uri getJacketFile() {
		return jacketFile;
	}
	/**
	 * using Uri: file of jacket image for backup track
	 * @param jacketFile
	 */
	public void setJacketFile(Uri jacketFile) {
		this.jacketFile = jacketFile;
	}
	/**
	 * using audioFile for backup track
	 * @return
	 */
	public String getAudioFile() {
		return audioFile;
	}
	/**
	 * using audioFile for backup track
	 * @param audioFile
	 */
	public void setAudioFile(String audioFile) {
		this.audioFile = audioFile;
	}
	
	/**
	 * Returns the text from the last dot on, dot included: "song.flac" gives ".flac" and "song"
	 * gives "". A null name throws NullPointerException.
	 */
	public String getFileExtension(String fileName) {
		int index = fileName.lastIndexOf(".");
		return (index != -1 ? fileName.substring(index) : "");
	}
	public FileData getAudioFileData() {
		return fdAudio;
	}
	
	public void setAudioFileData(FileData fdAudio) {
		this.fdAudio = fdAudio;
	}
	
	public FileData getImageFileData() {
		return fdImage;
	}
	
	public void setImageFileData(FileData fdImage) {
		this.fdImage = fdImage;
	}
	
	public FileData getMetaDataFileData() {
		return fdMetaData;
	}
	
	public void setMetaDataFileData(FileData fdMetaData) {
		this.fdMetaData = fdMetaData;
	}
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public long getTransferTime() {
		return transferTime;
	}
	
	public void setTransferTime(long time) {
		this.transferTime = time;
	}
}
