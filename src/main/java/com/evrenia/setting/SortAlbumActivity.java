/*
 * Lets the user choose the album sort order with two check boxes that act as a pair of radio
 * buttons, saving each choice as soon as it is tapped. The stored value 1 means kana order and 2
 * means release-date order; any stored value other than 1 shows release order on open.
 */
package com.evrenia.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.evrenia.cdreco.MyPreferences;

import jp.wellavio.cdreco.R;

public class SortAlbumActivity extends Activity {
	private MyPreferences mMyPref = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort_album);
		
        final CheckBox cb_kana = (CheckBox)findViewById(R.id.cb_sort_album_kana);
        final CheckBox cb_release = (CheckBox)findViewById(R.id.cb_sort_album_release);
        
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(getString(R.string.sort_setting_title_acticity));
		
		mMyPref = new MyPreferences(this);
		// 1: 50音順, 2: リリース日順
		if( mMyPref.getSortAlbum() == 1 ){
			cb_kana.setChecked(true);
			cb_release.setChecked(false);
		} else {
			cb_kana.setChecked(false);
			cb_release.setChecked(true);
		}
		
		// 50音順編集
        cb_kana.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap that unchecks the selected box re-checks it, so exactly one box stays
				// checked, and only a tap that checks it writes the value.
				if(cb_kana.isChecked()) {
					cb_kana.setChecked(true);
					cb_release.setChecked(false);
					// 50音順に切り替え
					mMyPref.putSortAlbum(1);
				} else {
					cb_kana.setChecked(true);
				}
			}
        });
        cb_release.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cb_release.isChecked()) {
					cb_kana.setChecked(false);
					cb_release.setChecked(true);
					// リリース日順に切り替え
					mMyPref.putSortAlbum(2);
				} else {
					cb_release.setChecked(true);
				}
			}	
        });
		
	}

	// オプションバーのアイテムがクリックされたとき
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 戻る
		case android.R.id.home:
			// Returns RESULT_CANCELED even after a change; the settings screen refreshes its sort
			// choice whatever the result.
			setResult(RESULT_CANCELED, this.getIntent());
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
