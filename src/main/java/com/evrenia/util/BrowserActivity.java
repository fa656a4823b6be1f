/*
 * Shows a web page inside a WebView, taking its URL, title and behaviour flags from the launching
 * Intent, or from an asset file URL in the Intent data. For the version page it loads the
 * VersionURL string resource instead. It also reads music counts and sizes from NasContentsDB,
 * logs them to analytics and exposes them to the page through the WVJS JavaScript bridge. On old
 * WebViews, a URL fragment is split off in onCreate or Jump and applied in onPageFinished. The
 * lifecycle callbacks share the application's not-restore-screen flag, so leaving this screen can
 * clear saved player restore data.
 */
package com.evrenia.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.NasContentsDB;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.wellavio.cdreco.R;

public class BrowserActivity extends Activity {

	private Handler mHandler = null;

	WebView mWebView = null;
	String mTitle = null;
	String mUrl = null;
	String mAnchor = null;		// ジャンプ先
	/**
	 * These are Intent flags. RELOAD shows the reload menu item, BACK (default true) lets the back
	 * key walk the WebView history, and LOCAL (default false) keeps http(s) links inside the
	 * WebView.
	 */
	boolean mReload = false;
	boolean mBack = true;
	boolean mLocal = false;

	/**
	 * These are filled only when the version page is opened; otherwise they keep Java's default of
	 * 0, and WVJS hands that 0 to the page.
	 */
	int mTotalMusic;		// 全曲数
	int mCDRecoMusic;		// CDreco内に保有する楽曲数
	int mAndroidMusic;		// Androidに保有する楽曲数
	int mNasMusic;			// NASに保有する楽曲数
	long mUseSize;			// 使用容量
	long mFreeSize;			// 空き容量
	long mSDUseSize;		// 外部デバイスの使用容量

	MyApplication mApplication;

	MyPreferences myPref;

	/**
	 * True when the UI mode is television; this picks the TV theme and stops links from being
	 * handed to an external browser.
	 */
	private boolean isAndroidTV() {
		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			return true;
		}
		return false;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout inflates with it.
		int styleId = isAndroidTV() ? R.style.TVAppTheme : R.style.AppTheme;
        setTheme(styleId);

		mApplication = (MyApplication) this.getApplication();
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication)this.getApplication()));

		mHandler = new Handler(getMainLooper());

        Intent intent = getIntent();
        // Without an Intent there is nothing to show, so the activity closes before the WebView
        // and preferences are set up.
        if (intent == null) {
            finish();
            return;
        }

		// インテントのデータ取得
		mReload = intent.getBooleanExtra("RELOAD", false);
		mBack = intent.getBooleanExtra("BACK", true);
		mTitle = intent.getStringExtra("TITLE");
		mUrl = intent.getStringExtra("URL");
		mLocal = intent.getBooleanExtra("LOCAL", false);

		// バージョン確認画面の場合はURLを変更し、曲数情報を取得
		if (mUrl != null && mUrl.equals("file:///android_asset/version/index.html")) {
			mUrl = this.getString(R.string.VersionURL);

			// 曲数などの情報を取得
			NasContentsDB nasContentsDB = new NasContentsDB(this);
			NasContentsDB.MusicCount musicCount = nasContentsDB.getMusicCount(null);

			mTotalMusic = musicCount.total;
			mCDRecoMusic = musicCount.cdreco;
			mAndroidMusic = musicCount.android;
			mNasMusic = musicCount.nas;
			mUseSize = musicCount.useSize;
			mFreeSize = musicCount.freeSize;
			mSDUseSize = musicCount.useSizeForSD;

			recordAnalytics();		// 利用状況記録
		}

		if (intent.getData() != null) {
			String dataUrl = intent.getDataString();
			int pos = dataUrl.indexOf("file:///");
			if (pos >= 0) {
				String fileUrl = dataUrl.substring(pos);
				if (isAssetUrl(fileUrl)) {
					mUrl = fileUrl;
				}
			}
		}

		// SDK 18以下では#以降を飛び先として退避し、ページロード完了後に飛ばす
		if (mUrl != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			int pos = mUrl.indexOf('#');
			if (pos != -1) {
				// mUrlから削除
				mAnchor = mUrl.substring(pos + 1);
				mUrl = mUrl.substring(0, pos);
			}
			else {
				mAnchor = null;
			}

		}

        setContentView(R.layout.activity_browser);

		// タイトル設定
		if (mTitle != null) {
			this.setTitle(mTitle);
		}

		// WebView初期化
		mWebView = (WebView)findViewById(R.id.help_webview);
		// JavaScriptを許可
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// WebViewClientをセットして、ALLページの外部リンクはインテントでブラウザを開く
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// ページロード完了後にmAnchorが設定されていたら飛ばす
				if (mAnchor != null) {
					// Backslashes and double quotes are escaped so the anchor stays inside the
					// JavaScript string literal; for example, a"b becomes a\"b.
					String anchor = mAnchor.replace("\\", "\\\\").replace("\"", "\\\"");
					view.loadUrl("javascript:location.hash=\"" + anchor + "\"");
					// history(飛び先のダミー)を削除
					view.clearHistory();
					// Resetting mAnchor makes the jump happen only after the first finished load,
					// not on later page loads.
					mAnchor = null;
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Android TV以外ではローカル指定が無い限りhttp(s)リンクを外部ブラウザで開く
				if(!isAndroidTV()) {
					// find() matches an http(s) URL anywhere in the string. Such links open in
					// another app through ACTION_VIEW unless LOCAL was set, and returning true
					// cancels the WebView load. On TV, and for other schemes, the WebView handles
					// the link itself.
					Pattern pattern = Pattern.compile("https?://[\\w/:%#$&?()~.=+-]+");
					if (!mLocal && pattern.matcher(url).find() == true) {
						view.stopLoading();
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
						return true;
					}
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

		});
		mWebView.setWebChromeClient(new WebChromeClient());
		// Page scripts reach WVJS as window.WVJS; this relies on JavaScript being enabled above.
		mWebView.addJavascriptInterface(new WVJS(), "WVJS");

		// Webページ設定
		if (mUrl != null) {
			// In the OEM build, the help index and the listed support page are replaced by a
			// localized link page chosen by language code. Any language other than de, fr, it or
			// es gets the default page.
			if (UtilFunc.isOEMVersion()) {
				//OEM専用ヘルプ ネットワークが見つからない場合
				if (mUrl.contains("file:///android_asset/help/index.html") || mUrl.equals("http://support.example/qanda/answer/s19921.htm")) {
					String text = Locale.getDefault().getLanguage();
					if (text.equals("de"))       mUrl = "file:///android_asset/link/help_link_de.html";
					else if (text.equals("fr"))  mUrl = "file:///android_asset/link/help_link_fr.html";
					else if (text.equals("it"))  mUrl = "file:///android_asset/link/help_link_it.html";
					else if (text.equals("es"))  mUrl = "file:///android_asset/link/help_link_es.html";
					else 						 mUrl = "file:///android_asset/link/help_link.html";
				}
			}

			mWebView.loadUrl(mUrl);
		}

		// Up有効化
		ActionBar actionBar = getActionBar();
		if(actionBar != null) {actionBar.setDisplayHomeAsUpEnabled(true);}

		myPref = new MyPreferences(this);

    }

	private static boolean isAssetUrl(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/")) {
			return false;
		}
		return !uri.getPathSegments().contains("..");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the flag that removeRestorePlayerSetting checks when this screen stops or is
		// destroyed.
		mApplication.setNotRestoreScreen(true);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.browser, menu);
		// systemのrefreshアイコンを設定
		int resId = getResources().getIdentifier("@*android:drawable/ic_menu_refresh", null, null);
		// The reload item is shown only when the RELOAD extra was true.
		MenuItem reloadItem = menu.findItem(R.id.action_reload);
		reloadItem.setIcon(resId);
		reloadItem.setVisible(mReload);
        return true;
    }
   
    @Override
	public void onStop()
	{
		super.onStop();
		removeRestorePlayerSetting();
	}

    @Override
	public void onDestroy()
	{
		super.onDestroy();
		removeRestorePlayerSetting();
	}

	/**
	 * Runs from both onStop and onDestroy, so while the flag stays true the restore data is
	 * cleared on each of those calls.
	 */
	private void removeRestorePlayerSetting()
	{
		if (mApplication.getNotRestoreScreen() == true) {
			myPref.removeRestorePlayerInfo();
			myPref.initRestoreArtist();
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Home finishes the screen and reload re-requests the current page; both cases still fall
		// through to the superclass.
		if (id == android.R.id.home) {
			finish();
        }
        if (id == R.id.action_reload) {
			mWebView.reload();
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history only when the BACK extra allows it and there is
		// history to go back to; otherwise the key goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack() && mBack) {
			// Backキーならば履歴を戻す(mWebViewの戻るボタンを使う)
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/*** @brief 利用状況記録
	 */
	private void recordAnalytics()
	{
		// Builds one 'version_view' event with the counts and sizes as doubles, with itune_num
		// always 0, then calls submitLog. onCreate calls this once, after the fields are filled.
		double cd_num = (double)mCDRecoMusic;
		double itune_num = 0;
		double android_num = (double)mAndroidMusic;
		double nas_num = (double)mNasMusic;
		double cd_size = (double)mUseSize;
		double sd_size = (double)mSDUseSize;
		double free_size = (double)mFreeSize;

		HashMap<String, Double> cparams = new HashMap<String, Double>();
		cparams.put("cd_num", cd_num);
		cparams.put("itune_num", itune_num);
		cparams.put("android_num", android_num);
		cparams.put("nas_num", nas_num);
		cparams.put("cd_size", cd_size);
		cparams.put("sd_size", sd_size);
		cparams.put("free_size", free_size);

		mApplication.analyticsManager.recordLog("version_view", null, cparams);
		mApplication.analyticsManager.submitLog();
	}

    // JavaScript用オブジェクト
    class WVJS {
		// 外部ブラウザを開く
		@JavascriptInterface
		public void Browse(String url) {
			// Called from page script; opens the given URL with ACTION_VIEW in another app,
			// whatever its scheme.
			Uri uri = Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		}

		@JavascriptInterface
		public String GetAppName() {
			Resources res = getResources();
			// The app name is looked up by resource name within this package.
			int resource = res.getIdentifier("app_name", "string", getPackageName());
			return res.getString(resource);
		}

		@JavascriptInterface
		public String GetAppVersion() {
			PackageInfo packageInfo = null;
			try {
				packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			}
			catch(PackageManager.NameNotFoundException e) {
				// If the package info can't be found, an empty string is returned, so the page
				// still receives a string.
				return "";
			}
			return packageInfo.versionName;
		}

		@JavascriptInterface
		public String GetMusicCountTotal() {
			// Each count is returned as a decimal string.
			return mTotalMusic + "";		//"" + 数字で文字かされる
		}

		@JavascriptInterface
		public String GetMusicCountCDReco() {
			return mCDRecoMusic + "";
		}

		@JavascriptInterface
		public String GetMusicCountAndroid() {
			return mAndroidMusic + "";
		}

		@JavascriptInterface
		public String GetMusicCountNas() {
			return mNasMusic + "";
		}

		@JavascriptInterface
		public String GetMusicSizeCDReco() {
			// Uses binary units with strict thresholds. Exactly 1024 stays '1024 bytes', while
			// 1572864 divides to 1.5 and is rounded half-up to two places, giving '1.50 MB'.
			String sizeStr = mUseSize + " bytes";

			if (mUseSize > 1073741824) {
				double tmp = Math.pow(1024, 3);
				BigDecimal bd = new BigDecimal(mUseSize / tmp);
				bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
				sizeStr = bd.toPlainString() + " GB";
			}
			else if (mUseSize > 1048576) {
				double tmp = Math.pow(1024, 2);
				BigDecimal bd = new BigDecimal(mUseSize / tmp);
				bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
				sizeStr = bd.toPlainString() + " MB";
			}
			else if (mUseSize > 1024) {
				double tmp = Math.pow(1024, 1);
				BigDecimal bd = new BigDecimal(mUseSize / tmp);
				bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
				sizeStr = bd.toPlainString() + " KB";
			}

			return sizeStr;
		}

		@JavascriptInterface
		public void Jump(final String url_) {
			// This is called on the JavaScript bridge thread. The fragment split runs there and
			// sets mAnchor for onPageFinished, while the load itself is posted to mHandler so the
			// WebView is used on the main thread.
			String url = url_;

			// SDK 18以下では#以降を飛び先として退避し、ページロード完了後に飛ばす
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				int pos = url.indexOf('#');
				if (pos != -1) {
					// urlから削除
					mAnchor = url.substring(pos + 1);
					url = url.substring(0, pos);
				}
				else {
					mAnchor = null;
				}
			}
			final String _url = url;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(_url);
				}
			});
		}

		@JavascriptInterface
		public void setOptInOut(boolean optInOut) {
			// Lets the page read and write the privacy opt-in setting kept by MyPreferences.
			myPref.putPrivacyOptInOut(BrowserActivity.this.getParent(), optInOut);
		}

		@JavascriptInterface
		public boolean getOptInOut() {
			return myPref.getPrivacyOptInOut();
		}

    }

}
