/*
 * Takes the user from a USB folder grant to a finished restore. Every USBDataGenerator flow goes
 * through on(), and each subscription is held in one CompositeDisposable that onDestroy disposes.
 * onCreate tries the persisted URI grants, and a found folder or a grant from the picker leads to
 * readBackup. readBackup fills mSrcMap from the backup, mDestMap from the device and mAddMap
 * through compareRestoreDataFlowable, then shows the start page. The start button goes through
 * confirmRestore to execRestore, whose library reload at the end sets mComplete for onBackPressed.
 */
package com.evrenia.backuprestore.restore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.evrenia.backuprestore.FileData;
import com.evrenia.backuprestore.USBDataGenerator;
import com.evrenia.backuprestore.backup.metadata.BackupTrack;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.ReloadTask;
import com.evrenia.permission.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import jp.wellavio.cdreco.R;

/**
 * Restores from a USB memory what USBBackupActivity backed up, through USBDataGenerator's restore
 * flows: the granted USB folder (or a grant asked with the folder picker), its file list and
 * backed-up tracks, compared with the tracks on this device. On the user's start (with the
 * battery at half or more), the user chooses whether the library is erased first; then the
 * missing tracks (all of them after an erase) are restored, then the playlists, the music folder
 * is scanned and the library reloaded. A full device stops the restore with its message. Back
 * after a finished restore tells the chooser, which closes too.
 */
public class USBRestoreActivity extends BaseActivity {
    private static final String TAG = USBRestoreActivity.class.getSimpleName();
    /**
     * Request code for the system folder picker, checked again in onActivityResult.
     */
    private static final int REQUEST_GET_PERMISSION_USB = 1;

    private USBDataGenerator mUSB;
    /**
     * Every subscription is added here so that onDestroy can stop them all at once.
     */
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private TextView mTvMessage;
    private TextView mTvProgress;
    private ProgressBar mProgressBar;
    private Button mBtnStart;
    private Button mBtnPermission;
    /**
     * Tree URI of the USB folder, from a persisted grant or from the picker; readBackup and
     * execRestore both read it.
     */
    private Uri mURI;
    /**
     * Music root with "/cdreco" appended, on the SD card or the internal root as the preference
     * says; it is passed for both path arguments of the cleanup and restore flows, then scanned.
     */
    private String mAudioPath;
    private boolean mIsSDCard;
    /**
     * Backup folder entries by name, set in readBackup and reused for the track and playlist
     * restore.
     */
    private Map<String, DocumentFile> mFileMap;
    /**
     * Backed-up tracks by key; the LinkedHashMap keeps arrival order, which becomes the restore
     * order in execRestore.
     */
    private final LinkedHashMap<String, BackupTrack> mSrcMap = new LinkedHashMap<>();
    /**
     * This device's tracks by key, as createBackupListFlowable reports them.
     */
    private final LinkedHashMap<String, BackupTrack> mDestMap = new LinkedHashMap<>();
    /**
     * Tracks that compareRestoreDataFlowable picks out of the two maps; these are restored when
     * the library is not erased.
     */
    private final LinkedHashMap<String, BackupTrack> mAddMap = new LinkedHashMap<>();
    /** Battery fraction from 0 to 1; charging counts as full. */
    private double mBattery = 1.0;
    /**
     * Becomes true only in the ReloadTask callback; onBackPressed reads it.
     */
    private boolean mComplete;

    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            // Only a discharging or not-charging battery with a positive scale gives a fraction,
            // e.g. level 30 of scale 100 gives 0.3; any other status, or a scale of 0, gives 1.0
            // and avoids dividing by zero.
            mBattery = (status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
                    && scale > 0 ? level * 1.0 / scale : 1.0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_usb);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state at
        // once and mBattery is set before any restore can start; onDestroy unregisters it.
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // the backup's summary lines and buttons that a restore has no use for
        for (int id : new int[]{R.id.tv_del_data_s, R.id.tv_backup_time_s, R.id.tv_backup_add_time_s,
                R.id.tv_backuped_data_s2, R.id.tv_new_data_s2, R.id.tv_del_data_s2, R.id.tv_backup_time_s2}) {
            ((View) findViewById(id).getParent()).setVisibility(View.GONE);
        }
        findViewById(R.id.tv_backup_playlist_s).setVisibility(View.GONE);
        findViewById(R.id.btn_start_full_backup).setVisibility(View.GONE);
        findViewById(R.id.btn_cancel_backup).setVisibility(View.GONE);
        findViewById(R.id.btn_eject).setVisibility(View.GONE);
        mTvMessage = (TextView) findViewById(R.id.tv_message);
        mTvProgress = (TextView) findViewById(R.id.tv_progress);
        mProgressBar = (ProgressBar) findViewById(R.id.prepare_progress_bar);
        mBtnStart = (Button) findViewById(R.id.btn_start_backup);
        mBtnPermission = (Button) findViewById(R.id.btn_permission);
        // Both buttons stay hidden until the connection check decides which one applies.
        mBtnStart.setVisibility(View.INVISIBLE);
        mBtnPermission.setVisibility(View.INVISIBLE);

        MyPreferences pref = new MyPreferences(this);
        mIsSDCard = pref.isSaveToSDCard();
        mAudioPath = (mIsSDCard ? pref.getMusicSDCardRootPath() : pref.GetMusicRootPath()) + "/cdreco";
        mUSB = new USBDataGenerator(this, getApplicationContext());

        mBtnPermission.setText(R.string.str_connect_usb_memory);
        mBtnPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's result comes back to onActivityResult with
                // REQUEST_GET_PERMISSION_USB.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_GET_PERMISSION_USB);
            }
        });
        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRestore();
            }
        });

        mTvMessage.setText(R.string.str_connecting_usb_memory);
        // Each emitted pair sets mURI and starts readBackup; an error instead shows the button
        // that opens the picker.
        mDisposable.add(on(mUSB.checkUSBDeviceFlowable(getContentResolver().getPersistedUriPermissions()))
                .subscribe(new Consumer<Pair<Uri, String>>() {
                    @Override
                    public void accept(Pair<Uri, String> pair) {
                        mURI = pair.first;
                        readBackup();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) {
                        askPermission();
                    }
                }));
    }

    private void askPermission() {
        mTvMessage.setText(R.string.str_confirm_usb_memory);
        mBtnPermission.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or another request code leaves the picker button on screen.
        if (requestCode == REQUEST_GET_PERMISSION_USB && resultCode == Activity.RESULT_OK && data != null) {
            // Persisting read and write access puts this folder into getPersistedUriPermissions,
            // so the check in onCreate can find it on a later launch without the picker.
            getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mBtnPermission.setVisibility(View.INVISIBLE);
            mURI = data.getData();
            readBackup();
        }
    }

    /** Reads the backup and this device's tracks, and counts what is to restore. */
    private void readBackup() {
        mTvMessage.setText(R.string.str_compare_data);
        mProgressBar.setVisibility(View.VISIBLE);
        // First lists the backup folder; the comparison chain is only built once that list
        // arrives.
        mDisposable.add(on(mUSB.getFileListFromBackupFolderFlowable(mURI))
                .subscribe(new Consumer<Pair<HashMap<String, DocumentFile>, List<FileData>>>() {
                    @Override
                    public void accept(final Pair<HashMap<String, DocumentFile>, List<FileData>> files) {
                        mFileMap = files.first;
                        // Clearing first keeps a repeated read, for example after a new grant,
                        // from mixing in entries from an earlier one.
                        mSrcMap.clear();
                        mDestMap.clear();
                        mAddMap.clear();
                        // Each ignoreElements().andThen starts the next flow only after the
                        // previous one completes, so the comparison sees both maps fully filled;
                        // only its progress pairs reach the subscriber, and their second value is
                        // shown as a percent.
                        mDisposable.add(on(mUSB.getBackedUpDataFromBackupFolderFlowable(mURI, files.first, files.second)
                                .doOnNext(collect(mSrcMap))
                                .ignoreElements().andThen(mUSB.createBackupListFlowable().doOnNext(collect(mDestMap)))
                                .ignoreElements().andThen(mUSB.compareRestoreDataFlowable(mSrcMap, mDestMap, mAddMap)))
                                .subscribe(new Consumer<Pair<Integer, Integer>>() {
                                    @Override
                                    public void accept(Pair<Integer, Integer> progress) {
                                        showProgress(progress.second);
                                    }
                                }, failed(R.string.str_error_read_data_backup), new io.reactivex.functions.Action() {
                                    @Override
                                    public void run() {
                                        mProgressBar.setVisibility(View.INVISIBLE);
                                        // An empty backup ends here with a message and no start
                                        // button.
                                        if (mSrcMap.isEmpty()) {
                                            mTvMessage.setText(R.string.str_restore_not_data);
                                        } else {
                                            mTvMessage.setText(getString(R.string.str_restore_notify, String.valueOf(mAddMap.size())));
                                            ((TextView) findViewById(R.id.tv_audio_data_s)).setText(mSrcMap.size() + getString(R.string.tab_music));
                                            ((TextView) findViewById(R.id.tv_new_data_s)).setText(mAddMap.size() + getString(R.string.tab_music));
                                            show(R.id.layout_start_backup);
                                            mBtnStart.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }));
                    }
                }, failed(R.string.str_error_read_data_backup)));
    }

    /** The battery must be at half or more; then the user chooses whether the library is erased first. */
    private void confirmRestore() {
        // The threshold is 0.5: a battery at 0.45 stops here with a message, while 0.5 or a
        // charging device goes on to the dialog.
        if (mBattery < 0.5) {
            mTvMessage.setText(R.string.dialog_battery_shortage_for_restore);
            show(R.id.layout_message);
            return;
        }
        // The positive button erases the library before restoring (isClear true); the negative one
        // keeps it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.restore_deleted_confirm_title)
                .setMessage(R.string.restore_deleted_confirm_message)
                .setPositiveButton(R.string.restore_deleted_confirm_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        execRestore(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        execRestore(false);
                    }
                })
                .show();
    }

    /**
     * Erases the library when asked, restores the tracks this device lacks (all of them after an
     * erase), then the playlists, scans the music folder and reloads the library.
     */
    private void execRestore(boolean isClear) {
        mBtnStart.setVisibility(View.INVISIBLE);
        mTvMessage.setText(R.string.str_restore_running);
        ((TextView) findViewById(R.id.tv_progress2)).setText(R.string.str_restore_running);
        ((TextView) findViewById(R.id.tv_audio_data_s2)).setText((isClear ? mSrcMap : mAddMap).size() + getString(R.string.tab_music));
        show(R.id.layout_exec_backup);
        final ProgressBar bar = (ProgressBar) findViewById(R.id.backup_progress_bar);
        // The track list is copied from the chosen map in its insertion order before the chain
        // starts.
        List<BackupTrack> tracks = new ArrayList<>((isClear ? mSrcMap : mAddMap).values());
        // The order is cleanup, then track copy, then playlists, then the media scan, and each
        // step starts only after the one before it completes.
        mDisposable.add(on(mUSB.creanupRestoreFlowable(isClear, mAudioPath, mAudioPath)
                .ignoreElements().andThen(mUSB.execRestoreFlowable(mURI, mFileMap, isClear, mIsSDCard, mAudioPath, mAudioPath, tracks))
                .map(new io.reactivex.functions.Function<Pair<BackupTrack, Integer>, Integer>() {
                    @Override
                    public Integer apply(Pair<BackupTrack, Integer> p) {
                        // The second value of each pair sets the restore progress bar; the mapped
                        // value itself is dropped by ignoreElements.
                        bar.setProgress(p.second);
                        return p.second;
                    }
                })
                .ignoreElements().andThen(mUSB.execRestorePlayListFlowable(mFileMap))
                .ignoreElements().andThen(mUSB.execMediaScannerConnectionScanFileFlowable(mAudioPath)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String path) {
                        // Only the scan flow's paths reach this consumer; they are just logged.
                        Log.i(TAG, "scanned " + path);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) {
                        Log.e(TAG, "restore: " + t);
                        mProgressBar.setVisibility(View.INVISIBLE);
                        // An error whose message is exactly "ENOSPC" shows the storage-full text;
                        // any other error shows the general restore error.
                        mTvMessage.setText("ENOSPC".equals(t.getMessage()) ? R.string.download_storage_error : R.string.str_restore_error);
                        show(R.id.layout_message);
                    }
                }, new io.reactivex.functions.Action() {
                    @Override
                    public void run() {
                        // The scan has finished; ReloadTask now rebuilds the library on the thread
                        // pool.
                        mTvMessage.setText(R.string.str_restore_running);
                        show(R.id.layout_message);
                        new ReloadTask(USBRestoreActivity.this, new ReloadTask.ReloadCallback() {
                            @Override
                            public void onFinish(boolean isForceCreated, boolean isDBupdate) {
                                // runOnUiThread keeps the view changes on the main thread,
                                // whatever thread runs onFinish.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressBar.setVisibility(View.INVISIBLE);
                                        mTvMessage.setText(R.string.str_restore_complete);
                                        mComplete = true;
                                    }
                                });
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }));
    }

    /** Shows one page: the message, the start (counts and button) or the running restore. */
    private void show(int page) {
        // Only the page whose id matches stays visible, and the other two are GONE; an unknown id
        // hides all three.
        for (int id : new int[]{R.id.layout_message, R.id.layout_start_backup, R.id.layout_exec_backup}) {
            findViewById(id).setVisibility(id == page ? View.VISIBLE : View.GONE);
        }
    }

    /** After a finished restore, back tells the chooser, which then closes too. */
    @Override
    public void onBackPressed() {
        if (mComplete) {
            // RESULT_OK with the COMPLETE extra is the signal to the chooser; before completion,
            // back falls through to the default behaviour with no such result.
            setResult(Activity.RESULT_OK, new Intent().putExtra(USBDataGenerator.COMPLETE, true));
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Stores each track under its getKey, so a later track with the same key replaces the earlier
     * one; pairs with a null track, which carry progress only, are skipped.
     */
    private Consumer<Pair<BackupTrack, Integer>> collect(final Map<String, BackupTrack> map) {
        return new Consumer<Pair<BackupTrack, Integer>>() {
            @Override
            public void accept(Pair<BackupTrack, Integer> pair) {
                if (pair.first != null) map.put(pair.first.getKey(), pair.first);
            }
        };
    }

    /**
     * A shared error handler for both reading stages: it logs the error, stops the spinner and
     * shows the given message on the message page.
     */
    private Consumer<Throwable> failed(final int message) {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                Log.e(TAG, "restore: " + t);
                mProgressBar.setVisibility(View.INVISIBLE);
                mTvMessage.setText(message);
                show(R.id.layout_message);
            }
        };
    }

    private void showProgress(int percent) {
        // For example, 42 is shown as "42%" and sets the bar to 42.
        mTvProgress.setText(percent + "%");
        mProgressBar.setProgress(percent);
    }

    private <T> Flowable<T> on(Flowable<T> flowable) {
        // Work is subscribed on the computation scheduler and results are delivered on the main
        // thread, so the subscribers can touch views.
        return flowable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches registerReceiver in onCreate; disposing then cancels flows still running so that
        // their callbacks do not run after destroy.
        unregisterReceiver(mBatteryReceiver);
        mDisposable.dispose();
    }
}
