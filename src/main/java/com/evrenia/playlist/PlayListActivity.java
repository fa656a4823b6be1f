package com.evrenia.playlist;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.pingge.android.sidedrawer.SimpleSideDrawer;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.explanation.CDJournalRequestManager;
import com.evrenia.explanation.CdInfoControl;
import com.evrenia.lyrics.LyricsMessage;
import com.evrenia.network.DetectionDataMove;
import com.evrenia.network.ReloadTask;
import com.evrenia.permission.BaseFragmentActivity;
import com.evrenia.player.AudioPlayInfo;
import com.evrenia.player.IAudioPlayCallback;
import com.evrenia.player.IAudioPlayService;
import com.evrenia.playlist.artisttabs.FragmentTabsControler;
import com.evrenia.smq.SmqClient;
import com.evrenia.util.JacketDataManager;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.util.UtilFunc;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

import jp.wellavio.cdreco.R;
import jp.wellavio.sdcardlib.business.usecase.SDRead;
import jp.wellavio.sdcardlib.business.usecase.SDWritableCheck;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.core.content.res.ResourcesCompat;
import com.evrenia.sidemenu.SideMenuAdapter;
import com.evrenia.sidemenu.SideMenuListItem;
import com.evrenia.sidemenu.SideMenuListItemEx;
import com.evrenia.sidemenu.SideMenuListItemSection;
import java.util.List;
import jp.wellavio.info.NotifyDialogFragment;
import jp.wellavio.info.NotifyDialogFragmentListener;
import android.app.ActivityManager;
import android.content.IntentFilter;
import android.os.PowerManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.evrenia.player.AudioPlayService;
import com.evrenia.playlist.artisttabs.ArtistTabsFragment;
import com.evrenia.searchcard.SearchCardEditName;
import android.widget.SearchView;
import com.evrenia.backuprestore.SelectActivity;
import com.evrenia.backuprestore.backup.BackupActivity;
import com.evrenia.backuprestore.restore.RestoreActivity;
import com.evrenia.cdcreater.CDCreaterActivity;
import com.evrenia.cdripper.CDRipperActivity;
import com.evrenia.lyrics.ViewLyricsActivity;
import com.evrenia.network.CDJournalDB;
import com.evrenia.network.NasContentsDB;
import com.evrenia.player.AudioPlayerActivity;
import com.evrenia.playlist.PlayListFragment.fragment_type;
import com.evrenia.playlist.searchcard.BaseSearchCardFragment;
import com.evrenia.playlist.searchcard.editor.SearchCardEditorFragment;
import com.evrenia.setting.SettingActivity;
import com.evrenia.util.BrowserActivity;
import com.evrenia.util.CompatibleDevices;
import jp.wellavio.info.PushManager;
import com.evrenia.util.AnalyticsEventInfo;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.widget.TextView;
import com.evrenia.wizard.UserQSimpleActivity;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.evrenia.searchcard.SearchCardEditActivity;
import com.evrenia.tageditor.TagEditorActivity;
import com.evrenia.util.SDUtil;
import com.evrenia.utility.DialogUtil;
import android.app.Dialog;
import android.text.InputFilter;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.samba.SmbManager;
import com.evrenia.searchcard.SearchCardDBManager;
import com.evrenia.searchcard.SearchingCard;
import com.evrenia.searchcard.SearchingCardAdapter;
import com.evrenia.utility.CommonUtils;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import android.os.Environment;
import android.provider.MediaStore;
import jp.wellavio.sdcardlib.business.usecase.SDWrite;
import jp.wellavio.sdcardlib.data.storage.SDPreference;
import android.widget.Toast;
import com.evrenia.playlist.searchcard.editor.SearchCardEditorAdapter;
import com.evrenia.smq.UpdateRequest;
import com.evrenia.smq.UpdateResponce;
import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import android.app.Activity;
import android.os.StatFs;
import androidx.documentfile.provider.DocumentFile;
import com.evrenia.util.AnalyticsEventManager;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import jp.wellavio.sdcardlib.presenters.dialog.SDCardListener;

/**
 * Implements the fragment listener, the popup and menu item click listener and the permission
 * result listener. The fields below hold navigation, restore and transfer state that UI callbacks,
 * binder callbacks and worker threads share.
 */
public class PlayListActivity extends BaseFragmentActivity implements View.OnClickListener, PlayListFragment.PlayListFragmentListener, MenuItem.OnMenuItemClickListener, BaseFragmentActivity.PermissionResultListener {
    private static final String TAG = PlayListActivity.class.getSimpleName();
    /**
     * Reference to this activity, set in onCreate, used as the Context and dialog owner inside the
     * many anonymous listeners and Runnables.
     */
    private PlayListActivity mActivity = null;
    private Resources mResources = null;
    private InputMethodManager mInputMethodManager = null;
    /**
     * True from the moment setFragment begins a switch until onUpdateCompleteFragment sees the new
     * list loaded. While it is true, setFragment ignores further switch requests unless
     * isCompilation is set, so fast repeated tab taps do not stack several fragment transactions.
     */
    private boolean mUpdating = false;
    private static final String PLAY_LIST_FRAGMENT_TAG = "song_list";

    /**
     * Request code for the SD-card tree-access activity started by grantPermissionSDCard;
     * onActivityResult acts only on this code.
     */
    private static final int REQUEST_GET_PERMISSION = 241;

    static final String CONTACT_US_URL = "https://contact.example/sp/applinq/app";
    static final String CONTACT_US_URL_DEV = "https://contact.example/sp/applinq/app";

    /**
     * Runtime storage permission request codes. onRequestPermissionsResult uses each one to resume
     * the action that asked for permission: local delete, upload, download, reload or the
     * first-launch scan, where the first three take their tracks from backupTracks.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_DOWNLOAD = 3;
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_RELOAD = 4;
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FIRST_LAUNCH = 5;

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Broadcast action for album-information updates. onResume registers mUpdateProgessReceiver
     * with the same text written as a literal, so the two strings have to stay identical.
     */
    public static final String UPDATE_ALBUM_INFOR_BROADCAST = "UPDATE_ALBUM_INFOR_BROADCAST";

    /**
     * Static handler bound to the main looper in onCreate. Worker threads, the ReloadTask
     * callbacks and the binder callback path post their UI work through it.
     */
    private static Handler mHandler;

    /**
     * Ids given to drawer rows through setItemID and read back in the drawer click switch.
     * menu_index_none matches no case there, so a row carrying it would do nothing.
     */
    private static final int menu_index_none = 0;
    private static final int menu_index_info = 1;
    private static final int menu_index_cdripper = 2;
    private static final int menu_index_cdcreater = 3;
    private static final int menu_index_backup = 4;
    private static final int menu_index_restore = 5;
    private static final int menu_index_update = 6;
    private static final int menu_index_nearby = 7;
    private static final int menu_index_setting = 8;
    private static final int menu_index_device = 9;
    private static final int menu_index_contact_us = 10;
    private static final int menu_index_help = 11;
    private static final int menu_index_version = 12;

    /**
     * Track list of the currently shown fragment, replaced from the adapter in
     * onUpdateCompleteFragment. onItemClick writes it to playlist.tmp, so a list has to finish
     * loading before a tapped item can play.
     */
    private ArrayList<TrackData> mPlayList = null;
    private boolean mIsDeleteTrack = false;

    /**
     * Set by the edit, delete, upload and download actions. While true, setFragment skips the
     * back-stack pop shortcut from a track list to its parent list and rebuilds the parent
     * instead; setFragment then clears it.
     */
    private boolean mIsModifyAlbum = false;

    /**
     * Remote playback service; null until onServiceConnected runs and again after
     * onServiceDisconnected. Most calls on it sit in try/catch blocks that catch Exception, so a
     * null service ends in a caught NullPointerException rather than a crash.
     */
    private IAudioPlayService mService = null;
    /**
     * Non-null while the service reports started playback; UpdatePlaybackState maintains it and it
     * decides whether the "playing" menu item shows.
     */
    private AudioPlayInfo mCurrentPlayingInfo = null;
    /**
     * First visible row to reapply to the next loaded list; -1 means nothing to restore.
     * onUpdateCompleteFragment applies it and resets it to -1.
     */
    private int mSaveScrollPos = -1;
    /**
     * First visible row of the artist or album list, saved before opening its track list so that
     * returning can scroll back; -1 means none.
     */
    private int mSaveParentScrollPos = -1;
    /**
     * Menu visibility flags written by setFragment for the new screen type and read by
     * onPrepareOptionsMenu after invalidateOptionsMenu.
     */
    private boolean mReloadVisible = false;
    private boolean mSearchVisible = false;
    private boolean mEditVisible = false;
    private boolean mRankingReloadVisible = false;
    /**
     * Set by the ranking reload menu item; the next switch to the ranking screen clears the
     * WebView cache and resets it.
     */
    private boolean mRankingCacheClear = false;
    /**
     * The single open track-action popup; replaced by onActionMenuClick and dismissed in onPause.
     */
    private PopupMenu mPopup = null;
    private int RESUME_FROM_EDIT_SEARCHCARD = 100;
    private MenuItem mSearchItem = null;
    private MenuItem mEditItem = null;
    private MenuItem mRankingReloadItem = null;
    /**
     * Timer from StartRemoteLinkLoginMonitor in onResume, handed back to
     * StopRemoteLinkLoginMonitor in onPause.
     */
    private Timer mRemoteLinkTimer = null;
    /**
     * Set when setFragment loads a ranking page; onPageFinished then clears the WebView history
     * once, so the back key does not step to the page shown before the switch.
     */
    private boolean mFirstLoadingWebView = false;

    /**
     * Track of the last CD information action, exposed through getSelectedTrack.
     */
    private TrackData mSelectedTrackData;

    private Menu mMenu;

    public TrackData getSelectedTrack() {
        return mSelectedTrackData;
    }

    /**
     * Manages the tab and search-card editor fragments in R.id.song_list_container; created first
     * in onCreate because onResume and setFragment query it.
     */
    private FragmentTabsControler mFragmentTabsControler;

    /**
     * Copy of the tracks whose delete, upload or download is waiting for a storage permission
     * answer; onRequestPermissionsResult passes it to the deferred action.
     */
    private ArrayList<TrackData> backupTracks;

    MyApplication mApplication;
    /**
     * True until the first onUpdateCompleteFragment. While it is true, onResume does not clear the
     * tap indexes, and the first completed load is redirected to the screen saved from the
     * previous session.
     */
    boolean isFirstBoot = true;

    /**
     * Created lazily by detectionDataMoveTask and reused, so its detection state lasts across
     * onResume calls.
     */
    private DetectionDataMove mDetectionDataMove;

    private LinearLayout mArtistTabsLayout;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mDialog;
    private LinearLayout mArtistTabsProgressBarLayout;
    /**
     * Ordinal of the screen to reopen next time; saved in onPause under PREF_SAVE_RETURN_SCREEN
     * and read back in onCreate, defaulting to the artist list.
     */
    private int saveFragmentTypeOrdinal1 = PlayListFragment.fragment_type.artist.ordinal();

    /**
     * Set while a compilation list is shown; setFragment then switches without its usual same-type
     * check and onResume leaves the list alone apart from refreshing the menu.
     */
    public boolean isCompilation = false;
    /**
     * Album data of the open compilation, used to rebuild the compilation track list after back
     * presses and after a transfer or delete finishes.
     */
    public TrackData compilationTrackData = null;

    private RelativeLayout cdInfoView;
    private LinearLayout playlist_activity;
    private CDJournalRequestManager mCdJournalRequestManager;
    /**
     * Reset before a local delete; deleteStart stops early and the two-second minimum progress
     * display is skipped while it is true.
     */
    private boolean mClickCancel;
    private ReloadTask mReloadTask;
    private SimpleSideDrawer mSideMenu;
    /**
     * Held from onCreate to onDestroy so multicast packets keep arriving; the null check means one
     * acquire per instance, which the single release in onDestroy balances.
     */
    private WifiManager.MulticastLock mMultiCastLock;
    private MyPreferences mMyPref = null;
    private SmqClient mSmqClient = new SmqClient();
    /**
     * Holds the nearby-sync update requests made by updateNerbyData; disposed in onDestroy.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private boolean isEditingSearchCard = false;
    /**
     * Holds the data-move detection and .toc move flows; onPause clears it, which cancels them
     * but, unlike dispose, leaves the container usable for the next onResume.
     */
    private CompositeDisposable mCompositeDisposableUpdate = new CompositeDisposable();
    /**
     * Time the transfer cancel dialog appeared, or 0 when none is up; managerCancelCheck uses it
     * to keep that dialog visible for two seconds.
     */
    private long startCancelDialogTime = 0L;
    /**
     * Set by the cancel button of an upload, download or NAS delete; progress callbacks check it
     * and resend the cancel request while it is true.
     */
    private boolean updownCancel = false;

    /**
     * Callback that onNewIntent runs when an intent's questionnaire_completed extra equals
     * ArtistTabsFragment.ARTIST_TABS.
     */
    public interface TransitArtistTab {
        void OnTransit();
    }

    public TransitArtistTab transitArtistTab;

    /**
     * Once bound, registers the playback callback and then reads the current state. A
     * RemoteException from registering is ignored, so the state is still read even when callbacks
     * will not arrive.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = IAudioPlayService.Stub.asInterface(binder);
            try {
                mService.registerCallback(mAudioPlayCallback);
            } catch (RemoteException e) {
            }
            UpdatePlaybackState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Binder callbacks run on a binder thread, not the main thread; UpdatePlaybackState reads the
     * service there and posts its UI changes through mHandler.
     */
    private IAudioPlayCallback mAudioPlayCallback = new IAudioPlayCallback.Stub() {
        @Override
        public void onPlay() throws RemoteException {
            UpdatePlaybackState();
        }

        @Override
        public void onStop() throws RemoteException {
            Log.i(TAG, "Service:onStop");
            UpdatePlaybackState();
        }

        @Override
        public void onTogglePlay() throws RemoteException {
            UpdatePlaybackState();
        }
    };

    /**
     * Receives UPDATE_ALBUM_INFOR_BROADCAST. It first closes the CD journal progress dialog that
     * getCDjorunalInformation opened and records list analytics, then either starts another CD
     * journal fetch or refreshes the screen.
     */
    private BroadcastReceiver mUpdateProgessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("devlog", "receiver broadcast ");
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                recordAnalytics();
            }
            // A broadcast that asks for CD journal information starts a new fetch only if the
            // analytics submit preference is true; otherwise, unless the intent carries an
            // "AlbumItem" extra, it falls to the refresh below.
            boolean getCdJournal = intent.getBooleanExtra("get_cdjournal_information", false);
            if (getCdJournal && mMyPref.getAnalyticsEventSubmit()) {
                getCDjorunalInformation();
            } else if (!intent.hasExtra("AlbumItem")) {
                // onResume is called directly as a refresh; it rebinds nothing already bound and
                // re-runs detection and list rebuilding.
                onResume();
            }
        }
    };

    /**
     * Stores the compilation flag; setFragment passes it to each new fragment and uses it to
     * bypass its same-type check.
     */
    @Override
    public void setCompilation(boolean isCompilation) {
        this.isCompilation = isCompilation;
    }

    /**
     * Builds the screen in order: tab controller, application and exception handler setup, layout
     * and button listeners, drawer and ranking WebView, the first-launch permission path, restore
     * state, and finally the multicast lock.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Created before setContentView and before any fragment lookup, because onResume and
        // setFragment call getFragmentTabsControler.
        mFragmentTabsControler = new FragmentTabsControler(getFragmentManager(), R.id.song_list_container);

        mApplication = MyApplication.getMyApplication();
        // bootCount is set to 1 while this activity lives and reset to 0 in onDestroy.
        MyApplication.getMyApplication().bootCount = 1;
        // Replaces the default uncaught-exception handler for every thread in the process, not
        // only this activity.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication) getApplication()));

        mActivity = this;
        mResources = getResources();
        // Each onCreate replaces the static handler with a new one on the main looper.
        mHandler = new Handler(getMainLooper());
        mInputMethodManager = ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE));
        mMyPref = new MyPreferences(this);
        mCdJournalRequestManager = new CDJournalRequestManager();

        //一時ファイルを削除
        JacketDataManager.deleteTempBitmap(mActivity);

        ((MyApplication) getApplication()).setAlive(true);
        // Views are looked up only after this call; every findViewById below depends on the layout
        // being set.
        setContentView(R.layout.activity_playlist);
        mArtistTabsProgressBarLayout = findViewById(R.id.progress_loading);

        // Tab buttons share onClick, which tells them apart by view id.
        findViewById(R.id.artist_button).setOnClickListener(this);
        findViewById(R.id.album_button).setOnClickListener(this);
        findViewById(R.id.song_button).setOnClickListener(this);
        findViewById(R.id.searchCard_button).setOnClickListener(this);


        // ランキングボタン
        findViewById(R.id.ranking_button).setOnClickListener(this);

        // Both setups read fields set above (mResources, mActivity), so they must stay after those
        // assignments.
        setupSideMenu();
        setupWebView();
        findViewById(R.id.playlist_playing).setOnClickListener(this);


        // アプリ初回起動時の処理
        if (mMyPref.isFirstLaunch()) {

            // READ_EXTERNAL_STORAGE exists from API 16, so older systems ask for
            // WRITE_EXTERNAL_STORAGE instead. Without the grant, the first-launch scan waits for
            // the MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FIRST_LAUNCH answer.
            String permission = Build.VERSION.SDK_INT < 16
                    ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;

            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

                // 許可(パーミッション)を取得
                ActivityCompat.requestPermissions(this, new String[]{permission},
                        MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FIRST_LAUNCH);
            } else {
                // Permission already granted: the first-launch library scan starts at once.
                firstLaunchApp();
            }
        }


        ((MyApplication) getApplication()).RemoteLinkLoginOnLaunch();

        playlist_activity = findViewById(R.id.playlist_activity);
        cdInfoView = findViewById(R.id.cdinfoview);
        // The CD information panel starts hidden; onBackPressed hides it again when the user backs
        // out of it.
        cdInfoView.setVisibility(View.GONE);
        mCdInfoControl = new CdInfoControl();

        //復帰情報の初期化
        initRestoreInfo();

        //画面、サーチカード情報の復帰
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // initRestoreInfo runs first so defaults exist when a saved string is missing or fails to
        // parse. restoreScreenInfo assigns a parsed array by its first number, so the key suffix
        // only picks which stored string is read.
        restoreScreenInfo(RESTORE_PREF_KEY1 + PlayListFragment.fragment_type.searchCard.ordinal());
        restoreScreenInfo(RESTORE_PREF_KEY1 + PlayListFragment.fragment_type.artist.ordinal());
        restoreScreenInfo(RESTORE_PREF_KEY1 + PlayListFragment.fragment_type.album.ordinal());
        restoreScreenInfo(RESTORE_PREF_KEY1 + PlayListFragment.fragment_type.track.ordinal());
        // Screen to reopen, falling back to the artist list when nothing was saved.
        saveFragmentTypeOrdinal1 = prefs.getInt(RESTORE_PREF_SAVE_RETURN_SCREEN, PlayListFragment.fragment_type.artist.ordinal());

        // OEM builds hide the ranking tab; the same check trims rows from the side drawer.
        if (UtilFunc.isOEMVersion()) {
            LinearLayout ranking_layout = findViewById(R.id.ranking_layout);
            ranking_layout.setVisibility(View.GONE);
        }


        // Multicastパケットを受信するので、ロックをかけたままにする
        if (mMultiCastLock == null) {
            // Reference counted, so the single release in onDestroy balances this single acquire.
            mMultiCastLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createMulticastLock("com.example.app.multicastlock");
            mMultiCastLock.setReferenceCounted(true);
            mMultiCastLock.acquire();
        }
    }

    /**
     * Registered by the artist tabs fragment; onNewIntent invokes it.
     */
    public void setTransitArtistTab(PlayListActivity.TransitArtistTab transitArtistTab) {
        this.transitArtistTab = transitArtistTab;
    }

    // 再生を止め、復帰情報をクリアしてライブラリを再読み込みする
    private void reloadList() {
        // Playback stops before the library is rebuilt; a null service throws and the catch
        // ignores it.
        try {
            mService.Stop();
        } catch (Exception e) {
        }
        // Slots 1 to 3 of the four tap-index arrays are cleared, while slot 0 stays because it
        // names the screen the array belongs to and restoreScreenInfo routes saved strings by it.
        isReturnScreen = false;
        arrPlayListTapIndex[1] = null;
        arrPlayListTapIndex[2] = null;
        arrPlayListTapIndex[3] = null;
        arrArtistListTapIndex[1] = null;
        arrArtistListTapIndex[2] = null;
        arrArtistListTapIndex[3] = null;
        arrAlbumListTapIndex[1] = null;
        arrAlbumListTapIndex[2] = null;
        arrAlbumListTapIndex[3] = null;
        arrTrackListTapIndex[1] = null;
        arrTrackListTapIndex[2] = null;
        arrTrackListTapIndex[3] = null;

        // Same API 16 permission rule as in onCreate; the RELOAD request code makes
        // onRequestPermissionsResult run the reload after a grant.
        String permission = Build.VERSION.SDK_INT < 16
                ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission},
                    MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_RELOAD);
        } else {
            // Keeps the screen on during the reload; onResume clears the flag again when the list
            // is refreshed.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The ReloadTask callback may arrive off the main thread, so its dialogs and refresh
            // are posted to mHandler.
            mReloadTask = new ReloadTask(mActivity, new ReloadTask.ReloadCallback() {
                @Override
                public void onFinish(final boolean success, final boolean cancelled) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The error dialog appears only for a failure that was not a cancel; a
                            // cancelled reload just refreshes.
                            if (!success && !cancelled) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.dialog_error);
                                builder.setMessage(R.string.dialog_db_faild);
                                builder.setPositiveButton(R.string.dialog_ok, null);
                                builder.show();
                            }
                            // After a successful reload with the analytics submit preference set,
                            // the CD journal fetch follows and its broadcast triggers the refresh;
                            // in every other case the screen refreshes and list analytics are
                            // recorded now.
                            if (success && !cancelled && mMyPref.getAnalyticsEventSubmit()) {
                                getCDjorunalInformation();
                            } else {
                                onResume();
                                recordAnalytics();
                            }
                        }
                    });
                }
            });
            // THREAD_POOL_EXECUTOR lets the reload run alongside other AsyncTasks instead of
            // queuing on the serial default executor.
            mReloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            // The .toc move runs in parallel with the reload; moveTocFileTask does nothing if
            // detection has not created mDetectionDataMove yet.
            moveTocFileTask(this);
        }
    }

    /**
     * Moves .toc files through the detector's Flowable; results are ignored and errors only
     * printed. The subscription joins mCompositeDisposableUpdate, so onPause cancels it.
     */
    private void moveTocFileTask(Context context) {
        DisposableSubscriber<Boolean> subscriber = new DisposableSubscriber<Boolean>() {
            @Override
            public void onNext(Boolean result) {
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }
        };
        DetectionDataMove detectionDataMove = mDetectionDataMove;
        if (detectionDataMove != null) {
            // Runs on a new thread and delivers to the main thread.
            mCompositeDisposableUpdate.add(detectionDataMove.moveTocFileFlowable(context)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(subscriber));
        }
    }

    // データ移動の検出を開始する。開始した場合はtrueを返す
    private boolean detectionDataMoveTask(Context context) {
        // Handles the detection result on the main thread: pair.first asks for a reload, and the
        // size of the map in pair.second feeds the SD-card check.
        DisposableSubscriber<Pair<Boolean, Map<String, String>>> subscriber = new DisposableSubscriber<Pair<Boolean, Map<String, String>>>() {
            @Override
            public void onNext(Pair<Boolean, Map<String, String>> pair) {
                Log.i(TAG, "detectionDataMove=" + String.valueOf(pair.first) + ", " + pair.second.size());
                // SDカードがマウントされているが書き込みできない
                boolean sdCardNotWritable = !TextUtils.isEmpty(new SDRead().getSDMountDir(getApplication()))
                        && !new SDWritableCheck(getApplication()).accessCheck(getApplication());
                // When an SD card is mounted but not writable and either the detector found
                // entries or songs are saved to the SD card, the user is asked to grant SD access
                // before anything else happens.
                if (sdCardNotWritable && (pair.second.size() > 0 || mMyPref.isSaveToSDCard())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.info);
                    builder.setMessage(R.string.cdreco_sd_permission);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passing true requests access even when the save-to-SD preference is
                            // off.
                            grantPermissionSDCard(true);
                        }
                    });
                    // Skips the dialog while the activity is finishing, when showing it could
                    // fail.
                    if (!isFinishing()) {
                        builder.show();
                    }
                } else if (pair.first) {
                    if (!isFinishing()) {
                        Log.i(TAG, "=== Data Detection --> reload start !!");
                        if (mDetectionDataMove != null) {
                            mDetectionDataMove.resetDetection();
                        }
                        reloadList();
                    }
                } else {
                    // Nothing to reload: reset the detector and continue the onResume work that
                    // stopped when detection started.
                    if (mDetectionDataMove != null) {
                        mDetectionDataMove.resetDetection();
                    }
                    onResume();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors reach Crashlytics only when the privacy opt setting returns true.
                if (mMyPref.getPrivacyOptInOut()) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }
        };
        // One detector per activity instance, kept for later onResume calls.
        if (mDetectionDataMove == null) {
            mDetectionDataMove = new DetectionDataMove(this);
        }
        boolean started = false;
        // Starts detection only when the detector reports it has not executed; the boolean result
        // tells onResume whether to show the progress layout and stop.
        if (!mDetectionDataMove.getExecuteDetection()) {
            // The UUID comes from SharedPreferences named after the package, opened with mode 0
            // (MODE_PRIVATE).
            String uuid = LyricsMessage.createUUID(getSharedPreferences(getApplicationContext().getPackageName(), 0));
            Log.i(TAG, "===== detectionDataMove =====");
            // Detection runs on the computation scheduler and reports on the main thread; onPause
            // cancels it through mCompositeDisposableUpdate.clear.
            mCompositeDisposableUpdate.add(mDetectionDataMove.detectionDataMoveFlowable(context, uuid)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(subscriber));
            started = true;
        } else {
            Log.i(TAG, "!! detectionDataMove used !!");
        }
        return started;
    }


    /**
     * onPause writes under the same names as literal strings, so these constants and those
     * literals must match.
     */
    private static final String RESTORE_PREF_SAVE_RETURN_SCREEN = "PREF_SAVE_RETURN_SCREEN";
    private static final String RESTORE_PREF_KEY1 = "PREF_SAVE_RETURN_INFO";
    private CdInfoControl mCdInfoControl;
    /**
     * 作品リスト上でのタップ位置の退避検索カード
     */

    private Integer[] arrPlayListTapIndex = new Integer[4];


    /**
     * 作品リスト上でのタップ位置の退避アーティスト画面
     */

    private Integer[] arrArtistListTapIndex = new Integer[4];


    /**
     * 作品リスト上でのタップ位置の退避アルバム画面
     */

    private Integer[] arrAlbumListTapIndex = new Integer[4];


    /**
     * 作品リスト上でのタップ位置の退避 作品画面
     */

    private Integer[] arrTrackListTapIndex = new Integer[4];

    /**
     * このACTIVITYに復帰しているとみなすフラグ
     */
    private boolean isReturnScreen = false;

    /**
     * 復帰する再生曲情報のポジション
     */
    private int restorePlayingPostion = 0;

    /**
     * 復帰する表示サーチカード情報
     */
    private String restorePlayingSeachCardName = null;

    /**
     * 復帰時再生曲のTrackData
     */
    private String restorePlayingTrackData = null;

    /**
     * Kept so checkExchangingTheSD does not open a second SD-exchange dialog while one is showing.
     */
    private AlertDialog mAlertSDCardExchange;

    /**
     * Days until the next backup reminder; added with Calendar.DAY_OF_MONTH, so month lengths are
     * taken into account.
     */
    private static final int BACK_UP_RECOMMEND_NEXT_DAY_PERIOD = 180;
    /**
     * Ripping count at or above which the backup reminder shows regardless of date.
     */
    private static final int BACKUP_RECOMMEND_RIPPING_COUNT_PERIOD = 100;
    /**
     * Kept so checkAndShowBackupRecommendDialog can return while the reminder is still on screen.
     */
    private AlertDialog mBackupRecommendAlertDialog = null;


	/**
	 * Drops a drawer entry in OEM builds. It is called right after the entry is added, so the list
	 * keeps its display order whether or not the entry stays.
	 */
	private void checkArrayItem(List<Object > list, Object sideMenuListItem) {
		if (UtilFunc.isOEMVersion()) {
			list.remove(sideMenuListItem);
		}
	}

	/**
	 * Builds the left drawer: a list of section headers and rows in display order, each row
	 * carrying a menu_index_ id, plus a click handler that runs the matching options-menu action
	 * and closes the drawer.
	 */
	private void setupSideMenu() {

		// アクションバーのアイコンをドロワーボタンに
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Swaps the up-arrow image for the drawer icon; setHomeAsUpIndicator gives up quietly when
		// the action bar views do not have the expected shape.
		this.setHomeAsUpIndicator(R.drawable.ic_drawer);

		// サイドメニューの設定
		mSideMenu = new SimpleSideDrawer(this);
		// The drawer's content view has to be set before findViewById on mSideMenu can find
		// R.id.leftList below.
		mSideMenu.setLeftBehindContentView(R.layout.sidemenu_playlist);


		// The list is typed Object so headers and rows of different classes can share one adapter.
		List<Object > list = new ArrayList<Object >();

		// セクション(お知らせ)
		SideMenuListItemSection sideMenuListItemSectionNoti = new SideMenuListItemSection();
		sideMenuListItemSectionNoti.setTextData(mResources, R.string.sidemenu_section_title_notification);

		// お知らせ
		SideMenuListItemEx sideMenuListItemNoti = new SideMenuListItemEx();
		// Each row decodes its icon bitmap now, so the drawer holds these bitmaps for the life of
		// the activity.
		sideMenuListItemNoti.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_oshirase));
		sideMenuListItemNoti.setTextData(mResources, R.string.sidemenu_item_title_notification);
		sideMenuListItemNoti.setDespData(mResources, R.string.sidemenu_item_title_notification_desp);
		// The menu_index_ ids passed to setItemID must stay in step with the cases of the click
		// switch below; changing one without the other opens the wrong screen.
		sideMenuListItemNoti.setItemID(menu_index_info);

		// セクション(CD/mobileインポート)
		SideMenuListItemSection sideMenuListItemSectionCdMenu = new SideMenuListItemSection();
		sideMenuListItemSectionCdMenu.setTextData(mResources, R.string.sidemenu_section_title_cdmenu);

		// CDインポート
		SideMenuListItem sideMenuListItemIRipCD = new SideMenuListItem();
		sideMenuListItemIRipCD.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_torikomi));
		sideMenuListItemIRipCD.setTextData(mResources, R.string.sidemenu_item_title_rip_cd);
		sideMenuListItemIRipCD.setItemID(menu_index_cdripper);

		// CD書き込み
		SideMenuListItem sideMenuListItemCDCreate = new SideMenuListItem();
		sideMenuListItemCDCreate.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_kakidashi));
		sideMenuListItemCDCreate.setTextData(mResources, R.string.sidemenu_item_title_burn_cd);
		sideMenuListItemCDCreate.setItemID(menu_index_cdcreater);
		
		// バックアップ
		SideMenuListItem sideMenuListItemBackup = new SideMenuListItem();
		sideMenuListItemBackup.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_backup));
		sideMenuListItemBackup.setTextData(mResources, R.string.sidemenu_item_title_backup);
		sideMenuListItemBackup.setItemID(menu_index_backup);

		// 復元
		SideMenuListItem sideMenuListItemRestore = new SideMenuListItem();
		sideMenuListItemRestore.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_fukugen));
		sideMenuListItemRestore.setTextData(mResources, R.string.sidemenu_item_title_restore);
		sideMenuListItemRestore.setItemID(menu_index_restore);

		// セクション(プレイリスト)
		SideMenuListItemSection sideMenuListItemSectionPlayList = new SideMenuListItemSection();
		sideMenuListItemSectionPlayList.setTextData(mResources, R.string.sidemenu_section_title_playlist);

		// プレイリスト更新
		SideMenuListItem sideMenuListItemReLoad = new SideMenuListItem();
		sideMenuListItemReLoad.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_koushin));
		sideMenuListItemReLoad.setTextData(mResources, R.string.sidemenu_item_title_update);
		sideMenuListItemReLoad.setItemID(menu_index_update);

		// セクション(オプション)
		SideMenuListItemSection sideMenuListItemSectionOptions = new SideMenuListItemSection();
		sideMenuListItemSectionOptions.setTextData(mResources, R.string.sidemenu_section_title_options);

		// mimasshi
		SideMenuListItemEx sideMenuListItemEx = new SideMenuListItemEx();

		// The icon is obtained through an ImageView and cast to BitmapDrawable, so this resource
		// has to resolve to a bitmap drawable or the cast throws.
		Drawable dr = ResourcesCompat.getDrawable(getResources(), R.drawable.mimasshi_off, null);
		ImageView obj = new ImageView(getBaseContext());
		obj.setImageDrawable(dr);

		sideMenuListItemEx.setImagaData(((BitmapDrawable) obj.getDrawable()).getBitmap());
		sideMenuListItemEx.setTextData(mResources, R.string.sidemenu_item_title_nearby);
		sideMenuListItemEx.setDespData(mResources, R.string.sidemenu_item_title_nearby_desp);

		// The nearby row's click opens the same action as the R.id.view_lyrics menu item.
		sideMenuListItemEx.setItemID(menu_index_nearby);

		// セクション(設定)
		SideMenuListItemSection sideMenuListItemSectionSetting = new SideMenuListItemSection();
		sideMenuListItemSectionSetting.setTextData(mResources, R.string.sidemenu_section_title_settings);

		// 設定
		SideMenuListItem sideMenuListItemSetting = new SideMenuListItem();
		sideMenuListItemSetting.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_settei));
		sideMenuListItemSetting.setTextData(mResources, R.string.sidemenu_item_title_settings);
		sideMenuListItemSetting.setItemID(menu_index_setting);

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
		sideMenuListItemCompatible.setItemID(menu_index_device);

		// セクション(アプリ情報)
		SideMenuListItemSection sideMenuListItemSectionAppInformation = new SideMenuListItemSection();

		sideMenuListItemSectionAppInformation.setTextData(mResources, R.string.sidemenu_section_title_app_information);

		// お問い合わせ
		SideMenuListItem sideMenuListItemContactUs = new SideMenuListItem();
		sideMenuListItemContactUs.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_contact_us));
		sideMenuListItemContactUs.setTextData(mResources, R.string.sidemenu_item_title_contact_us);
		sideMenuListItemContactUs.setItemID(menu_index_contact_us);

		// ヘルプ
		SideMenuListItem sideMenuListItemHelp = new SideMenuListItem();
		sideMenuListItemHelp.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_help));
		sideMenuListItemHelp.setTextData(mResources, R.string.sidemenu_item_title_help);
		sideMenuListItemHelp.setItemID(menu_index_help);

		// アプリのバージョン情報
		SideMenuListItem sideMenuListItemVersion = new SideMenuListItem();
		sideMenuListItemVersion.setImagaData(BitmapFactory.decodeResource(mResources, R.drawable.sidemenu_version));
		sideMenuListItemVersion.setTextData(mResources, R.string.sidemenu_item_title_version);
		sideMenuListItemVersion.setItemID(menu_index_version);

		// 末尾
		SideMenuListItemSection sideMenuListItemSectionUWAAN = new SideMenuListItemSection();

		// In OEM builds checkArrayItem removes the notification section and row, the options
		// section and nearby row, the mobile section and compatible-devices row, and the contact
		// row; the app-information section header stays.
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
		this.checkArrayItem(list, sideMenuListItemContactUs);
		list.add(sideMenuListItemHelp                 );
		list.add(sideMenuListItemVersion              );

		// The closing section header is added with no text.
		list.add(sideMenuListItemSectionUWAAN);

		// Adapterを生成
		SideMenuAdapter adapter = new SideMenuAdapter(this, 0, list);

		// サイドメニューにAdapterを設定
		ListView leftListView = (ListView) mSideMenu.findViewById(R.id.leftList);
		// The adapter's getItemId supplies the long id that the click switch casts to int.
		leftListView.setAdapter(adapter);
		// Drawer rows do no work themselves: they pass the matching item from mMenu to
		// onOptionsItemSelected. This needs onCreateOptionsMenu to have run so mMenu is set, and
		// the items it hid are still found by findItem.
		leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// リストがクリックされた際の動作を記述
				switch ((int)id) {
					// Each case opens its action first and then closes the drawer.
					case menu_index_info:
						// お知らせ
						onOptionsItemSelected(mMenu.findItem(R.id.action_info));
						mSideMenu.closeLeftSide();
						break;
					case menu_index_cdripper:
						// CDインポート
						onOptionsItemSelected(mMenu.findItem(R.id.action_cdripper));
						mSideMenu.closeLeftSide();
						break;
					case menu_index_cdcreater:
						// CD書き込み
						onOptionsItemSelected(mMenu.findItem(R.id.action_cdcreater));
						mSideMenu.closeLeftSide();
						break;
					case menu_index_backup:
						// バックアップ
						onOptionsItemSelected(mMenu.findItem(R.id.action_backup));
						mSideMenu.closeLeftSide();
						break;
					case menu_index_restore:
						// 復元
						onOptionsItemSelected(mMenu.findItem(R.id.action_restore));
						mSideMenu.closeLeftSide();
						break;
					case menu_index_update:
						// プレイリスト更新(再読み込み)
						onOptionsItemSelected(mMenu.findItem(R.id.action_reload));
						mSideMenu.closeLeftSide();
						break;
					// The nearby row dispatches to the R.id.view_lyrics menu action.
					case menu_index_nearby:
						// オプション(mimasshi)
						onOptionsItemSelected(mMenu.findItem(R.id.view_lyrics));
						mSideMenu.closeLeftSide();
						break;
					case menu_index_setting:
						// 設定
						onOptionsItemSelected(mMenu.findItem(R.id.action_setting));
						mSideMenu.closeLeftSide();
						break;
					case menu_index_device:
						// 互換デバイス
						onOptionsItemSelected(mMenu.findItem(R.id.action_compatible_devices));
						mSideMenu.closeLeftSide();
						break;
					case menu_index_contact_us:
						// お問い合わせ
						onOptionsItemSelected(mMenu.findItem(R.id.action_contact_us));
						mSideMenu.closeLeftSide();
						break;
					case menu_index_help:
						// ヘルプ
						onOptionsItemSelected(mMenu.findItem(R.id.action_help));
						mSideMenu.closeLeftSide();
						break;
					case menu_index_version:
						// アプリのバージョン情報
						onOptionsItemSelected(mMenu.findItem(R.id.action_version));
						mSideMenu.closeLeftSide();
						break;
					default:
						break;
				}
			}
		});

	}

	/**
	 * Configures the ranking WebView: a custom user agent, JavaScript and DOM storage, a progress
	 * dialog while pages load, and an error dialog that returns the user to the artist tab.
	 */
	private void setupWebView() {

		final WebView webview_ranking = (WebView) findViewById(R.id.webView_ranking);
		String ua = webview_ranking.getSettings().getUserAgentString();
		// "cdreco" is appended directly to the stock user agent string.
		webview_ranking.getSettings().setUserAgentString(ua + "cdreco");
		webview_ranking.getSettings().setDomStorageEnabled(true);
		webview_ranking.getSettings().setJavaScriptEnabled(true);
		webview_ranking.getSettings().setLoadWithOverviewMode(true);
		webview_ranking.getSettings().setUseWideViewPort(true);
		webview_ranking.setWebViewClient(new WebViewClient() {
			// One progress dialog per WebViewClient; the page callbacks share it and set it to
			// null after dismissing.
			private ProgressDialog webViewProgressDialog = null;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// URLs with this fixed prefix open in an external viewer, and returning true stops
				// the WebView from loading them; returning false keeps other URLs inside the
				// WebView.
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

				// about:blank is loaded to empty the view and gets no dialog; the isShowing check
				// stops a redirect from opening a second dialog.
				if (!url.equals("about:blank")
						&& (webViewProgressDialog == null || !webViewProgressDialog.isShowing())) {
					webViewProgressDialog = new ProgressDialog(mActivity);
					webViewProgressDialog.setMessage(mResources.getString(R.string.webView_ranking_progress_now_loading));
					webViewProgressDialog.setCancelable(false);

					// A dialog shown on a finishing activity can fail, so show is skipped then.
					if (!mActivity.isFinishing()) {
						webViewProgressDialog.show();
					}
				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);

				if (webViewProgressDialog != null
						&& webViewProgressDialog.isShowing()) {
					if (!mActivity.isFinishing()) {
						webViewProgressDialog.dismiss();
					}
					webViewProgressDialog = null;
				}

				// Set by setFragment on the first ranking load; clearing history here means the
				// back key cannot return to the page shown before the ranking tab opened.
				if (mFirstLoadingWebView) {
					webview_ranking.clearHistory();
					mFirstLoadingWebView = false;
				}

			}

			// On a load error the progress dialog is closed, the page blanked and a non-cancelable
			// dialog shown whose OK button moves to the artist tab.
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

				// Bad URL, connect and host-lookup errors show the not-connected message; the
				// redirect loop and other codes keep the unknown-error message.
				int msgID = R.string.webView_ranking_error_dialog_message_unknown;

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

				// Blanking the page hides the WebView's error page behind the dialog.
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
						// Simulates a tap on the artist tab so the usual onClick path runs.
						ImageButton btn = (ImageButton)findViewById(R.id.artist_button);
						btn.performClick();
					}

					@Override
					public void doNegativeClick() {
					}
				});

				if (!mActivity.isFinishing()) {
					dlf.show(getFragmentManager(), "errorDialog");
				}

			}
		});
	}

	/**
	 * The back key first closes an open drawer, then steps back through ranking WebView history
	 * while the ranking list is shown; otherwise the default handling leads to onBackPressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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

	/**
	 * Finds the action bar's home view and sets the image of its sibling. It does nothing unless
	 * the parent holds exactly two children, the home view and the up indicator.
	 */
	private void setHomeAsUpIndicator(int resId) {

		final View home = findViewById(android.R.id.home);

		if (home == null) {
			return;
		}

		final ViewGroup parent = (ViewGroup) home.getParent();

		final int childCount = parent.getChildCount();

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

		// Resets the remembered return screen to the artist list and the four tap-index arrays to
		// their defaults. In each array slot 0 holds the fragment_type ordinal naming the screen;
		// slots 1 to 3 hold list positions, or null, at the first level, the second level and, for
		// artists, the compilation track level.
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
	 * Only a task in the RUNNING state counts; a PENDING or FINISHED task returns false.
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

    /**
     * Resumes the action that asked for storage permission. After a denial it shows the settings
     * dialog when shouldShowRequestPermissionRationale returns false, which is the case once the
     * user has chosen not to be asked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    deleteContentsStart(backupTracks);
                } else {
                    // The rationale check on API 16 and up tests READ_EXTERNAL_STORAGE for every
                    // request code, whichever permission was requested.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Build.VERSION.SDK_INT >= 16 ?
                                    Manifest.permission.READ_EXTERNAL_STORAGE :
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showDialogSettingPermission();
                    }
                }
                break;

            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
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

            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_DOWNLOAD:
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

            // Same reload as reloadList, started here after the grant; unlike reloadList it does
            // not also start the .toc move.
            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_RELOAD:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    mReloadTask = new ReloadTask(mActivity, new ReloadTask.ReloadCallback() {
                        @Override
                        public void onFinish(final boolean result, final boolean cancelled) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!result && !cancelled) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                        builder.setTitle(R.string.dialog_error);
                                        builder.setMessage(R.string.dialog_db_faild);
                                        builder.setPositiveButton(R.string.dialog_ok, null);
                                        builder.show();
                                    }

                                    // Success with the analytics submit preference set goes to the
                                    // CD journal fetch; success without it, failure and cancel all
                                    // refresh the screen and record list analytics.
                                    if (result && !cancelled) {
                                        if (mMyPref.getAnalyticsEventSubmit()) {
                                            getCDjorunalInformation();
                                        } else {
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
                    // Runs on the thread pool so it does not wait behind other AsyncTasks.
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
            // A grant starts the first-launch scan; without it the app stays unscanned until a
            // later launch or manual reload.
            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FIRST_LAUNCH:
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

    /**
     * Rebuilds the screen and is also called directly as a refresh by receivers and task
     * callbacks. Each early return below leaves the current list in place: detection just started,
     * a search card list after first boot, a reload in progress, or an artist tabs view already
     * built.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Binds only while no service is held; the same connection object is reused.
        if (null == mService) {
            Intent serviceIntent = new Intent(PlayListActivity.this, AudioPlayService.class);
            // Flags 0 omit BIND_AUTO_CREATE, so the binding connects only if the playback service
            // is already running.
            bindService(serviceIntent, mServiceConnection, 0);
        }

        // Clears the keep-screen-on flag set by reloads, since a refresh means the reload has
        // ended.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PlayListFragment playListFragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
        // A throwaway fragment lets the mType checks below work before any list has been added.
        if (playListFragment == null) {
            playListFragment = new PlayListFragment();
        }

        // Resets the application's not-restore flag on each resume.
        mApplication.setNotRestoreScreen(false);

        // A CD journal progress dialog left open from a fetch is closed here.
        if (null != mDialog && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        // Registered before any of the early returns below. That way the unregister in onPause
        // always has a matching registration. The receiver itself calls onResume, so an earlier
        // registration goes first: one broadcast reaches it once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateProgessReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateProgessReceiver, new IntentFilter("UPDATE_ALBUM_INFOR_BROADCAST"));

        // Detection just started: show the progress layout and stop; the detection result later
        // prompts, reloads or calls onResume again.
        if (detectionDataMoveTask(PlayListActivity.this)) {
            mArtistTabsProgressBarLayout.setVisibility(View.VISIBLE);
            return;
        }

        // After first boot a search card screen is left as it is.
        if (!isFirstBoot && playListFragment.mType == PlayListFragment.fragment_type.searchCard) {
            return;
        }

        // A running reload gets its progress dialog shown again, since onPause dismissed it.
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

        // Started here and stopped in onPause, so the monitor runs only while this screen is in
        // front.
        mRemoteLinkTimer = MyApplication.StartRemoteLinkLoginMonitor();

        // The backup reminder is checked on each full refresh and never stacks, since the check
        // returns while one is showing.
        checkAndShowBackupRecommendDialog();
        try {
            // On a plain refresh, not a tab change or first boot, the second-level positions are
            // cleared and a track-level screen is remembered as its parent. For example, from
            // artistTrack the saved screen becomes the artist list, so the next launch opens
            // artists.
            if (!isFirstBoot && !isReturnScreen) {
                arrPlayListTapIndex[2] = null;
                if (this.isCompilation) {
                    arrArtistListTapIndex[3] = null;
                } else {
                    arrArtistListTapIndex[2] = null;
                }
                arrAlbumListTapIndex[2] = null;
                arrTrackListTapIndex[1] = null;

                // Track lists map to their parent screen; other types are saved as they are.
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

                // The restore markers are reset so the player is not reopened from this refresh.
                mMyPref.setIsResore(false);
                mMyPref.setRestorePlayFlg(false);
            }
        } catch (Exception ex) {
            Log.d("DEBUG", "Exception:" + ex);
            // Any failure here resets the whole restore state rather than leaving it half updated.
            initRestoreInfo();
        }

        // A search card renamed elsewhere is copied into the open fragment's data once, then
        // marked as handled.
        if (!SearchCardEditName.getInstance().isSearchCardNameUpdated()) {
            if (playListFragment != null && playListFragment.mSearchCardData != null && playListFragment.mSearchCardData.SearchCard != null) {
                playListFragment.mSearchCardData.SearchCard = SearchCardEditName.getInstance().getUpdateName();
            }
            SearchCardEditName.getInstance().setStateUpdate(true);
        }

        // After an edit finishes, a track list is replaced by its parent list, because the edited
        // album may have changed.
        if (((MyApplication) this.getApplication()).getFinishEditFlag()) {
            ((MyApplication) this.getApplication()).setFinishEditFlag(false);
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
            // After a restore finishes, the parent list of the current family is rebuilt with
            // overWrite true, so it reloads even when that type is already shown.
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
            // With no list yet, the artist list opens, or the ranking screen when the user came
            // from the ranking tab.
            if (playListFragment.mType == PlayListFragment.fragment_type.none) {
                if (!((MyApplication) getApplication()).isFromRankingTab())
                    setFragment(true, false, PlayListFragment.fragment_type.artist, null);
                else
                    setFragment(true, false, PlayListFragment.fragment_type.ranking, null);
            } else {
                // The fragment's type and its artist, album and search card data are captured
                // before the rebuild replaces it.
                PlayListFragment.fragment_type saveType = PlayListFragment.fragment_type.artist;

                TrackData artistData = null, albumData = null, searchCardData = null;
                if (null != playListFragment) {
                    saveType = playListFragment.mType;
                    artistData = playListFragment.mArtistData;
                    albumData = playListFragment.mAlbumData;
                    searchCardData = playListFragment.mSearchCardData;
                }

                // Rebuilds only when this app's process is in the foreground and the screen is on;
                // otherwise the current list is left alone.
                ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
                if (null != appProcesses) {
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        if (appProcess.processName.equals(getPackageName()) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                            boolean isScreenOn = false;
                            if (Build.VERSION.SDK_INT < 20) {
                                isScreenOn = pm.isScreenOn();
                            } else {
                                isScreenOn = pm.isInteractive();
                            }
                            // isScreenOn is used before API 20 and isInteractive from then on.
                            if (!isScreenOn) {
                                return;
                            }

                            // Top-level screens are rebuilt without a back-stack entry;
                            // track-level screens are rebuilt with one and with their captured
                            // data.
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
                            // The rebuild is done once for the matching process, so the loop ends
                            // here.
                            return;
                        }
                    }
                }
            }
        } else {
            // In compilation mode only the options menu is refreshed.
            this.invalidateOptionsMenu();
        }
    }

    /**
     * Stores a tapped list position in the slot for the current screen: slot 1 for top-level
     * lists, slot 2 for track lists and the compilation album list, slot 3 for the compilation
     * track list. Nothing is stored when no list fragment exists.
     */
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

    /**
     * Remembers the track, then shows the CD information dialog if the analytics submit preference
     * is true, or goes straight to the ranking display otherwise.
     */
    @Override
    public void onCdInfoActionClick(Bitmap bitmap, TrackData trackData) {
        mSelectedTrackData = trackData;

        MyPreferences pref = new MyPreferences(this);

        mCdInfoControl.initData(mActivity, trackData);
        if (pref.getAnalyticsEventSubmit()) {
            mCdInfoControl.show(getFragmentManager(), "cdinfo_dialog");
        } else {
            mCdInfoControl.doShowRankingDisplayFunction();
        }
    }

    /**
     * A questionnaire_completed extra of "YES" reopens the CD information dialog; the ARTIST_TABS
     * value runs the registered artist tab callback if there is one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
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

    /**
     * Cancels detection flows, unregisters the receiver, hides a reload dialog, saves the return
     * screen and tap indexes, and stops the remote link monitor.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // clear cancels the flows but keeps the container open for the next onResume.
        mCompositeDisposableUpdate.clear();
        try {
            Log.e("jdoe", "unregister broadcast");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateProgessReceiver);
        } catch (Exception e) {
        }

        // Only the dialog is dismissed; the reload task itself keeps running.
        if (mReloadTask != null && mReloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            mReloadTask.dismissDialog();
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        try {
            // Each array is saved as four comma-separated values, with null written as the text
            // "null"; for example an artist array holding its ordinal, 5, 12 and null becomes that
            // ordinal followed by ",5,12,null", which restoreScreenInfo parses back.
            editor.putInt("PREF_SAVE_RETURN_SCREEN", saveFragmentTypeOrdinal1);

            String searchCard = "PREF_SAVE_RETURN_INFO" + PlayListFragment.fragment_type.searchCard.ordinal();
            String strParam = "";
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
            editor.commit();
        } catch (Exception ex) {
            // If saving fails, defaults are written instead: the artist screen and each array with
            // only its screen ordinal.
            Log.d("DEBUG", "Exception:" + ex);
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

        // Stops the monitor started in onResume.
        MyApplication.StopRemoteLinkLoginMonitor(mRemoteLinkTimer);
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
    }

	/**
	 * Unregisters the playback callback, unbinds, disposes the nearby requests, marks the app as
	 * no longer alive and releases the multicast lock.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mService != null) {
				mService.unregisterCallback(mAudioPlayCallback);
			}
		} catch (RemoteException e) {
		}
		try {
			// unbindService throws when no binding exists; the catch ignores that.
			unbindService(mServiceConnection);
		} catch (Exception e) {
		}
		// dispose, unlike clear, leaves the container unusable; this instance is being destroyed
		// anyway.
		mCompositeDisposable.dispose();
		mApplication.bootCount = 0; // 最後のウィンドウが終了した
		((MyApplication) getApplication()).setAlive(false);
		// Matches the acquire in onCreate.
		mMultiCastLock.release();
		mMultiCastLock = null;
	}

	/**
	 * Back steps up one level inside the list hierarchy and leaves the activity only from the top
	 * levels.
	 */
	@Override
	public void onBackPressed(){
        // An open CD information panel is logged and closed first.
        if(cdInfoView.getVisibility() == View.VISIBLE){
            mCdInfoControl.sendLog();
            cdInfoView.setVisibility(View.GONE);
            return;
        }
        // Back is ignored while the artist tabs progress layout is showing.
        if (mArtistTabsProgressBarLayout.getVisibility()== View.VISIBLE ){
            return;
        }

        PlayListFragment playlist = (PlayListFragment)getFragmentManager().findFragmentByTag( "song_list" );
        // An open artist tabs view is treated as an artist track list, so back returns to the
        // artist list.
        if ( PlayListActivity.this.getFragmentTabsControler().isTabsFragment()
                && playlist != null) {
            playlist.mType = fragment_type.artistTrack;
        }

        if( playlist != null )
        {
	    	switch ( playlist.mType )
	    	{
		    	// Clearing slot 1 stops the album list from reselecting the album just left.
		    	case albumTrack:
		    		// 戻るときに今回保持したトラック最終位置をクリアしておく
		    		// (同じアーティストの２回目読み込み時に引き継がれてしまう)
		    		arrAlbumListTapIndex[1] = null;
			        deleteRestorePrefKeys();

		    		// アルバムリストにバインドする
		            saveFragmentTypeOrdinal1 = fragment_type.album.ordinal();
					setFragment(false, false, fragment_type.album,null);
		    		return;
		    	// Outside compilation mode the artist position is cleared; in compilation mode
		    	// compilation mode ends and the artist list returns.
		    	case artistTrack:
		    		// 戻るときに今回保持したトラック最終位にあわせたアーティスト最終位置をクリアしておく
		    		// (同じアーティストの２回目読み込み時に引き継がれてしまう)
            		if(!isCompilation){
            			deleteRestorePrefKeys();
	                	arrArtistListTapIndex[1] = null;
	                }else {//当前处于Compilation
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
		    	// The compilation album list goes back to the artist list.
		    	case artistCompilationAlbum: //compilation页面
		    		// 戻るときに今回保持したトラック最終位にあわせたアーティスト最終位置をクリアしておく
		    		// (同じアーティストの２回目読み込み時に引き継がれてしまう)
		    		arrArtistListTapIndex[1] = null;

		    		// アーティストリストにバインドする
		    		saveFragmentTypeOrdinal1 = fragment_type.artist.ordinal();
					setFragment(false, false, fragment_type.artist,null);
		    		return;
		    	// The compilation track list returns to the compilation album data; isCompilation
		    	// is still true here, so setFragment switches without its same-type check.
		    	case artistCompilationTrack:
		    		// 戻るときに今回保持したトラック最終位にあわせたアーティスト最終位置をクリアしておく
		    		arrArtistListTapIndex[2] = null;

		    		// アーティストリストにバインドする
		    		saveFragmentTypeOrdinal1 = fragment_type.artist.ordinal();
		    		setFragment(false, false, fragment_type.artist, compilationTrackData);
		    		return;
		    	// Leaving search card editing restores the edit item's state; the tab controller
		    	// then pops its own fragment, and the activity finishes when there is none to pop.
		    	case searchCard:
                    if(isEditingSearchCard){
                    	isEditingSearchCard = false;
                        mEditItem.setChecked(false);
                        mEditItem.setTitle(getResources().getString(R.string.menu_edit));
                    }

		    		// popFragment returns false when nothing is left to pop.
		    		if(!mFragmentTabsControler.popFragment()){
		    			finish();
		    		}
		    		return;
		    	// The track list records itself as the return screen and then falls through to the
		    	// default back handling.
		    	case track:
		    		arrTrackListTapIndex[1] = null;
		            saveFragmentTypeOrdinal1 = fragment_type.track.ordinal();
		    		break;
		    	default:
		    		break;
	    	}
        }

        // Reached for the track list and other types; the default handling pops the fragment back
        // stack or finishes.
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
		// Hiding an expanded action view alone would leave it open, so it is collapsed too on API
		// 14 and up.
		menuItem.setVisible(visibleFlag);
		if (visibleFlag == false && Build.VERSION.SDK_INT >= 14) {
			menuItem.collapseActionView();
		}
	}

	/**
	 * 保存値を初期化する
	 */
	private void initSavePrefValue(){
		// Resets the return screen to the artist list before opening another screen from the menu.
		saveFragmentTypeOrdinal1 = fragment_type.artist.ordinal();
		deleteRestorePrefKeys();
	}

	/**
	 * Inflates the menu and hides the items that are reached through the side drawer. The drawer
	 * dispatches through these hidden items, so they stay in the menu instead of being removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.playerlist, menu);
		final MenuItem cdmenuItem = menu.findItem(R.id.action_cdmenu);
		MenuItem 	searchItem = menu.findItem(R.id.action_search);

		if (Build.VERSION.SDK_INT >= 14) {
			// While the search view is expanded the CD menu item moves to the overflow, and
			// returns when it collapses.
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

		// Saved for the drawer and for UpdatePlaybackState, both of which look items up through
		// mMenu.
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
		// Visibility comes from the flags that setFragment last wrote.
		visibleMenuItem(mRankingReloadItem, mRankingReloadVisible);
		mRankingReloadItem.setOnMenuItemClickListener(this);


		//編集ボタン

		mEditItem = menu.findItem(R.id.action_edit);
		visibleMenuItem(mEditItem, mEditVisible);
		mEditItem.setOnMenuItemClickListener(this);

		// The current search card fragment decides whether the edit item shows as "done".
		BaseSearchCardFragment currentSearchCardFragment = mFragmentTabsControler.getCurrentSearchCardFragment();

		// The checked state and "done" title are reapplied on each menu rebuild while the editor
		// is open.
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
		// A new listener is set each time the menu is prepared.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Blank or whitespace-only queries are ignored; other text goes to the list
				// fragment's prefix search as it changes.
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
				// Returning false lets the SearchView run its default submit handling.
				return false;
			}
		});

		// The playing item follows mCurrentPlayingInfo, which UpdatePlaybackState keeps current.
		if(mCurrentPlayingInfo!=null){
			mMenu.findItem(R.id.action_playing).setVisible(true);
		}else{
			mMenu.findItem(R.id.action_playing).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}



	/**
	 * Handles menu and drawer actions by item id. Most actions reset the saved return screen
	 * before leaving; items that stop playback do so before opening the CD tools or the nearby
	 * screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case android.R.id.home:
				mSideMenu.toggleLeftDrawer();
				break;
			case R.id.action_backup:
				// From API 21 both backup and restore go to SelectActivity with RESTORE_MODE
				// telling them apart; older systems open the separate activities.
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
				// Resets the return screen before opening settings.
				initSavePrefValue();
				intent = new Intent(mActivity, SettingActivity.class);
				startActivity(intent);
			break;
			case R.id.action_reload:
				// Reload asks for confirmation first, with a different message when NAS content is
				// visible.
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
				// Reopens the player from the cached playlist: the restore flag is set and, when a
				// list was cached, its position, card name and text are written back to
				// preferences.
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
				// Playback stops before the CD ripper opens; errors from the service are ignored.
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
				// CD writing is refused below API 16 with a message.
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
				// Started for a result with request code 0, which onActivityResult does not act
				// on.
				startActivityForResult(intent, 0);
				break;
			case R.id.action_info: // 通知一覧
				initSavePrefValue();
				// Notifications are marked as checked before the list opens.
				PushManager.getInstance().setNochkFlag();
				String infoUrl = this.getString(R.string.info_url);
				String infoLocalUrl = this.getString(R.string.info_local_url);
				PushManager.getInstance().main(this,
						getString(jp.wellavio.lib.R.string.app_name).toString(),
						infoUrl, infoLocalUrl);
				break;
			case R.id.action_contact_us: {
				// The query keys are written already percent-encoded, while brand, model, OS
				// release, app version, track count and storage label are appended as they are.
				// Any exception, such as a failed package lookup, is caught and nothing opens.
				try {
					initSavePrefValue();
					// 取得するURL
					MyPreferences pref2 = new MyPreferences(this);
					final String URL = "https://contact.vendor.example/sp/applinq/app";
					String brand = "term%5bbrand%5d" + "=" + Build.BRAND;
					String model = "term%5bmodel%5d" + "=" + Build.MODEL;
					String os_vers = "term%5bos_vers%5d" + "=" + Build.VERSION.RELEASE;

					String vers = "app%5bvers%5d" + "=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					NasContentsDB mNasContentsDB = new NasContentsDB(this);
					// The track count is the size of the full local track list.
					int trackNum = mNasContentsDB.getTrackList(null).size();
					String tracks = "app%5btracks%5d" + "=" + Integer.toString(trackNum);
					String storage = "app%5bstorage%5d" + "=" + pref2.GetSaveDeviceStringLabel();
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
				// Version and help pages are bundled assets shown in BrowserActivity; help also
				// passes BACK false.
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

		// Every case falls through to the superclass, including the ones handled here.
		return super.onOptionsItemSelected(item);
	}

	/**
	 *　取得CD journal情報
	 */
	private void getCDjorunalInformation( ) {
		// Shows a non-cancelable progress dialog and passes it to the manager that fetches the CD
		// journal data; mUpdateProgessReceiver or onResume closes it afterwards.
		mDialog = new ProgressDialog(this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setCancelable(false);
		mDialog.setTitle(R.string.db_update_title);
		mDialog.setMessage(getString(R.string.db_update_cdjournal));
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_message),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Cancel closes the dialog, stops the request, refreshes and records
						// analytics, the same path as a finished fetch.
						mDialog.dismiss();
						mCdJournalRequestManager.cancelUpdateCDJornalInfor();
						//cancel correlation works.
						onResume();
						recordAnalytics();
					}
				});
		mCdJournalRequestManager.updateCDJornalInfor(mActivity,new CDJournalDB(getApplicationContext()),null,mDialog);
	}

	/**
	 * Handles the tab buttons and the "playing" bar. The artist tabs inside an open artist view
	 * are disabled until onUpdateCompleteFragment enables them again.
	 */
	public void onClick(View view)
	{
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
		PlayListFragment fragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
		// isReturnScreen starts true so switching to another tab family restores its saved
		// position; a tap on the tab of the family already shown sets it false and clears that
		// family's positions, so the list opens at the top.
		isReturnScreen=true;
		switch (view.getId())
		{
			case R.id.playlist_playing:

				// プレイリスト画面からの呼び出し
				mMyPref.setRestorePlayFlg(true);
				// Reopens the player using the restore flag rather than a new playlist file.
				Intent intent = new Intent(mActivity, AudioPlayerActivity.class);
				intent.putExtra("launchActivity", "launchFromActivity");
				intent.putExtra("ROOM_NUMBER", mMyPref.getRoomNumber());
				startActivity(intent);
				break;

			// Each tab first leaves compilation mode and removes the saved return screen.
			case R.id.artist_button:
				setCompilation(false);

				// 再生画面関連キー削除
				deleteRestorePrefKeys();

				mSaveScrollPos = 0;
				mSaveParentScrollPos = 0;
				saveFragmentTypeOrdinal1 = fragment_type.artist.ordinal();

				// A second tap within the artist family resets its positions; coming from another
				// family keeps them for reselection.
				if(fragment != null && (fragment.mType == fragment_type.artist || fragment.mType == fragment_type.artistTrack ||
						fragment.mType == fragment_type.artistCompilationAlbum || fragment.mType == fragment_type.artistCompilationTrack)) {
					isReturnScreen=false;
					arrArtistListTapIndex[1]=null;
					arrArtistListTapIndex[2]=null;
					arrArtistListTapIndex[3]=null;
				}
				setFragment(false, false, fragment_type.artist, null);
				break;

			// The song tab clears its positions on each tap.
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

			// The ranking tab keeps no list position.
			case R.id.ranking_button:
				setCompilation(false);

				// 再生画面関連キー削除
				deleteRestorePrefKeys();

				isReturnScreen=false;
				saveFragmentTypeOrdinal1 = fragment_type.ranking.ordinal();
				setFragment(false, false, fragment_type.ranking, null);
				break;

			// A second tap within the album family resets its positions.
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

			// A second tap within the search card family resets its positions.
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

	/**
	 * Opens the next level for list screens and starts playback for track screens; param is the
	 * tapped position and the time values are passed to the player.
	 */
	public void onItemClick(int param, fragment_type mode, TrackData trackData, int playingTime, int duration, long startTime)
	{
		switch (mode) {

			// A search card opens its track list on the back stack.
			case searchCard:
				setFragment(false, true, fragment_type.searchCardTrack, trackData);
				break;

			// The artist list's first visible row is saved so returning can scroll back.
			case artist:
				PlayListFragment alf = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
				mSaveParentScrollPos = alf.getListView().getFirstVisiblePosition();
				setFragment(false, true, fragment_type.artistTrack, trackData);
				break;

			// The compilation album is remembered so back can return to its tracks.
			case artistCompilationAlbum:
				compilationTrackData = trackData;
				setFragment(false, true, fragment_type.artistCompilationTrack, trackData);
				break;

			case album:
				alf = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
				mSaveParentScrollPos = alf.getListView().getFirstVisiblePosition();
				setFragment(false, true, fragment_type.albumTrack, trackData);
				break;

			// Taps on the ranking screen do nothing here.
			case ranking:
				break;

			// Track-level screens: the loaded list is written to playlist.tmp in the cache
			// directory and the player opens at the tapped position.
			default:
				PlayListFragment plf = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
				mSaveScrollPos = plf.getListView().getFirstVisiblePosition();

				// The file is truncated and rewritten on each play.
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
					// Each track is eight lines: an album artist line with the "##ALBUM_ARTIST##"
					// prefix, the file path, album, artist, title, artwork, DB album id and album
					// id. A null album or artist is written as the text "null".
					for (TrackData data : mPlayList) {
						StringBuilder sbTrack = new StringBuilder();
						String albumArtist = "";
						if(data.AlbumArtist != null) { albumArtist = data.AlbumArtist; }
						sbTrack.append("##ALBUM_ARTIST##" + albumArtist);
						sbTrack.append(System.getProperty("line.separator"));
						// The path comes from the first source flag set in the order local, media,
						// NAS; with none set the path line is empty.
						if(data.sources.get(TrackData.SOURCE_LOCAL)) {
							sbTrack.append(data.localDirPath + "/" + data.localFilePath);
						} else if (data.sources.get(TrackData.SOURCE_MEDIA)) {
							sbTrack.append(data.mediaDirPath + "/" + data.mediaFilePath);
						} else if (data.sources.get(TrackData.SOURCE_NAS)) {
							// NAS tracks are addressed through a loopback HTTP URL built from
							// their NAS directory and file.
							sbTrack.append("http://127.0.0.1" + data.nasDirPath + "/" + data.nasFilePath);
						}
						// The album, artist and album id lines use "" + value, so null becomes
						// "null", while title, artwork and DB album id fall back to an empty line.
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
				// Only a search card track list passes its card name; the catch leaves it null if
				// the fragment or data is missing.
				try {
					if(mode == fragment_type.searchCardTrack) {
						PlayListFragment fragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
						searchCard = fragment.mSearchCardData.SearchCard;
					}
				} catch (Exception e) {}

				// リストア用パラメータ設定
				restorePlayingPostion = param;
				// The cached copies let the "playing" menu item rebuild the player later without
				// this list.
				restorePlayingSeachCardName = searchCard;
				restorePlayingTrackData = sb.toString();

				// The same values go to preferences so restoreAudioPlayer can recreate the file
				// after a restart.
				mMyPref.setRestorePlayPosition(param);
				mMyPref.setRestoreSearchCardName(searchCard);
				mMyPref.setRestorePlayList(sb.toString());
				// The restore flag is cleared because this is a new playback, not a return.
				mMyPref.setRestorePlayFlg(false);

				Log.i(TAG, "Call/AudioPlayerActivity pos=" + param);
				Intent intentA = new Intent(mActivity, AudioPlayerActivity.class);
				intentA.putExtra("PLAYLISTFILE", playlistFile.getAbsolutePath());
				intentA.putExtra("POSITION", param);
				intentA.putExtra("launchActivity", "launchFromActivity");

				// プレイリスト画面からの呼び出し

				intentA.putExtra("RESTOREPLAYER", isReturnScreen);
				// RESTOREPLAYER carries isReturnScreen, and RESTOREPLAY the stored player flag.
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
					// After a 500 ms delay the analytics interface type is set from the screen
					// that started playback; the compilation track list is reported as an artist
					// track list.
					@Override
					public void run() {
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

				// The player starts at once; the delayed analytics update runs after it.
				startActivity(intentA);
				break;
		}
	}

	/**
	 * 再生画面から再生リストに戻った際の再生をプレイ
	 */
	private void restoreAudioPlayer() {
		// Reopens the player from preferences when the restore flag is set: the stored playlist
		// text is written back to playlist.tmp and the player gets the stored position and card
		// name. Any exception is logged and nothing opens.
		try {
			// 再生画面フラグ
			if (mMyPref.getRestorePlayFlg()) {
				// Same cache file that onItemClick writes, so a later play overwrites it.
				File playlistFile = new File(getCacheDir(), "playlist.tmp");
				FileWriter fw = null;
				BufferedWriter bw = null;
				try {
					fw = new FileWriter(playlistFile);
					bw = new BufferedWriter(fw);
					// The stored text is written exactly as onItemClick built it.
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
						// The analytics type comes from the remembered screen ordinal; unlike
						// onItemClick, compilation tracks keep their own type here.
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
		// Looks up a name in an array of groups. Each group is the name, its English name, any
		// further items and a "***" marker; the method returns the item after the name, or null
		// when the name is null, not found, or last in the array.
		int i, count;
		String[] array;

		Resources res = getResources();
		// The array is loaded before the null check, so a null name still reads the resource.
		array = res.getStringArray(R.array.userq4_addr_list);

		if(prefecture == null) {
			return null;
		}

		// 各項目は「名前, 英字名, ..., "***"」の並び
		for(i=0, count=array.length; i<count; ) {
			// Matching is exact and case sensitive; a name at the last index returns null.
			if ( prefecture.equals(array[i])) {
				if (i + 1 < count) {
					return array[i + 1];
				}
				break;
			}
			// 次の区切り("***")の後ろへ進む
			i++;
			// Skips to the next "***" marker and then past it. For example, with A, a, x, ***, B,
			// b, *** and the name B: A fails at 0, the scan stops at the marker at 3, i becomes 4,
			// B matches and b is returned.
			while (i < count && !array[i].equalsIgnoreCase("***")) {
				i++;
			}
			i++;
		}
		// Reached when the loop runs out without a match.
		return null;
	}

	/**
	 * Switches the main list to a screen type. It skips the work when the same type is shown
	 * without overWrite or a switch is already in progress, unless in compilation mode, then
	 * updates layouts, tab buttons and menu flags and replaces the fragment with or without a
	 * back-stack entry.
	 */
	public void setFragment(boolean overWrite, boolean addBack, PlayListFragment.fragment_type type, TrackData trackData) {
		FragmentManager manager = getFragmentManager();
		PlayListFragment fragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");

		// Fragmento de pestañas
		boolean isTabsFragmentActive = getFragmentTabsControler().isTabsFragment();
		// 曲が無い場合、またはランキング表示時は検索を無効にする
		boolean searchDisabled = false;

		// With the artist tabs view showing, the current fragment's type is set to none and
		// mUpdating cleared, so the switch below always goes ahead.
		if(isTabsFragmentActive && fragment != null) {
			mUpdating = false;
			fragment.mType = PlayListFragment.fragment_type.none;
		}

		if(fragment != null) {
			Log.d("PRDCV ", " " + fragment.mType + " to " + type + "is backstack: " + addBack);
		}
		// Proceeds when the target differs from the current type, or overWrite is true, and no
		// switch is in progress; compilation mode passes regardless.
		if( (!((fragment != null) && (fragment.mType == type) && !overWrite) && !mUpdating) || isCompilation ) {
			// 切り替えが発生したときだけ処理を行う

			// キーボードが消えていない場合は消す
			try {
				View view = getCurrentFocus();
				if(view != null) {
					mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} catch(Exception e) {
			}
			// 検索中は解除
			if(mSearchItem != null) {
				// Collapsing the search view ends an active search before the list changes.
				mSearchItem.collapseActionView();
			}

			// Held until onUpdateCompleteFragment, or cleared early by the pop shortcut below.
			mUpdating = true;

			// レイアウトの表示・非表示を制御
			LinearLayout songListLayout = (LinearLayout) findViewById(R.id.song_list_linearlayout);
			WebView rankingLayout = (WebView) findViewById(R.id.webView_ranking);
			// The ranking screen shows a WebView instead of the song list.
			if(type == PlayListFragment.fragment_type.ranking) {
				// Cache clearing is a one-time request from the ranking reload menu item.
				if(mRankingCacheClear) {
					Log.i(TAG, "====> Ranking cache clear !!");
					rankingLayout.clearCache(true);
					mRankingCacheClear = false;
				}

				// 質問票未回答で、ランキング画面から遷移していない場合
				MyPreferences sharedData = new MyPreferences(this);
				// Without a submitted questionnaire and unless the user came back from the ranking
				// tab, a dialog offers the questionnaire and the song list stays visible.
				if( !sharedData.getAnalyticsEventSubmit() && (!((MyApplication)getApplication()).isFromRankingTab()) ) {
					// 官能評価に移動するかどうかを確認するダイアログの表示
					rankingLayout.loadUrl("about:blank");
					NotifyDialogFragment notifyDialogFragment = NotifyDialogFragment.newInstance(R.string.webView_ranking_guide_to_userq_dialog_title,
																							R.string.webView_ranking_guide_to_userq_dialog_message,
																							R.string.webView_ranking_guide_to_userq_dialog_button_yes, 0);
					notifyDialogFragment.setCancelable(false);
					notifyDialogFragment.setDialogListener(new NotifyDialogFragmentListener() {
						@Override
						public void doPositiveClick() {
							((MyApplication) getApplication()).setFromRankingTab(true);
							// Marking the ranking tab as origin lets the ranking open directly
							// when the user returns; this activity then finishes.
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
					// The ranking page replaces the song list.
					songListLayout.setVisibility(View.GONE);
					rankingLayout.setVisibility(View.VISIBLE);
					// Without a submitted questionnaire a bundled page is shown instead of the
					// remote ranking.
					if( !sharedData.getAnalyticsEventSubmit() ) {
						rankingLayout.loadUrl("file:///android_asset/ranking/ranking_not_answered.html");

					} else {
						// The current year is read as text and parsed back to an int for the age
						// calculation.
						Date date = new Date(System.currentTimeMillis());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
						CharSequence yyyy = sdf.format(date);
						// Age rounded down to the decade: an age of 37 gives 37 / 10 * 10 = 30
						// with integer division.
						int generation = (Integer.parseInt(String.valueOf(yyyy)) - sharedData.getKeyUserqBirthYear()) / 10 * 10;

						// The stored value is sent plus one, so a stored 0 is sent as 1.
						int sex = sharedData.getKeyUserqLastMale() + 1;
						// Null when the stored address is not in the list, in which case the query
						// reads "pref=null".
						String loc = convertPrefectureToASCII(sharedData.getKeyUserqLastAddress());

						// Parameters are appended without URL encoding.
						rankingLayout.loadUrl("https://ranking.example/v3/index.html?" + "sex=" + sex + "&generation=" + generation + "&pref=" + loc);
					}

					// Tells onPageFinished to clear history after this load.
					if( !mFirstLoadingWebView ){
						mFirstLoadingWebView = true;
					}
					((MyApplication)getApplication()).setFromRankingTab(false);
					// Search is turned off on the ranking screen.
					searchDisabled = true;
				}




			} else	 {
				// Any non-ranking type shows the song list and blanks the ranking page.
				songListLayout.setVisibility(View.VISIBLE);
				rankingLayout.setVisibility(View.GONE);

				// ランキング変更発生
				rankingLayout.loadUrl("about:blank");

				// アルバムのローカルキャッシュが０ならば更新を促す
				ImageView noTrack_img = (ImageView) findViewById(R.id.track_zero_img);
				TextView noTrack_msg = (TextView) findViewById(R.id.track_zero_msg);
				NasContentsDB db = new NasContentsDB(mActivity);
				// With no database or no tracks, search is disabled and a placeholder image and
				// message appear.
				boolean exist = db.doesDatabaseExist() && db.hasDBTrack(null);
				if(!exist) {
					searchDisabled = true;
					noTrack_msg.setVisibility(View.VISIBLE);
					noTrack_img.setVisibility(View.VISIBLE);

					// The placeholder image is chosen only when a fragment already exists.
					if( fragment != null ){
						// Artist, album and track lists get their own image; other types hide the
						// placeholder again.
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

			// Tab buttons are disabled until onUpdateCompleteFragment enables them, so no other
			// switch starts while this one loads.
			ImageButton artistButton = (ImageButton) findViewById(R.id.artist_button);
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

			// Edit shows only for the search card list and ranking reload only for the ranking
			// screen.
			mEditVisible = (type == PlayListFragment.fragment_type.searchCard);
			mRankingReloadVisible = (type == PlayListFragment.fragment_type.ranking);
			// Reload and search show for the artist, album and track lists, search unless disabled
			// above; other types hide both.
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
			// Makes onPrepareOptionsMenu apply the new flags.
			invalidateOptionsMenu();

			// Going from a track list to its own parent pops the back stack instead of building a
			// new list, unless an edit or transfer set mIsModifyAlbum.
			if( fragment != null && ((fragment.mType == PlayListFragment.fragment_type.artistTrack && type == PlayListFragment.fragment_type.artist) ||
				(fragment.mType == PlayListFragment.fragment_type.albumTrack  && type == PlayListFragment.fragment_type.album) ||
				(fragment.mType == PlayListFragment.fragment_type.searchCardTrack && type == PlayListFragment.fragment_type.searchCard)) ) {
				// メニューと画面の切り替えを行う（トラックからアーティスト、アルバムにならない制御）
				// アルバム追加・削除などの変更があった場合は経由しない
				if( !mIsModifyAlbum ) {
					Log.d("PRDCV ", "OLD Total fragment on the Backstack: " + manager.getBackStackEntryCount());
					// The pop brings back the parent fragment as it was, and the four main tabs
					// are enabled again.
					manager.popBackStack();
					searchCardButton.setEnabled(true);
					artistButton.setEnabled(true);
					albumButton.setEnabled(true);
					musicButton.setEnabled(true);

					// A search card track list stops here; from album and artist track lists the
					// code continues and also builds a new parent list.
					if(fragment.mType != PlayListFragment.fragment_type.albumTrack && fragment.mType != PlayListFragment.fragment_type.artistTrack ) {
						mUpdating = false;
						return;
					}
				}
				// Cleared on each path through this block, so the next switch takes the shortcut
				// again.
				mIsModifyAlbum = false;
			}
			// An explicit collection hint before the new fragment is created.
			System.gc();

			// 現在の状態にあわせて選択されているものの入れ替え
			final int COLOR_GREY = Color.rgb(146, 146, 146);
			// Despite the name, this value is the gold-brown selected-tab colour, not red.
			final int COLOR_RED = Color.rgb(201, 160, 99);

			// Each switch builds a new fragment; the artist track case replaces it with an artist
			// tabs fragment.
			PlayListFragment newFragment = new PlayListFragment();

			switch(type) {
				// The compilation track case sets no tab images or colours.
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
					// The artist track view is an ArtistTabsFragment that hosts its tabs in
					// R.id.layout_artist_tabs, also remembered for onResume.
					mArtistTabsLayout = (LinearLayout) findViewById(R.id.layout_artist_tabs);

					// Replaces the plain PlayListFragment created above.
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
			// The new fragment gets the playing info, the compilation flag and then its bundle.
			newFragment.setCompilation(isCompilation);
			newFragment.initializationBuldle();

			FragmentTransaction fragmentTransaction = manager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			// With addBack, a fragment of the same type on top is popped first so the back stack
			// holds one entry per level.
			if(addBack) {
				PlayListFragment plf = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
				// The check uses the fragment found now, before the replace.
				if( (plf != null) && (plf.mType == type) ) {
					manager.popBackStack();
				}
				// Replaced under the "song_list" tag that the other lookups use.
				fragmentTransaction.replace(R.id.song_list_container, newFragment, "song_list");
				fragmentTransaction.addToBackStack(null);
			} else {
				// Without addBack the whole back stack is popped and the replace is kept off it;
				// exceptions are ignored.
				try {
					fragmentTransaction.replace(R.id.song_list_container, newFragment, "song_list");
					manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					fragmentTransaction.disallowAddToBackStack();
				} catch( Exception e ){
				}
			}
			// commit schedules the transaction rather than running it at once.
			fragmentTransaction.commit();
		}
	}

    /**
     * Called by the fragment when its list has loaded. It stores the list, enables the tabs, sends
     * the saved screen on first boot, reselects saved positions, restores scroll positions and
     * leaves an empty track list for its parent list.
     */
    @Override
    public void onUpdateCompleteFragment(PlayListFragment.fragment_type mode, PlayListAdapter adapter) {
        // A null adapter is ignored.
        if (adapter == null)
            return;
        PlayListFragment fragment = (PlayListFragment) getFragmentManager().findFragmentByTag(
                "song_list");
        // A late result from a fragment no longer shown is ignored.
        if (fragment.mType != mode) {
            Log.i(TAG, "======== fragment.mType=" + fragment.mType + ", " + mode);
            return;
        }
        // This list is what onItemClick writes to playlist.tmp.
        mPlayList = adapter.getMusicList();

        // Playlist analytics are sent only on the completion that follows a switch, while
        // mUpdating is still true.
        if (fragment.mType.name().equals("searchCardTrack")) {
            if (mUpdating) {
                String searchCard = fragment.mSearchCardData.SearchCard;

                recordAnalyticsForPlayList(mPlayList, searchCard);
            }
        }

        // Allows the next setFragment.
        mUpdating = false;

        // Re-enables the tab buttons that setFragment disabled.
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

        // Re-enables the artist tabs that onClick disabled.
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

            // On the first load the saved screen is chosen through getFragmentType on the saved
            // ordinal. If it differs from what loaded, a switch to it starts and this method
            // returns; the next completion does the restore.
            if (isFirstBoot) {
                // アプリ起動時
                PlayListFragment.fragment_type moveFragmentType = PlayListFragment.fragment_type.none
                        .getFragmentType(saveFragmentTypeOrdinal1);

                // Stored back as the ordinal of the type actually chosen.
                saveFragmentTypeOrdinal1 = moveFragmentType.ordinal();
                isFirstBoot = false;
                isReturnScreen = true;

                // Matching the loaded type lets the restore below run in this same call.
                if (mode != moveFragmentType) {
                    Log.i(TAG, "======== moveFragmentType=" + moveFragmentType + ", " + mode);
                    setFragment(false, false, moveFragmentType, null);
                    return;
                }
            }

            // データ更新中でなければ前回表示していた画面の状態を復元する
            if (!isFirstBoot && !(mDetectionDataMove.isUpdate()) && isReturnScreen) {

                // Track-level cases follow one pattern: with a saved position and the restore flag
                // set while the stored play position is not -1, the row is reselected and marked
                // as restored; with a saved position otherwise, the restore flag and position are
                // cleared; with no saved position, restoreAudioPlayer reopens the player.
                switch (mode) {
                    case searchCardTrack:

                        // Slot 2 holds the search card track position.
                        if (arrPlayListTapIndex[2] != null) {

                          // Position -1 means no play position is stored.
                          if(mMyPref.getRestorePlayFlg() && (mMyPref.getRestorePlayPosition() != -1)){
                            fragment.selectItem(arrPlayListTapIndex[2]);
                            mMyPref.setIsResore(true);
                          }else{
                            // A stale saved position is dropped so it does not reselect later.
                            mMyPref.setRestorePlayFlg(false);
                            arrPlayListTapIndex[2] = null;
                          }

                            isReturnScreen = false;
                        } else {
                            // With no saved row, the player may still reopen from preferences.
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

                    case track:

                        // The track list uses slot 1 of its array.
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

                    // Top-level lists reselect the saved row and keep isReturnScreen true; with no
                    // saved row they try to reopen the player and clear it.
                    case searchCard:

                        // Search cards are selected through selectSearchCard rather than
                        // selectItem.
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

                    // The compilation album list uses artist slot 2.
                    case artistCompilationAlbum:

                        if (arrArtistListTapIndex[2] != null) {
                            fragment.selectItem(arrArtistListTapIndex[2]);
                        } else {
                            restoreAudioPlayer();
                            isReturnScreen = false;
                        }
                        break;

                    // The compilation track list uses artist slot 3.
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

                    // With both restore flags set the player reopens; otherwise a ranking list
                    // stops here, returning before the scroll and empty-list steps below.
                    case ranking:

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
            // Any failure during restore falls back to the artist list.
            Log.d("DEBUG", "exception : " + e);
            setFragment(false, false, PlayListFragment.fragment_type.artist, null);
            return;
        }
        // Reapplies the saved scroll row once, then resets it.
        if (mSaveScrollPos >= 0) {
            fragment.setSelection(mSaveScrollPos);
            mSaveScrollPos = -1;
        }
        if (mode == PlayListFragment.fragment_type.artist
                || mode == PlayListFragment.fragment_type.album) {
            // The parent list scrolls to the row after the saved first visible one, so a saved 12
            // calls setSelection(13); 0 is not reapplied.
            if (mSaveParentScrollPos > 0) {
                fragment.setSelection(mSaveParentScrollPos + 1);
                mSaveParentScrollPos = -1;
            }
        }
        // An empty album, artist or compilation track list, for example after deleting its last
        // track, clears that family's positions and returns to its parent list.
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
     * Removes only the saved return screen; the tap-index strings stay and
     * saveFragmentTypeOrdinal1 is saved again in onPause.
     */
    private void deleteRestorePrefKeys() {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.remove("PREF_SAVE_RETURN_SCREEN");
        e.commit();
    }

    /**
     * Stops playback and opens an editor for the first track in artIn, which therefore has to be
     * non-empty.
     */
    @Override
    public void onItemEditClick(PlayListFragment.fragment_type mode, ArrayList<TrackData> artIn) {
        // Marks the library as changed so the next return to a parent list rebuilds it.
        mIsModifyAlbum = true;
        try {
            mService.Stop();
        } catch (Exception e) {

        }

        // Search card track lists edit the card by the id, name and date of the first track.
        if (mode == PlayListFragment.fragment_type.searchCardTrack) {

            Intent intent = new Intent(mActivity, SearchCardEditActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // The first track carries the card fields for the whole list.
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
            // Album details are editable when the first track is local or media; NAS-only albums
            // pass false.
            if ((artIn.get(0).sources.get(TrackData.SOURCE_LOCAL) == true || artIn.get(0).sources.get(TrackData.SOURCE_MEDIA) == true)) {
                intent.putExtra("IS_EDIT_ALBUM_INFOR", true);
            } else {
                intent.putExtra("IS_EDIT_ALBUM_INFOR", false);
            }
            intent.putExtra("TRACK_LIST", artIn);
            startActivity(intent);
        }

    }

    /**
     * Builds a popup of actions for the given tracks: delete, NAS delete, upload, download and add
     * to search card, or just card deletion on the search card list. An empty or null list shows
     * nothing.
     */
    @Override
    public synchronized void onActionMenuClick(final PlayListFragment.fragment_type mode, View v,
            final ArrayList<TrackData> tracks, final TrackData trackDisplay) {
        // Synchronized on the activity, so two calls cannot build popups at once.
        if (tracks == null || tracks.size() == 0)
            return;
        boolean showDevice = false;
        boolean showNas = false;
        boolean showUpload = false;
        boolean showDownload = false;
        boolean showButton = true;
        boolean showDeleteSearchCard = false;
        // On the search card list only the delete-card action shows.
        if (mode == PlayListFragment.fragment_type.searchCard) {
            showButton = false;
            showDeleteSearchCard = true;
        } else {
            // Local tracks enable local delete and upload; NAS tracks enable NAS delete and
            // download.
            for (final TrackData track : tracks) {
                if (track.sources.get(TrackData.SOURCE_LOCAL) == true) {
                    showDevice = true;
                    showUpload = true;
                }
                if (track.sources.get(TrackData.SOURCE_NAS) == true) {
                    showNas = true;
                    showDownload = true;
                }
            }
            MyPreferences pref = new MyPreferences(mActivity);
            // NASが無効または非表示の場合はNAS関連の項目を非表示にする
            if (!pref.GetIsNasEnabled() || !pref.GetNasVisible()) {
                // With NAS disabled or hidden the NAS, upload and download actions are hidden.
                showNas = false;
                showUpload = false;
                showDownload = false;
            }
        }
        // Creating the instance of PopupMenu
        if (mPopup != null)
            mPopup.dismiss();
        // A previous popup is dismissed first so one stays open at a time.
        mPopup = new PopupMenu(mActivity, v);
        // Inflating the Popup using xml file
        mPopup.getMenuInflater().inflate(R.menu.menu_playlist_popup, mPopup.getMenu());
        Menu menu = mPopup.getMenu();

        // Visibility follows the flags computed above.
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
                // Missing or placeholder artist names are replaced in the passed TrackData objects
                // themselves before any action uses them.
                for (TrackData track : tracks) {
                    if (track.Artist == null || track.Artist.length() == 0
                            || track.Artist.equals(mResources.getString(R.string.unknown_local_manager))) {
                        track.Artist = mResources.getString(R.string.unknown_artist);
                    }
                }
                ArrayList<TrackData> selTracks = new ArrayList<TrackData>();
                int id = item.getItemId();
                switch (id) {
                    // Each action passes only the tracks that have the source it acts on.
                    case R.id.playlist_delete:
                        for (TrackData track : tracks) {
                            if (track.sources.get(TrackData.SOURCE_LOCAL) == true) {
                                selTracks.add(track);
                            }
                        }
                        onItemDeleteClick(mode, selTracks, trackDisplay, false);
                        break;
                    case R.id.playlist_delete_nas:
                        for (TrackData track : tracks) {
                            if (track.sources.get(TrackData.SOURCE_NAS) == true) {
                                selTracks.add(track);
                            }
                        }
                        onItemDeleteClick(mode, selTracks, trackDisplay, true);
                        break;
                    case R.id.playlist_upload:
                        for (TrackData track : tracks) {
                            if (track.sources.get(TrackData.SOURCE_LOCAL) == true) {
                                selTracks.add(track);
                            }
                        }
                        onItemUploadClick(mode, selTracks);
                        break;
                    // Downloads to the SD card or to an external music root need the card present;
                    // otherwise an error shows and nothing is downloaded.
                    case R.id.playlist_download:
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
                            if (track.sources.get(TrackData.SOURCE_NAS) == true) {
                                selTracks.add(track);
                            }
                        }
                        onItemDownloadClick(mode, selTracks);
                        break;
                    // Deleting a card passes every track so the first track supplies the card id.
                    case R.id.playlist_delete_searchcard:
                        selTracks.addAll(tracks);

                        onItemDeleteClick(mode, selTracks, trackDisplay, false);

                        break;
                    // Adding to a card passes every track, whatever its source.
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
     * Parses a string saved by onPause, such as an ordinal followed by ",5,null,null", into a
     * four-slot array and assigns a copy to the array whose screen ordinal matches slot 0. An
     * empty string changes nothing; a parse error resets the restore state.
     */
    private void restoreScreenInfo(String key) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing key yields "", which leaves the current arrays alone.
            String strTmp = pref.getString(key, "");
            Integer[] arrTapIndexClone = {
                    null, null, null, null
            };

            // Fewer than three fields throw ArrayIndexOutOfBoundsException, handled by the catch
            // below.
            if (!strTmp.isEmpty()) {
                String[] hashValue = strTmp.split(",");
                // Slot 0 has to be a number; "null" there throws and the catch resets everything.
                arrTapIndexClone[0] = Integer.valueOf(hashValue[0]);

                // Empty fields and the text "null" both become null.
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

                // A string with three fields leaves slot 3 null.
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

                // The comparison unboxes slot 0; a number that names none of the four screens is
                // ignored.
                if (arrTapIndexClone[0] == PlayListFragment.fragment_type.searchCard.ordinal()) {
                    // The copy keeps the local array out of the field.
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
            // A bad saved value resets the remembered screen and all four arrays.
            Log.d("DEBUG", "exception:" + e);
            initRestoreInfo();
        }
    }

    /**
     * Routes a delete by screen type: local or NAS delete for tracks, albums and artists, and a
     * confirmed card deletion for search cards. Other types do nothing.
     */
    public void onItemDeleteClick(PlayListFragment.fragment_type mode, final ArrayList<TrackData> tracks,
            final TrackData trackDisplay, final boolean isNas) {

        // Marks the library as changed so parent lists rebuild after the delete.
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
                // Track-level screens delete tracks and set mIsDeleteTrack.
                mIsDeleteTrack = true;
                deleteTrack(isNas, tracks, trackDisplay);
                break;
            // The card name comes from the first track; deleteSearchCard runs after confirmation.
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

    /**
     * Opens a dialog that lists the search cards with an "add new" footer. Tapping a card adds the
     * tracks to it; tapping the footer creates a card.
     */
    public void onItemAddSearchCard(PlayListFragment.fragment_type openFragment, final ArrayList<TrackData> listTracks) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.searching_card_dialog_title);
        TextView title = (TextView) dialog.findViewById(android.R.id.title);
        title.setSingleLine(false);
        DialogUtil.setWidthDialog(this, dialog, R.layout.searching_card_dialog, 0.9f);

        final ListView lvListSearchCard = (ListView) dialog.findViewById(R.id.lvListSearchCard);
        // Cards are read once; new cards are inserted into this same list so the adapter shows
        // them.
        final List<SearchingCard> ls = new SearchCardDBManager(mActivity).getAllSearchCard();
        final SearchingCardAdapter adapter = new SearchingCardAdapter(ls, this);
        View addNew = getLayoutInflater().inflate(R.layout.seaching_card_add_new, null);
        // The footer goes in before setAdapter, so its position is ls.size().
        lvListSearchCard.addFooterView(addNew);
        lvListSearchCard.setAdapter(adapter);
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        lvListSearchCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The footer row ("add new") sits right after the last card
                if (ls.size() == position) {
                    PlayListActivity.this.showDialogAddSearchCard(new IAddSearchCardListener() {
                        @Override
                        public void onAddClick(String searchCardName) {
                            // Names over 100 characters are refused with a message.
                            if (searchCardName.length() > 100) {
                                String message = String.format(PlayListActivity.this.getResources().getString(R.string.maximum_searchcard_name_message), 100);
                                DialogUtil.showAlertDialog(mActivity, message);
                            } else {
                                final SearchingCard searchingCard = new SearchingCard(searchCardName);
                                final SearchCardDBManager searchCardDBManager = new SearchCardDBManager(mActivity);
                                // Up to 100 cards are allowed; a new card is inserted at the top
                                // of the list and stored with its new database id.
                                if (searchCardDBManager.getCountFromTable("searching_card") < 100) {
                                    long newId = searchCardDBManager.addSearchingCard(searchingCard);
                                    searchingCard.setId((int) newId);
                                    ls.add(0, searchingCard);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    String message = String.format(PlayListActivity.this.getResources().getString(R.string.maximum_searchcard_message), 100);
                                    DialogUtil.showAlertDialog(mActivity, message);
                                }
                            }
                        }
                    });
                } else {
                    // Adding to an existing card reads its song count and highest order number
                    // first.
                    final SearchingCard collectSearchingCard = (SearchingCard) adapter.getItem(position);
                    final SearchCardDBManager searchCardDBManager = new SearchCardDBManager(mActivity);
                    final int countForOneCard = searchCardDBManager.getCountbyId("song_card", collectSearchingCard.getId());
                    final int orderBeforeAdd = (int) (searchCardDBManager.getMaxOrder(collectSearchingCard.getId()));
                    // The threshold allows up to 1000 songs per card: a card with 950 songs and
                    // highest order 960 gets 1000 - 950 + 960 = 1010, leaving room for 50 more.
                    int orderThreshHold = 1000 - countForOneCard + orderBeforeAdd;

                    // 1 for the album list, 2 for the artist list, 0 otherwise.
                    int cardType = 0;
                    if (openFragment == PlayListFragment.fragment_type.album) {
                        cardType = 1;
                    } else if (openFragment == PlayListFragment.fragment_type.artist) {
                        cardType = 2;
                    }

                    // true when the tracks would go past the 1000-song limit; the dialog closes
                    // either way.
                    boolean exceedMax = searchCardDBManager.addListTrackDataToSearchCard(listTracks, orderBeforeAdd, cardType, collectSearchingCard.getId(), orderThreshHold);
                    if (exceedMax) {
                        String message = String.format(PlayListActivity.this.getResources().getString(R.string.maximum_songcard_message), 1000);
                        DialogUtil.showAlertDialog(mActivity, message);
                    }
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Exposes the edit item so other code can update its state.
     */
    public MenuItem getEditItem() {
        return mEditItem;
    }

    /**
     * Handles the edit and ranking reload items set up in onPrepareOptionsMenu.
     */
    @Override
    public boolean onMenuItemClick(android.view.MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_edit) {
            // Toggling edit switches between the search card editor and a rebuilt search card
            // list.
            item.setChecked(!item.isChecked());
            mEditItem.setTitle(item.isChecked() ? getResources().getString(R.string.menu_edit_done) : getResources().getString(R.string.menu_edit));
            if (item.isChecked()) {
                isEditingSearchCard = true;
                mFragmentTabsControler.switchFragment(SearchCardEditorFragment.class);
            } else {
                isEditingSearchCard = false;
                // overWrite forces the list to rebuild even though its type is already search
                // card.
                setFragment(true, false, PlayListFragment.fragment_type.searchCard, null);
            }
        } else if (itemId == R.id.action_ranking_reload) {
            // Ranking reload clears the WebView cache on the next ranking switch and reloads it.
            mRankingCacheClear = true;

            setCompilation(false);
            deleteRestorePrefKeys();

            isReturnScreen = false;
            saveFragmentTypeOrdinal1 = PlayListFragment.fragment_type.ranking.ordinal();

            setFragment(true, false, PlayListFragment.fragment_type.ranking, null);
        } else {
            return false;
        }
        // Both handled items also return false, so the click keeps going to the default handling.
        return false;
    }

    /**
     * Request code 0 from the base class starts the first-launch scan; others do nothing.
     */
    @Override
    public void onPermissionResult(int requesetCode) {
        switch (requesetCode) {
            case 0:
                firstLaunchApp();
                break;
            default:
                break;
        }
    }

    /**
     * Receives the name chosen in showDialogAddSearchCard.
     */
    private interface IAddSearchCardListener {
        void onAddClick(String searchCardName);
    }

    /**
     * Shows a dialog for naming a new card: the hint is the current date in the resource's format,
     * the IME action and OK button hand a name to the listener, and the keyboard opens after 100
     * ms.
     */
    private void showDialogAddSearchCard(final IAddSearchCardListener listener) {
        final Dialog addNewDialog = new Dialog(this);
        addNewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DialogUtil.setWidthDialog(this, addNewDialog, R.layout.add_new_search_card_dialog, 0.9f);
        final EditText edit = (EditText) addNewDialog.findViewById(R.id.editAddNewCard);
        TextView tvTitle = (TextView) addNewDialog.findViewById(R.id.tvDialogTitle);
        tvTitle.setText(R.string.searching_card_add_new_dialog_title);
        // Typing stops at 100 characters.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        Date date = new Date();
        // The formatted date is also the default name used by the OK button.
        final String strDate = new SimpleDateFormat(getString(R.string.text_add_favolite_new_name_format)).format(date);
        edit.setHint(strDate);
        edit.setSelection(edit.getText().toString().length());
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard action accepts non-empty text only and keeps the dialog open
                // otherwise; it uses the text untrimmed.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if ((edit.getText() != null) && (!edit.getText().toString().isEmpty())) {
                        listener.onAddClick(edit.getText().toString());
                        addNewDialog.dismiss();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        addNewDialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK button trims the name and uses the date text when it is empty.
                String newPlaylistName = edit.getText().toString().trim();
                newPlaylistName = (newPlaylistName.isEmpty()) ? strDate : newPlaylistName;
                listener.onAddClick(newPlaylistName);
                addNewDialog.dismiss();
            }
        });

        addNewDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewDialog.dismiss();
            }
        });
        addNewDialog.show();

        // Delayed so the dialog has a window before the keyboard is requested.
        edit.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showKeyboard(edit, PlayListActivity.this);
            }
        }, 100);
    }

    /**
     * Uploads tracks. Artist and album lists hand them to UpDownloadActivity through a serialized
     * file; other screens confirm first and upload here.
     */
    public void onItemUploadClick(PlayListFragment.fragment_type openFragment, final ArrayList<TrackData> tracks) {
        mIsModifyAlbum = true;
        // Track-level and other screens ask for confirmation with the track count.
        if ((openFragment != PlayListFragment.fragment_type.artist) && (openFragment != PlayListFragment.fragment_type.album)) {
            AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
            adb.setTitle(R.string.upload_confirm_title);
            adb.setMessage(getString(R.string.upload_confirm, tracks.size()));
            adb.setCancelable(true);
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // GetiOSCompatibility decides whether local flac files count in the second
                    // check.
                    boolean uploadADA = new MyPreferences(mActivity).GetiOSCompatibility();
                    boolean listContainFLAC = false;
                    for (int i = 0; i < tracks.size(); i++) {
                        TrackData data = tracks.get(i);
                        // A second confirmation appears if a track is already on the NAS, or if
                        // the compatibility setting is on and a local file ends in flac.
                        if (data.sources.get(TrackData.SOURCE_NAS) || (uploadADA && (data.localFilePath != null) && CdrecoUtil.getSuffix(data.localFilePath).equals("flac"))) {
                            listContainFLAC = true;
                        }
                    }

                    if (listContainFLAC) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
                        adb.setTitle(R.string.dialog_confirm);
                        adb.setMessage(getString(R.string.box_duplicate_nas));
                        adb.setCancelable(true);
                        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startUpload(tracks);
                            }
                        });
                        adb.setNegativeButton(android.R.string.cancel, null);
                        adb.show();
                    } else {
                        startUpload(tracks);
                    }
                }
            });
            adb.setNegativeButton(android.R.string.cancel, null);
            adb.show();
        } else {
            // The list is written with Java serialization to updownlist.tmp in the cache
            // directory, overwriting any earlier list.
            String filepath = getCacheDir().getAbsolutePath() + "/updownlist.tmp";

            try {
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filepath));
                oos.writeObject(tracks);
                oos.close();
            } catch (Exception e) {
                // If writing fails the upload silently does not start.
                return;
            }

            // download false tells UpDownloadActivity to upload.
            Intent iIntent = new Intent(mActivity, UpDownloadActivity.class);
            iIntent.putExtra("download", false);
            iIntent.putExtra("trackListFile", filepath);
            startActivity(iIntent);
        }
    }

    /**
     * Uploads on a new thread with a cancelable progress dialog. Without storage permission it
     * asks and keeps a copy of the tracks for onRequestPermissionsResult.
     */
    private void startUpload(final ArrayList<TrackData> tracks) {
        String permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Same API 16 permission choice as the reload.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            backupTracks = new ArrayList<>();
            backupTracks.addAll(tracks);
        } else {

            // Clears the cancel state left by an earlier transfer.
            startCancelDialogTime = 0;
            updownCancel = false;
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setTitle(getString(R.string.upload_title));
            mProgressDialog.setMessage(mActivity.getString(R.string.upload_ready));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog uses the spinner style, so the max and progress values do not show.
            mProgressDialog.setMax(100);
            mProgressDialog.incrementProgressBy(30);
            mProgressDialog.incrementSecondaryProgressBy(70);
            mProgressDialog.setCancelable(false);
            // Cancel replaces the progress dialog with a non-cancelable "cancelling" dialog and
            // asks SmbManager to stop.
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_message), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // ダイアログを表示
                    startCancelDialogTime = System.currentTimeMillis();
                    // Progress callbacks check this flag and resend the cancel request.
                    updownCancel = true;
                    // mProgressDialog now points to the cancelling dialog, which the finish
                    // handlers later close.
                    mProgressDialog = new ProgressDialog(mActivity);
                    mProgressDialog.setMessage(mActivity.getString(R.string.request_cancel));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // アップロードの中断をリクエストします
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmbManager.cancelUploadMusicFiles();
                        }
                    });
                }
            });
            // Keeps the screen on while the transfer runs.
            mProgressDialog.show();
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The blocking upload call runs off the main thread; its callbacks post their UI work
            // to mHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The returned status is checked after the call returns.
                    SmbManager.RequestProcessStatus requestStatus = SmbManager.uploadMusicFiles(
                            mActivity, tracks, null, new SmbManager.UploadMusicFilesCallback() {
                                // On finish the list refreshes, a compilation track list is
                                // rebuilt, the cancel dialog is kept up for at least two seconds,
                                // and a result dialog appears.
                                @Override
                                public void UploadFinish(final SmbManager.LockFileState result, final ArrayList<String> resultMusic) {
                                    mHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Refreshes the list so newly uploaded tracks show
                                                    // their NAS source.
                                                    onResume();
                                                    // Compilation mode skips the normal rebuild in
                                                    // onResume, so the compilation track list is rebuilt
                                                    // here.
                                                    if (isCompilation) {
                                                        setFragment(true, true, PlayListFragment.fragment_type.artistCompilationTrack, compilationTrackData);
                                                    }
                                                    // Waits on the main thread until the cancel dialog
                                                    // has been up two seconds.
                                                    managerCancelCheck();
                                                    mProgressDialog.cancel();
                                                    AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
                                                    // A lock held by another device is reported
                                                    // separately.
                                                    if (result == SmbManager.LockFileState.Lockd) {
                                                        adb.setTitle(getString(R.string.upload_failed_title));
                                                        adb.setMessage(getString(R.string.upload_other_device_lock));
                                                    } else {
                                                        adb.setTitle(getString(R.string.upload_complete_title));

                                                        // Messages depend on the counts: 10 tracks with 7
                                                        // uploaded reports 3 failures; with 0 uploaded it
                                                        // reports a cancel if one was requested and a full
                                                        // failure otherwise; with 10 uploaded it reports
                                                        // success.
                                                        if (resultMusic.size() != tracks.size()) {
                                                            if (resultMusic.size() == 0) {
                                                                if (updownCancel) {
                                                                    adb.setMessage(String.format(getString(R.string.transport_cancel), tracks.size(), resultMusic.size()));
                                                                } else {
                                                                    adb.setMessage(String.format(getString(R.string.transport_failed_all), tracks.size()));
                                                                }
                                                            } else {
                                                                adb.setMessage(String.format(getString(R.string.transport_failed), tracks.size(), (tracks.size() - resultMusic.size())));
                                                            }
                                                        } else {
                                                            adb.setMessage(String.format(getString(R.string.transport_complete), tracks.size()));
                                                        }
                                                    }
                                                    adb.setPositiveButton(R.string.dialog_ok, null);
                                                    adb.show();
                                                }
                                            });
                                }

                                // Progress updates the message while not cancelled; after cancel
                                // each update resends the cancel request.
                                @Override
                                public void UploadStatus(final int item, final int progress) {
                                    mHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // managerCancelCheck does nothing here unless a
                                                    // cancel time was set.
                                                    if (!updownCancel) {
                                                        managerCancelCheck();
                                                        mProgressDialog.setMessage(String.format(getString(R.string.upload_message), item, tracks.size(), progress));
                                                    } else {
                                                        // アップロードの中断をリクエストします
                                                        SmbManager.cancelUploadMusicFiles();
                                                    }
                                                }
                                            });
                                }
                            });
                    // A start failure closes the dialog and reports either a storage problem or a
                    // general failure.
                    if (requestStatus != SmbManager.RequestProcessStatus.Success) {
                        mHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        managerCancelCheck();
                                        mProgressDialog.cancel();
                                        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
                                        adb.setTitle(getString(R.string.upload_failed_title));
                                        if (requestStatus == SmbManager.RequestProcessStatus.OverStorage) {
                                            adb.setMessage(R.string.upload_storage_error);
                                        } else {
                                            adb.setMessage(R.string.upload_failure);
                                        }
                                        adb.setPositiveButton(R.string.dialog_ok, null);
                                        adb.show();
                                    }
                                });
                    }
                }
            }).start();
        }
    }

    /**
     * Downloads tracks. Artist and album lists hand them to UpDownloadActivity through the same
     * serialized file as upload; other screens confirm and warn before overwriting local files.
     */
    public void onItemDownloadClick(PlayListFragment.fragment_type _type, ArrayList<TrackData> _tracks) {

        mIsModifyAlbum = true;

        final ArrayList<TrackData> tracks = _tracks;
        // Only artist and album lists use UpDownloadActivity here.
        if (_type == PlayListFragment.fragment_type.artist || _type == PlayListFragment.fragment_type.album) {
            // Album and artist lists are handed to UpDownloadActivity through a serialized temp file
            String jsonListName = getCacheDir().getAbsolutePath() + "/updownlist.tmp";
            // If writing the file fails, the download silently does not start.
            try {
                ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(jsonListName));
                outputStream.writeObject(_tracks);
                outputStream.close();
            } catch (Exception ex) {
                return;
            }

            Intent intent = new Intent(mActivity, UpDownloadActivity.class);
            intent.putExtra("download", true);
            intent.putExtra("trackListFile",jsonListName);

            startActivity(intent);

        } else {

            // The confirmation shows the track count.
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setTitle(R.string.download_confirm_title);
            dialog.setMessage(String.format(getString(R.string.download_confirm), _tracks.size()));
            dialog.setCancelable(true);
            dialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            MyPreferences pref = new MyPreferences(mActivity);
                            boolean iOSMode = pref.GetiOSCompatibility();

                            // Check whether any track already exists locally
                            boolean isOverwrite = false;
                            // A local copy is found three ways: the track itself is local and its
                            // NAS path already exists on the device, the compatibility setting is
                            // on and an m4a version of its flac file exists, or a database match
                            // for it is local and exists.
                            for (int idx = 0; idx < tracks.size(); idx++) {
                                TrackData track = tracks.get(idx);
                                // checkFileBeforeDownloadExist is given the NAS-relative path.
                                if (track.sources.get(TrackData.SOURCE_LOCAL) &&
                                        SDUtil.checkFileBeforeDownloadExist(getApplicationContext(), track.nasDirPath + "/" + track.nasFilePath)) {
                                    isOverwrite = true;
                                }
                                // In iOS compatibility mode a flac file may be stored as m4a
                                else if (iOSMode && (track.localFilePath != null && CdrecoUtil.getSuffix(track.localFilePath).equals("flac")) && SDUtil.checkFileBeforeDownloadExist(getApplicationContext(), track.nasDirPath + "/" + track.nasFilePath.replace("flac", "m4a"))) {
                                    // replace swaps each "flac" in the path, so "a.flac" becomes
                                    // "a.m4a".
                                    isOverwrite = true;
                                } else {
                                    // Look up the matching track in the DB and check its file
                                    NasContentsDB db = new NasContentsDB(mActivity);
                                    // Looks the track up in the database by album artist, artist,
                                    // album, title and track number.
                                    TrackData hitTrack = db.getTrackDataFromDB(null, db.getAlbumArtistFromAlbumId(null, track.DBAlbumId), track.Artist, track.Album, track.Title, "" + track.TrackNo);
                                    if (hitTrack != null && hitTrack.sources.get(TrackData.SOURCE_LOCAL) && SDUtil.checkFileBeforeDownloadExist(getApplicationContext(), hitTrack.nasDirPath + "/" + hitTrack.nasFilePath)) {
                                        isOverwrite = true;
                                    }
                                }
                            }

                            // A found local copy brings an overwrite confirmation before the
                            // download.
                            if (isOverwrite) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.dialog_confirm);
                                builder.setMessage(getString(R.string.box_duplicate_local));
                                builder.setCancelable(true);
                                builder.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                startDownload(tracks);
                                            }
                                        });
                                builder.setNegativeButton(android.R.string.cancel, null);
                                builder.show();
                            } else {
                                startDownload(tracks);
                            }
                        }
                    });
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.show();
        }

    }

    /**
     * Downloads on a new thread with a cancelable progress dialog. Without WRITE_EXTERNAL_STORAGE
     * it asks and keeps a copy of the tracks for onRequestPermissionsResult.
     */
    private void startDownload(ArrayList<TrackData> tracks ) {

        // Without storage permission, request it and keep the tracks for later
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Downloads always ask for the write permission, whatever the API level.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_DOWNLOAD);
            // The copy is used when the permission answer arrives.
            backupTracks = new ArrayList<>();
            backupTracks.addAll(tracks);
            return;
        }

        // Clears the cancel state left by an earlier transfer.
        startCancelDialogTime = 0L;
        updownCancel = false;

        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setTitle(R.string.download_title);
        mProgressDialog.setMessage(mActivity.getString(R.string.download_ready));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMax(100);
        mProgressDialog.incrementProgressBy(30);
        mProgressDialog.incrementSecondaryProgressBy(70);
        mProgressDialog.setCancelable(false);
        // Cancel works as in startUpload: a cancelling dialog, the flag, and a posted cancel
        // request.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_message),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Remember when the cancel dialog was shown
                        startCancelDialogTime = System.currentTimeMillis();

                        updownCancel = true;

                        // The finish handlers close this cancelling dialog.
                        mProgressDialog = new ProgressDialog(mActivity);
                        mProgressDialog.setMessage(mActivity.getString(R.string.request_cancel));
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                        mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // Posted to the main thread rather than called from the click directly.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                SmbManager.cancelDownloadMusicFiles();

                            }
                        });


                    }
                });
        mProgressDialog.show();
        mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The blocking download runs on this thread; its callbacks post to mHandler.
        new Thread(new Runnable() {
            public void run() {

                // Cancelled before the download started
                if (updownCancel) {

                    // A cancel before the download started closes the dialog and shows the failure
                    // message from this worker thread.
                    managerCancelCheck();

                    mProgressDialog.cancel();

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(getString(R.string.download_failed_title));
                    builder.setMessage(R.string.download_failure);
                    builder.setPositiveButton(R.string.dialog_ok, null);
                    builder.show();

                } else {


                    // The returned status is checked after the download call returns.
                    SmbManager.RequestProcessStatus status = SmbManager.downloadMusicFiles(mActivity, tracks, new SmbManager.DownloadMusicFilesCallback() {
                        @Override
                        public void DownloadFinish(final ArrayList<String> downloadPaths) {

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // Refreshes the list so downloaded tracks show as local.
                                    onResume();

                                    // Compilation mode skips the rebuild in onResume, so the
                                    // compilation track list is rebuilt here.
                                    if (PlayListActivity.this.isCompilation) {
                                        setFragment(true, true, PlayListFragment.fragment_type.artistCompilationTrack, PlayListActivity.this.compilationTrackData);
                                    }

                                    managerCancelCheck();
                                    mProgressDialog.cancel();

                                    // Show the result of the download
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    builder.setTitle(R.string.download_complete_title);
                                    String message;
                                    // Same message rules as upload: partial counts report
                                    // failures, zero reports a cancel or a full failure, and
                                    // matching counts report success.
                                    if (downloadPaths.size() != tracks.size()) {

                                        if (downloadPaths.size() == 0) {
                                            if (updownCancel) {
                                                message = String.format(getString(R.string.transport_cancel), tracks.size(), downloadPaths.size());
                                            } else {
                                                message = String.format(getString(R.string.transport_failed_all), tracks.size());
                                            }

                                        } else {
                                            message = String.format(getString(R.string.transport_failed), tracks.size(), tracks.size() - downloadPaths.size());
                                        }
                                    } else {
                                        message = String.format(getString(R.string.transport_complete), tracks.size());
                                    }
                                    builder.setMessage(message);
                                    builder.setPositiveButton(R.string.dialog_ok, null);
                                    builder.show();

                                }

                            });

                        }

                        @Override
                        public void DownloadStatus(final int count, final int percent) {

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // Progress updates the message while not cancelled; afterwards
                                    // each update resends the cancel request.
                                    if (!updownCancel) {

                                        managerCancelCheck();

                                        mProgressDialog.setMessage(String.format(getString(R.string.download_message), count, tracks.size(), percent));

                                    } else {
                                        // Resent on each update until the download stops.
                                        SmbManager.cancelDownloadMusicFiles();
                                    }
                                }
                            });

                        }
                    });

                    // A start failure reports either a storage problem or a general failure.
                    if (status != SmbManager.RequestProcessStatus.Success) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                managerCancelCheck();
                                mProgressDialog.cancel();

                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(getString(R.string.download_failed_title));
                                if (status == SmbManager.RequestProcessStatus.OverStorage) {
                                    builder.setMessage(R.string.download_storage_error);
                                } else {
                                    builder.setMessage(R.string.download_failure);
                                }
                                builder.setPositiveButton(R.string.dialog_ok, null);
                                builder.show();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Keeps the cancelling dialog visible for at least two seconds, counted from the cancel press;
     * it blocks the calling thread, so called from a main-thread Runnable it delays the UI for
     * that time.
     */
    private void managerCancelCheck() {

        // Keep the cancel dialog visible for at least 2 seconds
        if (startCancelDialogTime != 0) {
            // Time since cancel was pressed.
            long pastTime = System.currentTimeMillis() - startCancelDialogTime;
            // A cancel 500 ms ago sleeps 2000 - 500 = 1500 ms; 2000 ms or more does not sleep.
            if (pastTime < 2000) {
                try {
                    Thread.sleep(2000 - pastTime);
                } catch (InterruptedException e) {
                }
            }
            // Resetting to 0 makes later calls return at once.
            startCancelDialogTime = 0;
        }
    }

    /**
     * Asks to delete an album
     * @param isNas true to delete from the NAS, false to delete locally
     * @param _deleteTracks tracks to delete
     * @param _albumData album data
     */
    public void deleteAlbum(final boolean isNas, ArrayList<TrackData> _deleteTracks, TrackData _albumData) {
        // The title comes from the first track, so the list has to be non-empty.
        final ArrayList<TrackData> deleteTracks = _deleteTracks;
        // The first track's album name names the whole delete.
        TrackData track = deleteTracks.get(0);
        String device = "";
        if (!isNas) {
            device = getString(R.string.device_local);
        } else {
            device = getString(R.string.device_nas);
        }
        String title = getString(R.string.unknown_album);
        // An empty album name uses the unknown-album text; a null name would throw here.
        if (!track.Album.equals("")) {
            title = track.Album;
        }
        // Local deletes go through deleteContents and NAS deletes through deleteNasContents, both
        // after confirmation.
        if (!isNas) {
            deleteContents(_deleteTracks, getDeleteMessage(device, title));
        } else {
            deleteNasContents(deleteTracks, getDeleteMessage(device, title));
        }
    }

    /**
     * Asks to delete an artist
     * @param isNas true to delete from the NAS, false to delete locally
     * @param _deleteTracks tracks to delete
     * @param _artistData artist data
     */
    public void deleteArtist(final boolean isNas, ArrayList<TrackData> _deleteTracks, TrackData _artistData) {
        // The device label names local or NAS storage in the confirmation.
        String device = "";
        if (!isNas) {
            device = getString(R.string.device_local);
        } else {
            device = getString(R.string.device_nas);
        }
        String title = getString(R.string.unknown_artist);
        // Artist deletes take the name from the artist data passed in, not from the tracks.
        if (!_artistData.Artist.equals("")) {
            title = _artistData.Artist;
        }
        if (!isNas) {
            deleteContents(_deleteTracks, getDeleteMessage(device, title));
        } else {
            deleteNasContents(_deleteTracks, getDeleteMessage(device, title));
        }
    }

    /**
     * Uses the first track's title as the label; the list has to be non-empty.
     */
    public void deleteTrack(final boolean isNas, ArrayList<TrackData> _deleteTracks, TrackData _albumData) {
        final ArrayList<TrackData> deleteTracks = _deleteTracks;
        TrackData track = deleteTracks.get(0);
        String device = "";
        if (!isNas) {
            device = getString(R.string.device_local);
        } else {
            device = getString(R.string.device_nas);
        }
        String title = getString(R.string.unknown_title);
        // An empty title uses the unknown-title text.
        if (!track.Title.equals("")) {
            title = track.Title;
        }
        if (!isNas) {
            deleteContents(_deleteTracks, getDeleteMessage(device, title));
        } else {
            deleteNasContents(deleteTracks, getDeleteMessage(device, title));
        }
    }

    /**
     * @param device
     * @param title
     * @return
     * @brief Builds the delete confirmation message, with another text when the TSUTAYA app is installed
     */
    private String getDeleteMessage(String device,String title) {
        // The message text depends on whether a launch intent exists for one fixed package name;
        // without it the standard delete text is used.
        Intent intent = getPackageManager().getLaunchIntentForPackage("ltd.co.tsutaya.tair");
        if (intent == null) {
            return getString(R.string.dialog_delete, device,title);
        } else {
            return getString(R.string.dialog_delete_from_tair, device,title);
        }
    }

    /**
     * Deletes the card by the first track's DBSearchCardId and rebuilds the card list with
     * overWrite so it reloads.
     */
    public void deleteSearchCard(ArrayList<TrackData> _deleteTracks) {
        SearchCardDBManager database = new SearchCardDBManager(mActivity);
        database.deleteSearchingCard(_deleteTracks.get(0).DBSearchCardId);
        setFragment(true, false, PlayListFragment.fragment_type.searchCard, null);
    }

    /**
     * Asks to delete local contents
     * @param _tracks  tracks to delete
     * @param _message  confirmation message
     */
    public void deleteContents(final ArrayList<TrackData> _tracks, String _message) {

        // Asks for confirmation, then checks WRITE_EXTERNAL_STORAGE; without it the tracks are
        // kept and deletion resumes from onRequestPermissionsResult.
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(R.string.dialog_delete_title);
        dialog.setMessage(_message);
        dialog.setCancelable(true);
        dialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The permission check happens after confirmation, so the request dialog
                        // follows the OK tap.
                        if (ContextCompat.checkSelfPermission(PlayListActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(PlayListActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                            backupTracks = new ArrayList<>();
                            backupTracks.addAll(_tracks);
                        } else {
                            deleteContentsStart(_tracks);
                        }
                    }
                });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }



    /**
     * Deletes local tracks on a worker thread behind a progress dialog shown for at least two
     * seconds, then refreshes the list.
     */
    private void deleteContentsStart(final ArrayList<TrackData> _tracks) {
        // Reset before each delete run.
        mClickCancel = false;

        // Check whether any track lies on external storage
        boolean deleteLocalExternal = false;
        // One track on external storage is enough to require the SD card.
        for (TrackData _track : _tracks) {
            if(_track.localDirPath != null && SDUtil.isPathExternal(_track.localDirPath, this)) {
                deleteLocalExternal = true;
                break;
            }
        }

        // External tracks need an inserted SD card
        if (deleteLocalExternal) {
            // With the card missing, an error offers the SD access request and nothing is deleted.
            boolean isSD = true;
            if (!SDUtil.checkSDExist(getApplication())) {
                isSD = false;
            }

            if (!isSD) {
                showErrorWritePermission();

                return;
            }
        }

        // Non-cancelable: deletion cannot be stopped from this dialog.
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getString(R.string.delete_now));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // Start time for the two-second minimum display.
        final long startTime = System.currentTimeMillis();
        // The deletion runs off the main thread; the result is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Deletes track by track; one track's failure does not stop the rest.
                deleteStart(_tracks);

                // Keep the progress dialog visible for at least 2 seconds
                long takeTime = System.currentTimeMillis() - startTime;
                // A delete taking 300 ms sleeps another 1700 ms before the dialog closes.
                if (!mClickCancel && takeTime < 2 * 1000) {
                    try {
                        Thread.sleep(2 * 1000 - takeTime);
                    } catch (InterruptedException e) {
                    }
                }

                // Closing the dialog and refreshing happen on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        mProgressDialog.cancel();
                        // The refresh rebuilds the list without the deleted tracks.
                        onResume();

                    }
                });


            }
        }).start();

    }

    /**
     * Reports a missing SD card and offers the SD access request when OK is tapped.
     */
    private void showErrorWritePermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_error);
        builder.setMessage(R.string.error_sdcard_action);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                grantPermissionSDCard(true);
            }
        });
        builder.show();
    }

    /**
     * Deletes every local DB entry with the same track id
     */
    private void deleteTrackDBFromLocal(TrackData _track) {

        // Reads the whole local track list and deletes the rows whose TrackId matches the given
        // track.
        NasContentsDB database = new NasContentsDB(mActivity);

        // The full list is loaded for this one comparison.
        ArrayList<TrackData> dbTracks = database.getTrackList(null);
        for (TrackData dbTrack : dbTracks) {
            // Several rows can share one TrackId, and each match is deleted.
            if (_track.TrackId.equals(dbTrack.TrackId) ) {

                database.deleteTrack(null, dbTrack.DBTrackId, NasContentsDB.db_type.type_local, false);

            }

        }
    }

    /**
     * For each track: remove its MediaStore row, update the album artist id, delete its DB row and
     * file, remove an emptied folder and tell the player service. After each track an open album
     * track list reloads from the database.
     */
    private void deleteStart(ArrayList<TrackData> _tracks) {

        ArrayList<TrackData> tracks = _tracks;
        for (TrackData track : tracks) {

            // Stops between tracks once mClickCancel is set.
            if (mClickCancel) {
                break;
            }


            try{
                // The MediaStore row is matched by the track's TrackId as its _ID.
                mActivity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(track.TrackId)});

                // A new database helper per track.
                NasContentsDB database = new NasContentsDB(mActivity);

                // Remove this track's part from the album artist id
                if (track.sources != null && track.sources.length() == 1) {
                    // Tracks whose sources.length() is 1 also have their part cut from the album
                    // artist id.
                    String albumArtistId = database.getAlbumArtistId(null,track.Album, track.DBAlbumId);
                    // The part is "_" + title + "_" + artist, with "<unknown>" for an empty
                    // artist: title Song and no artist give "_Song_<unknown>", and an id
                    // "X_Song_<unknown>_Other_B" becomes "X_Other_B".
                    String aunikeElement = "_" + track.Title + "_";

                    if (TextUtils.isEmpty(track.Artist)) {
                        aunikeElement += "<unknown>";
                    } else {
                        aunikeElement += track.Artist;
                    }

                    // An empty id is left alone.
                    if (!TextUtils.isEmpty(albumArtistId)) {
                        database.updateAlbumArtistByAbumArtistID(null, albumArtistId,
                                albumArtistId.replace(aunikeElement, ""), track.Album);
                    }
                }

                // The local DB row goes after the album artist update, which reads the album.
                database.deleteTrack(null,track.DBTrackId, NasContentsDB.db_type.type_local, false);

                // Files outside the primary external storage are on the SD card
                String path = Environment.getExternalStorageDirectory().getPath();
                // A path outside the primary external storage directory is treated as SD card and
                // deleted through the SD document access; others use File directly.
                if (!track.localDirPath.contains(path)) {

                    SDPreference sdPref = new SDPreference(mActivity.getApplicationContext());
                    SDWrite sdWrite = new SDWrite(mActivity.getApplicationContext(),
                            sdPref.loadUri());

                    // The file is deleted only if the card is present; the folder clean-up runs
                    // either way.
                    if (SDUtil.checkSDExist(mActivity)) {
                        sdWrite.delete(track.localDirPath + "/" + track.localFilePath);
                    }

                    // true makes CreanUpDirectory delete through SDWrite.
                    CreanUpDirectory(track.localDirPath, true);
                } else {

                    // File.delete returns false on failure, and that result is ignored.
                    File file = new File(track.localDirPath + "/" + track.localFilePath);
                    file.delete();

                    CreanUpDirectory(track.localDirPath, false);
                }
                // Lets the player service drop the deleted path from its own state.
                mService.DeleteMusic(track.localDirPath + "/" + track.localFilePath);

            } catch (Exception e) {
                // A failing track is logged and the loop moves on.
                Log.e("PlayListActivity", "deleteContents:" + e);
            }

            NasContentsDB db = new NasContentsDB(mActivity);

            // Reload the shown album track list, since its DB data changed
            PlayListFragment listFragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
            // An open album track list is reloaded so it stops showing the deleted track.
            if (listFragment != null && listFragment.mType == PlayListFragment.fragment_type.albumTrack && listFragment.mAlbumData != null) {

                TrackData outData = db.getAlbum(null, listFragment.mAlbumData.DBAlbumId);
                listFragment.initializationWithAlbum(mActivity, outData);

            }

        }

    }

    /**
     * Deletes NAS files: duplicates by NAS path are removed, the user confirms, the player service
     * is told about each URL, and SmbManager deletes on a worker thread behind a cancelable
     * progress dialog.
     */
    public void deleteNasContents(final ArrayList<TrackData> _deleteTracks, String AlertMsg){


        // The deduplicated list that the rest of the method uses.
        final ArrayList<TrackData> deleteTracks = new ArrayList<>();

        // duplicate check and remove

        for(TrackData track : _deleteTracks){
            // Two tracks with the same NAS directory and file are one file; the first is kept and
            // the check is quadratic in the list size.
            boolean duplicate = false;
            for(TrackData dupli : deleteTracks){
                if(track.nasDirPath.equals(dupli.nasDirPath) && track.nasFilePath.equals(dupli.nasFilePath)) {
                    duplicate = true;
                    break;
                }
            }
            if(!duplicate)
                deleteTracks.add(track);
        }

        AlertDialog.Builder delete_ckalert = new AlertDialog.Builder(mActivity);
        delete_ckalert.setTitle(R.string.dialog_delete_title);

        delete_ckalert.setMessage(AlertMsg);
        delete_ckalert.setCancelable(true);

        delete_ckalert.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Clears a cancel left from an earlier transfer.
                    updownCancel = false;
                    //削除処理 キャンセルダイアログ
                    mProgressDialog = new ProgressDialog(mActivity);
                    mProgressDialog.setTitle("");
                    mProgressDialog.setMessage(mActivity.getString(R.string.delete_ready));
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setCancelable(false);
                    // Cancel switches to a cancelling dialog, sets the flag and posts SmbManager's
                    // cancel request.
                    mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_message),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Start time for managerCancelCheck; this method does not call
                                    // it itself.
                                    startCancelDialogTime = System.currentTimeMillis();
                                    updownCancel = true;
                                    mProgressDialog = new ProgressDialog(mActivity);
                                    mProgressDialog.setMessage(mActivity.getString(R.string.request_cancel));
                                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    mProgressDialog.setCancelable(false);
                                    mProgressDialog.show();

                                    // キャンセル要求
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SmbManager.cancelDeleteMusicFiles();
                                        }
                                    });
                                }
                            }
                    );
                    // The dialog keeps the screen on while it is up.
                    mProgressDialog.show();
                    //スリープを起動させない
                    mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // The loop and the blocking SMB delete run on this thread.
                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {

                            //audiopalyserviceにmsg
                            for (TrackData track : deleteTracks) {
                                try {
                                    // The root path is read again for each track.
                                    MyPreferences mmypref = new MyPreferences(mActivity);
                                    String[] temp;
                                    temp = mmypref.GetBoxRootPath().split("/");
                                    String path = "";
                                    // Parts 0 and 1 of the split are dropped: a root of "/a/b/c"
                                    // splits to "", "a", "b", "c" and gives "/b/c", then
                                    // "/b/c/cdreco".
                                    for (int i = 0; i < temp.length; i++) {

                                        if (i == 1) {
                                            continue;
                                        } else if (i == 0) {
                                            continue;
                                        } else {
                                            path = path + "/" + temp[i];
                                        }
                                    }
                                    path = path + "/cdreco";
                                    // The same loopback URL form that playback uses, so the
                                    // service can match it.
                                    mService.DeleteMusic("http://127.0.0.1" + path + track.nasDirPath + "/" + track.nasFilePath);

                                } catch (Exception e) {
                                }

                            }

                            // A cancel during the notify loop ends with the failure popup and no
                            // SMB delete.
                            if (updownCancel == true) {
                                deleteFailurePopup();
                                return;
                            }

                            //削除処理
                            if(SmbManager.deleteMusicFiles(mActivity, deleteTracks, new SmbManager.DeleteMusicFilesCallback() {
                                @Override
                                public void DeleteStatus(final int count) {

                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Progress stops updating once cancel is pressed.
                                            if(!updownCancel) {
                                                mProgressDialog.setMessage(String.format(getString(R.string.delete_message), count, deleteTracks.size()));
                                            }

                                        }
                                    });
                                }

                                // On finish an album track list reloads, the screen refreshes, a
                                // compilation list is rebuilt and the result appears.
                                @Override
                                public void DeleteFinish(final SmbManager.LockFileState lock, final ArrayList<String> _errTracks) {
                                    mHandler.post(new Runnable() {
                                        // This field is set when the Runnable is created, on the
                                        // callback's thread, not when it runs.
                                        PlayListFragment fragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
                                        @Override
                                        public void run() {
                                            NasContentsDB nasContentsDB = new NasContentsDB(mActivity);
                                            // The album track list reloads from the database after
                                            // the NAS files are gone.
                                            if (fragment != null && fragment.mType == PlayListFragment.fragment_type.albumTrack) {
                                                if(fragment.mAlbumData != null)
                                                    fragment.initializationWithAlbum(mActivity, nasContentsDB.getAlbum(null, fragment.mAlbumData.DBAlbumId));
                                            }
                                            // The refresh rebuilds the parent lists.
                                            onResume();
                                            if(isCompilation) {
                                                setFragment(true, true, PlayListFragment.fragment_type.artistCompilationTrack, compilationTrackData);
                                            }
                                            mProgressDialog.cancel();
                                            AlertDialog.Builder delete_ckalert = new AlertDialog.Builder(mActivity);

                                            // A lock held by another device is reported as a
                                            // failure.
                                            if (lock == SmbManager.LockFileState.Lockd) {
                                                delete_ckalert.setTitle(R.string.delete_failed_title);
                                                delete_ckalert.setMessage(getString(R.string.delete_other_device_lock));
                                            } else {
                                                delete_ckalert.setTitle(R.string.delete_complete_title);
                                                // The completion message gets the size of the
                                                // error-track list and the total.
                                                delete_ckalert.setMessage(String.format(getString(R.string.complete_count), _errTracks.size(), deleteTracks.size()));
                                            }

                                            delete_ckalert.setCancelable(true);
                                            delete_ckalert.setPositiveButton(R.string.dialog_ok, null);
                                            delete_ckalert.show();

                                        }
                                    });
                                }
                            }) == false){

                                // deleteMusicFiles returned false, so the request did not start;
                                // the failure popup is posted.
                                deleteFailurePopup();

                            }
                        }
                    });
                    thread.start();
                }
            }
        );
        delete_ckalert.setNegativeButton(android.R.string.cancel, null);
        delete_ckalert.show();
    }

    /**
     * Posts the dialog close and failure message to the main thread, so worker threads can call
     * it.
     */
    private void deleteFailurePopup(){
        mHandler.post(new Runnable() {
            public void run() {
                mProgressDialog.cancel();

                AlertDialog.Builder delete_ckalert = new AlertDialog.Builder(mActivity);
                delete_ckalert.setTitle(getString(R.string.delete_failed_title));
                delete_ckalert.setMessage(R.string.delete_failure);

                delete_ckalert.setPositiveButton(R.string.dialog_ok, null);
                delete_ckalert.show();
            }
        });
    }

    /**
     * Deletes a folder that holds nothing but .toc files, and the .toc file itself, through
     * SDWrite when Cd_car is true and File otherwise. Returns false at once if any other entry
     * exists.
     */
    public boolean CreanUpDirectory(String target, boolean Cd_car){

        File delFolder = new File(target);
        // listFiles returns null for a missing folder or a non-folder; that case skips the check
        // and goes to deletion.
        File[] delFiles = delFolder.listFiles();
        File delFile=null;
        if(delFiles!=null){
        for(File file : delFiles)
            {
                delFile=file;
                // A .toc file keeps the scan going.
                if(delFile.isFile() && delFile.getName().equals(".toc")) {
                    // .tocのみなら削除可能
                }
                else{
                    // A subfolder or any other file leaves the folder in place.
                    return false;
                }
            }
        }

        // The SD helper is built even when the File path is used.
        SDPreference sdPreference = new SDPreference(getApplicationContext());
        SDWrite sdWrite = new SDWrite(getApplicationContext(), sdPreference.loadUri());
        //.tocが存在
        if(delFile!=null) {
            // delFile is the last entry checked, so one .toc file is deleted.
            if (Cd_car) {
                sdWrite.delete(delFile.getAbsolutePath());
            } else {
                delFile.delete();
            }
        }

        // The folder is removed last, after its .toc file.
        if(Cd_car){
            sdWrite.delete(target);
        }else{
            delFolder.delete();
        }

        return true;
    }



    /**
     * Playbackstateを更新する
     */
    private void UpdatePlaybackState()
    {

        // Reads playback state from the service, updates mCurrentPlayingInfo, sends the nearby
        // update and posts the menu and fragment refresh; a failure reading the service leaves
        // everything as it was.
        try {

            AudioPlayInfo info;
            // Called from binder threads as well as the main thread.
            info = mService.GetInfo();
            // Info counts only when playback has started.
            if (info != null && info.mStarted) {
                mCurrentPlayingInfo = info;
            }
            else {
                mCurrentPlayingInfo = null;
            }
        }
        // 再生中のデータ取得でエラーが起きたら何もしない
        catch (Exception e){
            // A null service or a RemoteException returns here without touching the UI.
            return;
        }

        // The nearby update goes out before the UI refresh is posted.
        updateNerbyData(mCurrentPlayingInfo);

        // Menu and fragment changes run on the main thread; failures there, such as a null mMenu
        // before the menu exists, are ignored.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (mCurrentPlayingInfo != null) {
                        mMenu.findItem(R.id.action_playing).setVisible(true);
                    } else {
                        mMenu.findItem(R.id.action_playing).setVisible(false);
                    }
                    PlayListFragment fragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
                    // The visible list learns the playing track so it can mark it.
                    fragment.setPlayingInfo(mCurrentPlayingInfo);

                    invalidateOptionsMenu();
                }catch(Exception e){

                }
            }
        });

    }

    /**
     * Sends the current playback position to the nearby service when playing info exists, the
     * player screen is not marked as open and a room number is set.
     */
    private void updateNerbyData(AudioPlayInfo info){

        // An empty or null room number stops the update; an error reply clears it, which stops
        // later updates.
        if (info != null && !mMyPref.getAudioPlayerActivity() && (null != mMyPref.getRoomNumber()) && (!mMyPref.getRoomNumber().isEmpty())) {

            Log.i(TAG, "## updateNerbyData==>>> room=" + mMyPref.getRoomNumber() + ", " + mApplication.isApplicationInvisible());

            LyricsMessage lyricsMessage = new LyricsMessage();

            //music-CTL起動時からの時間
            long innerTime = System.currentTimeMillis() - mApplication.getBaseTime();
            // The UUID comes from SharedPreferences named after the package.
            SharedPreferences preference = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            String uuid = LyricsMessage.createUUID(preference);

            //U-CTL起動時からの時間とNTPの時間を加算してpositionTimeを算出する
            UpdateRequest updateRequest = new UpdateRequest(mMyPref.getRoomNumber(), uuid
                , info.mCurPos, info.mMetaAlbum, info.mMetaArtist, info.mMetaTitle
                , info.mDuration, (mApplication.getNTPTime() + innerTime - info.mCurPos)
                , info.mPlaying, innerTime, "0");

            // positionTime is NTP time plus time since the app's base time minus the current
            // position: NTP 1,000,000, elapsed 5,000 and position 30,000 give 975,000.
            Observable<UpdateResponce> observable = mSmqClient.getSmqApiInstance().update(updateRequest);
            // The request runs on the IO scheduler; the disposable lives until onDestroy.
            mCompositeDisposable.add(
                observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<UpdateResponce>() {
                            @Override
                            public void onNext(UpdateResponce updateResponce) {
                                // Error code "100" means the room number was rejected and gets its
                                // own message; other codes get a general one.
                                if (updateResponce.isErrorResponce()) {
                                    Log.i(TAG, "Info/UpdateResponce errcode : " + updateResponce.errcode);
                                    //ここで入力ルーム番号エラーのため設定画面へ戻るか新規入力かの選択する
                                    if (updateResponce.errcode.equals("100")) {
                                        Toast.makeText(mActivity, getString(R.string.lyrics_network_utaimasshi_room_number), Toast.LENGTH_LONG).show();
                                    }else{
                                        Toast.makeText(mActivity, getString(R.string.lyrics_network_utaimasshi_error), Toast.LENGTH_LONG).show();
                                    }
                                    // Clearing the room number stops further updates until it is
                                    // set again.
                                    mMyPref.putRoomNumber("");
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Network errors show a message and keep the room number.
                                Log.i(TAG, "Err/UpdateResponce : " + e);
                                Toast.makeText(mActivity, getString(R.string.lyrics_network_error), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onComplete() {
                            }
                        })
            );

        }
    }




    /**
     * Plays a search card's tracks from the first one: writes playlist.tmp in the same eight-line
     * form as onItemClick, caches it for restore, and opens the player at position 0. An empty or
     * null list does nothing.
     */
    @Override
    public void onTitleSearchCardClick(PlayListFragment.fragment_type type, View title_icon, ArrayList<TrackData> result) {

        // Nothing is written for an empty or null list.
        if(result != null && result.size() > 0) {
            String playList = null;
            File outFile = new File(getCacheDir(), "playlist.tmp");
            StringBuilder list = new StringBuilder();

            FileWriter fw = null;
            BufferedWriter bw = null;
            try {
                fw = new FileWriter(outFile);
                bw = new BufferedWriter(fw);

                // Same format as onItemClick: album artist line, path, album, artist, title,
                // artwork, DB album id, album id.
                for(TrackData track : result){

                    StringBuilder android = new StringBuilder();

                    // A null album artist becomes an empty value after the prefix.
                    android.append("##ALBUM_ARTIST##" + (track.AlbumArtist != null?track.AlbumArtist:""));

                    android.append(System.getProperty("line.separator"));
                    if(track.sources.get(TrackData.SOURCE_LOCAL)) {
                        android.append(track.localDirPath + "/" + track.localFilePath);
                    }
                    else if (track.sources.get(TrackData.SOURCE_MEDIA)) {
                        android.append(track.mediaDirPath + "/" + track.mediaFilePath);
                    }
                    else if (track.sources.get(TrackData.SOURCE_NAS)) {
                        // NAS tracks use the loopback HTTP URL form.
                        android.append("http://127.0.0.1" + track.nasDirPath + "/" + track.nasFilePath);
                    }

                    // Album and artist are appended directly, so null values become "null", as in
                    // onItemClick.
                    list.append(
                        android.append(System.getProperty("line.separator"))
                            .append(track.Album).append(System.getProperty("line.separator"))
                            .append(track.Artist).append(System.getProperty("line.separator"))
                            .append((track.Title != null ? track.Title : "")).append(System.getProperty("line.separator"))
                            .append((track.Artwork != null ? track.Artwork : "")).append(System.getProperty("line.separator"))
                            .append((track.DBAlbumId != null ? track.DBAlbumId : "")).append(System.getProperty("line.separator"))
                            .append("" + track.AlbumId).append(System.getProperty("line.separator"))
                    );

                }
                bw.write(list.toString());
            } catch (IOException e) {
            }
            try {
                bw.flush();
                bw.close();
                fw.close();
            }catch (IOException e){

            }

            //現在の再生リスト(currentPlayList)を保持
            try{
                // The card name is added only for a search card track list; failures leave it
                // null.
                if(type == PlayListFragment.fragment_type.searchCardTrack)
                    playList = ((PlayListFragment) getFragmentManager().findFragmentByTag("song_list")).mSearchCardData.SearchCard;
            }catch (Exception e){
            }

            //再生情報(Pos/playlist/cardTitle)をへ保持
            restorePlayingPostion = 0;
            // The cached values let the "playing" menu item reopen this list.
            restorePlayingSeachCardName = playList;
            restorePlayingTrackData = list.toString();

            // Stored for restoreAudioPlayer after a restart.
            mMyPref.setRestorePlayPosition(0);
            mMyPref.setRestoreSearchCardName(playList);
            mMyPref.setRestorePlayList(list.toString());

            Intent intent = new Intent(mActivity, AudioPlayerActivity.class);

            intent.putExtra("PLAYLISTFILE", outFile.getAbsolutePath());
            // Playback always starts at the first track.
            intent.putExtra("POSITION",  0);
            intent.putExtra("launchActivity", "launchFromActivity");
            // RESTOREPLAYER carries isReturnScreen as it stands when the card is tapped.
            intent.putExtra("RESTOREPLAYER", isReturnScreen);
            intent.putExtra("RESTOREPLAY", mMyPref.getRestorePlayerFlg());
            intent.putExtra("ROOM_NUMBER", mMyPref.getRoomNumber());

            if(playList != null)
                intent.putExtra("PLAYLISTTITLE", playList);

            startActivity(intent);
        }
    }

    /**
     * Creates a card from the name dialog and refreshes the search card editor list if it is
     * showing.
     */
    public void onAddNewSearchCard() {
        showDialogAddSearchCard(new IAddSearchCardListener() {
            @Override
            public void onAddClick(String cardName)
            {
                // Names over 100 characters are refused.
                if (cardName.length() > 100) {
                    String msg = String.format(getResources().getString(R.string.maximum_searchcard_name_message), 100);
                    DialogUtil.showAlertDialog(mActivity, msg);

                }else{
                    SearchingCard searchingCard = new SearchingCard(cardName);
                    SearchCardDBManager searchCardDBManager = new SearchCardDBManager(mActivity);
                    // Up to 100 cards; at the limit a message shows and no card is added.
                    if (searchCardDBManager.getCountFromTable("searching_card") < 100) {
                        long cardId = searchCardDBManager.addSearchingCard(searchingCard);
                        searchingCard.setId((int) cardId);

                    } else {
                        String msg = String.format(getResources().getString(R.string.maximum_searchcard_message), 100);
                        DialogUtil.showAlertDialog(mActivity, msg);
                    }

                    // The editor list refreshes after both outcomes.
                    BaseSearchCardFragment searchCardFragment = mFragmentTabsControler.getCurrentSearchCardFragment();
                    if (searchCardFragment != null && searchCardFragment instanceof SearchCardEditorFragment) {
                        SearchCardEditorFragment fragment = (SearchCardEditorFragment) searchCardFragment;
                        SearchCardEditorAdapter searchCardEditorAdapter = fragment.getAdapter();
                        searchCardEditorAdapter.setSearchCardList(fragment.updateSearchCardList());
                        searchCardEditorAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }


    /**
     * Closes the current action popup if there is one.
     */
    public void dismissPopup(){
        if(mPopup != null) mPopup.dismiss();
    }


    /**
     * Runs the first library scan if the first-launch flag is still set. Success with the
     * analytics submit preference set moves on to the CD journal fetch; other outcomes refresh.
     */
    private void firstLaunchApp() {
        MyPreferences myPref = new MyPreferences(this);

        // Checked again because this can run later, after a permission answer.
        if (myPref.isFirstLaunch()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The task runs on the thread pool.
            new ReloadTask(mActivity, new ReloadTask.ReloadCallback() {
                @Override
                public void onFinish(final boolean success, final boolean isCanceled) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (!success && !isCanceled) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.dialog_error);
                                builder.setMessage(R.string.dialog_db_faild);
                                builder.setPositiveButton("OK", null);
                                builder.show();
                            }

                            // Unlike reloadList, list analytics are not recorded on these paths.
                            if (success && !isCanceled) {
                                if (myPref.getAnalyticsEventSubmit()) {
                                    getCDjorunalInformation();
                                } else {
                                    onResume();
                                }
                            } else {
                                onResume();
                            }
                        }
                    });
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The launch is marked done as soon as the scan starts, not when it finishes, so a
            // failed scan is not retried here.
            myPref.setAppLaunched();
        }
    }

    /**
     * When integration has not run and TairScanDataFolder finds data, asks to import it with a
     * reload; otherwise it runs the first-launch scan when that is still pending.
     */
    private void integrateTairData() {
        // Runs once; the preference is set as soon as the user agrees.
        if (!mMyPref.getTairIntegration()) {
            // The question appears only when the data exists.
            if (new TairScanDataFolder(this).hasTairData()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(R.string.dialog_integrate_tair_data);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Set before the reload, so a failed reload is not offered again.
                        mMyPref.setKeyTairIntegration(true);

                        ReloadTask task =
                                new ReloadTask(mActivity, new ReloadTask.ReloadCallback() {
                                    @Override
                                    public void onFinish(final boolean success, final boolean isCanceled) {
                                        mHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (!success && !isCanceled) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                    builder.setTitle(R.string.dialog_error);
                                                    builder.setMessage(R.string.dialog_db_faild);
                                                    builder.setPositiveButton("OK", null);
                                                    builder.show();
                                                }
                                                // The broadcast and the completion dialog follow the
                                                // reload whether it succeeded or not.
                                                sendBroadcastIntent();
                                                showEndIntegrateTair();
                                            }
                                        });
                                    }
                                });
                        // Tells ReloadTask this is the integration reload.
                        task.setTairUpadte(true);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                builder.show();
            } else if (mMyPref.isFirstLaunch()) {
                // Without data to import, the normal first-launch scan runs.
                firstLaunchApp();
            }
        }
    }

    /**
     * After integration: refresh, record analytics and start the first-launch scan if it is still
     * pending.
     */
    private void showEndIntegrateTair() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.dialog_integrate_tair_complete);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();


                // The refresh shows the imported tracks.
                onResume();

                recordAnalytics();

                // setAppLaunched inside firstLaunchApp makes later calls skip the scan.
                if (mMyPref.isFirstLaunch()) {
                    firstLaunchApp();
                }
            }
        });
        builder.show();
    }

    /**
     * Sends an explicit broadcast to a receiver in a fixed other package to report integration.
     */
    private void sendBroadcastIntent() {
        Intent intentKey = new Intent();

        final String ACTION_INTEGRATED_TO_CDRECO = "jp.wellavio.cdreco.action.integratedtocdreco";
        final String INTEGRATED_KEY = "integrationkey";
        intentKey.setAction(ACTION_INTEGRATED_TO_CDRECO); /** for cdreco*/
        intentKey.putExtra(INTEGRATED_KEY, ACTION_INTEGRATED_TO_CDRECO);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach that package even in the stopped
        // state.
        intentKey.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The component names the receiving package and class, so the broadcast goes to that one
        // receiver.
        intentKey.setComponent(new ComponentName("ltd.co.tsutaya.tair", "com.evrenia.util.IntegratedCDRecoReceiver"));

        sendBroadcast(intentKey);
    }
    /**
     * Counts tracks by source and records sizes and free space in a "list_update" log, then
     * submits it.
     */
    private void recordAnalytics() {

        NasContentsDB db = new NasContentsDB(this);
        // Reads the whole local track list.
        List<TrackData> tracks = db.getTrackList(null);

        double cd_num = 0;
        double android_num = 0;
        double nas_num = 0;

        TrackData track;
        Iterator<TrackData> iter = tracks.iterator();
        // A track with several sources counts once for each of them.
        while(iter.hasNext()) {
            track = iter.next();
            if(track.sources.get(TrackData.SOURCE_MEDIA)) {
                android_num++;
            }
            if(track.sources.get(TrackData.SOURCE_LOCAL)) {
                cd_num++;
            }
            if(track.sources.get(TrackData.SOURCE_NAS)) {
                nas_num++;
            }
        }

        // Used and SD sizes come from the database summary.
        NasContentsDB.MusicCount2 count = db.getMusicSizeForCDRECO(null);

        double cd_size = count.useSize;
        double sd_size = count.useSizeForSD;
        int cdreco_size = count.cdrecoForSD;

        MyPreferences myPref = new MyPreferences(MyApplication.getAppContext());
        // Free space is measured at the music root plus "/cdreco".
        double free_size = UtilFunc.getFreeSize(myPref.GetMusicRootPath() + "/cdreco");

        HashMap<String, Double> parameters = new HashMap<String, Double>();
        parameters.put("cd_num", cd_num);
        // itune_num is always sent as 0.0.
        parameters.put("itune_num", 0.0); // 未実装
        parameters.put("android_num", android_num);
        parameters.put("nas_num", nas_num);
        parameters.put("cd_size", cd_size);
        parameters.put("sd_size", sd_size);
        parameters.put("free_size", free_size);
        // recordLog is given null as the additional map and the numbers as parameters.
        mApplication.analyticsManager.recordLog("list_update", null, parameters);
        // The log is submitted right away.
        mApplication.analyticsManager.submitLog();
    }

    /**
     * Logs the shown search card's tracks in chunks of eight as "playlist_view" entries with a
     * shared timestamp, then submits them.
     */
    private void recordAnalyticsForPlayList(ArrayList<TrackData> playlist, String title) {

        NasContentsDB db = new NasContentsDB(this);
        // playlist_num is the count of search cards in the database.
        double playlistNum = db.getSearchCardList(null).size();

        HashMap<String, Double> parameters = new HashMap<String, Double>();
        parameters.put("playlist_num", playlistNum);

        MyApplication app = (MyApplication)getApplication();

        // Eight tracks per log entry.
        final int NUM_PAGE = 8;
        // 19 tracks give ceil(19 / 8.0) = 3 entries: seq 0 and 1 with eight tracks each and seq 2
        // with three.
        int chunks = (int)Math.ceil(playlist.size() / (double)NUM_PAGE);

        // One timestamp ties the chunks of a single view together.
        String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        for (int j=0; j<chunks; j++) {
            HashMap<String,String> additional = new HashMap<String, String>();
            additional.put("timestamp", timestamp);
            additional.put("seq", String.valueOf(j));
            // The card title goes only in chunk 0; later chunks send an empty title.
            if (j == 0) {
                additional.put("playlist", title);
            } else {
                additional.put("playlist", "");
            }
            for (int i=0; i<NUM_PAGE; i++) {

                // Within a chunk keys restart at 0, so the last chunk of 19 uses album_0 to
                // album_2 for tracks 16 to 18.
                int curIndex = j*NUM_PAGE+i;
                if (playlist.size() <= curIndex) {
                    break;
                }

                TrackData track = playlist.get(curIndex);
                String album = AnalyticsEventManager.getAlbum(track.Album);
                String artist = AnalyticsEventManager.getArtist(track.Artist);
                String trackTitle = AnalyticsEventManager.getTitle(track.Title);
                // Album, artist and title pass through AnalyticsEventManager helpers first.
                additional.put(String.format("%s_%d", "album", i), album);
                additional.put(String.format("%s_%d", "artist", i), artist);
                additional.put(String.format("%s_%d", "title", i), trackTitle);
            }
            // Each chunk is its own log entry with the same numeric parameters.
            app.analyticsManager.recordLog("playlist_view", additional, parameters);
        }
        // Sent once after all chunks are recorded.
        app.analyticsManager.submitLog();
    }

    /**
     * Used by fragments and by setFragment to see whether the tabs view is showing.
     */
    public FragmentTabsControler getFragmentTabsControler() {
        return mFragmentTabsControler;
    }

    /**
     * Lets the artist tabs fragment show and hide the loading layout.
     */
    public LinearLayout getmArtistTabsProgressBar() {
        return mArtistTabsProgressBarLayout;
    }
    /**
     * Shows the backup reminder when 100 or more rippings have built up, or when the scheduled
     * date has passed. The first check only schedules a date 180 days ahead without showing
     * anything.
     */
    private void checkAndShowBackupRecommendDialog() {
        // Returns while a reminder is on screen so two cannot open.
        if (mBackupRecommendAlertDialog != null && mBackupRecommendAlertDialog.isShowing()) {
            return;
        }
        final MyPreferences pref = new MyPreferences(this);


        // At 100 rippings the reminder shows, and OK resets the count.
        if (pref.getBackupRecommendRippingCount()>=BACKUP_RECOMMEND_RIPPING_COUNT_PERIOD) {
            showBackupRecommendDialog(new Runnable() {
                @Override
                public void run() {
                    pref.setBackupRecommendRippingCount(0);
                }
            });
            return;
        }

        // Today's date as a comparable int.
        Calendar when = Calendar.getInstance();
        int todayDateInt = convertDateInt(when);
        // 0 means no date has been scheduled yet.
        int nextBackupRecomendDateInt = pref.getNextBackupRecommendDateInt();

        if (nextBackupRecomendDateInt == 0) {
            // first run: schedule the first recommendation 180 days ahead
            when.add(Calendar.DAY_OF_MONTH, BACK_UP_RECOMMEND_NEXT_DAY_PERIOD);

            // The first run only stores the date and shows nothing.
            pref.setNextBackupRecommendDateInt(convertDateInt(when));
        } else if (nextBackupRecomendDateInt < todayDateInt) {
            // Once the date has passed the reminder shows, and OK schedules the next one 180 days
            // later; closing it some other way is not possible since it is non-cancelable.
            showBackupRecommendDialog(new Runnable() {
                @Override
                public void run() {
                    Calendar when = Calendar.getInstance();
                    when.add(Calendar.DAY_OF_MONTH, BACK_UP_RECOMMEND_NEXT_DAY_PERIOD);
                    int dateInt = convertDateInt(when);
                    pref.setNextBackupRecommendDateInt(dateInt);
                }
            });
        }
    }

    /**
     * Packs a date into year * 10000 + month * 100 + day so dates compare as ints.
     */
    private int convertDateInt(Calendar calendar) {
        // Calendar.MONTH starts at 0, so year Y, the third month and day 15 give Y * 10000 + 215;
        // the order between dates is still kept.
        return calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Shows the non-cancelable reminder and runs the given action on the UI thread when OK is
     * tapped.
     */
    private void showBackupRecommendDialog(final Runnable runnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.dialog_backup_recoomend);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The action stores the reset count or the next date.
                runOnUiThread(runnable);
            }
        });
        // Kept so checkAndShowBackupRecommendDialog can see it is showing.
        mBackupRecommendAlertDialog = builder.create();
        mBackupRecommendAlertDialog.show();
    }

    /**
     * From API 21, with an SD card mounted and either saving to SD or isFlag set, asks for write
     * access to the card when it is not writable; when it is writable and saving to SD is on,
     * checks whether the card was swapped.
     */
    private void grantPermissionSDCard(boolean isFlag) {
        SDWritableCheck sdCheck = new SDWritableCheck(getApplicationContext());
        // Older systems return without doing anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final List<String> sdPaths = new SDRead().getSDMountDirs(getApplicationContext());
            // The first mount directory is the card used for the request.
            if (sdPaths != null && sdPaths.size() > 0) {
                // isFlag true asks even when saving to SD is off.
                if (mMyPref.isSaveToSDCard() || isFlag) {
                    // Only a card that fails the access check gets a request.
                    if (!sdCheck.accessCheck(getApplicationContext())) {
                        SDWritableCheck requestCheck = new SDWritableCheck(getApplicationContext());
                        // From API 24 to 28 the storage-volume access intent is used; other levels
                        // go through requiredWriteSDPermission and its listener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            Intent permissionIntent = requestCheck.getRequiredWriteSDPermissionIntentOverN(sdPaths.get(0));
                            startActivityForResult(permissionIntent, REQUEST_GET_PERMISSION);
                        } else {
                            // The listener receives the intent to start for API levels outside 24
                            // to 28.
                            requestCheck.requiredWriteSDPermission(this, "", new SDCardListener() {
                                @Override
                                public void onSDWriteRequireOverLollipop(Intent permissionIntent) {
                                    startActivityForResult(permissionIntent, REQUEST_GET_PERMISSION);
                                }
                            });
                        }
                    } else {
                        // Writable card and saving to SD: check whether the stored music path
                        // still belongs to this card.
                        if (mMyPref.isSaveToSDCard()) {
                            checkExchangingTheSD(new SDRead().getSDMountDir(mActivity));
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the SD tree access result; other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A granted tree is saved through setSDUri from API 21.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_GET_PERMISSION) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setSDUri(intent);
                }

                // Both outcomes reset a detector that has executed, the same call the detection
                // subscriber makes after handling a result.
                if (mDetectionDataMove != null && mDetectionDataMove.getExecuteDetection()) {
                    mDetectionDataMove.resetDetection();
                }
            }
        } else {
            // A refused or cancelled request leaves the URI unsaved.
            if (requestCode == REQUEST_GET_PERMISSION) {
                Log.i(TAG, "========= Cancel REQUEST_GET_PERMISSION ==========");

                if (mDetectionDataMove != null && mDetectionDataMove.getExecuteDetection()) {
                        mDetectionDataMove.resetDetection();
                }
            }
        }
    }

    /**
     * Keeps access to the chosen tree if it is the SD card's root, saves it, and then reloads or
     * checks for a swapped card; another tree shows a failure message.
     */
    private void setSDUri(Intent data) {
        SDWritableCheck sdWritableCheck = new SDWritableCheck(getApplicationContext());
        if (data != null) {
            final Uri treeUri = data.getData();
            DocumentFile pickRoot = DocumentFile.fromTreeUri(getApplicationContext(), treeUri);
            try {
                // A subfolder of the card is not accepted.
                if (sdWritableCheck.isSelectedRoot(pickRoot.getUri())) {
                    // Read and write together, the flags that takePersistableUriPermission needs
                    // here.
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    // Persisting the grant keeps access after a restart.
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    SDPreference sdp = new SDPreference(getApplicationContext());
                    sdp.saveUri(pickRoot.getUri());

                    // If detection marked the library for update, reloading comes before the swap
                    // check.
                    if (mDetectionDataMove != null && mDetectionDataMove.isUpdate()) {
                        reloadList();
                    } else {
                        checkExchangingTheSD(new SDRead().getSDMountDir(mActivity));
                    }

                } else {
                    // Any tree other than the card root is refused with a short message.
                    Toast.makeText(getApplicationContext(), getString(R.string.grant_permission_fail),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the stored SD music path does not contain the current mount point, the path is reset to
     * the mount plus "/Music" and a dialog shows the card's free space; OK runs a library reload.
     */
    private void checkExchangingTheSD(String mountPoint) {
        String musicPathSdcard = mMyPref.getMusicSDCardRootPath();
        // A stored path inside the current mount point means the same card and nothing happens.
        if(!musicPathSdcard.contains(mountPoint)) {
            // The new path is stored before the dialog, whether or not the user then reloads.
            mMyPref.putMusicSDCardRootPath(new SDRead().getSDMountDir(mActivity) + "/Music");
            // An open dialog is not stacked; the path update above still happens.
            if (mAlertSDCardExchange != null && mAlertSDCardExchange.isShowing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.dialog_error);
            float free = 0f;
            long sdSpace = 0L;
            long sdAvailSpace = 0L ;
            // Free space is read for the current mount directory.
            StatFs statFs = new StatFs(new SDRead().getSDMountDir(mActivity));
            // From API 18 the long getters are used; earlier levels use the int ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                sdSpace = statFs.getBlockSizeLong();
                sdAvailSpace = statFs.getAvailableBlocksLong();
            } else {
                sdSpace = statFs.getBlockSize();
                sdAvailSpace = statFs.getAvailableBlocks();
            }
            // Block size times available blocks in GiB: 4096 * 2,621,440 = 10,737,418,240 bytes
            // gives 10.0.
            free = (float) (sdSpace * sdAvailSpace) / (1024f * 1024f * 1024f);
            builder.setMessage(String.format(getString(R.string.error_sdcard_exchange),free));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The screen stays on for the reload; onResume clears the flag.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    new ReloadTask(mActivity, new ReloadTask.ReloadCallback() {
                        @Override
                        public void onFinish(final boolean success, final boolean isCanceled) {
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (!success && !isCanceled) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                        builder.setTitle(R.string.dialog_error);
                                        builder.setMessage(R.string.dialog_db_faild);
                                        builder.setPositiveButton("OK", null);
                                        builder.show();
                                    }

                                    if (success && !isCanceled) {
                                        if (mMyPref.getAnalyticsEventSubmit()) {
                                            getCDjorunalInformation();
                                        } else {
                                            onResume();
                                        }
                                    } else {
                                        onResume();
                                    }
                                }
                            });
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            mAlertSDCardExchange = builder.create();
            mAlertSDCardExchange.show();
        }
    }

    /**
     * Offers to open this app's system settings page after a storage permission has been denied
     * for good.
     */
    private void showDialogSettingPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_open_setting)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // Request code 10 gets no handling in onActivityResult.
                        startActivityForResult(intent, 10);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //NOP
                    }
                });
        builder.create().show();
    }
}
