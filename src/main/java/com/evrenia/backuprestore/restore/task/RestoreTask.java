/*
 * Restores one optical-disc backup over USB on a background thread: it checks free space, lists
 * the disc's files, reads the disc-info record to check the disc order, then restores each track's
 * metadata and media into the music folder, and on the last disc also restores search-card data.
 * The worker thread and the UI thread share one lock object: the worker posts a dialog to the
 * main-thread Handler and waits on the lock until a button, a cancel or the dialog's creation
 * calls notifyAll. Results go to the callback listener, through onFinish with the finish state and
 * the next expected disc number, or through onCancelled. separateListFile must run before
 * restoreMediaData, which reads the media and artwork lists it builds.
 */
package com.evrenia.backuprestore.restore.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrenia.backuprestore.backup.metadata.ShareContentEncDec;
import com.evrenia.backuprestore.restore.RestoreActivity;
import com.evrenia.backuprestore.restore.data.DisInfoModel;
import com.evrenia.backuprestore.restore.data.MetaDataInfo;
import com.evrenia.backuprestore.restore.utils.RestoreDBUtils;
import com.evrenia.backuprestore.restore.utils.RestoreFileUtils;
import com.evrenia.backuprestore.restore.utils.RestoreFileUtils.FsFile;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.codecconverter.CodecConverter;
import com.evrenia.encoder.AACEncode;
import com.evrenia.encoder.FLACEncode;
import com.evrenia.network.CDJournalDB;
import com.evrenia.network.NasContentsDB;
import com.evrenia.oddcore.OddException;
import com.evrenia.oddcore.OddException.OddReason;
import com.evrenia.oddcore.UsbOdd;
import com.evrenia.util.MiscFunc;
import com.evrenia.util.SDUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.wellavio.cdreco.R;
import jp.wellavio.sdcardlib.business.usecase.SDWrite;
import jp.wellavio.sdcardlib.data.storage.SDPreference;

public class RestoreTask extends AsyncTask<Void, Integer, Integer> {
	public static String TYPE_OS_OF_ANDROID = "1";
	public static String TYPE_OS_OF_IOS = "0";
	public static int CONVERT_FILE_ERROR = 1;
	public static int CONVERT_FILE_OK = 0;
	/**
	 * Compared against free bytes divided by MB_IN_BYTE, so 100 means 104,857,600 bytes.
	 */
	public static int MINIMUM_SIZE_RESTORE = 100; // MB
	public static int MB_IN_BYTE = 1024 * 1024;// 1 mb

	public static String FILE_FOMART_ALAC = "alac";
	public static String FILE_FOMART_ACC = "aac";

	private RestoreActivity mActivity = null;
	private RestoreTask mMe = null;
	private UsbOdd mUsbOdd = null;
	private RestoreTaskCallbackListener mCallbackListener = null;
	private Handler mHandler = null;
	private OddReason mReason = null;
	private boolean isLastDis = false;
	private boolean isConvertStart = false;
	private boolean mUserCancel;
	/**
	 * Every path of doInBackground that returns 0 sets this first, so onFinish never receives
	 * none; cancelled runs report through onCancelled instead.
	 */
	private restore_finish_state mFinishState = restore_finish_state.none;
	private String mOSType;
	private ArrayList<FsFile> mListFile;
	private ArrayList<FsFile> mListArtWorkFile;
	private ArrayList<FsFile> mListMediaFile;
	private ArrayList<FsFile> mListMetaDataFile;
	private String mAudioPath;
	private MyPreferences mPreferences = null;
	private RestoreDBUtils mRestoreDBUtils = null;
	/**
	 * Disc number expected on this run; it becomes disk + 1 after a disc in the right order, goes
	 * back to 1 after the last disc, and is handed to onFinish.
	 */
	private int numCorrectDis = 1;
	private Dialog mDialog = null;
	private TextView mMessage = null;
	private ProgressBar mProgress = null;
	private TextView mProgress_PerCent = null;
	private int mProgressMax = 0;
	private Resources mResources;
	private RestoreFileUtils mRestoreFileUtils;
	/**
	 * One scratch file in the app files dir; each media file is read into it and then renamed or
	 * copied into place, so it is reused for every track.
	 */
	private String mTmpFileName;
	/**
	 * Set by restoreMediaData when free space drops below the minimum part way through a disc;
	 * doInBackground then shows a notice and cancels.
	 */
	private boolean isFullStorage = false;
	/**
	 * True only when the search-card restore threw, so the listener can tell that failure apart
	 * from the others.
	 */
	private boolean isPlayListException = false;
	/**
	 * Sum of the sizes of the media, artwork and metadata files that separateListFile sorts,
	 * exposed through getTotalRestireSize.
	 */
	private double totalRestoreSize = 0;

	public RestoreTask(RestoreActivity activity, UsbOdd usbOdd,
			RestoreTaskCallbackListener listener, int correctDis) {
		mActivity = activity;
		mMe = this;
		mResources = mActivity.getResources();
		mPreferences = new MyPreferences(mActivity);
		mRestoreDBUtils = new RestoreDBUtils(mActivity);
		mUsbOdd = usbOdd;
		mCallbackListener = listener;
		// Bound to the main looper, so the runnables posted here may touch dialogs and views.
		mHandler = new Handler(activity.getMainLooper());
		mUserCancel = false;
		mListFile = new ArrayList<>();
		// When saving to the SD card, tracks are first written under a hidden .tmp folder in the
		// default music root and then transferred by restoreMediaData; otherwise they are written
		// straight into cdreco under the chosen root.
		if (mPreferences.isSaveToSDCard()) {
			mAudioPath = mPreferences.GetMusicRootPathDefault()
					+ "/cdreco/.tmp";
		} else {

			mAudioPath = mPreferences.GetMusicRootPath() + "/cdreco";
		}
		mTmpFileName = mActivity.getFilesDir().toString() + "/tmp.tmp";
		mRestoreFileUtils = new RestoreFileUtils(mUsbOdd, mActivity);
		this.numCorrectDis = correctDis;
	}

	/**
	 * Written only by the OK button of the low-space dialog, on the UI thread, and read by the
	 * worker after it wakes from lock.wait.
	 */
	private boolean nextstep;

	/**
	 * Returns 0 when the disc was handled, with mFinishState giving the outcome, or null after
	 * cancel(false), which routes to onCancelled; mReason and mUserCancel are set before each
	 * cancel so the listener learns why.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		// The screen orientation stays locked for the whole run and is released in onPostExecute
		// or onCancelled.
		mActivity.SetScreenLock(Configuration.ORIENTATION_UNDEFINED, true);
		final Object lock = new Object();
		File audioDir = new File(mAudioPath);
		// The folder is created first so the free-space query runs on a path that exists.
		audioDir.mkdirs();
		// Example: 83,886,080 free bytes / 1,048,576 = 80, which is below 100, so the user is
		// asked whether to go on.
		long size = MiscFunc.GetStorageFreeSize(audioDir.getAbsolutePath())
				/ MB_IN_BYTE;
		if (size < MINIMUM_SIZE_RESTORE) {
			nextstep = false;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mActivity.mDialog = new AlertDialog.Builder(mActivity)
							.setTitle(R.string.restore_title)
							.setMessage(
									R.string.restore_free_storage_confirm_message)
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok,
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// nextstep is set before notifyAll so the worker sees
											// true once it wakes.
											nextstep = true;
											synchronized (lock) {
												lock.notifyAll();
											}
										}
									})
							.setNegativeButton(android.R.string.no,
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											synchronized (lock) {
												lock.notifyAll();
											}
										}
									})
							.setOnCancelListener(new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									synchronized (lock) {
										lock.notifyAll();
									}
								}
							}).show();
				}
			});
			// The worker blocks here until OK, No or a back-press cancel calls notifyAll.
			synchronized (lock) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
			mActivity.mDialog = null;
			// No and back-press cancel both leave nextstep false, which is reported as a user
			// cancel.
			if (!nextstep) {
				mUserCancel = true;
				mMe.cancel(false);
				return null;
			}
		}
		{
			try {
				mListFile.clear();
				// An IOException cancels with a null reason; an OddException passes its reason on
				// to the listener.
				mListFile = mRestoreFileUtils.getAllFileOnDisk();
			} catch (IOException e) {
				e.printStackTrace();
				mUserCancel = false;
				cancel(false);
				return null;
			} catch (OddException e) {
				isPlayListException = false;
				mReason = e.reason;
				mUserCancel = false;
				cancel(false);
				return null;
			}
			// A disc with no files is reported through onFinish as noBackupDisk rather than being
			// cancelled.
			if (mListFile.size() > 0) {
				separateListFile();
			} else {
				mFinishState = restore_finish_state.noBackupDisk;
				return 0;
			}
		}
		final int disk;
		{
			DisInfoModel res;
			try {
				res = restoreDisInfo(mListFile);
			} catch (OddException e) {
				mReason = e.reason;
				isPlayListException = false;
				mUserCancel = false;
				cancel(false);
				return null;
			}
			// Null means no disc-info record could be read or parsed.
			if (res == null) {
				mFinishState = restore_finish_state.noBackupDisk;
				return 0;
			}
			isLastDis = res.isLastDisk();
			mOSType = res.getTypeOfOS();

			disk = res.getNumOfDis();
			// Example: with numCorrectDis 2 and a disc that says 2, the next expected disc becomes
			// 3; a disc that says 3 gives incorrectOrder and leaves numCorrectDis unchanged.
			if (numCorrectDis - disk == 0) {
				numCorrectDis = disk + 1;
			} else {
				mFinishState = restore_finish_state.incorrectOrder;
				return 0;
			}

		}
		// The progress dialog is built on the UI thread after 100 ms; the worker waits on the lock
		// below until mMessage and mProgress are assigned, since restoreMediaData and
		// onProgressUpdate use them.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				View view = mActivity.getLayoutInflater().inflate(
						R.layout.dialog_restore,
						(ViewGroup) mActivity
								.findViewById(R.id.layout_dialig_restore));
				mMessage = (TextView) view.findViewById(R.id.restore_message);
				mProgress = (ProgressBar) view
						.findViewById(R.id.restore_progressBar);
				mProgress_PerCent = (TextView) view
						.findViewById(R.id.restore_progress_percent);
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(String.format(
						mResources.getString(R.string.restore_during),
						disk));
				builder.setView(view);

				builder.setCancelable(false);
				mDialog = builder.show();

				synchronized (lock) {

					lock.notifyAll();
				}
			}
		}, 100);
		synchronized (lock) {
			try {
				lock.wait();
			} catch (InterruptedException e) {
			}
		}
		try {
			restoreMediaData(mListMetaDataFile);
		} catch (OddException e) {
			mReason = e.reason;
			isPlayListException = false;
			mUserCancel = false;
			cancel(false);
			return null;
		}
		// The notice has only OK; however it is closed, the run ends as a user cancel, so the disc
		// is not reported as finished and the tracks already written stay in place.
		if (isFullStorage) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mActivity.mDialog = new AlertDialog.Builder(mActivity)
							.setTitle(R.string.dialog_confirm)
							.setMessage(
									R.string.restore_free_storage_confirm_message)
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok,
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											synchronized (lock) {
												lock.notifyAll();
											}
										}
									})
							.setOnCancelListener(new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									synchronized (lock) {
										lock.notifyAll();
									}
								}
							}).show();
				}
			});
			synchronized (lock) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
			mActivity.mDialog = null;
			mUserCancel = true;
			mMe.cancel(false);
			return null;
		}
		// Search-card data is restored only from the last disc, from the last file in its listing.
		if (isLastDis) {
			mFinishState = restore_finish_state.complete;
			// Reset so that the next restore starts again from disc 1.
			numCorrectDis = 1;
			try {
				restoreSearchCard(mListFile);
			} catch (OddException e) {
				mReason = e.reason;
				isPlayListException = true;
				mUserCancel = false;
				cancel(false);
				return null;
			}
		} else {
			mFinishState = restore_finish_state.nextDiskInsert;

		}
		try {
			// Holds the progress dialog on screen for a second before it is dismissed.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;

		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		// Passes the outcome and the next disc number the caller should expect.
		mCallbackListener.onFinish(mFinishState, numCorrectDis);
		// Eject runs on the thread pool so that it does not block the main thread; any exception
		// from it is ignored.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					mUsbOdd.eject();
				} catch (Exception e) {
				}
				return null;
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

		mActivity
				.SetScreenLock(Configuration.ORIENTATION_UNDEFINED, false);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;

		}
		// The reason is null for a user cancel and for IOException failures.
		mCallbackListener.onCancelled(mUserCancel, mReason, isPlayListException);
		mActivity
				.SetScreenLock(Configuration.ORIENTATION_UNDEFINED, false);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// The maximum is set again on every update because restoreMediaData sets mProgressMax as
		// it goes.
		mProgress.setMax(mProgressMax);
		mProgress.setProgress(values[0]);
		if (mProgressMax != 0) {
			// Example: 3 of 12 files gives 100 * 3 / 12 = 25%; longValue widens the product before
			// dividing.
			mProgress_PerCent
					.setText(String.format("%d%%", 100 * values[0].longValue()
							/ mProgressMax));
		} else {
			mProgress_PerCent.setText("");
		}

	}

	/**
	 * Reads the last entry of listCard into the app files dir, decodes it with ShareContentEncDec
	 * and hands it to restoreSearchCardData; only OddException reaches the caller, while read and
	 * parse failures are printed and skipped, and the copy is deleted afterwards.
	 */
	private void restoreSearchCard(ArrayList<FsFile> listCard)
			throws OddException {
		String tmpFile = mActivity.getFilesDir().toString();
		FsFile mFile = listCard.get(listCard.size() - 1);
		try {
			mRestoreFileUtils.readFile(mFile, tmpFile, mUsbOdd);
		} catch (OddException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			String data = mRestoreFileUtils.getStringFromFile(tmpFile + "/"
					+ mFile.mName);
			data = ShareContentEncDec.decContent(data);
			mRestoreDBUtils.restoreSearchCardData(data);
		} catch (Exception e) {
			e.printStackTrace();

		}
		mRestoreFileUtils.deletefile(tmpFile + "/" + mFile.mName);
	}

	private DisInfoModel restoreDisInfo(ArrayList<FsFile> listFile)
			throws OddException {

		String tmpFile = mActivity.getFilesDir().toString();
		DisInfoModel res = null;
		FsFile mFile = null;
		// The disc-info record is looked for as the last file; failing that, the second-to-last
		// file is taken without checking its name, and a one-file list whose only file is not
		// DISKINFO.DAT gives null.
		if (listFile.get(listFile.size() - 1).mName.equals("DISKINFO.DAT"))
			mFile = listFile.get(listFile.size() - 1);
		else if (listFile.size() >= 2) {
			mFile = listFile.get(listFile.size() - 2);
		}

		else
			return null;
		try {
			mRestoreFileUtils.readFile(mFile, tmpFile, mUsbOdd);
		} catch (OddException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String data = mRestoreFileUtils.getStringFromFile(tmpFile + "/"
					+ mFile.mName);
			data = ShareContentEncDec.decContent(data);
			// res stays null if reading, decoding or parsing fails, which the caller treats as
			// noBackupDisk.
			res = mRestoreFileUtils.getDisInfo(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mRestoreFileUtils.deletefile(tmpFile + "/" + mFile.mName);
		return res;
	}

	/** struct to save the albumName, trackname, artistname for search */
	private class AlbumData {
		/**
		 * Tracks are grouped by album name so that an album key can be built once all the files
		 * are processed.
		 */
		String AlbumName;
		String AlbumArtist;
		List<TrackData> listTrack = new ArrayList<TrackData>();
	}

	/**
	 * For each metadata file it decodes the record, builds a TrackData, writes release-date and
	 * kana rows to CDJournalDB, pairs the record with the media file at index i, picks a free
	 * destination folder, moves the media there and, when saving to the SD card, transfers it out.
	 * After the loop it sorts each album's tracks and stores an album key in NasContentsDB. Any
	 * OddException ends the whole restore; other failures skip only that file.
	 */
	private void restoreMediaData(ArrayList<FsFile> listFile)
			throws OddException {
		List<AlbumData> listAlbum = new ArrayList<AlbumData>();
		// index of the next media file; advances only when a track was restored
		int i = 0;
		for (FsFile mmfile : listFile) {
			// Numeric index taken from the metadata file's name, used to find the artwork file
			// with the same index.
			int fileName = RestoreFileUtils.getIndexByName(mmfile.mName);
			String tmpFile = mActivity.getFilesDir().toString();
			MetaDataInfo info = null;
			try {
				mRestoreFileUtils.readFile(mmfile, tmpFile, mUsbOdd);
				String data = mRestoreFileUtils.getStringFromFile(tmpFile + "/"
						+ mmfile.mName);
				data = ShareContentEncDec.decContent(data);
				info = mRestoreFileUtils.getMetaDataInfo(data, mOSType);
				mRestoreFileUtils.deletefile(tmpFile + "/" + mmfile.mName);

			} catch (OddException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				// An unreadable record is skipped and i does not advance, so the next record pairs
				// with the same media file.
				continue;
			}
			String releaseDate = info.getAlbumInfo().getReleaseDate();
			TrackData mTrackData = new TrackData();

			mTrackData.Title = info.getTrackInfo().getTrackTitle();
			try {
				// Example: "7" parses directly; "7/12" fails, the split gives "7" and the result
				// is 7; "x/12" gives 0. An empty value splits to one empty part and also gives 0.
				mTrackData.TrackNo = Integer.parseInt(info.getTrackInfo().getTrackNo());
			} catch (Exception e) { // default
				String[] split = info.getTrackInfo().getTrackNo().split("/");
				if (split.length > 0) {
					try {
						mTrackData.TrackNo = Integer.parseInt(split[0]);
					} catch (Exception e2) {
						mTrackData.TrackNo = 0;
					}
				}
			}
			String artist = info.getTrackInfo().getArtist();
			if (TextUtils.isEmpty(artist)) {
				artist = "<unknown>"; // default
			}
			mTrackData.Artist = artist;

			boolean isAlbumNew = true;
			for (AlbumData albumData : listAlbum) {
				// Albums are matched by exact, case-sensitive name only; the album artist comes
				// from the first track seen.
				if (albumData.AlbumName.equals(info.getAlbumInfo().getAlbumName())) { // existed
					albumData.listTrack.add(mTrackData);
					isAlbumNew = false;
					break;
				}
			}
			if (isAlbumNew) {
				AlbumData mAlbumData = new AlbumData();
				mAlbumData.AlbumArtist = info.getAlbumInfo().getAlbumAtist();
				mAlbumData.AlbumName = info.getAlbumInfo().getAlbumName();
				mAlbumData.listTrack.add(mTrackData);
				listAlbum.add(mAlbumData);
			}

			CDJournalDB DBUtils = new CDJournalDB(mActivity);
			DBUtils.inputReleaseDateData(null, info.getAlbumInfo().getAlbumName(),
					info.getAlbumInfo().getAlbumAtist(), info.getAlbumInfo().getKanaInfor(), releaseDate,
					info.getAlbumInfo().getIsUserInputKana(), info.getAlbumInfo().getIsUserInputRelease(), "",
					true);
			String artist_kana = info.getAlbumInfo().getArtistKanaInfor();
			DBUtils.inputArtistKanaTable(null, info.getAlbumInfo().getAlbumAtist(),
					artist_kana, info.getAlbumInfo().getArtistUserInputKana(), true);

			String songKana = info.getTrackInfo().getSongTitleKanaInfor();
			DBUtils.inputSongKanaTable(null, info.getAlbumInfo().getAlbumAtist(),
					info.getTrackInfo().getTrackTitle(), songKana,
					info.getTrackInfo().getSongTitleUserInputKana(), info.getTrackInfo().getSongReleaseDate(),
					info.getTrackInfo().getSongUserInputReleaseDate(), info.getAlbumInfo().getAlbumName(), true);
			// Media files are paired with metadata by position, so both lists must be in the same
			// order on the disc.
			FsFile mediaFile = mListMediaFile.get(i);
			mProgressMax = listFile.size();
			final String message = String.format(
					"%s",
					info.getTrackInfo().getTrackTitle().equals("") ? mResources
							.getString(R.string.unknown_title) : info.getTrackInfo()
							.getTrackTitle());
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mMessage.setText(message);
				}
			});
			File parentFile;
			// Folder name: the prefix RS000000_ plus the album name, sanitized to at most 100
			// characters.
			String albumIfo = "RS000000_"
					+ info.getAlbumInfo().getAlbumName();
			String tmpFileName = MiscFunc.SanitizeFilename(albumIfo, 100);

			String temDir = mAudioPath + "/" + tmpFileName; // directory
			String t;
			// The extension follows the disc file: .FLA gives .flac, .CAF gives .caf, and anything
			// else gives .m4a.
			if (mediaFile.mName.endsWith(".FLA")) {
				t = ".flac";
			} else if (mediaFile.mName.endsWith(".CAF")) {
				t = ".caf";
			} else {
				t = ".m4a";
			}
			// Track name, artist, album and title; if convertStringToInteger gives 3, the name
			// begins "03 ".
			String format = String.format("%02d %s_%s_%s",
					RestoreFileUtils.convertStringToInteger(info.getTrackInfo().getTrackNo()),
					info.getTrackInfo().getArtist(),
					info.getAlbumInfo().getAlbumName(), info.getTrackInfo().getTrackTitle());
			format = MiscFunc.SanitizeFilename(format, 240);
			format = format + t;
			File mFile = null;
			// Only the folder changes between tries: j = 0 uses RS000000_, and if the file already
			// exists there, j = 1 tries RS000001_, and so on; if every candidate exists, the last
			// one is used.
			for (int j = 0; j < 1000000; j++) {
				if (j != 0) {
					tmpFileName = MiscFunc.SanitizeFilename(
							"RS"
									+ String.format("%06d", j) + "_"
									+ info.getAlbumInfo().getAlbumName(), 100);

					temDir = mAudioPath + "/" + tmpFileName;
				}
				mFile = new File(temDir, format);
				if (!mFile.exists()) {
					break;
				}
			}
			parentFile = mFile.getParentFile();
			try {
				mRestoreFileUtils.readMediaFile(mediaFile, mTmpFileName,
						mUsbOdd);
				File file = new File(mTmpFileName);
				parentFile.mkdirs();
				if (!parentFile.exists()) {
					throw new OddException(OddReason.File);
				}
				// renameTo can fail, for example across file systems, so the fallback copies the
				// file and deletes the scratch file.
				boolean renameOk = file.renameTo(mFile);
				if (!renameOk) { // copy
					boolean copyok = MiscFunc.CopyFile(mTmpFileName,
							mFile.getAbsolutePath());
					if (!copyok) {
						throw new OddException(OddReason.File);
					}
					file.delete();
				}

				// SD card path: check the card is still present, write the TOC as sd.txt, convert
				// iOS files before the transfer, then copy the media and move the TOC onto the
				// card through SDWrite and remove the local copies.
				if (mPreferences.isSaveToSDCard()) {
					boolean exist = SDUtil.checkSDExist(mActivity);
					if (!exist) {
						SDUtil.deleteFolder(mAudioPath, mActivity); // remove
																	// temp
																	// folder
						throw new OddException(OddReason.File);
					}
					String toc = info.getAlbumInfo().getToc();
					if (toc != null && !toc.equalsIgnoreCase("")) {
						MiscFunc.FileWrite(temDir + "/sd.txt", toc.getBytes());
					}
					info.getTrackInfo().setTrackPath(mFile.getAbsolutePath());
					if (TextUtils.equals(TYPE_OS_OF_IOS, mOSType)) {
						restoreArtWorkFile(info, fileName);
						convertMediaFile(info);
					}

					String tmpPath[] = new String[2];
					tmpPath[0] = info.getTrackInfo().getTrackPath();
					tmpPath[1] = temDir + "/sd.txt";
					SDPreference sdPreference = new SDPreference(
							mActivity.getApplicationContext());
					SDWrite sdWrite = new SDWrite(
							mActivity.getApplicationContext(),
							sdPreference.loadUri());

					String toPath = mPreferences.getMusicSDCardRootPath()
							+ "/cdreco/"
							+ tmpPath[0].replace(mAudioPath + "/", "");
					toPath = sdWrite.transferSDPath(toPath);
					String toTocFile = mPreferences.getMusicSDCardRootPath()
							+ "/" + "cdreco" + "/"
							+ tmpPath[1].replace(mAudioPath + "/", "");
					toTocFile = sdWrite.transferSDPath(toTocFile);
					// On the card the TOC ends up as .toc in the same folder as the tracks.
					String toTocPath = toTocFile.replace("/sd.txt", "/.toc");

					boolean isM4A = sdWrite.copy(tmpPath[0], toPath, true); // copy
																			// mediafile
					sdWrite.move(tmpPath[1], toTocPath, true); // move toc file

					// isM4A is only the result of the copy; a failed copy deletes the temp folder
					// and ends the restore.
					if (isM4A) { // remove copyed file
						sdWrite.delete(tmpPath[0]);
						tmpPath[0] = toPath;
						sdWrite.delete(toTocFile);
						tmpPath[1] = toTocFile.replace("sd.txt", ".toc");
						info.getTrackInfo().setTrackPath(toPath);
					} else {
						SDUtil.deleteFolder(mAudioPath, mActivity);
						throw new OddException(OddReason.File);
					}
					MediaScannerConnection.scanFile(

					mActivity.getApplicationContext(), tmpPath, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									Log.i("ExternalStorage", "Scanned " + path
											+ ":");
									Log.i("ExternalStorage", "-> uri=" + uri);
								}
							});
					// i counts restored tracks, so the temp folder is removed once i reaches the
					// last metadata index.
					if (i + 1 >= listFile.size()) { // remove temp folder
						SDUtil.deleteFolder(mAudioPath, mActivity);
					}
				} else {
					// Internal storage: the TOC is written as .toc next to the tracks, and both
					// files are passed to the media scanner.
					String toc = info.getAlbumInfo().getToc();
					if (toc != null && !toc.equalsIgnoreCase("")) {
						MiscFunc.FileWrite(temDir + "/.toc", toc.getBytes());
					}
					String[] tmp = new String[2];
					tmp[0] = mFile.getAbsolutePath();
					tmp[1] = temDir + "/.toc";
					info.getTrackInfo().setTrackPath(tmp[0]);
					MediaScannerConnection.scanFile(

					mActivity.getApplicationContext(), tmp, null, null);
				}

			} catch (OddException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				// Other failures skip this track without advancing i or publishing progress.
				continue;
			}

			// Files kept on internal storage are converted here, after the move; files bound for
			// the SD card were converted in their branch above.
			if (!mPreferences.isSaveToSDCard() // the SD card case converts
					// before transferring
					&& TextUtils.equals(TYPE_OS_OF_IOS, mOSType)) {
				restoreArtWorkFile(info, fileName);
				convertMediaFile(info);
			}
			publishProgress(i + 1);
			// Free space is checked after every track except the last; a negative value from
			// GetStorageFreeSize does not count as low space.
			if ((i < listFile.size() - 1)) {
				long size = MiscFunc.GetStorageFreeSize(mAudioPath);
				if ((size >= 0) && (size / MB_IN_BYTE < MINIMUM_SIZE_RESTORE)) {
					isFullStorage = true;
					break;
				}
			}
			i++;
		}
		NasContentsDB nasDB = new NasContentsDB(mActivity);

		for (AlbumData albumData : listAlbum) {
			Collections.sort(albumData.listTrack, new Comparator<TrackData>() {

				@Override
				public int compare(TrackData lhs, TrackData rhs) {
					// Sorts in ascending track number; tracks whose number could not be read sort
					// first as 0.
					return lhs.TrackNo - rhs.TrackNo;
				}
			});

			// Example: album "B" with tracks (1, "X", "A") and (2, "Y", "A") gives the key
			// "B_X_A_Y_A".
			StringBuilder sb = new StringBuilder(albumData.AlbumName);
			for (TrackData trackData : albumData.listTrack) {
				sb.append("_");
				sb.append(trackData.Title);
				sb.append("_");
				sb.append(trackData.Artist);

			}
			nasDB.inputAlbumArtist(null, sb.toString(), albumData.AlbumName,
					albumData.AlbumArtist, true);
		}

	}

	private void restoreArtWorkFile(MetaDataInfo info, int fileName)
			throws OddException {
		// Takes the first artwork file whose index matches, reads it into the app files dir and
		// records it as the artwork path; it is removed from the list so later searches are
		// shorter, and the loop breaks right after the removal.
		if (info == null)
			return;
		for (FsFile f : mListArtWorkFile) {
			if (RestoreFileUtils.getIndexByName(f.mName) == fileName) {
				String tmpFile = mActivity.getFilesDir().toString();
				try {
					mRestoreFileUtils.readFile(f, tmpFile, mUsbOdd);
					info.getTrackInfo().setArtWorkPath(
							tmpFile + "/" + f.mName);
					mListArtWorkFile.remove(f);
				} catch (OddException e) {
					throw e;
				} catch (IOException e) {
					// On IOException the artwork path stays unset and the file stays in the list.
					e.printStackTrace();
				}
				break;
			}
		}
	}

	private void convertMediaFile(MetaDataInfo info) throws OddException {
		if (info == null)
			return;

		// Converts an AAC CAF file to M4A or an ALAC file to FLAC with tags taken from the
		// metadata, deletes the source, and on success points the track at the new file and runs
		// the media scanner on it.
		isConvertStart = true;
		CodecConverter mConvert = new CodecConverter(null);

		String file = info.getTrackInfo().getTrackPath();
		if (file == null)
			return;
		int ret = CONVERT_FILE_ERROR;
		File temp = new File(file);
		String fileDir = temp.getParentFile().getAbsolutePath();
		String album = info.getAlbumInfo().getAlbumName();
		String artist = info.getTrackInfo().getArtist();
		String songTitle = info.getTrackInfo().getTrackTitle();
		String genre = info.getTrackInfo().getGenre();
		String artWork = info.getTrackInfo().getJacketUrl();
		String year = info.getAlbumInfo().getYear();
		String gracenoteId = info.getTrackInfo().getGnid();
		String gracenoteExtra = info.getTrackInfo().getGnxd();

		// Defaults: a non-numeric track number gives 0, the total is raised to at least the track
		// number, the disc number is at least 1, and the disc total is at least the disc number.
		// Example: track "5" with an empty total gives a total of -1, which is raised to 5.
		int trackNo = 0;
		try {
			trackNo = Integer.valueOf(info.getTrackInfo().getTrackNo());
		} catch (Exception e) {
		}

		int trackTotal = -1;
		try {
			trackTotal = Integer
					.valueOf(info.getAlbumInfo().getTrackTotalNo());
		} catch (Exception e) {
		}
		if (trackTotal < trackNo) {
			trackTotal = trackNo;
		}
		int disNo = 0;
		try {
			disNo = Integer.valueOf(info.getAlbumInfo().getDisNo());
		} catch (Exception e) {
		}
		if (disNo <= 0) {
			disNo = 1;
		}
		int disTotal = -1;
		try {
			disTotal = Integer.valueOf(info.getAlbumInfo().getDisTotalNo());
		} catch (Exception e) {
		}
		if (disTotal <= disNo) {
			disTotal = disNo;
		}
		String newFileName = null;
		AACEncode mAACEncode = null;
		FLACEncode mFLACEncode = null;
		boolean isAACEncoder = false;
		boolean isFLACEncode = false;
		if (info.getTrackInfo().getAvFormat().equals(FILE_FOMART_ACC)) {
			info.getTrackInfo().setAvFileType("M4A");
			// Every "caf" in the name is replaced, so "03 A_B_C.caf" becomes "03 A_B_C.m4a".
			newFileName = fileDir + "/" + temp.getName().replace("caf", "m4a");
			// Default bitrate used when the metadata gives none.
			int Bitrate = 128100;
			if (!info.getTrackInfo().getBitrate().equals("")) {
				Bitrate = Integer.parseInt(info.getTrackInfo().getBitrate());
			}
			// Compilation is true only when the field is exactly "1".
			boolean compilation = info.getAlbumInfo().getCompilation()
					.equals("1") ? true : false;
			try {
				ret = mConvert.startConvertCaf2M4aWithMeta(file, newFileName,
						0, Bitrate, album, artist, songTitle, genre, artWork,
						year, gracenoteId, gracenoteExtra, trackNo, trackTotal,
						disNo, disTotal, compilation);

				mAACEncode = new AACEncode();
				isAACEncoder = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (info.getTrackInfo().getAvFormat().equals(FILE_FOMART_ALAC)) {
			info.getTrackInfo().setAvFomart("FLAC");
			info.getTrackInfo().setAvFileType("FLAC");
			newFileName = fileDir + "/"
					+ temp.getName().replace("caf", "flac");
			if (!info.getTrackInfo().getBitrate().equals("")) {
				// the value is unused, but a malformed bitrate still throws
				Integer.parseInt(info.getTrackInfo().getBitrate());
			}
			int compilation = 0;
			try {
				compilation = Integer
						.valueOf(info.getAlbumInfo().getCompilation());
			} catch (Exception e) {
				compilation = 0;
				e.printStackTrace();
			}
			try {
				ret = mConvert.startConvertAlac2FlacWithMeta(file, newFileName,
						album, artist, songTitle, genre, artWork, year,
						trackNo, trackTotal, disNo, disTotal, compilation,
						gracenoteId, gracenoteExtra);
				mFLACEncode = new FLACEncode();
				isFLACEncode = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The source is deleted whether or not the conversion succeeded; ret stays
		// CONVERT_FILE_ERROR when the format is neither aac nor alac, or when the converter threw.
		mRestoreFileUtils.deletefile(file);
		if (ret == CONVERT_FILE_OK) {
			info.getTrackInfo().setTrackPath(newFileName);
			if (!isAACEncoder && !isFLACEncode) {
				mAACEncode.tagmodify(info.getTrackInfo().getTrackPath(), info
						.getAlbumInfo().getAlbumName(), info.getTrackInfo()
						.getArtist(), info.getTrackInfo().getTrackTitle(), info
						.getTrackInfo().getGenre(), info.getTrackInfo()
						.getJacketUrl(), info.getAlbumInfo().getYear(), "", "");

			}
			if (info.getTrackInfo().getJacketUrl() != null) {
				File jacketTmp = new File(info.getTrackInfo().getJacketUrl());
				if (jacketTmp.exists() && jacketTmp.isFile()) {
					jacketTmp.delete();
				}
			}
			String[] f = new String[1];
			f[0] = newFileName;
			MediaScannerConnection.scanFile(mActivity.getApplicationContext(),
					f, null, null);
		}
		isConvertStart = false;
	}

	/*
	 * separate listFile into 3 type
	 */
	private void separateListFile() {
		// Sorts files by suffix: .M4A, .FLA and .CAF are media, .JPG is artwork, any other .DAT is
		// metadata, and other names are ignored. It stops at DISKINFO.DAT, so files listed after
		// it are never sorted.
		if ((mListFile != null) && (mListFile.size() > 0)) {
			mListArtWorkFile = new ArrayList<FsFile>();
			mListMediaFile = new ArrayList<FsFile>();
			mListMetaDataFile = new ArrayList<FsFile>();

			for (FsFile mFile : mListFile) {
				if (mFile.mName.equals("DISKINFO.DAT")) {
					return;
				} else {
					if (mFile.mName.endsWith(".M4A")
							|| mFile.mName.endsWith(".FLA")
							|| mFile.mName.endsWith(".CAF")) {
						mListMediaFile.add(mFile);
						totalRestoreSize += mFile.mSize;
					} else {

						if (mFile.mName.endsWith(".JPG")) {
							mListArtWorkFile.add(mFile);
							totalRestoreSize += mFile.mSize;
						} else {
							if (mFile.mName.endsWith(".DAT")) {
								mListMetaDataFile.add(mFile);
								totalRestoreSize += mFile.mSize;
							}

						}
					}

				}

			}

		}
	}

	public interface RestoreTaskCallbackListener {
		/**
		 * Called from onPostExecute once a disc was handled; numCorrectDis is the disc expected
		 * next.
		 */
		public void onFinish(restore_finish_state state, int numCorrectDis);

		public void onCancelled(boolean isUserCancelled, OddReason reason,
				boolean isPlayListException);

		public boolean isBatteryLow();
	}

	/**
	 * Outcome passed to onFinish.
	 */
	public enum restore_finish_state {
		/**
		 * not finished yet.
		 */
		none,
		/**
		 * no restore data on disk.
		 */
		noBackupDisk,
		/**
		 * restore data in incorrect order.
		 */
		incorrectOrder,
		/**
		 * restored this disk, but not last one.
		 */
		nextDiskInsert,
		/**
		 * finished restoring data from whole disks.
		 */
		complete
	}

	public double getTotalRestireSize() {
		return totalRestoreSize;
	}

}
