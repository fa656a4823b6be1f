/*
 * Runs one disc-writing session on screen. onCreate turns the launching intent into a disc source:
 * either an audio source built from an image path plus a cue file, or a data image source. It
 * rejects a request that demands both CD and DVD, then starts a BurnThread that reports back
 * through mBurnTaskCallbackListener. The listener maps each BurnState to a message, comment,
 * illustration, spinner or dialog, and showMessage applies that choice on the main thread through
 * mHandler; dialog buttons answer the thread through ConfirmResult. onResume and onPause toggle
 * mActive and a battery receiver, which the thread polls through isActive and isBatteryLow, and
 * the thread's exit finishes the activity with the disc count and its chosen result code.
 */
package com.evrenia.discburner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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

import com.evrenia.cdreco.MyApplication;
import com.evrenia.discburner.BurnThread.BurnDiscError;
import com.evrenia.discburner.BurnThread.BurnState;
import com.evrenia.discburner.BurnThread.BurningState;
import com.evrenia.discburner.BurnThread.IBurnTaskCallbackListener;
import com.evrenia.discburner.Source.CddaDiscSource;
import com.evrenia.discburner.Source.DiscSource;
import com.evrenia.discburner.Source.IsoDiscSource;
import com.evrenia.setting.SettingActivity;
import com.evrenia.util.AnalyticsEventManager;
import com.evrenia.util.BrowserActivity;
import com.evrenia.util.MiscFunc;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.util.TextLinker;
import com.evrenia.util.UtilFunc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wellavio.cdreco.R;

public class BurnActivity extends Activity {

    /**
     * Self-reference set in onCreate and used as the Context inside anonymous listeners and
     * runnables, where "this" would mean the inner object instead of the activity.
     */
    private BurnActivity mMe = null;
    /**
     * Main-looper handler; onProgressUpdate and showMessage touch views only inside runnables
     * posted here, so those callbacks may be invoked from the burn thread.
     */
    private Handler mHandler = null;

    /**
     * Wait-screen views shown while no dialog is needed; showMessage clears and re-shows them on
     * every call, so their state always reflects the last message posted.
     */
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
     * Dialog currently on screen, or null; showMessage dismisses it before building the next one,
     * so that method never leaves two of its dialogs open.
     */
    private Dialog mDialog = null;
    /**
     * Views inside mDialog, rebound each time a dialog layout is inflated; onProgressUpdate writes
     * into whichever dialog was built last.
     */
    private TextView mDialogText = null;
    private ProgressBar mDialogProgress = null;
    private TextView mDialogProgress_PerCent = null;
    private TextView mDialogProgress_Bytes = null;
    private CheckBox mDialogCheckBox = null;
    private ProgressBar mDialogWaitSpin = null;
    private TextView mDialogProgress_PerCent2 = null;

    /**
     * Worker created once in onCreate, only after a source exists, and aborted and dropped in
     * onDestroy.
     */
    private BurnThread mBurnThread = null;

    /**
     * Disc image to write; stays null when the intent is not ACTION_VIEW or the file cannot be
     * opened, which makes onCreate finish with result 2.
     */
    private DiscSource mSource = null;
    /**
     * Last state passed to showMessage by onNotifyState; repeats of it are ignored so the screen
     * and dialog are not rebuilt for the same state.
     */
    private BurnState mCurrentWaitState = null;
    /**
     * Problem reported by onDiscError and shown by the next NO_DISC notification; any other state
     * clears it, so a stale error never survives a state change.
     */
    private BurnDiscError mDiscError = null;
    /**
     * Incremented by onBurnOK and returned in the "discs" extra when the thread exits or the user
     * presses back.
     */
    private int mNumBurned = 0;
    /**
     * True only between onResume and onPause; the thread reads it through isActive.
     */
    private boolean mActive = false;
    private boolean mBatteryLow = false;
    /**
     * Result code chosen by the thread through onSetResult; 0 until the thread sets one.
     */
    private int mResultCode = 0;
    /**
     * Target ID strings copied from the intent extras and handed unchanged to the BurnThread
     * constructor.
     */
    private String mTargetIDs_Direct = null;
    private String mTargetIDs_Net = null;
    /**
     * Track metadata from the "TrackList" extra, each map read with the keys "album", "artist" and
     * "title"; only recordAnalytics uses it.
     */
    private ArrayList<HashMap<String,String>> mTrackList = null;

    /**
     * Bridge between BurnThread and the UI: state changes become showMessage calls, progress goes
     * to the dialog, and result values are gathered for the final setResult.
     */
    private IBurnTaskCallbackListener mBurnTaskCallbackListener = new IBurnTaskCallbackListener() {
        @Override
        public void onNotifyState(BurnState state) {
            // Because repeats are dropped here, mDiscError is only read when the state changes
            // into NO_DISC, not while NO_DISC is already shown.
            if (state == mCurrentWaitState) return;
            mCurrentWaitState = state;

            // A zero ID means "hide this element" in showMessage; negative picture IDs select a
            // composite illustration group instead of a drawable resource.
            int messageId = 0;
            int commentId = 0;
            int pictureId = 0;
            int errorId = 0;
            boolean spinState = false;
            boolean showDialog = false;

            switch (state) {
            // Nothing but the spinner: all IDs stay 0, so every text and illustration is hidden.
            case NONE:
                spinState = true;
                break;
            // Picture -1 makes showMessage show the pair of connection buttons (the Wi-Fi and
            // cable drawables) below the message.
            case NO_DRIVE:
                messageId = R.string.prepare_wait_no_drive;
                commentId = R.string.prepare_wait_no_drive2;
                pictureId = -1;
                break;
            // Picture -3 shows the group of three error illustrations, each clickable through
            // mHelpLink to a help page.
            case OPEN_FAIL:
                messageId = R.string.prepare_wait_open_fail;
                commentId = R.string.prepare_wait_open_fail2;
                pictureId = -3;
                break;
            // Picture 0 means no illustration, only the message and comment.
            case DEVICE_ERROR:
                messageId = R.string.prepare_wait_device_error;
                commentId = R.string.prepare_wait_device_error2;
                pictureId = 0;
                break;
            case UNSUPPORT_DRIVE:
                messageId = R.string.prepare_wait_unsupport_drive;
                commentId = R.string.prepare_wait_unsupport_drive2;
                pictureId = R.drawable.illust_unsupport_drive_direct;
                break;
            case LOADING:
                messageId = R.string.prepare_wait_loading;
                spinState = true;
                break;
            case PERMISSION_CHECK:
                messageId = R.string.prepare_wait_permission_check;
                commentId = R.string.prepare_wait_permission_check2;
                spinState = true;
                break;
            case USED:
                messageId = R.string.prepare_wait_used;
                commentId = R.string.prepare_wait_used2;
                pictureId = 0;
                break;
            // The disc error, if one was reported, picks either a comment (SHORTAGE, INVALID) or
            // the separate red error line (all other cases); at most one of the two is set.
            case NO_DISC:
                messageId = R.string.prepare_wait_no_disc_w_cd_audio;
                if (mDiscError != null) {
                    switch (mDiscError) {
                    case SHORTAGE:
                        commentId = R.string.disc_error_shortage;
                        break;
                    case INVALID:
                        commentId = R.string.disc_error_invalid;
                        break;
                    case CDONLY:
                        errorId = R.string.disc_error_cdonly;
                        break;
                    case DVDONLY:
                        errorId = R.string.disc_error_dvdonly;
                        break;
                    case READONLY:
                        errorId = R.string.disc_error_readonly;
                        break;
                    case DISCTYPE:
                        errorId = R.string.disc_error_disctype;
                        break;
                    case NOTFORAUDIO:
                        errorId = R.string.disc_error_notforaudio;
                        break;
                    case WRITTEN:
                        errorId = R.string.disc_error_written;
                        break;
                    }
                }
                pictureId = R.drawable.illust_no_disc;
                break;
            // For dialog states the wait-screen IDs stay 0, so the text and illustrations behind
            // the dialog are cleared; showMessage picks the dialog's title, text and buttons from
            // the state itself.
            case ERASE:
                showDialog = true;
                break;
            case ERASING:
                showDialog = true;
                break;
            case ERASEFAIL:
                showDialog = true;
                break;
            case READY:
                showDialog = true;
                break;
            case WRITING:
                showDialog = true;
                break;
            case FINISH:
                showDialog = true;
                break;
            case ERROR:
                showDialog = true;
                break;
            case BATTERY:
                showDialog = true;
                break;
            default:
                break;
            }

            // The disc error belongs to a single NO_DISC display; once any other state arrives it
            // is discarded.
            if (state != BurnState.NO_DISC) mDiscError = null;

            showMessage(state, messageId, commentId, pictureId, errorId, spinState, showDialog);
        }
        @Override
        public void onDiscError(BurnDiscError e) {
            mDiscError = e;
        }
        // PREPARE shows only the spinner; ERASE shows a bar with percent and "progress/max" once
        // progress is nonzero, otherwise the spinner; any other phase (TRANSFER, FINALIZE) shows
        // the spinner with a second percent label.
        @Override
        public void onProgressUpdate(final BurningState state, final int progress, final int max) {
            // Posted to the main thread because the dialog views may only be changed there.
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    mDialogText.setVisibility(View.VISIBLE);
                    if (state == BurningState.ERASE) mDialogText.setText(R.string.writing_erasing);
                    if (state == BurningState.PREPARE) mDialogText.setText(R.string.writing_prepare);
                    if (state == BurningState.TRANSFER) mDialogText.setText(R.string.writing_transfer);
                    if (state == BurningState.FINALIZE) mDialogText.setText(R.string.writing_finalize);
                    if (state == BurningState.PREPARE) {
                        mDialogProgress.setVisibility(View.GONE);
                        mDialogProgress_PerCent.setVisibility(View.GONE);
                        mDialogProgress_Bytes.setVisibility(View.GONE);
                        mDialogWaitSpin.setVisibility(View.VISIBLE);
                        mDialogProgress_PerCent2.setVisibility(View.GONE);
                    } else if (state == BurningState.ERASE) {
                        if (progress != 0) {
                            mDialogProgress.setVisibility(View.VISIBLE);
                            mDialogProgress_PerCent.setVisibility(View.VISIBLE);
                            mDialogProgress_Bytes.setVisibility(View.VISIBLE);
                            mDialogProgress.setMax(max);
                            mDialogProgress.setProgress(progress);
                            // The long cast keeps progress*100 from overflowing int; for example
                            // progress 45000 with max 180000 gives 4500000/180000 = 25, shown as
                            // "25%".
                            mDialogProgress_PerCent.setText(String.format("%d%%", (long)progress * 100 / max));
                            mDialogProgress_Bytes.setText(String.format("%d/%d", progress, max));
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
                        // Same formula as the erase percent, for example progress 90 of max 120
                        // gives 9000/120 = 75, shown as "75%".
                        mDialogProgress_PerCent2.setText(String.format("%d%%", (long)progress * 100 / max));
                        mDialogProgress_PerCent2.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        @Override
        public void onBurnOK() {
            mNumBurned++;
        }
        @Override
        public void onSetResult(int resultCode) {
            mResultCode = resultCode;
        }
        // Called when the thread ends; the result must be set before finish so the caller receives
        // the disc count and the thread's code.
        @Override
        public void onBurnThreadExit() {
            Intent i = new Intent();
            i.putExtra("discs", mNumBurned);
            setResult(mResultCode, i);
            finish();
        }
        @Override
        public boolean isActive() {
            return mActive;
        }
        @Override
        public boolean isBatteryLow() {
            return mBatteryLow;
        }
    };

    /**
     * Routes clicks on the help illustrations and buttons: some open an in-app help anchor or the
     * support page, others redraw the wait screen or open Wi-Fi settings. Unknown IDs open
     * nothing.
     */
    private View.OnClickListener mHelpLink = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String URL = "file:///android_asset/help/index.html#p8_1";
            switch (v.getId()) {
            case R.id.prepare_wait_cd_illust2_1:
            case R.id.prepare_wait_cd_illust2_2:
                URL = "file:///android_asset/help/index.html#p8_1";
                break;
            case R.id.prepare_wait_cd_illust2_3:
                URL = "file:///android_asset/help/index.html#p8_2";
                break;
            case R.id.prepare_wait_cd_illust_below1_1:
                // Calls showMessage directly, so mCurrentWaitState is untouched; a repeated state
                // from the thread is then ignored and this guidance stays until a different state
                // arrives.
                showMessage(BurnState.NONE, R.string.prepare_wait_case_of_wifi_connection, R.string.prepare_wait_case_of_wifi_connection2, -6, 0, false, false);
                URL = null;
                break;
            case R.id.prepare_wait_cd_illust_below1_2:
                showMessage(BurnState.NONE, R.string.prepare_wait_case_of_usb_connection, R.string.prepare_wait_case_of_usb_connection2, -7, 0, false, false);
                URL = null;
                break;
            case R.id.prepare_wait_cd_illust_below2_button1:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                URL = null;
                break;
            case R.id.prepare_wait_cd_illust_below3_button1:
                URL = "http://www.vendor.example/support/qanda/answer/s19921.htm";
                break;
            default:
                URL = null;
                break;
            }
            // Every case that set URL to null has already handled the click itself, so only help
            // and support pages reach the browser activity.
            if (URL != null) {
                Intent intent = new Intent(mMe, BrowserActivity.class);
                intent.putExtra("URL", URL);
                intent.putExtra("BACK", false);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Disc-type requirements gathered from the source and the intent; both being true is
        // rejected below.
        boolean mustCD = false;
        boolean mustDVD = false;

    	super.onCreate(savedInstanceState);
        MyApplication myApp = (MyApplication)this.getApplication();
    	// Installed before any other setup so that failures during the rest of onCreate also reach
    	// the application's handler.
    	Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(myApp));
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_discburner);

        mMe = this;
        mHandler = new Handler(getMainLooper());

        // Keeps a touch outside the window from finishing the activity in the middle of a session.
        setFinishOnTouchOutside(false);

        mWaitIllust = findViewById(R.id.prepare_wait_cd_illust0);
        mWaitIllust1 = (ImageView)findViewById(R.id.prepare_wait_cd_illust1_1);
        mWaitIllust2 = findViewById(R.id.prepare_wait_cd_illust2);
        mWaitIllust2_1 = (ImageView)findViewById(R.id.prepare_wait_cd_illust2_1);
        mWaitIllust2_2 = (ImageView)findViewById(R.id.prepare_wait_cd_illust2_2);
        mWaitIllust2_3 = (ImageView)findViewById(R.id.prepare_wait_cd_illust2_3);
        mWaitError = (TextView)findViewById(R.id.prepare_wait_cd_error);
        mWaitMessage = (TextView)findViewById(R.id.prepare_wait_cd_message);
        mWaitSpin = (ProgressBar)findViewById(R.id.prepare_wait_cd_spin);
        mWaitComment = (TextView)findViewById(R.id.prepare_wait_cd_comment);
        mWaitIllustBelow = findViewById(R.id.prepare_wait_cd_illust_below);
        mWaitIllustBelow1 = findViewById(R.id.prepare_wait_cd_illust_below1);
        mWaitIllust5_1 = (ImageView)findViewById(R.id.prepare_wait_cd_illust_below1_1);
        mWaitIllust5_2 = (ImageView)findViewById(R.id.prepare_wait_cd_illust_below1_2);
        mWaitIllustBelow2 = findViewById(R.id.prepare_wait_cd_illust_below2);
        mWaitIllust6_1 = (ImageView)findViewById(R.id.prepare_wait_cd_illust_below2_1);
        mWaitIllust6_2 = (Button)findViewById(R.id.prepare_wait_cd_illust_below2_button1);
        mWaitIllustBelow3 = findViewById(R.id.prepare_wait_cd_illust_below3);
        mWaitIllust7_1 = (Button)findViewById(R.id.prepare_wait_cd_illust_below3_button1);
        mTextView5_1 = (TextView)findViewById(R.id.prepare_wait_cd_text_below1_1);

        // All clickable help views share one listener that branches on the view ID.
        mWaitIllust2_1.setOnClickListener(mHelpLink);
        mWaitIllust2_2.setOnClickListener(mHelpLink);
        mWaitIllust2_3.setOnClickListener(mHelpLink);
        mWaitIllust5_1.setOnClickListener(mHelpLink);
        mWaitIllust5_2.setOnClickListener(mHelpLink);
        mWaitIllust6_2.setOnClickListener(mHelpLink);
        mWaitIllust7_1.setOnClickListener(mHelpLink);

        // 起動時パラメータ処理
        Intent intent = getIntent();
        // Only an ACTION_VIEW intent can produce a source; any other action leaves mSource null
        // and ends with result 2 below.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                Uri data = intent.getData();
                // Audio mode: the data URI is the image file and the "cue" extra is a path whose
                // bytes describe the tracks; a missing cue file or a BurnException leaves mSource
                // null.
                if (intent.getBooleanExtra("audio", false)) {
                    if (data.getScheme().equals("file")) {
                        byte[] cueBin = MiscFunc.FileRead(intent.getStringExtra("cue"));
                        if (cueBin != null) {
                            try {
                                mSource = new CddaDiscSource(data.getPath(), cueBin);
                            } catch (BurnException e) {
                                // CueBinの仕様が変
                            }
                        }
                    }
                    // Audio always demands a CD, even when the source could not be built.
                    mustCD = true;
                } else {
                    if (data.getScheme().equals("file")) {
                        try {
                            mSource = new IsoDiscSource(data.getPath());
                        } catch (BurnException e) {
                            // isoファイルを開くのに失敗した場合
                        }
                    }
                    // A data image larger than 360000 sectors forces DVD media; a smaller image
                    // leaves both options open.
                    if (mSource != null && mSource.numSector() > 360000) {
                        mustDVD = true;
                    }
                }
                // These extras can add a requirement but never clear one set above.
                if (intent.getBooleanExtra("mustCD", false)) mustCD = true;
                if (intent.getBooleanExtra("mustDVD", false)) mustDVD = true;

                mTargetIDs_Direct = intent.getStringExtra("TargetIDs_Direct");
                mTargetIDs_Net = intent.getStringExtra("TargetIDs_Net");
                // Stays null when the extra is absent.
                mTrackList = (ArrayList<HashMap<String,String>>)intent.getSerializableExtra("TrackList");
            }

            Intent.ACTION_MAIN.equals(action);
        }

        // CD、DVD両方指定は失敗
        if (mustCD && mustDVD) {
            // Demanding both CD and DVD cannot be met, so the activity ends with result 1 and zero
            // discs before any thread starts.
            Intent i = new Intent();
            i.putExtra("discs", 0);
            setResult(1, i);
            finish();
            return;
        }
        // No usable source ends the activity with result 2 and zero discs; the return keeps the
        // thread from starting.
        if (mSource == null) {
            Intent i = new Intent();
            i.putExtra("discs", 0);
            setResult(2, i);
            finish();
            return;
        }

        // The thread receives the source, the listener and the requirements; from here on every
        // screen change is driven by its callbacks.
        if (mBurnThread == null) {
            mBurnThread = new BurnThread(this, mSource, mBurnTaskCallbackListener, mTargetIDs_Direct, mTargetIDs_Net, mustCD, mustDVD);
            mBurnThread.start();
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.discburner, menu);
        return true;
    }



    /**
     * Home finishes the activity, which aborts the thread in onDestroy; help, settings and version
     * open other activities. Every item also falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_help:
	    	Intent intent4 = new Intent(mMe, BrowserActivity.class);
	    	intent4.putExtra("URL", "file:///android_asset/help/index.html");
	    	intent4.putExtra("BACK", false);
			startActivity(intent4);
			break;
		case R.id.action_setting:
	    	Intent intent1 = new Intent(mMe, SettingActivity.class);
	    	startActivity(intent1);
			break;
		case R.id.action_version:
	    	Intent intent3 = new Intent(mMe, BrowserActivity.class);
	    	intent3.putExtra("URL", "file:///android_asset/version/index.html");
			startActivity(intent3);
			break;
		default:
			break;
    	}
        return super.onOptionsItemSelected(item);
    }



    /**
     * mActive becomes true before the receiver is registered; ACTION_BATTERY_CHANGED is a sticky
     * broadcast, so the receiver gets the current level right away.
     */
    @Override
    protected void onResume() {
        mActive = true;
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Mirrors onResume: the thread sees the activity as inactive, and battery updates stop until
     * the next resume.
     */
    @Override
    protected void onPause() {
        mActive = false;
        super.onPause();

        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Sets the same result as onBurnThreadExit, so leaving early still reports the discs written
     * so far and the thread's code.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra("discs", mNumBurned);
        setResult(mResultCode, i);
        super.onBackPressed();
    }

	/**
	 * Aborts the worker so it does not outlive the activity; the reference is cleared once it has
	 * been aborted.
	 */
	@Override
	public void onDestroy() {
		if (mBurnThread != null) {
	        mBurnThread.abort();
			mBurnThread = null;
		}
		super.onDestroy();
	}

    /**
     * Posts all UI work to the main thread. The order is: texts, hide every illustration group,
     * show the one chosen by PictureId, spinner, links, animations, then swap the dialog and show
     * any toast. A zero ID hides its element.
     */
    private void showMessage(final BurnState state, final int MessageId, final int CommentId, final int PictureId, final int ErrorId, final boolean SpinState, final boolean showDialog) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // メッセージ、コメントウィンドウ、イラストの表示
                if (CommentId != 0) {
                    // A zero ID clears the text as well as hiding the view, so stale text cannot
                    // reappear when the view is shown again.
                    mWaitComment.setText(CommentId);
                    mWaitComment.setVisibility(View.VISIBLE);
                } else {
                    mWaitComment.setText("");
                    mWaitComment.setVisibility(View.GONE);
                }
                if (ErrorId != 0) {
                    mWaitError.setText(ErrorId);
                    mWaitError.setVisibility(View.VISIBLE);
                } else {
                    mWaitError.setText("");
                    mWaitError.setVisibility(View.GONE);
                }
                if (MessageId != 0) {
                    mWaitMessage.setText(MessageId);
                    mWaitMessage.setVisibility(View.VISIBLE);
                } else {
                    mWaitMessage.setText("");
                    mWaitMessage.setVisibility(View.GONE);
                }
                // Every illustration group is hidden first so that only the group for this
                // PictureId is left visible; otherwise a group from a previous state would linger.
                mWaitIllust.setVisibility(View.GONE);
                mWaitIllust1.setVisibility(View.GONE);
                mWaitIllust2.setVisibility(View.GONE);
                mWaitIllustBelow.setVisibility(View.GONE);
                mWaitIllustBelow1.setVisibility(View.GONE);
                mWaitIllustBelow2.setVisibility(View.GONE);
                mWaitIllustBelow3.setVisibility(View.GONE);

                // A positive value is a drawable resource for the single illustration; negative
                // values pick the composite layouts handled below.
                if (PictureId != 0) {
                    if (PictureId > 0) {
                        mWaitIllust1.setImageResource(PictureId);
                        mWaitIllust1.setVisibility(View.VISIBLE);
                    } else {
                        if (PictureId == -1) {
                            mWaitIllust5_1.setImageResource(R.drawable.button_wifi_connection);
                            mWaitIllust5_2.setImageResource(R.drawable.button_cable_connection);
                            mWaitIllustBelow1.setVisibility(View.VISIBLE);

                            // In the OEM build only the cable option is offered, so the Wi-Fi
                            // button and its caption are hidden.
                            if (UtilFunc.isOEMVersion()) {
                                mWaitIllust5_1.setVisibility(View.GONE);
                                mTextView5_1.setVisibility(View.GONE);
                            }
                        }
                        if (PictureId == -3) {
                            mWaitIllust2_1.setImageResource(R.drawable.illust_error_direct2);
                            mWaitIllust2_2.setImageResource(R.drawable.illust_error_net2);
                            mWaitIllust2_3.setImageResource(R.drawable.illust_error_nas2);
                            mWaitIllust2.setVisibility(View.VISIBLE);
                        }
                        // The comment is rebuilt with link 0 opening Wi-Fi settings, so -6 must be
                        // paired with a nonzero CommentId; getString on ID 0 throws
                        // Resources.NotFoundException.
                        if (PictureId == -6) {
                            // mWaitComment にリンクを設定
                            String stringAll = getResources().getString(CommentId);

                            SparseArray<String> links = new SparseArray<String>();
                            links.append(0, getResources().getString(R.string.prepare_wait_case_of_wifi_connection_link));

                            TextLinker.OnLinkClickListener onLinkClickListener = new TextLinker.OnLinkClickListener() {
                                @Override
                                public void onLinkClick(int linkNumber) {
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                }
                            };
                            mWaitComment.setText(TextLinker.getLinkableText(stringAll, links, onLinkClickListener));
                            mWaitComment.setMovementMethod(LinkMovementMethod.getInstance());

                            mWaitIllust6_1.setImageResource(R.drawable.illust_ssid_pw);
                            mWaitIllust6_2.setVisibility(View.VISIBLE);
                            mWaitIllustBelow2.setVisibility(View.VISIBLE);
                        }
                        if (PictureId == -7) {
                            mWaitIllust1.setImageResource(R.drawable.illust_ac_connection);
                            mWaitIllust1.setVisibility(View.VISIBLE);
                            mWaitIllustBelow3.setVisibility(View.VISIBLE);
                        }
                    }
                    // Both containers are shown for any nonzero picture, whichever group was
                    // filled above.
                    mWaitIllust.setVisibility(View.VISIBLE);
                    mWaitIllustBelow.setVisibility(View.VISIBLE);
                }
                mWaitSpin.setVisibility(SpinState ? View.VISIBLE : View.GONE);

                // Each pattern is compiled from a localized string, and every match in the comment
                // becomes a link whose target is replaced by the fixed URL from the transform
                // filter. Regex metacharacters in a translation would be read as regex syntax.
                Pattern pattern0 = Pattern.compile(getString(R.string.support_page));
                TransformFilter filter0 = new TransformFilter() {
                    @Override
                    public String transformUrl(Matcher match, String url) {
                        return "http://www.vendor.example/support/product/cdreco/";
                    }
                };
                Linkify.addLinks(mWaitComment, pattern0, "http://www.vendor.example/support/product/cdreco/", null, filter0);

                Pattern pattern1 = Pattern.compile(getString(R.string.wifi_setting));
                // Content URI handled by the app's own provider under its package name plus
                // ".qrconnect".
                String Url2 = "content://" + getPackageName()+".qrconnect" + "/view/";
                TransformFilter filter1 = new TransformFilter() {
                    @Override
                    public String transformUrl(Matcher match, String url) {
                        return Url2;
                    }
                };
                Linkify.addLinks(mWaitComment, pattern1, Url2, null, filter1);

                Pattern pattern2 = Pattern.compile(getString(R.string.faq));
                // Content URI under the app's ".browser" provider that carries a help-file anchor
                // in its path.
                String Url3 = "content://" + getPackageName()+".browser" + "/view/file:///android_asset/help/index.html#p9_1";
                TransformFilter filter2 = new TransformFilter() {
                    @Override
                    public String transformUrl(Matcher match, String url) {
                        return Url3;
                    }
                };
                Linkify.addLinks(mWaitComment, pattern2, Url3, null, filter2);

                // Entry animations are skipped for pictures -1, -2, -6 and -7; plain drawables, -3
                // and "no picture" animate. The comment animates only when a comment is shown.
                if (PictureId != -1) {
                    if (PictureId != -2) {
                        if (PictureId != -6) {
                            if (PictureId != -7) {
                                if (CommentId != 0) {
                                    Animation anim = AnimationUtils.loadAnimation(mMe, R.anim.comment);
                                    mWaitComment.startAnimation(anim);
                                }
                                Animation anim = AnimationUtils.loadAnimation(mMe, R.anim.illustration);
                                mWaitIllust.startAnimation(anim);
                            }
                        }
                    }
                }
                // Only an exact AnimationDrawable is started; a subclass fails this class check
                // and stays still.
                if (PictureId > 0) {
                    Drawable drawable = mWaitIllust1.getDrawable();
                    if (drawable != null) {
                        Class<?> cls = drawable.getClass();
                        if (cls == AnimationDrawable.class) {
                          ((AnimationDrawable) drawable).start();
                        }
                    }
                }
                // Each of the three error illustrations is started separately, since each holds
                // its own drawable.
                if (PictureId == -3) {
                    Drawable drawable;

                    drawable = mWaitIllust2_1.getDrawable();
                    if (drawable != null) {
                        Class<?> cls = drawable.getClass();
                        if (cls == AnimationDrawable.class) {
                          ((AnimationDrawable) drawable).start();
                        }
                    }
                    drawable = mWaitIllust2_2.getDrawable();
                    if (drawable != null) {
                        Class<?> cls = drawable.getClass();
                        if (cls == AnimationDrawable.class) {
                          ((AnimationDrawable) drawable).start();
                        }
                    }
                    drawable = mWaitIllust2_3.getDrawable();
                    if (drawable != null) {
                        Class<?> cls = drawable.getClass();
                        if (cls == AnimationDrawable.class) {
                          ((AnimationDrawable) drawable).start();
                        }
                    }
                }

                // The old dialog is dismissed on every call, even when showDialog is false, so a
                // non-dialog state also closes it.
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (showDialog) {
                    // The dialog layout is inflated afresh, and the dialog fields are rebound so
                    // later progress updates reach this dialog.
                    View layout = getLayoutInflater().inflate(R.layout.dialog_discburner, (ViewGroup)findViewById(R.id.layout_dialog_burn));
                    AlertDialog.Builder builder = new AlertDialog.Builder(mMe);
                    builder.setView(layout);
                    mDialogText = (TextView)layout.findViewById(R.id.dialog_burn_message);
                    mDialogProgress = (ProgressBar)layout.findViewById(R.id.dialog_burn_progress);
                    mDialogProgress_PerCent = (TextView)layout.findViewById(R.id.dialog_burn_progress_percent);
                    mDialogProgress_Bytes = (TextView)layout.findViewById(R.id.dialog_burn_progress_bytes);
                    mDialogCheckBox = (CheckBox)layout.findViewById(R.id.dialog_burn_checkbox);
                    mDialogWaitSpin = (ProgressBar)layout.findViewById(R.id.dialog_burn_wait_spin);
                    mDialogProgress_PerCent2 = (TextView)layout.findViewById(R.id.dialog_burn_progress_percent2);

                    // A zero ID leaves that button off; ERASING and WRITING get no buttons at all.
                    int PositiveId = 0;
                    int NegativeId = 0;
                    switch (state) {
                    case ERASING:
                        builder.setTitle(R.string.erasing);
                        mDialogText.setText("");
                        break;
                    case ERASE:
                        PositiveId = android.R.string.ok;
                        NegativeId = android.R.string.cancel;
                        builder.setTitle(R.string.dialog_confirm);
                        mDialogText.setText(R.string.erase_confirm);
                        break;
                    case BATTERY:
                        PositiveId = android.R.string.ok;
                        builder.setTitle(R.string.dialog_confirm);
                        mDialogText.setText(R.string.battery_confirm_w);
                        break;
                    case ERASEFAIL:
                        PositiveId = android.R.string.ok;
                        builder.setTitle(R.string.result_error);
                        mDialogText.setText(R.string.erase_fail);
                        break;
                    case READY:
                        PositiveId = android.R.string.ok;
                        NegativeId = android.R.string.cancel;
                        builder.setTitle(R.string.dialog_confirm);
                        mDialogText.setText(R.string.write_confirm);
                        break;
                    case WRITING:
                        builder.setTitle(R.string.writing);
                        mDialogText.setText("");
                        break;
                    case FINISH:
                        PositiveId = R.string.yes;
                        NegativeId = R.string.no;
                        builder.setTitle(R.string.result_success);
                        mDialogText.setText(R.string.result_success_confirm);
                        break;
                    case ERROR:
                        PositiveId = R.string.yes;
                        NegativeId = R.string.no;
                        builder.setTitle(R.string.result_error);
                        mDialogText.setText(R.string.result_error_confirm);
                        break;
                    default:
                        break;
                    }

                    // Accept sends the checkbox value along with it; the box is shown (and
                    // pre-checked) only for ERASE, and in every other state it is hidden and keeps
                    // its layout value.
                    if (PositiveId != 0) builder.setPositiveButton(PositiveId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mBurnThread.ConfirmResult(true, mDialogCheckBox.isChecked());
                        }
                    });
                    // Declining and cancelling both send (false, false) to the thread.
                    if (NegativeId != 0) builder.setNegativeButton(NegativeId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mBurnThread.ConfirmResult(false, false);
                        }
                    });
                    // Erasing and writing cannot be cancelled; back only shows a toast, and
                    // returning false leaves the key unconsumed while setCancelable(false) keeps
                    // the dialog open.
                    if (state == BurnState.ERASING || state == BurnState.WRITING) {
                        builder.setCancelable(false);
                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                    Toast.makeText(mMe, R.string.toast_cantquit, Toast.LENGTH_SHORT).show();
                                }
                                return false;
                            }
                        });
                    } else {
                        builder.setCancelable(true);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mBurnThread.ConfirmResult(false, false);
                            }
                        });
                    }

                    // Progress views stay as laid out only for WRITING; onProgressUpdate shows or
                    // hides them once updates arrive.
                    if (state != BurnState.WRITING) {
                        mDialogProgress.setVisibility(View.GONE);
                        mDialogProgress_PerCent.setVisibility(View.GONE);
                        mDialogProgress_Bytes.setVisibility(View.GONE);
                    }
                    if (state == BurnState.ERASE) {
                        mDialogCheckBox.setVisibility(View.VISIBLE);
                        mDialogCheckBox.setChecked(true);
                    } else {
                        mDialogCheckBox.setVisibility(View.GONE);
                    }
                    mDialogWaitSpin.setVisibility(View.GONE);

                    // recordAnalytics is reached only for dialog states and itself returns early
                    // for everything except FINISH and ERROR.
                    mDialog = builder.show();

                    recordAnalytics(state);


                    // The flag belongs to the dialog window, so the screen stays on only until
                    // this dialog is dismissed.
                    if (state == BurnState.ERASING || state == BurnState.WRITING) {
                        mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                if (state == BurnState.FINISH) {
                    Toast.makeText(mMe, R.string.toast_complete, Toast.LENGTH_LONG).show();
                }
                if (state == BurnState.ERROR) {
                    Toast.makeText(mMe, R.string.toast_cancelled, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Records one "cd_burn" log per eight tracks and then submits them. All logs share one
     * timestamp, and "seq" numbers them from 0.
     */
    private void recordAnalytics(BurnState state) {
        // FINISH、ERROR以外はAnalytics対象外
        if (state != BurnState.FINISH && state != BurnState.ERROR) {
            return;
        }
        // Applicationインスタンスを取得
        MyApplication app = (MyApplication)getApplication();

        // 書き込み曲数を8曲ごとに処理する
        int logCount = (int) Math.ceil(mTrackList.size() / 8.0);
        String logTimestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        String logDevice = AnalyticsEventManager.getHardwareId(mBurnThread.getmUsbOdd());
        int io_connect = AnalyticsEventManager.getConnectType(mBurnThread.getmUsbOdd());
        // A connect type of -1 is logged as an empty string.
        String logConnect = io_connect != -1 ? String.valueOf(io_connect) : "";
        String logError = state.toString();
        for (int i = 0; i < logCount; i++) {
            HashMap<String,String> log = new HashMap<String, String>();
            log.put("timestamp", logTimestamp);
            log.put("seq", String.valueOf(i));
            log.put("err", logError);
            log.put("device", logDevice);
            log.put("conn", logConnect);
            // 書き込み曲ごとの処理
            for (int j = 0; j < 8; j++) {
                int trackIndex = i * 8 + j;
                // Stops the last, partial batch once the list runs out, for example at index 19 of
                // a 19-track list.
                if (mTrackList.size() <= trackIndex) {
                    break;
                }
                HashMap<String, String> track = mTrackList.get(trackIndex);
                String logAlbum = AnalyticsEventManager.getAlbum(track.get("album"));
                String logArtist = AnalyticsEventManager.getArtist(track.get("artist"));
                String logTitle = AnalyticsEventManager.getTitle(track.get("title"));
                // Keys are suffixed with the slot within the batch (0–7), not the overall track
                // index.
                log.put(String.format("%s_%d", "album", j), logAlbum);
                log.put(String.format("%s_%d", "artist", j), logArtist);
                log.put(String.format("%s_%d", "title", j), logTitle);
            }
            app.analyticsManager.recordLog("cd_burn", log, null);
            // エラー、デバイス、接続種別は最初のログにだけ付ける
            logError = "";
            logDevice = "";
            logConnect = "";
        }
        app.analyticsManager.submitLog();
    }

    // バッテリーレベルの監視
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Recomputes mBatteryLow on each battery broadcast; the thread reads it through
            // isBatteryLow.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
            	// バッテリーチェック
	       		int plugged = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
	       		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
	       		int levelMax = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

	       		// Low means discharging or not charging with level/scale below 0.1. For example,
	       		// level 9 of 100 gives 0.09 and counts as low, while 10 of 100 gives 0.1 and does
	       		// not. Charging or full is never low.
	       		if ((plugged == BatteryManager.BATTERY_STATUS_DISCHARGING || plugged == BatteryManager.BATTERY_STATUS_NOT_CHARGING) && ((double)level / (double)levelMax < 0.1)) {
	       			mBatteryLow = true;
	       		} else {
	       			mBatteryLow = false;
	       		}
            }
        }
    };
}
