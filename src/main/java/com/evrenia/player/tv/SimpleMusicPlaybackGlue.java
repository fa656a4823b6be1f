/*
 * Binding to the service is asynchronous, so an item to play and a request to register for
 * callbacks are held in fields until onServiceConnected can apply them. Until then, and after
 * close or a disconnect, every control and getter checks the service reference and does nothing or
 * returns 0, false or null. While the glue is attached to a host, a main-thread runnable refreshes
 * the controls row every 500 ms from the service's state. Clicks and key presses refresh the row
 * at once. Service callbacks arrive through the ServiceCallback methods, which map the state code,
 * refresh the row, notify leanback's player callbacks and forward item changes and logs to the
 * fragment's Callback.
 */
package com.evrenia.player.tv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackTransportRowPresenter;

import com.evrenia.player.tv.base.PlaybackGlue;
import com.evrenia.player.tv.player.SimpleMusicManager;
import com.evrenia.tv.models.MediaMetaData;
import com.evrenia.tv.models.Song;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.R;

/**
 * The TV player's glue to SimpleMusicPlaybackService: it binds the service, hands it the playlist
 * and the play mode (0 files, 1 the CD, 2 the CD for import, where nothing plays), and passes the
 * service's item and state changes to the fragment (the service's states as PlaybackStateCompat
 * states). Its controls row offers what the service does: play/pause, previous/next, rewind and
 * fast forward (a seek of ten seconds), repeat and shuffle, with the place in the song. The
 * remote's media keys play, pause, skip and stop; in mode 2 play starts the import. A CD that can
 * no longer be read asks for the disc data again.
 */
public class SimpleMusicPlaybackGlue extends PlaybackGlue implements SimpleMusicPlaybackService.ServiceCallback {

    /**
     * These are the fragment's hooks. onRipping is called instead of playing when the mode is 2.
     * Item changes and debug logs are passed on from the service as they come.
     */
    public interface Callback {
        void onCurrentItemChanged(MediaMetaData item);
        void onRipping();
        void onGetCDDA();
        void onDebugLog(String log);
    }

    private final Callback mCallback;
    private final int mMode;
    /**
     * This is null until the binding connects, and again after close or a disconnect. Each use
     * checks it first.
     */
    private SimpleMusicPlaybackService mService;
    /**
     * The list object passed to setMediaMetaDataList is kept as it is. It is handed to the service
     * again on every prepareAndPlay of an item.
     */
    private List<MediaMetaData> mMediaMetaDataList = new ArrayList<>();
    /**
     * This holds the last item asked for before the service bound. A newer request replaces it,
     * and it is cleared once it is played.
     */
    private MediaMetaData mPending;
    /**
     * This remembers a call to openServiceCallback made before binding, so that onServiceConnected
     * can register this glue then.
     */
    private boolean mOpenCallback = false;
    private int mMediaState = PlaybackStateCompat.STATE_NONE;
    private static final int SEEK_MS = 10000;
    private PlaybackControlsRow mControlsRow;
    private PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
    private PlaybackControlsRow.RepeatAction mRepeatAction;
    private PlaybackControlsRow.ShuffleAction mShuffleAction;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The runnable posts itself again every 500 ms, so the shown place in the song advances. It
     * stops only when onDetachedFromHost removes it.
     */
    private final Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            updateControlsRow();
            mHandler.postDelayed(this, 500);
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((SimpleMusicPlaybackService.LocalBinder) binder).getService();
            // The drive is initialised only in the CD modes. This happens before any pending item
            // is played.
            if (mMode != 0) mService.initializeDrive();
            if (mPending != null) prepareAndPlay(mPending);
            if (mOpenCallback) mService.registerServiceCallback(SimpleMusicPlaybackGlue.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public SimpleMusicPlaybackGlue(Context context, Callback callback, int mode) {
        super(context);
        mCallback = callback;
        mMode = mode;
        // The service is started as well as bound, so it keeps running after close unbinds it.
        Intent intent = new Intent(context, SimpleMusicPlaybackService.class);
        context.startService(intent);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onAttachedToHost(PlaybackGlueHost host) {
        super.onAttachedToHost(host);
        Context context = getContext();
        mControlsRow = new PlaybackControlsRow(this);
        ArrayObjectAdapter primary = new ArrayObjectAdapter(new androidx.leanback.widget.ControlButtonPresenterSelector());
        mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(context);
        primary.add(new PlaybackControlsRow.SkipPreviousAction(context));
        primary.add(new PlaybackControlsRow.RewindAction(context));
        primary.add(mPlayPauseAction);
        primary.add(new PlaybackControlsRow.FastForwardAction(context));
        primary.add(new PlaybackControlsRow.SkipNextAction(context));
        mControlsRow.setPrimaryActionsAdapter(primary);
        ArrayObjectAdapter secondary = new ArrayObjectAdapter(new androidx.leanback.widget.ControlButtonPresenterSelector());
        mRepeatAction = new PlaybackControlsRow.RepeatAction(context);
        mShuffleAction = new PlaybackControlsRow.ShuffleAction(context);
        secondary.add(mRepeatAction);
        secondary.add(mShuffleAction);
        mControlsRow.setSecondaryActionsAdapter(secondary);
        PlaybackTransportRowPresenter presenter = new PlaybackTransportRowPresenter();
        // The title and artist are read from the service's current item at each bind. With no
        // item, both are blank. An empty title or artist shows the unknown placeholder.
        presenter.setDescriptionPresenter(new AbstractDetailsDescriptionPresenter() {
            @Override
            protected void onBindDescription(ViewHolder vh, Object item) {
                MediaMetaData data = getMediaMetaData();
                vh.getTitle().setText(data == null ? "" : getTitleName(data.getMediaTitle()));
                vh.getSubtitle().setText(data == null ? "" : getArtistName(data.getMediaArtistName()));
            }
        });
        presenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                onControlClicked(action);
            }
        });
        host.setPlaybackRowPresenter(presenter);
        host.setPlaybackRow(mControlsRow);
        // The periodic refresh starts once the row exists, because updateControlsRow does nothing
        // while the row is null.
        mHandler.post(mUpdateProgress);
        host.setOnKeyInterceptListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled, so one press does not toggle play twice.
                // Handled keys return true so the host does not act on them too.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (isPlaying()) pause(); else play();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        play();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        pause();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        next();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        previous();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        stop();
                        return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDetachedFromHost() {
        // Removing the runnable ends the 500 ms refresh. Otherwise it would keep posting itself
        // after detach.
        mHandler.removeCallbacks(mUpdateProgress);
        super.onDetachedFromHost();
    }

    /** A control of the row: what the service offers for it. */
    private void onControlClicked(Action action) {
        // A click before binding does nothing, and the row is not refreshed.
        if (mService == null) return;
        if (action == mPlayPauseAction) {
            if (isPlaying()) pause(); else play();
        } else if (action instanceof PlaybackControlsRow.SkipPreviousAction) {
            previous();
        } else if (action instanceof PlaybackControlsRow.SkipNextAction) {
            next();
        } else if (action instanceof PlaybackControlsRow.RewindAction) {
            // The seek is clamped at both ends. For example, at 4000 ms rewind seeks to max(0,
            // -6000) = 0. At 175000 ms in a 180000 ms song, fast forward seeks to min(180000,
            // 185000) = 180000.
            mService.seekTo(Math.max(0, getCurrentPosition() - SEEK_MS));
        } else if (action instanceof PlaybackControlsRow.FastForwardAction) {
            mService.seekTo(Math.min(getMediaDuration(), getCurrentPosition() + SEEK_MS));
        } else if (action == mRepeatAction) {
            // nextIndex cycles the button through its states. The new index is turned into the
            // manager's repeat constant, and any index other than all or one means no repeat.
            mRepeatAction.nextIndex();
            int index = mRepeatAction.getIndex();
            mService.setRepeatState(index == PlaybackControlsRow.RepeatAction.INDEX_ALL ? SimpleMusicManager.MEDIA_ACTION_REPEAT_ALL
                    : index == PlaybackControlsRow.RepeatAction.INDEX_ONE ? SimpleMusicManager.MEDIA_ACTION_REPEAT_ONE : SimpleMusicManager.MEDIA_ACTION_NO_REPEAT);
        } else if (action == mShuffleAction) {
            mShuffleAction.nextIndex();
            mService.setShuffleMode(mShuffleAction.getIndex() == PlaybackControlsRow.ShuffleAction.INDEX_ON);
        }
        // The row is refreshed at once so the new icons show without waiting for the next 500 ms
        // tick.
        updateControlsRow();
    }

    /** The row follows the service: the song, its place and length, and the modes. */
    private void updateControlsRow() {
        // This does nothing before onAttachedToHost, which creates the row and the actions used
        // below.
        if (mControlsRow == null) return;
        // While playing, the button shows pause, which is the action a click would take.
        mPlayPauseAction.setIndex(isPlaying() ? PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE : PlaybackControlsRow.PlayPauseAction.INDEX_PLAY);
        if (mService != null) {
            int repeat = mService.getRepeatState();
            mRepeatAction.setIndex(repeat == SimpleMusicManager.MEDIA_ACTION_REPEAT_ALL ? PlaybackControlsRow.RepeatAction.INDEX_ALL
                    : repeat == SimpleMusicManager.MEDIA_ACTION_REPEAT_ONE ? PlaybackControlsRow.RepeatAction.INDEX_ONE : PlaybackControlsRow.RepeatAction.INDEX_NONE);
            mShuffleAction.setIndex(mService.getShuffleMode() ? PlaybackControlsRow.ShuffleAction.INDEX_ON : PlaybackControlsRow.ShuffleAction.INDEX_OFF);
        }
        mControlsRow.setDuration(getMediaDuration());
        mControlsRow.setCurrentPosition(getCurrentPosition());
        // The host is notified only when one is set.
        if (getHost() != null) getHost().notifyPlaybackRowChanged();
    }

    public void setMediaMetaDataList(List<MediaMetaData> list) {
        mMediaMetaDataList = list;
    }

    public void prepareAndPlay(MediaMetaData item) {
        if (mService == null) {
            mPending = item;
            return;
        }
        mPending = null;
        // The whole list is sent with the service's current shuffle mode before the item, so
        // playback starts inside the current playlist.
        mService.setMediaItemList(mMediaMetaDataList, mService.getShuffleMode(), mMode);
        mService.playMediaItem(item, mMode);
    }

    /** Plays the playlist's item made from this song. */
    public void prepareAndPlay(Song song) {
        for (MediaMetaData item : mMediaMetaDataList) {
            // The first item whose song hash equals the song's hashCode is played. With no match,
            // nothing happens.
            if (item.getSongHash() == song.hashCode()) {
                prepareAndPlay(item);
                return;
            }
        }
    }

    /** Hears the service's changes from now on, at once with the current item when one plays. */
    public void openServiceCallback() {
        // The flag is set even when the service is not yet bound, so onServiceConnected registers
        // this glue later.
        mOpenCallback = true;
        if (mService != null) mService.registerServiceCallback(this);
    }

    public void close() {
        // Callbacks are removed before the reference is dropped and the binding is released.
        if (mService != null) mService.unregisterAll();
        mService = null;
        getContext().unbindService(mConnection);
    }

    @Override
    public void play() {
        // In mode 2, play never reaches the service and only asks the fragment to start the
        // import.
        if (mMode == 2) {
            mCallback.onRipping();
        } else if (mService != null) {
            mService.play();
        }
    }

    @Override
    public void pause() {
        if (mService != null) mService.pause();
    }

    @Override
    public void next() {
        if (mService != null) mService.next();
    }

    @Override
    public void previous() {
        if (mService != null) mService.previous();
    }

    public void stop() {
        if (mService != null) mService.stop();
    }

    public void stopAndEjectCD() {
        if (mService != null) {
            // Playback is stopped before the eject is asked for.
            mService.stop();
            mService.ejectCD();
        }
    }

    @Override
    public boolean isPlaying() {
        return mService != null && mService.isPlaying();
    }

    @Override
    public boolean isPrepared() {
        // A track counts as prepared as soon as the service has a current item.
        return mService != null && mService.getCurrentMediaItem() != null;
    }

    public int getMediaDuration() {
        return mService != null ? mService.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mService != null ? mService.getCurrentPosition() : 0;
    }

    public int getPlaymode() {
        return mMode;
    }

    /** The service's last state, as a PlaybackStateCompat state. */
    public int getMediaState() {
        return mMediaState;
    }

    public MediaMetaData getMediaMetaData() {
        return mService != null ? mService.getCurrentMediaItem() : null;
    }

    public String getTitleName(String title) {
        return TextUtils.isEmpty(title) ? getContext().getString(R.string.unknown_title) : title;
    }

    public String getAlbumName(String album) {
        return TextUtils.isEmpty(album) ? getContext().getString(R.string.unknown_album) : album;
    }

    public String getArtistName(String artist) {
        return TextUtils.isEmpty(artist) ? getContext().getString(R.string.unknown_artist) : artist;
    }

    @Override
    public void onMediaStateChanged(int state) {
        // the service's codes: 1 playing, 2 paused, 3 stopped
        state = state == 1 ? PlaybackStateCompat.STATE_PLAYING : state == 2 ? PlaybackStateCompat.STATE_PAUSED
                : state == 3 ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_NONE;
        mMediaState = state;
        updateControlsRow();
        // Each player callback registered with leanback is told of the new play state after the
        // row is refreshed.
        for (androidx.leanback.media.PlaybackGlue.PlayerCallback callback : getPlayerCallbacks()) {
            callback.onPlayStateChanged(this);
        }
        if (state == PlaybackStateCompat.STATE_ERROR && mMode != 0) {
            mCallback.onGetCDDA();
        }
    }

    @Override
    public void onCurrentItemChanged(MediaMetaData mediaItem) {
        mCallback.onCurrentItemChanged(mediaItem);
        updateControlsRow();
    }

    @Override
    public void onPlayRestart(MediaMetaData mediaItem) {
        // The item is played again through prepareAndPlay, which sends the playlist again first. A
        // null item is ignored.
        if (mediaItem != null) prepareAndPlay(mediaItem);
    }

    @Override
    public void onDebugLog(String s) {
        mCallback.onDebugLog(s);
    }
}
