/*
 * Shows lyrics shared by another device that is identified by a room number. Once the room-number
 * fragment reports a number, the activity polls a server for what that room is playing. It keeps
 * only the newest distinct message in a one-row list, and loads timed lyrics for it when the row
 * is tapped or the receive dialog is dismissed. The lyrics view drives its highlighting by calling
 * back into this activity as a media-player control, which derives the sender's playback position
 * from the application's network-time fields. Switching sharing off (on pause or on a key press)
 * cancels polling, clears the list and fades the room-number screen back in.
 */
package com.evrenia.lyrics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.playlist.PlayListAdapter;
import com.evrenia.smq.GetinfoRequest;
import com.evrenia.smq.GetinfoResponce;
import com.evrenia.smq.SmqClient;
import com.evrenia.util.CircleView;
import com.valvotia.android.sdk.Lyrics;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import jp.wellavio.cdreco.R;
import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpLyricsType;
import jp.welmerex.sdk.SpLyricsView;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpRestClient;
import jp.welmerex.sdk.SpRestClientBuilder;
import jp.welmerex.sdk.SpRestListener;
import jp.welmerex.sdk.SpRestRequest;
import jp.welmerex.sdk.SpServerError;
import jp.welmerex.sdk.SpSongList;

// 歌詞表示
public class ViewLyricsActivity extends FragmentActivity
    implements MediaController.MediaPlayerControl, ViewLyricsInputRoomNumberFragment.OnNumberListener, ViewLyricsDialogFragment.OnDismissDialogFragment, PlayListAdapter.SectionAdapterListener {
    private static final String TAG = ViewLyricsActivity.class.getSimpleName();

    // リストビューを値渡し用
    private ArrayList<TrackData> mTracks;
    /**
     * Preference store read for the romaji display setting, the lyrics background transparency and
     * the lyrics range.
     */
    private MyPreferences mMyPref;

    // リストレイアウトID
    private static final int LIST_VIEW = 0;
    /**
     * Arguments for switchListViewLyricsView: LIST_VIEW shows the list layout and hides the lyrics
     * layout, and LYRICS_VIEW does the reverse.
     */
    private static final int LYRICS_VIEW = 1;

    // レイヤーID
    private static final int LYRICS_LAYER = 0;
    /**
     * Layer ids for showLyricsView; each makes one of the lyrics, progress and error views visible
     * and hides the other two.
     */
    private static final int PROGRESS_LAYER = 1;
    private static final int ERROR_LAYER = 2;

    /**
     * Counts error responses in one polling session and is reset in getInfoFunction; the second
     * error response ends the session.
     */
    private int mCounter;
    private SpLyricsView mLyricsView;
    /**
     * Built lazily by loadLyrics on first use and reused for every later lyrics request.
     */
    private SpRestClient mLyricsLoader;
    /**
     * One Bundle is reused for each query; loadLyrics clears it first so keys from a title search
     * never mix with a lyrics-id lookup.
     */
    private Bundle mLyricsParams;
    /**
     * Infinite pulse animation of the receiving circle; started by startSubscribe and cancelled on
     * stop or on any polling failure.
     */
    private ObjectAnimator mObjectAnimator;
    /**
     * Duration of the shared track as sent by the server; any positive value makes isPlaying
     * report true.
     */
    private int mDuration;
    private FrameLayout mLyricsDescLayout;
    private CircleView mCircleViewAnimation;
    private ImageView mImageView;
    private LinearLayout mLyricsSubLayout;
    private ListView mList;
    private TextView mLoadingTextView;
    private TextView mRoomNumberTextView;
    private TitleListAdapter mArrayAdapter;
    private ImageView mJacketImage;
    private TextView mTvRoomNumber;
    private Switch mSubscribeSwitch;
    private TextView mTvLyricsTiming;
    private SeekBar mSeekBar;
    private FrameLayout mFLLyricsTiming;
    private LinearLayout mLLLyricsTiming;
    private LinearLayout mLLTap;
    private LinearLayout mLLGuideSend1;
    private LinearLayout mLLGuideSend2;
    private ObjectAnimator mObjectAnimatorTap;
    private AnimatorSet mAnimatorSetTap;
    private TextView mTvLyricsTimingNoSet;

    private long mAlbumId;
    private long mTrackId;


    private MyApplication mApplication;

    private String mTitle;
    private String mArtist;
    private String mAlbum;
    /**
     * Server start time of the track, subtracted from the current network time in
     * getCurrentPosition while the sender is playing.
     */
    private long mStartTime;
    /**
     * Position reported by the sender, returned unchanged by getCurrentPosition while the sender
     * is not playing.
     */
    private int mPlayingTime;
    private boolean mPlaying;
    /**
     * Server-side lyrics id; when present and not "0", loadLyrics looks lyrics up by id instead of
     * by title, artist and album.
     */
    private String mLyricsID;
    /**
     * Sender whose lyrics are on screen; updateMessage applies only messages carrying this UUID,
     * and stopSubscribe resets it to an empty string.
     */
    private String mUUID;

    // 設定値を保持する
    private static final String SAVE_START_NEARBY = "SaveStartNearby";
    /**
     * Whether sharing was switched on; written to and read from the saved instance state under
     * SAVE_START_NEARBY.
     */
    private boolean mStartNearby = false;

    private FragmentActivity mActivity;
    private ViewLyricsDialogFragment mViewLyricsDialogFragment;

    private SmqClient mSmqClient;
    /**
     * Holds the polling subscription, so clearing it stops the 5-second server requests.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Request code checked in onActivityResult, where a result code of 0 for it finishes the
     * activity.
     */
    private static final int REQUEST_RESOLVE_ERROR = 0x10001;

    private TextView mTvTap;
    private Switch mSubscribeSwitchForToolBar;
    private LyricsErrorMsg mLyricsErrMsg;
    private FrameLayout mRoomNumberFrameLayout;
    private ImageView mIvTap;
    private ObjectAnimator mMenuNearbyReloadObjectAnimator;
    private View mMenuNearbyReloadView;
    private Button mBtnHidden;

    /**
     * clear() disposes every held subscription but leaves the container usable, so getInfoFunction
     * can add a new poll after a stop.
     */
    private void unsubscribe() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
        }
    }

    /**
     * Playback is controlled by the sending device, so start, pause and seek are no-ops and the
     * can* methods below all return false.
     */
    @Override
    public void pause() {

    }

    @Override
    public void start() {

    }

    @Override
    public void seekTo(int i) {

    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    /**
     * While the sender is playing, the position is network time at the base point, plus the local
     * time elapsed since then, minus the track start time. For example, network time 1,000,000 ms,
     * 2,500 ms elapsed since the base time and a start time of 990,000 ms give 12,500 ms. A zero
     * duration yields 0, and a stopped sender yields its last reported playing time.
     */
    @Override
    public int getCurrentPosition() {
        int pos;
        if (mPlaying) {
            pos = 0;
            if (mDuration > 0) {
                long t = System.currentTimeMillis() - mApplication.getBaseTime();
                pos = (int) (mApplication.getNTPTime() + t - mStartTime);
            }
        } else {
            pos = mPlayingTime;
        }
        return pos;
    }

    /**
     * Reports playing for any positive duration even when the sender is paused; in that case
     * getCurrentPosition supplies the frozen mPlayingTime, so the lyrics view holds its place.
     */
    @Override
    public boolean isPlaying() {
        return mDuration > 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    // 紫丸のスイッチオン(nearbyをonにする)
    private void startSubscribe() {
        // Runs from onNumber just before polling starts; it resets the screen to the waiting state
        // and switches the hint animations over to the receiving pulse.
        if (mMenuNearbyReloadObjectAnimator != null) {
            mMenuNearbyReloadObjectAnimator.start();
        }
        if(mMenuNearbyReloadView != null){
            mMenuNearbyReloadView.setVisibility(View.VISIBLE);
        }
        // Empties the header, stops and clears the lyrics view and clears the list, so nothing
        // from an earlier room stays on screen.
        clearView();

        // サブスクライブ開始
        switchListViewLyricsView(LIST_VIEW);
        // Shows the description layout (waiting icon and message) in place of the list;
        // switchViews does nothing if it is already visible.
        switchViews(mLyricsDescLayout, mList);
        mImageView.setImageResource(R.drawable.receiving);
        mLoadingTextView.setText(R.string.lyrics_share_message_on);
        mCircleViewAnimation.setVisibility(View.VISIBLE);
        mObjectAnimator.start();
        // The tap hint must be cancelled before fading it out, because its set contains an
        // infinitely repeating move animation.
        mAnimatorSetTap.cancel();
        mLLTap.animate().alpha(0f).setDuration(500).start();

        mStartNearby = true;
    }

    // 紫丸のスイッチオフ（nearbyをoffにする）
    private void stopSubscribe() {
        // Locks portrait again; only onDismiss releases the lock, once lyrics are on screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (mMenuNearbyReloadObjectAnimator != null) {
            mMenuNearbyReloadObjectAnimator.cancel();
        }
        if(mMenuNearbyReloadView != null){
            mMenuNearbyReloadView.setVisibility(View.GONE);
        }

        // サブスクライブ停止
        mObjectAnimator.cancel();
        // Replays the tap hint (1 s delay, fade in, then an endless upward bob), since the room
        // entry screen is coming back.
        mAnimatorSetTap.start();
        // Fades the circle out instead of hiding it; startSubscribe later sets it visible again
        // and restarts the pulse.
        mCircleViewAnimation.animate().alpha(0f).setDuration(500).start();

        mLoadingTextView.setText(R.string.lyrics_share_message_off);
        mImageView.setImageResource(R.drawable.receiving);

        // Stops polling before the list is emptied, so no response can add a row after the clear.
        unsubscribe();
        Log.i(TAG,"getCount()=" + mArrayAdapter.getCount());
        mArrayAdapter.clear();

        switchViews(mLyricsDescLayout, mList);

        // 部屋番号入力画面を再表示する
        if( mRoomNumberFrameLayout.getVisibility() != View.VISIBLE )
        {
            // Fades the room number screen back in only if it was hidden, so repeated stops, such
            // as pause after a key press, do not replay the fade.
            mRoomNumberFrameLayout.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(
                mRoomNumberFrameLayout, "alpha", 0f, 1f);
            animator.setDuration(400);
            animator.start();
        }

        // Empties the UUID so that no incoming message matches the old sender in updateMessage.
        mUUID = "";
    }

    private void switchListViewLyricsView(int layoutId)
    {
        View viewIn = null;
        View viewOut = null;

        // An unknown layout id leaves both views null, and switchViews then does nothing.
        switch(layoutId){
            case LIST_VIEW :
                viewIn = findViewById(R.id.list_layout);
                viewOut = findViewById(R.id.lyrics_layout);
                break;

            case LYRICS_VIEW :
                viewIn = findViewById(R.id.lyrics_layout);
                viewOut = findViewById(R.id.list_layout);
                break;

            default :
                break;
        }
        switchViews(viewIn,viewOut);
    }

    private void showLyricsView(int layerId)
    {
        View viewIn = null;
        View viewOut1 = null;
        View viewOut2 = null;

        switch(layerId){
            case LYRICS_LAYER :
                viewIn = findViewById(R.id.lyrics);
                viewOut1 = findViewById(R.id.lyrics_progress);
                viewOut2 = findViewById(R.id.lyrics_error);
                break;

            case PROGRESS_LAYER :
                viewIn = findViewById(R.id.lyrics_progress);
                viewOut1 = findViewById(R.id.lyrics);
                viewOut2 = findViewById(R.id.lyrics_error);
                break;

            case ERROR_LAYER :
                viewIn = findViewById(R.id.lyrics_error);
                viewOut1 = findViewById(R.id.lyrics);
                viewOut2 = findViewById(R.id.lyrics_progress);
                break;

            default :
                break;
        }

        // Acts only when the target layer is not already visible, so repeated calls do not replay
        // the fade. An unknown layer id leaves viewIn null and changes nothing.
        if( (viewIn != null) && (viewIn.getVisibility() != View.VISIBLE) )
        {
            viewIn.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            viewOut1.setVisibility(View.GONE);
            viewOut2.setVisibility(View.GONE);
            viewIn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The subscribe switch listener only logs the new state; sharing is started from the room
     * number screen instead.
     */
    private CompoundButton.OnCheckedChangeListener mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.i(TAG,"onCheckedChanged=" + isChecked);
        }
    };

    /**
     * Cross-fades: fades viewIn in and hides viewOut, but only when viewIn is not already visible;
     * a null argument skips the whole swap.
     */
    private void switchViews(View viewIn, View viewOut)
    {
        if( viewIn != null && viewOut != null )
        {
            if (viewIn.getVisibility() != View.VISIBLE) {
                viewIn.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                viewOut.setVisibility(View.GONE);
                viewIn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Minimum character count used for font sizing, so short or empty lines still get the size
     * chosen for 35 characters.
     */
    private static final int LYRICS_VIEW_DEFAULT_TEXT_SIZE = 35;
    /**
     * Steps the size down from 100 and returns the first size at which the width of "a" times the
     * character count is narrower than the screen width in pixels. If nothing fits down to 19, it
     * returns 18. For example, with a 1080 px screen and a count of 35, the first size at which
     * "a" measures under about 30.8 px is chosen. Measuring uses a default Paint, not the lyrics
     * view's own typeface.
     */
    private float getTextSize( int textLength )
    {
        int totalLength = textLength;

        if( textLength < LYRICS_VIEW_DEFAULT_TEXT_SIZE ){
            totalLength = LYRICS_VIEW_DEFAULT_TEXT_SIZE;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        int baseTextSize = 100;
        for (; baseTextSize > 18; baseTextSize-- ) {
            paint.setTextSize(baseTextSize);
            float widthSize = paint.measureText("a");
            if (dm.widthPixels > widthSize * totalLength)
            {
                break;
            }
        }
        return baseTextSize;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscribe_lyrics);

        // The application object supplies the network time base used for the playback position and
        // the analytics objects used by sendlog.
        mApplication = (MyApplication) this.getApplication();

        mMyPref = new MyPreferences(this);
        // Copies the romaji setting into the analytics info, and sendlog attaches it to every
        // share_lyrics event.
        mApplication.analyticsEventInfo.setLyricsRoma(mMyPref.getLyricsRomaji());

        // 歌詞ビュー
        setUpLyricsView();

        // Turns lyrics SDK errors into display text for the error layer.
        mLyricsErrMsg = new LyricsErrorMsg(this);

        mAlbumId = -1;
        mTrackId = -1;

        mSubscribeSwitch = (Switch) findViewById(R.id.subscribe);
        mSubscribeSwitch.setOnCheckedChangeListener(mSwitchListener);

        // 歌詞ビュー上のレイアウト
        mLyricsDescLayout = (FrameLayout) findViewById(R.id.lyrics_desc_layout);
        mLyricsDescLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( mObjectAnimator.isStarted() ){
                }
            }
        });

        mArrayAdapter = new TitleListAdapter(this, R.layout.list_subscribe_title);
        mList = (ListView) findViewById(R.id.list_title);
        // Tapping a received row copies its track fields into the current state, switches to the
        // lyrics layout, and then loads and logs that track.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Guards against an empty adapter so getItemAtPosition is only used when a row
                // exists.
                if(parent.getCount() > 0){
                    LyricsMessage item = (LyricsMessage) parent.getItemAtPosition(pos);
                    Log.i(TAG,"NotFound same music !!");
                    // サブスクライブ開始
                    switchListViewLyricsView(LYRICS_VIEW);
                    // Adopting this UUID makes updateMessage follow later messages from the same
                    // sender.
                    mUUID = item.getUUID();
                    mTitle = item.getTitle();
                    mArtist = item.getArtist();
                    mAlbum = item.getAlbum();
                    mDuration = item.getDuration();
                    mPlayingTime = item.getPlayingTime();
                    mStartTime = item.getStartTime();
                    mPlaying = item.getPlaying();
                    mLyricsID = item.getLyricsID();

                    loadLyrics();
                    sendlog(mAlbum, mArtist, mTitle, mPlayingTime);
                }
            }
        });
        mList.setAdapter(mArrayAdapter);

        // Maps progress i to a lyrics timing offset. The label shows i/10 - 4.0 seconds and the
        // view gets (i-40)*100 ms. For example, i=55 shows 1.5 and adds 1500 ms, i=40 shows 0.0
        // with no offset, and i=0 shows -4.0 and -4000 ms.
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                BigDecimal offsetTime = new BigDecimal(i);
                BigDecimal tenTimes = new BigDecimal("10.0");
                BigDecimal fourOfset = new BigDecimal("4.0");
                // Dividing an integer by 10 at scale 1 is exact, so the rounding mode never
                // changes the label value.
                offsetTime = offsetTime.divide(tenTimes, 1, BigDecimal.ROUND_CEILING);
                offsetTime = offsetTime.subtract(fourOfset);
                mTvLyricsTiming.setText(offsetTime + getString(R.string.second));
                if( mLyricsView != null ){
                    mLyricsView.setAdditionalRefreshPosition((i-40)*100);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mFLLyricsTiming = (FrameLayout) findViewById(R.id.fl_lyrics_timing);
        mLLLyricsTiming = (LinearLayout) findViewById(R.id.ll_lyrics_timing);
        mTvLyricsTiming = (TextView) findViewById(R.id.tv_lyrics_timing);
        mTvLyricsTimingNoSet = (TextView) findViewById(R.id.tv_lyrics_timing_noset);
        // The "no timing" text stays hidden until a lyrics result decides which of the timing
        // controls to show.
        mTvLyricsTimingNoSet.setVisibility(View.GONE);

        mLLTap = (LinearLayout) findViewById(R.id.ll_tap);
        // The tap hint starts fully transparent; the animator set built below fades it in.
        mLLTap.setAlpha(0f);
        mLLGuideSend1 = (LinearLayout) findViewById(R.id.ll_guide_send1);
        mLLGuideSend2 = (LinearLayout) findViewById(R.id.ll_guide_send2);
        // Both send guides stay hidden on this receiving screen.
        mLLGuideSend1.setVisibility(View.GONE);
        mLLGuideSend2.setVisibility(View.GONE);

        // 歌詞リストを表示
        switchListViewLyricsView(LIST_VIEW);

        // アニメーション
        mLoadingTextView = (TextView) findViewById(R.id.tv_loading);
        mLoadingTextView.setText(R.string.lyrics_share_message_off);
        mRoomNumberTextView = (TextView) findViewById(R.id.tv_roomNumber);
        mImageView = (ImageView) findViewById(R.id.imageView2);

        mCircleViewAnimation = (CircleView)findViewById(R.id.circle_view_animation);
        mCircleViewAnimation.setColor(R.color.color_circle);
        mCircleViewAnimation.setAlpha(0.8f);
        // The circle stays hidden until startSubscribe shows it and starts the pulse.
        mCircleViewAnimation.setVisibility(View.GONE);

        // Single-value holders animate from the view's current values, so each 3-second cycle
        // grows the circle to 4x and fades it toward 0.3 alpha, repeating forever.
        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 4f);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 4f);
        PropertyValuesHolder alphaValue = PropertyValuesHolder.ofFloat("alpha", 0.3f);
        ObjectAnimator objectAnimator = new ObjectAnimator();
        mObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(mCircleViewAnimation, scaleXHolder, scaleYHolder, alphaValue);
        mObjectAnimator.setDuration(3000);
        mObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        // 不透明
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mLLTap, "alpha", 0f, 1f);
        alpha.setDuration(500);
        // 上に動く
        PropertyValuesHolder translationYValue = PropertyValuesHolder.ofFloat("translationY", -10f);
        objectAnimator = new ObjectAnimator();
        // Moves the tap hint 10 px up over one second, repeating forever.
        ObjectAnimator moveUpAnimator = ObjectAnimator.ofPropertyValuesHolder(mLLTap, translationYValue);
        moveUpAnimator.setDuration(1000);
        moveUpAnimator.setRepeatCount( ObjectAnimator.INFINITE );

        // Played in sequence after a 1-second delay: a half-second fade in, then the endless bob.
        // Because the second animation never ends, the set only stops when it is cancelled.
        ArrayList<Animator> annimatorList = new ArrayList<>();
        annimatorList.add(alpha);
        annimatorList.add(moveUpAnimator);
        mAnimatorSetTap = new AnimatorSet();
        mAnimatorSetTap.setStartDelay(1000);
        mAnimatorSetTap.playSequentially(annimatorList);
        mAnimatorSetTap.start();

        mActivity = this;

        // ナビゲーションバー（＜←）
        ActionBar actionBar = getActionBar();
        // The home arrow finishes the activity in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The room number fragment reports through onNumber, which fades this container out and
        // starts polling.
        mRoomNumberFrameLayout = (FrameLayout)findViewById(R.id.fragment_container);
        mRoomNumberFrameLayout.setVisibility(View.VISIBLE);
        ViewLyricsInputRoomNumberFragment mRoomNumberFragment = ViewLyricsInputRoomNumberFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, mRoomNumberFragment, ViewLyricsInputRoomNumberFragment.TAG);
        transaction.commit();

        // Portrait is locked until lyrics are shown; onDismiss then switches to an unspecified
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onConfigurationChanged(Configuration _conf){
        super.onConfigurationChanged(_conf);

        // Landscape hides the action bar, timing controls and header texts so the lyrics get the
        // full screen; portrait restores them. Either way the new width needs a new text size.
        if (_conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActionBar().show();
            mFLLyricsTiming.setVisibility(View.VISIBLE);

            TextView mPlayerTitle = (TextView)findViewById(R.id.player_title);
            mPlayerTitle.setVisibility(View.VISIBLE);
            TextView mPlayer_Album = (TextView)findViewById(R.id.player_album);
            mPlayer_Album.setVisibility(View.VISIBLE);
        } else if (_conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActionBar().hide();
            mFLLyricsTiming.setVisibility(View.GONE);

            TextView mPlayerTitle = (TextView)findViewById(R.id.player_title);
            mPlayerTitle.setVisibility(View.GONE);
            TextView mPlayer_Album = (TextView)findViewById(R.id.player_album);
            mPlayer_Album.setVisibility(View.GONE);
        }

        // 画面幅が変わるので文字サイズを再調整する
        refreshLyricsView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating any items, so the action bar only shows the home arrow.
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        // The default false applies when nothing was saved under this key.
        mStartNearby = savedInstanceState.getBoolean(SAVE_START_NEARBY, false);
        Log.d(TAG, "onRestoreInstanceState():mStartNearby="+mStartNearby);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(SAVE_START_NEARBY, mStartNearby);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mStartNearby) {
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG,"onPause !");
        // Each pause turns sharing off, so polling never outlives the foreground and the user
        // comes back to room entry.
        stopSubscribe();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Dismisses an open receive dialog and forgets it, so foundMessage can show a fresh one
        // later.
        if( mViewLyricsDialogFragment != null ){
            mViewLyricsDialogFragment.dismiss();
            mViewLyricsDialogFragment = null;
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the screen awake while the activity is visible; onStop clears the flag.
        setKeepScreen(true); // 寝ないようにする

        // Makes sure the waiting description is shown instead of the list when the activity
        // becomes visible again.
        switchViews(mLyricsDescLayout, mList);

        Log.i(TAG,"mLyricsDescLayout=" + mLyricsDescLayout.getVisibility());
        Log.i(TAG,"mList=" + mList.getVisibility());
    }


    @Override
    protected void onStop() {
        Log.i(TAG,"onStop !");
        // Stops polling and drops any pending callbacks on both handlers before the activity
        // leaves the screen.
        unsubscribe();
        mDelayHandler.removeCallbacksAndMessages(null);
        mLostHandler.removeCallbacksAndMessages(null);
        setKeepScreen(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Clears any polling that is still subscribed at destruction.
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
        }

        super.onDestroy();

        mStartNearby = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG,"requestCode=" + requestCode+ " resultCode=" + resultCode);
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            // A result code of 0 is Activity.RESULT_CANCELED, so a cancelled resolution closes
            // this screen.
            if( resultCode == 0 ){
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow closes the screen; super still runs afterwards.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // When the room number screen is hidden, any key press turns sharing off and returns
        // false. The event is not passed to super in that case, and the room number screen comes
        // back.
        if( mRoomNumberFrameLayout.getVisibility() != View.VISIBLE )
        {
            // 部屋入力以外の画面ではキー入力でnearbyをストップする
            stopSubscribe();
            return false;
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Records one share_lyrics analytics event with album, artist, title, the romaji setting and
     * the playing position, and submits it at once.
     */
    private void sendlog(String album, String artist, String title, int pt) {
        HashMap<String, String> string = new HashMap<String, String>();
        HashMap<String, Double> number = new HashMap<String, Double>();

        string.put("album", album);
        string.put("artist", artist);
        string.put("title", title);
        string.put("lyrics_roma", mApplication.analyticsEventInfo.getLyricsRoma());
        number.put("position", new Double(pt));
        mApplication.analyticsManager.recordLog("share_lyrics", string, number);
        mApplication.analyticsManager.submitLog();
    }

    /**
     * Applies a polled message only while lyrics are on screen and only for the current sender's
     * UUID. Timing fields are always refreshed so getCurrentPosition follows the sender. Lyrics
     * are reloaded only when the title or artist changed. For example, a resumed track with a new
     * start time keeps its loaded lyrics.
     */
    private void updateMessage(LyricsMessage message) {
        boolean bDiffLyricsText = false;

        // レイヤー
        View frameLayout = findViewById((R.id.lyrics_layout));

        // レイヤーが表示中
        if( frameLayout.getVisibility() == View.VISIBLE )
        {
            if( mUUID.equals(message.getUUID()) )
            {
                mUUID = message.getUUID();
                // 前回と違う歌
                if( !(mTitle.equals(message.getTitle()) && mArtist.equals(message.getArtist())) )
                {
                    // An album change alone does not set this flag, so it does not trigger a
                    // reload.
                    bDiffLyricsText = true;
                }
                mTitle = message.getTitle();
                mArtist = message.getArtist();
                mAlbum = message.getAlbum();
                mDuration = message.getDuration();
                mPlayingTime = message.getPlayingTime();
                mStartTime = message.getStartTime();
                mPlaying= message.getPlaying();
                mLyricsID = message.getLyricsID();
                Log.i(TAG, "### bLoadLyrics=" + bDiffLyricsText + ", mTitle=" + mTitle + ", mArtist=" + mArtist + ", mAlbum=" + mAlbum);

                if (bDiffLyricsText) {
                    loadLyrics();
                }
                // Every matching message is logged, including ones that only change timing.
                sendlog(mAlbum, mArtist, mTitle, mPlayingTime);
            }
        }
    }

    @Override
    public void onDismiss() {
        mViewLyricsDialogFragment = null;
        if( mArrayAdapter.getCount() > 0 ) {
            LyricsMessage item = mArrayAdapter.getItem(0);
            Log.i(TAG,"NotFound same music !!");

            View frameLayout = findViewById((R.id.lyrics_layout));
            if (frameLayout.getVisibility() != View.VISIBLE) {
                // サブスクライブ開始
                switchListViewLyricsView(LYRICS_VIEW);
                mUUID = item.getUUID();
                mTitle = item.getTitle();
                mArtist = item.getArtist();
                mAlbum = item.getAlbum();
                mDuration = item.getDuration();
                mPlayingTime = item.getPlayingTime();
                mStartTime = item.getStartTime();
                mPlaying = item.getPlaying();
                mLyricsID = item.getLyricsID();

                loadLyrics();
                sendlog(mAlbum, mArtist, mTitle, mPlayingTime);
            }
            // Lifts the portrait lock so lyrics can be read in landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Handles each newly received distinct message: marks reception complete, adds the row and
     * scrolls to it, and may announce it with a dialog.
     */
    private void foundMessage(LyricsMessage lyricsMesage){
        mImageView.setImageResource(R.drawable.complete);
        mArrayAdapter.add(lyricsMesage);
        mList.setSelection(mArrayAdapter.getCount() - 1);

        // 歌詞画面の表示前なら受信ダイアログを出す
        View frameLayout = findViewById((R.id.lyrics_layout));
        // The dialog is shown only before lyrics are open, while the waiting description is
        // visible, and when no dialog is already up.
        if( frameLayout.getVisibility() != View.VISIBLE )
        {
            frameLayout = findViewById((R.id.lyrics_desc_layout));
            if( frameLayout.getVisibility() == View.VISIBLE && mViewLyricsDialogFragment == null ) {

                mViewLyricsDialogFragment =  ViewLyricsDialogFragment.newInstance(R.layout.dialog_create_mail,lyricsMesage.getTitle(),lyricsMesage.getArtist());
                FragmentManager fragmentManager = getFragmentManager();
                mViewLyricsDialogFragment.show(fragmentManager, TAG);

                // バイブレータ
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Pattern: no delay, vibrate 300 ms, pause 100 ms, vibrate 300 ms; -1 plays it
                // once.
                vibrator.vibrate(new long[]{0, 300, 100, 300}, -1);
            }
        }
        // When lyrics are already open, this updates or reloads them for the same sender.
        updateMessage(lyricsMesage);
    }

    // UI
    private class TitleListAdapter extends ArrayAdapter<LyricsMessage> {
        /**
         * Inflater for list rows; rows are inflated without a parent.
         */
        private LayoutInflater mInflater;

        public TitleListAdapter(Context context, int textViewId) {
            super(context, textViewId);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given, otherwise inflates a new one.
            if(convertView == null)
                convertView = mInflater.inflate(R.layout.list_subscribe_title,null);

            LyricsMessage item = getItem(position);

            // The second row line combines album and artist as "album / artist".
            String disp2 = item.getAlbum() + " / " + item.getArtist();
            TextView titleTextView;
            titleTextView = (TextView) convertView.findViewById(R.id.tv_lyrics_title);
            titleTextView.setText(item.getTitle());

            titleTextView = (TextView) convertView.findViewById(R.id.tv_lyrics_album_name);
            titleTextView.setText(disp2);
            return convertView;
        }
    }


    /**
     * The client is handed the lyrics view, and onCompleted only starts that view, so loaded
     * lyrics reach the view through the client.
     */
    private void buildLyricsLoader() {
        SpRestClientBuilder spRestClientBuilder = new SpRestClientBuilder();
        spRestClientBuilder.setContext(this);
        spRestClientBuilder.setRequest(SpRestRequest.LYRICS);
        spRestClientBuilder.setLyricsView(mLyricsView);
        mLyricsLoader = spRestClientBuilder.create();
    }

    /**
     * All three error callbacks show the mapped message on the error layer and swap the timing
     * controls for a blank placeholder text.
     */
    private SpRestListener mLyricsListener = new SpRestListener()
    {
        @Override
        public void onServerError(SpServerError e) {
            setErrorMessage(mLyricsErrMsg.getSeverErrorMessage(e));
            showLyricsView(ERROR_LAYER);
            e.printStackTrace();

            mLLLyricsTiming.setVisibility(View.GONE);
            mTvLyricsTimingNoSet.setVisibility(View.VISIBLE);
            // A single space keeps the placeholder present but empty.
            mTvLyricsTimingNoSet.setText(" ");
        }

        @Override
        public void onNetworkError(SpNetworkError e) {
            setErrorMessage(mLyricsErrMsg.getNetworkErrorMessage(e));
            showLyricsView(ERROR_LAYER);
            e.printStackTrace();

            mLLLyricsTiming.setVisibility(View.GONE);
            mTvLyricsTimingNoSet.setVisibility(View.VISIBLE);
            mTvLyricsTimingNoSet.setText(" ");
        }

        @Override
        public void onDataError(SpDataError e) {
            setErrorMessage(mLyricsErrMsg.getDataErrorMessage(e));
            showLyricsView(ERROR_LAYER);
            e.printStackTrace();

            mLLLyricsTiming.setVisibility(View.GONE);
            mTvLyricsTimingNoSet.setVisibility(View.VISIBLE);
            mTvLyricsTimingNoSet.setText(" ");
        }

        @Override
        public void onCompleted(Object results) {
            // The SDK hands back an untyped result that is cast to a song list; only the first
            // song is checked.
            SpSongList list = (SpSongList)results;

            Log.i(TAG,"onCompleted size=" + list.size());
            if (list.size() > 0)
            {
                // Lyrics type "1" shows a note that the timing control does not apply instead of
                // the seek bar; any other type shows the seek bar.
                if( list.get(0).getSong().lyricsType.equals("1") ){
                    mLLLyricsTiming.setVisibility(View.GONE);
                    mTvLyricsTimingNoSet.setVisibility(View.VISIBLE);
                    mTvLyricsTimingNoSet.setText(R.string.text_lyrics_timing_non_related);
                }else{
                    mLLLyricsTiming.setVisibility(View.VISIBLE);
                    mTvLyricsTimingNoSet.setVisibility(View.GONE);
                }

                // Starts the view before showing its layer, and only then measures line lengths to
                // resize the text.
                mLyricsView.start();
                showLyricsView(LYRICS_LAYER);

                // 表示幅を超える文字列か否か判定し、文字サイズを自動調整する
                refreshLyricsView();
            }
            else
            {
                // An empty result counts as not found and shows the same controls as an error.
                setErrorMessage(R.string.err_notfound);
                showLyricsView(ERROR_LAYER);

                mLLLyricsTiming.setVisibility(View.GONE);
                mTvLyricsTimingNoSet.setVisibility(View.VISIBLE);
                mTvLyricsTimingNoSet.setText(" ");

            }
        }

        @Override
        public void onCancelled() {
            Log.i(TAG,"onCancelled !!");
        }

    };

    /**
     * Resolves a string resource and shows it in the error text view.
     */
    private void setErrorMessage(int resId) {
        setErrorMessage(getString(resId));
    }

    private void setErrorMessage(String errmsg) {
        TextView errmsgTextView = (TextView) findViewById(R.id.errmsg);
        errmsgTextView.setText(errmsg);
    }

    private void setUpLyricsView(){

        // 最初にジャケット画像を表示する
        mJacketImage = (ImageView) findViewById(R.id.jacket_view);
        // Placeholder jacket shown before any track is loaded.
        mJacketImage.setImageResource(R.drawable.nojacket);

        mLyricsView = (SpLyricsView)findViewById(R.id.lyrics);
        // Binds the view's timing to this activity's getCurrentPosition, isPlaying and
        // getDuration.
        mLyricsView.setMediaPlayer(this);
        mLyricsView.setGravity(Gravity.CENTER_HORIZONTAL);

        // A count of 0 falls back to the 35-character minimum, giving the default size until real
        // lines exist.
        float textSize = getTextSize(0);
        mLyricsView.setLineTextSizeAll(0, textSize);
        // The romanization line is limited to sizes between 12 and the computed size, in steps of
        // 1.
        mLyricsView.setLineAutoSizeTextTypeUniformWithConfiguration(Lyrics.Script.ROMANIZATION,
            12, (int) textSize, 1, 0);

        mLyricsView.setLineTextColorAll(mLyricsView.getLineTextColors(Lyrics.Script.ORIGINAL));
        mLyricsView.setLineAnimationColorAll(mLyricsView.getLineAnimationColors(Lyrics.Script.ORIGINAL));
        mLyricsView.setLineLayoutGravityAll(Gravity.CENTER_HORIZONTAL);

        // The romaji setting decides whether the romanization line is shown together with the
        // original text.
        if( mMyPref.getLyricsRomaji() == true ) {
            mLyricsView.showScripts(Lyrics.Script.ROMANIZATION, Lyrics.Script.ORIGINAL);
        }
        else
        {
            mLyricsView.showScripts(Lyrics.Script.ORIGINAL);
        }

        mLyricsSubLayout = (LinearLayout)findViewById(R.id.lyrics_sub_layout);
        // The layout is emptied before the spacer and view are re-added, so they are not added
        // twice.
        mLyricsSubLayout.removeAllViews();
        setLyricsDisplayPosition(mLyricsSubLayout,mLyricsView,true);

        mTvRoomNumber = (TextView) findViewById(R.id.tv_room_num);

        TextView errorMessageView = (TextView)findViewById(R.id.errmsg);
        LinearLayout mErrorLayout =  (LinearLayout) findViewById(R.id.lyrics_error);
        mErrorLayout.removeAllViews();
        // The error view gets the same background and layout treatment as the lyrics view.
        setLyricsDisplayPosition(mErrorLayout,errorMessageView,true);
    }

    /**
     * onStop removes all callbacks and messages from both handlers.
     */
    private Handler mDelayHandler = new Handler();
    private Handler mLostHandler = new Handler();

    /**
     * Starts polling the server for the room's now-playing data. The counter and room message are
     * reset here for each new session.
     */
    private void getInfoFunction(String roomNumber) {

        Log.i(TAG, "======= roomNumber=" + roomNumber);

        mCounter = 0;
        mRoomNumberTextView.setText("");

        // The client is created once and reused across sessions.
        if (mSmqClient == null){
            mSmqClient = new SmqClient();
        }

        GetinfoRequest getinfoRequest = new GetinfoRequest(roomNumber);
        Observable<GetinfoResponce> getinfoObservable = mSmqClient.getSmqApiInstance().getinfo(getinfoRequest);

        // 結果はUIスレッドで受け取る
        mCompositeDisposable.add(getinfoObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnError(new Consumer<Throwable>() {
                // Runs for every failed attempt, including those that are retried.
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.i(TAG,"doOnError==>");
                }
            })

            // リトライ（1秒間空けて2回リトライし、3回目のエラーでonError）
            .retryWhen(new Function<Observable<? extends Throwable>, Observable<?>>() {
                // Each failure is paired with the next number from 1 to 3. Failures 1 and 2 wait
                // one second and resubscribe, and failure 3 is passed on to onError. Each 5-second
                // repeat starts a new count.
                @Override
                public Observable<?> apply(Observable<? extends Throwable> errorObservable) throws Exception {
                    return errorObservable
                        .zipWith(
                            Observable.range(1, 3),
                            new BiFunction<Throwable, Integer, Pair<Throwable, Integer>>() {
                                @Override
                                public Pair<Throwable, Integer> apply(Throwable errorThrowable, Integer retryCount) throws Exception {
                                    return Pair.create(errorThrowable, retryCount );
                                }
                            })
                        .flatMap(new Function<Pair<Throwable, Integer>, Observable<?>>() {
                            @Override
                            public Observable<?> apply(Pair<Throwable, Integer> pair)throws Exception {
                                if (pair.second < 3) {
                                    return Observable.timer(1, TimeUnit.SECONDS);
                                }else{
                                    return Observable.error(pair.first);
                                }
                            }
                        });
                }
            })
            // 5秒ごとにリピート
            .repeatWhen(new Function<Observable<Object>, Observable<?>>() {
                // The completion signals are ignored and a fixed 5-second timer is returned, so
                // repeat ticks follow that timer and not the time of each response.
                @Override
                public Observable<?> apply(Observable<Object> completed) throws Exception {
                    return Observable.timer(5, TimeUnit.SECONDS).repeat();
                }
            })
            .subscribeWith(getResult()));
    }

    /**
     * Handles both kinds of server reply. Normal replies become list rows, error replies count
     * toward giving up, and transport failures that survive the retries end polling in onError.
     */
    private DisposableObserver<GetinfoResponce> getResult() {
        return new DisposableObserver<GetinfoResponce>() {
            @Override
            public void onNext(GetinfoResponce getinfoResponce) {
                // An error flag in the reply is a server answer, not a transport failure, so the
                // retry logic does not see it.
                if(getinfoResponce.isErrorResponce() == false) {
                    Log.i(TAG, "getinfoResponce--------------:" + getinfoResponce);

                    // Shows the room number echoed by the server.
                    mTvRoomNumber.setText(getinfoResponce.RoomNumber);

                    LyricsMessage lyricsMesage = new LyricsMessage();
                    lyricsMesage.setUUID(getinfoResponce.UUIDKey);
                    lyricsMesage.setTitle(getinfoResponce.Title);
                    lyricsMesage.setArtist(getinfoResponce.Artist);
                    lyricsMesage.setAlbum(getinfoResponce.Album);
                    lyricsMesage.setDuration(getinfoResponce.DurationTime);
                    lyricsMesage.setPlayingTime(getinfoResponce.PlayingTime);
                    lyricsMesage.setStartTime(getinfoResponce.StartTime);
                    lyricsMesage.setSendTime(getinfoResponce.SendTime);
                    lyricsMesage.setPlaying(getinfoResponce.Playing);
                    lyricsMesage.setLyricsID(getinfoResponce.LyricsID);

                    // A reply equal to the current row in sender, title, artist, album, start
                    // time, playing time and playing flag is a repeat and is dropped. Duration,
                    // send time and lyrics id are not compared.
                    boolean bFind = true;
                    for (int i = 0; i < mArrayAdapter.getCount(); i++) {
                        LyricsMessage item = mArrayAdapter.getItem(i);
                        if(
                            lyricsMesage.getUUID().equals(item.getUUID())
                                && lyricsMesage.getTitle().equals(item.getTitle())
                                && lyricsMesage.getArtist().equals(item.getArtist())
                                && lyricsMesage.getAlbum().equals(item.getAlbum())
                                && lyricsMesage.getStartTime() == item.getStartTime()
                                && lyricsMesage.getPlayingTime() == item.getPlayingTime()
                                && lyricsMesage.getPlaying() == item.getPlaying()
                            )
                        {
                            bFind = false;
                            break;
                        }
                    }
                    // 一致しなければ
                    if(bFind){
                        // 一件だけにする
                        mArrayAdapter.clear();
                        foundMessage(lyricsMesage);
                    }
                } else {
                    // Post-increment: the first error response logs 0 and leaves the counter at 1,
                    // and the second logs 1, makes it 2 and gives up.
                    Log.i(TAG, "getinfoResponce--------------:error :" + mCounter++);
                    if( mCounter > 1 )
                    {
                        View frameLayout;
                        frameLayout = findViewById((R.id.lyrics_layout));
                        // If lyrics are showing, falls back to the list layout with the waiting
                        // icon.
                        if (frameLayout.getVisibility() == View.VISIBLE) {
                            mImageView.setImageResource(R.drawable.receiving);
                            switchListViewLyricsView(LIST_VIEW);
                        }
                        mLoadingTextView.setText(R.string.lyrics_notfound_room_number);

                        // Shows the room number sent back with the error after the input prompt
                        // text.
                        String roomNumberText = getString(R.string.lyrics_input_room_number) + getinfoResponce.RoomNumber;
                        mRoomNumberTextView.setText(roomNumberText);
                        mRoomNumberTextView.setVisibility(View.VISIBLE);

                        mObjectAnimator.cancel();
                        mCircleViewAnimation.animate().alpha(0f).setDuration(500).start();
                        // Clearing the disposables ends the repeat loop; a new number from the
                        // room screen starts polling again.
                        mCompositeDisposable.clear();
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Reached once three attempts in a row have failed; the screen returns to the
                // waiting state with a network error message and polling stops.
                Log.i(TAG, "Throwable--------------:" + e);

                View frameLayout;
                frameLayout = findViewById((R.id.lyrics_layout));
                if (frameLayout.getVisibility() == View.VISIBLE) {
                    mImageView.setImageResource(R.drawable.receiving);
                    switchListViewLyricsView(LIST_VIEW);
                }
                mLoadingTextView.setText(R.string.lyrics_network_error);

                mObjectAnimator.cancel();
                mCircleViewAnimation.animate().alpha(0f).setDuration(500).start();
                mCompositeDisposable.clear();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            @Override
            public void onComplete() {
                // With the endless repeat, completion only arrives if the repeat handler finishes.
                Log.i(TAG, "onComplete--------------:");
            }
        };
    }

    /**
     * Adds or clears the window's keep-screen-on flag.
     */
    private void setKeepScreen(boolean on)
    {
        if(on) {
            // 寝ないようにする
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void loadLyrics() {
        // Builds the SDK client on first use and keeps it for later loads.
        if( mLyricsLoader == null )
        {
            buildLyricsLoader();
        }
        // Shows the progress layer and stops the previous lyrics before the new request goes out.
        showLyricsView(PROGRESS_LAYER);

        if( mLyricsView != null )
        {
            mLyricsView.stop();
            mLyricsView.clear();
        }

        // 歌詞情報を取得するためのQueryパラメータ
        if( mLyricsParams == null )
        {
            mLyricsParams = new Bundle();
        }
        // Clears the reused bundle so keys from the other lookup mode do not leak into this query.
        mLyricsParams.clear();
        mLyricsParams.putString("lyricsType", SpLyricsType.WSY.getValue());

        // A known lyrics id (not null, not empty, not "0") is looked up directly with the
        // duration. Otherwise the query searches by title, artist and album, asking for the first
        // match only.
        if(( mLyricsID != null ) && (!mLyricsID.isEmpty()) && (!mLyricsID.equals("0")) )
        {
            mLyricsParams.putString("key_lyricsId", mLyricsID);
            mLyricsParams.putString("key_duration", String.valueOf(mDuration));
            Log.d(TAG, "mLyricsID:" + mLyricsID);
        }
        else
        {
            mLyricsParams.putString("index", "0");
            mLyricsParams.putString("maxCount", "1");
            mLyricsParams.putString("key_title", mTitle);
            mLyricsParams.putString("key_artist", mArtist);
            mLyricsParams.putString("key_album", mAlbum);
            mLyricsParams.putString("key_duration", String.valueOf(mDuration));

            Log.d(TAG, "mTitle:" + mTitle + " mArtist:" + mArtist + " mAlbum:" + mAlbum + " mDuration:" + mDuration + " mStartTime:" + mStartTime);
        }

        if( mMyPref.getLyricsRomaji() ) {
            // Asks for romanized text only when the romaji setting is on, which matches what
            // setUpLyricsView shows.
            mLyricsParams.putString("with_romanized", "1");
        }

        // 歌詞情報を取得
        mLyricsLoader.execute(mLyricsParams, mLyricsListener);

        // ヘッダを更新
        TextView titleTextView = (TextView)findViewById(R.id.player_title);
        // Selecting the header views lets a marquee-ellipsized TextView scroll long titles.
        titleTextView.setText(mTitle);
        titleTextView.setSelected(true);

        String album = mAlbum;
        String artist = mArtist;

        TextView albumTextView = (TextView)findViewById(R.id.player_album);
        // The header shows album and artist as "album/artist".
        albumTextView.setText( album+"/"+artist );
        albumTextView.setSelected(true);
    }

    private void clearView(){
        {
            // Empties both header texts, stops and clears the lyrics view, and empties the list.
            // The null checks allow calls before the view and adapter are set up.
            TextView titleTextView = (TextView)findViewById(R.id.player_title);
            titleTextView.setText("");

            TextView albumTextView = (TextView)findViewById(R.id.player_album);
            albumTextView.setText("");

            if( mLyricsView != null )
            {
                mLyricsView.stop();
                mLyricsView.clear();
            }

            if( mArrayAdapter != null )
            {
                mArrayAdapter.clear();
            }
        }
    }

    /**
     * Linear search of mTracks for the first track whose album, artist and title all match;
     * returns its index, or -1 if none match.
     */
    private int getIndexSameMusic(String album, String artist, String title){
        for(int i = 0; i < mTracks.size(); i++){
            if(
                    mTracks.get(i).Album.equals(album) &&
                            mTracks.get(i).Artist.equals(artist) &&
                            mTracks.get(i).Title.equals(title)
                    ){
                return i;
            }
        }
        return -1;
    }

    // 部屋番号入力画面からnearby開始時のイベント
    @Override
    public void onNumber(String roomNumber) {
        // Fades the room number screen out and sets it GONE only when the fade ends. onKeyDown and
        // stopSubscribe check that visibility.
        ObjectAnimator animator = ObjectAnimator.ofFloat(
            mRoomNumberFrameLayout, "alpha", 1f, 0f);
        animator.setDuration(400);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRoomNumberFrameLayout.setVisibility(View.GONE);
                super.onAnimationEnd(animation);
            }
        });
        animator.start();

        // startSubscribe runs first so the list is emptied before any polling result can arrive.
        startSubscribe();
        getInfoFunction(roomNumber);
    }

    /**
     * Returns the class name after the last dot; nested classes keep their "$" form, e.g.
     * "SpLyricsView$LyricsLineView". A name without a dot is returned whole.
     */
    private String getViewType( View view ){
        String classname = view.getClass().getName();
        int ipos = classname.lastIndexOf(".");
        return classname.substring( ipos+1 );
    }

    /**
     * Measures display width in half-width units. Code points in 0x00–0x7F or 0xFF61–0xFF9F count
     * 1 and all others count 2, so "Aあ" gives 3. The loop steps by code point, so a surrogate pair
     * counts once.
     */
    private int getTotalHalfLength(String str){
        int han = 0;
        int zen = 0;
        for (int i=0; i < str.length(); i += Character.charCount(str.codePointAt(i))) {
            int cp = str.codePointAt(i);
            if (
                ((0x0000 <= cp) && (cp <= 0x007F )) || ((0xFF61 <= cp) && (cp <= 0xFF9F))
            )
            {
                han++;
            }else {
                zen++;
            }
        }
        return han + zen*2;
    }

    /**
     * Depth-first search for the first group with a lyrics line view as a direct child. It
     * descends only into children whose simple class name is SpLyricsView or LinearLayout, and
     * returns null when none is found.
     */
    private ViewGroup searchHaveTextView( ViewGroup viewGroup )
    {
        int cnt = viewGroup.getChildCount();
        for( int i = 0; i < cnt; i++ ){
            View view = viewGroup.getChildAt(i);
            String classname = getViewType(view);
            if( classname.contentEquals("SpLyricsView$LyricsLineView")  )
            {
                return viewGroup;
            }

            if( classname.contentEquals("SpLyricsView") ||
                classname.contentEquals("LinearLayout") )
            {
                ViewGroup v = searchHaveTextView((ViewGroup) view);
                if( v != null ) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Sizes the text for the longest direct lyrics line, measured by getTotalHalfLength on each
     * line's first child TextView. For example, a longest line of 48 units sizes for 48, while
     * anything under 35 uses the 35 minimum. It also turns off click sounds on every child and
     * returns whether any line was found.
     */
    private boolean setBackCurPosListerner( ViewGroup viewGroup ){
        ViewGroup mLinearLayout;
        TextView mTextView;
        int cnt = viewGroup.getChildCount();
        boolean bFlag = false;
        int maxLength = 0;
        for( int i = 0; i < cnt; i++ ){
            View view = viewGroup.getChildAt(i);
            view.setSoundEffectsEnabled(false);
            String classname = getViewType(view);
            if( classname != null && classname.contentEquals("SpLyricsView$LyricsLineView")  )
            {
                mLinearLayout = (ViewGroup) view;
                mTextView = (TextView) mLinearLayout.getChildAt(0);

                String text = mTextView.getText().toString();
                int length = getTotalHalfLength( text );
                if( length > maxLength )
                {
                    maxLength = length;
                }
                bFlag = true;
            }
        }
        if( bFlag )
        {
            float textSize = getTextSize( maxLength );
            mLyricsView.setLineTextSizeAll(0,textSize);
            mLyricsView.setLineAutoSizeTextTypeUniformWithConfiguration(Lyrics.Script.ROMANIZATION, 12, (int) textSize, 1, 0);
        }
        return bFlag;
    }

    /**
     * If no lyrics lines exist yet, the default size for 35 characters is applied instead.
     */
    private void refreshLyricsView() {
        LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.lyrics_sub_layout);
        ViewGroup v = searchHaveTextView(mLinearLayout);
        if (v != null) {
            setBackCurPosListerner(v);
        } else {
            float textSize = getTextSize(0);
            mLyricsView.setLineTextSizeAll(0, textSize);
            mLyricsView.setLineAutoSizeTextTypeUniformWithConfiguration(Lyrics.Script.ROMANIZATION, 12, (int) textSize, 1, 0);
        }
    }

    // 上部の余白レイアウトと共にビューを親レイアウトへ追加します
    private void setLyricsDisplayPosition( LinearLayout parentLayout,View view,boolean fullScreen) {
        // Background alpha comes from the transparency percentage p as (100-p)/100*255, truncated.
        // For example, p=20 gives 204, p=0 gives an opaque 255 and p=100 is fully transparent.
        view.setBackgroundColor(Color.argb( (int)((float)(100-mMyPref.getLyricsAlpha()) / 100.0f * 255.0f), 0, 0, 0) );

        // 余白用
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,	// 幅：親に合わせる
            0 );

        // 表示するビュー用
        int width = fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        // Heights are 0 so the weights alone share out the parent's height.
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(width, 0);

        mMyPref.getLyricsRange();

        LinearLayout mLinearLayoutRangeTop;
        mLinearLayoutRangeTop = new LinearLayout(this);

        // The view gets weight 100 and the spacer 100-100 = 0, so the spacer takes no height and
        // the view fills the parent.
        param2.weight = (int) 100.0f;
        param1.weight = 100.0f - param2.weight;

        // The spacer is added before the view so it sits above it.
        parentLayout.addView(mLinearLayoutRangeTop,param1);
        parentLayout.addView(view,param2);
    }

    /**
     * The list adapter callbacks are implemented with empty bodies, so these actions do nothing on
     * this screen.
     */
    @Override
    public void onActionMenuClick(View view, ArrayList<TrackData> trackData, TrackData suffleData) {

    }

    @Override
    public void onCdInfoActionClick(Bitmap bitmap, TrackData trackData) {

    }

    @Override
    public void onEditClick(ArrayList<TrackData> trackData) {

    }

    @Override
    public void onTitleSearchCardClick(View view, ArrayList<TrackData> tracks) {

    }
}
