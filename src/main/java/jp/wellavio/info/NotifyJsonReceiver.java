/*
 * Fetches a JSON object over HTTP GET on a new thread and hands the result to one registered
 * listener. GetJsonData writes the URL and timeout to static fields just before starting the
 * thread, and the thread reads them when it runs. The listener must be set before GetJsonData is
 * called, and its callbacks arrive on that worker thread rather than the UI thread.
 */
package jp.wellavio.info;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NotifyJsonReceiver {

	private static final NotifyJsonReceiver instance = new NotifyJsonReceiver();
	private static final String TAG = NotifyJsonReceiver.class.getSimpleName();

	private static String mUrl = "";
	private static int mTimeout = 5000; //ms
	private NotifyJsonReceiverListener mListener = null;

	/**
	 *  Javaのスレッドセーフなシングルトンを実現するパターン
	 */
	private NotifyJsonReceiver() {}
	
	/**
	 * インスタンスを取得
	 * @return
	 */
	public static NotifyJsonReceiver getInstance() {
		return instance;
	}

	/**
	 * 非同期でjsonを取得
	 * @param url 取得するjsonのurl
	 */
	public void GetJsonData(String url) {
		mUrl = url;
		Thread thread = new GetJsonDataThread();
		thread.start();
	}

	/**
	 * 非同期でjsonを取得
	 * @param url 取得するjsonのurl
	 * @param timeout タイムアウトの時間(ms)
	 */
	public void GetJsonData(String url, int timeout) {
		mUrl = url;
		// The timeout is static, so it stays in effect for later calls to the one-argument
		// overload.
		mTimeout = timeout;
		Thread thread = new GetJsonDataThread();
		thread.start();
	}
	
	
	 /**
	  * 受信する為のコールバックリスナーを設定
	  * @param listener Jsonデータ受信リスナー
	  */
	public void setReceiveListener(NotifyJsonReceiverListener listener) {
		mListener = listener;
	}

	/**
	 * 受信する為のコールバックリスナーを解除
	 */
	public void removeReceiveListener() {
		mListener = null;
	}

	private class GetJsonDataThread extends Thread {

		@Override
		public void run() {

			JSONObject mJObj = null;

			try {

				URL url = new URL(mUrl);

				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				
				con.setConnectTimeout(mTimeout);
				con.setReadTimeout(mTimeout);
				con.setRequestMethod("GET");

				// Redirect responses are returned as they are rather than followed.
				con.setInstanceFollowRedirects(false);
 
				// Request Headerへの日本語設定
				con.setRequestProperty("Accept-Language", "jp");

				String s;
				try {
					con.connect();

					//データ受信
					InputStream in = con.getInputStream();
					try {
						ByteArrayOutputStream buf = new ByteArrayOutputStream();
						byte[] line = new byte[1024];
						int n;
						while ((n = in.read(line)) != -1) {
							buf.write(line, 0, n);
						}
						s = buf.toString("UTF-8");
					} finally {
						in.close();
					}
				} finally {
					con.disconnect();
				}

				//JSONデータに変換	
				try {
					// Text that is not a JSON object only prints a stack trace and leaves mJObj
					// null.
					mJObj = new JSONObject(s);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} 
			catch (IOException e) {
				Log.e(TAG,"connection error");
				// Control still reaches onReceiveJson below, so a connection failure reports
				// onFailReceiveJson and then onReceiveJson with null.
				mListener.onFailReceiveJson();
			}

			mListener.onReceiveJson(mJObj);
		}
	}
}
