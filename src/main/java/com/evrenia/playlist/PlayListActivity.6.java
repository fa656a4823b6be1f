package com.evrenia.playlist;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.NasContentsDB;
import com.evrenia.permission.BaseFragmentActivity;
import com.evrenia.player.AudioPlayInfo;
import com.evrenia.playlist.artisttabs.ArtistTabsFragment;
import com.evrenia.wizard.UserQSimpleActivity;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.wellavio.cdreco.R;
import jp.wellavio.info.NotifyDialogFragment;
import jp.wellavio.info.NotifyDialogFragmentListener;

public class PlayListActivity extends BaseFragmentActivity implements View.OnClickListener, PlayListFragment.PlayListFragmentListener,
		MenuItem.OnMenuItemClickListener, BaseFragmentActivity.PermissionResultListener {

	private static final String TAG = PlayListActivity.class.getSimpleName();

	private PlayListActivity mActivity = null;
	private InputMethodManager mInputMethodManager = null;
	private boolean mUpdating = false;
	private boolean mIsModifyAlbum = false;
	private AudioPlayInfo mCurrentPlayingInfo = null;
	private boolean mReloadVisible = false;
	private boolean mSearchVisible = false;
	private boolean mEditVisible = false;
	private boolean mRankingReloadVisible = false;
	private boolean mRankingCacheClear = false;
	private MenuItem mSearchItem = null;
	private boolean mFirstLoadingWebView = false;
	public boolean isCompilation = false;
	private LinearLayout mArtistTabsLayout;
	public TrackData compilationTrackData = null;

	/**
	 * Switches the list area to the fragment for the given type and updates the tab buttons, the
	 * menu flags and the ranking WebView to match. trackData is used by the track, compilation and
	 * search-card types. addBack records the switch on the back stack; otherwise the back stack is
	 * cleared.
	 */
	public void setFragment(boolean overWrite, boolean addBack, PlayListFragment.fragment_type type, TrackData trackData) {
		FragmentManager manager = getFragmentManager();
		PlayListFragment fragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");

		// Fragmento de pestañas
		boolean isTabsFragmentActive = getFragmentTabsControler().isTabsFragment();
		// 曲が無い場合、またはランキング表示時は検索を無効にする
		boolean searchDisabled = false;

		// While the artist tabs fragment is active, clear the busy flag and set the fragment's
		// type to none, so the check below never treats the request as "same type" and a switch
		// always happens.
		if(isTabsFragmentActive && fragment != null) {
			mUpdating = false;
			fragment.mType = PlayListFragment.fragment_type.none;
		}

		if(fragment != null) {
			Log.d("PRDCV ", " " + fragment.mType + " to " + type + "is backstack: " + addBack);
		}
		// Run the switch only when the requested type differs from the shown fragment's type (or
		// overWrite is set) and no switch is already in progress; isCompilation bypasses both
		// checks.
		if( (!((fragment != null) && (fragment.mType == type) && !overWrite) && !mUpdating) || isCompilation ) {
			// 切り替えが発生したときだけ処理を行う

			// キーボードが消えていない場合は消す
			try {
				// Hide the soft keyboard before switching screens. Failures are ignored.
				View view = getCurrentFocus();
				if(view != null) {
					mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} catch(Exception e) {
			}
			// 検索中は解除
			if(mSearchItem != null) {
				mSearchItem.collapseActionView();
			}

			// Set here and cleared in this method only on the early return below; otherwise it
			// stays true and blocks further switches until cleared elsewhere.
			mUpdating = true;

			// レイアウトの表示・非表示を制御
			LinearLayout songListLayout = (LinearLayout) findViewById(R.id.song_list_linearlayout);
			WebView rankingLayout = (WebView) findViewById(R.id.webView_ranking);
			if(type == PlayListFragment.fragment_type.ranking) {
				// One-shot request: the WebView cache is cleared on the next ranking display only.
				if(mRankingCacheClear) {
					Log.i(TAG, "====> Ranking cache clear !!");
					rankingLayout.clearCache(true);
					mRankingCacheClear = false;
				}

				// 質問票未回答で、ランキング画面から遷移していない場合
				MyPreferences sharedData = new MyPreferences(this);
				// The questionnaire has not been submitted and the request did not come back from
				// the ranking tab, so ask first. In this path the layouts are not switched, and
				// search stays enabled.
				if( !sharedData.getAnalyticsEventSubmit() && (!((MyApplication)getApplication()).isFromRankingTab()) ) {
					// 官能評価に移動するかどうかを確認するダイアログの表示
					rankingLayout.loadUrl("about:blank");
					NotifyDialogFragment notifyDialogFragment = NotifyDialogFragment.newInstance(R.string.webView_ranking_guide_to_userq_dialog_title,
																							R.string.webView_ranking_guide_to_userq_dialog_message,
																							R.string.webView_ranking_guide_to_userq_dialog_button_yes, 0);
					// Not cancelable, and the negative action does nothing, so the dialog closes
					// only through its button.
					notifyDialogFragment.setCancelable(false);
					notifyDialogFragment.setDialogListener(new NotifyDialogFragmentListener() {
						@Override
						public void doPositiveClick() {
							((MyApplication) getApplication()).setFromRankingTab(true);
							Intent intent = new Intent(mActivity, UserQSimpleActivity.class);
							startActivity(intent);
							finish();
						}

						@Override
						public void doNegativeClick() {
						}
					});
					notifyDialogFragment.show(getFragmentManager(), "guidanceDialog");
				} else {
					songListLayout.setVisibility(View.GONE);
					rankingLayout.setVisibility(View.VISIBLE);
					if( !sharedData.getAnalyticsEventSubmit() ) {
						rankingLayout.loadUrl("file:///android_asset/ranking/ranking_not_answered.html");

					} else {
						Date date = new Date(System.currentTimeMillis());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
						CharSequence yyyy = sdf.format(date);
						// Truncates the age to its decade: an age of 43 gives 43 / 10 * 10 = 40.
						int generation = (Integer.parseInt(String.valueOf(yyyy)) - sharedData.getKeyUserqBirthYear()) / 10 * 10;

						// The stored value is sent shifted up by one, so a stored 0 is sent as 1.
						int sex = sharedData.getKeyUserqLastMale() + 1;
						String loc = convertPrefectureToASCII(sharedData.getKeyUserqLastAddress());

						// The ranking page receives the shifted sex value, the age decade and the
						// converted prefecture as query parameters.
						rankingLayout.loadUrl("https://ranking.example/v3/index.html?" + "sex=" + sex + "&generation=" + generation + "&pref=" + loc);
					}

					if( !mFirstLoadingWebView ){
						mFirstLoadingWebView = true;
					}
					((MyApplication)getApplication()).setFromRankingTab(false);
					searchDisabled = true;
				}




			} else	 {
				songListLayout.setVisibility(View.VISIBLE);
				rankingLayout.setVisibility(View.GONE);

				// ランキング変更発生
				rankingLayout.loadUrl("about:blank");

				// アルバムのローカルキャッシュが０ならば更新を促す
				ImageView noTrack_img = (ImageView) findViewById(R.id.track_zero_img);
				TextView noTrack_msg = (TextView) findViewById(R.id.track_zero_msg);
				NasContentsDB db = new NasContentsDB(mActivity);
				// No database, or no tracks in it, shows the empty placeholder and disables
				// search.
				boolean exist = db.doesDatabaseExist() && db.hasDBTrack(null);
				if(!exist) {
					searchDisabled = true;
					noTrack_msg.setVisibility(View.VISIBLE);
					noTrack_img.setVisibility(View.VISIBLE);

					// The placeholder image is chosen only when a list fragment already exists;
					// types other than artist, album and track hide the placeholder again.
					if( fragment != null ){
						switch(type) {
							case artist:
								noTrack_img.setImageResource(R.drawable.artist);
								break;
							case album:
								noTrack_img.setImageResource(R.drawable.album);
								break;
							case track:
								noTrack_img.setImageResource(R.drawable.music);
								break;
							default:
								noTrack_msg.setVisibility(View.GONE);
								noTrack_img.setVisibility(View.GONE);
								break;
						}
					}
				} else {
					noTrack_msg.setVisibility(View.GONE);
					noTrack_img.setVisibility(View.GONE);
				}

			}

			ImageButton artistButton = (ImageButton) findViewById(R.id.artist_button);
			// All tab buttons are disabled during the switch. In this method they are re-enabled
			// only in the back-pop path below, and the ranking button is not re-enabled there.
			artistButton.setEnabled(false);
			TextView artistText = (TextView) findViewById(R.id.artist_button_text);
			ImageButton albumButton = (ImageButton) findViewById(R.id.album_button);
			albumButton.setEnabled(false);
			TextView albumText = (TextView) findViewById(R.id.album_button_text);
			ImageButton musicButton = (ImageButton) findViewById(R.id.song_button);
			musicButton.setEnabled(false);
			TextView musicText = (TextView) findViewById(R.id.song_button_text);
			ImageButton searchCardButton = (ImageButton) findViewById(R.id.searchCard_button);
			searchCardButton.setEnabled(false);
			TextView searchCardText = (TextView) findViewById(R.id.searchCard_button_text);
			ImageButton rankingButton = (ImageButton) findViewById(R.id.ranking_button);
			rankingButton.setEnabled(false);
			TextView rankingText = (TextView) findViewById(R.id.ranking_button_text);

			mEditVisible = (type == PlayListFragment.fragment_type.searchCard);
			mRankingReloadVisible = (type == PlayListFragment.fragment_type.ranking);
			switch(type) {
				case artist:
				case album:
				case track:
					mReloadVisible = true;
					mSearchVisible = searchDisabled ? false : true;
					break;
				case searchCard:
				case searchCardTrack:
					mReloadVisible = false;
					mSearchVisible = false;
					break;
				default:
					mReloadVisible = false;
					mSearchVisible = false;
					break;
			}
			// Rebuilds the options menu from the visibility flags set just above.
			invalidateOptionsMenu();

			// Going back from a track list to its parent list (artistTrack to artist, albumTrack
			// to album, searchCardTrack to searchCard) pops the back stack instead of building the
			// list again, unless an album change was flagged.
			if( fragment != null && ((fragment.mType == PlayListFragment.fragment_type.artistTrack && type == PlayListFragment.fragment_type.artist) ||
				(fragment.mType == PlayListFragment.fragment_type.albumTrack  && type == PlayListFragment.fragment_type.album) ||
				(fragment.mType == PlayListFragment.fragment_type.searchCardTrack && type == PlayListFragment.fragment_type.searchCard)) ) {
				// メニューと画面の切り替えを行う（トラックからアーティスト、アルバムにならない制御）
				// アルバム追加・削除などの変更があった場合は経由しない
				if( !mIsModifyAlbum ) {
					Log.d("PRDCV ", "OLD Total fragment on the Backstack: " + manager.getBackStackEntryCount());
					manager.popBackStack();
					searchCardButton.setEnabled(true);
					artistButton.setEnabled(true);
					albumButton.setEnabled(true);
					musicButton.setEnabled(true);

					// After the pop, only searchCardTrack returns here; albumTrack and artistTrack
					// fall through and still replace the popped list with a new fragment.
					if(fragment.mType != PlayListFragment.fragment_type.albumTrack && fragment.mType != PlayListFragment.fragment_type.artistTrack ) {
						mUpdating = false;
						return;
					}
				}
				// One-shot flag, cleared whether or not the pop was skipped.
				mIsModifyAlbum = false;
			}
			System.gc();

			// 現在の状態にあわせて選択されているものの入れ替え
			final int COLOR_GREY = Color.rgb(146, 146, 146);
			// Highlight colour for the label of the selected tab; unselected labels use
			// COLOR_GREY.
			final int COLOR_RED = Color.rgb(201, 160, 99);

			PlayListFragment newFragment = new PlayListFragment();

			switch(type) {
				// Only stores the compilation data and initializes the list; the tab images and
				// label colours are left as they are.
				case artistCompilationTrack:
					this.compilationTrackData = trackData;
					newFragment.initializationWithArtistCompilationTrack(this, trackData);
					break;
				case artistCompilationAlbum:
					this.compilationTrackData = trackData;
					newFragment.initializationWithArtistCompilation(this, trackData);
					searchCardButton.setImageResource(R.drawable.tab_button_mylist);
					artistButton.setImageResource(R.drawable.tab_artist_on);
					albumButton.setImageResource(R.drawable.tab_button_album);
					musicButton.setImageResource(R.drawable.tab_button_music);
					searchCardText.setTextColor(COLOR_GREY);
					artistText.setTextColor(COLOR_RED);
					albumText.setTextColor(COLOR_GREY);
					musicText.setTextColor(COLOR_GREY);
					rankingText.setTextColor(COLOR_GREY);
					break;
				case artist:
					newFragment.initialization(this, PlayListFragment.fragment_type.artist);
					searchCardButton.setImageResource(R.drawable.tab_button_mylist);
					artistButton.setImageResource(R.drawable.tab_artist_on);
					albumButton.setImageResource(R.drawable.tab_button_album);
					musicButton.setImageResource(R.drawable.tab_button_music);
					rankingButton.setImageResource(R.drawable.tab_button_ranking);
					searchCardText.setTextColor(COLOR_GREY);
					artistText.setTextColor(COLOR_RED);
					albumText.setTextColor(COLOR_GREY);
					musicText.setTextColor(COLOR_GREY);
					rankingText.setTextColor(COLOR_GREY);
					break;
				case artistTrack:
					mArtistTabsLayout = (LinearLayout) findViewById(R.id.layout_artist_tabs);

					// The artist track list uses the tabs fragment. Its tab host is set before
					// initialization.
					newFragment = new ArtistTabsFragment();
					((ArtistTabsFragment)newFragment).setmTabsHost( mArtistTabsLayout );

					newFragment.initializationWithArtist(this, trackData);

					searchCardButton.setImageResource(R.drawable.tab_button_mylist);
					artistButton.setImageResource(R.drawable.tab_artist_on);
					albumButton.setImageResource(R.drawable.tab_button_album);
					musicButton.setImageResource(R.drawable.tab_button_music);
					rankingButton.setImageResource(R.drawable.tab_button_ranking);
					searchCardText.setTextColor(COLOR_GREY);
					artistText.setTextColor(COLOR_RED);
					albumText.setTextColor(COLOR_GREY);
					musicText.setTextColor(COLOR_GREY);
					rankingText.setTextColor(COLOR_GREY);
					break;
				case album:
					newFragment.initialization(this, PlayListFragment.fragment_type.album);
					searchCardButton.setImageResource(R.drawable.tab_button_mylist);
					artistButton.setImageResource(R.drawable.tab_button_artist);
					albumButton.setImageResource(R.drawable.tab_album_on);
					musicButton.setImageResource(R.drawable.tab_button_music);
					rankingButton.setImageResource(R.drawable.tab_button_ranking);
					searchCardText.setTextColor(COLOR_GREY);
					artistText.setTextColor(COLOR_GREY);
					albumText.setTextColor(COLOR_RED);
					musicText.setTextColor(COLOR_GREY);
					rankingText.setTextColor(COLOR_GREY);
					break;
				case track:
					newFragment.initialization(this, PlayListFragment.fragment_type.track);
					searchCardButton.setImageResource(R.drawable.tab_button_mylist);
					artistButton.setImageResource(R.drawable.tab_button_artist);
					albumButton.setImageResource(R.drawable.tab_button_album);
					musicButton.setImageResource(R.drawable.tab_music_on);
					rankingButton.setImageResource(R.drawable.tab_button_ranking);
					searchCardText.setTextColor(COLOR_GREY);
					artistText.setTextColor(COLOR_GREY);
					albumText.setTextColor(COLOR_GREY);
					musicText.setTextColor(COLOR_RED);
					rankingText.setTextColor(COLOR_GREY);
					break;
				case albumTrack:
					newFragment.initializationWithAlbum(this, trackData);
					searchCardButton.setImageResource(R.drawable.tab_button_mylist);
					artistButton.setImageResource(R.drawable.tab_button_artist);
					albumButton.setImageResource(R.drawable.tab_album_on);
					musicButton.setImageResource(R.drawable.tab_button_music);
					rankingButton.setImageResource(R.drawable.tab_button_ranking);
					searchCardText.setTextColor(COLOR_GREY);
					artistText.setTextColor(COLOR_GREY);
					albumText.setTextColor(COLOR_RED);
					musicText.setTextColor(COLOR_GREY);
					rankingText.setTextColor(COLOR_GREY);
					break;
				case searchCard:
					newFragment.initialization(this, PlayListFragment.fragment_type.searchCard);
					searchCardButton.setImageResource(R.drawable.tab_mylist_on);
					artistButton.setImageResource(R.drawable.tab_button_artist);
					albumButton.setImageResource(R.drawable.tab_button_album);
					musicButton.setImageResource(R.drawable.tab_button_music);
					rankingButton.setImageResource(R.drawable.tab_button_ranking);
					searchCardText.setTextColor(COLOR_RED);
					artistText.setTextColor(COLOR_GREY);
					albumText.setTextColor(COLOR_GREY);
					musicText.setTextColor(COLOR_GREY);
					rankingText.setTextColor(COLOR_GREY);
					break;
				case searchCardTrack:
					newFragment.initializationWithSearchCard(this, trackData);
					searchCardButton.setImageResource(R.drawable.tab_mylist_on);
					artistButton.setImageResource(R.drawable.tab_button_artist);
					albumButton.setImageResource(R.drawable.tab_button_album);
					musicButton.setImageResource(R.drawable.tab_button_music);
					rankingButton.setImageResource(R.drawable.tab_button_ranking);
					searchCardText.setTextColor(COLOR_RED);
					artistText.setTextColor(COLOR_GREY);
					albumText.setTextColor(COLOR_GREY);
					musicText.setTextColor(COLOR_GREY);
					rankingText.setTextColor(COLOR_GREY);
					break;
				case ranking:
					newFragment.initialization(this, PlayListFragment.fragment_type.ranking);
					searchCardButton.setImageResource(R.drawable.tab_button_mylist);
					artistButton.setImageResource(R.drawable.tab_button_artist);
					albumButton.setImageResource(R.drawable.tab_button_album);
					musicButton.setImageResource(R.drawable.tab_button_music);
					rankingButton.setImageResource(R.drawable.tab_ranking_on);
					searchCardText.setTextColor(COLOR_GREY);
					artistText.setTextColor(COLOR_GREY);
					albumText.setTextColor(COLOR_GREY);
					musicText.setTextColor(COLOR_GREY);
					rankingText.setTextColor(COLOR_RED);
					break;
			}

			// 再生中の情報などを入れ替え
			newFragment.setPlayingInfo(mCurrentPlayingInfo);
			newFragment.setCompilation(isCompilation);
			newFragment.initializationBuldle();

			FragmentTransaction fragmentTransaction = manager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			// When a fragment of the same type is already on top, pop it first so the same type is
			// not stacked twice. The pop is queued before this transaction is committed, so it
			// runs first.
			if(addBack) {
				PlayListFragment plf = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
				if( (plf != null) && (plf.mType == type) ) {
					manager.popBackStack();
				}
				fragmentTransaction.replace(R.id.song_list_container, newFragment, "song_list");
				fragmentTransaction.addToBackStack(null);
			} else {
				// Without back-stack history, the whole back stack is cleared and this replacement
				// is not recorded. Exceptions here are ignored.
				try {
					fragmentTransaction.replace(R.id.song_list_container, newFragment, "song_list");
					manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					fragmentTransaction.disallowAddToBackStack();
				} catch( Exception e ){
				}
			}
			fragmentTransaction.commit();
		}
	}

}
