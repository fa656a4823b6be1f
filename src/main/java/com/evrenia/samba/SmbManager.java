/*
 * Wraps the ConnectSamba share client in static helpers and runs three batch jobs that delete,
 * download and upload music tracks in a "cdreco" folder under the configured NAS box root. On the
 * NAS, each album folder holds an encrypted JSON manager (cdreco.recoInfo) and artwork
 * (cdreco.recoArtwork). Each job splits the box root path into share and folder, logs in, and in
 * most cases takes a lock file. It then handles one track index at a time: fetch the folder's
 * manager, act on the file, rewrite the manager, recheck the lock, and fetch the next manager from
 * inside the previous callback. Progress lives in static counters, cancel flags and transfer ids,
 * so two runs of the same job share state.
 */
package com.evrenia.samba;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.codecconverter.CodecConverter;
import com.evrenia.codecconverter.CodecConverterIF;
import com.evrenia.network.CdrecoJsonReadWrite;
import com.evrenia.network.NasContentsDB;
import com.evrenia.oddcore.UsbOdd;
import com.evrenia.security.NasData;
import com.evrenia.security.NasEncryptedWrapper;
import com.evrenia.util.MiscFunc;
import com.evrenia.util.SDUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import jp.wellavio.cdreco.R;
import jp.wellavio.rapscommunicate.Utils;
import jp.wellavio.sdcardlib.business.usecase.SDWrite;
import jp.wellavio.sdcardlib.data.storage.SDPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method is static, so the delete, download and upload jobs each keep one set of
 * counters, lists and callbacks; starting a job again replaces the state of any run of the same
 * job still in progress.
 */
public class SmbManager {
    /**
     * Most recent NAS search task, kept so that getNasList can cancel it before starting a new
     * one.
     */
    static DeviceSearcher deviceSearcher;

    /**
     * Local folder a download job writes into; it is chosen in downloadMusicFiles from the SD-card
     * setting and read later inside the completion callback, which is why it lives in a field
     * rather than a local.
     */
    private static String downloadPath;
    /**
     * Converter of the running compatibility upload pass; cancelUploadMusicFiles stops it when it
     * is not null.
     */
    static CodecConverter mConverter = null;
    /**
     * Drive handle set by uploadMusicFiles when a UsbOdd is given; the standby poll calls status()
     * on it, so it must be set before cdStandbyCheck starts.
     */
    static private UsbOdd mUstOdd;

    /**
     * Passes only the package name of the context to ConnectSamba.settext; the context itself is
     * not kept.
     */
    public static void setContext(Context context){
        ConnectSamba.settext(context.getPackageName());
    }

    /**
     * Returns ConnectSamba's code unchanged; loginCheck and uploadMusicFiles accept only 3 and
     * treat any other value as a failed login.
     */
    public static int login(String uri, String user, String password) {
        return ConnectSamba.login(uri, user, password);
    }

    public static void logout() {
        ConnectSamba.logout();
    }

    /**
     * Returns the server's shares minus those that Utils.isPermissionShareFolderName rejects, in
     * the server's order, as a new list.
     */
    public static ArrayList<SmbItemInfo> getShareList()
    {
        ArrayList<SmbItemInfo> rList = new ArrayList<>();

        ArrayList<SmbItemInfo> orgList = ConnectSamba.getShareList();
        for(SmbItemInfo sii : orgList)
        {
            if(Utils.isPermissionShareFolderName(sii.name))
            {
                rList.add(sii);
            }
        }
        return rList;
    }

    /**
     * Returns ConnectSamba's code; callers in this class treat 0 as failure, and
     * getDefaultDirectory requires 1.
     */
    public static int connectShare(String name) {
        return ConnectSamba.connectShare(name);
    }

    /**
     * The name argument is not forwarded; ConnectSamba.disconnectShare is called without it.
     */
    public static void disconnectShare(String name) {
        ConnectSamba.disconnectShare();
    }

    public static ArrayList<SmbItemInfo> getItemList(String path, int type) {
        return ConnectSamba.getItemList(path, type);
    }

    /**
     *
     * @param root current path
     * @param name new file/dir name
     * @param type item type 0:dir 1:file
     * @return 0:failed 1:success
     */
    public static int makeItem(String root, String name, int type) {
        return ConnectSamba.makeItem_(root, name, type);
    }

    /**
     * @param root current path
     * @param oldname current name
     * @param newname new file/dir name
     * @return 0:failed 1:success
     */
    public static int renameItem(String root, String oldname, String newname) {
        return ConnectSamba.renameItem_(root, oldname, newname);
    }

    /**
     * @param path full path
     * @param itemType item type 0:dir 1:file
     * @return 0:failed  1:success
     */
    public static int deleteItem(String path, int itemType) {

        // A 0 from the low-level delete is double-checked: if the path no longer exists, the
        // delete counts as done and 1 is returned, otherwise 0. Any nonzero low-level result is
        // reported as 1.
        return ConnectSamba.deleteItem_(path, itemType)==0 ? (ConnectSamba.isExistsFile_(path) ? 0 : 1) : 1;
    }

    /**
     * Transfers run asynchronously and report through callBack.connectSmbUpload with type codes
     * this class reads as 0 waiting (with the file number), 1 progress, 4 or 5 error, and 6
     * complete.
     */
    public static void uploadFile(String srcPath, String dstPath, ConnectSamba.ReadWriteFileCallBack callBack) {
        ConnectSamba.uploadFile(srcPath, dstPath, callBack);
    }

    /**
     * Uses the same type codes as uploadFile, reported through connectSmbDownload; callers in this
     * class read the local file only after type 6.
     */
    public static void downloadFile(String srcPath, String dstPath, ConnectSamba.ReadWriteFileCallBack callBack) {
        ConnectSamba.downloadFile(srcPath, dstPath, callBack);
    }

    /**
     * fileNo is the number captured from a type-0 callback; the cancel methods pass their stored
     * ids, which stay 0 until a transfer has reported waiting.
     */
    public static void cancelFile(int fileNo) {
        ConnectSamba.cancelFile(fileNo);
    }

    public static int startServer(String s, String s1, String s2, String s3, int i) {
        return ConnectSamba.startServer(s, s1, s2, s3, i);
    }

    public static void stopServer() {
        ConnectSamba.stopServer();
    }

    public static void resetServer() {
        ConnectSamba.resetServer();
    }

    public static int precheck(String s) {
        return ConnectSamba.precheck(s);
    }

    public static int smbError() {
        return ConnectSamba.smbError();
    }

    /**
     * Picks the first candidate name that is a listed share and connects to it, trying candidates
     * in array order rather than server order. Example: shares disk1 and usb1 give "/disk1" when
     * connectShare("disk1") returns 1, and give "/usb1" if that connect fails but the usb1 connect
     * succeeds. With no match, "/" is returned without any share connected.
     */
    public static String getDefaultDirectory()
    {
        ArrayList<SmbItemInfo> shareList = getShareList();
        if(shareList == null)
            return null;

        // share folders tried in order of preference
        String[] candidates = {"contents", "disk", "disk1", "card1", "usb1"};
        for(String candidate : candidates)
        {
            for(SmbItemInfo item : shareList)
            {
                // A candidate whose connect fails is not retried; the loop moves on to the next
                // candidate name.
                if(item.name.equals(candidate) && connectShare(candidate) == 1)
                    return "/" + candidate;
            }
        }
        return "/";
    }

    /**
     * Creates the "cdreco" directory under the box root path on the NAS; it only connects the
     * share, so a login must already be in place.
     */
    public static void createCdrecoFolder(Context context)
    {
        // The box root path is split on "/". With a leading slash, element 0 is empty and skipped,
        // element 1 is the share, and the remaining elements form the folder path. Example:
        // "/disk1/music/box" gives share "disk1" and common path "/music/box", while "/disk1"
        // gives an empty common path, so the folder is made at the share root.
        final String [] fullPathList = new MyPreferences(context).GetBoxRootPath().split("/");
        String sShareFolder = "";
        String sCommonPath = "";
        for(int i=0;i<fullPathList.length;i++)
        {
            if(i==1)
            {
                sShareFolder = fullPathList[i];
            }
            else if(i==0)
                continue;
            else
                sCommonPath += ("/"+fullPathList[i]);
        }
        // Returns quietly when the share cannot be connected; the caller gets no failure signal.
        if(connectShare(sShareFolder) == 0)
            return;
        // Type 0 makes a directory; the 0/1 result is not checked.
        makeItem(sCommonPath, "cdreco", 0);
    }

    /**
     * Cancels any earlier search and starts a new DeviceSearcher on AsyncTask's thread-pool
     * executor rather than the default serial one, so it does not queue behind other AsyncTasks.
     */
    public static void  getNasList(Context context)
    {
        if(deviceSearcher != null)
        {
            try
            {
                // cancel(true) may interrupt the running task; any exception from cancelling is
                // ignored, so the new search still starts.
                deviceSearcher.cancel(true);
            }
            catch(Exception e)
            {

            }
        }
        deviceSearcher = new DeviceSearcher(context);
        deviceSearcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Result flag written by the lock download and upload callbacks and read by startNasLock and
     * lockFileUpload after their wait returns; it is reset to false before each transfer so a true
     * from an earlier check cannot carry over.
     */
    private static boolean lockFileSuccess = false;

    /**
     * Lock file placed in the cdreco folder; its encrypted JSON names the device holding the
     * folder.
     */
    public static final String LOCK_FILE_NAME = "cdreco.lock";
    /**
     * Encrypted artwork image of an album folder; the upload job writes it only when the folder
     * has no file with the recoArtwork suffix.
     */
    public static final String ARTWORK_FILE_NAME = "cdreco.recoArtwork";
    /**
     * Encrypted JSON manager of an album folder, listing the folder's tracks under "track_info"
     * and album data such as the toc under "album_info".
     */
    public static final String MANAGER_FILE_NAME = "cdreco.recoInfo";
    public static final String JPEG_FILE_NAME = "recoArtwork";
    public static final String MANAGER_FILE_NAME_SUB = "recoInfo";

    /**
     * Longest edge, in pixels, of artwork written to the NAS; larger images are scaled down
     * keeping their aspect ratio.
     */
    public static final int ARTWORK_SIZE_ON_NAS = 320;

    /**
     * Free-space margin in bytes required on top of the files' size; storageCheck needs fileSize +
     * 200,000,000 bytes free.
     */
    public static final long STORAGE_PLUS_SIZE = 200000000;

    /**
     * SharedPreferences key holding the millisecond time of this device's last successful lock
     * upload, read by checkLockFileTimeout.
     */
    public static final String NAS_LOCK_UPLOAD_TIME_KEY = "NASLOCKUPLOADTIME";

    /**
     * Set by cancelDeleteMusicFiles and checked between steps of the delete chain; of the
     * transfers already running, only manager-file transfers are cut short.
     */
    private static boolean deleteMusicFilesCancel;
    /**
     * Index, into the delete job's parallel lists, of the track being handled; after the reset at
     * job start it is advanced only inside the callbacks.
     */
    private static int deleteCnt = 0;
    /**
     * Paths, in nasDirPath/nasFilePath form, of tracks whose NAS file was deleted; the list is
     * passed to DeleteFinish.
     */
    private static ArrayList<String> deleteSuccessList;
    /**
     * Per-track step of the delete job, held in a field so the step can pass itself to the next
     * manager fetch.
     */
    private static GetManagerFileCallback mManagerFileCallback;
    /**
     * Sets the flag and cancels any pending manager download or upload. A music file delete in
     * progress is not interrupted, and the chain ends when it next checks the flag.
     */
    public static void cancelDeleteMusicFiles() {
        deleteMusicFilesCancel = true;

        cancelGetManagerFileFromDirPath();
        cancelsetManagerFile();
    }

    /**
     * Returns false when nothing can start: an empty list, a failed login or share connect, or a
     * cancel. Otherwise it returns true once the lock attempt has been made, and the outcome
     * arrives through DeleteFinish. DeleteFinish is called before this method returns when the
     * lock is held by another device or cannot be taken. The calling thread is blocked for the
     * two-second delay and the lock transfers.
     */
    public static boolean deleteMusicFiles(final Context context, final ArrayList<TrackData> trackDatas, final DeleteMusicFilesCallback deleteMusicFilesCallback) {
        deleteMusicFilesCancel = false;

        final long startTime = System.currentTimeMillis();

        if (trackDatas == null || trackDatas.size()<=0)
            return false;

        ArrayList<String> deletePathList = new ArrayList<>();
        for (TrackData trackData : trackDatas) {
            // A track's NAS location is relative to the cdreco folder. Example: nasDirPath
            // "/A_B_BO" and nasFilePath "01 x.flac" give "/A_B_BO/01 x.flac".
            String path = trackData.nasDirPath + "/" + trackData.nasFilePath;
            deletePathList.add(path);
        }

        // loginCheck logs in again with the stored settings and connects the share taken from the
        // box root path.
        if(!loginCheck(context))
        {
            return false;
        }

        MyPreferences myPreferences = new MyPreferences(context);
        final String rootPath = myPreferences.GetBoxRootPath();
        final String commonFolder;
        // Same root split as createCdrecoFolder: element 1 is the share, and later elements form
        // the folder path.
        final String [] fullPathList = rootPath.split("/");
        String sCommonPath = "";
        String sShareFolder = "";
        for(int i=0;i<fullPathList.length;i++)
        {
            if(i==1)
            {
                sShareFolder = fullPathList[i];
            }
            else if(i==0)
                continue;
            else
                sCommonPath += ("/"+fullPathList[i]);
        }
        commonFolder = sCommonPath;

        final String folderpath = commonFolder + "/cdreco";

        // Connects the share again after loginCheck; a 0 result stops the job before any lock is
        // taken.
        int ret = connectShare(sShareFolder);
        if(ret==0)
        {
            return false;
        }

        final ArrayList<String> deleteFileNameList = new ArrayList<>();
        final ArrayList<String> deleteFileDirList = new ArrayList<>();
        final ArrayList<String> deleteFullPath = new ArrayList<>();

        deleteSuccessList = new ArrayList<>();

        // Builds three lists that match by index. Example: deletePath "/A_B_BO/01 x.flac", whose
        // name "01 x.flac" has 9 characters, loses its last 10 characters to give the folder
        // folderpath + "/A_B_BO", and the full path is folderpath + "/A_B_BO/01 x.flac".
        for(String deletePath : deletePathList)
        {
            File fullPath = new File(deletePath);
            deleteFileNameList.add(fullPath.getName());
            deleteFileDirList.add(folderpath + deletePath.substring(0,deletePath.length()-(fullPath.getName().length()+1)));
            deleteFullPath.add(folderpath + deletePath);
        }

        // A cancel requested during preparation ends the job here, before any lock is taken or any
        // file is touched.
        if(deleteMusicFilesCancel || deletePathList.size() != deleteFileDirList.size() || deletePathList.size() != deleteFileNameList.size())
        {
            return false;
        }

        // keep at least 2 seconds between the start of the request and the first NAS access
        final long sleepRest = System.currentTimeMillis() - startTime;
        if(sleepRest < 2000)
        {
            try {
                Thread.sleep(2000-sleepRest);
            } catch (InterruptedException e) {

            }
        }

        // Reset before the callback is built; the first fetch and every step read trackDatas,
        // deletePathList and the derived lists at this shared index.
        deleteCnt = 0;
        // Runs once per track with the manager JSON of the track's folder, or null when none could
        // be read, and ends by fetching the next folder's manager or by calling DeleteFinish.
        mManagerFileCallback = new GetManagerFileCallback() {
            @Override
            public void Callback(JSONObject manager) {

                final NasContentsDB nasContentsDB = new NasContentsDB(context);
                JSONObject usableManager = manager;

                // A missing manager, or one that checkJsonFromDB does not match to this track,
                // removes the track from the NAS entries of the local database and skips it
                // without touching the file on the NAS.
                if ((usableManager == null || !nasContentsDB.checkJsonFromDB(null, usableManager, trackDatas.get(deleteCnt)))) {
                    nasContentsDB.deleteTrackFromIdAll(null, trackDatas.get(deleteCnt).DBTrackId, NasContentsDB.db_type.type_nas);
                    deleteCnt++;

                    // The chain ends after the last index, on cancel, or when smbError() returns
                    // 3; the lock is deleted before DeleteFinish, which gets none here.
                    if (deletePathList.size() <= deleteCnt || deleteMusicFilesCancel || smbError() == 3) {
                        endNasLock(folderpath);
                        deleteMusicFilesCallback.DeleteFinish(LockFileState.none, deleteSuccessList);
                        return;
                    } else {
                        getManagerFileFromDirPath(context, deleteFileDirList.get(deleteCnt), mManagerFileCallback);
                        //next
                    }
                    return;
                }

                int deleteRet = -1;
                // Makes up to three delete attempts, 50 ms apart; deleteItem already confirms a
                // reported failure by checking whether the file still exists.
                for (int ii = 0; ii < 3; ++ii) {
                    deleteRet = deleteItem(deleteFullPath.get(deleteCnt), 1);
                    if (1 == deleteRet)
                        break;
                    try {
                        Thread.sleep(50);//0.05s
                    } catch (InterruptedException e) {
                    }
                }

                // After three failed attempts the track is skipped without a status report or any
                // database or manager change, and the next fetch is made without the lock recheck
                // the other paths perform.
                if (deleteRet == 0) {
                    // the file could not be deleted, skip to the next one
                    deleteCnt++;

                    if (deletePathList.size() <= deleteCnt || deleteMusicFilesCancel || smbError() == 3) {
                        endNasLock(folderpath);
                        deleteMusicFilesCallback.DeleteFinish(LockFileState.none, deleteSuccessList);
                        return;
                    } else {
                        getManagerFileFromDirPath(context, deleteFileDirList.get(deleteCnt), mManagerFileCallback);
                        //next
                    }
                    return;
                }

                // DeleteStatus receives the zero-based index of the deleted track.
                deleteMusicFilesCallback.DeleteStatus(deleteCnt);
                deleteSuccessList.add(deletePathList.get(deleteCnt));

                // The NAS entry is removed from the local database only after the file itself is
                // gone.
                nasContentsDB.deleteTrackFromIdAll(null, trackDatas.get(deleteCnt).DBTrackId, NasContentsDB.db_type.type_nas);

                // Type 1 lists files. When every remaining name has the recoArtwork or recoInfo
                // suffix, or nothing remains, the album folder delete is attempted and its result
                // ignored.
                ArrayList<SmbItemInfo> list = getItemList(deleteFileDirList.get(deleteCnt), 1);
                if (list != null) {
                    boolean onlyReco = true;
                    for (SmbItemInfo item : list) {
                        if (!CdrecoUtil.getSuffix(item.name).equals("recoArtwork") && !CdrecoUtil.getSuffix(item.name).equals("recoInfo"))
                            onlyReco = false;
                    }
                    if (onlyReco) {
                        deleteItem(deleteFileDirList.get(deleteCnt), 0);
                    }
                }

                JSONObject json = manager;
                // When delteJsonTrack returns true and the manager's track_info is left empty, the
                // manager and artwork files are deleted and json is set to null, so nothing is
                // written back. A JSON error leaves json as it was.
                if (CdrecoJsonReadWrite.delteJsonTrack(json, deleteFileNameList.get(deleteCnt))) {
                    try {

                        JSONArray track_info = json.getJSONArray("track_info");
                        if (track_info.length() <= 0) {
                            json = null;
                            deleteItem(deleteFileDirList.get(deleteCnt) + "/" + MANAGER_FILE_NAME, 1);
                            deleteItem(deleteFileDirList.get(deleteCnt) + "/" + ARTWORK_FILE_NAME, 1);
                        }
                    } catch (JSONException je) {

                    }

                }

                // A remaining manager is uploaded before moving on. The next step happens inside
                // setManagerFile's callback, so the return after it keeps this call from advancing
                // the index a second time.
                if (json != null) {
                    //write manager
                    if (deleteMusicFilesCancel) {
                        endNasLock(folderpath);
                        deleteMusicFilesCallback.DeleteFinish(LockFileState.none, deleteSuccessList);
                        return;
                    }
                    setManagerFile(context, deleteFileDirList.get(deleteCnt), json, new SetManagerFileCallback() {
                        @Override
                        public void Callback(boolean success) {
                            // The index advances whether or not the manager write succeeded.
                            deleteCnt++;

                            if (deletePathList.size() <= deleteCnt || deleteMusicFilesCancel || smbError() == 3) {
                                endNasLock(folderpath);
                                deleteMusicFilesCallback.DeleteFinish(LockFileState.none, deleteSuccessList);
                                return;

                            } else {
                                // Between tracks the lock is checked in two stages. First a slow
                                // check stops the job only when another device's live lock is
                                // found (checkNg, the lock left in place). Then, if this device's
                                // last lock upload is more than 10 minutes old, a full
                                // startNasLock refreshes the lock and ends the job on any result
                                // other than Success.
                                if (startNasLock(context, folderpath, true) == LockFileState.checkNg) {
                                    deleteMusicFilesCallback.DeleteFinish(LockFileState.none, deleteSuccessList);
                                    return;
                                }

                                if (checkLockFileTimeout(context)) {
                                    if (startNasLock(context, folderpath, false) != LockFileState.Success) {
                                        endNasLock(folderpath);
                                        deleteMusicFilesCallback.DeleteFinish(LockFileState.none, deleteSuccessList);
                                        return;
                                    }
                                }

                                getManagerFileFromDirPath(context, deleteFileDirList.get(deleteCnt), mManagerFileCallback);
                                //next
                            }
                        }
                    });
                    return;
                }

                // Reached only when the manager became empty and was deleted, so there is nothing
                // to write back.
                deleteCnt++;

                if (deletePathList.size() <= deleteCnt || deleteMusicFilesCancel || smbError() == 3) {
                    endNasLock(folderpath);
                    deleteMusicFilesCallback.DeleteFinish(LockFileState.none, deleteSuccessList);
                    return;

                } else {
                    if (startNasLock(context, folderpath, true) == LockFileState.checkNg) {
                        deleteMusicFilesCallback.DeleteFinish(LockFileState.none, deleteSuccessList);
                        return;
                    }

                    if (checkLockFileTimeout(context)) {
                        if (startNasLock(context, folderpath, false) != LockFileState.Success) {
                            endNasLock(folderpath);
                            deleteMusicFilesCallback.DeleteFinish(LockFileState.none, deleteSuccessList);
                            return;
                        }
                    }

                    getManagerFileFromDirPath(context, deleteFileDirList.get(deleteCnt), mManagerFileCallback);
                    //next
                }

            }
        };

        // The first lock attempt uploads or refreshes the lock (slowCheck false). Success starts
        // the chain at index 0, Lockd reports the other holder, and Failed reports none; with
        // slowCheck false, no other state is returned.
        LockFileState ret_nas = startNasLock(context, folderpath, false);

        if (ret_nas == LockFileState.Success) {
            //get manager File
            getManagerFileFromDirPath(context, deleteFileDirList.get(deleteCnt), mManagerFileCallback);
            //next
        } else if (ret_nas == LockFileState.Lockd) {
            deleteMusicFilesCallback.DeleteFinish(LockFileState.Lockd, deleteSuccessList);
        } else if (ret_nas == LockFileState.Failed)
        {
            deleteMusicFilesCallback.DeleteFinish(LockFileState.none, deleteSuccessList);
        }
        // true means only that the job was started or its lock outcome reported, not that any file
        // was deleted.
        return true;
    }


    /**
     * Set by cancelDownloadMusicFiles and read between tracks and inside the transfer callbacks.
     */
    private static boolean downloadMusicFilesCancel;
    /**
     * Index of the track being downloaded, shared by the per-track callback and the transfer
     * callback.
     */
    private static int downloadMusicCnt;
    /**
     * Source paths, in nasDirPath/nasFilePath form, of tracks copied into local storage; the list
     * is passed to DownloadFinish.
     */
    private static ArrayList<String> downloadSuccessList;
    /**
     * Transfer callback for the current track, replaced for each track.
     */
    private static ConnectSamba.ReadWriteFileCallBack mDownloadMusicCallback;
    /**
     * File number from the waiting callback, used to cancel the running music download.
     */
    private static int mDownloadMusicFilesFileId = 0;
    /**
     * Per-track step of the download job, kept in a field so the transfer callbacks and the
     * SD-card failure paths can call it again.
     */
    private static GetManagerFileCallback mManagerDownloadCallbackOfDL;

    /**
     * Cancels the music file transfer by its stored id. Manager downloads started by the job are
     * not cancelled here, and the chain stops at its next flag check.
     */
    public static void cancelDownloadMusicFiles() {
        downloadMusicFilesCancel = true;
        cancelFile(mDownloadMusicFilesFileId);
    }

    /**
     * Downloads each track from the NAS cdreco folder into the local or SD-card music folder. Each
     * track is registered with the media scanner and the local database, and the album's .toc file
     * is written from the manager when missing. Returns Failure or OverStorage before any
     * transfer; Success means the chain has started and DownloadFinish will report the copied
     * tracks. No lock file is taken for downloads.
     */
    public static RequestProcessStatus downloadMusicFiles(final Context context, final ArrayList<TrackData> trackDatas, final DownloadMusicFilesCallback downloadMusicFilesCallback) {
        downloadMusicFilesCancel = false;

        final long startTime = System.currentTimeMillis();

        // One cache file is reused for every track and deleted after each completed copy, so
        // tracks must be downloaded one at a time.
        final String downloadCacheFile = context.getCacheDir().getAbsolutePath() + "/cacheDownloadMusicFiles";

        if(!loginCheck(context))
            return RequestProcessStatus.Failure;

        MyPreferences myPreferences = new MyPreferences(context);
        final String rootPath = myPreferences.GetBoxRootPath();
        final String commonFolder;
        final String [] fullPathList = rootPath.split("/");
        String sCommonPath = "";
        String sShareFolder = "";
        for(int i=0;i<fullPathList.length;i++)
        {
            if(i==1)
            {
                sShareFolder = fullPathList[i];
            }
            else if(i==0)
                continue;
            else
                sCommonPath += ("/"+fullPathList[i]);
        }
        commonFolder = sCommonPath;

        final String remoteTopDir = commonFolder + "/cdreco";

        // With the SD-card setting, files are first written to a hidden ".tmp" staging folder
        // under the default music root and copied to the card afterwards; otherwise they go
        // straight into the music root's cdreco folder.
        if(myPreferences.isSaveToSDCard())
            downloadPath = myPreferences.GetMusicRootPathDefault()+"/cdreco/.tmp";
        else
            downloadPath = myPreferences.GetMusicRootPath()+"/cdreco";

        int ret = connectShare(sShareFolder);
        if(ret==0)
        {
            return RequestProcessStatus.Failure;
        }

        // Totals remote sizes for the space check: each track adds the size of the matching name
        // in its remote folder. A folder that cannot be listed, or that lacks the file, adds
        // nothing. A cancel stops the loop early, leaving fewer paths.
        final ArrayList<String> srcPathList = new ArrayList<>();
        long trackFilesSize = 0;
        for (TrackData trackData : trackDatas) {
            if (downloadMusicFilesCancel) {
                break;
            }

            String path = trackData.nasDirPath + "/" + trackData.nasFilePath;
            srcPathList.add(path);
            //fileSize get
            ArrayList<SmbItemInfo> alllist = getItemList(remoteTopDir + trackData.nasDirPath, 1);

            if (alllist == null)
                continue;

            for (SmbItemInfo dirInfo : alllist) {
                if (dirInfo.name.equals(trackData.nasFilePath)) {
                    trackFilesSize += dirInfo.size;
                    break;
                }
            }
        }

        // The sum plus the 200,000,000-byte margin must fit in the free space of the target
        // storage.
        if(!storageCheck(context, trackFilesSize))
        {
            return RequestProcessStatus.OverStorage;
        }

        final ArrayList<String> deleteFileNameList = new ArrayList<>();
        final ArrayList<String> deleteFileDirList = new ArrayList<>();
        final ArrayList<String> deleteFullPath = new ArrayList<>();

        downloadSuccessList = new ArrayList<>();

        // Same derivation as in deleteMusicFiles, but based on remoteTopDir: the folder, the file
        // name and the full remote path of each track.
        for(String deletePath : srcPathList)
        {
            File fullPath = new File(deletePath);
            deleteFileNameList.add(fullPath.getName());
            deleteFileDirList.add(remoteTopDir + deletePath.substring(0,deletePath.length()-(fullPath.getName().length()+1)));
            deleteFullPath.add(remoteTopDir + deletePath);
        }

        // An empty path list, for example after a cancel in the size loop, or a cancel ends the
        // job before any transfer.
        if(deleteFullPath.size() <= 0 || downloadMusicFilesCancel || srcPathList.size() != deleteFileDirList.size() || srcPathList.size() != deleteFileNameList.size())
        {
            return RequestProcessStatus.Failure;
        }

        // With the SD-card setting, a missing card stops the job before it starts.
        if(myPreferences.isSaveToSDCard()) {
            if(!SDUtil.checkSDExist(context))
                return RequestProcessStatus.Failure;
        }

        // Runs once per track with its folder's manager or null, checks the track against the
        // database, then starts the file download; the transfer callback moves on to the next
        // track.
        mManagerDownloadCallbackOfDL = new GetManagerFileCallback() {
            @Override
            public void Callback(JSONObject manager) {

                // The delay is counted from the job start; once two seconds have passed since
                // then, the sleep is skipped.
                final long sleepRest = System.currentTimeMillis() - startTime;
                if(sleepRest < 2000)
                {
                    try {
                        Thread.sleep(2000-sleepRest);
                    } catch (InterruptedException e) {

                    }
                }

                NasContentsDB nasContentsDB = new NasContentsDB(context);
                // A missing or non-matching manager skips the track. Callback(null) from the
                // SD-card failure paths also lands here and advances the index.
                if(manager == null || !nasContentsDB.checkJsonFromDB(null,manager,trackDatas.get(downloadMusicCnt)))
                {
                    downloadMusicCnt++;
                    if(srcPathList.size() <= downloadMusicCnt || downloadMusicFilesCancel || smbError() == 3) {
                        downloadMusicFilesCallback.DownloadFinish(downloadSuccessList);
                        return;
                    }
                    else {
                        // The next folder is remoteTopDir plus the last segment of the stored
                        // folder path. Example: remoteTopDir + "/A_B_BO" yields "A_B_BO" and so
                        // the same path back.
                        String path = new File(deleteFileDirList.get(downloadMusicCnt)).getName();
                        getManagerFileFromDirPath(context, remoteTopDir+"/"+path, mManagerDownloadCallbackOfDL);
                        return;
                    }
                }

                TrackData trackData = trackDatas.get(downloadMusicCnt);
                // Looks up a locally stored copy of the same track by album artist, artist, album,
                // title and track number.
                TrackData localTrackData = nasContentsDB.getTrackDataFromDB(null,nasContentsDB.getAlbumArtistFromAlbumId(null,trackData.DBAlbumId),trackData.Artist,trackData.Album,trackData.Title,""+trackData.TrackNo);

                // the track is already stored inside the local music folder
                final boolean isExistsLocal = localTrackData != null && localTrackData.sources.get(TrackData.SOURCE_LOCAL)
                        && (myPreferences.isSaveToSDCard()
                        ? myPreferences.getMusicSDCardRootPath().contains(localTrackData.localDirPath)
                        : myPreferences.GetMusicRootPath().contains(localTrackData.localDirPath));

                mDownloadMusicCallback = new ConnectSamba.ReadWriteFileCallBack() {
                    @Override
                    public void connectSmbUpload(int mFileNo, int type, Object data) {

                    }

                    @Override
                    public void connectSmbDownload(int mFileNo, int type, Object data) {
                        switch (type) {
                            case 0://waiting
                                // Stored so cancelDownloadMusicFiles can cancel this transfer.
                                mDownloadMusicFilesFileId = mFileNo;
                                // DownloadStatus receives the one-based track number and a
                                // percentage.
                                downloadMusicFilesCallback.DownloadStatus(downloadMusicCnt+1,0);
                                break;
                            case 1://download progress.
                                Integer value = (Integer)data;
                                downloadMusicFilesCallback.DownloadStatus(downloadMusicCnt+1,value);
                                break;
                            // An error skips the track and adds nothing to the success list.
                            // Besides the usual end checks, a failed loginCheck also ends the job.
                            case 4:
                            case 5:
                                //error: skip to the next track or finish
                                downloadMusicCnt++;
                                if(srcPathList.size() <= downloadMusicCnt || downloadMusicFilesCancel || !loginCheck(context) || smbError() == 3) {
                                    downloadMusicFilesCallback.DownloadFinish(downloadSuccessList);
                                }
                                else {
                                    String path = new File(deleteFileDirList.get(downloadMusicCnt)).getName();
                                    getManagerFileFromDirPath(context, remoteTopDir+"/"+path, mManagerDownloadCallbackOfDL);
                                }
                                return;
                            // Complete: the cache file now holds the track. The destination is
                            // first set in the staging or music folder, then redirected to replace
                            // the existing copy if a local copy exists.
                            case 6:
                            {
                                // A destination is set only when the remote folder sits directly
                                // under "cdreco". Example: "/music/cdreco/A_B_BO" splits into "",
                                // "music", "cdreco" and "A_B_BO", so the local folder is
                                // downloadPath + "/A_B_BO".
                                String[] dirNames = deleteFileDirList.get(downloadMusicCnt).split("/");

                                SDPreference sdPreference = new SDPreference(context);

                                SDWrite sdWrite = new SDWrite(context,sdPreference.loadUri());

                                String dstPath = null;
                                String localDirPath = null;
                                if (dirNames.length >= 2 && dirNames[dirNames.length - 2].equals("cdreco")) {

                                    String pIp_last = dirNames[dirNames.length - 1];

                                    boolean isExists = false;
                                    String tmp_dir_path = downloadPath + "/" + pIp_last;
                                    File fullPath = new File(tmp_dir_path);

                                    String fileName = deleteFileNameList.get(downloadMusicCnt);
                                    String[] fileList = fullPath.list();
                                    if (fileList != null) {
                                        for (String file : fileList) {
                                            if (file.equals(fileName)) {
                                                isExists = true;
                                                break;
                                            }
                                        }

                                        // A file of the same name already in that local folder is
                                        // deleted through SDWrite before the copy.
                                        if (isExists) {
                                            boolean isDe = sdWrite.delete(downloadPath + "/" + pIp_last + "/" + fileName);
                                            Log.e("test","isDe "+ isDe);
                                        }
                                    }

                                    tmp_dir_path = downloadPath + "/" + pIp_last;
                                    // One trailing dot is dropped from the local folder path.
                                    // Example: downloadPath + "/Vol." becomes downloadPath +
                                    // "/Vol".
                                    if (tmp_dir_path.charAt(tmp_dir_path.length()-1) == '.') {
                                        tmp_dir_path = tmp_dir_path.substring(0, tmp_dir_path.length()-1);
                                    }

                                    localDirPath = tmp_dir_path;
                                    dstPath = tmp_dir_path + "/" + fileName;
                                }

                                String before_localPath = null;
                                // Replacing a local copy: its MediaStore row, selected by
                                // trackData.TrackId, and its file are deleted. The old path comes
                                // from trackData when both of its parts are set, otherwise from
                                // the database record.
                                if(isExistsLocal)
                                {
                                    if(trackData.localDirPath != null && trackData.localDirPath.length() > 0
                                            && trackData.localFilePath != null && trackData.localFilePath.length() > 0)
                                    {
                                        before_localPath = trackData.localDirPath + "/" + trackData.localFilePath;
                                        localDirPath = trackData.localDirPath;
                                    }else {
                                        before_localPath = localTrackData.localDirPath + "/" + localTrackData.localFilePath;
                                        localDirPath = localTrackData.localDirPath;
                                    }

                                    try {
                                        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns._ID + "=" + trackData.TrackId, null);
                                        File f = new File(before_localPath);
                                        f.delete();
                                    } catch (Exception e) {

                                    }
                                    // When the suffix changes, the new file takes getPreffix of
                                    // the record's old name plus the new suffix, in the record's
                                    // folder. before_localPath stays set, so the local database
                                    // entry is replaced below. With the same suffix, the old path
                                    // is reused and before_localPath is cleared, so the database
                                    // entry is left as it is.
                                    if(!CdrecoUtil.getSuffix(dstPath).equals(CdrecoUtil.getSuffix(before_localPath)))
                                    {
                                        String newName = CdrecoUtil.getPreffix(localTrackData.localFilePath)+"."+CdrecoUtil.getSuffix(dstPath);

                                        String[] fileList = new File(localTrackData.localDirPath).list();
                                        boolean isExists = false;
                                        for(String file : fileList)
                                        {
                                            if(file.equals(newName))
                                            {
                                                isExists = true;
                                                break;
                                            }
                                        }
                                        if(isExists)
                                        {
                                            sdWrite.delete(localTrackData.localDirPath + "/" + newName);
                                        }

                                        dstPath = localTrackData.localDirPath + "/" + newName;
                                    }
                                    else
                                    {
                                        dstPath = before_localPath;
                                        before_localPath = null;
                                    }
                                }

                                // Creates missing parent folders for the destination; the mkdirs
                                // result is not checked.
                                if (dstPath != null) {
                                    File file = new File(dstPath);

                                    File parent = file.getParentFile();
                                    parent.mkdirs();
                                }

                                // The scan completion may arrive before this thread starts
                                // waiting; the flag in the one-element array lets the waiting loop
                                // return at once in that case.
                                Object scanLock = new Object();
                                final boolean[] scanDone = new boolean[1];
                                // MiscFunc.CopyFile copies the cache file to the destination. If
                                // the copy fails, or no destination was set, the track is not
                                // recorded, but the job still advances below.
                                if (dstPath != null && MiscFunc.CopyFile(downloadCacheFile, dstPath)) {

                                    String[] scanList ={dstPath};

                                    // tmpPath is the staging root; stripping it from the staged
                                    // path gives the path relative to cdreco. Example: tmpPath +
                                    // "/A_B_BO/01 x.flac" becomes SD root + "/cdreco/A_B_BO/01
                                    // x.flac" before transferSDPath maps it.
                                    String tmpPath = myPreferences.GetMusicRootPathDefault()+"/cdreco/.tmp";

                                    if(myPreferences.isSaveToSDCard()) {
                                        // A card removed mid-job deletes the staging folder,
                                        // clears the manager-fetch state and calls the per-track
                                        // step with null, which skips to the next track.
                                        if(!SDUtil.checkSDExist(context)){
                                            SDUtil.deleteFolder(downloadPath, context);
                                            mManagerFileFromDirPathFileId = 0;
                                            mManagerFileFromDirPathActive = false;
                                            mManagerDownloadCallbackOfDL.Callback(null);
                                            return;
                                        }
                                        String tmpDstPath = myPreferences.getMusicSDCardRootPath()+"/cdreco/";

                                        dstPath = sdWrite.transferSDPath(tmpDstPath + scanList[0].replace(tmpPath + "/", ""));

                                        if(sdWrite.copy(scanList[0],dstPath,true))
                                        {
                                            scanList[0] = dstPath;

                                            // The staged folder is removed once the card copy
                                            // succeeds; the transferSDPath result on the following
                                            // line is not used.
                                            SDUtil.deleteFolder(localDirPath, context);
                                            sdWrite.transferSDPath(tmpDstPath+localDirPath.replace(tmpPath+"/",""));

                                        }
                                        else
                                        {
                                            SDUtil.deleteFolder(downloadPath, context);
                                            mManagerFileFromDirPathFileId = 0;
                                            mManagerFileFromDirPathActive = false;
                                            mManagerDownloadCallbackOfDL.Callback(null);
                                            return;
                                        }
                                    }


                                    // The track counts as downloaded as soon as the copy succeeds,
                                    // before scanning and database updates, so the failure paths
                                    // below leave it in the list.
                                    downloadSuccessList.add(srcPathList.get(downloadMusicCnt));
                                    MediaScannerConnection.scanFile(context.getApplicationContext(), scanList, null,
                                            new MediaScannerConnection.OnScanCompletedListener() {
                                                @Override
                                                public void onScanCompleted(String path, Uri uri) {
                                                    synchronized (scanLock) {
                                                        scanDone[0] = true;
                                                        scanLock.notifyAll();
                                                    }
                                                }
                                            });
                                    //waiting
                                    synchronized (scanLock) {
                                        try {
                                            // Blocks this transfer callback until the media scan
                                            // reports completion; an interrupt ends the wait
                                            // early.
                                            while (!scanDone[0]) {
                                                scanLock.wait();
                                            }
                                        } catch (InterruptedException e) {

                                        }
                                    }

                                    //.toc
                                    String[] tocFiles = new File(localDirPath).list();
                                    // A .toc already in the track's local folder is kept;
                                    // otherwise the manager's album_info.toc string is written
                                    // there.
                                    boolean isExistsToc = false;
                                    if(tocFiles != null) {
                                        for (String toc : tocFiles) {
                                            if (toc.equals(".toc")) {
                                                isExistsToc = true;
                                                break;
                                            }
                                        }
                                    }

                                    if(!isExistsToc && manager != null)
                                    {
                                        try {

                                            String toc = manager.getJSONObject("album_info").getString("toc");

                                            if(myPreferences.isSaveToSDCard()) {

                                                // On the SD path the toc is first written to sd.txt
                                                // in the local staging folder, then moved onto the
                                                // card as .toc. Example: localDirPath + "/sd.txt"
                                                // maps to SD root + "/cdreco/A_B_BO/sd.txt", and the
                                                // move targets ".../A_B_BO/.toc".
                                                String localLocalDir = localDirPath+"/"+"sd.txt";
                                                MiscFunc.FileWrite(localLocalDir,toc.getBytes());

                                                String tmpSdPath = sdWrite.transferSDPath(myPreferences.getMusicSDCardRootPath() + "/cdreco/" +
                                                        localLocalDir.replace(downloadPath + "/", ""));

                                                boolean moveFlag = sdWrite.move(localLocalDir,tmpSdPath.replace("/sd.txt","/.toc"),true);
                                                if(moveFlag)
                                                {
                                                    // After a successful move, the staged sd.txt is
                                                    // removed and the sd.txt path on the card is deleted
                                                    // through SDWrite.
                                                    SDUtil.deleteFolder(localLocalDir, context);
                                                    sdWrite.delete(tmpSdPath);
                                                }
                                                else
                                                {
                                                    // A failed move cleans up the staging folder and the
                                                    // card folder path, then skips to the next track
                                                    // through Callback(null) without finishing this
                                                    // step.
                                                    SDUtil.deleteFolder(downloadPath, context);
                                                    sdWrite.delete(tmpSdPath.replace("/.toc",""));
                                                    mManagerFileFromDirPathFileId = 0;
                                                    mManagerFileFromDirPathActive = false;
                                                    mManagerDownloadCallbackOfDL.Callback(null);
                                                    return;
                                                }
                                            }
                                            else
                                                MiscFunc.FileWrite(localDirPath+"/.toc",toc.getBytes());
                                        } catch (Exception je) {
                                            // JSON or write errors only skip the .toc; the track
                                            // is still registered.
                                            je.printStackTrace();
                                        }
                                    }

                                    // Fallbacks: an empty title becomes the prefix of the NAS file
                                    // name, and an empty album becomes the last segment of
                                    // nasDirPath.
                                    String title = trackData.Title;
                                    if(title.equals(""))
                                        title = CdrecoUtil.getPreffix(trackData.nasFilePath);
                                    String album = trackData.Album;
                                    if(album.equals(""))
                                    {
                                        String[] parsed = trackData.nasDirPath.split("/");
                                        if(parsed != null && parsed.length > 0)
                                            album = parsed[parsed.length-1];
                                    }

                                    // The local database gets an entry for a new file, or a fresh
                                    // one when a local copy was replaced under a new suffix; a
                                    // same-suffix overwrite keeps the existing entry. The source
                                    // code passed is "7" when the track also has SOURCE_MEDIA,
                                    // otherwise "3".
                                    NasContentsDB localContentsDB = new NasContentsDB(context);

                                    //localfile
                                    if(!isExistsLocal || before_localPath != null) {
                                        if (before_localPath != null) {
                                            localContentsDB.deleteTrack(null, trackData.DBTrackId, NasContentsDB.db_type.type_local, true);
                                        }
                                        if (trackData.sources.get(TrackData.SOURCE_MEDIA))
                                        {
                                            localContentsDB.addlocalDB(dstPath, trackData.DBTrackId, "7");
                                        } else {
                                            localContentsDB.addlocalDB(dstPath, trackData.DBTrackId, "3");
                                        }
                                    }
                                }

                                // Runs even after a failed copy: the cache file is deleted, 100 is
                                // reported and the index advances.
                                new File(downloadCacheFile).delete();
                                downloadMusicFilesCallback.DownloadStatus(downloadMusicCnt+1,100);
                                downloadMusicCnt++;
                                if(srcPathList.size() <= downloadMusicCnt || downloadMusicFilesCancel || smbError() == 3) {
                                    downloadMusicFilesCallback.DownloadFinish(downloadSuccessList);
                                    return;
                                }
                                String path = new File(deleteFileDirList.get(downloadMusicCnt)).getName();
                                getManagerFileFromDirPath(context, remoteTopDir+"/"+path, mManagerDownloadCallbackOfDL);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                };

                // Downloads the track's full remote path into the shared cache file; everything
                // after that happens in mDownloadMusicCallback.
                downloadFile(deleteFullPath.get(downloadMusicCnt),downloadCacheFile,mDownloadMusicCallback);
            }
        };

        // Starts the chain at index 0; the two-second delay is taken inside the first callback
        // rather than here.
        downloadMusicCnt = 0;
        String path = new File(deleteFileDirList.get(downloadMusicCnt)).getName();
        getManagerFileFromDirPath(context, remoteTopDir+"/"+path, mManagerDownloadCallbackOfDL);
        //next
        return RequestProcessStatus.Success;
    }

    /**
     * Set by cancelUploadMusicFiles, which the drive standby thread also calls when the drive
     * stops answering.
     */
    private static boolean uploadMusicFilesCancel;
    /**
     * Index of the track being uploaded; a converted pass does not advance it, so the same index
     * is handled twice.
     */
    private static int uploadCnt;
    /**
     * Local source paths of tracks fully uploaded; the list is passed to UploadFinish.
     */
    private static ArrayList<String> uploadSuccessList;
    /**
     * Per-track step of the upload job, receiving the album folder's manager or null.
     */
    private static GetManagerFileCallback mManagerDownloadCallback;
    /**
     * Callback for the manager write that follows each music upload.
     */
    private static SetManagerFileCallback mManagerUploadCallback;
    private static ConnectSamba.ReadWriteFileCallBack mUploadFileCallback;
    /**
     * File number of the running music or artwork upload, used for cancelling.
     */
    private static int mUploadMusicFilesFileId = 0;
    /**
     * Keeps the drive standby thread looping; cleared when the job ends or is cancelled.
     */
    private static boolean mCdcheckActive = false;
    /**
     * True while the current index is in its converted .m4a pass.
     */
    private static boolean mAlacUpload = false;
    /**
     * Index whose FLAC was converted, or -1. While it equals uploadCnt after the .m4a pass, upload
     * progress is mapped into the last part of the progress range.
     */
    private static int convertUploadNo = -1;
    /**
     * Remote name of an older file for this track with a different suffix; it is deleted after the
     * new upload completes and reset for each track.
     */
    private static String mBeforeEditSuffixPath;
    /**
     * Progress split in percent: conversion fills 0 to 30, the converted upload 30 to 60, and the
     * following FLAC upload 60 to 100.
     */
    private static final int alacConvertMax = 30;
    private static final int alacUploadMax = 30;

    /**
     * Stops conversion, manager transfers and the current file upload, and ends the standby poll;
     * later steps of the chain check the flag and end the job.
     */
    public static void cancelUploadMusicFiles() {
        uploadMusicFilesCancel = true;

        if(mConverter != null)
            mConverter.stop();
        cancelGetManagerFileFromDirPath();
        cancelsetManagerFile();
        cancelFile(mUploadMusicFilesFileId);
        mCdcheckActive = false;
    }


    /**
     * Uploads local tracks into per-album folders under the NAS cdreco folder. Each file is
     * written under a .upload name and renamed when done, then the folder's manager and the local
     * NAS database are updated and artwork is added when the folder has none. With the
     * compatibility preference, each FLAC track is uploaded twice: first converted to .m4a, then
     * as .flac. Returns Failure or OverStorage before any transfer; Success means the lock attempt
     * was made, with the outcome reported through UploadFinish.
     */
    public static RequestProcessStatus uploadMusicFiles(final Context context, final ArrayList<TrackData> trackDatas, final UsbOdd usbOdd, final UploadMusicFilesCallback uploadMusicFilesCallback) {
        uploadMusicFilesCancel = false;
        final long startTime = System.currentTimeMillis();

        if (trackDatas == null || trackDatas.size() <= 0)
            return RequestProcessStatus.Failure;

        long trackFilesSize = 0;
        // Only the largest single local file is measured, not the total; a track without both
        // local path parts is skipped.
        for (TrackData track : trackDatas) {
            if (uploadMusicFilesCancel) {
                break;
            }
            if (track.localDirPath == null || track.localFilePath == null)
                continue;
            long fileBytes = new File(track.localDirPath + "/" + track.localFilePath).length();
            if (trackFilesSize < fileBytes) trackFilesSize = fileBytes;
        }

        //input storage check
        MyPreferences prefs = new MyPreferences(context);
        // The compatibility preference doubles the measured size. Example: a 40,000,000-byte
        // largest file then needs 80,000,000 + 200,000,000 bytes free.
        if (!storageCheck(context, prefs.GetiOSCompatibility() ? trackFilesSize * 2 : trackFilesSize)) {
            return RequestProcessStatus.OverStorage;
        }

        // The NAS address and credentials come from the encrypted settings file; unreadable
        // settings or a login result other than 3 fail the job.
        NasData nasData = (NasData) CdrecoUtil.ByteToObject(NasEncryptedWrapper.nasReadEncryption(context, "/nassetting.dat"));

        if(nasData == null)
            return RequestProcessStatus.Failure;

      int ret = login(nasData.nasIp,nasData.loginId,nasData.loginPw);

      if(ret != 3)
          return RequestProcessStatus.Failure;

      final String rootPath = prefs.GetBoxRootPath();
      final String shareFolder;
      final String commonFolder;
      final String [] fullPathList = rootPath.split("/");
      String sCommonPath = "";
      String sShareFolder = "";
      for(int i=0;i<fullPathList.length;i++)
      {
          if(i==1)
          {
              sShareFolder = fullPathList[i];
          }
          else if(i==0)
              continue;
          else
              sCommonPath += ("/"+fullPathList[i]);
      }
      shareFolder = sShareFolder;
      commonFolder = sCommonPath;

      final String remoteDir = commonFolder;

      String convertFile = context.getCacheDir().getAbsolutePath() + "/cacheAlacFile.alac";
      final String mainFolderPath = remoteDir+"/cdreco";

      ret = connectShare(shareFolder);
      if(ret == 0)
      {
          return RequestProcessStatus.Failure;
      }

      // Lists directories (type 0) in the folder path and creates cdreco only when no entry
      // matches it case-insensitively; a failed create fails the job.
      ArrayList<SmbItemInfo> rootList = getItemList(remoteDir,0);

      boolean isExists = false;
      if(rootList != null) {
          for (SmbItemInfo item : rootList) {
              if (item.name.equalsIgnoreCase("cdreco")) {
                  isExists = true;
                  break;
              }
          }
      }

      int isMakeFolder = 1;
      if(!isExists)
      {
          isMakeFolder = makeItem(remoteDir,"cdreco",0);
      }
      if(isMakeFolder == 0)
          return RequestProcessStatus.Failure;

      ArrayList<String> destFileNameList = new ArrayList<>();//filename NN Artist_Album_Title.suffix
      ArrayList<String> destFileFolderList = new ArrayList<>();//Hash_Album_AlbumArtist_BO
      ArrayList<String> srcFullPath = new ArrayList<>();

      NasContentsDB nasContentsDB = new NasContentsDB(context);
      for(TrackData musicInfo : trackDatas)
      {
          if(uploadMusicFilesCancel)
          {
              break;
          }

          String tmp_artist = nasContentsDB.getTrackArtistName(null,musicInfo.DBArtistId);
          // For a drive source, the artist comes from the track itself instead of the database; a
          // missing artist or the unknown_local_manager text becomes unknown_artist.
          if(usbOdd != null)
          {
              tmp_artist = musicInfo.Artist;
          }


          if(tmp_artist == null || tmp_artist.length() == 0 || tmp_artist.equals(context.getString(R.string.unknown_local_manager)))
              tmp_artist = context.getString(R.string.unknown_artist);

          String tmp_album = musicInfo.Album;

          if(tmp_album == null || tmp_album.length() == 0)
              tmp_album = context.getString(R.string.unknown_album);

          String tmp_title = musicInfo.Title;

          if(tmp_title == null || tmp_title.length() == 0)
              tmp_title = context.getString(R.string.unknown_title);

          srcFullPath.add(musicInfo.localDirPath + "/" + musicInfo.localFilePath);

          // File name pattern "NN Artist_Album_Title.suffix". Example: TrackNo 3, artist A, album
          // B, title C and a flac source give "03 A_B_C", passed through SanitizeFilename with
          // 240, plus ".flac".
          String tmp_DamageFileName = String.format("%02d",Integer.valueOf(musicInfo.TrackNo))+" "+tmp_artist+"_"+tmp_album+"_"+tmp_title;

          destFileNameList.add(MiscFunc.SanitizeFilename(tmp_DamageFileName,240)+"."+CdrecoUtil.getSuffix(musicInfo.localFilePath));

          String tmp_artistbyAlbum = nasContentsDB.getAlbumArtistName(null,musicInfo.DBAlbumId,tmp_album);

          // With a drive source, every track's folder artist is the first track's artist.
          if(usbOdd != null)
          {
              tmp_artistbyAlbum = trackDatas.get(0).Artist;
          }
          if(tmp_artistbyAlbum == null || tmp_artistbyAlbum.length() == 0 || tmp_artistbyAlbum.equals(context.getString(R.string.unknown_local_manager)))
              tmp_artistbyAlbum = context.getString(R.string.unknown_artist);

          // Folder name: the album/artist hash, the album and the album artist joined by "_",
          // passed through SanitizeFilename with 97, then "_BO" appended. Tracks sharing album and
          // album artist therefore get the same folder.
          tmp_DamageFileName = CdrecoUtil.GetStringHashFromAlbumAndArtist(context,tmp_album ,tmp_artistbyAlbum)+"_"+tmp_album+"_"+tmp_artistbyAlbum;
          destFileFolderList.add(MiscFunc.SanitizeFilename(tmp_DamageFileName,97)+"_BO");
      }

      final ArrayList<String> srcFileNameList = new ArrayList<>();
      final ArrayList<String> srcFileDirList = new ArrayList<>();

      uploadSuccessList = new ArrayList<>();

      // Splits each source path into name and folder; the sizes are checked below because a cancel
      // can stop this loop early.
      for(String srcPath : srcFullPath)
      {
          if(uploadMusicFilesCancel)
          {
              break;
          }
          File fullPath = new File(srcPath);
          srcFileNameList.add(fullPath.getName());
          srcFileDirList.add(srcPath.substring(0,srcPath.length()-(fullPath.getName().length()+1)));
      }

      if(uploadMusicFilesCancel || srcFullPath.size() != srcFileDirList.size() || srcFullPath.size() != srcFileNameList.size())
      {
        return RequestProcessStatus.Failure;
      }

        // A drive source starts the standby poll, which cancels the upload if the drive stops
        // answering.
        if(usbOdd != null)
        {
            mUstOdd = usbOdd;
            cdStandbyCheck();
        }

        // Resets per-job state; convertUploadNo -1 means no converted pass is pending.
        mAlacUpload = false;
        uploadCnt = 0;
        convertUploadNo = -1;
        // Per-track step, re-entered from transfer and manager callbacks for the next index, or
        // for the same index for a FLAC's second pass.
        mManagerDownloadCallback = new GetManagerFileCallback() {

            @Override
            public void Callback(JSONObject manager) {
                final long sleepRest = System.currentTimeMillis() - startTime;
                if(sleepRest < 2000)
                {
                    try {
                        Thread.sleep(2000-sleepRest);
                    } catch (InterruptedException e) {

                    }
                }
                // Clears the converted marker once the index has moved past the converted track.
                if(convertUploadNo != uploadCnt)
                    convertUploadNo = -1;
                MyPreferences prefrence = new MyPreferences(context);

                // Example of the compatibility passes: a flac at index 0 first gets ".m4a",
                // mAlacUpload true and convertUploadNo 0, and is converted and uploaded. Its
                // completion leaves uploadCnt at 0, so this step runs again. Now mAlacUpload is
                // true, so the name goes back to ".flac" and mAlacUpload becomes false, while
                // convertUploadNo stays 0, so progress maps into 60 to 100.
                if(prefrence.GetiOSCompatibility())
                {
                    if (CdrecoUtil.getSuffix(destFileNameList.get(uploadCnt)).equals("flac") && !mAlacUpload) {
                        destFileNameList.set(uploadCnt,CdrecoUtil.getPreffix(destFileNameList.get(uploadCnt))+".m4a");
                        mAlacUpload = true;
                        convertUploadNo = uploadCnt;
                    }
                    else {
                        if(mAlacUpload){
                            destFileNameList.set(uploadCnt,CdrecoUtil.getPreffix(destFileNameList.get(uploadCnt))+".flac");
                        }
                        mAlacUpload = false;
                    }
                }

                // Files (type 1) already in the album folder, used to make the new name unique and
                // later to rename a file whose suffix changed.
                final ArrayList<SmbItemInfo> remoteList = getItemList(mainFolderPath+"/"+destFileFolderList.get(uploadCnt),1);

                if(uploadMusicFilesCancel)
                {
                    mCdcheckActive = false;
                    endNasLock(mainFolderPath);
                    uploadMusicFilesCallback.UploadFinish(LockFileState.none,uploadSuccessList);
                    return;
                }

                if(remoteList != null)
                {
                    // getRenameFileName appends _1, _2 and so on until the name is free; a
                    // duplicate match below may replace the result with an existing track's path.
                    String renameFile = getRenameFileName(destFileNameList.get(uploadCnt),remoteList);
                    destFileNameList.set(uploadCnt,renameFile);
                }

                // true when the track already exists on the NAS
                boolean isExists = false;
                String writeValue = null;

                mBeforeEditSuffixPath = null;

                // No manager: the folder is new or its manager was unreadable. A track the
                // database already knows on the NAS is skipped; otherwise a fresh manager JSON
                // string is built for this one file.
                if(manager == null)
                {
                    //manager file creation
                    NasContentsDB trackDB = new NasContentsDB(context);
                    TrackData trackData = trackDatas.get(uploadCnt);
                    TrackData remoteData = trackDB.getTrackDataFromDB(null,trackDB.getAlbumArtistFromAlbumId(null,trackData.DBAlbumId),trackData.Artist,trackData.Album,trackData.Title,""+trackData.TrackNo);

                    if(remoteData != null && remoteData.sources.get(TrackData.SOURCE_NAS))//if remote
                    {
                        isExists = true;
                    }
                    else
                    {
                        String albumArtist = trackData.AlbumArtist;
                        if(TextUtils.isEmpty(albumArtist))
                        {
                            albumArtist = trackDB.getAlbumArtistName(null, trackData.DBAlbumId, trackData.Album);
                        }
                        // bo_flag becomes "1" when any track in the batch has an Artist different
                        // from the album artist, otherwise "0"; an empty album artist leaves it
                        // "0".
                        String bo_flag = "0";

                        if (!TextUtils.isEmpty(albumArtist)){
                            for (TrackData track : trackDatas){
                                if (!track.Artist.equals(albumArtist)) {
                                    bo_flag = "1";
                                    break;
                                }
                            }
                        }

                        writeValue = CdrecoJsonReadWrite.createJsonOneFile(context,mainFolderPath + "/" +destFileFolderList.get(uploadCnt),srcFullPath.get(uploadCnt),destFileNameList.get(uploadCnt), mAlacUpload, albumArtist, bo_flag);
                    }
                }
                else
                {
                    //check duplicate
                    try {
                        // Searches the manager for this track by track number, title (empty maps
                        // to unknown_title on both sides), artist and format family. Only "alac"
                        // entries match the .m4a pass, and only non-alac entries match the normal
                        // pass. A match reuses or rewrites the file name and removes the old
                        // entry, so addJsonTrack below adds the track once.
                        JSONArray tracks = manager.getJSONArray("track_info");
                        boolean isSameTrack = false;
                        for(int i=0;i<tracks.length();i++)
                        {
                            //check same data
                            JSONObject track = (JSONObject)tracks.get(i);
                            String title = trackDatas.get(uploadCnt).Title;
                            if(title == null || title.length() == 0)
                            {
                                title = context.getString(R.string.unknown_title);
                            }

                            String tmp_trackName;

                            try {
                                tmp_trackName = track.getString("track_title");
                                if(tmp_trackName.length() == 0)
                                    tmp_trackName = context.getString(R.string.unknown_title);
                            }catch (Exception e)
                            {
                                tmp_trackName = context.getString(R.string.unknown_title);
                            }

                            if(mAlacUpload && track.getString("av_format").equals("alac") &&
                                    (""+trackDatas.get(uploadCnt).TrackNo).equals(track.getString("track_no")) &&
                                    title.equals(tmp_trackName) &&
                                    trackDatas.get(uploadCnt).Artist.equals(track.getString("artist"))) {
                                destFileNameList.set(uploadCnt,track.getString("track_path"));
                                CdrecoJsonReadWrite.delteJsonTrack(manager,track.getString("track_path"));
                                isSameTrack = true;
                                break;
                            }
                            if(!mAlacUpload && !track.getString("av_format").equals("alac") &&
                                    (""+trackDatas.get(uploadCnt).TrackNo).equals(track.getString("track_no")) &&
                                    title.equals(tmp_trackName) &&
                                    trackDatas.get(uploadCnt).Artist.equals(track.getString("artist")))
                            {
                                NasContentsDB trackDB = new NasContentsDB(context);

                                TrackData trackData = trackDatas.get(uploadCnt);
                                trackDB.getTrackDataFromDB(null,trackDB.getAlbumArtistFromAlbumId(null,trackData.DBAlbumId),trackData.Artist,trackData.Album,trackData.Title,""+trackData.TrackNo);

                                // Same suffix: upload over the existing path. Different suffix:
                                // the old prefix gets the new suffix, made unique against the
                                // folder list, and the old path is kept in mBeforeEditSuffixPath
                                // for deletion once the upload completes.
                                if(CdrecoUtil.getSuffix(destFileNameList.get(uploadCnt)).equals(CdrecoUtil.getSuffix(track.getString("track_path")))) {
                                    destFileNameList.set(uploadCnt,track.getString("track_path"));
                                }
                                else
                                {
                                    String convertName = CdrecoUtil.getPreffix(track.getString("track_path"))+"."+CdrecoUtil.getSuffix(destFileNameList.get(uploadCnt));
                                    if(remoteList != null)
                                    {
                                        convertName = getRenameFileName(convertName,remoteList);
                                        destFileNameList.set(uploadCnt,convertName);
                                    }
                                    destFileNameList.set(uploadCnt,convertName);
                                    mBeforeEditSuffixPath = track.getString("track_path");
                                }
                                CdrecoJsonReadWrite.delteJsonTrack(manager,track.getString("track_path"));
                                isSameTrack = true;
                                break;
                            }
                        }

                        // Without a manager match, the database decides whether the track is
                        // already on the NAS.
                        if(!isSameTrack)
                        {
                            NasContentsDB trackDB = new NasContentsDB(context);
                            TrackData trackData = trackDatas.get(uploadCnt);

                            TrackData remoteData = trackDB.getTrackDataFromDB(null,trackDB.getAlbumArtistFromAlbumId(null,trackData.DBAlbumId),trackData.Artist,trackData.Album,trackData.Title,""+trackData.TrackNo);
                            if(remoteData != null && remoteData.sources.get(TrackData.SOURCE_NAS))//if remote
                            {
                                isExists = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Adds this track to the manager, minus any duplicate removed above, and keeps
                    // the result as a string to write after the upload.
                    writeValue = CdrecoJsonReadWrite.addJsonTrack(context, manager.toString(), srcFullPath.get(uploadCnt), destFileNameList.get(uploadCnt),mAlacUpload);
                }

                // A track already on the NAS is skipped in the normal pass only; the .m4a pass
                // still uploads.
                if(isExists && !mAlacUpload)
                {
                    uploadCnt++;

                    if (srcFileDirList.size() <= uploadCnt || uploadMusicFilesCancel || smbError() == 3) {
                        mCdcheckActive = false;
                        endNasLock(mainFolderPath);
                        uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                        return;

                    } else {
                        if (startNasLock(context, mainFolderPath, true) == LockFileState.checkNg) {
                            uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                            return;
                        }

                        if (checkLockFileTimeout(context)) {
                            if (startNasLock(context, mainFolderPath, false) != LockFileState.Success) {
                                endNasLock(mainFolderPath);
                                uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                return;
                            }
                        }
                        getManagerFileFromDirPath(context, mainFolderPath + "/" + destFileFolderList.get(uploadCnt), mManagerDownloadCallback);
                        //next
                    }
                    return;
                }

                // Fixed per track because the upload callbacks below read it after this step
                // returns.
                final String uploadManagerValue = writeValue;

                    // Transfer callback of the music upload, converted or original; its completion
                    // writes the manager, updates the database, adds artwork if needed and moves
                    // on.
                    mUploadFileCallback = new ConnectSamba.ReadWriteFileCallBack() {
                        @Override
                        public void connectSmbUpload(int mFileNo, int type, Object data) {

                            switch (type) {
                                case 1://upload progress.

                                // Progress mapping. In the .m4a pass, 50% becomes 15 + 30 = 45. A
                                // normal upload is shown as is. For the FLAC upload after a
                                // converted pass, 50% becomes 0.4 × 50 + 60 = 80.
                                Integer value = (Integer)data;
                                if(mAlacUpload) {
                                    value = (int)(value * 0.3f);
                                    uploadMusicFilesCallback.UploadStatus(uploadCnt+1,value+ alacConvertMax);
                                }
                                else {
                                    if (convertUploadNo == -1)
                                        uploadMusicFilesCallback.UploadStatus(uploadCnt+1,value);
                                    else {
                                        value = (int)((100.0f - (float)(alacConvertMax+alacUploadMax))/(100.0f)*value);
                                        uploadMusicFilesCallback.UploadStatus(uploadCnt+1,value+(alacConvertMax+alacUploadMax));
                                    }
                                }
                                break;

                                case 0://upload waiting now
                                // 0% is reported only when no converted pass came before, so the
                                // progress does not drop back at the start of the FLAC pass.
                                mUploadMusicFilesFileId = mFileNo;
                                if(convertUploadNo == -1)
                                    uploadMusicFilesCallback.UploadStatus(uploadCnt+1,0);
                                break;

                                case 6://upload complete
                                    // Upload complete: any old differently-suffixed file and any
                                    // file at the target name are deleted, then the .upload file
                                    // is renamed into place, so the target name appears only after
                                    // the transfer has finished.
                                    if(mBeforeEditSuffixPath != null)
                                        deleteItem(mainFolderPath+"/"+destFileFolderList.get(uploadCnt)+"/"+mBeforeEditSuffixPath, 1);
                                    deleteItem(mainFolderPath + "/" + destFileFolderList.get(uploadCnt) + "/" + destFileNameList.get(uploadCnt), 1);
                                    renameItem(mainFolderPath + "/" + destFileFolderList.get(uploadCnt), destFileNameList.get(uploadCnt) + ".upload", destFileNameList.get(uploadCnt));
                                    if (uploadMusicFilesCancel) {
                                        mCdcheckActive = false;
                                        endNasLock(mainFolderPath);
                                        uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                        return;
                                    }

                                    if (mAlacUpload) {
                                        // The converted file in the cache is removed once
                                        // uploaded.
                                        CdrecoUtil.deleteFile(new File(convertFile));
                                    }

                                    JSONObject managerOfWrite = null;
                                    try {
                                        managerOfWrite = new JSONObject(uploadManagerValue);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // 100% is reported only for the normal pass; the .m4a pass
                                    // stops at 60, and the FLAC pass follows.
                                    if(!mAlacUpload)
                                        uploadMusicFilesCallback.UploadStatus(uploadCnt+1,100);

                                        // After the manager is written: on success, the track
                                        // number and title are read from the source's tags, and
                                        // the manager JSON is added to the local NAS database in
                                        // one transaction whose errors are ignored.
                                        mManagerUploadCallback = new SetManagerFileCallback() {
                                            @Override
                                            public void Callback(boolean success) {
                                                if (success){
                                                    String mTrackNumber   = getTrackNo(new File(srcFullPath.get(uploadCnt)));
                                                    String mTitle         = getTrackTitle(new File(srcFullPath.get(uploadCnt)));

                                                    NasContentsDB   c_mNasContentsDB = new NasContentsDB(context);
                                                    SQLiteDatabase c_mNasDb = c_mNasContentsDB.getDB();
                                                    c_mNasDb.beginTransaction();
                                                    try {
                                                        c_mNasContentsDB.addDBfromJson(c_mNasDb, uploadManagerValue, trackDatas.get(uploadCnt).Artwork,mTrackNumber, mTitle);
                                                        c_mNasDb.setTransactionSuccessful();
                                                    } catch (Exception e){
                                                    } finally {
                                                        c_mNasDb.endTransaction();
                                                        c_mNasDb.close();
                                                    }
                                                    // Only the final pass counts as a success, so a flac
                                                    // uploaded in both forms appears once in the list.
                                                    if(!mAlacUpload) {
                                                        uploadSuccessList.add(srcFullPath.get(uploadCnt));
                                                    }
                                                        // An album folder already holding a file with the
                                                        // recoArtwork suffix gets no new artwork.
                                                        ArrayList<SmbItemInfo> itemList = getItemList(mainFolderPath + "/" + destFileFolderList.get(uploadCnt), 1);
                                                        if (uploadMusicFilesCancel) {
                                                            mCdcheckActive = false;
                                                            endNasLock(mainFolderPath);
                                                            uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                                            return;
                                                        }
                                                        boolean existsArtwork = false;
                                                        if (itemList != null) {
                                                            for (SmbItemInfo item : itemList) {
                                                                if (CdrecoUtil.getSuffix(item.name).equals("recoArtwork")) {
                                                                    existsArtwork = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                            if (!existsArtwork) {
                                                                //WriteArtwork
                                                                byte[] artworkBitmap = null;
                                                                // Artwork is taken from the track's artwork file
                                                                // when one is set. An embedded picture found by
                                                                // MediaMetadataRetriever then replaces it in the
                                                                // same variable.
                                                                if (trackDatas.get(uploadCnt).Artwork != null && !trackDatas.get(uploadCnt).Artwork.equals("")) {
                                                                    artworkBitmap = MiscFunc.FileRead(trackDatas.get(uploadCnt).Artwork);
                                                                }

                                                                MediaMetadataRetriever retreiver = null;
                                                                try {
                                                                    retreiver = new MediaMetadataRetriever();
                                                                    retreiver.setDataSource(srcFullPath.get(uploadCnt));

                                                                    byte[] embeddedPicture = retreiver.getEmbeddedPicture();
                                                                    if (embeddedPicture != null)
                                                                        artworkBitmap = embeddedPicture;
                                                                } catch (Exception e) {

                                                                } finally {
                                                                    releaseRetriever(retreiver);
                                                                }

                                                                // Scales artwork whose width or height exceeds 320
                                                                // so that the long edge is 320, keeping the aspect
                                                                // ratio. Example: 640×480 gives 320×240, and 300×900
                                                                // gives 106×320. Images within 320 keep their
                                                                // original bytes.
                                                                if (artworkBitmap != null) {
                                                                    try {
                                                                        Bitmap bitmap = BitmapFactory.decodeByteArray(artworkBitmap, 0, artworkBitmap.length);
                                                                        int w = bitmap.getWidth();
                                                                        int h = bitmap.getHeight();

                                                                        if (w > ARTWORK_SIZE_ON_NAS || h > ARTWORK_SIZE_ON_NAS) {
                                                                            int jpgSizeW = ARTWORK_SIZE_ON_NAS;
                                                                            int jpgSizeH = ARTWORK_SIZE_ON_NAS;
                                                                            if (w > h) {
                                                                                jpgSizeH = (h * jpgSizeW) / w;
                                                                            } else {
                                                                                jpgSizeW = (w * jpgSizeH) / h;
                                                                            }

                                                                            Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, jpgSizeW, jpgSizeH, true);
                                                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                                            // The JPEG at quality 80 replaces the bytes only
                                                                            // when compress succeeds; decode errors or memory
                                                                            // errors leave the original bytes in place.
                                                                            if (resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)) {
                                                                                byte[] byteArray = baos.toByteArray();
                                                                                artworkBitmap = byteArray;
                                                                            }

                                                                            bitmap.recycle();
                                                                            resizeBitmap.recycle();
                                                                        }

                                                                    } catch (Exception e) {
                                                                        //failed

                                                                    } catch (OutOfMemoryError e) {
                                                                    }

                                                                    // Artwork is encrypted into a cache file and
                                                                    // uploaded under a .upload name, which is renamed
                                                                    // into place on completion.
                                                                    String uploadCacheBmpFile = context.getCacheDir().getAbsolutePath() + "/uploadCacheBmpFile";
                                                                    NasEncryptedWrapper.nasWriteEncryptionForFilePass(artworkBitmap, uploadCacheBmpFile);

                                                                    if (uploadMusicFilesCancel) {
                                                                        mCdcheckActive = false;
                                                                        endNasLock(mainFolderPath);
                                                                        uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                                                        return;
                                                                    }
                                                                    uploadFile(uploadCacheBmpFile, mainFolderPath + "/" + destFileFolderList.get(uploadCnt) + "/" + ARTWORK_FILE_NAME + ".upload", new ConnectSamba.ReadWriteFileCallBack() {
                                                                        @Override
                                                                        public void connectSmbUpload(int mFileNo, int type, Object data) {

                                                                            switch (type) {
                                                                                case 0://upload waiting now
                                                                                    mUploadMusicFilesFileId = mFileNo;
                                                                                    break;

                                                                                case 6://upload complete
                                                                                    renameItem(mainFolderPath + "/" + destFileFolderList.get(uploadCnt), ARTWORK_FILE_NAME + ".upload", ARTWORK_FILE_NAME);
                                                                                    // Advances unless this was the .m4a pass; the same
                                                                                    // lock recheck as after a music upload follows.
                                                                                    if (!mAlacUpload) {
                                                                                        uploadCnt++;
                                                                                    }
                                                                                    if (srcFileDirList.size() <= uploadCnt || uploadMusicFilesCancel || smbError() == 3) {
                                                                                        mCdcheckActive = false;
                                                                                        endNasLock(mainFolderPath);
                                                                                        uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                                                                        return;

                                                                                    } else {
                                                                                        if (startNasLock(context, mainFolderPath, true) == LockFileState.checkNg) {
                                                                                            uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                                                                            return;
                                                                                        }

                                                                                        if (checkLockFileTimeout(context)) {
                                                                                            if (startNasLock(context, mainFolderPath, false) != LockFileState.Success) {
                                                                                                endNasLock(mainFolderPath);
                                                                                                uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                                                                                return;
                                                                                            }
                                                                                        }
                                                                                        getManagerFileFromDirPath(context, mainFolderPath + "/" + destFileFolderList.get(uploadCnt), mManagerDownloadCallback);
                                                                                        //next
                                                                                    }
                                                                                    break;

                                                                                // A failed artwork upload deletes its .upload file
                                                                                // and moves on; the track stays counted as uploaded.
                                                                                case 4:
                                                                                case 5:
                                                                                    //delete error file
                                                                                    deleteItem(mainFolderPath + "/" + destFileFolderList.get(uploadCnt) + "/" + ARTWORK_FILE_NAME + ".upload", 1);
                                                                                    if (!mAlacUpload) {
                                                                                        uploadCnt++;
                                                                                    }
                                                                                    if (srcFileDirList.size() <= uploadCnt || uploadMusicFilesCancel || smbError() == 3) {
                                                                                        mCdcheckActive = false;
                                                                                        endNasLock(mainFolderPath);
                                                                                        uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                                                                        return;

                                                                                    } else {
                                                                                        if (startNasLock(context, mainFolderPath, true) == LockFileState.checkNg) {
                                                                                            uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                                                                            return;
                                                                                        }

                                                                                        if (checkLockFileTimeout(context)) {
                                                                                            if (startNasLock(context, mainFolderPath, false) != LockFileState.Success) {
                                                                                                endNasLock(mainFolderPath);
                                                                                                uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                                                                                return;
                                                                                            }
                                                                                        }
                                                                                        getManagerFileFromDirPath(context, mainFolderPath + "/" + destFileFolderList.get(uploadCnt), mManagerDownloadCallback);
                                                                                        //next
                                                                                    }

                                                                                    return;

                                                                                default:
                                                                                    break;

                                                                            }

                                                                        }

                                                                        @Override
                                                                        public void connectSmbDownload(int mFileNo, int type, Object data) {

                                                                        }
                                                                    });
                                                                    return;
                                                                }
                                                            }
                                                    }
                                                    // Reached when artwork is already present, no
                                                    // artwork bytes were found, or the manager write
                                                    // failed; a failed write also skips the database
                                                    // update and the success list.
                                                    if (!mAlacUpload) {
                                                        uploadCnt++;
                                                    }
                                                    if (srcFileDirList.size() <= uploadCnt || uploadMusicFilesCancel || smbError() == 3) {
                                                        mCdcheckActive = false;
                                                        endNasLock(mainFolderPath);
                                                        uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                                        return;

                                                    } else {
                                                        if (startNasLock(context, mainFolderPath, true) == LockFileState.checkNg) {
                                                            uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                                            return;
                                                        }

                                                        if (checkLockFileTimeout(context)) {
                                                            if (startNasLock(context, mainFolderPath, false) != LockFileState.Success) {
                                                                endNasLock(mainFolderPath);
                                                                uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                                                return;
                                                            }
                                                        }

                                                        getManagerFileFromDirPath(context, mainFolderPath + "/" + destFileFolderList.get(uploadCnt), mManagerDownloadCallback);
                                                        //next
                                                    }
                                            }
                                        };
                                        // Writes the manager under a .upload name and renames it;
                                        // the rest of this track's work happens in
                                        // mManagerUploadCallback.
                                        setManagerFile(context, mainFolderPath + "/" + destFileFolderList.get(uploadCnt), managerOfWrite, mManagerUploadCallback);
                                    break;

                                case 4:
                                case 5:
                                    //delete error file

                                    if(!loginCheck(context))
                                    {
                                        // A failed re-login ends the job at once and deletes the
                                        // lock.
                                        mCdcheckActive = false;
                                        endNasLock(mainFolderPath);
                                        uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                        return;
                                    }


                                    // Upload error: the .upload file is deleted, and the album
                                    // folder is removed if a type-2 listing finds nothing. In the
                                    // .m4a pass uploadCnt stays and the converted file is deleted,
                                    // so the next step uploads the same track as .flac.
                                    deleteItem(mainFolderPath+"/"+destFileFolderList.get(uploadCnt)+"/"+destFileNameList.get(uploadCnt)+".upload",1);
                                    ArrayList<SmbItemInfo> folderItemList = getItemList(mainFolderPath+"/"+destFileFolderList.get(uploadCnt),2);
                                    if(folderItemList == null || folderItemList.size() == 0)
                                        deleteItem(mainFolderPath+"/"+destFileFolderList.get(uploadCnt),0);
                                    if(!mAlacUpload)
                                        uploadCnt++;
                                    else
                                        CdrecoUtil.deleteFile(new File(convertFile));
                                    if(srcFileDirList.size() <= uploadCnt || uploadMusicFilesCancel || smbError() == 3) {
                                        mCdcheckActive = false;
                                        endNasLock(mainFolderPath);
                                        uploadMusicFilesCallback.UploadFinish(LockFileState.none,uploadSuccessList);
                                        return;

                                    }
                                    else {
                                        if(startNasLock(context,mainFolderPath,true) == LockFileState.checkNg) {
                                            uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                            return;
                                        }

                                        if (checkLockFileTimeout(context)) {
                                            if (startNasLock(context, mainFolderPath, false) != LockFileState.Success) {
                                                endNasLock(mainFolderPath);
                                                uploadMusicFilesCallback.UploadFinish(LockFileState.none, uploadSuccessList);
                                                return;
                                            }
                                        }
                                        getManagerFileFromDirPath(context, mainFolderPath + "/" + destFileFolderList.get(uploadCnt), mManagerDownloadCallback);
                                        //next
                                    }

                                    break;

                                default:
                                    break;

                            }

                        }

                        @Override
                        public void connectSmbDownload(int mFileNo, int type, Object data) {

                        }
                    };
                // Lists directories under cdreco and creates the album folder when no name matches
                // exactly; the create result is not checked.
                ArrayList<SmbItemInfo> rootList_ = getItemList(mainFolderPath, 0);
                boolean folder_isCreate = true;

                if(uploadMusicFilesCancel)
                {
                    mCdcheckActive = false;
                    endNasLock(mainFolderPath);
                    uploadMusicFilesCallback.UploadFinish(LockFileState.none,uploadSuccessList);
                    return;
                }

                if(rootList_ != null){
                    for(SmbItemInfo item : rootList_){
                        if(item.name.equals(destFileFolderList.get(uploadCnt))){
                            folder_isCreate = false;
                            break;
                        }
                    }
                }

                if(folder_isCreate){
                    makeItem(mainFolderPath,destFileFolderList.get(uploadCnt),0);
                }

                if(uploadMusicFilesCancel)
                {
                    mCdcheckActive = false;
                    endNasLock(mainFolderPath);
                    uploadMusicFilesCallback.UploadFinish(LockFileState.none,uploadSuccessList);
                    return;
                }

                if(mAlacUpload)
                {
                    // Conversion progress fills 0 to 30%. Example: 50% converted shows as 15.
                    CodecConverterIF converterListener = new CodecConverterIF() {
                        @Override
                        public void onProgress(int progress) {
                            Log.i("convert Progress flac", "onProgress:" + progress);
                            Log.d("convert Progress flac", "editProgress: " +(int)(progress * ((float)alacConvertMax/(float)100)));
                            uploadMusicFilesCallback.UploadStatus(uploadCnt+1,(int)(progress * ((float)alacConvertMax/(float)100)));
                        }

                        @Override
                        public void onStatus(int status) {
                            // Status 0 uploads the converted file. Any other status deletes it,
                            // removes an empty album folder, rechecks the lock and refetches the
                            // manager for the same index, where mAlacUpload being true turns the
                            // step into the .flac pass.
                            if(status == 0) {
                                uploadFile(convertFile, mainFolderPath+"/"+destFileFolderList.get(uploadCnt)+"/"+destFileNameList.get(uploadCnt)+".upload",mUploadFileCallback);
                            }
                            else {
                                CdrecoUtil.deleteFile(new File(convertFile));
                                ArrayList<SmbItemInfo> folderItemList = getItemList(mainFolderPath+"/"+destFileFolderList.get(uploadCnt),2);
                                if(folderItemList == null || folderItemList.size() == 0)
                                    deleteItem(mainFolderPath+"/"+destFileFolderList.get(uploadCnt), 0);
                                if(startNasLock(context,mainFolderPath,true) == LockFileState.checkNg) {
                                    uploadMusicFilesCallback.UploadFinish(LockFileState.none,uploadSuccessList);
                                    return;
                                }

                                if(checkLockFileTimeout(context))
                                {
                                    if(startNasLock(context,mainFolderPath,false) != LockFileState.Success) {
                                        endNasLock(mainFolderPath);
                                        uploadMusicFilesCallback.UploadFinish(LockFileState.none,uploadSuccessList);
                                        return;
                                    }
                                }
                                getManagerFileFromDirPath(context, mainFolderPath + "/" + destFileFolderList.get(uploadCnt), mManagerDownloadCallback);
                                //next
                            }
                        }
                    };

                    // A leftover converted file is removed before the converter writes a new one.
                    CdrecoUtil.deleteFile(new File(convertFile));
                    mConverter = new CodecConverter(converterListener);
                    mConverter.start(srcFullPath.get(uploadCnt),convertFile);
                }
                else
                    uploadFile(srcFullPath.get(uploadCnt),mainFolderPath+"/"+destFileFolderList.get(uploadCnt)+"/"+destFileNameList.get(uploadCnt)+".upload",mUploadFileCallback);
            }
        };

        // First lock attempt: Success starts at index 0, while Lockd and Failed report
        // UploadFinish at once and stop the standby poll.
        LockFileState ret_nas = startNasLock(context,mainFolderPath,false);

        if(ret_nas == LockFileState.Success)
            getManagerFileFromDirPath(context,mainFolderPath+"/" + destFileFolderList.get(uploadCnt), mManagerDownloadCallback);
        else if(ret_nas == LockFileState.Lockd)
        {
            mCdcheckActive = false;
            uploadMusicFilesCallback.UploadFinish(LockFileState.Lockd,uploadSuccessList);
        }
        else if( ret_nas == LockFileState.Failed)
        {
            mCdcheckActive = false;
            uploadMusicFilesCallback.UploadFinish(LockFileState.none,uploadSuccessList);
        }
        // Success means the job began; UploadFinish carries the lock outcome and the uploaded
        // paths.
        return RequestProcessStatus.Success;
    }

    /**
     * Orders track maps by their "albumArtist" value with String.compareTo, which is
     * case-sensitive; both maps need a non-null value for the key.
     */
    public static class ArtistSort implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> obj1, Map<String, String> obj2) {
            return obj1.get("albumArtist").compareTo(obj2.get("albumArtist"));
        }
    }

    /**
     * Orders track maps by their "albumName" value in the same way as ArtistSort.
     */
    public static class AlbumSort implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> obj1, Map<String, String> obj2) {
            return obj1.get("albumName").compareTo(obj2.get("albumName"));
        }
    }

    /**
     * Example: with getPreffix and getSuffix giving p and flac, a listed p.flac yields p_1.flac;
     * if that is listed too, the next try appends _2 to getPreffix of p_1.flac. The loop rescans
     * the whole list after each rename, so it ends at the first name not listed.
     */
    private static String getRenameFileName(String fileName,ArrayList<SmbItemInfo> remoteList )
    {
        boolean flag = true;
        int cnt = 1;
        String result = fileName;
        while (flag) {
            flag = false;
            for (SmbItemInfo item : remoteList) {
                if (item.name.equals(result)) {
                        result = CdrecoUtil.getPreffix(result) + "_" + cnt + "." + CdrecoUtil.getSuffix(result);
                        cnt++;
                        flag = true;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Reads the CD track number tag and keeps the part before "/". Example: "3/12" gives "3"; a
     * missing tag or an unreadable file gives null.
     */
    private static String getTrackNo(File tfile) {
        if(tfile == null)
            return null;

        String mTrackNo = null;
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(tfile.getPath());
            String trackNo = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            if (trackNo != null){
                String[] tmp = trackNo.split("/");
                if (tmp.length > 0){
                    mTrackNo = tmp[0];
                }
            }
        } catch (Exception e){

        } finally {
            releaseRetriever(mmr);
        }
        return mTrackNo;
    }

    /**
     * Reads the title tag and trims it; a missing tag makes trim throw and, like an unreadable
     * file, yields null.
     */
    private static String getTrackTitle(File tfile) {
        if(tfile == null)
            return null;

        String mTitle = null;
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(tfile.getPath());
            mTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE).trim();
        } catch (Exception e){

        } finally {
            releaseRetriever(mmr);
        }
        return mTitle;
    }

    /**
     * Releases a retriever created by the callers, ignoring null and any release error.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        if (retriever == null)
            return;
        try {
            retriever.release();
        } catch (Exception e) {
        }
    }

    /**
     * Polls the drive about once a second on its own thread while mCdcheckActive is true; the
     * first failed status cancels the whole upload and ends the loop.
     */
    private static void cdStandbyCheck(){
        mCdcheckActive   = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(mCdcheckActive){
                    if (cdStandby()) {
                        try{
                            Thread.sleep(1000);
                        } catch (InterruptedException e){
                            e.printStackTrace();
                        }
                    } else {
                        cancelUploadMusicFiles();
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * True when status() returns without throwing; its return value is not used.
     */
    private static boolean cdStandby() {
        boolean result = true;
        try {
            mUstOdd.status();
        } catch (Exception e){
            android.util.Log.e("test","error:"+e);
            result = false;
        }
        return result;
    }

    /**
     * Receives the decrypted manager JSON, or null when the file is missing, unreadable or not
     * valid JSON.
     */
    private interface GetManagerFileCallback
    {
        void Callback(JSONObject manager);
    }

    /**
     * True from the start of a manager download until its callback reports an error or completion;
     * cancelGetManagerFileFromDirPath cancels only while it is set.
     */
    private static boolean mManagerFileFromDirPathActive = false;
    /**
     * Transfer number of the manager download, reported at the waiting callback.
     */
    private static int mManagerFileFromDirPathFileId = 0;

    public static void cancelGetManagerFileFromDirPath()
    {
        if(mManagerFileFromDirPathActive)
        {
            cancelFile(mManagerFileFromDirPathFileId);
            mManagerFileFromDirPathActive = false;
        }
    }

    /**
     * Downloads dirPath's manager into a cache file, decrypts and parses it, and passes the result
     * to the callback; the cache file is deleted after the callback returns.
     */
    public static void getManagerFileFromDirPath(Context context, String dirPath, final GetManagerFileCallback getManagerFileCallback)
    {
        String remotePath = dirPath + "/" + MANAGER_FILE_NAME;
        final String downloadCachePath = context.getCacheDir().getAbsolutePath() + "/cacheManagerFile";

        downloadFile(remotePath, downloadCachePath, new ConnectSamba.ReadWriteFileCallBack() {
            @Override
            public void connectSmbUpload(int mFileNo, int type, Object data) {

            }

            @Override
            public void connectSmbDownload(int mFileNo, int type, Object data) {
                switch (type)
                {
                    case 4://no manager file download error so makenew manager file
                    case 5:
                    {
                        // The active state is cleared before the callback runs, so a cancel issued
                        // from within it does nothing.
                        mManagerFileFromDirPathFileId = 0;
                        mManagerFileFromDirPathActive = false;
                        getManagerFileCallback.Callback(null);
                        CdrecoUtil.deleteFile(new File(downloadCachePath));

                        break;
                    }
                    case 0:
                    {
                        mManagerFileFromDirPathFileId = mFileNo;
                        break;
                    }
                    case 6:
                    {
                        mManagerFileFromDirPathFileId = 0;
                        mManagerFileFromDirPathActive = false;
                        byte[] managerByte = NasEncryptedWrapper.nasReadEncryptionForFilePass(downloadCachePath);

                        JSONObject jsonObject = null;
                        if(managerByte != null){
                            String managerStr = new String(managerByte);
                            try {
                                jsonObject = new JSONObject(managerStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // An unreadable manager and the folder's artwork are renamed to
                        // timestamped backups named yyyyMMddHHmmss, "_", the file name and ".bk";
                        // the null passed on then leads the caller to write a fresh manager.
                        if (jsonObject == null) {
                            Date date = new Date();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                            String addDate = simpleDateFormat.format(date);
                            renameItem(dirPath,MANAGER_FILE_NAME,addDate+"_"+MANAGER_FILE_NAME+".bk");
                            renameItem(dirPath,ARTWORK_FILE_NAME,addDate+"_"+ARTWORK_FILE_NAME+".bk");
                        }
                        getManagerFileCallback.Callback(jsonObject);
                        CdrecoUtil.deleteFile(new File(downloadCachePath));
                    }
                }
            }
        });
        mManagerFileFromDirPathActive = true;
    }

    /**
     * Receives true when the manager was uploaded and renamed into place, false on a transfer
     * error.
     */
    private interface SetManagerFileCallback
    {
        void Callback(boolean success);
    }

    /**
     * Active flag and transfer number of the manager upload, used by cancelsetManagerFile.
     */
    private static boolean mSetManagerFileActive = false;
    private static int mSetManagerFileFileId = 0;

    public static void cancelsetManagerFile()
    {
        if(mSetManagerFileActive)
        {
            cancelFile(mSetManagerFileFileId);
            mSetManagerFileActive = false;
        }
    }

    /**
     * Encrypts the JSON into a cache file and uploads it as cdreco.recoInfo.upload; on completion
     * the old manager is deleted, the .upload file is renamed, and the callback runs. An error
     * deletes the .upload file and reports false. Encryption errors are only printed, and the
     * upload is attempted anyway.
     */
    public static void setManagerFile(Context context, String dirPath, JSONObject managerFile, final SetManagerFileCallback setManagerFileCallback)
    {
        String remotePath = dirPath + "/" + MANAGER_FILE_NAME + ".upload";
        final String uploadCachePath = context.getCacheDir().getAbsolutePath() + "/uploadCacheManagerFile";

        try {
            NasEncryptedWrapper.nasWriteEncryptionForFilePass(managerFile.toString().getBytes(),uploadCachePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        uploadFile(uploadCachePath, remotePath, new ConnectSamba.ReadWriteFileCallBack() {
            @Override
            public void connectSmbUpload(int mFileNo, int type, Object data) {
                switch (type)
                {
                    case 4:
                    case 5:
                    {
                        deleteItem(dirPath+"/"+ MANAGER_FILE_NAME+".upload",1);
                        mManagerFileFromDirPathFileId = 0;
                        mSetManagerFileActive = false;
                        setManagerFileCallback.Callback(false);
                        CdrecoUtil.deleteFile(new File(uploadCachePath));
                        break;
                    }
                    case 0:
                    {
                        mSetManagerFileFileId = mFileNo;
                        break;
                    }
                    case 6:
                    {
                        mManagerFileFromDirPathFileId = 0;
                        mSetManagerFileActive = false;

                        deleteItem(dirPath+"/"+MANAGER_FILE_NAME,1);

                        renameItem(dirPath,MANAGER_FILE_NAME+".upload",MANAGER_FILE_NAME);

                        setManagerFileCallback.Callback(true);
                        CdrecoUtil.deleteFile(new File(uploadCachePath));
                    }
                }
            }

            @Override
            public void connectSmbDownload(int mFileNo, int type, Object data) {

            }
        });
        mSetManagerFileActive = true;
    }

    /**
     * Reads the encrypted settings, logs in, and connects the share named by element 1 of the box
     * root path. Example: "/disk1/music" connects "disk1". Returns false for unreadable settings,
     * a login result other than 3, a root with fewer than two elements, or a failed connect.
     */
    public static boolean loginCheck(Context context) {

        NasData data = (NasData) CdrecoUtil.ByteToObject(NasEncryptedWrapper.nasReadEncryption(context, "/nassetting.dat"));
        if(data !=null) {
            int ret = login(data.nasIp, data.loginId, data.loginPw);
            if (ret == 3) {
                MyPreferences mp = new MyPreferences(context);
                String path = mp.GetBoxRootPath();
                String[] paths = path.split("/");
                String remoteDir = null;
                if (paths != null && paths.length >= 2) {
                    remoteDir = paths[1];
                }
                if (remoteDir != null) {
                    int cRet = connectShare(remoteDir);
                    if (cRet == 0)
                        return false;
                    else
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Lock outcomes: Success, Failed and Lockd come from a full check, checkOk and checkNg from a
     * slow check, and none is what the jobs pass to their finish callbacks for any result other
     * than Lockd.
     */
    public enum LockFileState
    {
        none,
        Success,
        Failed,
        Lockd,
        checkOk,
        checkNg
    }

    /**
     * Decides whether this device may use dirPath. A slow check returns checkOk in every case
     * except a live lock held by another device (checkNg), and it never uploads. A full check
     * takes or refreshes the lock through lockFileUpload, returns Lockd for another holder, and
     * returns Failed when the lock cannot be read. The calling thread is blocked while the lock
     * file downloads.
     */
    private static LockFileState startNasLock(Context context,String dirPath, boolean slowCheck)
    {

        ArrayList<SmbItemInfo> remoteList = ConnectSamba.getItemList(dirPath,1);

        Date lockLastDate = null;
        if(remoteList != null)
        {
            for(SmbItemInfo item : remoteList)
            {
                if(item.name.equals(LOCK_FILE_NAME))
                {
                    lockLastDate = item.lastWriteDate;
                    break;
                }
            }
        }

        if(lockLastDate == null)
        {
            // No lock file: a slow check passes, and a full check uploads a new lock without
            // deleting anything first.
            if(slowCheck)
                return LockFileState.checkOk;
            return lockFileUpload(context,dirPath,false);
        }
        else
        {
            Date now = new Date();

            // A lock last written more than 1,800 seconds (30 minutes) ago counts as stale and is
            // replaced regardless of its owner. Example: a lock written 31 minutes ago gives 1,860
            // s, over the limit.
            if(((now.getTime() - lockLastDate.getTime()) / 1000) > (60*30))
            {
                if(slowCheck)
                    return LockFileState.checkOk;
                return lockFileUpload(context,dirPath,true);
            }
            else
            {
                final Object waitObject = new Object();

                final String lockFilePath = context.getCacheDir().getAbsolutePath() + "/downloadLockFile";

                lockFileSuccess = false;

                ConnectSamba.ReadWriteFileCallBack mCallback = new ConnectSamba.ReadWriteFileCallBack() {
                    @Override
                    public void connectSmbUpload(int mFileNo, int type, Object data) {

                    }

                    @Override
                    public void connectSmbDownload(int mFileNo, int type, Object data) {
                        switch (type)
                        {
                            case 6:
                            {
                                lockFileSuccess = true;
                                synchronized(waitObject)
                                {
                                    waitObject.notifyAll();
                                }
                                break;
                            }
                            case 4:
                            case 5:
                            {
                                synchronized(waitObject)
                                {
                                    waitObject.notifyAll();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                };
                // The download is started while holding waitObject, so a callback on another
                // thread cannot notify before wait() releases the monitor; an interrupt ends the
                // wait and is treated as a failed download.
                synchronized(waitObject)
                {
                    try {
                        downloadFile(dirPath + "/" + LOCK_FILE_NAME,lockFilePath,mCallback);
                        waitObject.wait();
                    } catch (InterruptedException e) {
                    }
                }

                if(!lockFileSuccess)
                {
                    //connect error
                    if(slowCheck)
                        return LockFileState.checkOk;
                    return LockFileState.Failed;
                }

                // The downloaded lock is decrypted and its lock.id read; an unparsable file counts
                // as Failed, or as checkOk for a slow check.
                String lockFileStr = new String(NasEncryptedWrapper.nasReadEncryptionForFilePass(lockFilePath));
                JSONObject lockJson;
                String id = null;
                try {
                    lockJson =  (new JSONObject(lockFileStr)).getJSONObject("lock");
                    id = lockJson.getString("id");
                } catch (Exception e) {
                    e.printStackTrace();
                    if(slowCheck)
                        return LockFileState.checkOk;
                    return LockFileState.Failed;
                }

                if(id == null)
                {
                    if(slowCheck)
                        return LockFileState.checkOk;
                    return LockFileState.Failed;
                }

                String thisAppId = getIODataAppId(context);

                // The lock id is this device's ANDROID_ID. A fresh lock holding our own id
                // is refreshed by uploading it again. Any other id means another client holds the
                // NAS folder.
                if(!thisAppId.equals(id))
                {
                    if(slowCheck)
                        return LockFileState.checkNg;
                    return LockFileState.Lockd;
                } else {
                    if(slowCheck)
                        return LockFileState.checkOk;
                    return lockFileUpload(context,dirPath,true);
                }
            }
        }
    }

    /**
     * Writes a new encrypted lock with this device's id, uploads it as cdreco.lock.upload and
     * renames it to cdreco.lock, blocking until the transfer ends. On success, the upload time is
     * stored for checkLockFileTimeout.
     */
    private static LockFileState lockFileUpload(Context context, final String dirPath, boolean isDelete)
    {
        final String uploadLockFile = context.getCacheDir().getAbsolutePath() + "/uploadLockFile";
        if(!makeLockFile(context,uploadLockFile))
        {
            return LockFileState.Failed;
        }
        lockFileSuccess = false;

        final Object waitObject = new Object();

        ConnectSamba.ReadWriteFileCallBack uploadCallback = new ConnectSamba.ReadWriteFileCallBack() {
            @Override
            public void connectSmbUpload(int mFileNo, int type, Object data) {

                switch (type)
                {
                    case 4:
                    case 5:
                    {
                        deleteItem(dirPath+"/"+LOCK_FILE_NAME+".upload",1);

                        synchronized(waitObject){
                            waitObject.notifyAll();
                        }
                        break;
                    }
                    case 6:
                    {
                        // isDelete removes the existing lock first, so the rename has a free
                        // target when a stale lock or this device's own lock is being replaced.
                        if(isDelete)
                            deleteItem(dirPath + "/" + LOCK_FILE_NAME, 1);
                        // A failed rename deletes the .upload file and leaves lockFileSuccess
                        // false, so Failed is returned.
                        if(renameItem(dirPath,LOCK_FILE_NAME+".upload",LOCK_FILE_NAME) == 1)
                            lockFileSuccess = true;
                        else {
                            deleteItem(dirPath + "/"+LOCK_FILE_NAME+".upload", 1);
                        }
                        synchronized(waitObject){
                            waitObject.notifyAll();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            @Override
            public void connectSmbDownload(int mFileNo, int type, Object data) {

            }
        };

        synchronized(waitObject)
        {
            try {
                uploadFile(uploadLockFile,dirPath + "/" + LOCK_FILE_NAME+".upload",uploadCallback);
                waitObject.wait();
            } catch (InterruptedException e) {
            }
        }
        // The local lock file is removed whether or not the upload worked.
        new File(uploadLockFile).delete();
        if(!lockFileSuccess)
            return LockFileState.Failed;

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Date date = new Date();
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putLong(NAS_LOCK_UPLOAD_TIME_KEY,date.getTime());
        editor.commit();

        return LockFileState.Success;
    }

    /**
     * Deletes the lock file without reading its owner; the jobs call it when they end while
     * holding the lock.
     */
    private static void endNasLock(String dirPath)
    {
        deleteItem(dirPath + "/" + LOCK_FILE_NAME,1);
    }

    /**
     * Returns true when a refresh is due: no stored time, or more than 600 seconds since the last
     * upload. Example: an upload 9 minutes ago gives 540 s, so the result is false and no refresh
     * happens.
     */
    private static boolean checkLockFileTimeout(Context context)
    {
        Date date = new Date();
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        long uploadTime = myPrefs.getLong(NAS_LOCK_UPLOAD_TIME_KEY,0);
        if(uploadTime > 0 && ((date.getTime()-uploadTime)/1000)<=(60*10))
            return false;//timeout has not yet.
        return true;
    }

    /**
     * Lock content is {"lock":{"id":<ANDROID_ID>}}, written encrypted to path.
     */
    private static boolean makeLockFile(Context context,String path)
    {
        // Returns false only when building the JSON fails; the outcome of the encrypted write is
        // not checked.
        String ret = null;
        try {
            JSONObject jObj = new JSONObject();
            JSONObject jInLock = new JSONObject();
            jInLock.put("id",getIODataAppId(context));
            jObj.put("lock",jInLock);
            ret = jObj.toString();
        } catch (Exception e) {
            return false;
        }

        if(ret == null)
            return false;

        byte[] iByte = ret.getBytes();

        NasEncryptedWrapper.nasWriteEncryptionForFilePass(iByte,path);
        return true;

    }

    /**
     * Checks free space on the app's external files folder, or on the SD-card music root when
     * saving there; a null folder fails the check. Example: 50,000,000 bytes of files need at
     * least 250,000,000 bytes free.
     */
    private static boolean storageCheck(Context context,long fileSize)
    {
        File root = context.getExternalFilesDir(null);
        MyPreferences preferences = new MyPreferences(context);
        if (preferences.isSaveToSDCard()) {
            root = new File(preferences.getMusicSDCardRootPath());
        }
        if(root == null)
            return false;
        long free = MiscFunc.GetStorageFreeSize(root.getAbsolutePath());
        if(free >= (fileSize + STORAGE_PLUS_SIZE))
            return true;
        else
            return false;
    }

    /**
     * Returns this device's ANDROID_ID, which differs from device to device; WifiInfo's MAC
     * address is the same placeholder on every current device. The value is used as the lock
     * owner id.
     */
    private static String getIODataAppId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * DownloadStatus gets the one-based track number and a percentage from 0 to 100;
     * DownloadFinish gets the source paths that were copied.
     */
    public interface DownloadMusicFilesCallback{
        void DownloadFinish(ArrayList<String> successList);
        void DownloadStatus(int num, int cancelStatus);
    }

    /**
     * DeleteStatus gets the zero-based index of each deleted track; DeleteFinish gets Lockd when
     * another device holds the folder and none otherwise, together with the deleted paths.
     */
    public interface DeleteMusicFilesCallback
    {
        void DeleteFinish(LockFileState result, ArrayList<String> successPath);
        void DeleteStatus(int num);
    }

    /**
     * UploadStatus gets the one-based track number and a percentage; UploadFinish gets Lockd when
     * another device holds the folder at the start and none otherwise, together with the local
     * paths fully uploaded.
     */
    public interface UploadMusicFilesCallback
    {
        void UploadFinish(LockFileState result, ArrayList<String> successPath);
        void UploadStatus(int num, int cancelCheck);
    }

    /**
     * Immediate result of starting a download or upload: Failure covers login, share, settings and
     * list problems, and OverStorage covers a failed free-space check.
     */
    public enum RequestProcessStatus{
        Success,
        Failure,
        OverStorage
    }

    public interface DeviceSeacherCallback
    {
        void onFinished(ArrayList<Map<String,String>> list);
    }
}
