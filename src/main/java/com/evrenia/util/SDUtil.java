package com.evrenia.util;

import android.content.Context;

import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyPreferences;

import java.io.File;
import java.util.List;

import jp.wellavio.sdcardlib.business.usecase.SDRead;
import jp.wellavio.sdcardlib.business.usecase.SDWrite;
import jp.wellavio.sdcardlib.data.storage.SDPreference;

/**
 * Files on the SD card: whether one is there, whether a path is on it, and deleting there through
 * the folder access the user granted (sdcardlib).
 */
public class SDUtil {

	private SDUtil() {
	}

	public static boolean checkSDExist(Context context) {
		return new SDRead().getSDMountDir(context) != null;
	}

	public static boolean isPathExternal(String path, Context context) {
		List<String> roots = new SDRead().getSDMountDirs(context);
		if (path == null || roots == null) {
			return false;
		}
		for (String root : roots) {
			if (path.startsWith(root)) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Whether a NAS track (its path on the NAS) is already where a download would put it: a track
	 * in <dirs>/cdreco/<album>/ goes to <music folder>/cdreco/<album>/.
	 */
	public static boolean checkFileBeforeDownloadExist(Context context, String nasPath) {
		String[] names = nasPath.split("/");
		if (names.length < 3 || !"cdreco".equals(names[names.length - 3])) {
			return false;
		}
		String album = names[names.length - 2];
		if (album.endsWith(".")) {
			album = album.substring(0, album.length() - 1);
		}
		MyPreferences preferences = new MyPreferences(context);
		String root = preferences.isSaveToSDCard() ? preferences.getMusicSDCardRootPath() : preferences.GetMusicRootPath();
		return new File(root + "/cdreco/" + album + "/" + names[names.length - 1]).exists();
	}

	/** Deletes a folder with all it holds, on the SD card through the granted access. */
	public static void deleteFolder(String path, Context context) {
		if (isPathExternal(path, context)) {
			new SDWrite(context, new SDPreference(context).loadUri()).delete(path);
		} else {
			CdrecoUtil.deleteFile(new File(path));
		}
	}
}
