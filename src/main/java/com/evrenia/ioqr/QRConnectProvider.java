/*
 * A ContentProvider that stores nothing: query and insert return null, and delete and update
 * return 0. Only getType returns a value, "vnd." plus the package name plus "/qrconnect". onCreate
 * returns true, which reports a successful start.
 */
package com.evrenia.ioqr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class QRConnectProvider extends ContentProvider {
	
	public String getType(Uri uri) {
		return "vnd." + getContext().getPackageName() + "/qrconnect";
	}

	public boolean onCreate() {
		return true;
	}
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
