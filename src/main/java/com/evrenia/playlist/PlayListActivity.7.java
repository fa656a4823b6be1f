package com.evrenia.playlist;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.DetectionDataMove;
import com.evrenia.permission.BaseFragmentActivity;
import com.evrenia.player.IAudioPlayService;
import com.evrenia.searchcard.SearchCardEditActivity;
import com.evrenia.tageditor.TagEditorActivity;
import com.evrenia.util.SDUtil;
import com.evrenia.utility.DialogUtil;
import java.util.ArrayList;

import jp.wellavio.cdreco.R;

/**
 * Hosts the list fragment tagged "song_list", replays the list positions saved from the last
 * session level by level, and routes edit, delete, upload, download and search-card actions from
 * the per-item popup menu.
 */
public class PlayListActivity extends BaseFragmentActivity implements View.OnClickListener,
        PlayListFragment.PlayListFragmentListener, MenuItem.OnMenuItemClickListener,
        BaseFragmentActivity.PermissionResultListener {

    private static final String TAG = PlayListActivity.class.getSimpleName();
    private PlayListActivity mActivity = null;
    private Resources mResources = null;
    private boolean mUpdating = false;
    private DetectionDataMove mDetectionDataMove;
    private ArrayList<TrackData> mPlayList = null;
    private boolean mIsDeleteTrack = false;
    private boolean mIsModifyAlbum = false;

    private IAudioPlayService mService = null;
    private int mSaveScrollPos = -1;
    private int mSaveParentScrollPos = -1;
    private PopupMenu mPopup = null;
    boolean isFirstBoot = true;

    private int saveFragmentTypeOrdinal1 = PlayListFragment.fragment_type.artist.ordinal();
    /**
     * Each tap array holds {fragment_type ordinal, tapped position at level 1, level 2, level 3},
     * as filled by restoreScreenInfo; a null entry means nothing was tapped at that level.
     */
    private Integer[] arrPlayListTapIndex = new Integer[4];
    private Integer[] arrArtistListTapIndex = new Integer[4];
    private Integer[] arrAlbumListTapIndex = new Integer[4];
    private Integer[] arrTrackListTapIndex = new Integer[4];

    private boolean isReturnScreen = false;
    private MyPreferences mMyPref = null;

    /**
     * Runs each time the fragment finishes loading a list, and drives the step-by-step screen
     * restore: selecting a saved item loads the next level, which calls back here again.
     */
    @Override
    public void onUpdateCompleteFragment(PlayListFragment.fragment_type mode, PlayListAdapter adapter) {
        if (adapter == null)
            return;
        PlayListFragment fragment = (PlayListFragment) getFragmentManager().findFragmentByTag(
                "song_list");
        // A finished load for a type the fragment no longer shows is dropped, so a late result
        // cannot overwrite the current list or advance the restore.
        if (fragment.mType != mode) {
            Log.i(TAG, "======== fragment.mType=" + fragment.mType + ", " + mode);
            return;
        }
        mPlayList = adapter.getMusicList();

        if (((PlayListFragment) fragment).mType.name().equals("searchCardTrack")) {
            if (mUpdating) {
                String searchCard = ((PlayListFragment) fragment).mSearchCardData.SearchCard;

                recordAnalyticsForPlayList(mPlayList, searchCard);
            }
        }

        // Cleared after the analytics call, so a search-card track list is recorded only for the
        // first completion after an update starts.
        mUpdating = false;

        // The tab buttons are enabled again only here, once a load has completed.
        ImageButton artist_button = (ImageButton) findViewById(R.id.artist_button);
        artist_button.setEnabled(true);
        ImageButton album_button = (ImageButton) findViewById(R.id.album_button);
        album_button.setEnabled(true);
        ImageButton song_button = (ImageButton) findViewById(R.id.song_button);
        song_button.setEnabled(true);
        ImageButton searchcard = (ImageButton) findViewById(R.id.searchCard_button);
        searchcard.setEnabled(true);
        ImageButton ranking = (ImageButton) findViewById(R.id.ranking_button);
        ranking.setEnabled(true);

        LinearLayout artistTabs = (LinearLayout) findViewById(R.id.layout_artist_tabs);
        if (artistTabs != null) {
            View artistProfile = artistTabs.findViewById(R.id.artist_profile);
            if (artistProfile != null) {
                artistProfile.setEnabled(true);
            }
            View artistNews = artistTabs.findViewById(R.id.artist_news);
            if (artistNews != null) {
                artistNews.setEnabled(true);
            }
            View artistDiscography = artistTabs.findViewById(R.id.artist_discography);
            if (artistDiscography != null) {
                artistDiscography.setEnabled(true);
            }
        }


        try {

            // On the first completion the saved fragment type is opened instead. The method
            // returns early, so the restore steps below run on the next completion, for that type.
            if (isFirstBoot) {
                // アプリ起動時
                PlayListFragment.fragment_type moveFragmentType = PlayListFragment.fragment_type.none
                        .getFragmentType(saveFragmentTypeOrdinal1);

                // Round-trips the saved ordinal through getFragmentType, so later code keeps the
                // value that lookup returned.
                saveFragmentTypeOrdinal1 = moveFragmentType.ordinal();
                isFirstBoot = false;
                isReturnScreen = true;

                if (mode != moveFragmentType) {
                    Log.i(TAG, "======== moveFragmentType=" + moveFragmentType + ", " + mode);
                    setFragment(false, false, moveFragmentType, null);
                    return;
                }
            }

            // データ更新中でなければ前回表示していた画面の状態を復元する
            if (!isFirstBoot && !(mDetectionDataMove.isUpdate()) && isReturnScreen) {

                // List levels (searchCard, artist, album, artistCompilationAlbum) select the saved
                // item and leave isReturnScreen set, so the chain goes on to the next level. Track
                // levels end the chain, and a level with no saved index restores the player and
                // ends it.
                switch (mode) {
                    case searchCardTrack:

                        if (arrPlayListTapIndex[2] != null) {

                          // A track is reselected only when restore-play is on and a play position
                          // was saved (not -1). Otherwise the flag and the saved index are
                          // cleared, so the same track is not offered again.
                          if(mMyPref.getRestorePlayFlg() && (mMyPref.getRestorePlayPosition() != -1)){
                            fragment.selectItem(arrPlayListTapIndex[2]);
                            mMyPref.setIsResore(true);
                          }else{
                            mMyPref.setRestorePlayFlg(false);
                            arrPlayListTapIndex[2] = null;
                          }

                            isReturnScreen = false;
                        } else {
                            restoreAudioPlayer();
                            isReturnScreen = false;
                        }
                        break;

                    case artistTrack:

                        if (arrArtistListTapIndex[2] != null) {

                          if(mMyPref.getRestorePlayFlg() && (mMyPref.getRestorePlayPosition() != -1)){
                            fragment.selectItem(arrArtistListTapIndex[2]);
                            mMyPref.setIsResore(true);
                          }else{
                            mMyPref.setRestorePlayFlg(false);
                            arrArtistListTapIndex[2] = null;
                          }
                            isReturnScreen = false;
                        } else {
                            restoreAudioPlayer();
                            isReturnScreen = false;
                        }
                        break;

                    case albumTrack:

                        if (arrAlbumListTapIndex[2] != null) {

                          if(mMyPref.getRestorePlayFlg() && (mMyPref.getRestorePlayPosition() != -1)){
                            fragment.selectItem(arrAlbumListTapIndex[2]);
                            mMyPref.setIsResore(true);
                          }else{
                            mMyPref.setRestorePlayFlg(false);
                            arrAlbumListTapIndex[2] = null;
                          }
                            isReturnScreen = false;
                        } else {
                            restoreAudioPlayer();
                            isReturnScreen = false;
                        }
                        break;

                    // The plain track list has only one level, so its track position sits at index
                    // 1 rather than 2.
                    case track:

                        if (arrTrackListTapIndex[1] != null) {

                          if(mMyPref.getRestorePlayFlg() && (mMyPref.getRestorePlayPosition() != -1)){
                            fragment.selectItem(arrTrackListTapIndex[1]);
                            mMyPref.setIsResore(true);
                          }else{
                            mMyPref.setRestorePlayFlg(false);
                            arrTrackListTapIndex[1] = null;
                          }

                            isReturnScreen = false;
                        } else {
                            restoreAudioPlayer();
                            isReturnScreen = false;
                        }
                        break;

                    case searchCard:

                        if (arrPlayListTapIndex[1] != null) {
                            fragment.selectSearchCard(arrPlayListTapIndex[1]);
                        } else {

                            restoreAudioPlayer();
                            isReturnScreen = false;
                        }
                        break;

                    case artist:

                        if (arrArtistListTapIndex[1] != null) {
                            fragment.selectItem(arrArtistListTapIndex[1]);
                        } else {
                            restoreAudioPlayer();
                            isReturnScreen = false;
                        }
                        break;

                    case artistCompilationAlbum:

                        if (arrArtistListTapIndex[2] != null) {
                            fragment.selectItem(arrArtistListTapIndex[2]);
                        } else {
                            restoreAudioPlayer();
                            isReturnScreen = false;
                        }
                        break;

                    case artistCompilationTrack:

                        if (arrArtistListTapIndex[3] != null) {

                          if(mMyPref.getRestorePlayFlg() && (mMyPref.getRestorePlayPosition() != -1)){
                            fragment.selectItem(arrArtistListTapIndex[3]);
                            mMyPref.setIsResore(true);
                          }else{
                            mMyPref.setRestorePlayFlg(false);
                            arrArtistListTapIndex[3] = null;
                          }

                            isReturnScreen = false;
                        } else {
                          restoreAudioPlayer();
                          isReturnScreen = false;
                        }
                        break;

                    case album:

                        if (arrAlbumListTapIndex[1] != null) {
                            fragment.selectItem(arrAlbumListTapIndex[1]);
                        } else {
                            restoreAudioPlayer();
                            isReturnScreen = false;
                        }
                        break;

                    case ranking:

                        // For ranking, mode already equals fragment.mType here. Unless both
                        // player-restore flags are set, this returns early, keeps isReturnScreen
                        // set, and skips the scroll and empty-list handling below.
                        if (mMyPref.getRestorePlayerFlg() && mMyPref.getRestorePlayFlg()) {
                            restoreAudioPlayer();
                            isReturnScreen = false;

                        } else if (fragment.mType == PlayListFragment.fragment_type.ranking) {
                          return;
                        }else{
                        	restoreAudioPlayer();
                            isReturnScreen = false;
                        }
                        break;

                    case none:
                        isReturnScreen = false;

                        break;

                    default:
                        isReturnScreen = false;
                        break;
                }
            }
        } catch (Exception e) {
            Log.d("DEBUG", "exception : " + e);
            setFragment(false, false, PlayListFragment.fragment_type.artist, null);
            return;
        }
        // The saved scroll position is applied once, then reset to -1 so later loads keep their
        // own position.
        if (mSaveScrollPos >= 0) {
            fragment.setSelection(mSaveScrollPos);
            mSaveScrollPos = -1;
        }
        if (mode == PlayListFragment.fragment_type.artist
                || mode == PlayListFragment.fragment_type.album) {
            // Only positive parent positions are applied, and one row past the saved one is
            // selected: a saved 5 selects row 6.
            if (mSaveParentScrollPos > 0) {
                fragment.setSelection(mSaveParentScrollPos + 1);
                mSaveParentScrollPos = -1;
            }
        }
        // An empty track list under an album or artist clears that branch's saved path (indexes 1
        // to 3) and goes back to its parent list. Other types stay on screen even when empty.
        if (mPlayList.size() == 0) {
            mSaveParentScrollPos = -1;
            if (fragment != null && fragment.mType == PlayListFragment.fragment_type.albumTrack) {
                arrAlbumListTapIndex[1] = null;
                arrAlbumListTapIndex[2] = null;
                arrAlbumListTapIndex[3] = null;
                setFragment(false, false, PlayListFragment.fragment_type.album, null);
            } else if (fragment != null && fragment.mType == PlayListFragment.fragment_type.artistTrack) {
                arrArtistListTapIndex[1] = null;
                arrArtistListTapIndex[2] = null;
                arrArtistListTapIndex[3] = null;
                setFragment(false, false, PlayListFragment.fragment_type.artist, null);
            } else if (fragment != null
                    && fragment.mType == PlayListFragment.fragment_type.artistCompilationTrack) {
                arrArtistListTapIndex[1] = null;
                arrArtistListTapIndex[2] = null;
                arrArtistListTapIndex[3] = null;
                setFragment(false, false, PlayListFragment.fragment_type.artist, null);
            }
        }
    }

    /**
     * Removes only the return-screen key; commit writes synchronously before returning.
     */
    private void deleteRestorePrefKeys() {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.remove("PREF_SAVE_RETURN_SCREEN");
        e.commit();
    }

    /**
     * Playback is stopped first; any failure, including an unbound service, is ignored so the
     * editor still opens. artIn must not be empty, and only its first track supplies the IDs and
     * names.
     */
    @Override
    public void onItemEditClick(PlayListFragment.fragment_type mode, ArrayList<TrackData> artIn) {
        mIsModifyAlbum = true;
        try {
            mService.Stop();
        } catch (Exception e) {

        }

        if (mode == PlayListFragment.fragment_type.searchCardTrack) {

            Intent intent = new Intent(mActivity, SearchCardEditActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("SEARCHCARD_ID", artIn.get(0).DBSearchCardId); //サーチカードID
            intent.putExtra("SEARCHCARD_NAME", artIn.get(0).SearchCard); //サーチカード名
            intent.putExtra("SEARCHCARD_DATE", artIn.get(0).SearchCardDate); //サーチカード作成日

            startActivity(intent);

        } else {

            Intent intent = new Intent(mActivity, TagEditorActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("ALBUM_ID", artIn.get(0).AlbumId);
            intent.putExtra("ALBUM_NAME", artIn.get(0).Album);
            intent.putExtra("START_MODE", 1);
            intent.putExtra("START_UI", mode);
            // Album info is editable when the first track has source flag 0 or 2 set; the Boolean
            // entries are unboxed, so a null entry would throw here.
            if ((artIn.get(0).sources.get(0) == true || artIn.get(0).sources.get(2) == true)) {
                intent.putExtra("IS_EDIT_ALBUM_INFOR", true);
            } else {
                intent.putExtra("IS_EDIT_ALBUM_INFOR", false);
            }
            intent.putExtra("TRACK_LIST", artIn);
            startActivity(intent);
        }

    }

    /**
     * Synchronized so that two quick taps build popups one at a time. A null or empty selection
     * shows no menu.
     */
    @Override
    public synchronized void onActionMenuClick(final PlayListFragment.fragment_type mode, View v,
            final ArrayList<TrackData> tracks, final TrackData trackDisplay) {
        if (tracks == null || tracks.size() == 0)
            return;
        boolean showDevice = false;
        boolean showNas = false;
        boolean showUpload = false;
        boolean showDownload = false;
        boolean showButton = true;
        boolean showDeleteSearchCard = false;
        if (mode == PlayListFragment.fragment_type.searchCard) {
            showButton = false;
            showDeleteSearchCard = true;
        } else {
            // An item is offered if any selected track has the matching source: flag 0 enables
            // device delete and upload, flag 1 enables NAS delete and download.
            for (final TrackData track : tracks) {
                if (track.sources.get(0) == true) {
                    showDevice = true;
                    showUpload = true;
                }
                if (track.sources.get(1) == true) {
                    showNas = true;
                    showDownload = true;
                }
            }
            MyPreferences pref = new MyPreferences(mActivity);
            // NASが無効または非表示の場合はNAS関連の項目を非表示にする
            if (!pref.GetIsNasEnabled() || !pref.GetNasVisible()) {
                showNas = false;
                showUpload = false;
                showDownload = false;
            }
        }
        // Creating the instance of PopupMenu
        if (mPopup != null)
            mPopup.dismiss();
        // Any earlier popup is dismissed above, so only one menu is open at a time.
        mPopup = new PopupMenu(mActivity, v);
        // Inflating the Popup using xml file
        mPopup.getMenuInflater().inflate(R.menu.menu_playlist_popup, mPopup.getMenu());
        Menu menu = mPopup.getMenu();

        menu.findItem(R.id.playlist_delete).setVisible(showDevice);
        menu.findItem(R.id.playlist_delete_nas).setVisible(showNas);
        menu.findItem(R.id.playlist_upload).setVisible(showUpload);
        menu.findItem(R.id.playlist_download).setVisible(showDownload);
        menu.findItem(R.id.playlist_delete_searchcard).setVisible(showDeleteSearchCard);
        menu.findItem(R.id.searching_card).setVisible(showButton);

        // registering popup with OnMenuItemClickListener
        mPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Before any action, blank artist names and the unknown_local_manager label are
                // replaced with unknown_artist. This changes the caller's TrackData objects, not
                // copies.
                for (TrackData track : tracks) {
                    if (track.Artist == null || track.Artist.length() == 0
                            || track.Artist.equals(mResources.getString(R.string.unknown_local_manager))) {
                        track.Artist = mResources.getString(R.string.unknown_artist);
                    }
                }
                ArrayList<TrackData> selTracks = new ArrayList<TrackData>();
                int id = item.getItemId();
                switch (id) {
                    // Each action passes only the tracks that have the source it acts on, so a
                    // mixed selection is filtered per item.
                    case R.id.playlist_delete:
                        for (TrackData track : tracks) {
                            if (track.sources.get(0) == true) {
                                selTracks.add(track);
                            }
                        }
                        onItemDeleteClick(mode, selTracks, trackDisplay, false);
                        break;
                    case R.id.playlist_delete_nas:
                        for (TrackData track : tracks) {
                            if (track.sources.get(1) == true) {
                                selTracks.add(track);
                            }
                        }
                        onItemDeleteClick(mode, selTracks, trackDisplay, true);
                        break;
                    case R.id.playlist_upload:
                        for (TrackData track : tracks) {
                            if (track.sources.get(0) == true) {
                                selTracks.add(track);
                            }
                        }
                        onItemUploadClick(mode, selTracks);
                        break;
                    case R.id.playlist_download:
                        // When music goes to the SD card or the root path is external, a missing
                        // card shows an error and leaves the switch without downloading anything.
                        if (mMyPref.isSaveToSDCard()
                                || SDUtil.isPathExternal(mMyPref.GetMusicRootPath(),
                                PlayListActivity.this)) {
                            if (!SDUtil
                                    .checkSDExist(getApplicationContext())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.dialog_error);
                                builder.setMessage(R.string.error_sdcard_not_found);
                                builder.setPositiveButton(R.string.dialog_ok, null);
                                builder.show();
                                break;
                            }
                        }
                         for (TrackData track : tracks) {
                            if (track.sources.get(1) == true) {
                                selTracks.add(track);
                            }
                        }
                        onItemDownloadClick(mode, selTracks);
                        break;
                    case R.id.playlist_delete_searchcard:
                        // Deleting a search card passes every track of the card; onItemDeleteClick
                        // asks for confirmation first.
                        selTracks.addAll(tracks);

                        onItemDeleteClick(mode, selTracks, trackDisplay, false);

                        break;
                    case R.id.searching_card:
                        selTracks.addAll(tracks);
                        onItemAddSearchCard(mode, selTracks);
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

        // Showing the popup menu
        mPopup.show();
    }

    /**
     * Parses a saved entry of the form "type,idx1,idx2[,idx3]". Empty or "null" fields become
     * null, so "<ordinal>,5,null" gives {ordinal, 5, null, null}. String.split drops trailing
     * empty fields, so "<ordinal>,5,," has only two parts; reading index 2 then throws, and the
     * catch resets all restore data.
     */
    private void restoreScreenInfo(String key) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            String strTmp = pref.getString(key, "");
            // Parsed into a scratch array first, so a parse failure leaves the current tap arrays
            // unchanged until initRestoreInfo runs.
            Integer[] arrTapIndexClone = {
                    null, null, null, null
            };

            if (!strTmp.isEmpty()) {
                String[] hashValue = strTmp.split(",");
                arrTapIndexClone[0] = Integer.valueOf(hashValue[0]);

                if (hashValue[1].isEmpty()) {
                    arrTapIndexClone[1] = null;
                } else if (hashValue[1].equals("null")) {
                    arrTapIndexClone[1] = null;
                } else {
                    arrTapIndexClone[1] = Integer.valueOf(hashValue[1]);
                }

                if (hashValue[2].isEmpty()) {
                    arrTapIndexClone[2] = null;
                } else if (hashValue[2].equals("null")) {
                    arrTapIndexClone[2] = null;
                } else {
                    arrTapIndexClone[2] = Integer.valueOf(hashValue[2]);
                }

                if (hashValue.length > 3) {
                    if (hashValue[3].isEmpty()) {
                        arrTapIndexClone[3] = null;
                    } else if (hashValue[3].equals("null")) {
                        arrTapIndexClone[3] = null;
                    } else {
                        arrTapIndexClone[3] = Integer.valueOf(hashValue[3]);
                    }
                } else {
                    arrTapIndexClone[3] = null;
                }

                // The Integer is unboxed for the comparison, so the ordinals are compared by
                // value. An entry whose type matches none of the four lists is ignored.
                if (arrTapIndexClone[0] == PlayListFragment.fragment_type.searchCard.ordinal()) {
                    arrPlayListTapIndex = arrTapIndexClone.clone();

                } else if (arrTapIndexClone[0] == PlayListFragment.fragment_type.artist.ordinal()) {
                    arrArtistListTapIndex = arrTapIndexClone.clone();

                } else if (arrTapIndexClone[0] == PlayListFragment.fragment_type.album.ordinal()) {
                    arrAlbumListTapIndex = arrTapIndexClone.clone();

                } else if (arrTapIndexClone[0] == PlayListFragment.fragment_type.track.ordinal()) {
                    arrTrackListTapIndex = arrTapIndexClone.clone();
                }
            }
        } catch (Exception e) {
            Log.d("DEBUG", "exception:" + e);
            initRestoreInfo();
        }
    }

    /**
     * Routes a delete by list type. Track lists nested under an artist or album also set
     * mIsDeleteTrack. Search cards are deleted only after confirmation, and their name comes from
     * the first track, so tracks must not be empty there.
     */
    public void onItemDeleteClick(PlayListFragment.fragment_type mode, final ArrayList<TrackData> tracks,
            final TrackData trackDisplay, final boolean isNas) {

        mIsModifyAlbum = true;
        switch (mode) {
            case track:
                deleteTrack(isNas, tracks, trackDisplay);
                break;
            case album:
                deleteAlbum(isNas, tracks, trackDisplay);
                break;
            case artist:
                deleteArtist(isNas, tracks, trackDisplay);
                break;
            case artistTrack:
            case artistCompilationTrack:
            case albumTrack:
                mIsDeleteTrack = true;
                deleteTrack(isNas, tracks, trackDisplay);
                break;
            case searchCard:
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSearchCard(tracks);
                    }
                };
                String message = getString(R.string.confirm_delete_playlist_message,
                        tracks.get(0).SearchCard);
                DialogUtil.showConfirmDialog(mActivity, message, listener);
                break;
            default:
                break;
        }
    }

}
