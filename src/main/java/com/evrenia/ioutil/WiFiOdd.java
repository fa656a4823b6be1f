/*
 * Makes the process use a Wi-Fi network as its default when the active network is not Wi-Fi, from
 * Android 5.0 on. registerNetworkSelector files a Wi-Fi network request once per process.
 * WifiOddNetworkCallback binds the process on onAvailable and unbinds it on onLost, but only if it
 * had done the binding itself.
 */
package com.evrenia.ioutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

public class WiFiOdd {

	/**
	 * The flag is set only after a registration call returns without an exception, so a failed
	 * attempt can be retried.
	 */
	private static boolean mNetworkSelectorRegistered = false;

	//	デフォルトルーターをWifiに切り替える（Android5.0以上のみ）
	public static void registerNetworkSelector(Context context) {

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		
		if(mNetworkSelectorRegistered) {
			return;
		}
		try {

			NetworkRequest.Builder build = new NetworkRequest.Builder();
			build.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			NetworkRequest req = build.build();

			// On API 21 exactly, requestNetwork is used, and on later versions
			// registerNetworkCallback is used.
			if(Build.VERSION.SDK_INT==Build.VERSION_CODES.LOLLIPOP) {
				connManager.requestNetwork(req,new WifiOddNetworkCallback(context));
			}
			else {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		        	connManager.registerNetworkCallback(req, new WifiOddNetworkCallback(context));
				}
			}
			mNetworkSelectorRegistered = true;
		}
		catch(Exception e) {
		}
	}

	private static class WifiOddNetworkCallback extends ConnectivityManager.NetworkCallback {

		private ConnectivityManager mConnectivityManager;
		/**
		 * Tracks whether this callback changed the process default, so onLost never clears a
		 * binding set elsewhere.
		 */
		private boolean mChangedSetting;

		private WifiOddNetworkCallback(Context context) {
			mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			mChangedSetting = false;
		}

		@Override
		public void onAvailable(Network network) {
			super.onAvailable(network);
			try {
				NetworkInfo network_info = mConnectivityManager.getActiveNetworkInfo();
				// Nothing is changed when the active network is already Wi-Fi.
				if((network_info!=null) && (network_info.getType()==ConnectivityManager.TYPE_WIFI)) {
					return;
				}

				if(ConnectivityManager.setProcessDefaultNetwork(network))
					mChangedSetting = true;
			}
			catch(Exception e) {
			}
		}

		@Override
		public void onLost(Network network) {
			super.onLost(network);
			if(mChangedSetting) {
	        	try {
					ConnectivityManager.setProcessDefaultNetwork(null);
	        	}
	        	catch(Exception e) {
	        	}
				mChangedSetting = false;
			}
		}
	};
}
