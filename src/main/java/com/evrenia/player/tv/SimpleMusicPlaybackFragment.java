/*
 * Plays a song list that onCreate reads on a computation thread from playlist.json in the cache
 * directory. On the main thread it then builds a SimpleMusicPlaybackGlue, fills a row adapter with
 * a header followed by the songs, and starts the song at the list's stored position. In play mode
 * 2 each song row gets a two-state checkbox that toggles the song's playlist flag. onRipping then
 * matches those flags against an AlbumItem read from the cache and hands the checked tracks to a
 * DownloadTask, whose callbacks show toasts and dialogs, record paged analytics and write CD
 * journal rows on a background thread. mGlue stays null until that asynchronous load has run, so
 * the public getters and stopAndEjectCD need it to have finished first.
 */
package com.evrenia.player.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.leanback.widget.AbstractMediaListHeaderPresenter;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseOnItemViewClickedListener;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.MediaNowPlayingView;
import androidx.leanback.widget.MultiActionsProvider;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.RowPresenter;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.cdripper.AlbumItem;
import com.evrenia.cdripper.DownloadTask;
import com.evrenia.cdripper.TrackItem;
import com.evrenia.network.CDJournalDB;
import com.evrenia.oddcore.OddException;
import com.evrenia.oddcore.UsbOdd;
import com.evrenia.player.tv.base.AbstractMediaItemPresenter;
import com.evrenia.player.tv.base.PlaybackGlue;
import com.evrenia.player.tv.base.PlaybackSupportFragment;
import com.evrenia.player.tv.base.PlaybackSupportFragmentGlueHost;
import com.evrenia.tv.models.MediaMetaData;
import com.evrenia.tv.models.Song;
import com.evrenia.tv.models.SongList;
import com.evrenia.tv.models.TrackListHeader;
import com.evrenia.tv.utils.Utils;
import com.evrenia.util.AnalyticsEventManager;
import com.evrenia.util.UtilFunc;
import com.google.gson.Gson;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wellavio.cdreco.R;

/**
 * Plays the track list read from the cache directory using
 * {@link SimpleMusicPlaybackGlue}; in play mode 2 tracks can be checked for ripping.
 */
public class SimpleMusicPlaybackFragment extends PlaybackSupportFragment implements BaseOnItemViewClickedListener, SimpleMusicPlaybackGlue.Callback {
    public static final String TAG = SimpleMusicPlaybackFragment.class.getSimpleName();

    /**
     * Created in onCreate; read for the drive-connection check, the save root path and the bitrate
     * setting.
     */
    private MyPreferences mMyPref;
    /**
     * Taken from the "play_ripping" argument. Value 2 is track selection mode: checkboxes on rows,
     * a details click toggles instead of playing, and the lyrics pane is hidden.
     */
    private int mPlayMode = 0;
    /**
     * Index 0 holds the TrackListHeader and the songs follow, so ripping_internal can look up a
     * row by trackItem.mTrackNo. This lines up only when track numbers count from 1 in list order.
     */
    private ArrayObjectAdapter mRowsAdapter;
    private SimpleMusicPlaybackGlue mGlue;
    private SimpleMusicLyricsFragment mSimpleMusicLyricsFragment;
    /**
     * Last item lyrics were requested for, so that an equal item reported again does not reload
     * them.
     */
    private MediaMetaData mMediaMetaData;

    /**
     * Implemented by the host activity; onAttach stores it only when the context is a
     * SimpleMusicPlaybackActivity.
     */
    public static interface PlaybackCallback {
        public void onGetCDDA();
    }
    private PlaybackCallback mCallback = null;

    /**
     * These three delegate to mGlue without a null check, so they need initMyFragment to have run.
     */
    public int getDuration() {return mGlue.getMediaDuration();};
    public int getCurrentPosition() {return mGlue.getCurrentPosition();};
    public boolean isPlaying() {return mGlue.isPlaying();};

    @Override
    public void onCurrentItemChanged(MediaMetaData item) {
        // Lyrics are only fetched when the child fragment exists and the drive preference reports
        // a connection.
        if(mSimpleMusicLyricsFragment == null || !mMyPref.isConnectDrive()) {
            return;
        }

        // An item without an artist name shows the not-found message instead of querying.
        // Otherwise a load happens only when the item differs, by equals, from the last one
        // loaded.
        if(!TextUtils.isEmpty(item.getMediaArtistName())) {
            if (!item.equals(mMediaMetaData)) {
                mMediaMetaData = item;
                mSimpleMusicLyricsFragment.loadLyrics(item.getMediaSourcePath(), item.getMediaTitle(),
                        item.getMediaArtistName(), item.getMediaAlbumName(), item.getMediaDuration(), "0");
            }
        } else {
            mSimpleMusicLyricsFragment.showMessageLyricsNotFound();
        }
    }

    /**
     * toString gives the "err" value sent by recordAnalytics: "CANCEL", "ERROR" or "FINISH".
     */
    private enum AnalyticsLogState {CANCEL, ERROR, FINISH};

    /**
     * Stops playback and re-reads the album from the cache. It keeps each track whose row is a
     * Song with the same title and the playlist flag set, then starts a DownloadTask for those
     * tracks. The listener below turns the result into UI feedback, analytics and journal writes.
     */
    private void ripping_internal() {
        Log.i(TAG, "=========================== Ripping");
        mGlue.stop();

        /* read CD information from file */
        AlbumItem item = inputStreamToAlbumItem();

        final ArrayList<TrackItem> rippingList = new ArrayList<TrackItem>();
        for (TrackItem trackItem :
                item.mTrackItemList) {
            // Every track is cleared first, so only tracks checked in this fragment keep
            // mDownloadCheck set for the task.
            trackItem.mDownloadCheck = false;
            Object object = mRowsAdapter.get(trackItem.mTrackNo);
            if(object instanceof Song) {
                // The title comparison guards against a track number that points at a different
                // song in the playlist.
                if((trackItem.mTitle.equals(((Song)object).getTitle()))) {
                    if(((Song) object).isPlaylist()) {
                        trackItem.mDownloadCheck = true;
                        rippingList.add(trackItem);
                        Log.i(TAG, "Title:" + ((Song) object).getTitle());
                    }
                }
            }
        }

        final DownloadTask.DownloadTaskCallbackListener listener = new DownloadTask.DownloadTaskCallbackListener() {
            @Override
            public void onFinish(int completed, int canceled) {
                try {
                    // Analytics failures are caught so the toast and dialog still appear.
                    recordAnalytics(AnalyticsLogState.FINISH.toString(), item, rippingList, completed);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Toast.makeText(getActivity(), R.string.toast_download_complete, Toast.LENGTH_LONG).show();

                // The journal is written for every checked track, not only the completed count.
                getCDjournal(item,rippingList);

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.dialog_download_complete_title);

                String msg;
                // The wording depends only on whether the save device is the NAS setting;
                // completed fills the count.
                if(mMyPref.GetSaveDevice() != MyPreferences.SaveDevice.SaveDevice_Nas)
                    msg = String.format(getString(R.string.dialog_download_complete), completed);
                else
                    msg = String.format(getString(R.string.dialog_nas_upload_complete), completed);

                dialog.setCancelable(false);
                dialog.setMessage(msg);
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();
            }

            @Override
            public void onCancelled(int completed, int canceled, boolean toast_exist, OddException.OddReason reason, boolean other_locked) {
                // Starts as ERROR and becomes CANCEL on the plain-cancel toast path or the generic
                // dialog branch. For example, toast_exist true with reason File logs ERROR, while
                // toast_exist false with reason File logs CANCEL from the toast branch.
                AnalyticsLogState log_state = AnalyticsLogState.ERROR;

                if (!toast_exist) {
                    if (reason != OddException.OddReason.SCMS) {
                        Toast.makeText(getActivity(), R.string.toast_download_cancelled, Toast.LENGTH_LONG).show();
                        log_state = AnalyticsLogState.CANCEL;
                    }
                    else {
                        Toast.makeText(getActivity(), R.string.toast_download_scms_detect, Toast.LENGTH_LONG).show();
                    }
                }

                // The dialog appears only when at least one track was cancelled and the activity
                // is not finishing.
                if (canceled != 0 && getActivity().isFinishing() == false) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(R.string.dialog_download_cancel_title);
                    String msg;
                    // The SCMS and generic messages format canceled first, then completed; the
                    // File and lock messages take no counts.
                    if (reason == OddException.OddReason.SCMS)
                        msg = String.format(getString(R.string.dialog_download_cancel_scms), canceled, completed);
                    else if (reason == OddException.OddReason.File) {
                        msg = getString(R.string.dialog_download_file_error);
                    } else if (other_locked) {
                        msg = getString(R.string.upload_other_device_lock);
                    } else {
                        msg = String.format(getString(R.string.dialog_download_cancel), canceled, completed);
                        log_state = AnalyticsLogState.CANCEL;
                    }
                    dialog.setMessage(msg);
                    dialog.setPositiveButton(android.R.string.ok, null);
                    dialog.show();
                }
                try {
                    // Analytics are recorded after the UI feedback, with the same completed count.
                    recordAnalytics(log_state.toString(), item, rippingList, completed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean isBatteryLow() {
                return false;
            }
        };

        // The disc's CDDA info and the drive object both come from the application-wide UsbOdd
        // instance.
        UsbOdd odd = MyApplication.getMyApplication().getUsbOdd();

        DownloadTask downloadTask = new DownloadTask(this.getActivity(), item, odd.mDiscInfo.cddaInfo, odd, true, listener);
        // THREAD_POOL_EXECUTOR lets the task run in parallel rather than on AsyncTask's serial
        // executor.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Volume paths in the same order as the chooser's labels, so a dialog index maps straight to a
     * path.
     */
    private ArrayList<String> mSelectSaveDir = new ArrayList<>();

    /**
     * Only acts on API N and above. With no external music dir or no volumes it shows an error and
     * does not rip. With one volume it uses the default root and rips at once. With several it
     * offers a single-choice dialog, and Yes starts ripping with the stored path.
     */
    private void ripping_select_save_position_internal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File[] externalFilesDirs = getActivity().getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
            Map<String, StorageVolume> map = UtilFunc.getExternalFilesDirsMap(getActivity(), 3);
            int index = 0;
            if (externalFilesDirs[0] == null || map.size() == 0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.save_folder);
                dialog.setMessage(R.string.error_not_found_save_drive);
                dialog.setPositiveButton(R.string.btn_ok, null);
                dialog.create().show();
            } else {
                mSelectSaveDir.clear();

                if (map.size() > 1) {
                    String path = mMyPref.GetMusicRootPath();
                    String[] list = new String[map.size()];
                    int i = 0;
                    for(Map.Entry<String, StorageVolume> scanner: map.entrySet()) {
                        mSelectSaveDir.add(scanner.getKey());
                        // Remembers the entry matching the currently saved root path as the
                        // preselected choice.
                        if (path.equals(scanner.getKey())) {
                            index = i;
                        }
                        String name = scanner.getValue().getDescription(getActivity());
                        /* get total size of the volume */
                        long totalSize = (new File(scanner.getKey())).getTotalSpace(); /* byte */
                        // Example: 31,914,459,136 bytes is 30436 MB, which is 29 GB with 740 MB
                        // left over. 740 / 100 gives 7, so the label reads 29.7GB. The digit
                        // counts hundreds of MB, not tenths of a GB.
                        long totalSizeMB = totalSize / 1024 / 1024; /* mbyte */
                        long totalGB = totalSizeMB / 1024;
                        long totalMB = totalSizeMB % 1024 / 100;
                        // The digit reaches 10 only when at least 1000 MB remain; it then rounds
                        // up to the next whole GB with digit 0.
                        if(totalMB >= 10){
                            totalGB = totalGB + 1;
                            totalMB = 0;
                        }
                        Log.i(TAG, "== totalSize:" + totalSize);
                        scanner.getValue().getUuid();
                        name += "(" + getString(R.string.disk_size) + totalGB + "." + totalMB + "GB" + ")";
                        list[i] = name;
                        Log.i(TAG, name);
                        i++;
                    }
                    // Index 0 means the saved path matched the first entry or matched none. When
                    // the saved path is not the default, the second entry is preselected and
                    // stored at once.
                    if (index == 0 && !path.equals(mMyPref.GetMusicRootPathDefault())) {
                        index = 1;
                        mMyPref.PutMusicRootPath(mSelectSaveDir.get(index));
                    }
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.select_save_drive)
                            .setSingleChoiceItems(list, index,
                                    new DialogInterface.OnClickListener() {
                                        // The choice is saved immediately, so it persists even if
                                        // the user then presses No.
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            Log.i(TAG, mSelectSaveDir.get(which));
                                            mMyPref.PutMusicRootPath(mSelectSaveDir.get(which));
                                        }
                                    }).setPositiveButton(getText(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ripping_internal();
                                        }
                                    })
                            .setNegativeButton(getText(R.string.no), null)
                            .create();
                    dialog.show();
                } else {
                    // A single volume needs no choice, so the default root is stored before
                    // ripping.
                    mMyPref.PutMusicRootPath(mMyPref.GetMusicRootPathDefault());
                    ripping_internal();
                }
            }
        }
    }

    @Override
    public void onRipping() {
        // Below API N the chooser is skipped and the default root is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ripping_select_save_position_internal();
        } else {
            mMyPref.PutMusicRootPath(mMyPref.GetMusicRootPathDefault());
            ripping_internal();
        }
    }

    @Override
    public void onGetCDDA() {
        Log.i(TAG, "=========================== GetCDDA");
        // Playback stops even when no host callback is set.
        mGlue.stop();
        if (mCallback != null)
            mCallback.onGetCDDA();
    }

    /**
     * Parses playlist.json from the cache with Gson. Any exception is logged and null is returned.
     */
    private SongList getSongList() {
        SongList songList = null;
        try {
            FileInputStream inputStream = new FileInputStream(getActivity().getCacheDir() + File.separator + "playlist.json");
            try {
                String jsonString = Utils.inputStreamToString(inputStream);

                songList = new Gson().fromJson(jsonString, SongList.class);
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return songList;
    }

    /**
     * Order matters: the glue needs its host and callback before playing. Row actions are attached
     * before the rows are built. prepareAndPlay runs only after the metadata list is set.
     */
    private void initMyFragment(SongList songList) {
        List<Song> songs = songList.getSongs();

        // Create the playback glue
        mGlue = new SimpleMusicPlaybackGlue(getActivity(), this, mPlayMode);
        mGlue.setHost(new PlaybackSupportFragmentGlueHost(this));
        mGlue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
            @Override
            public void onPreparedStateChanged(PlaybackGlue glue) {
                super.onPreparedStateChanged(glue);
            }

            @Override
            public void onPlayStateChanged(PlaybackGlue glue) {
                super.onPlayStateChanged(glue);

                // Update each item row to update play state.
                if (mRowsAdapter != null)
                    mRowsAdapter.notifyArrayItemRangeChanged(0, mRowsAdapter.size());
            }

            @Override
            public void onPlayCompleted(PlaybackGlue glue) {
                super.onPlayCompleted(glue);
            }
        });

        Resources res = getActivity().getResources();
        /* Now add CheckBox */
        for (Song song :
                songs) {
            // Each song gets one checkbox action. Drawable index 0 is blank and 1 is checked, and
            // incrementIndex flips between them.
            if (mPlayMode == 2) {
                MultiActionsProvider.MultiAction checkboxAction = new MultiActionsProvider.MultiAction(SimpleMusicPlaybackFragment.PLAYLIST_ACTION_ID);
                Drawable[] checkboxDrawables = new Drawable[2];
                checkboxDrawables[0] = res.getDrawable(R.drawable.outline_check_box_outline_blank_24, getActivity().getTheme());
                checkboxDrawables[1] = res.getDrawable(R.drawable.outline_check_box_24, getActivity().getTheme());
                checkboxAction.setDrawables(checkboxDrawables);
                song.setMediaRowActions(new MultiActionsProvider.MultiAction[]{checkboxAction});
            }
        }
        // Build the playlist for the glue
        List<MediaMetaData> playlist = new ArrayList<>();
        for (Song song : songs) {
            playlist.add(createMetaDataFromSong(song));
        }

        mGlue.setMediaMetaDataList(playlist);
        // UI
        addPlaybackControlsRow(songs);

        if (playlist.size() > 0) {
            // The stored position must be a valid index into the playlist.
            int playIndex = songList.getPosition();
            mGlue.prepareAndPlay(playlist.get(playIndex));
        }

        mGlue.openServiceCallback();

        Log.i(TAG, "Start playback !!");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires a non-null arguments bundle; a missing key gives mode 0.
        mPlayMode = this.getArguments().getInt("play_ripping", 0);
        mMyPref = new MyPreferences(getActivity());
        // The file read runs on the computation scheduler and the UI setup on the main thread.
        // Under RxJava 2, a null from getSongList makes map signal an error instead of onNext.
        Flowable.just(0).map(new Function<Integer, SongList>() {
            @Override
            public SongList apply(Integer integer) throws Exception {
                // get json from local storage
                return getSongList();
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSubscriber<SongList>() {
            @Override
            public void onNext(SongList songList) {
                initMyFragment(songList);
            }

            // A failed load ends here, so no glue or rows are created.
            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reuses a lyrics fragment the child manager restored; otherwise creates and commits a new
        // one.
        mSimpleMusicLyricsFragment = (SimpleMusicLyricsFragment) getChildFragmentManager().findFragmentById(R.id.playback_fragment_lyrics);
        if(mSimpleMusicLyricsFragment == null) {
            mSimpleMusicLyricsFragment = new SimpleMusicLyricsFragment();

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.playback_fragment_lyrics, mSimpleMusicLyricsFragment)
                    .commit();
        }

        // Track selection mode: widen the track list and hide the lyrics pane
        if(mPlayMode == 2) {
            FrameLayout left = (FrameLayout) view.findViewById(R.id.playback_fragment_root);
            LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams)left.getLayoutParams();
            leftLayoutParams.weight = 2;
            left.setLayoutParams(leftLayoutParams);

            FrameLayout playbackLayout = (FrameLayout) view.findViewById(R.id.playback_controls_dock);
            ViewGroup.MarginLayoutParams playbackLayoutLayoutParams = (ViewGroup.MarginLayoutParams)playbackLayout.getLayoutParams();
            // setMargins takes pixels, so the 256 side margins do not scale with screen density.
            playbackLayoutLayoutParams.setMargins(256, playbackLayoutLayoutParams.topMargin,
                    256, playbackLayoutLayoutParams.bottomMargin);
            playbackLayout.setLayoutParams(playbackLayoutLayoutParams);

            FrameLayout right = (FrameLayout) view.findViewById(R.id.playback_fragment_lyrics);
            right.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "== onDestroy ==");

        super.onDestroy();

        // mGlue is null if the song list never loaded.
        if (mGlue != null)
            mGlue.close();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getActivity().getWindow();
        // Keeps the screen on while the fragment is started; onStop clears the flag again.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();

        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // With any other host, onGetCDDA only stops playback.
        if (context instanceof SimpleMusicPlaybackActivity)
            mCallback = (SimpleMusicPlaybackActivity) context;
    }

    /**
     * Song rows get a presenter chosen by the favorite flag and the header gets its own. The
     * adapter starts with the header, then the songs.
     */
    private void addPlaybackControlsRow(List<Song> songs) {
        ClassPresenterSelector rowPresenterSelector = new ClassPresenterSelector();

        // Primary Row
        PresenterSelector songPresenterSelector = new SongPresenterSelector()
                .setSongPresenterRegular(new SongPresenter(getActivity(),
                        R.style.Theme_Example_LeanbackMusic_RegularSongNumbers))
                .setSongPresenterFavorite(new SongPresenter(getActivity(),
                        R.style.Theme_Example_LeanbackMusic_FavoriteSongNumbers));

        rowPresenterSelector.addClassPresenterSelector(Song.class, songPresenterSelector);
        rowPresenterSelector.addClassPresenter(TrackListHeader.class, new TrackListHeaderPresenter());

        mRowsAdapter = new ArrayObjectAdapter(rowPresenterSelector);

        // Create header for Songs
        TrackListHeader tracklistHeader = new TrackListHeader();
        mRowsAdapter.add(tracklistHeader);
        // Inserting at the current size places the songs after the header.
        mRowsAdapter.addAll(mRowsAdapter.size(), songs);

        setAdapter(mRowsAdapter);
        setOnItemViewClickedListener(this);
    }

    @Override
    public void onDebugLog(final String log) {
    }

    /**
     * Only PLAYLIST_ACTION_ID actions are created here; the favorite branch runs only for a song
     * that carries an action with id 1.
     */
    private static final int PLAYLIST_ACTION_ID = 0;
    private static final int FAVORITE_ACTION_ID = 1;

    /**
     * row is the Song. item is the MultiAction for an action click, or null when the details area
     * was clicked.
     */
    @Override
    public void onItemClicked(
            Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
        if (row instanceof Song) {
            // Song item clicked
            Song song = (Song) row;
            AbstractMediaItemPresenter.ViewHolder vh = (AbstractMediaItemPresenter.ViewHolder) rowViewHolder;
            if (item instanceof MultiActionsProvider.MultiAction) {
                // Click event from action in media row
                MultiActionsProvider.MultiAction action = (MultiActionsProvider.MultiAction) item;
                if (action.getId() == PLAYLIST_ACTION_ID) {
                    // Click event from media row action is Change Playlist
                    action.incrementIndex();
                    song.setPlaylist(!song.isPlaylist());
                    vh.notifyDetailsChanged();
                    vh.notifyActionChanged(action);
                } else if (action.getId() == FAVORITE_ACTION_ID) {
                    // Click event from media row action is Change Favorites
                    action.incrementIndex();
                    song.setFavorite(!song.isFavorite());
                    vh.notifyDetailsChanged();
                    vh.notifyActionChanged(action);
                }
            } else if (item == null) {
                // Song details area clicked
                onSongDetailsClicked(vh, song);
            }
        }
    }

    /**
     * Outside mode 2 a click plays the song. In mode 2 it toggles the first action just like a
     * checkbox click, so either area toggles the selection.
     */
    public void onSongDetailsClicked(AbstractMediaItemPresenter.ViewHolder vh, Song song) {
        if (mGlue.getPlaymode() != 2) {
            mGlue.prepareAndPlay(song);
        } else {
            MultiActionsProvider.MultiAction[] actions = song.getMediaRowActions();
            if (actions != null && actions.length >= 1) {
                actions[0].incrementIndex();
                song.setPlaylist(!song.isPlaylist());
                vh.notifyDetailsChanged();
                vh.notifyActionChanged(actions[0]);
            }
        }
    }

    public void stopAndEjectCD() {
        mGlue.stopAndEjectCD();
    }

    /**
     * getPresenters returns both presenters so the adapter knows every view type. getPresenter
     * picks by isFavorite.
     */
    class SongPresenterSelector extends PresenterSelector {
        Presenter mRegularPresenter;
        Presenter mFavoritePresenter;

        public SongPresenterSelector() {
        }

        public SongPresenterSelector setSongPresenterRegular(Presenter presenter) {
            mRegularPresenter = presenter;
            return this;
        }

        public SongPresenterSelector setSongPresenterFavorite(Presenter presenter) {
            mFavoritePresenter = presenter;
            return this;
        }

        @Override
        public Presenter[] getPresenters() {
            return new Presenter[]{
                    mRegularPresenter, mFavoritePresenter
            };
        }

        @Override
        public Presenter getPresenter(Object item) {
            Song song = (Song) item;
            return song.isFavorite() ? mFavoritePresenter : mRegularPresenter;
        }
    }

    /**
     * The theme id is passed to the base presenter for row styling; every row gets a separator.
     */
    class SongPresenter extends AbstractMediaItemPresenter {

        int mThemeId;
        Context mContext;

        SongPresenter(Context context, int themeId) {
            super(themeId);
            mContext = context;
            mThemeId = themeId;
            setHasMediaRowSeparator(true);
        }

        /**
         * SRC_IN replaces the colour and keeps each image's alpha. It applies to the three
         * animated bars, when present, and the paused icon.
         */
        private void setColorFilterImage(AbstractMediaItemPresenter.ViewHolder vh, int color) {
            if (vh.getMediaItemPlayingView() instanceof MediaNowPlayingView) {
                MediaNowPlayingView animatedBars = (MediaNowPlayingView)vh.getMediaItemPlayingView();
                ImageView bar1 = (ImageView)animatedBars.findViewById(R.id.bar1);
                ImageView bar2 = (ImageView)animatedBars.findViewById(R.id.bar2);
                ImageView bar3 = (ImageView)animatedBars.findViewById(R.id.bar3);
                if(bar1 != null)
                    bar1.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                if(bar2 != null)
                    bar2.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                if(bar3 != null)
                    bar3.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            if (vh.getMediaItemPausedView() instanceof ImageView) {
                ((ImageView) vh.getMediaItemPausedView()).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

        @Override
        protected void onBindMediaDetails(AbstractMediaItemPresenter.ViewHolder vh, Object item) {
            Song song = (Song) item;

            vh.getMediaItemNumberView().setText("" + song.getNumber());
            // The name line is "title / album / artist", with each part run through the glue's
            // name helpers.
            String song_name = mGlue.getTitleName(song.getTitle()) + " / " + mGlue.getAlbumName(song.getAlbum()) +
                    " / " + mGlue.getArtistName(song.getArtist());
            vh.getMediaItemNameView().setText(song_name);
            vh.getMediaItemDurationView().setText("" + song.getDurationString());

            // The playing/paused highlight takes priority over the playlist highlight.
            if (getMediaPlayState(item) != 0) {
                int color = vh.view.getContext().getResources().getColor(R.color.song_row_select_color);
                setColorFilterImage(vh, color);
                vh.getMediaItemNumberView().setTextColor(color);
                vh.getMediaItemNameView().setTextColor(color);
                vh.getMediaItemDurationView().setTextColor(color);
            } else if (song.isPlaylist()) {
                // Set media row playlist text highlighted
                int color = vh.view.getContext().getResources().getColor(R.color.song_row_favorite_color);
                vh.getMediaItemNumberView().setTextColor(color);
                vh.getMediaItemNameView().setTextColor(color);
                vh.getMediaItemDurationView().setTextColor(color);

                MultiActionsProvider.MultiAction[] mediaRowActions = vh.getMediaItemRowActions();
                if (mediaRowActions != null && mediaRowActions.length >= 1) {
                    // Set Checkbox state bit
                    mediaRowActions[0].setIndex(1);
                    vh.notifyActionChanged(mediaRowActions[0]);
                }
            } else {
                // Set media row playlist text normal/non-highlighted
                Context contextThemeWrapper = vh.getMediaItemNumberView().getContext();
                // Restoring the leanback text appearances undoes highlight colours left over from
                // an earlier bind of the same view.
                vh.getMediaItemNumberView().setTextAppearance(contextThemeWrapper, R.style
                        .TextAppearance_Leanback_PlaybackMediaItemNumber);
                vh.getMediaItemNameView().setTextAppearance(contextThemeWrapper, R.style
                        .TextAppearance_Leanback_PlaybackMediaItemName);
                vh.getMediaItemDurationView().setTextAppearance(contextThemeWrapper, R.style
                        .TextAppearance_Leanback_PlaybackMediaItemDuration);
            }
            vh.getMediaItemDurationView().setVisibility(View.VISIBLE);
            vh.getMediaItemNumberViewFlipper().setVisibility(View.VISIBLE);
        }

        // Maps the glue's media state to the presenter's play state
        private int getState() {
            // Any glue state other than 2 or 3 yields 0, which onBindMediaDetails treats as not
            // highlighted.
            switch(mGlue.getMediaState()) {
                case 2:
                    return 1;

                case 3:
                    return 2;

                default:
                    return 0;
            }
        }

        @Override
        protected int getMediaPlayState(Object row) {
            if (row instanceof Song) {
                // In mode 2 no row is matched here, so the base presenter decides.
                if(mGlue.getPlaymode() != 2) {
                    Song song = (Song) row;
                    MediaMetaData data = mGlue.getMediaMetaData();
                    if (data != null) {
                        /* check code */
                        if (song.hashCode() == data.getSongHash()) {
                            return getState();
                        } else {
                            /* check detail */
                            if (data.getMediaAlbumName().equals(song.getAlbum())
                                    && data.getMediaArtistName().equals(song.getArtist())
                                    && data.getMediaTitle().equals(song.getTitle())) {
                                return getState();
                            }
                        }
                    }
                }
            }

            return super.getMediaPlayState(row);
        }
    }

    class TrackListHeaderPresenter extends AbstractMediaListHeaderPresenter {

        @Override
        protected void onBindMediaListHeaderViewHolder(AbstractMediaListHeaderPresenter.ViewHolder vh, Object item) {
            // The header label is a fixed string.
            vh.getHeaderView().setText("Tracklist");
        }
    }

    /**
     * Returns a file URI for the song's path, or null when the song has no path.
     */
    private Uri getSongUri(Context context, Song song) {
        String path = song.getFile();
        Uri uri = null;
        if (path != null) {
            uri = Uri.fromFile(new File(path));
        }
        return uri;
    }

    private int getImageId(Context context, Song song) {
        String image = song.getImage();
        int resId = 0;
        // The image counts as a drawable resource name only when it is non-empty and no file
        // exists at that path. getIdentifier returns 0 when no resource matches.
        if (!TextUtils.isEmpty(image) && !(new File(image)).exists()) {
            resId = context.getResources().getIdentifier(image, "drawable", context.getPackageName());
        }
        return resId;
    }

    private MediaMetaData createMetaDataFromSong(Song song) {
        MediaMetaData metaData = new MediaMetaData();
        metaData.setMediaTitle(song.getTitle());
        metaData.setMediaArtistName(song.getArtist());
        metaData.setMediaAlbumName(song.getAlbum());
        metaData.setMediaAlbumArtistName(song.getAlbumArtist());
        metaData.setMediaSourceUri(getSongUri(getActivity(), song));
        metaData.setMediaSourcePath(song.getFile());
        metaData.setMediaAlbumArtResId(getImageId(getActivity(), song));
        metaData.setMediaAlbumArtUrl(song.getImage());
        metaData.setMediaDuration(song.getDuration());
        metaData.setMediaSources(song.getSources());
        // Stored so getMediaPlayState can match the playing item back to its Song row.
        metaData.setSongHash(song.hashCode());

        return metaData;
    }

    /**
     * Reads album_item.bin from the cache with Java serialization; returns null on any failure.
     */
    private AlbumItem inputStreamToAlbumItem() {
        AlbumItem albumItem = null;
        try {
            FileInputStream inputStream = new FileInputStream(getActivity().getCacheDir() + File.separator + "album_item.bin");
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);

                albumItem = (AlbumItem) objectInputStream.readObject();
                objectInputStream.close();
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return albumItem;
    }

    /**
     * Sends one "cd_import" log per page of up to 8 tracks, then submits once. With completed 13
     * there are 2 pages: seq 0 holds the album fields and tracks 0–7, and seq 1 holds tracks 8–12
     * as keys _0 to _4 with blank album fields.
     */
    private void recordAnalytics(String err, AlbumItem item, ArrayList<TrackItem> rippingList, int completed) throws Exception {

        UsbOdd odd = MyApplication.getMyApplication().getUsbOdd();
        String timestamp;
        String seq;
        String param_err = err;
        String album;
        String toc;
        String gracenote;
        String format;
        String device;
        String conn;
        String key;
        String value;
        final int PAGE_COUNT_ONE = 8;
        int loop_max;
        // Dividing by 8.0 keeps the fraction so ceil rounds up. Zero completed still sends one
        // page with the album fields and no tracks.
        loop_max = (int)Math.ceil(completed / (PAGE_COUNT_ONE * 1.0));
        if(loop_max == 0) {
            loop_max = 1;
        }

        // Album level values are sent only with the first page
        timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        album = item.mAlbumName;
        toc = odd.mDiscInfo.cddaInfo.GetTOCString() == null ? "" : odd.mDiscInfo.cddaInfo.GetTOCString();
        // "0" when the album uses its default setting, otherwise "1".
        gracenote = item.mDefaultSetting == true ? "0" : "1";
        format = getBitrateString();
        device = AnalyticsEventManager.getHardwareId(odd, odd.getHardwareId());
        int conn_type = AnalyticsEventManager.getConnectType(odd, odd.getConnectionType());
        conn = conn_type != -1 ? String.valueOf(conn_type) : "";

        for(int i = 0; i < loop_max; i++) {

            HashMap<String, String> parmas = new HashMap<>();
            seq = String.valueOf(i);

            parmas.put("timestamp", timestamp);
            parmas.put("seq", seq);
            parmas.put("err", param_err);
            parmas.put("album", album);
            parmas.put("toc", toc);
            parmas.put("gracenote", gracenote);
            parmas.put("format", format);
            parmas.put("device", device);
            parmas.put("conn", conn);
            // Blanked after the first page so album-level values are sent only once per ripping
            // run.
            param_err = "";
            album = "";
            toc = "";
            gracenote = "";
            format = "";
            device = "";
            conn = "";

            for(int j = 0; j < PAGE_COUNT_ONE; j++) {

                int idx = i * PAGE_COUNT_ONE + j;
                // Stops at the completed count, so only the first completed entries of rippingList
                // are read.
                if(completed <= idx) {
                    break;
                }

                TrackItem trackItem = rippingList.get(idx);
                // Keys are numbered within the page, e.g. "artist_3", not by overall track index.
                key = String.format("%s_" + "%d", "artist", j);
                value = trackItem.mArtist;
                parmas.put(key, value);
                key = String.format("%s_" + "%d", "title", j);
                value = trackItem.mTitle;
                parmas.put(key, value);
                key = String.format("%s_" + "%d", "isrc", j);
                value = trackItem.mIsrc;
                parmas.put(key, value);
            }

            MyApplication.getMyApplication().analyticsManager.recordLog("cd_import", parmas, null);
        }

        MyApplication.getMyApplication().analyticsManager.submitLog();
    }

    /**
     * The resource array lines up by position with the hard-coded codes. The code at the position
     * of the matching bitrate is returned, e.g. a match at index 1 gives "320". No match gives "".
     */
    private String getBitrateString() {
        /* get array from resource */
        String bitrate_code_list[] = {"flac", "320", "256", "128", "96"};
        String bitrate_value_list[] = getResources().getStringArray(R.array.bitrate_value_list);

        String value = "";
        int bitrate = mMyPref.getBitrateSetting();
        for(int i = 0; i < bitrate_value_list.length; i++) {
            if(bitrate == Integer.parseInt(bitrate_value_list[i])) {
                value = bitrate_code_list[i];
                break;
            }
        }
        return value;
    }

    /**
     * Writes journal rows on a new thread: an album row if any of the four kana/date fields is
     * set, an artist row if either artist kana is set, and a song row for each track with either
     * title kana. The database is closed at the end.
     */
    private void getCDjournal(final AlbumItem albumItem , final List<TrackItem> list) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // getActivity() is called on this thread, so the fragment must still be attached
                // when the thread runs.
                CDJournalDB db = new CDJournalDB(getActivity());
                SQLiteDatabase database = db.getCurrentDatabase();

                if(!TextUtils.isEmpty(albumItem.mUserAlbumNameKana) || !TextUtils.isEmpty(albumItem.mCDJorunalAlbumNameKana)
                        || !TextUtils.isEmpty(albumItem.mUserReleaseDate) || !TextUtils.isEmpty(albumItem.mCDJorunalReleaseDate)) {
                    db.inputReleaseDateData(database, albumItem.mAlbumName, albumItem.mArtistName, albumItem.mCDJorunalAlbumNameKana,
                            albumItem.mCDJorunalReleaseDate, albumItem.mUserAlbumNameKana, albumItem.mUserReleaseDate, albumItem.mKcd, true);
                }

                if(!TextUtils.isEmpty(albumItem.mUserArtistKana) || !TextUtils.isEmpty(albumItem.mCDJorunalArtistKana)) {
                    db.inputArtistKanaTable(database, albumItem.mArtistName, albumItem.mCDJorunalArtistKana, albumItem.mUserArtistKana, true);
                }

                for(int i = 0; i < list.size(); i++) {
                    if(!TextUtils.isEmpty(list.get(i).UserTitleKana) || !TextUtils.isEmpty(list.get(i).CDJorunalTitleKana)) {
                        db.inputSongKanaTable(database, albumItem.mArtistName, list.get(i).mTitle, list.get(i).CDJorunalTitleKana,
                                list.get(i).UserTitleKana, list.get(i).CDJorunalSongReleaseDate,
                                list.get(i).UserSongReleaseDate, albumItem.mAlbumName,true);
                    }
                }
                database.close();
            }
        });
        thread.start();
    }

}
