/*
 * Runs the player screen. It starts and binds AudioPlayService through the IAudioPlayService
 * binder and hands it a playlist built from intent extras, a playlist file or a cached backup. A
 * PollingThread calls GetInfo every 200 ms, compares each snapshot with the previous one and posts
 * Update runs to the main handler; the level passed to Update sets how much of the screen is
 * redrawn. Lyrics are fetched by an SpRestClient into an SpLyricsView, and each file's lyrics id
 * and timing offset are kept through LyricsDBManager. The nearby menu item shares the playing
 * track to a room through SmqClient register, update and delinfo calls. Nothing is set up until
 * storage permission is held: setupActivity runs before goToOnResume starts and binds the service.
 */
package com.evrenia.player;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.explanation.OnExplanationCallback;
import com.evrenia.explanation.SongExplanationControl;
import com.evrenia.lyrics.LyricsConfirmDialogFragment;
import com.evrenia.lyrics.LyricsDBManager;
import com.evrenia.lyrics.LyricsErrorMsg;
import com.evrenia.lyrics.LyricsInfoDto;
import com.evrenia.lyrics.LyricsMessage;
import com.evrenia.lyrics.LyricsRoomConfirmDialogFragment;
import com.evrenia.lyrics.LyricsStopDialogFragment;
import com.evrenia.network.NasContentsDB;
import com.evrenia.playlist.PlayListActivity;
import com.evrenia.playlist.PlayListFragment;
import com.evrenia.searchcard.SearchCardDBManager;
import com.evrenia.searchcard.SearchingCard;
import com.evrenia.searchcard.SearchingCardAdapter;
import com.evrenia.searchcard.SongCard;
import com.evrenia.setting.SettingActivity;
import com.evrenia.smq.DelinfoRequest;
import com.evrenia.smq.RegisterRequest;
import com.evrenia.smq.RegisterResponce;
import com.evrenia.smq.SmqClient;
import com.evrenia.smq.UpdateRequest;
import com.evrenia.smq.UpdateResponce;
import com.evrenia.util.BrowserActivity;
import com.evrenia.util.MiscFunc;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.util.SDUtil;
import com.evrenia.util.UtilFunc;
import com.evrenia.utility.CommonUtils;
import com.evrenia.utility.DialogUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valvotia.android.sdk.Lyrics;
import com.tkurimura.cylavo.CylaVoListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import jp.wellavio.cdreco.R;
import jp.wellavio.info.NotifyDialogFragmentListener;
import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpLyricsType;
import jp.welmerex.sdk.SpLyricsView;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpRestClient;
import jp.welmerex.sdk.SpRestClientBuilder;
import jp.welmerex.sdk.SpRestListener;
import jp.welmerex.sdk.SpRestRequest;
import jp.welmerex.sdk.SpServerError;
import jp.welmerex.sdk.SpSong;
import jp.welmerex.sdk.SpSongList;

/**
 * 
 * プレーヤー
 *
 */
public class AudioPlayerActivity extends FragmentActivity implements MediaController.MediaPlayerControl, GestureOverlayView.OnGestureListener, CylaVoListener.OnFlickedXDirection, CylaVoListener.OnCanceled, LyricsConfirmDialogFragment.OnHelpListener, LyricsStopDialogFragment.OnStopListener, LyricsRoomConfirmDialogFragment.OnOperationListener,DescriptionLyricsShareDialogFragment.OnDismissListener, NotifyDialogFragmentListener {
	/**
	 * Request code for the app-details settings screen opened by showDialogSettingPermission. When
	 * that screen returns, onActivityResult finishes and relaunches this activity with its
	 * original intent, so onCreate checks the permission again.
	 */
	public static final int REQUEST_CODE = 13;

	/**
	 * Request code checked in onActivityResult: any result other than RESULT_OK for it enables the
	 * nearby menu item again.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 65537;

	/**
	 * Request code for the storage permission asked in onCreate; onRequestPermissionsResult
	 * matches it before it runs setupActivity and goToOnResume.
	 */
	private final static int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1;
	MyApplication mApplication;

	
	private static final String TAG = AudioPlayerActivity.class.getSimpleName();

	/**
	 * Reference to this activity, used as a Context inside anonymous listeners and Rx observers,
	 * where a bare this would name the inner object.
	 */
	private AudioPlayerActivity mActivity = null;
	private Resources mResources = null;
	/**
	 * Binder proxy to the playback service. It is set in onServiceConnected and set back to null
	 * in onServiceDisconnected; goToOnResume binds again only while it is null, and the polling
	 * thread and MediaPlayerControl getters check it before each call.
	 */
	private IAudioPlayService mService = null;
	/**
	 * Handler on the main looper. Update posts every view change through it, so the polling thread
	 * calls Update without touching views itself.
	 */
	private Handler mHandler = null;
	private AudioManager mAudioManager = null;
	private MyPreferences mMyPref = null;

	private SeekBar mSeekBar = null;
	private ImageButton mLeftButton = null;
	private ImageButton mRightButton = null;

	private TextView mPlayListCounterView = null;
	private TextView mTitleView = null;
	private TextView mArtistView = null;
	private TextView mCurTimeView = null;
	private TextView mTotalTimeView = null;

	private ImageView mSearchCardButton = null;
	private ImageButton mPlayButton = null;
	private ImageButton mPrevButton = null;
	private ImageButton mNextButton = null;
	private ImageButton mRepeatButton = null;
	private ImageButton mShuffleButton = null;
	private ImageView mJacketView = null;
	private ImageView mRemoteLinkIndicator = null;
	private TextView mRemoteLinkMessage = null;

	private LinearLayout mPlayerControlLayout;
	private RelativeLayout mChangePanelLayout;
	private RelativeLayout mRoomNumberLayout;
	private TextView mRoomNumberTextView;
	private ImageButton mTwitterButton = null;

	private LinearLayout mLyricsLayout;
	private LinearLayout album_info;

	/**
	 * True from the first touch on the seek bar until release. While set, the level-1 refresh in
	 * Update leaves progress and time labels alone so the thumb is not pulled back under the
	 * finger, and onProgressChanged rewrites the labels instead.
	 */
	private boolean mSeekBarTracking = false;
	/**
	 * Local copies of the service's shuffle and repeat modes. onServiceConnected reads them from
	 * the service, and each button tap changes the copy, redraws the button and writes the new
	 * value back.
	 */
	private boolean mShuffleMode = false;
	private AudioPlayService.RepeatMode mRepeatMode = AudioPlayService.RepeatMode.None;
	/**
	 * Playlist built in setupActivity from the PLAYLIST extra, a PLAYLISTFILE file or the cached
	 * backup; onServiceConnected passes it to SetPlayList when one of the two flags below is set.
	 */
	private ArrayList<AudioPlayItem> mPlayList = null;
	/**
	 * Set when the intent brought a playlist; onServiceConnected then replaces the service's list
	 * whatever the service is doing.
	 */
	private boolean mOnBindSetList = false;
	/**
	 * Set only on the notification restore path; the service's list is replaced only if GetInfo
	 * reports that playback has not started.
	 */
	private boolean mOnBindSetListIfStop = false;
	private int mPlayingTime = 0;
	private int mDuration = 0;
	private long mStartTime = 0L;
	/**
	 * Track index to select on connect. The default -1 keeps the service's current selection and
	 * skips the Play call in onServiceConnected.
	 */
	private int mStartPosition = -1;
	private String mPlayListTitle = null;

	/**
	 * Created in setupActivity or goToOnResume when null, and aborted and cleared in onPause, so a
	 * resume after a pause starts a fresh thread.
	 */
	private PollingThread mPollingThread = null;
	/**
	 * True while onServiceConnected restores the playlist. The polling thread counts stopped polls
	 * only while it is false, so a stopped state during the restore does not close the screen.
	 */
	private boolean mStarting = false;
	private Timer mRemoteLinkTimer = null;

	/**
	 * Layer ids for showLyricsView, which swaps among lyrics_error, lyrics_progress and
	 * lyrics_layout with a fade.
	 */
	private static final int ERROR_LAYER = 2;
	private static final int PROGRESS_LAYER = 1;
	private static final int LYRICS_LAYER = 0;

	
/*********************************************************************
 *
 *	歌詞
 */
	private boolean mProgressShown;
	private View mHeaderView;
	/**
	 * Together with mProgressShown these record which lyrics layer is visible; showLyricsView sets
	 * the flag of the layer it shows and clears the flag of the layer it hides.
	 */
	private boolean mErrorShown;
	private boolean mLyricsShown;
	/**
	 * Type reported by the lyrics view after a load; setLyricsTiming keeps the timing panel closed
	 * and shows a different label when it is TXT.
	 */
	private SpLyricsType mLyricsType;
	private LyricsErrorMsg mLyricsErrMsg;
	private SpLyricsView mLyricsView;
	/**
	 * Request bundle reused by loadLyrics; it is cleared on each load so keys from a title search
	 * do not mix with an id lookup.
	 */
	private Bundle mLyricsParams;
	private SpRestClient mLyricsLoader;
	/**
	 * Lyrics record of the current file: file id, lyrics id and timing slider value. It is saved
	 * by saveLyricsDB before each new load in Update and in onPause.
	 */
	private LyricsInfoDto mLyricsInfoDto;
	/**
	 * The user's choice for the timing panel, flipped by tapping the timing label;
	 * mbTimingViewDisplayed records whether the panel is actually inflated, since setLyricsTiming
	 * can force it closed.
	 */
	private boolean mbTimingFlag;
	/**
	 * Timing slider value from 0 to 80, where 40 means no offset. Each step is 100 ms: 50 gives
	 * (50-40)*100 = +1000 ms passed to setAdditionalRefreshPosition, and 0 gives -4000 ms.
	 */
	private int mnTiming;
	private View mvTimingView = null;
	private boolean mbTimingViewDisplayed = false;

	private NasContentsDB mNasDB = null;
	/**
	 * Folder appended to the root path derived from GetBoxRootPath when building loopback paths
	 * for NAS tracks.
	 */
	private final String FOLDER = "/cdreco";
	private RelativeLayout mExplanationSongView;
	private SongExplanationControl mSongExplanationControl;
	private MenuItem mMenuInfo;
	private MenuItem mMenuLyric;
	private Menu mMenu;

	/**
	 * Whether sharing is on. Only setActionBarNearbyIcon writes it; makePublishMessage publishes
	 * only while it is true, and the icon animation runnable changes frames only while it is true.
	 */
	private boolean mNeaybyExecute = false;
	/**
	 * Non-null once a share message has been built. unpublish sets it back to null;
	 * sendMessage(true) uses null to choose the confirm dialog and non-null to choose the stop
	 * dialog.
	 */
	private String mPubMessage;
	private MenuItem mMenuNearby;
	private Handler mMenuNearbyHandler = new Handler();
	/**
	 * Current frame of the animated nearby icon, stepped by mMenuNearbyRunnable.
	 */
	private int mNearbyResourceID = R.drawable.mimasshi_on;

	private TextView mRoomNumberTextView2;
	private LinearLayout mRoomNumberArea;

	/** 連携サポート */
	private SmqClient mSmqClient = new SmqClient();
	/**
	 * Holds the register and update subscriptions. unpublish calls clear, which disposes any
	 * request still in flight while keeping the container usable for later adds.
	 */
	private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
	/**
	 * Set when sendMessage(true) paused a playing track to show the confirm dialog;
	 * onCylaVoCanceled toggles playback back on only when it is set.
	 */
	private boolean mRestart = false;
	private LyricsConfirmDialogFragment mLyricsConfirmDialogFragment;
	private MyPreferences mMyPreferences;
	private final String STORE_URL = "http://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER";
	/**
	 * Link appended to the share text built by shareToTwitter, except in the OEM version.
	 */
	private final String CDRECO_WORLD = "http://www.vendor.example/ssp/cdreco/";


	/**
	 * Animates the nearby icon. While sharing is on, each tick moves the frame mimasshi_on to a1,
	 * then a1 to a2 and a2 back to a1, so the cycle is on, a1, a2, a1, a2 at one-second steps.
	 */
	private Runnable mMenuNearbyRunnable = new Runnable() {
		@Override
		public void run() {
			if(mNeaybyExecute) {
				for (int i = 0; i < mMenu.size(); i++) {
					final MenuItem item = mMenu.getItem(i);
					if (item.getItemId() == R.id.action_nearby) {
						if(mNearbyResourceID == R.drawable.mimasshi_on) {
							mNearbyResourceID = R.drawable.mimasshi_on_a1;
						} else if(mNearbyResourceID == R.drawable.mimasshi_on_a1) {
							mNearbyResourceID = R.drawable.mimasshi_on_a2;
						} else {
							mNearbyResourceID = R.drawable.mimasshi_on_a1;
						}
						Drawable iconDrawable = ResourcesCompat.getDrawable(getResources(), mNearbyResourceID, null );
						// The drawable is put into an ImageView and read back before it is set as
						// the menu icon; setActionBarNearbyIcon does the same.
						ImageView iconView = new ImageView(getBaseContext());
						iconView.setImageDrawable(iconDrawable);
						item.setIcon(iconView.getDrawable());
					}
				}
			}
			// The runnable reposts itself even while sharing is off, so the loop runs until
			// setActionBarNearbyIcon calls removeCallbacksAndMessages(null) on this handler.
			mMenuNearbyHandler.postDelayed(this, 1000);
		}
	};
	
/*********************************************************************
 *
 *	クラスの生成
 */
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		// Runs when the bind in goToOnResume completes. It registers the callback, copies repeat
		// and shuffle modes, then either replaces the service playlist or selects the requested
		// track, and finally starts or pauses playback according to the intent extras.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			if (mMyPref.getPrivacyOptInOut()) {
				FirebaseCrashlytics.getInstance().log("=== onServiceConnected ===");
			}
			// Wraps the raw binder in the IAudioPlayService proxy; every later call on mService
			// can throw RemoteException, which the callers here catch.
			mService = IAudioPlayService.Stub.asInterface(service);
			try {
				// The callback's methods only log or do nothing, so the screen learns of state
				// changes from the polling thread, not from this registration.
				mService.registerCallback(mAudioPlayCallback);
			}
			catch (RemoteException e) {
			}
			
			try {
				// Integer encoding of the repeat mode: 0 is None, 1 is All and any other value is
				// Track. The repeat button handler writes back with the same encoding.
				int repeat = mService.GetRepeatMode();
				mRepeatMode = (repeat == 0) ? AudioPlayService.RepeatMode.None :
					(repeat == 1) ? AudioPlayService.RepeatMode.All :
									AudioPlayService.RepeatMode.Track;
				mShuffleMode = mService.GetShuffleMode();
			}
			catch (RemoteException e1) {
			}
			
			// Button images are changed through the main handler, so the redraw happens on the UI
			// thread.
			mHandler.post(new Runnable() {
				@Override
				public void run()
				{
					UpdateRepeatButton(mRepeatMode);
					UpdateShuffleButton(mShuffleMode);
				}
			});

			// Set before the restore so the polling thread does not count the service's stopped
			// state toward closing the screen.
			mStarting = true;
			try {
				//
				// プレイリストの復元
				//
				final Intent intent = getIntent();
				// Both extras default to true when absent, which makes the restored track play.
				final boolean RestorePlayer = intent.getBooleanExtra("RESTOREPLAYER", true);
				final boolean RestorePlay = intent.getBooleanExtra("RESTOREPLAY", true);

				// Replaces the service's list when the intent brought a playlist, or on the
				// notification path when the service has not started. Otherwise the existing list
				// stays and only the start position is selected.
				if (mOnBindSetList || (mOnBindSetListIfStop && !mService.GetInfo().mStarted)) {
					Log.i(TAG, "SetPlayList:" + mPlayList.size() + " mStartPosition=" + mStartPosition);
					// With a playlist title set, the title must still be one of the search card
					// names read from the NAS database; if it is missing the screen finishes
					// before the service is touched.
					if( mPlayListTitle != null ) {
						ArrayList<TrackData> searchCardTrackDatas = mNasDB.getSearchCardList(null);
						List<String> sessions = new ArrayList<String>();
						for (TrackData item : searchCardTrackDatas) {
							sessions.add(item.SearchCard);
						}
						if( !sessions.contains( mPlayListTitle ) ) {
							//セッションカードが削除されているので前画面へ戻る
							finish();
							return;
						}
					}
					// A negative start position becomes index 0 when the list is replaced.
					if( mStartPosition >= 0 ) {
						mService.SetPlayList(mPlayList, mPlayListTitle, mStartPosition);
					} else {
						mService.SetPlayList(mPlayList, mPlayListTitle, 0);
					}
				}
				else {
					if( mStartPosition >= 0 ) {
						// Keeps the current list and selects the position only if the service's
						// IsSafe check accepts it; otherwise the screen finishes.
						if(!mService.IsSafe(mStartPosition)) {
							finish();
							return;
						}
						mService.SelectMusic(mStartPosition);
					}
				}

				// Play runs whenever a position was given, then Pause follows unless startPlay is
				// set. Example: RESTOREPLAYER true and RESTOREPLAY false leave startPlay false, so
				// the track loads and ends up paused; RESTOREPLAYER false always plays.
				if( mStartPosition >= 0 ) {
					/** 再生一時停止設定時停止するように修正 */
					boolean startPlay = false;
					if( RestorePlayer ) {
						if(RestorePlay){
							startPlay = true;
						}
					} else {
						startPlay = true;
					}
					mService.Play();
					if( !startPlay ) {
						mService.Pause();
					}
				}
			} catch (RemoteException e) {
			}
			mStarting = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			if (mMyPref.getPrivacyOptInOut()) {
				FirebaseCrashlytics.getInstance().log("=== onServiceDisconnected ===");
			}
			// Clearing the proxy lets goToOnResume start and bind the service again on the next
			// resume.
			mService = null;
		}
	};

	/**
	 * Last snapshot seen by the polling thread; each new GetInfo result is compared with it to
	 * choose the Update level.
	 */
	private AudioPlayInfo PrevInfo = null;

	/**
	 * Service callback registered on connect and unregistered in onDestroy; its three methods do
	 * nothing or only log.
	 */
	private IAudioPlayCallback.Stub mAudioPlayCallback = new IAudioPlayCallback.Stub()
	{
		@Override
		public void onPlay() throws RemoteException
		{
		}

		@Override
		public void onTogglePlay() throws RemoteException
		{
		}

		@Override
		public void onStop() throws RemoteException
		{
			Log.i(TAG, "Service:onStop");
		}
	};


	/**
	 * Toggles between the player controls and the room number panel, fading the one that becomes
	 * visible from alpha 0 to 1 over 400 ms.
	 */
	private View.OnClickListener mChangePanelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.navigate_left:
				case R.id.navigate_right:
					if (mPlayerControlLayout.getVisibility() == View.VISIBLE) {
						mPlayerControlLayout.setVisibility(View.INVISIBLE);
						mRoomNumberLayout.setVisibility(View.VISIBLE);
						ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mRoomNumberLayout, "alpha", 0.0f, 1.0f);
						objectAnimator.setDuration(400);
						objectAnimator.start();
					} else {
						mRoomNumberLayout.setVisibility(View.INVISIBLE);
						mPlayerControlLayout.setVisibility(View.VISIBLE);
						ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mPlayerControlLayout, "alpha", 0.0f, 1.0f);
						objectAnimator.setDuration(400);
						objectAnimator.start();
					}
					break;

			}
		}
	};

	/**
	 * Shared click handler for the transport buttons, repeat, shuffle and the share button.
	 * Transport taps only call the service; the screen changes when the polling thread sees the
	 * new state.
	 */
	private View.OnClickListener mControllerListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId()) {
			case R.id.prevcontrol:
				try {
					mService.Prev();
				}
				catch (RemoteException e) {
				}
				break;
			case R.id.nextcontrol:
				try {
					mService.Next();
				}
				catch (RemoteException e) {
				}
				break;
			case R.id.playcontrol:
				try {
					mService.TogglePlay();
				}
				catch (RemoteException e) {
				}
				break;
			case R.id.repeatcontrol:
				// Repeat cycles None to All to Track and back to None on each tap.
				switch (mRepeatMode) {
					case None:
						mRepeatMode = AudioPlayService.RepeatMode.All;
						break;
					case All:
						mRepeatMode = AudioPlayService.RepeatMode.Track;
						break;
					default:
						mRepeatMode = AudioPlayService.RepeatMode.None;
						break;
				}

				UpdateRepeatButton(mRepeatMode);
				try {
					mService.SetRepeatMode((mRepeatMode == AudioPlayService.RepeatMode.None) ? 0 :
											(mRepeatMode == AudioPlayService.RepeatMode.All) ? 1 : 2);
				}
				catch (RemoteException e) {
				}
				break;
			case R.id.shufflecontrol:
				// Shuffle flips locally, redraws its button, is pushed to the service, then a
				// level-2 Update redraws the track counter and play button from fresh service
				// info.
				mShuffleMode = !mShuffleMode;
				UpdateShuffleButton(mShuffleMode);
				try {
					mService.SetShuffleMode(mShuffleMode);
				}
				catch (RemoteException e) {
				}

				try {
					Update(mService.GetInfo(), 2);
				}
				catch (RemoteException e) {
				}
				break;
			case R.id.twitterbutton:
				shareToTwitter();
				break;
			}
		}
	};

	/**
	 * Adds the playing track to a search card. The track is looked up in the NAS database by
	 * title, album and artist; the dialog opens only when all three are non-null and a matching
	 * TrackData is found.
	 */
	private View.OnClickListener mAddSearchCardListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				AudioPlayInfo info = mService.GetInfo();
				NasContentsDB nasDB = new NasContentsDB(mActivity);
				if (info != null && info.mMetaTitle != null && info.mMetaAlbum != null && info.mMetaArtist != null) {
					TrackData tmpTrack = null;
					tmpTrack = nasDB.getTrackBySongCard(null, new SongCard(info.mMetaTitle, info.mMetaAlbum, info.mMetaArtist));
					if (tmpTrack != null) {
						ArrayList<TrackData> tmpList = new ArrayList<>();
						tmpList.add(tmpTrack);
						onItemAddSearchCard(PlayListFragment.fragment_type.track, tmpList, info.mMetaTitle);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Seek bar handling: labels follow the thumb while it is dragged, and one Seek is sent on
	 * release.
	 */
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			mSeekBarTracking = true;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (mSeekBarTracking) {
				mCurTimeView.setText(MiscFunc.DurationStrMS(progress));
				// 残り時間を表示する
				try {
					if (mService != null && mService.GetInfo() != null) {
						// Remaining time is duration minus thumb position. Example: duration
						// 240000 and progress 60000 give "-" followed by 180000 ms formatted by
						// DurationStrMS.
						int currentPosition = mService.GetInfo().mDuration - progress;
						mTotalTimeView.setText("-" + MiscFunc.DurationStrMS(currentPosition));
					}
				} catch (RemoteException e) {
				}
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			if (mService != null) {
				try {
					// Seeking only on release sends a single seek per drag instead of one per
					// progress step.
					mService.Seek(seekBar.getProgress());
				}
				catch (RemoteException e) {
				}
			}
			mSeekBarTracking = false;
		}
	};

	/**
	 * Applies only user-made changes to the music stream volume; flags 0 means the system volume
	 * panel is not shown.
	 */
	private SeekBar.OnSeekBarChangeListener mOnVolumeBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	};

	/**
	 * Receives the result of mLyricsLoader.execute. Each error path puts its message in the error
	 * view and switches to the error layer; success shows the lyrics layer.
	 */
	private SpRestListener mLyricsListener = new SpRestListener() {

		@Override
		public void onServerError(SpServerError e) {
			setErrorMessage(mLyricsErrMsg.getSeverErrorMessage(e));
			showLyricsView(ERROR_LAYER);
			e.printStackTrace();
		}

		@Override
		public void onNetworkError(SpNetworkError e) {
			setErrorMessage(mLyricsErrMsg.getNetworkErrorMessage(e));
			showLyricsView(ERROR_LAYER);
			e.printStackTrace();
		}

		@Override
		public void onDataError(SpDataError e) {
			setErrorMessage(mLyricsErrMsg.getDataErrorMessage(e));
			showLyricsView(ERROR_LAYER);
			e.printStackTrace();
		}

		@Override
		public void onCompleted(Object result) {
			// Only the first song of the result is used; its lyrics id goes into the record, so
			// the next load of this file asks by id instead of searching.
			SpSongList songList = (SpSongList)result;
			if (songList.size() > 0) {
				SpSong song = songList.get(0);
				mLyricsInfoDto.setLyricsId(song.getLyricsId());
				// The view is started before its lyrics type is read; setLyricsTiming uses that
				// type to decide whether the timing panel may open.
				mLyricsView.start();
				mLyricsType = mLyricsView.getLyricsType();
				showLyricsView(LYRICS_LAYER);
			} else {
				setErrorMessage(R.string.err_notfound);
				showLyricsView(ERROR_LAYER);
			}

			// Re-sends the shared state once lyrics are known, but only while this screen is
			// flagged active (set in setupActivity and onRestart, cleared in onStop).
			if (mMyPref.getLyricsDisplay() && mMyPref.getAudioPlayerActivity()) {
				Log.i(TAG, "## onCompleted==>>>");
				// A stored room number turns the nearby icon on, which also sets mNeaybyExecute so
				// the publish below can proceed.
				if (mMyPref.getRoomNumber() != null && !mMyPref.getRoomNumber().isEmpty()) {
					setActionBarNearbyIcon(true);
				}

				try {
					AudioPlayInfo currentAudioPlayInfo = mService.GetInfo();
					// Publishes again so the shared state carries the lyrics id that has just
					// become known; any failure here is ignored.
					makePublishMessage(currentAudioPlayInfo, false);
				} catch (java.lang.NullPointerException npe) {
					//nop
				} catch (Exception e) {
					//nop
				}
			}
		}

		@Override
		public void onCancelled() {

		}
	};

	/**
	 * Builds and sends the share message. unpublish runs first and clears mPubMessage, so only
	 * mNeaybyExecute decides whether anything is sent. A null info means the call came from a
	 * flick: info is fetched from the service and the flick flag makes a successful update show
	 * the room dialog.
	 */
	private void makePublishMessage(AudioPlayInfo currentAudioPlayInfo, boolean newMessage) {
		unpublish();
		if( mPubMessage == null && mNeaybyExecute ) {
			try {
				// 送信
				boolean isFlickDialog = false;
				AudioPlayInfo currentAudioPlayInfo2 = currentAudioPlayInfo;
				if (currentAudioPlayInfo == null) {
					currentAudioPlayInfo2 = mService.GetInfo();
					isFlickDialog = true;
				}
				LyricsMessage lyricsMessage = new LyricsMessage();
				if (currentAudioPlayInfo2.mMetaArtist != null) {
					// Milliseconds elapsed since the application's base time, added to the NTP
					// time below.
					long delayTime = System.currentTimeMillis() - mApplication.getBaseTime();
					final String uuid = LyricsMessage.createUUID(getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE));
					String lyricsid = "0";
					// The lyrics id is "0" when lyrics display is off, when no record exists, or
					// when the record's id is null or empty.
					if (mMyPref.getLyricsDisplay() && mLyricsInfoDto != null) {
						lyricsid = mLyricsInfoDto.getLyricsId();
						if (mLyricsInfoDto.getLyricsId() == null || mLyricsInfoDto.getLyricsId().isEmpty()) {
							lyricsid = "0";
						}
					} else {
						lyricsid = "0";
					}
					// Start time is NTP time plus delay minus position. Example: NTP 1000000,
					// delay 500 and position 30000 give 971500.
					lyricsMessage.setUUID(uuid)
							.setPlayingTime(currentAudioPlayInfo2.mCurPos)
							.setArtist(currentAudioPlayInfo2.mMetaArtist)
							.setTitle(currentAudioPlayInfo2.mMetaTitle)
							.setAlbum(currentAudioPlayInfo2.mMetaAlbum)
							.setDuration(currentAudioPlayInfo2.mDuration)
							.setStartTime(mApplication.getNTPTime() + delayTime - currentAudioPlayInfo2.mCurPos)
							.setPlaying(currentAudioPlayInfo2.mPlaying)
							.setSendTime(System.currentTimeMillis())
							.setLyricsID(lyricsid);

					Log.d(TAG, "mTitle:" + lyricsMessage.getTitle() + " mArtist:" + lyricsMessage.getArtist() + " mAlbum:" + lyricsMessage.getAlbum()
							+ " mDuration:" + lyricsMessage.getDuration() + " mStartTime:" + lyricsMessage.getStartTime() + " lyricsId=" + lyricsid);

					// mPubMessage is set before the request is sent, so sendMessage(true) shows
					// the stop dialog from here until the next unpublish.
					mPubMessage = LyricsMessage.newNearbyMessage(lyricsMessage);
					publish2(uuid, currentAudioPlayInfo2, delayTime, lyricsid, isFlickDialog);
				} else {
					Log.i(TAG, "No message !!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "No message !!!");
		}
	}

	/**
	 * Cancels pending register or update requests and forgets the built message; it sends no
	 * delete request, which unpublish2 does.
	 */
	private void unpublish() {
		if( mCompositeDisposable != null) {
			mCompositeDisposable.clear();
		}
		mPubMessage = null;
	}

	/**
	 * Sends the share state. With no stored room number it registers and receives a room number;
	 * with one it sends an update for that room. Both requests run on the io scheduler and are
	 * observed on the main thread, so their callbacks may touch views.
	 */
	private void publish2(String uuid, AudioPlayInfo currentAudioPlayInfo, long delayTime, String lyricsid, boolean newMessage) {
		Log.i(TAG, "### modeNewMessage=" + newMessage);
		if(mMyPref.getRoomNumber() == null || mMyPref.getRoomNumber().isEmpty()){
			RegisterRequest registerRequest = new RegisterRequest(
					uuid,
					currentAudioPlayInfo.mCurPos,
					currentAudioPlayInfo.mMetaAlbum,
					currentAudioPlayInfo.mMetaArtist,
					currentAudioPlayInfo.mMetaTitle,
					currentAudioPlayInfo.mDuration,
					mApplication.getNTPTime() + delayTime  - currentAudioPlayInfo.mCurPos,
					currentAudioPlayInfo.mPlaying,
					delayTime,
					lyricsid
			);
			Observable<RegisterResponce> registerResponce = mSmqClient.getSmqApiInstance().register(registerRequest);
			mCompositeDisposable.add(registerResponce.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeWith(new DisposableObserver<RegisterResponce>() {
						@Override
						public void onNext(RegisterResponce value) {
							// A register error turns sharing off and shows a toast. Success locks
							// portrait, shows and stores the room number and opens the room
							// confirm dialog.
							if (value.isErrorResponce()) {
								sendMessage(false);
								Toast.makeText(mActivity, getString(R.string.lyrics_network_utaimasshi_error), Toast.LENGTH_LONG).show();
							} else {
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								mRoomNumberArea.setVisibility(View.VISIBLE);
								mRoomNumberTextView2.setText(value.RoomNumber);
								mMyPref.putRoomNumber(value.RoomNumber);
								LyricsRoomConfirmDialogFragment lyricsRoomConfirmDialog = LyricsRoomConfirmDialogFragment.newInstance(R.layout.dialog_share_lyrics_room, mMyPref.getRoomNumber());
								lyricsRoomConfirmDialog.show(getSupportFragmentManager(), TAG);
							}

						}

						@Override
						public void onError(Throwable e) {
							sendMessage(false);
							Toast.makeText(mActivity, getString(R.string.lyrics_network_error), Toast.LENGTH_LONG).show();
						}

						@Override
						public void onComplete() {

						}
					}));
		} else {
			UpdateRequest updateRequest = new UpdateRequest(
					mMyPref.getRoomNumber(),
					uuid,
					currentAudioPlayInfo.mCurPos,
					currentAudioPlayInfo.mMetaAlbum,
					currentAudioPlayInfo.mMetaArtist,
					currentAudioPlayInfo.mMetaTitle,
					currentAudioPlayInfo.mDuration,
					mApplication.getNTPTime() + delayTime  - currentAudioPlayInfo.mCurPos,
					currentAudioPlayInfo.mPlaying,
					delayTime,
					lyricsid
			);
			Observable<UpdateResponce> updateResponce = mSmqClient.getSmqApiInstance().update(updateRequest);
			mCompositeDisposable.add(updateResponce.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeWith(new DisposableObserver<UpdateResponce>(){
						@Override
						public void onNext(UpdateResponce value) {
							// On an update error, errcode "100" shows the room-number message and
							// any other code a generic one. The stored room is cleared either way,
							// so the next publish registers a new room.
							if(value.isErrorResponce()){
								Log.i(TAG, "Info/UpdateResponce errcode : " + value.errcode);
								sendMessage(false);
								if(value.errcode.equals("100")) {
									Toast.makeText(mActivity, getString(R.string.lyrics_network_utaimasshi_room_number), Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(mActivity, getString(R.string.lyrics_network_utaimasshi_error), Toast.LENGTH_LONG).show();
								}
								mMyPref.putRoomNumber("");
							} else {
								// The room dialog opens only for the flick path, so the periodic
								// updates sent from polling and lyrics loading stay silent.
								if(newMessage){
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									mMyPref.putRoomNumber(value.RoomNumber);
									LyricsRoomConfirmDialogFragment lyricsRoomConfirmDialog = LyricsRoomConfirmDialogFragment.newInstance(R.layout.dialog_share_lyrics_room, mMyPref.getRoomNumber());
									lyricsRoomConfirmDialog.show(getSupportFragmentManager(), TAG);
								}
							}
						}

						@Override
						public void onError(Throwable e) {
							Log.i(TAG, "Err/UpdateResponce : " + e);
							sendMessage(false);
							Toast.makeText(mActivity, getString(R.string.lyrics_network_error), Toast.LENGTH_LONG).show();
						}

						@Override
						public void onComplete() {

						}
					}));
		}

	}

	/**
	 * Asks the server to delete the room and clears the stored room number at once, without
	 * waiting for the reply. This subscription is not added to mCompositeDisposable, so unpublish
	 * does not cancel it.
	 */
	private void unpublish2(){
		if (mMyPref.getRoomNumber() != null && !mMyPref.getRoomNumber().isEmpty()) {
			DelinfoRequest delinfoRequest = new DelinfoRequest(
					mMyPref.getRoomNumber()
			);
			mSmqClient.getSmqApiInstance().delinfo(delinfoRequest)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new DisposableObserver<Object>() {
						@Override
						public void onNext(Object value) {
						}

						@Override
						public void onError(Throwable e) {
							Log.i(TAG, "Err/DelinfoResponce : " + e);
						}

						@Override
						public void onComplete() {
						}
					});

			mMyPref.putRoomNumber("");
		}
	}

	/**
	 * Runs on the UI thread. false turns sharing off and enables the nearby item again. true locks
	 * portrait; with nothing published it pauses a playing track, remembering that in mRestart,
	 * and shows the confirm dialog with title, artist, jacket bytes and room; otherwise it shows
	 * the stop dialog when a room number is stored.
	 */
	private void sendMessage(final boolean send) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!send) {
					setActionBarNearbyIcon(false);
					unpublish();
					if( mMenuNearby != null ) mMenuNearby.setEnabled(true);
					else Log.i(TAG, "debug:mMenuNearby is null(1) !!" );
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					if( mPubMessage == null ){
						try {
							AudioPlayInfo currentAudioPlayInfo = mService.GetInfo();
							byte[] albumArtist = mService.GetJacket();
							if( currentAudioPlayInfo.mPlaying ) {
								mRestart = true;
								mService.TogglePlay();
							} else {
								mRestart = false;
							}

							mLyricsConfirmDialogFragment = LyricsConfirmDialogFragment.newInstance(
									R.layout.dialog_share_lyrics,
									currentAudioPlayInfo.mMetaTitle, currentAudioPlayInfo.mMetaArtist, albumArtist, mMyPref.getRoomNumber());
							mLyricsConfirmDialogFragment.show(getFragmentManager(), mLyricsConfirmDialogFragment.getClass().getSimpleName());
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (mMyPref.getRoomNumber()!= null && !mMyPref.getRoomNumber().isEmpty()) {
							LyricsStopDialogFragment lyricsStopDialogFragment = LyricsStopDialogFragment.newInstance(R.layout.dialog_share_lyrics_stop, mMyPref.getRoomNumber());
							lyricsStopDialogFragment.show(getSupportFragmentManager(), TAG);
						}
						if( mMenuNearby != null ) mMenuNearby.setEnabled(true);
						else Log.i(TAG, "debug:mMenuNearby is null(2) !!" );
					}
				}
			}
		});
	}

	/**
	 * Storage permission is READ_EXTERNAL_STORAGE, or WRITE_EXTERNAL_STORAGE below API 16.
	 * setupActivity runs here only when it is already granted; otherwise
	 * onRequestPermissionsResult runs it after the user answers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (MyApplication)getApplication();
		// Replaces the default uncaught exception handler for every thread of the process, not
		// only this screen.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication)getApplication()));
		mActivity = this;
		mResources = getResources();
		mHandler = new Handler(getMainLooper());
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		mMyPref = new MyPreferences(this);
		mNasDB = new NasContentsDB(this);
		mMyPreferences = new MyPreferences(this);
		String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		if(Build.VERSION.SDK_INT < 16) {
			permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{permission}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
		}else{
			setupActivity();
		}
	}

    /**
     * An intent whose questionnaire_completed extra equals YES reloads the song information (type
     * 3) for the playing track and refreshes the info icon.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String questionnaireComplete = intent.getStringExtra("questionnaire_completed");
		if ( questionnaireComplete != null && questionnaireComplete.equals("YES")) {
			try {
				AudioPlayInfo currentAudioPlayInfo = getCurrentAudioInfo();
				if (currentAudioPlayInfo != null) {
					mSongExplanationControl.doLoadSongInfoType3(currentAudioPlayInfo);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			setActionBarInfoIcon(mMenuInfo);
		}
    }

	/**
	 * The temporary playlist file is deleted first. While the explanation view is visible, back
	 * only hides it and restores the lyrics icon; otherwise the restore flag is cleared and the
	 * activity closes.
	 */
	@Override
	public void onBackPressed(){

		//「確認」表示中のバックキー制御
		deleteTempFile();
		if (mExplanationSongView.getVisibility() == View.VISIBLE) {
			// 歌詞アイコンの復帰
			if( mMenuLyric != null ) {
				mMenuLyric.setEnabled(true);
				setActionBarLyricsIcon(mMenuLyric);
			}
			mExplanationSongView.setVisibility(View.GONE);
			setActionBarInfoIcon(mMenuInfo);
		}else{
			mMyPref.setRestorePlayFlg(false);
			super.onBackPressed();
		}
	}
	
	/**
	 * goToOnResume runs only with the permission held; without it, onRequestPermissionsResult runs
	 * it once the permission is granted.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume()
	{
		super.onResume();
		String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		if(Build.VERSION.SDK_INT < 16) {
			permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
		if(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			goToOnResume();
		}
	}

	/**
	 * Leaving the screen turns sharing off, stops polling, saves the lyrics record, stops the
	 * remote-link monitor and dismisses the confirm dialog.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.e("PlayerTrace", "onPause");

		sendMessage(false);

		if (mPollingThread != null) {
			// abort only sets a flag; the thread leaves its loop after its current 200 ms sleep.
			mPollingThread.abort();
			mPollingThread = null;
		}

		/* 歌詞情報保存 */
		saveLyricsDB( mLyricsInfoDto );
		
		MyApplication.StopRemoteLinkLoginMonitor(mRemoteLinkTimer);
		if(mLyricsConfirmDialogFragment != null ) {
			mLyricsConfirmDialogFragment.dismiss();
			mLyricsConfirmDialogFragment = null;
		}
	}
	
	
	
	@Override
	protected void onStart()
	{
		Log.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		Log.i(TAG, "onStop");
		// Cleared here and set in setupActivity and onRestart. The lyrics callback reads it to decide whether to
		// re-send the shared state.
		mMyPreferences.putAudioPlayerActivity(false);
		super.onStop();
	}
	
	/**
	 * The callback is unregistered before unbinding. unbindService throws IllegalArgumentException
	 * when no binding is registered, as after a denied permission, and the catch ignores it.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.e("PlayerTrace", "onDestroy");

		try {
			if (mService != null)
				mService.unregisterCallback(mAudioPlayCallback);
		}
		catch (RemoteException e1) {
		}
		
		try {
			unbindService(mServiceConnection);
		}
		catch (Exception e) {
		}
	}

    /**
     * After the settings screen, the activity relaunches itself with the same intent so the
     * permission check in onCreate runs again.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_RESOLVE_ERROR) {
			if (resultCode != Activity.RESULT_OK) {
				mMenuNearby.setEnabled(true);
			}
		} else if (requestCode == REQUEST_CODE) {
			Intent reloadIntent = getIntent();
			finish();
			startActivity(reloadIntent);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * changeMenu inflates into the menu first, so the item lookups below find the newly inflated
	 * items. The info item starts hidden and the nearby icon starts off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		mMenu = menu;
		changeMenu();

		mMenuNearby = mMenu.findItem(R.id.action_nearby);
		mMenuLyric = mMenu.findItem(R.id.action_lyrics);
		mMenuInfo = mMenu.findItem(R.id.action_explanation);
		mMenuInfo.setVisible(false);
		setActionBarNearbyIcon(false);
		Log.i(TAG, "onCreateOptionsMenu !!");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Log.i(TAG, "onPrepareOptionsMenu !!");
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Menu actions. The nearby item is disabled on tap so repeated taps cannot start a second
	 * share flow; the dialog, flick and error paths enable it again.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			deleteTempFile();
			mMyPref.setRestorePlayFlg(false);
			finish();
			break;
			
		case R.id.action_lyrics:
			goneExplanationSongView();
			actionOnOffLyricView();
			setActionBarInfoIcon(mMenuInfo);
			break;
		case  R.id.action_explanation:
			// Opening the explanation turns lyrics display off when it is on. The explanation
			// loads only when goneExplanationSongView returns false, meaning it was not already
			// showing, so the same item both opens and closes it.
			if (mMyPref.getLyricsDisplay()) {
				actionOnOffLyricView();
			}
			if (!goneExplanationSongView()) {

			if( mMenuLyric != null ) {
					mMenuLyric.setEnabled(true);
			}

				MyPreferences myPreferences = new MyPreferences(this);
				// With analytics submission enabled, type-3 song information is loaded for the
				// playing track; otherwise the ranking display is shown.
				if(myPreferences.getAnalyticsEventSubmit() == true) {
					try {
						AudioPlayInfo currentAudioPlayInfo = getCurrentAudioInfo();
						mSongExplanationControl.doLoadSongInfoType3(currentAudioPlayInfo);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					mSongExplanationControl.doShowRankingDisplayFunction();
				}

				// The jacket bytes are pushed to the explanation view 500 ms later, after its
				// content has started loading.
				mExplanationSongView.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							mSongExplanationControl.updateJacket(mService.GetJacket());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				},500);

			}
			setActionBarInfoIcon(mMenuInfo);
			break;

		case R.id.action_help:
			Intent intent = new Intent(mActivity, BrowserActivity.class);
			intent.putExtra("URL", "file:///android_asset/help/index.html");
			intent.putExtra("BACK", false);
			startActivity(intent);
			break;

		case R.id.action_version:
			Intent intentVersion = new Intent(mActivity, BrowserActivity.class);
			intentVersion.putExtra("URL", "file:///android_asset/version/index.html");
			startActivity(intentVersion);
			break;
		case R.id.action_nearby:
				Log.i(TAG, "Nearby !!");
				if( mMenuNearby == null ) mMenuNearby = mMenu.findItem(R.id.action_nearby);
				if( mMenuNearby.isEnabled() != false ) {
					mMenuNearby.setEnabled(false);
					sendMessage(true); // メッセージ送信
				}
			break;
		case R.id.action_setting:
			Intent settingIntent = new Intent(mActivity, SettingActivity.class);
			startActivity(settingIntent);
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hides the explanation view and restores the lyrics icon. Returns true only when the view was
	 * visible and has been hidden.
	 */
	private boolean goneExplanationSongView() {
		 
		if (mExplanationSongView.getVisibility() == View.VISIBLE) {
			if( mMenuLyric != null ) {
				mMenuLyric.setEnabled(true);
				setActionBarLyricsIcon(mMenuLyric);
			}
			mExplanationSongView.setVisibility(View.GONE);
			return true;

		}else{
			return false;
		}
	}
	
/*********************************************************************
 *
 *	歌詞
 */
	private void actionOnOffLyricView() {
		// Analytics flags are recorded from the state before the toggle: lyrics counts only while
		// playing with lyrics display and lyrics enabled, and romaji additionally needs the romaji
		// preference.
		mApplication.analyticsEventInfo.setLyrics(mApplication.analyticsEventInfo.isPlaying()&&mMyPref.getLyricsDisplay() && mMyPref.getLyrics());
		mApplication.analyticsEventInfo.setLyricsRoma(mApplication.analyticsEventInfo.isPlaying()&&mMyPref.getLyricsDisplay() && mMyPref.getLyrics() && mMyPref.getLyricsRomaji());

		mMyPref.setLyricsDisplay(!mMyPref.getLyricsDisplay());
		// Lyrics display allows any orientation; without it the screen locks to portrait.
		setRequestedOrientation(mMyPref.getLyricsDisplay() ?
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setActionBarLyricsIcon(mMenuLyric);
		refreshLyricsView();
		// Showing lyrics restores the user's timing panel choice; hiding lyrics closes the panel.
		if (mMyPref.getLyricsDisplay()) {
			setLyricsTiming(mbTimingFlag,false);
		}else{
			setLyricsTiming(false,false);
		}

		setKeepScreen(mMyPref.getLyricsDisplay());
	}
	
	/**
	 * 
	 * 情報の更新
	 * 
	 */
	void Update(final AudioPlayInfo info, final int level)
	{
		// Levels are cumulative: 3 redraws metadata, controls, jacket, indicators and reloads
		// lyrics; 2 adds the track counter and play button; 1 adds position and times. Example:
		// level 2 runs the level-2 and level-1 blocks. Everything runs on the main thread and any
		// exception is printed and dropped.
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				try {
					// 収録時の設定がリストア出来るよう退避
					if( level >= 3 )
					{
						// The current track index is saved so a later restore can select the same
						// track.
						mMyPref.setRestorePlayPosition(info.mCurTrack);
						// While the service is between tracks, the spinner shows, lyrics hide, and
						// the transport buttons and menu items are disabled until a snapshot
						// without mInTransition arrives.
						if (info != null && !info.mInTransition) {
							mActivity.findViewById(R.id.preparespin).setVisibility(View.INVISIBLE);
							refreshLyricsView();
							mPrevButton.setEnabled(true);
							mNextButton.setEnabled(true);
							mPlayButton.setEnabled(true);
							mSearchCardButton.setEnabled(true);
							if( mMenuInfo != null ) {
								mMenuInfo.setEnabled(true);
							}
							if( mMenuLyric != null ) {
								mMenuLyric.setEnabled(true);
							}
							if( mMenuNearby != null ) {
								mMenuNearby.setEnabled(true);
							}
						}
						else {
							mActivity.findViewById(R.id.preparespin).setVisibility(View.VISIBLE);
							findViewById(R.id.lyrics_frame).setVisibility(View.INVISIBLE);
							mPrevButton.setEnabled(false);
							mNextButton.setEnabled(false);
							mPlayButton.setEnabled(false);
							mSearchCardButton.setEnabled(false);
							if( mMenuInfo != null ) mMenuInfo.setEnabled(false);
							if( mMenuLyric != null ) mMenuLyric.setEnabled(false);
							if( mMenuNearby != null ) mMenuNearby.setEnabled(false);
						}

						if (info != null && info.mMetaTitle != null) {
							mTitleView.setText(info.mMetaTitle);

							mTitleView.setSelected(true);
						}
						else {
							mTitleView.setText("");
						}

						if (info != null) {
							String album = info.mMetaAlbum != null ? info.mMetaAlbum : "";
							// The separator appears only when both album and artist are present.
							// Example: album "A" with a null artist shows "A"; album "A" and
							// artist "B" show "A - B".
							String ap1 = (info.mMetaAlbum != null && info.mMetaArtist != null) ? " - " : "";
							String artist = info.mMetaArtist != null ? info.mMetaArtist : "";
							mArtistView.setText(album + ap1 + artist);
							mArtistView.setSelected(true);
						}
						else {
							mArtistView.setText("");
						}

						if (info != null && info.mDuration >= 0) {
							Log.i(TAG, "level="+level+", info.mCurPos="+info.mCurPos);
							mSeekBar.setMax(info.mDuration);
							mTotalTimeView.setText(MiscFunc.DurationStrMS(info.mDuration));

							if (mMyPref.getRoomNumber() != null && !mMyPref.getRoomNumber().isEmpty()) {
								if(!mNeaybyExecute) {
									setActionBarNearbyIcon(true);
								}
							}

							// With lyrics display off the share state is published here; with it
							// on, the lyrics listener publishes after the lyrics id is known.
							if( !mMyPref.getLyricsDisplay() ) {
								makePublishMessage(info, false);
							}
						}
						else {
							mTotalTimeView.setText("");
						}

						if (info.mPath == null) {
							if (!info.mInTransition)
								mJacketView.setVisibility(View.INVISIBLE);
						}
						else {
							try {
								mJacketView.setVisibility(View.VISIBLE);

								byte[] albumArtist = mService.GetJacket();
								if (albumArtist != null) {
									Bitmap bitmap = BitmapFactory.decodeByteArray(albumArtist, 0, albumArtist.length);
									int w = bitmap.getWidth();
									int h = bitmap.getHeight();
									// Large jackets are shrunk by an integer factor when both
									// sides exceed 2000. Example: 4500x3000 gives max(2,1) = 2 and
									// 2250x1500; 3999x3999 gives factor 1 and keeps its size.
									if( w > 2000 && h > 2000 ) {
										float scale = (float)Math.max(w/2000,h/2000);
										bitmap = Bitmap.createScaledBitmap(bitmap, (int)(w/scale), (int)(h/scale), false);
									}
									mJacketView.setImageBitmap(bitmap);
								}
								else {
									mJacketView.setImageResource(R.drawable.nojacket);
								}
							}
							catch (Exception e) {
								// Decoding failures fall back to the nojacket image.
								// OutOfMemoryError is an Error, not an Exception, so it needs its
								// own catch.
								try {
									mJacketView.setImageResource(R.drawable.nojacket);
								}
								catch (Exception e1) {
								} catch (OutOfMemoryError e1) {
									//何もしない
								}
							} catch (OutOfMemoryError e) {
								//初期画像に変更
								try {
									mJacketView.setImageResource(R.drawable.nojacket);
								} catch (Exception e1) {
									// 何もしない
								} catch (OutOfMemoryError e1) {
								}
							}
						}

						// During remote-link playback the indicator blinks: a 200 ms fade-in after
						// an 800 ms offset, reversed and repeated without end.
						if (info != null && info.mRemoteLinkPlaying) {
							mRemoteLinkIndicator.setVisibility(View.VISIBLE);
							AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
							anim.setDuration(200);
							anim.setStartOffset(800);
							anim.setRepeatMode(Animation.REVERSE);
							anim.setRepeatCount(Animation.INFINITE);
							mRemoteLinkIndicator.startAnimation(anim);
						}
						else {
							mRemoteLinkIndicator.setVisibility(View.GONE);
						}

						// リモートリンク
						if (info != null && info.mInTransitionMessage != null) {
							mRemoteLinkIndicator.setVisibility(View.VISIBLE);
							mRemoteLinkIndicator.clearAnimation();
							mRemoteLinkMessage.setText(info.mInTransitionMessage);
						}
						else {
							mRemoteLinkMessage.setText("");
						}

						/* 歌詞情報保存 */
						if( mLyricsInfoDto != null ) saveLyricsDB( mLyricsInfoDto );
						// 歌詞の読み込み
						if( info != null && info.mMetaArtist != null && info.mMetaTitle != null) {
							// A null album becomes "" so the lyrics query gets an empty string for
							// it.
							if (info.mMetaAlbum == null) {
								info.mMetaAlbum = "";
							}
							TextView textView = (TextView)findViewById(R.id.text_current_value);
								loadLyrics(info);
						}
					}

					if (level >= 2) {
						if (info != null && info.mTotalTrack >= 0 && info.mCurTrack >=0) {
							// The counter is 1-based: mCurTrack 0 with 12 tracks shows "1 / 12".
							mPlayListCounterView.setText(String.format("%d / %d", info.mCurTrack+1, info.mTotalTrack));
						}
						else {
							mPlayListCounterView.setText("");
						}

						Drawable playImg;
						// While playing, the button shows pause and the lyrics view focuses its
						// current line.
						if( info != null && info.mStarted && info.mPlaying) {
							playImg = getResources().getDrawable(R.drawable.player_pause);
							mLyricsView.setFocusOnCurrentLine();
						}
						else {
							playImg = getResources().getDrawable(R.drawable.player_play);
						}

						mPlayButton.setImageDrawable(playImg);
					}

					if (level >= 1)
					{
						if (!mSeekBarTracking) {
							if (info != null && info.mCurPos >= 0) {
								// Progress is cut to whole seconds: 65432 ms sets 65000.
								mSeekBar.setProgress(info.mCurPos/1000*1000);
								mCurTimeView.setText(MiscFunc.DurationStrMS(info.mCurPos));

								// Remaining time: duration 200000 at position 50000 shows "-"
								// followed by 150000 ms formatted.
								int currentPosition = info.mDuration - info.mCurPos;
								mTotalTimeView.setText("-" + MiscFunc.DurationStrMS(currentPosition));
							} else {
								mSeekBar.setProgress(0);
								mCurTimeView.setText("");
								mTotalTimeView.setText("");
							}
						}
					}
				} catch (Exception e) {
					//なにもしない
					e.printStackTrace();
				}
			}
		});
	}

	void UpdateShuffleButton(boolean mode)
	{
		// Off shows shuffle_none on a transparent background; on shows shuffle_all on light grey.
		if (!mode) {
			mShuffleButton.setImageResource(R.drawable.shuffle_none);
			mShuffleButton.setBackgroundColor(Color.TRANSPARENT);
		}
		else {
			mShuffleButton.setImageResource(R.drawable.shuffle_all);
			mShuffleButton.setBackgroundColor(0xfff3f3f3);
		}
	}

	void UpdateRepeatButton(AudioPlayService.RepeatMode mode)
	{
		// Each repeat mode has its own image; All and Track also get the light grey background.
		switch (mode) {
			case None:
				mRepeatButton.setImageResource(R.drawable.repeat_none);
				mRepeatButton.setBackgroundColor(Color.TRANSPARENT);
				break;
			case All:
				mRepeatButton.setImageResource(R.drawable.repeat_all);
				mRepeatButton.setBackgroundColor(0xfff3f3f3);
				break;
			case Track:
				mRepeatButton.setImageResource(R.drawable.repeat_one);
				mRepeatButton.setBackgroundColor(0xfff3f3f3);
		}
	}

	/**
	 * Lyrics view minimum height is a tenth of its current height: 1200 px tall gives 120.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mLyricsView != null) {
			int minHeight = (int) (mLyricsView.getHeight() * 0.1f);
			mLyricsView.setMinimumHeight(minHeight);
		}
	}

	/**
	 * ビューのクラス名(パッケージ名を除く)を取得する。
	 */
	private String getViewType(View view) {
		// Keeps the text after the last dot. Example:
		// "jp.welmerex.sdk.SpLyricsView$LyricsLineView" gives "SpLyricsView$LyricsLineView".
		String name = view.getClass().getName();
		// Keeps the part after the last dot; a name with no dot comes back whole because
		// lastIndexOf returns -1.
		return name.substring(name.lastIndexOf(".") + 1);
	}

	/**
	 * 半角換算の文字数を取得する。(全角は2文字として数える)
	 */
	private int getTotalHalfLength(String text) {
		// Counts ASCII and halfwidth katakana as 1 and every other code as 2. Example: "ab" plus
		// two fullwidth kana gives 2 + 2*2 = 6; "ab" plus one halfwidth kana gives 3.
		int halfCount = 0;
		int fullCount = 0;
		for (int i = 0; i < text.length(); i++) {
			int code = text.codePointAt(i);
			// ASCII と半角カナは半角として数える
			if ((code >= 0 && code <= 0x7F) || (0xFF61 <= code && code <= 0xFF9F)) {
				halfCount++;
			} else {
				fullCount++;
			}
		}
		return halfCount + fullCount * 2;
	}

	/**
	 * 歌詞行の最大文字数から文字サイズを設定する。
	 * @return 歌詞行が見つかった場合 true
	 */
	private boolean setBackCurPosListerner(ViewGroup vg) {
		// Turns off click sounds on each child and measures the text of every lyric line. The
		// longest line sets the size of all lines, and the romanized script is auto-sized from 12
		// up to that size in steps of 1.
		boolean found = false;
		int maxLength = 0;
		for (int i = 0; i < vg.getChildCount(); i++) {
			View view = vg.getChildAt(i);
			view.setSoundEffectsEnabled(false);
			String type = getViewType(view);
			if (type != null && type.contentEquals("SpLyricsView$LyricsLineView")) {
				// Each line view is cast to a ViewGroup whose first child is a TextView holding
				// the line's text.
				int length = getTotalHalfLength(((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString());
				if (length > maxLength) {
					maxLength = length;
				}
				found = true;
			}
		}
		if (found) {
			float size = getTextSize(maxLength);
			mLyricsView.setLineTextSizeAll(0, size);
			mLyricsView.setLineAutoSizeTextTypeUniformWithConfiguration(Lyrics.Script.ROMANIZATION, 12, (int) size, 1, 0);
		}
		return found;
	}
	
	/**
	 * 
	 * ポーリングスレッド
	 * @category  音楽再生
	 */
	public class PollingThread extends Thread
	{
		/**
		 * Written by abort from the UI thread and read by the polling loop on each pass.
		 */
		private boolean bAbortReq = false;
		
		@Override
		public void run()
		{
			// Number of consecutive stopped polls; reset whenever the service is not stopped or a
			// restore is running.
			int cnt = 0;

			while (!bAbortReq) {
				try {
					if (mService != null) {
						AudioPlayInfo curInfo = mService.GetInfo();
						checkInfo: {
							// A snapshot appearing or disappearing triggers a full refresh.
							if ((PrevInfo == null  && curInfo != null) || (PrevInfo != null && curInfo == null)) {
								Update(curInfo, 3);
							}
							else if (PrevInfo != null && curInfo != null) {
								// The transition message and path are compared with != on their
								// references, so a new string object triggers a refresh even when
								// its text is the same.
								if (PrevInfo.mInTransition != curInfo.mInTransition) {
									Update(curInfo, 3);
								}
								else if (PrevInfo.mInTransitionMessage != curInfo.mInTransitionMessage) {
									Update(curInfo, 3);
								}
								else if (!PrevInfo.mStarted && curInfo.mStarted) {
									Update(curInfo, 3);
								}
								else {
									// 停止状態が続いたら画面を閉じる
									if (!mStarting && curInfo.mStopped) {
										if (++cnt >= 5) {
											finish();
											break checkInfo;
										}
									}
									else {
										cnt = 0;
									}

									if (PrevInfo.mStarted && curInfo.mStarted) {
										if (PrevInfo.mPath != curInfo.mPath) {
											Update(curInfo, 3);
										}
										else if (PrevInfo.mRemoteLinkPlaying != curInfo.mRemoteLinkPlaying) {
											Update(curInfo, 3);
										}
										else if (PrevInfo.mPlaying != curInfo.mPlaying) {
											// A play/pause change redraws the button and publishes
											// the new state.
											Update(curInfo, 2);

											Log.i(TAG, "Play/Pause !! current=" + curInfo.mCurPos );
											makePublishMessage(curInfo, false);
										}
										else if( PrevInfo.mCurPos/1000 != curInfo.mCurPos/1000) {
											Update(curInfo, 1);
											if( Math.abs(PrevInfo.mCurPos/1000 - curInfo.mCurPos/1000) > 1 ) {
												Log.i(TAG, "Seek prev=" + PrevInfo.mCurPos + ", current=" + curInfo.mCurPos );
												if (mMyPref.getRoomNumber() != null && !mMyPref.getRoomNumber().isEmpty()) {
													if(!mNeaybyExecute) {
														setActionBarNearbyIcon(true);
													}
												}
												makePublishMessage(curInfo, false);
											}
										}
									}
								}
							}
						}
						// The previous snapshot is updated only while the service is bound, so
						// comparisons resume from the last seen state after a reconnect.
						PrevInfo = curInfo;
					}
				}
				catch (Exception x) {
				}

				try {
					// Poll interval is 200 ms; an interrupt ends the thread.
					Thread.sleep(200);
				}
				catch (InterruptedException x) {
					break;
				}
			}
		}
		
		void abort()
		{
			bAbortReq = true;
		}
	}

	/**
	 * MediaPlayerControl for the lyrics view, set through setMediaPlayer. Position, duration and
	 * playing state come from the service; start, pause and seekTo do nothing here.
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	/**
	 * Returns 0 while unbound or when the remote call fails.
	 */
	@Override
	public int getCurrentPosition() {
		if( mService != null ) {
			try {
				return mService.GetInfo().mCurPos;
			} catch (RemoteException e) {
				e.printStackTrace();
				return 0;
			}
		} else {
			return 0;
		}
	}

	@Override
	public int getDuration() {
		if( mService != null ) {
			try {
				return mService.GetInfo().mDuration;
			} catch (RemoteException e) {
				e.printStackTrace();
				return 0;
			}
		} else {
			return 0;
		}
	}

	@Override
	public boolean isPlaying() {
		if( mService != null ) {
			try {
				return mService.GetInfo().mPlaying;
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void seekTo(int pos) {
		
	}

	@Override
	public void start() {
		
	}

	
	
/*********************************************************************
 * 歌詞
 *
 */
	
	private void LyricsDisplay(boolean display) 
	{
		// Empties lyrics_layout and, when shown, re-adds the lyrics view below a weighted spacer;
		// keep-screen-on follows the same flag.
		mLyricsLayout = (LinearLayout) findViewById(R.id.lyrics_layout);
		mLyricsLayout.removeAllViews();
		if (display) {
			
			setLyricsDisplayPosition(mLyricsLayout, mLyricsView,true);
		
		}
		setKeepScreen(display);
	}

	/**
	 * Picks a text size so that cnt copies of "a" fit the screen width. cnt is raised to at least
	 * 35, so getTextSize(0) fits 35 characters. The search starts at 100, or 200 in landscape, and
	 * steps down one at a time.
	 */
	private float getTextSize(int cnt) {
		Paint paint = null;
		
		int FONT_MIN = 35;
		int TEXT_SIZE_MIN = 18;

		int TEXT_SIZE_DEF = 100;
		if (cnt < FONT_MIN) {
			cnt = FONT_MIN;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		//スマホ縦
		int nLoop = TEXT_SIZE_DEF;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//タブレット横
			nLoop *= 2;
		}
		// 画面幅に収まるまで文字サイズを小さくする
		for(; nLoop > TEXT_SIZE_MIN; nLoop--){	
			paint.setTextSize(nLoop);
			float paintWidth = paint.measureText("a");
			// The loop stops at the first size where the screen width exceeds the width of "a"
			// times cnt; if none fits above 18, the loop ends at 18 and that value is returned.
			if(  metrics.widthPixels > paintWidth * cnt) break;
		}

		return (float) (nLoop);
	}

	/**
	 * Keeps the display awake while lyrics are shown and releases the flag otherwise.
	 */
	private void setKeepScreen(boolean display) {
		if (display) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * Sets the active flag that onStop clears. When the explanation view is not visible, it
	 * rebuilds the menu and lyrics view from the stored preferences and closes the timing panel if
	 * lyrics are turned off.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		mMyPreferences.putAudioPlayerActivity(true);
		if (mExplanationSongView != null && mExplanationSongView.getVisibility() != View.VISIBLE) {
			changeMenu();
			refreshLyricsView();
			if (!mMyPref.getLyrics()) {
				mbTimingFlag = false;
				setLyricsTiming(mbTimingFlag,false);
			}
		}
	}

	/**
	 * Clears the menu and inflates the lyrics or plain variant according to the lyrics preference,
	 * then sets the lyrics and info icons on the new items.
	 */
	private void changeMenu() {
		if (mMenu != null) {
			mMenu.clear();

			if( mMyPref.getLyrics() ) {
					getMenuInflater().inflate(R.menu.audioplayer_lyrics, mMenu);
					for (int i = 0; i < mMenu.size(); i++) {
						MenuItem item = mMenu.getItem(i);
						if (item.getItemId() == R.id.action_lyrics) {
							setActionBarLyricsIcon(item);
						}
						if (item.getItemId() == R.id.action_explanation) {
							setActionBarInfoIcon(item);
						}
					}
			} else {
					getMenuInflater().inflate(R.menu.audioplayer, mMenu);

					for (int i = 0; i < mMenu.size(); i++) {
						MenuItem item = mMenu.getItem(i);
						if (item.getItemId() == R.id.action_lyrics) {
							setActionBarLyricsIcon(item);
						}
						if (item.getItemId() == R.id.action_explanation) {
							setActionBarInfoIcon(item);
						}
					}
			}
		}
	}

	/**
	 * Shows romanized and original scripts or only the original. The frame is visible only with
	 * lyrics display on, lyrics enabled and a non-OEM build; otherwise frame and timing label are
	 * hidden.
	 */
	private void refreshLyricsView() {

		if (mMyPref.getLyricsRomaji()) {
			mLyricsView.showScripts(Lyrics.Script.ROMANIZATION, Lyrics.Script.ORIGINAL);
		}
		else {
			mLyricsView.showScripts(Lyrics.Script.ORIGINAL);
		}
		FrameLayout mLyricsFrame = (FrameLayout) findViewById(R.id.lyrics_frame);
		TextView mLyricsTiming = (TextView) findViewById(R.id.text_lyrics_timing);
		if (mMyPref.getLyricsDisplay() && mMyPref.getLyrics() && !UtilFunc.isOEMVersion()) {

			mLyricsFrame.setVisibility(View.VISIBLE);
			LyricsDisplay(true);
			setLyricsDisplayPosition();
			mLyricsTiming.setVisibility(View.VISIBLE);
			mApplication.analyticsEventInfo.setLyrics(true);
			// The romaji analytics value is read before it is updated below. When it differs from
			// the current preference the lyrics are loaded again so with_romanized matches.
			// Example: logged "0" with romaji now on gives "1", which differs and reloads.
			String logRomaji = mApplication.analyticsEventInfo.getLyricsRoma();
			if(logRomaji.equals("1")) {
				mApplication.analyticsEventInfo.setLyricsRoma(true);
			} else {
				if (mMyPref.getLyricsRomaji()) {
					mApplication.analyticsEventInfo.setLyricsRoma(true);
				}
			}
			String romaji = "0";
			if (mMyPref.getLyricsRomaji()) {
				romaji = "1";
			}
			if(!logRomaji.equals(romaji)) {
				try {
					loadLyrics(mService.GetInfo());
				} catch (Exception e) {
					//なにもしない
				}
			}
		}
		else {
			mLyricsFrame.setVisibility(View.INVISIBLE);
			mLyricsTiming.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Opens or closes the timing panel. It returns early before setupActivity has set the timing
	 * label, and forces the panel closed while an error shows or for TXT lyrics.
	 */
	private void setLyricsTiming(boolean bDisplay,boolean animation) {
		FrameLayout flTiming = (FrameLayout)findViewById(R.id.frame_lyrics_timing);
		TextView tvTimingText = (TextView)findViewById(R.id.text_lyrics_timing);
		
		if (mvTimingView == null)	return;

		/* エラー表示中はタイミング調整を表示しない。 */
		if (mErrorShown) {
			bDisplay = false;
			animation = false;
			tvTimingText.setText("");
		}
		else {
			if (mLyricsType != SpLyricsType.TXT) {
				tvTimingText.setText(R.string.text_lyrics_timing);
			}
			else {
				bDisplay = false;
				animation = false;
				tvTimingText.setText(R.string.text_lyrics_timing_non_related);
			}
		}

		// Nothing changes when the request matches the current state, so repeated calls do not
		// inflate the panel twice.
		if (bDisplay == mbTimingViewDisplayed)	return;

		mbTimingViewDisplayed = bDisplay;
		// The playback seek bar is disabled while the timing panel is open.
		mSeekBar.setEnabled(!bDisplay);
		
		if (bDisplay) {
			mvTimingView.setBackgroundColor(0xFFB5B5B5);
			
			LayoutInflater li = getLayoutInflater();
			View layout = li.inflate(R.layout.dialog_lyrics_timing,flTiming);

			if (animation) {
				AnimationSet set = new AnimationSet(true);
				
				AlphaAnimation a = new AlphaAnimation(0.1f,1.0f);
				a.setDuration(200);
				set.addAnimation(a);

				TranslateAnimation t = new TranslateAnimation(0.0f,0.0f,300.0f,0.0f);
				t.setDuration(200);
				set.addAnimation(t);

				layout.startAnimation(set);
			}

			TextView tv = (TextView)findViewById(R.id.text_current_value);
			tv.setText(getTextTiming(mnTiming));

			SeekBar sk = (SeekBar)findViewById(R.id.timing_seekbar);
			// Slider range 0 to 80 maps to offsets from -4000 to +4000 ms by (value - 40) * 100.
			int max = 80;

			sk.setMax(max);
			sk.setProgress(mnTiming);
			sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					mnTiming = progress;
					TextView v = (TextView)findViewById(R.id.text_current_value);
					v.setText(getTextTiming(mnTiming));
					
					mLyricsView.setAdditionalRefreshPosition((mnTiming-40)*100);
					mLyricsInfoDto.setLyricsTiming(mnTiming);
				}
			});

		}
		else {
			// The panel is found by id, optionally animated down and out, and removed from its
			// frame; the label background returns to transparent.
			LinearLayout mTiming = (LinearLayout) findViewById(R.id.dialog_timing);
		 
			
				if (animation) {
					AnimationSet set = new AnimationSet(true);
					
					AlphaAnimation a = new AlphaAnimation(1.0f,0.1f);
					a.setDuration(200);
					set.addAnimation(a);

					TranslateAnimation t = new TranslateAnimation(0.0f,0.0f,0.0f,300.0f);
					t.setDuration(200);
					set.addAnimation(t);

					mTiming.startAnimation(set);
				}
				flTiming.removeView(mTiming);
					mvTimingView.setBackgroundColor(0);
			}
	}

	/**
	 * Applies the record's timing, or 40 (no offset) without a record, to the lyrics view and to
	 * the slider if the panel is open.
	 */
	private void setLyricsTimingValue() {

		if( mLyricsInfoDto != null ) {
			mnTiming = mLyricsInfoDto.getLyricsTiming();
		} else {
			mnTiming = 40;
		}
		mLyricsView.setAdditionalRefreshPosition((mnTiming-40)*100);
		int timing = mLyricsView.getAdditionalRefreshPosition();
		SeekBar sk = (SeekBar)findViewById(R.id.timing_seekbar);
		if (sk != null) {
			int max = 80;
			sk.setMax(max);
			sk.setProgress(mnTiming);
		}
	}
	
	/**
	 * Shows the offset in seconds: value / 10 with one decimal rounded up, minus 4.0. Example: 57
	 * gives 5.7 - 4.0 = 1.7; 35 gives -0.5. This matches the (value - 40) * 100 ms given to the
	 * lyrics view.
	 */
	private String getTextTiming(int nVal) {	
		StringBuilder sb = new StringBuilder();
		BigDecimal bd = new BigDecimal(nVal);
		BigDecimal bb = new BigDecimal("10.0");
		BigDecimal ba = new BigDecimal("4.0");
		BigDecimal ret = bd.divide(bb, 1, BigDecimal.ROUND_CEILING);
		ret = ret.subtract(ba);
		sb.append(ret.toString());
		sb.append(getString(R.string.second));

		return sb.toString();	
	}
	
	
	/**
	 * Inserts the record when its file id is not stored yet and updates it otherwise. The shared
	 * manager is initialized and closed on each call; false is returned only for a null record.
	 */
	boolean saveLyricsDB( LyricsInfoDto dto ) {
		if( dto == null ) return false;
		
		LyricsDBManager lyricsDB = LyricsDBManager.getInstance();
		lyricsDB.initialize(mActivity);

		// DB保存処理(未登録なら追加、登録済みなら更新)
		if( lyricsDB.getLyricsInfoDto( dto.getFileId() ) == null ) {
			lyricsDB.addLyricsInfo( dto );
		} else {
			lyricsDB.updateLyrics( dto );
		}
		 
		lyricsDB.close();
		 
		return true;
	}
	
	/**
	 * Reads one record by file path with the same initialize-and-close pattern; null when the path
	 * is null or nothing is stored.
	 */
	LyricsInfoDto loadLyricsDB( String fileid ) {
		
		if( fileid == null ) return null;
		
		LyricsDBManager lyricsDB = LyricsDBManager.getInstance();
		lyricsDB.initialize(mActivity);
		
		LyricsInfoDto dto = lyricsDB.getLyricsInfoDto(fileid);
		
		lyricsDB.close();
		
		return dto;
	}
	
	private void setErrorMessage(int message) {
		TextView msg = (TextView) findViewById(R.id.errmsg); 
		msg.setText(message);
	}
	private void setErrorMessage(String message) {
		TextView msg = (TextView) findViewById(R.id.errmsg); 
		msg.setText(message);
	}
	
	/**
	 * 歌詞エラーメッセージ及びローディング画面の表示
	 */
	private void setLyricsDisplayPosition() 
	{	
		//Error
		TextView errMsgView = (TextView)findViewById(R.id.errmsg);
		// Re-lays the error and progress views into their containers with the same spacer weights
		// and background as the lyrics view.
		LinearLayout errMsgLayout = (LinearLayout)findViewById(R.id.lyrics_error);
		errMsgLayout.removeAllViews();
		setLyricsDisplayPosition(errMsgLayout, errMsgView,true);
		//Progress
		RelativeLayout progressView = (RelativeLayout)findViewById(R.id.progress);
		LinearLayout progLayout = (LinearLayout)findViewById(R.id.lyrics_progress);
		progLayout.removeAllViews();
		setLyricsDisplayPosition(progLayout, progressView,true);
		
	}
	
	/**
	 * 歌詞表示位置
	 * @param layout
	 * @param view
	 * @param height
	 * @param range
	 */
	private void setLyricsDisplayPosition(LinearLayout layout, View view ,boolean height, int range) {
		// Background alpha comes from the transparency preference: 30 gives 255 * 0.7 = 178.5,
		// truncated to 178.
		int alpha = (int) (255f * ((100 - mMyPref.getLyricsAlpha()) / 100f));
		int backgroundColor = Color.argb(alpha, 0, 0, 0);
		view.setBackgroundColor((backgroundColor));
		LinearLayout.LayoutParams layoutParamsCenter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		LinearLayout.LayoutParams layoutParamsSp = null;
		if (height) {
			layoutParamsSp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		} else {
			layoutParamsSp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		}
		
		LinearLayout convLayout = new LinearLayout(this);
		// Range in 0..100 splits 100 weight units: the view gets the range and the spacer, added
		// first, gets the rest. Example: range 70 gives view 70 and spacer 30. Any other range,
		// such as -1 from the three-argument overload, uses the stored range preference.
		if (range >= 0 && range <= 100) {
			layoutParamsSp.weight = (int) (range / 100f * 100f);
			layoutParamsCenter.weight = 100f - (int) (range / 100f * 100f);
		}else {
			layoutParamsSp.weight = (int) (mMyPref.getLyricsRange() / 100f * 100f);
			layoutParamsCenter.weight = 100f-(int) (mMyPref.getLyricsRange() / 100f * 100f);
		}
		layout.addView(convLayout, layoutParamsCenter);
		layout.addView(view, layoutParamsSp);
		
		if(view instanceof SpLyricsView){
			// Above range 50 a header of (layout height / 100) * (range - 50) px is put on the
			// lyrics view. Example: height 1000 and range 70 give 10 * 20 = 200 px. A layout not
			// yet measured has height 0 and gives a 0 px header.
			if (mMyPref.getLyricsRange()>50) {
				
				int height1 = (layout.getHeight()/100) * (mMyPref.getLyricsRange()-50);
				ViewGroup.LayoutParams layoutParams= mHeaderView.getLayoutParams();
				layoutParams.height = height1;
				mHeaderView.setLayoutParams(layoutParams);
				mLyricsView.removeHeaderView();
				mLyricsView.addHeaderView(mHeaderView);
			}else{
				mLyricsView.removeHeaderView();
			}	
		}
	}
	
	private void setLyricsDisplayPosition(LinearLayout layout, View view,boolean height) {
		setLyricsDisplayPosition(layout, view, height, -1);
	}
	
	/**
	 * メニューアイテム表示制御
	 * @param item
	 */
	private void checkMenuItem(MenuItem item) {
		// Menu items are hidden in the OEM version and shown otherwise.
		if (UtilFunc.isOEMVersion()) {
			item.setVisible(false);
		} else {
			item.setVisible(true);
		}
	}
	
	private void setActionBarNearbyIcon(final boolean nearOn) {

		// Runs on the UI thread. It finds the nearby item, sets the on or off icon, starts or
		// stops the animation and records the state in mNeaybyExecute. Without a menu or without
		// that item, mNeaybyExecute stays as it was.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mMenu != null ) {
					for (int i = 0; i < mMenu.size(); i++) {
						MenuItem item = mMenu.getItem(i);
						if (item.getItemId() == R.id.action_nearby) {
							int resourceID = R.drawable.mimasshi_off;
							if (nearOn) {
								Log.i(TAG, "Nearby ON");
								resourceID = R.drawable.mimasshi_on;
								mMenuNearbyHandler.removeCallbacksAndMessages(null);
								mMenuNearbyHandler.postDelayed(mMenuNearbyRunnable, 1000);
							} else {
								Log.i(TAG, "Nearby OFF");
								resourceID = R.drawable.mimasshi_off;
								mMenuNearbyHandler.removeCallbacksAndMessages(null);
							}
							Drawable iconDrawable = ResourcesCompat.getDrawable(getResources(), resourceID, null);
							ImageView iconView = new ImageView(getBaseContext());
							iconView.setImageDrawable(iconDrawable);
							item.setIcon(iconView.getDrawable());
							mNeaybyExecute = nearOn;
							checkMenuItem(item);
						}
					}
				}
			}
		});
	}

	/**
	 * The parameter is replaced by the loop; the lyrics item is found in mMenu and gets the
	 * selected icon while lyrics display is on.
	 */
	private void setActionBarLyricsIcon(MenuItem item) {
		if (mMenu != null) {
			for (int i = 0; i < mMenu.size(); i++) {
				item = mMenu.getItem(i);
				if (item.getItemId() == R.id.action_lyrics) {
					if (mMyPref.getLyricsDisplay()) {
						item.setIcon(getResources().getDrawable(R.drawable.lyrics_select));
					} else {
						item.setIcon(getResources().getDrawable(R.drawable.lyrics));
					}
					checkMenuItem(item);
				}
			}
		}
	}

	/**
	 * Sets the selected icon while the explanation view is visible and the plain one otherwise,
	 * then hides the item. A null argument skips everything.
	 */
	private void setActionBarInfoIcon(MenuItem item) {

		if (item == null) return;

		for (int i = 0; i < mMenu.size(); i++) {
			item = mMenu.getItem(i);
			if (mMenu != null &&
					item.getItemId() == R.id.action_explanation) {
				if (mExplanationSongView != null && mExplanationSongView.getVisibility() == View.VISIBLE) {
					item.setIcon(getResources().getDrawable(R.drawable.songinfo_select));
				} else {
					item.setIcon(getResources().getDrawable(R.drawable.songinfo));
				}

				item.setVisible(false);
				break;
			}
		}
	}

	/**
	 * Get Current Audio Info
	 * @return 
	 */
	public AudioPlayInfo getCurrentAudioInfo() throws RemoteException{
		// Null while unbound; otherwise the service's current snapshot.
		if( mService != null ) {
			return mService.GetInfo();
		}
		return null;
	}
	
	@Override
	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
	}

	@Override
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {

	}

	@Override
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {

	}

	@Override
	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {

	}

	/**
	 * Upward and sideways flicks start sharing: the icon is turned on, which sets mNeaybyExecute,
	 * then makePublishMessage(null, true) fetches info and takes the flick path. When called on
	 * the UI thread, runOnUiThread runs at once, so the flag is set before the publish checks it.
	 */
	@Override
	public void onCylaVoFlicked(CylaVoListener.X_DIRECTION direction) {
		// "フリックしてください。" Flicked
		switch (direction) {
			case TOP:
			case LEFT:
			case RIGHT:
			case LEFT_TOP:
			case RIGHT_TOP:
				setActionBarNearbyIcon(true);
				makePublishMessage(null,true);
				break;
			default:
				// others
				onCylaVoCanceled();
		}
		// Portrait Return , Button Enable
		mMenuNearby.setEnabled(true);
		// Orientation goes back to free with lyrics display on, portrait otherwise, and the nearby
		// item is usable again.
		setRequestedOrientation(mMyPref.getLyricsDisplay() ?
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onCylaVoCanceled() {
		// "フリックしてください。" cancelled
		Log.i(TAG, "Call/onCylaVoCanceled");
		// Playback resumes only if sendMessage(true) paused it for the confirm dialog.
		mMenuNearby.setEnabled(true);
		if( mRestart ) {
			try {
				mService.TogglePlay();
			} catch (Exception e) {
			}
		}
		// Portrait Return , Button Enable
		setRequestedOrientation(mMyPref.getLyricsDisplay() ?
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void doNegativeClick() {

	}

	@Override
	public void doPositiveClick() {

	}

	@Override
	public void onDismiss() {
		// Portrait Return
		setRequestedOrientation(mMyPref.getLyricsDisplay() ?
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Opens the bundled help page at the player sharing section.
	 */
	@Override
	public void onHelp() {
		Intent intent = new Intent(mActivity, BrowserActivity.class);
		intent.putExtra("URL", "file:///android_asset/help/index.html#p2_4__player03");
		intent.putExtra("BACK", false);
		startActivity(intent);
	}

	@Override
	public void onStopLyrics() {
		// Portrait Return
		setRequestedOrientation(mMyPref.getLyricsDisplay() ?
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Stopping sharing hides the room number, turns the icon off, cancels pending requests and
		// asks the server to delete the room.
		mRoomNumberArea.setVisibility(View.GONE);
		setActionBarNearbyIcon(false);
		unpublish();
		unpublish2();
	}

	@Override
	public void onStopLyricsCancel() {
		// Portrait Return
		setRequestedOrientation(mMyPref.getLyricsDisplay() ?
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onRestartLyrics() {
		// Portrait Return
		setRequestedOrientation(mMyPref.getLyricsDisplay() ?
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Play From Top
		try {
			// Seeks to the start and toggles playback; from the paused state left by the confirm
			// flow, this plays from the top.
			mService.Seek(0);
			mService.TogglePlay();
		} catch (RemoteException e) {
		}
	}

	@Override
	public void onContinueLyrics() {
		// Portrait Return
		setRequestedOrientation(mMyPref.getLyricsDisplay() ?
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Play
		try {
			// Toggles playback, which resumes the track paused by the confirm flow.
			mService.TogglePlay();
		} catch (RemoteException e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FrameLayout mOperationFrame = (FrameLayout) findViewById(
				R.id.operation_layout );

		// Portrait shows the action bar, counter, operation frame and share and card buttons;
		// landscape hides them.
		if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			getActionBar().show();
			mPlayListCounterView.setVisibility(View.VISIBLE);
			mOperationFrame.setVisibility(View.VISIBLE);
			mTwitterButton.setVisibility(View.VISIBLE);
			mSearchCardButton.setVisibility(View.VISIBLE);
		}
		else if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			getActionBar().hide();
			mPlayListCounterView.setVisibility(View.GONE);
			mOperationFrame.setVisibility(View.GONE);

			mTwitterButton.setVisibility(View.INVISIBLE);
			mSearchCardButton.setVisibility(View.INVISIBLE);
		}

		LinearLayout mLyricsLayout = (LinearLayout) findViewById(R.id.lyrics_layout);
		// Lyric text is resized for the new width: from the longest line when line views exist,
		// otherwise to fit 35 characters.
		ViewGroup vg = searchHaveTextView(mLyricsLayout);
		if (vg != null) {
			setBackCurPosListerner(vg);
		}else{
			float size = getTextSize(0);
			mLyricsView.setLineTextSizeAll(0, size);
			mLyricsView.setLineAutoSizeTextTypeUniformWithConfiguration(Lyrics.Script.ROMANIZATION, 12, (int) size, 1, 0);
		}
	}

	/**
	 * Depth-first search that descends only into children whose class name, after the package, is
	 * exactly SpLyricsView or LinearLayout. It returns the parent group of the first lyric line
	 * found, or null.
	 */
	private ViewGroup searchHaveTextView(ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View view = vg.getChildAt(i);
			String type = getViewType(view);

			if (type.contentEquals("SpLyricsView$LyricsLineView")) {
				return vg;
			}else if (type.contentEquals("SpLyricsView") || type.contentEquals("LinearLayout")) {
				ViewGroup vvg = searchHaveTextView((ViewGroup)view);
				if (vvg != null){
					return vvg;
				}
			}
		}

		return null;
	}

	/**
	 * 歌詞ビューを切り替える。
	 * @param type 歌詞ビューの種別
	 */
	private void showLyricsView(int type) {
		/* 画面表示対象のオブジェクト */
		View visibleObject = null;
		/* 画面非表示対象のオブジェクト */
		View invisibleObject = null;
		
		// A layer already showing leaves both objects null, so switchViews does nothing; only a
		// newly shown layer fades in while the previous one fades out.
		switch (type) {
		case LYRICS_LAYER:
			// Before the lyrics become visible, the text is sized from the longest line, or for 35
			// characters when there are no lines.
			if (!mLyricsShown) {	/* 歌詞ビューが非表示だった場合、表示する。 */
				visibleObject = findViewById(R.id.lyrics_layout);
				ViewGroup vg = searchHaveTextView((ViewGroup)visibleObject);
				if (vg != null){
					if (setBackCurPosListerner(vg)){
						;
					}else{
						float size = getTextSize(0);
						mLyricsView.setLineTextSizeAll(0, size);
						mLyricsView.setLineAutoSizeTextTypeUniformWithConfiguration(Lyrics.Script.ROMANIZATION, 12, (int) size, 1, 0);
					}
				}else{
					float size = getTextSize(0);
					mLyricsView.setLineTextSizeAll(0, size);
					mLyricsView.setLineAutoSizeTextTypeUniformWithConfiguration(Lyrics.Script.ROMANIZATION, 12, (int) size, 1, 0);
				}
				mLyricsShown = true;
				
				// Whichever of progress or error was showing is the one hidden.
				if (mProgressShown) {	/* プログレスがあった場合、非表示にする。 */
					invisibleObject = findViewById(R.id.lyrics_progress);
					mProgressShown = false;
				}
				else {
					invisibleObject = findViewById(R.id.lyrics_error);
					mErrorShown = false;
				}
			}

			// アクセス結果表示
			mApplication.analyticsEventInfo.setWelmerex(true);
			break;
			
		case PROGRESS_LAYER:
			if (!mProgressShown) {	/* プログレスが非表示だった場合、表示する。 */
				visibleObject = findViewById(R.id.lyrics_progress);
				mProgressShown = true;
				
				if (mLyricsShown) {	/* 歌詞ビューが表示中だった場合、非表示にする。 */
					invisibleObject = findViewById(R.id.lyrics_layout);
					mLyricsShown = false;
				}
				else {
					invisibleObject = findViewById(R.id.lyrics_error);
					mErrorShown = false;
				}
			}
			break;
			
		case ERROR_LAYER:
			if (!mErrorShown) {	/* エラーが非表示だった場合、表示する。 */
				visibleObject = findViewById(R.id.lyrics_error);
				mErrorShown = true;
				
				if (mLyricsShown) {	/* 歌詞ビューが表示中だった場合、非表示にする。 */
					invisibleObject = findViewById(R.id.lyrics_layout);
					mLyricsShown = false;
				}
				else {
					invisibleObject = findViewById(R.id.lyrics_progress);
					mProgressShown = false;
				}
			}
			break;
			
		default:
				break;
		}
		
		// Timing panel state is checked again because mErrorShown may have changed above.
		if (mMyPref.getLyricsDisplay()) {
			setLyricsTiming(mbTimingFlag,false);
		}
		switchViews(visibleObject, invisibleObject);
	}
	
	private void switchViews(View visibleObject, View invisibleObject) {
		// Both animations start and the visibility change is applied at once; nothing happens
		// unless both views are given.
		if (visibleObject != null && invisibleObject != null) {
			Animation hide_anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			invisibleObject.startAnimation(hide_anim);
			
			Animation show_anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			visibleObject.startAnimation(show_anim);
			
			// 非表示状態に切り替え
			invisibleObject.setVisibility(View.GONE);
			// 表示状態に切り替え
			visibleObject.setVisibility(View.VISIBLE);
		}
	}

	private void loadLyrics(AudioPlayInfo curInfo) 
	{
		// Does nothing until setupActivity has built the loader. The progress layer shows and the
		// view is stopped and cleared before the new request, so old lines do not stay visible
		// while it loads.
		if( mLyricsLoader == null ) return;
		showLyricsView(PROGRESS_LAYER);
		
		if (mLyricsView != null) {
			mLyricsView.stop();
			mLyricsView.clear();
		}

        // 歌詞を読み込む
        if( mLyricsParams == null ) mLyricsParams = new Bundle();
        mLyricsParams.clear();
        
        mLyricsParams.putString( "lyricsType", SpLyricsType.WSY.getValue() );
        // The record is keyed by file path; a new file gets timing 40 and an empty lyrics id.
        mLyricsInfoDto = loadLyricsDB(curInfo.mPath);
        if(mLyricsInfoDto == null ) {
			 mLyricsInfoDto = new LyricsInfoDto();
			 LyricsInfoDto lyricsDto = mLyricsInfoDto;
			 lyricsDto.setFileId( curInfo.mPath );
			 lyricsDto.setLyricsTiming(40);
			 lyricsDto.setLyricsId("");
        }
        
		 // Without a lyrics id the request searches by title, artist, album and duration for one
		 // result; with an id it asks for that id. The result arrives in mLyricsListener.
		 if( mLyricsInfoDto.getLyricsId().contentEquals("") ) {
			 mLyricsParams.putString( "index", "0" );
			 mLyricsParams.putString( "maxCount", "1");
			 mLyricsParams.putString( "key_title", curInfo.mMetaTitle);
			 mLyricsParams.putString( "key_artist", curInfo.mMetaArtist);
			 mLyricsParams.putString( "key_album", curInfo.mMetaAlbum );
			 mLyricsParams.putString( "key_duration", String.valueOf(curInfo.mDuration));
		 }
		 else{
				mLyricsParams.putString( "key_lyricsId", mLyricsInfoDto.getLyricsId() );
				mLyricsParams.putString( "key_duration", String.valueOf(curInfo.mDuration));
		 }

		// ロマージャ
		if (mMyPref.getLyricsRomaji()) {
			mLyricsParams.putString("with_romanized", "1");
		}

        mLyricsLoader.execute(mLyricsParams, mLyricsListener);
        // The file's timing is applied right after the request, before any result arrives.
        setLyricsTimingValue();
	}

	
	// 検索カードへの追加ダイアログ
	public void onItemAddSearchCard(final PlayListFragment.fragment_type mFtype, final ArrayList<TrackData> mAddingItems, final String songName) {
		// Ignored while the timing panel is open. The list shows all search cards with an add-new
		// footer row, whose position equals the card count.
		if (mbTimingViewDisplayed) return;
		final Dialog searchCardDialog = new Dialog(this);

		searchCardDialog.setTitle(getString(R.string.title_add_song_to_playlist_dialog, songName));
		((TextView)searchCardDialog.findViewById(android.R.id.title)).setSingleLine(false);
		DialogUtil.setWidthDialog(this, searchCardDialog, R.layout.searching_card_dialog, 0.9f);
		ListView lvSearchingCard = (ListView)searchCardDialog.findViewById(R.id.lvListSearchCard) ;
		SearchCardDBManager searchCardDBManager = new SearchCardDBManager(mActivity) ;
		final List<SearchingCard> listSearchingCard = searchCardDBManager.getAllSearchCard();

		final SearchingCardAdapter searchingCardAdapter = new SearchingCardAdapter(listSearchingCard, this);
		lvSearchingCard.addFooterView(getLayoutInflater().inflate(R.layout.seaching_card_add_new, null));
		lvSearchingCard.setAdapter(searchingCardAdapter);

		searchCardDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchCardDialog.dismiss();
			}
		});

		lvSearchingCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == listSearchingCard.size()) {
					showDialogAddSearchCard(new IAddSearchCardListener() {
						@Override
						public void onAddClick(String txtNewCardName) {
							// Names over 100 characters are rejected, and a new card is added only
							// while fewer than 100 cards exist; it goes to the top of the list.
							if(txtNewCardName.length() > 100){
								String messageFormat = String.format(getResources().getString(R.string.maximum_searchcard_name_message), 100);
								DialogUtil.showAlertDialog(mActivity, messageFormat);
								return;
							}
							SearchingCard newSearchingCard = new SearchingCard(txtNewCardName) ;
							SearchCardDBManager searchCardDBLocalManager = new SearchCardDBManager(mActivity);
							int numberSearchCard = searchCardDBLocalManager.getCountFromTable("searching_card");
							if(numberSearchCard < 100) {
								newSearchingCard.setId((int) searchCardDBLocalManager.addSearchingCard(newSearchingCard));
								listSearchingCard.add(0, newSearchingCard);
								searchingCardAdapter.notifyDataSetChanged();
							} else {
								String messageFormat = String.format(getResources().getString(R.string.maximum_searchcard_message), 100);
								DialogUtil.showAlertDialog(mActivity, messageFormat);
							}
						}
					});
				} else {
					SearchingCard searchingCard = (SearchingCard) searchingCardAdapter.getItem(position);

					SearchCardDBManager cardDBManager = new SearchCardDBManager(mActivity);
					int countSong = cardDBManager.getCountbyId("song_card", searchingCard.getId());
					int preMaxOrderIndex = (int) cardDBManager.getMaxOrder(searchingCard.getId());
					// Order limit for 1000 songs per card: count 990 and max order 5000 give 5000
					// + 10 = 5010.
					int maxOrderIndex = preMaxOrderIndex + (1000 - countSong);

					// Type 0 is a track, 1 an album and 2 an artist.
					int type = 0;
					if (mFtype == PlayListFragment.fragment_type.album) {
						type = 1;
					} else if (mFtype == PlayListFragment.fragment_type.artist) {
						type = 2;
					}

					// A true result shows the 1000-song limit message; otherwise the added-to-card
					// message.
					if (cardDBManager.addListTrackDataToSearchCard(mAddingItems, preMaxOrderIndex, type, searchingCard.getId(), maxOrderIndex)) {
						String messageFormat = String.format(getResources().getString(R.string.maximum_songcard_message), 1000);
						DialogUtil.showAlertDialog(mActivity, messageFormat);
					} else {
						String messageFormat = String.format(getResources().getString(R.string.msg_added_playlist), searchingCard.getName());
						DialogUtil.showAlertDialog(mActivity, messageFormat);
					}

					searchCardDialog.dismiss();
				}
			}
		});

		searchCardDialog.show();
	}

	private void showDialogAddSearchCard(final IAddSearchCardListener listener) {
		final Dialog addNewDialog = new Dialog(mActivity);
		addNewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		DialogUtil.setWidthDialog(this, addNewDialog, R.layout.add_new_search_card_dialog, 0.9f);

		final EditText edit = (EditText)addNewDialog.findViewById(R.id.editAddNewCard);
		TextView dialogTitle = (TextView) addNewDialog.findViewById(R.id.tvDialogTitle);

		dialogTitle.setText(R.string.searching_card_add_new_dialog_title);

		// Input is capped at 100 characters. The hint is the current date in the configured name
		// format and becomes the card name when OK is tapped with blank text.
		int maxLength = 100;
		edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});

		//新規カード作成処理.
		final Date date = new Date();
		final String strDate = new SimpleDateFormat(getString(R.string.text_add_favolite_new_name_format)).format(date);

		edit.setHint(strDate);
		edit.setSelection(edit.getText().toString().length());

		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard Go action adds only non-empty text and does not trim it; OK trims
				// and falls back to the date.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					if (edit.getText() != null && !edit.getText().toString().isEmpty()) {
						listener.onAddClick(edit.getText().toString());
						addNewDialog.dismiss();
					}
					return true;
				}
				return false;
			}
		});

		addNewDialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String txtNewCardName = edit.getText().toString().trim();
				String strDatePost = "";
				if(txtNewCardName.isEmpty()){
					strDatePost = strDate;
				}else{
					strDatePost = txtNewCardName;
				}
				listener.onAddClick(strDatePost);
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
		// The keyboard is shown 100 ms after the dialog appears.
		edit.postDelayed(new Runnable() {
			@Override
			public void run() {
				CommonUtils.showKeyboard(edit, AudioPlayerActivity.this);
			}
		}, 100);
	}

/**
 * Receives the name chosen in showDialogAddSearchCard.
 */
private interface IAddSearchCardListener {
		void onAddClick(String txtNewCardName);
	}

	private void setupActivity() {
		// Builds the screen, reads the playlist source, starts polling and prepares the lyrics
		// views. It must run before goToOnResume, which relies on the views found here.
		setContentView(R.layout.activity_player);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		album_info = (LinearLayout)findViewById(R.id.album_info);
		mExplanationSongView =(RelativeLayout) findViewById(R.id.explanation_song_view);
		mExplanationSongView.setVisibility(View.GONE);
		// プレイリスト
		mPlayListCounterView = (TextView)findViewById(R.id.playlist_counter);
		
		// タイトル
		mTitleView = (TextView)findViewById(R.id.track_title);
		
		// アーティスト
		mArtistView = (TextView)findViewById(R.id.track_artist);
		
		// 再生位置
		mCurTimeView = (TextView)findViewById(R.id.curtime);
		
		// 再生時間
		mTotalTimeView = (TextView)findViewById(R.id.totaltime);
		// 検索カード
		mSearchCardButton = (ImageView) findViewById(R.id.search_card) ;
		// 再生/一時停止
		mPlayButton = (ImageButton)findViewById(R.id.playcontrol);
		
		// 前へ
		mPrevButton = (ImageButton)findViewById(R.id.prevcontrol);
		
		// 次へ
		mNextButton = (ImageButton)findViewById(R.id.nextcontrol);

		mRepeatButton = (ImageButton)findViewById(R.id.repeatcontrol);
		
		mShuffleButton = (ImageButton)findViewById(R.id.shufflecontrol);
		
		// ジャケット
		mJacketView = (ImageView)findViewById(R.id.artwork);
		
		// リモートリンクアイコン
		mRemoteLinkIndicator = (ImageView)findViewById(R.id.remotelink_indicator);
		
		// リモートリンク接続状態
		mRemoteLinkMessage = (TextView)findViewById(R.id.remotelink_message);
		
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		
		// TwitterButton
		mTwitterButton = (ImageButton)findViewById(R.id.twitterbutton);

		mPlayerControlLayout = (LinearLayout) findViewById(R.id.player_control_layout);
		mRoomNumberLayout = (RelativeLayout) findViewById(R.id.room_number_layout);
		mRoomNumberLayout.setVisibility(View.INVISIBLE);

		mChangePanelLayout = (RelativeLayout) findViewById(R.id.change_panel_layout);
		mChangePanelLayout.setVisibility(View.INVISIBLE);

		mLeftButton = (ImageButton)findViewById(R.id.navigate_left);
		mRightButton = (ImageButton)findViewById(R.id.navigate_right);

		mRoomNumberTextView = (TextView) findViewById(R.id.tv_room_number);

		mRoomNumberArea = (LinearLayout)findViewById(R.id.ll_room_area);
		mRoomNumberTextView2 = (TextView)findViewById(R.id.tv_room_num);
		mRoomNumberArea.setVisibility(View.GONE);

		// コントローラボタン等の設定
		mPrevButton.setOnClickListener(mControllerListener);
		mNextButton.setOnClickListener(mControllerListener);
		mPlayButton.setOnClickListener(mControllerListener);
		mRepeatButton.setOnClickListener(mControllerListener);
		mShuffleButton.setOnClickListener(mControllerListener);
		mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		mSearchCardButton.setOnClickListener(mAddSearchCardListener);

		mTwitterButton.setOnClickListener(mControllerListener);

		/* テストモードで動作するか？をメタデータから抽出 */
		ApplicationInfo appInfo = null;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(mActivity, getString(R.string.error_get_metadata), Toast.LENGTH_LONG).show();
		}

		TextView textViewTestMode;
		textViewTestMode = (TextView) findViewById(R.id.textViewTestMode);
		if (appInfo != null) {
			boolean mTestMode;
			// Test mode comes from the package meta-data; the test-mode label is visible only when
			// it is true.
			mTestMode = appInfo.metaData.getBoolean("jp.welmerex.sdk.TestMode");

			if (!mTestMode) {
				textViewTestMode.setVisibility(View.GONE);
			} else {
				textViewTestMode.setVisibility(View.VISIBLE);
			}
		}
		mPlayingTime = intent.getIntExtra("PLAYING_TIME", 0);
		mDuration = intent.getIntExtra("DURATION", 0);
		mStartTime = intent.getLongExtra("START_TIME", 0L);
		mStartPosition = intent.getIntExtra("POSITION", -1);

		@SuppressWarnings("unchecked")
		ArrayList<TrackData> tmplist = (ArrayList<TrackData>)intent.getSerializableExtra("PLAYLIST");
		if( tmplist != null ) {
			// プレイリストの設定
			try {
				// Root path drops segments 0 and 1 and appends FOLDER. Example: "/mnt/sdcard/box"
				// splits into "", "mnt", "sdcard", "box" and gives "/sdcard/box/cdreco".
				String[] pathSegments = mMyPref.GetBoxRootPath().split("/");

				// 先頭2つのセグメントは使わない
				String rootPath = "";
				for( int i=0; i< pathSegments.length; i++) {
					if( i ==1 ) {
						continue;
					} else if( i != 0 ) {
						rootPath = rootPath + "/" + pathSegments[i];
					}
				}
				rootPath = rootPath + FOLDER;

				ArrayList<AudioPlayItem> tmpAudioList = new ArrayList<AudioPlayItem>();
				for(TrackData track : tmplist){
					AudioPlayItem item = new AudioPlayItem();
					// An existing local file is preferred; otherwise the track gets a loopback
					// HTTP path made of rootPath, nasDirPath and nasFilePath; otherwise "NONE",
					// which is still added because it is non-empty.
					if( track.localDirPath != null && track.localFilePath != null
							&& SDUtil.checkFileExist(track.localDirPath+"/"+track.localFilePath) ) {
						item.mPath = track.localDirPath+"/"+track.localFilePath;
					} else if( track.nasDirPath != null && track.nasFilePath != null )  {
						item.mPath = "http://127.0.0.1" + rootPath + track.nasDirPath + "/" + track.nasFilePath;
					} else {
						item.mPath = "NONE";
					}

					item.mAlbum = track.Album;
					item.mArtist = track.Artist;
					item.mTitle = track.Title;
					item.mJacket = track.Artwork;

					if( item.mPath != null && !item.mPath.trim().isEmpty()) {
						tmpAudioList.add(item);
					}
				}
				mPlayList = tmpAudioList;
				mOnBindSetList = true;
			} catch (Exception e) {
				/* 何もしない*/
			}
		}

		// 作成したプレイリストファイルが設定されていたときだけ処理
		String playListFile = intent.getStringExtra("PLAYLISTFILE");
		// The file holds records of an optional line carrying the album artist after its first 16
		// characters, then path, album, artist, title, jacket and two ids. A missing or blank path
		// ends reading, and loopback paths get rootPath inserted after the host.
		boolean bBackupFileCreate = false;
		if( playListFile != null ) {
			try {
				String[] pathSegments = mMyPref.GetBoxRootPath().split("/");

				String rootPath = "";
				for( int i=0; i< pathSegments.length; i++) {
					if( i ==1 ) {
						continue;
					} else if( i != 0 ) {
						rootPath = rootPath + "/" + pathSegments[i];
					}
				}
				rootPath = rootPath + FOLDER;

				File f = new File(playListFile);
				ArrayList<AudioPlayItem> tmpAudioList = new ArrayList<AudioPlayItem>();
				FileReader fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);

				while(true){

					AudioPlayItem item = new AudioPlayItem();
					String albumArtist = br.readLine();
					if( albumArtist != null && albumArtist.contains("##ALBUM_ARTIST##") ) {
						item.mAlbumArtist = albumArtist.substring(16);
						item.mPath = br.readLine();
					} else {
						item.mPath = albumArtist;
					}

					if( item.mPath == null || item.mPath.trim().isEmpty()) {
						break;
					} else {
						if (item.mPath.startsWith("http://127.0.0.1/")) {
							item.mPath = item.mPath.replaceFirst("http://127.0.0.1/", "http://127.0.0.1" + rootPath + "/");
						}
					}

					if(item.mPath != null && item.mPath.isEmpty() == false && item.mPath.equals("NONE") == false) {
						// At least one real path, not "NONE", must appear; otherwise the screen
						// closes after reading.
						bBackupFileCreate = true;
					}
					item.mAlbum = br.readLine();
					item.mArtist = br.readLine();
					item.mTitle = br.readLine();
					item.mJacket = br.readLine();
					item.albumDBId = br.readLine();
					item.msAlbumId = br.readLine();

					if( item.mPath != null && !item.mPath.trim().isEmpty()) {
						tmpAudioList.add(item);
					}
				}

				// After reading, the file is copied to playlist.bak in the cache directory, which
				// the notification path below reads back.
				br.close();
				fr.close();

				// リストア用のプレイリストファイルコピーを保存する。
				MiscFunc.CopyFile(playListFile, getCacheDir()+"/playlist.bak");

				mPlayList = tmpAudioList;
				mOnBindSetList = true;

			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e){
				e.printStackTrace();
			}
			if (!bBackupFileCreate){
				finish();
			}
		}

		mPlayListTitle = intent.getStringExtra("PLAYLISTTITLE");
		final String backupPlayListFileName = getCacheDir()+"/playlist.bak";
		// 通知領域からの復帰処理
		if( intent.getBooleanExtra("fromNotification", false) && new File(backupPlayListFileName).exists() ) {
			// Restoring from a notification reads the cached copy in the same format and picks
			// playingNo, default 0; the service list is replaced only if playback has not started.
			try {
					String[] pathSegments = mMyPref.GetBoxRootPath().split("/");

					String rootPath = "";
					for( int i=0; i< pathSegments.length; i++) {
						if( i ==1 ) {
							continue;
						} else if( i != 0 ) {
							rootPath = rootPath + "/" + pathSegments[i];
						}
					}
					rootPath = rootPath + FOLDER;

					File f = new File(backupPlayListFileName);
					ArrayList<AudioPlayItem> tmpAudioList = new ArrayList<AudioPlayItem>();
					FileReader fr = new FileReader(f);
					BufferedReader br = new BufferedReader(fr);

					while(true) {
						AudioPlayItem item = new AudioPlayItem();
						String albumArtist = br.readLine();
						if( albumArtist != null && albumArtist.contains("##ALBUM_ARTIST##") ) {
							item.mAlbumArtist = albumArtist.substring(16);
							item.mPath = br.readLine();
						} else {
							item.mPath = albumArtist;
						}

						if( item.mPath == null || item.mPath.trim().isEmpty()) {
							break;
						} else {
							if (item.mPath.startsWith("http://127.0.0.1/")) {
								item.mPath = item.mPath.replaceFirst("http://127.0.0.1/", "http://127.0.0.1" + rootPath + "/");
							}
						}

						item.mAlbum = br.readLine();
						item.mArtist = br.readLine();
						item.mTitle = br.readLine();
						item.mJacket = br.readLine();
						item.albumDBId = br.readLine();
						item.msAlbumId = br.readLine();

						if( item.mPath != null && !item.mPath.trim().isEmpty()) {
							tmpAudioList.add(item);
						}
					}
					br.close();
					fr.close();

					mPlayList = tmpAudioList;
					mOnBindSetListIfStop = true;
					mStartPosition = intent.getIntExtra("playingNo", 0);

			} catch (Exception e) {
				/** nop */
			} catch (OutOfMemoryError e){
				//何もしない。
			}
		}
		// Blank album, artist or title, and an artist of "<unknown>", become the unknown strings.
		// With no playlist supplied mPlayList is null and the exception is dropped.
		try {
			// プレイリスト情報のノーマライズ
			for (final AudioPlayItem item : mPlayList) {
				if (item.mAlbum == null || item.mAlbum.equals("")) {
					item.mAlbum = getString(R.string.unknown_album);
				}
				if (item.mArtist == null
						|| item.mArtist.equals("")
						|| item.mArtist.equals("<unknown>")) {
					item.mArtist = getString(R.string.unknown_artist);
				}
				if (item.mTitle == null || item.mTitle.equals("")) {
					item.mTitle = getString(R.string.unknown_title);
				}
			}
		}catch (Exception e) {

		}

		
		// Polling starts here as well as in goToOnResume; the null check keeps a single thread.
		if (mPollingThread == null) {
			mPollingThread = new PollingThread();
			mPollingThread.start();
		}
		
		mLyricsErrMsg = new LyricsErrorMsg(this);
		 
		// Spacer header for the lyrics view, 60 dp to start. Example: density 2.0 gives 120 px.
		// setLyricsDisplayPosition later sets its real height.
		mHeaderView = new View(this);
		float scale = getResources().getDisplayMetrics().density;
		int size = (int) (60*scale);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size);
		mHeaderView.setLayoutParams(lp);
		
		mLyricsView = (SpLyricsView) findViewById(R.id.lyrics);
		mLyricsView.setLineTextColorAll(mLyricsView.getLineTextColors(Lyrics.Script.ORIGINAL));
		mLyricsView.setLineAnimationColorAll(mLyricsView.getLineAnimationColors(Lyrics.Script.ORIGINAL));
		mLyricsView.setLineLayoutGravityAll(Gravity.CENTER_HORIZONTAL);
		mLyricsView.setLineGravityAll(Gravity.CENTER_HORIZONTAL);
		// The lyrics view reads position and playing state through this activity's
		// MediaPlayerControl methods.
		mLyricsView.setMediaPlayer((MediaController.MediaPlayerControl)this);
		mLyricsType = SpLyricsType.UNDEFINED;

		LyricsDisplay(mMyPref.getLyricsDisplay());
		refreshLyricsView();

		// The loader is created after the first LyricsDisplay call and is bound to the lyrics
		// view; loadLyrics returns early until it exists.
		SpRestClientBuilder builder = new SpRestClientBuilder();
		builder.setContext(this);
		builder.setRequest(SpRestRequest.LYRICS);
		builder.setLyricsView(mLyricsView);
		mLyricsLoader = builder.create();
		
		TextView tvTime = (TextView)findViewById(R.id.text_lyrics_timing);
		mbTimingFlag = false;
		mvTimingView = tvTime;
		tvTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			mbTimingFlag =!mbTimingFlag;
			setLyricsTiming(mbTimingFlag,true);
			}
		});

		mSongExplanationControl = new SongExplanationControl( this, getFragmentManager(), mExplanationSongView);
		mSongExplanationControl.setOnSelectAlbumCallback(new OnExplanationCallback(){

			@Override
			public void onLeftButtonClicked(){

				if( mMenuLyric != null ) {
					mMenuLyric.setEnabled(true);
				}
				if (mExplanationSongView.getVisibility() == View.VISIBLE) {
					mExplanationSongView.setVisibility(View.GONE);
					setActionBarInfoIcon(mMenuInfo);
				}
			}

			@Override
			public void onCancelButtonClicked() {
				setActionBarInfoIcon(mMenuInfo);
			}

			@Override
			public void onRightButtonClicked() {

			}

		});

		// Marks the screen active for the lyrics listener; onStop clears it and onRestart sets it
		// again.
		mMyPreferences.putAudioPlayerActivity(true);

		// 起動元の指定が無い場合は画面を閉じる
		if( intent.getStringExtra("launchActivity") == null ) {
			// Without a launchActivity extra the screen closes; on the first boot the playlist
			// screen is opened first.
			if( mApplication.bootCount == 0 ) {
				Intent it = new Intent(this, PlayListActivity.class);
				startActivity(it);
			}

			Log.e("PlayerTrace", "return to home");

			finish();
			return;
		}

		if( UtilFunc.isOEMVersion() == false ) {
			// One-time layout listener: once the nearby action view exists it removes itself and
			// centers the description dialog on that icon. Example: location (900, 100), size
			// 96x96 and status bar 48 give cx 948, cy 100, radius 48.
			album_info.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					final View sharelyric = findViewById(R.id.action_nearby);
					if( sharelyric != null){
						Log.i(TAG, "Display DescriptionLyricsShareDialogFragment!!");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							album_info.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							album_info.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
						final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
						int statusBarHeight = 0;
						if (resourceId > 0) {
							statusBarHeight = getResources().getDimensionPixelSize(resourceId);
						}
						int[] location = new int[2];
						sharelyric.getLocationInWindow(location);
						int cx = location[0] + (sharelyric.getWidth() / 2);
						int cy = location[1] + (sharelyric.getHeight() / 2) - statusBarHeight;
						Rect outRect = new Rect(location[0],  location[1], location[0] + sharelyric.getWidth(), location[1] + sharelyric.getHeight());
						int radius = Math.max(outRect.width(), outRect.height()) / 2;
						Log.i(TAG, "### location[0]=" + location[0] + " location[1]=" + location[1] + " view.getWidth()=" + sharelyric.getWidth() + " view.getHeight()=" + sharelyric.getHeight() + " statusBarHeight=" + statusBarHeight);
						DescriptionLyricsShareDialogFragment descriptionLyricsShareDialogFragment = DescriptionLyricsShareDialogFragment.newInstance(R.layout.dialog_share_lyrics_description, cx, cy, radius, 16 );
						descriptionLyricsShareDialogFragment.showIsOneTimeDescription(mActivity, getFragmentManager(), descriptionLyricsShareDialogFragment.getClass().getSimpleName(), TAG);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
			});
		}
		// Lyrics Return
		setRequestedOrientation(mMyPref.getLyricsDisplay() ?
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Starting in landscape hides the action bar, counter and operation frame and sizes lyrics
		// for 35 characters.
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

			FrameLayout mOperationFrame = (FrameLayout) findViewById(
					R.id.operation_layout );

			getActionBar().hide();
			mPlayListCounterView.setVisibility(View.GONE);
			mOperationFrame.setVisibility(View.GONE);
			float textSize = getTextSize(0);
			mLyricsView.setLineTextSizeAll(0, textSize);
			mLyricsView.setLineAutoSizeTextTypeUniformWithConfiguration(Lyrics.Script.ROMANIZATION, 12, (int) textSize, 1, 0);
		}

		// A stored room number is shown at start.
		if (mMyPref.getRoomNumber() != null && !mMyPref.getRoomNumber().isEmpty()) {
			mRoomNumberArea.setVisibility(View.VISIBLE);
			mRoomNumberTextView2.setText(String.valueOf(mMyPref.getRoomNumber()));
		}
	}

	private void goToOnResume() {
		// The service is started before binding because bindService with flags 0 does not create
		// it. On API 26 and later it starts as a foreground service.
		mApplication.setNotRestoreScreen(false);

		if( mService == null ) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(new Intent(this, AudioPlayService.class));
				} else {
					startService(new Intent(this, AudioPlayService.class));
				}
			} catch (IllegalStateException e) {
				// If the plain start throws IllegalStateException, the foreground start is tried
				// again on API 26 and later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(new Intent(this, AudioPlayService.class));
				}
			}

			bindService(
					new Intent(this, AudioPlayService.class),
					mServiceConnection, 0);
		}

		if (mPollingThread == null) {
			mPollingThread = new PollingThread();
			mPollingThread.start();
		}

		// ルーム番号の保持状態に合わせてアイコンを切り替える
		if (mMyPref.getRoomNumber() != null && !mMyPref.getRoomNumber().isEmpty()) {
			if(!mNeaybyExecute) {
				setActionBarNearbyIcon(true);
			} else {
				setActionBarNearbyIcon(false);
				mRoomNumberArea.setVisibility(View.GONE);
			}
		} else {
			setActionBarNearbyIcon(false);
			mRoomNumberArea.setVisibility(View.GONE);
		}

		// Any previous remote-link monitor is stopped before a new one starts, so only one timer
		// runs.
		if (mRemoteLinkTimer != null) {
			MyApplication.StopRemoteLinkLoginMonitor(mRemoteLinkTimer);
		}
		mRemoteLinkTimer = MyApplication.StartRemoteLinkLoginMonitor();

		// A finish-edit flag set in the application closes this screen on resume.
		if (((MyApplication)getApplication()).getFinishEditFlag()) {
			Log.e("PlayerTrace", "goToOnResume return to home");
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE) {
			// A grant runs setupActivity and goToOnResume, since onResume already ran without
			// them. A denial with a rationale available closes the screen; otherwise the user is
			// offered the settings screen.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setupActivity();
				goToOnResume();
			} else {
				boolean shouldShowRequestPermission = false;
				String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
				if(Build.VERSION.SDK_INT < 16) {
					permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				}
				shouldShowRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

				if (shouldShowRequestPermission) {
					deleteTempFile();
					mMyPref.setRestorePlayFlg(false);
					finish();
				} else {
					showDialogSettingPermission();
				}
			}
		}
	}

	private void shareToTwitter() {
		// Ignored while the timing panel is open. The post text is title and artist, then the
		// state and app name as hashtags, then the link; the link is left out in the OEM version.
		if (mbTimingViewDisplayed) return;
		AudioPlayInfo currentAudioInfo = null;
		String state = getString(R.string.twitter_player_state);
		int appNameIdentifier = getResources().getIdentifier("app_name", "string", getPackageName());
		String app = getResources().getString(appNameIdentifier);
		// Spaces are removed so the app name forms one hashtag: "My App" becomes "MyApp".
		app = app.replace(" ", "");
		String txt;
		if(mService != null) {
			try {
				currentAudioInfo = mService.GetInfo();
				String title = currentAudioInfo.mMetaTitle;
				String artist = currentAudioInfo.mMetaArtist;
				txt = title + " / " + artist + "\n" + "#" + state + " #" + app + "\n" + CDRECO_WORLD;
				// If an OEM version, is except for the URL.
				if (UtilFunc.isOEMVersion()) {
					txt = title + " / " + artist + "\n" + "#" + state + " #" + app;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return;
			}
		} else {
			txt = "#" + state + " #" + app + "\n" + CDRECO_WORLD;
			// If an OEM version, is except for the URL.
			if(UtilFunc.isOEMVersion()) {
				txt = "#" + state + " #" + app;
			}
		}
		String message = Uri.encode(txt);

		Intent intent =new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("twitter://post?message=" + message));

		int size = getPackageManager().queryIntentActivities(intent, 0).size();

		if(size <= 0) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.twitter_dialog_title)
			.setMessage(R.string.twitter_dialog_message)
			.setPositiveButton(R.string.twitter_dialog_ok, null)
			.show();
		} else {
			recordAnalyticsTwitter(currentAudioInfo);
			startActivity(intent);
		}
	}

	private void recordAnalyticsTwitter(AudioPlayInfo info) {
		String artistName = "";
		String albumName = "";
		String artistName1 = "";
		String songName = "";
		if(info != null){
			// Each parameter key takes the field it is assigned here; all four values are empty
			// strings when info is null.
			albumName = info.mMetaAlbumArtist;
			artistName = info.mMetaAlbum;
			artistName1 = info.mMetaArtist;
			songName = info.mMetaTitle;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("album_artist", albumName);
		params.put("album", artistName);
		params.put("artist", artistName1);
		params.put("title", songName);
		mApplication.analyticsManager.recordLog("tweet", params, null);
		mApplication.analyticsManager.submitLog();
	}

	private void deleteTempFile() {
		// Deletes the file named by PLAYLISTFILE. When the extra is absent, new File(null) throws
		// NullPointerException, which the catch prints.
		try {
			Intent intent = getIntent();
			String path = intent.getStringExtra("PLAYLISTFILE");
			File f = new File(path);
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDialogSettingPermission() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlayerActivity.this);
		builder.setMessage(R.string.msg_open_setting)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens this app's details screen for result REQUEST_CODE, so returning
						// relaunches the activity; Cancel deletes the temporary file, clears the
						// restore flag and closes.
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivityForResult(intent, REQUEST_CODE);
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteTempFile();
						mMyPref.setRestorePlayFlg(false);
						finish();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
