/*
 * Runs DvdCtrl.setCdRecoMode(false) off the UI thread while a spinner dialog covers the screen,
 * then hands the status code to the caller's listener. AsyncTask fixes the order: onPreExecute
 * shows the dialog, doInBackground does the possibly eight-second switch, and onPostExecute
 * dismisses the dialog before calling onFinish on the UI thread.
 */
package jp.wellavio.ioutils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;

import jp.wellavio.cdreco.R;

public class DvdCtrlTask extends AsyncTask<Void, Integer, Integer>{
	private Activity mActivity = null;
	private ProgressDialog	mDialog = null;
	private Resources	mResource = null;
	private IDvdCtrlCallbackListener mCallbackListener = null;

	public DvdCtrlTask( Activity act, IDvdCtrlCallbackListener cbl ) {
		super();
		mActivity = act;
		mResource = act.getResources();
		mCallbackListener = cbl;
	}

	@Override
	// MEMO:前処理(UIスレッド)
	protected void onPreExecute() {
		// ここではユーザー画面へオブジェクトを表示するなどの処理が行われる
		mDialog = new ProgressDialog(mActivity);
		mDialog.setMessage(mResource.getString(R.string.dvd_wait));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user cannot close the dialog while the background switch is still
		// blocking.
		mDialog.setCancelable(false);
		mDialog.show();
	}

	@Override
	// MEMO:非同期処理(別スレッド)
	protected Integer doInBackground(Void... arg0) {
		// Passing false means no DVD mode change is requested; only ChangeCDRecoMode runs for each
		// device.
		int code = new DvdCtrl( mActivity.getApplicationContext() ).setCdRecoMode(false);
		return( code );
	}

	@Override
	// MEMO:終了処理(UIスレッド)
	protected void onPostExecute(Integer resultCode) {
		if (null != mDialog) {
			mDialog.dismiss();
			mDialog = null;
		}

		// The listener passed to the constructor must be non-null, or this throws on the UI
		// thread.
		mCallbackListener.onFinish(resultCode);
	}

	public interface IDvdCtrlCallbackListener
	{
		public void onFinish( int resultCode );
	}

}
