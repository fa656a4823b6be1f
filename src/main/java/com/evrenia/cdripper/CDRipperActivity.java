package com.evrenia.cdripper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrenia.cddb.CddbAlbumInfo;
import com.evrenia.cddb.CddbTask;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.oddcore.OddException;
import com.evrenia.permission.BaseActivity;

import java.io.File;

import jp.wellavio.cdreco.R;

/**
 * The phone's CD import screen: UsbAccessTask waits for the drive and an audio CD, CddbTask looks
 * the disc up, TrackListAdapter shows the tracks to check and edit, and DownloadTask imports the
 * checked ones, as the TV's SimpleMusicDriveFragment and SimpleMusicPlaybackFragment do.
 */
public class CDRipperActivity extends BaseActivity implements View.OnClickListener {

    /** The adapter's edit dialog; null while none is shown. */
    Dialog mDialog = null;

    private MyPreferences mPref;
    private Handler mHandler;
    private UsbAccessTask mUsbTask;
    private CddbTask mCddbTask;
    private AlbumItem mAlbumItem;
    private TrackListAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mTvMessage;
    private ListView mListView;
    private Button mBtnAllSelect;
    private Button mBtnImport;
    private boolean mResumed = false;
    private boolean mImporting = false;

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
        showTracks(false);

        if (!mPref.isCopyrightConfirm()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_copyright_title)
                    .setMessage(R.string.dialog_copyright)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_confirm, (dialog, which) -> mPref.putCopyrightConfirm(true))
                    .show();
        }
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
        mUsbTask.halt();
        if (mCddbTask != null) mCddbTask.halt();
    }

    private void showTracks(boolean show) {
        mListView.setVisibility(show ? View.VISIBLE : View.GONE);
        mBtnAllSelect.setVisibility(show ? View.VISIBLE : View.GONE);
        mBtnImport.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) UpdateAllSelectButton();
    }

    /** Select all while any audio track is unchecked, else clear; import only with a checked track. */
    public void UpdateAllSelectButton() {
        boolean all = true, any = false;
        if (mAlbumItem != null) {
            for (TrackItem track : mAlbumItem.mTrackItemList) {
                if (track.mDataTrack) continue;
                all &= track.mDownloadCheck;
                any |= track.mDownloadCheck;
            }
        }
        mBtnAllSelect.setText(all && any ? R.string.menu_all_unselect : R.string.menu_all_select);
        mBtnImport.setEnabled(any && !mImporting);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.all_selsect_button) {
            boolean check = mBtnAllSelect.getText().toString().equals(getString(R.string.menu_all_select));
            for (TrackItem track : mAlbumItem.mTrackItemList) {
                if (!track.mDataTrack) track.mDownloadCheck = check;
            }
            mAdapter.notifyDataSetChanged();
            UpdateAllSelectButton();
        } else if (v.getId() == R.id.btn_cdripper_import) {
            startImport();
        }
    }

    private final UsbAccessTask.IUsbAccessTaskCallbackListener mUsbListener = new UsbAccessTask.IUsbAccessTaskCallbackListener() {
        @Override
        public void onDiscReady() {
            mHandler.post(() -> {
                mAlbumItem = new AlbumItem(CDRipperActivity.this, mUsbTask.getCddaInfo());
                // the adapter counts the album's tracks, so it is attached once there is an album
                mAdapter.setAlbumItem(mAlbumItem);
                mListView.setAdapter(mAdapter);
                mProgressBar.setVisibility(View.GONE);
                mTvMessage.setText(mAlbumItem.mAlbumName);
                showTracks(true);
                if (mCddbTask == null) {
                    new File(getFilesDir(), "jacket.jpeg").delete();
                    mCddbTask = new CddbTask(CDRipperActivity.this, CddbTask.CddbMode.FIRST,
                            mUsbTask.getCddaInfo().GetTOCString(), mCddbListener);
                    mCddbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        @Override
        public void onNoDisc() {
            mHandler.post(() -> {
                if (mCddbTask != null) mCddbTask.halt();
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                mAlbumItem = null;
                mListView.setAdapter(null);
                showTracks(false);
            });
        }

        @Override
        public void onNotifyState(UsbAccessTask.WaitState state) {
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
            final boolean waiting = state == UsbAccessTask.WaitState.NONE || state == UsbAccessTask.WaitState.LOADING
                    || state == UsbAccessTask.WaitState.USED || state == UsbAccessTask.WaitState.PERMISSION_CHECK;
            mHandler.post(() -> {
                mProgressBar.setVisibility(waiting ? View.VISIBLE : View.GONE);
                if (msg != 0) mTvMessage.setText(msg);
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
            if (mAlbumItem == null) return;
            mAlbumItem.setCddbData(CDRipperActivity.this, info);
            mTvMessage.setText(mAlbumItem.mAlbumName);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFinish(String title, String artist, boolean cancelled) {
            mCddbTask = null;
        }
    };

    private void startImport() {
        mImporting = true;
        UpdateAllSelectButton();
        new DownloadTask(this, mAlbumItem, mUsbTask.getCddaInfo(), mUsbTask.getUsbCd(), false, new DownloadTask.DownloadTaskCallbackListener() {
            @Override
            public void onFinish(int rippedCount, int selectedCount) {
                endImport();
                Toast.makeText(CDRipperActivity.this, R.string.toast_download_complete, Toast.LENGTH_LONG).show();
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
                int canceled = selectedCount - rippedCount;
                if (canceled == 0 || isFinishing()) return;
                String msg;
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
                Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (battery == null) return false;
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                boolean charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                return !charging && level >= 0 && scale > 0 && level * 10 < scale;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void endImport() {
        mImporting = false;
        UpdateAllSelectButton();
    }
}
