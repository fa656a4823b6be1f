/*
 * Plays an audio CD from a USB drive, taking the disc from detection through the album lookup to
 * the start of playback. onCreate binds to the playback service, registers a local receiver for
 * album updates and starts a USB access task. That task's callbacks report drive state, which is
 * shown as message text and a progress bar, and report a ready disc, which builds an AlbumItem and
 * starts a CDDB lookup. When the lookup ends, the fragment either queries CDJournal for kana and
 * release data behind a progress dialog or calls startSimpleMusic directly. startSimpleMusic
 * writes playlist.json and album_item.bin to the cache directory, hands the USB drive to the
 * application object and tells the host activity to start playing, and onDestroy undoes the setup
 * done in onCreate.
 */
package com.evrenia.player.tv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cddb.CddbAlbumInfo;
import com.evrenia.cddb.CddbTask;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.cdripper.AlbumItem;
import com.evrenia.cdripper.TrackItem;
import com.evrenia.cdripper.UsbAccessTask;
import com.evrenia.explanation.CDJournalRequestManager;
import com.evrenia.network.CDJournalDB;
import com.evrenia.tv.models.Song;
import com.evrenia.tv.models.SongList;
import com.evrenia.tv.utils.Utils;
import com.evrenia.util.MiscFunc;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.R;

public class SimpleMusicDriveFragment extends Fragment {
    public static final String TAG = SimpleMusicDriveFragment.class.getSimpleName();

    /**
     * Created in onCreate and read by onViewCreated and the USB and CDDB callbacks, so none of
     * those may run before onCreate.
     */
    private MyPreferences mPref = null;
    private UsbAccessTask mUsbTask = null;
    /**
     * Non-null only while a CDDB lookup is running: onFinish nulls it, and onDiscReady starts a
     * new lookup only when it is null.
     */
    private CddbTask mCddbTask = null;
    /**
     * onNoDisc cancels and dismisses this dialog, swallowing any exception, and then nulls the
     * field.
     */
    private AlertDialog mDialog = null;
    /**
     * Cancelled and nulled as soon as the USB task reports a ready disc.
     */
    private AlertDialog mFinishDialog = null;

    /**
     * Bound to the main looper; view updates, the CDJournal follow-up and window flag changes are
     * posted through it so that they run on the UI thread.
     */
    private Handler mHandler;
    /**
     * Created by getCDjorunalInformation and dismissed either by its cancel button or by the
     * album-update receiver.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Built in onDiscReady, filled by the CDDB and CDJournal steps and possibly replaced by the
     * broadcast; startSimpleMusic needs its mTrackItemList to be non-null.
     */
    private AlbumItem mAlbumItem = null;
    /**
     * Set when the service connects and cleared when it disconnects.
     */
    private SimpleMusicPlaybackService mPlaybackService;

    private ProgressBar mProgressBar;
    private TextView mTvMessage;
    private TextView mTvComment;

    /**
     * Read from the "play_ripping" argument with a default of 1; only the value 2 enables the
     * CDJournal step and the per-song playlist flag.
     */
    private int mPlayMode;

    /**
     * Implemented by the hosting activity to learn when playback should start and when the disc
     * has gone.
     */
    public interface DriveCallback {
        void onPlayStart();
        void onPlayStopAndEjectCD();
    }

    /**
     * Null unless the fragment is attached to a SimpleMusicPlaybackActivity, and every call
     * through it is guarded, so other hosts receive no notifications.
     */
    private DriveCallback mCallback = null;

    /**
     * Bound with flags 0 and no BIND_AUTO_CREATE, so this connection fires only once the service
     * has been created by someone else.
     */
    private ServiceConnection mPlaybackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // stop any playback that is still running in the service
            SimpleMusicPlaybackService.LocalBinder binder = (SimpleMusicPlaybackService.LocalBinder) service;
            mPlaybackService = binder.getService();
            // Stops any playback left running in the service as soon as the connection comes up.
            if(mPlaybackService != null && mPlaybackService.isPlaying())
                mPlaybackService.stopMediaPlayer();
            Log.d(TAG, "mPlaybackServiceConnection connected!");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "mPlaybackServiceConnection disconnected!");
            // Cleared so that no later code reaches a service that has gone away.
            mPlaybackService = null;
        }
    };

    private BroadcastReceiver mUpdateProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "receiver broadcast ");
            intent.getBooleanExtra("update_infor_success", false);
            // On success the update intent carries the refreshed AlbumItem as a serializable
            // extra.
            AlbumItem mUpdateAlbum = (AlbumItem) intent.getSerializableExtra("AlbumItem");
            // Playback starts only when an album came back; without one the receiver just
            // dismisses the dialog and nothing plays.
            if(mUpdateAlbum != null){
                mAlbumItem = mUpdateAlbum;
                startSimpleMusic();
            }

            // Dismissed in both cases, because the progress dialog cannot be cancelled by the
            // user.
            if(mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundler = getArguments();
        // getArguments must not be null here; when the key is absent the mode falls back to 1,
        // which skips the CDJournal step.
        mPlayMode = bundler.getInt("play_ripping", 1);

        // Binding, receiver registration and the USB task start on every creation;
        // onDestroy undoes each of them.
        {
            // bind to PlaybackService
            Intent playbackIntent = new Intent(getActivity(), SimpleMusicPlaybackService.class);
            // The binding is matched by unbindService in onDestroy.
            getActivity().bindService(playbackIntent, mPlaybackServiceConnection, 0);

            // register album update receiver
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateProgressReceiver,
                    new IntentFilter("UPDATE_ALBUM_INFOR_BROADCAST"));
            // handler initialize
            mHandler = new Handler(Looper.getMainLooper());
            // preferences
            mPref = new MyPreferences(getActivity());
            // USBアクセス
            mUsbTask = new UsbAccessTask(getActivity(), mUsbAccessTaskCallbackListener);
            // From this point the USB task drives the screen through
            // mUsbAccessTaskCallbackListener, which needs mPref and mHandler, both created above
            // it.
            mUsbTask.start();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up in onViewCreated, so showMessage must not run before that.
        return inflater.inflate(R.layout.simple_music_drive_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarWait);
        mTvMessage = (TextView) view.findViewById(R.id.tv_message);
        mTvComment = (TextView) view.findViewById(R.id.tv_comment);

        // copyright confirm
        if (!mPref.isCopyrightConfirm()) {
            // The dialog appears on each creation until the user confirms once, and it can only be
            // closed with the confirm button, which stores the flag.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_copyright_title)
                    .setMessage(R.string.dialog_copyright)
                    .setCancelable(true)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // mark confirmed
                            mPref.putCopyrightConfirm(true);
                        }
                    })
                    .show();
        }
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
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves mCallback null.
        if(context instanceof SimpleMusicPlaybackActivity)
            mCallback = (SimpleMusicPlaybackActivity)context;
    }

    @Override
    public void onDestroy() {
        // Stops both tasks, deletes the cached jacket, unregisters the receiver, clears the
        // application's drive and unbinds, which reverses the setup done in onCreate and
        // startSimpleMusic.
        super.onDestroy();

        // USBタスクの停止
        if (mUsbTask != null) {
            mUsbTask.halt();
        }
        // CDDBタスクの停止
        if (mCddbTask != null) {
            mCddbTask.halt();
        }

        deleteCDJacket();

        try {
            // Any exception from unregistering is swallowed, so the teardown continues to the
            // lines below.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateProgressReceiver);
        } catch (Exception e) {}

        // Releases the drive that startSimpleMusic handed to the application.
        MyApplication.getMyApplication().setUsbOdd(null);

        getActivity().unbindService(mPlaybackServiceConnection);
    }

    /**
     * Callbacks from the USB task; state changes are turned into screen text here, and a ready
     * disc starts the lookup chain.
     */
    private UsbAccessTask.IUsbAccessTaskCallbackListener mUsbAccessTaskCallbackListener = new UsbAccessTask.IUsbAccessTaskCallbackListener() {

        @Override
        public void onDiscReady() {
            if(mFinishDialog != null){
                mFinishDialog.cancel();
                mFinishDialog = null;
            }

            // Records that a drive has been connected at least once.
            if (!mPref.isConnectDrive()) {
                // 初回の接続許可
                mPref.putConnectDrive(true);
            }

            // Removes the previous disc's jacket so that songs for the new disc never point at an
            // old image.
            deleteCDJacket();

            // The album is rebuilt from the task's CDDA info on every ready disc, which discards
            // any data from an earlier disc.
            mAlbumItem = new AlbumItem(getActivity(), mUsbTask.getCddaInfo());

            // CDDB check
            if (mCddbTask == null) {
                // Skipped while a lookup is still running, so a repeated ready notification does
                // not start a second CDDB task.
                getCDDA_internal();
            }
        }

        @Override
        public void onNotifyState(UsbAccessTask.WaitState state) {
            UsbAccessTask.WaitState statemsg = state;
            MyPreferences.SaveDevice device = mPref.GetSaveDevice();
            int id_msg = 0;
            int id_comment = 0;
            int id_name = 0;
            boolean progressVisible = false;

            switch (statemsg) {
                case NONE:
                    id_name = 0;
                    id_msg = 0;
                    id_comment = 0;
                    progressVisible = true;
                    break;
                case LOADING:
                    id_name = 0;
                    id_msg = R.string.prepare_wait_loading;
                    id_comment = 0;
                    progressVisible = true;
                    break;
                case NO_DRIVE:
                    id_name = device == MyPreferences.SaveDevice.SaveDevice_Local ? -1 : -2;
                    id_msg = R.string.prepare_wait_no_drive;
                    id_comment = R.string.prepare_wait_no_drive2;
                    progressVisible = false;
                    break;
                case USED:
                    id_name = 0;
                    id_msg = R.string.prepare_wait_used;
                    id_comment = R.string.prepare_wait_used2;
                    progressVisible = true;
                    break;
                case OPEN_FAIL:
                    id_name = device == MyPreferences.SaveDevice.SaveDevice_Local ? -3 : -4;
                    id_msg = R.string.prepare_wait_open_fail;
                    id_comment = R.string.prepare_wait_open_fail2;
                    progressVisible = false;
                    break;
                case UNSUPPORT_DRIVE:
                    id_name = R.drawable.illust_unsupport_drive_direct;
                    id_msg = R.string.prepare_wait_unsupport_drive;
                    id_comment = R.string.prepare_wait_unsupport_drive2;
                    progressVisible = false;
                    break;
                case DEVICE_ERROR:
                    id_name = 0;
                    id_msg = R.string.prepare_wait_device_error;
                    id_comment = R.string.prepare_wait_device_error2;
                    progressVisible = false;
                    break;
                case PERMISSION_CHECK:
                    id_name = 0;
                    id_msg = R.string.prepare_wait_permission_check;
                    id_comment = R.string.prepare_wait_permission_check2;
                    progressVisible = true;
                    break;
                case NO_DISC:
                    id_name = R.drawable.illust_no_disc;
                    id_msg = R.string.prepare_wait_no_disc_r_cd;
                    id_comment = 0;
                    progressVisible = false;
                    break;
                case NO_CDDA:
                    id_name = R.drawable.illust_no_cdda;
                    id_msg = R.string.prepare_wait_no_cdda;
                    id_comment = 0;
                    progressVisible = false;
                    break;
                case FINISH:
                    id_name = 0;
                    id_msg = R.string.prepare_wait_none;
                    id_comment = 0;
                    progressVisible = true;
                    break;
                default:
                    id_name = 0;
                    id_msg = 0;
                    id_comment = 0;
                    progressVisible = false;
                    break;
            }

            // progress handler
            showMessage(id_msg, id_comment, id_name, progressVisible);
        }

        @Override
        public void onNoDisc() {
            // ジャケット表示解除
            deleteCDJacket();

            // view clear
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null)
                        mCallback.onPlayStopAndEjectCD();
                    // CDDBタスクの停止
                    if (mCddbTask != null) {
                        mCddbTask.halt();
                    }
                    if (mDialog != null) {
                        try {mDialog.cancel(); mDialog.dismiss();} catch(Exception e) { }
                        mDialog = null;
                    }
                }
            });
        }

        @Override
        public boolean isActive() {
            // The USB task is told the fragment is active only between onResume and onPause.
            return isResumed();
        }
    };

    /**
     * A zero id hides its text. The message becomes INVISIBLE and keeps its space, while the
     * comment becomes GONE and collapses, so msg_id=0 with comment_id=0 leaves an empty gap where
     * the message was.
     */
    private void showMessage(final int msg_id, final int comment_id, final int id_name, final boolean isProgress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // start/stop progress
                mProgressBar.setVisibility(isProgress ? View.VISIBLE : View.GONE);
                if(msg_id != 0) {
                    mTvMessage.setText(msg_id);
                    mTvMessage.setVisibility(View.VISIBLE);
                }else{
                    mTvMessage.setVisibility(View.INVISIBLE);
                }
                if(comment_id != 0) {
                    mTvComment.setText(comment_id);
                    mTvComment.setVisibility(View.VISIBLE);
                }else{
                    mTvComment.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * This is the same files-directory path that createSongFromTrackData gives every song as its
     * image.
     */
    private void deleteCDJacket() {
        // ジャケットファイルの削除
        File cachedir = new File(getActivity().getFilesDir(), "jacket.jpeg");
        if (cachedir.exists()) {
            cachedir.delete();
        }
    }

    /**
     * Looks up the disc by the TOC string from the USB task's CDDA info, in CddbMode.FIRST, and
     * sends results to mCddbTaskListener.
     */
    private void getCDDA_internal() {

        // ジャケット表示クリア
        deleteCDJacket();

        // CDDBデータ取得
        mCddbTask = new CddbTask(getActivity(), CddbTask.CddbMode.FIRST, mUsbTask.getCddaInfo().GetTOCString(),
                mCddbTaskListener, mUsbTask.getUsbCd(), true);
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        mCddbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private CddbTask.ICddbTaskCallbackListener mCddbTaskListener = new CddbTask.ICddbTaskCallbackListener() {

        @Override
        public void onGetCddbData(CddbAlbumInfo albumInfo) {
            // Merges each CDDB result into the current mAlbumItem.
            setCddbData(albumInfo);
        }

        @Override
        public void onFinish(String albumTitle, String artistName, boolean jpopJazz) {
            // Cleared first so that a later ready disc can start a new lookup.
            mCddbTask = null;
            // The CDJournal step runs only when the analytics preference is on and the play mode
            // is 2; otherwise playback starts at once.
            if (mPref.getAnalyticsEventSubmit() && mPlayMode == 2) {

                // clear CDJournal data when both album title and artist differ from the given ones
                if (albumTitle != null && !mAlbumItem.mAlbumName.equals(albumTitle)) {
                    if (artistName != null && !mAlbumItem.mArtistName.equals(artistName)) {
                        // album
                        mAlbumItem.mCDJorunalArtistKana = "";
                        mAlbumItem.mCDJorunalReleaseDate = "";
                        mAlbumItem.mCDJorunalAlbumNameKana = "";
                        // track
                        if (mAlbumItem.mTrackItemList != null && mAlbumItem.mTrackItemList.size() > 0)
                            for (TrackItem track : mAlbumItem.mTrackItemList) {
                                track.CDJorunalSongReleaseDate = "";
                                track.CDJorunalTitleKana = "";
                            }
                    }
                }

                // CDJournal 追加情報問い合わせ
                if (!jpopJazz)
                    getKanaInformation();
                else
                    startSimpleMusic();
            } else {
                startSimpleMusic();
            }
        }
    };

    private void setCddbData(CddbAlbumInfo albumInfo) {
        // Needs mAlbumItem to have been built by onDiscReady before the first result arrives.
        mAlbumItem.setCddbData(getActivity(), albumInfo);
    }

    /**
     * The CDJournal database is queried on a worker thread. The follow-up request is posted to the
     * main thread, and it is skipped if the fragment is detached or the activity is already finishing.
     */
    private void getKanaInformation() {
        // CDJorunal check
        final Context context = getActivity().getApplicationContext();
        // The application context is taken before the thread starts because getActivity may return
        // null later; this thread reads and writes mAlbumItem directly.
        new Thread(new Runnable() {
            @Override
            public void run() {

                CDJournalDB cdJournalDB = new CDJournalDB(context);

                // アルバムの情報を取得する
                TrackData albumItem = cdJournalDB.getReleaseDateFromAlbumNameAndArtist(mAlbumItem.mAlbumName, mAlbumItem.mArtistName);
                // Copies both the CDJournal values and the user-entered values from the database
                // row into the album.
                mAlbumItem.mCDJorunalAlbumNameKana = albumItem.Kana;
                mAlbumItem.mCDJorunalReleaseDate = albumItem.CDJorunalAlbumReleaseDate;
                mAlbumItem.mCDJorunalArtistKana = albumItem.CDJorunalArtistKana;
                mAlbumItem.mUserArtistKana = albumItem.UserArtistKana;
                mAlbumItem.mUserReleaseDate = albumItem.UserAlbumReleaseDate;
                mAlbumItem.mUserAlbumNameKana = albumItem.userInputKana;


                // The per-track query is skipped for an empty or missing track list; otherwise the
                // list itself is handed to the database call.
                if (mAlbumItem.mTrackItemList != null && mAlbumItem.mTrackItemList.size() > 0) {
                    // 曲の情報を取得する
                    cdJournalDB.getListSongKanaByTrackItem(mAlbumItem.mTrackItemList, mAlbumItem.mAlbumName, mAlbumItem.mArtistName);
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // CDJournal の追加情報を取得する
                            getCDjorunalInformation(mAlbumItem);
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * get additional information from CDJournal
     */
    private void getCDjorunalInformation(AlbumItem tracks) {

        // getCDjorunalInformation shows a dialog that cannot be dismissed by back or by an outside
        // tap; only its cancel button or the album-update receiver closes it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setTitle(R.string.db_update_title);
        mProgressDialog.setMessage(getString(R.string.db_update_cdjournal));
        // Kept in a local variable because the cancel button's listener needs the same instance to
        // cancel the request this method starts.
        CDJournalRequestManager mCdJournalRequestManager = new CDJournalRequestManager();
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Closes the dialog before asking the manager to cancel the update.
                mCdJournalRequestManager.cancelUpdateCDJornalInfor();
            }
        });

        mProgressDialog.show();

        // The update is given the album directly and null as the last argument.
        mCdJournalRequestManager.updateCDJornalInfor(getActivity(), new CDJournalDB(getActivity().getApplicationContext()),tracks,null);
    }

    /**
     * Songs are numbered from 1 in track-list order. For example, 12 tracks give songs 1 to 12,
     * and a null mTrackItemList throws here.
     */
    private void startSimpleMusic(){

        Gson gson = new Gson();
        List<Song> songList = new ArrayList<>();
        for (int i = 0; i < mAlbumItem.mTrackItemList.size(); i++) {
            Song song = createSongFromTrackData(i + 1, mAlbumItem,
                    mAlbumItem.mTrackItemList.get(i), mPlayMode);
            songList.add(song);
        }

        MyApplication myApplication = MyApplication.getMyApplication();
        // The drive stays with the application until onDestroy sets it back to null.
        myApplication.setUsbOdd(mUsbTask.getUsbCd());

        SongList songListData = new SongList(0, songList);
        // The JSON playlist and the serialized album are both written before the host is told to
        // start.
        outputStreamFromJson(gson.toJson(songListData));
        outputStreamFromAlbumItem(mAlbumItem);

        // If the fragment is not resumed, both files are still written but playback is not
        // started.
        if(mCallback != null && isResumed()) {
            mCallback.onPlayStart();
        }

        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Duration comes from the track's frame time via GetDurationMsFrames, and a song is marked for
     * the playlist only when its download check is set and the mode is 2.
     */
    private Song createSongFromTrackData(int index, AlbumItem album, TrackItem track, int playMode) {
        Song song = new Song();
        song.setNumber(index);
        song.setTitle(track.mTitle);
        song.setArtist(track.mArtist);
        song.setAlbum(album.mAlbumName);
        song.setAlbumArtist(album.mArtistName);
        song.setDuration(MiscFunc.GetDurationMsFrames(track.mTime));
        song.setImage(getActivity().getFilesDir().toString() + File.separator + "jacket.jpeg");
        song.setPlaylist(track.mDownloadCheck && (playMode == 2));
        return song;
    }

    /**
     * Overwrites cache/playlist.json with the given string; any exception is printed and otherwise
     * ignored.
     */
    private void outputStreamFromJson(String streamFromJson){
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(getActivity().getCacheDir() + File.separator + "playlist.json");
            Utils.outputStreamFromString(outputStream, streamFromJson);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the album name, the artist and each track with its formatted duration, then writes the
     * whole AlbumItem to cache/album_item.bin with Java serialization, printing any exception.
     */
    private void outputStreamFromAlbumItem(AlbumItem album){
        ObjectOutputStream outputStream;
        try {
            ArrayList<TrackItem> trackItemList = new ArrayList<>();
            Log.i(TAG,"==== mAlbumName:"+mAlbumItem.mAlbumName);
            Log.i(TAG,"==== mArtistName:"+mAlbumItem.mArtistName);
            for(int i=0; i<mAlbumItem.mTrackItemList.size(); i++) {
                trackItemList.add(mAlbumItem.mTrackItemList.get(i));
                Log.i(TAG,"==== mTitle:"+mAlbumItem.mTrackItemList.get(i).mTitle
                        +", "+ MiscFunc.DurationStr(mAlbumItem.mTrackItemList.get(i).mTime));
            }

            // Creating the stream truncates any album_item.bin left from an earlier disc.
            outputStream = new ObjectOutputStream(new FileOutputStream(
                    getActivity().getCacheDir() + File.separator + "album_item.bin"
            ));
            outputStream.writeObject(album);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void SetScreenLock(final boolean value)
    {
        // Posted so that the window flag changes on the main thread; true keeps the screen on and
        // false lets it turn off again.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(value)
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Public entry point that starts a fresh CDDB lookup without checking mCddbTask, and it needs
     * the USB task's CDDA info to be available.
     */
    public void getCDDA() {
        getCDDA_internal();
    }
}
