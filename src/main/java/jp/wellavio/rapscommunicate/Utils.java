/*
 * Static helpers for filtering share names and checking the Android version.
 */
package jp.wellavio.rapscommunicate;

import android.os.Build;

public class Utils {

	private Utils() {
	}

	/**
	 * 一覧に出してよい共有フォルダ名か。末尾が$の管理用・隠し共有（IPC$、ADMIN$、C$など）は出さない。
	 */
	public static boolean isPermissionShareFolderName(String name) {
		// Null and empty names are refused too: C$ and "" are hidden, Music is shown.
		return name != null && name.length() != 0 && !name.endsWith("$");
	}

	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
}
