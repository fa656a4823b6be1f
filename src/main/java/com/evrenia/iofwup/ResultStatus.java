/*
 * Integer result codes: positive values report check outcomes and negative values report check
 * errors, and a separate group reports the update's result.
 */
package com.evrenia.iofwup;

public final class ResultStatus {
	/**ファームウェアチェック*/
	public static final int CHK_UPDATE_START = 10; //処理開始
	public static final int CHK_UPDATE_UNNECESSARY = 11; //更新不要
	public static final int CHK_ALREADY = 12; //確認済
	public static final int CHK_UPDATING = 13;//ファームウェア更新中
	public static final int ERROR_CHK_MODEL = -2; //モデルないか通信エラー
	public static final int ERROR_CHK_NON_COMPATIBLE_MODEL = -3; //非対応モデル
	public static final int ERROR_CHK_DRIVE_NOT_FOUND = -4; //対象となるドライブが見つからない
	public static final int ERROR_CHK_OTHER = -5;
	public static final int ERROR_DEVICE_PERMISSION = -6;	//デバイスのパーミッション

	/**ファームウェア更新結果*/
	public static final int UPDATE_SUCCESSED = 0; //更新成功
	public static final int ERROR_UPDATE_FAILED = -1; //更新失敗
	public static final int UPDATE_CANCELED = 1; //更新キャンセル
}
