/*
 * Base activity that asks the user for camera and/or storage write permission and reports the
 * outcome through one of two listener interfaces. A request method records the permission type and
 * the listener, then calls ActivityCompat.requestPermissions. Later, onRequestPermissionsResult
 * routes the result by request code: REQUEST_CODE goes to the plain listener and any other code
 * goes to the request-code listener. When a denial can no longer be re-prompted, a settings dialog
 * is shown instead, and mBackupRequestCode carries the pending request code into the dialog's
 * cancel handler. On a television UI mode the activity also frees its orientation and hides its
 * action bar.
 */
package com.evrenia.permission;

import android.Manifest;
import android.app.Activity;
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

import jp.wellavio.cdreco.R;

public class BaseActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Request code used by requestPermission. Results carrying it always go to
	 * mPermissionListener, so passing 10 to requestPermissionWithRequestCode also routes its
	 * result there.
	 */
	public static final int REQUEST_CODE = 10;
	private PermissionResultListener mPermissionListener;
	private PermissionResultListenerWithRequestCode mPermissionListenerWithRequestCode;
	/**
	 * Request code of a request-code request whose denial opened the settings dialog, or -1 when
	 * none is pending. The dialog's cancel button reads it to decide which listener receives
	 * PERMISSION_DENIED.
	 */
	private int mBackupRequestCode = -1;
	
	
	/**
	 * Returns true only when the UI mode manager reports the television mode type.
	 */
	public boolean isAndroidTV() {
		UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set orientation auto in AndroidTV
		if (isAndroidTV()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// getActionBar() can return null, so it is checked before hide().
			if (getActionBar() != null) {
				getActionBar().hide();
			}
		}
	}

	public enum PermissionType {
		CAMERA,EXTERNAL_STORAGE, CAMERAANDSTORAGE
	};

	/**
	 * Type of the most recent request. Every request overwrites it, so a result arriving after a
	 * newer request is reported with the newer type.
	 */
	private PermissionType mCurrentPermissionType;
	public interface PermissionResultListener {
		void onPermissionResult(int result, PermissionType p);
	}
	
	public interface PermissionResultListenerWithRequestCode {
		void onPermissionResult(int result, PermissionType p, int requestCode);
	}

	/**
	 * Dispatches permission results by request code. For REQUEST_CODE with more than one result,
	 * every entry must be granted. With one result or none, only the first is checked, and an
	 * empty array counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE) {
			// A combined CAMERAANDSTORAGE request yields two results, so this branch requires
			// every entry to be PERMISSION_GRANTED.
			if (grantResults.length > 1) {
				boolean isAllGranted = true;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						isAllGranted = false;
						break;
					}
				}
				if (isAllGranted) {
					if (mPermissionListener != null) {
						Log.d("BaseActivity", "onRequestPermissionsResult PERMISSION_GRANTED");
						mPermissionListener.onPermissionResult(PackageManager.PERMISSION_GRANTED, mCurrentPermissionType);
					}
				} else {
					// When neither permission may show a rationale after a denial, the system will
					// not prompt again, so the settings dialog is shown. Otherwise the listener
					// gets PERMISSION_DENIED.
					if ((ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) == false)
							&& (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false)) {
						
							showDialogSettingPermission();
					} else {
						if (mPermissionListener != null) {
							Log.d("BaseActivity", "onRequestPermissionsResult PERMISSION_DENIED");
							mPermissionListener.onPermissionResult(PackageManager.PERMISSION_DENIED, mCurrentPermissionType);
						}
					}
				}
			} else {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					if (mPermissionListener != null) {
						Log.d("BaseActivity", "onRequestPermissionsResult PERMISSION_GRANTED");
						mPermissionListener.onPermissionResult(PackageManager.PERMISSION_GRANTED, mCurrentPermissionType);
					}
				} else {
					// A single denial is handled per type. A CAMERAANDSTORAGE request with fewer
					// than two results falls through to the last branch and is reported as denied
					// without the settings dialog.
					if (mCurrentPermissionType == PermissionType.CAMERA) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) == false) {
							// チェックをつけた状態でパーミッション無効化
							showDialogSettingPermission();
						} else {
							// パーミッションダイアログ表示時のダイアログ内キャンセルボタンでパーミッション無効化
							if (mPermissionListener != null) {
								Log.d("BaseActivity", "onRequestPermissionsResult PERMISSION_DENIED");
								mPermissionListener.onPermissionResult(PackageManager.PERMISSION_DENIED, mCurrentPermissionType);
							}
						}
					} else if (mCurrentPermissionType == PermissionType.EXTERNAL_STORAGE) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
							// チェックをつけた状態でパーミッション無効化
							showDialogSettingPermission();
						} else {
							// パーミッションダイアログ表示時のダイアログ内キャンセルボタンでパーミッション無効化
							if (mPermissionListener != null) {
								Log.d("BaseActivity", "onRequestPermissionsResult PERMISSION_DENIED");
								mPermissionListener.onPermissionResult(PackageManager.PERMISSION_DENIED, mCurrentPermissionType);
							}
						}
					} else if (mPermissionListener != null) {
						Log.d("BaseActivity", "onRequestPermissionsResult PERMISSION_DENIED");
						mPermissionListener.onPermissionResult(PackageManager.PERMISSION_DENIED, mCurrentPermissionType);
					}
				}
			}
		} else {
			// Any other code belongs to requestPermissionWithRequestCode. isAllGranted treats an
			// empty result array as a denial.
			if (isAllGranted(grantResults)) {
				if (mPermissionListenerWithRequestCode != null) {
					Log.d("BaseActivity", "onRequestPermissionsResult PERMISSION_GRANTED");
					mPermissionListenerWithRequestCode.onPermissionResult(PackageManager.PERMISSION_GRANTED, mCurrentPermissionType, requestCode);
				}
			} else {
				if (mCurrentPermissionType == PermissionType.CAMERA) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) == false) {
						// チェックをつけた状態でパーミッション無効化
						mBackupRequestCode = requestCode;
						// mBackupRequestCode was just set so that cancelling the dialog reports
						// this request code to mPermissionListenerWithRequestCode rather than to
						// mPermissionListener.
						showDialogSettingPermission();
					} else {
						// パーミッションダイアログ表示時のダイアログ内キャンセルボタンでパーミッション無効化
						if (mPermissionListenerWithRequestCode != null) {
							Log.d("BaseActivity", "onRequestPermissionsResult PERMISSION_DENIED");
							mPermissionListenerWithRequestCode.onPermissionResult(PackageManager.PERMISSION_DENIED, mCurrentPermissionType, requestCode);
						}
					}
				} else if (mCurrentPermissionType == PermissionType.EXTERNAL_STORAGE) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
						// チェックをつけた状態でパーミッション無効化
						mBackupRequestCode = requestCode;
						showDialogSettingPermission();
					} else {
						// パーミッションダイアログ表示時のダイアログ内キャンセルボタンでパーミッション無効化
						if (mPermissionListenerWithRequestCode != null) {
							Log.d("BaseActivity", "onRequestPermissionsResult PERMISSION_DENIED");
							mPermissionListenerWithRequestCode.onPermissionResult(PackageManager.PERMISSION_DENIED, mCurrentPermissionType, requestCode);
						}
					}
				} else if (mPermissionListenerWithRequestCode != null) {
					Log.d("BaseActivity", "onRequestPermissionsResult PERMISSION_DENIED");
					mPermissionListenerWithRequestCode.onPermissionResult(PackageManager.PERMISSION_DENIED, mCurrentPermissionType, requestCode);
				}
			}
		}
	}
	
	/**
	 * パーミッション設定ダイアログ表示
	 */
	private void showDialogSettingPermission() {
		// setCancelable(false) keeps back press or an outside tap from dismissing the dialog, so
		// it closes through one of the two button handlers below.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setCancelable(false);
		ab.setMessage(R.string.msg_open_setting).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choosing settings clears the pending code and opens this app's details screen.
				// No listener is called from this button.
				mBackupRequestCode = -1;
				Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivityForResult(settingsIntent, REQUEST_CODE);
			}
		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no pending code, the denial came from requestPermission, so the plain
				// listener is told. A pending code instead goes to the request-code listener and
				// is reset to -1. Example: requestPermissionWithRequestCode(CAMERA, l, 42) denied
				// for good sets the code to 42, and Cancel then calls l with PERMISSION_DENIED and
				// 42.
				if (mBackupRequestCode == -1 && mPermissionListener != null) {
					Log.d("BaseActivity", "onRequestPermissionsResult PERMISSION_DENIED");
					mPermissionListener.onPermissionResult(PackageManager.PERMISSION_DENIED, mCurrentPermissionType);
				}
				if (mPermissionListenerWithRequestCode != null) {
					if (mBackupRequestCode != -1) {
						int requestCode = mBackupRequestCode;
						mBackupRequestCode = -1;
						Log.d("BaseActivity", "onRequestPermissionsResult PERMISSION_DENIED");
						mPermissionListenerWithRequestCode.onPermissionResult(PackageManager.PERMISSION_DENIED, mCurrentPermissionType, requestCode);
					}
				}
			}
		});
		AlertDialog a = ab.create();
		a.show();
	}

	/**
	 * Returns true only when the array is non-empty and every entry is PERMISSION_GRANTED. An
	 * empty array gives false, and so does {GRANTED, DENIED}.
	 */
	private static boolean isAllGranted(int[] grantResults) {
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return grantResults.length > 0;
	}

	/**
	 * Records type and listener first because onRequestPermissionsResult reads both. The request
	 * is sent without checking whether the permission is already held, and the result returns
	 * under REQUEST_CODE.
	 */
	public void requestPermission(PermissionType type, PermissionResultListener l) {
		Log.d("BaseActivity", "requestPermission");
		mCurrentPermissionType = type;
		mPermissionListener = l;
		switch (type) {
			case CAMERA:
				ActivityCompat.requestPermissions(BaseActivity.this, new String[] {Manifest.permission.CAMERA}, REQUEST_CODE);
				break;
			case EXTERNAL_STORAGE:
				ActivityCompat.requestPermissions(BaseActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
				break;
			case CAMERAANDSTORAGE:
				ActivityCompat.requestPermissions(BaseActivity.this, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
				break;
		}
	}
	
	/**
	 * Works like requestPermission, but results return under the caller's code to
	 * mPermissionListenerWithRequestCode. The two listeners are stored separately, while both
	 * share mCurrentPermissionType.
	 */
	public void requestPermissionWithRequestCode(PermissionType type, PermissionResultListenerWithRequestCode l, int requestCode) {
		Log.d("BaseActivity", "requestPermission");
		mCurrentPermissionType = type;
		mPermissionListenerWithRequestCode = l;
		switch (type) {
			case CAMERA:
				ActivityCompat.requestPermissions(BaseActivity.this, new String[] {Manifest.permission.CAMERA}, requestCode);
				break;
			case EXTERNAL_STORAGE:
				ActivityCompat.requestPermissions(BaseActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				break;
			case CAMERAANDSTORAGE:
				ActivityCompat.requestPermissions(BaseActivity.this, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				break;
		}
	}
}
