/*
 * Rebuilds the app's local music database on a background thread while a spinner dialog is shown,
 * then reports the outcome through ReloadCallback.onFinish. The background step wipes the jacket
 * folder and the NAS tables, recreates the local database and adds USB albums. NAS albums then
 * come back in one of two ways. Either they are re-added from JSON snapshots of the old database
 * (getNasJsonData), or the recoInfo files on the SMB share are found (getSmbManagerFile) and
 * downloaded one at a time through a callback chain, then inserted in a single transaction. The
 * background thread waits on a lock object until that chain notifies it, and the chain shares
 * mManagerFileList, mManagerDownloadCount, mManagerFileMap, nextDownloadBmp and mFileId with it.
 */
package com.evrenia.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.evrenia.backuprestore.restore.data.AlbumInfo;
import com.evrenia.backuprestore.restore.data.TrackInfo;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.samba.ConnectSamba;
import com.evrenia.samba.SmbItemInfo;
import com.evrenia.samba.SmbManager;
import com.evrenia.security.NasData;
import com.evrenia.security.NasEncryptedWrapper;
import com.evrenia.util.MiscFunc;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wellavio.cdreco.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReloadTask extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private ProgressDialog mDialog;
	private ReloadCallback mCallback;

	private NasContentsDB mMusicDB;
    private MyPreferences mMyPref;

	private String mNasPath;
	private boolean mSucceed;
	/**
	 * Set when the folder of the current recoInfo file also holds a recoArtwork file, so the next
	 * completed download fetches that artwork for the same index instead of moving on.
	 */
	private boolean nextDownloadBmp = false;



    /**
     * When true, onPreExecute shows a message-only dialog with no cancel button; the constructor
     * resets it, so setTairUpadte must be called after construction and before execute.
     */
    private boolean isTairUpadte = false;

	/**
	 * Lets the anonymous cancel-button listener reach this task's isCancelled and cancel.
	 */
	private ReloadTask mMe = this;
	/**
	 * Id of the running SMB download, recorded on result 0 and reset to 0 when a transfer ends;
	 * the cancel button aborts a transfer only when this is nonzero.
	 */
	private int mFileId;

	/**
	 * Full share paths of the recoInfo files in traversal order; mManagerDownloadCount indexes
	 * into it.
	 */
	private List<String> mManagerFileList;
	/**
	 * Index of the file being downloaded, also used as the local file name, so info file 2 lands
	 * at downloadManager/2 and its artwork at jacketDownloadManager/2.
	 */
	private int mManagerDownloadCount;
	/**
	 * Maps a local info path such as downloadManager/2 to "/" plus the name of the remote file's
	 * parent folder.
	 */
	private Map<String, String> mManagerFileMap;
	private ConnectSamba.ReadWriteFileCallBack mManagerCallback;

	private interface ManagerCallback {
		void ManagerDownloadCallback(boolean succeed);
	}

	public interface ReloadCallback {
		void onFinish(boolean succeed, boolean isCancel);
	}

	public ReloadTask(Context context, ReloadCallback callback) {

		this.mContext = context;
		this.mCallback = callback;

		this.mMyPref = new MyPreferences(mContext);
		this.mMusicDB = new NasContentsDB(mContext);
		// doInBackground splits this on "/": the element at index 1 is the share and the rest
		// forms the subfolder.
		this.mNasPath = mMyPref.GetBoxRootPath() + "/cdreco";
        this.isTairUpadte = false;
	}

	/**
	 * Builds one JSON object per album that has at least one NAS track, with cdreco_info, jacket,
	 * album_info and track_info sections, so addDBfromJson can reinsert it later. shortDirPath
	 * comes from the first track's mNasDir. Albums with no tracks are skipped, and an album whose
	 * JSON building throws is dropped without notice.
	 */
	private List<JSONObject> getNasJsonData(){
		ArrayList<AlbumInfo> album_arr = mMusicDB.getAllAlbumInfo(null);
		List<JSONObject> nas_data = new ArrayList<JSONObject>();

		for(AlbumInfo album : album_arr){
			ArrayList<TrackInfo> track_arr=  mMusicDB.getNasTrackInfoByAlbumBDId(null, album.mAlbumDbid);
			if(!track_arr.isEmpty()){
				try {
					JSONObject jsonData =new JSONObject();
					String shortDirPath = track_arr.get(0).mNasDir;
					JSONObject cdrecoInfo =new JSONObject();
					cdrecoInfo.put("shortDirPath", shortDirPath);
					cdrecoInfo.put("version", "1.0.0.0");
					jsonData.put("cdreco_info",cdrecoInfo);

					jsonData.put("jacket",album.mNasJacket);

					JSONObject albumInfo =new JSONObject();
					albumInfo.put("album_artist", album.mAlbumArtist);
					albumInfo.put("disc_no", album.mDiscNo);
					albumInfo.put("year", album.mYear);
					albumInfo.put("toc", album.mToc);
					albumInfo.put("album_name", album.mAlbumName);
					// compilation is stored as the string "1" or "0", not as a boolean.
					albumInfo.put("compilation",album.mCompilation ? "1" : "0");
					albumInfo.put("track_total_no",album.mTrackTotalNo);
					jsonData.put("album_info",albumInfo);

					JSONArray trackArr = new JSONArray();
					for(TrackInfo track : track_arr){
						JSONObject trackObj =new JSONObject();
						trackObj.put("av_format",track.mAvFormat);
						trackObj.put("genre",track.mGenre);
						trackObj.put("duration",track.mDuration);
						trackObj.put("bitrate",track.mBitrate);
						trackObj.put("av_file_type",track.mAvFileType);
						trackObj.put("artist",track.mArtist);
						trackObj.put("track_path",track.mNasFile);
						trackObj.put("track_no",track.mTrackNo);
						trackObj.put("track_title",track.mTrackTitle);
						trackArr.put(trackObj);
					}
					jsonData.put("track_info",trackArr);
					nas_data.add(jsonData);
				} catch (Exception e) {}
			}
		}
		return nas_data;
	}

	@Override
	protected void onPreExecute() {
		// Back cannot dismiss the dialog; the only way to stop the task is the negative button
		// added below.
		mDialog = new ProgressDialog(mContext);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setCancelable(false);
		if(!isTairUpadte) {
			mDialog.setTitle(R.string.db_update_title);
			mDialog.setMessage(mContext.getString(R.string.db_update_message));
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.cancel_message),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Ignores a second press once the task is already cancelled.
							if (mMe.isCancelled()) {
								return;
							}
							mMe.cancel(true);

							// mDialog now points to a new "request cancel" dialog, so the dismiss
							// in onCancelled closes this one.
							mDialog = new ProgressDialog(mContext);
							mDialog.setMessage(mContext.getString(R.string.request_cancel));
							mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mDialog.setCancelable(false);
							mDialog.show();
							// Aborts the current transfer and the database work only while a
							// download id is held.
							if (mFileId != 0) {
								ConnectSamba.cancelFile(mFileId);
								mMusicDB.cancelDB();
							}
						}
					});
		}else{
			mDialog.setMessage(mContext.getString(R.string.tair_updating_data));
		}
		// An exception from show is printed and the task still runs.
		try {
			mDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Lock the background thread waits on; the download chain notifies it on every path where
		// it ends.
		final Object ev = new Object();

		if (isCancelled()) {
			return null;
		}

		// NAS is configured but cannot be logged in to: keep its albums from the current DB.
		boolean isNasInfo = false;
		NasData nasdata = null;
		// The NAS settings are read from an encrypted file and turned back into a NasData object
		// before a login is tried.
		if(mMyPref.GetNasVisible()) {
			nasdata = (NasData) CdrecoUtil.ByteToObject(NasEncryptedWrapper.nasReadEncryption(mContext, "/nassetting.dat"));
			if (nasdata != null) {
				if(SmbManager.login(nasdata.nasIp, nasdata.loginId, nasdata.loginPw) != 3){
					isNasInfo = true;
				} else {
					SmbManager.logout();//登錄一下，在退出登錄。
				}
			}
		}
		// The snapshot has to be taken before NasDbDelete and makeLocalDB below, which discard the
		// rows it reads.
		List<JSONObject> listJsonObj = new ArrayList<JSONObject>();
		if(isNasInfo) {
			//1.从数据库中得到NAS专辑的数据数据
			 listJsonObj = getNasJsonData();
		}

		//2.删除SD空间
		File JacketDirFile = new File(mContext.getFilesDir() + "/jacket");
		CdrecoUtil.deleteFile(JacketDirFile);

		mMusicDB.NasDbDelete();
		mMusicDB.makeLocalDB(null);	// 删除DB，make新DB。

		//4.USB音乐专辑数据更新到数据库
		mMusicDB.addDBfromJsonUSB();
		// The snapshot path re-adds each album with its "jacket" value (null if the key is
		// missing), reports success and never lists or downloads from the share.
		if(isNasInfo){
			//1.NAS音乐专辑更新到数据库
			for(JSONObject jsonObj : listJsonObj){

				String strJacket = null;
				try {
					strJacket = jsonObj.getString("jacket");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mMusicDB.addDBfromJson(null, jsonObj.toString(), strJacket, null, null);
			}
			mSucceed = true;
			return null;
		}

		if (isCancelled()) {
			return null;
		}

		// With the NAS hidden, only USB albums remain and the reload counts as a success.
		if(!mMyPref.GetNasVisible()){
			mSucceed = true;
			return null;
		}

        // Settings are read and login tried again; here a login result other than 3 ends the task
        // as a failure.
        nasdata = (NasData)CdrecoUtil.ByteToObject(NasEncryptedWrapper.nasReadEncryption(mContext, "/nassetting.dat"));
        if(nasdata == null) {
            mSucceed = true;
            return null;
        }
        if(SmbManager.login(nasdata.nasIp, nasdata.loginId, nasdata.loginPw) != 3) {
            mSucceed = false;
            return null;
        }

		String nasPath = mNasPath;
		// Example: with a root path of "/music/box", "/music/box/cdreco" splits into "", "music",
		// "box", "cdreco", giving share "music" and subfolder "/box/cdreco".
		String[] nasArray = nasPath.split("/");
		String shareFolder = "";
		String subFolder = "";
		for (int i = 0; i < nasArray.length; i++) {
			if (i == 1) {
				shareFolder = nasArray[i];
			} else if (i != 0) {
				subFolder += "/" + nasArray[i];
			}
		}
		if (SmbManager.connectShare(shareFolder) == 0) {
			mSucceed = false;
			return null;
		}

		mManagerFileList = new ArrayList<String>();
		mManagerFileMap = new HashMap<String, String>();
		// An empty list means the share holds no albums, which still counts as success.
		getSmbManagerFile(subFolder);
		if (mManagerFileList.size() == 0) {
			mSucceed = true;
			return null;
		}
		final String managerDownloadFolder = mContext.getCacheDir().getAbsolutePath() + "/downloadManager";
		final String jacketDownloadFolder = mContext.getCacheDir().getAbsolutePath() + "/jacketDownloadManager";
		// Removes files left in both temporary folders by an earlier run before new downloads use
		// index names.
		CdrecoUtil.deleteFile(new File(managerDownloadFolder));
		CdrecoUtil.deleteFile(new File(jacketDownloadFolder));

		// Runs once at the end of the download chain. On failure it only wakes the waiting thread,
		// so mSucceed keeps its earlier value. On success it re-encodes the jackets, inserts the
		// albums and sets mSucceed.
		final ManagerCallback managerDownloadCallback = new ManagerCallback() {
			@Override
			public void ManagerDownloadCallback(boolean succeed) {

				if (!succeed) {
					synchronized (ev) {
						ev.notifyAll();
					}
					return;
				}
				// Each downloaded artwork is decrypted, its file deleted, then rewritten as a JPEG
				// at quality 80 under the same path; if decoding or writing fails, the file stays
				// deleted.
				File[] jacketFileList = new File(jacketDownloadFolder).listFiles();
				if (jacketFileList != null) {
					for (File file : jacketFileList) {
						String filePath = file.getPath();
						byte[] jacketByte = NasEncryptedWrapper.nasReadEncryptionForFilePass(filePath);
						file.delete();
						try {
							Bitmap jacket = BitmapFactory.decodeByteArray(jacketByte, 0, jacketByte.length);
							FileOutputStream fos = new FileOutputStream(filePath);
							jacket.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							fos.flush();
							fos.close();

						} catch (Exception e) {
							Log.e("", "" + e);
						}
						// Cancellation is checked after each jacket and returns without setting
						// mSucceed.
						if (isCancelled()) {
							synchronized (ev) {
								ev.notifyAll();
							}
							return;
						}
					}
				}
				File[] managerFileList = new File(managerDownloadFolder).listFiles();
				if (managerFileList != null) {
					SQLiteDatabase db = mMusicDB.getDB();

					db.beginTransaction();
					try {

						// Listed again after the re-encoding so that only jackets that were
						// rewritten can be matched to an album.
						File[] jacketFileList1 = new File(jacketDownloadFolder).listFiles();
						ArrayList<Map<String, String>> managerList = new ArrayList<Map<String, String>>();
						for (File file : managerFileList) {

							byte[] data = NasEncryptedWrapper.nasReadEncryptionForFilePass(file.getPath());

							if(data==null){
								continue;
							}
							String managerString = new String(data);
							// An info file that holds no album's JSON is skipped, as one that does
							// not decrypt is, so it does not roll back the other albums.
							JSONObject albumObj;
							try {
								JSONObject jsonObj = new JSONObject(managerString);
								albumObj = jsonObj.getJSONObject("album_info");
							} catch (JSONException e) {
								continue;
							}
							String albumName = mMusicDB.getJsonString(albumObj, "album_name");
							String albumArtist = mMusicDB.getJsonString(albumObj, "album_artist");
							String jacketNamePath = null;
							if (jacketFileList1 != null) {
								for (File file1 : jacketFileList1) {
									// A jacket belongs to an info file when both have the same
									// index file name.
									if (file1.getName().equals(file.getName())) {
										jacketNamePath = file1.getPath();
										break;
									}
								}
							}
							Map<String, String> temp = new HashMap<String, String>();
							temp.put("albumName", albumName);
							temp.put("albumArtist", albumArtist);
							temp.put("managerStr", managerString);
							temp.put("managerPath", file.getPath());
							if (jacketNamePath != null) {
								temp.put("managerBmp", jacketNamePath);
							}
							managerList.add(temp);

							if (isCancelled()) {
								synchronized (ev) {
									ev.notifyAll();
								}
								return;
							}
						}

						// Collections.sort is stable, so the list ends up in ArtistSort order,
						// with entries that tie there keeping their AlbumSort order.
						Collections.sort(managerList, new SmbManager.AlbumSort());
						Collections.sort(managerList, new SmbManager.ArtistSort());

						for (Map<String, String> manager : managerList) {

							try {
								JSONObject jsonObj = new JSONObject(manager.get("managerStr"));
								JSONObject cdrecoInfo = jsonObj.getJSONObject("cdreco_info");
								// The saved shortDirPath is replaced with the folder the file was
								// actually found in. Example: "/share/cdreco/AlbumX/a.recoInfo"
								// gives "/AlbumX". With no map entry, get returns null, equals
								// throws, the catch swallows it and the string is kept as is.
								String shortDirPath_old = (String) cdrecoInfo.get("shortDirPath");
								String shortDirPath_new = mManagerFileMap.get(manager.get("managerPath"));
								if (!shortDirPath_new.equals(shortDirPath_old)) {
									Log.i("CHECK", "##:" + shortDirPath_old + ", " + shortDirPath_new);
									cdrecoInfo.remove("shortDirPath");
									cdrecoInfo.put("shortDirPath", shortDirPath_new);
									jsonObj.remove("cdreco_info");
									jsonObj.put("cdreco_info", cdrecoInfo);
									manager.remove("managerStr");
									manager.put("managerStr", jsonObj.toString());
								}

							}catch(Exception e){}

							// Every insert uses the shared db handle, so all albums share one
							// transaction.
							mMusicDB.addDBfromJson(db, manager.get("managerStr"),
									manager.get("managerBmp"), null, null);
						}

						// Any exception in this block skips this call, so endTransaction rolls
						// back every album inserted here.
						db.setTransactionSuccessful();
					} catch (Exception e) {
					} finally {
						db.endTransaction();
						db.close();
					}
				}
				CdrecoUtil.deleteFile(new File(managerDownloadFolder));
				CdrecoUtil.deleteFile(new File(jacketDownloadFolder));
				mSucceed = true;
				synchronized (ev) {
					ev.notifyAll();
				}
			}
		};

		mManagerDownloadCount = 0;
		// Drives the chain. Result 0 records the file id, 1 is ignored, and 4 or 5 end the chain
		// with failure. Result 6 either starts the artwork download for the same index or advances
		// the index and starts the next info download.
		mManagerCallback = new ConnectSamba.ReadWriteFileCallBack() {
			@Override
			public void connectSmbUpload(int fileId, int result, Object object) {
			}

			@Override
			public void connectSmbDownload(int fileId, int result, Object object) {
				switch (result) {
				case 0:
					mFileId = fileId;
					break;
				case 1:
					break;
				case 4:
				case 5:
					mFileId = 0;
					managerDownloadCallback.ManagerDownloadCallback(false);
					break;
				case 6:
					String wirteInfoPath = managerDownloadFolder
							+ "/" + mManagerDownloadCount;
					// Result 6 arrives for both the info file and its artwork at the same index;
					// the containsKey check keeps the first mapping.
					if (!mManagerFileMap.containsKey(wirteInfoPath)) {
						String[] fileArray = mManagerFileList.get(
								mManagerDownloadCount).split("/");
						int length = fileArray.length;
						// Example: "/share/cdreco/AlbumX/a.recoInfo" splits into 5 parts, so
						// fileStr is "/AlbumX"; paths with fewer than 4 parts get no entry.
						if (length >= 4) {
							String fileStr = "/" + fileArray[length -2];
							mManagerFileMap.put(wirteInfoPath, fileStr);
							Log.i(fileArray[length -1], "==>" + fileStr + ", " + fileArray.length);
						}
					}

					if (nextDownloadBmp) {
						nextDownloadBmp = false;
						String fileDirPath = null;
						File smbFile = new File(mManagerFileList.get(mManagerDownloadCount));
						// Parent folder path, keeping its trailing separator, so an item name can
						// be appended directly.
						fileDirPath = smbFile.getPath().substring(0,
								smbFile.getPath().length() - smbFile.getName().length());
						ArrayList<SmbItemInfo> jpgList = ConnectSamba.getItemList(fileDirPath, 1);
						if (jpgList != null) {
							for (SmbItemInfo info : jpgList) {
								String suffix = CdrecoUtil.getSuffix(info.name);
								if (suffix.equals("recoArtwork")) {
									if (isCancelled()) {
										synchronized (ev) {
											ev.notifyAll();
										}
										return;
									}
									// Only the first recoArtwork file found is downloaded; its
									// completion re-enters this method with nextDownloadBmp
									// cleared.
									ConnectSamba.downloadFile((fileDirPath + info.name), jacketDownloadFolder
											+ "" + "/" + mManagerDownloadCount, mManagerCallback);
									break;
								}
							}
						}
					} else {
						mFileId = 0;
						mManagerDownloadCount++;
						// Once the index passes the last file, the chain finishes and reports
						// success.
						if (mManagerFileList.size() <= mManagerDownloadCount) {
							// 全部下载完成
							managerDownloadCallback.ManagerDownloadCallback(true);
							return;
						}
						String smbFilePath = null;
						File smbFile = new File(mManagerFileList
								.get(mManagerDownloadCount));
						smbFilePath = smbFile.getPath().substring(
								0,
								smbFile.getPath().length()
										- smbFile.getName().length());
						// Before the next info download starts, its folder is checked for artwork
						// so that download's completion knows to fetch it.
						ArrayList<SmbItemInfo> fileList = ConnectSamba.getItemList(smbFilePath, 1);
						if (fileList != null) {
							for (SmbItemInfo info : fileList) {
								String upsuffix = CdrecoUtil.getSuffix(info.name);
								if (upsuffix.equals("recoArtwork")) {
									nextDownloadBmp = true;
									break;
								}
							}
						}

						if (isCancelled()) {
							synchronized (ev) {
								ev.notifyAll();
							}
							return;
						}
						ConnectSamba.downloadFile(mManagerFileList
								.get(mManagerDownloadCount), managerDownloadFolder
								+ "" + "/" + mManagerDownloadCount, mManagerCallback);
					}
					break;
				}
			}
		};
		// Repeats the callback's artwork check for index 0 before the first download.
		String fileDirPath = null;
		File smbFile = new File(mManagerFileList.get(mManagerDownloadCount));
		fileDirPath = smbFile.getPath().substring(
				0,
				smbFile.getPath().length() - smbFile.getName().length());
		ArrayList<SmbItemInfo> fileList = ConnectSamba.getItemList(fileDirPath, 1);
		if (fileList != null) {
			for (SmbItemInfo info : fileList) {
				String upsuffix = CdrecoUtil.getSuffix(info.name);
				if (upsuffix.equals("recoArtwork")) {
					nextDownloadBmp = true;
					break;
				}
			}
		}

		if (isCancelled()) {
			return null;
		}
		// Started while ev is held, so the chain's notify cannot come before the wait.
		synchronized (ev) {
			try {
				ConnectSamba.downloadFile(mManagerFileList.get(mManagerDownloadCount),
						managerDownloadFolder + "" + "/" + mManagerDownloadCount,
						mManagerCallback);
				ev.wait();
			} catch (InterruptedException e) {

			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			mDialog.dismiss();
		} catch (Exception e) {

		}
		if (mCallback != null) {
			mCallback.onFinish(mSucceed, false);
		}
	}

	@Override
	protected void onCancelled() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
		}
		try {
			mDialog.dismiss();
		} catch (Exception e) {
		}
		if (mCallback != null) {
			mCallback.onFinish(false, true);
		}
	}

	/**
	 * Closes the current dialog, which after a cancel press is the "request cancel" one;
	 * exceptions are ignored.
	 */
	public void dismissDialog() {
		try {
			mDialog.dismiss();
		} catch (Exception e) {
		}
	}

	public void showDialog() {
		try {
			mDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Depth-first walk: the listing with argument 1 is searched for files with the recoInfo
	 * suffix, paths containing emoji are skipped, then each entry of the listing with argument 0
	 * is walked in turn. Files in a folder are added before those of its subfolders.
	 */
	private void getSmbManagerFile(String path) {
		ArrayList<SmbItemInfo> fileList = SmbManager.getItemList(path, 1);
		if (fileList != null) {
			for (SmbItemInfo info : fileList) {
				String suffix = CdrecoUtil.getSuffix(info.name);
				if (suffix.equals("recoInfo")) {
					if(!MiscFunc.IsEmojiContain(info.path + "/" + info.name)) {
						mManagerFileList.add(info.path + "/" + info.name);
					}
				}
			}
		}
		ArrayList<SmbItemInfo> dirList = SmbManager.getItemList(path, 0);
		if (dirList != null) {
			for (SmbItemInfo info : dirList) {
				getSmbManagerFile(info.path + "/" + info.name);
			}
		}
	}

    /**
     * Read only in onPreExecute, so it takes effect only when set before execute.
     */
    public void setTairUpadte(boolean isTairUpadte) {
        this.isTairUpadte = isTairUpadte;
    }

}
