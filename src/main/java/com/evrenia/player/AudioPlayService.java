/*
 * Runs an Android background audio player that other components drive through a bound binder
 * interface, with several control calls posted to one audio-priority HandlerThread so they run one
 * after another off the caller's thread. A playlist of items plus an order list (identity or
 * shuffled) maps playback positions to items. PlayStart turns a track path into a playable source
 * (a local file, a local SMB streaming server, or a remote-link URL), prepares and starts a
 * MediaPlayer, then updates metadata, jacket art, the notification, lock-screen controls and
 * registered callbacks. A background thread pre-prepares the following track and chains it with
 * setNextMediaPlayer, so completion can swap players without re-preparing. Audio focus changes,
 * noisy-output broadcasts and a buffering watchdog pause, duck or skip playback, and an analytics
 * event is recorded when a track ends or is skipped.
 */
package com.evrenia.player;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.NasContentsDB;
import com.evrenia.remotelink.RemoteLinkUtil;
import com.evrenia.samba.SmbManager;
import com.evrenia.security.NasData;
import com.evrenia.security.NasEncryptedWrapper;
import com.evrenia.util.AnalyticsEventManager;
import com.evrenia.util.MiscFunc;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service is its own listener for player completion, error, info and buffering events and for
 * audio focus changes, so callbacks from the platform land directly on the methods below.
 */
public class AudioPlayService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {
    static final String TAG = "AudioPlayService";
    MyApplication mApplication;

    /**
     * Commands that ServiceCallThread dispatches to the matching AP* method; the binder stub does
     * not use this enum.
     */
    public enum ServiceMethod{Play, Pause, TogglePlay, Stop, Next, Prev, FF, REW, CLOSE}

    //変数宣言
    private final int SKIP_TIME_FF = 10 * 1000;    //instead of FF button
    /**
     * Both skip sizes are in milliseconds: FF and REW jump 10,000 ms instead of scanning.
     */
    private final int SKIP_TIME_REW = 10 * 1000;    //instead of REW button

    private Context mContext = null;
    private AudioManager mAudioManager = null;
    /**
     * Connected clients that receive onPlay, onStop and onTogglePlay. Each broadcast must be
     * bracketed by beginBroadcast and finishBroadcast, as the loops below do.
     */
    private RemoteCallbackList<IAudioPlayCallback> mCallbacks = null;
    private MyPreferences mMyPref = null;
    private AudioPlayerNotification mNotification;
    private AudioRemoteControlClient mRemoteControlClient;
    /**
     * The same id is passed to every startForeground call, so repeated calls replace the one
     * foreground notification instead of adding new ones.
     */
    private int mNotificationId = 1;

    /**
     * Port of the local streaming server, or -1 when it is not running. StartStreamServer sets it,
     * and any failure inside PlayStart's retry loop resets it to -1 so the next attempt starts the
     * server again.
     */
    private int mServerPort = -1;

    private MediaPlayer mPlayer = null;

    private State mState = State.Stopped;
    /**
     * True when playback was paused by a transient focus loss, which lets a later focus gain
     * resume it. A non-transient pause clears it.
     */
    private boolean mTransientPause = false;
    /**
     * Position in ms that GetInfo reports while not playing. It is updated on pause and seek, and
     * reset to 0 when a track is started paused.
     */
    private int mPausePosition= 0;
    /**
     * Set by APStop and cleared by Play and PlayStart. GetInfo passes it to clients as mStopped.
     */
    private boolean mStopped = false;
    private BufferingCheckTask mBufferingCheckTask = null;
    private ContentResolver mContentResolver = null;
    /**
     * requestAudioFocus asks the system for focus only while this is NoFocus. APStop and focus
     * losses set it back to NoFocus.
     */
    private FocusState mFocusState = FocusState.NoFocus;


    private HandlerThread mPlayerServiceThread = null;
    private Handler mPlayerServiceHandler = null;
    /**
     * Number of posted handler tasks not yet finished. TogglePlay, Next, Prev, FF and REW drop a
     * request while this is above zero, so rapid repeated presses do not queue up several track
     * changes.
     */
    AtomicInteger mPostCounter = new AtomicInteger(0);

    /**
     * mPlayList holds the items. mPlayOrderList holds item indexes in play order, and mCurNo is a
     * position in the order list, so the current item is
     * mPlayList.get(mPlayOrderList.get(mCurNo)).
     */
    private ArrayList<AudioPlayItem> mPlayList = null;
    private ArrayList<Integer> mPlayOrderList = null;
    private String mPlaylistTitle = null;
    /**
     * True while PlayStart runs. onError then skips the automatic skip, because PlayStart handles
     * failures itself with its retry loop.
     */
    private boolean isPlayStartPrepare  = false;
    private int mCurNo;

    private RepeatMode mRepeatMode = RepeatMode.None;
    private boolean mShuffleMode = false;

    /**
     * True while PlayStart is switching tracks. APSeek ignores seeks during this time, and GetInfo
     * returns only the transition fields.
     */
    private boolean mInTransition = false;
    /**
     * Progress text from the remote-link login callback, shown to clients through GetInfo during a
     * transition.
     */
    private String mInTransitionMessage = null;

    private String mPath = null;

    /**
     * Duration in ms of the current track as reported by the player, or -1 before any track has
     * been prepared.
     */
    private int mDuration = -1;

    private String mMetaAlbum = null;
    private String mMetaArtist = null;
    private String mMetaAlbumArtist = null;
    private String mMetaTitle = null;
    private byte[] mMetaJacket = null;

    /**
     * Source code string reported in analytics. getAlbumJacket sets "0" or "1" depending on which
     * track source gave the jacket, and PlayStart sets "2" or "3" for the streaming-server and
     * remote-link paths.
     */
    private String mSrc = null;
    private int mLyricsCnt = 0;

    public enum RepeatMode { None, All, Track }

    /**
     * The player prepared for the upcoming track. The prepare thread fills it in, and PlayStart
     * with nextPlay true or CancelNextPlayer consumes it.
     */
    private MediaPlayer mNextPlayer = null;
    /**
     * Index into mPlayList of the item mNextPlayer was prepared for. onCompletion compares it with
     * the expected next item before reusing the player.
     */
    private int mNextPlayerTrack;
    private PrepareNextPlayerThread mPrepareNextPlayerThread = null;
    /**
     * Whether mNextPlayer streams through the remote link. When that player is swapped in, the
     * value becomes the current remote-play flag.
     */
    private boolean mIsNextPlayerRemote = false;
    /**
     * True when the current track is played through the remote link. The prepare thread then
     * prefers the remote link, and PlayStart does not try to start the streaming server.
     */
    private boolean mRemoteLinkPlaying = false;




    public AudioPlayService() {
        super();
    }

    /**
     * Creates everything the other methods assume is non-null: the notification, the AudioManager,
     * the preferences, the primary MediaPlayer with its listeners, the noisy-output receiver, the
     * callback list and the handler thread. Repeat and shuffle modes are restored from
     * preferences.
     */
    @Override
    public void onCreate() {
        mApplication = (MyApplication)getApplication();
        mNotification = AudioPlayerNotification.getInstance();
        mNotification.initialize(this, mNotificationId);

        // The flag is a static field but is recomputed on each service creation. It gates every
        // use of mRemoteControlClient, which stays null when the flag is false.
        isSupportedLockScreenControls = isSupportedLockScreenControls();
        if (isSupportedLockScreenControls) {
            mRemoteControlClient = new AudioRemoteControlClient(this);
        }

        mContext = (Context)this;

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        mMyPref = new MyPreferences(this);

        mPlayer = new MediaPlayer();
        // The player holds a partial wake lock while playing, so the CPU keeps running with the
        // screen off. This needs the WAKE_LOCK permission.
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnBufferingUpdateListener(this);

        // Register AudioHardwareReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Unregistered in onDestroy. Only the noisy-output action is handled, which pauses
        // playback.
        registerReceiver(mReceiver, filter);

        mCallbacks = new RemoteCallbackList<IAudioPlayCallback>();
        // Posted Runnables run one at a time on this thread at audio priority, so blocking prepare
        // and network work stays off the binder threads and the main thread.
        mPlayerServiceThread = new HandlerThread("AudioPlayService" , Process.THREAD_PRIORITY_AUDIO);
        mPlayerServiceThread.start();
        mPlayerServiceHandler = new Handler(mPlayerServiceThread.getLooper());

        mRepeatMode = mMyPref.LoadRepeatMode();
        mShuffleMode = mMyPref.LoadShuffleMode();
        this.mContentResolver = this.mContext.getContentResolver();
    }



    /**
     * Reads the encrypted NAS settings, deserializes them into NasData and starts the SMB-backed
     * HTTP server on a requested port of 8000, storing the returned port when it is non-negative.
     * The share name is the second segment of the box root path; for example "/music/sub" splits
     * into "", "music", "sub", giving "music". Any exception, such as missing settings or a root
     * path with no second segment, leaves the port at -1.
     */
    private void StartStreamServer() {
        mServerPort = -1;
        try {
            int port = 8000;
            NasData nd = (NasData) CdrecoUtil.ByteToObject(NasEncryptedWrapper.nasReadEncryption(this, "/nassetting.dat"));
            String shareName = mMyPref.GetBoxRootPath().split("/")[1];
            int ret = SmbManager.startServer(nd.nasIp, nd.loginId, nd.loginPw, shareName, port);
            if (ret >= 0) {
                mServerPort = ret;
            }
        }catch( Exception e ) {
        }

    }

    /**
     * Also resets the port, so the next http track goes through StartStreamServer again.
     */
    private void StopStreamServer() {
        SmbManager.stopServer();
        mServerPort = -1;
    }

    /**
     * From API 26 a service started with startForegroundService must call startForeground
     * promptly, so the current notification is posted at once. START_NOT_STICKY keeps the system
     * from recreating the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotification.update();
            startForeground(mNotificationId, mNotification.getNotification());
        }
        if(mMyPref.getPrivacyOptInOut()) {
            FirebaseCrashlytics.getInstance().log("=== onStartCommand ===");
        }
        return START_NOT_STICKY;

    }

    public IBinder onBind(Intent intent) {
        return mStub;
    }

    /**
     * Saves the play order as a comma-joined string together with the current position, so
     * SetPlayList can restore the same order on a later run; for example the order [2, 0, 1] is
     * saved as "2,0,1". Playback is then stopped.
     */
    public void onTaskRemoved(Intent rootIntent) {
        if (mPlayOrderList != null && !mPlayOrderList.isEmpty()) {
            String str="";
            for ( Integer item : mPlayOrderList ) {
                str+=item+",";
            }
            // Drops the trailing comma. The non-empty check above guarantees at least one comma
            // exists.
            str= str.substring(0, str.lastIndexOf(","));
            mMyPref.saveCurrentIndex(mCurNo);
            mMyPref.saveOrderList(str);
            mPlayOrderList.clear();
        }

        try { APStop(); } catch (Exception e) {}
    }

    /**
     * Stops the handler thread first so no queued command runs against the player after it is
     * released. quitSafely, available from API 18, still runs messages that are already due; older
     * versions drop them. Teardown then stops playback, releases the player and the streaming
     * server, and unregisters callbacks, the notification and the receiver.
     */
    public void onDestroy() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mPlayerServiceThread.quitSafely();
            } else {
                mPlayerServiceThread.quit();
            }
            mPlayerServiceThread = null;
        } catch (Exception ex) {
        }

        stopForeground(true);

        APStop();

        if ( mPlayer != null ) {
            mPlayer.release();
            mPlayer = null;
        }

        StopStreamServer();

        mCallbacks.kill();

        mNotification.uninitialize();

        unregisterReceiver(mReceiver);

        mApplication.analyticsManager.locationManager.recordLocation(false);
    }


    private void APClose() {
        closeNotification();
        return;
    }

    /**
     * From Stopped it hands off to PlayStart with startPlayer true, which leaves the state Playing
     * or stops everything on failure, so the Paused branch does not run afterwards. From Paused it
     * requests focus and resumes the existing player. The notification and foreground state are
     * refreshed whenever the service is not stopped.
     */
    private void APPlay() {
        if ( mPlayList == null ) return;

        if ( mState == State.Stopped ){
            PlayStart(mCurNo, true, false, false);
        }
        if ( mState == State.Paused ) {
            requestAudioFocus();
            try{
                mApplication.analyticsEventInfo.setOperation("p,");
                mPlayer.start();
            }catch( Exception e ) {}
            mState = State.Playing;
            mApplication.analyticsEventInfo.setPlaying(true);
            if (!mApplication.analyticsEventInfo.isLyrics()) {
                // The lyrics flag is only raised here, never cleared. Once lyrics were shown
                // during a track the event stays marked until recordAnalytics resets it.
                mApplication.analyticsEventInfo.setLyrics(mMyPref.getLyricsDisplay() && mMyPref.getLyrics());
            }
            mApplication.analyticsEventInfo.setLyricsRoma(mMyPref.getLyricsDisplay() && mMyPref.getLyrics() && mMyPref.getLyricsRomaji());
            mApplication.analyticsEventInfo.setWelmerex(false);
            mApplication.analyticsEventInfo.setBackground(mApplication.isApplicationInvisible());
        }

        if(mState != State.Stopped) {
            mNotification.setPlayStatus(true);
            mNotification.update();
            // startForeground is called again so the service stays in the foreground, with the
            // notification showing the playing state.
            startForeground(mNotificationId, mNotification.getNotification());
        }
        try {
            if (isSupportedLockScreenControls) {
                mRemoteControlClient.setPlayStatus(RemoteControlClient.PLAYSTATE_PLAYING);
            }
        }catch(Exception e){}

        return;
    }

    /**
     * isTransient records whether a focus gain may resume playback later. The position is read
     * after pausing so GetInfo reports where the player actually stopped. The notification is
     * updated even when the player was already paused.
     */
    private void APPause(boolean isTransient) {
        if ( mPlayList == null ) return;
        if ( mState == State.Stopped ){
            return;
        }
        // A non-transient pause clears the flag even if the player was already paused by a
        // transient loss. A user pause during a phone call therefore keeps the music paused when
        // focus returns.
        if ( !isTransient ) {
            mTransientPause = false;
        }
        if ( mState == State.Playing ){
            try{
                mPlayer.pause();
            }catch( Exception e ){}
            mPausePosition = mPlayer.getCurrentPosition();
            mTransientPause = isTransient;
            mState = State.Paused;
            mApplication.analyticsEventInfo.setPlaying(false);
            mApplication.analyticsEventInfo.setOperation("s" + String.valueOf(mPausePosition / 1000) + ",");
        }

        mNotification.setPlayStatus(false);
        mNotification.update();
        try {
            if (isSupportedLockScreenControls) {
                mRemoteControlClient.setPlayStatus(RemoteControlClient.PLAYSTATE_PAUSED);
            }
        }catch(Exception e){}

    }

    /**
     * Tears playback down and clears the playlist, so most AP* methods do nothing until
     * SetPlayList provides a new list. An analytics event is recorded only if a track was playing
     * or paused. Audio focus is abandoned and clients receive onStop.
     */
    private void APStop(){
        if ( mPlayList == null ) {
            closeNotification();
            return;
        }
        mApplication.analyticsEventInfo.setPlaying(false);
        if ( mPlayer.isPlaying() || mState == State.Paused ) {
            recordAnalytics();
        }
        mState = State.Stopped;

        try{
            // reset returns the player to the idle state so it can take a new data source later.
            // The prepared next player is also discarded because it belongs to the old playlist.
            mPlayer.reset();
            this.CancelNextPlayer();
        }catch( Exception e ){}

        if (mNotification.isRegistered()) {
            closeNotification();
            mNotification.unregister();
        }

        if (isSupportedLockScreenControls) {
            if (mRemoteControlClient.isRegistered()) {
                mRemoteControlClient.unregister();
            }
        }
        mMetaJacket = null;
        mCurNo = 0;
        mPlayList = null;
        mStopped = true;

        mAudioManager.abandonAudioFocus(this);
        mFocusState = FocusState.NoFocus;

        mApplication.analyticsEventInfo.setBackground(false);

        // The RemoteCallbackList broadcast pattern: clients that have died or that throw are
        // skipped without stopping delivery to the others.
        int n = mCallbacks.beginBroadcast();
        for(int i=0; i < n; i++) {
            try{
                IAudioPlayCallback cb = mCallbacks.getBroadcastItem(i);
                cb.onStop();
            }catch( Exception e ) {
                // NOP.
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Stopped is treated like Paused, so toggling after a stop restarts from the current position
     * in the order list through APPlay.
     */
    private void APTogglePlay() {
        if ( mPlayList == null ) return;
        if ( mState == State.Paused || mState == State.Stopped ) {
            APPlay();
        }else if ( mState == State.Playing ){
            APPause(false);
        }
        return;
    }

    /**
     * The playing state is captured before the switch, so a paused player moves to the next track
     * still paused. At the last track without repeat-all nothing changes, although the operation
     * was already logged.
     */
    private void APNext() {
        if ( mPlayList == null ) return;
        mApplication.analyticsEventInfo.setOperation("n" + String.valueOf(mPlayer.getCurrentPosition() / 1000) + ",");
        boolean isPlay = mPlayer.isPlaying();
        int nextTrackNo = GetNextNo(mCurNo);
        if ( nextTrackNo < 0 ) return;      //Last Track

        recordAnalytics();
        PlayStart(nextTrackNo,isPlay,false, false);
        return;
    }

    /**
     * Within the first 2,000 ms of a track this goes to the previous track; later it restarts the
     * current one. For example, at 3,500 ms it seeks to 0, and at 1,500 ms it plays the previous
     * track. prevMove is true so PlayStart skips failing tracks backwards.
     */
    private void APPrev() {
        mApplication.analyticsEventInfo.setOperation("b" + String.valueOf(mPlayer.getCurrentPosition() / 1000) + ",");
        if ( mPlayList == null ) return;
        if( mState != State.Stopped && mPlayer.getCurrentPosition() >= 2000 ) {
            try{
                mPlayer.seekTo(0);
            }catch( Exception e ){}
            mPausePosition = 0;
            return;
        }
        boolean isPlay = mPlayer.isPlaying();
        int prevTrackNo = GetPrevNo(mCurNo);
        // At the first position without repeat-all there is no previous track, so the current one
        // restarts from 0.
        if ( prevTrackNo < 0 ){
            try{
                mPlayer.seekTo(0);
            }catch( Exception e ){}
            mPausePosition = 0;
            return;
        }

        Log.i(TAG, "####(APPrev) ======================================>>>");

        recordAnalytics();
        PlayStart(prevTrackNo,isPlay,true, false);
        return;
    }

    /**
     * Rebuilds the order list so the item now playing stays current. With shuffle on it is placed
     * at order position 0, so mCurNo becomes 0; with shuffle off mCurNo equals the item index. For
     * example, turning shuffle off while item 4 plays gives the order 0..n-1 with mCurNo 4. The
     * prepared next player is dropped because the next track may have changed.
     */
    private void APSetShuffleMode(boolean shuffle) {
        mShuffleMode = shuffle;
        mMyPref.SaveShuffleMode(mShuffleMode);
        if ( mPlayList != null && mCurNo < mPlayOrderList.size() ) {
            int moveTo = mPlayOrderList.get(mCurNo);
            mCurNo = BuildOrderList(mShuffleMode,moveTo);
        }
        if ( mState == State.Playing ) {
            CancelNextPlayer();
        }
    }

    private boolean APGetShuffleMode() {
        return mShuffleMode;
    }

    /**
     * The prepared next player may be for the wrong track after a mode change (Track repeats the
     * current item), so it is dropped while playing. PlayStart prepares a new one at the next
     * track change.
     */
    private void APSetRepeatMode(RepeatMode mode) {
        mRepeatMode = mode;
        mMyPref.SaveRepeatMode(mRepeatMode);
        if ( mState == State.Playing ) {
            CancelNextPlayer();
        }
    }

    private RepeatMode APGetRepeatMode() {
        return mRepeatMode;
    }

    /**
     * musicNo is an index into mPlayList, not an order position. Selecting a different item stops
     * playback, rebuilds the order starting at that item and plays it. Selecting the current item
     * does nothing.
     */
    private void APSelectMusic(int musicNo) {
        if ( mPlayList == null ) return;
        if ( mPlayList.size() <= musicNo ) return;
        if ( mPlayOrderList.get(mCurNo) != musicNo ) {
            // APStop sets mPlayList to null, so the list reference is kept here and put back after
            // the stop.
            ArrayList<AudioPlayItem> list = mPlayList;
            APStop();
            mPlayList = list;
            mCurNo = BuildOrderList(mShuffleMode,musicNo);
            APPlay();
        }
    }

    /**
     * Removes every item whose path matches. If the current item is among them, playback moves on
     * to the item that would have played next; with no next item, or an empty list afterwards,
     * playback stops. The order list is rebuilt, which reshuffles when shuffle is on. Exceptions
     * are swallowed.
     */
    private void APDeleteMusic(String path) {
        if( mPlayList == null )return;
        if( mPlayOrderList == null )return;
        if( mState == State.Stopped )return;

        try{
            int curMusicNo = mPlayOrderList.get(mCurNo);
            AudioPlayItem curTrack = mPlayList.get(curMusicNo);

            boolean needPlay = false;
            // When the current item is being deleted, curTrack becomes the next item in order, so
            // the rebuilt order starts from the track that should play after it.
            if( curTrack.mPath.equals(path) ){
                needPlay = true;
                int nextTrackNo = GetNextNo(mCurNo);
                if( nextTrackNo < 0 ){
                    APStop();
                    return;
                }
                int nextMusicNo = mPlayOrderList.get(nextTrackNo);
                curTrack = mPlayList.get(nextMusicNo);
            }
            Boolean bChg = false;
            boolean bFound;
            // Removes one match per pass and restarts the scan. Removing inside a for-each loop
            // and continuing would throw ConcurrentModificationException. Duplicate paths are all
            // removed by repeating until a pass finds none.
            do{
                bFound = false;
                for( AudioPlayItem item : mPlayList ){
                    if( item.mPath.equals(path) ){
                        mPlayList.remove(item);
                        bFound = true;
                        bChg = true;
                        break;
                    }
                }
            }while( bFound );


            if( mPlayList.size() == 0 ){
                APStop();
                return;
            }

            if( bChg ){
                // Falls back to position 0 when the remembered item is no longer in the list, for
                // example when the next item had the same path and was removed too.
                int newMusicNo = mPlayList.indexOf(curTrack);
                if( newMusicNo < 0 ) newMusicNo = 0;
                mCurNo = BuildOrderList(mShuffleMode,newMusicNo);
            }

            // PlayStart runs only when the current item was removed, keeping the previous playing
            // or paused state. Otherwise the player keeps playing and only the order indexes
            // change.
            if( needPlay && bChg ){
                boolean isPlay = mPlayer.isPlaying();
                PlayStart(mCurNo,isPlay,true, false);
            }

        }catch(Exception e){
        }


    }

    /**
     * Skips forward 10 s, or moves to the next track when that would reach the end. For example,
     * at 175,000 ms of 180,000 ms the target 185,000 is not below the duration, so APNext runs.
     */
    private void APFF() {
        if ( mPlayList == null ) return;
        if( mState == State.Stopped ) return;
        try {
            int curPos = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();
            if( curPos + (SKIP_TIME_FF) < duration){
                APSeek(curPos + (SKIP_TIME_FF));
            }else {
                APNext();
            }
        }catch( Exception e ) {}
        return;
    }

    /**
     * Skips back 10 s, clamped at the start; for example, at 4,000 ms the target would be -6,000,
     * so it seeks to 0.
     */
    private void APREW() {
        if ( mPlayList == null ) return;
        if ( mState == State.Stopped ) return;

        try {
            int curPos = mPlayer.getCurrentPosition();
            if (curPos - (SKIP_TIME_REW)>=0){
                APSeek(curPos - (SKIP_TIME_REW));
            }else {
                APSeek(0);
            }
        }catch( Exception e ) {}
        return;
    }

    /**
     * Seeks are ignored during a track transition. When stopped, no seek happens but the operation
     * is still logged with whole seconds; for example, from 65,400 ms to 120,000 ms it logs
     * "65>120,".
     */
    private void APSeek(int pos) {
        if ( mPlayList == null ) return;
        if ( mInTransition ) return;

        int orgPos = mPlayer.getCurrentPosition();
        if ( mState != State.Stopped ){
            try{
                mPlayer.seekTo(pos);
                mPausePosition = pos;
            }catch( Exception e ) {}
        }
        mApplication.analyticsEventInfo.setOperation(String.valueOf(orgPos / 1000) + ">" + String.valueOf(pos / 1000) + ",");
        return;
    }


    /**
     * Looks up the album's tracks in the NAS contents database. The first pass returns the
     * embedded picture of the first local-source track whose file opens, even if that picture is
     * null. The second pass uses media-source tracks, preferring the given path when it contains
     * "media_jackets". Otherwise the file at path is read. The retriever is released in finally on
     * every return.
     */
    private byte[] getAlbumJacket(String albumDBId, String path){
        NasContentsDB mDatabaseManager = new NasContentsDB(mContext);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
        List<TrackData> tracks = mDatabaseManager.getAlbumTrack(null, albumDBId);
        TrackData td;
        byte[] retByte = null;

        for(int i=0; i<tracks.size(); i++){
            td = tracks.get(i);
            if(td.sources.get(TrackData.SOURCE_LOCAL)) {
                if (td.localDirPath==null || td.localFilePath==null) continue;
                mSrc = "0";
                try {
                    mmr.setDataSource(td.localDirPath + "/" + td.localFilePath);
                    retByte = mmr.getEmbeddedPicture();
                    return retByte;
                } catch (Exception e) {}
            }
        }
        for(int i=0; i<tracks.size(); i++){
            td = tracks.get(i);
            if(td.sources.get(TrackData.SOURCE_MEDIA)) {
                mSrc = "1";
                if (path != null && !path.isEmpty() && path.contains("media_jackets")) {
                    retByte = MiscFunc.FileRead(path);
                    return retByte;
                }
                if (td.mediaDirPath==null || td.mediaFilePath==null) continue;
                try {
                    mmr.setDataSource(td.mediaDirPath + "/" + td.mediaFilePath);
                    retByte = mmr.getEmbeddedPicture();
                    return retByte;
                } catch (Exception e) {}
            }
        }
        retByte = MiscFunc.FileRead(path);
        return retByte;
        } finally {
            try { mmr.release(); } catch (Exception e) {}
        }
    }

    private byte[] getJacketByAlbumId(String albumId){
        Uri actuallyUri = Uri.parse("content://media/external/audio/albumart");
        Uri sArtworkUri = ContentUris.withAppendedId(actuallyUri, Long.valueOf(albumId));
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(mContentResolver, sArtworkUri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] b;
        ByteArrayOutputStream baos;
        baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        b = baos.toByteArray();
        return b;
    }

    /**
     * trackNo is a position in the order list. startPlayer leaves the track playing or paused at
     * 0. prevMove sets the direction used to skip tracks that fail. nextPlay swaps in the already
     * prepared mNextPlayer instead of preparing a new source. On success it updates state,
     * metadata, the notification, clients and the next-player preparation; if every track fails it
     * stops.
     */
    private void PlayStart(int trackNo, boolean startPlayer, boolean prevMove, boolean nextPlay){
        // Set here and reset in the finally block, so every early return also clears it and
        // onError can act again.
        isPlayStartPrepare = true;
        try {
            mStopped = false;
            mInTransition = true;
            mInTransitionMessage = null;

            // A running prepare thread is cancelled so it cannot attach a player for a track that
            // is no longer next. Unlike CancelNextPlayer this does not wait for it to finish.
            PrepareNextPlayerThread childThread_t = mPrepareNextPlayerThread;
            if (childThread_t != null) {
                try {
                    mPrepareNextPlayerThread.cancel();
                } catch (Exception e) {
                }
                mPrepareNextPlayerThread = null;
            }

            // A remote-link session is ended here when the user has disabled remote link in
            // preferences.
            if (RemoteLinkUtil.isLogin() && !mMyPref.GetRemoteLinkEnable()){
                RemoteLinkUtil.logout(mContext, mMyPref.GetRemoteLinkPin());
            }
            requestAudioFocus();

            boolean remotePlayFlg = false;
            int curMusicNo;
            // An out-of-range position leaves everything unchanged, apart from clearing the
            // transition flag.
            try {
                curMusicNo = mPlayOrderList.get(trackNo);
            } catch (Exception e) {
                mInTransition = false;
                return;
            }
            // Retry loop for http tracks: it tries the streaming server once per call and only on
            // Wi-Fi, and falls back to a remote-link login tried once. A track gets up to three
            // attempts while either route has not yet failed, then the loop moves on. For example,
            // with Wi-Fi off and a failed login both error counts become 1, so the first failure
            // skips straight to the next track.
            if (!nextPlay) {
                int serverErrorCount = 0;
                int remoteLinkErrorCount = 0;
                int tryCount = 0;
                int errorCount = 0;
                boolean httpTarget = false;
                String url = null;
                String path;
                while (true) {
                    try {
                        curMusicNo = mPlayOrderList.get(trackNo);
                        AudioPlayItem track = mPlayList.get(curMusicNo);
                        path = track.mPath;
                        httpTarget = path.startsWith("http://");
                        // setDataSource needs the idle state, so the player is reset before each
                        // attempt, including retries of the same track.
                        mPlayer.reset();
                        remotePlayFlg = false;

                        if (httpTarget) {
                            if (mServerPort < 0) {
                                // The server is not tried while the current track streams through
                                // the remote link, or after it already failed in this call.
                                // Without Wi-Fi it counts as failed straight away.
                                if (!mRemoteLinkPlaying && serverErrorCount == 0) {
                                    if (MiscFunc.isWifiEnable(this)) {
                                        StartStreamServer();
                                        if (mServerPort < 0) {
                                            serverErrorCount++;
                                        }
                                    }else{
                                        serverErrorCount++;
                                    }
                                }

                                if (mServerPort < 0) {
                                    remotePlayFlg = true;
                                }
                            } else {
                                // An already running server is reset before opening the new track,
                                // instead of starting it again.
                                SmbManager.resetServer();
                            }
                        }

                        if ( remotePlayFlg ){
                            if (!RemoteLinkUtil.isLogin() ) {
                                if (remoteLinkErrorCount == 0 && mMyPref.GetRemoteLinkEnable()) {
                                    if (!MiscFunc.isNetoworkEnable(this)) {
                                        remoteLinkErrorCount++;
                                    }else {
                                        String macAddress = mMyPref.GetRemoteLinkPin();
                                        String username = mMyPref.GetRemoteLinkUser();
                                        String password = mMyPref.GetRemoteLinkPassword();
                                        if (RemoteLinkUtil.login(mContext, macAddress, username, password, mRemoteLinkCallback) != 0) {
                                            remoteLinkErrorCount++;
                                        }
                                    }
                                }
                            }
                            // Without a session at this point the attempt fails. The catch block
                            // decides whether to retry or skip.
                            if ( !RemoteLinkUtil.isLogin() ) {
                                throw new Exception("connect");
                            }
                        }

                        if (httpTarget) {
                            mSrc = "2";
                            if (!remotePlayFlg) {
                                String targetPath = path.replace("http://127.0.0.1/", "");
                                int ret = SmbManager.precheck("http://127.0.0.1:" + mServerPort + "/" + targetPath);
                                if (ret < 0) {
                                    Log.i(TAG, "Error ===>>>" + targetPath);
                                    throw new Exception();
                                }
                                path = "http://127.0.0.1:" + mServerPort + "/" + URLEncoder.encode(targetPath, "UTF-8");
                            }
                            if (remotePlayFlg) { // real EvreniaBox url
                                // get public url
                                String targetPath = path.replace("http://127.0.0.1/", "");
                                // The remote-link path is prefixed with the share name taken from
                                // the box root path, for example music/dir/song.flac.
                                targetPath = mMyPref.GetBoxRootPath().split("/")[1] + "/" + targetPath;
                                try {
                                    url = RemoteLinkUtil.getUrl(this.mContext, mMyPref.GetRemoteLinkPin(), targetPath);
                                    mSrc = "3";
                                } catch (Exception e) {
                                    try {
                                        RemoteLinkUtil.logout(mContext, mMyPref.GetRemoteLinkPin());
                                    }catch(Exception ex){}
                                    throw new Exception();
                                }
                                if (url == null) {
                                    throw new Exception();
                                }
                                path = url;
                            }
                        }
                        // prepare is synchronous and may block on network I/O, which is why
                        // PlayStart runs on the handler thread. A track that should start paused
                        // is started and paused at once, so the player is ready at position 0.
                        mPlayer.setDataSource(path);
                        mPlayer.prepare();
                        mPlayer.start();
                        if (!startPlayer) {
                            try {
                                mPlayer.pause();
                            } catch (Exception e) {}
                        }
                        break;
                    } catch (Exception e) {
                        // Clearing the port makes the next attempt start the server again. An
                        // active remote-link session is checked, and the remote-play state is
                        // dropped.
                        mServerPort = -1;
                        if (RemoteLinkUtil.isLogin() ) {
                            RemoteLinkUtil.loginCheck(mContext, mMyPref.GetRemoteLinkPin());
                        }
                        mRemoteLinkPlaying = false;
                        if ( httpTarget && (serverErrorCount == 0 || remoteLinkErrorCount == 0) && ++tryCount < 3 ) {
                            continue;
                        }
                        errorCount++;
                        Log.e(TAG, "Playback error : " + e.getMessage());
                        // Stops once the number of failures reaches the playlist size, so a list
                        // where every track fails does not loop forever under repeat-all.
                        if (mPlayList != null && errorCount >= mPlayList.size()) {
                            APStop();
                            mInTransition = false;
                            return;
                        }
                        // Moves on in the requested direction using the repeat rules. With no
                        // further track, playback stops.
                        trackNo = !prevMove ? GetNextNo(trackNo) : GetPrevNo(trackNo);
                        if (trackNo < 0) {
                            APStop();
                            mInTransition = false;
                            return;
                        }
                        tryCount = 0;
                    }
                }
            }
            // The chained player was prepared by the background thread without listeners, so they
            // are attached here. The old player is released because the platform has already moved
            // output to the next one.
            if ( nextPlay ) {
                mPlayer.reset();
                mPlayer.release();
                mPlayer = mNextPlayer;
                mNextPlayer = null;
                remotePlayFlg = mIsNextPlayerRemote;
                mPlayer.setOnCompletionListener(this);
                mPlayer.setOnErrorListener(this);
                mPlayer.setOnInfoListener(this);
                mPlayer.setOnBufferingUpdateListener(this);
            }
            Bitmap aJacketBmp = null;
            AudioPlayItem track = mPlayList.get(curMusicNo);
            String path = track.mPath;
            boolean httpTarget = path.startsWith("http://");

            mMetaAlbum = track.mAlbum;
            mMetaArtist = track.mArtist;
            mMetaTitle = track.mTitle;
            mMetaAlbumArtist = track.mAlbumArtist;
            // For http tracks the album database lookup is skipped. They go straight to reading
            // the item's jacket file, the same fallback used when getAlbumJacket throws.
            try{
                if (httpTarget) {
                    throw new Exception();
                }
                mMetaJacket = getAlbumJacket(track.albumDBId, track.mJacket);
            }catch (Exception e){
                if (track.mJacket != null && !track.mJacket.equals("")){
                    mMetaJacket = MiscFunc.FileRead(track.mJacket);
                }else {
                    mMetaJacket = null;
                }
            }

            // The position is stored after the loop, so it points to the track that actually
            // started, which may differ from the requested one after skips.
            mCurNo = trackNo;
            mDuration = mPlayer.getDuration();

            mPath = path;

            if(startPlayer) {                    // Playing
                mState = State.Playing;
                mApplication.analyticsEventInfo.setPlaying(true);
            }else{                                  // Pause
                // A track started paused sits at 0, which GetInfo reports as the position.
                mPausePosition = 0;
                mState = State.Paused;
                mApplication.analyticsEventInfo.setPlaying(false);
            }
            mApplication.analyticsManager.locationManager.recordLocation(true);
            mInTransition = false;
            // A fresh player starts at full volume, so ducking is applied again when another app
            // currently holds transient focus.
            try {
                if (mFocusState != FocusState.Ducking) {
                    mPlayer.setVolume(NORMAL_VOLUME, NORMAL_VOLUME);
                } else {
                    mPlayer.setVolume(DUCKING_VOLUME, DUCKING_VOLUME);
                }
            }catch(Exception e){}

            int n = mCallbacks.beginBroadcast();
            for(int i=0; i < n; i++) {
                try{
                    IAudioPlayCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onPlay();
                }catch( Exception e ) {
                    // NOP.
                }
            }
            mCallbacks.finishBroadcast();

            // Notification artwork is decoded downsampled to 128x128, while the lock-screen
            // artwork uses the full bytes. OutOfMemoryError is caught so that large artwork cannot
            // end playback.
            try {
                if (mState != State.Stopped) {
                    mNotification.setPlayStatus(mState == State.Playing);
                    mNotification.setTrackTitle(mMetaTitle);
                    mNotification.setTrackDetail(mMetaAlbum + " - " + mMetaArtist);
                    mNotification.setMusicNo(mPlayOrderList.get(mCurNo));
                    if (mMetaJacket == null) {
                        mNotification.setArtwork(null);
                    } else {
                        mNotification.setArtwork(Utils.decodeSampledBitmapFromBytes(mMetaJacket, mMetaJacket.length, 128, 128));
                    }
                    mNotification.update();
                    startForeground(mNotificationId, mNotification.getNotification());

                    if (isSupportedLockScreenControls) {
                        mRemoteControlClient.setPlayStatus(mState == State.Playing ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                        mRemoteControlClient.setTrackTitle(mMetaTitle);
                        mRemoteControlClient.setTrackAlbum(mMetaAlbum);
                        mRemoteControlClient.setTrackArtist(mMetaArtist);
                        if (mMetaJacket == null) {
                            mRemoteControlClient.setArtwork(aJacketBmp);
                        } else {
                            mRemoteControlClient.setArtwork(BitmapFactory.decodeByteArray(mMetaJacket, 0, mMetaJacket.length));
                        }
                        mRemoteControlClient.update();
                    }
                }
            }catch( Exception | OutOfMemoryError e ){}


            if ( remotePlayFlg ) {
                mRemoteLinkPlaying = true;
            }else{
                mRemoteLinkPlaying = false;
            }

            // Starts preparing the following track so the next completion can switch players
            // without preparing again.
            PrepareNextPlayer();
        } finally {
            isPlayStartPrepare = false;
        }

    }

    /**
     * setNextMediaPlayer needs API 16. The prepare thread is cancelled and joined, so it can no
     * longer publish a player. The current player is then unchained and any prepared next player
     * is released.
     */
    @SuppressLint("NewApi")
    private void CancelNextPlayer() {
        if( Build.VERSION.SDK_INT < 16 ) return;

        if( mPrepareNextPlayerThread != null ) {
            try {
                mPrepareNextPlayerThread.cancel();
                mPrepareNextPlayerThread.join();
            }catch(Exception e){}
            mPrepareNextPlayerThread = null;
        }

        try {
            mPlayer.setNextMediaPlayer(null);
        } catch (Exception e) {
        }

        try{
            mNextPlayer.reset();
            mNextPlayer.release();
        }catch( Exception e ){}
        mNextPlayer = null;
        return;
    }


    /**
     * Picks the next position the same way onCompletion does (the current one under Track repeat).
     * It then starts the background thread with the item index, not the order position.
     */
    @SuppressLint("NewApi")
    private void PrepareNextPlayer() {
        int nextTrackNo;

        if( Build.VERSION.SDK_INT < 16 ) return;

        CancelNextPlayer();
        if( mRepeatMode != RepeatMode.Track ){
            nextTrackNo = GetNextNo(mCurNo);
        }else{
            nextTrackNo = mCurNo;
        }
        if( nextTrackNo < 0 ) return;

        if( mPlayOrderList.size() <= nextTrackNo ) return;
        mIsNextPlayerRemote = false;

        int nextMusicNo;
        try{
            nextMusicNo = mPlayOrderList.get(nextTrackNo);
        }catch( Exception e ){
            return;
        }

        mPrepareNextPlayerThread = new PrepareNextPlayerThread( nextMusicNo );
        mPrepareNextPlayerThread.start();
    }



    /**
     * Works on order positions and wraps only under repeat-all. For example, with 5 items position
     * 4 gives 0 with All, otherwise -1. mPlayList.size() is used as the bound because the order
     * list is built with the same size.
     */
    private int GetNextNo(int curNo){
        int nextNo;
        if( mPlayList == null ) return -1;
        nextNo = curNo + 1;
        if( nextNo >= mPlayList.size() ){
            if( mRepeatMode == RepeatMode.All ){
                nextNo = 0;
            }else{
                return -1;
            }
        }
        return nextNo;

    }

    /**
     * Mirrors GetNextNo: position 0 wraps to size - 1 under repeat-all, otherwise -1.
     */
    private int GetPrevNo(int curNo){
        int prevNo;

        if( mPlayList == null ) return -1;

        prevNo = curNo - 1;

        if( prevNo < 0 ){
            if( mRepeatMode == RepeatMode.All ){
                prevNo = mPlayList.size() - 1;
            }else{
                return -1;
            }
        }
        return prevNo;
    }


    /**
     * Rebuilds the order list as 0..cnt-1 and returns the position of start in it. With shuffle,
     * start is swapped to position 0 and positions 1..cnt-1 are swapped with random positions in
     * the same range, so the chosen item stays first and 0 is returned. For example, with cnt 4
     * and start 2, [0,1,2,3] becomes [2,1,0,3] before the swaps. With one item the swap loop does
     * not run, so nextInt(0) is never called.
     */
    private int BuildOrderList(boolean shuffle, int start){
        Random rand = new Random();

        int cnt = mPlayList.size();

        mPlayOrderList = new ArrayList<Integer>();

        for( int i = 0 ; i < cnt ; i++ ){
            mPlayOrderList.add(Integer.valueOf(i));
        }

        if( shuffle == false ) return start;

        mPlayOrderList.set(0, Integer.valueOf(start));
        mPlayOrderList.set(start,0);

        for( int i = 1 ; i < cnt ; i++ ){
            int swapTo = rand.nextInt(cnt-1) + 1;
            int orgOrder = mPlayOrderList.get(swapTo);
            mPlayOrderList.set(swapTo,mPlayOrderList.get(i));
            mPlayOrderList.set(i,Integer.valueOf(orgOrder));
        }
        return 0;
    }

    /**
     * Also called directly to skip a track from onError, the buffering watchdog and remoteLinkOff.
     * Analytics are recorded on the calling thread, and the track change is posted to the handler
     * thread.
     */
    @SuppressLint("NewApi") @Override
    public void onCompletion(MediaPlayer mp) {
        recordAnalytics();

        // Runs on the service handler thread because PlayStart can block on network access and
        // prepare(). It must not block the thread that delivers player callbacks.
        mPlayerServiceHandler.post(new Runnable(){
            @Override
            public void run() {
                int nextTrackNo;
                boolean isNextPlay = false;

                if( mRepeatMode != RepeatMode.Track ){
                    nextTrackNo = AudioPlayService.this.GetNextNo(mCurNo);
                }else{
                    nextTrackNo = mCurNo;
                }
                if( nextTrackNo < 0 ){
                    APStop();
                    return;
                }

                // The prepared player is reused only if the platform has already started it (it is
                // playing) and it was prepared for the item now expected next.
                if( mNextPlayer != null && mNextPlayer.isPlaying() && mNextPlayerTrack == (int)mPlayOrderList.get(nextTrackNo) ) {
                    isNextPlay = true;
                }

                // A remote-link player is discarded when the network is gone, so PlayStart
                // prepares the track again and may use the streaming server instead.
                if( isNextPlay && mIsNextPlayerRemote && !MiscFunc.isNetoworkEnable(mContext)){
                    try {
                        mNextPlayer.reset();
                        mNextPlayer.release();
                    }catch(Exception e){}
                    mNextPlayer = null;
                    isNextPlay=false;
                }

                PlayStart(nextTrackNo, true, false, isNextPlay);
            }
        });

        return;
    }

    /**
     * On buffering start while not stopped, a new 15-second watchdog replaces any running one.
     * Buffering end disarms it. Returning true marks the event as handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra){
        Log.w(TAG, "Info: " + what + "," + extra);
        switch(what){
            case 701:		//MEDIA_INFO_BUFFERING_START
                if( mState != State.Stopped ) {
                    if( mBufferingCheckTask != null ) {
                        mBufferingCheckTask.halt();
                        mBufferingCheckTask = null;
                    }
                    mBufferingCheckTask = new BufferingCheckTask();
                    mBufferingCheckTask.execute();
                    return true;
                }
                break;
            case 702:		//MEDIA_INFO_BUFFERING_END
                if( mBufferingCheckTask != null ) {
                    mBufferingCheckTask.bufferingComplete();
                    mBufferingCheckTask = null;
                }
                return true;
        }
        return false;
    }

    /**
     * Returning true stops MediaPlayer from calling onCompletion by itself. The skip is triggered
     * here only when not stopped and not inside PlayStart, whose retry loop handles its own
     * errors.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Error: " + what + "," + extra);
        if ( mState != State.Stopped && !isPlayStartPrepare ) {
            onCompletion(mp);
        }

        return true;
    }


    /**
     * A watchdog: after 15 s of uninterrupted buffering it skips the track through onCompletion.
     * cancel(true) interrupts the sleep; the two flags cover a cancel that arrives after the sleep
     * has already ended.
     */
    private class BufferingCheckTask extends AsyncTask<Void,Void,Void> {
        private boolean mCancel = false;
        private boolean mInBuffering = true;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(15000);    //15sec
            } catch (InterruptedException e) {
                return null;
            }
            if( mCancel ) return null;
            if( !mInBuffering ) return null;
            Log.e(TAG,"too long buffering detected");
            onCompletion(mPlayer);      //Abort. SKIP TO NEXT
            return null;
        }

        public void halt(){
            mCancel = true;
            this.cancel(true);
        }

        public void bufferingComplete(){
            mInBuffering = false;
            this.cancel(true);
        }

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent){

    }

    /**
     * Waits 5 s in 100 ms steps, so quick consecutive skips do not start preparing a player. It
     * then resolves an http path like PlayStart, without retries: the remote link while the
     * current track uses it, otherwise the streaming server on Wi-Fi, and otherwise any logged-in
     * remote link. It prepares a new player and chains it to the current one. On failure the
     * partly built player is released.
     */
    private class PrepareNextPlayerThread extends Thread{
        private int mPrepareTrack;
        private boolean abortReq = false;

        private PrepareNextPlayerThread( int trackNo ){
            super();
            mPrepareTrack = trackNo;
        }

        public void run(){
            MediaPlayer nPlayer = null;
            try{
                for( int i = 0 ; i < 50; i++ ) {	//5sec
                    sleep( 100 );	//0.1sec
                    // abortReq is checked between each blocking stage, so a cancel takes effect at
                    // the next stage boundary.
                    if(abortReq) throw new Exception();
                }

                AudioPlayItem track = mPlayList.get(mPrepareTrack);
                String path = track.mPath;

                if(path.startsWith("http://" ) ){
                    try {
                        boolean isBoxServer;
                        boolean isRemoteLink;
                        if (mRemoteLinkPlaying && RemoteLinkUtil.isLogin()){
                            isRemoteLink = true;
                        } else {
                            isRemoteLink = false;
                        }
                        if (!isRemoteLink) {
                            if (mServerPort < 0) {
                                if (!MiscFunc.isWifiEnable(mContext)) {
                                    isBoxServer = false;
                                } else {
                                    StartStreamServer();
                                    if (mServerPort < 0) {
                                        isBoxServer = false;
                                    } else {
                                        isBoxServer = true;
                                    }
                                }
                            } else {
                                isBoxServer = true;
                            }
                        } else {
                            isBoxServer = false;
                        }

                        if (!isBoxServer && RemoteLinkUtil.isLogin()) {
                            isRemoteLink = true;
                        }
                        if (!isBoxServer && !isRemoteLink) {
                            throw new Exception();
                        }

                        if(abortReq) throw new Exception();

                        if (isBoxServer) {
                            String targetPath = path.replace("http://127.0.0.1/","");
                            int ret = SmbManager.precheck("http://127.0.0.1:" + mServerPort + "/" + targetPath);
                            if(ret < 0 ){
                                throw new Exception();
                            }
                            path = "http://127.0.0.1:" + mServerPort + "/" +  URLEncoder.encode(targetPath, "UTF-8");
                            mIsNextPlayerRemote = false;
                        }

                        if (isRemoteLink) {
                            String targetPath = path.replace("http://127.0.0.1/", "");
                            targetPath = mMyPref.GetBoxRootPath().split("/")[1] + "/" + targetPath;
                            path = RemoteLinkUtil.getUrl(mContext, mMyPref.GetRemoteLinkPin(), targetPath);
                            if (path == null) {
                                throw new Exception();
                            }
                            mIsNextPlayerRemote = true;
                        }
                    }catch( Exception e ){
                        throw new Exception();
                    }
                }
                if(abortReq) throw new Exception();

                nPlayer = new MediaPlayer();
                nPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                nPlayer.setDataSource(path);
                nPlayer.prepare();
                if(abortReq) throw new Exception();

                // setNextMediaPlayer makes the platform start nPlayer when mPlayer completes.
                // onCompletion detects that through isPlaying and mNextPlayerTrack.
                mNextPlayerTrack = mPrepareTrack;
                mNextPlayer = nPlayer;
                mPlayer.setNextMediaPlayer(nPlayer);
            }catch(Exception e2){
                if( nPlayer != null ){
                    nPlayer.reset();
                    nPlayer.release();
                }
            }

            // Cleared when the thread ends, whether it succeeded or failed, so PlayStart and
            // CancelNextPlayer see no running thread.
            mPrepareNextPlayerThread = null;
        }


        /**
         * The interrupt wakes the 100 ms sleeps at once; during the later stages the abortReq
         * checks end the work.
         */
        public void cancel(){
            abortReq = true;
            interrupt();
        }
    }



    /**
     * Volume factors for MediaPlayer.setVolume: 1.0 is full volume and 0.2 is used while another
     * app may duck this one.
     */
    private final float NORMAL_VOLUME = 1.0f;
    private final float DUCKING_VOLUME = 0.2f;
    enum FocusState{
        NoFocus,
        Ducking,    //OtherApp plays sound. set vol 0.2
        Focused

    }

    /**
     * Gain restores full volume and resumes only a transiently paused track. Permanent loss pauses
     * non-transiently, so a later gain does not resume. A can-duck loss lowers the volume without
     * pausing, and a transient loss pauses with resume allowed.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mPlayer.setVolume(NORMAL_VOLUME, NORMAL_VOLUME);
                if (mPlayList != null && mState == State.Paused && mTransientPause) {
                    APPlay();
                }
                mFocusState = FocusState.Focused;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                APPause(false);
                mFocusState = FocusState.NoFocus;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mPlayer.setVolume(DUCKING_VOLUME, DUCKING_VOLUME);
                mFocusState = FocusState.Ducking;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                APPause(true);
                mFocusState = FocusState.NoFocus;
                break;
        }
    }

    enum State {
        Stopped,
        Playing,
        Paused
    };

    /**
     * API 14 is where RemoteControlClient became available, so lock-screen controls are used from
     * that level.
     */
    private static boolean isSupportedLockScreenControls;
    private boolean isSupportedLockScreenControls() {
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * Sends one "music_play" event with track metadata, location, source and settings, plus the
     * duration passed through MiscFunc.GetDurationMS. Repeat is encoded as All "2", Track "1",
     * None "0", unlike the binder's GetRepeatMode, which returns 1 for All and 2 for Track.
     * Per-track analytics state is then reset from current preferences and the operation log is
     * cleared.
     */
    private void recordAnalytics(){
        String loc;
        loc = mApplication.analyticsManager.locationManager.getLocation();

        HashMap<String,String> valueMap = new HashMap<>();
        valueMap.put("album", AnalyticsEventManager.getAlbum(mMetaAlbum));
        valueMap.put("artist", AnalyticsEventManager.getArtist(mMetaArtist));
        valueMap.put("title", AnalyticsEventManager.getTitle(mMetaTitle));
        valueMap.put("place", loc);

        valueMap.put("lyrics", mApplication.analyticsEventInfo.getLyrics());
        valueMap.put("lyrics_roma", mApplication.analyticsEventInfo.getLyricsRoma());
        valueMap.put("welmerex", mApplication.analyticsEventInfo.getWelmerex());
        valueMap.put("src", mSrc);

        valueMap.put("bg", mApplication.analyticsEventInfo.getBackground());
        valueMap.put("ui", mApplication.analyticsEventInfo.getUserInterface());
        valueMap.put("ope", mApplication.analyticsEventInfo.getOperation());
        valueMap.put("album_artist", AnalyticsEventManager.getArtist(mMetaAlbumArtist));
        valueMap.put("shuffle", mShuffleMode? "1":"0");
        valueMap.put("repeat", mRepeatMode == RepeatMode.All? "2": mRepeatMode == RepeatMode.Track? "1": "0");


        HashMap<String, Double> numValueMap = new HashMap<>();
        numValueMap.put("len", (double)MiscFunc.GetDurationMS(mDuration));

        mApplication.analyticsManager.recordLog("music_play", valueMap, numValueMap);
        mApplication.analyticsManager.submitLog();

        mApplication.analyticsEventInfo.setLyrics(mMyPref.getLyricsDisplay() && mMyPref.getLyrics());
        mApplication.analyticsEventInfo.setLyricsRoma(mMyPref.getLyricsDisplay() && mMyPref.getLyrics() && mMyPref.getLyricsRomaji());
        mApplication.analyticsEventInfo.setWelmerex(false);
        if(mApplication.analyticsEventInfo.isPlaying()) {
            mApplication.analyticsEventInfo.setBackground(mApplication.isApplicationInvisible());
        }else{
            mApplication.analyticsEventInfo.setBackground(false);
        }
        mApplication.analyticsEventInfo.clearOperation();
    }

    /**
     * Removes foreground status along with the notification, so the system may stop the service
     * once no client is bound.
     */
    public void closeNotification() {
        stopForeground(true);
        mNotification.dismiss();
    }

    /**
     * Asks for permanent music-stream focus only when none is held. Only when focus is granted are
     * the notification and lock-screen client registered; otherwise the state stays NoFocus and
     * the next call asks again.
     */
    private void requestAudioFocus() {
        if (mFocusState == FocusState.NoFocus) {
            int result = mAudioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mFocusState = FocusState.Focused;
                if (!mNotification.isRegistered()) {
                    mNotification.register();
                }
                if (isSupportedLockScreenControls) {
                    if (!mRemoteControlClient.isRegistered()) {
                        mRemoteControlClient.register();
                    }
                }
            }
        }
    }

    /**
     * Binder methods run on binder threads. Play, Pause, TogglePlay, Stop, Next, Prev, FF, REW and
     * SetPlayList are posted to the handler thread; the other methods act directly on the calling
     * thread.
     */
    private IAudioPlayService.Stub mStub = new IAudioPlayService.Stub() {

        @Override
        public void registerCallback(IAudioPlayCallback cb) throws RemoteException {
            mCallbacks.register(cb);
        }

        @Override
        public void unregisterCallback(IAudioPlayCallback cb) throws RemoteException {
            mCallbacks.unregister(cb);

        }

        @Override
        public void SetPlayList(final List<AudioPlayItem> list, final String title, final int _iniMusic) throws RemoteException {
            mPostCounter.incrementAndGet();
            mPlayerServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    int iniMusic = _iniMusic;
                    int oldMusic = -1;
                    String oldTitle = null;
                    String oldPath = null;
                    boolean needAPStop = false;

                    mPostCounter.decrementAndGet();

                    // A negative start index discards the whole request, while an index past the
                    // end falls back to 0.
                    if (iniMusic < 0) return;
                    if (iniMusic >= list.size()) {
                        iniMusic = 0;
                    }

                    if (mPlayList != null && mCurNo < mPlayOrderList.size()) {
                        oldPath = mPlayList.get(mPlayOrderList.get(mCurNo)).mPath;
                        oldMusic = mPlayOrderList.get(mCurNo);
                        oldTitle = mPlaylistTitle;

                    }

                    mPlaylistTitle = title;

                    // With a title, playback stops if the title, the item index or the item path
                    // differs. Without a title, only a different path at the start index stops it.
                    // If there is no current list, playback always stops.
                    if (mPlayList != null) {
                        if (title != null && !title.isEmpty() &&
                                (!title.equals(oldTitle) || oldMusic != iniMusic || !(list.get(iniMusic).mPath.equals(oldPath)))
                            ) {
                            needAPStop = true;
                        }
                        if ((title == null || title.isEmpty()) && !(list.get(iniMusic).mPath.equals(oldPath))) {
                            needAPStop = true;
                        }
                    } else {
                        needAPStop = true;
                    }

                    if (needAPStop) {
                        APStop();
                        StopStreamServer();
                    } else {
                        // When nothing needs stopping and every path matches in order, the running
                        // playlist is kept as it is and only the restore flag is set.
                        if (mPlayList != null && mPlayList.size() == list.size()) {
                            Boolean equals = true;
                            for (int i = 0; i < list.size(); i++) {
                                if (!(list.get(i).mPath.equals(mPlayList.get(i).mPath))) {
                                    equals = false;
                                    break;
                                }
                            }
                            if (equals) {
                                mMyPref.setRestorePlayFlg(true);
                                return;
                            }
                        }
                    }

                    mPlayList = (ArrayList<AudioPlayItem>) list;

                    mCurNo = BuildOrderList(mShuffleMode, iniMusic);

                    // Builds the order again from the item just placed first, so with shuffle on
                    // the list is shuffled a second time. It also drops a prepared next player
                    // when playing.
                    APSetShuffleMode(mShuffleMode);
                    try {
                        // An order saved by onTaskRemoved replaces the computed one, for example
                        // "2,0,1" becomes [2,0,1], together with the saved position. Both
                        // preferences are then cleared so the restore happens once. A malformed
                        // entry makes Integer.valueOf throw; that is logged and the computed order
                        // may be left partly replaced.
                        if (mMyPref.getIsRestore() || mMyPref.getRestorePlayFlg()) {
                            String string = mMyPref.getOrderList();
                            if (string != null && !string.isEmpty()) {
                                String[] orderList = string.split(",");
                                mPlayOrderList = new ArrayList<>();
                                for (String s : orderList) {
                                    mPlayOrderList.add(Integer.valueOf(s));
                                }
                            }
                            int currentIndex = mMyPref.getCurrentIndex();
                            if (currentIndex >= 0) {
                                mCurNo = currentIndex;
                            }
                            mMyPref.saveCurrentIndex(0);
                            mMyPref.saveOrderList("");
                        }
                    } catch (Exception e) {
                        Log.d("DEBUG", "Exception:" + e);
                    }
                    mMyPref.setRestorePlayFlg(true);
                }
            });
        }

        @Override
        public void Close() throws RemoteException{
            APClose();
        }

        // Returns true only when musicNo, an item index, is the item currently selected.
        @Override
        public boolean IsSafe(int musicNo) throws RemoteException {
            // 音楽をアクセス可能かのメソッド
            if ( mPlayList == null ) return false;
            if ( mPlayList.size() <= musicNo ) return false;
            int nowMusicNo = mPlayOrderList.get(mCurNo);
            if ( nowMusicNo == musicNo ) return true;
            return false;
        }

        @Override
        public void SelectMusic(int musicNo) throws RemoteException {

            APSelectMusic(musicNo);
        }

         @Override
        public void DeleteMusic(String path) throws RemoteException {

            APDeleteMusic(path);
        }

        // mStopped is cleared on the binder thread before posting, so GetInfo called right
        // afterwards no longer reports stopped.
        @Override
        public void Play() throws RemoteException {
            // 再生開始メソッド
            mStopped = false;
            mPostCounter.incrementAndGet();
            mPlayerServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    APPlay();
                    mPostCounter.decrementAndGet();
                }
            });
        }

        @Override
        public void Pause() throws RemoteException {
            // 一時停止メソッド
            mPostCounter.incrementAndGet();
            mPlayerServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    APPause(false);
                    mPostCounter.decrementAndGet();
                }
            });
        }

        @Override
        public void TogglePlay() throws RemoteException {
            // Dropped while any posted command is still pending, which keeps a double tap from
            // toggling twice.
            if (mPostCounter.get() > 0) return;
            mPostCounter.incrementAndGet();
            mPlayerServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    APTogglePlay();
                    // Clients get onTogglePlay after the toggle has run, so they can read the new
                    // state through GetInfo.
                    int i=mCallbacks.beginBroadcast();
                    for(int j=0; j<i; j++) {
                        try{
                            IAudioPlayCallback cb = mCallbacks.getBroadcastItem(j);
                            cb.onTogglePlay();
                        }catch( Exception e ) {
                            // NOP.
                        }
                    }
                    mCallbacks.finishBroadcast();
                    mPostCounter.decrementAndGet();
                }
            });
        }

        @Override
        public void Stop() throws RemoteException {
            // 停止メソッド
            mPostCounter.incrementAndGet();
            mPlayerServiceHandler.post(new Runnable(){
                @Override
                public void run() {
                    APStop();
                    mPostCounter.decrementAndGet();
                }

            });
        }

        @Override
        public void Next() throws RemoteException {
            // 次送りメソッド
            if (mPostCounter.get() > 0) return;
            mPostCounter.incrementAndGet();
            mPlayerServiceHandler.post(new Runnable(){
                public void run() {
                    APNext();
                    mPostCounter.decrementAndGet();
                }
            });

        }

        @Override
        public void Prev() throws RemoteException {
            // 前送りメソッド
            if (mPostCounter.get() > 0) return;
            mPostCounter.incrementAndGet();
            mPlayerServiceHandler.post(new Runnable(){
                public void run() {
                    APPrev();
                    mPostCounter.decrementAndGet();
                }
            });

        }

        @Override
        public void FF() throws RemoteException {
            if(mPostCounter.get() > 0) return;
            mPostCounter.incrementAndGet();
            // 早送りメソッド
            mPlayerServiceHandler.post(new Runnable(){
                public void run() {
                    APFF();
                    mPostCounter.decrementAndGet();
                }
            });
        }

        @Override
        public void REW() throws RemoteException {
            // 巻戻しメソッド
            if(mPostCounter.get() > 0) return;
            mPostCounter.incrementAndGet();
            mPlayerServiceHandler.post(new Runnable(){
                public void run() {
                    APREW();
                    mPostCounter.decrementAndGet();
                }
            });
        }

        @Override
        public void Seek(int pos) throws RemoteException {
            //シークメソッド
            APSeek(pos);
        }

        // Values other than 0 and 1 map to Track; for example 5 gives Track.
        @Override
        public void SetRepeatMode(int mode) throws RemoteException {
            //リピートモードを設定 0:none 1:all 2:repeat
            RepeatMode setMode;
            if ( mode == 0 ) {
                setMode = RepeatMode.None;
            } else if ( mode == 1 ) {
                setMode = RepeatMode.All;
            } else {
                setMode = RepeatMode.Track;
            }
            APSetRepeatMode(setMode);
        }

        @Override
        public int GetRepeatMode() throws RemoteException {
            // 現在リピートモードを取得する
            RepeatMode nowMode = APGetRepeatMode();
            // Inverse of SetRepeatMode: None 0, All 1, Track 2.
            return nowMode == RepeatMode.None ? 0 : nowMode == RepeatMode.All ? 1 : 2;
        }

        @Override
        public void SetShuffleMode(boolean value) throws RemoteException {
            // シャッフルのセットをする。
            APSetShuffleMode(value);
        }

        @Override
        public boolean GetShuffleMode() throws RemoteException {
            // シャッフルの状態を取得する。
            return APGetShuffleMode();
        }

        // During a transition only the transition fields and the play flags are filled. When
        // stopped or without a playlist, position and duration are 0. The reported position is
        // clamped to the duration; for example, 181,000 with a duration of 180,000 becomes
        // 180,000.
        @Override
        public AudioPlayInfo GetInfo() throws RemoteException {
            // 現在の再生状態などを取得する。
            AudioPlayInfo ai = new AudioPlayInfo();
            if( mInTransition == true ){
                ai.mInTransition = true;
                ai.mInTransitionMessage = mInTransitionMessage;
                ai.mStarted = mState != State.Stopped;
                ai.mPlaying = mState == State.Playing;
                return ai;
            }
            ai.mInTransition = false;
            ai.mInTransitionMessage = null;

            if( mPlayList == null || mState == State.Stopped ){
                ai.mStarted = false;
                ai.mCurPos = 0;
                ai.mDuration = 0;
            }else{
                ai.mStarted = true;
                ai.mPlaying = (mState == State.Playing);
                ai.mRemoteLinkPlaying = mRemoteLinkPlaying;
                ai.mPath = mPath;
                ai.mMetaAlbum = mMetaAlbum;
                ai.mMetaArtist = mMetaArtist;
                ai.mMetaTitle = mMetaTitle;
                ai.mDuration = mDuration;
                if( mInTransition == false ) {
                    if (mState == State.Playing) {
                        ai.mCurPos = mPlayer.getCurrentPosition();
                    } else {
                        ai.mCurPos = mPausePosition;
                    }
                }else{
                    ai.mCurPos = 0;
                }
                ai.mPlaylistTitle = mPlaylistTitle;
                ai.mCurTrack = mCurNo;
                ai.mTotalTrack = mPlayOrderList.size();
                ai.mCurTrackNo = mPlayOrderList.get(mCurNo);
                ai.mMetaAlbumArtist = mMetaAlbumArtist;

            }
            ai.mStopped=mStopped;
            if( ai.mCurPos > ai.mDuration ){
                ai.mCurPos = ai.mDuration;
            }

            return ai;
        }

        @Override
        public byte[] GetJacket() throws RemoteException {
            return mMetaJacket;
        }

        // Used when remote link is switched off: a remote-link next player is dropped, and a track
        // playing through the remote link is skipped by the completion path, where PlayStart may
        // then use the streaming server.
        @Override
        public void remoteLinkOff() throws RemoteException {
            try {
                if (mIsNextPlayerRemote) {
                    CancelNextPlayer();
                }
                if (mRemoteLinkPlaying) {
                    onCompletion(mPlayer);
                }
            } catch (Exception e) {
            }
        }

    };

    ArrayList<ServiceCallThread> taskList = new ArrayList<ServiceCallThread>();

    /**
     * Runs the AP* method named by the first argument on its own thread, outside the handler
     * queue, and then removes itself from taskList.
     */
    class ServiceCallThread extends Thread {
        ServiceMethod [] params;

        public ServiceCallThread (ServiceMethod ... params) {
            this.params = params;
        }

        @Override
        public void run() {

            try {
                switch (params[0]) {
                case Play:
                    APPlay();
                    break;
                case Pause:
                    APPause(false);
                    break;
                case TogglePlay:
                    APTogglePlay();
                    break;
                case Stop:
                    APStop();
                    break;
                case Next:
                    APNext();
                    break;
                case Prev:
                    APPrev();
                    break;
                case FF:
                    APFF();
                    break;
                case REW:
                    APREW();
                    break;
                case CLOSE:
                    APClose();
                    break;
                }
            }catch(Exception e){
            }

            try {
                taskList.remove(this);
            }catch (Exception e){}

        }
    }

    /**
     * Output about to switch to the speaker, such as unplugged headphones, causes a non-transient
     * pause, so a later focus gain does not restart the music.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                APPause(false);
            }
        }
    };

    /**
     * Login progress text is stored for GetInfo to report during a transition; errors reported
     * through this callback are ignored.
     */
    private RemoteLinkUtil.Callback mRemoteLinkCallback = new RemoteLinkUtil.Callback() {
        @Override
        public void onError(String code, String macAddress, boolean isActive) {

        }
        @Override
        public void onUpdateMessage(final String msg) {
            mInTransitionMessage = msg;
        }
    };
}
