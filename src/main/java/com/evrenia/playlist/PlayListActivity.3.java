package com.evrenia.playlist;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.explanation.CdInfoControl;
import com.evrenia.network.ReloadTask;
import com.evrenia.permission.BaseFragmentActivity;
import com.evrenia.player.AudioPlayService;
import com.evrenia.player.IAudioPlayService;
import com.evrenia.playlist.artisttabs.ArtistTabsFragment;
import com.evrenia.searchcard.SearchCardEditName;
import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import jp.wellavio.cdreco.R;

public class PlayListActivity extends BaseFragmentActivity implements View.OnClickListener, PlayListFragment.PlayListFragmentListener,
        MenuItem.OnMenuItemClickListener, BaseFragmentActivity.PermissionResultListener {
    private PlayListActivity mActivity = null;
    private IAudioPlayService mService = null;
    private PopupMenu mPopup = null;
    private static Handler mHandler;
    private Timer mRemoteLinkTimer = null;
    private CdInfoControl mCdInfoControl;
    private ProgressDialog mDialog;

    MyApplication mApplication;

    private LinearLayout mArtistTabsLayout;
    private LinearLayout mArtistTabsProgressBarLayout;

    boolean isFirstBoot = true;
    private int saveFragmentTypeOrdinal1 = PlayListFragment.fragment_type.artist.ordinal();

    public boolean isCompilation = false;

    private Integer[] arrPlayListTapIndex = new Integer[4];
    private Integer[] arrArtistListTapIndex = new Integer[4];
    private Integer[] arrAlbumListTapIndex = new Integer[4];
    private Integer[] arrTrackListTapIndex = new Integer[4];

    private boolean isReturnScreen = false;

    private TrackData mSelectedTrackData;
    private MyPreferences mMyPref = null;

    private ReloadTask mReloadTask;
    private ArrayList<TrackData> backupTracks;

    private CompositeDisposable mCompositeDisposableUpdate = new CompositeDisposable();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 5 resume delete, upload, download, library reload and first launch.
        // The first three reuse backupTracks, which must be set before the permission is
        // requested. Only grantResults[0] is checked, and an empty array (a cancelled request)
        // counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    deleteContentsStart(backupTracks);
                } else {
                    // The settings dialog appears only when the system will not show a rationale,
                    // which is the case after "don't ask again". A plain first denial shows
                    // nothing. The permission checked is READ_EXTERNAL_STORAGE from SDK 16 on, and
                    // WRITE_EXTERNAL_STORAGE below that.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Build.VERSION.SDK_INT >= 16 ?
                                    Manifest.permission.READ_EXTERNAL_STORAGE :
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showDialogSettingPermission();
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startUpload(backupTracks);
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Build.VERSION.SDK_INT >= 16 ?
                                    Manifest.permission.READ_EXTERNAL_STORAGE :
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showDialogSettingPermission();
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload(backupTracks);
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Build.VERSION.SDK_INT >= 16 ?
                                    Manifest.permission.READ_EXTERNAL_STORAGE :
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showDialogSettingPermission();
                    }
                }
                break;

            case 4:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Keeps the screen on while the reload runs. onResume clears this flag, and
                    // that happens on every path once the task finishes.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    mReloadTask = new ReloadTask(mActivity, new ReloadTask.ReloadCallback() {
                        @Override
                        public void onFinish(final boolean result, final boolean cancelled) {
                            // UI work from the callback is posted to mHandler, so the dialog and
                            // the onResume call run on that handler's thread rather than the
                            // task's.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed reload shows the error dialog. It then also falls
                                    // through to the else branch below, so the list is rebuilt
                                    // after an error too. A cancelled reload gets no dialog.
                                    if (!result && !cancelled) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                        builder.setTitle(R.string.dialog_error);
                                        builder.setMessage(R.string.dialog_db_faild);
                                        builder.setPositiveButton(R.string.dialog_ok, null);
                                        builder.show();
                                    }

                                    // When the reload succeeds and the analytics flag is set, the
                                    // journal fetch replaces the direct onResume call.
                                    if (result && !cancelled) {
                                        if (mMyPref.getAnalyticsEventSubmit()) {
                                            getCDjorunalInformation();
                                        } else {
                                            // This calls the activity's own onResume directly so
                                            // the list is rebuilt with the fresh data. It is not a
                                            // lifecycle transition.
                                            PlayListActivity.this.onResume();
                                            recordAnalytics();
                                        }
                                    } else {
                                        PlayListActivity.this.onResume();
                                        recordAnalytics();
                                    }

                                }
                            });
                        }
                    });
                    // Uses the thread-pool executor so the reload is not queued behind other
                    // AsyncTasks on the default serial executor.
                    mReloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Build.VERSION.SDK_INT >= 16 ?
                                    Manifest.permission.READ_EXTERNAL_STORAGE :
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showDialogSettingPermission();
                    }
                }
                break;
            case 5:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    firstLaunchApp();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Build.VERSION.SDK_INT >= 16 ?
                                    Manifest.permission.READ_EXTERNAL_STORAGE :
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showDialogSettingPermission();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null == mService) {
            Intent serviceIntent = new Intent(PlayListActivity.this, AudioPlayService.class);
            // With flags 0 (no BIND_AUTO_CREATE), the binding does not create AudioPlayService. It
            // connects only once the service exists.
            bindService(serviceIntent, mServiceConnection, 0);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PlayListFragment playListFragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
        // Falls back to a fresh fragment so the mType reads below never hit null.
        if (playListFragment == null) {
            playListFragment = new PlayListFragment();
        }

        mApplication.setNotRestoreScreen(false);

        if (null != mDialog && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        // Registered before any of the early returns below. That way the unregister in onPause
        // always has a matching registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateProgessReceiver, new IntentFilter("UPDATE_ALBUM_INFOR_BROADCAST"));

        // While a data move is in progress, only the progress bar is shown and the list is not
        // rebuilt.
        if (detectionDataMoveTask(PlayListActivity.this)) {
            mArtistTabsProgressBarLayout.setVisibility(View.VISIBLE);
            return;
        }

        if (!isFirstBoot && playListFragment.mType == PlayListFragment.fragment_type.searchCard) {
            return;
        }

        // A reload still running when the screen returns gets its progress dialog back instead of
        // a rebuilt list. onPause dismisses that dialog.
        if (mReloadTask != null && mReloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            mReloadTask.showDialog();
            return;
        }

        // When it is launched from the NavigationView+FragmentTabsLayout and then resume, no need to recreate again the view.
        if (getFragmentTabsControler().isTabsFragment() && mArtistTabsLayout != null) {
            return;
        }

        // When having to create NavigationDrawerView+FragmentFragmentTabsLayout, kill the progress bar.
        mArtistTabsProgressBarLayout.setVisibility(View.GONE);

        // Started only when none of the early returns above were taken. onPause stops whatever
        // timer is stored.
        mRemoteLinkTimer = MyApplication.StartRemoteLinkLoginMonitor();

        checkAndShowBackupRecommendDialog();
        try {
            // On a plain return to this screen, the deepest saved tap position of each list is
            // cleared. Compilation track lists use slot 3, and the other track-level lists use
            // slot 2.
            if (!isFirstBoot && !isReturnScreen) {
                arrPlayListTapIndex[2] = null;
                if (this.isCompilation) {
                    arrArtistListTapIndex[3] = null;
                } else {
                    arrArtistListTapIndex[2] = null;
                }
                arrAlbumListTapIndex[2] = null;
                arrTrackListTapIndex[1] = null;

                // The saved return screen is always a top-level list. Track-level and compilation
                // types map to their parent type, so a restart never opens a track list without
                // its parent data.
                if (playListFragment.mType == PlayListFragment.fragment_type.searchCardTrack) {
                    saveFragmentTypeOrdinal1 = PlayListFragment.fragment_type.searchCard.ordinal();
                } else if (playListFragment.mType == PlayListFragment.fragment_type.artistTrack) {
                    saveFragmentTypeOrdinal1 = PlayListFragment.fragment_type.artist.ordinal();
                } else if (playListFragment.mType == PlayListFragment.fragment_type.albumTrack) {
                    saveFragmentTypeOrdinal1 = PlayListFragment.fragment_type.album.ordinal();
                } else if (playListFragment.mType == PlayListFragment.fragment_type.artistCompilationAlbum || playListFragment.mType == PlayListFragment.fragment_type.artistCompilationTrack) {
                    saveFragmentTypeOrdinal1 = PlayListFragment.fragment_type.artist.ordinal();
                } else {
                    saveFragmentTypeOrdinal1 = playListFragment.mType.ordinal();
                }

                mMyPref.setIsResore(false);
                mMyPref.setRestorePlayFlg(false);
            }
        } catch (Exception ex) {
            Log.d("DEBUG", "Exception:" + ex);
            // Any failure while resetting falls back to the default restore info.
            initRestoreInfo();
        }

        // Applies a renamed search card to the current fragment data once. The state flag is then
        // set so the rename is not applied again.
        if (!SearchCardEditName.getInstance().isSearchCardNameUpdated()) {
            if (playListFragment != null && playListFragment.mSearchCardData != null && playListFragment.mSearchCardData.SearchCard != null) {
                playListFragment.mSearchCardData.SearchCard = SearchCardEditName.getInstance().getUpdateName();
            }
            SearchCardEditName.getInstance().setStateUpdate(true);
        }

        // Each flag is reset before acting on it, so the navigation below happens only once per
        // edit or restore.
        if (((MyApplication) this.getApplication()).getFinishEditFlag()) {
            ((MyApplication) this.getApplication()).setFinishEditFlag(false);
            // After editing, a track-level list goes back to its parent list. Other types stay
            // where they are.
            if (playListFragment.mType == PlayListFragment.fragment_type.artistTrack) {
                setFragment(false, false, PlayListFragment.fragment_type.artist, null);
            } else if (playListFragment.mType == PlayListFragment.fragment_type.artistCompilationTrack) {
                setFragment(false, false, PlayListFragment.fragment_type.artist, null);
            } else if (playListFragment.mType == PlayListFragment.fragment_type.albumTrack) {
                setFragment(false, false, PlayListFragment.fragment_type.album, null);
            } else if (playListFragment.mType == PlayListFragment.fragment_type.searchCardTrack) {
                setFragment(false, false, PlayListFragment.fragment_type.searchCard, null);
            }
        } else if (((MyApplication) this.getApplication()).getFinishRestoreFlag()) {
            ((MyApplication) this.getApplication()).setFinishRestoreFlag(false);
            // After a restore, every artist, album or search card view is reloaded at its
            // top-level list, with the first argument true.
            if (playListFragment.mType == PlayListFragment.fragment_type.artist
                    || playListFragment.mType == PlayListFragment.fragment_type.artistTrack
                    || playListFragment.mType == PlayListFragment.fragment_type.artistCompilationAlbum
                    || playListFragment.mType == PlayListFragment.fragment_type.artistCompilationTrack) {
                setFragment(true, false, PlayListFragment.fragment_type.artist, null);
            } else if (playListFragment.mType == PlayListFragment.fragment_type.album
                    || playListFragment.mType == PlayListFragment.fragment_type.albumTrack) {
                setFragment(true, false, PlayListFragment.fragment_type.album, null);
            } else if (playListFragment.mType == PlayListFragment.fragment_type.searchCard
                    || playListFragment.mType == PlayListFragment.fragment_type.searchCardTrack) {
                setFragment(true, false, PlayListFragment.fragment_type.searchCard, null);
            }
        } else if (!this.isCompilation) {
            if (playListFragment.mType == PlayListFragment.fragment_type.none) {
                // A fragment with no type yet opens the artist list, unless the app was entered
                // from the ranking tab.
                if (!((MyApplication) getApplication()).isFromRankingTab())
                    setFragment(true, false, PlayListFragment.fragment_type.artist, null);
                else
                    setFragment(true, false, PlayListFragment.fragment_type.ranking, null);
            } else {
                PlayListFragment.fragment_type saveType = PlayListFragment.fragment_type.artist;

                TrackData artistData = null, albumData = null, searchCardData = null;
                if (null != playListFragment) {
                    saveType = playListFragment.mType;
                    artistData = playListFragment.mArtistData;
                    albumData = playListFragment.mAlbumData;
                    searchCardData = playListFragment.mSearchCardData;
                }

                ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
                // The list is rebuilt only when this app's process is in the foreground and the
                // screen is interactive. Otherwise nothing is rebuilt, and the loop returns at the
                // first matching process.
                if (null != appProcesses) {
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        if (appProcess.processName.equals(getPackageName()) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                            boolean isScreenOn = false;
                            // PowerManager.isInteractive exists from API 20. Older devices use
                            // isScreenOn.
                            if (Build.VERSION.SDK_INT < 20) {
                                isScreenOn = pm.isScreenOn();
                            } else {
                                isScreenOn = pm.isInteractive();
                            }
                            if (!isScreenOn) {
                                return;
                            }

                            // Track-level types pass true and their parent's data so the same
                            // track list is rebuilt. All other types reopen as plain lists.
                            switch (saveType) {
                                case track: {
                                    setFragment(true, false, saveType, null);
                                }
                                break;
                                case album:
                                case artist:
                                case searchCard:
                                case ranking:
                                default: {
                                    setFragment(true, false, saveType, null);
                                }
                                break;
                                case artistTrack: {
                                    setFragment(true, true, saveType, artistData);
                                }
                                break;
                                case albumTrack: {
                                    setFragment(true, true, saveType, albumData);
                                }
                                break;
                                case searchCardTrack: {
                                    setFragment(true, true, saveType, searchCardData);
                                }
                                break;
                            }
                            return;
                        }
                    }
                }
            }
        } else {
            // In compilation mode the current view is kept and only the options menu is refreshed.
            this.invalidateOptionsMenu();
        }
    }

    @Override
    public void setSelectedItemPosition(int selectedItemPosition) {
        PlayListFragment playListFragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
        if (playListFragment != null) {
            switch (playListFragment.mType) {
                case searchCard:
                    arrPlayListTapIndex[1] = selectedItemPosition;
                    break;
                case searchCardTrack:
                    arrPlayListTapIndex[2] = selectedItemPosition;
                    break;
                case artist:
                    arrArtistListTapIndex[1] = selectedItemPosition;
                    break;
                case artistTrack:
                    arrArtistListTapIndex[2] = selectedItemPosition;
                    break;
                case artistCompilationAlbum:
                    arrArtistListTapIndex[2] = selectedItemPosition;
                    break;
                case artistCompilationTrack:
                    arrArtistListTapIndex[3] = selectedItemPosition;
                    break;
                case album:
                    arrAlbumListTapIndex[1] = selectedItemPosition;
                    break;
                case albumTrack:
                    arrAlbumListTapIndex[2] = selectedItemPosition;
                    break;
                case track:
                    arrTrackListTapIndex[1] = selectedItemPosition;
                    break;
            }
        }
    }

    @Override
    public void onCdInfoActionClick(Bitmap bitmap, TrackData trackData) {
        mSelectedTrackData = trackData;

        MyPreferences pref = new MyPreferences(this);

        mCdInfoControl.initData(mActivity, trackData);
        // When analytics submission is on, the CD info dialog is shown. Otherwise the ranking
        // display is opened directly.
        if (pref.getAnalyticsEventSubmit()) {
            mCdInfoControl.show(getFragmentManager(), "cdinfo_dialog");
        } else {
            mCdInfoControl.doShowRankingDisplayFunction();
        }
    }

    public interface TransitArtistTab {
        void OnTransit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // "YES" reopens the CD info dialog. The artist-tabs value is forwarded only if a
        // TransitArtistTab listener has been set.
        String questionnaireCompleted = intent.getStringExtra("questionnaire_completed");
        if (questionnaireCompleted != null) {
            if (questionnaireCompleted.equals("YES")) {
                mCdInfoControl.show(getFragmentManager(), "cdinfo_dialog");
            } else if (questionnaireCompleted.equals(ArtistTabsFragment.ARTIST_TABS)) {
                if (transitArtistTab != null) {
                    transitArtistTab.OnTransit();
                }
            }
        }
    }

    public TransitArtistTab transitArtistTab;

    @Override
    protected void onPause() {
        super.onPause();
        // clear() disposes the current subscriptions but, unlike dispose(), leaves the container
        // usable on the next resume.
        mCompositeDisposableUpdate.clear();
        try {
            Log.e("jdoe", "unregister broadcast");
            // Any exception from unregistering is ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateProgessReceiver);
        } catch (Exception e) {
        }

        if (mReloadTask != null && mReloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            // Only the dialog is dismissed. The reload keeps running and onResume shows the dialog
            // again.
            mReloadTask.dismissDialog();
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        try {
            editor.putInt("PREF_SAVE_RETURN_SCREEN", saveFragmentTypeOrdinal1);

            String searchCard = "PREF_SAVE_RETURN_INFO" + PlayListFragment.fragment_type.searchCard.ordinal();
            String strParam = "";
            // Each list is saved as its four slots joined by commas, with unset slots written as
            // the text "null". For example, artist slots {null, 5, 2, null} give "null,5,2,null".
            // Keys are "PREF_SAVE_RETURN_INFO" plus the list type's ordinal.
            strParam = strParam + arrPlayListTapIndex[0];
            strParam = strParam + "," + arrPlayListTapIndex[1];
            strParam = strParam + "," + arrPlayListTapIndex[2];
            strParam = strParam + "," + arrPlayListTapIndex[3];

            String artist = "PREF_SAVE_RETURN_INFO" + PlayListFragment.fragment_type.artist.ordinal();
            String strParam2 = "";
            strParam2 = strParam2 + arrArtistListTapIndex[0];
            strParam2 = strParam2 + "," + arrArtistListTapIndex[1];
            strParam2 = strParam2 + "," + arrArtistListTapIndex[2];
            strParam2 = strParam2 + "," + arrArtistListTapIndex[3];

            String album = "PREF_SAVE_RETURN_INFO" + PlayListFragment.fragment_type.album.ordinal();
            String strParam3 = "";
            strParam3 = strParam3 + arrAlbumListTapIndex[0];
            strParam3 = strParam3 + "," + arrAlbumListTapIndex[1];
            strParam3 = strParam3 + "," + arrAlbumListTapIndex[2];
            strParam3 = strParam3 + "," + arrAlbumListTapIndex[3];

            String track = "PREF_SAVE_RETURN_INFO" + PlayListFragment.fragment_type.track.ordinal();
            String strParam4 = "";
            strParam4 = strParam4 + arrTrackListTapIndex[0];
            strParam4 = strParam4 + "," + arrTrackListTapIndex[1];
            strParam4 = strParam4 + "," + arrTrackListTapIndex[2];
            strParam4 = strParam4 + "," + arrTrackListTapIndex[3];

            editor.putString(searchCard, strParam);
            editor.putString(artist, strParam2);
            editor.putString(album, strParam3);
            editor.putString(track, strParam4);
            // commit() writes synchronously, so the state is stored before onPause returns.
            editor.commit();
        } catch (Exception ex) {
            Log.d("DEBUG", "Exception:" + ex);
            // Fallback state: the artist list as the return screen. Each list's slot 0 holds its
            // own type ordinal, and the other three slots hold "null".
            editor.putInt("PREF_SAVE_RETURN_SCREEN", PlayListFragment.fragment_type.artist.ordinal());

            String searchCard = "PREF_SAVE_RETURN_INFO" + PlayListFragment.fragment_type.searchCard.ordinal();
            String strParam = "";
            strParam = strParam + PlayListFragment.fragment_type.searchCard.ordinal();
            strParam = strParam + "," + null;
            strParam = strParam + "," + null;
            strParam = strParam + "," + null;

            String artist = "PREF_SAVE_RETURN_INFO" + PlayListFragment.fragment_type.artist.ordinal();
            String strParam2 = "";
            strParam2 = strParam2 + PlayListFragment.fragment_type.artist.ordinal();
            strParam2 = strParam2 + "," + null;
            strParam2 = strParam2 + "," + null;
            strParam2 = strParam2 + "," + null;

            String album = "PREF_SAVE_RETURN_INFO" + PlayListFragment.fragment_type.album.ordinal();
            String strParam3 = "";
            strParam3 = strParam3 + PlayListFragment.fragment_type.album.ordinal();
            strParam3 = strParam3 + "," + null;
            strParam3 = strParam3 + "," + null;
            strParam3 = strParam3 + "," + null;

            String track = "PREF_SAVE_RETURN_INFO" + PlayListFragment.fragment_type.track.ordinal();
            String strParam4 = "";
            strParam4 = strParam4 + PlayListFragment.fragment_type.track.ordinal();
            strParam4 = strParam4 + "," + null;
            strParam4 = strParam4 + "," + null;
            strParam4 = strParam4 + "," + null;

            editor.putString(searchCard, strParam);
            editor.putString(artist, strParam2);
            editor.putString(album, strParam3);
            editor.putString(track, strParam4);
            editor.commit();
        }

        MyApplication.StopRemoteLinkLoginMonitor(mRemoteLinkTimer);
        // Dismissed and dropped so the popup does not outlive the paused window.
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
    }
}
