package com.evrenia.playlist;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.documentfile.provider.DocumentFile;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.DetectionDataMove;
import com.evrenia.network.NasContentsDB;
import com.evrenia.network.ReloadTask;
import com.evrenia.permission.BaseFragmentActivity;
import com.evrenia.playlist.artisttabs.FragmentTabsControler;
import com.evrenia.util.AnalyticsEventManager;
import com.evrenia.util.UtilFunc;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.wellavio.cdreco.R;
import jp.wellavio.sdcardlib.business.usecase.SDRead;
import jp.wellavio.sdcardlib.business.usecase.SDWritableCheck;
import jp.wellavio.sdcardlib.data.storage.SDPreference;
import jp.wellavio.sdcardlib.presenters.dialog.SDCardListener;

public class PlayListActivity extends BaseFragmentActivity
        implements View.OnClickListener,
                   PlayListFragment.PlayListFragmentListener,
                   MenuItem.OnMenuItemClickListener,
                   BaseFragmentActivity.PermissionResultListener {
    private static final String TAG =
            PlayListActivity.class.getSimpleName();

    private PlayListActivity mActivity = null;
    private MyPreferences mMyPref = null;

    private LinearLayout mArtistTabsProgressBarLayout;

    private FragmentTabsControler mFragmentTabsControler;
    private AlertDialog mAlertSDCardExchange;

    private static Handler mHandler;


    private void firstLaunchApp() {
        MyPreferences myPref = new MyPreferences(this);

        if (myPref.isFirstLaunch()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            new ReloadTask(mActivity, new ReloadTask.ReloadCallback() {
                @Override
                public void onFinish(final boolean success, final boolean isCanceled) {
                    // The callback may arrive off the UI thread, so dialogs and onResume are
                    // posted through the handler.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (!success && !isCanceled) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.dialog_error);
                                builder.setMessage(R.string.dialog_db_faild);
                                builder.setPositiveButton("OK", null);
                                builder.show();
                            }

                            if (success && !isCanceled) {
                                if (myPref.getAnalyticsEventSubmit()) {
                                    getCDjorunalInformation();
                                } else {
                                    // onResume is called directly to refresh the list after the
                                    // reload.
                                    onResume();
                                }
                            } else {
                                onResume();
                            }
                        }
                    });
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The first-launch flag is cleared as soon as the reload starts, not when it finishes,
            // so a failed or cancelled reload is not retried on the next launch.
            myPref.setAppLaunched();
        }
    }

    private void integrateTairData() {
        if (!mMyPref.getTairIntegration()) {
            if (new TairScanDataFolder(this).hasTairData()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(R.string.dialog_integrate_tair_data);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Integration is marked done before the reload runs, so the user is not
                        // asked again even if the reload fails.
                        mMyPref.setKeyTairIntegration(true);

                        ReloadTask task =
                                new ReloadTask(mActivity, new ReloadTask.ReloadCallback() {
                                    @Override
                                    public void onFinish(final boolean success, final boolean isCanceled) {
                                        mHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (!success && !isCanceled) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                    builder.setTitle(R.string.dialog_error);
                                                    builder.setMessage(R.string.dialog_db_faild);
                                                    builder.setPositiveButton("OK", null);
                                                    builder.show();
                                                }
                                                // The broadcast and the completion dialog follow
                                                // even when the reload failed.
                                                sendBroadcastIntent();
                                                showEndIntegrateTair();
                                            }
                                        });
                                    }
                                });
                        task.setTairUpadte(true);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                builder.show();
            } else if (mMyPref.isFirstLaunch()) {
                firstLaunchApp();
            }
        }
    }

    private void showEndIntegrateTair() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.dialog_integrate_tair_complete);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();


                // The order matters: the list is refreshed first, then the counts are logged, then
                // first-launch handling runs.
                onResume();

                recordAnalytics();

                if (mMyPref.isFirstLaunch()) {
                    firstLaunchApp();
                }
            }
        });
        builder.show();
    }

    private void sendBroadcastIntent() {
        Intent intentKey = new Intent();

        final String ACTION_INTEGRATED_TO_CDRECO = "jp.wellavio.cdreco.action.integratedtocdreco";
        final String INTEGRATED_KEY = "integrationkey";
        intentKey.setAction(ACTION_INTEGRATED_TO_CDRECO); /** for cdreco*/
        intentKey.putExtra(INTEGRATED_KEY, ACTION_INTEGRATED_TO_CDRECO);
        // The broadcast is explicit to a receiver in another package. This flag delivers it even
        // if that app is in the stopped state.
        intentKey.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intentKey.setComponent(new ComponentName("ltd.co.tsutaya.tair", "com.evrenia.util.IntegratedCDRecoReceiver"));

        sendBroadcast(intentKey);
    }

    MyApplication mApplication;
    private void recordAnalytics() {

        NasContentsDB db = new NasContentsDB(this);
        List<TrackData> tracks = db.getTrackList(null);

        double cd_num = 0;
        double android_num = 0;
        double nas_num = 0;

        TrackData track;
        Iterator<TrackData> iter = tracks.iterator();
        while(iter.hasNext()) {
            track = iter.next();
            // Source flags are read by index: 0 counts as CD, 1 as NAS and 2 as Android.
            if(track.sources.get(2)) {
                android_num++;
            }
            if(track.sources.get(0)) {
                cd_num++;
            }
            if(track.sources.get(1)) {
                nas_num++;
            }
        }

        NasContentsDB.MusicCount2 count = db.getMusicSizeForCDRECO(null);

        double cd_size = count.useSize;
        double sd_size = count.useSizeForSD;
        int cdreco_size = count.cdrecoForSD;

        MyPreferences myPref = new MyPreferences(MyApplication.getAppContext());
        double free_size = UtilFunc.getFreeSize(myPref.GetMusicRootPath() + "/cdreco");

        HashMap<String, Double> parameters = new HashMap<String, Double>();
        parameters.put("cd_num", cd_num);
        parameters.put("itune_num", 0.0); // 未実装
        parameters.put("android_num", android_num);
        parameters.put("nas_num", nas_num);
        parameters.put("cd_size", cd_size);
        parameters.put("sd_size", sd_size);
        parameters.put("free_size", free_size);
        mApplication.analyticsManager.recordLog("list_update", null, parameters);
        mApplication.analyticsManager.submitLog();
    }

    private void recordAnalyticsForPlayList(ArrayList<TrackData> playlist, String title) {

        NasContentsDB db = new NasContentsDB(this);
        double playlistNum = db.getSearchCardList(null).size();

        HashMap<String, Double> parameters = new HashMap<String, Double>();
        parameters.put("playlist_num", playlistNum);

        MyApplication app = (MyApplication)getApplication();

        final int NUM_PAGE = 8;
        // Tracks are sent in pages of 8. For example, 19 tracks give ceil(19/8) = 3 log records
        // holding 8, 8 and 3 tracks. An empty playlist records nothing, but submitLog still runs.
        int chunks = (int)Math.ceil(playlist.size() / (double)NUM_PAGE);

        // One timestamp shared by every page, plus "seq", lets the pages of one playlist be
        // joined. Only page 0 carries the title.
        String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        for (int j=0; j<chunks; j++) {
            HashMap<String,String> additional = new HashMap<String, String>();
            additional.put("timestamp", timestamp);
            additional.put("seq", String.valueOf(j));
            if (j == 0) {
                additional.put("playlist", title);
            } else {
                additional.put("playlist", "");
            }
            for (int i=0; i<NUM_PAGE; i++) {

                int curIndex = j*NUM_PAGE+i;
                if (playlist.size() <= curIndex) {
                    break;
                }

                TrackData track = playlist.get(curIndex);
                String album = AnalyticsEventManager.getAlbum(track.Album);
                String artist = AnalyticsEventManager.getArtist(track.Artist);
                String trackTitle = AnalyticsEventManager.getTitle(track.Title);
                // The key suffix is the index within the page (0 to 7), not within the whole
                // playlist, so each record has the same key set.
                additional.put(String.format("%s_%d", "album", i), album);
                additional.put(String.format("%s_%d", "artist", i), artist);
                additional.put(String.format("%s_%d", "title", i), trackTitle);
            }
            app.analyticsManager.recordLog("playlist_view", additional, parameters);
        }
        app.analyticsManager.submitLog();
    }

    public FragmentTabsControler getFragmentTabsControler() {
        return mFragmentTabsControler;
    }

    public LinearLayout getmArtistTabsProgressBar() {
        return mArtistTabsProgressBarLayout;
    }

    private AlertDialog mBackupRecommendAlertDialog = null;
    private void checkAndShowBackupRecommendDialog() {
        // This avoids stacking a second recommendation dialog while one is already open.
        if (mBackupRecommendAlertDialog != null && mBackupRecommendAlertDialog.isShowing()) {
            return;
        }
        final MyPreferences pref = new MyPreferences(this);


        // A ripping count of 100 or more takes priority and returns early, so the date schedule is
        // not checked on this call. The count is reset only when the user presses OK.
        if (pref.getBackupRecommendRippingCount()>=100) {
            showBackupRecommendDialog(new Runnable() {
                @Override
                public void run() {
                    pref.setBackupRecommendRippingCount(0);
                }
            });
            return;
        }

        Calendar when = Calendar.getInstance();
        int todayDateInt = convertDateInt(when);
        int nextBackupRecomendDateInt = pref.getNextBackupRecommendDateInt();

        // Zero means no schedule is stored yet.
        if (nextBackupRecomendDateInt == 0) {
            // first run: schedule the first recommendation 180 days ahead
            when.add(Calendar.DAY_OF_MONTH, 180);

            pref.setNextBackupRecommendDateInt(convertDateInt(when));
        } else if (nextBackupRecomendDateInt < todayDateInt) {
            showBackupRecommendDialog(new Runnable() {
                @Override
                public void run() {
                    Calendar when = Calendar.getInstance();
                    when.add(Calendar.DAY_OF_MONTH, 180);
                    int dateInt = convertDateInt(when);
                    pref.setNextBackupRecommendDateInt(dateInt);
                }
            });
        }
    }

    private int convertDateInt(Calendar calendar) {
        // Calendar.MONTH is zero-based, so the value is year*10000 + monthIndex*100 + day; for
        // example, month index 2 and day 15 give year*10000 + 215. Month and day each fit in two
        // digits, so comparing these ints orders dates correctly even though the value is not a
        // calendar date string.
        return calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    private void showBackupRecommendDialog(final Runnable runnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.dialog_backup_recoomend);
        // The dialog is not cancelable, so OK is the only way out, and the runnable's reset or
        // reschedule happens only when the user acknowledges it.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(runnable);
            }
        });
        mBackupRecommendAlertDialog = builder.create();
        mBackupRecommendAlertDialog.show();
    }

    private DetectionDataMove mDetectionDataMove;

    private void grantPermissionSDCard(boolean isFlag) {
        SDWritableCheck sdCheck = new SDWritableCheck(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final List<String> sdPaths = new SDRead().getSDMountDirs(getApplicationContext());
            if (sdPaths != null && sdPaths.size() > 0) {
                // isFlag forces the permission check even when saving to the SD card is off. This
                // runs only on Lollipop or later and only when at least one SD mount exists.
                if (mMyPref.isSaveToSDCard() || isFlag) {
                    if (!sdCheck.accessCheck(getApplicationContext())) {
                        SDWritableCheck requestCheck = new SDWritableCheck(getApplicationContext());
                        // From N through P, a volume-specific request is built for the first SD
                        // mount. Other versions go through the library listener. Both use request
                        // code 241, which onActivityResult matches.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            Intent permissionIntent = requestCheck.getRequiredWriteSDPermissionIntentOverN(sdPaths.get(0));
                            startActivityForResult(permissionIntent, 241);
                        } else {
                            requestCheck.requiredWriteSDPermission(this, "", new SDCardListener() {
                                @Override
                                public void onSDWriteRequireOverLollipop(Intent permissionIntent) {
                                    startActivityForResult(permissionIntent, 241);
                                }
                            });
                        }
                    } else {
                        if (mMyPref.isSaveToSDCard()) {
                            checkExchangingTheSD(new SDRead().getSDMountDir(mActivity));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // For request 241, pending detection is reset whether the user granted access or
        // cancelled.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 241) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setSDUri(intent);
                }

                if (mDetectionDataMove != null && mDetectionDataMove.getExecuteDetection()) {
                    mDetectionDataMove.resetDetection();
                }
            }
        } else {
            if (requestCode == 241) {
                Log.i(TAG, "========= Cancel REQUEST_GET_PERMISSION ==========");

                if (mDetectionDataMove != null && mDetectionDataMove.getExecuteDetection()) {
                        mDetectionDataMove.resetDetection();
                }
            }
        }
    }

    private void setSDUri(Intent data) {
        SDWritableCheck sdWritableCheck = new SDWritableCheck(getApplicationContext());
        // A null result intent is ignored.
        if (data != null) {
            final Uri treeUri = data.getData();
            DocumentFile pickRoot = DocumentFile.fromTreeUri(getApplicationContext(), treeUri);
            try {
                // Only a grant on the card root is persisted; any other picked folder is rejected
                // with a toast.
                if (sdWritableCheck.isSelectedRoot(pickRoot.getUri())) {
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    // Taking the persistable permission keeps the grant valid after the app
                    // restarts, not just for this session.
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    SDPreference sdp = new SDPreference(getApplicationContext());
                    sdp.saveUri(pickRoot.getUri());

                    if (mDetectionDataMove != null && mDetectionDataMove.isUpdate()) {
                        reloadList();
                    } else {
                        checkExchangingTheSD(new SDRead().getSDMountDir(mActivity));
                    }

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.grant_permission_fail),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (final Exception e) {
                // Any failure while saving the grant is logged and swallowed, leaving the stored
                // URI unchanged.
                e.printStackTrace();
            }
        }
    }

    private void checkExchangingTheSD(String mountPoint) {
        String musicPathSdcard = mMyPref.getMusicSDCardRootPath();
        // A stored path that does not contain the current mount point means a different card is
        // inserted. The new path is saved before the dialog check, so repeated calls while the
        // dialog is open do not show it again.
        if(!musicPathSdcard.contains(mountPoint)) {
            mMyPref.putMusicSDCardRootPath(new SDRead().getSDMountDir(mActivity) + "/Music");
            if (mAlertSDCardExchange != null && mAlertSDCardExchange.isShowing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.dialog_error);
            float free = 0f;
            long sdSpace = 0L;
            long sdAvailSpace = 0L ;
            StatFs statFs = new StatFs(new SDRead().getSDMountDir(mActivity));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                sdSpace = statFs.getBlockSizeLong();
                sdAvailSpace = statFs.getAvailableBlocksLong();
            } else {
                sdSpace = statFs.getBlockSize();
                sdAvailSpace = statFs.getAvailableBlocks();
            }
            // Free space is block size times available blocks, in GiB. For example, 4096 bytes *
            // 262144 blocks = 1 GiB, giving 1.0.
            free = (float) (sdSpace * sdAvailSpace) / (1024f * 1024f * 1024f);
            builder.setMessage(String.format(getString(R.string.error_sdcard_exchange),free));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The screen is kept on so the device does not sleep during the reload that
                    // rebuilds the list for the new card.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    new ReloadTask(mActivity, new ReloadTask.ReloadCallback() {
                        @Override
                        public void onFinish(final boolean success, final boolean isCanceled) {
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (!success && !isCanceled) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                        builder.setTitle(R.string.dialog_error);
                                        builder.setMessage(R.string.dialog_db_faild);
                                        builder.setPositiveButton("OK", null);
                                        builder.show();
                                    }

                                    if (success && !isCanceled) {
                                        if (mMyPref.getAnalyticsEventSubmit()) {
                                            getCDjorunalInformation();
                                        } else {
                                            onResume();
                                        }
                                    } else {
                                        onResume();
                                    }
                                }
                            });
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            mAlertSDCardExchange = builder.create();
            mAlertSDCardExchange.show();
        }
    }

    private void showDialogSettingPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_open_setting)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 10);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //NOP
                    }
                });
        builder.create().show();
    }

    /**
     * Callback for switching to an artist tab.
     */
    public static interface TransitArtistTab {
        public void OnTransit();
    }

    private interface IAddSearchCardListener {
        void onAddClick(String searchWord);
    }
}
