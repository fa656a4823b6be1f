/*
 * Shows the lyrics settings fragment as the whole content and closes when the action bar's up
 * arrow is pressed.
 */
package com.evrenia.lyrics;

import android.os.Bundle;
import android.view.MenuItem;

import com.evrenia.permission.BaseFragmentActivity;

/** The lyrics settings screen: it shows SettingLyricsFragment. */
public class SettingLyricsActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// The fragment is only added on a fresh start, because after a re-creation the fragment
		// manager restores the one already there.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingLyricsFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
