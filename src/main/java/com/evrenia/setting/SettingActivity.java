/*
 * Hosts the settings screen by placing SettingFragment in the content area and implementing its
 * listener, mostly by starting sub-activities with request codes whose results come back in
 * onActivityResult. The activity binds to AudioPlayService so turning remote link off can reach
 * the service. A remote-link login monitor timer runs between onResume and onPause. Back
 * navigation is blocked while the fragment reports a firmware update. Player restore data is
 * cleared on stop and destroy when the application flag set in onResume allows it, and storage
 * permission results feed back into the fragment.
 */
package com.evrenia.setting;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evrenia.backuprestore.backup.BackupActivity;
import com.evrenia.backuprestore.restore.RestoreActivity;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.ioqr.QRConnectActivity;
import com.evrenia.lyrics.SettingLyricsActivity;
import com.evrenia.permission.BaseFragmentActivity;
import com.evrenia.player.AudioPlayService;
import com.evrenia.player.IAudioPlayService;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.wizard.UserQSimpleActivity;

import java.util.Timer;

import jp.wellavio.cdreco.R;

public class SettingActivity extends BaseFragmentActivity
			implements SettingFragment.OnSettingFragmentListener // リスナー
{

	// バックアップ
	final static private int REQUESTCODE_BACKUP = 213;

	// QRコード読み取りアクティビティ
	final static private int REQUESTCODE_QRCONNECT = 456;
	// NASの設定選択アクティビティ
	final static private int REQUESTCODE_NAS_SELECT = 123;
	// QRコード読み取りアクティビティ（リモートリンク用）
	final static private int REQUESTCODE_QRREMOTELINK = 789;
	// アルバム並び順の変更アクティビティ
	final static private int REQUESTCODE_SORT_ALBUM = 564;

	// バックアップ・リストア
	private final static int REQUESTCODE_RESTORE = 214;

	/**
	 * Held so onResume can set, and removeRestorePlayerSetting can read, the application's
	 * not-restore-screen flag.
	 */
	MyApplication mApplication;

	// Activity Extends
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Installs the application's uncaught-exception handler for all threads each time this
		// screen is created.
		mApplication = (MyApplication)this.getApplication();		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication)getApplication()));
		final ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);

	    // Kept because back handling, the sort refresh and permission results all call into this
	    // fragment.
	    mFragment = new SettingFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();


		// サービスに接続
		Intent intent = new Intent(this, AudioPlayService.class);
		// Flags 0 binds without BIND_AUTO_CREATE, so mService is set only while the service is
		// running and connected.
		bindService(intent, mServiceConnection, 0);

		// Used by removeRestorePlayerSetting from both onStop and onDestroy.
		myPref = new MyPreferences(this);

}

@Override
public void onResume() {
	super.onResume();
	// The monitor runs only while the screen is visible; the returned Timer is kept so onPause
	// stops that same instance.
	mRemoteLinkTimer = MyApplication.StartRemoteLinkLoginMonitor();
	// Setting this flag is what later lets removeRestorePlayerSetting clear the restore data.
	mApplication.setNotRestoreScreen(true);	// 基本的にプレイヤーをリストアする処理なので画面遷移のフラグ管理クラスのフラグを立てる
}

@Override
public void onPause() {
	super.onPause();
	MyApplication.StopRemoteLinkLoginMonitor(mRemoteLinkTimer);
}

@Override
public void onStop(){
	// Clearing here as well as in onDestroy covers leaving the screen without the activity being
	// destroyed.
	super.onStop();

	// メモリからリストア操作に必要な情報を削除する
	removeRestorePlayerSetting();		}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// サービスとの接続を解除
		unbindService(mServiceConnection);

		// メモリからリストア操作に必要な情報を削除する
		removeRestorePlayerSetting();
	}

	// オプションバーのアイテムがクリックされたとき
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// 戻る
		case android.R.id.home:
			// ファームウェア更新中は戻るを受け付けない
			if (mFragment.isFirmwareUpdating())
				return true;

			// The caller receives RESULT_OK with the original intent whenever the user leaves
			// through the home arrow.
			setResult(RESULT_OK, this.getIntent());
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}


	// Activity Override
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUESTCODE_QRCONNECT:
			// A successful Wi-Fi QR connection closes the settings screen entirely.
			if (resultCode == RESULT_OK)
			{
				finish();
			}
			break;

		case REQUESTCODE_QRREMOTELINK:
			//リモートリンクの設定が完了した場合は設定画面に戻る（ユーザ名の入力フォームへ遷移）。
			if(resultCode == RESULT_OK){
				// The scanner returns "pincode", "user" and "password"; they are saved with the
				// feature enabled, the current remote-link screen is popped and a fresh one is
				// pushed so it reads the new values.
				String uri = data.getStringExtra("pincode");
				String user = data.getStringExtra("user");
				String password = data.getStringExtra("password");

				//リモートリンク設定UIを展開する
				new MyPreferences(this).setRemoteLink(true, uri,user,password);
				getFragmentManager().popBackStack();

				onRemoteLinkSettingStart();
			}
			break;

		case REQUESTCODE_NAS_SELECT:
			// From the NAS selection, RESULT_OK restarts this activity to reload settings, while
			// result code 1 closes it instead.
			if(resultCode == RESULT_OK){
				//Activity再起動
				onRestartThis();
			}
			if(resultCode == 1) {
				finish();
			}
			break;
		case REQUESTCODE_SORT_ALBUM:
			// Refreshes regardless of result code, because SortAlbumActivity saves the choice
			// immediately and always returns RESULT_CANCELED.
			mFragment.updateSortChoice();
			break;
		}
	}

	// Fragment Listener
	@Override
	public void onQRConnectStart()
	{
		// QRコード読み取り
		Intent intent = new Intent(this, QRConnectActivity.class);
		// One scanner activity serves both flows: the "mode" extra picks Wi-Fi or remote link, and
		// the request code routes the result.
		intent.putExtra("mode","WiFi");
		startActivityForResult(intent, REQUESTCODE_QRCONNECT);
	}

	@Override
	public void onQRRemoteLinkStart() {
		// QRコード読み取り
		Intent intent = new Intent(this, QRConnectActivity.class);
		intent.putExtra("mode","RemoteLink");
		startActivityForResult(intent, REQUESTCODE_QRREMOTELINK);
	}

	@Override
	public void onRemoteLinkSettingStart() {
		RemoteLinkSettingFragment fragment = new RemoteLinkSettingFragment();

		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		transaction.replace(android.R.id.content, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Added to the back stack so back returns to the main settings and popBackStack, here and
		// in the fragment, can remove it.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onNasSelectStart () {
		// NAS選択画面を起動
		Intent nasSelectIntent = new Intent(this, BoxSettingActivity.class);

		startActivityForResult(nasSelectIntent, REQUESTCODE_NAS_SELECT);
	}

	@Override
	public void onRestartThis() {
		// Restarts in place by finishing and relaunching the same intent, with transitions
		// suppressed on both steps so no animation shows.
		finish();
		overridePendingTransition(0,0);
		startActivity(getIntent());
		overridePendingTransition(0,0);
	}

	@Override
	public void onSortClick() {
		Intent intent = new Intent(this, SortAlbumActivity.class);
		startActivityForResult(intent, REQUESTCODE_SORT_ALBUM);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During a firmware update, returning false without calling super keeps the default back
		// handling from finishing the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	        // ファームウェア更新中は戻るを受け付けない
	        if (mFragment.isFirmwareUpdating())
	        	return false;

			setResult(RESULT_OK, this.getIntent());
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * ローカルのリソース変数
	 */

	// Service
	private IAudioPlayService mService = null;

	// プリファレンス
	MyPreferences myPref;

	/**
	 * 設定画面のFragment
	 */
	SettingFragment mFragment;

	/**
	 * リモートリンクのログイン監視タイマー
	 */
	private Timer mRemoteLinkTimer = null;

    @Override
    public void onRemoteLinkOff() {
    	// リモートリンク通信(サービス)をシャットダウンする
    	try {
			// Any exception, including the one from mService being null before the service
			// connects, is ignored.
			mService.remoteLinkOff();
		} catch (Exception e) {
		}
    }

    private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Wraps the binder in the AIDL proxy; onServiceDisconnected clears it so callers see
			// null.
			mService = IAudioPlayService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mService = null;
		}
	};

	@Override
	public void onSettingLyricsStart() {
		startActivity(new Intent(this, SettingLyricsActivity.class));
	}

	@Override
	public void onSettingUserQStart() {
		startActivity(new Intent(this, UserQSimpleActivity.class));
	}


	@Override
	public void onBackupStart() {
		Intent backupActivity = new Intent(this, BackupActivity.class);
		startActivityForResult(backupActivity, REQUESTCODE_BACKUP);
	}

	@Override
	public void onRestoreStart() {
		Intent restoreActivity = new Intent(this, RestoreActivity.class);
		startActivityForResult(restoreActivity, REQUESTCODE_RESTORE);
	}

	/**
	 * パーミッションを確認し、未許可なら許可を要求する
	 * @param permission 確認するパーミッション
	 * @param requestCode リクエストコード
	 * @return 許可済みならtrue
	 */
	public boolean checkPermisstion(String permission, int requestCode) {

        //パーミッションの確認
	    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
	        // 許可を得るリクエストを送る
	        ActivityCompat.requestPermissions(this,
	                new String[]{permission},
	                requestCode);
	        // A false return means the answer arrives later in onRequestPermissionsResult, which
	        // resumes the fragment's destination change on a grant.
	        return false;
	    }

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// 戻り値の配列が1つ以上あり、リクエストコードが許可された場合、そのパーミッションに応じた動作
	    if (grantResults.length > 0 && grantResults[0]  == PackageManager.PERMISSION_GRANTED) {

	        	// Only the first grant result is read; a grant continues the fragment's
	        	// destination change.
	        	mFragment.clickChangeDestination();

	    }else{
	        // それでも拒否された時の対応
	        if (!ActivityCompat.shouldShowRequestPermissionRationale(
	                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

	            // 今後表示しない（don't ask again）にチェックを入れていたとき

	            // ストレージアクセスを許可しないと利用できないことを伝えるダイアログを表示
	            showDialogSettingPermission();
	        }
	    }
	}

	/**
	 * 設定画面を表示するダイアログ
	 */
	private void showDialogSettingPermission(){
		// Reached when storage permission is denied and no rationale may be shown; OK opens this
		// app's system details page and Cancel just closes.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	alertDialog.setMessage(R.string.msg_open_setting)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // アプリ情報画面を表示
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    // Request code 10 has no case in onActivityResult, so returning from the
                    // system page triggers nothing here.
                    startActivityForResult(intent, 10);
                }
            })
        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
	}

	private void removeRestorePlayerSetting() {
		// Clears only while the flag set in onResume is on, resetting both the stored player
		// restore info and the restore artist.
		if (mApplication.getNotRestoreScreen()) {
			// プレイヤーのリストア用情報をメモリから削除
			myPref.removeRestorePlayerInfo();
			myPref.initRestoreArtist();		}	}

	}
