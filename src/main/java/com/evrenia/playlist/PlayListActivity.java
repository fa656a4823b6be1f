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

/**
 * Main library screen. It hosts the artist, album, track, search-card and ranking lists, binds to
 * the audio player service, and triggers library reloads and data-move detection.
 */
public class PlayListActivity extends BaseFragmentActivity implements View.OnClickListener, PlayListFragment.PlayListFragmentListener, MenuItem.OnMenuItemClickListener, BaseFragmentActivity.PermissionResultListener {
    private static final String TAG = PlayListActivity.class.getSimpleName();
    private PlayListActivity mActivity = null;
    private Resources mResources = null;
    private InputMethodManager mInputMethodManager = null;
    private boolean mUpdating = false;
    private static final String PLAY_LIST_FRAGMENT_TAG = "song_list";

    private static final int REQUEST_GET_PERMISSION = 241;

    static final String CONTACT_US_URL = "https://contact.example/sp/applinq/app";
    static final String CONTACT_US_URL_DEV = "https://contact.example/sp/applinq/app";

    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_DOWNLOAD = 3;
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_RELOAD = 4;
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FIRST_LAUNCH = 5;

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    public static final String UPDATE_ALBUM_INFOR_BROADCAST = "UPDATE_ALBUM_INFOR_BROADCAST";

    /**
     * Static, but reassigned with a main-looper handler each time an instance is created. Posts
     * always target the main thread.
     */
    private static Handler mHandler;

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

    private ArrayList<TrackData> mPlayList = null;
    private boolean mIsDeleteTrack = false;

    private boolean mIsModifyAlbum = false;

    private IAudioPlayService mService = null;
    private AudioPlayInfo mCurrentPlayingInfo = null;
    private int mSaveScrollPos = -1;
    private int mSaveParentScrollPos = -1;
    private boolean mReloadVisible = false;
    private boolean mSearchVisible = false;
    private boolean mEditVisible = false;
    private boolean mRankingReloadVisible = false;
    private boolean mRankingCacheClear = false;
    private PopupMenu mPopup = null;
    private int RESUME_FROM_EDIT_SEARCHCARD = 100;
    private MenuItem mSearchItem = null;
    private MenuItem mEditItem = null;
    private MenuItem mRankingReloadItem = null;
    private Timer mRemoteLinkTimer = null;
    private boolean mFirstLoadingWebView = false;

    private TrackData mSelectedTrackData;

    private Menu mMenu;

    public TrackData getSelectedTrack() {
        return mSelectedTrackData;
    }

    private FragmentTabsControler mFragmentTabsControler;

    private ArrayList<TrackData> backupTracks;

    MyApplication mApplication;
    boolean isFirstBoot = true;

    private DetectionDataMove mDetectionDataMove;

    private LinearLayout mArtistTabsLayout;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mDialog;
    private LinearLayout mArtistTabsProgressBarLayout;
    /**
     * Defaults to the artist screen. onCreate overwrites it with the saved return screen.
     */
    private int saveFragmentTypeOrdinal1 = PlayListFragment.fragment_type.artist.ordinal();

    public boolean isCompilation = false;
    public TrackData compilationTrackData = null;

    private RelativeLayout cdInfoView;
    private LinearLayout playlist_activity;
    private CDJournalRequestManager mCdJournalRequestManager;
    private boolean mClickCancel;
    private ReloadTask mReloadTask;
    private SimpleSideDrawer mSideMenu;
    private WifiManager.MulticastLock mMultiCastLock;
    private MyPreferences mMyPref = null;
    private SmqClient mSmqClient = new SmqClient();
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private boolean isEditingSearchCard = false;
    private CompositeDisposable mCompositeDisposableUpdate = new CompositeDisposable();
    private long startCancelDialogTime = 0L;
    private boolean updownCancel = false;

    /**
     * Optional hook set through setTransitArtistTab. It stays null until something registers it.
     */
    public interface TransitArtistTab {
        void OnTransit();
    }

    public TransitArtistTab transitArtistTab;

    /**
     * The callback is registered before the first state update so later play events are not
     * missed. A failed registration is ignored and the UI is still updated once.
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
     * The progress dialog is dismissed and analytics recorded only when that dialog is actually
     * showing. A broadcast carrying "AlbumItem" without the journal flag triggers no refresh.
     */
    private BroadcastReceiver mUpdateProgessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("devlog", "receiver broadcast ");
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                recordAnalytics();
            }
            boolean getCdJournal = intent.getBooleanExtra("get_cdjournal_information", false);
            if (getCdJournal && mMyPref.getAnalyticsEventSubmit()) {
                getCDjorunalInformation();
            } else if (!intent.hasExtra("AlbumItem")) {
                // Calls onResume directly to rerun its refresh logic. This is not a lifecycle
                // transition.
                onResume();
            }
        }
    };

    @Override
    public void setCompilation(boolean isCompilation) {
        this.isCompilation = isCompilation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The tab controller swaps fragments inside song_list_container using the platform
        // fragment manager.
        mFragmentTabsControler = new FragmentTabsControler(getFragmentManager(), R.id.song_list_container);

        mApplication = (MyApplication) MyApplication.getMyApplication();
        MyApplication.getMyApplication().bootCount = 1;
        // Replaces the handler for every thread in the process, not only this activity.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication) getApplication()));

        mActivity = this;
        mResources = getResources();
        mHandler = new Handler(getMainLooper());
        mInputMethodManager = ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE));
        mMyPref = new MyPreferences(this);
        mCdJournalRequestManager = new CDJournalRequestManager();

        //一時ファイルを削除
        JacketDataManager.deleteTempBitmap(mActivity);

        ((MyApplication) getApplication()).setAlive(true);
        setContentView(R.layout.activity_playlist);
        mArtistTabsProgressBarLayout = findViewById(R.id.progress_loading);

        findViewById(R.id.artist_button).setOnClickListener(this);
        findViewById(R.id.album_button).setOnClickListener(this);
        findViewById(R.id.song_button).setOnClickListener(this);
        findViewById(R.id.searchCard_button).setOnClickListener(this);


        // ランキングボタン
        findViewById(R.id.ranking_button).setOnClickListener(this);

        setupSideMenu();
        setupWebView();
        findViewById(R.id.playlist_playing).setOnClickListener(this);


        // アプリ初回起動時の処理
        if (mMyPref.isFirstLaunch()) {

            // READ_EXTERNAL_STORAGE exists only from API 16. Below that, WRITE_EXTERNAL_STORAGE is
            // requested because it also grants reading.
            String permission = Build.VERSION.SDK_INT < 16
                    ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;

            // When permission is already held, first-launch setup runs immediately. Otherwise it
            // waits for the result with request code 5.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

                // 許可(パーミッション)を取得
                ActivityCompat.requestPermissions(this, new String[]{permission},
                        MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FIRST_LAUNCH);
            } else {
                firstLaunchApp();
            }
        }


        ((MyApplication) getApplication()).RemoteLinkLoginOnLaunch();

        playlist_activity = findViewById(R.id.playlist_activity);
        cdInfoView = findViewById(R.id.cdinfoview);
        // The CD info panel starts hidden regardless of its layout setting.
        cdInfoView.setVisibility(View.GONE);
        mCdInfoControl = new CdInfoControl();

        //復帰情報の初期化
        initRestoreInfo();

        //画面、サーチカード情報の復帰
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each screen's saved state lives under the key prefix plus the fragment type ordinal; for
        // example, ordinal 2 gives "PREF_SAVE_RETURN_INFO2". initRestoreInfo runs first so
        // restored values overwrite the defaults rather than the reverse.
        restoreScreenInfo(RESTORE_PREF_KEY1 + PlayListFragment.fragment_type.searchCard.ordinal());
        restoreScreenInfo(RESTORE_PREF_KEY1 + PlayListFragment.fragment_type.artist.ordinal());
        restoreScreenInfo(RESTORE_PREF_KEY1 + PlayListFragment.fragment_type.album.ordinal());
        restoreScreenInfo(RESTORE_PREF_KEY1 + PlayListFragment.fragment_type.track.ordinal());
        // Falls back to the artist screen when no return screen was saved.
        saveFragmentTypeOrdinal1 = prefs.getInt(RESTORE_PREF_SAVE_RETURN_SCREEN, PlayListFragment.fragment_type.artist.ordinal());

        // OEM builds hide the ranking entry entirely.
        if (UtilFunc.isOEMVersion()) {
            LinearLayout ranking_layout = findViewById(R.id.ranking_layout);
            ranking_layout.setVisibility(View.GONE);
        }


        // Multicastパケットを受信するので、ロックをかけたままにする
        if (mMultiCastLock == null) {
            // The lock is reference counted, so every acquire needs a matching release. The null
            // check keeps this instance from acquiring twice. It stays held so multicast packets
            // keep arriving.
            mMultiCastLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createMulticastLock("com.example.app.multicastlock");
            mMultiCastLock.setReferenceCounted(true);
            mMultiCastLock.acquire();
        }
    }

    public void setTransitArtistTab(PlayListActivity.TransitArtistTab transitArtistTab) {
        this.transitArtistTab = transitArtistTab;
    }

    // 再生を止め、復帰情報をクリアしてライブラリを再読み込みする
    private void reloadList() {
        // mService is null until the service connects and again after it disconnects. The
        // resulting NullPointerException, like any RemoteException, is caught so the reload still
        // proceeds.
        try {
            mService.Stop();
        } catch (Exception e) {
        }
        // Only slots 1 to 3 of each tap-position array are cleared. Slot 0 keeps its value across
        // a reload.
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

        String permission = Build.VERSION.SDK_INT < 16
                ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission},
                    MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_RELOAD);
        } else {
            // Keeps the display awake so the device does not sleep during a long reload.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mReloadTask = new ReloadTask(mActivity, new ReloadTask.ReloadCallback() {
                @Override
                public void onFinish(final boolean success, final boolean cancelled) {
                    // onFinish is not assumed to run on the main thread. The dialog and refresh
                    // are posted to the main-looper handler.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The error dialog is shown only for a real failure. A user cancel is
                            // silent.
                            if (!success && !cancelled) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.dialog_error);
                                builder.setMessage(R.string.dialog_db_faild);
                                builder.setPositiveButton(R.string.dialog_ok, null);
                                builder.show();
                            }
                            // Only a successful, uncancelled reload with analytics enabled goes on
                            // to fetch CD journal data. Failure, cancel or analytics off all fall
                            // back to a refresh plus analytics recording.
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
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // queuing behind them on the serial default. The TOC file move starts right after and
            // runs concurrently.
            mReloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            moveTocFileTask(this);
        }
    }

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
        // The move runs only if a detector was already created by detectionDataMoveTask. Before
        // that it does nothing.
        DetectionDataMove detectionDataMove = mDetectionDataMove;
        if (detectionDataMove != null) {
            // Added to the shared update container so both data-move subscriptions can be disposed
            // together.
            mCompositeDisposableUpdate.add(detectionDataMove.moveTocFileFlowable(context)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(subscriber));
        }
    }

    // データ移動の検出を開始する。開始した場合はtrueを返す
    private boolean detectionDataMoveTask(Context context) {
        // Handles one detection result on the main thread. An SD card that is mounted but not
        // writable takes priority: the dialog appears when moved entries exist or saving to SD is
        // enabled, and detection is not reset on that path. Otherwise pair.first decides between a
        // full reload and a plain refresh.
        DisposableSubscriber<Pair<Boolean, Map<String, String>>> subscriber = new DisposableSubscriber<Pair<Boolean, Map<String, String>>>() {
            @Override
            public void onNext(Pair<Boolean, Map<String, String>> pair) {
                Log.i(TAG, "detectionDataMove=" + String.valueOf(pair.first) + ", " + pair.second.size());
                // SDカードがマウントされているが書き込みできない
                boolean sdCardNotWritable = !TextUtils.isEmpty(new SDRead().getSDMountDir(getApplication()))
                        && !new SDWritableCheck(getApplication()).accessCheck(getApplication());
                if (sdCardNotWritable && (pair.second.size() > 0 || mMyPref.isSaveToSDCard())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.info);
                    builder.setMessage(R.string.cdreco_sd_permission);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            grantPermissionSDCard(true);
                        }
                    });
                    // Skips showing a dialog on a finishing activity, whose window can no longer
                    // host it.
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
                    if (mDetectionDataMove != null) {
                        mDetectionDataMove.resetDetection();
                    }
                    onResume();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Exceptions are reported to Crashlytics only when the user has opted in.
                if (mMyPref.getPrivacyOptInOut()) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }
        };
        if (mDetectionDataMove == null) {
            mDetectionDataMove = new DetectionDataMove(this);
        }
        boolean started = false;
        // Starts a detection only when none is running, so repeated calls do not stack
        // subscriptions. The return value tells the caller whether this call started one.
        if (!mDetectionDataMove.getExecuteDetection()) {
            // The UUID is derived from the preferences file named after the package.
            String uuid = LyricsMessage.createUUID(getSharedPreferences(getApplicationContext().getPackageName(), 0));
            Log.i(TAG, "===== detectionDataMove =====");
            // Detection runs on the computation scheduler. Results are delivered on the main
            // thread, where the dialogs and reload are driven.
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

    private AlertDialog mAlertSDCardExchange;

    private static final int BACK_UP_RECOMMEND_NEXT_DAY_PERIOD = 180;
    private static final int BACKUP_RECOMMEND_RIPPING_COUNT_PERIOD = 100;
    private AlertDialog mBackupRecommendAlertDialog = null;
}
