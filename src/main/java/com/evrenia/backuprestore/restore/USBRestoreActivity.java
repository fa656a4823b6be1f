package com.evrenia.backuprestore.restore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
 * backed-up tracks, compared with the tracks on this device; on the user's start, the missing
 * tracks are restored, then the playlists, and the music folder is scanned.
 */
public class USBRestoreActivity extends BaseActivity {
    private static final String TAG = USBRestoreActivity.class.getSimpleName();
    private static final int REQUEST_GET_PERMISSION_USB = 1;

    private USBDataGenerator mUSB;
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private TextView mTvMessage;
    private TextView mTvProgress;
    private ProgressBar mProgressBar;
    private Button mBtnStart;
    private Button mBtnPermission;
    private Uri mURI;
    private String mAudioPath;
    private boolean mIsSDCard;
    private Map<String, DocumentFile> mFileMap;
    private final LinkedHashMap<String, BackupTrack> mSrcMap = new LinkedHashMap<>();
    private final LinkedHashMap<String, BackupTrack> mDestMap = new LinkedHashMap<>();
    private final LinkedHashMap<String, BackupTrack> mAddMap = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_usb);
        mTvMessage = (TextView) findViewById(R.id.tv_message);
        mTvProgress = (TextView) findViewById(R.id.tv_progress);
        mProgressBar = (ProgressBar) findViewById(R.id.prepare_progress_bar);
        mBtnStart = (Button) findViewById(R.id.btn_start_backup);
        mBtnPermission = (Button) findViewById(R.id.btn_permission);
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
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_GET_PERMISSION_USB);
            }
        });
        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                execRestore();
            }
        });

        mTvMessage.setText(R.string.str_connecting_usb_memory);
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
        if (requestCode == REQUEST_GET_PERMISSION_USB && resultCode == Activity.RESULT_OK && data != null) {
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
        mDisposable.add(on(mUSB.getFileListFromBackupFolderFlowable(mURI))
                .subscribe(new Consumer<Pair<HashMap<String, DocumentFile>, List<FileData>>>() {
                    @Override
                    public void accept(final Pair<HashMap<String, DocumentFile>, List<FileData>> files) {
                        mFileMap = files.first;
                        mSrcMap.clear();
                        mDestMap.clear();
                        mAddMap.clear();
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
                                        if (mAddMap.isEmpty()) {
                                            mTvMessage.setText(R.string.str_restore_not_data);
                                        } else {
                                            mTvMessage.setText(getString(R.string.str_restore_notify, String.valueOf(mAddMap.size())));
                                            mBtnStart.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }));
                    }
                }, failed(R.string.str_error_read_data_backup)));
    }

    /** Restores the tracks this device lacks, then the playlists, and scans the music folder. */
    private void execRestore() {
        mBtnStart.setVisibility(View.INVISIBLE);
        mTvMessage.setText(R.string.str_restore_running);
        mProgressBar.setVisibility(View.VISIBLE);
        List<BackupTrack> tracks = new ArrayList<>(mAddMap.values());
        mDisposable.add(on(mUSB.execRestoreFlowable(mURI, mFileMap, false, mIsSDCard, mAudioPath, mAudioPath, tracks)
                .map(new io.reactivex.functions.Function<Pair<BackupTrack, Integer>, Integer>() {
                    @Override
                    public Integer apply(Pair<BackupTrack, Integer> p) {
                        return p.second;
                    }
                })
                .ignoreElements().andThen(mUSB.execRestorePlayListFlowable(mFileMap))
                .ignoreElements().andThen(mUSB.execMediaScannerConnectionScanFileFlowable(mAudioPath)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String path) {
                        Log.i(TAG, "scanned " + path);
                    }
                }, failed(R.string.str_restore_error), new io.reactivex.functions.Action() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mTvMessage.setText(R.string.str_restore_complete);
                    }
                }));
    }

    private Consumer<Pair<BackupTrack, Integer>> collect(final Map<String, BackupTrack> map) {
        return new Consumer<Pair<BackupTrack, Integer>>() {
            @Override
            public void accept(Pair<BackupTrack, Integer> pair) {
                if (pair.first != null) map.put(pair.first.getKey(), pair.first);
            }
        };
    }

    private Consumer<Throwable> failed(final int message) {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                Log.e(TAG, "restore: " + t);
                mProgressBar.setVisibility(View.INVISIBLE);
                mTvMessage.setText(message);
            }
        };
    }

    private void showProgress(int percent) {
        mTvProgress.setText(percent + "%");
        mProgressBar.setProgress(percent);
    }

    private <T> Flowable<T> on(Flowable<T> flowable) {
        return flowable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDisposable.dispose();
    }
}
