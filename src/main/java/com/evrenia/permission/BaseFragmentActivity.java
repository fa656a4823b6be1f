/*
 * Fragment-based activity that requests camera or storage write permission on demand and reports a
 * granted or denied result through a single listener. requestPermission stores the type and
 * listener and asks only when the permission is not yet held. onRequestPermissionsResult then
 * either calls the listener or, when the system will no longer prompt, shows a dialog that opens
 * the app's settings. Each time the activity starts, it also calls PushManager unless
 * UtilFunc.isOEMVersion() is true. On a television UI mode it leaves orientation to the system.
 */
package com.evrenia.permission;

import android.Manifest;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.evrenia.util.UtilFunc;

import jp.wellavio.cdreco.R;
import jp.wellavio.info.PushManager;

public class BaseFragmentActivity extends FragmentActivity {
	public static final int REQUEST_CODE = 10;
	/**
	 * Set by requestPermission and read by onRequestPermissionsResult to choose which permission's
	 * rationale state to check.
	 */
	private PermissionType mCurrentPermissionType;
	private PermissionResultListener mPermissionListener;

	public enum PermissionType {
		CAMERA, EXTERNAL_STORAGE
	};

	public interface PermissionResultListener {
		void onPermissionResult(int result);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			// set orientation auto in AndroidTV
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Only REQUEST_CODE results are handled, and only the first entry is read, so an empty array
	 * counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE) {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				if (mPermissionListener != null) {
					Log.d("BaseFragmentActivity", "onRequestPermissionsResult PERMISSION_GRANTED");
					mPermissionListener.onPermissionResult(PackageManager.PERMISSION_GRANTED);
				}
			} else {
				// On denial, a false rationale flag means the system will not prompt again, so the
				// settings dialog is shown. A true flag reports PERMISSION_DENIED directly.
				if (mCurrentPermissionType == PermissionType.CAMERA) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) == false) {
						// チェックをつけた状態でパーミッション無効化
						showDialogSettingPermission();
					} else {
						// パーミッションダイアログ表示時のダイアログ内キャンセルボタンでパーミッション無効化
						if (mPermissionListener != null) {
							Log.d("BaseFragmentActivity", "onRequestPermissionsResult PERMISSION_DENIED");
							mPermissionListener.onPermissionResult(PackageManager.PERMISSION_DENIED);
						}
					}
				} else if (mCurrentPermissionType == PermissionType.EXTERNAL_STORAGE) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
						// チェックをつけた状態でパーミッション無効化
						showDialogSettingPermission();
					} else {
						// パーミッションダイアログ表示時のダイアログ内キャンセルボタンでパーミッション無効化
						if (mPermissionListener != null) {
							Log.d("BaseFragmentActivity", "onRequestPermissionsResult PERMISSION_DENIED");
							mPermissionListener.onPermissionResult(PackageManager.PERMISSION_DENIED);
						}
					}
				}
			}
		}
	}

	private void showDialogSettingPermission() {
		// The dialog keeps the default cancelable setting, so dismissing it with back press runs
		// neither handler and the listener is not called.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(R.string.msg_open_setting).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK opens this app's details settings screen without notifying the listener,
				// while Cancel reports PERMISSION_DENIED.
				Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivityForResult(settingsIntent, REQUEST_CODE);
			}
		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mPermissionListener != null) {
					Log.d("BaseFragmentActivity", "onRequestPermissionsResult PERMISSION_DENIED");
					mPermissionListener.onPermissionResult(PackageManager.PERMISSION_DENIED);
				}
			}
		});
		AlertDialog a = ab.create();
		a.show();
	}

	/**
	 * If the permission is already granted, no request is made and the listener is not called.
	 * Callers get a callback only after an actual system prompt or the settings dialog.
	 */
	public void requestPermission(PermissionType type, PermissionResultListener l) {
		Log.d("BaseFragmentActivity", "requestPermission");
		mCurrentPermissionType = type;
		mPermissionListener = l;
		switch (type) {
			case CAMERA:
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_CODE);
				}
				break;
			case EXTERNAL_STORAGE:
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
				}
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// push message
		if (!UtilFunc.isOEMVersion()) {
			// On every start, the app name and the two configured URL strings are passed to
			// PushManager.getInstance().main.
			final String infoUrl = getString(R.string.info_url);
			final String infoLocalUrl = getString(R.string.info_local_url);
			PushManager.getInstance().main(this, getString(jp.wellavio.lib.R.string.app_name).toString(), infoUrl, infoLocalUrl);
		}
	}
}
