/*
 * Erases restored music data while a spinner dialog blocks the screen. doInBackground posts the
 * spinner's creation to the main thread, clears the search cards and every local track, sets the
 * application's finish-restore flag, and erases the cdreco folders under the SD card root and the
 * music root. onPostExecute then dismisses any remaining spinner, calls the listener and calls
 * SetScreenLock(0,false) on the activity.
 */
package com.evrenia.backuprestore.restore.task;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.evrenia.backuprestore.restore.RestoreActivity;
import com.evrenia.backuprestore.restore.utils.RestoreFileUtils;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.NasContentsDB;
import com.evrenia.player.IAudioPlayService;
import com.evrenia.searchcard.SearchCardDBManager;
import com.evrenia.util.SDUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.wellavio.cdreco.R;
import jp.wellavio.sdcardlib.business.usecase.SDWrite;
import jp.wellavio.sdcardlib.data.storage.SDPreference;

public class EraseMusicTask extends AsyncTask<Void, Integer, Integer>{
    private RestoreActivity mActivity = null;
    private Resources mResources = null;
    private MyPreferences mPreferences = null;
    /**
     * Created on the main thread by the Runnable posted in doInBackground, and set back to null by
     * whichever dismiss step reaches it first.
     */
    ProgressDialog mSpinnerDialog = null;
    private Handler mHandler = null;
    private EraseMusicTaskCallBackListener mCallBackListener = null;
    private RestoreFileUtils mRestoreFileUtils = null;
    private IAudioPlayService mService = null;

    public EraseMusicTask(RestoreActivity activity, IAudioPlayService iService,
                          EraseMusicTaskCallBackListener EraseMusicTaskCallBackListener){
        mActivity = activity;
        mResources = mActivity.getResources();
        // Bound to the activity's main looper, so the ProgressDialog is built on the UI thread
        // while doInBackground runs on a worker thread.
        mHandler = new Handler(mActivity.getMainLooper());
        mCallBackListener = EraseMusicTaskCallBackListener;
        mRestoreFileUtils = new RestoreFileUtils(mActivity);
        mPreferences = new MyPreferences(activity);
        mService = iService;
    }

    /**
     * Called from onPostExecute on the main thread once erasing ends, including when a track or
     * folder delete failed and its exception was caught.
     */
    public interface EraseMusicTaskCallBackListener{
        public void onEearseFinish();
    }
    @Override
    protected Integer doInBackground(Void... params) {
        Object obj = new Object();
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mActivity.setMode(1);
                    mSpinnerDialog = new ProgressDialog(mActivity);
                    mSpinnerDialog.setTitle(mResources.getString(R.string.restore_erasing_during));
                    mSpinnerDialog.setMessage(mResources.getString(R.string.restore_erasing_content_mesaage));
                    mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mSpinnerDialog.setCancelable(false);
                    mSpinnerDialog.show();

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        deleteSearchCardinDB();
        deleteMusicInDB();
        try {
            ((MyApplication)mActivity.getApplication()).setFinishRestoreFlag(true);
            SDPreference sdPreference = new SDPreference(mActivity.getApplicationContext());
            SDWrite sdWrite = new SDWrite(mActivity.getApplicationContext(), sdPreference.loadUri());
            if(SDUtil.checkSDExist(mActivity)){
                // Runs only when SDUtil.checkSDExist reports a card, and writes through the URI
                // stored by SDPreference; an IOException here also skips the internal erase on the
                // next line, because both share one try.
                mRestoreFileUtils.EraseAllFileOfSDCard(mActivity.getApplicationContext(), sdWrite, mPreferences.getMusicSDCardRootPath()+"/cdreco");
            }
            mRestoreFileUtils.EraseAllFile(mActivity.getApplicationContext(), mPreferences.GetMusicRootPath()+"/cdreco");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(mSpinnerDialog != null){
            mSpinnerDialog.dismiss();
            mSpinnerDialog = null;
        }

        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Dismisses the spinner only if the worker-side step did not already clear it.
        if(mSpinnerDialog != null){
            mSpinnerDialog.dismiss();
            mSpinnerDialog = null;
        }
        mCallBackListener.onEearseFinish();
        mActivity.SetScreenLock(0,false);
    }

    private void deleteMusicInDB(){
        NasContentsDB db = new NasContentsDB(mActivity);

        List<TrackData> ret = db.getTrackList(null);

        // Each track goes in four steps: its MediaStore row by TrackId, its NasContentsDB record
        // by DBTrackId as a local type, the file at localDirPath + "/" + localFilePath, then the
        // play service's entry for that path.
        for(TrackData data:ret){
            try{
                File file = new File(data.localDirPath +"/"+data.localFilePath);

                int count = mActivity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=" + data.TrackId, null);
                db.deleteTrack(null, data.DBTrackId, NasContentsDB.db_type.type_local, false);

                file.delete();
                mService.DeleteMusic(data.localDirPath +"/"+data.localFilePath);
            }catch(Exception e){
                Log.e("EraseMusicTask", "deleteContents:"+e);
            }
        }
    }

    /**
     * Unlike the track loop, this runs outside any try block.
     */
    private void deleteSearchCardinDB(){
        SearchCardDBManager searchCardDBManager = new SearchCardDBManager(mActivity);
        searchCardDBManager.clearSearchCardData();
    }
}
