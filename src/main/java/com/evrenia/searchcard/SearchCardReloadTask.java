/*
 * Replaces the song cards stored for one search card while a spinner that cannot be cancelled is
 * shown. The stored rows for the card id are deleted and the given list is added on the background
 * thread, followed by a half-second pause. The dialog is then closed and the callback is called on
 * the main thread.
 */
package com.evrenia.searchcard;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.wellavio.cdreco.R;

/**
 * パーフェクトリストの再読み込みを行う非同期処理タスク。
 */
public class SearchCardReloadTask extends AsyncTask<Void, Void, Void> {
    /**
     * 親Activity。
     */
    private Context mContext = null;

    /**
     * 完了コールバック用インタフェース。
     */
    private SearchCardReloadCallback mCallBack = null;

    /**
     * 表示ダイアログ。
     */
    private ProgressDialog mSpinnerDialog = null;

    /**
     * Searching Card ID
     */
    private int mSearchingCardId;

    /**
     * Song Card
     */
    private ArrayList<SongCard> mSongCards;

    /**
     * 非同期処理完了時に呼び出されるコールバック用インタフェース。
     */
    public interface SearchCardReloadCallback {

        /**
         * 非同期処理が完了した時に呼び出される。
         */
        void onReloadFinish();
    }

    /**
     * コンストラクタ。
     *
     * @param context 親Activity
     * @param callBack 完了コールバック用インタフェース
     */
    public SearchCardReloadTask(Context context, SearchCardReloadCallback callBack,
                               int searchingCardId, ArrayList<SongCard> songCards) {
        mContext = context;
        mCallBack = callBack;
        mSearchingCardId = searchingCardId;
        // The list is kept as given and written to the database in doInBackground.
        mSongCards = songCards;
    }

    /**
     * 非同期処理開始を受けて処理を開始する。
     */
    @Override
    protected void onPreExecute() {
        // ダイアログ表示
        mSpinnerDialog = new ProgressDialog(mContext);
        mSpinnerDialog.setMessage(mContext.getString(R.string.db_update_title));
        mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinnerDialog.setCancelable(false);
        try {
            // If the dialog cannot be shown, the error is only printed and the task carries on.
            mSpinnerDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 非同期処理を実行する。
     */
    @Override
    protected Void doInBackground(Void... params) {
        // The old rows for the card are deleted before the new list is written, so the stored list
        // is replaced rather than merged.
        SearchCardDBManager dbManager = new SearchCardDBManager(mContext);
        // delete all old perfect list
        dbManager.deleteAllSongCardBySearchCardId(mSearchingCardId);
        // add new perfect list
        dbManager.addListSongCard(mSongCards, 0);
        try {
            // A fixed half-second pause keeps the spinner up before the task finishes.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (mSpinnerDialog != null) {
            mSpinnerDialog.dismiss();
            mSpinnerDialog = null;
        }

        return null;
    }

    /**
     * 非同期処理の完了を受けて処理を実行する。
     */
    @Override
    protected void onPostExecute(Void result) {
        // Closes the dialog if it is still open, then calls the callback, which must not be null.
        if (mSpinnerDialog != null) {
            mSpinnerDialog.dismiss();
            mSpinnerDialog = null;
        }

        // コールバック呼び出し
        mCallBack.onReloadFinish();
    }

}
