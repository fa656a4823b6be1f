/*
 * Runs a device search on a background thread and stores each device found as a map of "nasName",
 * "ipAddress" and "macAddress". When the search ends, the list goes to the Context on the main
 * thread, so that Context must implement SmbManager.DeviceSeacherCallback or the cast fails.
 */
package com.evrenia.samba;

import android.content.Context;
import android.os.AsyncTask;

import com.evrenia.ioutil.DeviceSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class DeviceSearcher extends AsyncTask<Void, Void, Void> {
	private ArrayList<Map<String, String>> nasList;
	private Context context;

	public DeviceSearcher(Context context) {
		this.context = context;
		nasList = new ArrayList<Map<String, String>>();
	}

	@Override
	protected Void doInBackground(Void... params) {
		ArrayList<DeviceSearch.DeviceInfo> devices = DeviceSearch.Search(null, DeviceSearch.Method.MagicalFinder,
				"MF\\TYPE_7\\");
		for (int i = 0; i < devices.size(); i++) {
			DeviceSearch.DeviceInfo info = devices.get(i);
			Map<String, String> deviceInfo = new HashMap<String, String>();
			deviceInfo.put("nasName", info.Name);
			deviceInfo.put("ipAddress", info.IPAddress);
			deviceInfo.put("macAddress", info.MACAddress);
			nasList.add(deviceInfo);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		((SmbManager.DeviceSeacherCallback) context).onFinished(nasList);
		super.onPostExecute(result);
	}
}
