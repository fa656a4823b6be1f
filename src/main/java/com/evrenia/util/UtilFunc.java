package com.evrenia.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.wellavio.cdreco.BuildConfig;
import jp.wellavio.cdreco.R;

/**
 * Helpers shared across the app: the build, storage and the names shown for unknown tags.
 */
public class UtilFunc {
	/** Tags stored for a missing title, album or artist. */
	private static final String UNKNOWN_TAG = "<unknown>";

	private UtilFunc() {
	}

	/** Whether this is a build for a partner (OEM) rather than the app's own ("original"). */
	public static boolean isOEMVersion() {
		return !"original".equals(BuildConfig.FLAVOR_sourceSet);
	}

	/** The year start + index, as shown in the year pickers. */
	public static String makeYearString(int index, int start) {
		return String.valueOf(start + index);
	}

	/** The bytes free on the storage of the path (of its nearest existing folder). */
	public static long getFreeSize(String path) {
		File dir = new File(path);
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		if (dir == null) {
			return 0;
		}
		StatFs stat = new StatFs(dir.getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static long fileSize(File file) {
		return file.isFile() ? file.length() : 0;
	}

	public static CharSequence getTitleName(Context context, String title) {
		return nameOrUnknown(context, title, R.string.unknown_title);
	}

	public static CharSequence getAlbumName(Context context, String album) {
		return nameOrUnknown(context, album, R.string.unknown_album);
	}

	public static CharSequence getArtistName(Context context, String artist) {
		return nameOrUnknown(context, artist, R.string.unknown_artist);
	}

	private static CharSequence nameOrUnknown(Context context, String name, int unknownId) {
		return TextUtils.isEmpty(name) || UNKNOWN_TAG.equals(name) ? context.getText(unknownId) : name;
	}

	/** The app's files folders on removable storage (SD cards). */
	public static String[] getExternalFilesDirsForRemovable(Context context) {
		List<String> removable = new ArrayList<>();
		for (File dir : context.getExternalFilesDirs(null)) {
			if (dir != null && Environment.isExternalStorageRemovable(dir)) {
				removable.add(dir.getAbsolutePath());
			}
		}
		return removable.toArray(new String[0]);
	}

	/** Whether the path lies in the app's files folder on removable storage. */
	public static boolean isRemovableExternalFilesDirs(Context context, String path) {
		for (String dir : getExternalFilesDirsForRemovable(context)) {
			if (path != null && path.startsWith(dir)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The folders music can be saved to, at most max, with the storage volume of each: the public
	 * Music folder of the device, then the app's Music folder on each removable volume.
	 */
	public static Map<String, StorageVolume> getExternalFilesDirsMap(Context context, int max) {
		Map<String, StorageVolume> dirs = new LinkedHashMap<>();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return dirs;
		}
		StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		File primary = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		StorageVolume primaryVolume = storage.getStorageVolume(primary);
		if (primaryVolume != null) {
			dirs.put(primary.getAbsolutePath(), primaryVolume);
		}
		for (File dir : context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC)) {
			if (dirs.size() >= max) {
				break;
			}
			if (dir == null || !Environment.isExternalStorageRemovable(dir)) {
				continue;
			}
			StorageVolume volume = storage.getStorageVolume(dir);
			if (volume != null) {
				dirs.put(dir.getAbsolutePath(), volume);
			}
		}
		return dirs;
	}
}
