/*
 * Runs a background thread that plays a list of audio URLs with one MediaPlayer, steered by
 * volatile request flags that other threads set through play, playstop, next, prev, seek,
 * pauseplay and halt. run() polls every 100 ms: an outer loop waits for a start request, a session
 * loop loads the current track, and an inner loop serves requests and reports ticks until an end
 * condition picks the next track number. Loopback URLs are routed through a local streaming
 * server, started on first need from stored NAS settings. setTrackList must be called before play,
 * and setTrackDataList must follow the same order, because analytics looks tracks up by music-list
 * position.
 */
package com.evrenia.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.samba.SmbManager;
import com.evrenia.security.NasData;
import com.evrenia.security.NasEncryptedWrapper;
import com.evrenia.util.AnalyticsEventManager;
import com.evrenia.util.MiscFunc;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class LocalAudioPlayTask extends Thread
		implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {
	// application data
	private Context mContext = null;
	private AudioManager mAudioManager = null;
	private MyPreferences mMyPref = null;
	private MyApplication mApplication = null;
	private ILocalAudioPlayTaskCallbackListener mCallbackListener = null;

	// data
	private MediaPlayer player;
	/**
	 * Index into mMusicList, or into mShuffleMusicList while shuffle is all; -1 means no session
	 * is playing.
	 */
	private volatile int mTrackNo = -1; // if -1, stop
	private volatile boolean mStopReq = false;
	/**
	 * Acts like mStopReq, but its value is passed to onAudioEnd when the session ends.
	 */
	private volatile boolean mStopReq2 = false;
	private volatile boolean mStartReq = false;
	private volatile boolean mHaltReq = false;
	private volatile boolean mPrevReq = false;
	private volatile boolean mNextReq = false;
	private volatile boolean mSeekReq = false;
	private volatile int mSeekPos;
	private volatile boolean mPause = false;
	/**
	 * Set from the player's completion callback and read by the polling loop.
	 */
	private volatile boolean mComplete = false;
	public enum Shuffle {none, all}
	private Shuffle mShuffle = Shuffle.none;
	public enum Repeat {none, all, one}
	private Repeat mRepeat = Repeat.all;
	private ArrayList<String> mMusicList;
	private ArrayList<String> mShuffleMusicList;
	private ArrayList<TrackData> mTrackDataList;

	// stream server
	private int mServerPort = -1;

	/** callback interface for class */
	public interface ILocalAudioPlayTaskCallbackListener {
		public void onAudioStart();
		public void onAudioEnd(boolean stop);
		public void onAudioNewTrack(int trackno, int duration);
		public void onAudioTick(int timeInMilliseconds);
	}

	public LocalAudioPlayTask(Context context, ILocalAudioPlayTaskCallbackListener l) {
		this.mContext = context;
		this.mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		this.mCallbackListener = l;
		mMyPref = new MyPreferences(context);
		// The context must be an Activity whose application is a MyApplication, or this cast
		// throws.
		mApplication = (MyApplication) ((Activity) context).getApplication();
	}

	@Override
	public void run() {
		player = new MediaPlayer();
		// cause to update
		mCallbackListener.onAudioEnd(true);

		// accquire Audio Focus
		mAudioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

		// wait for reservation
		while (!mHaltReq) {
			int duration;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			// Set by play(); the thread sees it within one 100 ms poll.
			if (mStartReq) {
				mCallbackListener.onAudioStart();
				mCallbackListener.onAudioTick(0);
				mPause = false;
				mApplication.analyticsManager.locationManager.recordLocation(true);

				for(;;) {
					if (mHaltReq) {
						break;
					}
					// Clearing all requests before each load keeps a request from the previous
					// track from acting on the new one.
					mStartReq = false;
					mStopReq = false;
					mStopReq2 = false;
					mPrevReq = false;
					mNextReq = false;
					mComplete = false;

					try {
						String url = mMusicList.get(mTrackNo);
						// In shuffle mode the number indexes the shuffled copy; the first get
						// still runs, so the number must be in range for both lists, which
						// setTrackList makes the same size.
						if (mShuffle == Shuffle.all) {
							url = mShuffleMusicList.get(mTrackNo);
						}
						// local URL: play through the stream server
						if (url.startsWith("http://127.0.0.1")) {
							// The server starts the first time a loopback URL is played; later
							// loopback tracks only reset it.
							if (mServerPort < 0) {
								StartStreamServer();
							}
							else {
								// reset server
								SmbManager.resetServer();
							}
							// If the server could not start, the whole session ends.
							if (mServerPort < 0) {
								break;
							}
							// Stream from NAS
							String url_embeed = url.replace("http://127.0.0.1/", "");
							String url_address = "http://127.0.0.1:" + mServerPort + "/" + url_embeed;
							// check if server is available
							if (SmbManager.precheck(url_address) < 0) {
								break;
							}
							// URL-encode the path as UTF-8
							url_embeed = URLEncoder.encode(url_embeed, "UTF-8");
							url = "http://127.0.0.1:" + mServerPort + "/" + url_embeed;
						}

						player.reset();
						player.setDataSource(url);
						player.prepare();
						// A track loaded while paused is prepared but not started; the pause
						// branch below keeps it held.
						if (!mPause) {
							player.start();
						}
						player.setOnCompletionListener(this);
						duration = player.getDuration();
					} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
						// Any load failure ends the session instead of skipping to the next track.
						break;
					}

					mCallbackListener.onAudioNewTrack(musicListIndex(mTrackNo), duration);
					// Starting ten seconds below zero makes the first playing poll always differ,
					// so a tick fires at once: 0/1000 is 0, not -10.
					int lastSec = -10 * 1000;
					for(;;) {
						if (mStopReq || mStopReq2 || mHaltReq) {
							recordAnalytics(mTrackNo);
							break;
						}
						// A new play() leaves without analytics here, because play() already
						// recorded the old track; the branch below then continues and loads the
						// new number.
						if (mStartReq) {
							break;
						}
						if (mComplete) {
							recordAnalytics(mTrackNo);
							break;
						}
						if (mNextReq || mPrevReq) {
							String ope = "";
							if (mNextReq) {
								// Records the position in whole seconds, for example "n42," at
								// 42.7 s.
								ope = String.format("n%d,", player.getCurrentPosition() / 1000);
							} else if (mPrevReq) {
								ope = String.format("b%d,", player.getCurrentPosition() / 1000);
							}
							mApplication.analyticsEventInfo.setOperation(ope);
							break;
						}
						if (mSeekReq) {
							int fromPos = player.getCurrentPosition();
							player.seekTo(mSeekPos);
							// Example: a seek from 65000 ms to 120000 ms logs "65>120,".
							String ope = String.format("%d>%d,", fromPos / 1000, mSeekPos / 1000 );
							mApplication.analyticsEventInfo.setOperation(ope);
							mSeekReq = false;
						}
						if (player.isPlaying()) {
							int now = player.getCurrentPosition();
							// Compares whole seconds, so ticks fire at most once per second of
							// playback.
							if (now / 1000 != lastSec / 1000) {
								mCallbackListener.onAudioTick(now);
								lastSec = now;
							}
						}
						// Pause and resume are applied by polling mPause, so pauseplay() takes
						// effect within 100 ms.
						if (mPause) {
							if (player.isPlaying()) {
								player.pause();
								String ope = String.format("s%d,", player.getCurrentPosition() / 1000);
								mApplication.analyticsEventInfo.setOperation(ope);
							}
						} else {
							if (!player.isPlaying()) {
								player.start();
								mApplication.analyticsEventInfo.setOperation("p,");
							}
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
					player.stop();
					// The track number is left unchanged, so the same track reloads.
					if (mComplete && mRepeat == Repeat.one) {
						// do nothing
					} else if (mComplete && mRepeat == Repeat.all) {
						// next
						mTrackNo++;
						// Wraps around: with five tracks, track 4 is followed by track 0.
						if (mTrackNo >= mMusicList.size()) {
							mTrackNo = 0;
						}
					} else if (mNextReq) {
						// next
						recordAnalytics(mTrackNo);
						mTrackNo++;
						if (mTrackNo >= mMusicList.size()) {
							mTrackNo = 0;
						}
					} else if (mPrevReq) {
						// prev; after 2 seconds the same track restarts instead
						int elapsed = player.getCurrentPosition();
						if (elapsed < 2 * 1000) {
							// prev
							recordAnalytics(mTrackNo);
							mTrackNo--;
							if (mTrackNo < 0) {
								// Wraps from the first track to the last.
								mTrackNo = mMusicList.size() - 1;
							}
						}
					} else if (mStartReq) {
						// another play request
						continue;
					} else {
						// this session end
						break;
					}
				}

				// Marks that no session is playing before listeners are told it ended.
				mTrackNo = -1;
				// cause to update
				mCallbackListener.onAudioEnd(mStopReq2);
			}
		}

		// halted
		player.release();
		player = null;
		// Focus is released and the server stopped only after halt() ends the outer loop.
		mAudioManager.abandonAudioFocus(this);

		StopStreamServer();
		mApplication.analyticsManager.locationManager.recordLocation(false);
	}

	/** stop function */
	public void playstop() {
		this.mStopReq = true;
		// The interrupt cuts short the current 100 ms sleep, so the stop is seen sooner.
		interrupt();
	}

	public void playstop2() {
		this.mStopReq2 = true;
		interrupt();
	}

	public void seek(int pos) {
		this.mSeekPos = pos;
		this.mSeekReq  = true;
	}

	public void next() {
		mNextReq = true;
	}

	public void prev() {
		mPrevReq = true;
	}

	public void repeat(Repeat repeat) {
		mRepeat  = repeat;
	}

	public void shuffle(Shuffle shuffle) {
		mShuffle = shuffle;
	}

	public Shuffle isShuffle() {
		return mShuffle;
	}

	public Repeat getRepeat() {
		return mRepeat;
	}

	public void pauseplay() {
		mPause = !mPause;
	}

	public int getCurTrack() {
		return mTrackNo;
	}

	public boolean isPause() {
		return mPause;
	}

	/** halt function */
	public void halt() {
		// Unlike the stop calls this does not interrupt, so the thread exits after its current
		// sleep.
		mHaltReq = true;
	}

	public void play(int trackno) {
		// Records the track being left before the thread switches to the new one.
		if (mTrackNo >= 0) {
			recordAnalytics(mTrackNo);
		}
		mTrackNo = trackno;
		mStartReq = true;
	}

	public void setTrackList(ArrayList<String> music_list) {
		mMusicList = new ArrayList<>(music_list);
		mShuffleMusicList = new ArrayList<>(music_list);
		// Shuffled once per call, so the shuffle order stays fixed until a new list is set.
		Collections.shuffle(mShuffleMusicList);
	}

	public void setTrackDataList(ArrayList<TrackData> track_data_list) {
		mTrackDataList = new ArrayList<>(track_data_list);
	}

	public ArrayList<String> getTrackList() {
		return mMusicList;
	}

	/** called when the current track finishes */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mComplete = true;
	}

	/** called when audio focus changes */
	@Override
	public void onAudioFocusChange(int focusChange) {
		// All three kinds of focus loss stop playback, and nothing restarts it when focus returns.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
				// Lost focus for an unbounded amount of time: stop playback
				playstop();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Lost focus for a short time: stop playback
				playstop();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Lost focus for a short time, ducking allowed: stop playback as well
				playstop();
				break;
		}
	}

	private void StartStreamServer() {
		mServerPort = -1;
		try {
			byte[] data;
			// Any failure here, including a missing or unreadable settings file, leaves the port
			// at -1.
			data = NasEncryptedWrapper.nasReadEncryption(mContext, "/nassetting.dat");
			NasData nonEncryptedNasData = (NasData)CdrecoUtil.ByteToObject(data);
			String[] paths = mMyPref.GetBoxRootPath().split("/");
			// Takes the first path segment: "/share/music" splits into "", "share" and "music",
			// giving "share".
			String resource_path = paths[1];

			int port = SmbManager.startServer(nonEncryptedNasData.nasIp, nonEncryptedNasData.loginId, nonEncryptedNasData.loginPw,
					resource_path, 8000);

			if (port >= 0) {
				mServerPort = port;
			}
		}
		catch (Exception e) {
		}
	}

	private void StopStreamServer() {
		// The port is either -1 or a value returned by startServer, so a positive port means a
		// server was started.
		if (mServerPort > 0) {
			SmbManager.stopServer();
			mServerPort = -1;
		}
	}

	/**
	 * In shuffle mode a track number is a position in the shuffled copy; this gives the playing
	 * track's index in the music list, which the callback and the track data follow.
	 */
	private int musicListIndex(int track_no)
	{
		// Example: music [A,B,C] and shuffled [C,A,B], track 0 is C, which gives 2; with duplicate
		// URLs the first match wins.
		return mShuffle == Shuffle.all ? mMusicList.indexOf(mShuffleMusicList.get(track_no)) : track_no;
	}

	private void recordAnalytics(int track_no)
	{
		// Track data is indexed by music-list position, so in shuffle mode it is looked up through
		// the mapping above.
		TrackData track_data = mTrackDataList.get(musicListIndex(track_no));
		String place = mApplication.analyticsManager.locationManager.getLocation();

		HashMap<String,String> param = new HashMap<>();
		param.put("album",AnalyticsEventManager.getAlbum(track_data.Album));
		param.put("artist",AnalyticsEventManager.getArtist(track_data.Artist));
		param.put("title",AnalyticsEventManager.getTitle(track_data.Title));
		param.put("place",place);
		param.put("lyrics","0");
		param.put("lyrics_roma","0");
		param.put("welmerex","0");
		param.put("src","0");
		param.put("bg","0");
		param.put("ui",mApplication.analyticsEventInfo.getUserInterface());
		// Holds the operations gathered since the last record; they are cleared below after
		// submitting.
		param.put("ope",mApplication.analyticsEventInfo.getOperation());
		param.put("album_artist",AnalyticsEventManager.getArtist(track_data.AlbumArtist));
		param.put("shuffle", "0");
		param.put("repeat", "0");

		HashMap<String,Double> lenParam = new HashMap<>();
		// The length comes from the stored track duration, not from the player.
		lenParam.put("len", (double)MiscFunc.GetDurationMS(track_data.Duration));

		mApplication.analyticsManager.recordLog("music_play", param, lenParam);
		mApplication.analyticsManager.submitLog();

		mApplication.analyticsEventInfo.clearOperation();
		mApplication.analyticsEventInfo.setBackground(mApplication.isApplicationInvisible());
	}
}
