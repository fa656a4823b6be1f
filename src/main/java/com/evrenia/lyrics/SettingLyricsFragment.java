/*
 * Shows the lyrics settings screen from R.xml.setting_lyrics, with checkboxes for showing lyrics
 * and for romaji. onCreate sets each box from MyPreferences and attaches the click listener. It
 * then calls onSharedPreferenceChanged by hand for each key, which copies the stored value onto
 * the matching checkbox.
 */
package com.evrenia.lyrics;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.evrenia.cdreco.MyPreferences;

import jp.wellavio.cdreco.R;

public class SettingLyricsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {
	
    private Activity mMe = null;
    private MyPreferences mMyPref = null;

    /**
     * Called when the fragment is created
     *
     * @param savedInstanceState
     *            A Bundle object for instance status.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_lyrics);

        // リソースの取得
        mMe = getActivity();
        mMyPref = new MyPreferences(mMe);

        // リスナーのセット（表示歌詞設定：表示）
        CheckBoxPreference cbLyricsEnable = (CheckBoxPreference) findPreference("lyrics_enable");
        cbLyricsEnable.setChecked(mMyPref.getLyrics());
        cbLyricsEnable.setOnPreferenceClickListener(this);
        
        // 手動で呼出
        onSharedPreferenceChanged(null, "lyrics_enable");

        // リスナーのセット（表示歌詞設定：ローマ字）
        CheckBoxPreference cbLyricsRomajiEnable = (CheckBoxPreference) findPreference("lyrics_romaji_enable");
        cbLyricsRomajiEnable.setChecked(mMyPref.getLyricsRomaji());
        cbLyricsRomajiEnable.setOnPreferenceClickListener(this);
        
        // 手動で呼出
        onSharedPreferenceChanged(null, "lyrics_romaji_enable");
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String preferenceKey = preference.getKey();
        
        if(preferenceKey.equals("lyrics_enable")){
        }

        // Returning false leaves any further click handling to the framework.
        return false;
        
    }

    /** {@inheritDoc} */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
    		String key) {

        //値の取得
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // チェック状態の設定（表示歌詞設定：表示）
        CheckBoxPreference cbLyricsEnable = (CheckBoxPreference) preferenceScreen.findPreference("lyrics_enable");
        // key must be non-null; only the checkbox whose key matches is refreshed, and the other
        // one is left untouched.
        if (key.equals("lyrics_enable")) {
            cbLyricsEnable.setChecked(mMyPref.getLyrics());
        }
        
        // チェック状態の設定（表示歌詞設定：ローマ字）
        CheckBoxPreference cbLyricsRomajiEnable = (CheckBoxPreference) preferenceScreen.findPreference("lyrics_romaji_enable");
        if (key.equals("lyrics_romaji_enable")) {
        	// Re-reads MyPreferences rather than the sharedPreferences argument, which may be null
        	// on the manual calls from onCreate.
        	cbLyricsRomajiEnable.setChecked(mMyPref.getLyricsRomaji());
        }
    }
}
