/*
 * Runs a USB-memory backup as a chain of RxJava steps, each started from the previous step's
 * onComplete on the main thread. The steps are: detect an attached device whose first interface
 * has class 8, find or request a document-tree grant for it, list the source tracks, read the
 * backup folder and the tracks already backed up, compare the two into add and delete maps,
 * measure write speed, check the playlist, read free capacity, then let the user start a
 * differential or full backup. Every step runs on the computation scheduler, delivers on the main
 * thread and is held in mCompositeDisposableBackup, which cancel, low battery and device removal
 * clear to stop whatever step is running. The track maps and the size and time fields are filled
 * by earlier steps and read by later ones, so the steps must run in this order. A broadcast
 * receiver follows battery level and USB attach and detach, and every outcome is sent to analytics
 * with device identifiers and elapsed time.
 */
package com.evrenia.backuprestore.backup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.evrenia.backuprestore.FileData;
import com.evrenia.backuprestore.USBDataGenerator;
import com.evrenia.backuprestore.backup.metadata.BackupTrack;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.permission.BaseActivity;
import com.evrenia.util.MyUncaughtExceptionHandler;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.wellavio.cdreco.R;

import org.reactivestreams.Publisher;

/**
 * USBメモリへのバックアップを行うActivity
 */
public class USBBackupActivity extends BaseActivity implements BaseActivity.PermissionResultListener {
    private static final String TAG = USBBackupActivity.class.getSimpleName();

    /**
     * Action compared in mBroadcastReceiver, where its branch only logs whether
     * EXTRA_PERMISSION_GRANTED was set.
     */
    private static final String ACTION_USB_PERMISSION = "jp.wellavio.USB_PERMISSION";

    /**
     * Request codes that onActivityResult uses to tell a document-tree grant apart from a return
     * from the volume settings screen opened by the eject button.
     */
    private static final int REQUEST_GET_PERMISSION_USB = 242;
    private static final int REQUEST_DISCONNECT_USB = 243;

    /**
     * Outcomes passed to finishBackup, which chooses the final message, eject-button state and
     * analytics event from them.
     */
    private static final int BACKUP_STATUS_COMPLETE = 0;
    private static final int BACKUP_STATUS_CANCEL = 1;
    private static final int BACKUP_STATUS_BATTERY = 2;

    /**
     * Modes for changeViewMode, one per layout, so exactly one of the three FrameLayouts is
     * visible at a time.
     */
    private static final int POS_MESSSAGE = 0;
    private static final int POS_START_BACKUP = 1;
    private static final int POS_EXEC_BACKUP = 2;

    private FrameLayout mLayoutMessage;
    private FrameLayout mLayoutBackupStart;
    private FrameLayout mLayoutBackupExec;

    private TextView mTvMessage;
    private TextView mTvProgress;
    private TextView mTvProgress2;
    private TextView mTvMusicCnt;
    private TextView mTvNewCnt;
    private TextView mTvDelCnt;
    private TextView mTvBackupTime;
    private TextView mTvBackupAddTime;
    private TextView mTvBackupPlaylist;
    private TextView mTvMusicCnt2;
    private TextView mTvBackupCnt2;
    private TextView mTvNewCnt2;
    private TextView mTvDelCnt2;
    private TextView mTvBackupTime2;

    private ProgressBar mPrepareProgressBar;
    private ProgressBar mBackupProgressBar;

    private Button mBtnBackup;
    private Button mBtnFullBackup;
    private Button mBtnCancel;
    private Button mBtnEject;
    private Button mBtnPermission;

    /**
     * Holds the subscription of whichever step is running. clear() cancels it and still accepts
     * new subscriptions, so cancel and low battery can clear and then start finishBackup;
     * dispose() in onDestroy ends it for good.
     */
    private CompositeDisposable mCompositeDisposableBackup = new CompositeDisposable();

    /**
     * Created in initUSBBackupActivity, the same method that registers the receiver, so onDestroy
     * uses its non-null value to decide whether to unregister.
     */
    private USBDataGenerator mUSB;

    private int mCurrentPosition;

    /**
     * Set when execBackup starts writing, cleared by recordAnalytics for any event not prefixed
     * "UNKNOWN_ERROR:" and by a detach. It decides which detach message is shown and whether a
     * battery stop is reported.
     */
    private boolean mIsWriteAccess;
    /**
     * Battery fraction from 0 to 1, written by the receiver; it is 1.0 whenever the status is
     * neither discharging nor not charging. confirmBackup needs at least 0.5, and the receiver
     * stops work at 0.1 or below.
     */
    private double mBattery;
    /**
     * Location of the USB memory, set by checkUSBDevice's onNext or by a new tree grant in
     * onActivityResult; mURI still null after the check means no grant was found.
     */
    private String mPath;
    private Uri mURI;
    /**
     * Becomes true only when a backup finishes with BACKUP_STATUS_COMPLETE; onKeyDown then returns
     * RESULT_OK to the caller.
     */
    private boolean mComplete = false;

    /**
     * Times are in milliseconds and sizes in bytes. The plain fields cover only MODE_CREATE tracks
     * (differential) and the Full fields all non-delete tracks; during a backup mBackupSize counts
     * down the bytes still to write.
     */
    private long mBackupTime;
    private long mBackupFullTime;
    private long mBackupSize;
    private long mBackupFullSize;
    /**
     * Total capacity of the memory, sent to analytics as "cap".
     */
    private long mUSBMemorySize;
    /**
     * Free bytes for a differential and for a full backup, taken from the pair emitted by
     * getBackupDiskCapacityFlowable and compared in checkStorageCapacity.
     */
    private long mFreeSize;
    private long mFreeSizeAll;
    /**
     * True when the playlist must be rewritten; this alone is enough to offer the differential
     * button with no track changes.
     */
    private boolean mUpdateSlist = false;
    /**
     * Size fixed at backup start and sent to analytics as "size", because mBackupSize falls to
     * zero as tracks are written.
     */
    private double mTotalBackupSize;

    /**
     * Backup folder contents from getFileListFromBackupFolderFlowable; a null list when
     * getFileList completes makes the run a new backup with no comparison.
     */
    private Map<String, DocumentFile> mBackedUpFolderMap;
    private List<FileData> mBackedUpFolderFileDataList;

    /**
     * All maps are keyed by BackupTrack.getKey() and keep stream order. Dest holds tracks on the
     * memory, Src tracks on the device, and Add and Del are filled by the comparison.
     */
    private LinkedHashMap<String, BackupTrack> mDestBackedUpTrackMap = new LinkedHashMap<String, BackupTrack>();
    private LinkedHashMap<String, BackupTrack> mSrcBackupTrackMap = new LinkedHashMap<String, BackupTrack>();
    private LinkedHashMap<String, BackupTrack> mAddTrackMap = new LinkedHashMap<String, BackupTrack>();
    private LinkedHashMap<String, BackupTrack> mDelTrackMap = new LinkedHashMap<String, BackupTrack>();
    /**
     * Delete entries first, then every source track; used for the size estimate and handed to
     * execBackupFlowable.
     */
    private List<BackupTrack> mBackupTrackList = new ArrayList<BackupTrack>();
    /**
     * File entries collected while backing up. The same list object is passed to
     * execBackupFlowable and later to createFileListFlowable in finishBackup.
     */
    private List<FileData> mFileDataList = new ArrayList<FileData>();
    /**
     * Mode of the last backup started, used only to label analytics "full" or "diff"; before any
     * backup it is false, so preparation errors are labelled "diff".
     */
    private boolean mIsFull;
    /**
     * Progress counters shown as "done/max" on the execution layout and reset by execBackup.
     */
    private int mAddMaxCnt;
    private int mDelMaxCnt;
    private int mBackedUpCnt;
    private int mAddCnt;
    private int mDelCnt;

    /**
     * Wall-clock start of the running backup; zero means none, and recordAnalytics resets it after
     * each report so a duration is sent once.
     */
    private long mBackupStartTime;
    /**
     * Identifiers of the attached device, sent with every analytics record.
     */
    private String mModelName;
    private String mSerialNumber;
    private UsbManager mUsbManager;

    /**
     * Builds a one-line error text for analytics: class name, colon, message, then " class:line"
     * for each frame, cut to 180 characters. A message over 60 characters keeps 57 and gains
     * "...", so a 70-character message becomes 60; a null message is appended as "null".
     */
    private String getStackTrace(Throwable aThrowable) {
        String text = aThrowable.getClass().getName() + ':';

        String message;
        message = aThrowable.getMessage();
        if (message != null && message.length() > 60)
            message = message.substring(0, 57) + "...";
        text += message;

        final StackTraceElement[] trace = aThrowable.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            text += " " + trace[i].getClassName() + ":" + trace[i].getLineNumber();
        }

        if (text.length() > 180) {
            text = text.substring(0, 180);
        }

        return text;
    }

    /**
     * USBメモリが抜かれたことを監視するタイマ
     * @param ctx
     */
    public void waitDisconnectUSBMemory(Context ctx) {
        // Shows a non-cancelable dialog and polls isMount every 500 ms on the computation
        // scheduler until the memory is unmounted; then the eject button is hidden and the dialog
        // dismissed.
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_wait_disconnect, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

        DisposableSubscriber<AlertDialog> disposable = new DisposableSubscriber<AlertDialog>() {
            @Override
            public void onComplete() {
                mBtnEject.setVisibility(View.INVISIBLE);
                dialog.dismiss();
            }

            @Override
            public void onError(Throwable t) {
                dialog.dismiss();
            }

            @Override
            public void onNext(AlertDialog s) {
            }
        };

        // Returning null from map makes RxJava 2 raise a NullPointerException, which is what sends
        // control into retryWhen and resubscribes to just(dialog).
        Flowable<AlertDialog> flowable = Flowable.just(dialog)
                .map(new Function<AlertDialog, AlertDialog>(){
                    @Override
                    public AlertDialog apply(AlertDialog o) throws Exception {
                        // マウント中はnullを返してエラーにし、リトライさせる
                        if (mUSB.isMount(ctx, mURI, mPath)) {
                            return null;
                        }

                        return o;
                    }
                })
                .retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
                       @Override
                       public Publisher<?> apply(Flowable<Throwable> error) throws Exception {
                           // Each error is paired with a count from 1 to 200. Counts 1 to 199 wait
                           // 500 ms and retry, and count 200 rethrows, so polling lasts at most
                           // 199 retries, about 99.5 s, before onError dismisses the dialog with
                           // the eject button still shown.
                           return error.zipWith(Flowable.range(1, 200),
                                   new BiFunction<Throwable,Integer,Pair<Throwable,Integer>>(){
                                       @Override
                                       public Pair<Throwable,Integer> apply(Throwable throwable, Integer integer) throws Exception {
                                           return Pair.create(throwable, integer);
                                       }
                                   }
                           ).flatMap(new Function<Pair<Throwable, Integer>, Publisher<?>>() {
                               @Override
                               public Publisher<?> apply(Pair<Throwable, Integer> retry) throws Exception {
                                   // 500ms待ってから回す
                                   if(retry.second.intValue() < 200)
                                       return Flowable.timer(500, TimeUnit.MILLISECONDS);
                                   else
                                       return Flowable.error(retry.first);
                               }
                           });
                       }
                   }
                );

        CompositeDisposable mCompositeDisposable = mCompositeDisposableBackup;
        // Adding this to the shared container lets cancel, low battery or destroy stop the polling
        // along with any other step.
        Disposable disposeable = flowable.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposable);

        mCompositeDisposable.add(disposeable);
    }

    /**
     * Fades in the chosen layout and hides the other two; any value other than the two backup
     * modes falls to the message layout.
     */
    private void changeViewMode(int mode) {
        View view;
        switch (mode) {
            case POS_START_BACKUP:
                view = mLayoutBackupStart;
                break;
            case POS_EXEC_BACKUP:
                view = mLayoutBackupExec;
                break;
            default:
            case POS_MESSSAGE:
                view = mLayoutMessage;
                break;
        }

        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        view.startAnimation(animation);

        mCurrentPosition = mode;
        mLayoutMessage.setVisibility((mode == POS_MESSSAGE) ? View.VISIBLE : View.GONE);
        mLayoutBackupStart.setVisibility((mode == POS_START_BACKUP) ? View.VISIBLE : View.GONE);
        mLayoutBackupExec.setVisibility((mode == POS_EXEC_BACKUP) ? View.VISIBLE : View.GONE);
    }

    // モード 1:追加 2:削除
    private Pair<Long,Long> getBackupSize(List<BackupTrack> TrackList) {
        // Returns (bytes a differential writes, bytes a full writes). Each track adds the audio,
        // image and metadata filelist_size present: MODE_CREATE counts in both, MODE_DELETE in
        // neither, any other mode only in the second. A new track with 5,000,000 audio, 100,000
        // image and 2,000 metadata bytes adds 5,102,000 to both.
        long totalSize = 0;
        long totalSize2 = 0;

        Log.i(TAG, "===> List=" + TrackList.size());

        for (BackupTrack track : TrackList) {
            if (track.getAudioFileData() != null) {
                if (track.getMode() != BackupTrack.MODE_DELETE)
                    totalSize2 += track.getAudioFileData().filelist_size;
                if (track.getMode() == BackupTrack.MODE_CREATE)
                    totalSize += track.getAudioFileData().filelist_size;
            }
            if (track.getImageFileData() != null) {
                if (track.getMode() != BackupTrack.MODE_DELETE)
                    totalSize2 += track.getImageFileData().filelist_size;
                if (track.getMode() == BackupTrack.MODE_CREATE)
                    totalSize += track.getImageFileData().filelist_size;
            }
            if (track.getMetaDataFileData() != null) {
                if (track.getMode() != BackupTrack.MODE_DELETE)
                    totalSize2 += track.getMetaDataFileData().filelist_size;
                if (track.getMode() == BackupTrack.MODE_CREATE)
                    totalSize += track.getMetaDataFileData().filelist_size;
            }
        }

        return Pair.create(Long.valueOf(totalSize), Long.valueOf(totalSize2));
    }

    /**
     * Integer milliseconds: 300,000,000 bytes at 5,000 bytes/ms gives 60,000 ms.
     */
    private long getBackupTime(long totalSize, long byte_per_msec) {
        return totalSize / byte_per_msec;
    }

    private String dispBackupTime(long time) {
        long min;
        // Whole minutes rounded down, with anything up to 60,000 ms shown as 1; 150,000 ms shows
        // 2.
        if (time > 60*1000) min = time/(60*1000);
        else min = 1;
        return String.format(getString(R.string.str_time_remaining), min);
    }

    private String dispBackupSize(long size) {
        // Two integer divisions give whole MiB rounded down, so 5,242,879 bytes shows as 4MB.
        long mb = size/1024/1024;
        return String.format(getString(R.string.str_size_remaining), mb) + "MB";
    }

    private void attachedUSBDevice(Context context, UsbDevice device) {
        // Handles devices only when the first interface has class 8; others, and devices with no
        // interface, are ignored without changing the screen.
        if(device == null) return;

        int vid = device.getVendorId();
        int pid = device.getProductId();
        int interfaceClass = 0;
        if(device.getInterfaceCount() > 0)  {
            interfaceClass = device.getInterface(0).getInterfaceClass();
            if (interfaceClass == 8) {
                Log.i(TAG, ">>>>>>>>>ACTION_USB_DEVICE_ATTACHED =" + interfaceClass + ", " + device.toString());

                // Hex without leading zeros, so vendor 0x1234 and product 0xabcd give
                // "VID_1234&PIDabcd".
                mModelName = String.format("VID_%x&PID%x", vid, pid);
                mSerialNumber = device.getSerialNumber();

                // バックライト点灯
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mTvMessage.setText(R.string.str_connecting_usb_memory);
                mTvProgress.setText("");
                mPrepareProgressBar.setProgress(0);
                mPrepareProgressBar.setVisibility(View.VISIBLE);

                // Grants persisted by earlier tree selections (taken in onActivityResult);
                // checkUSBDevice looks among them through mUSB for one that reaches this memory.
                List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
                if (permissions != null) {
                    for(UriPermission up : permissions) {
                        Log.i(TAG, "up=" + up.toString());
                    }

                    checkUSBDevice(permissions);
                }
            }
        }
    }

    /**
     * Failure state for a refused or missing grant: the permission button becomes visible and
     * reopens showDialogForStoragePermission.
     */
    private void showMsgWritePermissionDoseNotGoWell() {
        mTvMessage.setText(R.string.usb_write_permission_msg_does_not_go_well);
        mPrepareProgressBar.setVisibility(View.INVISIBLE);
        mBtnPermission.setVisibility(View.VISIBLE);
    }

    private void showDialogForStoragePermission(Context ctx) {
        // API 24 to 28 asks mUSB for an intent and launches it; API 21 to 23 and 29 onward explain
        // in a dialog and open the system tree picker; below 21 nothing happens. Both routes
        // return to onActivityResult under REQUEST_GET_PERMISSION_USB.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)) {
            // Android 7.0(API24)-9.0(API28) : StorageManagerのインテント
            DisposableSubscriber<Intent> disposable1 = new DisposableSubscriber<Intent>() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable t) {
                    Log.i(TAG, "StoragePermission:onError/" + t.getMessage());
                    mTvMessage.setText(R.string.str_error_connect_usb_memory);
                    mTvProgress.setText("");
                    mPrepareProgressBar.setProgress(0);
                    mPrepareProgressBar.setVisibility(View.INVISIBLE);

                    // This exact message is RxJava's error for a mapper returning null, so it is
                    // reported as memory not found; any other error is reported with the trimmed
                    // stack trace.
                    if (t instanceof NullPointerException && "The mapper function returned a null value.".equals(t.getMessage())) {
                        recordAnalytics("USBMemory not found:01", mIsFull?"full":"diff");
                    } else {
                        String error = getStackTrace(t);
                        recordAnalytics("UNKNOWN_ERROR:01:" + error, mIsFull?"full":"diff");
                    }
                }

                @Override
                public void onNext(Intent intent) {
                    Log.i(TAG, "Call/USB storage permission !!");
                    // Each emitted intent is launched for a result; a granted tree continues in
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_GET_PERMISSION_USB);
                }
            };

            CompositeDisposable mCompositeDisposable = mCompositeDisposableBackup;
            Disposable disposeable1 = mUSB.checkStorageManagerFlowable(ctx)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(disposable1);

            mCompositeDisposable.add(disposeable1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android 5.0(API21)-6.0(API23)/10(API29)-
            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_required_access, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.usb_write_permission_title);
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any failure to launch the picker is only printed, leaving the screen on the
                    // connecting message.
                    try {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(intent, REQUEST_GET_PERMISSION_USB);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showMsgWritePermissionDoseNotGoWell();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void checkUSBDevice(List<UriPermission> permissions) {
        // onNext replaces mURI and mPath only for a non-null pair, and onComplete then branches on
        // mURI: a URI, including one kept from an earlier check, starts listing, while none asks
        // for the grant.
        DisposableSubscriber<Pair<Uri,String>> disposable2 = new DisposableSubscriber<Pair<Uri,String>>() {
            @Override
            public void onComplete() {
                if (mURI != null) {
                    createBackupList();
                } else {
                    showDialogForStoragePermission(USBBackupActivity.this);
                }
            }

            @Override
            public void onError(Throwable t) {
                Log.i(TAG, "Check:onError/" + t.getMessage());
                mTvMessage.setText(R.string.str_error_connect_usb_memory);
                mTvProgress.setText("");
                mPrepareProgressBar.setProgress(0);
                mPrepareProgressBar.setVisibility(View.INVISIBLE);
                if (t instanceof NullPointerException && "The mapper function returned a null value.".equals(t.getMessage())) {
                    recordAnalytics("USBMemory not found:02", mIsFull?"full":"diff");
                } else {
                    String error = getStackTrace(t);
                    recordAnalytics("UNKNOWN_ERROR:02:" + error, mIsFull?"full":"diff");
                }
            }

            @Override
            public void onNext(Pair<Uri, String> pair) {
                if (pair != null) {
                    mURI = pair.first;
                    mPath = pair.second;
                }
            }
        };

        CompositeDisposable mCompositeDisposable = mCompositeDisposableBackup;
        Disposable disposeable2 = mUSB.checkUSBDeviceFlowable(permissions)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposable2);

        mCompositeDisposable.add(disposeable2);
    }

    private void createBackupList() {
        // Starts a new preparation run: clears the completion and playlist flags and the start
        // time, reads capacity and empties the source map before refilling it.
        mComplete = false;
        mUpdateSlist = false;
        mBackupStartTime = 0;

        // リストアップ済みのデータをクリア
        mUSBMemorySize = mUSB.getUSBStorageMaxSize(this, mPath, mURI);
        mSrcBackupTrackMap.clear();

        // バックアップ元の音楽データ一覧に登録
        mTvMessage.setText(R.string.str_confirm_terminal_cdreco);
        mTvProgress.setText("");
        mPrepareProgressBar.setProgress(0);
        mPrepareProgressBar.setVisibility(View.VISIBLE);

        DisposableSubscriber<Pair<BackupTrack, Integer>> disposable3 = new DisposableSubscriber<Pair<BackupTrack, Integer>>() {
            @Override
            public void onComplete() {
                // An empty source list ends on the message layout with no backup offered.
                if (mSrcBackupTrackMap.size() > 0) {
                    getFileList();
                } else {
                    // バックアップ元が無い場合
                    mTvMessage.setText(R.string.str_error_backup_not_data);
                    mBtnEject.setVisibility(View.INVISIBLE);
                    mBtnPermission.setVisibility(View.INVISIBLE);
                    mTvProgress.setText("");
                    mPrepareProgressBar.setVisibility(View.INVISIBLE);
                    mPrepareProgressBar.setProgress(0);
                    changeViewMode(POS_MESSSAGE);
                }
            }

            @Override
            public void onError(Throwable t) {
                Log.i(TAG, "List:onError/" + t.getMessage());
                mTvMessage.setText(R.string.str_error_read_data_terminal);
                mTvProgress.setText("");
                mPrepareProgressBar.setProgress(0);
                mPrepareProgressBar.setVisibility(View.INVISIBLE);

                String error = getStackTrace(t);
                recordAnalytics("UNKNOWN_ERROR:03:" + error, mIsFull?"full":"diff");
            }

            @Override
            public void onNext(Pair<BackupTrack, Integer> pair) {
                BackupTrack track = pair.first;
                if (track != null) {
                    // A repeated key replaces the earlier track but keeps its first position, as
                    // LinkedHashMap does on re-insertion.
                    mSrcBackupTrackMap.put(track.getKey(), track);

                    if (!TextUtils.isEmpty(track.getAudioFile())) {
                        String[] audio = track.getAudioFile().split("/");
                        String audiofile = audio[audio.length - 1];
                    }
                }

                // pair.second is a percentage, matching the setMax(100) in initUSBBackupActivity.
                String progress = String.valueOf(pair.second) + "%";
                mTvProgress.setText(progress);
                mPrepareProgressBar.setProgress(pair.second);
            }
        };

        CompositeDisposable mCompositeDisposable = mCompositeDisposableBackup;
        Disposable disposeable3 = mUSB.createBackupListFlowable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposable3);

        mCompositeDisposable.add(disposeable3);
    }

    /**
     * Reads the backup folder on the memory; onNext stores the folder map and file list, and
     * onComplete chooses between comparison and a new backup.
     */
    private void getFileList() {
        // USBが正しい場合は、バックアップフォルダのファイルを取得する
        mTvMessage.setText(R.string.str_confirm_usb_memory);
        mTvProgress.setText("");
        mPrepareProgressBar.setProgress(0);
        mPrepareProgressBar.setVisibility(View.VISIBLE);

        DisposableSubscriber<Pair<HashMap<String,DocumentFile>,List<FileData>>> disposable4 = new DisposableSubscriber<Pair<HashMap<String,DocumentFile>,List<FileData>>>() {
            @Override
            public void onComplete() {
                // Emptied on both paths so backed-up tracks from an earlier run cannot reach the
                // comparison, the button choice or the full-backup counts.
                mDestBackedUpTrackMap.clear();
                if (mBackedUpFolderFileDataList != null) {
                    getBackedupData();
                } else {
                    // 新規バックアップ --> すべてのデータが追加
                    mAddTrackMap.clear();
                    mDelTrackMap.clear();
                    mAddTrackMap.putAll(mSrcBackupTrackMap);
                    getBackupByterate();
                }
            }

            @Override
            public void onError(Throwable t) {
                Log.i(TAG, "File:onError/" + t.getMessage());
                mTvMessage.setText(R.string.str_error_read_data_backup);
                mTvProgress.setText("");
                mPrepareProgressBar.setProgress(0);
                mPrepareProgressBar.setVisibility(View.INVISIBLE);

                if (t instanceof NullPointerException && "The mapper function returned a null value.".equals(t.getMessage())) {
                    recordAnalytics("USBMemory not found:04", mIsFull?"full":"diff");
                } else {
                    String error = getStackTrace(t);
                    recordAnalytics("UNKNOWN_ERROR:04:" + error, mIsFull?"full":"diff");
                }
            }

            @Override
            public void onNext(Pair<HashMap<String,DocumentFile>,List<FileData>> pair) {
                mBackedUpFolderMap = pair.first;
                mBackedUpFolderFileDataList = pair.second;
            }
        };

        CompositeDisposable mCompositeDisposable = mCompositeDisposableBackup;
        Disposable disposeable4 = mUSB.getFileListFromBackupFolderFlowable(mURI)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposable4);

        mCompositeDisposable.add(disposeable4);
    }

    /**
     * Reads the backed-up tracks from the folder data found by getFileList into
     * mDestBackedUpTrackMap, then starts the comparison.
     */
    private void getBackedupData() {
        mTvMessage.setText(R.string.str_confirm_usb_memory);
        mTvProgress.setText("");
        mPrepareProgressBar.setProgress(0);
        mPrepareProgressBar.setVisibility(View.VISIBLE);

        DisposableSubscriber<Pair<BackupTrack, Integer>> disposable5 = new DisposableSubscriber<Pair<BackupTrack, Integer>>() {
            @Override
            public void onComplete() {
                compareBackup();
            }

            @Override
            public void onError(Throwable t) {
                Log.i(TAG, "Backed:onError/" + t.getMessage());
                mTvMessage.setText(R.string.str_error_read_data_backup);
                mTvProgress.setText("");
                mPrepareProgressBar.setProgress(0);
                mPrepareProgressBar.setVisibility(View.INVISIBLE);

                String error = getStackTrace(t);
                recordAnalytics("UNKNOWN_ERROR:05:" + error, mIsFull?"full":"diff");
            }

            @Override
            public void onNext(Pair<BackupTrack, Integer> pair) {
                BackupTrack track = pair.first;
                if (track != null) {
                    // Same replace-by-key rule as the source map.
                    mDestBackedUpTrackMap.put(track.getKey(), track);

                    if (!TextUtils.isEmpty(track.getAudioFile())) {
                        String[] audio = track.getAudioFile().split("/");
                        String audiofile = audio[audio.length - 1];
                    }

                }

                String progress = String.valueOf(pair.second) + "%";
                mTvProgress.setText(progress);
                mPrepareProgressBar.setProgress(pair.second);
            }
        };

        CompositeDisposable mCompositeDisposable = mCompositeDisposableBackup;
        Disposable disposeable5 = mUSB.getBackedUpDataFromBackupFolderFlowable(mURI, mBackedUpFolderMap, mBackedUpFolderFileDataList)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposable5);

        mCompositeDisposable.add(disposeable5);
    }

    /**
     * mUSB fills mAddTrackMap and mDelTrackMap from the source and backed-up maps; this subscriber
     * only shows percent progress and continues on completion.
     */
    private void compareBackup() {
        // バックアップ済みのデータを比較
        mAddTrackMap.clear();
        mDelTrackMap.clear();

        mTvMessage.setText(R.string.str_compare_data);
        mTvProgress.setText("");
        mPrepareProgressBar.setProgress(0);
        mPrepareProgressBar.setVisibility(View.VISIBLE);

        DisposableSubscriber<Pair<Integer, Integer>> disposable6 = new DisposableSubscriber<Pair<Integer, Integer>>() {
            @Override
            public void onComplete() {
                Log.i(TAG, ">>> ADD:" + mAddTrackMap.size() + ", DEL:" + mDelTrackMap.size());
                getBackupByterate();
            }

            @Override
            public void onError(Throwable t) {
                Log.i(TAG, "Compare:onError/" + t.getMessage());
                String error = getStackTrace(t);
                recordAnalytics("UNKNOWN_ERROR:06:" + error, mIsFull?"full":"diff");
            }

            @Override
            public void onNext(Pair<Integer, Integer> pair) {
                String progress = String.valueOf(pair.second) + "%";
                mTvProgress.setText(progress);
                mPrepareProgressBar.setProgress(pair.second);
            }
        };

        CompositeDisposable mCompositeDisposable = mCompositeDisposableBackup;
        Disposable disposeable6 = mUSB.compareBackupDataFlowable(mSrcBackupTrackMap, mDestBackedUpTrackMap, mAddTrackMap, mDelTrackMap)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposable6);

        mCompositeDisposable.add(disposeable6);
    }

    private void getBackupByterate() {
        // The list is rebuilt each run so tracks from an earlier run are not counted twice; delete
        // entries go first.
        mBackupTrackList.clear();
        if (mDelTrackMap.size() > 0) {
            mBackupTrackList.addAll(mDelTrackMap.values());
        }
        mBackupTrackList.addAll(mSrcBackupTrackMap.values());

        DisposableSubscriber<Long> disposable7 = new DisposableSubscriber<Long>() {
            @Override
            public void onComplete() {
                checkUpdateSList();
            }

            @Override
            public void onError(Throwable t) {
                Log.i(TAG, "Byterate:onError/" + t.getMessage());
                mTvMessage.setText(R.string.str_error_write_test_usb_memory);
                mTvProgress.setText("");
                mPrepareProgressBar.setProgress(0);
                mPrepareProgressBar.setVisibility(View.INVISIBLE);

                String error = getStackTrace(t);
                recordAnalytics("UNKNOWN_ERROR:07:" + error, mIsFull?"full":"diff");
            }

            @Override
            public void onNext(Long bytePerMSec) {
                // Both estimates use the measured rate: 200,000,000 differential bytes at 4,000
                // bytes/ms give 50,000 ms.
                Pair<Long,Long> size = getBackupSize(mBackupTrackList);
                mBackupSize = size.first.longValue();
                mBackupTime = getBackupTime(mBackupSize, bytePerMSec);
                Log.i(TAG, "======> " + bytePerMSec + " byte/msec, totalSize=" + mBackupSize+ ", totalTime=" + mBackupTime);

                mBackupFullSize = size.second.longValue();
                mBackupFullTime = getBackupTime(mBackupFullSize, bytePerMSec);
            }
        };

        CompositeDisposable mCompositeDisposable = mCompositeDisposableBackup;
        Disposable disposeable7 = mUSB.getBackupByteRateFlowable(mURI)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposable7);

        mCompositeDisposable.add(disposeable7);
    }

    private void checkUpdateSList() {
        // バックアップ時にプレイリスト(SLIST)を更新するかのチェック
        DisposableSubscriber<Boolean> disposable8 = new DisposableSubscriber<Boolean>() {
            @Override
            public void onComplete() {
                confirmBackup();
            }

            @Override
            public void onError(Throwable t) {
                Log.i(TAG, "SLIST:onError/" + t.getMessage());
                mTvMessage.setText(R.string.str_error_read_data_backup);
                mTvProgress.setText("");
                mPrepareProgressBar.setProgress(0);
                mPrepareProgressBar.setVisibility(View.INVISIBLE);

                String error = getStackTrace(t);
                recordAnalytics("UNKNOWN_ERROR:08:" + error, mIsFull?"full":"diff");
            }

            @Override
            public void onNext(Boolean s) {
                mUpdateSlist = s.booleanValue();
            }
        };

        CompositeDisposable mCompositeDisposable = mCompositeDisposableBackup;
        Disposable disposeable8 = mUSB.checkUpdateSlistFlowable(mBackedUpFolderMap)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposable8);

        mCompositeDisposable.add(disposeable8);
    }

    private void confirmBackup() {
        // Free space comes from mUSB given the delete and backed-up maps; onNext chooses the
        // buttons, applies the battery rule and fills the summary.
        DisposableSubscriber<Pair<Long,Long>> disposable9 = new DisposableSubscriber<Pair<Long,Long>>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable t) {
                Log.i(TAG, "Size:onError/" + t.getMessage());
                mTvMessage.setText(R.string.str_error_read_data_backup);
                mTvProgress.setText("");
                mPrepareProgressBar.setProgress(0);
                mPrepareProgressBar.setVisibility(View.INVISIBLE);

                String error = getStackTrace(t);
                recordAnalytics("UNKNOWN_ERROR:09:" + error, mIsFull?"full":"diff");
            }

            @Override
            public void onNext(Pair<Long,Long> se) {
                mPrepareProgressBar.setVisibility(View.INVISIBLE);
                mTvProgress.setText("");

                // The differential button shows when anything would change. The full button is
                // hidden only when nothing is backed up yet, since the differential then writes
                // everything; with no changes only the full button shows. A first backup of 50
                // tracks has 50 adds and no backed-up tracks, so only the differential appears.
                if (mAddTrackMap.size() > 0 || mDelTrackMap.size() > 0 || mUpdateSlist) {
                    mBtnBackup.setVisibility(View.VISIBLE);
                    if (mDestBackedUpTrackMap.size() == 0) {
                        // 全体バックアップボタンなし
                        mBtnFullBackup.setVisibility(View.GONE);
                    } else {
                        // 全体バックアップボタン
                        mBtnFullBackup.setVisibility(View.VISIBLE);
                    }
                } else {
                    // 差分ボタンなし
                    mBtnBackup.setVisibility(View.GONE);
                    mBtnFullBackup.setVisibility(View.VISIBLE);
                }

                // バッテリー状態のチェック
                if (mBattery >= 0.5)
                {
                    // バッテリーOK
                    mFreeSize = se.first.longValue();
                    // The free sizes are stored only when the battery allows a backup;
                    // checkStorageCapacity compares against them.
                    mFreeSizeAll = se.second.longValue();
                    mTvMusicCnt.setText(mSrcBackupTrackMap.size()+ getString(R.string.tab_music));
                    mTvNewCnt.setText(mAddTrackMap.size()+ getString(R.string.tab_music));

                    int delCnt = 0;
                    if (mDelTrackMap != null)
                        delCnt = mDelTrackMap.size();
                    mTvDelCnt.setText(delCnt + getString(R.string.tab_music));
                    // mTvBackupTime receives the full-backup size and mTvBackupAddTime the
                    // differential size, both in MB.
                    mTvBackupTime.setText(dispBackupSize(mBackupFullSize));
                    mTvBackupAddTime.setText(dispBackupSize(mBackupSize));
                    mTvBackupPlaylist.setText(getString(mUpdateSlist ? R.string.str_backup_playlist_changed : R.string.str_backup_playlist_no_changed));

                    changeViewMode(POS_START_BACKUP);
                } else {
                    // バッテリーNG
                    mTvMessage.setText(R.string.dialog_battery_shortage_for_backup);
                    changeViewMode(POS_MESSSAGE);

                    recordAnalytics("BATTERY_SHORTAGE", mIsFull?"full":"diff");
                }
            }
        };

        CompositeDisposable mCompositeDisposable = mCompositeDisposableBackup;
        Disposable disposeable9 = mUSB.getBackupDiskCapacityFlowable(mPath, mURI, mDelTrackMap, mDestBackedUpTrackMap)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposable9);

        mCompositeDisposable.add(disposeable9);
    }

    private void checkStorageCapacity(boolean isFull) {
        // 空き容量は500MBの余裕を残す
        if (isFull) {
            // The margin is 524,288,000 bytes, 500 × 1024 × 1024. A 3,000,000,000-byte full backup
            // needs more than 3,524,288,000 free bytes; an exact match fails because the test is
            // strict.
            if ((mBackupFullSize + 524288000L) < mFreeSizeAll) {
                execBackup(true);
            } else {
                String message = getString(R.string.str_error_backup_free_size) + dispBackupSize(mBackupFullSize);
                mTvMessage.setText(message);
                changeViewMode(POS_MESSSAGE);

                recordAnalytics("SPACE_SHORTAGE", "full");
            }
        } else {
            if ((mBackupSize + 524288000L) < mFreeSize) {
                execBackup(false);
            } else {
                String message = getString(R.string.str_error_backup_free_size) + dispBackupSize(mBackupSize);
                mTvMessage.setText(message);
                changeViewMode(POS_MESSSAGE);

                recordAnalytics("SPACE_SHORTAGE", "diff");
            }
        }
    }

    private void execBackup(boolean isFull) {
        // バックアップ開始
        mBackupStartTime = System.currentTimeMillis();
        mIsWriteAccess = true;

        // Full runs count every source track as added and every backed-up track as deleted, with
        // none kept. A differential with 120 source and 20 added tracks shows 100 already backed
        // up.
        mAddMaxCnt = (isFull) ? mSrcBackupTrackMap.size() : mAddTrackMap.size();
        mDelMaxCnt = (isFull) ? mDestBackedUpTrackMap.size() : mDelTrackMap.size();
        mBackedUpCnt = (isFull) ? 0 : (mSrcBackupTrackMap.size() - mAddTrackMap.size());
        mAddCnt = 0;
        mDelCnt = 0;

        if (isFull) {
            // A full run copies the full estimates so the countdown in onNext starts from the full
            // size.
            mBackupSize = mBackupFullSize;
            mBackupTime = mBackupFullTime;
        }
        mIsFull = isFull;
        mTotalBackupSize = mBackupSize;
        // Emptied so finishBackup writes only entries from this run.
        mFileDataList.clear();

        // プログレスの初期化
        mTvProgress2.setText("");
        mTvMusicCnt2.setText(mSrcBackupTrackMap.size() + getString(R.string.tab_music));
        mTvBackupCnt2.setText(mBackedUpCnt + getString(R.string.tab_music));
        mTvNewCnt2.setText(mAddCnt + "/" + mAddMaxCnt + getString(R.string.tab_music));
        mTvDelCnt2.setText(mDelCnt + "/" + mDelMaxCnt + getString(R.string.tab_music));
        mTvBackupTime2.setText(dispBackupSize(mBackupSize));
        changeViewMode(POS_EXEC_BACKUP);

        // バックアップ処理の実行
        DisposableSubscriber<Pair<BackupTrack, Integer>> disposable10 = new DisposableSubscriber<Pair<BackupTrack, Integer>>() {
            @Override
            public void onComplete() {
                finishBackup(BACKUP_STATUS_COMPLETE);
            }

            @Override
            public void onError(Throwable t) {
                Log.i(TAG, "Backup:onError/" + t.getMessage());
                mTvMessage.setText(R.string.str_backup_error);
                mBtnEject.setVisibility(View.VISIBLE);
                changeViewMode(POS_MESSSAGE);

                String error = getStackTrace(t);
                recordAnalytics("UNKNOWN_ERROR:10:" + error, mIsFull?"full":"diff");
            }

            @Override
            public void onNext(Pair<BackupTrack, Integer> p) {
                long time = p.first.getTransferTime();
                FileData audioFileData = p.first.getAudioFileData();
                FileData mdFileData = p.first.getMetaDataFileData();
                FileData imageFileData = p.first.getImageFileData();

                // Delete entries add no file data. Other tracks add audio and metadata entries,
                // plus the image only when its path is non-empty; these are the list finishBackup
                // writes.
                if (p.first.getMode() == BackupTrack.MODE_DELETE) {
                    // ファイルの削除のみ
                } else {
                    mFileDataList.add(audioFileData);
                    mFileDataList.add(mdFileData);
                    if (imageFileData != null && !TextUtils.isEmpty(imageFileData.filelist_path)) {
                        mFileDataList.add(imageFileData);
                    }
                }

                long byte_per_msec = 0;
                // Only these two modes advance a counter, so other modes change neither progress
                // count.
                switch(p.first.getMode()) {
                    case BackupTrack.MODE_CREATE: // 追加
                    {
                        mAddCnt++;
                        break;
                    }
                    case BackupTrack.MODE_DELETE: // 削除
                    {
                        mDelCnt++;
                        break;
                    }
                }

                // Remaining bytes drop by what this track wrote, clamped at zero: 1,000,000
                // remaining minus a 1,500,000-byte track gives 0, and the time estimate becomes 0.
                if (p.first.getMode() == BackupTrack.MODE_CREATE) {
                    long _backupSize = audioFileData.filelist_size + mdFileData.filelist_size;
                    if (imageFileData != null) {
                        _backupSize += imageFileData.filelist_size;
                    }

                    mBackupSize -= _backupSize;
                    if (mBackupSize < 0) {
                        mBackupSize = 0;
                    }

                    // Integer bytes per millisecond for the track just written, e.g. 3,000,000
                    // bytes in 600 ms gives 5,000. A track written within one millisecond counts as 1 ms.
                    byte_per_msec = _backupSize/Math.max(time, 1);
                    if (mBackupSize > 0) {
                        mBackupTime = getBackupTime(mBackupSize, byte_per_msec);
                    } else {
                        mBackupTime = 0;
                    }
                }

                // p.second is the overall percentage shown on the execution layout.
                mBackupProgressBar.setProgress(p.second);

                String progress = String.valueOf(p.second) + "%";
                mTvProgress2.setText(progress);
                mTvMusicCnt2.setText(mSrcBackupTrackMap.size() + getString(R.string.tab_music));
                mTvBackupCnt2.setText(mBackedUpCnt + getString(R.string.tab_music));
                mTvNewCnt2.setText(mAddCnt + "/" + mAddMaxCnt + getString(R.string.tab_music));
                mTvDelCnt2.setText(mDelCnt + "/" + mDelMaxCnt + getString(R.string.tab_music));
                mTvBackupTime2.setText(dispBackupSize(mBackupSize));

                Log.i(TAG, "===> Backup " +
                        String.valueOf(p.second) +
                        "%, " +
                        String.format("%06d", p.first.getPrefix()) +
                        ", " +
                        byte_per_msec +
                        "byte/msec, " +
                        time +
                        "msec, " +
                        mBackupSize +
                        "byte, " +
                        mFileDataList.size());
            }
        };

        CompositeDisposable mCompositeDisposable = mCompositeDisposableBackup;
        // The same mFileDataList instance is handed to the backup stream and filled here in
        // onNext.
        Disposable disposeable10 = mUSB.execBackupFlowable(mURI, isFull, mBackedUpFolderMap, mSrcBackupTrackMap, mDestBackedUpTrackMap, mBackupTrackList, mFileDataList)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposable10);

        mCompositeDisposable.add(disposeable10);
    }

    private void finishBackup(final int status) {
        // Every status first writes the collected mFileDataList through createFileListFlowable and
        // only then shows its message, so a cancel or battery stop still writes entries for tracks
        // handled so far.
        DisposableSubscriber<Boolean> disposable11 = new DisposableSubscriber<Boolean>() {
            @Override
            public void onComplete() {
                switch(status) {
                    case BACKUP_STATUS_CANCEL: {
                        mTvMessage.setText(R.string.str_error_backup_stop);
                        mBtnEject.setVisibility(View.VISIBLE);
                        changeViewMode(POS_MESSSAGE);
                        recordAnalytics("CANCEL", mIsFull?"full":"diff");
                        break;
                    }
                    case BACKUP_STATUS_BATTERY: {
                        mTvMessage.setText(R.string.str_error_backup_battery_short_min);
                        mBtnEject.setVisibility(View.INVISIBLE);
                        mBtnPermission.setVisibility(View.INVISIBLE);
                        mTvProgress.setText("");
                        mPrepareProgressBar.setVisibility(View.INVISIBLE);
                        mPrepareProgressBar.setProgress(0);
                        changeViewMode(POS_MESSSAGE);
                        // The receiver can reach this during preparation, so a battery stop is
                        // reported only when writing had begun.
                        if (mIsWriteAccess) {
                            recordAnalytics("BATTERY_SHORTAGE", mIsFull?"full":"diff");
                        }
                        break;
                    }
                    case BACKUP_STATUS_COMPLETE: {
                        // バックアップ完了
                        mTvMessage.setText(R.string.str_backup_complete);
                        mBtnEject.setVisibility(View.VISIBLE);
                        changeViewMode(POS_MESSSAGE);

                        recordAnalytics("FINISH", mIsFull?"full":"diff");
                        // Enables the RESULT_OK return in onKeyDown.
                        mComplete = true;
                        break;
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                Log.i(TAG, "Finish:onError/" + t.getMessage());
                mTvMessage.setText(R.string.str_backup_error);
                mBtnEject.setVisibility(View.VISIBLE);
                changeViewMode(POS_MESSSAGE);

                String error = getStackTrace(t);
                recordAnalytics("UNKNOWN_ERROR:11:" + error, mIsFull?"full":"diff");
            }

            @Override
            public void onNext(Boolean r) {
            }
        };

        CompositeDisposable mCompositeDisposable = mCompositeDisposableBackup;
        Disposable disposeable11 = mUSB.createFileListFlowable(mBackedUpFolderMap, mFileDataList)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposable11);

        mCompositeDisposable.add(disposeable11);
    }

    private void recordAnalytics(String error, String mode) {
        MyApplication app = (MyApplication) getApplication();
        // Any event except an unknown error ends the write state, so after an unknown error a
        // later detach still reports DEVICE_DETACHED.
        if (mIsWriteAccess) {
            if (!error.startsWith("UNKNOWN_ERROR:")) mIsWriteAccess = false;
        }

        long time = 0;
        long endtime = System.currentTimeMillis();
        // Duration in whole seconds: a start 10,400 ms earlier gives 10. Resetting the start time
        // means only the first event after a start carries a duration.
        if (mBackupStartTime > 0)
            time = (endtime - mBackupStartTime) / 1000;
        mBackupStartTime = 0;
        double size = mTotalBackupSize;
        double cap = mUSBMemorySize;

        HashMap<String, String> param = new HashMap<>();
        param.put("ope", "0");
        // The mode label is sent only with a non-zero duration, so events before a backup, or
        // within a second of its start, carry no "flg".
        if (time != 0) {
            param.put("flg", mode);
        }
        param.put("err", error);
        param.put("model", mModelName);
        param.put("serial", mSerialNumber);

        HashMap<String, Double> values = new HashMap<>();
        values.put("duration", (double) time);
        values.put("size", size);
        values.put("cap", cap);

        // Each event is recorded and submitted at once rather than batched here.
        app.analyticsManager.recordLog("usb_backup", param, values);
        app.analyticsManager.submitLog();
        Log.i(TAG, "recordAnalytics: " + error + ", " + mode);
    }

    /**
     * A full backup needs this confirmation and then the erase warning before the capacity check.
     */
    private void showConfirmFullBackup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.str_confirm_start_full_backup);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 全データバックアップの警告
                showConfirmEraseAllDataForFullBackup();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // no
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showConfirmEraseAllDataForFullBackup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.str_confirm_erase_memory);
        builder.setPositiveButton(R.string.str_erase, new DialogInterface.OnClickListener() {
            // Only this second confirmation starts the full capacity check and backup.
            public void onClick(DialogInterface dialog, int whichButton) {
                // 全データバックアップ
                checkStorageCapacity(true);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // no
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showConfirmStartBackup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.str_confirm_start_backup);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A differential needs one confirmation before the free-space check.
                checkStorageCapacity(false);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // no
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showConfirmStopBackup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.str_confirm_stop_backup);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Clearing first stops the running backup; the finishBackup subscription added
                // afterwards is kept because clear() leaves the container usable.
                mCompositeDisposableBackup.clear();
                finishBackup(BACKUP_STATUS_CANCEL);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // no
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showSystemUIUSBStorage() {
        String DocumentPrimaryPath = "";
        if (!mURI.toString().startsWith("file://")) {
            DocumentFile df = DocumentFile.fromTreeUri(this, mURI);
            DocumentPrimaryPath = DocumentsContract.getDocumentId(df.getUri()).replace(":", "");
        }

        startActivityForResult(mUSB.createPublicVolumeSettingsActivityIntent(DocumentPrimaryPath), REQUEST_DISCONNECT_USB);
    }

    private void initUSBBackupActivity() {
        // The receiver is registered first; ACTION_BATTERY_CHANGED is sticky, so the current
        // battery state arrives soon after registration without waiting for a change.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mBroadcastReceiver, filter);

        mLayoutMessage = (FrameLayout)findViewById(R.id.layout_message);
        mLayoutBackupStart = (FrameLayout)findViewById(R.id.layout_start_backup);
        mLayoutBackupExec = (FrameLayout)findViewById(R.id.layout_exec_backup);

        mTvMessage = (TextView)findViewById(R.id.tv_message);
        mTvProgress = (TextView)findViewById(R.id.tv_progress);
        mTvProgress2 = (TextView)findViewById(R.id.tv_progress2);
        mTvMusicCnt = (TextView)findViewById(R.id.tv_audio_data_s);
        mTvNewCnt = (TextView)findViewById(R.id.tv_new_data_s);
        mTvDelCnt = (TextView)findViewById(R.id.tv_del_data_s);
        mTvBackupTime = (TextView)findViewById(R.id.tv_backup_time_s);
        mTvBackupAddTime = (TextView)findViewById(R.id.tv_backup_add_time_s);
        mTvBackupPlaylist = (TextView)findViewById(R.id.tv_backup_playlist_s);

        mTvMusicCnt2 = (TextView)findViewById(R.id.tv_audio_data_s2);
        mTvBackupCnt2 = (TextView)findViewById(R.id.tv_backuped_data_s2);
        mTvNewCnt2 = (TextView)findViewById(R.id.tv_new_data_s2);
        mTvDelCnt2 = (TextView)findViewById(R.id.tv_del_data_s2);
        mTvBackupTime2 = (TextView)findViewById(R.id.tv_backup_time_s2);

        mPrepareProgressBar = (ProgressBar)findViewById(R.id.prepare_progress_bar);
        mBackupProgressBar = (ProgressBar)findViewById(R.id.backup_progress_bar);

        mBtnBackup = (Button)findViewById(R.id.btn_start_backup);
        mBtnFullBackup = (Button)findViewById(R.id.btn_start_full_backup);
        mBtnCancel = (Button)findViewById(R.id.btn_cancel_backup);
        mBtnEject = (Button)findViewById(R.id.btn_eject);
        mBtnPermission = (Button)findViewById(R.id.btn_permission);

        mBtnBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmStartBackup();
            }
        });

        mBtnFullBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmFullBackup();
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmStopBackup();
            }
        });

        mBtnEject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSystemUIUSBStorage();
            }
        });

        mBtnPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForStoragePermission(USBBackupActivity.this);
            }
        });

        // Both bars run 0 to 100 because every stream reports progress as a percentage.
        mPrepareProgressBar.setMax(100);
        mBackupProgressBar.setMax(100);

        mBtnEject.setVisibility(View.INVISIBLE);
        mBtnPermission.setVisibility(View.INVISIBLE);
        changeViewMode(POS_MESSSAGE);

        // mUSB must exist before the device scan, since attachedUSBDevice reaches checkUSBDevice
        // and createBackupList through it.
        mUSB = new USBDataGenerator(this, getApplicationContext());

        // USBが既に接続されているか
        mUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
        if (mUsbManager != null) {
            // Devices already plugged in send no attach broadcast, so they are processed here;
            // each device of interface class 8 starts its own check.
            HashMap<String,UsbDevice> deviceList = mUsbManager.getDeviceList();
            if (deviceList.size() > 0) {
                for(Map.Entry<String,UsbDevice> entry : deviceList.entrySet()) {
                    if (entry != null) {
                        Log.i(TAG, "==>Found usb device " + entry.getKey());
                        attachedUSBDevice(this,entry.getValue());
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication application = (MyApplication) getApplication();
        // Installs the application's handler for uncaught exceptions on every thread.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(application));

        setContentView(R.layout.activity_backup_usb);

        // Asks for WRITE_EXTERNAL_STORAGE below API 16 and READ_EXTERNAL_STORAGE otherwise; setup
        // waits for onPermissionResult when it is not yet granted.
        if (ContextCompat.checkSelfPermission(this, Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Manifest.permission.WRITE_EXTERNAL_STORAGE:Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(PermissionType.EXTERNAL_STORAGE, this);
        } else {
            initUSBBackupActivity();
        }
    }

    @Override
    public void onPermissionResult(int resultCode, PermissionType permissionType) {
        if (resultCode == PackageManager.PERMISSION_GRANTED) {
            initUSBBackupActivity();
        } else {
            // Without storage permission the screen closes, since no view or receiver was set up.
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters only when setup ran, because an activity finished after a permission refusal
        // never registered the receiver.
        if (mUSB != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        // Disposing cancels any running step and makes later additions dispose at once.
        mCompositeDisposableBackup.dispose();

        // バックライト解除
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // A granted tree keeps read and write access so it appears in getPersistedUriPermissions
        // on the next connection; mPath comes from getStoragePath and listing restarts.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_GET_PERMISSION_USB) {
                // USBメモリにアクセス許可をだした
                Uri treeUri = resultData.getData();
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Log.i(TAG, ">>>> uri=" + treeUri.toString());

                // 許可ボタンは消す
                mBtnPermission.setVisibility(View.INVISIBLE);

                mURI = treeUri;
                mPath = USBDataGenerator.getStoragePath(USBBackupActivity.this, true).first;

                createBackupList();
            }
        } else {
            // Only non-OK results are handled for the eject flow: an unmounted memory hides the
            // eject button, and a mounted one starts the 500 ms polling dialog.
            if (requestCode == REQUEST_GET_PERMISSION_USB) {
                // USBメモリにアクセス許可をだしていない
                showMsgWritePermissionDoseNotGoWell();
            } else if (requestCode == REQUEST_DISCONNECT_USB) {
                // USBメモリが抜かれたことの確認
                if (!mUSB.isMount(this, mURI, mPath)) {
                    mBtnEject.setVisibility(View.INVISIBLE);
                } else {
                    waitDisconnectUSBMemory(this);
                }
            }

            Log.i(TAG, "requestCode=" + requestCode + ", resultCode=" + resultCode + ", " + resultData);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // After a completed backup, back returns RESULT_OK with the completion extra;
                // otherwise back behaves as usual.
                if (mComplete) {
                    Intent intent = new Intent();
                    intent.putExtra("jp.wellavio.backuprestore.complete", mComplete);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    return false;
                }

                return super.onKeyDown(keyCode, msg);
        }

        return super.onKeyDown(keyCode, msg);
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // All branches run on the main thread, where the subscribers also deliver, so the
            // shared fields here are not touched concurrently with them.
            String action = intent.getAction();
            if(Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Charging or full counts as 1.0, so low battery can stop work only when
                // discharging or not charging. Level 8 of scale 100 gives 0.08, which clears all
                // steps and finishes with BACKUP_STATUS_BATTERY.
                mBattery = 1.0;
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

                if ((status == BatteryManager.BATTERY_STATUS_DISCHARGING)
                        || (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)) {
                    if ((status == BatteryManager.BATTERY_STATUS_DISCHARGING)
                            || (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)) {
                        mBattery = level*1.0/scale;
                        Log.i(TAG, "mBattery="+mBattery+", " + status);

                        if (mBattery <= 0.1) {
                            mCompositeDisposableBackup.clear();
                            finishBackup(BACKUP_STATUS_BATTERY);
                        }
                    }
                }
            } else if(ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    final boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if(permission) {
                        Log.i(TAG, ">>>>>>>>>EXTRA_PERMISSION_GRANTED !!");
                    } else {
                        Log.i(TAG, ">>>>>>>>>User has denied permission !!");
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Detaching a device of interface class 8 stops any step. During writing it is
                // reported as a failed backup; before writing the screen returns to the connect
                // prompt.
                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                synchronized (this) {
                    int interfaceClass = 0;
                    if (device.getInterfaceCount() > 0) {
                        interfaceClass = device.getInterface(0).getInterfaceClass();
                        if (interfaceClass == 8) {
                            Log.i(TAG, ">>>>>>>>>ACTION_USB_DEVICE_DETACHED:" + mIsWriteAccess);
                            mCompositeDisposableBackup.clear();

                            if (mIsWriteAccess) {
                                mTvMessage.setText(R.string.str_backup_error_disconnect_memory);
                                mBtnEject.setVisibility(View.INVISIBLE);
                                mBtnPermission.setVisibility(View.INVISIBLE);
                                mTvProgress.setText("");
                                mPrepareProgressBar.setVisibility(View.INVISIBLE);
                                mPrepareProgressBar.setProgress(0);
                                changeViewMode(POS_MESSSAGE);
                                recordAnalytics("DEVICE_DETACHED", mIsFull?"full":"diff");
                            } else {
                                mTvMessage.setText(R.string.str_connect_usb_memory);
                                mBtnEject.setVisibility(View.INVISIBLE);
                                mBtnPermission.setVisibility(View.INVISIBLE);
                                mTvProgress.setText("");
                                mPrepareProgressBar.setVisibility(View.INVISIBLE);
                                mPrepareProgressBar.setProgress(0);
                                changeViewMode(POS_MESSSAGE);
                            }

                            mIsWriteAccess = false;
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Attach uses the same path as the startup scan, restarting preparation for the
                // new device.
                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                synchronized (this) {
                    attachedUSBDevice(context, device);
                }
            }
        }
    };
}
