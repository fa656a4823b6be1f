package com.evrenia.playlist;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import cn.pingge.android.sidedrawer.SimpleSideDrawer;

import com.evrenia.backuprestore.SelectActivity;
import com.evrenia.backuprestore.backup.BackupActivity;
import com.evrenia.backuprestore.restore.RestoreActivity;
import com.evrenia.cdcreater.CDCreaterActivity;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.cdripper.CDRipperActivity;
import com.evrenia.explanation.CDJournalRequestManager;
import com.evrenia.explanation.CdInfoControl;
import com.evrenia.lyrics.ViewLyricsActivity;
import com.evrenia.network.CDJournalDB;
import com.evrenia.network.NasContentsDB;
import com.evrenia.permission.BaseFragmentActivity;
import com.evrenia.player.AudioPlayInfo;
import com.evrenia.player.AudioPlayerActivity;
import com.evrenia.player.IAudioPlayService;
import com.evrenia.playlist.PlayListFragment.fragment_type;
import com.evrenia.playlist.artisttabs.FragmentTabsControler;
import com.evrenia.playlist.searchcard.BaseSearchCardFragment;
import com.evrenia.playlist.searchcard.editor.SearchCardEditorFragment;
import com.evrenia.setting.SettingActivity;
import com.evrenia.util.BrowserActivity;
import com.evrenia.util.CompatibleDevices;

import jp.wellavio.cdreco.R;
import jp.wellavio.info.PushManager;

/**
 * 再生リスト画面.
 * 
 */
public class PlayListActivity extends BaseFragmentActivity implements
		View.OnClickListener, PlayListFragment.PlayListFragmentListener, MenuItem.OnMenuItemClickListener,
		BaseFragmentActivity.PermissionResultListener  {
	private PlayListActivity mActivity = null;
	private IAudioPlayService mService = null;
	private AudioPlayInfo mCurrentPlayingInfo = null;
	private Menu mMenu;
	private boolean mSearchVisible = false;
	private boolean mEditVisible = false;
	private boolean mRankingReloadVisible = false;
	private MenuItem mSearchItem = null; //!<検索ボタン
	private MenuItem mEditItem = null; //!<編集ボタン
	private MenuItem mRankingReloadItem = null; //!<リランキングボタン
	// リストのスクロール位置を保存する値(保存項目数 * リスト階層の最大数分)
	private int saveFragmentTypeOrdinal1 = fragment_type.artist.ordinal();
	public boolean isCompilation = false;
	public TrackData compilationTrackData = null;
	/**
	 * Last tapped row for each list, one slot per list depth (up to 4). Back navigation clears the
	 * slot for the level being left.
	 */
	private Integer arrPlayListTapIndex[] = new Integer[4];
	private Integer arrArtistListTapIndex[] = new Integer[4];
	private Integer arrAlbumListTapIndex[] = new Integer[4];
	private Integer arrTrackListTapIndex[] = new Integer[4];
	private int restorePlayingPostion = 0; //!< リストア再生ポジション
	private String restorePlayingSeachCardName = null; //!< リストア再生プレイリスト名
	private String restorePlayingTrackData = null; //!< リストア再生プレイデータ
	private MyPreferences mMyPref = null; //!< レジストリ参照クラス
	private SimpleSideDrawer mSideMenu;
	private boolean isEditingSearchCard = false;
	private ProgressDialog mDialog;
	private LinearLayout mArtistTabsProgressBarLayout;
	private RelativeLayout cdInfoView;
	private CdInfoControl mCdInfoControl;
    MyApplication mApplication;

	private CDJournalRequestManager mCdJournalRequestManager;
    private FragmentTabsControler mFragmentTabsControler;

	private WifiManager.MulticastLock mMultiCastLock;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregister the playback callback before unbinding; a RemoteException only means the
		// service is already gone, so it is ignored.
		try {
			if (mService != null) {
				mService.unregisterCallback(mAudioPlayCallback);
			}
		} catch (RemoteException e) {
		}
		try {
			// unbindService throws if the connection was never bound, so any failure here is
			// ignored and teardown continues.
			unbindService(mServiceConnection);
		} catch (Exception e) {
		}
		mApplication.bootCount = 0; // 最後のウィンドウが終了した
		((MyApplication) getApplication()).setAlive(false);
		mMultiCastLock.release();
		mMultiCastLock = null;
	}

	@Override
	public void onBackPressed(){
        // While the CD info panel is open, Back only sends its log and hides the panel; no
        // navigation happens.
        if(cdInfoView.getVisibility() == View.VISIBLE){
            mCdInfoControl.sendLog();
            cdInfoView.setVisibility(View.GONE);
            return;
        }
        // Back is ignored while the artist tabs progress bar is visible.
        if (mArtistTabsProgressBarLayout.getVisibility()== View.VISIBLE ){
            return;
        }

        PlayListFragment playlist = (PlayListFragment)getFragmentManager().findFragmentByTag( "song_list" );
        // When the tabs fragment is showing, the list is treated as artist tracks, so Back returns
        // to the artist list.
        if ( PlayListActivity.this.getFragmentTabsControler().isTabsFragment()
                && playlist != null) {
            playlist.mType = fragment_type.artistTrack;
        }

        if( playlist != null )
        {
	    	// Every case that returns rebinds the list in place and never reaches
	    	// super.onBackPressed().
	    	switch ( playlist.mType )
	    	{
		    	case albumTrack:
		    		// 戻るときに今回保持したトラック最終位置をクリアしておく
		    		// (同じアーティストの２回目読み込み時に引き継がれてしまう)
		    		arrAlbumListTapIndex[1] = null;
			        deleteRestorePrefKeys();

		    		// アルバムリストにバインドする
		            saveFragmentTypeOrdinal1 = fragment_type.album.ordinal();
					setFragment(false, false, fragment_type.album,null);
		    		return;
		    	case artistTrack:
		    		// 戻るときに今回保持したトラック最終位にあわせたアーティスト最終位置をクリアしておく
		    		// (同じアーティストの２回目読み込み時に引き継がれてしまう)
            		if(!isCompilation){
            			deleteRestorePrefKeys();
	                	arrArtistListTapIndex[1] = null;
	                }else {//当前处于Compilation
	                	// In compilation mode only the flag is reset; the restore keys and the
	                	// artist tap position are kept.
	                	setCompilation(false);//回到普通artist页
	                }
		    		// アーティストリストにバインドする
		    		saveFragmentTypeOrdinal1 = fragment_type.artist.ordinal();
					setFragment(false, false, fragment_type.artist,null);
		    		return;
		    	case searchCardTrack:
		    		// 戻るときに今回保持したトラック最終位置をクリアしておく
		    		// (同じ検索カードの２回目読み込み時に引き継がれてしまう)
		    		arrPlayListTapIndex[1] = null;
			        deleteRestorePrefKeys();

		    		// Playlistに戻る
		            saveFragmentTypeOrdinal1 = fragment_type.searchCard.ordinal();
					setFragment(false, false, fragment_type.searchCard,null);
		    		return;
		    	case artistCompilationAlbum: //compilation页面
		    		// 戻るときに今回保持したトラック最終位にあわせたアーティスト最終位置をクリアしておく
		    		// (同じアーティストの２回目読み込み時に引き継がれてしまう)
		    		arrArtistListTapIndex[1] = null;

		    		// アーティストリストにバインドする
		    		saveFragmentTypeOrdinal1 = fragment_type.artist.ordinal();
					setFragment(false, false, fragment_type.artist,null);
		    		return;
		    	// This case clears depth 2 rather than depth 1, and passes compilationTrackData so
		    	// the artist list is rebuilt for that compilation.
		    	case artistCompilationTrack:
		    		// 戻るときに今回保持したトラック最終位にあわせたアーティスト最終位置をクリアしておく
		    		arrArtistListTapIndex[2] = null;

		    		// アーティストリストにバインドする
		    		saveFragmentTypeOrdinal1 = fragment_type.artist.ordinal();
		    		setFragment(false, false, fragment_type.artist, compilationTrackData);
		    		return;
		    	case searchCard:
                    // Leave edit mode first so the menu item does not stay checked as "done" after
                    // the card closes.
                    if(isEditingSearchCard){
                    	isEditingSearchCard = false;
                        mEditItem.setChecked(false);
                        mEditItem.setTitle(getResources().getString(R.string.menu_edit));
                    }

		    		// Finish the activity only when the tab controller has no fragment left to
		    		// pop.
		    		if(!mFragmentTabsControler.popFragment()){
		    			finish();
		    		}
		    		return;
		    	// Unlike the other list types, this case breaks and falls through to the default
		    	// Back handling.
		    	case track:
		    		arrTrackListTapIndex[1] = null;
		            saveFragmentTypeOrdinal1 = fragment_type.track.ordinal();
		    		break;
		    	default:
		    		break;
	    	}
        }

        super.onBackPressed();
	}

	/**
	 * メニューアイテムを表示する.
	 *
	 * @param menuItem
	 *            メニューアイテム
	 * @param visibleFlag
	 *            表示flg. true = 表示, false = 非表示
	 */
	private void visibleMenuItem(MenuItem menuItem, boolean visibleFlag) {
		menuItem.setVisible(visibleFlag);
		// collapseActionView exists only from API 14. It closes an expanded search box when the
		// item is hidden.
		if (visibleFlag == false && Build.VERSION.SDK_INT >= 14) {
			menuItem.collapseActionView();
		}
	}

	/**
	 * 保存値を初期化する
	 */
	private void initSavePrefValue(){
		saveFragmentTypeOrdinal1 = fragment_type.artist.ordinal();
		deleteRestorePrefKeys();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.playerlist, menu);
		final MenuItem cdmenuItem = menu.findItem(R.id.action_cdmenu);
		MenuItem 	searchItem = menu.findItem(R.id.action_search);

		// While the search box is expanded, the CD menu moves to the overflow and returns to the
		// bar on collapse. Expand listeners need API 14.
		if (Build.VERSION.SDK_INT >= 14) {
			searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					cdmenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
					return true;
				}
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					cdmenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					return true;
				}
			});
		}

		// Every optional item starts hidden here; onPrepareOptionsMenu then sets the search, edit,
		// reranking and playing items from the current state.
		mMenu = menu;
		mMenu.findItem(R.id.action_info).setVisible(false);
		mMenu.findItem(R.id.action_cdmenu).setVisible(false);
		mMenu.findItem(R.id.action_cdripper).setVisible(false);
		mMenu.findItem(R.id.action_cdcreater).setVisible(false);
		mMenu.findItem(R.id.action_backup).setVisible(false);
		mMenu.findItem(R.id.action_restore).setVisible(false);
		mMenu.findItem(R.id.action_setting).setVisible(false);
		mMenu.findItem(R.id.action_contact_us).setVisible(false);
		mMenu.findItem(R.id.action_help).setVisible(false);
		mMenu.findItem(R.id.action_version).setVisible(false);
		mMenu.findItem(R.id.action_reload).setVisible(false);
		mMenu.findItem(R.id.action_playing).setVisible(false);
		mMenu.findItem(R.id.view_lyrics).setVisible(false);
		mMenu.findItem(R.id.action_compatible_devices).setVisible(false);

		return true;
	}

	/**
	 * Called to notify the client when the options menu is about to be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// リランキング更新メニュー
		mRankingReloadItem = menu.findItem(R.id.action_ranking_reload);
		// The items are looked up again on every prepare, so the visibility flags take effect
		// whenever the menu is invalidated.
		visibleMenuItem(mRankingReloadItem, mRankingReloadVisible);
		mRankingReloadItem.setOnMenuItemClickListener(this);


		//編集ボタン

		mEditItem = menu.findItem(R.id.action_edit);
		visibleMenuItem(mEditItem, mEditVisible);
		mEditItem.setOnMenuItemClickListener(this);

		BaseSearchCardFragment currentSearchCardFragment = mFragmentTabsControler.getCurrentSearchCardFragment();

		// The checked "Edit Done" state is shown only when the current card fragment is the editor
		// and editing is in progress.
		if(mEditVisible
				&&currentSearchCardFragment!=null
				&& currentSearchCardFragment instanceof SearchCardEditorFragment){
			if(isEditingSearchCard) {
				mEditItem.setChecked(true);
				mEditItem.setTitle(getResources().getString(R.string.menu_edit_done));//Edit Done
			}
		}
		// 検索用窓
		mSearchItem = menu.findItem(R.id.action_search);
		visibleMenuItem(mSearchItem, mSearchVisible);

		SearchView searchView = ((SearchView)mSearchItem.getActionView());
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				if (newText.trim().equals("")) {
					// 空文字の場合は、何もしない
					return true;
				}
				PlayListFragment playlist = (PlayListFragment)getFragmentManager().findFragmentByTag( "song_list" );
				playlist.prefixSearch(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String newText) {
				// Returning false leaves submit to the SearchView's default handling; filtering
				// happens as the text changes.
				return false;
			}
		});

		// The "now playing" item appears only after play info has been received.
		if(mCurrentPlayingInfo!=null){
			mMenu.findItem(R.id.action_playing).setVisible(true);
		}else{
			mMenu.findItem(R.id.action_playing).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case android.R.id.home:
				mSideMenu.toggleLeftDrawer();
				break;
			case R.id.action_backup:
				// From API 21 both backup and restore go through SelectActivity, and RESTORE_MODE
				// picks the direction.
				if (Build.VERSION.SDK_INT >= 21) {
					intent = new Intent(this, SelectActivity.class);
					intent.putExtra("RESTORE_MODE", false);
				} else {
					intent = new Intent(this, BackupActivity.class);
				}
				startActivity(intent);
			break;
			case R.id.action_restore:
				if (Build.VERSION.SDK_INT >= 21) {
					intent = new Intent(this, SelectActivity.class);
					intent.putExtra("RESTORE_MODE", true);
				} else {
					intent = new Intent(this, RestoreActivity.class);
				}
				startActivity(intent);
			break;
			case R.id.action_setting:
				// Before leaving for another screen, reset the saved list type to artist and drop
				// the restore keys.
				initSavePrefValue();
				intent = new Intent(mActivity, SettingActivity.class);
				startActivity(intent);
			break;
			case R.id.action_reload:
				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
					dialog.setTitle(R.string.dialog_confirm);
					MyPreferences pref = new MyPreferences(this);
					boolean nasauchFlg = pref.GetNasVisible();
					if (nasauchFlg == false) {
						dialog.setMessage(R.string.update_music_list);
					} else {
						dialog.setMessage(R.string.update_music_list_smbwarn);
					}
					dialog.setCancelable(true);
					dialog.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								reloadList();
							}
						});
					dialog.setNegativeButton(R.string.no, null);
					dialog.show();
				break;

			case R.id.action_playing:
				// The restore flag is always set. Position, card name and list are written only
				// when track data is held, so otherwise the values already stored are used.
				mMyPref.setRestorePlayFlg(true);
				if (restorePlayingTrackData != null) {
					mMyPref.setRestorePlayPosition(restorePlayingPostion);
					mMyPref
							.setRestoreSearchCardName(restorePlayingSeachCardName);
					mMyPref.setRestorePlayList(restorePlayingTrackData);
				}
				Intent intent2 = new Intent(mActivity, AudioPlayerActivity.class);
				intent2.putExtra("launchActivity", "launchFromActivity");
				intent2.putExtra("ROOM_NUMBER", mMyPref.getRoomNumber());
				startActivity(intent2);
				break;

			case R.id.action_cdripper:
				// Playback is stopped before ripping; failures to stop are ignored.
				if (mService != null) {
					try {
						mService.Stop();
					} catch (Exception e) {
					}
				}
				intent = new Intent(mActivity, CDRipperActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
				break;

			case R.id.action_cdcreater:
				// CD creation needs API 16. Below that, an error dialog is shown and the event is
				// consumed without reaching super.
				if (Build.VERSION.SDK_INT < 16) {
					new AlertDialog.Builder(mActivity)
							.setMessage(R.string.os_err)
							.setCancelable(true).setPositiveButton(android.R.string.ok, null)
							.show();
					return (true);
				}
				if (mService != null) {
					try {
						mService.Stop();
					} catch (Exception e) {
					}
				}
				intent = new Intent(mActivity, CDCreaterActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
				break;
			case R.id.view_lyrics:
				initSavePrefValue();
				if (mService != null) {
					try {
						mService.Stop();
					} catch (Exception e) {
					}
				}
				intent = new Intent(mActivity, ViewLyricsActivity.class);
				startActivityForResult(intent, 0);
				break;
			case R.id.action_info: // 通知一覧
				initSavePrefValue();
				PushManager.getInstance().setNochkFlag();
				String infoUrl = this.getString(R.string.info_url);
				String infoLocalUrl = this.getString(R.string.info_local_url);
				PushManager.getInstance().main(this,
						getString(jp.wellavio.lib.R.string.app_name).toString(),
						infoUrl, infoLocalUrl);
				break;
			case R.id.action_contact_us: {
				// Any failure while building the URL, such as the package lookup or the track
				// query, is swallowed and no browser opens.
				try {
					initSavePrefValue();
					// 取得するURL
					MyPreferences pref2 = new MyPreferences(this);
					final String URL = "https://contact.vendor.example/sp/applinq/app";
					// %5b and %5d are percent-encoded square brackets, so this yields
					// "term[brand]=" followed by Build.BRAND. The Build values are appended
					// without URL encoding.
					String brand = "term%5bbrand%5d" + "=" + Build.BRAND;
					String model = "term%5bmodel%5d" + "=" + Build.MODEL;
					String os_vers = "term%5bos_vers%5d" + "=" + Build.VERSION.RELEASE;

					String vers = "app%5bvers%5d" + "=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					NasContentsDB mNasContentsDB = new NasContentsDB(this);
					// Passing null lists every track in the NAS contents database; only the count
					// is sent.
					int trackNum = mNasContentsDB.getTrackList(null).size();
					String tracks = "app%5dtracks%5d" + "=" + Integer.toString(trackNum);
					String storage = "app%5dstorage%5d" + "=" + pref2.GetSaveDeviceStringLabel();
					String fullURL = URL + "?" + brand +"&" + model + "&" + os_vers + "&" + vers + "&"
							+ tracks + "&" + storage;
					Uri uri = Uri.parse(fullURL);
					intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch (Exception e) {
				}
			}
			break;
			case R.id.action_version: {
				initSavePrefValue();
				intent = new Intent(mActivity, BrowserActivity.class);
				intent.putExtra("URL", "file:///android_asset/version/index.html");
				startActivity(intent);
			}
			break;
			case R.id.action_help: {
				initSavePrefValue();
				intent = new Intent(mActivity, BrowserActivity.class);
				intent.putExtra("URL", "file:///android_asset/help/index.html");
				intent.putExtra("BACK", false);
				startActivity(intent);
			}
			break;
			case R.id.action_compatible_devices: {
				initSavePrefValue();
				intent = new Intent(mActivity, CompatibleDevices.class);
				startActivityForResult(intent, 0);
			}
			break;
			default:
				break;
		}

		// super is called for every item, including those handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 *　取得CD journal情報
	 */
	private void getCDjorunalInformation( ) {
		mDialog = new ProgressDialog(this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog cannot be dismissed with Back or by touching outside; only the negative
		// button cancels the update.
		mDialog.setCancelable(false);
		mDialog.setTitle(R.string.db_update_title);
		mDialog.setMessage(getString(R.string.db_update_cdjournal));
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_message),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						mDialog.dismiss();
						mCdJournalRequestManager.cancelUpdateCDJornalInfor();
						//cancel correlation works.
						onResume();
						recordAnalytics();
					}
				});
		// The dialog is handed to the request manager along with a fresh CDJournalDB on the
		// application context.
		mCdJournalRequestManager.updateCDJornalInfor(mActivity,new CDJournalDB(getApplicationContext()),null,mDialog);
	}

}
