/*
 * Hosts one TV menu page per launch: onCreate reads the int extra MENU, builds the matching
 * fragment and its TAG, and showFragment makes it the activity's whole content. No layout is set;
 * the fragment replaces android.R.id.content over a window background drawable. Ids 32 to 34 have
 * no case, so like any unknown id they leave fragment null and only the background shows.
 */
package com.evrenia.tv.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.wellavio.cdreco.R;

public class TVMenuActivity extends FragmentActivity{

	/**
	 * Intent extra key whose int value picks the page; it is expected to hold one of the ids
	 * below.
	 */
	public static final String MENU = "menu";

	public static final int INFO = 21;		// Info	TVMenuInfoFragment
	public static final int RANKING = 22;	// Ranking	TVMenuRankingFragment
	public static final int HELP = 23;		// Help	TVMenuHelpFragment

	public static final int VERSION = 31;		// Version	TVMenuVersionFragment
	public static final int COPYRIGHT = 32;		// Copyright
	public static final int GRACENOTE = 33;		// GraceNote
	public static final int LYRICS = 34;		// Lyrics Support
	public static final int APP_LICENSE = 35;		// Application License	TVMenuAppLicenseFragment
	public static final int PRIVACY_POLICY = 36;		// Privacy Policy	TVMenuPrivacyPolicyFragment
	public static final int OPENSOURCE = 37;		// Opensource License	TVMenuOpensourceLicenseFragment

	/**
	 * フラグメント表示
	 * 
	 * @param fragment
	 * @param tag
	 */
	private void showFragment(Fragment fragment, String tag) {

		// The returned view is unused; getDecorView makes the window create its decor, which holds
		// android.R.id.content.
		getWindow().getDecorView();
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a configuration change the fragment manager restores the earlier fragment under
		// the same tag, so finding it skips adding a second copy over it.
		Fragment fragmentCheck = fragmentManager.findFragmentByTag(tag);

		if (fragmentCheck == null) {
			fragmentManager.beginTransaction().replace(android.R.id.content, fragment, tag).commit();
		}
	}

	/* (非 Javadoc)
	 * @see androidx.fragment.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fragment fragment = null;
		String tag = "";

		getWindow().setBackgroundDrawableResource(R.drawable.wizard_background_blackned);

		Intent intent = getIntent();
		// A missing extra defaults to INFO, the QR-code info page.
		int tvMenuId = intent.getIntExtra(MENU, INFO);
		switch (tvMenuId) {

		// info, ランキング、ヘルプ
		case INFO:
			fragment = new TVMenuInfoFragment();
			tag = TVMenuInfoFragment.TAG;
			break;
		case RANKING:
			fragment = new TVMenuRankingFragment();
			tag = TVMenuRankingFragment.TAG;
			break;
		case HELP:
			fragment = new TVMenuHelpFragment();
			tag = TVMenuHelpFragment.TAG;
			break;

		// バージョン等
		case VERSION:
			fragment = new TVMenuVersionFragment();
			tag = TVMenuVersionFragment.TAG;
			break;
		case APP_LICENSE:
			fragment = new TVMenuAppLicenseFragment();
			tag = TVMenuAppLicenseFragment.TAG;
			break;
		case PRIVACY_POLICY:
			fragment = new TVMenuPrivacyPolicyFragment();
			tag = TVMenuPrivacyPolicyFragment.TAG;
			break;
		case OPENSOURCE:
			fragment = new TVMenuOpensourceLicenseFragment();
			tag = TVMenuOpensourceLicenseFragment.TAG;
			break;

		default:
			break;
		}

		// Unmatched ids arrive here with fragment null and tag empty, so nothing is committed.
		if (fragment != null && !TextUtils.isEmpty(tag)) {
			showFragment(fragment, tag);
		}
	}

	/* (非 Javadoc)
	 * @see androidx.fragment.app.FragmentActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
