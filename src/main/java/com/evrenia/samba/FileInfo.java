/*
 * Serializable record of one directory entry, as returned by the native listing calls, which
 * ConnectSamba reads to build SmbItemInfo. Timestamps, allocation size and end-of-file are each
 * kept as separate low and high halves. The long constructor copies its arguments into the
 * matching fields but leaves isFolder, bytePath, byteFileName and isSelected at their defaults.
 */
package com.evrenia.samba;

import java.io.Serializable;

public class FileInfo implements Serializable {
	private static final long serialVersionUID = -4762410238763206305L;

	public FileInfo() {
	}

	public FileInfo(long creationTimeLow, long creationTimeHigh,
			long lastAccessTimeLow, long lastAccessTimeHigh,
			long lastWriteTimeLow, long lastWriteTimeHigh,
			long lastChangeTimeLow, long lastChangeTimeHigh,
			int extFileAttributes, int AllocSizeLow, int AllocSizeHigh,
			int EofLow, int EofHigh, int numOfLinks, int deletePending,
			int directory, int extEASize, int fileNameLen, String fileName,
			String path, long filesize) {
		this.lowCreationTime = creationTimeLow;
		this.highCreationTime = creationTimeHigh;
		this.lowLastAccessTime = lastAccessTimeLow;
		this.highLastAccessTime = lastAccessTimeHigh;
		this.lowLastWriteTime = lastWriteTimeLow;
		this.highLastWriteTime = lastWriteTimeHigh;
		this.lowLastChangeTime = lastChangeTimeLow;
		this.highLastChangeTime = lastChangeTimeHigh;
		this.extFileAttributes = extFileAttributes;
		this.lowAllocationSize = AllocSizeLow;
		this.highAllocationSize = AllocSizeHigh;
		this.lowEndOfFile = EofLow;
		this.highEndOfFile = EofHigh;
		this.numberOfLinks = numOfLinks;
		this.deletePending = deletePending;
		this.directory = directory;
		this.eaSize = extEASize;
		this.fileNameLength = fileNameLen;
		this.fileName = fileName;
		this.path = path;
		this.fileSize = filesize;
	}

	/**
	 * ConnectSamba joins each low/high pair into one 64-bit value, so low halves must stay within
	 * 0..4294967295.
	 */
	public long lowCreationTime;
	public long highCreationTime;
	public long lowLastAccessTime;
	public long highLastAccessTime;
	public long lowLastWriteTime;
	public long highLastWriteTime;
	public long lowLastChangeTime;
	public long highLastChangeTime;
	public int extFileAttributes;
	public int lowAllocationSize;
	public int highAllocationSize;
	public int lowEndOfFile;
	public int highEndOfFile;
	public int numberOfLinks;
	public int deletePending;
	/**
	 * ConnectSamba decides folder status from isFolder, while the long constructor sets only
	 * directory.
	 */
	public int isFolder;
	public int directory;
	public int eaSize;
	public int fileNameLength;

	/**
	 * getItemList decodes these as UTF-8 for path and name, while getShareList uses the fileName
	 * and path Strings below instead.
	 */
	public byte[] bytePath;
	public byte[] byteFileName;

	public String fileName; // ファイル名
	public String path; // パス
	public long fileSize; // ファイルサイズ

	public boolean isSelected;

}
