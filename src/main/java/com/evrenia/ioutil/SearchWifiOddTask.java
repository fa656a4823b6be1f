package com.evrenia.ioutil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.evrenia.oddcore.SearchDrive;

import jp.wellavio.cdreco.R;

/**
 * Shows a spinner while SearchDrive.scan runs off the UI thread, then hands the result to the
 * callback.
 */
public class SearchWifiOddTask extends AsyncTask<Void, Integer, Void> {

	private Activity mActivity = null;
	private ProgressDialog mDialog = null;
	private Resources mResource = null;
	private ISearchWifiOddCallbackListener mCallbackListener = null;

	private String mIp = "";
	
	public SearchWifiOddTask(Activity activity, ISearchWifiOddCallbackListener callback) {
		mActivity = activity;
		mResource = activity.getResources();
		mCallbackListener = callback;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialog(mActivity);
		mDialog.setMessage(mResource.getString(R.string.search_wifiodd));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	@Override
	protected Void doInBackground(Void... param) {

    	SearchDrive search = new SearchDrive(mActivity);

    	mIp = search.scan();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if(mDialog != null) {
			// The dialog is dismissed while it is still showing, even if the activity is finishing,
			// and the reference is dropped either way.
			if(mDialog.isShowing()){
				try {
					mDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// The window was already removed along with the activity.
				}
			}
			mDialog = null;
		}
		// Always called; passes whatever scan returned, and "" is kept if doInBackground did not
		// run.
		mCallbackListener.onFinish(mIp);
	}
	
	public interface ISearchWifiOddCallbackListener {
		void onFinish(String ip);
	}
}
