/*
 * Loads the search card track list from the local NAS contents database, building the database
 * first when it is missing. getSearchCardList calls checkNeedCreateDB, which, if no database
 * exists, posts a ReloadTask start to the main looper and blocks the calling thread until the
 * task's callback reports that it has finished.
 */
package com.evrenia.playlist.searchcard.presenter;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.network.NasContentsDB;
import com.evrenia.network.ReloadTask;

import java.util.List;

import jp.wellavio.cdreco.R;

public class SearchCardData {

    private Context mContext;

    private NasContentsDB mNasDB;

    public SearchCardData(Context context) {
        mContext = context;
        mNasDB = new NasContentsDB(context);
    }


    /**
     * 検索カードリストを取得する
     */
    public List<TrackData> getSearchCardList() {
        if (!checkNeedCreateDB()) {
            return null;
        }

        // This query runs only after any needed database build has ended, whether that build
        // succeeded, failed or was cancelled.
        return mNasDB.getSearchCardList(null);
    }

    /**
     * Must be called off the main thread: the reload is posted to the main looper, so waiting here
     * on that thread would stop the posted runnable from ever running.
     */
    private boolean checkNeedCreateDB() {
        final Object waitObject = new Object();
        // A one-element array lets the anonymous callback set the flag, since captured locals must
        // be final.
        final boolean[] finished = {false};

        NasContentsDB nasContentsDB = new NasContentsDB(mContext);
        if (nasContentsDB.doesDatabaseExist()) {
            return true;
        } else {
            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ReloadTask reloader = new ReloadTask(mContext, new ReloadTask.ReloadCallback() {
                        @Override
                        public void onFinish(boolean isOK, boolean isCancel) {
                            synchronized (waitObject) {
                                finished[0] = true;
                                waitObject.notifyAll();
                            }

                            // Only a failure that was not a cancel shows the error dialog, and the
                            // dialog is posted through the same main-looper handler.
                            if (!isOK && !isCancel) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // データベース作成失敗
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle(R.string.dialog_error);
                                        builder.setMessage(R.string.dialog_db_faild);
                                        builder.setPositiveButton("OK", null);
                                        builder.show();
                                    }
                                });
                            }
                        }
                    });
                    reloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            synchronized (waitObject) {
                try {
                    // The loop covers a callback that finished before wait was reached and any
                    // spurious wakeup; an interrupt ends the wait, and the method still returns
                    // true.
                    while (!finished[0]) {
                        waitObject.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
            return true;
        }
    }

}
