/*
 * Shows the online compatible-devices catalogue in a WebView, addressed by appending
 * 'Android/<release>/<model>' after catalogUrl's fragment prefix. A ViewSourceClient shows the
 * progress bar while a page loads and sends plain http links to another app. It also replaces a
 * failed page with an inline HTML notice that links back to the failing URL. mOriginalHeight is
 * saved and restored across activity recreation.
 */
package com.evrenia.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import jp.wellavio.cdreco.R;

public class CompatibleDevices extends Activity {
	private static final String TAG = CompatibleDevices.class.getSimpleName();
	private static final String SAVE_ORIGINAL_HEIGHT = "SaveOriginalHeight";

	private WebView mCompatibleDevices;
	private ProgressBar mPbLoading;
	private String urlOption;
	/**
	 * -1 means not yet known, and it is also the value restored from a bundle that lacks the key.
	 */
	private int mOriginalHeight = -1;
	private Handler mHandler = new Handler();

	public static final String catalogUrl = "https://models.example/1/index.html#/s/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compatible_devices);
		mCompatibleDevices = (WebView) findViewById(R.id.webView_mobile);
		mPbLoading = (ProgressBar) findViewById(R.id.pb_loading);



		// Model names can contain spaces, so the path is percent-escaped by hand: release '14' and
		// model 'Pixel 7' give 'Android/14/Pixel%207'. '%' is replaced first so that the escapes
		// added afterwards are not escaped a second time.
		urlOption = "Android" + "/" + Build.VERSION.RELEASE + "/" + Build.MODEL;

		// URLエンコード
		urlOption = urlOption.replace("%", "%25");
		urlOption = urlOption.replace(" ", "%20");
		urlOption = urlOption.replace("\"", "%22");
		urlOption = urlOption.replace("<", "%3C");
		urlOption = urlOption.replace(">", "%3E");
		urlOption = urlOption.replace("#", "%23");
		urlOption = urlOption.replace("%%", "%25");
		urlOption = urlOption.replace("|", "%7C");
		Log.i(TAG, urlOption);

		//JavaScript有効
		mCompatibleDevices.getSettings().setJavaScriptEnabled(true);
		//画面に拡大・縮小ボタンを表示する場合
		mCompatibleDevices.getSettings().setBuiltInZoomControls(true);
		//キャッシュは使わない
		mCompatibleDevices.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		//ページ読込完了時のイベント処理
		mCompatibleDevices.setWebViewClient(new ViewSourceClient());
		//以下のHTMLファイルを表示する
		mCompatibleDevices.loadUrl(catalogUrl + urlOption);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		Log.i(TAG, "onCreate()");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	// Activity遷移時にこのメソッドが呼び出される。遷移前にmOriginalHeightの値を保存。
	@Override  
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);  
		outState.putInt(SAVE_ORIGINAL_HEIGHT, mOriginalHeight);
		Log.i(TAG, "onSaveInstanceState():mOriginalHeight=" + mOriginalHeight);
	}

	// Activityが再生成される時にこのメソッドが呼び出される。SaveInstanceし立てのmOriginalHeightの値を取得。
	@Override  
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mOriginalHeight = savedInstanceState.getInt(SAVE_ORIGINAL_HEIGHT, -1);
		Log.d(TAG, "onRestoreInstanceState():mOriginalHeight=" + mOriginalHeight);

	}  
	
	//WebView読み込み完了のイベント処理を行う
	private class ViewSourceClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mPbLoading.setVisibility(View.VISIBLE);
        }

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			//ページ読み込みが完了した際にJavaのViewSourceメソッドを呼び出す
			view.loadUrl("javascript:window.HTMLOUT.viewSource(document.documentElement.outerHTML);");
			mPbLoading.setVisibility(View.GONE);
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url != null && url.startsWith("http://")){
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }else{
                return false;
            }
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			String errorMessage = getString(R.string.error_connect_internet);
		   
			// Codes -1 to -15 are WebViewClient's ERROR_* values, and each picks a specific
			// message. Any other code keeps the generic internet-connection message set above.
			switch (errorCode) {

				//WebKitエラー
				case -1:{
					errorMessage = getString(R.string.error_connect_server_1); break;
				}
				case -2:{
					errorMessage = getString(R.string.error_offline_internet); break;
				}
				case -3:{
					errorMessage = getString(R.string.error_authentication_unsupport); break;
				}
				case -4:{
					errorMessage = getString(R.string.error_authentication); break;
				}
				case -5:{
					errorMessage = getString(R.string.error_authentication_proxy); break;
				}
				case -6:{
					errorMessage = getString(R.string.error_connect_server_6); break;
				}
				case -7:{
					errorMessage = getString(R.string.error_io); break;
				}
				case -8:{
					errorMessage = getString(R.string.error_timeout); break;
				}
				case -9:{
					errorMessage = getString(R.string.error_connect_server_9); break;
				}
				case -10:{
					errorMessage = getString(R.string.error_unsupported_scheme); break;
				}
				case -11:{
					errorMessage = getString(R.string.error_connect_server_11); break;
				}
				case -12:{
					errorMessage = getString(R.string.error_bad_url); break;
				}
				case -13:{
					errorMessage = getString(R.string.error_connect_server_13); break;
				}
				case -14:{
					errorMessage = getString(R.string.error_connect_server_14); break;
				}
				case -15:{
					errorMessage = getString(R.string.error_connect_server_15); break;
				}
			}

			Log.i(TAG, "errorCode=" + errorCode + ", errorMessage=" + errorMessage + ", description=" + description + ", failingUrl=" + failingUrl);

			// HTML属性に埋め込むためエスケープする
			String safeUrl = failingUrl == null ? null : TextUtils.htmlEncode(failingUrl);
			// With a null base URL, this inline page replaces the failed one. Tapping the renew
			// link goes through shouldOverrideUrlLoading, so an http URL opens in another app and
			// other URLs retry in the WebView.
			view.loadDataWithBaseURL(null, "<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"></head>" +
										   "<body><h3><center>" + getString(R.string.html_nodata) + "</center></h3><br>" +
										   "<h3><center>'" + errorMessage + "'</center></h3><br>" +
										   "<a href=\"" + safeUrl + "\"><center>" + getString(R.string.html_renew) + "</center></a>" + 
										   "</body></html>", "text/html", "utf-8", null);
		}				
	}
}
