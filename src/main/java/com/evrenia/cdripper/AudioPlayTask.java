/*
 * Plays CD audio on its own thread: it waits until play supplies a drive and disc info, then reads
 * frames from the disc in chunks and writes them to a streaming AudioTrack. Other threads steer it
 * only through volatile request flags for stop, halt, track change, seek, next, previous, pause
 * and tracking. The play loop polls these once per chunk in a fixed order. Listener callbacks
 * report session start, each new track, elapsed time once per second and session end. A usage log
 * entry is sent whenever a track stops playing. setLogInfo must be called before play, because the
 * loop and the logging both use what it stores.
 */
package com.evrenia.cdripper;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.oddcore.CddaInfo;
import com.evrenia.oddcore.CddaTrackInfo;
import com.evrenia.oddcore.UsbOdd;
import com.evrenia.util.AnalyticsEventManager;
import com.evrenia.util.MiscFunc;

import java.util.Arrays;
import java.util.HashMap;

public class AudioPlayTask extends Thread {
    /**
     * Called on the playback thread; onAudioTick receives the frames elapsed since the track
     * start.
     */
    public interface IAudioPlayTaskCallbackListener {
        public void onAudioStart();
        public void onAudioNewTrack(final CddaTrackInfo cddaTrackInfo);
        public void onAudioTick(final int currentTime);
        public void onAudioEnd();
    }

    /**
     * Non-null while a session runs; play sets it to start a session and run clears it when the
     * session ends.
     */
    private volatile UsbOdd mUsbOdd = null;
    private CddaInfo mCddaInfo = null;
    private AudioTrack mAudio = null;
    private IAudioPlayTaskCallbackListener mCallbackListener = null;

    private AlbumItem mAlbumItem;
    private MyApplication mApplication;

    /**
     * Lock and signal object that hands the drive from play to the waiting thread.
     */
    private Object startEv = new Object();
    /**
     * Index into the disc's tracks of the track being played; -1 between sessions.
     */
    private int mCurTrack = -1;
    /**
     * Written before the volatile mChangeReq, so the thread sees this value once it sees the flag.
     */
    private int mReqTrack;
    private volatile boolean mChangeReq = false;
    private volatile boolean mStopReq = false;
    private volatile boolean mHaltReq = false;
    private volatile boolean mPrevReq = false;
    private volatile boolean mNextReq = false;
    private volatile boolean mSeekReq = false;
    /**
     * Target position in frames from the start of the current track.
     */
    private volatile int mSeekPos;
    private volatile boolean mPause = false;
    private volatile boolean mTracking = false;
    /**
     * Frames into the track while output is silenced; used for the resume log entry.
     */
    private int pauseTime = 0;

    public AudioPlayTask(IAudioPlayTaskCallbackListener callbackListener) {
        this.mCallbackListener = callbackListener;
    }

    @Override
    public void run() {
        // Reports the ended state once, before any session has started.
        this.mCallbackListener.onAudioEnd();
        boolean change = false;
        int cur = 0;
        int lastPlayed = -1;
        /* メインループ */
        while (!this.mHaltReq) {
            /* 接続待ち */
            synchronized (this.startEv) {
                try {
                    // The check and the wait happen under the same lock that play holds while it
                    // sets mUsbOdd and notifies, so the notify cannot fall between them.
                    if (this.mUsbOdd == null) {
                        this.startEv.wait();
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt goes back to the loop head, where mHaltReq is checked again.
                    continue;
                }
            }
            // Waking with no drive or disc info set sends the thread back to waiting.
            if (this.mUsbOdd == null || this.mCddaInfo == null) {
                continue;
            }

            byte[] buffer = null;
            this.mCallbackListener.onAudioStart();
            try {
                /* 再生用バッファ確保 */
                buffer = new byte[this.mUsbOdd.numFrameAudioPlayback() *
                        UsbOdd.CDDA_FRAMESIZE];

                // 44.1 kHz, 16-bit stereo PCM in stream mode, the CD audio format of the frames
                // read from the disc.
                this.mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                        105840, AudioTrack.MODE_STREAM);

                this.mAudio.play();

                // Track 0 is only a starting value: play sets mChangeReq before mUsbOdd, so the
                // first pass replaces it with the requested track.
                this.mCurTrack = 0;
                this.mPause = false;

                change = true;
                cur = 0;
                lastPlayed = -1;
                /* 再生ループ */
                for (;;) {
                    /* 停止要求 */
                    if (this.mStopReq || this.mHaltReq) {
                        recordAnalytics(mCurTrack);
                        break;
                    }
                    /* トラック指定 */
                    if (this.mChangeReq) {
                        // lastPlayed stays -1 until a track's first tick, so a change made before
                        // any tick writes no log entry.
                        if (lastPlayed != -1) {
                            recordAnalytics(mCurTrack);
                        }
                        this.mCurTrack = this.mReqTrack;
                        this.mChangeReq = false;
                        change = true;
                        this.mApplication.analyticsManager.locationManager.recordLocation(true);
                    }
                    /* トラック変更 */
                    if (change) {
                        // A new track moves the position to its first frame and drops pending
                        // seek, next and previous requests made for the old track.
                        change = false;
                        this.mCallbackListener.onAudioNewTrack(this.mCddaInfo.tracks[this.mCurTrack]);
                        cur = this.mCddaInfo.tracks[this.mCurTrack].start;
                        this.mSeekReq = false;
                        this.mPrevReq = false;
                        this.mNextReq = false;
                        lastPlayed = -1;
                    }
                    /* 頭だし */
                    if (this.mSeekReq) {
                        // The seek is clamped to the track's last frame: with start 1000 and 4500
                        // frames, a seek to 9000 lands on 1000 + 4499 = 5499.
                        cur = this.mCddaInfo.tracks[this.mCurTrack].start +
                                Math.min(this.mSeekPos, this.mCddaInfo.tracks[this.mCurTrack].frames() - 1);
                        // Logs the seek as seconds before and after, at 75 CD frames per second:
                        // lastPlayed 750 and a target offset of 1500 give 10>20,.
                        this.mApplication.analyticsEventInfo.setOperation(String.format("%d>%d,",lastPlayed / 75, (cur - this.mCddaInfo.tracks[this.mCurTrack].start) / 75));
                        this.mSeekReq = false;
                    }
                    // Chunk length in frames. It stays 0 while paused or tracking, so the position
                    // does not move. When reading, it is capped at the frames left up to the
                    // inclusive track end: end 1000 and cur 990 give 11.
                    int len = 0;
                    /* 一時停止中・トラッキング中以外のみ読み込み */
                    if (!(this.mPause || this.mTracking)) {
                        /* 読み込み */
                        len = Math.min(this.mUsbOdd.numFrameAudioPlayback(),
                                this.mCddaInfo.tracks[this.mCurTrack].end - cur + 1);
                        this.mUsbOdd.readcd(cur, len, buffer);
                        /* 再生 */
                        this.mAudio.write(buffer, 0, len * UsbOdd.CDDA_FRAMESIZE);
                    } else {
                        /* 無音を再生 */
                        Arrays.fill(buffer, (byte)0x00);
                        // Writing a buffer of silence keeps the stream fed and keeps the loop
                        // running at playback pace while requests are polled.
                        this.mAudio.write(buffer, 0, buffer.length);
                        // Records the paused offset for the resume log entry in pauseplay.
                        pauseTime = cur - this.mCddaInfo.tracks[this.mCurTrack].start;
                    }
                    // 停止中はcur変化しないため算出
                    int current_time_Frame = cur - this.mCddaInfo.tracks[this.mCurTrack].start;
                    /* 現在時刻Tick */
                    if ((lastPlayed < 0) || ((current_time_Frame / 75) != (lastPlayed / 75))) {
                        if (!this.mSeekReq && !this.mTracking) {
                            this.mCallbackListener.onAudioTick(current_time_Frame);
                            // 時刻変化した時だけ記録
                            lastPlayed = current_time_Frame;
                        }
                    }

                    /* カレントポジション更新 */
                    cur += len;
                    /* 次のトラックへ（または次のトラック要求） */
                    if ((cur > this.mCddaInfo.tracks[this.mCurTrack].end) ||
                            this.mNextReq) {
                        // At the track end or on a next request, the finished track is logged and
                        // the next audio track is chosen. Data tracks are skipped, and the search
                        // wraps from the last first-session track back to track 0.
                        this.mApplication.analyticsEventInfo.setOperation(String.format("n%d,", current_time_Frame / 75));
                        recordAnalytics(mCurTrack);
                        int next = this.mCurTrack;
                        /* 次のオーディオトラックを検索 */
                        for (;;) {
                            next++;
                            if (next >= this.mCddaInfo.numSession1Track()) {
                                next = 0;
                            }
                            if (!this.mCddaInfo.tracks[next].isData()) {
                                break;
                            }
                        }
                        this.mCurTrack = next;
                        change = true;
                        this.mApplication.analyticsManager.locationManager.recordLocation(true);
                        this.mNextReq = false;
                    }
                    /* 前のトラックへ */
                    if (this.mPrevReq) {
                        // Within the first 150 frames (two seconds at 75 per second), previous
                        // moves to the preceding audio track, wrapping from track 0 to the last
                        // first-session track. Later in a track it only rewinds to the track
                        // start, with no new-track callback and no log entry.
                        this.mApplication.analyticsEventInfo.setOperation(String.format("b%d,", current_time_Frame / 75));
                        /* 2秒未満なら前のトラック、それ以外はトラック先頭 */
                        if (current_time_Frame < 150) {
                            recordAnalytics(mCurTrack);
                            int prev = this.mCurTrack;
                            /* 前のオーディオトラックを検索 */
                            for (;;) {
                                prev--;
                                if (prev < 0) {
                                    prev = this.mCddaInfo.numSession1Track() - 1;
                                }
                                if (!this.mCddaInfo.tracks[prev].isData()) {
                                    break;
                                }
                            }
                            this.mCurTrack = prev;
                            this.mApplication.analyticsEventInfo.clearOperation();
                            this.mApplication.analyticsEventInfo.setBackground(this.mApplication.isApplicationInvisible());
                            change = true;
                            this.mApplication.analyticsManager.locationManager.recordLocation(true);
                        } else {
                            cur = this.mCddaInfo.tracks[this.mCurTrack].start;
                        }
                        this.mPrevReq = false;
                    }
                }
            }
            catch (Exception e) {
            }

            // An exception from the session is dropped and control reaches this point just as
            // after a stop, so the AudioTrack is paused, flushed and released; nulling mAudio
            // keeps it from being released twice.
            try {
                if (this.mAudio != null) {
                    this.mAudio.pause();
                    this.mAudio.flush();
                    this.mAudio.release();
                    this.mAudio = null;
                }
            }
            catch (Exception e) {
            }
            // Clearing mUsbOdd makes the next play start a new session and sends this thread back
            // to waiting.
            this.mCurTrack = -1;
            this.mUsbOdd = null;
            this.mCallbackListener.onAudioEnd();
        }
    }

    /**
     * Every call sets the track request. Only when no session runs are the drive and disc info
     * stored, the stop flag cleared and the thread woken; during a session those arguments are not
     * applied and only the track changes.
     */
    public void play(UsbOdd usbOdd, CddaInfo cddaInfo, int track) {
        this.mReqTrack = track;
        this.mChangeReq = true;
        /* 接続してなければ再接続 */
        if (this.mUsbOdd == null) {
            synchronized (this.startEv) {
                this.mStopReq = false;
                this.mCddaInfo = cddaInfo;
                this.mUsbOdd = usbOdd;
                this.startEv.notifyAll();
            }
        }
    }

    /**
     * Takes effect at the next chunk; the flag stays set until play starts a new session.
     */
    public void playstop() {
        this.mStopReq = true;
    }

    public void seek(int pos) {
        this.mSeekPos = pos;
        this.mSeekReq = true;
    }

    public void next() {
        this.mNextReq = true;
    }

    public void prev() {
        this.mPrevReq = true;
    }

    /**
     * Logs p, when pausing, and s plus the paused second when resuming, so a pauseTime of 1500
     * gives s20,; the entry is written before the flag flips.
     */
    public void pauseplay() {
        if (!mPause) {
            mApplication.analyticsEventInfo.setOperation("p,");
        } else {
            mApplication.analyticsEventInfo.setOperation(String.format("s%d,", pauseTime / 75));
        }
        this.mPause = !this.mPause;
    }

    /**
     * While set, playback outputs silence and ticks are held back.
     */
    public void tracking(boolean trackingFlag) {
        this.mTracking = trackingFlag;
    }

    public int getCurTrack() {
        return this.mCurTrack;
    }

    public boolean isPause() {
        return this.mPause;
    }

    // このスレッドを終了する
    public void halt() {
        // The outer loop sees this at its next check; a thread waiting on startEv leaves the wait
        // only on a notify or an interrupt.
        this.mHaltReq = true;
    }

    /**
     * Must be called before play, since the play loop and recordAnalytics use both values without
     * checking them.
     */
    public void setLogInfo(AlbumItem album, MyApplication application) {
        mAlbumItem = album;
        mApplication = application;
    }

    /**
     * cur indexes mAlbumItem's track list, which lines up with the disc's tracks because AlbumItem
     * builds one item per first-session track, in order. One music_play entry is sent at once,
     * then the operation string is cleared so the next entry starts empty.
     */
    private void recordAnalytics(int cur) {
        String place = mApplication.analyticsManager.locationManager.getLocation();
        TrackItem curItem = mAlbumItem.mTrackItemList.get(cur);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("album", AnalyticsEventManager.getAlbum(mAlbumItem.mAlbumName));
        data.put("artist", AnalyticsEventManager.getArtist(curItem.mArtist));
        data.put("title", AnalyticsEventManager.getTitle(curItem.mTitle));
        data.put("place", place);
        data.put("lyrics", "0");
        data.put("lyrics_roma", "0");
        data.put("welmerex", "0");
        data.put("src", "4");
        data.put("bg", "0");
        data.put("ui", "");
        data.put("ope", mApplication.analyticsEventInfo.getOperation());
        data.put("album_artist", AnalyticsEventManager.getArtist(mAlbumItem.mArtistName));
        data.put("shuffle", "0");
        data.put("repeat", "0");

        HashMap<String, Double> num = new HashMap<String, Double>();
        num.put("len", (double)MiscFunc.GetDurationFrames(curItem.mTime));

        mApplication.analyticsManager.recordLog("music_play", data, num);
        mApplication.analyticsManager.submitLog();

        mApplication.analyticsEventInfo.clearOperation();
        mApplication.analyticsEventInfo.setBackground(mApplication.isApplicationInvisible());
    }
}
