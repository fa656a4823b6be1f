/*
 * The TV settings host activity. It reads a screen code from the SETTING intent extra and creates
 * the matching fragment, using sound quality for 0, 11 or any unknown code. Guided-step fragments
 * are added as the root of the guided stack. Any other fragment replaces the content view under
 * the lyrics fragment's tag, but only when no fragment with that tag is present yet.
 */
package com.evrenia.setting.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;

import jp.wellavio.cdreco.R;

public class TVSettingActivity extends FragmentActivity {


    /**
     * SETTING is the intent extra key. The int constants below are the values callers put under
     * it.
     */
    public static final String SETTING = "setting";
    public static final int LIST = 12;
    public static final int APP_LICENSE = 10;
    public static final int SOUND_QUALITY = 11;
    public static final int USER_INFO = 13;
    public static final int LYRICS = 14;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        int background = R.drawable.wizard_background_blackned;
        window.setBackgroundDrawableResource(background);

        Intent callIntent = getIntent();
        // A missing extra reads as 0, which matches no case and selects sound quality.
        int selected = callIntent.getIntExtra(TVSettingActivity.SETTING, 0);

        Fragment fragment;
        // default is listed first, but Java matches the case labels regardless of order. So
        // SOUND_QUALITY (11) and any unlisted code reach the default branch.
        switch (selected) {
            default:   // 音質設定
                fragment = new TVSettingFragmentSoundQuality();
                break;
            case APP_LICENSE: // ソフトウェア許諾契約内容表示
                fragment = new TVInitSettingFragmentAppLicense();
                break;
            case LIST: // リストの表示・非表示
                fragment = new TVSettingFragmentList();
                break;
            case USER_INFO: // ユーザー情報
                fragment = new TVSettingFragmentUserInfo();
                break;
            case LYRICS:
                fragment = new TVSettingFragmentLyrics();
                break;
        }

        if (fragment instanceof GuidedStepSupportFragment) {
            GuidedStepSupportFragment.addAsRoot(this, (GuidedStepSupportFragment) fragment, android.R.id.content);
        }
        else {
            getWindow().getDecorView();
            FragmentManager fm = getSupportFragmentManager();
            // The lyrics tag serves every fragment that is not a guided step. If a fragment with
            // that tag is already attached, for example after the activity is recreated, no second
            // one is added.
            Fragment f = fm.findFragmentByTag(TVSettingFragmentLyrics.TAG);
            if (f == null) {
                fm.beginTransaction().replace(android.R.id.content, fragment, TVSettingFragmentLyrics.TAG).commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
