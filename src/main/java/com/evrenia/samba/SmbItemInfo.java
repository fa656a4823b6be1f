/*
 * Serializable description of one share, file or folder, as ConnectSamba hands it back; item-list
 * paths already use forward slashes. The four dates are package-private, so only code in this
 * package can read them. The no-argument constructor leaves every field null, false or zero.
 */
package com.evrenia.samba;

import java.io.Serializable;
import java.util.Date;

public class SmbItemInfo implements Serializable {
	private static final long serialVersionUID = -4697286238761084905L;
	public String path = null; // path
	public String name = null; // ファイル名
	public boolean isFolder = false; // フォルダか？
	public long size = 0; // サイズ
	public long extAttributesBitMask = 0; // 属性値ビットマスク
	Date creationDate = null;
	Date lastAccessDate = null;
	Date lastWriteDate = null;
	Date lastChangeTime = null;

	public SmbItemInfo() {
	}

	public SmbItemInfo(String path, String name, boolean isFolder, long size, long extAttributesBitMask,
			Date creationDate, Date lastAccessDate, Date lastWriteDate, Date lastChangeTime) {
		this.path = path;
		this.name = name;
		this.isFolder = isFolder;
		this.size = size;
		this.extAttributesBitMask = extAttributesBitMask;
		this.creationDate = creationDate;
		this.lastAccessDate = lastAccessDate;
		this.lastWriteDate = lastWriteDate;
		this.lastChangeTime = lastChangeTime;
	}

}
