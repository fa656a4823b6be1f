/*
 * Registers a Wi-Fi network from an SSID, encryption type and password while a dialog shows
 * progress. onPreExecute builds the dialog, and doInBackground then enables Wi-Fi if needed, adds
 * the configuration, checks that the SSID shows up in scans and enables it. It reports the outcome
 * as codes 1 to 5 through publishProgress to onProgressUpdate, which updates the dialog views. The
 * background thread then blocks on the ev monitor until the OK button or a cancel sets mNotified.
 * After that it dismisses the dialog and calls the listener with a null view.
 */
package com.evrenia.ioqr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import jp.wellavio.cdreco.R;

public class WifiSettingTask extends AsyncTask<Void, Integer, Void> {

	private Activity		mActivity		=	null;
	private String			mSSID			=	"";
	private String			mEncrypt		=	"";
	private String			mPassword		=	"";
	private OnClickListener	mListener		=	null;
	private Dialog			mDialog			=	null;

	private View 			mSpin;
	private TextView		mMessage;
	private Button			mButton;

	/**
	 * The monitor guards mNotified, which the UI thread sets from the OK button or cancel and the
	 * background thread waits on.
	 */
	private final Object ev = new Object();
	private boolean mNotified = false;

	public WifiSettingTask(Activity activity,String SSID,String encrypt,String password,OnClickListener listener) {
		mActivity = activity;
		mSSID = SSID;
		mEncrypt = encrypt;
		mPassword = password;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {

		LayoutInflater inflater = mActivity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_ioqr,(ViewGroup)mActivity.findViewById(R.id.layout_dialig_ioqr));

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(layout);
		builder.setTitle(R.string.qrconnect);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				synchronized(ev) {
					mNotified = true;
					ev.notifyAll();	
				}
			}
		});
		// The dialog stays non-cancelable while work runs, and doInBackground makes it cancelable
		// only once a result is shown.
		builder.setCancelable(false);

		mSpin = layout.findViewById(R.id.progressBar);
		mMessage = (TextView) layout.findViewById(R.id.message);
		mButton = (Button) layout.findViewById(R.id.button_ok);
		
		// Message and button start hidden, and onProgressUpdate reveals them for each result code.
		mMessage.setVisibility(View.GONE);
		mButton.setVisibility(View.GONE);
		mButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				synchronized(ev) {
					mNotified = true;
					ev.notifyAll();	
				}
			}
		});
		mDialog = builder.show();
	}

	protected Void doInBackground(Void... params) {
		
		WifiManager manager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(!manager.isWifiEnabled()) {
			
			//	メッセージ
			publishProgress(1);

			manager.setWifiEnabled(true);
			//Wi-Fi有効化開始
			for(int i=0;i<50;i++) {
				if(manager.isWifiEnabled()) {
					break;
				}
				try {Thread.sleep(100);}catch(InterruptedException e) {}
			}
			try {Thread.sleep(1000);}catch(InterruptedException e) {}
		}
		
		WifiConfiguration config = new WifiConfiguration();


		// The SSID is wrapped in double quotes, the form WifiConfiguration uses for a plain-text
		// SSID, and scan results are compared against mSSID with quotes stripped.
		config.SSID = "\"" + mSSID + "\"";
		config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

		// Only "NONE", "WEP" and "WPA" get key-management and auth settings, and any other value
		// keeps just the shared protocol and cipher bits.
		if(mEncrypt.equals("NONE")) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.clear();
		}
		if(mEncrypt.equals("WEP")) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		}
		if(mEncrypt.equals("WPA")) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		}

		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

		if(mEncrypt.equals("NONE")) {
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		}
		if(mEncrypt.equals("WEP")) {
			config.wepKeys[0] = "\"" + mPassword + "\"";
			config.wepTxKeyIndex = 0;
		}
		if(mEncrypt.equals("WPA")) {
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.preSharedKey = "\"" + mPassword + "\"";
		}
		
		// addNetwork returns -1 on failure, which leads to the result codes 2 or 5 below.
		int networkId = manager.addNetwork(config);
		manager.saveConfiguration();
		manager.updateNetwork(config);

		if(networkId != -1) {

			//	WiFi接続できるかチェックする
			boolean netvis = false;
			// Up to 10 scans one second apart, stopping as soon as the SSID appears in the latest
			// scan results.
			for(int i=0;i<10;i++) {
				manager.startScan();
				List<ScanResult> aplist = manager.getScanResults();
				if(aplist != null) {
					for(ScanResult info : aplist) {
						if (info.SSID.replace("\"", "").equals(mSSID)) {
							netvis = true;
							break;
						}
					}
					if(netvis) {
						break;
					}
				}
				//	Wait1sec
				try {Thread.sleep(1000);}catch(InterruptedException e) {}
			}
			if(netvis) {
				
				// Wi-Fi 全て有効化
				List<WifiConfiguration> configList = manager.getConfiguredNetworks();
				if(configList != null) {
					for(WifiConfiguration info : configList) {
						manager.enableNetwork(info.networkId, false);
					}
				}
				manager.enableNetwork(networkId, true);
				
				//	成功メッセージ
				publishProgress(3);
			}
			else {
				//	失敗メッセージ
				publishProgress(4);
			}
		}
		else {
			// From Android M on, a failed add where a saved network already has the same quoted
			// SSID is reported as code 5 rather than code 2.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// 同じSSIDが登録済みか確認する
				List<WifiConfiguration> configList = manager.getConfiguredNetworks();
				boolean bFind = false;

				if(configList != null) {
					for(WifiConfiguration info : configList) {
						if (info.SSID.equals(config.SSID)) {
							bFind = true;
							break;
						}
					}
				}
				if(bFind) {
					//	認証失敗メッセージ
					publishProgress(5);
				}
				else {
					//	失敗メッセージ
					publishProgress(2);
				}
			}
			else {
				//	失敗メッセージ
				publishProgress(2);
			}
		}

		// From here the dialog can be cancelled, so its cancel listener can also end the wait.
		mDialog.setCancelable(true);

		synchronized(ev) {
			// 完了 or キャンセルを待つ
			try {
				// The loop re-checks mNotified, so a notify that happens before wait() is not lost
				// and a spurious wakeup keeps waiting.
				while(!mNotified) {
					ev.wait();
				}
			} catch (InterruptedException e) {
			}
		}
		return null;
	}
	/**
	 * Code 1 shows the spinner while Wi-Fi is enabled. Codes 2 to 5 hide it and show the OK button
	 * with a result message: 2 registration failed, 3 success, 4 registered but not seen in scans,
	 * 5 authentication failure.
	 */
	protected void onProgressUpdate(Integer... progress) {
		if(progress[0] == 1) {
			mSpin.setVisibility(View.VISIBLE);
			mMessage.setText(R.string.qrenablewifi);
			mMessage.setVisibility(View.VISIBLE);
			mButton.setVisibility(View.GONE);
		}
		if(progress[0] == 2) {
			mSpin.setVisibility(View.GONE);
			mMessage.setText(R.string.qrregisterng);
			mMessage.setVisibility(View.VISIBLE);
			mButton.setVisibility(View.VISIBLE);
		}
		if(progress[0] == 3) {
			mSpin.setVisibility(View.GONE);
			mMessage.setText(R.string.qrregisterok);
			mMessage.setVisibility(View.VISIBLE);
			mButton.setVisibility(View.VISIBLE);
		}
		if(progress[0] == 4) {
			mSpin.setVisibility(View.GONE);
			mMessage.setText(R.string.qrregisterok_noconnect);
			mMessage.setVisibility(View.VISIBLE);
			mButton.setVisibility(View.VISIBLE);
		}
		
		if(progress[0] == 5) {
			mSpin.setVisibility(View.GONE);
			mMessage.setText(R.string.qrregisterng_auth);
			mMessage.setVisibility(View.VISIBLE);
			mButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onCancelled() {
		if(mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		// Both end paths call the listener with a null View, so the listener must accept null.
		mListener.onClick(null);
	}

	@Override
	protected void onPostExecute(Void unused) {
		if(mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		mListener.onClick(null);
	}
}
