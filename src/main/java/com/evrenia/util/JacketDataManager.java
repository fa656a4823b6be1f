package com.evrenia.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Jacket pictures made while editing (DCIM/cdreco_temp) are registered in the media store so that
 * a crop app can open them; these helpers register them and remove them again.
 */
public class JacketDataManager {

	private JacketDataManager() {
	}

	/** Deletes the file and its media store entry. */
	public static void deleteBitmap(File file, Context context) {
		context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media.DATA + "=?", new String[] { file.getAbsolutePath() });
		file.delete();
	}

	/** Deletes every temporary jacket picture with its media store entry. */
	public static void deleteTempBitmap(Context context) {
		File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "cdreco_temp").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			deleteBitmap(files[i], context);
		}
	}

	/** A content URI for the picture file, registered in the media store, that other apps can read. */
	public static Uri getImageUrlWithAuthority(Context context, Uri uri) {
		if (!"file".equals(uri.getScheme())) {
			return uri;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, uri.getPath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
}
