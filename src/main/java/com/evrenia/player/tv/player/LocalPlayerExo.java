/*
 * Plays the manager's whole item list as one ExoPlayer playlist and keeps the manager in step with
 * the item actually playing. preparePlayList builds one MediaSource per list item, in list order,
 * so window indexes equal manager positions, and prepareNewMedia then seeks to the manager's
 * current position and starts. The event listener treats a change in window index as an item
 * change: trackChange records analytics for the item that just finished, stores the new position,
 * saves the playlist and notifies the callback. mCurrentIndex and mCurrentData carry that state
 * between events, and mState holds the state last requested through play, pause, stop or
 * prepareNewMedia.
 */
package com.evrenia.player.tv.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.evrenia.tv.models.MediaMetaData;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

public class LocalPlayerExo extends SimplePlayer {
    private static final String TAG = LocalPlayerExo.class.getSimpleName();
    /**
     * In milliseconds, like ExoPlayer positions: previous() at 2500 ms goes to the previous item,
     * at 4000 ms it restarts the current one.
     */
    private static final long MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;
    private SimpleExoPlayer mExoPlayer;
    private DataSource.Factory mDataSourceFactory;
    /**
     * INDEX_UNSET after preparePlayList and stop, so the next track event always counts as a
     * change and STATE_ENDED is ignored until an index is set.
     */
    private int mCurrentIndex = C.INDEX_UNSET;
    private ExoPlayerEventListener mEventListener = new ExoPlayerEventListener();
    private int mState;

    public LocalPlayerExo(Context context, Callback callback, SimpleMusicManager manager) {
        super(context, callback, manager);
        // 1 = stopped, 2 = paused, 3 = playing
        mState = 1;
        // The ExoPlayer is built here, so it exists as soon as the constructor returns.
        initialize();
    }

    /**
     * Analytics go to mCurrentData, the outgoing item, before it is replaced at the end; after
     * stop it is null and nothing is recorded.
     */
    private void trackChange(int windowIndex) {
        Log.i(TAG, "== onTracksChanged:" + windowIndex + ", " + mCurrentData);
        if (mCurrentData != null) {
            recordAnalytics(mCurrentData, mSimpleMusicManager.get().getShuffleMode(), mSimpleMusicManager.get().getRepeatState());
        }
        mSimpleMusicManager.get().setCurrentMediaPosition(windowIndex);
        savePlayList(mSimpleMusicManager.get().getCurrentMediaPosition());
        mCallback.notifyMediaItemChanged(mSimpleMusicManager.get().getCurrentMediaItem());
        mCallback.notifyMediaStateChanged(1);
        mCurrentData = mSimpleMusicManager.get().getCurrentMediaItem();
    }

    private final class ExoPlayerEventListener implements Player.EventListener {

        @Override
        public void onTracksChanged(final TrackGroupArray trackGroupArray,
                                    final TrackSelectionArray trackSelectionArray) {
            // Comparing with mCurrentIndex drops repeated track events within the same window, so
            // each item change is reported once.
            int windowIndex = mExoPlayer.getCurrentWindowIndex();
            if (mCurrentIndex != windowIndex) {
                trackChange(windowIndex);
                mCurrentIndex = windowIndex;
            }
        }

        @Override
        public void onSeekProcessed() {
        }

        @Override
        public void onLoadingChanged(boolean loading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.i(TAG, "== onPlayerStateChanged:" + playWhenReady + ", " + playbackState);
            switch (playbackState) {
                case Player.STATE_READY:
                    // Syncs the index once playback is ready with an item set, so STATE_ENDED
                    // later forwards onStop.
                    if (playWhenReady && mCurrentData != null) {
                        mCurrentIndex = mExoPlayer.getCurrentWindowIndex();
                    }
                    break;
                case Player.STATE_BUFFERING:
                    break;
                case Player.STATE_ENDED:
                    if (mCurrentIndex != C.INDEX_UNSET) {
                        mCallback.onStop();
                    }

                    break;
                case Player.STATE_IDLE:
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
        }

        @Override
        public void onRepeatModeChanged(final int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(final boolean shuffleModeEnabled) {
        }


        @Override
        public void onPlayerError(final ExoPlaybackException e) {
            // The message is chosen by error type and only logged; player and callback state are
            // left as they are.
            String what;
            switch (e.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    what = e.getSourceException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    what = e.getRendererException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    what = e.getUnexpectedException().getMessage();
                    break;
                default:
                    what = "Unknown: " + e;
                    break;
            }

            Log.i(TAG, "ExoPlayer error: what=" + what);
        }

        @Override
        public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters) {
        }

    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // Util.inferContentType uses the URI's extension, e.g. .m3u8 yields HLS and .mpd DASH, and
        // anything unrecognised falls to the progressive source.
        @C.ContentType int type = Util.inferContentType(uri, overrideExtension);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(mDataSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(mDataSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mDataSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mDataSourceFactory)
                        .createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    @Override
    public void initialize() {
        // Setup Exo Player
        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(mContext)
                        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        // Adaptive selection on default parameters; for audio-only items it has little to choose
        // from.
        AdaptiveTrackSelection.Factory adaptiveTrackSelection = new AdaptiveTrackSelection.Factory();

        DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(mContext)
                .build();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(mContext, adaptiveTrackSelection);
        trackSelector.setParameters(trackSelectorParameters);
        // Setup DataSource
        mDataSourceFactory = new DefaultDataSourceFactory(mContext, mContext.getPackageName());
        mExoPlayer = new SimpleExoPlayer.Builder(mContext, renderersFactory).setTrackSelector(trackSelector).build();
        mExoPlayer.addListener(mEventListener);
        AudioAttributes audioAttrs = new AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();
        mExoPlayer.setAudioAttributes(audioAttrs);
    }

    @Override
    public void preparePlayList() {
        List<MediaMetaData> list = mSimpleMusicManager.get().getMediaItemList();
        final MediaSource[] mediaSources = new MediaSource[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Log.i(TAG, list.get(i).getMediaSourcePath());
            mediaSources[i] = buildMediaSource(list.get(i).getMediaSourceUri(), null);
        }

        // A single item is used unwrapped; with three items the concatenation has windows 0, 1 and
        // 2 matching list positions, and an empty list gives an empty concatenation.
        final MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0] : new ConcatenatingMediaSource(mediaSources);
        // Reset so the first track event of the new playlist runs trackChange.
        mCurrentIndex = C.INDEX_UNSET;
        mExoPlayer.prepare(mediaSource);
    }

    @Override
    public void prepareNewMedia(MediaMetaData data) {
        // Relies on preparePlayList's index mapping; data is only passed to the notification.
        int windowIndex = mSimpleMusicManager.get().getCurrentMediaPosition();
        mCallback.notifyMediaItemChanged(data);
        mExoPlayer.seekTo(windowIndex, 0);
        mExoPlayer.setPlayWhenReady(true);
        mState = 3;
        mCallback.notifyMediaStateChanged(1);
    }

    @Override
    public void play() {
        if (mExoPlayer != null) {
            mExoPlayer.setPlayWhenReady(true);
            mState = 3;
        }
    }

    @Override
    public void pause() {
        if (mExoPlayer != null) {
            mExoPlayer.setPlayWhenReady(false);
            mState = 2;
        }
    }

    @Override
    public void next() {
        if (mExoPlayer != null) {
            // The next window follows ExoPlayer's repeat and shuffle modes; at the end of the list
            // with repeat off it is INDEX_UNSET and nothing happens.
            int nextWindowIndex = mExoPlayer.getNextWindowIndex();
            if (nextWindowIndex != C.INDEX_UNSET) {
                mExoPlayer.seekTo(nextWindowIndex, 0);
            }
        }
    }

    @Override
    public void previous() {
        if (mExoPlayer != null) {
            int previousWindowIndex = mExoPlayer.getPreviousWindowIndex();
            // Near the start go to the previous item, otherwise restart the current one
            if (previousWindowIndex != C.INDEX_UNSET && mExoPlayer.getCurrentPosition() <= MAX_POSITION_FOR_SEEK_TO_PREVIOUS) {
                mExoPlayer.seekTo(previousWindowIndex, 0);
            } else {
                mExoPlayer.seekTo(0);
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // Reflects the play request only, so it stays true while buffering or after the list has
        // ended.
        return mExoPlayer != null && mExoPlayer.getPlayWhenReady();
    }

    @Override
    public int getPlayState() {
        // 1 = stopped, 2 = paused, 3 = playing, 6 = buffering
        int playbackState = 1;
        if (mExoPlayer != null) {
            // ENDED and IDLE leave the value at 1; BUFFERING gives 6 only when playback is not
            // requested, otherwise 3.
            switch (mExoPlayer.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    if (!mExoPlayer.getPlayWhenReady()) {
                        playbackState = 6;
                    } else {
                        playbackState = 3;
                    }
                    break;
                case Player.STATE_READY:
                    if (!mExoPlayer.getPlayWhenReady()) {
                        playbackState = 2;
                    } else {
                        playbackState = 3;
                    }
                    break;
            }
        }
        if (mState == playbackState) {
            return playbackState;
        }
        return mState;
    }

    @Override
    public int getCurrentPosition() {
        // ExoPlayer positions are long milliseconds; the cast assumes they fit in an int.
        return mExoPlayer != null ? ((int) mExoPlayer.getCurrentPosition()) : 0;
    }

    @Override
    public int getDuration() {
        // While the duration is still unknown ExoPlayer reports TIME_UNSET, which is returned as
        // 0.
        return mExoPlayer != null && mExoPlayer.getDuration() != C.TIME_UNSET ? ((int) mExoPlayer.getDuration()) : 0;
    }

    @Override
    public void seekTo(int position) {
        if (mExoPlayer != null) {
            mExoPlayer.seekTo(position);
        }
    }

    @Override
    public void stop() {
        // Analytics are recorded first, then the player is rewound and paused instead of stopped,
        // so the prepared playlist survives and play() resumes at the start of the same item.
        recordAnalytics(mSimpleMusicManager.get().getCurrentMediaItem(),
                mSimpleMusicManager.get().getShuffleMode(), mSimpleMusicManager.get().getRepeatState());
        if (mExoPlayer != null) {
            mExoPlayer.seekTo(0);
            mExoPlayer.setPlayWhenReady(false);
            // Clearing both makes the next track event notify the callback without recording
            // analytics for the stopped item.
            mCurrentIndex = C.INDEX_UNSET;
            mCurrentData = null;
            mState = 1;
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public void release() {
        if (mExoPlayer != null) {
            mExoPlayer.release();
        }
    }

    public void setRepeatMode(int repeatMode) {
        if (mExoPlayer != null) {
            mExoPlayer.setRepeatMode(repeatMode);
        }
    }

    public void setShuffleMode(boolean shuffleModeEnabled) {
        if (mExoPlayer != null) {
            mExoPlayer.setShuffleModeEnabled(shuffleModeEnabled);
        }
    }

    public void setShuffleAndRepeatState(boolean shuffleEnabled, int repeatMode) {
        if (mExoPlayer != null) {
            // Each mode is set only when it differs from the player's current one.
            if (shuffleEnabled != mExoPlayer.getShuffleModeEnabled()) {
                mExoPlayer.setShuffleModeEnabled(shuffleEnabled);
            }
            if (repeatMode != mExoPlayer.getRepeatMode()) {
                mExoPlayer.setRepeatMode(repeatMode);
            }
        }
    }
}
