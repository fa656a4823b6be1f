/*
 * Asks the user first, then updates the drive on the worker thread and reports back on the main
 * thread. onPreExecute posts a confirmation dialog, and doInBackground blocks on a one-shot latch
 * until either button releases it. The OK button also builds the progress dialog that
 * onProgressUpdate fills, so progress only shows after consent. A direct drive is written in one
 * call. A network drive is sent an empty POST, and its status is then read once a second.
 * onPostExecute closes the progress dialog, shows the outcome unless the update was cancelled, and
 * then calls the caller's listener before the util listener.
 */
package com.evrenia.iofwup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.evrenia.oddcore.UsbOdd;
import com.evrenia.util.MiscFunc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import jp.wellavio.cdreco.R;

/**
 * Updates a drive's firmware once the user agrees: a direct USB drive gets the image bundled for
 * its type (assets/firmware/&lt;DriveType&gt;.bin); a Wi-Fi drive is told to update itself and is
 * polled until it is done. The result (ResultStatus UPDATE_*) goes to the caller's listener, then
 * FwupUtil is told the task has ended.
 */
public class FwupTask extends AsyncTask<Void, Integer, Integer> {
	private static final String TAG = "FwupTask";
	/**
	 * The drive is polled once a second, up to 600 times, so a network update is given up after at
	 * least ten minutes plus the time the status requests take.
	 */
	private static final int POLL_MS = 1000;
	private static final int POLL_LIMIT = 600;

	public enum DriveType {
		None, NetUsb, RUsb, Direct, DirectOEM, DirectBD
	}

	public interface IFwupCallbackListener {
		void onFinish(int result);
	}

	public interface IFwupCallbackListenerForUtil {
		void onFinish();
	}

	private final UsbOdd mOdd;
	private final Activity mActivity;
	private final DriveType mType;
	private final IFwupCallbackListener mCallback;
	private final IFwupCallbackListenerForUtil mUtilCallback;
	/**
	 * Either button counts this latch down once. That is the only thing that lets doInBackground
	 * go past its wait.
	 */
	private final CountDownLatch mAnswered = new CountDownLatch(1);
	/**
	 * This is written by the dialog on the main thread and read by the worker thread after the
	 * latch opens, so it is volatile.
	 */
	private volatile boolean mAgreed;
	private ProgressDialog mProgress;

	public FwupTask(UsbOdd odd, Activity activity, DriveType type, IFwupCallbackListener callback,
			IFwupCallbackListenerForUtil utilCallback) {
		mOdd = odd;
		mActivity = activity;
		mType = type;
		mCallback = callback;
		mUtilCallback = utilCallback;
	}

	@Override
	protected void onPreExecute() {
		// the task may start on another thread: its dialogs are shown on the main thread
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.setting_fw_update_title)
						.setMessage(R.string.setting_fw_update_confirm)
						.setCancelable(false)
						.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mAgreed = true;
								mProgress = new ProgressDialog(mActivity);
								mProgress.setMessage(mActivity.getText(R.string.setting_fw_update_updating));
								mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								mProgress.setMax(100);
								mProgress.setCancelable(false);
								mProgress.show();
								mAnswered.countDown();
							}
						})
						.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mAnswered.countDown();
							}
						})
						.show();
			}
		});
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			// The worker waits here until the user answers. An interrupt while waiting is treated
			// as a cancel.
			mAnswered.await();
		} catch (InterruptedException e) {
			return ResultStatus.UPDATE_CANCELED;
		}
		if (!mAgreed) {
			return ResultStatus.UPDATE_CANCELED;
		}
		// The None type, and any other value not listed, ends as a failure without touching the
		// drive.
		switch (mType) {
		case Direct:
		case DirectOEM:
		case DirectBD:
			return updateDirect();
		case NetUsb:
		case RUsb:
			return updateNetwork();
		default:
			return ResultStatus.ERROR_UPDATE_FAILED;
		}
	}

	private int updateDirect() {
		byte[] image;
		try {
			// The asset path comes from the enum constant's name, for example DirectBD gives
			// "firmware/DirectBD.bin". A missing asset ends as a failure.
			image = readAsset("firmware/" + mType.name() + ".bin");
		} catch (IOException e) {
			Log.e(TAG, "no firmware image for " + mType + ": " + e);
			return ResultStatus.ERROR_UPDATE_FAILED;
		}
		// The bar jumps to a fixed 50 before the single write call, because the write reports no
		// finer progress.
		publishProgress(50);
		// A null drive counts as a failure, and so does a false return from firmwareUpdate.
		return mOdd != null && mOdd.firmwareUpdate(image) ? ResultStatus.UPDATE_SUCCESSED : ResultStatus.ERROR_UPDATE_FAILED;
	}

	/** Starts the drive's own update, then waits while it reports "Updating". */
	private int updateNetwork() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(FwupUtil.OddNetwork1_PostUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(3000);
			// Opening and closing the output stream with nothing written sends the POST with an
			// empty body before the response code is read.
			OutputStream out = connection.getOutputStream();
			out.close();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return ResultStatus.ERROR_UPDATE_FAILED;
			}
		} catch (IOException e) {
			Log.e(TAG, "update request failed: " + e);
			return ResultStatus.ERROR_UPDATE_FAILED;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// This records whether "Updating" has been seen. A ready status after that means the
		// update did not take, and any other status after it counts as done. Before it, only
		// "Updating" has any effect. For example, the replies Updating, Updating, null, Idle end
		// in success on the fourth reply.
		boolean started = false;
		for (int i = 0; i < POLL_LIMIT; i++) {
			try {
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				return ResultStatus.ERROR_UPDATE_FAILED;
			}
			String status = MiscFunc.HttpGetString(FwupUtil.OddNetwork1_StatusUrl, 3000);
			if (status == null) {
				// the drive restarts at the end of an update
				continue;
			}
			status = status.trim();
			if (status.equalsIgnoreCase("Updating")) {
				started = true;
				String percentage = MiscFunc.HttpGetString(FwupUtil.OddNetwork1_ProgressUrl, 3000);
				try {
					// A null or non-numeric percentage throws here, and the catch skips it, so the
					// bar keeps its last value.
					publishProgress(Integer.parseInt(percentage.trim()));
				} catch (RuntimeException ignored) {
				}
			} else if (status.equalsIgnoreCase("Update ready") || status.equalsIgnoreCase("Must Update ready")) {
				if (started) {
					return ResultStatus.ERROR_UPDATE_FAILED;
				}
			} else if (started) {
				return ResultStatus.UPDATE_SUCCESSED;
			}
		}
		return ResultStatus.ERROR_UPDATE_FAILED;
	}

	private byte[] readAsset(String name) throws IOException {
		InputStream in = mActivity.getAssets().open(name);
		try {
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the asset, which stops the loop. Each chunk is
			// appended in order.
			for (int n; (n = in.read(buffer)) > 0; ) {
				image.write(buffer, 0, n);
			}
			return image.toByteArray();
		} finally {
			in.close();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mProgress != null) {
			mProgress.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mProgress != null) {
			mProgress.dismiss();
		}
		// A cancelled update closes quietly, with no result dialog.
		if (result != ResultStatus.UPDATE_CANCELED) {
			new AlertDialog.Builder(mActivity)
					.setTitle(R.string.setting_fw_update_title)
					.setMessage(result == ResultStatus.UPDATE_SUCCESSED
							? R.string.setting_fw_update_success : R.string.setting_fw_update_failed)
					.setPositiveButton(R.string.dialog_ok, null)
					.show();
		}
		// The caller hears the result first. The util listener is told afterwards that the task is
		// over.
		mCallback.onFinish(result);
		mUtilCallback.onFinish();
	}
}
