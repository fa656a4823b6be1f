/*
 * Rips the checked tracks of an audio CD from a USB optical drive, encodes each one, and stores it
 * locally, on an SD card, or in a staging folder that is later uploaded to a NAS. The constructor
 * picks the output folder from the save-device preference. doInBackground runs a series of checks;
 * for each one it posts a dialog to the main thread and blocks on a shared lock until a listener
 * answers. It then reads one track at a time with readcds, which feeds data through
 * mUsboddCallbackListener into mEncoder and publishes byte progress. It moves the finished temp
 * file into the album folder, then updates the local media database or uploads to the NAS.
 * onPostExecute and onCancelled close the dialogs and report counts through
 * DownloadTaskCallbackListener.
 */
package com.evrenia.cdripper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.encoder.AACEncode;
import com.evrenia.encoder.AudioEncode;
import com.evrenia.encoder.FLACEncode;
import com.evrenia.network.MediaProviderScan;
import com.evrenia.network.NasContentsDB;
import com.evrenia.oddcore.CddaInfo;
import com.evrenia.oddcore.CddaTrackInfo;
import com.evrenia.oddcore.OddException;
import com.evrenia.oddcore.OddException.OddReason;
import com.evrenia.oddcore.UsbOdd;
import com.evrenia.samba.SmbManager;
import com.evrenia.samba.SmbManager.LockFileState;
import com.evrenia.samba.SmbManager.RequestProcessStatus;
import com.evrenia.security.NasData;
import com.evrenia.security.NasEncryptedWrapper;
import com.evrenia.util.MiscFunc;
import com.evrenia.util.SDUtil;
import com.evrenia.util.UtilFunc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.R;
import jp.wellavio.ioutils.MediaHeader;
import jp.wellavio.sdcardlib.business.usecase.SDWrite;
import jp.wellavio.sdcardlib.data.storage.SDPreference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Integer result is null when a check dialog ends the task, -1 when the NAS upload request
 * fails, and 0 otherwise. Progress values are the number of bytes of the current track read so
 * far.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Integer> {
	private final static String TAG = "DownloadTask";
	/**
	 * Holds this task so that the anonymous Runnables and dialog listeners below can call cancel
	 * on it.
	 */
	private DownloadTask mMe = null;
	private Activity mActivity = null;
	private AlbumItem mAlbumItem = null;
	private CddaInfo mCddaInfo = null;
	private UsbOdd mUsbOdd = null;
	private DownloadTaskCallbackListener mCallbackListener = null;
	/**
	 * The progress dialog is created on the main thread. The background thread loops on this field
	 * being null before it starts ripping, so it is only set once the dialog's views are assigned.
	 */
	private Dialog mDialog = null;
	private AlertDialog mAlertDialog = null;
	ProgressDialog mUploadDialog = null;
	private Handler mHandler = null;
	private TextView mMessage = null;
	private ImageView mJacketImage = null;
	private ProgressBar mProgress = null;
	private TextView mProgress_PerCent = null;
	private TextView mProgress_Bytes = null;
	/**
	 * Byte size of the track being read; it is the progress bar maximum. Zero is checked before
	 * any percentage is computed.
	 */
	private int mProgressMax = 0;
	private OddReason mReason = null;
	/**
	 * Bytes passed to the encoder for the current track. It is reset to 0 before each track and
	 * grows inside UsbcdRead.
	 */
	private int mSumSize = 0;
	/**
	 * Number of tracks selected for this run. Both callback methods report it as the total.
	 */
	private int mTotalCount = 0;
	/**
	 * Tracks fully saved in this run. In local mode it is the first count passed to onFinish.
	 */
	private int mRippedCount = 0;
	/**
	 * Tracks uploaded to the NAS, updated from the upload callbacks. It is reported instead of
	 * mRippedCount in NAS mode.
	 */
	private int mUploadedCount = 0;
	private MyPreferences mPreferences = null;
	private boolean mNasMode = false;
	/**
	 * Root folder where ripped files are first written. Each album gets its own subfolder beneath
	 * it.
	 */
	private String mAudioPath;
	/**
	 * Every track is encoded into this same file inside the app's files folder. It has to be moved
	 * or deleted before the next track's encoder init reuses it.
	 */
	private String mTmpFileName;
	ProgressDialog mSpinnerDialog = null;
	/**
	 * Set from the upload callback only when fewer files than expected were uploaded. onCancelled
	 * passes true for nasStatus when it equals Lockd.
	 */
	private LockFileState mNasLockState = LockFileState.none;

	/**
	 * Written by a dialog's OK button on the main thread and read by the background thread after
	 * its wait returns. It starts false, so Cancel or dismissing the dialog both count as
	 * declining.
	 */
	private boolean nextstep;
	/**
	 * Tells the callback whether the run ended because the user chose to stop rather than because
	 * of an error. Every error path resets it to false.
	 */
	private boolean mUserCancel;
	private MediaHeader iodmh = null;
	/**
	 * Set only by the Cancel button of the database-update spinner. It stops the busy-retry loop
	 * for the current file, but the remaining files are still processed.
	 */
	boolean mIsCancelUpdateLocalDB = false;
	private Resources mResources;
	boolean mIsAndroidTV = false;


	/**
	 * The task needs an Activity for its dialogs, resources and storage paths. The Handler is
	 * bound to the main looper so that UI work posted from doInBackground runs on the UI thread.
	 */
	public DownloadTask(Activity activity, AlbumItem albumItem, CddaInfo cddaInfo, UsbOdd usbOdd, boolean isAndroidTV, DownloadTaskCallbackListener cb) {
		mActivity = activity;
		mMe = this;
		mResources = mActivity.getResources();
		mPreferences = new MyPreferences(mActivity);
		mAlbumItem = albumItem;
		mUsbOdd = usbOdd;
		mCallbackListener = cb;
		mHandler = new Handler(activity.getMainLooper());
		mCddaInfo = cddaInfo;
		// Fixed temp path, so two tasks running at once would share the same file.
		mTmpFileName = mActivity.getFilesDir().toString() + "/tmp.tmp";
		// NAS mode stages files in a hidden folder on external storage. That folder is emptied
		// here and again when the task finishes or is cancelled. SD-card mode stages them under a
		// hidden .tmp folder of the default music root and copies them to the card afterwards.
		// Otherwise files are written straight under the music root.
		if(mPreferences.GetSaveDevice() == MyPreferences.SaveDevice.SaveDevice_Nas) {
			mNasMode = true;
			mAudioPath = Environment.getExternalStorageDirectory()+"/cdreco"+"/.nasUploadFile";
			File file = new File(mAudioPath);
			CdrecoUtil.cleanDir(file);
			file.mkdirs();
		} else {
			mNasMode = false;
			mAudioPath=  mPreferences.GetMusicRootPath()+"/cdreco";
			if (mPreferences.isSaveToSDCard())
			{
				mAudioPath = mPreferences.GetMusicRootPathDefault()+"/cdreco/.tmp";
			}
			else
			{
				mAudioPath=  mPreferences.GetMusicRootPath()+"/cdreco";
			}
		}
		mUserCancel = false;
		mIsAndroidTV = isAndroidTV;
		iodmh = new MediaHeader();
	}

	/**
	 * onFinish receives the saved count (uploaded count in NAS mode) and the selected count.
	 * onCancelled also receives whether the user stopped the run, the failure reason (null when
	 * none was recorded) and whether the NAS lock state was Lockd. isBatteryLow is only asked when
	 * the drive is not a network drive.
	 */
	public interface DownloadTaskCallbackListener {
		void onFinish(int rippedCount, int selectedCount);
		void onCancelled(int rippedCount, int selectedCount, boolean userCancel, OddReason reason, boolean nasStatus);
		boolean isBatteryLow();
	}

	/**
	 * Runs only when refDir lies on a removable external files folder. It merges this run's tracks
	 * into the cdrecoData.list JSON in refDir and rewrites that file. It then copies the jacket
	 * image there as cdrecoData.dat and registers the album in NasContentsDB. Any exception prints
	 * a stack trace and skips the remaining steps, so the list file can be written while the
	 * database entry is missing.
	 */
	private void putRippingDataToJson(Context context, AlbumItem row, String refDir){
		if(UtilFunc.isRemovableExternalFilesDirs(context, refDir)) {
			try {
				JSONObject obj;
				JSONArray trackarray = null;

				// ベースとなるJSONを読み込む
				File jlfile = new File(refDir, "cdrecoData.list");
				// Without an existing list file, trackarray stays null and the output holds only
				// this run's tracks.
				if (jlfile.exists()) {
					FileInputStream fis = new FileInputStream(jlfile.getAbsolutePath());
					BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
					StringBuilder sb = new StringBuilder();
					String line;
					while((line = reader.readLine()) != null) {
						sb.append(line);
					}
					reader.close();
					JSONObject jl = new JSONObject(sb.toString());
					trackarray = jl.getJSONArray("track_info");
				}

				// JSON文字列を作成
				JSONArray jsonAlltrackArray = new JSONArray();
				JSONArray jsonNasTrackArray = new JSONArray();

				// Existing entries are copied over unchanged and new ones are appended. The new
				// entries are not matched against the old ones.
				if (trackarray != null) {
					for (int i = 0; i < trackarray.length(); i++) {
						jsonAlltrackArray.put(trackarray.getJSONObject(i));
					}
				}

				// Only tracks that received a final path during this run have mDownloadFileName
				// set. The others are skipped.
				for (TrackItem tr : row.mTrackItemList) {
					if(!TextUtils.isEmpty(tr.mDownloadFileName)) {

						File audioFile = new File(tr.mDownloadFileName);
						String ext = "m4a";
						// The last dot-separated part becomes the file type, so "03 A_B_C.flac"
						// gives "flac". A name with no dot keeps the default "m4a".
						String[] path = audioFile.getName().split("\\.");
						if (path.length > 1) {
							//最後はalways拡張子
							ext = path[path.length-1];
						}

						obj = new JSONObject();
						// The duration comes from the track time via MiscFunc and, like the other
						// numeric fields, is stored as a decimal string.
						int min = MiscFunc.GetDurationMsFrames(tr.mTime);;

						// トラック情報を作成
						obj.put("av_format", "");
						obj.put("genre", tr.mGenre);
						obj.put("duration", Integer.toString(min));
						obj.put("bitrate", "");
						obj.put("av_file_type", ext);
						obj.put("artist", tr.mArtist);
						// Only the file name is stored, not the full path. Readers are expected to
						// resolve it against shortDirPath.
						obj.put("track_path", audioFile.getName());
						obj.put("track_no", Integer.toString(tr.mTrackNo));
						obj.put("track_title", tr.mTitle);

						// make trackinfo (file)
						jsonAlltrackArray.put(obj);

						// make data for regist DB
						jsonNasTrackArray.put(obj);
					}
				}

				// cdreco情報(json用)
				JSONObject cdrecoinfo = new JSONObject();
				cdrecoinfo.put("shortDirPath", refDir);
				cdrecoinfo.put("version", "1.0.0.0");

				//　アルバム情報取得(json用)
				JSONObject albuminfo = new JSONObject();
				albuminfo.put("album_artist", row.mArtistName);
				albuminfo.put("disc_no", Integer.toString(row.mDiscNo));
				// The year is taken from the first track. An empty track list throws here, and the
				// outer catch ends the method.
				albuminfo.put("year", row.mTrackItemList.get(0).mYear);
				albuminfo.put("toc", "");
				albuminfo.put("album_name", row.mAlbumName);
				albuminfo.put("compilation", (row.mCompilation) ? "1" : "0");
				// Counts the merged array, so earlier entries are included in the total.
				albuminfo.put("track_total_no", Integer.toString(jsonAlltrackArray.length()));

				// make json (file)
				JSONObject jsonFinish = new JSONObject();
				jsonFinish.put("cdreco_info", cdrecoinfo);
				jsonFinish.put("album_info", albuminfo);
				jsonFinish.put("track_info", jsonAlltrackArray);

				// JSONファイルを出力
				FileOutputStream fosnew = new FileOutputStream(jlfile.getAbsolutePath());
				// Written with an indent of 2. The whole file is replaced, not appended to.
				fosnew.write(jsonFinish.toString(2).getBytes());
				fosnew.close();

				// copy jacketjpg
				String srcfileName = mActivity.getFilesDir().getAbsolutePath() + "/jacket.jpeg";
				String dstfileName = refDir + "/cdrecoData.dat";
				MiscFunc.CopyFile(srcfileName, dstfileName);

				// make trackinfo(DB)
				JSONObject jsonFinish2 = new JSONObject();
				jsonFinish2.put("cdreco_info", cdrecoinfo);
				jsonFinish2.put("album_info", albuminfo);
				jsonFinish2.put("track_info", jsonNasTrackArray);

				// 見つけたアルバムのJSONをDBへ登録します。
				NasContentsDB nasContentsDB = new NasContentsDB(mActivity);
				nasContentsDB.addDBfromJson(null, jsonFinish2.toString(), dstfileName, null, null, "1");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		// One monitor shared by every dialog handshake. The background thread posts a dialog and
		// waits on it, and the dialog's button and cancel listeners call notifyAll. The progress
		// and upload dialogs also notify it once they are shown.
		final Object lock = new Object();
		
		//Pre-Scan Section
    	MyPreferences myPreferences = new MyPreferences(mActivity);
    	
    	if(mNasMode)
		{
			// The NAS settings are read from an encrypted file and deserialized. If no settings
			// are found, the task is treated as not connected and skips the login attempt.
			NasData nasData = (NasData)CdrecoUtil.ByteToObject(NasEncryptedWrapper.nasReadEncryption(mActivity, "/nassetting.dat"));
			// Connected means login returned 3 and connectShare returned 1. The share name is the
			// second slash-separated part of the box root path, so "/share/music" gives "share".
			boolean nasConnected = nasData != null ? SmbManager.login(nasData.nasIp, nasData.loginId, nasData.loginPw) == 3 && SmbManager.connectShare(mPreferences.GetBoxRootPath().split("/")[1]) == 1 : false;
			if(!nasConnected)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						AlertDialog.Builder message = new AlertDialog.Builder(mActivity);
						message.setMessage(R.string.setting_smb_network_ng);
						message.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								synchronized (lock) {
									lock.notifyAll();
								}
							}
						});

						message.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								synchronized (lock) {
									lock.notifyAll();
								}
							}
						});

						message.setCancelable(true);
						mAlertDialog =  message.show();
					}
				});
				
				synchronized (lock)
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException e) {}
				}
				
	        	// After any of the check dialogs closes, the field is cleared so that no stale
	        	// reference to a dismissed dialog remains.
	        	mAlertDialog = null;
				
	        	// cancel(false) does not interrupt this thread, so returning null here is what
	        	// actually stops the work. onCancelled then reports a user cancel.
	        	mUserCancel = true;
	        	mMe.cancel(false);
	        	return null;
			}
		}


    	//Pre-Scan section 1.Does already file exist?
    	if(mNasMode) {
			NasContentsDB nasContentsDB = new NasContentsDB(mActivity);
			boolean askdlg = false;
			// Only checked tracks are looked up. For compilations the per-track artist is used as
			// the second artist key, while the album artist stays the first.
			for (TrackItem tr : mAlbumItem.mTrackItemList) {
				if (!tr.mDownloadCheck)
					continue;

				String artistName = mAlbumItem.mArtistName;
				if (mAlbumItem.mCompilation)
					artistName = tr.mArtist;

				TrackData tdnas = nasContentsDB.getTrackDataFromDB(null, mAlbumItem.mArtistName,
						artistName, mAlbumItem.mAlbumName, tr.mTitle, tr.mTrackNo + "");
				if (tdnas == null) {
					continue;
				}

				// One selected track already recorded with a NAS source is enough to ask once for
				// the whole album.
				if (tdnas.sources.get(TrackData.SOURCE_NAS)) {
					askdlg = true;
					break;
				}
			}
			if (askdlg) {
				nextstep = false;
				//すでにファイルが存在します、上書きしますか？
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder message = new AlertDialog.Builder(mActivity);
						message.setTitle(R.string.dialog_confirm);
						message.setMessage(R.string.dialog_nas_upload_check);
						message.setCancelable(true);
						message.setPositiveButton(android.R.string.ok, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								nextstep = true;
								synchronized (lock) {
									lock.notifyAll();
								}
							}
						}).setNegativeButton(android.R.string.cancel, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								synchronized (lock) {
									lock.notifyAll();
								}
							}
						}).setOnCancelListener(new OnCancelListener() {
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

				mAlertDialog = null;

				// Cancel, back, or an interrupted wait all leave nextstep false, so the run stops
				// as a user cancel.
				if (!nextstep) {
					mUserCancel = true;
					mMe.cancel(false);
					return null;
				}
			}

    	}

    	// Holds each checked track's mIndex. That value is later used as a position in both
    	// mCddaInfo.tracks and mTrackItemList, so mIndex has to match the list position.
    	List<Integer> dlIndexList = new ArrayList<Integer>();
    	for (TrackItem tr : mAlbumItem.mTrackItemList) {
    		if(tr.mDownloadCheck) {
				dlIndexList.add(tr.mIndex);
			}
		}

    	//Pre-Scan section 2.Are files checked?
    	if(dlIndexList.size() == 0)
    	{
    		mHandler.post(new Runnable()
    		{	
    			@Override
    			public void run()
    			{
    				AlertDialog.Builder message = new AlertDialog.Builder(mActivity);
        			mAlertDialog = message.setTitle(R.string.dialog_confirm)
        					.setMessage(R.string.dialog_no_check)
        					.setCancelable(true)
        					.setPositiveButton(android.R.string.ok, new OnClickListener()
        					{
    	        				@Override
    	                		public void onClick(DialogInterface dialog, int which)
    	        				{
    	        					synchronized(lock)
    	        					{
    	        						lock.notifyAll();
    	        					}
    	                		}
        					})
        					.setOnCancelListener(new OnCancelListener()
        			        {
	        					@Override
								public void onCancel(DialogInterface dialog)
								{
									synchronized (lock)
									{
										lock.notifyAll();
									}
								}
			        		})
							.show();
    			}
    		});
        	
        	synchronized (lock)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e) {}
			}
			
        	mAlertDialog = null;
			
        	mUserCancel = true;
        	mMe.cancel(false);
        	return null;
		}
    	
    	//Pre-Scan section 3.Is there enough capacity?
    	File audioDir = mPreferences.isSaveToSDCard()?new File(mPreferences.getMusicSDCardRootPath()):new File(mAudioPath);
    	audioDir.mkdirs();
    	long availableSize = MiscFunc.GetStorageFreeSize(audioDir.getAbsolutePath());
    	
    	long requireSize = 0;
    	for(int i=0;i<dlIndexList.size();i++)
    	{
    		requireSize += mCddaInfo.tracks[dlIndexList.get(i)].frames();
    	}
    	// CD audio runs at 75 frames per second, so frames × bits per second ÷ 8 ÷ 75 estimates
    	// the encoded bytes. For example, 18000 frames (4 minutes) at 256000 gives 7,680,000
    	// bytes. Multiplying before dividing keeps precision, and the long type keeps the product
    	// from overflowing.
    	requireSize = requireSize * mPreferences.getBitrateSetting() / 8 / 75;
        Log.d(TAG, String.format("StorageCheck free:%d use:%d", availableSize, requireSize));
        
        // Twice the estimate is required. A negative free size skips the comparison. For example,
        // 10,000,000 free against an estimate of 7,680,000 needs 15,360,000, so the shortage
        // dialog is shown and the run ends.
        if (!audioDir.exists() || (availableSize >= 0 && availableSize < requireSize * 2))
        {
	        mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
	    			AlertDialog.Builder message = new AlertDialog.Builder(mActivity);
	    			mAlertDialog = message.setTitle(R.string.dialog_confirm)
	    					.setMessage(R.string.dialog_capacity_shortage)
	    					.setCancelable(true)
	    					.setPositiveButton(android.R.string.ok, new OnClickListener()
	    					{
								@Override
		                		public void onClick(DialogInterface dialog, int which)
								{
		        					synchronized(lock)
		        					{
		        						lock.notifyAll();
		        					}
		                		}
	    					})
	    					.setOnCancelListener(new OnCancelListener()
					        {
        					@Override
							public void onCancel(DialogInterface dialog)
							{
								synchronized (lock)
								{
									lock.notifyAll();
								}
							}
		        		})
						.show();
				}
			});
	    	
	    	synchronized (lock)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e) {}
			}
        	
			mAlertDialog = null;
			
			mUserCancel = true;
        	mMe.cancel(false);
        	return null;
		}

    	//Pre-Scan section 4.Is the album info unedited (default setting)?
    	if(mAlbumItem.mDefaultSetting)//Default setting
		{
			nextstep = false;
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					int message = mIsAndroidTV?R.string.dialog_no_edit_tv:R.string.dialog_no_edit;
    				AlertDialog.Builder message_tmp = new AlertDialog.Builder(mActivity);
    				mAlertDialog = message_tmp.setTitle(R.string.dialog_confirm)
    						.setMessage(message)
        					.setCancelable(true)
        					.setPositiveButton(android.R.string.ok, new OnClickListener()
        					{
								@Override
		                		public void onClick(DialogInterface dialog, int which)
								{
									nextstep = true;
		        					synchronized(lock)
		        					{
		        						lock.notifyAll();
		        					}
		                		}
        					 })
        					.setNegativeButton(android.R.string.cancel, new OnClickListener()
        					{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									synchronized (lock)
									{
										lock.notifyAll();
									}
								}
							 })
        					.setOnCancelListener(new OnCancelListener()
				        	{
	        					@Override
								public void onCancel(DialogInterface dialog)
								{
									synchronized (lock)
									{
										lock.notifyAll();
									}
								}
				        	})
        					.show();
				}
			});
	    	
	    	synchronized (lock)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e) {}
			}
        	
        	mAlertDialog = null;
			
    		if (!nextstep)
    		{
    			mUserCancel = true;
            	mMe.cancel(false);
            	return null;
    		}
		}
    	
    	// The low-battery dialog is only a warning. After OK or back, ripping continues without
    	// checking any answer.
    	if (!mUsbOdd.isNetUsb() && mCallbackListener.isBatteryLow())
		{
	    	//Pre-Scan section 5.Is the battery is low?
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder message = new AlertDialog.Builder(mActivity);
	    			mAlertDialog = message.setTitle(R.string.dialog_confirm)
	    					.setMessage(R.string.dialog_battery_shortage)
	    					.setCancelable(true)
	    					.setPositiveButton(android.R.string.ok, new OnClickListener()
	    					{
								@Override
		                		public void onClick(DialogInterface dialog, int which)
								{
		        					synchronized(lock)
		        					{
		        						lock.notifyAll();
		        					}
		                		}
	    					})
	    					.setOnCancelListener(new OnCancelListener()
					        {
        					@Override
							public void onCancel(DialogInterface dialog)
							{
								synchronized (lock)
								{
									lock.notifyAll();
								}
							}
		        		})
						.show();
				}
			});
	    	
	    	synchronized (lock)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e) {}
			}
	    	
        	mAlertDialog = null;
		}
    	
    	//Pre-Scan END
		mHandler.post(new Runnable()
	    {
			@Override
			public void run()
			{
				View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_download, (ViewGroup) mActivity.findViewById(R.id.layout_dialig_download));
				mMessage = (TextView) view.findViewById(R.id.message);
				mProgress = (ProgressBar) view.findViewById(R.id.progressBar);
				mProgress_PerCent = (TextView) view.findViewById(R.id.progress_percent);
				mProgress_Bytes = (TextView) view.findViewById(R.id.progress_bytes);

				mJacketImage = (ImageView) view.findViewById(R.id.album_jacket_image);
				if(mAlbumItem.mJacket)
				{
					//Jacket
					try{
						mJacketImage.setImageBitmap(BitmapFactory.decodeFile(mActivity.getFilesDir().toString() + "/jacket.jpeg"));
						mJacketImage.setVisibility(View.VISIBLE);
					} catch(Exception e) {

					} catch(OutOfMemoryError e){

					}

				} 
				else 
				{
					//Default
					mJacketImage.setVisibility(View.GONE);
					
				}
				
				AlertDialog.Builder message = new AlertDialog.Builder(mActivity);
				message.setView(view);

				if(mPreferences.GetIsNasEnabled()
						&& mPreferences.GetNasVisible())
				{
					if (!mNasMode)
					{
						message.setTitle(R.string.downloading_local);
					}
					else
					{
						message.setTitle(R.string.downloading_nas);
					}
				}
				else
				{
					message.setTitle(R.string.downloading);
				}
				// Back cannot close this dialog. Its Cancel button marks the task cancelled, and
				// the read callbacks notice that through isCancelled and return -1.
				message.setCancelable(false);
				message.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						mUserCancel = true;
						mMe.cancel(false);
					}
				});
				mDialog = message.show();

				synchronized (lock)
				{
					lock.notifyAll();	
				}
			}
		});
	    	
		synchronized (lock)
		{
			try
			{
				while (mDialog == null) lock.wait();
			}
			catch (InterruptedException e) {}
		}
		
		// Each album folder is named from the TOC hash and the album name, sanitized to at most
		// 100 characters.
		String dirname = String.format("%s_%s", mCddaInfo.GetTOCHash(), mAlbumItem.mAlbumName);
		dirname = MiscFunc.SanitizeFilename(dirname, 100);
		String downloadingPath = mAudioPath + "/" + dirname;
		
		mTotalCount = 0;
    	mRippedCount = 0;

		mTotalCount = dlIndexList.size();
		int res = -1;
		List<String> filePathList = new ArrayList<>();

		for(int count = 0; count < dlIndexList.size(); ++count)
		{
			int trackno = dlIndexList.get(count);
			try
			{
				// The message text is built from the title and artist, and falls back to the
				// "unknown" strings when either is empty.
				TrackItem track = mAlbumItem.mTrackItemList.get(trackno);
				mProgressMax = mCddaInfo.tracks[trackno].size();
				mSumSize = 0; 
				publishProgress(mSumSize);

				String str_title = "";
				if(!track.mTitle.equals(""))
				{
					str_title = track.mTitle;
				}
				else
				{
					str_title = mResources.getString(R.string.unknown_title);
				}

				String str_artist = "";
				if(!track.mArtist.equals(""))
				{
					str_artist = track.mArtist;
				}
				else
				{
					str_artist = mResources.getString(R.string.unknown_artist);
				}

				final String message = String.format("%s\n%s\n%d / %d",
						str_title, str_artist, (count + 1), dlIndexList.size());

				mHandler.post(new Runnable()
				{
					@Override
					public void run() {
						mMessage.setText(message);
					}
				});

				// A bitrate of 500000 or more selects FLAC and anything lower selects AAC. The
				// file extension is then taken from whichever encoder was chosen.
				if(mPreferences.getBitrateSetting() >= 500000) {
					mEncoder = new FLACEncode();
				} else {
					mEncoder = new AACEncode();
				}
				
				// The tags must be set before init. A jacket path is only passed when the album
				// has one, and the track total is the size of the whole list, not the selection.
				mEncoder.setmeta(mAlbumItem.mAlbumName,
					track.mArtist,
					track.mTitle,
					track.mGenre,
					mAlbumItem.mJacket ? mActivity.getFilesDir().toString() + "/jacket.jpeg" : null,
					track.mYear,
					track.mTrackNo, mAlbumItem.mTrackItemList.size(),
					mAlbumItem.mDiscNo, mAlbumItem.mDiscTotal,
					mAlbumItem.mCompilation ? 1 : 0,
					track.mGnid,
					track.mGnxd);
				
				// The encoder writes into the shared temp file and receives a quarter of the
				// track's byte size along with the chosen bitrate.
				mEncoder.init(mTmpFileName, mCddaInfo.tracks[trackno].size() / 4, mPreferences.getBitrateSetting());
				// Reads only this track; the read and close callbacks below feed mEncoder and
				// update progress. A negative result, such as after a callback returns -1 on
				// cancellation, discards the temp file and leaves the loop.
				res = mUsbOdd.readcds(trackno, trackno, mUsboddCallbackListener, true);
				if (res < 0)
				{
					mEncoder.uninit();
					new File(mTmpFileName).delete();
					mMe.cancel(false);
					break;
				}
				
				mEncoder.uninit();				

				File src = new File(mTmpFileName);
				// For example, track 3 becomes "03 Artist_Album_Title" before it is sanitized to
				// at most 240 characters.
				String filenameBase = String.format("%02d %s_%s_%s", track.mTrackNo, mAlbumItem.mArtistName, mAlbumItem.mAlbumName, track.mTitle);
				
				filenameBase = MiscFunc.SanitizeFilename(filenameBase, 240);
				File dst = null;
				int i;
				// If "03 A_B_C.m4a" exists, the loop tries "03 A_B_C_1.m4a", then "_2", and so on
				// up to "_9999". If every name is taken, dst keeps the last name it tried.
				for (i = 0; i < 10000; ++i)
				{
					String filename = filenameBase;
					if (i != 0)
						filename += String.format("_%d", i);
					
					filename = filename + "." + mEncoder.getExt();
					
					dst = new File(downloadingPath, filename);
					if (!dst.exists())
						break;
				}
				
				dst.getParentFile().mkdirs();
	
				if (dst.getParentFile().exists())
				{
					boolean success = src.renameTo(dst);
					
					// Fall back to copying when the rename fails
					if (!success)
					{
						// A failed copy raises a File reason, which cancels the task and ends the
						// loop through the catch below.
						if (!MiscFunc.CopyFile(mTmpFileName, dst.getAbsolutePath()))
						{
							throw new OddException(OddReason.File);
						}
						
						src.delete();
					}
					
					// ToC Write
					String absoluteFilePathinSDcard = null;
					
					if (!mNasMode)
					{
						// On the SD-card path, the TOC is first written as sd.txt in the staging
						// folder so it can be moved onto the card together with the audio file.
						if(mPreferences.isSaveToSDCard()) {
							try {
								String tocstr = mCddaInfo.GetTOCString();
								MiscFunc.FileWrite(downloadingPath + "/sd.txt", tocstr.getBytes());
							} catch (Exception e) {

							}
							
							String[] scanFilePaths = new String[]{dst.getAbsolutePath(),downloadingPath + "/sd.txt"};
							
							// FLAC files get a half-second pause before they are moved or scanned.
							if(mEncoder.getClass() == FLACEncode.class) {
								try
								{
									Thread.sleep(500L);
								} catch (InterruptedException e) {
								}
							}

							//File and Folder Move for SD-Card Area
							if(SDUtil.checkSDExist(mActivity)) {

								SDPreference sdPreference = new SDPreference(mActivity.getApplicationContext());
								SDWrite sdWrite = new SDWrite(mActivity.getApplicationContext(), sdPreference.loadUri());

								String sdPath1 = scanFilePaths[0];
								String sdPath2 = scanFilePaths[1];

								// Maps the staged path onto the card by replacing the staging root
								// with the card's music root plus "/cdreco/". For example,
								// "<staging>/HASH_Album/03 x.m4a" becomes "<card
								// root>/cdreco/HASH_Album/03 x.m4a" before transferSDPath converts
								// it.
								String dstpath = sdWrite.transferSDPath(mPreferences.getMusicSDCardRootPath() + "/cdreco/" + sdPath1.replace(mAudioPath + "/", ""));
								absoluteFilePathinSDcard = dstpath;
								String dstpath2 = sdWrite.transferSDPath(mPreferences.getMusicSDCardRootPath() + "/cdreco/" + sdPath2.replace(mAudioPath + "/", ""));
								// On the card the TOC is stored as ".toc" next to the audio files,
								// the same name used in the other modes.
								String dstpath3 = dstpath2.replace("/sd.txt", "/.toc");

								boolean success2 = sdWrite.copy(sdPath1, dstpath, true);
								sdWrite.move(sdPath2, dstpath3, true);

								// When the copy succeeds, the whole staging folder is deleted and
								// the scan paths are switched to the card locations. When it
								// fails, staging is deleted too and the run stops with a File
								// reason.
								if (success2) {
									scanFilePaths[0] = dstpath;
									SDUtil.deleteFolder(mAudioPath, mActivity);
									sdWrite.delete(dstpath2);
									scanFilePaths[1] = dstpath2.replace("sd.txt", ".toc");
								} else {
									SDUtil.deleteFolder(mAudioPath, mActivity);
									throw new OddException(OddReason.File);
								}

								//Scanning Delay
								try {
									// Waits three seconds after writing to the card, before asking
									// the media scanner to index the files.
									Thread.sleep(3000L);
								} catch (InterruptedException e) {
								}
							} else {
								// With no card present, nothing is transferred. The staged files
								// are deleted and the run fails with a File reason.
								SDUtil.deleteFolder(mAudioPath, mActivity);
								throw new OddException(OddReason.File);
							}
							
							MediaScannerConnection.scanFile(mActivity.getApplicationContext(),
									scanFilePaths,
									null,
									new MediaScannerConnection.OnScanCompletedListener()
									{
										public void onScanCompleted(String path, Uri uri)
										{
											Log.i("ExternalStorage", "Scanned " + path + ":");
											Log.i("ExternalStorage", "-> uri=" + uri);
										}
									});

						} else {
							try {
								String tocstr = mCddaInfo.GetTOCString();
								MiscFunc.FileWrite(downloadingPath + "/.toc", tocstr.getBytes());
							} catch (Exception e) {

							}

							String[] scanFilePaths = new String[]{dst.getAbsolutePath()};

							if(mEncoder.getClass() == FLACEncode.class) {
								try
								{
									Thread.sleep(500L);
								} catch (InterruptedException e) {
								}
							}

							MediaScannerConnection.scanFile(mActivity.getApplicationContext(),
									scanFilePaths,
									null,
									new MediaScannerConnection.OnScanCompletedListener()
									{
										public void onScanCompleted(String path, Uri uri)
										{
											Log.i("ExternalStorage", "Scanned " + path + ":");
											Log.i("ExternalStorage", "-> uri=" + uri);
										}
									});
						}
					}
					else 
					{
						try {
							String tocstr = mCddaInfo.GetTOCString();
							MiscFunc.FileWrite(downloadingPath + "/.toc", tocstr.getBytes());
						} catch (Exception e) {

						}
						
						if(mEncoder.getClass() == FLACEncode.class) {
							try
							{
								Thread.sleep(500L);
							} catch (InterruptedException e) {
							}
						}
					}

					// Records the final path (the card path when one was set). Both the local
					// database update and the JSON writer below read it.
					if(TextUtils.isEmpty(absoluteFilePathinSDcard)){
						filePathList.add(dst.getAbsolutePath());
						mAlbumItem.mTrackItemList.get(trackno).mDownloadFileName = dst.getAbsolutePath();
					}else {
						filePathList.add(absoluteFilePathinSDcard);
						mAlbumItem.mTrackItemList.get(trackno).mDownloadFileName = absoluteFilePathinSDcard;
					}

					// Only local mode unchecks a ripped track. In NAS mode the selection is left
					// as it was.
					if (!mNasMode)
					{
						mAlbumItem.mTrackItemList.get(trackno).mDownloadCheck = false;
					}
					++mRippedCount;
					
					if (!mNasMode)
					{
						myPreferences.setBackupRecommendRippingCount(myPreferences.getBackupRecommendRippingCount() + 1);
					}
				}
				else
				{
					throw new OddException(OddReason.File);
				}
			}
			catch(OddException e)
			{
				Log.e("CDRipper", TAG + " Exception while ripping");
				mReason = e.reason;
				mUserCancel = false;
				mMe.cancel(false);
				break;
			}
		}
    	
    	//Post-Rip Section
    	if(!mNasMode) {
			try {
				mIsCancelUpdateLocalDB = false;
				// If the activity is finishing, the method returns here without showing the
				// spinner or dismissing the progress dialog.
				if (!mActivity.isFinishing()) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mSpinnerDialog = new ProgressDialog(mActivity);
							mSpinnerDialog.setMessage(mResources.getString(R.string.please_wait));

							mSpinnerDialog.setProgressStyle(0);

							mSpinnerDialog.setCancelable(false);
							mSpinnerDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mResources.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mIsCancelUpdateLocalDB = true;
								}
							});
							mSpinnerDialog.show();
						}
					});

					// ダイアログが表示されるのを待つ
					try {
						// A fixed one-second pause that lets the posted spinner appear before the
						// database work begins.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}

					try {

						putRippingDataToJson(mActivity, mAlbumItem, downloadingPath);

						//ライブラリ更新
						MediaProviderScan scan = new MediaProviderScan(mActivity);
						scan.scan(null);

						// 作成したトラック情報をDBに登録し始める
						boolean isFound = false;
						for (String downloadFileName : filePathList) {

							String album = null;
							String artist = null;
							String title = null;

							// メディアライブラリ(.MP3)にアクセス
							long album_id = -1;
							Cursor c = null;
							String trackno = null;
							try {
								Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
								// Finds the media library row by its file path. If nothing
								// matches, the moveToFirst and getInt calls throw, the catch logs
								// it, album stays null, and the file is skipped below.
								c = mActivity.getContentResolver().query(uri, null, MediaStore.Audio.Media.DATA + " = ?", new String[]{downloadFileName}, null);

								c.moveToFirst();
								int id = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));
								String strUri = "content://media/external/audio/media" + "/" + id;
								c.close();

								ContentResolver cr;
								String[] projection;
								cr = mActivity.getContentResolver();
								projection = new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TRACK};
								c = cr.query(Uri.parse(strUri), projection, null, null, null);
								int titleColumn = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
								int artistColumn = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
								int albumColumn = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
								int trackIdx = c.getColumnIndex(MediaStore.Audio.Media.TRACK);
								int albumidColumn = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
								c.moveToFirst();

								title = c.getString(titleColumn);
								artist = c.getString(artistColumn);
								album = c.getString(albumColumn);
								// The media library stores the disc number times 1000 plus the
								// track number, so 2003 gives "3".
								trackno = c.getInt(trackIdx) % 1000 + "";
								album_id = c.getLong(albumidColumn);

								// When the library reports track 0, the number is read from the
								// file's own header instead. A negative result becomes 0.
								if (c.getInt(trackIdx) == 0) {
									//Android端末でTrackNoが０の場合の対策
									int aa = iodmh.ReadMediaTrackNumber(downloadFileName);
									if (aa < 0) {
										aa = 0;
									}
									trackno = "" + aa;
								}
								c.close();

							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (c != null) {
									try {
										c.close();
									} catch (Exception e) {
									}
								}
							}

							NasContentsDB nasContentsDB = new NasContentsDB(mActivity);

							if (album == null) {
								continue;
							}

							// The album artist entry is deleted only once per run, using the first
							// ripped file's album found in the media library.
							if (!isFound) {
								isFound = true;

								// 最初のトラックのアルバムアーティスト登録を削除
								nasContentsDB.deleteAlbumArtistByID(null, nasContentsDB.getAlbumArtistIdByMsAlbumID(null, album, album_id + ""));
							}

							// An album tag equal to the TOC hash followed by "_" is stored as
							// "<unknown>".
							if (album.equals(mCddaInfo.GetTOCHash() + "_")) {
								album = "<unknown>";
							}

							Log.d(TAG, "scan by path after rip:" + downloadFileName + ", scan album name :" + album + ", scan artist:" + artist + ", scan title:" + title + ", scan track no:" + trackno);

							// DBがビジーの間はリトライ
							int dbRes;
							// The loop retries every 100 ms for as long as the result is RESULT_BUSY and the
							// spinner has not been cancelled. Any other result moves on to the
							// next file.
							do {
								dbRes = nasContentsDB.updatelocalDB(artist, album, title, trackno, album_id, mAlbumItem.mArtistName);
								if (dbRes == NasContentsDB.RESULT_BUSY) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
									}
								}
							} while (dbRes == NasContentsDB.RESULT_BUSY && !mIsCancelUpdateLocalDB);

						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				// The spinner is closed whether the database work finished, failed or stopped.
				if (mSpinnerDialog != null) {
					if (mSpinnerDialog.isShowing())
						mSpinnerDialog.dismiss();
					mSpinnerDialog = null;
				}
			}
    	}

		// The ripping dialog is closed before any upload so that the upload dialog can replace it.
		if(mDialog != null) {
			if(mDialog.isShowing())
				mDialog.dismiss();
			mDialog = null;
		}
    	
    	//NAS mode
    	if(mNasMode && !isCancelled())
    	{
    		// Lists everything in the album's staging folder. Besides the audio, that includes
    		// .toc and, once written, the artwork file, both of which are skipped below.
    		File[] files = new File(downloadingPath).listFiles();

			// アップロードダイアログを表示します
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mUploadDialog = new ProgressDialog(mActivity);
					mUploadDialog.setTitle(R.string.upload_title);
					mUploadDialog.setMessage("");
					mUploadDialog.setIndeterminate(false);
					mUploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mUploadDialog.setCancelable(false);
					mUploadDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel_message), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.e("", "CANCEL UPLOAD");
							mUserCancel = true;
							SmbManager.cancelUploadMusicFiles();
							// cancel(true) may interrupt the background thread while it is in
							// lock.wait, which ends the wait for the upload to finish.
							cancel(true);
						}
					});
					mUploadDialog.show();
					synchronized (lock) {
						lock.notifyAll();
					}
				}
			});

			// ダイアログが表示されのを待ちます
			synchronized (lock) {
				try {
					while (mUploadDialog == null) lock.wait();
				} catch (InterruptedException e1) {
				}
			}

    		//////////////////////////////////////////////////////
    		//jacket, artwork upload
    		byte[] imgbuf = null;
    		if(mAlbumItem.mJacket) {
				try {
					imgbuf = MiscFunc.FileRead(
							mActivity.getFilesDir().toString() +
									"/jacket.jpeg");
				}catch(Exception e){
					imgbuf = null;
				}
    		}
			boolean isUsedArtwork = false;
			String artworkPath = null;
			if(imgbuf != null) {
				try {
					// フォルダ名からTOCハッシュ部分を取得

					String fol = "";
					File f1 = new File(downloadingPath);
					processing:
					{
						// The artwork is named after the first underscore-separated part of the
						// folder name, which is the TOC hash. For example, "ABC123_My Album" gives
						// "ABC123.recoArtwork".
						String[] sp1 = f1.getName().split("_");    // DCE88C6_とか、ToCの文字が入っている
						if (sp1 == null)
							break processing;
						if (sp1.length <= 0)
							break processing;
						fol = sp1[0];

						artworkPath = downloadingPath + "/" + fol + ".recoArtwork";
						MiscFunc.FileWrite(artworkPath, imgbuf);

						isUsedArtwork = true;
					}


				} catch (IOException e) {
					e.printStackTrace();
					isUsedArtwork = false;
				}
			}

			ArrayList<TrackData> msList = new ArrayList<TrackData>();

    		for(File file : files)
    		{
				// Skips the TOC file and the artwork file so that only audio files are uploaded as
				// tracks.
				String extension = CdrecoUtil.getSuffix(file.getName());
				if(file.getName().equals(".toc") ||
						(extension != null && extension.equals("recoArtwork")))
				{
					continue;
				}

    			TrackData md = new TrackData();
        		md.localFilePath = file.getName();
                md.localDirPath = downloadingPath;
    			
    			if(isUsedArtwork)
    			{
    				md.Artwork = artworkPath;
    			}
    			
    			MediaMetadataRetriever retr = new MediaMetadataRetriever();
    			retr.setDataSource(file.getPath());
    			
    			try
    			{
    				// A tag of "3/12" gives 3, and a tag that cannot be parsed gives 1. If the tag
    				// is missing, the split throws, the outer catch ignores it, and TrackNo keeps
    				// its default.
    				String[] tracks = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER).split("/");
					if(tracks != null && tracks.length > 0) {
						try
						{
							md.TrackNo = Integer.parseInt(tracks[0]);
						}
						catch (Exception e)
						{
							md.TrackNo = 1;
						}
					}
    			}
    			catch (Exception e)
				{
				}



    			String artist = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    			if(artist == null || artist.equals(""))
    			{
    				artist = "<unknown>";
    			}
    			md.Artist = artist;

    			md.Album = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				if(md.Album == null) {
					md.Album = "";
				}
    			md.Title = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				if(md.Title == null) {
					md.Title = "";
				}
				// The album artist is always taken from the edited album info, not from the file's
				// tags.
				md.AlbumArtist = mAlbumItem.mArtistName;
				try {
					retr.release();
				} catch (Exception e) {
				}

    			msList.add(md);
    		}
    		
    		// Clears any user-cancel flag left from the checks unless the task was cancelled
    		// meanwhile.
    		if (!isCancelled())
    			mUserCancel = false;
    		mNasLockState = LockFileState.none;

			// The lock is held while the upload is started. UploadFinish notifies from a new
			// thread that needs the same lock, so that notify cannot run until lock.wait releases
			// it, and a completion that arrives early is not lost.
			synchronized (lock) {
    			//アップロード実施
                RequestProcessStatus status = SmbManager.uploadMusicFiles(mActivity, msList, mUsbOdd, new SmbManager.UploadMusicFilesCallback() {
					@Override
					public void UploadFinish(final LockFileState state, final ArrayList<String> downloadPaths) {
						Thread th = new Thread(new Runnable() {
							@Override
							public void run() {
								// Fewer uploaded paths than selected tracks counts as a
								// communication failure. The lock state is kept so onCancelled can
								// report it.
								mUploadedCount = downloadPaths.size();
								if (mTotalCount != downloadPaths.size()) {
									mReason = OddReason.Communication;
									mNasLockState = state;
									mMe.cancel(false);
								}

								synchronized (lock) {
									lock.notifyAll();
								}

							}
						});
						th.start();
					}

					@Override
					public void UploadStatus(final int index, final int percent) {
						// The index is 1-based. A file counts as uploaded only once its percent
						// reaches 100; for index 3 at 40%, two files are counted.
						mUploadedCount = index - 1;
						if (percent == 100)
							mUploadedCount = index;

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mUploadDialog != null) {
									mUploadDialog.setMessage(String.format(mActivity.getString(R.string.upload_message), index, mTotalCount, percent));
								}
							}
						});
					}
				});

    			// A request that cannot start returns -1 before the wait, so the background thread
    			// never blocks waiting for a finish callback that will not come.
    			if(status != SmbManager.RequestProcessStatus.Success)
    			{
    				mReason = OddReason.Communication;
					mUserCancel = false;
    				mMe.cancel(false);
    				return -1;
    			}

    			try
				{
					lock.wait();
				}
				catch (InterruptedException e) {}

    		}
    	}
		return 0;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);

		// Runs on the main thread. The first publishProgress comes after the progress dialog has
		// assigned these views.
		mProgress.setMax(mProgressMax);
		mProgress.setProgress((int) values[0]);
		if (mProgressMax != 0) {
			// The value is widened to long before multiplying, so values over about 21 MB do not
			// overflow. For example, 15000 of 40,000,000 bytes shows 0%.
			mProgress_PerCent.setText(String.format("%d%%", (long) values[0] * 100 / mProgressMax));
			mProgress_Bytes.setText(String.format("%d/%d", values[0], mProgressMax));
		} else {
			mProgress_PerCent.setText("");
			mProgress_Bytes.setText("");
		}
	}

	@Override
    protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);

		// With the activity finishing, no dialogs are closed, the disc is not ejected, and no
		// callback is made.
		if (mActivity.isFinishing())
			return;
		
		if(mDialog != null && mDialog.isShowing())
		{
			mDialog.dismiss();
		}
		if(mUploadDialog != null)
		{
			if(mUploadDialog.isShowing())
				mUploadDialog.dismiss();
			mUploadDialog = null;
		}

		// ディスクを取り出す
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					mUsbOdd.eject();
				} catch (Exception e) {

				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    	// Local mode reports the saved count. NAS mode reports the uploaded count, which can be
    	// lower than the number ripped.
    	if(!mNasMode)
		{
			mCallbackListener.onFinish(mRippedCount, mTotalCount);
		}
		else
		{
			mCallbackListener.onFinish(mUploadedCount, mTotalCount);
		}
    	
    	// Empties the NAS staging folder only after the callback has run.
    	if(mNasMode)
		{
			File file = new File(mAudioPath);
			CdrecoUtil.cleanDir(file);
		}
    }

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		// Runs in place of onPostExecute once cancel has been called, including the check dialogs'
		// early returns and errors during ripping or upload. The disc is not ejected on this path.
		if(mDialog != null && !mActivity.isFinishing())
		{
			mDialog.dismiss();
		}
		if(mUploadDialog != null)
		{
			if(!mActivity.isFinishing())
				mUploadDialog.dismiss();
			mUploadDialog = null;
		}
		
    	if(!mNasMode)
    	{
		  	mCallbackListener.onCancelled(mRippedCount, mTotalCount, mUserCancel, mReason, false);
    	}
    	else
    	{
    		// Only the Lockd state, set when the upload count fell short, sets nasStatus to true.
    		if(mNasLockState == LockFileState.Lockd)
    		{
    			mCallbackListener.onCancelled(mUploadedCount, mTotalCount, mUserCancel, mReason, true);
    		}
    		else
    		{
    			mCallbackListener.onCancelled(mUploadedCount, mTotalCount, mUserCancel, mReason, false);
    		}
    		
    	}
    	
    	if(mNasMode)
		{
			File file = new File(mAudioPath);
			CdrecoUtil.cleanDir(file);
		}
    }

	/**
	 * A new encoder is created for each track in doInBackground. The read callback writes into
	 * whichever one is current, so it must be set before readcds.
	 */
	private AudioEncode mEncoder;

	/**
	 * Called by UsbOdd from within readcds. Returning -1 from open or read is how a cancel reaches
	 * the drive reader.
	 */
	private UsbOdd.IOddCallback mUsboddCallbackListener = new UsbOdd.IOddCallback()
	{
		// Counts bytes since the last progress update, so the UI is updated in steps instead of on
		// every read.
		private int dispcnt = 0;

		@Override 
		public int UsbcdOpen(CddaTrackInfo track)
		{
			if (isCancelled())
			{
				return -1;
			}
			else
			{
				return 0;
			}
		}

		@Override
		public int UsbcdRead(CddaTrackInfo track, byte[] buffer, int offset, int length)
		{
			if (isCancelled())
			{
				return -1;
			}
			else
			{
				try 
				{
					// Copies just the given slice, because the encoder takes a whole array rather
					// than an offset and length.
					byte[] buf = new byte[length];
					System.arraycopy(buffer, offset, buf, 0, length);

					mEncoder.encode(buf, false);

					mSumSize += length;

					// UIを更新する
					dispcnt += length;
					// Publishes once more than 15000 bytes have built up and keeps the remainder.
					// For example, 14000 + 2000 = 16000 publishes and carries 1000 forward.
					if (dispcnt > 15000) {
						dispcnt = dispcnt % 15000;
						publishProgress(mSumSize);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// An encoding failure ends the read as an error rather than a user cancel. No
					// reason is recorded here, so mReason keeps its earlier value.
					mUserCancel = false;
					return -1;
				}
				
				return 0;
			}
		}

		@Override
		public int UsbcdClose(CddaTrackInfo track)
		{
			// Sends the final byte count, since the throttled reads may have stopped short of the
			// track's end.
			publishProgress(mSumSize);
			return 0;
		}

		@Override
		public int UsbcdAbort(CddaTrackInfo track)
		{
			// Also sends the current count when the read is aborted, so the bar shows how far the
			// track got.
			publishProgress(mSumSize);
			return 0;
		}
	};
}
