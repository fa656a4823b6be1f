package jp.wellavio.remotelinkfiles;

import android.content.Context;
import android.util.Log;

public class LogUtil {
	/** デバッグモード */
	public static boolean sDebugFlg = false;
	private static String sTag = "";
	
	public LogUtil(Context context) {
		sTag = "remotelink";
	}
	
	/**
	 * デバッグ用ログ
	 * @param msg メッセージ
	 */
	public static void d(String msg) {
		if (sDebugFlg) {
	    	Log.d(sTag, msg);
		}
	}
	
	
	/**
	 * デバッグ用ログ
	 * @param tag タグ
	 * @param msg メッセージ
	 */
	public static void i(String tag, String msg) {
		if (sDebugFlg) {
	    	Log.i(tag, msg);
		}
	}

	
	/**
	 * デバッグ用ログ
	 * @param tag タグ
	 * @param msg メッセージ
	 */
	public static void d(String tag, String msg) {
		if (sDebugFlg) {
	    	Log.d(tag, msg);
		}
	}
	
	/**
	 * デバッグ用ログ
	 * @param msg メッセージ
	 * @param mode モード(0:msg、1:msg + in、2:msg + out)
	 */
	public static void d(String msg, int mode) {
		if (!sDebugFlg) {
			return;
		}
		switch(mode) {
		case 0:
	    	Log.d(sTag, msg);
			break;
		case 1:
			Log.d(sTag, msg + " in");
			break;
		case 2:
			Log.d(sTag, msg + " out");
			break;
		}
	}
	
	/**
	 * エラーログ
	 * @param msg メッセージ
	 */
	public static void e(String msg) {
		if (sDebugFlg) {
	    	Log.e(sTag, msg);
		}
	}
	
	/**
	 * エラーログ
	 * @param tag タグ
	 * @param msg メッセージ
	 */
	public static void e(String tag, String msg) {
		if (sDebugFlg) {
	    	Log.e(tag, msg);
		}
	}
	
	/**
	 * エラーログ
	 * @param tag タグ
	 * @param msg メッセージ
	 * @param t 例外
	 */
	public static void e(String tag, String msg, Exception t) {
		if (sDebugFlg) {
	    	Log.e(tag, msg, t);
		}
	}
}
