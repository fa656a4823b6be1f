/*
 * Serializes a disc number, a last-disc flag and an OS type string into compact JSON text.
 */
package com.evrenia.backuprestore.backup.metadata;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscInfoModel {
	public int discNumber;
	public boolean isLast;
	
	/**
	 * osType - Type of OS sent with the disc info
	 */
	public String osType = "1";
	
	public DiscInfoModel(int discNumber, boolean isLast) {
		this.discNumber = discNumber;
		this.isLast = isLast;
	}
	
	public String getJSON() throws JSONException {
		JSONObject jobject = new JSONObject();
		// The key is spelled "diskNumber", not after the field, so readers of this JSON must use
		// that spelling.
		jobject.put("diskNumber", discNumber);
		jobject.put("isLast", isLast);
		jobject.put("osType", osType);
		return jobject.toString();
	}
}
