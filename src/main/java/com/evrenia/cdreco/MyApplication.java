/*
 * Sets up process-wide state at start-up and keeps it for the rest of the app: a static instance
 * and context, analytics and crash-report consent read from preferences, a clock corrected by NTP,
 * and tracking of which activity was last started or stopped. onCreate wires these up in order and
 * registers lifecycle callbacks that count started activities. When that count drops to zero, the
 * app marks analytics as background, sends a delinfo request with the stored room number and then
 * clears it. UsbAttachActivity is left out of the tracking apart from the count, so it can reopen
 * the last stopped activity through getStopActivity.
 */
package com.evrenia.cdreco;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.evrenia.ioutil.WiFiOdd;
import com.evrenia.oddcore.UsbOdd;
import com.evrenia.remotelink.RemoteLinkUtil;
import com.evrenia.samba.SmbManager;
import com.evrenia.smq.DelinfoRequest;
import com.evrenia.smq.SmqClient;
import com.evrenia.util.AnalyticsEventInfo;
import com.evrenia.util.AnalyticsEventManager;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.util.SntpClient;
import com.evrenia.utility.CommonUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MyApplication extends Application {

	private static final String TAG = MyApplication.class.getSimpleName();

	/**
	 * Set in onCreate; static so that static helpers such as getAppContext and the remote-link
	 * timer can reach it without an instance.
	 */
	private static Context mContext;
	private static MyApplication mInstance;
	private FirebaseAnalytics mAnalytics;
	private boolean mAlive = false;
	/**
	 * These three statics are read and written only through the static accessors below, so their
	 * values last for the life of the process.
	 */
	private static int mCountGetInfor = 0;
	private static boolean mIsGetDataFromServer = false;
	private static int mCountCurrentGetInfor = 0;

	/**
	 * mBaseTime is the system clock at the moment mNTPTime was last set. Both are volatile because
	 * setNtpTime writes them from a worker thread while other threads read them through the
	 * getters.
	 */
	private volatile long mBaseTime;
	private volatile long mNTPTime;
	
	public AnalyticsEventInfo analyticsEventInfo = null;
	public AnalyticsEventManager analyticsManager = null;

	/**
	 * Kept by the lifecycle callbacks; getStopActivity returns the stopped one only while no
	 * tracked activity is started.
	 */
	private Activity mStartedActivity = null;
	private Activity mStopActivity = null;
	/**
	 * Number of activities between onStart and onStop, UsbAttachActivity included; zero or below
	 * means nothing is visible.
	 */
	private int startes;
	
	private boolean mFinishEditFlag = false;	
	private boolean mFinishRestoreFlag = false;

	private boolean mFromRankingTab = false;
	
	public int bootCount = 0;

	private UsbOdd mUsbOdd = null;

	private boolean notRestoreScreen = false;

	public void setNotRestoreScreen(boolean notRestoreScreen) {
		this.notRestoreScreen = notRestoreScreen;
	}

	public boolean getNotRestoreScreen(){
		return notRestoreScreen;
	}

	/**
	 * Seeds both times with the system clock so the getters have a value at once, then queries NTP
	 * on a new thread and replaces mNTPTime only if the query succeeds.
	 */
	private void setNtpTime(final String url, final int timeout) {
		mBaseTime = System.currentTimeMillis();
		mNTPTime = mBaseTime;
		Log.i(TAG, "sysTime=" + mBaseTime);

		new Thread() {
			public void run() {
				long ntpTime = 0;
				SntpClient sntpClient = new SntpClient();
				if (sntpClient.requestTime(url, timeout)) {
					long nowTime = SystemClock.elapsedRealtime();
					long ntpTimeReference = sntpClient.getNtpTimeReference();
					long ntpTimeValue = sntpClient.getNtpTime();
					// The NTP value was taken at elapsed-realtime ntpTimeReference, so adding the
					// time elapsed since then gives the current NTP time; e.g. NTP 1,000,000 at
					// reference 500 with now 800 gives 1,000,300.
					ntpTime = ntpTimeValue + nowTime - ntpTimeReference;
				}
				mBaseTime = System.currentTimeMillis();
				// Zero means the request failed, so the NTP time falls back to the freshly read
				// system clock and the two values are equal.
				if (ntpTime != 0)
					mNTPTime = ntpTime;
				else
					mNTPTime = mBaseTime;
				Log.i(TAG, "mNtpTime=" + mNTPTime + " ntpTime=" + ntpTime);
			}
		}.start();
	}

	public static MyApplication getMyApplication() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first so getMyApplication works for anything created during the rest of onCreate.
		mInstance = this;

		mContext = getApplicationContext();

		// Init Analytics
		mAnalytics = FirebaseAnalytics.getInstance(this);
		MyPreferences mPrefs = new MyPreferences(this);
		// The single privacy opt-in setting turns both analytics and crash-report collection on or
		// off.
		boolean isEnabledAnalytics = mPrefs.getPrivacyOptInOut();
		mAnalytics.setAnalyticsCollectionEnabled(isEnabledAnalytics);

		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isEnabledAnalytics);

		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));

		// WiFi接続の(ONE) ODD対応
		WiFiOdd.registerNetworkSelector(this);

		// バックアップ用の一時フォルダを全部消す
		clearBackupTmp();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}
				@Override
				public void onActivityDestroyed(Activity activity) {
					// The USB attach activity only redirects and finishes, so it must not clear
					// the tracked activities.
					if(activity.getClass() == UsbAttachActivity.class )return;
					if (activity == mStartedActivity) {
						mStartedActivity = null;
					}
					if (activity == mStopActivity) {
						mStopActivity = null;
					}
				}
				@Override
				public void onActivityPaused(Activity activity) {
				}
				@Override
				public void onActivityResumed(Activity activity) {
				}
				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}
				@Override
				public void onActivityStarted(Activity activity) {
					// Counted before the USB check so that start and stop stay balanced for every
					// activity.
					startes++;

					if(activity.getClass() == UsbAttachActivity.class )return;
					mStartedActivity = activity;
					if (activity == mStopActivity) {
						mStopActivity = null;
					}
					Log.i(TAG, "## isPlaying()=" + analyticsEventInfo.isPlaying());
					// Coming back to the foreground clears the background flag unless analytics
					// reports playback in progress.
					if(!analyticsEventInfo.isPlaying()) {
						analyticsEventInfo.setBackground(false);
					}
				}
				@Override
				public void onActivityStopped(Activity activity) {
					startes--;

					if(activity.getClass() == UsbAttachActivity.class )return;
					mStopActivity = activity;
					if (activity == mStartedActivity) {
						mStartedActivity = null;
					}
					// Runs only when the last visible activity has stopped, i.e. the app has gone
					// to the background.
					if (isApplicationInvisible()) {
						analyticsEventInfo.setBackground(true);
						MyPreferences mPrefs = new MyPreferences(getAppContext());
						// An empty string means no room; clearing it after the request keeps a
						// later background transition from sending it again.
						if (mPrefs.getRoomNumber() != null && !mPrefs.getRoomNumber().isEmpty()) {
							SmqClient smqClient = new SmqClient();
							DelinfoRequest params = new DelinfoRequest(mPrefs.getRoomNumber());
							// The request runs on the IO scheduler; its result is ignored and a
							// failure is only logged.
							smqClient.getSmqApiInstance().delinfo(params)
									.subscribeOn(Schedulers.io())
									.observeOn(AndroidSchedulers.mainThread())
									.subscribe(result -> { }, throwable -> Log.w(TAG, "delinfo failed", throwable));
							mPrefs.putRoomNumber("");
						}
					}
				}
			});
		}

		// 残っている RAW.dat / CUE.dat を削除
		try {
			// Left-over RAW.dat and CUE.dat in the external files folder are removed at start; any
			// exception here is ignored so start-up carries on.
			String rawPath = getExternalFilesDir(null).getAbsolutePath() + "/RAW.dat";
			String cuePath = getExternalFilesDir(null).getAbsolutePath() + "/CUE.dat";
			(new File(rawPath)).delete();
			(new File(cuePath)).delete();
		} catch (Exception e) { }

		SmbManager.setContext(this);

		// Created after the callbacks are registered; recordAnalytics below needs analyticsManager
		// to be non-null.
		if (analyticsEventInfo == null) {
			analyticsEventInfo = new AnalyticsEventInfo();
		}

		if (analyticsManager == null) {
			analyticsManager = new AnalyticsEventManager(this);
		}

		recordAnalytics();

		// NTP時刻取得
		setNtpTime("ntp.nict.jp", 10000);

	}

	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing MultiDex in attachBaseContext, before onCreate, lets classes in secondary dex
		// files load on older platforms.
		MultiDex.install(this);
	}

	public long getNTPTime() {
		return mNTPTime;
	}

	public long getBaseTime() {
		return mBaseTime;
	}

	public void setAlive(boolean alive) {
		mAlive = alive;
	}

	public boolean getAlive() {
		return mAlive;
	}

	/**
	 * Returns null while any tracked activity is started, so a caller only gets the last stopped
	 * activity when none is in front.
	 */
	public Activity getStopActivity() {
		if (mStartedActivity != null)
			return null;
		return mStopActivity;
	}
	
	public boolean getFinishEditFlag() {
		return mFinishEditFlag;
	}
	
	public void setFinishEditFlag(boolean flag) {
		mFinishEditFlag = flag;
	}
	
	public boolean getFinishRestoreFlag() {
		return mFinishRestoreFlag;
	}
	
	public void setFinishRestoreFlag(boolean flag) {
		mFinishRestoreFlag = flag;
	}
	
	/**
	 * Runs on an AsyncTask background thread and logs in only when remote link is enabled in
	 * preferences; the callback ignores progress messages and errors.
	 */
	public void RemoteLinkLoginOnLaunch() {
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				MyPreferences preferences;
				Context context;

				context = getApplicationContext();
				preferences = new MyPreferences(context);
				if (preferences.GetRemoteLinkEnable()) {
					RemoteLinkUtil.login(context, preferences.GetRemoteLinkPin()
							, preferences.GetRemoteLinkUser(), preferences.GetRemoteLinkPassword(),
							new RemoteLinkUtil.Callback(){
								@Override
								public void onUpdateMessage(final String message) {
								}

								@Override
								public void onError(final String errorCode, final String message, final boolean isCritical) {
								}
							});
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Checks every 30 minutes after a 10-minute delay: 1000*60*10 = 600,000 ms and 1000*60*30 =
	 * 1,800,000 ms. Returns null if creating or scheduling the timer throws; the caller keeps the
	 * Timer to pass to StopRemoteLinkLoginMonitor.
	 */
	public static Timer StartRemoteLinkLoginMonitor() {
		Timer timer = null;

		try {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					MyPreferences preferences;

					try {
						// Re-checks only while already logged in; exceptions are swallowed so one
						// failed check does not end the timer thread.
						if (RemoteLinkUtil.isLogin()) {
							preferences = new MyPreferences(mContext);

							RemoteLinkUtil.loginCheck(mContext, preferences.GetRemoteLinkPin());
						}
					} catch (Exception e) {
					}
				}
			}, (1000 * 60 * 10), (1000 * 60 * 30));
		} catch (Exception e) { }

		return timer;
	}

	public static void StopRemoteLinkLoginMonitor(final Timer timer) {
		// A null timer, as returned when scheduling failed, is accepted and does nothing.
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception e) {
			}
		}
	}

	private void clearBackupTmp() {
		// Deletes the tmp folder under the external files directory together with all its
		// contents.
		File tmpDir = new File(getExternalFilesDir(null) + "/" + "tmp");
		CommonUtils.deleteRecursive(tmpDir);
	}

	private void recordAnalytics() {
		// Logs an app_start event with empty text fields and a zero year of birth, then submits it
		// at once.
		HashMap<String, String> _Logtext = new HashMap<>();
		_Logtext.put("mail", "");
		_Logtext.put("sex", "");
		_Logtext.put("pref", "");
		HashMap<String, Double> _LogNumber = new HashMap<>();
		_LogNumber.put("yob", 0.0);
		analyticsManager.recordLog("app_start", _Logtext, _LogNumber);
		analyticsManager.submitLog();
	}

    public boolean isApplicationInvisible() {
		// True when no activity is between onStart and onStop, according to the lifecycle counter.
		return startes <= 0;
    }

	public boolean isFromRankingTab() {
		return mFromRankingTab;
	}

	public void setFromRankingTab(boolean flag) {
		mFromRankingTab = flag;
	}

	public static int getmCountGetInfor() {
		return mCountGetInfor;
	}

	public static void setmCountGetInfor(int mCountGetInfor) {
		MyApplication.mCountGetInfor = mCountGetInfor;
	}

	public static boolean ismIsGetDataFromServer() {
		return mIsGetDataFromServer;
	}

	public static void setmIsGetDataFromServer(boolean mIsGetDataFromServer) {
		MyApplication.mIsGetDataFromServer = mIsGetDataFromServer;
	}

	public static Context getAppContext() {
		return mContext;
	}

	public static int getmCountCurrentGetInfor() {
		return mCountCurrentGetInfor;
	}

	public static void setmCountCurrentGetInfor(int mCountCurrentGetInfor) {
		MyApplication.mCountCurrentGetInfor = mCountCurrentGetInfor;
	}

	public UsbOdd getUsbOdd() {
		return mUsbOdd;
	}

	public void setUsbOdd(final UsbOdd odd) {
		mUsbOdd = odd;
	}
}
