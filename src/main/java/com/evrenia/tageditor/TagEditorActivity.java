/*
 * Runs a metadata editor for albums on the device: it lists scanned albums, opens one album's
 * tracks for editing or for deletion, previews tracks, and writes the edits back. The mode field
 * picks the screen: -1 hides both views, 0 shows the album list, 1 edits the album and 2 selects
 * tracks to delete. setMode switches views, and update() redraws from mEdittingAlbum, a clone of
 * the loaded mTargetAlbum, so the two can be compared on save. Start-up asks for the storage
 * permission, then threadLocalScan scans and queries the databases on a worker thread and posts
 * the mode choice back to the main thread. Saving runs TagModifyTask; when the activity was
 * started in mode 1, its callback also rewrites the journal and the album artist rows, reloads and
 * finishes.
 */
package com.evrenia.tageditor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdcreater.data.TrackDataSorter;
import com.evrenia.cddb.CddbAlbumInfo;
import com.evrenia.cddb.CddbTask;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.CDJournalDB;
import com.evrenia.network.MediaTrackDB;
import com.evrenia.network.NasContentsDB;
import com.evrenia.network.ReloadTask;
import com.evrenia.permission.BaseActivity;
import com.evrenia.player.LocalAudioPlayTask;
import com.evrenia.playlist.PlayListFragment;
import com.evrenia.setting.SettingActivity;
import com.evrenia.tageditor.adapter.AlbumEditListAdapter;
import com.evrenia.tageditor.adapter.AlbumSelectListAdapter;
import com.evrenia.tageditor.source.LocalMusicSource;
import com.evrenia.tageditor.task.TagModifyTask;
import com.evrenia.util.AnalyticsEventInfo;
import com.evrenia.util.AnalyticsEventManager;
import com.evrenia.util.BrowserActivity;
import com.evrenia.util.JacketDataManager;
import com.evrenia.util.MiscFunc;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.util.ResponsiveSpinner;
import com.evrenia.util.SDUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import jp.wellavio.cdreco.R;
import jp.wellavio.ioutils.MediaHeader;
import jp.wellavio.sdcardlib.business.usecase.SDRead;
import jp.wellavio.sdcardlib.business.usecase.SDWritableCheck;
import jp.wellavio.sdcardlib.data.storage.SDPreference;
import jp.wellavio.sdcardlib.presenters.dialog.SDCardListener;

/**
 * Implements PermissionResultListener so that requestPermission calls for the camera and for
 * storage report back through onPermissionResult, which continues the flow that was waiting on the
 * grant.
 */
public class TagEditorActivity extends BaseActivity implements BaseActivity.PermissionResultListener {
    /**
     * Request code passed to startActivityForResult when asking for SD card write access;
     * onActivityResult matches it to store the granted tree URI through setSDUri.
     */
    private static final int REQUEST_GET_PERMISSION = 241;
    /**
     * Each BIT_FLAG constant is one bit of the change mask that trackUpdateCheck builds per track
     * and recordAnalytics sends as a decimal string; for example a changed title plus a changed
     * jacket gives 00000010 | 00000001 = 3.
     */
    private static final int BIT_FLAG_ALBUM_KANA =
            Integer.parseInt("10000000", 2);
    private static final int BIT_FLAG_ARTIST_KANA =
            Integer.parseInt("01000000", 2);
    private static final int BIT_FLAG_TITLE_KANA =
            Integer.parseInt("00100000", 2);
    private static final int BIT_FLAG_RELEASE =
            Integer.parseInt("00010000", 2);
    private static final int BIT_FLAG_ALBUM =
            Integer.parseInt("00001000", 2);
    private static final int BIT_FLAG_ARTIST =
            Integer.parseInt("00000100", 2);
    private static final int BIT_FLAG_TITLE =
            Integer.parseInt("00000010", 2);
    private static final int BIT_FLAG_JACKET =
            Integer.parseInt("00000001", 2);
    /**
     * One retriever is shared by the main thread and the artwork tasks on the pool executor, so
     * every setDataSource/getEmbeddedPicture pair runs inside synchronized(mmr); onDestroy
     * releases it under the same lock.
     */
    MediaMetadataRetriever mmr;

    /**
     * Longest edge in pixels that LoadArtworkTask scales a thumbnail down to; smaller images keep
     * their size.
     */
    private final int ARTWORK_SIZE = 160;
    /**
     * Capacity of mArtworkCache; the LruCache counts entries with the default size of one, so it
     * holds at most 32 load tasks.
     */
    private final int ARTWORK_CACHE_NUM = 32;

    /**
     * Reference to this activity, used by the anonymous listeners as a Context and as a dialog
     * owner.
     */
    private TagEditorActivity mMe = null;
    private Handler mHandler = null;
    private Resources mResources = null;
    private LocalAudioPlayTask mAudioPlayTask = null;
    private AlbumSelectListAdapter mAlbumSelectListAdapter = null;
    private AlbumEditListAdapter mAlbumEditListAdapter = null;
    private LocalMusicSource mLocalMusicSource = null;
    private TagModifyTask mTagModifyTask = null;
    private View mAlbumSelectView = null;
    private View mAlbumEditView = null;
    private ListView mAlbumSelectList = null;
    private ListView mAlbumEditList = null;
    private TextView mAlbumNameView = null;
    private TextView mArtistNameView = null;
    private TextView mTrackCountNum = null;
    private TextView mTotalTime = null;
    private ImageView mJacketImage = null;
    private View mJacketArea = null;
    private ImageButton mAlbumEditButton = null;
    private Button mEditCompleteButton = null;
    private Button mSelectCompleteButton = null;
    private View mAudioController = null;
    private boolean mSeekBarTracking = false;
    private CDJournalDB mCDJournalDB;
    public AlertDialog mDialog = null;
    /**
     * Current screen: -1 for nothing shown, 0 for the album list, 1 for album edit and 2 for track
     * delete selection; most listeners return early unless it holds the mode they serve.
     */
    private int mMode = 0;
    /**
     * Mode requested through the START_MODE extra; it decides whether back and save return to the
     * list (0) or finish the activity after syncing the databases (1).
     */
    private int mStartMode = 0;
    // Album list scroll position restored when returning to the select view
    private int mSaveAlbumListPos = -1;
    /**
     * Text of the album's .toc file, read on entering mode 1; only when it is non-null does the
     * rescan menu item appear, and it is the input to the CddbTask.
     */
    private String mTOCStr = null;
    private CddbTask mCddbTask = null;
    public String mAlbumArtistId;

    private LocalMusicSource.AlbumListData mTargetAlbum = null;                // album as loaded
    /**
     * Edits always go to this clone, so mTargetAlbum keeps the values as loaded for
     * isDataModified, TagModifyTask and the analytics diff.
     */
    private LocalMusicSource.AlbumListData mEdittingAlbum = null;            // album being edited
    private Uri mCameraUri = null;
    public ProgressDialog mSpinnerDialog = null;
    private Uri mTempUri = null;
    /**
     * Length of the track now playing, in the same units as the seek bar; the remaining-time label
     * is this minus the current position.
     */
    private int durationTime = 0;
    /**
     * Read from the IS_EDIT_ALBUM_INFOR extra (false if the extra is absent); it gates jacket
     * editing and whether the album and artist fields in the dialog can take focus.
     */
    public boolean mIsEditAlbumInfor = false;
    /**
     * Records whether update() found an embedded jacket on its first passes; trackUpdateCheck uses
     * it so that a removed jacket only sets the jacket bit when one existed.
     */
    private boolean jacketExist;
    /**
     * Created with one permit in onCreate, so at most one LoadArtworkTask decodes artwork at a
     * time even though the tasks run on the thread pool.
     */
    private Semaphore mLoadImageSemaphore = null;
    /**
     * Fallback bitmap that LoadArtworkTask returns when nothing loads; the cache's eviction hook
     * skips recycling it because several tasks can share it.
     */
    private Bitmap mArtworkNOJacket = null;
    /**
     * Counts completed artwork tasks; onPostExecute calls System.gc on every tenth one.
     */
    private int mGcCounter = 0;
    /**
     * Memo from album database id to either a decoded Bitmap or the empty string, where "" records
     * a lookup that found no art, so LoadArtworkTask does not search again for that album.
     */
    private Map albumArtMap = new HashMap();
    /**
     * Set to true once any track of the album has location 0 or 3; getJacketFirst reads it to
     * choose the MediaStore album art lookup.
     */
    private boolean isCdrecoConstains = false;
    /**
     * Counts update() calls since onCreate; the first two load the jacket from the album's files,
     * later ones follow isJacketChange.
     */
    private int updateCount = 0;
    /**
     * True only after update() shows a real jacket in edit mode; it enables the delete item in the
     * jacket popup.
     */
    private boolean isDeleteJacketEnable = false;
    /**
     * Journal key built from the album and artist as first loaded; after a save a different newly
     * built key means the album or artist was renamed, so the old row is deleted.
     */
    private String mCdReleaseDateId;
    private String mCdArtistId;
    /**
     * Journal record for the loaded album and artist; it supplies the kana, user kana, release
     * date and artist kana copied into both album snapshots.
     */
    public TrackData mDataAlbumInfor = null;
    /**
     * Header reader used by the CDDB callback to recover a track number from the file when the
     * track list has none.
     */
    private MediaHeader iodmh = null;
    /**
     * One song key per track in list order; the save callback compares index i against track i of
     * mEdittingAlbum, so both lists must stay the same length and order.
     */
    private List<String> mCdSongId = new ArrayList<String>();

    /**
     * Album and artist names resolved at start-up or from a CDDB result; mArtistName is also
     * handed to TagModifyTask.
     */
    public String mAlbumName;
    public String mArtistName;
    /**
     * Tracks passed in the TRACK_LIST extra; start mode 1 builds the album from them and the first
     * update() reads the album id of element 0.
     */
    private ArrayList<TrackData> mListTrackData;
    /**
     * Screen the editor was opened from; the track click handler maps it onto the analytics
     * user-interface type.
     */
    private PlayListFragment.fragment_type mStartUIType;
    /**
     * Receives the CDDB rescan result: it resets the album to placeholders, merges the disc data,
     * then posts the journal lookups and the redraw to the main thread.
     */
    private CddbTask.ICddbTaskCallbackListener mCddbTaskListener = new CddbTask.ICddbTaskCallbackListener() {
        @Override
        public void onGetCddbData(final CddbAlbumInfo cddbAlbumInfo) {
            // Placeholder album name is the current local time in the form yyyy.MM.dd HH:mm; it
            // stays only if the result is null.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
            mEdittingAlbum.mAlbum = formatter.format(new Date());
            mEdittingAlbum.mArtist = "";
            mEdittingAlbum.mCompilation = false;
            mEdittingAlbum.mAlbumArt = null;

            // Every track first gets a placeholder title of the localized track word plus its
            // number (for example track 4 becomes that word plus " 4") and empty tags, so tracks
            // the result does not cover are not left with stale values.
            for (LocalMusicSource.MusicListData item : mEdittingAlbum.mTrackList) {
                item.Title = getString(R.string.track) + " " + item.Track;
                item.Artist = "";
                item.Genre = "";
                item.Year = "";
                item.gnid = "";
                item.gnxd = "";
            }

            if (cddbAlbumInfo != null) {
                mEdittingAlbum.mAlbum = cddbAlbumInfo.title;
                // Multi-disc sets get a suffix: disc 2 of 3 turns "Title" into "Title (2/3)";
                // single-disc results keep the plain title.
                if (cddbAlbumInfo.discTotal >= 2) {
                    mEdittingAlbum.mAlbum += " (" + cddbAlbumInfo.discNo + "/" + cddbAlbumInfo.discTotal + ")";
                }

                mEdittingAlbum.mArtist = cddbAlbumInfo.artist;
                mEdittingAlbum.mCompilation = cddbAlbumInfo.compilation;
                if (cddbAlbumInfo.jacket) {
                    // The task leaves the fetched cover in the app files directory as jacket.jpeg;
                    // isJacketChange makes update() decode that path instead of re-reading the
                    // embedded art.
                    mEdittingAlbum.mAlbumArt = getFilesDir().toString() + "/jacket.jpeg";
                    isJacketChange = true;
                } else {
                    mEdittingAlbum.mAlbumArt = null;
                }

                for (LocalMusicSource.MusicListData item : mEdittingAlbum.mTrackList) {
                    // Track numbers are 1-based; when the list has 0 or less, the number is read
                    // from the file header, and a header value of 0 or less leaves trackIdx at -1
                    // so the track keeps its placeholders.
                    int trackIdx = item.Track - 1;
                    if (trackIdx < 0) {
                        trackIdx = iodmh.ReadMediaTrackNumber(item.Path) - 1;
                        if (trackIdx > -1) {
                            item.Track = trackIdx + 1;
                        } else {
                            trackIdx = -1;
                        }
                    }

                    // Only indexes inside the result's track array are copied; a 12-track album
                    // matched to a 10-track result keeps placeholders for tracks 11 and 12.
                    if (trackIdx >= 0 && trackIdx < cddbAlbumInfo.numTrack()) {
                        item.Title = cddbAlbumInfo.tracks[trackIdx].title;
                        item.Artist = cddbAlbumInfo.tracks[trackIdx].artist;
                        item.Genre = cddbAlbumInfo.tracks[trackIdx].genre;
                        item.Year = cddbAlbumInfo.tracks[trackIdx].year;
                        item.gnid = cddbAlbumInfo.tracks[trackIdx].gnid;
                        item.gnxd = cddbAlbumInfo.tracks[trackIdx].gnxd;
                    }
                }
            } else {
                // No result: the timestamp album name and track placeholders stay, and the jacket
                // is marked removed so a later save clears it.
                mEdittingAlbum.mAlbumArt = null;
                isJacketChange = true;
            }

            // Names, keys and journal lookups are refreshed on the main thread, so the save
            // callback compares against the names this result produced rather than the ones loaded
            // at start.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAlbumName = mEdittingAlbum.mAlbum;
                    mArtistName = mEdittingAlbum.mArtist;
                    mCdReleaseDateId = genReleaseDateId(mAlbumName, mArtistName);
                    mCdArtistId = genArtistId(mArtistName);
                    mCdSongId.clear();
                    for (LocalMusicSource.MusicListData item : mEdittingAlbum.mTrackList) {
                        mCdSongId.add(genSongId(mAlbumName, mArtistName, item.Title));
                    }
                    mDataAlbumInfor = mCDJournalDB.getReleaseDateFromAlbumNameAndArtist(mAlbumName,
                            mArtistName);
                    // Replaces the track list with the journal's version that carries song kana,
                    // then copies the album-level kana and release fields from the new journal
                    // record before redrawing.
                    mEdittingAlbum.mTrackList = mCDJournalDB.getListSongKanaByLocalMusic(mEdittingAlbum.mTrackList);
                    mEdittingAlbum.mUserKana = mDataAlbumInfor.userInputKana;
                    mEdittingAlbum.mRelease = mDataAlbumInfor.ReleaseDate;
                    mEdittingAlbum.mArtistKana = mDataAlbumInfor.UserArtistKana;
                    update();
                }
            });
        }

        @Override
        public void onFinish(String errorTitle, String errorMessage, boolean block) {
            // Clears the keep-screen-on flag that was set when the rescan started and nulls the
            // task, which lets the menu start another rescan.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mCddbTask = null;
        }
    };
    /**
     * Jacket outcome computed by update(): null means no jacket change, "" means the jacket was
     * removed, and any other value is the path of the new image.
     */
    private String jacketPathEdited = null;
    /**
     * Set when the user or CDDB replaces or removes the jacket; after the first two updates it
     * makes update() use mAlbumArt instead of the embedded picture.
     */
    private boolean isJacketChange = false;
    /**
     * Caches one load task per artwork id; when an entry leaves the cache its bitmap is recycled
     * unless it is the shared fallback, and the task is cancelled only on LRU eviction, not on an
     * explicit remove or replace. Exceptions here are swallowed.
     */
    private LruCache<String, LoadArtworkTask> mArtworkCache = new LruCache<String, LoadArtworkTask>(ARTWORK_CACHE_NUM) {
        @Override
        protected void entryRemoved(boolean evicted, String key, LoadArtworkTask oldValue, LoadArtworkTask newValue) {
            try {
                Bitmap bitmap = oldValue.getBitmap();
                if (bitmap != null && bitmap != mArtworkNOJacket) {
                    bitmap.recycle();
                }

                if (evicted) {
                    oldValue.cancel(true);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Tapping an album in the list opens it in edit mode 1.
     */
    AdapterView.OnItemClickListener mAlbumSelectItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            EnterEditMode(position, 1);
        }
    };

    /**
     * Tapping a track sets the analytics interface type from the start screen, then plays that row
     * or stops it if it is already the current track.
     */
    AdapterView.OnItemClickListener mAlbumEditItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MyApplication myApplication = (MyApplication) getApplication();

            switch (mStartUIType) {
                case track:
                    myApplication.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.track);
                    break;
                case albumTrack:
                    myApplication.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.albumTrack);
                    break;
                case artistTrack:
                    myApplication.analyticsEventInfo.setUserInterface(AnalyticsEventInfo.UserInterfaceType.artistTrack);
                    break;
                default:
                    break;
            }

            // For example, tapping row 3 while row 1 plays starts row 3, and tapping row 3 again
            // stops playback.
            if (position != mAudioPlayTask.getCurTrack()) {
                mAudioPlayTask.play(position);
            } else {
                mAudioPlayTask.playstop();
            }
        }
    };

    AlbumSelectListAdapter.IAlbumSelectCallbackListener mAlbumSelectCallbackListener = new AlbumSelectListAdapter.IAlbumSelectCallbackListener() {
        @Override
        public void onEdit(int position, int mode) {
            EnterEditMode(position, mode);
        }

        // After confirmation, removes each track's MediaStore row by id and deletes its file,
        // removes the album folder if only a .toc is left, rescans and redraws the list.
        @Override
        public void onDeleteAlbum(int position) {
            final LocalMusicSource.AlbumListData album = mLocalMusicSource.getAlbum(position);
            String text = String.format(mResources.getString(R.string.dialog_album_delete), album.mAlbum);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mMe);
            dialogBuilder.setTitle(R.string.dialog_confirm);
            dialogBuilder.setMessage(text);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (LocalMusicSource.MusicListData item : album.mTrackList) {
                        File file = new File(item.Path);
                        mMe.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=" + item.id, null);
                        file.delete();
                    }
                    CreanUpDirectory(album.mAlbumPath);
                    mLocalMusicSource.scan();
                    update();
                }

            });
            dialogBuilder.setNegativeButton(android.R.string.cancel, null);

            dialogBuilder.show();
        }
    };

    /**
     * Save handler for mode 1; it checks the SD card when needed and then hands both album
     * snapshots to TagModifyTask.
     */
    private View.OnClickListener mEditCompleteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isModified = false;

            if (mMode != 1) {
                return;
            }

            // Playback is stopped before the files are handed to TagModifyTask.
            mAudioPlayTask.playstop();

            // Only tracks stored on an external (SD) path matter here; the loop stops at the first
            // such track that isDataModified reports as changed.
            for (LocalMusicSource.MusicListData track : mEdittingAlbum.mTrackList) {
                if (SDUtil.isPathExternal(track.Path, TagEditorActivity.this)) {
                    if (isDataModified(track)) {
                        isModified = true;
                        break;
                    }
                }
            }

            if (isModified) {
                // If such a track was changed but the SD card check fails, the save is abandoned
                // and the dialog's OK starts the SD write-access request; the user must tap save
                // again afterwards.
                if (SDUtil.checkSDExist(getApplication()) == false) {
                    AlertDialog.Builder dialogFailRemoveSD = new AlertDialog.Builder(TagEditorActivity.this);
                    dialogFailRemoveSD.setTitle(R.string.dialog_error);
                    dialogFailRemoveSD.setMessage(R.string.error_sdcard_action);
                    dialogFailRemoveSD.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            grantPermissionSDCard();
                        }
                    });
                    dialogFailRemoveSD.show();
                    return;
                }
            }

            // The task gets the scanned media tracks, the loaded and edited albums, the edited
            // jacket path and the album artist, runs on the pool executor and reports to
            // mTagModifyTaskCallback.
            mTagModifyTask = new TagModifyTask(mLocalMusicSource.getTracksOfMedia(), mMe,
                    mTargetAlbum, mEdittingAlbum, mTagModifyTaskCallback, jacketPathEdited, mArtistName);
            mTagModifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };
    /**
     * Called after TagModifyTask finishes; the work is posted to the main thread.
     */
    TagModifyTask.ITagModifyTaskCallbackListener mTagModifyTaskCallback = new TagModifyTask.ITagModifyTaskCallbackListener() {
        @Override
        public void onFinish() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Started on the list: rescan and go back to mode 0. Started in edit mode:
                    // sync the journal and the album artist tables, reload, then finish.
                    if (mStartMode == 0) {
                        mLocalMusicSource.scan();
                        setMode(0);
                    } else {
                        // Non-cancelable spinner that stays up until ReloadTask reports back.
                        final ProgressDialog mProgressDialog = new ProgressDialog(mMe);
                        mProgressDialog.setMessage(mMe.getString(R.string.request_cancel));
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setCancelable(false);
                        try {
                            mProgressDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Builds a search key from the album and, per track, "_title_artist", with
                        // "<unknown>" for an empty artist; album "A" with tracks T1 by X and T2
                        // without artist gives "A_T1_X_T2_<unknown>".
                        StringBuilder searchAlbumName = new StringBuilder(mEdittingAlbum.mAlbum);
                        SQLiteDatabase database = mCDJournalDB.getCurrentDatabase();
                        // If the album or artist changed, the key computed at load no longer
                        // matches, so the old release row is deleted before the new one is
                        // written.
                        if (!mCdReleaseDateId.equals(genReleaseDateId(mEdittingAlbum.mAlbum, mEdittingAlbum.mArtist))) {
                            mCDJournalDB.deleteReleaseDateById(database, mCdReleaseDateId);
                        }

                        if (!mCdArtistId.equals(genArtistId(mEdittingAlbum.mArtist))) {
                            mCDJournalDB.deleteArtistByArtistName(database, mCdArtistId);
                        }

                        // Writes the release row for the current names, keeping the journal's own
                        // kana and release date from mDataAlbumInfor next to the user's kana and
                        // release from the edit.
                        mCDJournalDB.inputReleaseDateData(database, mEdittingAlbum.mAlbum, mEdittingAlbum.mArtist,
                                mDataAlbumInfor.Kana, mDataAlbumInfor.CDJorunalAlbumReleaseDate, mEdittingAlbum.mUserKana,
                                mEdittingAlbum.mRelease, "", true);

                        mCDJournalDB.inputArtistKanaTable(database, mEdittingAlbum.mArtist,
                                mDataAlbumInfor.CDJorunalArtistKana, mEdittingAlbum.mArtistKana, true);

                        // For each track, the old song row is deleted when its key changed, the
                        // track is added to the search key, and the song kana row is written under
                        // the album artist.
                        for (int i = 0; i < mEdittingAlbum.mTrackList.size(); i++) {
                            if (!mCdSongId.get(i).equals(genSongId(mEdittingAlbum.mAlbum, mEdittingAlbum.mArtist, mEdittingAlbum.mTrackList.get(i).Title))) {
                                mCDJournalDB.deleteSongById(database, mCdSongId.get(i));
                            }
                            searchAlbumName.append("_").append(mEdittingAlbum.mTrackList.get(i).Title);
                            searchAlbumName.append("_");
                            String str = mEdittingAlbum.mTrackList.get(i).Artist;
                            if (TextUtils.isEmpty(str)) {
                                str = "<unknown>";
                            }
                            searchAlbumName.append(str);
                            mCDJournalDB.inputSongKanaTable(database, mEdittingAlbum.mArtist,
                                    mEdittingAlbum.mTrackList.get(i).Title,
                                    mEdittingAlbum.mTrackList.get(i).CDJorunalTitleKana,
                                    mEdittingAlbum.mTrackList.get(i).TitleKana,
                                    mEdittingAlbum.mTrackList.get(i).CDJorunalSongRelease,
                                    mEdittingAlbum.mTrackList.get(i).UserSongRelease,
                                    mEdittingAlbum.mAlbum, true);
                        }
                        // The database handle is closed only after every delete and insert above
                        // has used it.
                        database.close();

                        NasContentsDB nasDb = new NasContentsDB(getApplicationContext());
                        // The previously saved album artist record is replaced by one carrying the
                        // new search key and names.
                        if (!TextUtils.isEmpty(mAlbumArtistId)) {
                            nasDb.deleteAlbumArtistByID(null, mAlbumArtistId);
                        }
                        nasDb.inputAlbumArtist(null, searchAlbumName.toString(), mEdittingAlbum.mAlbum, mEdittingAlbum.mArtist, true);

                        // Once the reload finishes, the spinner is closed, the shared finish flag
                        // is set so other editor instances close in onResume, this activity
                        // finishes and the per-track analytics are recorded.
                        new ReloadTask(mMe, new ReloadTask.ReloadCallback() {
                            @Override
                            public void onFinish(boolean mOnUpdateHomeTab, boolean mOnUpdateSetting) {
                                if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.cancel();
                                }
                                ((MyApplication) mMe.getApplication()).setFinishEditFlag(true);
                                finish();
                                // finish() only schedules the close, so this call still runs with
                                // both album snapshots intact.
                                recordAnalytics(mTargetAlbum, mEdittingAlbum, jacketPathEdited);
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }
    };

    /**
     * Delete handler for mode 2; tracks whose delete box is checked are removed after
     * confirmation.
     */
    private View.OnClickListener mSelectCompleteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mMode != 2) {
                return;
            }

            int checkCount = 0;
            for (LocalMusicSource.MusicListData item : mEdittingAlbum.mTrackList) {
                if (item.mDeleteCheck) {
                    checkCount++;
                }
            }

            // With no track checked, only an informational dialog is shown and nothing is deleted.
            if (checkCount == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mMe);
                builder.setTitle(R.string.dialog_confirm);
                builder.setMessage(R.string.dialog_not_checked);
                builder.setCancelable(true);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mMe);
            builder.setTitle(R.string.dialog_confirm);
            builder.setMessage(R.string.dialog_track_delete);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each checked track loses its MediaStore row and its file; the folder is
                    // removed if only a .toc remains, then the list is rescanned and mode 0 shown.
                    for (LocalMusicSource.MusicListData item : mEdittingAlbum.mTrackList) {
                        if (item.mDeleteCheck) {
                            File file = new File(item.Path);
                            mMe.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=" + item.id, null);
                            file.delete();
                        }
                    }
                    CreanUpDirectory(mEdittingAlbum.mAlbumPath);
                    mLocalMusicSource.scan();
                    setMode(0);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    };

    /**
     * Opens the album details dialog in mode 1, pre-filled from mEdittingAlbum; mDialog being
     * non-null blocks a second copy until it is closed.
     */
    private View.OnClickListener mAlbumEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDialog == null) {
                if (mMode == 1) {
                    final View layout = getLayoutInflater().inflate(R.layout.dialog_album_edit, (ViewGroup) mMe.findViewById(R.id.layout_dialig_album_edit));

                    TextView txtalbumDialog = layout.findViewById(R.id.dialog_album_label);
                    final EditText albumEdit = (EditText) layout.findViewById(R.id.dialog_album_edit);
                    albumEdit.setText(mEdittingAlbum.mAlbum);

                    TextView txtArtistDialog = layout.findViewById(R.id.dialog_artist_label);
                    final EditText artistEdit = (EditText) layout.findViewById(R.id.dialog_artist_edit);
                    artistEdit.setText(mEdittingAlbum.mArtist);

                    final EditText dialogKanaEdit = (EditText) layout.findViewById(R.id.dialog_kana_edit);
                    final EditText dialogArtistKanaEdit = (EditText) layout.findViewById(R.id.dialog_artist_edit_kana);

                    CheckBox compilationBox = (CheckBox) layout.findViewById(R.id.dialog_compilation_checkbox);
                    compilationBox.setChecked(mEdittingAlbum.mCompilation);

                    layout.findViewById(R.id.dialog_kana_tilte).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.dialog_release_title).setVisibility(View.VISIBLE);
                    dialogKanaEdit.setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.dialog_release_content).setVisibility(View.VISIBLE);

                    layout.findViewById(R.id.txt_dialog_album_edit_artist_kana).setVisibility(View.VISIBLE);
                    dialogArtistKanaEdit.setVisibility(View.VISIBLE);

                    // Without edit rights the album and artist fields are greyed and cannot take
                    // focus, while kana and release stay editable.
                    if (mIsEditAlbumInfor) {
                        albumEdit.setFocusable(true);
                        artistEdit.setFocusable(true);
                    } else {
                        txtalbumDialog.setTextColor(Color.GRAY);
                        albumEdit.setTextColor(Color.GRAY);
                        albumEdit.setFocusable(false);
                        txtArtistDialog.setTextColor(Color.GRAY);
                        artistEdit.setTextColor(Color.GRAY);
                        artistEdit.setFocusable(false);
                    }

                    dialogKanaEdit.setText(mEdittingAlbum.mUserKana);
                    dialogArtistKanaEdit.setText(mEdittingAlbum.mArtistKana);

                    // mRelease holds yyyyMMdd or a prefix of it: "1999" fills only the year,
                    // "199905" also the month, and only an 8-character value fills the day.
                    String dateRelease = mEdittingAlbum.mRelease;

                    String year = null;
                    if (!TextUtils.isEmpty(dateRelease) && dateRelease.length() >= 4) {
                        year = dateRelease.substring(0, 4);
                    }

                    String month = null;
                    if (!TextUtils.isEmpty(dateRelease) && dateRelease.length() >= 6) {
                        month = dateRelease.substring(4, 6);
                    }

                    String day = null;
                    if (!TextUtils.isEmpty(dateRelease) && dateRelease.length() == 8) {
                        day = dateRelease.substring(6, 8);
                    }

                    ArrayAdapter<String> adapterYear = new ArrayAdapter<String>(TagEditorActivity.this, R.layout.spinner_item);
                    adapterYear.setDropDownViewResource(R.layout.spinner_item);

                    Date currentDate = new Date(System.currentTimeMillis());
                    SimpleDateFormat currentYearString = new SimpleDateFormat("yyyy");
                    String year2 = currentYearString.format(currentDate);

                    // The year list is a blank entry at 0 followed by 1889 up to the current year,
                    // so a year's position is year - 1889 + 1; 1999 sits at 111.
                    int posYear = -1;
                    adapterYear.add("");
                    for (int i = 1889; i <= Integer.parseInt(year2); i++) {
                        adapterYear.add(String.valueOf(i));

                        if (!TextUtils.isEmpty(year) && year.equals(String.valueOf(i))) {
                            posYear = i - 1889 + 1;
                        }
                    }

                    ResponsiveSpinner spYear = layout.findViewById(R.id.sp_dialog_year);
                    spYear.setAdapter(adapterYear);
                    if (posYear != -1) {
                        spYear.setSelection(posYear, false);
                    }

                    ArrayAdapter<String> adapterMonth = new ArrayAdapter<String>(TagEditorActivity.this, R.layout.spinner_item);
                    adapterMonth.setDropDownViewResource(R.layout.spinner_item);
                    // With the blank at 0, a month's position equals its number; Integer.valueOf
                    // reads "05" as 5, so the stored month "05" selects position 5.
                    int posMonth = -1;
                    adapterMonth.add("");
                    for (int i = 1; i <= 12; i++) {
                        adapterMonth.add(String.valueOf(i));
                        if (!TextUtils.isEmpty(month) && i == Integer.valueOf(month)) {
                            posMonth = i;
                        }
                    }

                    ResponsiveSpinner spMonth = layout.findViewById(R.id.sp_dialog_month);
                    spMonth.setAdapter(adapterMonth);
                    if (posMonth != -1) {
                        spMonth.setSelection(posMonth, false);
                    }

                    ArrayAdapter<String> adapterDay = new ArrayAdapter<String>(TagEditorActivity.this, R.layout.spinner_item);
                    adapterDay.setDropDownViewResource(R.layout.spinner_item);

                    int posDay = -1;
                    adapterDay.add("");
                    // Days 1 to 31 are offered for every month; impossible dates such as 31
                    // February are rejected when OK is pressed.
                    for (int i = 1; i <= 31; i++) {
                        adapterDay.add(String.valueOf(i));
                        if (!TextUtils.isEmpty(day) && i == Integer.valueOf(day)) {
                            posDay = i;
                        }
                    }

                    ResponsiveSpinner spDay = layout.findViewById(R.id.sp_dialog_day);
                    spDay.setAdapter(adapterDay);
                    if (posDay != -1) {
                        spDay.setSelection(posDay, false);
                    }

                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mMe);
                    dlgBuilder.setView(layout);
                    dlgBuilder.setTitle(R.string.dialog_title_album_edit);
                    // The OK button gets its click handler in onShow instead of here, so a failed
                    // validation leaves the dialog open instead of closing it.
                    dlgBuilder.setPositiveButton(android.R.string.ok, null);
                    dlgBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing mDialog on cancel lets the edit button open the dialog
                            // again.
                            mDialog = null;
                        }
                    });
                    dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            mDialog = null;
                        }
                    });
                    // Back and outside touches do not close the dialog; only Cancel or a valid OK
                    // do.
                    dlgBuilder.setCancelable(false);
                    mDialog = dlgBuilder.create();
                    mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        String userKana = ((EditText) layout.findViewById(R.id.dialog_kana_edit)).getText().toString();
                                        String artistKana = ((EditText) layout.findViewById(R.id.dialog_artist_edit_kana)).getText().toString();
                                        ResponsiveSpinner spinnerYear2 = layout.findViewById(R.id.sp_dialog_year);
                                        ResponsiveSpinner spinnerMonth2 = layout.findViewById(R.id.sp_dialog_month);
                                        ResponsiveSpinner spinnerDay2 = layout.findViewById(R.id.sp_dialog_day);
                                        String day2 = (String) spinnerDay2.getSelectedItem();
                                        String month2 = (String) spinnerMonth2.getSelectedItem();
                                        String year2 = (String) spinnerYear2.getSelectedItem();

                                        Date dateCheck = null;
                                        boolean dateInput = false;
                                        // Missing parts default to the first: a year alone becomes
                                        // 1 January, a year with a month becomes day 1; any choice
                                        // with no year leaves dateBuilder empty and fails the
                                        // check below.
                                        if ((!TextUtils.isEmpty(year2)) && TextUtils.isEmpty(month2)
                                                && TextUtils.isEmpty(day2)) {
                                            month2 = "1";
                                            day2 = "1";
                                        }

                                        if ((!TextUtils.isEmpty(year2)) && (!TextUtils.isEmpty(month2))
                                                && TextUtils.isEmpty(day2)) {
                                            day2 = "1";
                                        }

                                        if (!(TextUtils.isEmpty(day2) && TextUtils.isEmpty(month2) && TextUtils.isEmpty(year2))) {
                                            dateInput = true;
                                        }

                                        StringBuilder dateBuilder = new StringBuilder();
                                        // Zero-pads to yyyyMMdd; year 1999, month 5, day 3 gives
                                        // "19990503".
                                        if (!TextUtils.isEmpty(day2) && (!TextUtils.isEmpty(month2)) && (!TextUtils.isEmpty(year2))) {
                                            dateBuilder.append(year2);
                                            if (month2.length() == 1) {
                                                dateBuilder.append("0");
                                            }
                                            dateBuilder.append(month2);
                                            if (day2.length() == 1) {
                                                dateBuilder.append("0");
                                            }
                                            dateBuilder.append(day2);

                                            try {
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                                                dateCheck = sdf.parse(dateBuilder.toString());
                                                // Reject dates that were rolled over, e.g. Feb 31
                                                if (!dateBuilder.toString().equals(sdf.format(dateCheck))) {
                                                    dateCheck = null;
                                                }
                                            } catch (ParseException e) {
                                                dateCheck = null;
                                            }
                                        }

                                        // Checks run in order, album kana, artist kana, release
                                        // date, and only the first failure is shown as a toast;
                                        // the dialog stays open.
                                        if (!TextUtils.isEmpty(userKana) && !TrackDataSorter.checkKanaInfor(userKana)) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.error_input_kana),
                                                    Toast.LENGTH_LONG).show();
                                        } else if ((!TextUtils.isEmpty(artistKana)) && !TrackDataSorter.checkKanaInfor(artistKana)) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.error_input_kana),
                                                    Toast.LENGTH_LONG).show();
                                        } else if (dateInput && (dateCheck == null || dateCheck.after(currentDate))) {
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.error_input_release_date), Toast.LENGTH_LONG).show();
                                        } else {
                                            // On success the edited values are stored; mRelease
                                            // becomes "" when no date was chosen.
                                            mEdittingAlbum.mAlbum = ((EditText) layout.findViewById(R.id.dialog_album_edit))
                                                    .getText().toString();
                                            mEdittingAlbum.mArtist = ((EditText) layout.findViewById(R.id.dialog_artist_edit))
                                                    .getText().toString();
                                            mEdittingAlbum.mUserKana = userKana;
                                            mEdittingAlbum.mRelease = dateBuilder.toString();
                                            mEdittingAlbum.mArtistKana = artistKana;
                                            // For a non-compilation album every track's artist is
                                            // set to the album artist, which later shows up as a
                                            // per-track change in isDataModified.
                                            if (!mEdittingAlbum.mCompilation) {
                                                for (LocalMusicSource.MusicListData musicItem : mEdittingAlbum.mTrackList) {
                                                    musicItem.Artist = mEdittingAlbum.mArtist;
                                                }
                                            }
                                            update();
                                            mDialog.dismiss();
                                            mDialog = null;
                                        }
                                    } catch (Exception e) {
                                        Log.d("Update Album", e.toString());
                                    }
                                }
                            });

                        }
                    });
                    mDialog.show();


                }
            }
        }
    };

    /**
     * The jacket menu works only in mode 1 with edit rights; the other cases ignore the tap.
     */
    private View.OnClickListener mJacketEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(mMode == 1 && mIsEditAlbumInfor)) {
                return;
            }

            PopupMenu popup = new PopupMenu(mMe, mJacketArea);
            popup.getMenuInflater().inflate(R.menu.jacketedit, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_camera) {
                        // Without the camera permission the request goes out first and
                        // onPermissionResult opens the camera once it is granted.
                        if (ContextCompat.checkSelfPermission(TagEditorActivity.this,
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            // Ask for the camera permission first
                            requestPermission(PermissionType.CAMERA, TagEditorActivity.this);
                        } else {
                            // The photo URI is kept so that onActivityResult can read the captured
                            // image.
                            mCameraUri = MiscFunc.openCamera(mMe);
                        }
                    }
                    if (item.getItemId() == R.id.action_gallery) {
                        MiscFunc.openGallery(mMe);
                    }
                    // Removal clears the path and marks a change, so the next update() records
                    // jacketPathEdited as "".
                    if (item.getItemId() == R.id.action_delete) {
                        mEdittingAlbum.mAlbumArt = null;
                        isJacketChange = true;
                        update();
                    }

                    return true;
                }
            });
            // Delete is enabled only when update() last showed a real jacket.
            popup.getMenu().findItem(R.id.action_delete).setEnabled(isDeleteJacketEnable);
            popup.show();
        }
    };

    /**
     * Play/pause toggles and then sets the icon from the new state; previous and next are passed
     * on to the player task.
     */
    private View.OnClickListener mControllerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.playcontrol) {
                mAudioPlayTask.pauseplay();
                int res = mAudioPlayTask.isPause() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause;
                ((ImageButton) findViewById(R.id.playcontrol)).setImageResource(res);
            }

            if (v.getId() == R.id.prevcontrol) {
                mAudioPlayTask.prev();
            }

            if (v.getId() == R.id.nextcontrol) {
                mAudioPlayTask.next();
            }
        }
    };


    /**
     * While the thumb is dragged the time labels follow it, and the player seeks only when the
     * drag ends.
     */
    private SeekBar.OnSeekBarChangeListener mSeekControlListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
            mSeekBarTracking = true;
        }

        @Override
        public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
            if (mSeekBarTracking) {
                int sec = ((SeekBar) findViewById(R.id.seekbar)).getProgress();
                ((TextView) findViewById(R.id.curtime)).setText(MiscFunc.DurationStrMS(sec));
                // Remaining time is the duration minus the thumb position; a 240 duration with the
                // thumb at 90 shows "-" plus the formatted 150.
                sec = durationTime - sec;
                ((TextView) findViewById(R.id.totaltime)).setText("-" + MiscFunc.DurationStrMS(sec));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
            int sec = ((SeekBar) findViewById(R.id.seekbar)).getProgress();
            mAudioPlayTask.seek(sec);
            mSeekBarTracking = false;
        }
    };

    /**
     * Player callbacks; each one posts its view work to the main thread through mHandler.
     */
    private LocalAudioPlayTask.ILocalAudioPlayTaskCallbackListener mAudioPlayTaskCallbackListener = new LocalAudioPlayTask.ILocalAudioPlayTaskCallbackListener() {

        @Override
        public void onAudioStart() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The controller slides in and is made visible as the animation starts, and
                    // the button shows pause while audio plays.
                    Animation animation = AnimationUtils.loadAnimation(mMe, R.anim.controllerdisp);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mAudioController.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    });
                    mAudioController.startAnimation(animation);
                    ((ImageButton) findViewById(R.id.playcontrol)).setImageResource(android.R.drawable.ic_media_pause);
                }
            });
        }

        @Override
        public void onAudioEnd(final boolean fastmode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(mMe, R.anim.controllerhide);
                    // In fast mode the hide animation has zero duration, so the controller
                    // disappears at once.
                    if (fastmode) {
                        animation.setDuration(0);
                    }
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mAudioController.setVisibility(View.GONE);
                                }

                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    mAudioController.startAnimation(animation);
                    // Clearing the playing row removes the highlight from the track list.
                    mAlbumEditListAdapter.setPlayingTrack(-1);
                    mAlbumEditListAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onAudioTick(final int sec) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Ticks are ignored while the user drags, so the player does not move the
                    // thumb under the finger.
                    if (!mSeekBarTracking) {
                        ((TextView) findViewById(R.id.curtime)).setText(MiscFunc.DurationStrMS(sec));
                        int ttsec = durationTime - sec;
                        ((TextView) findViewById(R.id.totaltime)).setText("-" + MiscFunc.DurationStrMS(ttsec));
                        ((SeekBar) findViewById(R.id.seekbar)).setProgress(sec);
                    }
                }
            });

        }

        @Override
        public void onAudioNewTrack(final int track, final int duration) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A new track is highlighted, its duration sets the seek bar maximum and the
                    // labels, and the position resets to 0.
                    mAlbumEditListAdapter.setPlayingTrack(track);
                    mAlbumEditListAdapter.notifyDataSetChanged();
                    ((TextView) findViewById(R.id.totaltime)).setText("-" + MiscFunc.DurationStrMS(duration));
                    durationTime = duration;
                    ((SeekBar) findViewById(R.id.seekbar)).setMax(duration);
                    ((TextView) findViewById(R.id.curtime)).setText(MiscFunc.DurationStrMS(0));
                    ((SeekBar) findViewById(R.id.seekbar)).setProgress(0);
                    mSeekBarTracking = false;
                }
            });

        }
    };

    //album info
    private View.OnClickListener mAlbumInfoListener = new View.OnClickListener() {
        // Names captured at click time for the search popup; each stays null when the album's
        // value is empty.
        private String mArtistName;
        private String mAlbumName;

        @Override
        public void onClick(View v) {

            // Search is only offered in the edit and delete screens.
            if (mMode == 0) {
                return;
            }

            mArtistName = null;
            mAlbumName = null;

            if (mEdittingAlbum != null) {
                if (!mEdittingAlbum.mAlbum.equals("")) {
                    mAlbumName = mEdittingAlbum.mAlbum;
                }

                if (!mEdittingAlbum.mArtist.equals("")) {
                    mArtistName = mEdittingAlbum.mArtist;
                }
            }

            PopupMenu popup = new PopupMenu(mMe, mArtistNameView);
            popup.getMenuInflater().inflate(R.menu.wordsearch, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String searchWord = null;
                    if (item.getItemId() == R.id.action_search_album) {
                        searchWord = mAlbumName;
                    }

                    if (item.getItemId() == R.id.action_search_artist) {
                        searchWord = mArtistName;
                    }

                    // Album and artist entries send a web search with the chosen name; a disabled
                    // entry leaves searchWord null.
                    if (searchWord != null) {
                        Intent it = new Intent();
                        it.setAction(Intent.ACTION_WEB_SEARCH);
                        it.putExtra(SearchManager.QUERY, searchWord);
                        mMe.startActivity(it);
                    }
                    return true;
                }
            });

            popup.getMenu().findItem(R.id.action_search_album).setEnabled(mAlbumName != null);
            popup.getMenu().findItem(R.id.action_search_artist).setEnabled(mArtistName != null);
            popup.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the app's handler for uncaught exceptions on every thread.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication) getApplication()));
        mmr = new MediaMetadataRetriever();
        setContentView(R.layout.activity_tageditor);
        updateCount = 0;
        mMe = this;
        // Handler on the main looper; background scans and task callbacks post their view work
        // through it.
        mHandler = new Handler(getMainLooper());
        mResources = getResources();
        mCDJournalDB = new CDJournalDB(this);
        iodmh = new MediaHeader();
        mLocalMusicSource = new LocalMusicSource(mMe);
        mAlbumSelectListAdapter = new AlbumSelectListAdapter(mMe, mLocalMusicSource, mAlbumSelectCallbackListener);
        mAlbumEditListAdapter = new AlbumEditListAdapter(mMe);
        mAlbumSelectView = findViewById(R.id.album_select_view);
        mAlbumSelectList = (ListView) findViewById(R.id.album_select_list);
        mAlbumSelectList.setEmptyView(findViewById(R.id.empty_view));
        mAlbumEditView = findViewById(R.id.album_edit_view);
        mAlbumEditList = (ListView) findViewById(R.id.album_edit_list);
        mAlbumNameView = (TextView) findViewById(R.id.album_info_album_text);
        mArtistNameView = (TextView) findViewById(R.id.album_info_artist_text);
        mTrackCountNum = (TextView) findViewById(R.id.album_info_track_count_num_text);
        mTotalTime = (TextView) findViewById(R.id.album_info_total_time_text);
        mJacketImage = (ImageView) findViewById(R.id.album_jacket_image);
        mJacketArea = findViewById(R.id.album_jacket_area);
        mAlbumEditButton = (ImageButton) findViewById(R.id.button_album_edit);
        mEditCompleteButton = (Button) findViewById(R.id.button_edit_complete);
        mSelectCompleteButton = (Button) findViewById(R.id.button_select_complete);
        mArtistNameView.setOnClickListener(mAlbumInfoListener);
        mAlbumNameView.setOnClickListener(mAlbumInfoListener);
        mJacketArea.setOnClickListener(mJacketEditListener);
        mAlbumEditButton.setOnClickListener(mAlbumEditListener);
        mEditCompleteButton.setOnClickListener(mEditCompleteButtonListener);
        mSelectCompleteButton.setOnClickListener(mSelectCompleteButtonListener);
        mAudioController = findViewById(R.id.audiocontroller);
        mAlbumEditList.setOnItemClickListener(mAlbumEditItemClickListener);
        mAlbumSelectList.setOnItemClickListener(mAlbumSelectItemClickListener);

        findViewById(R.id.prevcontrol).setOnClickListener(mControllerListener);
        findViewById(R.id.nextcontrol).setOnClickListener(mControllerListener);
        findViewById(R.id.playcontrol).setOnClickListener(mControllerListener);
        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(mSeekControlListener);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The player task is started here and halted in onDestroy.
        mAudioPlayTask = new LocalAudioPlayTask(this, mAudioPlayTaskCallbackListener);
        mAudioPlayTask.start();

        Intent intent = getIntent();

        mAlbumName = intent.getStringExtra("ALBUM_NAME");
        // 0=Album select   1=Album edit
        mStartMode = intent.getIntExtra("START_MODE", 0);
        // Editing of album info stays false unless the extra is present.
        if (intent.hasExtra("IS_EDIT_ALBUM_INFOR")) {
            mIsEditAlbumInfor = intent.getBooleanExtra("IS_EDIT_ALBUM_INFOR", false);
        }
        if (intent.hasExtra("TRACK_LIST")) {
            mListTrackData = (ArrayList<TrackData>) intent.getSerializableExtra("TRACK_LIST");
        }
        mStartUIType = (PlayListFragment.fragment_type) intent.getSerializableExtra("START_UI");

        // Both views stay hidden until the scan decides which mode to show.
        setMode(-1);
        // Spinner shown during the scan; threadLocalScan dismisses it, or it is dismissed right
        // away when the permission must be requested first.
        mSpinnerDialog = new ProgressDialog(mMe);
        mSpinnerDialog.setMessage(mResources.getString(R.string.please_wait));
        mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinnerDialog.setCancelable(false);
        mSpinnerDialog.show();

        // Gate for LoadArtworkTask; it must exist before any artwork load starts.
        mLoadImageSemaphore = new Semaphore(1);

        // Below Jelly Bean the write permission is checked, otherwise the read permission.
        String permission = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN ? Manifest.permission.WRITE_EXTERNAL_STORAGE
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Storage access is needed to scan the local music
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // The scan waits for onPermissionResult; a denial finishes the activity.
            requestPermission(PermissionType.EXTERNAL_STORAGE, this);
            mSpinnerDialog.dismiss();
        } else {
            threadLocalScan();
        }
        ((MyApplication) mMe.getApplication()).setFinishEditFlag(false);
    }

    /**
     * Scans local music and resolves the album's artist and journal data on a worker thread, then
     * posts the choice of mode to the main thread.
     */
    private void threadLocalScan() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mLocalMusicSource.scan();

                // The spinner is dismissed once the scan is done and then nulled.
                mSpinnerDialog.dismiss();
                mSpinnerDialog = null;

                // The lookup reads element 0 of mListTrackData, so this path expects a non-empty
                // TRACK_LIST extra.
                NasContentsDB nasDb = new NasContentsDB(mMe);

                // Album artist saved by an earlier edit
                TrackData albumArtistData =
                        nasDb.getAlbumArtistEdit(null, mAlbumName,
                                mListTrackData.get(0).DBAlbumId);
                // A saved album artist wins over the track artist, and its id is kept so the save
                // can replace that record.
                if (albumArtistData != null) {
                    if (!TextUtils.isEmpty(albumArtistData.AlbumArtist)) {
                        mArtistName = albumArtistData.AlbumArtist;
                        mAlbumArtistId = albumArtistData.AlbumArtistId;
                    }
                }

                // Fall back to the artist of the first track
                if (TextUtils.isEmpty(mArtistName) && mListTrackData != null && mListTrackData.size() > 0) {
                    mArtistName = mListTrackData.get(0).Artist;
                }

                // The "<unknown>" placeholder becomes "", and the key builders map "" back to
                // "<unknown>", so keys match whichever form a name arrives in.
                if (mArtistName.equals("<unknown>")) {
                    mArtistName = "";
                }

                // Keys and journal data for the names as loaded; the save compares against these.
                mCdReleaseDateId = genReleaseDateId(mAlbumName, mArtistName);
                mCdArtistId = genArtistId(mArtistName);
                mDataAlbumInfor = mCDJournalDB.getReleaseDateFromAlbumNameAndArtist(mAlbumName, mArtistName);

                if (mListTrackData != null && mListTrackData.size() > 0) {
                    // The track list is replaced by the journal-enriched copy before the song keys
                    // are built from it.
                    mListTrackData = mCDJournalDB.getListSongKanaByTrackdata(mListTrackData, mArtistName);

                    for (TrackData item : mListTrackData) {
                        mCdSongId.add(genSongId(mAlbumName, mArtistName, item.Title));
                        // source 2: media track
                        if (item.sources.get(TrackData.SOURCE_MEDIA) && !TextUtils.isEmpty(item.MediaTrackId)) {
                            // For tracks available from the media source, the artwork is the
                            // jacket stored in the media track database, or null when none is
                            // stored.
                            MediaTrackDB dbMediaTrack = new MediaTrackDB(getApplicationContext());
                            MediaTrackDB.MediaTrack mediaTrack = dbMediaTrack.getMusiclistData(item.MediaTrackId);
                            if (mediaTrack != null && mediaTrack.Jacket != null) {
                                item.Artwork = mediaTrack.Jacket;
                            } else {
                                item.Artwork = null;
                            }
                        }

                    }
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Edit start: builds the album from the passed tracks unless the user
                        // already left the list modes; an empty list finishes the activity.
                        if (mStartMode == 1) {
                            if (mListTrackData != null && mListTrackData.size() > 0) {
                                if (mMode != 0 && mMode != -1) {
                                    return;
                                }

                                mTargetAlbum = mLocalMusicSource.convertTrackDataToAlbumList(mListTrackData, mArtistName);
                                for (LocalMusicSource.MusicListData musicData : mTargetAlbum.mTrackList) {
                                    if (musicData.location == 0 || musicData.location == 3) {
                                        isCdrecoConstains = true;
                                        break;
                                    }
                                }

                                // Journal kana and release values are copied into the loaded album
                                // and again into the clone, so the two snapshots start equal.
                                mTargetAlbum.mKana = mDataAlbumInfor.Kana;
                                mTargetAlbum.mUserKana = mDataAlbumInfor.userInputKana;
                                mTargetAlbum.mRelease = mDataAlbumInfor.ReleaseDate;
                                mTargetAlbum.mArtistKana = mDataAlbumInfor.UserArtistKana;
                                mEdittingAlbum = mTargetAlbum.clone();
                                mEdittingAlbum.mKana = mDataAlbumInfor.Kana;
                                mEdittingAlbum.mUserKana = mDataAlbumInfor.userInputKana;
                                mEdittingAlbum.mRelease = mDataAlbumInfor.ReleaseDate;
                                mEdittingAlbum.mArtistKana = mDataAlbumInfor.UserArtistKana;

                                mAlbumEditListAdapter.setAlbum(mEdittingAlbum);
                                setMode(1);
                            } else {
                                finish();
                            }

                        } else {
                            // Otherwise the requested start mode is shown, normally the album
                            // list.
                            setMode(mStartMode);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A save in edit start mode sets this shared flag, so an editor that comes back to the
        // front closes; onCreate resets it to false.
        if (((MyApplication) getApplication()).getFinishEditFlag()) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Preview playback stops when the activity leaves the foreground.
        mAudioPlayTask.playstop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioPlayTask.halt();
        // The release takes the same lock as the artwork loaders, so it does not interleave with a
        // retriever call already in progress.
        synchronized (mmr) {
            try {
                mmr.release();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the editor was started on the list, back from an album returns to the list;
        // otherwise back behaves normally.
        if (mMode != 0) {
            if (mStartMode == 0) {
                setMode(0);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tageditor, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_setting).setVisible(true);
        menu.findItem(R.id.action_help).setVisible(true);
        menu.findItem(R.id.action_version).setVisible(true);

        // The rescan item shows only in mode 1 and only when a .toc was read.
        if (mMode != 1) {
            menu.findItem(R.id.action_select).setVisible(false);
        } else {
            menu.findItem(R.id.action_select).setVisible(mTOCStr != null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_help:
                Intent it = new Intent(mMe, BrowserActivity.class);
                // Opens the bundled help page in the in-app browser, with its back flag set to
                // false.
                it.putExtra("URL", "file:///android_asset/help/index.html");
                it.putExtra("BACK", false);
                startActivity(it);
                break;

            case R.id.action_select:
                // Only one rescan runs at a time; the screen stays on until the task's onFinish
                // clears the flag.
                if (mCddbTask == null) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mCddbTask = new CddbTask(mMe, CddbTask.CddbMode.RESCAN, mTOCStr, mCddbTaskListener);
                    mCddbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;

            case R.id.action_setting:
                startActivity(new Intent(mMe, SettingActivity.class));
                break;

            case R.id.action_version:
                Intent its = new Intent(mMe, BrowserActivity.class);
                its.putExtra("URL", "file:///android_asset/version/index.html");
                startActivity(its);
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Loads and scales one album thumbnail in the background; several views showing the same id
     * share one task, and mArtworkCache maps ids to tasks.
     */
    class LoadArtworkTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Views waiting for this task's bitmap; each still checks its tag when the result arrives.
         */
        private ArrayList<ImageView> mViews = new ArrayList<ImageView>();
        private String mId;
        private String albumDbId;
        private long mMsid;
        private String mPath;
        private Bitmap mBitmap;

        public LoadArtworkTask(String id, String id2, long msid, String path) {
            mId = id;
            albumDbId = id2;
            mMsid = msid;
            mPath = path;
            mBitmap = null;
        }

        public void setView(ImageView view) {
            mViews.add(view);
        }

        /**
         * True only when the view was attached and was the last one, which tells getArtwork the
         * task can be cancelled.
         */
        public boolean removeView(ImageView view) {
            return mViews.remove(view) && mViews.size() == 0;
        }

        /**
         * Stays null until onPostExecute stores the result, which lets getArtwork tell pending
         * tasks from finished ones.
         */
        public Bitmap getBitmap() {
            return mBitmap == null ? null : mBitmap;
        }

        /**
         * Looks for art in order: memo, the first local-source track's embedded picture, the first
         * media-source track (a media_jackets file or the embedded picture), then a decode of
         * mPath. Only the first matching track in each group is tried, and every outcome, hits and
         * misses, is stored in the memo.
         */
        private Bitmap getAlbumJacket() {
            Bitmap bitmap = null;
            if(albumArtMap.containsKey(albumDbId)) {
                Object arg = albumArtMap.get(albumDbId);
                // An empty-string entry records an earlier miss, so null is returned without
                // touching the files again.
                if(arg instanceof String) {
                    return null;
                } else {
                    return (Bitmap) arg;
                }
            }
            NasContentsDB nasContentsDB = new NasContentsDB(TagEditorActivity.this);
            List<TrackData> listTrackdata = nasContentsDB.getAlbumTrack(null, albumDbId);
            // source 0: local disk
            for (TrackData trackData : listTrackdata) {
                if (trackData.sources.get(TrackData.SOURCE_LOCAL) && trackData.localDirPath != null && trackData.localFilePath != null) {
                    byte[] v = null;
                    try {
                        synchronized (mmr) {
                            mmr.setDataSource(trackData.localDirPath + "/" + trackData.localFilePath);
                            byte[] dat = mmr.getEmbeddedPicture();
                            v = dat;
                        }
                    } catch (Exception e) {
                    }
                    if (v != null) {
                        bitmap = BitmapFactory.decodeByteArray(v, 0, v.length);
                        albumArtMap.put(albumDbId, bitmap);
                    } else {
                        albumArtMap.put(albumDbId, "");
                    }
                    return bitmap;
                }
            }
            // source 2: media
            for (TrackData trackData : listTrackdata) {
                if (trackData.sources.get(TrackData.SOURCE_MEDIA)) {
                    // A path under media_jackets is decoded as an image file instead of being read
                    // through the retriever.
                    if(mPath != null && !mPath.isEmpty() && mPath.contains("media_jackets")) {
                        bitmap = BitmapFactory.decodeFile(mPath);
                        if(bitmap != null) {
                            albumArtMap.put(albumDbId, bitmap);
                        } else {
                            albumArtMap.put(albumDbId, "");
                        }
                    } else if (trackData.mediaDirPath != null && trackData.mediaFilePath != null) {
                        byte[] v = null;
                        try {
                            synchronized (mmr) {
                                mmr.setDataSource(trackData.mediaDirPath + "/" + trackData.mediaFilePath);
                                byte[] dat = mmr.getEmbeddedPicture();
                                v = dat;
                            }
                        } catch (Exception e) {
                        }
                        if (v != null) {
                            bitmap = BitmapFactory.decodeByteArray(v, 0, v.length);
                            albumArtMap.put(albumDbId, bitmap);
                        } else {
                            albumArtMap.put(albumDbId, "");
                        }
                    }
                    return bitmap;
                }
            }
            // With no local or media track, the given path is decoded directly.
            bitmap = BitmapFactory.decodeFile(mPath);
            if(bitmap != null) {
                albumArtMap.put(albumDbId, bitmap);
            } else {
                albumArtMap.put(albumDbId, "");
            }
            return bitmap;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;

            try {
                mLoadImageSemaphore.acquire();
            } catch (Exception e) {
                cancel(true);
                return null;
            }

            try {
                if (isCancelled()) {
                    // Throwing here jumps to the catch, which skips the remaining steps and keeps
                    // whatever bitmap is set so far.
                    throw new Exception();
                }

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

                bitmap = getAlbumJacket();

                if (isCancelled()) {
                    throw new Exception();
                }

                if (isCancelled()) {
                    throw new Exception();
                }

                if (bitmap != null) {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    if (w == 0 || h == 0) {
                        // A bitmap with a zero dimension cannot be scaled, so it is copied as is.
                        bitmap = Bitmap.createBitmap(bitmap);
                    } else {
                        // Scales so the longer edge fits ARTWORK_SIZE and never enlarges: 640x480
                        // gives ratio max(4, 3) = 4, so 160x120; 100x80 gives ratio 1 and keeps
                        // its size.
                        double ratio = Math.max((double) w * 1.0 / ARTWORK_SIZE, (double) h * 1.0 / ARTWORK_SIZE);
                        ratio = Math.max(ratio, 1.0);
                        // The compound division narrows the double result back to int, dropping
                        // the fraction.
                        w /= ratio;
                        h /= ratio;
                        bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    }
                }
            } catch (OutOfMemoryError e) {
                // On out-of-memory a collection is requested and the task continues with the
                // bitmap it has, or the fallback.
                System.gc();
            } catch (Exception e) {
            }

            if (bitmap == null) {
                bitmap = mArtworkNOJacket;
            }

            mLoadImageSemaphore.release();

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                synchronized (mArtworkCache) {
                    mBitmap = bitmap;

                    int num = 0;
                    for (ImageView view : mViews) {
                        if (view.getTag().equals(mId)) {
                            if (bitmap != null) {
                                view.setImageBitmap(bitmap);
                            } else {
                                // A null result shows the bundled nojacket image.
                                view.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.nojacket));
                            }
                            view.setVisibility(View.VISIBLE);
                            num++;
                        }
                    }

                    if (num == 0) {
                        mArtworkCache.remove(mId);
                    }
                }
            } catch (Exception e) {
            }

            try {
                mGcCounter++;
                if (mGcCounter % 10 == 0) {
                    System.gc();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the MediaStore album art for an album id by appending it to the albumart content URI;
     * any failure returns null.
     */
    private Bitmap getJacketByAlbumId(long albumId) {
        try {
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
            return MediaStore.Images.Media.getBitmap(getContentResolver(), albumArtUri);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the MediaStore album art when a track with location 0 or 3 exists; otherwise decodes a
     * media_jackets file if mAlbumArt names one, else falls back to the MediaStore lookup.
     */
    private Bitmap getJacketFirst() {
        if (isCdrecoConstains) {
            return getJacketByAlbumId(mEdittingAlbum.mAlbumId);
        } else {
            if (mEdittingAlbum.mAlbumArt != null && !mEdittingAlbum.mAlbumArt.isEmpty() && mEdittingAlbum.mAlbumArt.contains("media_jackets")) {
                return BitmapFactory.decodeFile(mEdittingAlbum.mAlbumArt);
            } else {
                return getJacketByAlbumId(mEdittingAlbum.mAlbumId);
            }

        }
    }

    /**
     * Synchronous jacket lookup for the edit screen: the first track with location 0 or 3 and a
     * path decides the result by its embedded picture, even when that is null; if there is none,
     * the first track with location 2 decides the same way.
     */
    private Bitmap getAlbumJacket() {
        // 1. Get Jacket From Local
        for (LocalMusicSource.MusicListData localItem : mEdittingAlbum.mTrackList) {
            if ((localItem.location == 0 || localItem.location == 3) && localItem.Path != null) {
                byte[] v = null;
                try {
                    synchronized (mmr) {
                        mmr.setDataSource(localItem.Path);
                        byte[] dat = mmr.getEmbeddedPicture();
                        v = dat;
                    }
                } catch (Exception e) {
                }
                if (v != null) {
                    return BitmapFactory.decodeByteArray(v, 0, v.length);
                } else {
                    return null;
                }
            }
        }
        // 2. Get Jacket From Media
        for (LocalMusicSource.MusicListData mediaItem : mEdittingAlbum.mTrackList) {
            if (mediaItem.location == 2) {
                // A media_jackets path in mAlbumArt is read as an image file before any embedded
                // picture.
                if (mEdittingAlbum.mAlbumArt != null && !mEdittingAlbum.mAlbumArt.isEmpty() && mEdittingAlbum.mAlbumArt.contains("media_jackets")) {
                    return BitmapFactory.decodeFile(mEdittingAlbum.mAlbumArt);
                } else {
                    if (mediaItem.Path != null) {
                        byte[] v = null;
                        try {
                            synchronized (mmr) {
                                mmr.setDataSource(mediaItem.Path);
                                byte[] dat = mmr.getEmbeddedPicture();
                                v = dat;
                            }
                        } catch (Exception e) {
                        }
                        if (v != null) {
                            return BitmapFactory.decodeByteArray(v, 0, v.length);
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }
        }
        // 3. No Jacket
        return null;
    }

    /**
     * Redraws the current mode: the list adapter for mode 0, and the header, jacket, track list,
     * player list and buttons for modes 1 and 2.
     */
    private void update() {
        if (mMode == 0) {
            mAlbumSelectList.setAdapter(mAlbumSelectListAdapter);
        }

        if (mMode == 1 || mMode == 2) {
            // Empty album or artist names show the localized unknown texts.
            if (!mEdittingAlbum.mAlbum.equals("")) {
                mAlbumNameView.setText(mEdittingAlbum.mAlbum);
            } else {
                mAlbumNameView.setText(R.string.unknown_album);
            }
            if (!mEdittingAlbum.mArtist.equals("")) {
                mArtistNameView.setText(mEdittingAlbum.mArtist);
            } else {
                mArtistNameView.setText(R.string.unknown_artist);
            }
            mTrackCountNum.setText(mEdittingAlbum.mTrackList.size() + getString(R.string.song_track));
            mTotalTime.setText(MiscFunc.DurationStrMS((int) mEdittingAlbum.mTotalTime));

            isDeleteJacketEnable = false;

            Bitmap bitmap = null;
            // On the first two updates a read-only editor loads the thumbnail asynchronously by
            // the first track's album id, while an editable one reads the embedded jacket and
            // records jacketExist.
            if (updateCount < 2) {
                if (!mIsEditAlbumInfor) {
                    getArtwork(mJacketImage, mListTrackData.get(0).DBAlbumId, mListTrackData.get(0).DBAlbumId, mListTrackData.get(0).AlbumId, mEdittingAlbum.mAlbumArt);
                } else {
                    bitmap = getAlbumJacket();
                    jacketExist = bitmap != null ? true : false;
                }
            } else {
                // Later updates re-read the embedded jacket when unchanged (jacketPathEdited
                // null), otherwise decode mAlbumArt and record it, with a null path stored as ""
                // to mean removal.
                if (!isJacketChange) {
                    bitmap = getAlbumJacket();
                    jacketPathEdited = null;
                } else {
                    bitmap = BitmapFactory.decodeFile(mEdittingAlbum.mAlbumArt);
                    jacketPathEdited = mEdittingAlbum.mAlbumArt;
                    if (jacketPathEdited == null) {
                        jacketPathEdited = "";
                    }
                }
            }

            // The jacket view is set directly only when editing is allowed; otherwise getArtwork
            // fills it.
            if (mIsEditAlbumInfor) {
                if (bitmap != null) {
                    mJacketImage.setImageBitmap(bitmap);
                    isDeleteJacketEnable = true;
                } else {
                    mJacketImage.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.nojacket));
                }
            }

            // The adapter gets the current album and mode and is bound again so rows reflect the
            // edits.
            mAlbumEditListAdapter.setAlbum(mEdittingAlbum);
            mAlbumEditListAdapter.setMode(mMode);

            mAlbumEditList.setAdapter(mAlbumEditListAdapter);

            // The player gets the edited track list, converted by replaceMusicData.
            mAudioPlayTask.setTrackDataList(AnalyticsEventManager.replaceMusicData(mEdittingAlbum.mTrackList));

            // Edit and save controls show only in mode 1, the delete confirm button only in mode
            // 2, and the jacket edit badge also needs edit rights.
            mAlbumEditButton.setVisibility(mMode == 1 ? View.VISIBLE : View.GONE);
            mEditCompleteButton.setVisibility(mMode == 1 ? View.VISIBLE : View.GONE);
            mSelectCompleteButton.setVisibility(mMode == 2 ? View.VISIBLE : View.GONE);
            findViewById(R.id.album_jacket_edit).setVisibility(mMode == 1 ? View.VISIBLE : View.GONE);
            if (!mIsEditAlbumInfor) {
                findViewById(R.id.album_jacket_edit).setVisibility(View.GONE);
            }
        }

        updateCount++;
    }

    @Override
    public void onPermissionResult(int result, PermissionType permissionType) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            if (permissionType == PermissionType.CAMERA) {
                mCameraUri = MiscFunc.openCamera(mMe);
            } else if (permissionType == PermissionType.EXTERNAL_STORAGE) {
                threadLocalScan();
            }
        } else {
            if (permissionType == PermissionType.EXTERNAL_STORAGE) {
                finish();
            }
        }
    }

    /**
     * Tags the view with the id so late results for reused views are ignored, detaches the view
     * from any pending task, then reuses a cached task or starts a new one; all cache access is
     * under the cache lock and failures are swallowed.
     */
    public void getArtwork(final ImageView view, final String id, final String dbId, final long msid, final String jacketpath) {
        try {
            view.setTag(id);

            synchronized (mArtworkCache) {
                // Iterates a snapshot so entries can be removed while looping; a pending task left
                // with no views is cancelled and dropped.
                for (Map.Entry<String, LoadArtworkTask> entry : mArtworkCache.snapshot().entrySet()) {
                    LoadArtworkTask task = entry.getValue();
                    if (task.getBitmap() == null) {
                        if (task.removeView(view)) {
                            task.cancel(true);
                            mArtworkCache.remove(entry.getKey());
                            // A view waits on at most one pending task, so the scan stops after
                            // the first match.
                            break;
                        }
                    }
                }

                // A finished task shows its bitmap at once; a pending one adopts the view, which
                // shows nojacket meanwhile; a new task keeps the view invisible until it loads.
                LoadArtworkTask task = mArtworkCache.get(id);
                if (task != null) {
                    Bitmap bitmap = task.getBitmap();
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                        view.setVisibility(View.VISIBLE);
                    } else {
                        task.setView(view);
                        view.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.nojacket));
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    task = new LoadArtworkTask(id, dbId, msid, jacketpath);
                    task.setView(view);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    mArtworkCache.put(id, task);
                    view.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Switches the visible view and player state for a mode, records the mode, redraws and
     * refreshes the menu; leaving the list saves its scroll position and returning restores it.
     */
    private void setMode(int mode) {
        if (mode == -1) {
            mAlbumSelectView.setVisibility(View.GONE);
            mAlbumEditView.setVisibility(View.GONE);
        }
        if (mode == 0) {
            mAudioPlayTask.playstop2();

            mAlbumSelectView.setVisibility(View.VISIBLE);
            mAlbumEditView.setVisibility(View.GONE);
        }

        if (mode == 1 || mode == 2) {
            mAlbumSelectView.setVisibility(View.GONE);
            mAlbumEditView.setVisibility(View.VISIBLE);
            mAudioPlayTask.playstop();

            ArrayList<String> trackList = new ArrayList<String>();

            // The player list is built from the loaded album's paths, so both edit modes need
            // mTargetAlbum set first.
            for (LocalMusicSource.MusicListData item : mTargetAlbum.mTrackList) {
                trackList.add(item.Path);
            }

            mAudioPlayTask.setTrackList(trackList);

            if (mode == 1) {
                // Read the disc TOC stored with the album
                mTOCStr = null;
                // The album folder's .toc file, when present, is read as UTF-8 into mTOCStr for
                // the rescan menu.
                byte[] toc = MiscFunc.FileRead(mTargetAlbum.mAlbumPath + "/.toc");
                if (toc != null) {
                    try {
                        mTOCStr = new String(toc, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }

            mSaveAlbumListPos = mAlbumSelectList.getFirstVisiblePosition();
        }

        mMode = mode;

        update();
        invalidateOptionsMenu();

        // The saved position is restored only when it is past the first row, and is then cleared.
        if (mode == 0 && mSaveAlbumListPos > 0) {
            mAlbumSelectList.setSelection(mSaveAlbumListPos);
            mSaveAlbumListPos = -1;
        }
    }

    /**
     * Opens album position from the list in the given mode, only from modes -1 or 0; it copies the
     * journal values that threadLocalScan loaded into the clone.
     */
    protected void EnterEditMode(int position, int mode) {
        if (mMode != 0 && mMode != -1) {
            return;
        }

        mTargetAlbum = mLocalMusicSource.getAlbum(position);

        for (LocalMusicSource.MusicListData musicData : mTargetAlbum.mTrackList) {
            if (musicData.location == 0 || musicData.location == 3) {
                isCdrecoConstains = true;
                break;
            }
        }


        mEdittingAlbum = mTargetAlbum.clone();
        mEdittingAlbum.mKana = mDataAlbumInfor.Kana;
        mEdittingAlbum.mUserKana = mDataAlbumInfor.userInputKana;
        mEdittingAlbum.mRelease = mDataAlbumInfor.ReleaseDate;
        mEdittingAlbum.mArtistKana = mDataAlbumInfor.UserArtistKana;
        mAlbumEditListAdapter.setAlbum(mEdittingAlbum);

        setMode(mode);
    }

    /**
     * Reports a change when the album name differs, a new jacket path was set (removal "" does not
     * count), or this track's title or artist differs from the loaded track with the same path,
     * compared ignoring case.
     */
    private boolean isDataModified(LocalMusicSource.MusicListData trackTarget) {

        if (!TextUtils.equals(mTargetAlbum.mAlbum, mEdittingAlbum.mAlbum)) {
            return true;
        }

        if (!TextUtils.isEmpty(jacketPathEdited)) {
            return true;
        }

        for (LocalMusicSource.MusicListData trackBefore : mTargetAlbum.mTrackList) {
            if (trackBefore.Path != null && trackBefore.Path.equalsIgnoreCase(trackTarget.Path)) {
                if (!TextUtils.equals(trackTarget.Title, trackBefore.Title)) {
                    return true;
                }

                if (!TextUtils.equals(trackTarget.Artist, trackBefore.Artist)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 10 restarts the activity with its original intent, whatever the result.
        if (requestCode == 10) {
            Intent itt = getIntent();
            finish();
            startActivity(itt);
        }

        // The rest only applies to successful results while in edit mode 1.
        if (mMode != 1)
            return;
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // On Lollipop and later, the SD tree chosen by the user is checked and stored.
        if (requestCode == REQUEST_GET_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Store the URI of the granted SD card root
            setSDUri(intent);
        }

        try {
            // After a photo, a dialog offers cropping: the negative button saves the
            // orientation-corrected photo directly, the positive opens the cropper.
            if (requestCode == MiscFunc.REQUEST_CAMERA) { // camera
                mTempUri = mCameraUri;
                MiscFunc.CropComfirmDialog(this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (id == DialogInterface.BUTTON_NEGATIVE) {
                            File file = new File(mCameraUri.getPath());
                            Uri uri = Uri.fromFile(MiscFunc.getOrientationFile(mMe, file));
                            saveJacket(uri);
                        } else if (id == DialogInterface.BUTTON_POSITIVE) {
                            MiscFunc.openCrop(mMe, mCameraUri);
                        }
                    }
                });
            }

            if (requestCode == MiscFunc.REQUEST_GALLERY) { // gallery
                // The picked image URI is kept so the failure dialog can offer cropping it again;
                // URIs that cannot be converted show the URI error dialog.
                mTempUri = intent.getData();
                MiscFunc.CropComfirmDialog(this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (id == DialogInterface.BUTTON_NEGATIVE) {
                            Uri converUri = MiscFunc.getConvertUri(intent.getData(), mMe);
                            if (converUri == null) {
                                GetUriErrDialog(mMe);
                            } else {
                                File file = new File(converUri.getPath());
                                Uri uri = Uri.fromFile(MiscFunc.getOrientationFile(mMe, file));
                                saveJacket(uri);
                            }
                        } else if (id == DialogInterface.BUTTON_POSITIVE) {
                            Uri converUri = MiscFunc.getConvertUri(intent.getData(), mMe);
                            if (converUri == null) {
                                GetUriErrDialog(mMe);
                            } else {
                                MiscFunc.openCrop(mMe, converUri);
                            }
                        }
                    }
                });
            }
            // The cropper's result intent is saved as the new jacket.
            if (requestCode == MiscFunc.REQUEST_CROP) { // crop
                saveJacket(intent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Stores a jacket from a URI or an intent; on success it marks the jacket changed and redraws,
     * on failure the dialog depends on whether the photos package is installed.
     */
    private void saveJacket(final Object object) {
        MiscFunc.saveJacket(object, mMe, new MiscFunc.saveJacketListener() {

            @Override
            public void onSuccess(String path) {
                mEdittingAlbum.mAlbumArt = path;
                isJacketChange = true;
                update();
            }

            @Override
            public void onFailed() {
                if (isInstallPhotoApp(mMe)) {
                    JacketErrDialogNotInstallPhotos(mMe, mTempUri);
                } else {
                    JacketErrDialog(mMe);
                }
            }
        });
    }

    /**
     * Error dialog whose OK opens the cropper on the given URI; saveJacket shows it when the
     * photos package is installed.
     */
    public static void JacketErrDialogNotInstallPhotos(final Activity activity, final Uri uri) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_err_trimming, null);

        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.dialog_title_err_jacketdata))
                .setView(layout)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MiscFunc.openCrop(activity, uri);
                    }
                })
                .show();
    }

    /**
     * Error dialog whose OK opens the photos_url resource in a viewer; saveJacket shows it when
     * the photos package is missing.
     */
    public static void JacketErrDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialog_title_err_jacketdata))
                .setMessage(context.getString(R.string.dialog_msg_err_jacketdata_photos_not_install))
                .setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse(context.getString(R.string.photos_url));
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(it);
                    }
                })
                .setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    public static void GetUriErrDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialog_title_err_jacketdata))
                .setMessage(context.getString(R.string.dialog_msg_err_geturi))
                .setPositiveButton(context.getString(R.string.dialog_ok), null)
                .show();
    }

    /**
     * True when any installed package name equals the photos_package string.
     */
    public static boolean isInstallPhotoApp(Context context) {
        boolean isInstallApp = false;
        ArrayList<String> pkgList = getApplicationList(context);

        for (String pkgName : pkgList) {
            if (pkgName.contentEquals(context.getString(R.string.photos_package))) {
                isInstallApp = true;
                break;
            }
        }
        return isInstallApp;
    }

    /**
     * Collects the package name of every installed application that the package manager returns.
     */
    public static ArrayList<String> getApplicationList(Context context) {
        ArrayList<String> pkgList = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();
        final List<ApplicationInfo> installedApplicationList = packageManager
                .getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : installedApplicationList) {
            pkgList.add(packageInfo.packageName);
        }

        return pkgList;
    }

    /**
     * Finds the cropped image's file path through the DATA column of the data URI (or of the
     * action string when there is no data), copies it to files/jacket.jpeg, sets it as the album
     * art, deletes the source entry and redraws.
     */
    private boolean saveCropFile(Intent intent) {
        ContentResolver cr = getContentResolver();

        JacketDataManager.deleteTempBitmap(mMe);

        String[] proj = {MediaStore.Images.Media.DATA};

        Uri uri = intent.getData();
        if (uri == null) {
            String action = intent.getAction();
            if (action != null) {
                uri = Uri.parse(action);
            }
        }

        if (uri == null) {
            return false;
        }

        Cursor cursor = cr.query(uri, proj, null, null, null);
        cursor.moveToFirst();
        String tempPath = cursor.getString(0);
        cursor.close();

        String fn = getFilesDir().toString() + "/jacket.jpeg";
        MiscFunc.CopyFile(tempPath, fn);

        mEdittingAlbum.mAlbumArt = fn;

        // Remove the temporary cropped image
        cr.delete(uri, null, null);
        update();
        return true;
    }

    /**
     * Removes an album folder only when every entry is a file named .toc: a folder holding just
     * .toc loses it and is deleted, while a folder with any other entry is left untouched. An
     * empty or unreadable folder goes straight to the folder delete.
     */
    public void CreanUpDirectory(String path) {
        File dir = new File(path);

        File[] list = dir.listFiles();
        File last = null;

        if (list != null) {
            for (File file : list) {
                last = file;

                if (!file.isFile() || !file.getName().equals(".toc")) {
                    return;
                }
            }
        }

        if (last != null) {
            last.delete();
        }
        dir.delete();
    }

    /**
     * Builds the change mask for track index: album name, artist, title, jacket, album kana,
     * artist kana, title kana and release. The artist comes from the track on compilations and
     * from the album otherwise, and null kana or release values count as "".
     */
    private int trackUpdateCheck(LocalMusicSource.AlbumListData album1, LocalMusicSource.AlbumListData album2, int index, String jacketPath) {
        int updateStatus = Integer.parseInt("00000000", 2);
        if (!album1.mAlbum.equals(album2.mAlbum)) {
            updateStatus |= BIT_FLAG_ALBUM;
        }
        String artist_1="";
        String artist_2="";
        String title_1="";
        String title_2="";
        if (album1.mCompilation == true) {
            artist_1 = album1.mTrackList.get(index).Artist;
        } else {
            artist_1 = album1.mArtist;
        }
        if (album2.mCompilation == true) {
            artist_2 = album2.mTrackList.get(index).Artist;
        } else {
            artist_2 = album2.mArtist;
        }
        title_1 = album1.mTrackList.get(index).Title;
        title_2 = album2.mTrackList.get(index).Title;
        if (!artist_1.equals(artist_2)) {
            updateStatus |= BIT_FLAG_ARTIST;
        }
        if (!title_1.equals(title_2)) {
            updateStatus |= BIT_FLAG_TITLE;
        }
        // A removed jacket ("") sets the bit only when a jacket existed at load; any other
        // recorded path always sets it.
        if (jacketPath != null) {
            if (jacketPath != "" || jacketExist) {
                updateStatus |= BIT_FLAG_JACKET;
            }
        }
        String userKana_1 = album1.mUserKana;
        String userKana_2 = album2.mUserKana;
        if (userKana_1 == null) {
            userKana_1 = "";
        }
        if (userKana_2 == null) {
            userKana_2 = "";
        }
        if (!userKana_1.equals(userKana_2)) {
            updateStatus |= BIT_FLAG_ALBUM_KANA;
        }
        Log.i("debug", "mUserKana=" + userKana_1 + ", " + userKana_2);

        String artistKana_1 = "";
        String artistKana_2 = "";
        String titleKana_1 = "";
        String titleKana_2 = "";
        // Compilations have no album-level artist kana, so both sides count as "" there.
        if (album1.mCompilation == true) {
            artistKana_1 = "";
        } else {
            artistKana_1 = album1.mArtistKana;
        }
        if (album2.mCompilation == true) {
            artistKana_2 = "";
        } else {
            artistKana_2 = album2.mArtistKana;
        }
        if (artistKana_1 == null) {
            artistKana_1 = "";
        }
        if (artistKana_2 == null) {
            artistKana_2 = "";
        }

        if (!artistKana_1.equals(artistKana_2)) {
            updateStatus |= BIT_FLAG_ARTIST_KANA;
        }
        Log.i("debug", "mArtistKana=" + artistKana_1 + ", " + artistKana_2);

        titleKana_1 = album1.mTrackList.get(index).TitleKana;
        titleKana_2 = album2.mTrackList.get(index).TitleKana;
        if (titleKana_1 == null) {
            titleKana_1 = "";
        }
        if (titleKana_2 == null) {
            titleKana_2 = "";
        }
        if (!titleKana_1.equals(titleKana_2)) {
            updateStatus |= BIT_FLAG_TITLE_KANA;
        }
        Log.i("debug", "TitleKana=" + titleKana_1 + ", " + titleKana_2);

        String album_release1 = album1.mRelease;
        String album_release2 = album2.mRelease;
        if (album_release1 == null) album_release1 = "";
        if (album_release2 == null) album_release2 = "";

        if (!album_release1.equals(album_release2)) {
            updateStatus |= BIT_FLAG_RELEASE;
        }
        Log.i("debug", "mRelease=" + album_release1 + ", " + album_release2);
        return updateStatus;
    }

    /**
     * Sends one music_update event per track of the loaded album with the change mask and the
     * edited values, and submits the log after each event.
     */
    private void recordAnalytics(LocalMusicSource.AlbumListData before, LocalMusicSource.AlbumListData after, String jacketPath) {
        MyApplication myApplication = (MyApplication) getApplication();

        for (int i = 0; i < mTargetAlbum.mTrackList.size(); i++) {

            int updateStatus = trackUpdateCheck(before, after, i, jacketPath);

            String album;

            String artist = "";
            if (after.mCompilation == true) {
                artist = after.mTrackList.get(i).Artist;
            } else {
                artist = after.mArtist;
            }

            String title = after.mTrackList.get(i).Title;
            String artistKana = "";
            if (after.mCompilation == true) {
                artistKana = after.mTrackList.get(i).Artist;
            } else {
                artistKana = after.mArtistKana;
            }
            String titleKana = after.mTrackList.get(i).TitleKana;
            album = after.mAlbum;

            HashMap<String, String> dimension = new HashMap<>();
            dimension.put("album", album);
            dimension.put("artist", artist);
            dimension.put("title", title);
            dimension.put("update", String.valueOf(updateStatus));
            dimension.put("album_kana", after.mUserKana);
            dimension.put("artist_kana", artistKana);
            dimension.put("title_kana", titleKana);
            dimension.put("release", after.mRelease);
            dimension.put("timestamp", String.valueOf(Calendar.getInstance().getTimeInMillis()));
            Log.i("DEBUG", "## String.valueOf(updateStatus)=" + String.valueOf(updateStatus));

            Log.i("DEBUG", "## Album=" + after.mAlbum + ", " + after.mUserKana);
            Log.i("DEBUG", "## Artist=" + artist + ", " + artistKana);
            Log.i("DEBUG", "## Title=" + title + ", " + titleKana);
            Log.i("DEBUG", "## Release=" + after.mRelease);

            myApplication.analyticsManager.recordLog("music_update", dimension, null);
            myApplication.analyticsManager.submitLog();
        }
    }

    /**
     * On Lollipop and later, asks for SD write access only when a card is mounted and not yet
     * writable; the result returns with REQUEST_GET_PERMISSION.
     */
    private void grantPermissionSDCard() {
        SDWritableCheck sdcardwritecheck = new SDWritableCheck(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ArrayList<String> sdPaths = new SDRead().getSDMountDirs(getApplicationContext());

            // Ask for write access only when an SD card is mounted and not yet writable
            if (sdPaths != null && sdPaths.size() > 0 && !sdcardwritecheck.accessCheck(getApplicationContext())) {
                SDWritableCheck sdWriteCheck = new SDWritableCheck(getApplicationContext());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    // Android 7.0 (N) to 9.0 (P)
                    startActivityForResult(sdWriteCheck.getRequiredWriteSDPermissionIntentOverN(sdPaths.get(0)), REQUEST_GET_PERMISSION);
                } else {
                    // Other versions go through the library's own prompt, which hands back the
                    // intent to launch.
                    sdWriteCheck.requiredWriteSDPermission(this, "",
                            new SDCardListener() {
                                @Override
                                public void onSDWriteRequireOverLollipop(final Intent intent) {
                                    startActivityForResult(intent, REQUEST_GET_PERMISSION);
                                }
                            });
                }
            }
        }
    }

    /**
     * Keeps the tree URI only when it is the SD card root: it takes persistent read and write
     * access, saves the URI and records mount dir plus "/Music" as the music root; any other
     * choice shows a toast.
     */
    private void setSDUri(Intent intent) {
        SDWritableCheck sdWriteCheck = new SDWritableCheck(getApplicationContext());

        if (intent != null) {
            Uri treeUri = intent.getData();
            DocumentFile pickedDir = DocumentFile.fromTreeUri(getApplicationContext(), treeUri);
            try {
                // Accept only the root of the SD card
                if (sdWriteCheck.isSelectedRoot(pickedDir.getUri())) {
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    SDPreference sdPreference = new SDPreference(mMe.getApplicationContext());
                    sdPreference.saveUri(pickedDir.getUri());

                    MyPreferences preferences = new MyPreferences(mMe);
                    String sdcardTopPath = new SDRead().getSDMountDir(mMe);
                    String musicPathBySD = sdcardTopPath + "/Music";
                    preferences.putMusicSDCardRootPath(musicPathBySD);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.grant_permission_fail), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Journal release key: album name followed by the artist with no separator, with "<unknown>"
     * for an empty artist; "Blue" and "" gives "Blue<unknown>".
     */
    private String genReleaseDateId(String albumName, String artistName) {
        artistName = TextUtils.isEmpty(artistName) ? "<unknown>" : artistName;
        StringBuilder lastStr = new StringBuilder(albumName);
        lastStr.append(artistName);
        return lastStr.toString();
    }


    /**
     * Journal artist key: the artist name, or "<unknown>" when it is empty.
     */
    private String genArtistId(String artistName) {
        return TextUtils.isEmpty(artistName) ? "<unknown>" : artistName;
    }


    /**
     * Journal song key: album, artist (or "<unknown>") and title joined without separators; "A",
     * "B", "C" gives "ABC".
     */
    private String genSongId(String albumName, String artistName, String Title) {
        artistName = TextUtils.isEmpty(artistName) ? "<unknown>" : artistName;
        StringBuilder lastStr = new StringBuilder(albumName);
        lastStr.append(artistName);
        lastStr.append(Title);
        return lastStr.toString();
    }
}
