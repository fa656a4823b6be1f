/*
 * Plays the manager's current item with an Android MediaPlayer and keeps a second MediaPlayer
 * prepared for the following item so the switch can be gapless. prepareNewMedia resets the
 * players, loads the current item's path and prepares it asynchronously. When it is prepared, the
 * player starts and the next player is built and chained with setNextMediaPlayer. On completion,
 * repeat state 1 replays the item; otherwise, if the manager has a next position, the prepared
 * next player becomes mPlayer, or the item is prepared from scratch; else playback stops.
 * mInitialized gates every query so none reaches a player before it is prepared.
 */
package com.evrenia.player.tv.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.evrenia.tv.models.MediaMetaData;

import java.io.IOException;

public class LocalPlayer extends SimplePlayer {
    private static final String TAG = LocalPlayer.class.getSimpleName();
    /**
     * Current player, reused across items through reset(); it is null only after release().
     */
    private MediaPlayer mPlayer;
    /**
     * Player preloaded with the item after the current one; it is replaced whenever a new current
     * item starts.
     */
    private MediaPlayer mNextPlayer;
    /**
     * True from the current player's onPrepared until reset(); getters return 0 or false while it
     * is false.
     */
    private boolean mInitialized = false;
    /**
     * No code here assigns it after construction, so the gapless branches are the ones taken.
     */
    private boolean mGapLess = true;
    /**
     * Set only by the next player's onPrepared; the completion handler swaps players only when it
     * is true.
     */
    private boolean mNextPrepared = false;

    public LocalPlayer(Context context, Callback callback, SimpleMusicManager manager) {
        super(context, callback, manager);
        mPlayer = new MediaPlayer();
    }

    @Override
    public void initialize() {
        // do nothing
    }

    /**
     * The argument only shows in the log: 1 marks a start after a swap on completion, 2 a start
     * after a fresh prepare.
     */
    private void gapLessStart(int triger) {
        Log.i(TAG, "== gapLessStart("+ triger +") ==");
        mPlayer.start();
        mCallback.notifyMediaStateChanged(1);
    }

    /**
     * A single listener is shared by every player that becomes current; the swap below attaches it
     * to the new mPlayer.
     */
    private final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mediaPlayer) {
            MediaMetaData data = mSimpleMusicManager.get().getCurrentMediaItem();
            // Repeat one: replay the current item
            if (mSimpleMusicManager.get().getRepeatState() == 1) {
                prepareNewMedia(data);
            } else if (mSimpleMusicManager.get().nextPosition(false)) {
                savePlayList(mSimpleMusicManager.get().getCurrentMediaPosition());
                if (mGapLess && mNextPlayer != null && mNextPrepared) {
                    // The already prepared next player takes over
                    mPlayer = mNextPlayer;
                    mPlayer.setOnCompletionListener(onCompletionListener);

                    mCallback.notifyMediaItemChanged(mSimpleMusicManager.get().getCurrentMediaItem());
                    gapLessStart(1);

                    // The item after the new current one is preloaded, so the following completion
                    // can swap again.
                    createNextMediaPlayerPath(mSimpleMusicManager.get().getNextMediaItem());

                    mediaPlayer.release();
                } else {
                    prepareNewMedia(mSimpleMusicManager.get().getCurrentMediaItem());
                }
            } else {
                mCallback.onStop();
            }
        }
    };

    /**
     * Clearing the flag first means a completion during the new prepare falls back to
     * prepareNewMedia instead of swapping to an unprepared player.
     */
    private void createNextMediaPlayerPath(MediaMetaData next) {
        mNextPlayer = null;
        mNextPrepared = false;
        // Setup GapLess Playing
        if (next != null && !TextUtils.isEmpty(next.getMediaSourcePath())) {
            mNextPlayer = new MediaPlayer();
            try {
                mNextPlayer.reset();
                mNextPlayer.setDataSource(next.getMediaSourcePath());
                mNextPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mNextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mediaPlayer) {
                        Log.i(TAG, "Info/onPrepared(next):" + next.getMediaSourcePath());
                        // Chaining waits until the next player is prepared, and it targets
                        // whatever mPlayer is at that moment.
                        mNextPlayer.seekTo(0);
                        mPlayer.setNextMediaPlayer(mNextPlayer);
                        mNextPrepared = true;
                    }
                });
                mNextPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
                        Log.e(TAG, "Next:Error: " + "what=" + what + ", extra=" + extra);
                        // Returning true marks the error as handled; with the flag false the next
                        // completion prepares the item from scratch.
                        mNextPrepared = false;
                        return true;
                    }
                });
                mNextPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                mNextPlayer.release();
                mNextPlayer = null;
            }
        } else {
            // No next item or an empty path: unchaining lets the current item simply complete.
            Log.i(TAG, "Info/onPrepared(next): END");
            mPlayer.setNextMediaPlayer(null);
        }

    }

    @Override
    public void prepareNewMedia(MediaMetaData data) {
        Log.i(TAG, "Call/prepareNewMedia");
        // The path actually played is read from the manager's current item, not from data.
        super.prepareNewMedia(data);
        reset();

        // prepare playlist
        savePlayList(mSimpleMusicManager.get().getCurrentMediaPosition());

        try {
            Log.i(TAG, "Info/play data(path):" + mSimpleMusicManager.get().getCurrentMediaItem().getMediaSourcePath());
            mPlayer.setDataSource(mSimpleMusicManager.get().getCurrentMediaItem().getMediaSourcePath());
        } catch (IOException e) {
            // A bad path aborts the whole call with an unchecked exception, before any listener is
            // attached.
            throw new RuntimeException(e);
        }

        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
                Log.e(TAG, "Error: " + "what=" + what + ", extra=" + extra);
                return true;
            }
        });
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                // In gapless mode the player starts itself here and preloads the next item; only
                // otherwise does the callback's onPlay decide.
                mInitialized = true;
                if (mGapLess) {
                    gapLessStart(2);
                    createNextMediaPlayerPath(mSimpleMusicManager.get().getNextMediaItem());
                } else {
                    mCallback.onPlay();
                }

            }
        });
        mPlayer.setOnCompletionListener(onCompletionListener);
        mPlayer.prepareAsync();
        // prepareAsync returns at once, so state 0 is reported now and state 1 only later from
        // gapLessStart.
        mCallback.notifyMediaStateChanged(0);
    }

    @Override
    public void play() {
        // An uninitialized, missing or already playing player causes the current item to be
        // prepared from scratch; otherwise a paused player resumes.
        if (!mInitialized || mPlayer == null || mPlayer.isPlaying()) {
            prepareNewMedia(mSimpleMusicManager.get().getCurrentMediaItem());
        } else {
            Log.i(TAG, "Call/play.start");
            mPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mInitialized && mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }
    }

    @Override
    public void next() {
        super.next();
    }

    @Override
    public void previous() {
       super.previous();
    }

    @Override
    public boolean isPlaying() {
        return mInitialized && mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        if (mInitialized && mPlayer != null) {
            return mPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if (mInitialized && mPlayer != null) {
            return mPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public void seekTo(int position) {
        if (mInitialized && mPlayer != null) {
            mPlayer.seekTo(position);
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (mPlayer != null) {
            // After stop the player is reset, not released, so prepareNewMedia can reuse it.
            mPlayer.stop();
            reset();
        }
    }

    @Override
    public void reset() {
        // The preloaded player is released outright because a fresh one is built for each item.
        if (mNextPlayer != null) {
            mNextPlayer.reset();
            mNextPlayer.release();
            mNextPlayer = null;
        }
        // The current player is reset in any state and is kept for reuse; release() is what
        // frees it.
        if (mPlayer != null) {
            mPlayer.reset();
            mInitialized = false;
        }
    }

    @Override
    public void release() {
        if (mNextPlayer != null) {
            mNextPlayer.release();
            mNextPlayer = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void resetPlaylist() {
        // The preload is rebuilt so it follows whatever getNextMediaItem now returns.
        if (mNextPlayer != null) {
            mNextPlayer.reset();
            mNextPlayer.release();
            mNextPlayer = null;
        }
        createNextMediaPlayerPath(mSimpleMusicManager.get().getNextMediaItem());
    }
}
