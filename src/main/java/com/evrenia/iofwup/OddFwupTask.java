/*
 * Runs a firmware check in the background behind a spinner dialog and reports the outcome to the
 * user. doInBackground opens a UsbOdd and runs FwupUtil.FwupCheck on it once. It then polls every
 * second until the FwupUtil no longer reports an update in progress, and closes the drive.
 * onPostExecute turns the first check's result into a message dialog or into nothing.
 */
package com.evrenia.iofwup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.evrenia.cdreco.Consts;
import com.evrenia.oddcore.OddException;
import com.evrenia.oddcore.UsbOdd;

import jp.wellavio.cdreco.R;

public class OddFwupTask extends AsyncTask<Void, Void, Integer> {
	// デフォルト値
	private static final int DEFAULT = -99;
	
	private ProgressDialog progressDialog = null;
	private Activity mActivity = null;
	private UsbOdd mUsbOdd;
	private PendingIntent mPermissionIntent;
	FwupUtil mFwupUtil;

	public OddFwupTask(Activity activity) {
		mActivity = activity;
		//USBドライブの接続許可を与える
		mPermissionIntent = PendingIntent.getBroadcast(
				mActivity, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
		// This FwupUtil also rewrites the shared drive URLs. The broadcast PendingIntent above
		// goes to UsbManager.requestPermission when opening fails for lack of permission.
		mFwupUtil = new FwupUtil(mActivity);
	}
	@Override
	/** ワイヤレスODDファームウェアチェック：ワーカースレッド */
	protected Integer doInBackground(Void... params) {
		int ret = DEFAULT;

		// Each pass waits a second first. Only the first pass opens and checks the drive, since
		// mUsbOdd then stays set, and later passes just wait for isUpdating to turn false.
		while(true){
			try {
				//1秒毎にファームウェア確認
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (mUsbOdd == null) {
				try {
					mUsbOdd = new UsbOdd(mActivity);
					mUsbOdd.setPidAndVid(Consts.Device_Pids, Consts.Device_Vids);
					mUsbOdd.open("USB\\VID_04BB&PID_022D,USB\\VID_04BB&PID_022E,USB\\VID_04BB&PID_0231,USB\\VID_04BB&PID_0232,USB\\VID_04BB&PID_0233,USB\\VID_04BB&PID_0237,USB\\VID_04BB&PID_0230,USB\\VID_04BB&PID_0235,USB\\VID_04BB&PID_0236,USB\\VID_04BB&PID_0239,USB\\VID_04BB&PID_023B,USB\\VID_04BB&PID_023C,USB\\VID_04BB&PID_0241,USB\\VID_18A5&PID_0421",
							"NET\\ID_WLAN ODD\\,NET\\ID_HDL-A*,NET\\ID_HDL2-A*,USB\\VID_04BB&PID_022D,USB\\VID_04BB&PID_022E,USB\\VID_04BB&PID_0231,USB\\VID_04BB&PID_0232,USB\\VID_04BB&PID_0233,USB\\VID_04BB&PID_0237,USB\\VID_04BB&PID_0230,USB\\VID_04BB&PID_0235,USB\\VID_04BB&PID_0236,USB\\VID_04BB&PID_0239,USB\\VID_04BB&PID_023B,USB\\VID_04BB&PID_023C,USB\\VID_04BB&PID_0241,USB\\VID_18A5&PID_0421");
					int state = mFwupUtil.FwupCheck(mUsbOdd);
					// Only the first check's result is kept and returned.
					if(ret == DEFAULT){
						ret = state;
					}
				} catch (OddException e) {
					if (mUsbOdd != null) {
						mUsbOdd.close();
						mUsbOdd = null;
					}
					// A permission failure asks for access and returns ERROR_DEVICE_PERMISSION,
					// for which onPostExecute shows no dialog; any other open failure counts as
					// drive not found.
					if (e.reason == OddException.OddReason.DevicePermission) {
						UsbManager manager = (UsbManager)mActivity.getSystemService(Context.USB_SERVICE);
						manager.requestPermission(e.device, mPermissionIntent);
						return ResultStatus.ERROR_DEVICE_PERMISSION;
					}
					return ResultStatus.ERROR_CHK_DRIVE_NOT_FOUND;
				}
			}

			if(!mFwupUtil.isUpdating()){
				break;
			}
			progressDialog.cancel();
		}

		if (mUsbOdd != null) {
			mUsbOdd.close();
			mUsbOdd = null;
		}

		return ret;
	}
	
	public boolean isUpdating(){
		return mFwupUtil.isUpdating();
	}
	
	@Override
	/** ワイヤレスODDファームウェアチェック：メインスレッド */
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setMessage(mActivity.getText(R.string.setting_fw_update_checking));
		progressDialog.setIndeterminate(false);
		// The spinner cannot be dismissed by the user; onPostExecute closes it when the work ends.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	@Override
	/** ワイヤレスODDファームウェアチェック：メインスレッド */
	protected void onPostExecute(Integer result) {
		String message = null;
		AlertDialog.Builder dlgBuilder;

		progressDialog.cancel();
		
		// Started, already-checked and permission results need no message, and not-needed gets its
		// own text. Every other code, CHK_UPDATING and all errors included, shows the not-found
		// text.
		switch(result){
		case ResultStatus.CHK_UPDATE_START:
			break;
		case ResultStatus.CHK_ALREADY:
			break;
		case ResultStatus.CHK_UPDATE_UNNECESSARY:
			message = mActivity.getString(R.string.setting_fw_update_unnecessary);
			break;
		case ResultStatus.ERROR_DEVICE_PERMISSION:
			break;
		default:
			message = mActivity.getString(R.string.setting_fw_update_not_found);
			break;
		}
		// 更新不要ダイアログ
		if(message != null){
			dlgBuilder = new AlertDialog.Builder(mActivity);
			dlgBuilder
			.setTitle(mActivity.getString(R.string.setting_fw_update_title))
			.setMessage(message)
			.setPositiveButton(R.string.dialog_ok, null)
			.show();
		}
	}
}
