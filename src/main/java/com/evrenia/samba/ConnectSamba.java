/*
 * Wraps a native SMB library in static methods, and the library is loaded once when the class
 * initializes. Path arguments are switched from forward slashes to backslashes before they reach
 * native code, and paths from item listings are switched back. The listing methods turn native
 * FileInfo records into SmbItemInfo objects, rebuilding each timestamp from its high and low
 * halves. Each upload or download runs on its own new thread and reports progress through
 * ReadWriteFileCallBack. The nested interfaces hold integer codes for errors, operation results,
 * callback states, session states and item types.
 */
package com.evrenia.samba;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ConnectSamba {

	public interface SmbError {
		int ErrorNone = 0;
		int ErrorParameterInvalid = 1;
		int ErrorGeneralSystemError = 2;
		// 通信エラー
		int ErrorConnectionProblem = 3;
		// Crypto Error
		int ErrorCryptoError = 4;
		// Invalid Response Message
		int ErrorInvalidResponseMessage = 5;
		int ErrorUnsupported = 6;
		// SMBエラー
		int ErrorSMBError = 7;
	}

	public interface SmbOperationStatus {
		int OperationFailed = 0;
		int OperationSucceeded = 1;
	}

	public interface SmbCallbackStatus {
		int CallbackStatusStart = 0;
		int CallbackStatusProgress = 1;
		int CallbackStatusPause = 2;
		int CallbackStatusRestart = 3;
		int CallbackStatusStop = 4;
		int CallbackStatusError = 5;
		int CallbackStatusEnd = 6;
	}

	public interface SmbSessionStatus {
		int SessionStatusFailedToSetup = 0;
		int SessionStatusDisconnected = 1;
		int SessionStatusProtocolNegotiated = 2;
		int SessionStatusLoggedIn = 3;
		int SessionStatusConnectedToShare = 4;
	}

	public interface SmbItemType {
		int ItemType_Directory = 0;
		int ItemType_File = 1;
		int TtemType_All = 2;
	}

	public static int endOfSearch;
	public static int sid;

	public static int MAX_READ_SIZE = 2097152; // 1024 *1024 * 2bytes
	public static int MAX_WRITE_SIZE = 2097152; // 1024 * 1024 * 2bytes
	public static long mTangoConnection = 1;

	static {
		// Loads the native library during class initialization, so it is in place before any
		// native method below runs. An Exception raised during loading is only printed.
		try {
			System.loadLibrary("samba");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public native static int login(String userName, String password, String domainName);

	public native static void settext(String text);

	public native static void logout();

	/**
	 * Precheck IP Address nas
	 *
	 * @param ipAddress
	 *            データーになるIP Address
	 */
	public native static int precheck(String ipAddress);

	/**
	 * Connect SMB Share
	 *
	 * @param shareName
	 *            データーになるRemote Share
	 */
	public native static int connectShare(String shareName);

	/**
	 * Start Server Samba
	 *
	 * @param ipAddress
	 *            データーになるIP Address
	 */
	public native static int startServer(String ipAddress, String user, String pass, String domain, int flag);

	public native static void stopServer();

	public native static void resetServer();

	/**
	 * Disconnect SMB Share
	 *
	 */
	public native static void disconnectShare();

	/**
	 * Cancel file transfer
	 *
	 */
	public native static void cancelFile(int fileID);

	/**
	 * Error
	 *
	 */
	public native static int smbError();

	/**
	 * ディレクトリ関係
	 */
	private native static ArrayList<FileInfo> getShareListFileInfo();

	/**
	 * These private natives expect backslash paths. Callers reach them through the public
	 * wrappers, which convert the slashes first.
	 */
	private native static ArrayList<FileInfo> getItemListFileInfo(String folderPath, int itemType);

	private native static int makeItem(String folderPath, String itemName, int itemType);

	private native static int renameItem(String folderPath, String oldItemName, String newItemName);

	private native static int deleteItem(String folderPath, int itemType);

	private native static boolean isExistsFile(String itemName);

	private native static void uploadFileSync(String srcFilePath, String dstFileName, NativeReadWriteFileCallBack callback);

	private native static void downloadFileSync(String srcFilePath, String saveFilePath, NativeReadWriteFileCallBack callback);

	/**
	 * Builds the list from the FileInfo String fields for name and path, which stay unconverted.
	 * It returns null both when the native call fails and when it finds no shares.
	 */
	public static ArrayList<SmbItemInfo> getShareList() {

		ArrayList<FileInfo> fileInfoList = getShareListFileInfo();
		if (fileInfoList == null) {
			return null;
		}

		ArrayList<SmbItemInfo> smbItemList = new ArrayList<SmbItemInfo>();
		Iterator<FileInfo> iter = fileInfoList.iterator();
		while (iter.hasNext()) {
			FileInfo fileInfo = iter.next();

			String name = fileInfo.fileName;
			String path = fileInfo.path;
			// Any nonzero isFolder value counts as a folder.
			boolean isFolder = fileInfo.isFolder != 0;
			long size = fileInfo.fileSize;
			long bitMask = fileInfo.extFileAttributes;

			// Each half is turned into a string here and parsed back in fileTimeToMillis, which
			// joins the two halves into one value.
			String sHighCreationTime = String.valueOf(fileInfo.highCreationTime);
			String sLowCreationTime = String.valueOf(fileInfo.lowCreationTime);
			long cTime = fileTimeToMillis(sHighCreationTime, sLowCreationTime);
			Date creationDate = new Date(cTime);

			String sHighLastAccessTime = String.valueOf(fileInfo.highLastAccessTime);
			String sLowLastAccessTime = String.valueOf(fileInfo.lowLastAccessTime);
			long aTime = fileTimeToMillis(sHighLastAccessTime, sLowLastAccessTime);
			Date lastAccessDate = new Date(aTime);

			String sHighLastWriteTime = String.valueOf(fileInfo.highLastWriteTime);
			String sLowLastWriteTime = String.valueOf(fileInfo.lowLastWriteTime);
			long wTime = fileTimeToMillis(sHighLastWriteTime, sLowLastWriteTime);
			Date lastWriteDate = new Date(wTime);

			String sHighLastChangeTime = String.valueOf(fileInfo.highLastChangeTime);
			String sLowLastChangeTime = String.valueOf(fileInfo.lowLastChangeTime);
			long ltime = fileTimeToMillis(sHighLastChangeTime, sLowLastChangeTime);
			Date lastChangeDate = new Date(ltime);

			SmbItemInfo smbItem = new SmbItemInfo(path, name, isFolder, size, bitMask,
					creationDate, lastAccessDate, lastWriteDate, lastChangeDate);

			smbItemList.add(smbItem);

		}

		if (smbItemList.size() == 0) {
			return null;
		}

		return smbItemList;

	}

	/**
	 * Unlike getShareList, this reads name and path from UTF-8 byte arrays. It returns an empty
	 * list, not null, for a folder with no items; null means the native call failed. A null
	 * folderPath throws NullPointerException at the replace call.
	 */
	public static ArrayList<SmbItemInfo> getItemList(String folderPath, int itemType) {

		String folderPath2 = folderPath.replace('/', '\\');
		ArrayList<FileInfo> fileInfoList = getItemListFileInfo(folderPath2, itemType);

		if (fileInfoList == null) {
			return null;
		}

		ArrayList<SmbItemInfo> smbItemList = new ArrayList<SmbItemInfo>();
		Iterator<FileInfo> iter = fileInfoList.iterator();
		while (iter.hasNext()) {
			FileInfo fileInfo = iter.next();

			String name = "";
			String path = "";
			// If decoding fails, name and path stay as empty strings and the item is still added.
			try {
				path = new String(fileInfo.bytePath, "UTF-8");
				name = new String(fileInfo.byteFileName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			// Only the path is switched back to forward slashes; the name is used exactly as
			// decoded.
			path = path.replace('\\', '/');

			boolean isFolder = fileInfo.isFolder != 0;
			long size = fileInfo.fileSize;
			long bitMask = fileInfo.extFileAttributes;

			String sHighCreationTime = String.valueOf(fileInfo.highCreationTime);
			String sLowCreationTime = String.valueOf(fileInfo.lowCreationTime);
			long cTime = fileTimeToMillis(sHighCreationTime, sLowCreationTime);
			Date creationDate = new Date(cTime);

			String sHighLastAccessTime = String.valueOf(fileInfo.highLastAccessTime);
			String sLowLastAccessTime = String.valueOf(fileInfo.lowLastAccessTime);
			long aTime = fileTimeToMillis(sHighLastAccessTime, sLowLastAccessTime);
			Date lastAccessDate = new Date(aTime);

			String sHighLastWriteTime = String.valueOf(fileInfo.highLastWriteTime);
			String sLowLastWriteTime = String.valueOf(fileInfo.lowLastWriteTime);
			long wTime = fileTimeToMillis(sHighLastWriteTime, sLowLastWriteTime);
			Date lastWriteDate = new Date(wTime);

			String sHighLastChangeTime = String.valueOf(fileInfo.highLastChangeTime);
			String sLowLastChangeTime = String.valueOf(fileInfo.lowLastChangeTime);
			long ltime = fileTimeToMillis(sHighLastChangeTime, sLowLastChangeTime);
			Date lastChangeDate = new Date(ltime);

			SmbItemInfo smbItem = new SmbItemInfo(path, name, isFolder, size, bitMask,
					creationDate, lastAccessDate, lastWriteDate, lastChangeDate);
			smbItemList.add(smbItem);

		}
		return smbItemList;
	}

	/**
	 * This wrapper and the two below convert only folderPath to backslashes. Item names pass
	 * through unchanged, and the native int result is returned as is.
	 */
	public static int makeItem_(String folderPath, String itemName, int itemType) {

		String folderPath2 = folderPath.replace('/', '\\');
		return makeItem(folderPath2, itemName, itemType);
	}

	public static int renameItem_(String folderPath, String oldItemName, String newItemName) {

		String folderPath2 = folderPath.replace('/', '\\');
		return renameItem(folderPath2, oldItemName, newItemName);
	}

	public static int deleteItem_(String folderPath, int itemType) {
		String folderPath2 = folderPath.replace('/', '\\');
		return deleteItem(folderPath2, itemType);
	}

	/**
	 * Handed to the native transfer calls. The worker threads below implement it and forward
	 * progress to a ReadWriteFileCallBack.
	 */
	public interface NativeReadWriteFileCallBack {
		public void connectSmbCallBack(int status, int totalSize, Object percent);

		public void callBackFileId(int fileID);
	}

	/**
	 * Uploads report through connectSmbUpload and downloads through connectSmbDownload, with
	 * status, total size and percent passed on unchanged.
	 */
	public interface ReadWriteFileCallBack {
		public void connectSmbUpload(int status, int totalSize, Object percent);

		public void connectSmbDownload(int status, int totalSize, Object percent);

	}

	/**
	 * Returns as soon as the worker thread starts, and each call makes a new thread. Results
	 * arrive only through the callback.
	 */
	public static void uploadFile(final String srcFilePath, final String dstFileName, ReadWriteFileCallBack callback) {
		Thread threadLogin = new uploadThread(srcFilePath, dstFileName, callback);
		threadLogin.start();
	}

	/**
	 * Runs one upload and passes itself to the native call as its progress callback.
	 */
	private static class uploadThread extends Thread implements NativeReadWriteFileCallBack {
		String mDestPath;
		String mSrcPath;
		ReadWriteFileCallBack mCallBack;

		public uploadThread(String mSrcPath, String mDestPath, ReadWriteFileCallBack mCallBack) {
			super("uploadThread");
			this.mDestPath = mDestPath;
			this.mSrcPath = mSrcPath;
			this.mCallBack = mCallBack;
		}

		@Override
		public void run() {

			// Only the remote destination is converted to backslashes; the local source path is
			// passed unchanged.
			uploadFileSync(mSrcPath, mDestPath.replace('/', '\\'), this);

		}

		@Override
		public void connectSmbCallBack(int status, int totalSize, Object percent) {
			mCallBack.connectSmbUpload(status, totalSize, percent);

		}

		@Override
		public void callBackFileId(int fileID) {

		}
	}

	/**
	 * Creates the local parent folder of saveFilePath before the thread starts. mkdir makes that
	 * single level only, not any missing ancestors above it.
	 */
	public static void downloadFile(final String srcFilePath, final String saveFilePath, ReadWriteFileCallBack callback) {

		File parentFile = new File(saveFilePath).getParentFile();
		if (parentFile != null) {
			parentFile.mkdir();
		}

		Thread threadLogin = new downloadThread(srcFilePath, saveFilePath, callback);
		threadLogin.start();
	}

	/**
	 * mParentFolder receives the remote source path and mFileName the local save path, in the
	 * order downloadFile passes them.
	 */
	private static class downloadThread extends Thread implements NativeReadWriteFileCallBack {
		String mParentFolder;
		String mFileName;
		ReadWriteFileCallBack mCallBack;

		public downloadThread(String mParentFolder, String mFileName, ReadWriteFileCallBack mCallBack) {
			super("downloadThread");
			this.mParentFolder = mParentFolder;
			this.mFileName = mFileName;
			this.mCallBack = mCallBack;
		}

		@Override
		public void run() {

			// Only the remote path is converted to backslashes; the local save path keeps its own
			// separators.
			downloadFileSync(mParentFolder.replace('/', '\\'), mFileName, this);
		}

		@Override
		public void connectSmbCallBack(int status, int totalSize, Object percent) {
			mCallBack.connectSmbDownload(status, totalSize, percent);
		}

		@Override
		public void callBackFileId(int fileID) {

		}
	}

	/**
	 * The whole item path, not just a folder part, is converted before the native existence check.
	 */
	public static boolean isExistsFile_(String itemPath) {

		String itemPath2 = itemPath.replace('/', '\\');
		return isExistsFile(itemPath2);
	}

	/**
	 * Joins the halves into one count of 100-nanosecond ticks, divides by 10000 to get
	 * milliseconds, then subtracts a fixed offset to move onto the Java epoch. For example, high
	 * 27111902 and low 3577643008 combine to 116444736000000000 ticks, which is 11644473600000 ms
	 * and so gives 0.
	 */
	private static long fileTimeToMillis(String highTime, String lowTime) {
		long l1 = Long.parseLong(highTime);
		long l2 = Long.parseLong(lowTime);

		// The low value must lie in 0..4294967295, or the OR would overwrite the shifted high
		// bits.
		l1 = l1 << 32;
		return (l1 | l2) / 10000 - 11644473600000L;
	}

}
