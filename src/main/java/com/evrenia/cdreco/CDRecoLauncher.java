package com.evrenia.cdreco;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evrenia.playlist.tv.TVPlayListActivity;
import com.evrenia.setting.tv.TVSettingActivity;

import java.util.Locale;

/**
 * The app's start on Android TV: a user who has not agreed to the current licence, in the current
 * language, goes to the licence agreement first; everyone else to the TV library.
 */
public class CDRecoLauncher extends Activity {
	/** The licence version a user must have agreed to, as AppLicenseActivity stores it. */
	private static final long APP_LICENSE_VERSION = 538969878L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyPreferences preferences = new MyPreferences(this);
		Intent intent;
		if (preferences.getAppLicenseVersion() < APP_LICENSE_VERSION
				|| !preferences.getAppLicenseLang(Locale.getDefault().getLanguage())) {
			intent = new Intent(this, TVSettingActivity.class);
			intent.putExtra(TVSettingActivity.SETTING, TVSettingActivity.APP_LICENSE);
		} else {
			intent = new Intent(this, TVPlayListActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
