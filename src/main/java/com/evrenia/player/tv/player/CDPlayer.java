/*
 * Plays audio CD tracks by reading raw sectors from a USB optical drive and streaming them into a
 * 44.1 kHz stereo 16-bit AudioTrack. CDPlayer turns the player calls inherited from SimplePlayer
 * into calls on an AudioPlayHandler whose looper runs on its own HandlerThread, though several of
 * those calls still run directly on the caller's thread. Playback is a chain of read messages:
 * each one reads a chunk of sectors from curSector, writes it to the track and queues the next,
 * until the track's last sector is passed. The end of a track is posted back to the thread that
 * built the player, where the repeat state chooses between replaying, advancing and stopping.
 * Positions come from the track's playback head, unwrapped past 32 bits and shifted by a seek
 * offset.
 */
package com.evrenia.player.tv.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.oddcore.CddaInfo;
import com.evrenia.oddcore.UsbOdd;
import com.evrenia.tv.models.MediaMetaData;

/**
 * The current media position from the music manager is used directly as an index into the disc's
 * track table, in play, seek and read alike.
 */
public class CDPlayer extends SimplePlayer {
    private static final String TAG = CDPlayer.class.getSimpleName();
    /**
     * Sentinel for forceResetWorkaroundTimeMs meaning no zero-head episode is being timed; it
     * equals Long.MIN_VALUE + 1.
     */
    private static final long TIME_UNSET = -9223372036854775807L;
    private static final long MICROS_PER_SECOND = 1000000L;

    private AudioPlayHandler mAudioPlayHandler;
    /**
     * Bound to the looper of the thread that constructs the player, so end-of-track and error
     * handling posted through it run there rather than on the audio thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Each player starts its own HandlerThread, and only release makes that thread's looper quit.
     */
    public CDPlayer(Context context, Callback callback, SimpleMusicManager manager) {
        super(context, callback, manager);
        if (mAudioPlayHandler == null) {
            HandlerThread thread = new HandlerThread("HandlerThread["+TAG+"]");
            thread.start();
            mAudioPlayHandler = new AudioPlayHandler(thread.getLooper());
        }
    }

    @Override
    public void initialize() {
        // The disc query runs synchronously on the caller's thread through init rather than being
        // queued to the handler's looper.
        super.initialize();
        if (mAudioPlayHandler != null){
            mAudioPlayHandler.init();
        }
    }

    @Override
    public void prepareNewMedia(MediaMetaData mediaMetaData) {
        // Stops the running or paused track first, so its read chain ends and the resume marker is
        // cleared before the new media is set up.
        if (mAudioPlayHandler != null){
            if (mAudioPlayHandler.getPlayState() != AudioTrack.PLAYSTATE_STOPPED){
                mAudioPlayHandler.stop();
            }
        }
        super.prepareNewMedia(mediaMetaData);
        mCallback.onPlay();
    }

    @Override
    public void reset() {

    }

    @Override
    public void play() {
        // The base class runs first; the handler then starts the track at its first sector, or
        // resumes from curSector when a pause left a nonzero pauseTimeStamp.
        super.play();
        if (mAudioPlayHandler != null) {
            mAudioPlayHandler.play();
        }
    }


    @Override
    public void pause() {
        // Pausing the track also ends the read chain, because the next queued read finds the track
        // not playing and returns without queueing another.
        if (mAudioPlayHandler != null) {
            mAudioPlayHandler.pause();
        }
    }

    @Override
    public void next() {
        // Stopping first clears pauseTimeStamp, so the following play starts at the new track's
        // first sector instead of resuming.
        if (mAudioPlayHandler!=null){
            mAudioPlayHandler.stop();
        }
        super.next();
    }

    @Override
    public void previous() {
        if (mAudioPlayHandler!=null){
            mAudioPlayHandler.stop();
        }
        super.previous();
    }

    @Override
    public boolean isPlaying() {
        boolean flag = false;
        if (mAudioPlayHandler != null){
            flag = mAudioPlayHandler.isPlaying();
        }
        return flag;
    }

    @Override
    public int getPlayState() {
        // Maps AudioTrack states to 1 for stopped, 2 for paused and 3 for playing; any other
        // state, and a released handler, give 1.
        int state = 1;
        if (mAudioPlayHandler!=null){
            switch (mAudioPlayHandler.getPlayState()) {
                case AudioTrack.PLAYSTATE_STOPPED:
                    state = 1;
                    break;
                case AudioTrack.PLAYSTATE_PAUSED:
                    state = 2;
                    break;
                case AudioTrack.PLAYSTATE_PLAYING:
                    state = 3;
                    break;
            }
        }
        return state;
    }

    @Override
    public int getCurrentPosition() {
        if (mAudioPlayHandler!=null){
            return mAudioPlayHandler.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        // Duration comes from the media metadata, not from the disc's sector range.
        if (mSimpleMusicManager.get().getCurrentMediaItem()!=null){
            return mSimpleMusicManager.get().getCurrentMediaItem().getMediaDuration();
        }
        return 0;
    }
    @Override
    public void seekTo(int position) {
        // Only whether position lies before or after the current position matters; each call moves
        // by a fixed step.
        if (mAudioPlayHandler!=null) {
            mAudioPlayHandler.seekTo(position);
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (mAudioPlayHandler != null) {
            mAudioPlayHandler.stop();
        }
    }

    public void ejectCD(){
        if (mAudioPlayHandler != null) {
            mAudioPlayHandler.ejectCD();
        }
    }

    @Override
    public void release() {
        if (mAudioPlayHandler != null) {
            // Pending reads are dropped before the terminate message is queued; quitSafely still
            // delivers messages that are already due, so MSG_TERM releases the AudioTrack before
            // the looper stops.
            mAudioPlayHandler.removeMessages(MSG_READ);
            mAudioPlayHandler.sendMessage(mAudioPlayHandler.obtainMessage(MSG_TERM));
            mAudioPlayHandler.getLooper().quitSafely();
            // From here on every player call skips the handler, so getCurrentPosition returns 0
            // and getPlayState returns 1.
            mAudioPlayHandler = null;
        }
    }


    final private static int MSG_INIT = 0;
    final private static int MSG_PLAY = 1;
    final private static int MSG_PAUSE = 2;
    final private static int MSG_NEXT = 3;
    final private static int MSG_PREVIOUS = 4;
    final private static int MSG_SEEKTO = 5;
    final private static int MSG_STOP = 6;
    /**
     * Each read message handles one chunk and queues the next one.
     */
    final private static int MSG_READ = 10;
    final private static int MSG_TERM = 99;

    /**
     * Owns the drive handle, disc table, read buffer and AudioTrack, and keeps the sector cursor
     * and head-tracking counters that positions are built from.
     */
    class AudioPlayHandler extends Handler{
        private UsbOdd mUsbOdd = null;
        private CddaInfo mCddaInfo = null;
        private AudioTrack mAudioPlayer = null;
        private byte[] readbuf;
        private boolean isPlaying = false;
        /**
         * Head position in microseconds at the last pause; it is only ever compared with zero, so
         * a pause taken at head position 0 also makes the next play restart the track.
         */
        private long pauseTimeStamp;
        /**
         * Next sector to read: each read advances it, seeks move it, and a fresh play sets it to
         * the track's start.
         */
        private int curSector;

        /**
         * Last raw head value seen, used to detect the 32-bit counter wrapping.
         */
        private long lastRawPlaybackHeadPosition;
        /**
         * Number of 2^32 wraps added on top of the raw head.
         */
        private long rawPlaybackHeadWrapCount;
        /**
         * Elapsed-realtime of the first zero-head reading while playing, or TIME_UNSET when none
         * is being timed.
         */
        private long forceResetWorkaroundTimeMs;
        /**
         * Frames added to the head so that, after a seek, positions count from the track's start;
         * it can be negative.
         */
        private long seekOffsetFrames;

        /**
         * Guards the head-tracking fields, which are read from the caller's thread through
         * getCurrentPosition and reset on the handler thread, and the sector that play sets on
         * the caller's thread while the handler thread reads on from it.
         */
        private Object mMutex = new Object();

        public AudioPlayHandler(Looper looper) {
            super(looper);
            // The buffer holds 45 sectors of CD audio, about 0.6 s at 75 sectors per second, and
            // stream mode lets each read feed it through write.
            mAudioPlayer = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    44100,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    UsbOdd.CDDA_FRAMESIZE*45,
                    AudioTrack.MODE_STREAM);
        }

        @Override
        public void handleMessage(Message msg) {
            // MSG_SEEKTO carries a boxed Integer step in sectors, negative for backward.
            switch (msg.what) {
                case MSG_INIT:   init_internal(); break;
                case MSG_PLAY:   play_internal(); break;
                case MSG_PAUSE: pause_internal(); break;
                case MSG_NEXT: next_internal(); break;
                case MSG_PREVIOUS: previous_internal(); break;
                case MSG_SEEKTO: seekto_internal((Integer) msg.obj);break;
                case MSG_STOP: stop_internal(); break;
                case MSG_READ: read_internal(); break;
                case MSG_TERM: term_internal(); break;
            }
        }

        private void notifyUI(){
            // Runs on the player's creating thread. With repeat state 1 the same item is stopped
            // and set up again; otherwise nextPosition(false) decides, and when it returns false
            // playback ends with onStop.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MediaMetaData mediaItem = mSimpleMusicManager.get().getCurrentMediaItem();
                    // repeat state 1: repeat the current track
                    if (mSimpleMusicManager.get().getRepeatState() == 1){
                        stop();
                        prepareNewMedia(mediaItem);
                    }else{
                        if (mSimpleMusicManager.get().nextPosition(false)){
                            stop();
                            prepareNewMedia(mSimpleMusicManager.get().getCurrentMediaItem());
                        }else{
                            mCallback.onStop();
                        }
                    }
                }
            });
        }

        private void init_internal() {
            try {
                mUsbOdd = MyApplication.getMyApplication().getUsbOdd();
                // Drive status and disc info are refreshed before the CDDA table is taken from
                // them.
                mUsbOdd.status();
                mUsbOdd.UpdateDiscInfo();
                mCddaInfo = mUsbOdd.mDiscInfo.cddaInfo;

                for (int i=0; i < mCddaInfo.tracks.length; i++){
                    Log.i(TAG, "== " + mCddaInfo.tracks[i].toString());
                }

                mSimpleMusicManager.get().initPosition();
                pauseTimeStamp = 0;
                // The buffer holds exactly one chunk of numFrameAudioPlayback sectors, and
                // read_internal never asks for more than that.
                readbuf = new byte[mUsbOdd.numFrameAudioPlayback() * UsbOdd.CDDA_FRAMESIZE];

            } catch (Exception e){
                e.printStackTrace();
                // A disc that can't be read ends playback, as a failed read does.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                        mCallback.onStop();
                    }
                });
            }
        }

        private void play_internal() {
            int position = mSimpleMusicManager.get().getCurrentMediaPosition();
            if (mAudioPlayer != null && mCddaInfo != null) {
                // A fresh start moves the cursor to the track's first sector and restarts head
                // tracking with no offset, all under the mutex because reads on the handler thread
                // check curSector.
                if (pauseTimeStamp == 0) {
                    synchronized (mMutex) {
                        curSector = mCddaInfo.tracks[position].start;
                        seekOffsetFrames = 0;
                        lastRawPlaybackHeadPosition = 0;
                        rawPlaybackHeadWrapCount = 0;
                        forceResetWorkaroundTimeMs = TIME_UNSET;
                    }
                }
                mAudioPlayer.play();
                read();
            }
        }

        private void pause_internal() {
            if (mAudioPlayer != null) {
                mAudioPlayer.pause();
                // Stored in microseconds, though only its being nonzero is used; resuming
                // continues from curSector.
                pauseTimeStamp = getPlaybackHeadPositionUs();
                Log.i(TAG, "pauseTimeStamp="+pauseTimeStamp);
            }
        }

        private void next_internal() {
            if (mAudioPlayer != null) {
                mAudioPlayer.pause();
            }
        }

        private void previous_internal() {
            if (mAudioPlayer != null) {
                mAudioPlayer.pause();
            }
        }

        private void seekto_internal(int direction){
            int position = mSimpleMusicManager.get().getCurrentMediaPosition();

            if (mAudioPlayer != null && mCddaInfo != null) {
                synchronized (mMutex) {
                    // Example: for a track spanning sectors 1000 to 20000 with the cursor at
                    // 19800, a step of +375 gives 20175, which is clamped to 20000.
                    if (direction > 0){
                        curSector += direction;
                        if (mCddaInfo.tracks[position].end < curSector){
                            curSector = mCddaInfo.tracks[position].end;
                        }
                    }else{
                        curSector += direction;
                        if (mCddaInfo.tracks[position].start > curSector){
                            curSector = mCddaInfo.tracks[position].start;
                        }
                    }
                }

                // Head tracking is restarted, and the offset makes positions count on from the
                // sector sought (2352 / 4 frames per sector).
                synchronized (mMutex) {
                    // Example: after seeking to start + 375 while the raw head reads 100000, the
                    // offset is 375 * 588 - 100000 = 120500, so a head of 100000 then reports
                    // 220500 frames, which is 5000 ms.
                    seekOffsetFrames = (long) (curSector - mCddaInfo.tracks[position].start) * (UsbOdd.CDDA_FRAMESIZE / 4)
                            - (0xFFFFFFFFL & mAudioPlayer.getPlaybackHeadPosition());
                    lastRawPlaybackHeadPosition = 0;
                    rawPlaybackHeadWrapCount = 0;
                    forceResetWorkaroundTimeMs = TIME_UNSET;
                }
                mAudioPlayer.play();
                // Reads queued from the old cursor are dropped, so only one chain continues,
                // starting from the new sector.
                removeMessages(MSG_READ);
                read();
            }
        }

        private void stop_internal() {
            if (mAudioPlayer != null) {
                // Clearing pauseTimeStamp makes the next play start at the track's first sector.
                pauseTimeStamp = 0;
                mAudioPlayer.stop();
                // Queued reads are dropped; any that still ran would find a stopped track and
                // return.
                removeMessages(MSG_READ);
            }
        }

        private void read_internal() {
            if (mAudioPlayer != null && mAudioPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                try {
                    int position = mSimpleMusicManager.get().getCurrentMediaPosition();
                    // Example: with the track ending at sector 1000, the cursor at 990 and a chunk
                    // of 26, this gives 11, so the read stops exactly at the end sector.
                    int numFrame = Math.min(
                            mUsbOdd.numFrameAudioPlayback(),
                            (mCddaInfo.tracks[position].end - curSector + 1));
                    int sector = curSector;
                    // The drive read and the write run outside the mutex, so a play on the
                    // caller's thread can move curSector while they run.
                    mUsbOdd.readcd(sector, numFrame, readbuf);
                    // In stream mode write blocks until the track has room, which paces the chain
                    // to the playback rate.
                    mAudioPlayer.write(readbuf, 0, numFrame*UsbOdd.CDDA_FRAMESIZE);
                    boolean end;
                    synchronized (mMutex) {
                        // A play on the caller's thread started a track during this read: the
                        // chain it started goes on, and this one ends.
                        if (curSector != sector) return;
                        curSector += numFrame;
                        end = curSector > mCddaInfo.tracks[position].end;
                    }
                    if (end) {
                        // The finished track is handed to notifyUI and no further read is queued.
                        notifyUI();
                        Log.i(TAG, "==== END ====");
                    } else {
                        read();
                    }
                } catch (Exception e){
                    // Any drive or track failure ends playback on the player's thread.
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stop();
                            mCallback.onStop();
                        }
                    });
                }
            }
        }

        private void ejectCD_internal(){
            // With no disc table, play and seek do nothing until init runs again.
            mCddaInfo = null;
        }

        private void term_internal() {
            if (mAudioPlayer != null) {
                // Frees the AudioTrack's resources; release queues this as the last message before
                // the looper quits.
                mAudioPlayer.release();
            }
            mCddaInfo = null;
        }

        private long framesToDurationUs(long frameCount) {
            long durationUs = 0;
            if (mAudioPlayer != null) {
                // Example: 44100 frames at 44100 Hz gives 1000000 µs; multiplying before dividing
                // keeps sub-second precision.
                durationUs = (frameCount * MICROS_PER_SECOND) / mAudioPlayer.getSampleRate();
            }
            return durationUs;
        }

        private long getPlaybackHeadPosition() {
            int state = mAudioPlayer.getPlayState();
            // A stopped track reports 0 whatever the seek offset.
            if (state == AudioTrack.PLAYSTATE_STOPPED) {
                return 0L;
            }
            synchronized (mMutex) {
                // The head is an unsigned 32-bit frame count held in an int, so it is masked into
                // a long.
                long rawPlaybackHeadPosition = 0xFFFFFFFFL & mAudioPlayer.getPlaybackHeadPosition();
                if (Build.VERSION.SDK_INT <= 29) {
                    if (rawPlaybackHeadPosition == 0
                            && lastRawPlaybackHeadPosition > 0
                            && state == AudioTrack.PLAYSTATE_PLAYING) {
                        // The playback head position may jump back to zero on these API versions;
                        // keep reporting the last known position instead.
                        if (forceResetWorkaroundTimeMs == TIME_UNSET) {
                            forceResetWorkaroundTimeMs = SystemClock.elapsedRealtime();
                        }
                        return lastRawPlaybackHeadPosition + seekOffsetFrames;
                    } else {
                        forceResetWorkaroundTimeMs = TIME_UNSET;
                    }
                }
                // Example: a last value of 4294967000 followed by a raw value of 200 means the
                // counter passed 2^32, so from then on 2^32 is added.
                if (lastRawPlaybackHeadPosition > rawPlaybackHeadPosition) {
                    // The value must have wrapped around.
                    rawPlaybackHeadWrapCount++;
                }
                lastRawPlaybackHeadPosition = rawPlaybackHeadPosition;
                return rawPlaybackHeadPosition + (rawPlaybackHeadWrapCount << 32) + seekOffsetFrames;
            }
        }

        private long getPlaybackHeadPositionUs() {
            return framesToDurationUs(getPlaybackHeadPosition());
        }

        /**
         * init, play, pause, stop, ejectCD and term run directly on the calling thread, while
         * next, previous, seekTo and read are queued to the looper.
         */
        public void init(){
            init_internal();
        }
        public void play(){
            play_internal();
        }
        public void pause(){
            pause_internal();
        }
        public void next(){
            sendMessage(obtainMessage(MSG_NEXT));
        }
        public void previous(){
            sendMessage(obtainMessage(MSG_PREVIOUS));
        }
        public void seekTo(long position){
            // step of 375 sectors (5 seconds of CD audio)
            int direction = (getCurrentPosition()) > position ? -375 : 375;
            sendMessage(obtainMessage(MSG_SEEKTO, new Integer(direction)));
        }
        public void stop(){
            stop_internal();
        }
        public void read(){
            sendMessage(obtainMessage(MSG_READ));
        }
        public void ejectCD(){
            ejectCD_internal();
        }
        public void term(){
            term_internal();
        }
        public boolean isPlaying(){return mAudioPlayer != null && mAudioPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;}
        public int getPlayState() {return mAudioPlayer != null? mAudioPlayer.getPlayState():AudioTrack.PLAYSTATE_STOPPED;}
        /**
         * Milliseconds truncated from microseconds; called from the player's thread, with the head
         * state read under the mutex.
         */
        public int getCurrentPosition() {return (int)(getPlaybackHeadPositionUs() / 1000);}
    };

}
