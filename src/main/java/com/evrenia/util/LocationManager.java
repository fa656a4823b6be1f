/*
 * Tracks the network-provider location while recording is switched on and keeps the latest fix in
 * a field. getLocation formats that fix for callers.
 */
package com.evrenia.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import java.util.Locale;

/**
 * Where music is played, for the analytics attribute "place": while recording, the coarse
 * location of the device is followed (when the app may read it).
 */
public class LocationManager {
	private static final long MIN_TIME_MS = 60 * 1000;

	private final Context mContext;
	private final android.location.LocationManager mManager;
	private Location mLocation;
	/**
	 * Becomes true only once updates were actually requested, so a call that fails the permission
	 * or provider check can be retried later.
	 */
	private boolean mRecording;

	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationManager(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mManager = (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Starts or stops following the location. */
	public void recordLocation(boolean record) {
		// Repeating the current state does nothing, which avoids registering the listener twice.
		if (record == mRecording || mManager == null) {
			return;
		}
		if (!record) {
			mManager.removeUpdates(mListener);
			mRecording = false;
			return;
		}
		if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				|| !mManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
			// Without the permission or an enabled network provider, nothing is requested and
			// recording stays off.
			return;
		}
		// Seeds the value with the last known fix, which may be null, until the first update
		// arrives.
		mLocation = mManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
		// Updates come at most once a minute, with no minimum distance, and are delivered on the
		// main thread.
		mManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, 0,
				mListener, Looper.getMainLooper());
		mRecording = true;
	}

	/** "latitude,longitude" of the last known location, or "" when there is none. */
	public String getLocation() {
		// The field is read once, so the null check and the formatting use the same fix.
		Location location = mLocation;
		if (location == null) {
			return "";
		}
		// Locale.US keeps the decimal point a dot. For example, 35.68123, 139.76712 becomes
		// "35.681,139.767".
		return String.format(Locale.US, "%.3f,%.3f", location.getLatitude(), location.getLongitude());
	}
}
