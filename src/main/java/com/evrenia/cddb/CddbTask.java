/*
 * Runs a disc lookup off the UI thread. doInBackground queries the CCddb backend with the TOC
 * string and posts wait, error and album-choice dialogs to the main thread through mHandler. After
 * posting an error or choice dialog it blocks on a local monitor until a button or a cancel wakes
 * it. With exactly one match in FIRST mode the detail is fetched directly; otherwise the user
 * picks an entry and its detail is fetched. onPostExecute or onCancelled then closes leftover
 * dialogs, uninitializes the backend and reports to the listener, while mDialog and
 * mProgressDialog are touched from both threads.
 */
package com.evrenia.cddb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrenia.oddcore.OddException;
import com.evrenia.oddcore.UsbOdd;
import com.evrenia.util.AnalyticsEventManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.R;

public class CddbTask extends AsyncTask<Void, Void, CddbAlbumInfo> {

	/**
	 * Called from onPostExecute or onCancelled; onGetCddbData receives null when no album was
	 * chosen, and onFinish gets cancelled true only from onCancelled.
	 */
	public interface ICddbTaskCallbackListener {
		void onGetCddbData(CddbAlbumInfo info);
		void onFinish(String title, String artist, boolean cancelled);
	}

	/**
	 * FIRST accepts a single match without asking and makes the choice dialog non-cancellable;
	 * RESCAN always shows the choice, with a Cancel button.
	 */
	public enum CddbMode {
		FIRST,
		RESCAN,
	}

	private Activity		mActivity = null;
	private Handler			mHandler = null;
	private CddbMode		mMode;
	private CCddb			mCddb = null;
	private String			mTOCStr = null;
	private ICddbTaskCallbackListener
							mListener = null;
	/**
	 * Whichever dialog is currently shown; created on the main thread but cleared from both
	 * threads.
	 */
	private Dialog			mDialog = null;
	private String[]		mCddbTitleList;
	/**
	 * Index clicked in the choice dialog; a value equal to the title count means the extra
	 * trailing entry.
	 */
	private int				mSelected;
	/**
	 * Set when the choice dialog is cancelled or the waiting worker is interrupted.
	 */
	private boolean			mCancelled;
	private ProgressDialog	mProgressDialog;
	private UsbOdd			mUsbOdd;
	/**
	 * True when Initialize, QueryByTOC or GetDetail threw IOException; it selects the error
	 * message text.
	 */
	private boolean			mNetworkError;
	private boolean			isAndroidTV = false;

	private ArrayList<String>	mISRCList = new ArrayList<String>();

	public CddbTask(Activity activity, CddbMode mode, String tocStr,
			ICddbTaskCallbackListener listener)
	{
		mActivity = activity;
		// Bound to the main looper so doInBackground can show and dismiss dialogs.
		mHandler = new Handler(mActivity.getMainLooper());
		mMode = mode;
		mTOCStr = tocStr;
		mListener = listener;

		mCddb = new CGracenoteMobile(mActivity);
	}

	public CddbTask(Activity activity, CddbMode mode, String tocStr,
			ICddbTaskCallbackListener listener, UsbOdd usbOdd)
	{
		this(activity, mode, tocStr, listener);
		mUsbOdd = usbOdd;
	}

	public CddbTask(Activity activity, CddbMode mode, String tocStr,
			ICddbTaskCallbackListener listener, UsbOdd usbOdd, boolean isTV)
	{
		this(activity, mode, tocStr, listener, usbOdd);
		isAndroidTV = isTV;
	}

	@Override
	protected CddbAlbumInfo doInBackground(Void... arg0)
	{
		// Monitor the worker waits on while an error or choice dialog is up; each dialog listener
		// calls notifyAll on it.
		final Object ev  = new Object();
		Thread thisTask = null;

		// With a drive attached, ISRC reading runs on its own thread alongside the network query
		// and is joined before results are used.
		if (mUsbOdd != null) {
			/* Async ISRC Acquisition */
			Thread t = new Thread() {
				@Override
				public void run() {
					getIsrcList(mUsbOdd.mDiscInfo.cddaInfo.tracks.length);
				}
			};
			thisTask = t;
			thisTask.start();
		}

		// Start time for the minimum 3000 ms display of the wait dialog.
		long startTime = System.currentTimeMillis();

		final Runnable showWaitCddb = new Runnable()
		{
			@Override
			public void run()
			{
				if (mActivity.isFinishing()) {
					return;
				}

				LayoutInflater layoutInflater = mActivity.getLayoutInflater();
				View layout = layoutInflater.inflate(
						R.layout.dialog_cddb_wait,
						(ViewGroup)mActivity.findViewById(R.id.layout_dialig_cddb_wait));
				View logoMark = layout.findViewById(R.id.gracenote_logo);
				// The logo view is shown only when mCddb.isGracenote() is true.
				logoMark.setVisibility(mCddb.isGracenote() ? View.VISIBLE : View.GONE);

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setCancelable(false);
				builder.setTitle(R.string.dialog_wait_cddb);
				builder.setView(layout);
				mDialog = builder.create();
				mDialog.show();

				// On TV the dialog background and title colour are restyled, finding the title
				// view by the platform "alertTitle" id.
				if(isAndroidTV){
					mDialog.getWindow().getDecorView().setBackgroundColor(mActivity.getResources().getColor(R.color.color_background_guide_default));
					int resId = mActivity.getResources().getIdentifier("alertTitle", "id", "android");
					TextView alertTitle = (TextView) mDialog.findViewById(resId);
					alertTitle.setTextColor(mActivity.getResources().getColor(android.R.color.black));
				}
			}
		};
		// Dismisses only while the activity is alive but always clears the reference, so a second
		// close does nothing.
		final Runnable closeWaitCddb = new Runnable()
		{
			@Override
			public void run()
			{
				if (mDialog != null) {
					if (!mActivity.isFinishing()) {
						mDialog.dismiss();
					}
					mDialog = null;
				}
			}
		};

		// Both listeners only wake the waiting worker; the worker decides what follows.
		final DialogInterface.OnClickListener listenerNotifyAll = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				synchronized(ev) {
					ev.notifyAll();
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListenerNotifyAll = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				synchronized(ev) {
					ev.notifyAll();
				}
			}
		};

		// Posted before the query so the wait dialog is visible during the network call.
		mHandler.post(showWaitCddb);

		mCddbTitleList = null;
		mNetworkError = false;
		try {
			// An IOException from either call leaves mCddbTitleList null and sets mNetworkError.
			mCddb.Initialize();
			mCddbTitleList = mCddb.QueryByTOC(mTOCStr);
		} catch (IOException e) {
			mNetworkError = true;
		}

		/* Async ISRC Completion */
		if (!(null == thisTask)) {
			try {
				// Waits for the ISRC thread, which uses the drive, before going on; interruption
				// is ignored.
				thisTask.join();
			} catch (Exception e) {
			}
		}

		if (isCancelled()) {
			return null;
		}
		CddbAlbumInfo info = null;
		// Only exactly one hit in FIRST mode skips the choice: 1 title gives GetDetail(0), 2
		// titles lead to the choice dialog.
		if (mMode == CddbMode.FIRST && mCddbTitleList != null && mCddbTitleList.length == 1) {
			try {
				info = mCddb.GetDetail(0);
			} catch (IOException e) {
				mNetworkError = true;
			}
		}



		if (isCancelled()) {
			return null;
		}

		// Pads the wait dialog to at least 3000 ms: a query that took 1200 ms sleeps another 1800
		// ms.
		long elapsedTimeMs = System.currentTimeMillis() - startTime;
		long minimumDisplayTimeMs = 3000;
		if (elapsedTimeMs < minimumDisplayTimeMs) {
			try {
				Thread.sleep(minimumDisplayTimeMs - elapsedTimeMs);
			} catch (Exception e) {
			}
		}

		mHandler.post(closeWaitCddb);

		if (isCancelled()) {
			return null;
		}

		if (isCancelled()) {
			return null;
		}

		if (info != null) {
			return info;
		}

		// A network error, null list or zero hits shows a message, then cancels so the listener
		// hears onFinish with cancelled true.
		if (mNetworkError || mCddbTitleList == null || mCddbTitleList.length == 0) {
			final Runnable errWaitCddb = new Runnable()
			{
				@Override
				public void run()
				{
					if (mActivity.isFinishing()) {
						return;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(R.string.dialog_confirm);
					if (mNetworkError) {
						builder.setMessage(R.string.dialog_cddb_network_error);
					} else {
						builder.setMessage(R.string.dialog_cddb_no_hit);
					}
					builder.setCancelable(true);
					builder.setPositiveButton(android.R.string.ok, listenerNotifyAll);
					builder.setOnCancelListener(cancelListenerNotifyAll);
					mDialog = builder.show();
				}
			};
			mHandler.post(errWaitCddb);
			// Blocks the worker until OK or a back-key cancel calls notifyAll.
			synchronized(ev) {
				try {
					ev.wait();
				} catch (InterruptedException e) {
				}
			}
			mDialog = null;
			cancel(true);
			return null;
		}

		// Reset so only this choice dialog's outcome counts.
		mCancelled = false;
		final Runnable selectCddb = new Runnable()
		{
			@Override
			public void run()
			{
				// Titles plus one trailing "not applicable" item: with 3 titles the list has 4
				// items and index 3 is the extra entry.
				String[] list = new String[mCddbTitleList.length + 1];
				int i;
				for (i = 0; i < mCddbTitleList.length; i++) {
					list[i] = mCddbTitleList[i];
				}
				list[i] = String.format(mActivity.getString(R.string.not_applicable));

				if (mActivity.isFinishing()) {
					return;
				}

				DialogInterface.OnClickListener listenerNotifyAllSetSelected = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						mSelected = which;
						synchronized(ev) {
							ev.notifyAll();
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.dialog_choice_album);
				// Only RESCAN allows back-key cancel and a Cancel button; in FIRST the user must
				// pick an item.
				builder.setCancelable(mMode == CddbMode.RESCAN);
				builder.setItems(list, listenerNotifyAllSetSelected);
				if (mMode == CddbMode.RESCAN) {
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							mCancelled = true;
							synchronized(ev) {
								ev.notifyAll();
							}
						}
					});
				}
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						mCancelled = true;
						synchronized(ev) {
							ev.notifyAll();
						}
					}
				});

				mDialog = builder.create();
				mDialog.show();
			}
		};

		mHandler.post(selectCddb);
		synchronized(ev) {
			try {
				ev.wait();
			} catch (InterruptedException e) {
				// An interrupt, e.g. from halt's cancel(true), is treated as a user cancel.
				mCancelled = true;
			}
		}

		// Closes the choice dialog whatever the outcome.
		mHandler.post(closeWaitCddb);

		if (mCancelled) {
			cancel(true);
			return null;
		}

		// Picking the trailing extra entry returns null without a detail query, so onPostExecute
		// reports no album instead of a cancel.
		if (mSelected >= mCddbTitleList.length) {
			return null;
		}

		long startTimeMs = System.currentTimeMillis();

		// Shows the wait dialog again while the chosen entry's detail is fetched.
		mHandler.post(showWaitCddb);

		mNetworkError = false;
		try {
			info = mCddb.GetDetail(mSelected);
		} catch (IOException e) {
			mNetworkError = true;
		}

		long stopTimeMs = System.currentTimeMillis();
		try {
			long displayElapsedTimeMs = stopTimeMs - startTimeMs;
			// Minimum display is 3000 ms when isGracenote() is true, 1000 ms otherwise, skipped
			// once cancelled: a 400 ms fetch with a 1000 ms minimum sleeps 600 ms.
			long displayTimeMs = (mCddb.isGracenote() ? 3000 : 1000);
			if (displayElapsedTimeMs < displayTimeMs && !isCancelled()) {
				Thread.sleep(displayTimeMs - displayElapsedTimeMs);
			}
		} catch (Exception e) {
		}

		mHandler.post(closeWaitCddb);

		// A detail-fetch failure shows the network message, waits for its dismissal, then cancels.
		if (mNetworkError) {
			final Runnable errWaitCddb2 = new Runnable()
			{
				@Override
				public void run()
				{
					if (mActivity.isFinishing()) {
						return;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(R.string.dialog_confirm);
					builder.setMessage(R.string.dialog_cddb_network_error);
					builder.setCancelable(true);
					builder.setPositiveButton(android.R.string.ok, listenerNotifyAll);
					builder.setOnCancelListener(cancelListenerNotifyAll);
					mDialog = builder.show();
				}
			};

			mHandler.post(errWaitCddb2);
			synchronized(ev) {
				try {
					ev.wait();
				} catch (InterruptedException e) {
				}
			}
			mHandler.post(closeWaitCddb);
			cancel(true);
			return null;
		}

		return info;
	}

	@Override
	protected void onPostExecute(CddbAlbumInfo info)
	{
		super.onPostExecute(info);

		// Posted from the main thread, so this cleanup runs after both listener calls below have
		// returned.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mDialog != null) {
					if (!mActivity.isFinishing()) {
						mDialog.dismiss();
					}
					mDialog = null;
				}

				if (mProgressDialog != null) {
					if (!mActivity.isFinishing()) {
						mProgressDialog.dismiss();
					}
					mProgressDialog = null;
				}
			}
		});

		// The backend is released before the listener is told the result.
		mCddb.Uninitialize();

		mListener.onGetCddbData(info);

		// Title and artist stay null when no album info was obtained.
		String title = null;
		String artist = null;
		if (info != null) {
			title = info.title;
			artist = info.artist;
		}
		mListener.onFinish(title, artist, false);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		// Same deferred dialog cleanup as onPostExecute, then reports a cancel with no title or
		// artist.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mDialog != null) {
					if (!mActivity.isFinishing()) {
						mDialog.dismiss();
					}
					mDialog = null;
				}

				if (mProgressDialog != null) {
					if (!mActivity.isFinishing()) {
						mProgressDialog.dismiss();
					}
					mProgressDialog = null;
				}
			}
		});

		mCddb.Uninitialize();

		mListener.onFinish(null, null, true);
	}

	/**
	 * cancel(true) interrupts the worker, so a pending wait on the choice dialog ends as a cancel;
	 * the current dialog is closed at once.
	 */
	public void halt()
	{
		this.cancel(true);
		if (mDialog != null) {
			if (!mActivity.isFinishing()) {
				mDialog.dismiss();
			}
			mDialog = null;
		}
	}

	/**
	 * Fills each track's isrc from the drive, track numbers starting at 1, while a horizontal
	 * progress dialog counts tracks. After a Communication failure, or when track 1 yields no
	 * ISRC, reading stops and later tracks only advance the progress with a 100 ms pause each.
	 */
	private void getIsrc(CddbAlbumInfo albumInfo)
	{
		if (mUsbOdd == null || albumInfo == null) {
			return;
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mActivity.isFinishing()) {
					return;
				}

				mProgressDialog = new ProgressDialog(mActivity);
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMax(albumInfo.tracks.length);
				mProgressDialog.setProgress(0);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		});

		boolean skip = false;
		for (int noIsrc = 0; noIsrc < albumInfo.tracks.length; noIsrc++) {
			CddbTrackInfo trackInfo = albumInfo.tracks[noIsrc];
			if (!skip) {
				try {
					// The drive's track numbers start at 1, one above the array index.
					trackInfo.isrc = AnalyticsEventManager.getISRC(mUsbOdd, noIsrc + 1);
					Log.i("debug", "=======ISRC:" + trackInfo.isrc);
				} catch (OddException e) {
					trackInfo.isrc = null;
					if (e.reason == OddException.OddReason.Communication) {
						skip = true;
					}
				}
			}
			// No ISRC on the first track stops reading for the rest of the disc.
			if (trackInfo.isrc == null && noIsrc == 0) {
				skip = true;
			}
			final int fIndex = noIsrc;
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mProgressDialog.setProgress(fIndex + 1);
				}
			});
			// Pauses only once reading has stopped, so the progress bar still moves visibly.
			sleep(skip, 100);
		}
	}

	/**
	 * Sleeps millis only when enable is true; interruption is ignored.
	 */
	private void sleep(boolean enable, int millis)
	{
		if (enable) {
			try {
				Thread.sleep(millis);
			} catch (Exception e) {}
		}
	}

	/**
	 * Returns one entry per track for durationCount tracks. After the first null result or
	 * OddException the rest are null without querying the drive: with 4 tracks and track 2
	 * returning null the list is [isrc1, null, null, null].
	 */
	public List<String> getIsrcList(int durationCount)
	{
		ArrayList<String> isrcList = new ArrayList<String>();

		boolean actualStop = false;
		for (int noIsrc = 0; noIsrc < durationCount; noIsrc++) {
			String isrc = null;

			if (!actualStop) {
				try {
					isrc = AnalyticsEventManager.getISRC(mUsbOdd, noIsrc + 1);
					if (isrc == null) {
						actualStop = true;
					}
				} catch (OddException e) {
					actualStop = true;
				}
			}
			isrcList.add(isrc);
		}

		return isrcList;
	}
}
