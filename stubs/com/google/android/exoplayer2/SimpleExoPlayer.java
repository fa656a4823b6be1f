/*
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer:exoplayer), which no registry here
 * serves. It plays the windows of a media source one after the other through
 * android.media.MediaPlayer, with ExoPlayer's states, repeat and shuffle modes and listener calls.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Context context;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private List<Uri> windows = Collections.emptyList();
    /** The play order: window indexes, shuffled when shuffle mode is on. */
    private List<Integer> order = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private AudioAttributes audioAttributes;
    private int window = C.INDEX_UNSET;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffleModeEnabled;
    private long pendingSeekMs;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setAudioAttributes(AudioAttributes audioAttributes) {
        this.audioAttributes = audioAttributes;
    }

    /** Takes the source's windows and loads the first. */
    public void prepare(MediaSource mediaSource) {
        windows = new ArrayList<>(mediaSource.getWindowUris());
        makeOrder();
        if (windows.isEmpty()) {
            releasePlayer();
            window = C.INDEX_UNSET;
            setState(STATE_ENDED);
        } else {
            load(0, 0);
        }
    }

    public void seekTo(long positionMs) {
        seekTo(window, positionMs);
    }

    public void seekTo(int windowIndex, long positionMs) {
        // An index outside the windows is silently ignored here, while ExoPlayer throws
        // IllegalSeekPositionException for it.
        if (windowIndex < 0 || windowIndex >= windows.size()) {
            return;
        }
        if (windowIndex != window || mediaPlayer == null) {
            load(windowIndex, positionMs);
        } else if (state == STATE_READY || state == STATE_ENDED) {
            mediaPlayer.seekTo((int) positionMs);
            if (state == STATE_ENDED) {
                setState(STATE_READY);
                applyPlayWhenReady();
            }
        } else {
            pendingSeekMs = positionMs;
        }
        // Both calls come at once here, even for a seek that is still waiting on preparation.
        // ExoPlayer sends onSeekProcessed only after its playback thread has handled the seek.
        for (Player.EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
            listener.onSeekProcessed();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        applyPlayWhenReady();
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public int getCurrentWindowIndex() {
        return Math.max(window, 0);
    }

    public int getNextWindowIndex() {
        return neighbour(1);
    }

    public int getPreviousWindowIndex() {
        return neighbour(-1);
    }

    public long getCurrentPosition() {
        return state == STATE_READY || state == STATE_ENDED ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }

    public long getDuration() {
        return state == STATE_READY || state == STATE_ENDED ? mediaPlayer.getDuration() : C.TIME_UNSET;
    }

    public void setRepeatMode(int repeatMode) {
        // Listeners hear the mode here even when it has not changed, unlike ExoPlayer, which
        // notifies only on a change.
        this.repeatMode = repeatMode;
        for (Player.EventListener listener : listeners) {
            listener.onRepeatModeChanged(repeatMode);
        }
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        // Listeners are told here even when the value has not changed, unlike ExoPlayer, which
        // notifies only on a change.
        this.shuffleModeEnabled = shuffleModeEnabled;
        makeOrder();
        for (Player.EventListener listener : listeners) {
            listener.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }
    }

    public boolean getShuffleModeEnabled() {
        return shuffleModeEnabled;
    }

    public void release() {
        releasePlayer();
        listeners.clear();
        state = STATE_IDLE;
    }

    private void makeOrder() {
        order = new ArrayList<>();
        for (int i = 0; i < windows.size(); i++) {
            order.add(i);
        }
        if (shuffleModeEnabled) {
            Collections.shuffle(order);
        }
    }

    /** The window before or after the current one in play order; repeat mode ONE goes on as OFF (only a song's end repeats it). */
    private int neighbour(int step) {
        if (window == C.INDEX_UNSET || windows.isEmpty()) {
            return C.INDEX_UNSET;
        }
        int position = order.indexOf(window) + step;
        if (position < 0 || position >= order.size()) {
            if (repeatMode != REPEAT_MODE_ALL) {
                return C.INDEX_UNSET;
            }
            position = (position + order.size()) % order.size();
        }
        return order.get(position);
    }

    private void load(int windowIndex, long positionMs) {
        releasePlayer();
        window = windowIndex;
        pendingSeekMs = positionMs;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        if (audioAttributes != null) {
            player.setAudioAttributes(audioAttributes.getAudioAttributesV21());
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mediaPlayer) {
                    return;
                }
                if (pendingSeekMs > 0) {
                    mp.seekTo((int) pendingSeekMs);
                }
                setState(STATE_READY);
                applyPlayWhenReady();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != mediaPlayer) {
                    return;
                }
                int next = repeatMode == REPEAT_MODE_ONE ? window : neighbour(1);
                if (next == C.INDEX_UNSET) {
                    setState(STATE_ENDED);
                } else {
                    load(next, 0);
                    for (Player.EventListener listener : listeners) {
                        listener.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION);
                    }
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(new IOException("MediaPlayer error " + what + "/" + extra + ": " + windows.get(window)));
                return true;
            }
        });
        setState(STATE_BUFFERING);
        for (Player.EventListener listener : listeners) {
            // The tracks are always reported empty here, whereas ExoPlayer reports the tracks it
            // found.
            listener.onTracksChanged(TrackGroupArray.EMPTY, TrackSelectionArray.EMPTY);
        }
        try {
            player.setDataSource(context, windows.get(windowIndex));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }

    private void fail(IOException cause) {
        releasePlayer();
        setState(STATE_IDLE);
        ExoPlaybackException error = ExoPlaybackException.createForSource(cause);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    private void applyPlayWhenReady() {
        if (state != STATE_READY) {
            return;
        }
        if (playWhenReady && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        } else if (!playWhenReady && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public static final class Builder {
        private final Context context;

        /**
         * The renderers factory is ignored here; ExoPlayer builds the player's renderers from it.
         */
        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.context = context;
        }

        /**
         * The track selector is ignored here, unlike ExoPlayer, which selects the tracks with it.
         */
        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }
}
