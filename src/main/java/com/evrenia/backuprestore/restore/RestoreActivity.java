/*
 * Runs a disc-based restore of the music library. After storage permission, an SD card check and
 * two delete confirmations, EraseMusicTask clears the music folder. A CheckUsbTask then watches
 * for a drive and disc, and a RestoreTask restores each disc in turn. Wait states reported by
 * CheckUsbTask become messages and illustrations through showMessage, which always applies them on
 * the main-looper Handler. Each restore result either re-arms disc detection for another disc or
 * ends in a completion or error dialog, an analytics record and a music-list reload, before the
 * screen finishes. The battery state from a broadcast receiver and the bound AudioPlayService are
 * shared through fields that the task callbacks read.
 */
package com.evrenia.backuprestore.restore;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrenia.backuprestore.restore.task.CheckUsbTask;
import com.evrenia.backuprestore.restore.task.EraseMusicTask;
import com.evrenia.backuprestore.restore.task.RestoreTask;
import com.evrenia.backuprestore.restore.utils.DialogUtils;
import com.evrenia.backuprestore.restore.utils.RestoreFileUtils;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.explanation.CDJournalRequestManager;
import com.evrenia.network.CDJournalDB;
import com.evrenia.network.NasContentsDB;
import com.evrenia.network.ReloadTask;
import com.evrenia.oddcore.OddException;
import com.evrenia.permission.BaseActivity;
import com.evrenia.player.AudioPlayService;
import com.evrenia.player.IAudioPlayService;
import com.evrenia.util.AnalyticsEventManager;
import com.evrenia.util.BrowserActivity;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.util.SDUtil;
import com.evrenia.util.TextLinker;
import com.evrenia.util.UtilFunc;
import com.evrenia.utility.DialogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wellavio.cdreco.R;

public class RestoreActivity extends BaseActivity implements BaseActivity.PermissionResultListener {
	/**
	 * Highest valid index into mScreenLock, so the array holds three independent keep-screen-on
	 * requests, indices 0 to 2.
	 */
	public static final int SCREEN_LOCK_MAX = 2;
	/**
	 * Set true in onResume and startCheckUsbConnected and false in onPause; isActive combines it
	 * with mDetectActive, so the USB checker is told it is active only while the screen is in
	 * front and a disc is still awaited.
	 */
	private boolean mActive = false;
	/**
	 * Cleared by onDiscReady once a disc is found; set again by startCheckUsbConnected and by
	 * restore results that need another disc.
	 */
	private boolean mDetectActive = false;
	private Handler mHandler = null;
	private CheckUsbTask mUsbTask = null;
	/**
	 * Holds the battery warning or error dialog; onNoDisc cancels whatever dialog is held here and
	 * clears the field.
	 */
	public AlertDialog mDialog = null;
	/**
	 * Dismissed and cleared by onDiscReady when a disc becomes ready.
	 */
	public AlertDialog mFinishDialog = null;
	private boolean[] mScreenLock = new boolean[SCREEN_LOCK_MAX + 1];	//ロック要求有無 0-2
	private RestoreActivity mActivity;
	private MyPreferences mPreferences = null;
	/**
	 * Gate for onDiscReady: only while this is true does a ready disc start a RestoreTask. It is
	 * cleared when a task starts and set again when a result asks for another disc.
	 */
	private boolean isStartRestore = true;
	/**
	 * Last wait state shown; used with the last save device to skip repeated notifications.
	 */
	private CheckUsbTask.WaitState mCurrentWaitState = CheckUsbTask.WaitState.NONE;
	private TextView mWaitMessage = null;
	private TextView mWaitComment = null;
	private TextView mWaitCommentSecond = null;
	private ProgressBar mWaitSpin = null;
	private View mWaitIllust = null;
	private ImageView mWaitIllust1 = null;
	private View mWaitIllust2 = null;
	private ImageView mWaitIllust2_1 = null;
	private ImageView mWaitIllust2_2 = null;
	private ImageView mWaitIllust2_3 = null;
	private View mWaitIllust3 = null;
	private ImageView mWaitIllust3_1 = null;
	private ImageView mWaitIllust3_2 = null;
	private ImageView mWaitIllust4 = null;
	private View mScrollView = null;
	private View mWaitIllustBelow = null;
	private View mWaitIllustBelow1 = null;
	private ImageView mWaitIllust5_1 = null;
	private ImageView mWaitIllust5_2 = null;
	private View mWaitIllustBelow2 = null;
	private ImageView mWaitIllust6_1 = null;
	private Button mWaitIllust6_2 = null;
	private View mWaitIllustBelow3 = null;
	private Button mWaitIllust7_1 = null;
	/**
	 * Outcome of the latest RestoreTask; it picks which message NO_DISC and UNSUPPORT_DRIVE show.
	 */
	private RestoreTask.restore_finish_state mRestoreFinishState = RestoreTask.restore_finish_state.none;
	private RestoreTask mRestoreTask;
	private View mTextView5_1 = null;
	private int mMode = 0; //0の場合、復旧中、１の場合、まだ
	
	/**
	 * Written by mBroadcastReceiver from battery broadcasts; read by the start button and by
	 * RestoreTask through isBatteryLow.
	 */
	private boolean mBatteryLow = false;
	/**
	 * Disc number to restore next, starting at 1 for the first disc. Each onFinish replaces it
	 * with the count the task reports, and the next RestoreTask receives it.
	 */
	private int numberCorrectDis = 1;
	/**
	 * Set when the NO_DVD state is shown. While it is true, onNotifyState ignores every further
	 * state, until the runnable posted by onDiscReady clears it.
	 */
	public boolean isNoDVD = false;
	/**
	 * Interface to the player service; null until onServiceConnected and again after a disconnect,
	 * so each use checks it first.
	 */
	private IAudioPlayService mService;
	/**
	 * Sets up preferences, helpers and view references, binds the player service and shows the
	 * start guide. The music path is the SD card root or the main music root with "/cdreco"
	 * appended, chosen by the save-to-SD preference; isFolderEmpty checks this path before any
	 * erase.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler, so uncaught exceptions on any thread,
		// including the detection thread and the task threads, reach the application's handler.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication)getApplication()));
		setContentView(R.layout.activity_restore);
		
		mHandler = new Handler(this.getMainLooper());
		mActivity = this;
		mPreferences = new MyPreferences(mActivity);
		if (mPreferences.isSaveToSDCard()) {
			mAudioPath = mPreferences.getMusicSDCardRootPath() + "/cdreco";
		} else {
			mAudioPath = mPreferences.GetMusicRootPath() + "/cdreco";
		}
		this.mCdJournalRequestManager = new CDJournalRequestManager();
		// Clears every lock request, so the keep-screen-on flag starts off.
		for (int cnt = 0; cnt != mScreenLock.length; ++cnt) { mScreenLock[cnt] = false; }
		this.mRestoreFileUtils = new RestoreFileUtils(mActivity);

		mRestoreGuideContainer = (LinearLayout) findViewById(R.id.restore_guide_container);
		btRestore = (Button) findViewById(R.id.restore_start_button);
		btRestore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Centers the scroll view holding the wait messages once the user starts the
                // restore.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                // A low battery only warns. The dialog can't be cancelled and its single OK button
                // still continues to prepareErasingMusic.
                if (mBatteryLow) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.dialog_confirm)
                            .setMessage(R.string.dialog_battery_shortage_for_restore)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prepareErasingMusic();
                                }
                            });
                    mDialog = builder.show();
                }else{
                    prepareErasingMusic();
                }
                
            }
        });

		mWaitMessage = (TextView) this.findViewById(R.id.restore_prepare_wait_cd_message);
		mWaitComment = (TextView) this.findViewById(R.id.restore_prepare_wait_cd_comment);
		mWaitCommentSecond = (TextView) this.findViewById(R.id.restore_prepare_wait_cd_comment_second);
		mWaitSpin = (ProgressBar) this.findViewById(R.id.restore_prepare_wait_cd_spin);
		mWaitIllust = findViewById(R.id.restore_prepare_wait_cd_illust);
		mWaitIllust1 = (ImageView) this.findViewById(R.id.restore_prepare_wait_cd_illust1);
		mWaitIllust2 = findViewById(R.id.restore_prepare_wait_cd_illust2);
		mWaitIllust2_1 = (ImageView) this.findViewById(R.id.restore_prepare_wait_cd_illust2_1);
		mWaitIllust2_2 = (ImageView) this.findViewById(R.id.restore_prepare_wait_cd_illust2_2);
		mWaitIllust2_3 = (ImageView) this.findViewById(R.id.restore_prepare_wait_cd_illust2_3);
		mWaitIllust3 = findViewById(R.id.restore_prepare_wait_cd_illust3);
		mWaitIllust3_1 = (ImageView) this.findViewById(R.id.restore_prepare_wait_cd_illust3_1);
		mWaitIllust3_2 = (ImageView) this.findViewById(R.id.restore_prepare_wait_cd_illust3_2);
		mWaitIllust4 = (ImageView) this.findViewById(R.id.restore_prepare_wait_cd_illust4);
		mScrollView = findViewById(R.id.restore_prepare_wait_cd_scrollView);
		mWaitIllustBelow = findViewById(R.id.prepare_wait_cd_illust_below);
		mWaitIllustBelow1 = findViewById(R.id.prepare_wait_cd_illust_below1);
		mWaitIllust5_1 = (ImageView) this.findViewById(R.id.prepare_wait_cd_illust_below1_1);
		mWaitIllust5_2 = (ImageView) this.findViewById(R.id.prepare_wait_cd_illust_below1_2);
		mWaitIllustBelow2 = findViewById(R.id.prepare_wait_cd_illust_below2);
		mWaitIllust6_1 = (ImageView) this.findViewById(R.id.prepare_wait_cd_illust_below2_1);
		mWaitIllust6_2 = (Button) this.findViewById(R.id.prepare_wait_cd_illust_below2_button1);
		mWaitIllustBelow3 = findViewById(R.id.prepare_wait_cd_illust_below3);
		mWaitIllust7_1 = (Button) this.findViewById(R.id.prepare_wait_cd_illust_below3_button1);
		mTextView5_1 = (TextView) this.findViewById(R.id.prepare_wait_cd_text_below1_1);
		

		// Every help image and button shares mHelpLink, which dispatches by view id.
		mWaitIllust2_1.setOnClickListener(mHelpLink);
		mWaitIllust2_2.setOnClickListener(mHelpLink);
		mWaitIllust2_3.setOnClickListener(mHelpLink);
		mWaitIllust3_1.setOnClickListener(mHelpLink);
		mWaitIllust3_2.setOnClickListener(mHelpLink);
		mWaitIllust4.setOnClickListener(mHelpLink);
		mWaitIllust5_1.setOnClickListener(mHelpLink);
		mWaitIllust5_2.setOnClickListener(mHelpLink);
		mWaitIllust6_2.setOnClickListener(mHelpLink);
		mWaitIllust7_1.setOnClickListener(mHelpLink);
		Intent intent = new Intent(this, AudioPlayService.class);
		// Flag 0 omits BIND_AUTO_CREATE, so the connection completes only if the service exists;
		// until then mService stays null.
		bindService(intent, mServiceConnection, 0);
		// Mode 1 opens on the guide with the start button, with all wait views hidden.
		setMode(1);
		TextView tvNotes = (TextView) findViewById(R.id.txt_restore_activity_notes);
		// The notes string holds HTML markup and is rendered as styled text.
		tvNotes.setText(Html.fromHtml(getString(R.string.restore_note)));

	}
	/**
	 * @param mode 0:復旧中, 1:まだ
	 */
	public void setMode(int mode) {
		// Mode 0 shows the wait message, both comments and the spinner, and hides the guide. Any
		// other mode hides the wait views and the illustration area, and only mode 1 shows the
		// guide again, so mode 2 leaves the guide as it was.
		if (mode == 0) {
			mWaitMessage.setVisibility(View.VISIBLE);
			mWaitComment.setVisibility(View.VISIBLE);
			mWaitCommentSecond.setVisibility(View.VISIBLE);
			mRestoreGuideContainer.setVisibility(View.GONE);
			mWaitSpin.setVisibility(View.VISIBLE);
		} else {
			mWaitMessage.setVisibility(View.GONE);
			mWaitComment.setVisibility(View.GONE);
			mWaitCommentSecond.setVisibility(View.GONE);
			mWaitSpin.setVisibility(View.GONE);
			// 最初の画面
			mWaitIllust.setVisibility(View.GONE);
			if(mode == 1){
				mRestoreGuideContainer.setVisibility(View.VISIBLE);
			}
		}
		mMode = mode;
		// Asks the framework to rebuild the options menu after the mode changes.
		invalidateOptionsMenu();
	}
	/**
	 * Entry point of a restore, reached from the start button and again after a granted
	 * permission. It stops early when permission or the SD card is missing, asks twice before
	 * erasing a folder that has content, and otherwise goes straight to disc detection.
	 */
	public void prepareErasingMusic() {
		int checkPermission;
		// Below API 16 the write permission is checked, from 16 on the read permission; either way
		// the EXTERNAL_STORAGE type is requested.
		if (Build.VERSION.SDK_INT < 16)
			checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		else
			checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		if (checkPermission != PackageManager.PERMISSION_GRANTED) {
			// onPermissionResult re-enters this method on a grant, so every check runs again from
			// the top.
			requestPermission(BaseActivity.PermissionType.EXTERNAL_STORAGE, this);
			return;
		}
		MyPreferences pref = new MyPreferences(mActivity);
		// The card must be present when saving to SD or when the main music root itself is on
		// external storage; without a card, the dialog's only button closes the screen.
		if (pref.isSaveToSDCard() || SDUtil.isPathExternal(pref.GetMusicRootPath(), this)){
			if ( SDUtil.checkSDExist(getApplicationContext()) == false ) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.dialog_error);
				builder.setMessage(R.string.error_sdcard_not_found);
				builder.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								RestoreActivity.this.finish();
							}
						});
				builder.show();
				return;
			}
		}
		// 削除前の2重確認
		if (!isFolderEmpty(mAudioPath)) {
			// First confirmation. Yes leads to a second delete dialog, whose erase button stops
			// playback and then runs EraseMusicTask; the task's callback starts disc detection.
			// Declining either dialog closes the screen.
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    DialogInterface.OnClickListener eraseListener = new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (mService != null) {
                                try {
                                    // Stops playback before the erase; any exception from the
                                    // remote call is swallowed and the erase still proceeds.
                                    mService.Stop();
                                } catch (Exception e) {
                                }
                            }
                            mEraseMusicTask = new EraseMusicTask(mActivity,mService,
                                mEraseMusicTaskCallBackListener);
                            // The thread-pool executor lets this task run alongside other
                            // AsyncTasks instead of queueing on the default serial executor.
                            mEraseMusicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    };
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    };
                    DialogUtils.showDeleteDialog(mActivity, eraseListener, cancelListener);
                    
                }};
            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            };
			DialogUtils.showRestoreConfirmDialog(mActivity
			        ,getResources().getString(R.string.restore_deleted_confirm_title)
			        ,getResources().getString(R.string.restore_deleted_confirm_message_fist)
			        ,positiveListener
			        ,negativeListener);
		}
		else {
		    // An empty folder skips the erase and its callback, so the application's
		    // finish-restore flag is not set on this path.
		    Log.i("RestoreActivity", "1:");
			startCheckUsbConnected();
		}
	}
	// フォルダが空かチェック
	private boolean isFolderEmpty(String path) {
		// Returns true for an existing directory with no entries, or whose listing fails so that
		// list() is null. Returns false for a non-empty directory and for any path that is not a
		// directory, a missing one included, which sends prepareErasingMusic through both
		// confirmations.
		File f = new File(path);
		if (f.isDirectory()) {
			if (f.list() == null)
				return true;
			else
				return f.list().length > 0 ? false : true;
		}
		else
			return false;
	}
	/**
	 * Shows the wait screen and arms both flags, so isActive reports true, then creates and starts
	 * CheckUsbTask from a new thread. Because mUsbTask is assigned on that thread, it can still be
	 * null for a short time after this method returns.
	 */
	public void startCheckUsbConnected() {
		setMode(0);
		mActive = true;
		mDetectActive = true;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// USBドライブ接続を待つ
				mUsbTask = new CheckUsbTask(RestoreActivity.this.mActivity,
						mUsbAccessTaskCallbackListener);
				mUsbTask.start();
			}
		});
		t.start();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A journal dialog still showing when the screen comes back is dismissed here.
		if (mDialogGetCDJournal != null && mDialogGetCDJournal.isShowing()) {
			mDialogGetCDJournal.dismiss();
		}
	    IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Both receivers are registered here and unregistered in onPause, so they run only while
        // the screen is in front. The pair must stay balanced, because unregisterReceiver throws
        // for a receiver that isn't registered. The battery broadcast is sticky, so the current
        // status arrives right after registration.
        registerReceiver(mBroadcastReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateProgessReceiver,
                new IntentFilter("UPDATE_ALBUM_INFOR_BROADCAST"));	
        // Makes isActive report true again, together with mDetectActive.
        mActive = true;
	}
	/**
	 * Rebuilds the music list with ReloadTask. When the analytics preference is on, the CD journal
	 * update follows, and the screen closes later from mUpdateProgessReceiver or the dialog's
	 * cancel button. Otherwise the screen closes at once and list statistics are recorded.
	 */
	private void requestReloadMusicList() {
		new ReloadTask(RestoreActivity.this.mActivity, new ReloadTask.ReloadCallback() {
            
            @Override
            public void onFinish(boolean hasNewAlbum, boolean canPass) {
                if (mPreferences.getAnalyticsEventSubmit()) {
                       getCDjorunalInformation();
                }else{
                    finish();  
                    recordAnalyticsListUpdate();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	 /**
	  * Back asks for confirmation only after the erase has set the application flag and before a
	  * restore completes; OK finishes the screen, and otherwise the press is consumed. In every
	  * other case back behaves normally.
	  */
	 @Override
	    public void onBackPressed() {
	        MyApplication application = ((MyApplication)this.mActivity.getApplication());
	        if(application.getFinishRestoreFlag() && isRestoreCompleted == false){
	                DialogUtil.showConfirmDialog(this.mActivity,
	                        this.mActivity.getString(R.string.warning_interrup_restore),
	                        new DialogInterface.OnClickListener() {
	                            
	                            @Override
	                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	                                finish();
	                            }
	                        });
	                return;
	        }
	        super.onBackPressed();
	    }
	@Override
	protected void onPause() {
		// Makes isActive report false, so the detector is told the screen is inactive while it is
		// in the background.
		mActive = false;
		unregisterReceiver(mBroadcastReceiver);
		try {
			Log.e("thoinx", "unregister broadcast");
			// Any exception while unregistering the local receiver is swallowed, so super.onPause
			// still runs.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateProgessReceiver);	
		} catch (Exception e) {
		}
		
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the restore and USB detection and releases the binding made in onCreate.
		if (mRestoreTask != null) {
			// Cancelling can lead to onCancelled, which then returns at its isDestroyed check.
			mRestoreTask.cancel(true);
		}
		if (mUsbTask != null) {
			// Halted and cleared, so later callbacks find mUsbTask null and record empty hardware
			// fields.
			mUsbTask.halt();
			mUsbTask = null;
		}
		// Releases the single binding made in onCreate.
		unbindService(mServiceConnection);
	}

	/**
	 * Records one of three independent keep-screen-on requests and keeps the screen on while any
	 * request is set. For example, lock(0, true), lock(1, true), lock(0, false) still keeps it on,
	 * because index 1 is set. Out-of-range indices are ignored. The flag change is posted to the
	 * main thread, so callers may be on any thread.
	 */
	public void SetScreenLock(int screenIndex, boolean lock) {
		boolean screenLock = false;
		// 引数チェック
		if ((screenIndex < 0) || (screenIndex > SCREEN_LOCK_MAX)) { return; }

		// ロック要求を更新
		mScreenLock[screenIndex] = lock;

		// ロック要求を判定
		for (int cnt = 0; cnt <= SCREEN_LOCK_MAX; ++cnt) {
			if (mScreenLock[cnt]) { screenLock = true; }
		}

		// スクリーンをロック/アンロック
		final boolean sl = screenLock;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (sl) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
				else { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
			}
		});
	}
	/**変数 **/
		private EraseMusicTask mEraseMusicTask;
		private LinearLayout mRestoreGuideContainer;
		private RestoreFileUtils mRestoreFileUtils;
		/**
		 * Set only when a restore completes; it turns off the back-press confirmation.
		 */
		private boolean isRestoreCompleted = false;
	   
		/**
		 * Fills mService on connect and clears it on disconnect; the erase path and its stop call
		 * read it.
		 */
		private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				android.os.IBinder service) {
			mService = IAudioPlayService.Stub.asInterface(service);
		};

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		};
	};
	/**
	 * Set when the first disc starts, so the analytics duration covers every disc.
	 */
	private long mRestoreStartTime = 0;
	/**
	 * Sum of the sizes from each RestoreTask, across all discs, sent as "size".
	 */
	private double mTotalRestoreSize = 0.0;
	private static final String TAG = "RestoreActivity";
	/*****削除のcallback********/
	private final EraseMusicTask.EraseMusicTaskCallBackListener mEraseMusicTaskCallBackListener = new EraseMusicTask.EraseMusicTaskCallBackListener() {
        
        @Override
        public void onEearseFinish() {
            ((MyApplication) mActivity.getApplication()).setFinishRestoreFlag(true);
            Log.i(TAG, "2:");
            startCheckUsbConnected();
        }
    };
	/**
	 * Callbacks from RestoreTask. onFinish and onCancelled both add the task's restored size to
	 * the total, record analytics where needed, and clear mRestoreTask at the end.
	 */
	private final RestoreTask.RestoreTaskCallbackListener mRestoreTaskCallbackListener = new RestoreTask.RestoreTaskCallbackListener() {

		public void onFinish(RestoreTask.restore_finish_state result, int numberDisk) {
			// Stores the disc number reported by the task: the next RestoreTask receives it and
			// the messages show it. With 3, the next-disc text shows 2 and the wrong-disc text
			// shows 3.
			numberCorrectDis = numberDisk;
			mRestoreFinishState = result;
			RestoreActivity.this.mTotalRestoreSize += mRestoreTask.getTotalRestireSize();
			switch (result) {
			case noBackupDisk:
			case incorrectOrder:
			// These results return to waiting. isStartRestore and mDetectActive are set again, so
			// isActive reports true and the next onDiscReady starts a RestoreTask for
			// numberCorrectDis.
			case nextDiskInsert:
				isStartRestore = true;
				mDetectActive = true;
				setMode(0);
				break;
			case complete:
				// Marks completion for onBackPressed, then chains two dialogs; the second dialog's
				// button reloads the music list.
				isRestoreCompleted = true;
			    DialogInterface.OnClickListener onCompleteListener = new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogInterface.OnClickListener onUpdateListener = new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestReloadMusicList();
                            }
                        };
                        DialogUtils.showRestoreCompleteDialog(RestoreActivity.this.mActivity
                                ,getResources().getString(R.string.restore_title)
                                ,getResources().getString(R.string.update_music_list_force)
                                ,onUpdateListener);
                    }
                };
                DialogUtils.showRestoreCompleteDialog(mActivity
                        ,getResources().getString(R.string.restore_title)
                        ,getResources().getString(R.string.restore_completed_message)
                        ,onCompleteListener);
                
            
                // Hardware id and connection type come only from a live mUsbTask and are empty
                // otherwise; a connection type of -1 is also recorded as empty.
                String hardwareId = "";
                String connection = "";
                if(mUsbTask != null){
                    hardwareId = AnalyticsEventManager.getHardwareId(mUsbTask.getUsbCd(),mUsbTask.getHardwareId());
                }
                if(mUsbTask != null){
                    int iConnection = AnalyticsEventManager.getConnectType(mUsbTask.getUsbCd(),mUsbTask.getConnectionType());
                    connection = iConnection != -1 ? String.valueOf(iConnection) : "";
                }
                // The enum name, "complete", goes into the err field of the event.
                recordAnalytics(mRestoreFinishState.toString(),hardwareId,connection);
				break;
			default:
				break;
			}
			// Cleared, so onDiscReady has no earlier task to cancel.
			mRestoreTask = null;
		}
		@Override
		public void onCancelled(boolean canceled, OddException.OddReason reason,
				boolean forPlaylist) {
			// onDestroy cancels the restore, and then there is no screen left to report to.
			if (isDestroyed()) {
				return;
			}
			// Hardware fields are read before the branches, because the error path below halts and
			// clears mUsbTask.
			String errType = "";
		    String hardwareID = "";
            String connectionType = "";
		    if(mUsbTask != null){
                hardwareID = AnalyticsEventManager.getHardwareId(mUsbTask.getUsbCd(),mUsbTask.getHardwareId());
            }
            if(mUsbTask != null){
                int iConnection = AnalyticsEventManager.getConnectType(mUsbTask.getUsbCd(),mUsbTask.getConnectionType());
                connectionType = iConnection != -1 ? String.valueOf(iConnection) : "";
            }
			// A user cancel closes the screen. On an error, the message depends on forPlaylist and
			// on whether the reason is Communication; errType stays CommunicationError for
			// communication failures and becomes PlaylistError or CommonError for other reasons.
			if (canceled) {
				// キャンセルの場合、アプリを終了
				mActivity.finish();
				errType = "Cancel";
			}
			else {
				errType = "CommunicationError";
				int messageId;
				if(forPlaylist) {
					if(reason == OddException.OddReason.Communication) {
						messageId = R.string.restore_playlist_connection_lost;
					}
					else {
						messageId = R.string.restore_playlist_other_exception;
						errType = "PlaylistError";
					}
				}
				else {
					if(reason == OddException.OddReason.Communication) {
						messageId = R.string.restore_connection_lost;
					}
					else {
						messageId = R.string.restore_media_other_exception;
						errType = "CommonError";
					}
				}

				// Stops detection before the error dialog. Its OK button reloads the music list,
				// which in turn ends the screen.
				mUsbTask.halt();
				mUsbTask = null;
				
				mDialog = new AlertDialog.Builder(mActivity)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(android.R.string.dialog_alert_title)
						.setMessage(messageId)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										requestReloadMusicList();
									}
								}).show();
			}
			// The size and the analytics record are kept for both cancels and errors.
			RestoreActivity.this.mTotalRestoreSize += mRestoreTask.getTotalRestireSize();
			recordAnalytics(errType, hardwareID, connectionType);
			mRestoreTask = null;
		}

		@Override
		public boolean isBatteryLow() {
			// Lets the restore task read the flag kept by the battery receiver.
			return mBatteryLow;
		}
		

	};
    /**
     * Routes clicks by view id. Some ids open help-page anchors or an external support page in
     * BrowserActivity, two show connection guidance through showMessage with illustration codes -6
     * and -7, and one opens the system Wi-Fi settings. An id that matches no case leaves url null
     * and does nothing.
     */
    private final View.OnClickListener mHelpLink = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String url = null;
			switch (v.getId()) {
			case R.id.prepare_wait_cd_illust2_1:
			case R.id.prepare_wait_cd_illust2_2:
			case R.id.prepare_wait_cd_illust3_1:
				url = "file:///android_asset/help/index.html#p8_1";
				break;
			case R.id.prepare_wait_cd_illust2_3:
			case R.id.prepare_wait_cd_illust3_2:
			case R.id.prepare_wait_cd_illust4:
				url = "file:///android_asset/help/index.html#p8_2";
				break;

			case R.id.prepare_wait_cd_illust_below1_1:
				showMessage(R.string.prepare_wait_case_of_wifi_connection, R.string.prepare_wait_case_of_wifi_connection2, 0, -6, false);
				break;
			case R.id.prepare_wait_cd_illust_below1_2:
				showMessage(R.string.prepare_wait_case_of_usb_connection, R.string.prepare_wait_case_of_usb_connection2, 0, -7, false);
				break;
			case R.id.prepare_wait_cd_illust_below2_button1:
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
				break;
			case R.id.prepare_wait_cd_illust_below3_button1:
				url = "http://www.vendor.example/support/qanda/answer/s19921.htm";
				break;
			}
			if (url != null) {
				Intent help = new Intent(mActivity, BrowserActivity.class);
				help.putExtra("URL", url);
				help.putExtra("BACK", false);
				startActivity(help);
			}
		}
	};
    
    /**
     * Battery counts as low when it is discharging or not charging and level/scale is below 0.5.
     * For example, 40/100 = 0.4 is low, but the same level while charging is not. A scale of 0
     * gives Infinity or NaN, and neither is below 0.5, so the battery then counts as not low.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int status = intent.getIntExtra("status", 0);
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 0);
                boolean isDischarging = (status == BatteryManager.BATTERY_STATUS_DISCHARGING ||
                        status == BatteryManager.BATTERY_STATUS_NOT_CHARGING);
                double ratio = ((double)level) / ((double)scale);
                if (isDischarging && ratio < 0.5) {
                    mBatteryLow = true;
                } else {
                	mBatteryLow = false;
                }
            }
        }
    };
    /******receiver CDJournal ***********/
    private BroadcastReceiver mUpdateProgessReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("thoinx", "receiver broadcast ");
			if (mDialogGetCDJournal!= null && mDialogGetCDJournal.isShowing()){
				mDialogGetCDJournal.dismiss();
                recordAnalyticsListUpdate();
			}
			finish();
		}
	};
	/* ========================================================================================= *\
		メッセージ画面用
	\* ========================================================================================= */
	private final CheckUsbTask.IUsbAccessTaskCallbackListener mUsbAccessTaskCallbackListener = new CheckUsbTask.IUsbAccessTaskCallbackListener() {
		// Save device at the last shown state; a change of save device alone forces a redraw even
		// when the wait state is unchanged.
		private MyPreferences.SaveDevice mSaveDevicePrev = MyPreferences.SaveDevice.SaveDevice_Local;
		@Override
		public void onNotifyState(CheckUsbTask.WaitState current) {
			MyPreferences.SaveDevice saveDevcei = mPreferences.GetSaveDevice();
			if(current == mCurrentWaitState && saveDevcei == mSaveDevicePrev) {
				return;
			}
			// After NO_DVD nothing else is shown, until onDiscReady resets isNoDVD.
			if(isNoDVD) {
				return;
			}
			mCurrentWaitState = current;
			mSaveDevicePrev = saveDevcei;
			int messageId;
			int commentId;
			int commentIdSecond;
			// Picture code for showMessage: a positive value is a drawable resource, a negative
			// value selects a prepared illustration group, and 0 shows none. Cases that don't set
			// it keep illust_no_disc.
			int pictureId = R.drawable.illust_no_disc;
			boolean spinState = false;
			switch(current) {
				// NONE and unknown states hide all texts and pictures, and NONE also shows the
				// spinner. The default branch's position among the cases doesn't change which case
				// matches.
				case NONE:
					messageId = 0;
					commentId = 0;
					commentIdSecond = 0;
					pictureId = 0;
					spinState = true;
					break;

				default:
					messageId = 0;
					commentId = 0;
					commentIdSecond = 0;
					pictureId = 0;
					break;

				// Code -1 shows the Wi-Fi and cable connection buttons below the message.
				case NO_DRIVE:
					messageId = R.string.prepare_wait_no_drive;
					commentId = R.string.prepare_wait_no_drive2;
					commentIdSecond = 0;
					pictureId = -1;
					break;

				// Code -3 shows the three-image error group, whose animations showMessage starts.
				case OPEN_FAIL:
					messageId = R.string.prepare_wait_open_fail;
					commentId = R.string.prepare_wait_open_fail2;
					commentIdSecond = 0;
					pictureId = -3;
					break;

				case DEVICE_ERROR:
					messageId = R.string.prepare_wait_device_error;
					commentId = R.string.prepare_wait_device_error2;
					commentIdSecond = 0;
					pictureId = 0;
					break;

				case PERMISSION_CHECK:
					messageId = R.string.prepare_wait_permission_check;
					commentId = R.string.prepare_wait_permission_check2;
					commentIdSecond = 0;
					pictureId = 0;
					spinState = true;
					break;

				case NO_DISC:
				case UNSUPPORT_DRIVE:
					// The message depends on how the last restore ended: wrong disc order, next
					// disc needed, or no backup disc, which gets its own picture. With none of
					// these, the plain no-disc message and the default picture appear.
					if (mRestoreFinishState == RestoreTask.restore_finish_state.incorrectOrder){
						messageId = R.string.restore_insert_wrong_diskno_message;
						pictureId = R.drawable.illust_no_disc;
						commentId = 0;
						commentIdSecond = 0;
					} else if (mRestoreFinishState == RestoreTask.restore_finish_state.nextDiskInsert){
						messageId = R.string.restore_insert_next_disk_message;
						pictureId = R.drawable.illust_no_disc;
						commentId = 0;
						commentIdSecond = 0;
					} else if (mRestoreFinishState == RestoreTask.restore_finish_state.noBackupDisk) {
						messageId = R.string.restore_no_disc_message;
						commentId = 0;
						commentIdSecond = 0;
						pictureId = R.drawable.illust_no_cdda;
					} else {
						messageId = R.string.restore_no_disc_message;
						commentId = 0;
						commentIdSecond = 0;
					}
					break;

				case LOADING:
					messageId = R.string.prepare_wait_loading;
					commentId = 0;
					commentIdSecond = 0;
					pictureId = 0;
					spinState = true;
					break;

				case USED:
					messageId = R.string.prepare_wait_used;
					commentId = 0;
					commentIdSecond = R.string.prepare_wait_used2;
					pictureId = 0;
					spinState = true;
					break;

				case NO_DVD:
					// Set before the message is shown, so later states are suppressed from the
					// next call on.
					isNoDVD = true;
					messageId = R.string.restore_no_dvd_message;
					commentId = 0;
					commentIdSecond = 0;
					pictureId = R.drawable.illust_no_disc;
					break;

				case FINISH:
					messageId = R.string.prepare_wait_none;
					commentId = 0;
					commentIdSecond = 0;
					pictureId = 0;
					spinState = true;
					break;
			}
			// showMessage posts to the main thread, so this method may run on whatever thread
			// CheckUsbTask calls from.
			showMessage(messageId, commentId, commentIdSecond, pictureId, spinState);
		}
		private int messageNodicDisplay = 0;
		@Override
		public void onNoDisc() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					setMode(0);
					if(mDialog != null) {
						try {
							mDialog.cancel();
							mDialog.dismiss();
						}
						catch(Exception e) {
						}
						mDialog = null;
					}
				}
			});
		}

		@Override
		public void onDiscReady() {
			// Cleared at once, so isActive reports false while the disc is handled.
			mDetectActive = false;
			if (mFinishDialog != null) {
				mFinishDialog.dismiss();
				mFinishDialog = null;
            }
			// Only the first ready event after arming starts a task; repeated events are ignored
			// until a restore result sets isStartRestore again.
			if (isStartRestore){
				mHandler.post(new Runnable() {
				    
				    
        
                    @Override
                    public void run() {
                        // The start time is taken only for disc 1, so the recorded duration spans
                        // all discs.
                        if (numberCorrectDis == 1) {
                            mRestoreStartTime = System.currentTimeMillis();
                        }
                        isStartRestore = false;
                        if (isNoDVD) {
                            isNoDVD = false;
                        }
                        // Any earlier task is cancelled before the new one starts, so only one
                        // restore runs at a time.
                        if(mRestoreTask != null){
                            mRestoreTask.cancel(true);
                            mRestoreTask = null;
                        }
                        // Passes the drive object from the current CheckUsbTask together with the
                        // disc number to restore.
                        mRestoreTask = new RestoreTask(mActivity,mUsbTask.getUsbCd(), mRestoreTaskCallbackListener, numberCorrectDis);
                        mRestoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });	
			}
			
		}
		
		
		@Override
		public boolean isActive() {
			return mActive && mDetectActive;
		}
	};
	private String mAudioPath;
	private CDJournalRequestManager mCdJournalRequestManager;
	private ProgressDialog mDialogGetCDJournal;
    private Button btRestore;

	/**
	 * Applies a message and illustration set on the main thread. Each text id of 0 hides its view,
	 * all illustration groups are hidden before at most one group is shown by PictureId, support,
	 * settings and FAQ links are added to the comment, and entry animations run for most codes.
	 */
	private void showMessage(final int MessageId, final int CommentId, final int CommnentIdSecond, final int PictureId, final boolean SpinState) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if(MessageId != 0) {
					mWaitMessage.setVisibility(View.VISIBLE);
					// Two messages take disc numbers: next-disc gets numberCorrectDis-1 and
					// wrong-disc gets numberCorrectDis. The value is read when the runnable runs,
					// not when it is posted.
					if (MessageId == R.string.restore_insert_next_disk_message){
						mWaitMessage.setText(String.format(getResources().getString(MessageId), numberCorrectDis-1));
					} else if (MessageId == R.string.restore_insert_wrong_diskno_message){
						mWaitMessage.setText(String.format(getResources().getString(MessageId), numberCorrectDis));
					} else {
						mWaitMessage.setText(MessageId);
					}
				} else {
					mWaitMessage.setVisibility(View.GONE);
				}
				if(CommentId != 0) {
					mWaitComment.setVisibility(View.VISIBLE);
					mWaitComment.setText(CommentId);
				} else {
					mWaitComment.setText("");
					mWaitComment.setVisibility(View.GONE);
				}
				if (CommnentIdSecond != 0) {
					mWaitCommentSecond.setVisibility(View.VISIBLE);
					mWaitCommentSecond.setText(CommnentIdSecond);
				} else {
					mWaitCommentSecond.setText("");
					mWaitCommentSecond.setVisibility(View.GONE);
				}
				// 画像類を全て消す。
				mWaitIllust.setVisibility(View.GONE);
				mWaitIllust1.setVisibility(View.GONE);
				mWaitIllust2.setVisibility(View.GONE);
				mWaitIllust3.setVisibility(View.GONE);
				mWaitIllust4.setVisibility(View.GONE);
				mWaitIllustBelow.setVisibility(View.GONE);
				mWaitIllustBelow1.setVisibility(View.GONE);
				mWaitIllustBelow2.setVisibility(View.GONE);
				mWaitIllustBelow3.setVisibility(View.GONE);

				// A code of 0 keeps every illustration hidden; any non-zero code also shows the
				// illustration and below containers.
				if(PictureId != 0) {
					if(PictureId > 0) {
						mWaitIllust1.setImageResource(PictureId);
						mWaitIllust1.setVisibility(View.VISIBLE);
					}
					else if(PictureId == -1) {
						mWaitIllust5_1.setImageResource(R.drawable.button_wifi_connection);
						mWaitIllust5_2.setImageResource(R.drawable.button_cable_connection);
						mWaitIllustBelow1.setVisibility(View.VISIBLE);
                        // OEM builds hide the Wi-Fi button and its caption, leaving only the cable
                        // option.
                        if(UtilFunc.isOEMVersion()) {
                            mWaitIllust5_1.setVisibility((View.GONE));
                            mTextView5_1.setVisibility(View.GONE);
                        }
					}
					else if(PictureId == -2) {
						mWaitIllust3_1.setImageResource(R.drawable.illust_no_drive_nas_direct2);
						mWaitIllust3_2.setImageResource(R.drawable.illust_no_drive_nas_nas2);
						mWaitIllust3.setVisibility(View.VISIBLE);
					}
					else if (PictureId == -3) {
						mWaitIllust2_1.setImageResource(R.drawable.illust_error_direct2);
						mWaitIllust2_2.setImageResource(R.drawable.illust_error_net2);
						mWaitIllust2_3.setImageResource(R.drawable.illust_error_nas2);
						mWaitIllust2.setVisibility(View.VISIBLE);
					}
					else if(PictureId == -4) {
						mWaitIllust3_1.setImageResource(R.drawable.illust_error_nas_direct2);
						mWaitIllust3_2.setImageResource(R.drawable.illust_error_nas2);
						mWaitIllust3.setVisibility(View.VISIBLE);
					}
					else if(PictureId == -5) {
						mWaitIllust4.setImageResource(R.drawable.illust_no_nas2);
						mWaitIllust4.setVisibility(View.VISIBLE);
					}
					else if(PictureId == -6) {
						// Code -6 needs a real CommentId, because its text is loaded again here
						// and the Wi-Fi settings phrase inside it becomes a link that opens the
						// settings; mHelpLink passes one.
						String comment = getResources().getString(CommentId);
						String wifiSettingOn = getResources().getString(R.string.prepare_wait_case_of_wifi_connection_link);
						SparseArray<String> mTextList = new SparseArray<String>();
						mTextList.append(0, wifiSettingOn);
						TextLinker.OnLinkClickListener onlinkclick = new TextLinker.OnLinkClickListener() {

							@Override
							public void onLinkClick(int index) {
								Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);		
								startActivity(intent);
							}
						};
						CharSequence formatText = TextLinker.getLinkableText(comment,mTextList,onlinkclick);
						mWaitComment.setText(formatText);
						mWaitComment.setMovementMethod(LinkMovementMethod.getInstance());
						mWaitIllust6_1.setImageResource(R.drawable.illust_ssid_pw);
						mWaitIllust6_2.setVisibility(View.VISIBLE);
						mWaitIllustBelow2.setVisibility(View.VISIBLE);
					}
					else if(PictureId == -7){
						mWaitIllust1.setImageResource(R.drawable.illust_ac_connection);
						mWaitIllust1.setVisibility(View.VISIBLE);
						mWaitIllustBelow3.setVisibility(View.VISIBLE);
					}
					mWaitIllust.setVisibility(View.VISIBLE);
					mWaitIllustBelow.setVisibility(View.VISIBLE);
				}
				mWaitSpin.setVisibility(SpinState ? View.VISIBLE : View.GONE);

				// Each of three patterns is built from a string resource and linked inside the
				// comment. Its transform filter returns one fixed address, so every match of that
				// pattern leads to the same target.
				Pattern mSupportPattern = Pattern.compile(getString(R.string.support_page));
				final String mSupportUrl = "http://www.vendor.example/support/product/cdreco/";
				Linkify.TransformFilter mSupportTransformFilter = new Linkify.TransformFilter() {
					public final String transformUrl(final Matcher match, String url) {
						return mSupportUrl;
					}
				};
				Linkify.addLinks(mWaitComment, mSupportPattern, mSupportUrl, null, mSupportTransformFilter);

				Pattern mWiFiSettingPattern = Pattern.compile(getString(R.string.wifi_setting));
				final String mWiFiSettingUrl = "content://" + RestoreActivity.this.getPackageName() + ".qrconnect/view/";
				Linkify.TransformFilter mWiFiSettingTransformFilter = new Linkify.TransformFilter() {
					public final String transformUrl(final Matcher match, String url) {
						return mWiFiSettingUrl;
					}
				};
				Linkify.addLinks(mWaitComment, mWiFiSettingPattern, mWiFiSettingUrl, null, mWiFiSettingTransformFilter);

				Pattern mFaqPattern = Pattern.compile(getString(R.string.faq));
				final String mFaqUrl = "content://" + RestoreActivity.this.getPackageName() + ".browser/view/file:///android_asset/help/index.html#p9_1";
				Linkify.TransformFilter mFaqTransformFilter = new Linkify.TransformFilter() {
					public final String transformUrl(final Matcher match, String url) {
						return mFaqUrl;
					}
				};
				Linkify.addLinks(mWaitComment, mFaqPattern, mFaqUrl, null, mFaqTransformFilter);
				// Entry animations are skipped for codes -1, -2, -6 and -7; every other code, 0
				// included, animates the comment and the illustration container.
				if((PictureId != -1) && (PictureId != -2) && (PictureId != -6) && (PictureId != -7)) {
					Animation animationUp = AnimationUtils.loadAnimation(mActivity, R.anim.comment);
					mWaitComment.startAnimation(animationUp);
					Animation animationDown = AnimationUtils.loadAnimation(mActivity, R.anim.illustration);
					mWaitIllust.startAnimation(animationDown);
				}
				// Only drawables whose class is exactly AnimationDrawable are started; such
				// drawables do not play until start is called.
				if(PictureId > 0) {
					Drawable d = mWaitIllust1.getDrawable();
					if (d != null) {
						if (d.getClass() == AnimationDrawable.class) {
							((AnimationDrawable) d).start();
						}
					}
				}
				if(PictureId == -3) {
					Drawable d = mWaitIllust2_1.getDrawable();
					if (d != null) {
						if (d.getClass() == AnimationDrawable.class) {
							((AnimationDrawable) d).start();
						}
					}
					d = mWaitIllust2_2.getDrawable();
					if (d != null) {
						if (d.getClass() == AnimationDrawable.class) {
							((AnimationDrawable) d).start();
						}
					}
					d = mWaitIllust2_3.getDrawable();
					if (d != null) {
						if (d.getClass() == AnimationDrawable.class) {
							((AnimationDrawable) d).start();
						}
					}
				}
				if((PictureId == -2) || (PictureId == -4)) {
					Drawable d = mWaitIllust3_1.getDrawable();
					if (d != null) {
						if (d.getClass() == AnimationDrawable.class) {
							((AnimationDrawable) d).start();
						}
					}
					d = mWaitIllust3_2.getDrawable();
					if (d != null) {
						if (d.getClass() == AnimationDrawable.class) {
							((AnimationDrawable) d).start();
						}
					}
				}
				if(PictureId == -5) {
					Drawable d = mWaitIllust4.getDrawable();
					if (d != null) {
						if (d.getClass() == AnimationDrawable.class) {
							((AnimationDrawable) d).start();
						}
					}
				}
			}
		});
	}
	 /**
	  * Logs one "dvd_backup" event with operation "1", the result or error name, device and
	  * connection strings, seconds since mRestoreStartTime and the total restored size, then
	  * submits it. The division is done on longs, so 125400 ms gives 125 and is stored as 125.0.
	  */
	 private void recordAnalytics(String context,String hardWare,String connection) {
	        MyApplication application = (MyApplication)getApplication();
	        long endTime = System.currentTimeMillis();
	        
	        double durationSecond = (endTime - mRestoreStartTime) / 1000L;
	        HashMap<String, String> optionMap = new HashMap<String, String>();
	        optionMap.put("ope", "1");
	        optionMap.put("err", context);
	        Log.i("RestoreActivity", "device="+hardWare+" conn="+connection);
	        optionMap.put("device", hardWare);
	        optionMap.put("conn", connection);
	        HashMap<String, Double> numberMap = new HashMap<String, Double>();
	        numberMap.put("duration",durationSecond);
	        numberMap.put("size", mTotalRestoreSize);
	        application.analyticsManager.recordLog("dvd_backup",optionMap,numberMap);
	        application.analyticsManager.submitLog();
	    }
	 /**
	  * Counts tracks per source from NasContentsDB; a track found in several sources counts once
	  * in each, so a track both local and on NAS adds 1 to cd_num and 1 to nas_num. itune_num is
	  * always 0.0, and free space is measured under the main music root plus "/cdreco", whatever
	  * the SD setting.
	  */
	 private void recordAnalyticsListUpdate() {
	        MyApplication application = (MyApplication)getApplication();
	        NasContentsDB nasDb = new NasContentsDB(this);
	        List<TrackData> trackDataList = nasDb.getTrackList(null);
	        double cdNum=0;
	        double nasNum=0;
	        double androidNum=0;
	        for (TrackData trackData : trackDataList) {
	            if (trackData.sources.get(TrackData.SOURCE_MEDIA)) {
	                androidNum++;
	            }
	            if (trackData.sources.get(TrackData.SOURCE_LOCAL)) {
	                cdNum++;
	            }
	            if (trackData.sources.get(TrackData.SOURCE_NAS)) {
	                nasNum++;
	            }
	        }
	        NasContentsDB.MusicCount2 musicCount2 = nasDb.getMusicSizeForCDRECO(null);
	        
	        double cdSize = musicCount2.useSize;
	        double sdSize = musicCount2.useSizeForSD;
	        int cdRecoForSD = musicCount2.cdrecoForSD;
	        double freeSize = UtilFunc.getFreeSize(new MyPreferences(MyApplication.getAppContext()).GetMusicRootPath()+"/cdreco");
	        HashMap<String, Double> numberMap = new HashMap<String, Double>();
	        numberMap.put("cd_num",cdNum);
	        numberMap.put("itune_num",0.0);
	        numberMap.put("android_num",androidNum);
	        numberMap.put("nas_num",nasNum);
	        
	        numberMap.put("cd_size",cdSize);
	        numberMap.put("sd_size",sdSize);
	        numberMap.put("free_size",freeSize);
	        application.analyticsManager.recordLog("list_update",null,numberMap);
	        application.analyticsManager.submitLog();
	    }
	 /**
	  * Shows a spinner that can't be dismissed by back while CDJournalRequestManager updates the
	  * journal, and hands the dialog to the update. The cancel button stops the request, closes
	  * the screen and records list statistics; mUpdateProgessReceiver also closes the screen when
	  * the local broadcast arrives.
	  */
	 private void getCDjorunalInformation() {
	        mDialogGetCDJournal = new ProgressDialog(this);
	        mDialogGetCDJournal.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mDialogGetCDJournal.setCancelable(false);
	        mDialogGetCDJournal.setTitle(R.string.db_update_title);
	        mDialogGetCDJournal.setMessage(getString(R.string.db_update_cdjournal));
	        mDialogGetCDJournal.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_message), new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                mDialogGetCDJournal.dismiss();
	                mCdJournalRequestManager.cancelUpdateCDJornalInfor();
	                finish();
	                recordAnalyticsListUpdate();
	            }
	        });
	        mCdJournalRequestManager.updateCDJornalInfor(mActivity,new CDJournalDB(getApplicationContext()), null, mDialogGetCDJournal);
	    }
    /**
     * A granted permission repeats prepareErasingMusic from the start; any other result closes the
     * screen.
     */
    @Override
    public void onPermissionResult(int result, BaseActivity.PermissionType permissionType) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            prepareErasingMusic();
        } else {
            finish();
        }
    }
}
