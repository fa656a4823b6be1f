/*
 * Shows the remote-link settings screen from an XML preference resource and keeps each row's
 * summary and enabled state in step with the stored values. The fragment registers for shared
 * preference changes in onCreate and unregisters in onDestroy, and every change ends in
 * UpdateSummary. Turning the enable switch on while the screen is visible asks for confirmation
 * and then runs LoginTask. Turning it off notifies the host activity and logs out on a background
 * thread. LoginTask shows a spinner, checks or performs a login off the main thread, then reports
 * through its callback and an optional result dialog; changes to the four remote-link keys while
 * the fragment is not resumed make onResume pop it off the back stack.
 */
package com.evrenia.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evrenia.cdreco.MyPreferences;
import com.evrenia.remotelink.RemoteLinkUtil;
import com.evrenia.utility.StringUtils;

import jp.wellavio.cdreco.R;

public class RemoteLinkSettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * 自身のFragment
	 */
	private Fragment mMe = null;
	/**
	 * 親Activityオブジェクト
	 */
	private Activity mActivity = null;
	/**
	 * preference情報取得クラス
	 */
	private MyPreferences mMyPref = null;
	

	/**
	 * スレッドによる処理結果待ちを非同期実行する
	 */
	private Handler mHandler = null;
	
	/**
	 * フラグメントのリスナークラス
	 */
	private SettingFragment.OnSettingFragmentListener mListener = null;

	/**
	 * Set when one of the four remote-link keys changes while the fragment is not resumed;
	 * onResume consumes it by popping this fragment off the back stack, so the user is not left
	 * looking at fields that were rewritten elsewhere.
	 */
	private boolean mUpdateInBackground = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the anonymous PIN listener can ask the fragment itself whether it is resumed.
		mMe = this;
		mActivity = getActivity();
		mMyPref = new MyPreferences(mActivity);
		mHandler = new Handler();

		addPreferencesFromResource(R.xml.setting_remotelink);
		PreferenceScreen prefs = getPreferenceScreen();
		// Paired with the unregister in onDestroy; without this registration
		// onSharedPreferenceChanged would never run and the summaries would not follow stored
		// changes.
		prefs.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// The QR entry is optional in the resource and is null-checked, whereas "logintest" and
		// the PIN entry are looked up directly and must exist in setting_remotelink.
		Preference qruri = findPreference("qrcode");
		if(qruri!=null){
			qruri.setOnPreferenceClickListener(mQrSettingClickListener);
		}
		findPreference("logintest").setOnPreferenceClickListener(mLoginTestClickListener);
		findPreference("KEY_REMOTELINK_PINCODE").setOnPreferenceChangeListener(mPinCodeChangeListener);

		// First fill of summaries and enabled states from the stored values.
		UpdateSummary();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		PreferenceScreen prefs = getPreferenceScreen();
		prefs.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// バックグラウンド処理で設定更新したとき.
		if (mUpdateInBackground) {
			// The flag is cleared after popping so that a later resume does not pop a second time.
			getFragmentManager().popBackStack();
			mUpdateInBackground = false;
		}
	}

	/**
	 * PreferenceScreenの設定値が変更されたとき
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
		// バックグラウンド処理で設定更新を行ったとき.
		if (!isResumed()) {
			// Only these four keys count; background changes to any other key leave the flag
			// untouched.
			if (key.equals("KEY_REMOTELINK_ENABLE")
				|| key.equals("KEY_REMOTELINK_PINCODE")
				|| key.equals("KEY_REMOTELINK_USER")
				|| key.equals("KEY_REMOTELINK_PASSWORD")) {
				mUpdateInBackground = true;
			}
		}
		
		//自動ログインをONにした場合の処理.
		if(key.equals("KEY_REMOTELINK_ENABLE") && mMyPref.GetRemoteLinkEnable() && isResumed()){
			// Reached only when the switch goes on while the screen is visible, so a background
			// change to the enable key skips both the dialog and the automatic login; the dialog
			// is not cancelable, so only OK closes it.
			AlertDialog.Builder alertDialogBase = new AlertDialog.Builder(mActivity);
			alertDialogBase.setIconAttribute(android.R.attr.alertDialogIcon);
			alertDialogBase.setTitle(android.R.string.dialog_alert_title);
			alertDialogBase.setMessage(R.string.remotelink_alert);
			alertDialogBase.setCancelable(false);
			alertDialogBase.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// The callback only refreshes summaries, so the connection row shows the new state
				// once the automatic login ends.
				ILoginTaskCallback mAutoLoginTaskCallbackListener = new ILoginTaskCallback (){
					public void onFinish() {
						UpdateSummary();
					}
				};

				public void onClick(DialogInterface dialog, int which) {
					// Login runs only when no session exists; LoginTask(false, true, ...) shows
					// its result dialog on failure only, so a successful automatic login stays
					// silent.
					if(!RemoteLinkUtil.isLogin()){
						// リモートリンクにログインする
						new LoginTask(false, true, mAutoLoginTaskCallbackListener).execute();
					}
				}
			});
			alertDialogBase.show();
		}

		//事前にログインされていたらログアウトする
		if (key.equals("KEY_REMOTELINK_ENABLE") && !mMyPref.GetRemoteLinkEnable()) {
			// The host is told first so the service can shut down its remote-link communication
			// before the logout call.
			mListener.onRemoteLinkOff();
			(new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Logout uses the stored PIN inside doInBackground, off the main thread;
					// onPostExecute refreshes again because the synchronous UpdateSummary at the
					// end of this method can run before logout has finished.
					if (RemoteLinkUtil.isLogin()) {
						RemoteLinkUtil.logout(getActivity(), mMyPref.GetRemoteLinkPin());
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					UpdateSummary();
				}

			}).execute();
		}

		// 各要素のSummaryを更新
		UpdateSummary();
	}

	/**
	 * 各項目の右側に出力するSummaryを設定
	 */
	private void UpdateSummary(){
		// This one flag drives every row's enabled state, so all remote-link rows grey out
		// together when the feature is off.
		boolean enable = mMyPref.GetRemoteLinkEnable();
		//QRコード読み込み
		Preference qruri = getPreferenceScreen().findPreference("qrcode");
		if(qruri!=null){
			qruri.setEnabled(enable);
		}
		//PINコード
		qruri = getPreferenceScreen().findPreference("KEY_REMOTELINK_PINCODE");
		qruri.setSummary(mMyPref.GetRemoteLinkPin());
		qruri.setEnabled(enable);
		//ユーザID
		qruri = getPreferenceScreen().findPreference("KEY_REMOTELINK_USER");
		qruri.setSummary(mMyPref.GetRemoteLinkUser());
		qruri.setEnabled(enable);
		//パスワード
		qruri = getPreferenceScreen().findPreference("KEY_REMOTELINK_PASSWORD");
		String password = mMyPref.GetRemoteLinkPassword();
		// Each character becomes a bullet followed by a space, so "abc" shows as three bullets
		// with a space after each and the real password never appears.
		qruri.setSummary(password.replaceAll(".", "\u2022 "));
		qruri.setEnabled(enable);

		//接続確認
		Preference loginPreference = getPreferenceScreen().findPreference("logintest");
		// The row reads "connected" only when the feature is enabled and RemoteLinkUtil reports a
		// login; a session with the feature disabled still reads "not connected".
		if(enable && RemoteLinkUtil.isLogin()){
			loginPreference.setSummary(R.string.remotelink_connected);
		}else{
			loginPreference.setSummary(R.string.remotelink_not_connected);
		}
		loginPreference.setEnabled(enable);
	}

	/**
	 * イベント：Attach
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time when the activity lacks the listener interface, since the QR, off
		// and other paths call mListener directly.
		if ((activity instanceof SettingFragment.OnSettingFragmentListener) == false) {
			throw new ClassCastException(this.getString(R.string.not_implement));
		}
		mListener = (SettingFragment.OnSettingFragmentListener)activity;
	}

	/**
	 * QRコードでリモートリンク設定を開始する
	 */
	private Preference.OnPreferenceClickListener mQrSettingClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Scanning is left to the host activity, which starts the scanner for a result and
			// saves what it returns.
			mListener.onQRRemoteLinkStart();
			return true;
		}
	};

	/**
	 * ログインチェック結果受け取り用インターフェース
	 */
	private interface ILoginTaskCallback {
		/**
		 * ログインチェック終了時点でのコールバック
		 */
		public void onFinish();
	};

	/**
	 * ログインチェックを実行する非同期クラス
	 */
	private class LoginTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * mErrorTitle, mErrorMessage and mErrorLink are filled by onError during the login and
		 * read in onPostExecute; mKeepLogin marks an existing session that passed loginCheck;
		 * mDispSuccess and mDispFail decide which outcomes get a dialog.
		 */
		private ProgressDialog mProgressDialog = null;
		private String mErrorTitle = null;
		private String mErrorMessage = null;
		private boolean mErrorLink = false;
		private boolean mKeepLogin = false;
		private ILoginTaskCallback mCallback = null;

		private boolean mDispSuccess = false;
		private boolean mDispFail = false;

		public LoginTask(boolean dispSuccess, boolean dispFail, ILoginTaskCallback callback){
			mDispSuccess = dispSuccess;
			mDispFail = dispFail;
			mCallback = callback;
		}

		public RemoteLinkUtil.Callback mRemoteLinkCallback = new  RemoteLinkUtil.Callback(){

			@Override
			public void onUpdateMessage(final String message) {
				Log.v("RemoteLink login", message);
				// Progress text is posted to the Handler created in onCreate on the main thread so
				// the dialog is updated there; the null check covers messages that arrive after
				// onPostExecute has cleared the dialog.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(mProgressDialog!=null){
							mProgressDialog.setMessage(message);
						}
					}
				});
			}

			@Override
			public void onError(String title,String message, boolean detailLink) {
				// Only stored here; the error dialog is built later in onPostExecute on the main
				// thread.
				mErrorTitle = title;
				mErrorMessage = message;
				mErrorLink = detailLink;
			}

		};

		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getActivity().getText(R.string.remotelink_logintest_checking));
			mProgressDialog.setCancelable(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// An existing session is verified first; if loginCheck passes, the task returns 0 with
			// mKeepLogin set and skips a fresh login, otherwise it falls through to a full login
			// with the stored PIN, user and password.
			if(RemoteLinkUtil.isLogin()){
				//ログイン状態の場合はログインチェックを行う
				if(RemoteLinkUtil.loginCheck(mActivity, mMyPref.GetRemoteLinkPin())){
					//ログイン中
					mKeepLogin = true;
					return 0;
				}
			}

			//ログインテストする
			mErrorTitle = null;
			mErrorMessage = null;
			// A nonzero result is returned as is; onPostExecute treats 0 as success, 3 as the
			// initial-PIN case and any other value as failure.
			int ret_value = RemoteLinkUtil.login(getActivity(), mMyPref.GetRemoteLinkPin(), mMyPref.GetRemoteLinkUser(), mMyPref.GetRemoteLinkPassword(), mRemoteLinkCallback);
			if(ret_value != 0){
				return ret_value;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			mProgressDialog.dismiss();
			mProgressDialog = null;

			// ログインチェック終了時点でのコールバック
			if (mCallback != null) {
				mCallback.onFinish();
			}

			boolean success = false;

			// Without an attached activity no dialog can be built, so the result is dropped after
			// the callback.
			if (getActivity() == null) {
				return;
			}

			//結果を表示する
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.remotelink_logintest);
			if(result == 0){
				// mKeepLogin chooses between the "already connected" and "login succeeded"
				// messages.
				if(! mKeepLogin){
					builder.setMessage(R.string.remotelink_logintest_success);
				} else {
					builder.setMessage(R.string.remotelink_logintest_connected);
				}
				success = true;
			}else if(result == 3){//InnerError：初期PIN
				builder.setMessage(R.string.remotelink_logintest_inipin);
			}else{
				// A title and message reported through onError take precedence over the generic
				// failure text.
				if(mErrorMessage!=null){
					builder.setTitle(mErrorTitle);
					builder.setMessage(mErrorMessage);
				}else{
					builder.setMessage(R.string.remotelink_logintest_fail);
				}
				if(mErrorLink){
					// When the error carries detailLink, a neutral button opens a fixed help page
					// in the browser through ACTION_VIEW.
					builder.setNeutralButton(R.string.remotelink_detaillink, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//ブラウザへ遷移させるためのIntentをシステムに発行します
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.example/lib/manual/rlf-err/index.html"));
							mActivity.startActivity(intent);
						}
					});
				}
			}
			builder.setPositiveButton(android.R.string.ok, null);

			// 接続テストボタン押下時のみダイアログ表示。それ以外の場合は接続時のエラー以外は表示しない.
			if ((success && mDispSuccess) || (!success && mDispFail)) {
				builder.create().show();
			}
		}
	}

	/**
	 * ログインテスト実行処理用
	 */
	private boolean mDuplicateCheck = false;

	/**
	 * ログインチェック開始リスナー
	 */
	private Preference.OnPreferenceClickListener mLoginTestClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Guards against a second LoginTask while one is running; the flag is cleared only in
			// the task's onFinish, so repeated taps during a test are ignored.
			if (mDuplicateCheck) return false;
			mDuplicateCheck = true;
			new LoginTask(true, true, new ILoginTaskCallback () {
				public void onFinish() {
					UpdateSummary();
					mDuplicateCheck = false;
				}
			}).execute();
			return true;
		}
	};

	/**
	 * PIN入力チェック
	 */
	private Preference.OnPreferenceChangeListener mPinCodeChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			// Two checks in order, the allowed characters first and then the exact length;
			// returning false keeps the old stored value.
			String pin = (String)newValue;

			// 使用可能な文字であるかどうか.
			if (StringUtils.isPinCodeCharaterValid(pin) == false) {
				// The rejection sits inside the resumed check, so when the fragment is not resumed
				// no dialog is shown and the check falls through to the next step.
				if (mMe.isResumed()) {
					// エラーダイアログ
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(R.string.picode_error);
					builder.setMessage(R.string.picode_error_character);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.create().show();

					return false;
				}
			}

			// 文字数が不正ではないかどうか.
			if (pin.length() != 32) {
				// The PIN must be exactly 32 characters; a 31-character entry shows the length
				// error and returns false.
				if (mMe.isResumed()) {
					// エラーダイアログ
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(R.string.picode_error);
					builder.setMessage(R.string.picode_error_length);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.create().show();

					return false;
				}
			}

			// Accepting lets the preference store the new PIN, which triggers
			// onSharedPreferenceChanged and a summary refresh.
			return true;
		}
	};
}
