/*
 * Base player that tracks which item is current, steps next and previous through a
 * SimpleMusicManager, reports item changes to a Callback and logs a "music_play" analytics event
 * each time an item is left. The playback hooks (pause, seekTo, getCurrentPosition and the like)
 * do nothing or return zero or false here. The event for the outgoing item is recorded from stop
 * and prepareNewMedia before mCurrentData is replaced. recordAnalytics then resets the shared
 * event info for the next item. The player can also rewrite the saved position in a cached
 * playlist JSON file off the main thread.
 */
package com.evrenia.player.tv.player;

import android.content.Context;
import android.util.Log;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.tv.models.MediaMetaData;
import com.evrenia.tv.models.SongList;
import com.evrenia.tv.utils.Utils;
import com.evrenia.util.AnalyticsEventManager;
import com.evrenia.util.MiscFunc;
import com.google.gson.Gson;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SimplePlayer {
    private static final String TAG = SimplePlayer.class.getSimpleName();

    protected Callback mCallback;
    protected MyPreferences mMyPref;

    /**
     * Receiver of player events; of its methods, only notifyMediaItemChanged is called in this
     * class.
     */
    public interface Callback {
        void onPlay();

        void onStop();

        void notifyMediaStateChanged(int state);

        void notifyMediaItemChanged(MediaMetaData mediaData);
    }

    /**
     * Item being played; null means none. A non-null value is what gets logged when the item is
     * left.
     */
    protected MediaMetaData mCurrentData = null;
    protected Context mContext;
    /**
     * Held only weakly, so the manager must be kept alive elsewhere; each use calls get() and
     * dereferences the result directly.
     */
    protected WeakReference<SimpleMusicManager> mSimpleMusicManager;

    public SimplePlayer(Context context, Callback callback, SimpleMusicManager simpleMusicManager) {
        mContext = context;
        mCallback = callback;
        mSimpleMusicManager = new WeakReference<>(simpleMusicManager);
        mMyPref = new MyPreferences(mContext);
    }

    /**
     * Clearing the current item makes the next play() fetch it from the manager again. It also
     * skips analytics for the item that was current.
     */
    public void initialize() {
        mCurrentData = null;
    }


    /**
     * Reads playlist.json from the cache dir, parses it as a SongList, sets the position and
     * writes it back, all on a computation thread. Any exception, such as a missing file, bad JSON
     * or a null parse result, is swallowed. The returned 0 is discarded by the bare subscribe().
     */
    public void savePlayList(final int position) {
        Flowable<Integer> flowable = Flowable.just(position)
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer integer) throws Exception {
                        try {
                            Gson gson = new Gson();
                            FileInputStream fis = new FileInputStream(mContext.getCacheDir() + File.separator + "playlist.json");
                            String filecontentStr = Utils.inputStreamToString(fis);
                            fis.close();

                            SongList item = gson.fromJson(filecontentStr, SongList.class);
                            item.setPosition(integer);
                            FileOutputStream fos = new FileOutputStream(mContext.getCacheDir() + File.separator + "playlist.json");
                            String playlistString = gson.toJson(item);
                            Utils.outputStreamFromString(fos, playlistString);
                            fos.flush();
                            fos.close();
                            Log.i(TAG, "Save position =" + integer);
                        } catch (Exception e) {

                        }

                        return 0;
                    }
                });

        flowable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();

    }


    /**
     * Reads the pending event info into the record first and then resets it for the next item, so
     * the order of these two halves matters. Shuffle is sent as "1" or "0" and repeat as its
     * number; e.g. shuffle on with repeat all gives "1" and "2".
     */
    public void recordAnalytics(MediaMetaData mediaData, boolean shuffle, int repeat) {

        String location = MyApplication.getMyApplication().analyticsManager.locationManager.getLocation();
        HashMap<String, String> data = new HashMap<>();
        data.put("album", AnalyticsEventManager.getAlbum(mediaData.getMediaAlbumName()));
        data.put("artist", AnalyticsEventManager.getArtist(mediaData.getMediaArtistName()));
        data.put("title", AnalyticsEventManager.getTitle(mediaData.getMediaTitle()));
        data.put("place", location);
        data.put("lyrics", MyApplication.getMyApplication().analyticsEventInfo.getLyrics());
        data.put("lyrics_roma", MyApplication.getMyApplication().analyticsEventInfo.getLyricsRoma());
        data.put("welmerex",MyApplication.getMyApplication().analyticsEventInfo.getWelmerex());
        data.put("src", Integer.toString(mediaData.getMediaSources()));
        data.put("bg",MyApplication.getMyApplication().analyticsEventInfo.getBackground());
        data.put("ui",MyApplication.getMyApplication().analyticsEventInfo.getUserInterface());
        data.put("ope",MyApplication.getMyApplication().analyticsEventInfo.getOperation());
        data.put("album_artist", AnalyticsEventManager.getArtist(mediaData.getMediaAlbumArtistName()));
        data.put("shuffle", shuffle ? "1" : "0");
        data.put("repeat", "" + repeat);

        HashMap<String, Double> value = new HashMap<>();
        value.put("len", (double)MiscFunc.GetDurationMS(mediaData.getMediaDuration()));
        MyApplication.getMyApplication().analyticsManager.recordLog("music_play", data, value);
        MyApplication.getMyApplication().analyticsManager.submitLog();

        MyApplication.getMyApplication().analyticsEventInfo.setLyrics(mMyPref.getLyricsDisplay() && mMyPref.getLyrics());
        MyApplication.getMyApplication().analyticsEventInfo.setLyricsRoma(mMyPref.getLyricsDisplay() && mMyPref.getLyrics() && mMyPref.getLyricsRomaji());
        MyApplication.getMyApplication().analyticsEventInfo.setWelmerex(false);
        // Background is flagged only while playing and while the app is invisible; otherwise it
        // starts false.
        if ( MyApplication.getMyApplication().analyticsEventInfo.isPlaying() ) {
            MyApplication.getMyApplication().analyticsEventInfo.setBackground(MyApplication.getMyApplication().isApplicationInvisible());
        } else {
            MyApplication.getMyApplication().analyticsEventInfo.setBackground(false);
        }
        MyApplication.getMyApplication().analyticsEventInfo.clearOperation();

    }


    /**
     * Only loads the current item when none is set. It neither notifies the callback nor records
     * analytics.
     */
    public void play() {
        if (mCurrentData == null) {
            mCurrentData = mSimpleMusicManager.get().getCurrentMediaItem();
        }
    }

    public void pause() {
    }

    /**
     * Logs the item being left, then clears it so that prepareNewMedia does not log it a second
     * time.
     */
    public void stop() {
        if (mCurrentData != null) {
            recordAnalytics(mCurrentData, mSimpleMusicManager.get().getShuffleMode(), mSimpleMusicManager.get().getRepeatState());
        }
        mCurrentData = null;
    }

    public void next() {
        if (mSimpleMusicManager.get().isMediaItemList()) {

            // Tags the skip with "n" and the whole seconds played, e.g. 65432 ms gives "n65,";
            // this class's getCurrentPosition returns 0, so here the tag is "n0,". The tag is set
            // before prepareNewMedia so that the outgoing item's record can read it before
            // clearOperation runs.
            MyApplication.getMyApplication().analyticsEventInfo.setOperation("n" + String.valueOf(getCurrentPosition() / 1000) + ",");
            // continued=true makes the cursor wrap from the last slot to the first, so with a
            // non-empty order this call returns true.
            if (mSimpleMusicManager.get().nextPosition(true)) {
                prepareNewMedia(mSimpleMusicManager.get().getCurrentMediaItem());
            }
        }
    }

    public void previous() {
        if (mSimpleMusicManager.get().isMediaItemList()) {
            // Same as next but tagged "b"; with continued=true the cursor wraps from the first
            // slot to the last.
            MyApplication.getMyApplication().analyticsEventInfo.setOperation("b" + String.valueOf(getCurrentPosition() / 1000) + ",");
            if (mSimpleMusicManager.get().previousPosition(true)) {
                prepareNewMedia(mSimpleMusicManager.get().getCurrentMediaItem());
            }
        }
    }

    public void reset() {
    }

    public void release() {
    }

    public void seekTo(int position) {
    }

    /**
     * Always 0 here, which fixes the skip tags in next and previous at zero seconds.
     */
    public int getCurrentPosition() {
        return 0;
    }

    public int getDuration() {
        return 0;
    }

    public int getPlayState() {
        return 0;
    }


    public boolean isPlaying() {
        return false;
    }

    public void preparePlayList() {
    }

    public void resetPlaylist() {

    }

    /**
     * Logs analytics for the outgoing item before replacing it, so each item is recorded once,
     * when it is left. The callback then gets the new item, which can be null when the manager has
     * no item at its position.
     */
    public void prepareNewMedia(MediaMetaData mediaData) {
        if (mCurrentData != null) {
            recordAnalytics(mCurrentData, mSimpleMusicManager.get().getShuffleMode(), mSimpleMusicManager.get().getRepeatState());
        }
        mCurrentData = mediaData;
        mCallback.notifyMediaItemChanged(mediaData);
    }
}
