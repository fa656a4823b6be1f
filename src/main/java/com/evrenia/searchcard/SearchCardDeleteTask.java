/*
 * Runs the deletion of selected song rows from one search card off the main thread behind a
 * spinner that cannot be cancelled, then notifies the caller. onPreExecute shows the dialog,
 * doInBackground calls deleteSongCard with the card id and the chosen song ids and pauses 100 ms,
 * and onPostExecute dismisses the dialog before calling onDeleteFinish on the UI thread.
 */
package com.evrenia.searchcard;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.wellavio.cdreco.R;

public class SearchCardDeleteTask extends AsyncTask<Void, Void, Void>{
	
	private Context mContext;
	private SearchCardDeleteCallback mCallBack;
	private String mSearchingCardId; 
	ArrayList<String> listChecked;
	private ProgressDialog mSpinnerDialog = null;
	
	public SearchCardDeleteTask(Context context,SearchCardDeleteCallback callbak,String searchCardId,ArrayList<String> listDeleted){
		mContext = context;
		mCallBack = callbak;
		mSearchingCardId = searchCardId;	
		listChecked = listDeleted;
	}
	
	@Override
	protected void onPreExecute() {
		mSpinnerDialog = new ProgressDialog(mContext);
		mSpinnerDialog.setMessage(mContext.getString(R.string.db_update_title));
		mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mSpinnerDialog.setCancelable(false);
		
		try {
			mSpinnerDialog.show(); // ダイアログ表示
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		SearchCardDBManager mDBmanager = new SearchCardDBManager(mContext);
		mDBmanager.deleteSongCard(mSearchingCardId,listChecked);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (null != mSpinnerDialog) {
			mSpinnerDialog.dismiss();
			mSpinnerDialog = null;
		}	
		
		// Runs even when the delete failed, since deleteSongCard only prints its errors.
		mCallBack.onDeleteFinish();
	}
	
	public interface SearchCardDeleteCallback{
		public void onDeleteFinish();
	}
}
