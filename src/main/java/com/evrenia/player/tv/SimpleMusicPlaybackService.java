/*
 * Runs music playback as a bound and started Android service. It owns three players that share one
 * SimpleMusicManager playlist, sends transport commands to whichever player is current, and
 * mirrors the current item and state to a MediaSessionCompat, a foreground notification and two
 * lists of registered callbacks. Players report back through the SimplePlayer.Callback methods,
 * which store the item or state and fan it out to the session, the now-playing cards and the
 * ServiceCallback listeners. Clients must pass the list to setMediaItemList before playMediaItem,
 * because playMediaItem rejects items the manager cannot find. The mode given to playMediaItem is
 * kept in mMode; mode 2 only moves the playlist position and reports the item, and it makes play,
 * pause, seek, skip, session metadata and now-playing updates return early.
 */
package com.evrenia.player.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.player.tv.player.CDPlayer;
import com.evrenia.player.tv.player.LocalPlayer;
import com.evrenia.player.tv.player.LocalPlayerExo;
import com.evrenia.player.tv.player.SimpleMusicManager;
import com.evrenia.player.tv.player.SimplePlayer;
import com.evrenia.tv.models.Card;
import com.evrenia.tv.models.MediaMetaData;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.R;

/**
 * 音楽ファイルや映像ファイルを再生するサービスクラス
 */
public class SimpleMusicPlaybackService extends Service implements SimplePlayer.Callback {
    private static final String TAG = "MusicPlaybackService";

    /**
     * Player that every transport call and status query goes to. selectPlayer sets it to mCDPlayer
     * for modes 1 and 2 and to mLocalPlayerExo otherwise, and onCreate starts it at
     * mLocalPlayerExo.
     */
    private  SimplePlayer mDefaultPlayer;

    // 現在のMediaItem
    MediaMetaData mCurrentMediaItem;
    /**
     * Last state reported through notifyMediaStateChanged, -1 until the first report. play, pause
     * and stop report 1, 2 and 3, and stopServiceIfNeeded stops the service only while this holds
     * 3.
     */
    int mCurrentMediaState = -1;

    private MyPreferences mMyPref;
    /**
     * Set only by playMediaItem, so it keeps the last mode passed there until the next call;
     * shuffle and repeat changes reach mLocalPlayerExo only while it is 0.
     */
    private int mMode = 0; // 再生モード (2 のときは再生操作を行わない)

    /**
     * One id is used for startForeground, notify and cancel, so each update replaces the same
     * notification and cancel removes it.
     */
    final int NOTIFICATION_ID = 1;
    private String CHANNEL_ID = "cdreco_channel_02";
    NotificationManager mNotificationManager;
    /**
     * True from the startForeground call in setUpAsForeground until the next stopServiceIfNeeded;
     * both check it, so foreground is entered and left once per cycle.
     */
    private boolean mStarted = false;
    private AudioManager mAudioManager;
    private MediaSessionCompat mMediaSession;

    /**
     * Holds the playlist, current position, shuffle and repeat state; the same instance is given
     * to every player, so switching players keeps one playlist.
     */
    private SimpleMusicManager mSimpleMusicManager;

    private LocalPlayer mLocalPlayer;
    private LocalPlayerExo mLocalPlayerExo;
    private CDPlayer mCDPlayer;

    private static final int FOCUS_CHANGE = 2;
    /**
     * Focus changes arrive through mOnAudioFocusChangeListener and are handled here, on the looper
     * of the thread that created the service, which for a service is the main thread.
     */
    private Handler mMediaPlayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FOCUS_CHANGE:
                    switch (msg.arg1) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Log.d(TAG, "AudioFocus: Received AUDIOFOCUS_GAIN.");
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // A permanent loss gives up the focus request and then pauses; since
                            // pause returns early in mode 2, in that mode only the focus is
                            // released.
                            if (mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                Log.w(TAG, "abandonAudioFocus after AudioFocus_LOSS failed!");
                            }
                            pause();
                            Log.d(TAG, "AudioFocus: Received AUDIOFOCUS_LOSS.");
                            break;

                        // Transient losses are only logged; this handler neither pauses nor lowers
                        // the volume, so playback keeps running.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            Log.d(TAG, "AudioFocus: Received AUDIOFOCUS_LOSS_TRANSIENT.");
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            Log.d(TAG, "AudioFocus: Received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK.");
                            break;

                    }
            }
        }
    };

    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // Packs the focus code into arg1 of a FOCUS_CHANGE message so the change is handled on
            // the handler's thread rather than on the listener's calling thread.
            mMediaPlayerHandler.obtainMessage(FOCUS_CHANGE,
                    focusChange, 0).sendToTarget();
        }
    };

    private final IBinder mBinder = new LocalBinder();

    /**
     * Builds the card sent to now-playing listeners; a null item gives a null card. The image URL
     * is the media source path, and the playing flag is read from the current player at the time
     * of the call.
     */
    private Card createCardData(MediaMetaData data) {
        Card card = null;
        if (data != null) {
            card = new Card();
            //カードに表示する内容をセットしてゆく（カード作成）
            card.setAlbum(data.getMediaAlbumName());
            card.setTitle(data.getMediaTitle());
            card.setDescription(data.getMediaArtistName());
            card.setImageUrl(data.getMediaSourcePath());
            card.setPlaying(isPlaying());
        }
        return card;

    }

    private void sendNowPlayingCard(Card card) {
        // In mode 2 now-playing listeners get no updates at all, including the null card sent when
        // the service leaves the foreground.
        if (mMode == 2) {
            return;
        }
        for (int i = 0; i < mNowPlayingCallbacks.size(); i++) {
            mNowPlayingCallbacks.get(i).onNowPlaying(card);
        }
    }

    /**
     * Duplicates are not filtered, so registering the same callback twice makes it receive every
     * card twice. The new callback is answered at once with the current card, or null when no item
     * is set, and this first answer is sent even in mode 2.
     */
    public void registerNowPlayingCallback(NowPlayingCallback callback) {
        if (callback != null) {
            mNowPlayingCallbacks.add(callback);
            // こんな感じの使い方
            // 接続された時点で現在の状態はどうなっているの？と尋ねられた時に
            // 答えられるようにどのデータを現在のデータとするかなど情報は保持しておく必要あり
            callback.onNowPlaying(createCardData(mCurrentMediaItem));
        }
    }

    /**
     * Removes one registration of the callback; a null callback is ignored.
     */
    public void unregisterNowPlayingCallback(NowPlayingCallback callback) {
        if (callback != null) {
            mNowPlayingCallbacks.remove(callback);
        }
    }

    /**
     * Listeners for state, item, restart and debug events; the notify methods walk this list from
     * the last entry to the first.
     */
    private List<ServiceCallback> mServiceCallbacks = new ArrayList<>();

    private List<NowPlayingCallback> mNowPlayingCallbacks = new ArrayList<>();

    /**
     * A listener registered before any item has been reported gets no initial replay. Otherwise it
     * receives the current item and then the last state, which can still be -1 when an item was
     * set through mode 2 without any state report.
     */
    public void registerServiceCallback(ServiceCallback callback) {
        if (callback != null) {
            mServiceCallbacks.add(callback);
            if (mCurrentMediaItem != null) {
                callback.onCurrentItemChanged(mCurrentMediaItem);
                callback.onMediaStateChanged(mCurrentMediaState);
            }
        }
    }

    /**
     * Clears only the ServiceCallback list; now-playing callbacks stay registered. With no service
     * callbacks left, a later stop is allowed to call stopSelf.
     */
    public void unregisterAll() {
        mServiceCallbacks.clear();
    }

    // callback from player
    @Override
    public void onPlay() {
        // A player asking to play goes through the service's play, so the mode check, analytics
        // flag and state reporting apply as for a user command.
        play();
    }

    // callback from player
    @Override
    public void onStop() {
        // Routed through stop, which also takes the service out of the foreground and may stop it.
        stop();
    }

    // 状態通知
    @Override
    public void notifyMediaStateChanged(int state) {
        // Stores the code for later replay and for the stop check, then updates the session from
        // the player's own state, which may enter the foreground when playing, and finally informs
        // listeners.
        mCurrentMediaState = state;
        updateMediaSessionPlayState();
        for (int i = mServiceCallbacks.size() - 1; i >= 0; i--) {
            mServiceCallbacks.get(i).onMediaStateChanged(mCurrentMediaState);
        }
    }

    // 再生データ通知
    @Override
    public void notifyMediaItemChanged(MediaMetaData mediaItem) {
        // In mode 2 the metadata and card updates return early and only listeners are told;
        // outside mode 2 a null item makes updateMediaSessionMetaData throw.
        mCurrentMediaItem = mediaItem;
        updateMediaSessionMetaData(mCurrentMediaItem);
        sendNowPlayingCard(createCardData(mCurrentMediaItem));
        for (int i = mServiceCallbacks.size() - 1; i >= 0; i--) {
            mServiceCallbacks.get(i).onCurrentItemChanged(mCurrentMediaItem);
        }
    }

    /**
     * Forwards a debug string to every ServiceCallback; nothing else receives it.
     */
    public void notifyDebugLog(String s)  {
        for (int i = mServiceCallbacks.size() - 1; i >= 0; i--) {
            mServiceCallbacks.get(i).onDebugLog(s);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Shuffle and repeat are read from preferences so the manager starts with the values saved
        // by setShuffleMode and setRepeatState.
        mMyPref = new MyPreferences(this);
        boolean shuffle = mMyPref.LoadShuffleMode();
        int repeat = mMyPref.getRepeatMode();
        // 初期化
        if (mSimpleMusicManager == null) {
            mSimpleMusicManager = new SimpleMusicManager(shuffle, repeat);
        }

        if (mLocalPlayer == null) {
            // Every player gets this service as both context and callback, plus the one shared
            // manager.
            mLocalPlayer = new LocalPlayer(this, this, mSimpleMusicManager);
        }
        if (mLocalPlayerExo == null) {
            mLocalPlayerExo = new LocalPlayerExo(this, this, mSimpleMusicManager);
        }

        if (mCDPlayer == null) {
            mCDPlayer = new CDPlayer(this, this, mSimpleMusicManager);
        }

        // The Exo player stays current until playMediaItem or setMediaItemList selects a player by
        // mode.
        mDefaultPlayer = mLocalPlayerExo;

        if (mMediaSession == null) {
            mMediaSession = new MediaSessionCompat(this, "MusicPlayer Session");
            // These flags let the session receive hardware media buttons and transport controls,
            // which MediaSessionCallback turns into calls on this service.
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setCallback(new MediaSessionCallback());
            updateMediaSessionIntent();
        }

        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification this app still shows before the service posts its own.
        mNotificationManager.cancelAll();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Crashlytics logging happens only with the user's opt-in. The start then enters the
        // foreground with a null playback state, so that notification is not marked ongoing.
        if (mMyPref.getPrivacyOptInOut()) {
            FirebaseCrashlytics.getInstance().log("=== onStartCommand(TV) ===");
        }
        // 強制終了された場合は再起動させる
        setUpAsForeground("CDReco Music Service :", null);
        return START_STICKY;
    }

    // CDのイニシャライズ
    public void initializeDrive() {
        // Delegates drive setup to mCDPlayer whatever mode is active.
        mCDPlayer.initialize();
    }

    /**
     * Sets the given media item list and prepares the playlist of the selected player
     */
    public void setMediaItemList(List<MediaMetaData> mediaItemList, boolean shuffle, int index) {
        // Nothing happens when the manager already holds the same list, so the player is not
        // prepared again and the current position survives. Otherwise the index picks the player
        // as in selectPlayer, 0 giving the Exo player and 1 or 2 the CD player, without changing
        // mMode.
        if (mSimpleMusicManager != null && !mSimpleMusicManager.isSameMediaItemList(mediaItemList)) {
            mSimpleMusicManager.setMediaItemList(mediaItemList, shuffle);
            SimplePlayer player = selectPlayer(index);
            player.preparePlayList();
        }
    }

    // シャッフル動作 on/off
    public void setShuffleMode(boolean  shuffle) {
        if (mSimpleMusicManager != null) {
            mSimpleMusicManager.setShuffleMode(shuffle);
            // The current player's playlist is rebuilt for the new order; the Exo player's own
            // shuffle is set only in mode 0, and the choice is saved so onCreate restores it.
            mDefaultPlayer.resetPlaylist();
            if (mLocalPlayerExo != null && mMode == 0) {
                mLocalPlayerExo.setShuffleMode(shuffle);
            }
            mMyPref.SaveShuffleMode(shuffle);
        }
    }

    /**
     * Reports false when no manager exists, which only applies before onCreate has run.
     */
    public boolean getShuffleMode() {
        if (mSimpleMusicManager != null) {
            return mSimpleMusicManager.getShuffleMode();
        }
        return false;
    }

    // リピートモードの設定
    public void setRepeatState(int state) {
        if (mSimpleMusicManager != null) {
            // Unlike shuffle, the playlist is not rebuilt here; repeat is passed to the Exo player
            // only in mode 0 and then saved.
            mSimpleMusicManager.setRepeatState(state);
            if (mLocalPlayerExo != null && mMode == 0) {
                mLocalPlayerExo.setRepeatMode(state);
            }
            mMyPref.setRepeatMode(state);
        }
    }

    public int getRepeatState() {
        if (mSimpleMusicManager != null) {
            return mSimpleMusicManager.getRepeatState();
        }
        return 0;
    }

    /**  シャッフルとリピートをまとめて設定する
     */

    public void setShuffleAndRepeatState(boolean shuffle, int repeat) {
        // Only the Exo player is updated, and only in mode 0; the manager and saved preferences
        // are left unchanged.
        if (mLocalPlayerExo != null && mMode == 0) {
            mLocalPlayerExo.setShuffleAndRepeatState(shuffle, repeat);
        }

    }

    // データがすでにあるかどうかの判別
    public boolean isSameData(MediaMetaData currentMedia, MediaMetaData mediaItem) {
        // Three tests in turn decide sameness: equals, then equal source paths when the current
        // item has one, then matching title, album and artist. For example, two items without
        // source paths whose title, album and artist are all equal count as the same, while a null
        // item on either side gives false.
        boolean result = false;
        if (currentMedia != null && mediaItem != null) {
            result = currentMedia.equals(mediaItem);
            if (!result) {
                if (currentMedia.getMediaSourcePath() != null) {
                    result = currentMedia.getMediaSourcePath().equals(mediaItem.getMediaSourcePath());
                }
                if (!result
                        && currentMedia.getMediaTitle() != null
                        ) {
                    // タイトル・アルバム・演奏者名が一致すれば同一とみなす
                    boolean result2 = currentMedia.getMediaTitle().equals(mediaItem.getMediaTitle())
                            && currentMedia.getMediaAlbumName() != null
                            && currentMedia.getMediaAlbumName().equals(mediaItem.getMediaAlbumName())
                            && currentMedia.getMediaArtistName() != null
                            && currentMedia.getMediaArtistName().equals(mediaItem.getMediaArtistName());
                    result = result2;
                }
            }
            // The song hashes are logged for diagnosis only and take no part in the decision.
            Log.i(TAG, "CHECK:" + currentMedia.getSongHash() + ", " + mediaItem.getSongHash() + ", " + result);
            if (!result) {
                Log.i(TAG, "CHECK:" + currentMedia.getMediaTitle());
                Log.i(TAG, "CHECK:" + mediaItem.getMediaTitle());
            }
        }
        return result;
    }

    public SimplePlayer selectPlayer(int mode) {
        // Modes 1 and 2 share the CD player; every other value, including negatives, selects the
        // Exo player.
        if (mode == 1 || mode == 2) {
            mDefaultPlayer = mCDPlayer;
        } else {
            mDefaultPlayer = mLocalPlayerExo;
        }
        return mDefaultPlayer;
    }

    // 該当データの再生
    /**
     * プレイリストの中から再生するMediaItemを積み再生する
     * @param mediaItemToPlay
     */
    public void playMediaItem(MediaMetaData mediaItemToPlay, int index) {
        if (mediaItemToPlay == null) {
            throw new IllegalArgumentException("mediaItemToPlay is null!");
        }

        // ここでプレイリスト内にあるか判断している.
        // よってsetItemListで最初に登録しておくこと
        int itemIndex = mSimpleMusicManager.findMediaItemPosition(mediaItemToPlay);
        // The manager must already hold a list containing this item, given through
        // setMediaItemList, or this throws.
        if (itemIndex == -1) {
            throw new IllegalArgumentException("mediaItemToPlay not found in the media item list!");
        }

        // The mode and player are switched before the focus request, so they stay switched even
        // when focus is refused and nothing plays.
        mMode = index;
        SimplePlayer player = selectPlayer(index);
        // モード2は位置の設定と再生データの通知のみ
        if (index == 2) {
            // Mode 2 needs neither audio focus nor an active session; with mMode now 2,
            // notifyMediaItemChanged only stores the item and tells ServiceCallback listeners.
            mSimpleMusicManager.setCurrentMediaPosition(itemIndex);
            notifyMediaItemChanged(mediaItemToPlay);
            return;
        }
        // オーディオフォーカスの取得
        if (mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Without audio focus the method returns here, leaving the current item unchanged.
            Log.e(TAG, "playMediaItem cannot obtain audio focus!");
            return;
        }
        // The session is activated here and deactivated in stopServiceIfNeeded.
        if (!mMediaSession.isActive()) {
            mMediaSession.setActive(true);
        }

        // 変更有りの場合のみ新規に再生作成
        if (!isSameData(mCurrentMediaItem, mediaItemToPlay)) {
            // A different item, or no current item at all, moves the position, rebuilds the
            // shuffle order from it and asks the player to prepare that item.
            mSimpleMusicManager.setCurrentMediaPosition(itemIndex);
            mSimpleMusicManager.setShuffleList();
            player.prepareNewMedia(mediaItemToPlay);
        } else if (!isPlaying()) {
            // The same item only resumes when not playing; selecting the paused track again calls
            // play instead of preparing it anew.
            play();
        }
    }


    /**
     * Updates mediaSession's metadata. This update, changes the metadata of the current playing
     * track. Metadata will be updated when track changes for previous, next, play actions.
     * @param mediaItem Current playing track or media
     */
    private void updateMediaSessionMetaData(MediaMetaData mediaItem) {
        // Mode 2 leaves the session metadata untouched; outside it a null item is an error.
        if (mMode == 2) {
            return;
        }
        if (mediaItem == null) {
            throw new IllegalArgumentException("mCurrentMediaItem is null in updateMediaSessionMetaData!");
        }

        MediaMetadataCompat.Builder mediaMetaBuilder = new MediaMetadataCompat.Builder();

        // Set title.
        if (mediaItem.getMediaTitle() != null) {
            mediaMetaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaItem.getMediaTitle());
        }

        // Set album name.
        if (mediaItem.getMediaAlbumName() != null) {
            mediaMetaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mediaItem.getMediaAlbumName());
        }

        // Set artist name.
        if (mediaItem.getMediaArtistName() != null) {
            mediaMetaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mediaItem.getMediaArtistName());
        }

        if (mediaItem.getMediaAlbumArtistName() != null) {
            mediaMetaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, mediaItem.getMediaAlbumArtistName());
        }

        // Set duration.
        if (mediaItem.getMediaDuration() != 0) {
            // A duration of 0 is left out of the metadata.
            mediaMetaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaItem.getMediaDuration());
        }

        // Set album artwork.
        if (mediaItem.getMediaAlbumArtResId() != 0) {
            // Artwork is chosen in order: a drawable resource id, then a picture embedded in the
            // file at the source path, then an image file at the album art URL. When the path or
            // URL route yields nothing the nojacket drawable is used, and with neither path nor
            // URL no artwork is set.
            Bitmap albumArt = BitmapFactory.decodeResource(getResources(), mediaItem.getMediaAlbumArtResId());
            mediaMetaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
        } else {
            // albumArt is null..
            Bitmap albumArt = null;
            if (mediaItem.getMediaSourcePath() != null) {
                MediaMetadataRetriever mmdr = new MediaMetadataRetriever();
                // Failures reading the file are swallowed so a bad path only costs the artwork;
                // release runs in finally so the retriever is freed on every path.
                try {
                    mmdr.setDataSource(mediaItem.getMediaSourcePath());
                    byte[] art = mmdr.getEmbeddedPicture();
                    if(art != null) {
                        albumArt = BitmapFactory.decodeByteArray(art, 0, art.length);
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        mmdr.release();
                    } catch (Exception e) {
                    }
                }
                if (albumArt == null) albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.nojacket);
                mediaMetaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
            } else if (mediaItem.getMediaAlbumArtUrl() != null) {
                try {
                    albumArt = BitmapFactory.decodeFile(mediaItem.getMediaAlbumArtUrl());
                } catch (Exception e) {
                }
                if (albumArt == null) albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.nojacket);
                mediaMetaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
            }
        }

        Log.i(TAG, "updateMediaSessionMetaData");
        // The built metadata replaces what the session held, so fields this item lacks are
        // cleared.
        mMediaSession.setMetadata(mediaMetaBuilder.build());
    }

    /**
     * Updates the playback state of mediaSession. This will make mediaSession to update
     * its state and make it to behave the requested state. For example when we want to play
     * it sets state as STATE_PLAYING and also it sets other playback action information.
     */
    private void updateMediaSessionPlayState() {
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();

        // The state comes from the current player, not from mCurrentMediaState; the position is
        // the player's current position and the speed is fixed at 1.
        int state = getPlayState();
        Log.i(TAG, "Info/updateMediaSessionPlayState:" + state + ", " + isPlaying());

        playbackStateBuilder.setState(state, getCurrentPosition(), 1);
        playbackStateBuilder.setActions(getPlaybackStateActions());
        mMediaSession.setPlaybackState(playbackStateBuilder.build());
        // Only a playing state refreshes the foreground notification, passing the state so
        // setNotificationPlaybackState can mark it ongoing.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            setUpAsForeground("CDReco Music Service :", playbackStateBuilder.build());
        }
    }

    /**
     * Updates sessionIntent of mediaSession. This intent returns the ui that is present
     * when the controller app trying to connect media session of this app.
     */
    private void updateMediaSessionIntent() {
        // If mediaSession is released, we are not updating its session intent.
        if (mMediaSession == null) {return;}

        // The session activity opens SimpleMusicPlaybackActivity when a controller asks for this
        // app's UI.
        Intent intent = new Intent(getApplicationContext(), SimpleMusicPlaybackActivity.class);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mMediaSession.setSessionActivity(pi);
    }


    public MediaMetaData getCurrentMediaItem() {
        return mCurrentMediaItem;
    }

    public void play() {
        if (mMode == 2) {
            return;
        }

        // The analytics flag is set before the no-item check, so it reads playing even when only a
        // restart is requested.
        MyApplication.getMyApplication().analyticsEventInfo.setPlaying(true);

        if (mCurrentMediaItem == null) {
            // 再生中ではないときに呼ばれた時は、再生データがないので、再開命令を出す
            Log.i(TAG, "Info/Play restart:");
            // With no current item the listeners are asked to restart from the first playlist
            // entry; the player is not touched and no state is reported.
            for (int i = mServiceCallbacks.size() - 1; i >= 0; i--) {
                mServiceCallbacks.get(i).onPlayRestart(mSimpleMusicManager.getMediaItem(0));
            }
            return;
        }
        // Reports state 1 after telling the player to play, then refreshes the card so its playing
        // flag follows the player.
        mDefaultPlayer.play();
        notifyMediaStateChanged(1);
        sendNowPlayingCard(createCardData(mCurrentMediaItem));
    }

    public void pause() {
        if (mMode == 2) {
            return;
        }

        MyApplication.getMyApplication().analyticsEventInfo.setPlaying(false);
        mDefaultPlayer.pause();
        notifyMediaStateChanged(2);
        // The card is built from the manager's current item rather than mCurrentMediaItem, with
        // the playing flag read after the pause.
        sendNowPlayingCard(createCardData(mSimpleMusicManager.getCurrentMediaItem()));
    }

    public void next() {
        if (mMode == 2) {
            return;
        }
        // Skipping is left to the player; this method reports no item or state itself.
        mDefaultPlayer.next();
    }

    public void previous() {
        if (mMode == 2) {
            return;
        }

        mDefaultPlayer.previous();
    }

    /**
     * These queries always read mDefaultPlayer, so after selectPlayer they describe the newly
     * selected player; they have no mode 2 check.
     */
    public boolean isPlaying() {
        return mDefaultPlayer.isPlaying();
    }

    public int getPlayState() {
        return mDefaultPlayer.getPlayState();
    }

    public int getCurrentPosition() {
        return mDefaultPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mDefaultPlayer.getDuration();
    }

    public void seekTo(int pos) {
        if (mMode == 2) {
            return;
        }

        mDefaultPlayer.seekTo(pos);
    }

    public void stop() {
        // In mode 2 the player is not stopped and no state is reported, but the service still
        // leaves the foreground.
        if (mMode != 2) {
            MyApplication.getMyApplication().analyticsEventInfo.setPlaying(false);
            mDefaultPlayer.stop();
            mDefaultPlayer.reset();
            // The playlist position returns to the first entry, and state 3 is stored before
            // stopServiceIfNeeded checks it for stopSelf.
            mSimpleMusicManager.setCurrentMediaPosition(0);
            notifyMediaStateChanged(3);
        }

        stopServiceIfNeeded(true);
        Log.i(TAG, "== stop ==");
    }

    /**
     * Stops the Exo player whatever the mode and reports state 3, but passes false, so the service
     * leaves the foreground and never stops itself.
     */
    public void stopMediaPlayer() {
        MyApplication.getMyApplication().analyticsEventInfo.setPlaying(false);
        mLocalPlayerExo.stop();
        mLocalPlayerExo.reset();
        notifyMediaStateChanged(3);
        stopServiceIfNeeded(false);
        Log.i(TAG, "== stopMediaPlayer ==");
    }

    // CDの排出
    public void ejectCD() {
        // Ejection goes to the CD player whatever mode is active.
        mCDPlayer.ejectCD();
    }

    /**
     * Start service as foreground. This makes it difficult to kill the service and
     * the service will be alive in background. The notification will make the user
     * to keep informed about what is the state of this service
     */
    private void setUpAsForeground(String text, PlaybackStateCompat state) {
        // The notification is built before mStarted is set, so on the first call of a cycle
        // setNotificationPlaybackState skips the ongoing flag.
        Notification notification = createNotification(mCurrentMediaItem, text, state);
        if (!mStarted) {
            mStarted = true;
            // startForeground runs once per foreground cycle; later calls only repost the
            // notification.
            startForeground(NOTIFICATION_ID, notification);
            Log.i(TAG, "Info/startForeground");
        }

        // Reposting needs a current item with a non-empty title, so an untitled item keeps the
        // earlier notification text.
        if (mCurrentMediaItem != null && !TextUtils.isEmpty(mCurrentMediaItem.getMediaTitle())) {
            mNotificationManager.notify(NOTIFICATION_ID, notification);
            Log.i(TAG, "Info/notify:" + mCurrentMediaItem.getMediaTitle());
        }
    }

    /**
     * Leaves the foreground state if needed. If no service callbacks are registered and
     * playback is stopped, the service is stopped as well.
     * @param allowStopSelf Indicates whether the service can be stopped or not.
     */
    private void stopServiceIfNeeded(boolean allowStopSelf) {
        // Acts only while in the foreground, so repeated stops do nothing after the first.
        // Clearing the current item means a later play takes the restart path until a new item is
        // reported.
        if (mStarted) {
            mStarted = false;
            mCurrentMediaItem = null;
            mMediaSession.setActive(false);
            mNotificationManager.cancel(NOTIFICATION_ID);
            stopForeground(true);
            sendNowPlayingCard(null);

            // The service stops itself only when allowed, no ServiceCallback is registered and the
            // last reported state is 3; closing the task while paused (state 2) leaves it alive
            // but out of the foreground.
            if (allowStopSelf && mServiceCallbacks.size() == 0) {
                if (mCurrentMediaState == 3) {
                    Log.d(TAG, "stop " + this);
                    stopSelf(); // Stop the service.
                }
            }
            Log.i(TAG, "== stopForeground ==");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Focus is released and queued focus messages are dropped before the players are freed, so
        // no pending loss can call pause on a released player.
        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);

        mMediaPlayerHandler.removeCallbacksAndMessages(null);

        // Each player is reset before release and its field nulled.
        if (mLocalPlayer != null) {
            mLocalPlayer.reset();
            mLocalPlayer.release();
            mLocalPlayer = null;
        }

        if (mLocalPlayerExo != null) {
            mLocalPlayerExo.reset();
            mLocalPlayerExo.release();
            mLocalPlayerExo = null;
        }

        if (mCDPlayer != null) {
            mCDPlayer.reset();
            mCDPlayer.release();
            mCDPlayer = null;
        }

        if (mMediaSession != null) {
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    // アプリのタスクが閉じられたら (タスクリストでアイテムをスワイプさせるなど)、
    // フォアグラウンドサービスを解除します。
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Passes true, so with no ServiceCallback listeners and state 3 the service ends here as
        // well.
        stopServiceIfNeeded(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Creates the notification channel required by Android O and API level 26+
     * for notifications.
     */
    private void createNotificationChannel() {
        // The channel is created only once; later calls find it by CHANNEL_ID. IMPORTANCE_LOW
        // posts without sound.
        if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            String channelName = "CDReco playback";
            int channelImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, channelImportance);
            notificationChannel.setShowBadge(false);
            notificationChannel.setDescription("Channel ID for CDReco");
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    // 状態管理
    private void setNotificationPlaybackState(Notification.Builder builder, PlaybackStateCompat state) {
        // Without a state, or outside the foreground, the builder keeps its default and the
        // notification is not ongoing.
        if (state == null || !mStarted) {
            return;
        }
        // Marks the notification ongoing only for STATE_PLAYING.
        builder.setOngoing(state.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * 通知を押した場合に起動する画面intentを設定
     */
    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(this, SimpleMusicPlaybackActivity.class);
        return PendingIntent.getActivity(this, 0,
                openUI, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // 通知の生成
    private Notification createNotification(MediaMetaData mediaItem, String text, PlaybackStateCompat state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        // Starts from fixed placeholder title and text; from O the channel id is added, since
        // channels exist only there.
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_action_play)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("cdreco")
                .setContentText("MusicPlayer")
                .setContentIntent(createContentIntent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(CHANNEL_ID);
        }

        // The item's title and artist replace the placeholder text whenever an item is given.
        if (mediaItem != null) {
            notificationBuilder.setContentTitle(mediaItem.getMediaTitle())
                    .setContentText(mediaItem.getMediaArtistName());
        }

        setNotificationPlaybackState(notificationBuilder, state);

        return notificationBuilder.build();
    }

    /**
     * MediaSession Callback: Transport Controls -> Media Service
     * This is the callback class, which provides actions to the user which are performed when
     * they control the media session from their hardware, notification, etc. These
     * actions are forwarded to the methods of this service.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Only logs the key event; the base class still turns it into the onPlay, onPause and
            // other callbacks below.
            Log.d(TAG,"onMediaButtonEvent in MediaSessionCallback called with event: " + (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));

            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onSkipToNext() {
            next();
        }

        @Override
        public void onSkipToPrevious() {
            previous();
        }

        /**
         * Fast forward and rewind use the base behaviour and reach no method of this service.
         */
        @Override
        public void onFastForward() {
            super.onFastForward();
        }

        @Override
        public void onRewind() {
            super.onRewind();
        }

        @Override
        public void onStop() {
            stop();
        }

        @Override
        public void onSeekTo(long pos) {
            // The long position is narrowed to int for the players' seekTo.
            seekTo((int) pos);
        }
    }

    /**
     * Returns a bitmask of all possible set of actions to be received by mediaSession
     * @return Bitmask of actions.
     */
    private long getPlaybackStateActions() {
        // Advertises the same fixed set of actions whatever the state or mode.
        long actions =
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP;
        return actions;
    }


    /**
     * Implemented by clients. onPlayRestart is called by play when no item is current, with the
     * first playlist item, and onDebugLog only through notifyDebugLog.
     */
    public interface ServiceCallback {
        void onMediaStateChanged(int state);
        void onCurrentItemChanged(MediaMetaData mediaItem);
        void onPlayRestart(MediaMetaData mediaItem);
        void onDebugLog(String s);
    }

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients， we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public SimpleMusicPlaybackService getService() {
        // Return this instance of LocalService so clients can call public methods
            return SimpleMusicPlaybackService.this;
        }
    }

}
