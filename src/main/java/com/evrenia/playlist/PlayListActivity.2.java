package com.evrenia.playlist;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.core.content.res.ResourcesCompat;

import cn.pingge.android.sidedrawer.SimpleSideDrawer;
import com.evrenia.network.ReloadTask;
import com.evrenia.permission.BaseFragmentActivity;
import com.evrenia.sidemenu.SideMenuAdapter;
import com.evrenia.sidemenu.SideMenuListItem;
import com.evrenia.sidemenu.SideMenuListItemEx;
import com.evrenia.sidemenu.SideMenuListItemSection;
import com.evrenia.util.UtilFunc;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.R;
import jp.wellavio.info.NotifyDialogFragment;
import jp.wellavio.info.NotifyDialogFragmentListener;

public class PlayListActivity extends BaseFragmentActivity 
	implements   View.OnClickListener,
				 PlayListFragment.PlayListFragmentListener,
				 MenuItem.OnMenuItemClickListener,
				 BaseFragmentActivity.PermissionResultListener {
	/**
	 * Used by the WebView callbacks for dialogs and finishing checks, so it must be set before the
	 * ranking page loads.
	 */
	private PlayListActivity mActivity = null;

	private SimpleSideDrawer mSideMenu;

	private Menu mMenu;

	private Resources mResources = null;

	/**
	 * While true, the next finished page clears the WebView history, so the back key cannot step
	 * back before that page.
	 */
	private boolean mFirstLoadingWebView = false;

	private int saveFragmentTypeOrdinal1 = PlayListFragment.fragment_type.artist.ordinal();

	private Integer[] arrPlayListTapIndex = new  Integer[4];

	private Integer[] arrArtistListTapIndex = new  Integer[4];

	private Integer[] arrAlbumListTapIndex = new  Integer[4];

	private Integer[] arrTrackListTapIndex = new  Integer[4];

	private ReloadTask mReloadTask;

	/**
	 * Drops the item again only on the OEM build, so callers add an item first and then pass it
	 * here; the removal matches by equals on the object that was added.
	 */
	private void checkArrayItem(List<Object > list, Object sideMenuListItem) {
		if (UtilFunc.isOEMVersion()) {
			list.remove(sideMenuListItem);
		}
	}

	private void setupSideMenu() {

		// アクションバーのアイコンをドロワーボタンに
		getActionBar().setDisplayHomeAsUpEnabled(true);
		this.setHomeAsUpIndicator(R.drawable.ic_drawer);

		// サイドメニューの設定
		mSideMenu = new SimpleSideDrawer(this);
		mSideMenu.setLeftBehindContentView(R.layout.sidemenu_playlist);


		// The list order is the drawer order. Each section header must be added directly before
		// its items so that the OEM removals take out a header together with its items.
		List<Object > list = new ArrayList<Object >();

		// セクション(お知らせ)
		SideMenuListItemSection sideMenuListItemSectionNoti = new SideMenuListItemSection();
		sideMenuListItemSectionNoti.setTextData(mResources, R.string.sidemenu_section_title_notification);

		// お知らせ
		SideMenuListItemEx sideMenuListItemNoti = new SideMenuListItemEx();
		sideMenuListItemNoti.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_oshirase));
		sideMenuListItemNoti.setTextData(mResources, R.string.sidemenu_item_title_notification);
		sideMenuListItemNoti.setDespData(mResources, R.string.sidemenu_item_title_notification_desp);
		// The numbers passed to setItemID, 1 to 12, must stay in step with the cases of the click
		// switch below; changing one without the other opens the wrong screen.
		sideMenuListItemNoti.setItemID(1);

		// セクション(CD/mobileインポート)
		SideMenuListItemSection sideMenuListItemSectionCdMenu = new SideMenuListItemSection();
		sideMenuListItemSectionCdMenu.setTextData(mResources, R.string.sidemenu_section_title_cdmenu);

		// CDインポート
		SideMenuListItem sideMenuListItemIRipCD = new SideMenuListItem();
		sideMenuListItemIRipCD.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_torikomi));
		sideMenuListItemIRipCD.setTextData(mResources, R.string.sidemenu_item_title_rip_cd);
		sideMenuListItemIRipCD.setItemID(2);

		// CD書き込み
		SideMenuListItem sideMenuListItemCDCreate = new SideMenuListItem();
		sideMenuListItemCDCreate.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_kakidashi));
		sideMenuListItemCDCreate.setTextData(mResources, R.string.sidemenu_item_title_burn_cd);
		sideMenuListItemCDCreate.setItemID(3);
		
		// バックアップ
		SideMenuListItem sideMenuListItemBackup = new SideMenuListItem();
		sideMenuListItemBackup.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_backup));
		sideMenuListItemBackup.setTextData(mResources, R.string.sidemenu_item_title_backup);
		sideMenuListItemBackup.setItemID(4);

		// 復元
		SideMenuListItem sideMenuListItemRestore = new SideMenuListItem();
		sideMenuListItemRestore.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_fukugen));
		sideMenuListItemRestore.setTextData(mResources, R.string.sidemenu_item_title_restore);
		sideMenuListItemRestore.setItemID(5);

		// セクション(プレイリスト)
		SideMenuListItemSection sideMenuListItemSectionPlayList = new SideMenuListItemSection();
		sideMenuListItemSectionPlayList.setTextData(mResources, R.string.sidemenu_section_title_playlist);

		// プレイリスト更新
		SideMenuListItem sideMenuListItemReLoad = new SideMenuListItem();
		sideMenuListItemReLoad.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_koushin));
		sideMenuListItemReLoad.setTextData(mResources, R.string.sidemenu_item_title_update);
		sideMenuListItemReLoad.setItemID(6);

		// セクション(オプション)
		SideMenuListItemSection sideMenuListItemSectionOptions = new SideMenuListItemSection();
		sideMenuListItemSectionOptions.setTextData(mResources, R.string.sidemenu_section_title_options);

		// mimasshi
		SideMenuListItemEx sideMenuListItemEx = new SideMenuListItemEx();

		Drawable dr = ResourcesCompat.getDrawable(getResources(), R.drawable.mimasshi_off, null);
		ImageView obj = new ImageView(getBaseContext());
		obj.setImageDrawable(dr);

		// The cast needs mimasshi_off to be a bitmap drawable; any other drawable type throws
		// ClassCastException here. The same holds for the support drawable below.
		sideMenuListItemEx.setImagaData(((BitmapDrawable) obj.getDrawable()).getBitmap());
		sideMenuListItemEx.setTextData(mResources, R.string.sidemenu_item_title_nearby);
		sideMenuListItemEx.setDespData(mResources, R.string.sidemenu_item_title_nearby_desp);

		sideMenuListItemEx.setItemID(7);

		// セクション(設定)
		SideMenuListItemSection sideMenuListItemSectionSetting = new SideMenuListItemSection();
		sideMenuListItemSectionSetting.setTextData(mResources, R.string.sidemenu_section_title_settings);

		// 設定
		SideMenuListItem sideMenuListItemSetting = new SideMenuListItem();
		sideMenuListItemSetting.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_settei));
		sideMenuListItemSetting.setTextData(mResources, R.string.sidemenu_item_title_settings);
		sideMenuListItemSetting.setItemID(8);

		// セクション(モバイル)
		SideMenuListItemSection sideMenuListItemSectionCompatible = new SideMenuListItemSection();
		sideMenuListItemSectionCompatible.setTextData(mResources, R.string.sidemenu_section_title_mobile);

		// 互換デバイス
		SideMenuListItem sideMenuListItemCompatible = new SideMenuListItem();

		Drawable dr2 = ResourcesCompat.getDrawable(getResources(), R.drawable.support, null);
		ImageView obj2 = new ImageView(getBaseContext());
		obj2.setImageDrawable(dr2);

		sideMenuListItemCompatible.setImagaData(((BitmapDrawable) obj2.getDrawable()).getBitmap());
		sideMenuListItemCompatible.setTextData(mResources, R.string.sidemenu_item_title_compatible_devices);
		sideMenuListItemCompatible.setItemID(9);

		// セクション(アプリ情報)
		SideMenuListItemSection sideMenuListItemSectionAppInformation = new SideMenuListItemSection();

		sideMenuListItemSectionAppInformation.setTextData(mResources, R.string.sidemenu_section_title_app_information);

		// お問い合わせ
		SideMenuListItem sideMenuListItemContactUs = new SideMenuListItem();
		sideMenuListItemContactUs.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_contact_us));
		sideMenuListItemContactUs.setTextData(mResources, R.string.sidemenu_item_title_contact_us);
		sideMenuListItemContactUs.setItemID(10);

		// ヘルプ
		SideMenuListItem sideMenuListItemHelp = new SideMenuListItem();
		sideMenuListItemHelp.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_help));
		sideMenuListItemHelp.setTextData(mResources, R.string.sidemenu_item_title_help);
		sideMenuListItemHelp.setItemID(11);

		// アプリのバージョン情報
		SideMenuListItem sideMenuListItemVersion = new SideMenuListItem();
		sideMenuListItemVersion.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_version));
		sideMenuListItemVersion.setTextData(mResources, R.string.sidemenu_item_title_version);
		sideMenuListItemVersion.setItemID(12);

		// 末尾
		SideMenuListItemSection sideMenuListItemSectionUWAAN = new SideMenuListItemSection();

		list.add(sideMenuListItemSectionNoti);
		list.add(sideMenuListItemNoti       );
		this.checkArrayItem(list, sideMenuListItemSectionNoti);
		this.checkArrayItem(list, sideMenuListItemNoti);

		list.add(sideMenuListItemSectionCdMenu);
		list.add(sideMenuListItemIRipCD       );
		list.add(sideMenuListItemCDCreate     );
		list.add(sideMenuListItemBackup       );
		list.add(sideMenuListItemRestore      );

		list.add(sideMenuListItemSectionPlayList);
		list.add(sideMenuListItemReLoad         );

		list.add(sideMenuListItemSectionOptions  );
		list.add(sideMenuListItemEx              );
		this.checkArrayItem(list, sideMenuListItemSectionOptions);
		this.checkArrayItem(list, sideMenuListItemEx);

		list.add(sideMenuListItemSectionSetting);
		list.add(sideMenuListItemSetting       );

		list.add(sideMenuListItemSectionCompatible);
		list.add(sideMenuListItemCompatible       );
		this.checkArrayItem(list, sideMenuListItemSectionCompatible);
		this.checkArrayItem(list, sideMenuListItemCompatible);

		list.add(sideMenuListItemSectionAppInformation);
		list.add(sideMenuListItemContactUs            );
		// The contact item is removed on the OEM build, but its section header stays, because help
		// and version follow it under the same header.
		this.checkArrayItem(list, sideMenuListItemContactUs);
		list.add(sideMenuListItemHelp                 );
		list.add(sideMenuListItemVersion              );

		list.add(sideMenuListItemSectionUWAAN);

		// Adapterを生成
		SideMenuAdapter adapter = new SideMenuAdapter(this, 0, list);

		// サイドメニューにAdapterを設定
		ListView leftListView = (ListView) mSideMenu.findViewById(R.id.leftList);
		leftListView.setAdapter(adapter);
		// Each case forwards to onOptionsItemSelected with the matching menu item, so drawer taps
		// and menu taps share one code path. This needs mMenu to be set before the drawer is used.
		leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// リストがクリックされた際の動作を記述
				switch ((int)id) {
					case 1:
						// お知らせ
						onOptionsItemSelected(mMenu.findItem(R.id.action_info));
						mSideMenu.closeLeftSide();
						break;
					case 2:
						// CDインポート
						onOptionsItemSelected(mMenu.findItem(R.id.action_cdripper));
						mSideMenu.closeLeftSide();
						break;
					case 3:
						// CD書き込み
						onOptionsItemSelected(mMenu.findItem(R.id.action_cdcreater));
						mSideMenu.closeLeftSide();
						break;
					case 4:
						// バックアップ
						onOptionsItemSelected(mMenu.findItem(R.id.action_backup));
						mSideMenu.closeLeftSide();
						break;
					case 5:
						// 復元
						onOptionsItemSelected(mMenu.findItem(R.id.action_restore));
						mSideMenu.closeLeftSide();
						break;
					case 6:
						// プレイリスト更新(再読み込み)
						onOptionsItemSelected(mMenu.findItem(R.id.action_reload));
						mSideMenu.closeLeftSide();
						break;
					case 7:
						// オプション(mimasshi)
						onOptionsItemSelected(mMenu.findItem(R.id.view_lyrics));
						mSideMenu.closeLeftSide();
						break;
					case 8:
						// 設定
						onOptionsItemSelected(mMenu.findItem(R.id.action_setting));
						mSideMenu.closeLeftSide();
						break;
					case 9:
						// 互換デバイス
						onOptionsItemSelected(mMenu.findItem(R.id.action_compatible_devices));
						mSideMenu.closeLeftSide();
						break;
					case 10:
						// お問い合わせ
						onOptionsItemSelected(mMenu.findItem(R.id.action_contact_us));
						mSideMenu.closeLeftSide();
						break;
					case 11:
						// ヘルプ
						onOptionsItemSelected(mMenu.findItem(R.id.action_help));
						mSideMenu.closeLeftSide();
						break;
					case 12:
						// アプリのバージョン情報
						onOptionsItemSelected(mMenu.findItem(R.id.action_version));
						mSideMenu.closeLeftSide();
						break;
					// Section headers and any unknown id do nothing and leave the drawer open.
					default:
						break;
				}
			}
		});

	}

	private void setupWebView() {

		final WebView webview_ranking = (WebView) findViewById(R.id.webView_ranking);
		String ua = webview_ranking.getSettings().getUserAgentString();
		// The tag is appended with no separator, so it is joined straight onto the last token of
		// the default user agent.
		webview_ranking.getSettings().setUserAgentString(ua + "cdreco");
		webview_ranking.getSettings().setDomStorageEnabled(true);
		webview_ranking.getSettings().setJavaScriptEnabled(true);
		webview_ranking.getSettings().setLoadWithOverviewMode(true);
		webview_ranking.getSettings().setUseWideViewPort(true);
		webview_ranking.setWebViewClient(new WebViewClient() {
			private ProgressDialog webViewProgressDialog = null;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading these URLs and hands them to an
				// external app. Every other URL, and a null URL, stays inside the WebView.
				if (url != null && url.startsWith( "https://www.google.co.jp" )) {
					// 外部ブラウザで開く
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW,
									Uri.parse(url)));
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {

				super.onPageStarted(view, url, favicon);

				// Skipped for about:blank, which the error handler loads to clear the page;
				// otherwise an error would bring up a loading dialog of its own.
				if (!url.equals("about:blank")) {
					webViewProgressDialog = new ProgressDialog(mActivity);
					webViewProgressDialog.setMessage(mResources.getString(R.string.webView_ranking_progress_now_loading));
					webViewProgressDialog.setCancelable(false);

					if (!mActivity.isFinishing()) {
						webViewProgressDialog.show();
					}
				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);

				// The reference is cleared even when the activity is finishing, so a later
				// callback does not try to dismiss the same dialog again.
				if (webViewProgressDialog != null
						&& webViewProgressDialog.isShowing()) {
					if (!mActivity.isFinishing()) {
						webViewProgressDialog.dismiss();
					}
					webViewProgressDialog = null;
				}

				if (mFirstLoadingWebView) {
					webview_ranking.clearHistory();
					mFirstLoadingWebView = false;
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				if (webViewProgressDialog != null
						&& webViewProgressDialog.isShowing()) {
					if (!mActivity.isFinishing()) {
						webViewProgressDialog.dismiss();
					}
					webViewProgressDialog = null;
				}

				int msgID = R.string.webView_ranking_error_dialog_message_unknown;

				// Only a bad URL, a failed connection or a failed host lookup get the
				// not-connected message; a redirect loop and every other code keep the unknown
				// message.
				switch (errorCode) {
				case WebViewClient.ERROR_BAD_URL:
				case WebViewClient.ERROR_CONNECT:
				case WebViewClient.ERROR_HOST_LOOKUP:
					msgID = R.string.webView_ranking_error_dialog_message_not_connected;
					break;

				case WebViewClient.ERROR_REDIRECT_LOOP:
				default:
					break;
				}

				// Replaces the error page with a blank one before the dialog is shown.
				view.loadUrl("about:blank");

				NotifyDialogFragment dlf = NotifyDialogFragment
						.newInstance(
								R.string.webView_ranking_error_dialog_title,
								msgID,
								R.string.webView_ranking_error_dialog_button_yes,
								0);

				dlf.setCancelable(false);

				dlf.setDialogListener(new NotifyDialogFragmentListener() {
					@Override
					public void doPositiveClick() {
						// Confirming the error switches to the artist tab by simulating a tap on
						// its button, moving away from the failed ranking page.
						ImageButton btn = (ImageButton)findViewById(R.id.artist_button);
						btn.performClick();
					}

					@Override
					public void doNegativeClick() {
					}
				});

				// A dialog is not shown on an activity that is finishing.
				if (!mActivity.isFinishing()) {
					dlf.show(getFragmentManager(), "errorDialog");
				}

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is handled in this order: an open drawer is closed first, then the ranking WebView
	    // steps back through its own history, and only after that does the default back handling
	    // run.
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	        WebView webview_ranking = (WebView) findViewById(R.id.webView_ranking);
	        if(!mSideMenu.isClosed()) {
	            mSideMenu.closeLeftSide();
	            return true;
	        } else {
                PlayListFragment listFragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
                if (listFragment != null) {
                    if (listFragment.mType == PlayListFragment.fragment_type.ranking) {
                        if (webview_ranking.canGoBack()) {
                            webview_ranking.goBack();
                            return true;
                        }
                    }
                }
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}

	private void setHomeAsUpIndicator(int resId) {

		final View home = findViewById(android.R.id.home);

		if (home == null) {
			return;
		}

		final ViewGroup parent = (ViewGroup) home.getParent();

		final int childCount = parent.getChildCount();

		// Only a parent holding exactly the home view and one sibling is handled; with any other
		// layout the indicator is left unchanged.
		if (childCount != 2) {
			return;
		}

		final View first = parent.getChildAt(0);
		final View second = parent.getChildAt(1);

		// home の隣にある View がアップインジケーター
		final View up = first.getId() != android.R.id.home ? first : second;

		if (up instanceof ImageView) {
			((ImageView) up).setImageResource(resId);
		}
	}

	/*
	 * 戻り先画面(タブ)の記憶を初期化
	 */
	private void initRestoreInfo() {

		// Each tab array has four slots; slot 0 gets the ordinal of the tab's starting fragment
		// type and slots 1 to 3 are cleared to null. The playlist tab starts at searchCard rather
		// than a list type.
		this.saveFragmentTypeOrdinal1 = PlayListFragment.fragment_type.artist.ordinal();

		this.arrPlayListTapIndex[0] = PlayListFragment.fragment_type.searchCard.ordinal();
		this.arrPlayListTapIndex[1] = null;
		this.arrPlayListTapIndex[2] = null;
		this.arrPlayListTapIndex[3] = null;

		this.arrArtistListTapIndex[0] = PlayListFragment.fragment_type.artist.ordinal();
		this.arrArtistListTapIndex[1] = null;
		this.arrArtistListTapIndex[2] = null;
		this.arrArtistListTapIndex[3] = null;

		this.arrAlbumListTapIndex[0] = PlayListFragment.fragment_type.album.ordinal();
		this.arrAlbumListTapIndex[1] = null;
		this.arrAlbumListTapIndex[2] = null;
		this.arrAlbumListTapIndex[3] = null;

		this.arrTrackListTapIndex[0] = PlayListFragment.fragment_type.track.ordinal();
		this.arrTrackListTapIndex[1] = null;
		this.arrTrackListTapIndex[2] = null;
		this.arrTrackListTapIndex[3] = null;

	}

	/**
	 * Only a task whose status is RUNNING counts as running; a task that is still PENDING or
	 * already FINISHED gives false, as does no task at all.
	 */
	public boolean checkReloadTaskIsRunning() {

		if (this.mReloadTask == null) {
			return false;   		// reloadTaskでReloadが動いていない
		}

		if (this.mReloadTask.getStatus() == AsyncTask.Status.RUNNING) {
			return true;
		}

		return false;
	}

}
