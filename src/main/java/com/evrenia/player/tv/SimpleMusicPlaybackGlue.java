package com.evrenia.player.tv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.media.PlaybackGlueHost;

import com.evrenia.player.tv.base.PlaybackGlue;
import com.evrenia.tv.models.MediaMetaData;
import com.evrenia.tv.models.Song;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.R;

/**
 * The TV player's glue to SimpleMusicPlaybackService: it binds the service, hands it the playlist
 * and the play mode (0 files, 1 the CD, 2 the CD for import, where nothing plays), and passes the
 * service's item and state changes to the fragment. The remote's media keys play, pause, skip and
 * stop; in mode 2 play starts the import. A CD that can no longer be read asks for the disc data
 * again.
 */
public class SimpleMusicPlaybackGlue extends PlaybackGlue implements SimpleMusicPlaybackService.ServiceCallback {

    public interface Callback {
        void onCurrentItemChanged(MediaMetaData item);
        void onRipping();
        void onGetCDDA();
        void onDebugLog(String log);
    }

    private final Callback mCallback;
    private final int mMode;
    private SimpleMusicPlaybackService mService;
    private List<MediaMetaData> mMediaMetaDataList = new ArrayList<>();
    private MediaMetaData mPending;
    private boolean mOpenCallback = false;
    private int mMediaState = PlaybackStateCompat.STATE_NONE;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((SimpleMusicPlaybackService.LocalBinder) binder).getService();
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
        Intent intent = new Intent(context, SimpleMusicPlaybackService.class);
        context.startService(intent);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onAttachedToHost(PlaybackGlueHost host) {
        super.onAttachedToHost(host);
        host.setOnKeyInterceptListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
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

    public void setMediaMetaDataList(List<MediaMetaData> list) {
        mMediaMetaDataList = list;
    }

    public void prepareAndPlay(MediaMetaData item) {
        if (mService == null) {
            mPending = item;
            return;
        }
        mPending = null;
        mService.setMediaItemList(mMediaMetaDataList, mService.getShuffleMode(), mMode);
        mService.playMediaItem(item, mMode);
    }

    /** Plays the playlist's item made from this song. */
    public void prepareAndPlay(Song song) {
        for (MediaMetaData item : mMediaMetaDataList) {
            if (item.getSongHash() == song.hashCode()) {
                prepareAndPlay(item);
                return;
            }
        }
    }

    /** Hears the service's changes from now on, at once with the current item when one plays. */
    public void openServiceCallback() {
        mOpenCallback = true;
        if (mService != null) mService.registerServiceCallback(this);
    }

    public void close() {
        if (mService != null) mService.unregisterAll();
        mService = null;
        getContext().unbindService(mConnection);
    }

    @Override
    public void play() {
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

    /** The service's last PlaybackStateCompat state. */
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
        mMediaState = state;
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
    }

    @Override
    public void onPlayRestart(MediaMetaData mediaItem) {
        if (mediaItem != null) prepareAndPlay(mediaItem);
    }

    @Override
    public void onDebugLog(String s) {
        mCallback.onDebugLog(s);
    }
}
