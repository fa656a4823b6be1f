package com.evrenia.playlist;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.permission.BaseFragmentActivity;
import com.evrenia.player.AudioPlayerActivity;
import com.evrenia.playlist.PlayListFragment.fragment_type;
import com.evrenia.util.AnalyticsEventInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import jp.wellavio.cdreco.R;

public class PlayListActivity extends BaseFragmentActivity implements View.OnClickListener, PlayListFragment.PlayListFragmentListener,
															MenuItem.OnMenuItemClickListener, BaseFragmentActivity.PermissionResultListener
{
	private static final String TAG = PlayListActivity.class.getSimpleName();

	private PlayListActivity mActivity = null;

	private ArrayList<TrackData> mPlayList = null;

	private int mSaveScrollPos = -1;
	private int mSaveParentScrollPos = -1;

	private static Handler mHandler;

	/**
	 * Saved as an ordinal of fragment_type and compared the same way in restoreAudioPlayer.
	 */
	private int saveFragmentTypeOrdinal1 = fragment_type.artist.ordinal();

	public TrackData compilationTrackData = null;

	/**
	 * Four slots per tab. Slots 1 to 3 are cleared on a tab reset, slot 0 never is.
	 */
	private Integer[] arrPlayListTapIndex = new Integer[4];
	private Integer[] arrArtistListTapIndex = new Integer[4];
	private Integer[] arrAlbumListTapIndex = new Integer[4];
	private Integer[] arrTrackListTapIndex = new Integer[4];

	private boolean isReturnScreen=false;

	private int restorePlayingPostion = 0;
	private String restorePlayingSeachCardName = null;
	private String restorePlayingTrackData = null ;

	private MyPreferences mMyPref = null;

	MyApplication mApplication;

	public void onClick(View view)
	{
		// The artist tabs are disabled on every click, whatever the button.
		LinearLayout tabLayout = (LinearLayout)findViewById(R.id.layout_artist_tabs);
		if(tabLayout != null) {
			View t = tabLayout.findViewById(R.id.artist_profile);
			if(t != null) {
				t.setEnabled(false);
			}
			t = tabLayout.findViewById(R.id.artist_news);
			if(t != null) {
				t.setEnabled(false);
			}
			t = tabLayout.findViewById(R.id.artist_discography);
			if(t != null) {
				t.setEnabled(false);
			}
		}
		// Looked up before the switch, so it shows the screen shown before this click.
		PlayListFragment fragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
		// Stays true unless the case below clears it, and is passed to the player as
		// RESTOREPLAYER.
		isReturnScreen=true;
		switch (view.getId())
		{
			case R.id.playlist_playing:

				// プレイリスト画面からの呼び出し
				mMyPref.setRestorePlayFlg(true);
				// With the flag set above, restoreAudioPlayer rewrites the saved list and
				// relaunches the player.
				Intent intent = new Intent(mActivity, AudioPlayerActivity.class);
				intent.putExtra("launchActivity", "launchFromActivity");
				intent.putExtra("ROOM_NUMBER", mMyPref.getRoomNumber());
				startActivity(intent);
				break;

			case R.id.artist_button:
				setCompilation(false);

				// 再生画面関連キー削除
				deleteRestorePrefKeys();

				// A new tab starts at the top of both the child and parent lists.
				mSaveScrollPos = 0;
				mSaveParentScrollPos = 0;
				saveFragmentTypeOrdinal1 = fragment_type.artist.ordinal();

				// Only a repeat tap within the artist family clears the restore flag and the
				// deeper tap indices. Index 0 is always kept.
				if(fragment != null && (fragment.mType == fragment_type.artist || fragment.mType == fragment_type.artistTrack ||
						fragment.mType == fragment_type.artistCompilationAlbum || fragment.mType == fragment_type.artistCompilationTrack)) {
					isReturnScreen=false;
					arrArtistListTapIndex[1]=null;
					arrArtistListTapIndex[2]=null;
					arrArtistListTapIndex[3]=null;
				}
				setFragment(false, false, fragment_type.artist, null);
				break;

			case R.id.song_button:
				setCompilation(false);

				// 再生画面関連キー削除
				deleteRestorePrefKeys();

				mSaveScrollPos = 0;
				mSaveParentScrollPos = 0;
				isReturnScreen=false;
				saveFragmentTypeOrdinal1 = fragment_type.track.ordinal();

				arrTrackListTapIndex[1]=null;
				arrTrackListTapIndex[2]=null;
				arrTrackListTapIndex[3]=null;

				setFragment(false, false, fragment_type.track, null);
				break;

			case R.id.ranking_button:
				setCompilation(false);

				// 再生画面関連キー削除
				deleteRestorePrefKeys();

				// Ranking keeps the saved scroll positions.
				isReturnScreen=false;
				saveFragmentTypeOrdinal1 = fragment_type.ranking.ordinal();
				setFragment(false, false, fragment_type.ranking, null);
				break;

			case R.id.album_button:
				setCompilation(false);

				// 再生画面関連キー削除
				deleteRestorePrefKeys();

				mSaveScrollPos = 0;
				mSaveParentScrollPos = 0;
				saveFragmentTypeOrdinal1 = fragment_type.album.ordinal();

				if(fragment != null && (fragment.mType == fragment_type.album || fragment.mType == fragment_type.albumTrack)) {
					isReturnScreen=false;
					arrAlbumListTapIndex[1]=null;
					arrAlbumListTapIndex[2]=null;
					arrAlbumListTapIndex[3]=null;
				}
				setFragment(false, false, fragment_type.album, null);
				break;

			case R.id.searchCard_button:
				setCompilation(false);

				// 再生画面関連キー削除
				deleteRestorePrefKeys();

				mSaveScrollPos = 0;
				mSaveParentScrollPos = 0;
				saveFragmentTypeOrdinal1 = fragment_type.searchCard.ordinal();
				if(fragment != null && (fragment.mType == fragment_type.searchCard || fragment.mType == fragment_type.searchCardTrack)) {
					isReturnScreen=false;
					arrPlayListTapIndex[1]=null;
					arrPlayListTapIndex[2]=null;
					arrPlayListTapIndex[3]=null;
				}
				setFragment(false, false, fragment_type.searchCard, null);
				break;
		}
	}

	public void onItemClick(int param, fragment_type mode, TrackData trackData, int playingTime, int duration, long startTime)
	{
		switch (mode) {

			case searchCard:
				setFragment(false, true, fragment_type.searchCardTrack, trackData);
				break;

			case artist:
				PlayListFragment alf = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
				// Saves the parent list position before the track list replaces it.
				mSaveParentScrollPos = alf.getListView().getFirstVisiblePosition();
				setFragment(false, true, fragment_type.artistTrack, trackData);
				break;

			case artistCompilationAlbum:
				compilationTrackData = trackData;
				setFragment(false, true, fragment_type.artistCompilationTrack, trackData);
				break;

			case album:
				alf = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
				mSaveParentScrollPos = alf.getListView().getFirstVisiblePosition();
				setFragment(false, true, fragment_type.albumTrack, trackData);
				break;

			case ranking:
				break;

			default:
				PlayListFragment plf = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
				mSaveScrollPos = plf.getListView().getFirstVisiblePosition();

				// The file has a fixed name, so each call overwrites the previous playlist.
				File playlistFile = new File(getCacheDir(), "playlist.tmp");
				FileWriter fw = null;
				BufferedWriter bw = null;
				try {
					fw = new FileWriter(playlistFile);
					bw = new BufferedWriter(fw);
				} catch (IOException e) {
				}

				StringBuilder sb = new StringBuilder();

				try {
					for (TrackData data : mPlayList) {
						StringBuilder sbTrack = new StringBuilder();
						String albumArtist = "";
						if(data.AlbumArtist != null) { albumArtist = data.AlbumArtist; }
						// Each track is eight lines: album artist with its marker, path, album,
						// artist, title, artwork, DBAlbumId, AlbumId. The reader relies on this
						// order.
						sbTrack.append("##ALBUM_ARTIST##" + albumArtist);
						sbTrack.append(System.getProperty("line.separator"));
						// Path source is chosen in the order index 0, then 2, then 1. If none is
						// set, the path line stays empty but the track still takes eight lines.
						if(data.sources.get(0)) {
							sbTrack.append(data.localDirPath + "/" + data.localFilePath);
						} else if (data.sources.get(2)) {
							sbTrack.append(data.mediaDirPath + "/" + data.mediaFilePath);
						} else if (data.sources.get(1)) {
							sbTrack.append("http://127.0.0.1" + data.nasDirPath + "/" + data.nasFilePath);
						}
						// `"" +` turns a null Album, Artist or AlbumId into the text "null", while
						// a null Title, Artwork or DBAlbumId is written as an empty line.
						sbTrack.append("" + System.getProperty("line.separator")).append("" + data.Album).append(System.getProperty("line.separator"))
								.append("" + data.Artist).append(System.getProperty("line.separator"))
								.append("" + (data.Title != null ? data.Title : "")).append(System.getProperty("line.separator"))
								.append("" + (data.Artwork != null ? data.Artwork : "")).append(System.getProperty("line.separator"))
								.append("" + (data.DBAlbumId != null ? data.DBAlbumId : "")).append(System.getProperty("line.separator"));
						sb.append(sbTrack.append("" + data.AlbumId).append("").toString()).append(System.getProperty("line.separator"));
					}
					bw.write(sb.toString());
				} catch (IOException e) {
				}

				try {
					bw.flush();
					bw.close();
					fw.close();
				} catch (IOException e) {
				}

				// 検索カード名
				String searchCard = null;
				try {
					// Only a search card track list carries a card name. Any failure leaves it
					// null, so PLAYLISTTITLE is not sent.
					if(mode == fragment_type.searchCardTrack) {
						PlayListFragment fragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
						searchCard = fragment.mSearchCardData.SearchCard;
					}
				} catch (Exception e) {}

				// リストア用パラメータ設定
				restorePlayingPostion = param;
				restorePlayingSeachCardName = searchCard;
				restorePlayingTrackData = sb.toString();

				// The same text goes to preferences so restoreAudioPlayer can rebuild the file
				// without mPlayList.
				mMyPref.setRestorePlayPosition(param);
				mMyPref.setRestoreSearchCardName(searchCard);
				mMyPref.setRestorePlayList(sb.toString());
				// Cleared here and set true only by the playing button, so restoreAudioPlayer acts
				// only after that button.
				mMyPref.setRestorePlayFlg(false);

				Log.i(TAG, "Call/AudioPlayerActivity pos=" + param);
				Intent intentA = new Intent(mActivity, AudioPlayerActivity.class);
				intentA.putExtra("PLAYLISTFILE", playlistFile.getAbsolutePath());
				intentA.putExtra("POSITION", param);
				intentA.putExtra("launchActivity", "launchFromActivity");

				// プレイリスト画面からの呼び出し

				intentA.putExtra("RESTOREPLAYER", isReturnScreen);
				intentA.putExtra("RESTOREPLAY",mMyPref.getRestorePlayerFlg());
				intentA.putExtra("PLAYING_TIME", playingTime);
				intentA.putExtra("DURATION", duration);
				intentA.putExtra("START_TIME", startTime);
				intentA.putExtra("ROOM_NUMBER", mMyPref.getRoomNumber());

				if (searchCard != null) {
					intentA.putExtra("PLAYLISTTITLE", searchCard);
				}

				// 画面のタイプがトラック一覧、アルバムトラック一覧、検索カードトラック一覧、アーティストトラック一覧の場合のみ
				// AnalyticsEventInfoのuserInterfaceに設定
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// `mode` is read 500 ms later, after the player has started. Other modes
						// leave the user interface unchanged.
						switch (mode) {
							case track:
								mApplication.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.track);
								break;
							case albumTrack:
								mApplication.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.albumTrack);
								break;
							case artistTrack:
								mApplication.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.artistTrack);
								break;
							case artistCompilationTrack:
								mApplication.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.artistTrack);
								break;
							case searchCardTrack:
								mApplication.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.searchCardTrack);
								break;
							default:
								break;
						}
					}
				}, 500L);

				startActivity(intentA);
				break;
		}
	}

	/**
	 * 再生画面から再生リストに戻った際の再生をプレイ
	 */
	private void restoreAudioPlayer() {
		try {
			// 再生画面フラグ
			if (mMyPref.getRestorePlayFlg()) {
				// Rewrites the cache file from the text saved in onItemClick, then starts the
				// player at the saved position.
				File playlistFile = new File(getCacheDir(), "playlist.tmp");
				FileWriter fw = null;
				BufferedWriter bw = null;
				try {
					fw = new FileWriter(playlistFile);
					bw = new BufferedWriter(fw);
					bw.write(mMyPref.getRestorePlayList());
				} catch (IOException e) {
				}
				try {
					bw.flush();
					bw.close();
					fw.close();
				} catch (IOException e) {
				}

				// 検索カード名
				String searchCard = mMyPref.getRestoreSearchCardName();

				Intent intentA = new Intent(mActivity, AudioPlayerActivity.class);
				intentA.putExtra("PLAYLISTFILE", playlistFile.getAbsolutePath());
				intentA.putExtra("POSITION", mMyPref.getRestorePlayPosition());
				intentA.putExtra("launchActivity", "launchFromActivity");

				// プレイリスト画面から再生画面を呼び出し元情報
				intentA.putExtra("RESTOREPLAYER", isReturnScreen);
				intentA.putExtra("RESTOREPLAY",mMyPref.getRestorePlayerFlg());
				intentA.putExtra("ROOM_NUMBER", mMyPref.getRoomNumber());

				if (searchCard != null) {
					intentA.putExtra("PLAYLISTTITLE", searchCard);
				}

				// 画面のタイプがトラック一覧、アルバムトラック一覧、検索カードトラック一覧、アーティストトラック一覧の場合のみ
				// AnalyticsEventInfoのuserInterfaceに設定
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Compares ordinals, so the fragment_type order must match the ordinal
						// saved earlier.
						if(saveFragmentTypeOrdinal1 == fragment_type.track.ordinal()) {
							mApplication.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.track);
						} else if(saveFragmentTypeOrdinal1 == fragment_type.albumTrack.ordinal()) {
							mApplication.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.albumTrack);
						} else if(saveFragmentTypeOrdinal1 == fragment_type.artistTrack.ordinal()) {
							mApplication.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.artistTrack);
						} else if(saveFragmentTypeOrdinal1 == fragment_type.searchCardTrack.ordinal()) {
							mApplication.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.searchCardTrack);
						} else if(saveFragmentTypeOrdinal1 == fragment_type.artistCompilationTrack.ordinal()) {
							mApplication.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.artistCompilationTrack);
						}
					}
				}, 500L);
				startActivity(intentA);
			}
		} catch (Exception e) {
			Log.d("DEBUG","Exception:" + e);
		}
	}
	/**
	 * 都道府県名を英字に変換する
	 * @param prefecture 都道府県名
	 * @return 英字名
	 */
	private String convertPrefectureToASCII(String prefecture)
	{
		int i, count;
		String[] array;

		Resources res = getResources();
		array = res.getStringArray(R.array.userq4_addr_list);

		// A null name returns null, but only after the array is loaded.
		if(prefecture == null) {
			return null;
		}

		// 各項目は「名前, 英字名, ..., "***"」の並び
		for(i=0, count=array.length; i<count; ) {
			if ( prefecture.equals(array[i])) {
				// A match on the last element has no English name after it and returns null.
				if (i + 1 < count) {
					return array[i + 1];
				}
				break;
			}
			// 次の区切り("***")の後ろへ進む
			i++;
			while (i < count && !array[i].equalsIgnoreCase("***")) {
				i++;
			}
			// Steps over the "***" itself. If none was left, i passes count and the loop ends.
			i++;
		}
		return null;
	}
}
