/*
 * Shows the page at the URL passed in the "URL" intent extra in a WebView, with a progress bar and
 * a close button. Only that first URL loads in the view; any other navigation is handed to another
 * app through an ACTION_VIEW intent. When stopped or destroyed, the activity may clear saved
 * player state, and on destroy it turns PushManager's display flag back on.
 */
package jp.wellavio.info;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;

import jp.wellavio.cdreco.R;

public class NotifyWebDialogActivity extends Activity {
	private WebView wv;
	private String mUrl;
	MyPreferences myPref;
	MyApplication mApplication;
	private WebSettings webSettings;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		myPref = new MyPreferences(this);
		mApplication = (MyApplication) getApplication();

		//intentから情報を取得
		mUrl = getIntent().getStringExtra("URL");

		setContentView(R.layout.push_webview_dialog);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);



		wv = (WebView) this.findViewById(R.id.webView1);

		// Cache and history are cleared so the notice page is not served from an earlier visit.
		wv.clearCache(true);
		wv.clearHistory();
		wv.clearMatches();

		//urlのリンクをクリックした時の挙動を設定
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				//一度目のurlの時はリンクとみなさない
				if(!mUrl.equals(url)){
					// Any URL other than the one first loaded, such as a tapped link, opens
					// outside this activity, and loading stops here.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
					view.stopLoading();
					return super.shouldOverrideUrlLoading(view, url);
				}
				// Returning false lets the WebView load the initial URL itself.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// ProgressBar表示開始
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// ProgressBar表示終了
				progressBar.setVisibility(View.INVISIBLE);
			}
		});

		//Javascriptの有効化
		webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);

		wv.loadUrl(mUrl);

		View btnCancel = this.findViewById(R.id.close_button);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		//解除
		removeRestorePlayerSetting();
	}

	@Override
	public void onDestroy() {
		// Setting the flag back to true lets the next PushManager.main call run its notice check
		// again.
		super.onDestroy();

		//フラグを戻す
		PushManager.getInstance().setDisplayFlag(true);

		//解除
		removeRestorePlayerSetting();
	}

	/**
	 * R.Restoreのデータ削除処理
	 */
	private void removeRestorePlayerSetting() {

		// Saved playback info is removed only when the application reports that the screen is not
		// to be restored; because this runs on both stop and destroy, the same removal can happen
		// twice.
		if (mApplication.getNotRestoreScreen()){
			//保存した再生状態、再生位置の情報を削除
			myPref.removeRestorePlayerInfo();
			//RestoreArtistの情報を初期化
			myPref.initRestoreArtist();
		}
	}

}
