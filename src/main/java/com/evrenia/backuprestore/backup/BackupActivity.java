/*
 * Runs a disc backup screen. At start it checks the storage read permission, then runs
 * DVDPreparing to build the backup metadata behind a cancellable progress dialog, and shows the
 * track and disc counts on the start page. Pressing start stops audio playback through the bound
 * service and refuses to go on if the battery flag is set; otherwise it flips to the writing page
 * and starts a DVDBackupThread. That thread reports through mBurnTaskCallbackListener, whose
 * states are turned into message, picture and dialog choices and drawn by showMessage on a
 * main-looper Handler; dialog buttons answer the thread through ConfirmResult. A battery receiver,
 * registered from onResume to onPause, keeps mBatteryLow current, and back presses, thread exit
 * and battery refusal set a result carrying the "discs" count before finishing.
 */
package com.evrenia.backuprestore.backup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.discburner.BurnException;
import com.evrenia.discburner.BurnThread;
import com.evrenia.permission.BaseActivity;
import com.evrenia.player.AudioPlayService;
import com.evrenia.player.IAudioPlayService;
import com.evrenia.util.AnalyticsEventManager;
import com.evrenia.util.BrowserActivity;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.util.TextLinker;
import com.evrenia.util.UtilFunc;
import com.evrenia.utility.DialogUtil;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wellavio.cdreco.R;

/**
 * Serves as the click listener for the start button and as the listener for the storage permission
 * request made in onCreate.
 */
public class BackupActivity extends BaseActivity implements View.OnClickListener, BaseActivity.PermissionResultListener {

    /**
     * Child indices of backupViewFlipper; they must match the order of the flipper's children in
     * activity_backup.
     */
    private static final int IDX_START_PAGE = 0;
    private static final int IDX_WRITING_PAGE = 1;
    /**
     * Comma-separated port list handed to DVDBackupThread as its third constructor argument.
     */
    private static final String PORT_LIST = "USB\\VID_04BB&PID_022D,USB\\VID_04BB&PID_022E,USB\\VID_04BB&PID_0231,USB\\VID_04BB&PID_0232,USB\\VID_04BB&PID_0233,USB\\VID_04BB&PID_0237,USB\\VID_04BB&PID_0230,USB\\VID_04BB&PID_0235,USB\\VID_04BB&PID_0236,USB\\VID_04BB&PID_0239,USB\\VID_04BB&PID_023B,USB\\VID_04BB&PID_023C,USB\\VID_04BB&PID_0241,USB\\VID_18A5&PID_0421";
    /**
     * Passed as the fourth DVDBackupThread argument; it holds the same USB entries as PORT_LIST,
     * with three NET entries placed before them, two of which end in a '*' wildcard.
     */
    private static final String PORT_LIST_FOR_NO_PERMISSION = "NET\\ID_WLAN ODD\\,NET\\ID_HDL-A*,NET\\ID_HDL2-A*,USB\\VID_04BB&PID_022D,USB\\VID_04BB&PID_022E,USB\\VID_04BB&PID_0231,USB\\VID_04BB&PID_0232,USB\\VID_04BB&PID_0233,USB\\VID_04BB&PID_0237,USB\\VID_04BB&PID_0230,USB\\VID_04BB&PID_0235,USB\\VID_04BB&PID_0236,USB\\VID_04BB&PID_0239,USB\\VID_04BB&PID_023B,USB\\VID_04BB&PID_023C,USB\\VID_04BB&PID_0241,USB\\VID_18A5&PID_0421";
    private ViewFlipper backupViewFlipper;
    private Button btnStart;
    private TextView tvStartDiscInfo;
    /**
     * Created only in initBackupData, which runs once storage permission is granted; the start
     * button, back handling, burn callbacks and analytics all dereference it.
     */
    private DVDPreparing mDVDPreparing;
    /**
     * A new thread is built on each executeBackup call; onDestroy aborts it and drops the
     * reference.
     */
    private DVDBackupThread mBackupThread;
    /**
     * Rebuilt on every ON_PREPARE notification from the current disc capacity, then pushed into
     * the running thread.
     */
    private DVDDiscSource mSource;

    // Common
    private BackupActivity mMe = null;
    /**
     * Created in initWritingPage on the main looper; every UI change requested by burn callbacks
     * is posted through it.
     */
    private Handler mHandler = null;
    /**
     * Set by mServiceConnection when the binding connects and cleared on disconnect, so the start
     * button checks it for null before calling Stop.
     */
    private IAudioPlayService mService = null;   // 音楽停止指示に必要

    // Writing layout
    private TextView mWaitMessage = null;
    private TextView mWaitComment = null;
    private TextView mWaitError = null;
    private ProgressBar mWaitSpin = null;
    private View mWaitIllust = null;
    private ImageView mWaitIllust1 = null;
    private View mWaitIllust2 = null;
    private ImageView mWaitIllust2_1 = null;
    private ImageView mWaitIllust2_2 = null;
    private ImageView mWaitIllust2_3 = null;
    private View mWaitIllustBelow = null;
    private View mWaitIllustBelow1 = null;
    private ImageView mWaitIllust5_1 = null;
    private ImageView mWaitIllust5_2 = null;
    private View mWaitIllustBelow2 = null;
    private ImageView mWaitIllust6_1 = null;
    private Button mWaitIllust6_2 = null;
    private View mWaitIllustBelow3 = null;
    private Button mWaitIllust7_1 = null;
    private View mTextView5_1 = null;
    /**
     * The currently shown burn dialog or low-battery dialog; showMessage dismisses it before
     * building a new one, and back presses dismiss it.
     */
    private Dialog mDialog = null;
    /**
     * These dialog views are looked up again each time showMessage inflates a burn dialog, so
     * onProgressUpdate always writes into the dialog currently on screen.
     */
    private TextView mDialogText = null;
    private ProgressBar mDialogProgress = null;
    private TextView mDialogProgress_PerCent = null;
    private TextView mDialogProgress_Bytes = null;
    private CheckBox mDialogCheckBox = null;
    private ProgressBar mDialogWaitSpin = null;
    private TextView mDialogProgress_PerCent2 = null;

    /**
     * Last state received by onNotifyState; a repeat of the same state returns early, so the
     * screen is redrawn only on a change.
     */
    private BurnThread.BurnState mCurrentWaitState = null;
    /**
     * Disc error set by onDiscError and read only while building the NO_DISC screen; any other
     * state clears it.
     */
    private BurnThread.BurnDiscError mDiscError = null;
    private TextView mProgress_PerCent;
    private ProgressBar mProgress;
    private TextView mMessage;
    /**
     * Counts the discs reported by onBurnOK; every result intent carries it as the "discs" extra.
     */
    private int mNumBurned = 0;
    /**
     * True between onResume and onPause; the burn thread reads it through isActive.
     */
    private boolean mActive = false;
    /**
     * Written by mBroadcastReceiver on each battery broadcast and read both by the start button
     * and, through isBatteryLow, by the burn thread.
     */
    private boolean mBatteryLow = false;
    /**
     * Starts as RESULT_CANCELED and is replaced whenever the thread calls onSetResult; it is the
     * code passed to setResult on exit.
     */
    private int mResultCode = RESULT_CANCELED;
    /**
     * Start time used for the analytics duration; ERASING always sets it, WRITING sets it only
     * while it is still 0, so a run that erases first is timed from the start of the erase.
     */
    private long mBackupStartTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs the handler as the process-wide default, so uncaught exceptions on the burn
        // thread and the AsyncTask threads reach it as well.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication) getApplication()));
        setContentView(R.layout.activity_backup);

        mMe = this;
        backupViewFlipper = findViewById(R.id.backup_view_flipper);
        // Always opens on the start page; the writing page is shown only after start is pressed
        // with tracks available.
        backupViewFlipper.setDisplayedChild(IDX_START_PAGE);
        btnStart = findViewById(R.id.btn_start_backup);
        tvStartDiscInfo = findViewById(R.id.tv_disc_info);

        // bind to the audio play service
        Intent serviceIntent = new Intent(this, AudioPlayService.class);
        // Flag 0 binds without auto-creating the service, so mService stays null unless the
        // playback service is already running.
        bindService(serviceIntent, mServiceConnection, 0);

        btnStart.setOnClickListener(this);
        // READ_EXTERNAL_STORAGE exists only from API 16, so older devices check
        // WRITE_EXTERNAL_STORAGE, which also grants reading there.
        String permission = Build.VERSION.SDK_INT < 16
                ? Manifest.permission.WRITE_EXTERNAL_STORAGE
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(BackupActivity.this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Metadata preparation is deferred; onPermissionResult calls initBackupData on grant
            // and finishes the activity on denial.
            requestPermission(PermissionType.EXTERNAL_STORAGE, this);
        } else {
            initBackupData();
        }
        // Runs whether or not permission is already held, so mHandler and the writing-page views
        // exist before any burn callback can arrive.
        initWritingPage();
    }

    /**
     * Creates the progress dialog, registers callbacks that drive it, and then starts the
     * preparation; the callbacks share prgDialog and mCancelled.
     */
    private void initBackupData() {
        final ProgressDialog prgDialog = new ProgressDialog(mMe);
        mDVDPreparing = new DVDPreparing(mMe);
        mDVDPreparing.registerPrepareCallback(new DVDPreparing.OnMetaDatapreparingListener() {
            // Set by the dialog's cancel button and read at the next progress update, which is the
            // only way the preparation learns of the cancel.
            private boolean mCancelled = false;

            @Override
            public void onPrepareExecute() {
                // The dialog is configured and shown when preparation reports that it is starting;
                // it is neither cancelable nor dismissed by an outside touch, so only the cancel
                // button can stop the work.
                prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                prgDialog.setMessage(getString(R.string.prepare_backup_metadata));
                prgDialog.setCancelable(false);
                prgDialog.setCanceledOnTouchOutside(false);
                prgDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mMe.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCancelled = true;
                            }
                        });
                prgDialog.show();
            }

            @Override
            public boolean onProgressUpdate(Integer... values) {
                // Expects at least two values: the current count first and the total second.
                int progress = values[0];
                int total = values[1];
                prgDialog.setProgress(progress);
                prgDialog.setMax(total);
                // Returns false once cancel has been tapped, which tells DVDPreparing to stop
                // rather than continue.
                return !mCancelled;
            }

            @Override
            public void onPrepareComplated() {
                prgDialog.dismiss();
                // The format string receives the track count first and the disc count second.
                String backupInfo = String.format(getString(R.string.str_backup_memory_notify),
                        mDVDPreparing.totalTracks(),
                        mDVDPreparing.getTotalDisc());
                tvStartDiscInfo.setText(backupInfo);
            }

            @Override
            public void onCancelled() {
                prgDialog.dismiss();
                // A cancelled preparation leaves the screen entirely: the temp folder is cleared
                // in the background and the activity finishes without setting a result.
                new cleanupAndFinishTask(mMe).execute();
            }

            @Override
            public void onFailed() {
                prgDialog.dismiss();
                AlertDialog.Builder dlg = new AlertDialog.Builder(mMe);
                // Any preparation failure is shown as a capacity shortage; the OK button clears
                // the temp folder and finishes the activity.
                dlg.setMessage(R.string.dialog_capacity_shortage);
                dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new cleanupAndFinishTask(mMe).execute();
                    }
                });
                dlg.create().show();
            }
        });

        mDVDPreparing.prepareMetaData();
    }

    private void executeBackup() {
        // The thread sends state, progress and result events to mBurnTaskCallbackListener; both
        // port lists are given so the thread can choose one.
        mBackupThread = new DVDBackupThread(BackupActivity.this, mBurnTaskCallbackListener, PORT_LIST, PORT_LIST_FOR_NO_PERMISSION);
        mBackupThread.start();
    }

    private void initWritingPage() {
        // The handler is bound to the main looper because the burn callbacks that post to it run
        // on the backup thread.
        mHandler = new Handler(getMainLooper());
        // Stops the activity from finishing when the user touches outside its window.
        setFinishOnTouchOutside(false);

        mWaitIllust = findViewById(R.id.prepare_wait_cd_illust0);
        mWaitIllust1 = (ImageView) findViewById(R.id.prepare_wait_cd_illust1_1);
        mWaitIllust2 = findViewById(R.id.prepare_wait_cd_illust2);
        mWaitIllust2_1 = (ImageView) findViewById(R.id.prepare_wait_cd_illust2_1);
        mWaitIllust2_2 = (ImageView) findViewById(R.id.prepare_wait_cd_illust2_2);
        mWaitIllust2_3 = (ImageView) findViewById(R.id.prepare_wait_cd_illust2_3);

        mWaitError = (TextView) findViewById(R.id.prepare_wait_cd_error);
        mWaitMessage = (TextView) findViewById(R.id.prepare_wait_cd_message);
        mWaitSpin = (ProgressBar) findViewById(R.id.prepare_wait_cd_spin);

        mWaitComment = (TextView) findViewById(R.id.prepare_wait_cd_comment);

        mWaitIllustBelow = findViewById(R.id.prepare_wait_cd_illust_below);
        mWaitIllustBelow1 = findViewById(R.id.prepare_wait_cd_illust_below1);
        mWaitIllust5_1 = (ImageView) findViewById(R.id.prepare_wait_cd_illust_below1_1);
        mWaitIllust5_2 = (ImageView) findViewById(R.id.prepare_wait_cd_illust_below1_2);
        mWaitIllustBelow2 = findViewById(R.id.prepare_wait_cd_illust_below2);
        mWaitIllust6_1 = (ImageView) findViewById(R.id.prepare_wait_cd_illust_below2_1);
        mWaitIllust6_2 = (Button) findViewById(R.id.prepare_wait_cd_illust_below2_button1);
        mWaitIllustBelow3 = findViewById(R.id.prepare_wait_cd_illust_below3);
        mWaitIllust7_1 = (Button) findViewById(R.id.prepare_wait_cd_illust_below3_button1);
        mTextView5_1 = findViewById(R.id.prepare_wait_cd_text_below1_1);

        // Every link-style illustration and button shares mHelpLink, which decides what to open
        // from the clicked view's id.
        mWaitIllust2_1.setOnClickListener(mHelpLink);
        mWaitIllust2_2.setOnClickListener(mHelpLink);
        mWaitIllust2_3.setOnClickListener(mHelpLink);
        mWaitIllust5_1.setOnClickListener(mHelpLink);
        mWaitIllust5_2.setOnClickListener(mHelpLink);
        mWaitIllust6_2.setOnClickListener(mHelpLink);
        mWaitIllust7_1.setOnClickListener(mHelpLink);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start_backup:
                // Stops any music playback before burning; failures of the remote call are ignored
                // so that the backup can still start.
                if (mService != null) {
                    try {
                        mService.Stop();
                    } catch (Exception e) {
                    }
                }
                // With a low battery the backup never starts: the non-cancelable dialog's OK
                // finishes the activity without setting a result.
                if (mBatteryLow) {
                    mDialog = new AlertDialog.Builder(mMe)
                            .setTitle(R.string.dialog_confirm)
                            .setMessage(R.string.dialog_battery_shortage_for_backup)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BackupActivity.this.finish();
                                }
                            })
                            .show();
                } else {
                    // Zero prepared tracks means nothing to write, so a warning is shown and the
                    // start page stays in place.
                    if (mDVDPreparing.totalTracks() > 0) {
                        backupViewFlipper.setDisplayedChild(IDX_WRITING_PAGE);
                        executeBackup();
                    } else {
                        DialogUtil.showAlertDialog(mMe, getString(R.string.warning_backup_no_data));
                    }
                }
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the screen visible for the burn thread, which polls it through isActive.
        mActive = true;

        // Register for battery changed notification
        IntentFilter filter = new IntentFilter();
        // Battery-changed is a sticky broadcast, so registering here delivers the current level at
        // once and mBatteryLow is fresh each time the screen resumes.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must be paired with the registration in onResume; the receiver exists only while the
        // screen is in the foreground.
        mActive = false;
        // Unregister receiver
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // Closes any burn or battery dialog first so it does not outlive the activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // After at least one disc is burned but before the last disc, the user must confirm the
        // interruption. Otherwise the result is set and the activity exits at once; for example, 0
        // burned discs always exits without asking.
        if (mNumBurned > 0 && !mDVDPreparing.isLastDisc()) {
            warningBackScreen(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent it = new Intent();
                    it.putExtra("discs", mNumBurned);
                    setResult(mResultCode, it);
                    new cleanupAndFinishTask(mMe).execute();
                }
            });
        } else {

            Intent it = new Intent();
            it.putExtra("discs", mNumBurned);
            setResult(mResultCode, it);
            new cleanupAndFinishTask(mMe).execute();
        }
    }

    @Override
    public void onDestroy() {

        // Aborts a running backup so the thread stops when the activity goes away, then clears the
        // temporary backup data.
        if (mBackupThread != null) {
            mBackupThread.abort();
            mBackupThread = null;
        }
        if (mDVDPreparing != null) {
            mDVDPreparing.clearBackupTempFolder();
        }

        // Unbind from the audio play service
        unbindService(mServiceConnection);
        // The service was unbound just before this call, pairing with the bindService in onCreate.
        super.onDestroy();

    }

    /**
     * Shows the shared confirmation dialog for interrupting a backup; the listener runs only when
     * the user confirms.
     */
    private void warningBackScreen(DialogInterface.OnClickListener listener) {
        DialogUtil.showConfirmDialog(mMe,
                mMe.getString(R.string.warning_interrup_backup),
                listener);
    }

    /**
     * Tracks the playback service binding; mService is usable only between connect and disconnect.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder in the AIDL proxy so the start button can call Stop across
            // processes.
            mService = IAudioPlayService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    /**
     * Receives all events from DVDBackupThread. State notifications are mapped here to display
     * choices, while progress and exit are posted to the main thread because they touch views.
     */
    private BurnThread.IBurnTaskCallbackListener mBurnTaskCallbackListener = new BurnThread.IBurnTaskCallbackListener() {

        @Override
        public void onNotifyState(BurnThread.BurnState state) {
            // Duplicate notifications are dropped, so one state posts a single redraw and at most
            // one new dialog.
            if (state != mCurrentWaitState) {
                mCurrentWaitState = state;
            } else {
                return;
            }

            // Zero means "show nothing" for each text id. showMessage takes MessageId2 as its
            // comment text and CommentId as its error text, because of the order of its
            // parameters. PictureIndex is either a positive drawable id or a negative code that
            // selects a fixed illustration layout.
            int MessageId = 0;
            int MessageId2 = 0;
            int PictureIndex = 0;
            int CommentId = 0;
            boolean SpinState = false;
            boolean Dialog = false;

            switch (state) {
                case NONE:
                    SpinState = true;
                    break;

                case NO_DRIVE:
                    // 1. Direct モードにて DiscReco が接続されていない
                    MessageId = R.string.prepare_wait_no_drive;
                    MessageId2 = R.string.prepare_wait_no_drive2;
                    // Code -1 makes showMessage show the pair of Wi-Fi and cable connection
                    // buttons.
                    PictureIndex = -1;
                    break;

                case PERMISSION_CHECK:
                    MessageId = R.string.prepare_wait_permission_check;
                    MessageId2 = R.string.prepare_wait_permission_check2;
                    SpinState = true;
                    break;

                case USED:
                    // 2. DiscReco に接続されているが、他の端末によって使用中
                    MessageId = R.string.prepare_wait_used;
                    MessageId2 = R.string.prepare_wait_used2;
                    break;

                case OPEN_FAIL:
                    // 3. ドライバーの接続に失敗する
                    MessageId = R.string.prepare_wait_open_fail;
                    MessageId2 = R.string.prepare_wait_open_fail2;
                    // Code -3 makes showMessage show the three warning illustrations that each
                    // open a help page.
                    PictureIndex = -3; // error
                    break;

                case DEVICE_ERROR:
                    // 4. 何か不具合  Device error
                    MessageId = R.string.prepare_wait_device_error;
                    MessageId2 = R.string.prepare_wait_device_error2;
                    break;

                case UNSUPPORT_DRIVE:
                    // 非対応のドライブ
                    MessageId = R.string.prepare_wait_unsupport_drive;
                    MessageId2 = R.string.prepare_wait_unsupport_drive2;
                    // A positive value is used directly as a drawable resource for the single
                    // information picture.
                    PictureIndex = R.drawable.illust_unsupport_drive_direct;
                    break;

                case READY:
                    // 5. 全てのチェック完了 → dialog出せばOK
                    Dialog = true;
                    break;

                case LOADING:
                    // 6. DiscReco で書き込みの為ディスクをロード中
                    MessageId = R.string.prepare_wait_loading;
                    SpinState = true;
                    break;

                case NO_DISC:
                    // 7. LOAD：ドライバーにディスクが挿入されていない
                {
                    // The disc error reported before this state picks the extra text. INVALID,
                    // SHORTAGE and MULTILAYER go into the comment slot, and the other errors go
                    // into the error slot. Without a reported error, only the no-disc message and
                    // picture are shown.
                    MessageId = R.string.prepare_wait_no_disc_w_dvd_backup;
                    PictureIndex = R.drawable.illust_no_disc;

                    if (null != mDiscError) {
                        switch (mDiscError) {
                            case INVALID:// 8. LOAD：書き込み不可能なディスク
                                MessageId2 = R.string.disc_error_invalid;
                                break;
                            case READONLY:// 9. LOAD：書き換え不可能なディスク
                                CommentId = R.string.disc_error_readonly;
                                break;
                            case CDONLY:// 10. LOAD：CD以外のディスク
                                CommentId = R.string.disc_error_cdonly;
                                break;
                            case DVDONLY:// 11. LOAD：DVD以外のディスク
                                CommentId = R.string.disc_error_dvdonly;
                                break;
                            case SHORTAGE:// 12. LOAD：空きが不足しているディスク
                                MessageId2 = R.string.disc_error_shortage;
                                break;
                            case MULTILAYER:// 13. LOAD：マルチレイヤーのディスク
                                MessageId2 = R.string.disc_error_multilayer;
                                break;
                            case NOTFORAUDIO:// 14. LOAD：オーディオ非対応のディスク
                                CommentId = R.string.disc_error_notforaudio;
                                break;
                            case DISCTYPE:// 15. LOAD：バックアップ非対応のディスク
                                CommentId = R.string.disc_error_disctype_for_backupmode;
                                break;
                            case WRITTEN:// 16. LOAD：すでに書き込みが完了しているディスク
                                CommentId = R.string.disc_error_written;
                                break;
                        }
                    }
                    break;
                }

                // From ERASE through BATTERY, each state is drawn only as a dialog; its title,
                // text and buttons are chosen in showMessage.
                case ERASE:
                    Dialog = true;
                    break;

                case ERASING:
                    Dialog = true;
                    break;

                case ERASEFAIL:
                    Dialog = true;
                    break;

                case WRITING:
                    Dialog = true;
                    break;

                case FINISH:
                    Dialog = true;
                    break;

                case ERROR:
                    Dialog = true;
                    break;

                case BATTERY:
                    Dialog = true;
                    break;

                // Builds the ISO disc source sized to the capacity of the disc now loaded and
                // hands it to the thread. No display fields are set, so the following showMessage
                // clears the texts, hides the illustrations and closes any open dialog.
                case ON_PREPARE:
                    // create original source now
                    mSource = null;
                    mSource = new DVDDiscSource(mDVDPreparing.getISODisc(mBackupThread.getCurrentDiskCapacity()));
                    try {
                        mBackupThread.updateDiscSource(mSource);
                    } catch (BurnException e) {
                        // A failed source update is only logged; the state flow goes on and the
                        // screen is still redrawn.
                        e.printStackTrace();
                    }
                    break;

                // States with no branch above clear the whole screen and show no dialog.
                default:
                    MessageId = 0;
                    MessageId2 = 0;
                    CommentId = 0;
                    PictureIndex = 0;
                    SpinState = false;
                    Dialog = false;
                    break;
            }

            // 7. ドライバーにディスクが挿入されていない以外ではエラーをクリアする
            if (state != BurnThread.BurnState.NO_DISC) {
                mDiscError = null;
            }

            // 画面の表示
            showMessage(state, MessageId, MessageId2, PictureIndex, CommentId, SpinState, Dialog);
        }

        @Override
        public void onDiscError(BurnThread.BurnDiscError error) {
            // Only stored; the error appears on screen at the next NO_DISC notification, and only
            // if the state actually changes to NO_DISC.
            mDiscError = error;
        }

        @Override
        public void onProgressUpdate(final BurnThread.BurningState state, final int sent, final int total) {
            // Posted to the main-thread handler because the views of the current burn dialog may
            // only be changed on the UI thread.
            mHandler.post(new Runnable() {
                public void run() {

                    // Writes into the dialog views found when the last burn dialog was built.
                    mDialogText.setVisibility(View.VISIBLE);

                    if (state == BurnThread.BurningState.ERASE) {
                        mDialogText.setText(R.string.writing_erasing);
                    }
                    if (state == BurnThread.BurningState.PREPARE) {
                        mDialogText.setText(R.string.writing_prepare);
                    }
                    if (state == BurnThread.BurningState.TRANSFER) {
                        mDialogText.setText(R.string.writing_transfer);
                    }
                    if (state == BurnThread.BurningState.FINALIZE) {
                        mDialogText.setText(R.string.writing_finalize);
                    }

                    // PREPARE shows only the spinner. ERASE shows the bar, percent and byte count
                    // once sent is nonzero. TRANSFER, FINALIZE and any other phase keep the
                    // spinner and show only the second percent label.
                    if (state == BurnThread.BurningState.PREPARE) {
                        mDialogProgress.setVisibility(View.GONE);
                        mDialogProgress_PerCent.setVisibility(View.GONE);
                        mDialogProgress_Bytes.setVisibility(View.GONE);

                        mDialogWaitSpin.setVisibility(View.VISIBLE);
                        mDialogProgress_PerCent2.setVisibility(View.GONE);
                    } else if (state == BurnThread.BurningState.ERASE) {

                        if (sent != 0) {
                            mDialogProgress.setVisibility(View.VISIBLE);
                            mDialogProgress_PerCent.setVisibility(View.VISIBLE);
                            mDialogProgress_Bytes.setVisibility(View.VISIBLE);

                            mDialogProgress.setMax(total);
                            mDialogProgress.setProgress(sent);
                            // The long casts keep 100 * sent from overflowing an int: sent
                            // 30,000,000 of total 60,000,000 gives 3,000,000,000 / 60,000,000 =
                            // 50%.
                            mDialogProgress_PerCent.setText(String.format("%d%%", 100 * (long) sent / (long) total));
                            mDialogProgress_Bytes.setText(String.format("%d/%d", sent, total));

                            mDialogProgress.setVisibility(View.VISIBLE);
                            mDialogProgress_PerCent.setVisibility(View.VISIBLE);
                            mDialogProgress_Bytes.setVisibility(View.VISIBLE);

                            mDialogWaitSpin.setVisibility(View.GONE);
                        } else {
                            mDialogProgress.setVisibility(View.GONE);
                            mDialogProgress_PerCent.setVisibility(View.GONE);
                            mDialogProgress_Bytes.setVisibility(View.GONE);

                            mDialogWaitSpin.setVisibility(View.VISIBLE);
                        }
                        mDialogProgress_PerCent2.setVisibility(View.GONE);
                    } else {
                        mDialogProgress.setVisibility(View.GONE);
                        mDialogProgress_PerCent.setVisibility(View.GONE);
                        mDialogProgress_Bytes.setVisibility(View.GONE);

                        mDialogWaitSpin.setVisibility(View.VISIBLE);
                        // Uses the same long arithmetic as the erase branch; for example, sent
                        // 1,500 of 6,000 shows 25%.
                        mDialogProgress_PerCent2.setText(String.format("%d%%", 100 * (long) sent / (long) total));
                        mDialogProgress_PerCent2.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void onBurnOK() {
            // Counts each successful disc; the count decides whether leaving needs a confirmation
            // and is returned as "discs".
            mNumBurned++;
        }

        @Override
        public void onSetResult(int result_code) {
            // Saves the code that every later setResult call on this screen returns.
            mResultCode = result_code;
        }

        @Override
        public void onBurnThreadExit() {
            // Runs on the main thread because it shows dialogs and finishes the activity.
            mHandler.post(new Runnable() {
                public void run() {

                    // With discs burned, more to go and the activity not already finishing, the
                    // user confirms before leaving. That path calls finish directly, and the
                    // temporary data is then cleared by onDestroy.
                    if (mNumBurned > 0 && !mDVDPreparing.isLastDisc() && !mMe.isFinishing()) {

                        DialogUtil.showConfirmDialog(mMe,
                                mMe.getString(R.string.warning_interrup_backup),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent it = new Intent();
                                        it.putExtra("discs", mNumBurned);
                                        setResult(mResultCode, it);
                                        BackupActivity.this.finish();
                                    }
                                });
                        return;
                    }

                    // In every other case the result is set and the activity exits through the
                    // temp-folder cleanup task.
                    Intent it = new Intent();
                    it.putExtra("discs", mNumBurned);
                    setResult(mResultCode, it);
                    new cleanupAndFinishTask(mMe).execute();
                }
            });
        }

        @Override
        public boolean isActive() {
            // Lets the burn thread know whether the screen is in the foreground.
            return mActive;
        }

        @Override
        public boolean isBatteryLow() {
            // Lets the burn thread check the battery flag kept by mBroadcastReceiver.
            return mBatteryLow;
        }
    };

    /**
     * Handles taps on the wait-page illustrations. It either opens a help page in BrowserActivity,
     * redraws the wait page with a connection guide, or opens the system Wi-Fi settings.
     */
    private View.OnClickListener mHelpLink = new View.OnClickListener() {

        public void onClick(View v) {

            // Default help anchor, kept by the first two warning illustrations; every branch that
            // does not open a page sets the URL to null.
            String Url2 = "file:///android_asset/help/index.html#p8_1";
            switch (v.getId()) {
                case R.id.prepare_wait_cd_illust2_1:
                case R.id.prepare_wait_cd_illust2_2:
                    break;
                case R.id.prepare_wait_cd_illust2_3:
                    Url2 = "file:///android_asset/help/index.html#p8_2";
                    break;
                case R.id.prepare_wait_cd_illust_below1_1: // show Wi-Fi connection guide
                    // Redraws the wait page directly with picture code -6 and no dialog.
                    // mCurrentWaitState is left unchanged, so the next real state change still
                    // redraws the screen.
                    showMessage(BurnThread.BurnState.NONE, R.string.prepare_wait_case_of_wifi_connection, R.string.prepare_wait_case_of_wifi_connection2, -6, 0, false, false);
                    Url2 = null;
                    break;
                case R.id.prepare_wait_cd_illust_below1_2: // show USB connection guide
                    // Same as the Wi-Fi guide but with picture code -7, which shows the connection
                    // illustration and the support button.
                    showMessage(BurnThread.BurnState.NONE, R.string.prepare_wait_case_of_usb_connection, R.string.prepare_wait_case_of_usb_connection2, -7, 0, false, false);
                    Url2 = null;
                    break;
                case R.id.prepare_wait_cd_illust_below2_button1: // go to WiFi setting
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    Url2 = null;
                    break;

                case R.id.prepare_wait_cd_illust_below3_button1:
                    Url2 = "http://www.vendor.example/support/qanda/answer/s19921.htm";
                    break;
                default:
                    Url2 = null;
            }

            // Any remaining URL opens inside BrowserActivity with BACK set to false.
            if (Url2 != null) {
                Intent intent = new Intent(mMe, BrowserActivity.class);

                // Send some information to the browser
                intent.putExtra("URL", Url2);
                intent.putExtra("BACK", false);

                startActivity(intent);
            }
        }
    };

    /**
     * Redraws the writing page for one state. The three texts are shown or hidden by whether their
     * ids are zero, PictureId picks the illustration layout, and links and animations are added to
     * the comment. For dialog states it replaces mDialog with a new burn dialog and records
     * analytics. The whole redraw is posted to the main thread.
     */
    private void showMessage(final BurnThread.BurnState state, final int MessageId, final int CommentId, final int PictureId, final int ErrorId, final boolean SpinState, final boolean Dialog) {
        mHandler.post(new Runnable() {
            public void run() {

                //comment (情報メッセージ）
                if (CommentId != 0) {
                    mWaitComment.setText(CommentId);
                    mWaitComment.setVisibility(View.VISIBLE);
                } else {
                    mWaitComment.setText("");
                    mWaitComment.setVisibility(View.GONE);
                }

                //error（警告メッセージ）
                if (ErrorId != 0) {
                    mWaitError.setText(ErrorId);
                    mWaitError.setVisibility(View.VISIBLE);
                } else {
                    mWaitError.setText("");
                    mWaitError.setVisibility(View.GONE);
                }

                //message（状況、処理メッセージ）
                if (MessageId != 0) {
                    mWaitMessage.setText(MessageId);
                    mWaitMessage.setVisibility(View.VISIBLE);
                } else {
                    mWaitMessage.setText("");
                    mWaitMessage.setVisibility(View.GONE);
                }

                //イラスト非表示化
                mWaitIllust.setVisibility(View.GONE);           // 全体
                mWaitIllust1.setVisibility(View.GONE);          // 情報メッセージしたイラスト
                mWaitIllust2.setVisibility(View.GONE);          // 警告メッセージしたイラスト
                mWaitIllustBelow.setVisibility(View.GONE);      // イラスト+リンク全体
                mWaitIllustBelow1.setVisibility(View.GONE);     // 左リンクイラストの表示状態
                mWaitIllustBelow2.setVisibility(View.GONE);     // 中リンクイラストの表示状態
                mWaitIllustBelow3.setVisibility(View.GONE);     // 右リンクイラストの表示状態


                //表示する場合のみイラスト設定
                if ((PictureId != 0)) {
                    if (PictureId > 0) {
                        // 1. 情報メッセージ系イラスト
                        // PictureId でイラストID指定
                        mWaitIllust1.setImageResource(PictureId);
                        mWaitIllust1.setVisibility(View.VISIBLE);
                    } else if (PictureId == -1) {
                        // 2. 有線/無線のリンクイラスト
                        mWaitIllust5_1.setImageResource(R.drawable.button_wifi_connection);
                        mWaitIllust5_2.setImageResource(R.drawable.button_cable_connection);
                        mWaitIllustBelow1.setVisibility(View.VISIBLE);
                        // In the OEM build the Wi-Fi option and its text are hidden, leaving only
                        // the cable button.
                        if (UtilFunc.isOEMVersion()) {
                            mWaitIllust5_1.setVisibility(View.GONE);
                            mTextView5_1.setVisibility(View.GONE);
                        }
                    } else if (PictureId == -3) {
                        //3. 警告メッセージ系イラスト (OPEN_FAIL)
                        mWaitIllust2_1.setImageResource(R.drawable.illust_error_direct2);
                        mWaitIllust2_2.setImageResource(R.drawable.illust_error_net2);
                        mWaitIllust2_3.setImageResource(R.drawable.illust_error_nas2);
                        mWaitIllust2.setVisibility(View.VISIBLE);
                    } else if (PictureId == -6) {
                        //4. Wifi setting link
                        String Text = BackupActivity.this.getResources().getString(CommentId);

                        TextLinker.OnLinkClickListener listener = new TextLinker.OnLinkClickListener() {
                            public void onLinkClick(int index) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }

                        };
                        SparseArray<String> links = new SparseArray<String>();
                        links.append(0, BackupActivity.this.getResources().getString(R.string.prepare_wait_case_of_wifi_connection_link));

                        mWaitComment.setText(TextLinker.getLinkableText(Text, links, listener));
                        // LinkMovementMethod is needed for the clickable span inside the TextView
                        // to receive taps.
                        mWaitComment.setMovementMethod(LinkMovementMethod.getInstance());
                        mWaitIllust6_1.setImageResource(R.drawable.illust_ssid_pw);
                        mWaitIllust6_2.setVisibility(View.VISIBLE);
                        mWaitIllustBelow2.setVisibility(View.VISIBLE);

                    } else if (PictureId == -7) {
                        //5. USB connection link
                        mWaitIllust1.setImageResource(R.drawable.illust_ac_connection);
                        mWaitIllust1.setVisibility(View.VISIBLE);
                        mWaitIllustBelow3.setVisibility(View.VISIBLE);
                    }

                    //イラスト共通部分処理
                    mWaitIllust.setVisibility(View.VISIBLE);
                    mWaitIllustBelow.setVisibility(View.VISIBLE);
                }

                mWaitSpin.setVisibility(SpinState ? View.VISIBLE : View.GONE);

                // Each resource string is compiled as a regular expression, and the matching text
                // in the comment becomes a link. The transform filter swaps the matched text for a
                // fixed target, so every match opens the same address.
                Pattern p1 = Pattern.compile(getString(R.string.support_page));
                Linkify.TransformFilter filter1 = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "http://www.vendor.example/support/product/cdreco/";
                    }

                };
                Linkify.addLinks(mWaitComment, p1, "http://www.vendor.example/support/product/cdreco/", null, filter1);
                Pattern p2 = Pattern.compile(getString(R.string.wifi_setting));
                // The target is a content URI built from the package name, so the link is handled
                // inside this app's own authority.
                final String Url2 = "content://" + getPackageName().toString() + ".qrconnect/view/";
                Linkify.TransformFilter filter2 = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return Url2;
                    }

                };
                Linkify.addLinks(mWaitComment, p2, Url2, null, filter2);

                Pattern p3 = Pattern.compile(getString(R.string.faq));
                // Help page links are routed through the app's browser authority with the asset
                // path appended.
                final String Url3 = "content://" + getPackageName().toString() + ".browser/view/file:///android_asset/help/index.html#p9_1";
                Linkify.TransformFilter filter3 = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return Url3;
                    }

                };
                Linkify.addLinks(mWaitComment, p3, Url3, null, filter3);


                // リンク系イラスト(-1, -2, -6, -7)ではアニメーションしない
                if ((PictureId != -1) && (PictureId != -2) && (PictureId != -6) && (PictureId != -7)) {

                    // アニメーション
                    if (CommentId != 0) {
                        Animation anime = AnimationUtils.loadAnimation(mMe, R.anim.comment);
                        mWaitComment.startAnimation(anime);
                    }
                    Animation anime = AnimationUtils.loadAnimation(mMe, R.anim.illustration);
                    mWaitIllust.startAnimation(anime);
                }

                // 情報メッセージ系イラスト
                if (PictureId > 0) {
                    Drawable image = mWaitIllust1.getDrawable();
                    if (image != null && image.getClass() == AnimationDrawable.class) {
                        AnimationDrawable animation = (AnimationDrawable) image;
                        animation.start();
                    }
                }

                // 警告
                if (PictureId == -3) {
                    Drawable image1 = mWaitIllust2_1.getDrawable();
                    if (image1 != null && image1.getClass() == AnimationDrawable.class) {
                        AnimationDrawable animation1 = (AnimationDrawable) image1;
                        animation1.start();
                    }
                    Drawable image2 = mWaitIllust2_2.getDrawable();
                    if (image2 != null && image2.getClass() == AnimationDrawable.class) {
                        AnimationDrawable animation2 = (AnimationDrawable) image2;
                        animation2.start();
                    }
                    Drawable image3 = mWaitIllust2_3.getDrawable();
                    if (image3 != null && image3.getClass() == AnimationDrawable.class) {
                        AnimationDrawable animation3 = (AnimationDrawable) image3;
                        animation3.start();
                    }
                }

                // Every redraw closes the previous dialog, so a state without a dialog removes any
                // confirmation still on screen.
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (Dialog) {
                    LayoutInflater mInflater = getLayoutInflater();
                    // A fresh dialog layout is inflated for each dialog state, and the dialog_*
                    // fields are rebound to it right after.
                    final View eView = mInflater.inflate(R.layout.dialog_discburner, (ViewGroup) findViewById(R.id.layout_dialog_burn));

                    AlertDialog.Builder dlg = new AlertDialog.Builder(mMe);
                    dlg.setView(eView);

                    // @formatter:off
                    mDialogText             = (TextView)        eView.findViewById(R.id.dialog_burn_message);
                    mDialogProgress         = (ProgressBar)     eView.findViewById(R.id.dialog_burn_progress);
                    mDialogProgress_PerCent = (TextView)        eView.findViewById(R.id.dialog_burn_progress_percent);
                    mDialogProgress_Bytes   = (TextView)        eView.findViewById(R.id.dialog_burn_progress_bytes);
                    mDialogCheckBox         = (CheckBox)        eView.findViewById(R.id.dialog_burn_checkbox);
                    mDialogWaitSpin         = (ProgressBar)     eView.findViewById(R.id.dialog_burn_wait_spin);
                    mDialogProgress_PerCent2= (TextView)        eView.findViewById(R.id.dialog_burn_progress_percent2);
                    // @formatter:on

                    boolean btnOk = false;
                    boolean btnCancel = false;
                    int okTextId = android.R.string.ok;
                    int cancelTextId = android.R.string.cancel;
                    switch (state) {
                        case ERASING:
                            // The erase start time is always reset here; the WRITING branch keeps
                            // it, so duration covers erase plus write.
                            mBackupStartTime = System.currentTimeMillis();
                            dlg.setTitle(R.string.erasing);
                            mDialogText.setText("");
                            break;

                        case FINISH:
                            dlg.setTitle(R.string.backup_title);
                            // When no songs remain, the only button is a negative one labelled OK,
                            // which answers false. Otherwise the message gives the burned count,
                            // the remaining songs and the disc total, and the positive button
                            // continues with the next disc.
                            if (mDVDPreparing.calculateRemainingSongs() == 0) {

                                String message = String.format(BackupActivity.this.getString(R.string.finish_backup_all_tracks), String.valueOf(mNumBurned));
                                mDialogText.setText(message);
                                btnCancel = true;
                                cancelTextId = android.R.string.ok;
                            } else {
                                // The disc count is recalculated before getTotalDisc is read for
                                // the message.
                                mDVDPreparing.calculateDiscCount();

                                String message = String.format(BackupActivity.this.getString(R.string.finish_backup_disc), mNumBurned, mDVDPreparing.getRemainingSongs(), mDVDPreparing.getTotalDisc());
                                mDialogText.setText(message);
                                btnOk = true;
                            }
                            break;

                        case ERROR:
                            dlg.setTitle(R.string.result_error);
                            mDialogText.setText(R.string.result_error_confirm);
                            btnOk = true;
                            btnCancel = true;
                            okTextId = R.string.yes;
                            cancelTextId = R.string.no;
                            break;

                        case BATTERY:
                            dlg.setTitle(R.string.dialog_confirm);
                            mDialogText.setText(R.string.dialog_battery_shortage_for_backup);
                            btnCancel = true;
                            cancelTextId = android.R.string.ok;
                            break;

                        case ERASE:
                            dlg.setTitle(R.string.dialog_confirm);
                            mDialogText.setText(R.string.erase_confirm);
                            btnOk = true;
                            btnCancel = true;
                            break;

                        case ERASEFAIL:
                            dlg.setTitle(R.string.result_error);
                            mDialogText.setText(R.string.erase_fail);
                            btnOk = true;
                            break;

                        case WRITING:
                            if (mBackupStartTime == 0) {
                                mBackupStartTime = System.currentTimeMillis();
                            }
                            dlg.setTitle(R.string.backup_processing);
                            mDialogText.setText("");
                            break;

                        case READY:
                            dlg.setTitle(R.string.dialog_confirm);
                            mDialogText.setText(R.string.write_confirm);
                            btnOk = true;
                            btnCancel = true;
                            break;

                        default:
                            break;
                    }

                    if (btnOk) {
                        dlg.setPositiveButton(okTextId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A positive answer sends true plus the checkbox state. The
                                // checkbox is visible only in the erase dialog, but it is read for
                                // every positive answer.
                                mBackupThread.ConfirmResult(true, mDialogCheckBox.isChecked());
                            }
                        });
                    }
                    if (btnCancel) {
                        dlg.setNegativeButton(cancelTextId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mBackupThread.ConfirmResult(false, false);
                                // Dismissing the low-battery dialog also ends the screen, after
                                // the thread has been told false.
                                if (state == BurnThread.BurnState.BATTERY) {
                                    Intent it = new Intent();
                                    it.putExtra("discs", mNumBurned);
                                    setResult(mResultCode, it);
                                    new cleanupAndFinishTask(mMe).execute();
                                }
                            }
                        });
                    }

                    // During erasing and writing the dialog cannot be cancelled; a released back
                    // key only shows a toast, and returning false leaves the key to default
                    // handling.
                    if (state == BurnThread.BurnState.ERASING || state == BurnThread.BurnState.WRITING) {
                        dlg.setCancelable(false);
                        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                    Toast.makeText(mMe, R.string.toast_cantquit, Toast.LENGTH_SHORT).show();
                                }
                                return false;
                            }
                        });
                    } else {
                        dlg.setCancelable(false);
                        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mBackupThread.ConfirmResult(false, false);
                            }
                        });
                    }

                    // Only the writing dialog keeps the progress bar, percent and byte views;
                    // every other dialog hides them.
                    if (state != BurnThread.BurnState.WRITING) {
                        // writing画面でない場合は Progress Bar を表示しない
                        mDialogProgress.setVisibility(View.GONE);
                        mDialogProgress_PerCent.setVisibility(View.GONE);
                        mDialogProgress_Bytes.setVisibility(View.GONE);
                    }

                    // In the erase confirmation the erase checkbox is shown already checked; all
                    // other dialogs hide it.
                    if (state == BurnThread.BurnState.ERASE) {
                        // 消去画面の場合は消去チェックボックスを表示
                        mDialogCheckBox.setVisibility(View.VISIBLE);
                        mDialogCheckBox.setChecked(true);
                    } else {
                        mDialogCheckBox.setVisibility(View.GONE);
                    }

                    // The spinner starts hidden and is shown only when onProgressUpdate reports a
                    // phase.
                    mDialogWaitSpin.setVisibility(View.GONE);

                    mDialog = dlg.show();

                    // The hardware id and connection type start empty and are filled only while a
                    // backup thread exists; a connection type of -1 leaves conn empty.
                    String hardwareId = "";
                    if (mBackupThread != null) {
                        hardwareId = AnalyticsEventManager.getHardwareId(mBackupThread.getUsbCd(), mBackupThread.getHardwareId());
                    }
                    String conn = "";
                    if (mBackupThread != null) {
                        int c = AnalyticsEventManager.getConnectType(mBackupThread.getUsbCd(), mBackupThread.getConnectionType());
                        if (c != -1) {
                            conn = String.valueOf(c);
                        }
                    }
                    recordAnalytics(state, hardwareId, conn);
                    // 書き込み中に画面ロックがかからないようにする
                    if (state == BurnThread.BurnState.ERASING || state == BurnThread.BurnState.WRITING) {
                        mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                // These toasts are shown even when no dialog was built, after the dialog work
                // above.
                if (state == BurnThread.BurnState.FINISH) {
                    Toast.makeText(mMe, R.string.toast_complete, Toast.LENGTH_LONG).show();
                }
                if (state == BurnThread.BurnState.ERROR) {
                    Toast.makeText(mMe, R.string.toast_cancelled, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onPermissionResult(int resultCode, PermissionType type) {
        // A grant starts the metadata preparation; a denial closes the screen without setting a
        // result.
        if (resultCode == PackageManager.PERMISSION_GRANTED) {
            initBackupData();
        } else {
            finish();
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int limit = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                // The battery counts as low only when it is not charging and level divided by
                // scale is below one half. For example, 45 of 100 while discharging gives 0.45 and
                // sets the flag, while 10 of 100 while charging clears it.
                if ((status == BatteryManager.BATTERY_STATUS_DISCHARGING
                        || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
                        && (((double) (level) * 1.0 / (double) limit) < 0.50)) {
                    mBatteryLow = true;
                } else {
                    mBatteryLow = false;
                }
            }
        }
    };

    private void recordAnalytics(BurnThread.BurnState state, String hardwareId, String conn) {
        // A FINISH that is not for the last disc is not logged, so a multi-disc backup sends one
        // FINISH event.
        if (state == BurnThread.BurnState.FINISH && !mDVDPreparing.isLastDisc()) {
            return;
        }
        // Only FINISH, ERROR and ERASEFAIL produce an event; every other state is ignored.
        switch (state) {

            case FINISH:
            case ERROR:
            case ERASEFAIL:
                MyApplication app = (MyApplication) getApplication();

                // 所要時間
                long sec = System.currentTimeMillis() - mBackupStartTime;
                // The division by 1000 is done on the long before the double conversion, so the
                // seconds are truncated: 12,345 ms is logged as 12.0.
                double duration = (double) (sec / 1000);

                // エラー情報
                String err = state.toString();

                Log.i("BackupActivity", "device=" + hardwareId + " conn=" + conn);

                HashMap<String, String> customDimensions = new HashMap<>();
                // Each event is recorded under the "dvd_backup" name with ope "0", the state name
                // as err, and the device and connection dimensions.
                customDimensions.put("ope", "0");
                customDimensions.put("err", err);
                customDimensions.put("device", hardwareId);
                customDimensions.put("conn", conn);

                HashMap<String, Double> customMetrics = new HashMap<>();
                customMetrics.put("duration", duration);
                customMetrics.put("size", mDVDPreparing.getTotalBackupSize());
                // The event is recorded and then submitted at once.
                app.analyticsManager.recordLog("dvd_backup", customDimensions, customMetrics);
                app.analyticsManager.submitLog();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 restarts this screen by finishing it and starting it again with its
        // original intent.
        if (requestCode == 10) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    /**
     * Shows a wait spinner, clears the backup temp folder off the main thread, waits one second,
     * then dismisses the spinner and finishes the activity.
     */
    private class cleanupAndFinishTask extends AsyncTask<Void, Void, Void> {
        /**
         * Its own progress dialog, separate from the activity's mDialog.
         */
        private ProgressDialog mDialog;
        private Context mContext;

        public cleanupAndFinishTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Failures while showing the spinner are swallowed, so the cleanup still runs even if
            // the dialog cannot be shown.
            try {
                // Show progress dialog
                mDialog = new ProgressDialog(mContext);
                mDialog.setMessage(mContext.getString(R.string.dialog_wait));
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // cleanup temp
            mDVDPreparing.clearBackupTempFolder();

            try {
                // Keeps the spinner up for at least one more second after the cleanup returns.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failing dismiss is ignored, including when the spinner was never created, so
            // finish is still reached.
            try {
                mDialog.dismiss();
                mDialog = null;
            } catch (Exception e) {
            }
            finish();
        }
    }
}
