/*
 * Shows the fourth questionnaire page, where the user picks a prefecture and then an area from two
 * linked spinners, in either the first-launch wizard layout or the normal layout. onCreate parses
 * a string-array resource into two parallel lists, preselects any prefecture and area saved in
 * MyPreferences, and writes each selection straight back to those preferences. Picking a
 * prefecture rebuilds the area adapter from the matching list, and the shared prefChange flag
 * stops the area event that follows from enabling Next. Next may record a one-time app_start
 * analytics event from the saved answers, then opens the wizard's next step, the playlist or the
 * screen chosen by the questionnaire origin.
 */
package com.evrenia.userq4;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.player.AudioPlayerActivity;
import com.evrenia.playlist.PlayListActivity;
import com.evrenia.playlist.artisttabs.ArtistTabsFragment;
import com.evrenia.userq3.UserQActivity3;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.util.ResponsiveSpinner;
import com.evrenia.wizard.BaseWizardActivity;
import com.evrenia.wizard.SettingSynchonizationMusicActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.wellavio.cdreco.R;

/**
 * ユーザーアンケート4ページ目（都道府県・エリア選択）
 */
public class UserQActivity4 extends BaseWizardActivity implements View.OnClickListener {
	/**
	 * Prefecture names in resource order; index i here pairs with the area list at index i of
	 * areaStringArray, so both lists are built together.
	 */
	private List<String> prefectureStringArray = new ArrayList<String>();
	private List<List<String>> areaStringArray = new ArrayList<List<String>>();
	//都道府県変更フラグ
	private boolean prefChange = false;

	/**
	 * 都道府県名、1要素スキップ、エリア名…"***" の並びからリストを生成する
	 */
	private void makePrefectureAreaLists() {
		// Clearing first lets the lists be rebuilt without duplicating entries if this runs again.
		prefectureStringArray.clear();
		areaStringArray.clear();
		// Each group is a prefecture name, one ignored element, its areas, then a "***" marker;
		// for example {A, x, a1, a2, ***, B, y, b1, ***} gives prefectures [A, B] and areas [[a1,
		// a2], [b1]].
		String[] array = getResources().getStringArray(R.array.userq4_addr_list);
		int i = 0;
		while (i < array.length) {
			int area_idx = i+1;
			// A name with nothing after it is added as a prefecture without an area list.
			if (area_idx >= array.length)
			{
				prefectureStringArray.add(array[i]);
				break;
			}
			prefectureStringArray.add(array[i]);
			ArrayList<String> areaString = new ArrayList<String>();
			// Here the name has only the skipped element after it, so the prefecture is kept but
			// parsing stops without adding an area list.
			if (area_idx+1 >= array.length)
			{
				break;
			}
			int j;
			// Areas run from the element after the skipped one up to the "***" marker, matched
			// ignoring case, or to the end of the array.
			for (j = area_idx+1; j < array.length; j++) {
				if (array[j].equalsIgnoreCase("***"))
				{
					break;
				}
				
				areaString.add(array[j]);
			}
			areaStringArray.add(areaString);
			// Resumes after the marker; if the loop ran to the end, j + 1 passes the array length
			// and ends parsing.
			i = j + 1;
		}
	}
	
	/**
	 * Refills the shared area adapter with the areas of the prefecture at position and reattaches
	 * it to the area spinner; position must be a valid index into areaStringArray.
	 */
	private void setAreaStrings(int position, ArrayAdapter<String> adptA) {
		//エリア初期化
		adptA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adptA.clear();
		for (int j = 0; j < areaStringArray.get(position).size(); j++) {
			adptA.add(areaStringArray.get(position).get(j));
		}
		ResponsiveSpinner sp = (ResponsiveSpinner)findViewById(R.id.userq4_area_spinner);
		sp.setAdapter(adptA);
	}
	
	/**
	 * Fills the prefecture adapter with every parsed name, attaches it, then fills the area
	 * spinner for position, so both spinners start consistent.
	 */
	private void setPrefectureAreaStrings(int position,
			ArrayAdapter<String> adptP,ArrayAdapter<String> adptA) {
		//都道府県初期化
		adptP.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adptP.clear();
		for (int i = 0; i < prefectureStringArray.size(); i++) {
			adptP.add(prefectureStringArray.get(i));
		}
		ResponsiveSpinner sp = (ResponsiveSpinner)findViewById(R.id.userq4_prefecture_spinner);
		sp.setAdapter(adptP);
		setAreaStrings(position, adptA);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs the app's handler as the default for threads that have no handler of their own,
		// before any layout work.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication) this.getApplication()));
		
		mMyPreferences = new MyPreferences(this);
		// The wizard layout is used only on first launch and only it has the progress bar and step
		// text, so those views are looked up only in this branch.
		if (mMyPreferences.isFirstLaunch()) {
			setContentView(R.layout.activity_user_question_page4_wizard);
			
			this.mProgressBarCompleteStep=(ProgressBar) findViewById(R.id.progress_bar_wizard);
			this.mTextviewCompleteStep=(TextView) findViewById(R.id.textview_progress_complete);
		} else {
			setContentView(R.layout.activity_user_question_page4);
		}

		findViewById(R.id.UserQ4_Next_button).setOnClickListener(this);
		findViewById(R.id.UserQ4_Prev_button).setOnClickListener(this);

		// Next stays disabled until a saved prefecture or area is matched, or an area is chosen.
		findViewById(R.id.UserQ4_Next_button).setEnabled(false);
		if (mMyPreferences.isFirstLaunch()) {
			setCenterActionBar(getResources().getString(R.string.initial_setting));
			updateProgressBar(2);
		}

		//生成順番注意
		makePrefectureAreaLists();
		//Prefecture初期選択番号
		int selectPosition = 12;
		//エリア初期選択番号
		int selectPositionArea = 0;

		// The saved prefecture is matched ignoring case; with no match the preselection stays at
		// index 12.
		String userAddress = mMyPreferences.getKeyUserqLastAddress();
		if (userAddress != null) {
			for (int i = 0; i < prefectureStringArray.size(); i++) {
				if (prefectureStringArray.get(i).equalsIgnoreCase(userAddress)) {
					//設定済み場合
					selectPosition = i;
					findViewById(R.id.UserQ4_Next_button).setEnabled(true);
					break;
				}
			}
		}
		String userArea = mMyPreferences.getKeyUserqLastArea();
		if (userArea != null) {
			// The saved area is searched only within the list of the preselected prefecture, so
			// this must run after selectPosition is settled; a match enables Next with the wizard
			// styling.
			for (int j = 0; j < areaStringArray.get(selectPosition).size(); j++) {
				if (areaStringArray.get(selectPosition).get(j).equalsIgnoreCase(userArea)) {
					//設定済み場合
					selectPositionArea = j;
					enableNextButton();
					break;
				}
			}
		}
		//都道府県選択肢生成
		ArrayAdapter<String> adptP = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
		// adptA is captured by the prefecture listener below, which refills this same adapter when
		// the prefecture changes.
		ArrayAdapter<String> adptA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
		setPrefectureAreaStrings(selectPosition,adptP,adptA);
		ResponsiveSpinner ptsp = (ResponsiveSpinner) findViewById(R.id.userq4_prefecture_spinner);
		// Selecting without animation and then saving the shown name stores the default prefecture
		// even if the user changes nothing.
		ptsp.setSelection(selectPosition, false);
		String selectName = (String) ptsp.getSelectedItem();
		mMyPreferences.setKeyUserqLastAddress(selectName);
		//都道府県選択肢設定
		ptsp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				ResponsiveSpinner sp = (ResponsiveSpinner) parent;
				String name = (String) sp.getSelectedItem();
				int pos = sp.getSelectedItemPosition();
				
				mMyPreferences.setKeyUserqLastAddress(name);
				// Marks that the next area selection event follows this rebuild rather than a
				// direct area choice.
				prefChange = true ;
				//エリア選択肢生成
				setAreaStrings(pos,adptA);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		//エリア
		ResponsiveSpinner arsp = (ResponsiveSpinner) findViewById(R.id.userq4_area_spinner);
		// As with the prefecture, the preselected area name is saved at once, so the preferences
		// hold a region even if the user never touches this spinner.
		arsp.setSelection(selectPositionArea, false);
		String selectAreaName = (String) arsp.getSelectedItem();
		mMyPreferences.setKeyUserqLastArea(selectAreaName);
		//エリア選択肢設定
		arsp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				ResponsiveSpinner sp = (ResponsiveSpinner) parent;
				String name = (String) sp.getSelectedItem();
				sp.getSelectedItemPosition();
				// The first area event after a prefecture change leaves Next unchanged and clears
				// the flag; later area events enable Next.
				if(!prefChange){
					enableNextButton();
				}				
				mMyPreferences.setKeyUserqLastArea(name);
				prefChange = false ;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Nextボタンを有効化する
	 */
	private void enableNextButton() {
		// In the wizard the button also gets the wizard background, which the address-only
		// enabling in onCreate does not apply.
		findViewById(R.id.UserQ4_Next_button).setEnabled(true);
		if (mMyPreferences.isFirstLaunch()) {
			findViewById(R.id.UserQ4_Next_button)
					.setBackgroundResource(R.drawable.button_in_wizard);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.UserQ4_Next_button:
			// Analytics submission and the manager's logging flag are switched on first on every
			// Next press.
			mMyPreferences.setAnalyticsEventSubmit(true);
			((MyApplication)getApplication()).analyticsManager.setLoggingFlag(true);
			// app_start is recorded only while this preference is set, and it is cleared right
			// after, so repeated Next presses record it once.
			if (mMyPreferences.getUserqAppStartAndUnlogging()) {
				recordAnalytics();
				Log.d("CDReco","Event submit app_start");		
			}
			
			mMyPreferences.setUserqAppStartAndUnlogging(false);

			mMyPreferences.setKeyUserqLastVersion(538314528L);
			// 次のActivityの取得
			String nextActivityName = mMyPreferences.confirmExpQuestionnaireFrom();
			if (nextActivityName == null) {
				Intent next_activity;
				if (mMyPreferences.isFirstLaunch()) {
					next_activity = new Intent(this, SettingSynchonizationMusicActivity.class);
					next_activity.putExtra("KEY_SKIP_INFORMATION", false);
				} else {
					// PlayListActivityへ
					next_activity = new Intent(this, PlayListActivity.class);
				}
				startNextActivityWithAnimation(next_activity);
			} else {
				// アンケート後の遷移先で分岐
				Intent next_activity;
				if (nextActivityName.equals(AudioPlayerActivity.class.getSimpleName())) {
					next_activity = new Intent(this, AudioPlayerActivity.class);
				} else {
					next_activity = new Intent(this, PlayListActivity.class);
				}
								
				// Plain PlayListActivity or AudioPlayerActivity names pass "YES"; the
				// PlayListActivity name followed by ARTIST_TABS opens the playlist with
				// ARTIST_TABS as the value; any other name opens the playlist with no extra.
				if (nextActivityName.equals(PlayListActivity.class.getSimpleName())
						|| nextActivityName
								.equals(AudioPlayerActivity.class.getSimpleName())) {
					next_activity.putExtra("questionnaire_completed",
							"YES");
				} else {
					if (nextActivityName.equals(PlayListActivity.class.getSimpleName()
							+ ArtistTabsFragment.ARTIST_TABS)) {
						next_activity.putExtra("questionnaire_completed",
								ArtistTabsFragment.ARTIST_TABS);
					}
				}
				// This branch finishes the page and starts the target without the wizard
				// animation.
				startActivity(next_activity);
				finish();
			}
			break;
		case R.id.UserQ4_Prev_button:
			Intent next_activity = new Intent(this, UserQActivity3.class);
			startPreviousActivityWithAnimation(next_activity);
			break;
		default:
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes to page 3 with the same animation as the Prev button, without calling the
		// default back handling.
		Intent next = new Intent(this, UserQActivity3.class);
		startPreviousActivityWithAnimation(next);
	}
	
	private void recordAnalytics () {
		HashMap<String, String> params = new HashMap<String, String>();
		// Answers come from preferences, which this page has just updated with the spinner
		// selections; the birth year goes in the numeric map as a double.
		params.put("sex", String.valueOf(mMyPreferences.getKeyUserqLastMale()));
		params.put("pref", mMyPreferences.getKeyUserqLastAddress());
		params.put("region", mMyPreferences.getKeyUserqLastArea());
		
		HashMap<String, Double> dparams = new HashMap<String, Double>();
		dparams.put("yob", (double) mMyPreferences.getKeyUserqBirthYear());
		
		((MyApplication)getApplication()).analyticsManager.recordLog("app_start", params, dparams);
	}
}
