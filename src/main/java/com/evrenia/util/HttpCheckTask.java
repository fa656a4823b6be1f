/*
 * Checks whether a URL answers an HTTP GET while a non-cancelable spinner dialog covers the parent
 * activity. onPreExecute opens the dialog, and doInBackground calls MiscFunc.HttpGetString with
 * 5000, counting any non-null result as valid. onPostExecute then closes the dialog and reports
 * the URL and the result to the listener.
 */
package com.evrenia.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * @class HttpCheckTask
 * @brief HTTPの有効性をチェックする
 */
public class HttpCheckTask extends AsyncTask<Void, Integer, Void> {
	private ProgressDialog mDialog = null;
	private Activity mActivity;
	private String mTestUrl;
	private String mMessage;

	private boolean				mIsValid;
	private IHttpCheckCallbackListener mCallbackListener = null;

	public HttpCheckTask(Activity parent, String testUrl, String message, IHttpCheckCallbackListener listener)
	{
		mActivity = parent;
		mTestUrl = testUrl;
		mMessage = message;
		mCallbackListener = listener;
	}

	// doInBackground前に実行
	@Override
	protected void onPreExecute() {
		// 画面に表示するやつ，いらないかもね
		mDialog = new ProgressDialog(mActivity);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setCancelable(false);
		mDialog.setMessage(mMessage);
		mDialog.show();
	}

	// バックグラウンドで行う処理をここに記載
	@Override
	protected Void doInBackground(Void... arg0) {

		String title = MiscFunc.HttpGetString(mTestUrl, 5000);
		if (title != null) {
			mIsValid = true;
		}
		else {
			mIsValid = false;
		}

		// doInBackgroundの戻り値がonPostExecuteの引数に渡される
		return null;
	}

	// doInBackground終了後に実行
	@Override
	protected void onPostExecute(Void result) {
		// 結果受け取ってお片付けの処理
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		// The listener is called on the UI thread after the dialog is dismissed, and it must not
		// be null.
		mCallbackListener.onFinish(mTestUrl, mIsValid);
	}

	/**
	 * @interface IHttpCheckCallbackListener
	 * @brief HTTP有効性チェック完了後処理用のインターフェース
	 */
	public interface IHttpCheckCallbackListener {
		public void onFinish(String url, boolean isValid);
	}
}
