/*
 * Drives the phone's import screen from the callbacks of its tasks. The USB listener reports drive
 * state and disc arrival or removal. Its handlers post their UI work to mHandler on the main
 * looper. A ready disc builds mAlbumItem, restarts the preview thread, attaches the adapter and
 * starts a first lookup. Removal halts the preview and any lookup, dismisses an open edit dialog
 * and hides the tracks. mAlbumItem, mImporting and mCddbTask decide which menu items, buttons and
 * taps are live. startImport stops the preview, and endImport restarts it when the DownloadTask
 * reports either outcome.
 */
package com.evrenia.cdripper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrenia.cddb.CddbAlbumInfo;
import com.evrenia.cddb.CddbTask;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.oddcore.CddaTrackInfo;
import com.evrenia.oddcore.OddException;
import com.evrenia.permission.BaseActivity;

import java.io.File;

import jp.wellavio.cdreco.R;

/**
 * The phone's CD import screen: UsbAccessTask waits for the drive and an audio CD, CddbTask looks
 * the disc up, TrackListAdapter shows the tracks to check and edit, and DownloadTask imports the
 * checked ones, as the TV's SimpleMusicDriveFragment and SimpleMusicPlaybackFragment do. A tapped
 * track is previewed from the disc through AudioPlayTask (tapped again, it stops); the menu turns
 * the tracks' edit mode on and off, edits the album and looks the disc up again.
 */
public class CDRipperActivity extends BaseActivity implements View.OnClickListener {

    /** The adapter's edit dialog; null while none is shown. */
    Dialog mDialog = null;

    private MyPreferences mPref;
    /**
     * Handler on the main looper; the USB and audio callbacks post through it, so their view and
     * mAlbumItem changes run on the main thread whatever thread calls them.
     */
    private Handler mHandler;
    /**
     * Created in onCreate and halted in onDestroy; it supplies the CDDA info and USB CD handle
     * used by preview, lookups and import.
     */
    private UsbAccessTask mUsbTask;
    /**
     * Set when a lookup starts and cleared only by the listener's onFinish; while set, the menu
     * hides the re-lookup item and onDiscReady starts no first lookup.
     */
    private CddbTask mCddbTask;
    /**
     * Null while there is no disc; mPlayingTrack marks the previewed row, and -1 means none.
     */
    private AlbumItem mAlbumItem;
    private TrackListAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mTvMessage;
    private ListView mListView;
    private Button mBtnAllSelect;
    private Button mBtnImport;
    private boolean mResumed = false;
    /**
     * True from startImport until endImport; it blocks preview taps, hides the disc menu items and
     * disables the import button.
     */
    private boolean mImporting = false;
    private boolean mEditMode = false;
    /**
     * Null when no preview thread exists; a new one is made for each disc and after each import.
     */
    private AudioPlayTask mAudioPlayTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cdripper);
        mHandler = new Handler(Looper.getMainLooper());
        mPref = new MyPreferences(this);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBarWait);
        mTvMessage = (TextView) findViewById(R.id.tv_message);
        mListView = (ListView) findViewById(R.id.track_list);
        mBtnAllSelect = (Button) findViewById(R.id.all_selsect_button);
        mBtnImport = (Button) findViewById(R.id.btn_cdripper_import);
        mBtnAllSelect.setOnClickListener(this);
        mBtnImport.setOnClickListener(this);
        mAdapter = new TrackListAdapter(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                preview(position);
            }
        });
        // The track list and its two buttons stay hidden until onDiscReady calls showTracks(true).
        showTracks(false);

        // The notice cannot be cancelled, and the flag is stored only from its confirm button;
        // until then isActive answers false.
        if (!mPref.isCopyrightConfirm()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_copyright_title)
                    .setMessage(R.string.dialog_copyright)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPref.putCopyrightConfirm(true);
                        }
                    })
                    .show();
        }
        // Started last, after the views and listeners its callbacks touch have been set up.
        mUsbTask = new UsbAccessTask(this, mUsbListener);
        mUsbTask.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the preview thread before halting the USB task whose handle it reads from.
        stopPreview();
        mUsbTask.halt();
        if (mCddbTask != null) mCddbTask.halt();
    }

    /** Plays a track of the disc, or stops it when it is the one playing. */
    private void preview(int position) {
        // The position is the list row, used as an index into mTrackItemList; taps are ignored
        // with no disc, during an import, before a preview thread exists, or on a data track.
        if (mAlbumItem == null || mImporting || mAudioPlayTask == null || mAlbumItem.mTrackItemList.get(position).mDataTrack) return;
        // mPlayingTrack is not set here; onAudioNewTrack sets it once playback reaches a track, so
        // a second tap on that row stops it.
        if (mAlbumItem.mPlayingTrack == position) {
            mAudioPlayTask.playstop();
        } else {
            mAudioPlayTask.play(mUsbTask.getUsbCd(), mUsbTask.getCddaInfo(), position);
        }
    }

    /** Starts the preview's thread, which waits for the first tap. */
    private void startPreview() {
        // The new thread gets the current album for setLogInfo and is started at once; its first
        // play comes from preview.
        mAudioPlayTask = new AudioPlayTask(mAudioListener);
        mAudioPlayTask.setLogInfo(mAlbumItem, (MyApplication) getApplication());
        mAudioPlayTask.start();
    }

    /** Ends the preview and its thread. */
    private void stopPreview() {
        // Dropping the reference makes preview ignore taps until startPreview runs again.
        if (mAudioPlayTask != null) {
            mAudioPlayTask.halt();
            mAudioPlayTask.interrupt();
            mAudioPlayTask = null;
        }
        // The playing mark is cleared here and the list redrawn, so no row stays marked once the
        // thread is gone.
        if (mAlbumItem != null) mAlbumItem.mPlayingTrack = -1;
        mAdapter.notifyDataSetChanged();
    }

    private final AudioPlayTask.IAudioPlayTaskCallbackListener mAudioListener = new AudioPlayTask.IAudioPlayTaskCallbackListener() {
        @Override
        public void onAudioStart() {
        }

        @Override
        public void onAudioNewTrack(final CddaTrackInfo cddaTrackInfo) {
            // The album may have been cleared by onNoDisc before this runs, so it is checked
            // first; the track's index is taken as the row to mark.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAlbumItem == null) return;
                    mAlbumItem.mPlayingTrack = cddaTrackInfo.index;
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onAudioTick(int currentTime) {
        }

        @Override
        public void onAudioEnd() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Same check as onAudioNewTrack; the end of playback unmarks every row.
                    if (mAlbumItem == null) return;
                    mAlbumItem.mPlayingTrack = -1;
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cdripper, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disc items show only with an album and no import running; the re-lookup item also needs
        // no lookup in progress, so the menu starts one lookup at a time.
        boolean disc = mAlbumItem != null && !mImporting;
        menu.findItem(R.id.action_edit).setVisible(disc).setTitle(mEditMode ? R.string.menu_edit_done : R.string.menu_edit);
        menu.findItem(R.id.button_album_edit).setVisible(disc);
        menu.findItem(R.id.action_select).setVisible(disc && mCddbTask == null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            // Rebuilding the menu below swaps the item's title between edit and done.
            mEditMode = !mEditMode;
            mAdapter.setEditMode(mEditMode);
        } else if (item.getItemId() == R.id.button_album_edit) {
            editAlbum();
        } else if (item.getItemId() == R.id.action_select) {
            // A second lookup of the same TOC; its result reaches mCddbListener just as the first
            // lookup's does.
            mCddbTask = new CddbTask(this, CddbTask.CddbMode.RESCAN, mUsbTask.getCddaInfo().GetTOCString(), mCddbListener);
            mCddbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Reached for every handled item, so the menu's titles and visibility follow the change.
        invalidateOptionsMenu();
        return true;
    }

    /** The album's name, artist and compilation flag; a non-compilation album's tracks take its artist. */
    private void editAlbum() {
        // One dialog at a time; mDialog is cleared by OK, cancel and back, and dismissed by
        // onNoDisc.
        if (mDialog != null) return;
        final View layout = getLayoutInflater().inflate(R.layout.dialog_album_edit, null);
        final EditText album = (EditText) layout.findViewById(R.id.dialog_album_edit);
        final EditText artist = (EditText) layout.findViewById(R.id.dialog_artist_edit);
        final CheckBox compilation = (CheckBox) layout.findViewById(R.id.dialog_compilation_checkbox);
        album.setText(mAlbumItem.mAlbumName);
        artist.setText(mAlbumItem.mArtistName);
        compilation.setChecked(mAlbumItem.mCompilation);
        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_album_edit)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAlbumItem.mAlbumName = album.getText().toString();
                        mAlbumItem.mArtistName = artist.getText().toString();
                        mAlbumItem.mCompilation = compilation.isChecked();
                        // For example, saving artist "A" with compilation unchecked sets every
                        // track's artist to "A"; a compilation keeps each track's own artist.
                        if (!mAlbumItem.mCompilation) {
                            for (TrackItem track : mAlbumItem.mTrackItemList) track.mArtist = mAlbumItem.mArtistName;
                        }
                        mAlbumItem.mDefaultSetting = false;
                        // The message line under the progress bar shows the album's name once a
                        // disc is ready.
                        mTvMessage.setText(mAlbumItem.mAlbumName);
                        mAdapter.notifyDataSetChanged();
                        mDialog = null;
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mDialog = null;
                    }
                })
                .show();
    }

    private void showTracks(boolean show) {
        mListView.setVisibility(show ? View.VISIBLE : View.GONE);
        mBtnAllSelect.setVisibility(show ? View.VISIBLE : View.GONE);
        mBtnImport.setVisibility(show ? View.VISIBLE : View.GONE);
        // The buttons' label and enabled state are refreshed only when they become visible.
        if (show) UpdateAllSelectButton();
    }

    /** Select all while any audio track is unchecked, else clear; import only with a checked track. */
    public void UpdateAllSelectButton() {
        // With no album, all stays true and any false, so the button reads select all and import
        // is disabled.
        boolean all = true, any = false;
        if (mAlbumItem != null) {
            for (TrackItem track : mAlbumItem.mTrackItemList) {
                if (track.mDataTrack) continue;
                // Data tracks are skipped. For example, audio tracks checked, unchecked and a data
                // track give all false and any true: select all is shown and import is enabled.
                all &= track.mDownloadCheck;
                any |= track.mDownloadCheck;
            }
        }
        // Requiring any as well keeps an album with no audio tracks on select all.
        mBtnAllSelect.setText(all && any ? R.string.menu_all_unselect : R.string.menu_all_select);
        mBtnImport.setEnabled(any && !mImporting);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.all_selsect_button) {
            // The button's current text decides: select all checks every audio track, clear
            // unchecks them; data tracks are left as they are.
            boolean check = mBtnAllSelect.getText().toString().equals(getString(R.string.menu_all_select));
            for (TrackItem track : mAlbumItem.mTrackItemList) {
                if (!track.mDataTrack) track.mDownloadCheck = check;
            }
            mAdapter.notifyDataSetChanged();
            // Relabels the button for the new selection.
            UpdateAllSelectButton();
        } else if (v.getId() == R.id.btn_cdripper_import) {
            startImport();
        }
    }

    private final UsbAccessTask.IUsbAccessTaskCallbackListener mUsbListener = new UsbAccessTask.IUsbAccessTaskCallbackListener() {
        @Override
        public void onDiscReady() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Replaces any previous album with one built from the USB task's current CDDA
                    // info.
                    mAlbumItem = new AlbumItem(CDRipperActivity.this, mUsbTask.getCddaInfo());
                    // the preview's thread waits for the first tap
                    stopPreview();
                    startPreview();
                    // the adapter counts the album's tracks, so it is attached once there is an album
                    mAdapter.setAlbumItem(mAlbumItem);
                    mListView.setAdapter(mAdapter);
                    mProgressBar.setVisibility(View.GONE);
                    mTvMessage.setText(mAlbumItem.mAlbumName);
                    showTracks(true);
                    // A lookup still running for an earlier disc blocks a new first lookup. The
                    // app files' jacket.jpeg is deleted before the lookup starts, so a previous
                    // disc's file does not remain.
                    if (mCddbTask == null) {
                        new File(getFilesDir(), "jacket.jpeg").delete();
                        mCddbTask = new CddbTask(CDRipperActivity.this, CddbTask.CddbMode.FIRST,
                                mUsbTask.getCddaInfo().GetTOCString(), mCddbListener);
                        mCddbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }

        @Override
        public void onNoDisc() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopPreview();
                    // Halting leaves mCddbTask set; it is cleared only when the listener's
                    // onFinish runs.
                    if (mCddbTask != null) mCddbTask.halt();
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    mAlbumItem = null;
                    // Detaching the adapter keeps the list from drawing the album that was just
                    // dropped.
                    mListView.setAdapter(null);
                    showTracks(false);
                }
            });
        }

        @Override
        public void onNotifyState(UsbAccessTask.WaitState state) {
            // A state with no mapping, such as NONE, gives 0 and leaves the current message as it
            // is.
            final int msg;
            switch (state) {
                case LOADING: msg = R.string.prepare_wait_loading; break;
                case NO_DRIVE: msg = R.string.prepare_wait_no_drive; break;
                case USED: msg = R.string.prepare_wait_used; break;
                case OPEN_FAIL: msg = R.string.prepare_wait_open_fail; break;
                case UNSUPPORT_DRIVE: msg = R.string.prepare_wait_unsupport_drive; break;
                case DEVICE_ERROR: msg = R.string.prepare_wait_device_error; break;
                case PERMISSION_CHECK: msg = R.string.prepare_wait_permission_check; break;
                case NO_DISC: msg = R.string.prepare_wait_no_disc_r_cd; break;
                case NO_CDDA: msg = R.string.prepare_wait_no_cdda; break;
                case FINISH: msg = R.string.prepare_wait_none; break;
                default: msg = 0; break;
            }
            // The spinner shows for NONE, LOADING, USED and PERMISSION_CHECK and is hidden for
            // every other state. For example, NO_DISC hides it and shows the no-disc message.
            final boolean waiting = state == UsbAccessTask.WaitState.NONE || state == UsbAccessTask.WaitState.LOADING
                    || state == UsbAccessTask.WaitState.USED || state == UsbAccessTask.WaitState.PERMISSION_CHECK;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(waiting ? View.VISIBLE : View.GONE);
                    if (msg != 0) mTvMessage.setText(msg);
                }
            });
        }

        @Override
        public boolean isActive() {
            return mResumed && mPref.isCopyrightConfirm();
        }
    };

    private final CddbTask.ICddbTaskCallbackListener mCddbListener = new CddbTask.ICddbTaskCallbackListener() {
        @Override
        public void onGetCddbData(CddbAlbumInfo info) {
            // A result that arrives after the disc was removed is dropped.
            if (mAlbumItem == null) return;
            mAlbumItem.setCddbData(CDRipperActivity.this, info);
            mTvMessage.setText(mAlbumItem.mAlbumName);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFinish(String title, String artist, boolean cancelled) {
            // Clearing it brings back the re-lookup item and lets the next disc start its own
            // first lookup.
            mCddbTask = null;
            invalidateOptionsMenu();
        }
    };

    private void startImport() {
        // the drive reads for the import alone
        stopPreview();
        // Set before the menu and buttons refresh, so they hide and disable at once.
        mImporting = true;
        invalidateOptionsMenu();
        UpdateAllSelectButton();
        new DownloadTask(this, mAlbumItem, mUsbTask.getCddaInfo(), mUsbTask.getUsbCd(), false, new DownloadTask.DownloadTaskCallbackListener() {
            @Override
            public void onFinish(int rippedCount, int selectedCount) {
                // The preview and controls come back before any message, even while the activity
                // is finishing; the toast shows either way, and only the dialog is skipped.
                endImport();
                Toast.makeText(CDRipperActivity.this, R.string.toast_download_complete, Toast.LENGTH_LONG).show();
                if (isFinishing()) return;
                new AlertDialog.Builder(CDRipperActivity.this)
                        .setTitle(R.string.dialog_download_complete_title)
                        .setMessage(getString(mPref.GetSaveDevice() == MyPreferences.SaveDevice.SaveDevice_Nas
                                ? R.string.dialog_nas_upload_complete : R.string.dialog_download_complete, rippedCount))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }

            @Override
            public void onCancelled(int rippedCount, int selectedCount, boolean userCancel, OddException.OddReason reason, boolean nasStatus) {
                endImport();
                // For example, 10 selected and 4 ripped gives 6 not imported and 4 imported; when
                // nothing was left undone, no dialog appears.
                int canceled = selectedCount - rippedCount;
                if (canceled == 0 || isFinishing()) return;
                String msg;
                // The message is chosen in this order: copy protection (SCMS), then a file error,
                // then a NAS lock, then the generic count message.
                if (reason == OddException.OddReason.SCMS) {
                    msg = getString(R.string.dialog_download_cancel_scms, canceled, rippedCount);
                } else if (reason == OddException.OddReason.File) {
                    msg = getString(R.string.dialog_download_file_error);
                } else if (nasStatus) {
                    msg = getString(R.string.upload_other_device_lock);
                } else {
                    msg = getString(R.string.dialog_download_cancel, canceled, rippedCount);
                }
                new AlertDialog.Builder(CDRipperActivity.this)
                        .setTitle(R.string.dialog_download_cancel_title)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }

            @Override
            public boolean isBatteryLow() {
                // A null receiver only reads the sticky battery intent; with no intent the battery
                // counts as not low.
                Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (battery == null) return false;
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                boolean charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                // Low means unplugged and under a tenth of full. Level 9 of 100 gives 90 < 100, so
                // true; level 10 gives 100 < 100, so false; a missing reading (-1) is never low.
                return !charging && level >= 0 && scale > 0 && level * 10 < scale;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void endImport() {
        mImporting = false;
        // A new preview thread is needed because startImport ended the old one.
        startPreview();
        invalidateOptionsMenu();
        UpdateAllSelectButton();
    }
}
