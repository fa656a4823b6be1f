/*
 * Backs up the app's locally stored tracks to a removable volume reached through the Storage
 * Access Framework, and restores them from that volume. Each stage is returned as an RxJava
 * Flowable that usually emits a running percentage. On the volume, one folder holds per-track
 * files named by a six-digit prefix (audio, .JPG artwork, encoded .DAT metadata), plus
 * FILELIST.DAT, SLIST.DAT and DISKINFO.DAT; FILELIST.DAT is a Gson list of FileData entries giving
 * path, size, CRC32 and key. Backup reads that list into BackupTrack maps, builds a matching map
 * from the local database, compares the two to mark each track MODE_NONE, MODE_CREATE or
 * MODE_DELETE, then writes or deletes files and rewrites the list. Restore compares the same way,
 * copies tracks into numbered album folders and records them in the databases; the maps and lists
 * passed between stages are mutated in place, so each stage sees the modes, prefixes and FileData
 * the previous one set.
 */
package com.evrenia.backuprestore;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import com.amazonaws.util.IOUtils;
import com.evrenia.backuprestore.backup.metadata.BackupTrack;
import com.evrenia.backuprestore.backup.metadata.BackupTrackInfo;
import com.evrenia.backuprestore.backup.metadata.DiscInfoModel;
import com.evrenia.backuprestore.backup.metadata.MetaDataModel;
import com.evrenia.backuprestore.backup.metadata.SearchingCardGenerator;
import com.evrenia.backuprestore.backup.metadata.ShareContentEncDec;
import com.evrenia.backuprestore.restore.data.MetaDataInfo;
import com.evrenia.backuprestore.restore.utils.RestoreDBUtils;
import com.evrenia.backuprestore.restore.utils.RestoreFileUtils;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.codecconverter.CodecConverter;
import com.evrenia.network.CDJournalDB;
import com.evrenia.network.NasContentsDB;
import com.evrenia.searchcard.SearchCardDBManager;
import com.evrenia.util.MiscFunc;
import com.evrenia.util.SDUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import jp.wellavio.sdcardlib.business.usecase.SDWrite;
import jp.wellavio.sdcardlib.data.storage.SDPreference;

import org.reactivestreams.Publisher;

/**
 * Every Flowable built here captures this instance, so the collision and artwork maps, the single
 * MediaMetadataRetriever, the scan counter and the semaphore are shared by all of its
 * subscriptions. Two backup lists built at the same time would clear and fill the same maps, and
 * two restores would release and wait on the same semaphore.
 */
public class USBDataGenerator {

    private static final String TAG = USBDataGenerator.class.getSimpleName();
    public static final int REQUEST_GET_BACKUPRESTORE = 201;

    /**
     * Name of the single folder that holds every backup file. getBackupFolderDocument matches it
     * ignoring case, and execBackupFlowable creates it when it is absent.
     */
    private static final String CDRECO_BACKUP_FOLDER = "CDRECOBACKUP";
    private static final String EXT_M4A = ".m4a";
    private static final String EXT_DAT = ".DAT";
    private static final String EXT_JPG = ".JPG";
    private static final String EXT_FLAC = ".flac";
    private static final String EXT_CAF = ".caf";
    private static final String FILE_FOMART_FLAC = "flac";
    private static final String FILE_FOMART_ACC = "aac";
    private static final String FILE_FOMART_ALAC= "alac";
    private static final String AV_TYPE_FLAC = "FLAC";
    private static final String AV_TYPE_M4A = "M4A";

    /**
     * Placed in the backup folder beside the tracks. A full backup deletes it with the other
     * control files, and the folder step of execBackupFlowable creates it again.
     */
    private static final String NOMEDIA_FILE_NAME = ".nomedia";
    /**
     * JSON array of FileData, written last by createFileListFlowable and read first by
     * getFileListFromBackupFolderFlowable. createFileListFlowable adds no entry for this file
     * itself.
     */
    private static final String FILE_LIST_FILE_NAME = "FILELIST.DAT";
    /**
     * Search card data. checkUpdateSlistFlowable compares it with freshly generated data, and
     * execRestorePlayListFlowable loads it back into the database.
     */
    private static final String SEARCARD_FILE_NAME = "SLIST.DAT";
    /**
     * Holds the encoded JSON of DiscInfoModel(1, true), written again on every
     * createFileListFlowable run.
     */
    private static final String DISK_INFO_FILE_NAME = "DISKINFO.DAT";
    private static final String MIME_TYPE_NONE = "";
    private static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
    private static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
    /**
     * Six-digit zero-padded prefix that names every per-track file. Prefix 7 gives 000007, so that
     * track's files are 000007.JPG, 000007.DAT and 000007 plus the audio extension; the readers
     * take the first six characters of a name back as the prefix.
     */
    private static final String FILENAME_FORMAT = "%06d";
    /**
     * Counted in megabytes: restore stops once free space on the target folder is below this,
     * checked after each restored track.
     */
    private static final int MINIMUM_SIZE_RESTORE = 100;

    public static final double THRESHOLD_BATTERY_CAPACITY = 0.5;
    public static final double THRESHOLD_BATTERY_CAPACITY_MIN = 0.1;
    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in int before being widened to long.
     */
    public static final long THRESHOLD_DISK_SIZE = 500 * 1024 * 1024;


    /**
     * Converter result codes. Only 0 counts as success after a CAF conversion, and
     * CONVERT_FILE_ERROR is the starting value, kept when neither conversion branch runs.
     */
    private static final int CONVERT_FILE_OK = 0;
    private static final int CONVERT_FILE_ERROR = 1;
    /**
     * Bytes per megabyte, used to turn the free-space figure into megabytes before comparing it
     * with MINIMUM_SIZE_RESTORE.
     */
    private final static int MB_IN_BYTE = 1024 * 1024;

    public static final String COMPLETE = "jp.wellavio.backuprestore.complete";

    private Context mContext;
    private Context mAppContext;
    /**
     * Used as a set of the track keys already handed out by createBackupListFlowable. Every value
     * put into it is null, and it is cleared when a new list is subscribed.
     */
    private HashMap mCollisionMap = new HashMap();
    /**
     * Maps an album folder name (the parent directory of a track file) to the cache file name its
     * artwork was written to, so each folder's embedded picture is saved only once.
     */
    private HashMap<String, String> mJpegMap = new HashMap();
    /**
     * One retriever reused for every track in createBackupListFlowable; setDataSource points it at
     * each new file in turn.
     */
    private MediaMetadataRetriever mMediaMetadataRetriever;
    /**
     * Counts scan callbacks for execMediaScannerConnectionScanFileFlowable; reset to zero at each
     * subscription.
     */
    private int mScanFileCount;

    /**
     * Starts with zero permits. The scan callback in execRestoreFlowable releases one, and the
     * restore thread waits for it with a ten-second limit.
     */
    private Semaphore m_semaphore = null;

    /**
     * Document provider authority used to build a volume's root URI in
     * createPublicVolumeSettingsActivityIntent.
     */
    private static final String LOCAL_STORAGE = "com.android.externalstorage.documents";
    private static final String PRIMARY = "primary:";
    /**
     * Temporary file written and then removed by the two byte-rate measurements.
     */
    private static final String DUMMY_FILE_NAME = ".dummy.dat";

    /**
     * mContext supplies the content resolver, the files and cache directories and the databases.
     * mAppContext is used for SD writes, the saved SD preference and media scans.
     */
    public USBDataGenerator(Context context, Context appContext) {
        mContext = context;
        mAppContext = appContext;
        mMediaMetadataRetriever = new MediaMetadataRetriever();
        m_semaphore = new Semaphore(0);
    }

    /**
     * static class
     */
    static class CheckBackupFolder extends CheckDocumentFile{
        HashMap<String, FileData> mHashMap;
        List<FileData> mBackupFileList;
        int mMax;
        Uri mUri;

        CheckBackupFolder() {
            mHashMap = new HashMap<>();
            mMax = 0;
        }
    }

    /**
     * Inputs and outputs of a comparison. mSrcMap and mDestMap are matched by key, and mAddMap and
     * mDelMap are cleared and then filled with the results.
     */
    static class CompareData {
        Map<String, BackupTrack> mSrcMap;
        Map<String, BackupTrack> mDestMap;
        Map<String, BackupTrack> mAddMap;
        Map<String, BackupTrack> mDelMap;
    }

    /**
     * State for one backup run. mIsFull selects a full rewrite of the volume instead of an
     * incremental update.
     */
    static class ExecBackup extends CheckDocumentFile {
        List<BackupTrack> mBackupTrackList;
        List<FileData> mFileDataList;
        Map<String, BackupTrack> mSrcMap;
        Map<String, BackupTrack> mDestMap;
        DocumentFile mBackupDocument;
        boolean mIsFull;
        Uri mUri;
    }

    /**
     * State for clearing restored content. The SD writer, database handle and track list are
     * filled in the first step and reused for each track.
     */
    static class CreanupRestore {
        boolean mIsClear;
        SDWrite mSDWrite;
        ArrayList<TrackData> mTrackDataList;
        NasContentsDB mNasDB;
        String mAudioPath;
        String mAudioSDPath;
    }

    /**
     * State for one restore run. mAlbumMap collects restored tracks by album name so that album
     * rows can be written when the run ends.
     */
    static class ExecRestore extends CheckDocumentFile{
        List<BackupTrack> mRestoreTrackList;
        Map<String, AlbumData> mAlbumMap;
        boolean mIsClear;
        boolean mIsSDCard;
        DocumentFile mRestoreDocument;
        Uri mUri;
        String mAudioPath;
        String mAudioSDPath;
    }

    /**
     * Tracks restored into one album. They are sorted by track number before their album row is
     * written.
     */
    static class AlbumData {
        String AlbumArtist;
        String AlbumName;
        List<TrackData> listTrack = new ArrayList<>();
    }

    /**
     * One track's work item during a backup. mMax is the number of tracks in the run, and the two
     * times bracket the file writes that feed setTransferTime.
     */
    static class BackupItem extends CheckDocumentFile {
        DocumentFile mBackupDocument;
        int mMax;
        BackupTrack mBackupTrack;
        Uri mUri;
        long mEndTime;
        long mStartTime;

        BackupItem(Uri uri, DocumentFile backupDocument, Map<String, DocumentFile> fileMap,
                   int max, BackupTrack track) {
            mUri = uri;
            mBackupDocument = backupDocument;
            mFileMap = fileMap;
            mMax = max;
            mBackupTrack = track;
        }
    }

    /**
     * base class
     */
    static abstract class CheckDocumentFile {
        Map<String, DocumentFile> mFileMap;

        /**
         * Returns null for an empty map or an unknown name. Callers treat null as a file that is
         * not yet on the volume.
         */
        DocumentFile getDocumentFile(String key) {
            DocumentFile document = null;

            if (mFileMap.size() > 0) {
                document = mFileMap.get(key);
            }

            return document;
        }

        /**
         * Keeps the map in step with the volume after a document is deleted. A later
         * getDocumentFile for the same name then returns null, and the file is created again.
         */
        void removeDocumentFile(String key) {
            if (mFileMap.containsKey(key)) {
                mFileMap.remove(key);
            }
        }
    }

    /**
     * Returns the extension with its dot, taken after the last dot: "a.b.flac" gives ".flac", and
     * a name with no dot gives an empty string.
     */
    private String getFileExtension(String name) {
        String ext = "";
        int index = name.lastIndexOf(".");
        if (index != -1) {
            ext = name.substring(index);
        }

        return ext;
    }

    private DocumentFile getPickedDocumentFile(Context context, Uri uri){
        DocumentFile documentFile = null;
        if (uri.toString().startsWith("file://")) {
            documentFile = DocumentFile.fromFile(new File(uri.getPath()));
        } else {
            documentFile = DocumentFile.fromTreeUri(context, uri);
        }

        return documentFile;
    }

    /**
     * Lists the top level of the picked tree and returns the first child whose name equals the
     * backup folder name ignoring case, or null when there is none. Each call runs a fresh
     * provider listing.
     */
    private DocumentFile getBackupFolderDocument(Context context, Uri uri) {
        DocumentFile backupDocument = null;

        DocumentFile[] files = getPickedDocumentFile(context, uri).listFiles();

        for (DocumentFile file : files) {
            if (file.getName().equalsIgnoreCase(CDRECO_BACKUP_FOLDER)) {
                backupDocument = file;
                Log.i(TAG, "Info/find backup folder:" + file.getName());
                break;
            }
        }

        return backupDocument;
    }

    /**
     * Case-sensitive exact name match over an array that has already been listed. Returns null
     * when no entry matches.
     */
    private DocumentFile getBackupFileDocument(DocumentFile[] files, String fileName) {
        DocumentFile document = null;

        for (DocumentFile file : files) {
            if (fileName.equals(file.getName())) {
                document = file;
                break;
            }
        }

        return document;
    }


    /**
     * Swaps the extension only when it equals from, ignoring case. ("000003.CAF", ".caf", ".m4a")
     * gives "000003.m4a"; a name with another extension or no dot is returned unchanged.
     */
    private String convertFileExtension(String str, String from, String to) {
        String file = str;
        int index = str.lastIndexOf(".");
        if (index != -1){
            String ext = str.substring(index);
            if (ext.equalsIgnoreCase(from)) {
               file = str.substring(0, index) + to;
            }
        }

        return file;
    }

    /**
     * Identical paths count as the same track. Otherwise both are parsed with getMetaDataInfo, and
     * they count as the same only when title, artist and album name all match; each differing
     * field is logged.
     */
    private boolean checkSameData(String path1, String path2) {
        boolean ret = false;

        if (path1.equals(path2)) {
            ret = true;
        } else {
            MetaDataInfo metaDataInfo1 = RestoreFileUtils.getMetaDataInfo(path1, "1");
            MetaDataInfo metaDataInfo2 = RestoreFileUtils.getMetaDataInfo(path2, "1");

            boolean isTitle = metaDataInfo1.getTrackInfo().mTrackTitle.equals(metaDataInfo2.getTrackInfo().mTrackTitle);
            boolean isArtist = metaDataInfo1.getTrackInfo().mArtist.equals(metaDataInfo2.getTrackInfo().mArtist);
            boolean isAlbum = metaDataInfo1.getAlbumInfo().mAlbumName.equals(metaDataInfo2.getAlbumInfo().mAlbumName);

            if (isTitle && isArtist && isAlbum) {
                ret = true;
            }

            if (!isTitle) {
                Log.i(TAG, "Title=" + metaDataInfo1.getTrackInfo().mTrackTitle + ", " + metaDataInfo2.getTrackInfo().mTrackTitle);
            }
            if (!isArtist) {
                Log.i(TAG, "Artist=" + metaDataInfo1.getTrackInfo().mArtist + ", " + metaDataInfo2.getTrackInfo().mArtist);
            }
            if (!isAlbum) {
                Log.i(TAG, "Album=" + metaDataInfo1.getAlbumInfo().mAlbumName + ", " + metaDataInfo2.getAlbumInfo().mAlbumName);
            }
        }

        return ret;
    }

    /**
     * Copies a volume document into a file under the app's files directory in 4 KB chunks. The
     * canonical-path check throws for a name that resolves outside that directory, such as one
     * climbing up with "..", before any stream is opened. Both streams are closed by
     * try-with-resources even when the copy fails.
     */
    private File readDocumentFileToRestore(DocumentFile documentFile, String file) throws Exception {
        int read = 0;
        File fileDst = null;

        byte bytes[] = new byte[4096];
        fileDst = new File(file);
        String baseDir = mContext.getFilesDir().getCanonicalPath() + File.separator;
        if (!fileDst.getCanonicalPath().startsWith(baseDir)) {
            throw new Exception("Invalid restore file path: " + file);
        }
        try (InputStream is = mContext.getContentResolver().openInputStream(documentFile.getUri());
             OutputStream os = new FileOutputStream(fileDst)) {
            while (true) {
                read = is.read(bytes);
                if (-1 == read) {
                    break;
                } else {
                    os.write(bytes, 0, read);
                }
            }
        }

        return fileDst;
    }

    /**
     * Finds the disk size of the volume behind a tree URI through the hidden
     * StorageManager.getVolumes, called by reflection. The document id with its colons removed is
     * looked for in each volume's toString, and the matching disk's toString is split on spaces to
     * read the number after "size=". Returns 0 when no volume matches, no size token is found or
     * any reflective call throws.
     */
    private long getMaxSize(Context context, Uri uri) {
        long sizeTotal = 0;
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String volumName = DocumentsContract.getDocumentId(uri);
        volumName = volumName.replace(":", "");

        try {
            Class<?> cls = Class.forName("android.os.storage.StorageManager");
            Method method2 = cls.getMethod("getVolumes");
            Class<?> volumeInfoClz = Class.forName("android.os.storage.VolumeInfo");
            Method method3 = volumeInfoClz.getMethod("getDisk");

            List<Object> listVolume = (List<Object>) method2.invoke(sm);
            for (int loop = 0; loop < listVolume.size(); loop++) {
                Object object = listVolume.get(loop);
                Object object2 = method3.invoke(object);

                if (object.toString().contains(volumName)) {
                    Log.i(TAG, object2 + "");

                    String temp[] = object2.toString().split(" ");
                    for (String str : temp) {
                        if (str.startsWith("size=")) {
                            sizeTotal = Long.valueOf(str.replace("size=", ""));
                            break;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sizeTotal;
    }

    /**
     * Adds up COLUMN_SIZE for every document under the tree, descending into each directory
     * through a recursive child query. A failing query is logged and adds only what it summed
     * before failing. The cursor is closed in every case.
     */
    private long getUseSize(ContentResolver contentResolver, Uri uri) {
        long sizeTotal = 0;
        Cursor c = null;
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                uri,
                DocumentsContract.getDocumentId(uri));

        try {
            c = contentResolver.query(childrenUri, null, null, null, null, null);
            if (c != null) {
                for (boolean move = c.moveToFirst(); move; move = c.moveToNext()) {
                    String name = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                    String mime = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                    String id = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                    long size = c.getLong(c.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE));

                    if (mime.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
                        sizeTotal += getUseSize(contentResolver, DocumentsContract.buildDocumentUriUsingTree(uri, id));
                    } else {
                        sizeTotal += size;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return sizeTotal;
    }

    /**
     * Searches the hidden getVolumeList result for a volume whose path equals volumePath exactly,
     * and returns true only when its state is MEDIA_MOUNTED. A matching volume in any other state
     * does not stop the search.
     */
    private boolean isMountLollipop(Context context, String volumePath) throws Exception {
        boolean ret = false;

        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Class<?> storageVolumeClazz = null;
        storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
        Class<?> smClz = Class.forName("android.os.storage.StorageManager");
        Method methodVolume = smClz.getMethod("getVolumeList");
        Method methodgetPath = storageVolumeClazz.getMethod("getPath");
        Method methodgetState = storageVolumeClazz.getMethod("getState");
        Object[] volumePaths = (Object[]) methodVolume.invoke(sm);
        for (int i = 0; i < volumePaths.length; i++) {
            Object path = methodgetPath.invoke(volumePaths[i]);
            if (path.toString().equals(volumePath)) {
                Object state = methodgetState.invoke(volumePaths[i]);
                Log.i(TAG, "getPath=" + path + ", " + state);
                if (state.toString().equals(Environment.MEDIA_MOUNTED)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Matches the first volume whose hidden VolumeInfo toString contains the document id without
     * colons. It counts as mounted when that string has a state=MOUNTED or state=EJECTING token;
     * later volumes are not examined.
     */
    private boolean isMountM(Context context, Uri uri) throws Exception {
        boolean ret = false;
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        DocumentFile file = getPickedDocumentFile(context, uri);
        String volumeName = DocumentsContract.getDocumentId(file.getUri());
        volumeName = volumeName.replace(":", "");

        Class<?> cls = Class.forName("android.os.storage.StorageManager");
        Method method2 = cls.getMethod("getVolumes");

        List<Object> listVolume = (List<Object>) method2.invoke(sm);
        for (int loop = 0; loop < listVolume.size(); loop++) {
            Object object = listVolume.get(loop);

            if (object.toString().contains(volumeName)) {
                String temp[] = object.toString().split(" ");
                for (String str : temp) {
                    if (str.equals("state=MOUNTED") || str.equals("state=EJECTING")) {
                        ret = true;
                        break;
                    }
                }
                break;
            }
        }

        return ret;
    }

    /**
     * From API 26 the state is read through the tree URI with isMountM; below that it is read
     * through the volume path. Any reflective failure is logged and reported as not mounted.
     */
    public boolean isMount(Context context, Uri uri, String volumePathLollipop) {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //for API 26
            try {
                ret = isMountM(context, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                ret = isMountLollipop(context, volumePathLollipop);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * An empty uuid or an API level below 26 falls back to the general storage settings. Otherwise
     * the intent opens the settings screen of the public volume whose root URI is built from the
     * uuid.
     */
    public Intent createPublicVolumeSettingsActivityIntent(String uuid) {
        Intent intent = new Intent();
        if (uuid.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intent.setAction("android.settings.INTERNAL_STORAGE_SETTINGS");
        } else {
            //for API 26
            Uri uri = DocumentsContract.buildRootUri(LOCAL_STORAGE, uuid);
            intent.setAction("android.provider.action.DOCUMENT_ROOT_SETTINGS");
            intent.setDataAndType(uri, "vnd.android.document/root");
            intent.setClassName("com.android.settings", "com.android.settings.Settings$PublicVolumeSettingsActivity");
        }
        return intent;
    }

    /**
     * Walks the hidden getVolumeList result in order and stops at the first mounted volume whose
     * path fits one of the USB patterns when isUsb is set, or one of the SD patterns otherwise.
     * For each volume the patterns are tried in the order written. The uuid stays empty when the
     * volume reports none, and both strings stay empty when nothing matches.
     */
    private static Pair<String, String> getStoragePathForLollipop(Context context, boolean isUsb) throws Exception {
        String path = "";
        String volumeUUID = "";

        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Class<?> storageVolumeClazz = null;
        storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
        Class<?> smClz = Class.forName("android.os.storage.StorageManager");
        Method methodVolume = smClz.getMethod("getVolumeList");
        Method methodgetPath = storageVolumeClazz.getMethod("getPath");
        Method methodgetState = storageVolumeClazz.getMethod("getState");
        Method methodgetUuid = storageVolumeClazz.getMethod("getUuid");
        Object[] volumePaths = (Object[]) methodVolume.invoke(sm);
        for (int i = 0; i < volumePaths.length; i++) {
            Object object1 = methodgetPath.invoke(volumePaths[i]);
            Object object2 = methodgetState.invoke(volumePaths[i]);
            Object object3 = methodgetUuid.invoke(volumePaths[i]);
            Log.i(TAG, "getPath=" + object1 + ", " + object2 + ", " + object3);

            if (isUsb
                    && object1.toString().startsWith("/storage/USBstorage")
                    && object2.toString().equals(Environment.MEDIA_MOUNTED)) {
                path = object1.toString();
                if (object3 != null) {
                    volumeUUID = object3.toString();
                }
                break;
            } else if (isUsb
                    && object1.toString().startsWith("/storage/USBdisk1")
                    && object2.toString().equals(Environment.MEDIA_MOUNTED)) {
                path = object1.toString();
                if (object3 != null) {
                    volumeUUID = object3.toString();
                }
                break;
            } else if (isUsb
                    && object1.toString().startsWith("/Removable/USBdisk1")
                    && object2.toString().equals(Environment.MEDIA_MOUNTED)) {
                path = object1.toString();
                if (object3 != null) {
                    volumeUUID = object3.toString();
                }
                break;
            } else if (isUsb
                    && object1.toString().contains("USBstorage")
                    && object2.toString().equals(Environment.MEDIA_MOUNTED)) {
                path = object1.toString();
                if (object3 != null) {
                    volumeUUID = object3.toString();
                }
                break;
            } else if (isUsb
                    && object1.toString().contains("USBdisk")
                    && object2.toString().equals(Environment.MEDIA_MOUNTED)) {
                path = object1.toString();
                if (object3 != null) {
                    volumeUUID = object3.toString();
                }
                break;
            } else if (!isUsb
                    && object1.toString().startsWith("/storage/external_SD")
                    && object2.toString().equals(Environment.MEDIA_MOUNTED)) {
                path = object1.toString();
                if (object3 != null) {
                    volumeUUID = object3.toString();
                }
                break;
            } else if (!isUsb
                    && object1.toString().startsWith("/storage/MicroSD")
                    && object2.toString().equals(Environment.MEDIA_MOUNTED)) {
                path = object1.toString();
                if (object3 != null) {
                    volumeUUID = object3.toString();
                }
                break;
            }
        }

        return Pair.create(path, volumeUUID);
    }

    /**
     * Each listed volume overwrites the previous pair, so the result comes from the last volume
     * that getStorageVolumes returns, with the path formed as /storage/ followed by its uuid.
     */
    private static Pair<String, String> getStoragePathForN(Context context, boolean isUsb) throws Exception {
        String path = "";
        String volumeUUID = "";
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        List<StorageVolume> listVolume = sm.getStorageVolumes();
        Iterator<StorageVolume> it = listVolume.iterator();
        while (it.hasNext()) {
            StorageVolume storageVolume = it.next();
            volumeUUID = storageVolume.getUuid();
            path = "/storage/" + volumeUUID;
        }

        return Pair.create(path, volumeUUID);
    }

    /**
     * Uses the hidden VolumeInfo and DiskInfo classes by reflection and skips volumes that have no
     * disk. For USB the disk must report isUsb and the volume's toString must contain
     * state=MOUNTED; for SD only isSd is checked. The uuid is read from every visited volume, so
     * when nothing matches the path is empty while the uuid belongs to the last volume examined.
     */
    private static Pair<String, String> getStoragePathForM(Context context, boolean isUsb) throws Exception {
        String path = "";
        String volumeUUID = "";
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        Class<?> volumeInfoClz = Class.forName("android.os.storage.VolumeInfo");
        Class<?> diskInfoClz = Class.forName("android.os.storage.DiskInfo");
        Class<?> cls = Class.forName("android.os.storage.StorageManager");
        Method method2 = cls.getMethod("getVolumes");
        Method methodDisk = volumeInfoClz.getMethod("getDisk");
        Method methodPath = volumeInfoClz.getMethod("getPath");
        Method methodFsUuid = volumeInfoClz.getMethod("getFsUuid");
        Method methodisUsb = diskInfoClz.getMethod("isUsb");
        Method methodisSd = diskInfoClz.getMethod("isSd");

        List<Object> listVolume = (List<Object>) method2.invoke(sm);
        for (int loop = 0; loop < listVolume.size(); loop++) {
            Object object = listVolume.get(loop);
            Object object2 = methodDisk.invoke(object);
            if (object2 == null) {
                continue;
            }
            boolean isSd = (boolean) methodisSd.invoke(object2);
            boolean isUsbMount = (boolean) methodisUsb.invoke(object2);
            volumeUUID = (String) methodFsUuid.invoke(object);
            File file = (File) methodPath.invoke(object);

            if (file != null) {
                if (isUsb) {
                    if (isUsbMount && object.toString().contains("state=MOUNTED")) {
                        path = file.getAbsolutePath();
                        break;
                    }
                } else {
                    if (isSd) {
                        path = file.getAbsolutePath();
                        break;
                    }
                }
            }
        }

        return Pair.create(path, volumeUUID);
    }

    /**
     * API 23 and above use getStoragePathForM, API 21 and 22 use the path patterns, and older
     * levels get two empty strings. A reflective failure is logged and leaves the result null, so
     * a caller that reads first or second gets a NullPointerException in that case.
     */
    public static Pair<String, String> getStoragePath(Context context, boolean isUsb) {
        Pair<String, String> ret = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //for API 23
            try {
                Log.i(TAG, "======= M");
                ret = getStoragePathForM(context, isUsb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ret = Pair.create("", "");
            } else {
                try {
                    ret = getStoragePathForLollipop(context, isUsb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Free bytes on the volume. File.getFreeSpace on the path is tried first; when it gives 0 on
     * API 23 or later, the result is the disk size from getMaxSize minus the bytes summed by
     * getUseSize. For a 32,000,000,000-byte disk holding 5,000,000,000 bytes of documents, that
     * gives 27,000,000,000.
     */
    public long getUSBStorageCapacity(Context context, String volumePathLollipop, Uri uri) {
        long useSize = 0;

        File file = new File(volumePathLollipop);
        useSize = file.getFreeSpace();
        Log.i(TAG, "==>useSize=" + useSize + ", " + volumePathLollipop);
        if (useSize == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DocumentFile documentUSB = getPickedDocumentFile(context, uri);
            long sizeTotal = getMaxSize(context, documentUSB.getUri());

            useSize = getUseSize(context.getContentResolver(), documentUSB.getUri());
            Log.i(TAG, "==>maxSize=" + sizeTotal + ", useSize=" + useSize);

            useSize = sizeTotal - useSize;
        }

        return useSize;
    }

    /**
     * Total bytes on the volume from File.getTotalSpace. When the path reports 0 on API 23 or
     * later, it falls back to the disk size read by reflection.
     */
    public long getUSBStorageMaxSize(Context context, String volumePathLollipop, Uri uri) {
        long useSize = 0;

        File file = new File(volumePathLollipop);
        useSize = file.getTotalSpace();
        Log.i(TAG, "==>maxSize=" + useSize + ", " + volumePathLollipop);
        if (useSize == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DocumentFile documentUSB = getPickedDocumentFile(context, uri);
            useSize = getMaxSize(context, documentUSB.getUri());
        }

        return useSize;
    }


    /**
     * A self-contained pipeline over ten fixed strings that logs each stage and emits the strings
     * back. combineLatest pairs every string with the single value "test", the map turns each pair
     * into (0, string), and scan turns the leading 0 into a running count that is logged with each
     * string before the string alone is emitted.
     */
    public Flowable<String> checkTest() {
        return Flowable.just(1)
                .map(t -> {
                    ArrayList<String> listText = new ArrayList<>();
                    listText.add("0001010");
                    listText.add("11111111");
                    listText.add("2222222");
                    listText.add("3333");
                    listText.add("44");
                    listText.add("5555555555");
                    listText.add("6");
                    listText.add("777777");
                    listText.add("887788");
                    listText.add("990");

                    return Pair.create(1, listText);
                })

                .flatMap(new Function<Pair<Integer, ArrayList<String>>, Publisher<Pair<String, String>>>() {
                    @Override
                    public Publisher<Pair<String, String>> apply(Pair<Integer, ArrayList<String>> item) throws Exception {
                        Flowable<String> flowable1 = Flowable.just("test");
                        Flowable<String> flowable2 = Flowable.fromIterable(item.second)
                                .flatMap(new Function<String, Publisher<String>>() {
                                    @Override
                                    public Publisher<String> apply(String s) throws Exception {
                                        // Each string waits behind its own one-second timer.
                                        // flatMap subscribes to all of the timers at once, so the
                                        // strings arrive after about a second, in the order their
                                        // timers fire.
                                        return Flowable.combineLatest(
                                                Flowable.timer(1000, TimeUnit.MILLISECONDS),
                                                Flowable.just(s),
                                                new BiFunction<Long, String, String>() {
                                                    @Override
                                                    public String apply(Long aLong, String s) throws Exception {
                                                        Log.i(TAG, "==================>(00)" + s);
                                                        return s;
                                                    }
                                                });
                                    }
                                });

                        return Flowable.combineLatest(
                                flowable1,
                                flowable2,
                                new BiFunction<String, String, Pair<String, String>>() {
                                    @Override
                                    public Pair<String, String> apply(String s1, String s2) throws Exception {
                                        return Pair.create(s1, s2);
                                    }
                                });
                    }
                })

                .map(new Function<Pair<String, String>, Pair<Integer, String>>() {
                    @Override
                    public Pair<Integer, String> apply(Pair<String, String> item) throws Exception {
                        Log.i(TAG, "==================>(0)" + item.first + ", " + item.second);
                        return Pair.create(0, item.second);
                    }
                })

                .scan(new BiFunction<Pair<Integer, String>, Pair<Integer, String>, Pair<Integer, String>>() {
                    // scan passes the first pair through unchanged and builds each later pair from
                    // the previous count plus one, so the counts run 0, 1, 2, and so on.
                    @Override
                    public Pair<Integer, String> apply(Pair<Integer, String> s1, Pair<Integer, String> s2) throws Exception {
                        Log.i(TAG, "==================>(1)" + s1.second);
                        Log.i(TAG, "==================>(2)" + s2.second);
                        return Pair.create(s1.first + 1, s2.second);
                    }
                })

                .doOnNext((item) -> {
                    Log.i(TAG, "==================>(3)" + item.second);
                })

                .map(new Function<Pair<Integer, String>, String>() {
                    @Override
                    public String apply(Pair<Integer, String> item) throws Exception {
                        Log.i(TAG, "==================>(4)" + String.valueOf(item.first) + ", " + item.second);
                        return item.second;
                    }
                });


    }


    /**
     * Finds the USB volume and the URI to write through. A persisted permission matches when its
     * URI ends with the URL-encoded uuid plus colon, so uuid ABCD-1234 is looked for as
     * ABCD-1234%3A, and the last matching permission wins. Without a match, a directly writable
     * path whose uuid is empty yields its file URI; otherwise the pair carries a null URI so the
     * caller can ask for access.
     */
    public Flowable<Pair<Uri, String>> checkUSBDeviceFlowable(List<UriPermission> persistedUriPermissions) {
        return Flowable.just(persistedUriPermissions)
                .map(new Function<List<UriPermission>, Pair<Uri, String>>() {
                    @Override
                    public Pair<Uri, String> apply(List<UriPermission> list ) throws Exception {
                        Pair<Uri, String> ret = null;
                        boolean isExist = false;

                        Pair<String, String> pair = getStoragePath(mContext, true);
                        String volumePathLollipop = pair.first;
                        String uuid = pair.second;
                        Log.i(TAG, "##### CHECK:" + volumePathLollipop + ", " + uuid);

                        if (!TextUtils.isEmpty(volumePathLollipop)) {
                            if (list != null) {
                                for (UriPermission uriPermission : list) {
                                    String uuid1 = uuid + ":";
                                    if (uriPermission.getUri().toString().endsWith(URLEncoder.encode(uuid1))) {
                                        ret = Pair.create(uriPermission.getUri(), volumePathLollipop);
                                        Log.i(TAG, "===> USB : " + uriPermission.getUri());
                                        isExist = true;
                                    }
                                }
                            }
                            if (!isExist) {
                                Log.i(TAG, "===> USB Device is no permission !!");
                                DocumentFile documentFile = DocumentFile.fromFile(new File(volumePathLollipop));
                                if (documentFile.canWrite() && uuid.isEmpty()) {
                                    Log.i(TAG, "===> write OK:" + documentFile.getUri());
                                    ret = Pair.create(documentFile.getUri(), volumePathLollipop);
                                } else {
                                    Log.i(TAG, "===> write NG:" + documentFile.getUri());
                                    ret = Pair.create(null, volumePathLollipop);
                                }
                            }
                        }

                        // An empty USB path leaves ret null. RxJava 2 rejects a null from map with
                        // a NullPointerException, and the retryWhen below treats that like any
                        // other error and tries again.
                        return ret;
                    }
                })
                .retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
                    // Each error is zipped with the numbers 1 to 20. Errors 1 to 19 resubscribe
                    // after a 500 ms timer, so the volume is polled for about 9.5 seconds, and the
                    // 20th error is passed on to the subscriber.
                    @Override
                    public Publisher<?> apply(Flowable<Throwable> throwableFlowable) throws Exception {
                        return throwableFlowable.zipWith(
                                Flowable.range(1, 20),
                                new BiFunction<Throwable, Integer, Pair<Throwable, Integer>>() {
                                    @Override
                                    public Pair<Throwable, Integer> apply(Throwable throwable, Integer integer) throws Exception {
                                        return Pair.create(throwable, integer);
                                    }
                                }
                        ).flatMap(new Function<Pair<Throwable, Integer>, Publisher<?>>() {
                            @Override
                            public Publisher<?> apply(Pair<Throwable, Integer> error) throws Exception {
                                if (error.second < 20) {
                                    return Flowable.timer(500, TimeUnit.MILLISECONDS);
                                } else {
                                    return Flowable.error(error.first);
                                }
                            }
                        });
                    }
                });
    }


    /**
     * Looks for a removable volume whose hidden id contains "public:8" and that has a uuid, and
     * returns the intent asking for access to that whole volume (createAccessIntent with a null
     * directory). Errors in the loop are logged and give a null intent, which RxJava 2 turns into
     * a NullPointerException. The lookup is therefore retried up to 29 times at 500 ms intervals
     * before the 30th error reaches the subscriber.
     */
    public Flowable<Intent> checkStorageManagerFlowable(Context context) {
        return Flowable.just(context)
                .map(new Function<Context, Intent>() {
                    @Override
                    public Intent apply(Context c) throws Exception {
                        Intent intent = null;

                        StorageManager mStorageManager = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
                        List<StorageVolume> SDCARDs = null;
                        try {
                            SDCARDs = mStorageManager.getStorageVolumes();
                            for (StorageVolume storageVolume : SDCARDs) {
                                if (storageVolume.isRemovable()) {
                                    String id = "";
                                    Class<?> volumeClazz = Class.forName("android.os.storage.StorageVolume");
                                    Method methodId = volumeClazz.getMethod("getId");
                                    id = (String) methodId.invoke(storageVolume);
                                    Log.i(TAG, "==>id=" + id + ", uuid=" + storageVolume.getUuid() + ", getDescription=" + storageVolume.toString());
                                    if (id.contains("public:8") && storageVolume.getUuid() != null) {
                                        intent = storageVolume.createAccessIntent(null);
                                        Log.i(TAG, "=====================> " + intent);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return intent;
                    }
                })
                .retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
                    @Override
                    public Publisher<?> apply(Flowable<Throwable> throwableFlowable) throws Exception {
                        return throwableFlowable.zipWith(
                                Flowable.range(1, 30),
                                new BiFunction<Throwable, Integer, Pair<Throwable, Integer>>() {
                                    @Override
                                    public Pair<Throwable, Integer> apply(Throwable throwable, Integer integer) throws Exception {
                                        return Pair.create(throwable, integer);
                                    }
                                }
                        ).flatMap(new Function<Pair<Throwable, Integer>, Publisher<?>>() {
                            @Override
                            public Publisher<?> apply(Pair<Throwable, Integer> error) throws Exception {
                                if (error.second < 30) {
                                    return Flowable.timer(500, TimeUnit.MILLISECONDS);
                                } else {
                                    return Flowable.error(error.first);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Builds the local side of a backup comparison. The subscribe step loads every track row from
     * the local database and keeps those whose directory is not on the USB path and whose file
     * exists, emitting each one with its index and percentage. The map step reads each track's
     * metadata and artwork and wraps it as a BackupTrack in MODE_CREATE, with a unique key and
     * estimated FileData sizes.
     */
    public Flowable<Pair<BackupTrack, Integer>> createBackupListFlowable() {
        return Flowable.create(new FlowableOnSubscribe<Pair<BackupTrackInfo, Pair<Integer, Integer>>>() {
            @Override
            public void subscribe(FlowableEmitter<Pair<BackupTrackInfo, Pair<Integer, Integer>>> observer) throws Exception {
                // Keys and artwork file names are assigned afresh for each list, so both maps
                // start empty.
                mCollisionMap.clear();
                mJpegMap.clear();

                NasContentsDB mDB = new NasContentsDB(mContext);
                ArrayList<BackupTrackInfo> listTrackInfo = mDB.getBackupTrackInfo(null);
                ArrayList<BackupTrackInfo> listExistTrackInfo = new ArrayList<>();

                String usbPath = getStoragePath(mContext, true).first;
                // When no USB path is found, the first condition fails for every row, so no track
                // is kept and the stream completes without items.
                for (int i = 0; i < listTrackInfo.size(); i++) {
                    if (!TextUtils.isEmpty(usbPath)
                            && !listTrackInfo.get(i).LocalDir.contains(usbPath)) {
                        String filePath = listTrackInfo.get(i).LocalDir + File.separator + listTrackInfo.get(i).LocalFile;
                        File file = new File(filePath);
                        if (file.exists()) {
                            listExistTrackInfo.add(listTrackInfo.get(i));
                        }
                    }
                }

                for (int i = 0; i < listExistTrackInfo.size(); i++) {
                    // Stops emitting as soon as the subscriber cancels; onComplete is still called
                    // afterwards.
                    if (observer.isCancelled()) {
                        break;
                    }
                    // Integer percentage of tracks handed out: with four tracks the values are 25,
                    // 50, 75 and 100. The index i becomes the track's first prefix, which
                    // compareBackupDataFlowable may replace.
                    int percent = (i + 1) * 100 / listExistTrackInfo.size();
                    Pair<Integer, Integer> prefix = Pair.create(i, percent);
                    observer.onNext(Pair.create(listExistTrackInfo.get(i), prefix));
                }

                observer.onComplete();
            }
        }, BackpressureStrategy.BUFFER)

                .map(new Function<Pair<BackupTrackInfo, Pair<Integer, Integer>>, Pair<BackupTrack, Integer>>() {
                    @Override
                    public Pair<BackupTrack, Integer> apply(Pair<BackupTrackInfo, Pair<Integer, Integer>> item) throws Exception {
                        BackupTrackInfo trackInfo = item.first;
                        int prefix = item.second.first;
                        int percent = item.second.second;

                        String filename = trackInfo.LocalDir + File.separator + trackInfo.LocalFile;
                        // The shared retriever is pointed at this track's file before the metadata
                        // model and the embedded picture are both read from it.
                        mMediaMetadataRetriever.setDataSource(filename);
                        MetaDataModel model = new MetaDataModel(trackInfo, mMediaMetadataRetriever);
                        String metaData = model.getTrackMetadata();
                        Uri jpegFile = null;
                        byte[] jpegByte = mMediaMetadataRetriever.getEmbeddedPicture();
                        if (jpegByte != null && jpegByte.length > 0) {
                            File parent = new File(trackInfo.LocalDir);
                            File jpegPath = null;
                            // Artwork is saved once per album folder. The first track of a folder
                            // writes its picture to a cache file named from the map size
                            // (000000.jpg, then 000001.jpg for the next folder); later tracks of
                            // that folder reuse that file without writing their own picture.
                            if (mJpegMap.containsKey(parent.getName())) {
                                jpegPath = new File(mContext.getCacheDir(), mJpegMap.get(parent.getName()));
                            } else {
                                String jpegFilename = String.format(FILENAME_FORMAT + ".jpg", mJpegMap.size());
                                mJpegMap.put(parent.getName(), jpegFilename);
                                jpegPath = new File(mContext.getCacheDir(), jpegFilename);
                                jpegPath.createNewFile();
                                if (jpegPath.exists()) {
                                    FileOutputStream fos = new FileOutputStream(jpegPath);
                                    fos.write(jpegByte);
                                    fos.close();
                                }
                            }
                            jpegFile = Uri.fromFile(jpegPath);
                        }

                        BackupTrack trackTemp = new BackupTrack(metaData, jpegFile, filename);
                        trackTemp.setMode(BackupTrack.MODE_CREATE);
                        trackTemp.setPrefix(prefix);

                        // Keys must be unique within one list. A repeated key gets the first free
                        // numeric suffix, so a third track with key K becomes K_2 when K and K_1
                        // are taken. If every suffix up to 999 is taken, no key is set.
                        String key = model.generateKey();
                        if (mCollisionMap.containsKey(key)) {
                            for (int loop = 1; loop < 1000; loop++) {
                                String temp = key + "_" + loop;
                                if (!mCollisionMap.containsKey(temp)) {
                                    trackTemp.setKey(temp);
                                    mCollisionMap.put(temp, null);
                                    Log.i(TAG, "Info/Already register value:" + key + ", " + temp);
                                    break;
                                }
                            }
                        } else {
                            trackTemp.setKey(key);
                            mCollisionMap.put(key, null);
                        }

                        // These sizes are estimates for the capacity check: the audio file length,
                        // the embedded picture's byte count and the metadata string length. Paths
                        // and hashes are filled in when execBackupFlowable writes the files.
                        File fileSong = new File(filename);
                        FileData fileDataAudio = new FileData("", fileSong.length(), 0, "");
                        trackTemp.setAudioFileData(fileDataAudio);

                        FileData fileDataImage = new FileData("", (jpegByte != null) ? jpegByte.length : 0, 0, "");
                        trackTemp.setImageFileData(fileDataImage);

                        // The metadata entry carries the track key in filelist_key.
                        // execBackupFlowable keeps that key when it rewrites this entry, which
                        // lets a later read of FILELIST.DAT rebuild the track from the key without
                        // opening the .DAT file.
                        FileData fileDataMetaData = new FileData("", metaData.length(), 0, trackTemp.getKey());
                        trackTemp.setMetaDataFileData(fileDataMetaData);

                        Log.i(TAG, "percent:" + percent + "%, " + trackTemp.getKey() + ", " + trackTemp.getAudioFile());

                        return Pair.create(trackTemp, percent);
                    }
                });
    }

    /**
     * Reads an existing backup folder. It waits until the tree is writable, indexes the folder's
     * documents by file name and parses FILELIST.DAT into FileData entries. The list is null when
     * the file is missing, empty or fails to parse, and the map is empty when the folder does not
     * exist.
     */
    public Flowable<Pair<HashMap<String, DocumentFile>, List<FileData>>> getFileListFromBackupFolderFlowable(Uri uri) {
        return Flowable.just(uri)
                .map(new Function<Uri, Uri>() {
                    @Override
                    public Uri apply(Uri uri) throws Exception {
                        // A tree that cannot be written yet becomes null. RxJava 2 reports that as
                        // a NullPointerException, which the retry below handles.
                        DocumentFile uriDocument = getPickedDocumentFile(mContext, uri);
                        if (!uriDocument.canWrite()) {
                            Log.i(TAG, "====== recognize:" + uri);
                            uri = null;
                        }

                        return uri;
                    }
                })

                .retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
                    // Retries on 500 ms timers for the first 59 errors, about 29.5 seconds of
                    // waiting, and passes the 60th error on.
                    @Override
                    public Publisher<?> apply(Flowable<Throwable> throwableFlowable) throws Exception {
                        return throwableFlowable.zipWith(
                                Flowable.range(1, 60),
                                new BiFunction<Throwable, Integer, Pair<Throwable, Integer>>() {
                                    @Override
                                    public Pair<Throwable, Integer> apply(Throwable throwable, Integer integer) throws Exception {
                                        return Pair.create(throwable, integer);
                                    }
                                }
                        ).flatMap(new Function<Pair<Throwable, Integer>, Publisher<?>>() {
                            @Override
                            public Publisher<?> apply(Pair<Throwable, Integer> error) throws Exception {
                                if (error.second < 60) {
                                    return Flowable.timer(500, TimeUnit.MILLISECONDS);
                                } else {
                                    return Flowable.error(error.first);
                                }
                            }
                        });
                    }
                })

                .map(new Function<Uri, Pair<HashMap<String, DocumentFile>, String>>() {
                    @Override
                    public Pair<HashMap<String, DocumentFile>, String> apply(Uri uri) throws Exception {
                        HashMap<String, DocumentFile> resultMap = new HashMap<>();

                        DocumentFile backupDocument = getBackupFolderDocument(mContext, uri);
                        String fileListString = "";
                        if (backupDocument != null) {
                            // For a tree document the last path segment is its document id, such
                            // as VOL:FOLDER/000001.DAT. Removing the folder's own id and separator
                            // leaves the file name 000001.DAT as the key.
                            String parent = backupDocument.getUri().getLastPathSegment() + File.separator;
                            DocumentFile[] files = backupDocument.listFiles();

                            for (DocumentFile file : files) {
                                String key = file.getUri().getLastPathSegment().replace(parent, "");
                                resultMap.put(key, file);
                            }


                            // The listing is read through the same map, so it is found only when
                            // it sits directly in the backup folder under exactly this name.
                            DocumentFile fileListDocument = resultMap.get(FILE_LIST_FILE_NAME);
                            if (fileListDocument != null) {
                                InputStream is = mContext.getContentResolver().openInputStream(fileListDocument.getUri());
                                if (is != null) {
                                    fileListString = IOUtils.toString(is);
                                    is.close();
                                }
                            }
                        } else {
                            Log.i(TAG, "Err/backupDocument is not found !!");
                        }

                        return Pair.create(resultMap, fileListString);
                    }
                })

                .map(new Function<Pair<HashMap<String, DocumentFile>, String>, Pair<HashMap<String, DocumentFile>, List<FileData>>>() {
                    @Override
                    public Pair<HashMap<String, DocumentFile>, List<FileData>> apply(Pair<HashMap<String, DocumentFile>, String> item) throws Exception {
                        List<FileData> listFile = null;
                        // Only a non-empty listing is parsed. A parse failure is logged and leaves
                        // the list null.
                        if (item.second != null && !item.second.isEmpty()) {
                            Log.i(TAG, "==> Convert [Str] to [AL]");

                            try {
                                Gson gson = new Gson();
                                Type fileDataList = new TypeToken<ArrayList<FileData>>() {
                                }.getType();
                                listFile = gson.fromJson(item.second, fileDataList);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        return Pair.create(item.first, listFile);
                    }
                });
    }

    /**
     * Turns the FileData entries of an existing backup into BackupTrack objects, one per track
     * metadata file, each paired with progress over the number of audio entries. Entries with a
     * key are built from the listing alone, leaving metadata to be read during restore; entries
     * without a key are built by reading and decoding their .DAT file.
     */
    public Flowable<Pair<BackupTrack, Integer>> getBackedUpDataFromBackupFolderFlowable(Uri mUri, Map<String, DocumentFile> mFileMap, List<FileData> mBackupFileList) {
        CheckBackupFolder checkBackupFolder = new CheckBackupFolder();
        checkBackupFolder.mUri = mUri;
        checkBackupFolder.mFileMap = mFileMap;
        checkBackupFolder.mBackupFileList = mBackupFileList;

        return Flowable.just(checkBackupFolder)

                .flatMap(new Function<CheckBackupFolder, Publisher<Pair<CheckBackupFolder, FileData>>>() {
                    @Override
                    public Publisher<Pair<CheckBackupFolder, FileData>> apply(CheckBackupFolder checkBackupFolder) throws Exception {
                        // First pass over the listing. .DAT and .JPG entries are stored by full
                        // name, and every other named entry is stored by its six-character prefix
                        // and counted as an audio file.
                        Flowable<CheckBackupFolder> flowable1 = Flowable.just(checkBackupFolder)
                                .map(new Function<CheckBackupFolder, CheckBackupFolder>() {
                                    @Override
                                    public CheckBackupFolder apply(CheckBackupFolder checkBackupFolder) throws Exception {
                                        for (FileData fileData : checkBackupFolder.mBackupFileList) {
                                            String uri = fileData.filelist_path;
                                            if (!TextUtils.isEmpty(uri)) {
                                                String ext = getFileExtension(uri);
                                                if (ext.equalsIgnoreCase(EXT_DAT) || ext.equalsIgnoreCase(EXT_JPG)) {
                                                    checkBackupFolder.mHashMap.put(uri, fileData);
                                                } else {
                                                    // An audio name such as 000012.flac is stored under
                                                    // 000012, so the metadata step can find it from the
                                                    // prefix of 000012.DAT whatever the audio extension
                                                    // is.
                                                    checkBackupFolder.mHashMap.put(uri.substring(0, 6), fileData);
                                                    checkBackupFolder.mMax++;
                                                }
                                            }
                                        }

                                        Log.i(TAG, "===> HM=" + checkBackupFolder.mHashMap.size() + ", " + checkBackupFolder.mMax);
                                        return checkBackupFolder;
                                    }
                                });

                        // combineLatest pairs the single indexed CheckBackupFolder with every
                        // listing entry in turn. The first source emits its one value at
                        // subscription, before any entry arrives, so each entry is combined with
                        // the finished index. An empty listing emits nothing.
                        Flowable<FileData> flowable2 = Flowable.fromIterable(checkBackupFolder.mBackupFileList);
                        return Flowable.combineLatest(
                                flowable1,
                                flowable2,
                                new BiFunction<CheckBackupFolder, FileData, Pair<CheckBackupFolder, FileData>>() {
                                    @Override
                                    public Pair<CheckBackupFolder, FileData> apply(CheckBackupFolder checkBackupFolder, FileData fileData) throws Exception {
                                        return Pair.create(checkBackupFolder, fileData);
                                    }
                                });
                    }
                })

                .filter(new Predicate<Pair<CheckBackupFolder, FileData>>() {
                    // Keeps only per-track metadata entries, meaning a .DAT extension on a file
                    // that is not one of the three control files.
                    @Override
                    public boolean test(Pair<CheckBackupFolder, FileData> item) throws Exception {
                        FileData fileData = item.second;

                        return (getFileExtension(fileData.filelist_path).equalsIgnoreCase(EXT_DAT)
                                && !fileData.filelist_path.equalsIgnoreCase(FILE_LIST_FILE_NAME)
                                && !fileData.filelist_path.equalsIgnoreCase(DISK_INFO_FILE_NAME)
                                && !fileData.filelist_path.equalsIgnoreCase(SEARCARD_FILE_NAME));

                    }
                })

                .map(new Function<Pair<CheckBackupFolder, FileData>, Pair<BackupTrack, Integer>>() {
                    @Override
                    public Pair<BackupTrack, Integer> apply(Pair<CheckBackupFolder, FileData> data) throws Exception {
                        CheckBackupFolder checkBackupFolder = data.first;
                        FileData fileData = data.second;
                        BackupTrack backupTrack = null;
                        // The first six characters of 000012.DAT give prefix 000012. From it the
                        // jacket 000012.JPG and the audio entry stored under 000012 are found.
                        String prifix = fileData.filelist_path.substring(0, 6);
                        String metaDataPath = prifix + EXT_DAT;
                        String jacketPath = prifix + EXT_JPG;
                        String key = fileData.filelist_key;

                        Log.i(TAG, "===> p:" + prifix + ", " + key);

                        DocumentFile jacketDocument = checkBackupFolder.getDocumentFile(jacketPath);
                        Uri jacket = null;
                        if (jacketDocument != null) {
                            jacket = jacketDocument.getUri();
                        }

                        // When the listing has no key, the metadata file is read and decoded, and
                        // the key, audio path and track are rebuilt from its contents. A CAF audio
                        // entry selects mode "0" for getMetaDataInfo; any other extension selects
                        // "1".
                        if (TextUtils.isEmpty(key)) {
                            DocumentFile metaDataDocument = checkBackupFolder.getDocumentFile(metaDataPath);
                            if (metaDataDocument != null) {
                                InputStream is = mContext.getContentResolver().openInputStream(metaDataDocument.getUri());
                                if (is != null) {
                                    String contents = IOUtils.toString(is);
                                    is.close();
                                    String metaData = ShareContentEncDec.decContent(contents);
                                    FileData imageData = checkBackupFolder.mHashMap.get(jacketPath);
                                    FileData songData = checkBackupFolder.mHashMap.get(prifix);

                                    // The audio entry is looked up by prefix, so its extension
                                    // decides the parse mode, and the rebuilt track takes its
                                    // audio FileData, image FileData and this metadata entry
                                    // straight from the listing.
                                    MetaDataInfo metaDataInfo = RestoreFileUtils.getMetaDataInfo(metaData, (getFileExtension(songData.filelist_path).equalsIgnoreCase(EXT_CAF) ? "0" : "1"));
                                    backupTrack = new BackupTrack(metaData, jacket, metaDataInfo.getTrackInfo().mTrackPath);
                                    backupTrack.setPrefix(Integer.parseInt(prifix));
                                    backupTrack.setKey(metaDataInfo.generateKey());
                                    backupTrack.setMetaDataFileData(fileData);
                                    backupTrack.setImageFileData(imageData);
                                    backupTrack.setAudioFileData(songData);

                                    Log.i(TAG, "===> " + metaDataDocument.getUri() + ", " + backupTrack.getKey() + ", " + prifix + ", " + checkBackupFolder.mHashMap.get(prifix));
                                    return Pair.create(backupTrack, checkBackupFolder.mMax);
                                }
                            }
                        } else {
                            // With a key, the track is built without metadata or an audio path.
                            // execRestoreFlowable reads the .DAT file later, when getMetaData is
                            // empty.
                            FileData imageData = checkBackupFolder.mHashMap.get(jacketPath);
                            FileData songData = checkBackupFolder.mHashMap.get(prifix);
                            backupTrack = new BackupTrack(null, jacket, null);
                            backupTrack.setPrefix(Integer.parseInt(prifix));
                            backupTrack.setKey(key);
                            backupTrack.setMetaDataFileData(fileData);
                            backupTrack.setImageFileData(imageData);
                            backupTrack.setAudioFileData(songData);

                            return Pair.create(backupTrack, checkBackupFolder.mMax);
                        }

                        // Reached when the metadata document or its stream is missing, so the pair
                        // carries a null track.
                        return Pair.create(backupTrack, checkBackupFolder.mMax);
                    }
                })

                .map(new Function<Pair<BackupTrack, Integer>, Pair<Pair<BackupTrack, Integer>, Integer>>() {
                    // The pair-with-zero, scan and map steps form a running index. scan passes the
                    // first item through with 0 and gives each later one the previous count plus
                    // one.
                    @Override
                    public Pair<Pair<BackupTrack, Integer>, Integer> apply(Pair<BackupTrack, Integer> item) throws Exception {
                        return Pair.create(item, 0);
                    }
                })

                .scan(new BiFunction<Pair<Pair<BackupTrack, Integer>, Integer>, Pair<Pair<BackupTrack, Integer>, Integer>, Pair<Pair<BackupTrack, Integer>, Integer>>() {
                    @Override
                    public Pair<Pair<BackupTrack, Integer>, Integer> apply(Pair<Pair<BackupTrack, Integer>, Integer> first, Pair<Pair<BackupTrack, Integer>, Integer> last) throws Exception {
                        return Pair.create(last.first, first.second + 1);
                    }
                })

                .map(new Function<Pair<Pair<BackupTrack, Integer>, Integer>, Pair<BackupTrack, Integer>>() {
                    // Progress counts metadata entries against audio entries: with three audio
                    // files the items give 33, 66 and 100.
                    @Override
                    public Pair<BackupTrack, Integer> apply(Pair<Pair<BackupTrack, Integer>, Integer> item) throws Exception {
                        Pair<BackupTrack, Integer> trackInfo = item.first;
                        int n = item.second + 1;
                        int percent = (n * 100) / trackInfo.second;

                        return Pair.create(trackInfo.first, percent);
                    }
                });
    }

    /**
     * Compares local tracks (srcMap) with backed-up tracks (destMap) by key. A key found in both
     * keeps the backed-up prefix and FileData in MODE_NONE; any other local track goes to addMap
     * in MODE_CREATE. delMap starts as a copy of destMap and loses every matched key, so it ends
     * holding the backed-up tracks that are no longer present locally.
     */
    public Flowable<Pair<Integer, Integer>> compareBackupDataFlowable(Map<String, BackupTrack> srcMap, Map<String, BackupTrack> destMap, Map<String, BackupTrack> addMap, Map<String, BackupTrack> delMap) {
        CompareData compareData = new CompareData();
        compareData.mSrcMap = srcMap;
        compareData.mDestMap = destMap;
        compareData.mAddMap = addMap;
        compareData.mDelMap = delMap;

        return Flowable.just(compareData)
                .flatMap(new Function<CompareData, Publisher<Pair<CompareData, Pair<String, BackupTrack>>>>() {
                    @Override
                    public Publisher<Pair<CompareData, Pair<String, BackupTrack>>> apply(CompareData item) throws Exception {
                        // The result maps are reset and delMap is seeded on every subscription, so
                        // repeating the comparison gives the same result.
                        item.mAddMap.clear();
                        item.mDelMap.clear();
                        item.mDelMap.putAll(item.mDestMap);

                        // A snapshot of the entries is iterated, so rebuilding srcMap in the final
                        // step does not disturb the stream that is already running.
                        ArrayList<Pair<String, BackupTrack>> listSrc = new ArrayList<>();
                        for (Map.Entry<String, BackupTrack> entry : item.mSrcMap.entrySet()) {
                            listSrc.add(Pair.create(entry.getKey(), entry.getValue()));
                        }

                        Log.i(TAG, "Convert LHM ==> AL size=" + listSrc.size());

                        Flowable<CompareData> flowable1 = Flowable.just(item);
                        Flowable<Pair<String, BackupTrack>> flowable2 = Flowable.fromIterable(listSrc);
                        return Flowable.combineLatest(
                                flowable1,
                                flowable2,
                                new BiFunction<CompareData, Pair<String, BackupTrack>, Pair<CompareData, Pair<String, BackupTrack>>>() {
                                    @Override
                                    public Pair<CompareData, Pair<String, BackupTrack>> apply(CompareData compareData, Pair<String, BackupTrack> pair) throws Exception {
                                        return Pair.create(compareData, pair);
                                    }
                                });
                    }
                })

                .map(new Function<Pair<CompareData, Pair<String, BackupTrack>>, CompareData>() {
                    @Override
                    public CompareData apply(Pair<CompareData, Pair<String, BackupTrack>> result) throws Exception {
                        CompareData item = result.first;
                        String uri = result.second.first;
                        BackupTrack backupTrack = result.second.second;

                        // A key that destMap maps to a backed-up track marks the local track
                        // MODE_NONE and copies the backed-up prefix and FileData into it, so the
                        // files already on the volume are reused instead of being written again.
                        if (item.mDestMap != null && item.mDestMap.containsKey(uri)) {
                            BackupTrack destBackupTrack = item.mDestMap.get(uri);
                            boolean existFile = destBackupTrack != null ? true : false;

                            Log.i(TAG, "isSame=" + existFile + ", " + destBackupTrack.getPrefix() + ", " + uri);
                            if (existFile) {
                                //Exist; keep the backed-up file data
                                item.mDelMap.remove(uri);
                                item.mSrcMap.get(uri).setMode(BackupTrack.MODE_NONE);
                                item.mSrcMap.get(uri).setPrefix(destBackupTrack.getPrefix());
                                item.mSrcMap.get(uri).setAudioFileData(destBackupTrack.getAudioFileData());
                                item.mSrcMap.get(uri).setImageFileData(destBackupTrack.getImageFileData());
                                item.mSrcMap.get(uri).setMetaDataFileData(destBackupTrack.getMetaDataFileData());
                            } else {
                                //Not exist
                                item.mAddMap.put(uri, backupTrack);
                                item.mSrcMap.get(uri).setMode(BackupTrack.MODE_CREATE);
                            }
                        } else {
                            //Not found
                            Log.i(TAG, "Not found :" + uri);
                            item.mAddMap.put(uri, backupTrack);
                            item.mSrcMap.get(uri).setMode(BackupTrack.MODE_CREATE);
                        }

                        return item;
                    }
                })

                .map(new Function<CompareData, Pair<CompareData, Integer>>() {
                    @Override
                    public Pair<CompareData, Integer> apply(CompareData item) throws Exception {
                        return Pair.create(item, 0);
                    }
                })

                .scan(new BiFunction<Pair<CompareData, Integer>, Pair<CompareData, Integer>, Pair<CompareData, Integer>>() {
                    @Override
                    public Pair<CompareData, Integer> apply(Pair<CompareData, Integer> first, Pair<CompareData, Integer> last) throws Exception {
                        return Pair.create(last.first, first.second + 1);
                    }
                })

                .map(new Function<Pair<CompareData, Integer>, Pair<Integer, Integer>>() {
                    @Override
                    public Pair<Integer, Integer> apply(Pair<CompareData, Integer> item) throws Exception {
                        Map<String, BackupTrack> srcMap = item.first.mSrcMap;
                        Map<String, BackupTrack> addMap = item.first.mAddMap;
                        Map<String, BackupTrack> delMap = item.first.mDelMap;
                        int percent = ((item.second + 1) * 100) / srcMap.size();
                        Pair<Integer, Integer> ret = Pair.create(srcMap.size(), percent);

                        // Prefixes are settled only after the last entry has been compared, when
                        // the split between kept and added tracks is complete.
                        if (srcMap.size() == item.second + 1) {

                            //assign free prefixes to added tracks
                            if (addMap.size() > 0) {
                                // Added tracks take the lowest prefixes in 0 to size-1 that no
                                // kept track holds. With four local tracks, kept prefixes 1 and 5
                                // and two added tracks, the free list is 0, 2, 3, so the added
                                // tracks get 0 and 2. When the free list runs out, the prefix is
                                // the number of entries assigned so far.
                                ArrayList<Integer> listErrorPrefix = new ArrayList<>();
                                LinkedHashMap<Integer, Pair<String, BackupTrack>> mapSameContent = new LinkedHashMap<>();
                                for (Map.Entry<String, BackupTrack> entry : srcMap.entrySet()) {
                                    if (entry.getValue().getMode() == BackupTrack.MODE_NONE) {
                                        mapSameContent.put(entry.getValue().getPrefix(), Pair.create(entry.getKey(), entry.getValue()));
                                    }
                                }
                                for (int loop = 0; loop < srcMap.size(); loop++) {
                                    if (!mapSameContent.containsKey(loop)) {
                                        listErrorPrefix.add(loop);
                                    }
                                }

                                for (Map.Entry<String, BackupTrack> entry : addMap.entrySet()) {
                                    int prefix = mapSameContent.size();
                                    if (listErrorPrefix.size() > 0) {
                                        prefix = listErrorPrefix.get(0);
                                        listErrorPrefix.remove(0);
                                    }
                                    entry.getValue().setPrefix(prefix);
                                    mapSameContent.put(prefix, Pair.create(entry.getKey(), entry.getValue()));
                                }

                                // srcMap is rebuilt in mapSameContent order: kept tracks first in
                                // their srcMap order, then added tracks in addMap order. With no
                                // added tracks, srcMap is left as it was.
                                srcMap.clear();
                                for (Map.Entry<Integer, Pair<String, BackupTrack>> entry : mapSameContent.entrySet()) {
                                    srcMap.put(entry.getValue().first, entry.getValue().second);
                                }
                            }


                            // The delMap values are the destMap track objects themselves, so
                            // marking them MODE_DELETE also marks them inside destMap for the
                            // backup step. An empty srcMap emits nothing, so this marking does not
                            // run.
                            for (Map.Entry<String, BackupTrack> entry : delMap.entrySet()) {
                                entry.getValue().setMode(BackupTrack.MODE_DELETE);
                            }
                        }

                        return ret;
                    }
                });
    }

    /**
     * Estimates the write rate to the volume. One mebibyte of random bytes is written to a
     * temporary file in 1 KB blocks, and 1,048,576 is divided by the milliseconds taken to write,
     * close and delete it. The result is bytes per millisecond, so 250 ms gives 4194; a time of 0
     * ms keeps the fallback of 40000.
     */
    public Flowable<Long> getBackupByteRateFlowable(Uri uri) {
        return Flowable.just(uri)
                .map(new Function<Uri, Long>() {
                    @Override
                    public Long apply(Uri uri) throws Exception {
                        int speed = 40000;

                        DocumentFile uriDocument = getPickedDocumentFile(mContext, uri);
                        // The temporary file is created at the top of the picked tree, not inside
                        // the backup folder, and is deleted before the end time is taken.
                        DocumentFile dummyDocument = uriDocument.createFile("", DUMMY_FILE_NAME);
                        OutputStream os = mContext.getContentResolver().openOutputStream(dummyDocument.getUri());

                        Random rand = new Random();
                        byte[] bytes = new byte[1024];

                        long start = System.currentTimeMillis();

                        for (int i = 0; i < 1024; i++) {
                            rand.nextBytes(bytes);
                            os.write(bytes, 0, 1024);
                        }
                        if (os != null) {
                            os.close();
                        }
                        dummyDocument.delete();

                        long end = System.currentTimeMillis();
                        long time = end - start;
                        if (time > 0) {
                            speed = (int) ((1024 * 1024) / time);
                        }

                        return (long) speed;
                    }
                });
    }

    public Flowable<Boolean> checkUpdateSlistFlowable(Map<String, DocumentFile> fileMap) {
        return Flowable.just(fileMap)
                .map(new Function<Map<String, DocumentFile>, Boolean>() {
                    @Override
                    public Boolean apply(Map<String, DocumentFile> fileMap) throws Exception {
                        boolean ret = true;
                        String sList = "";
                        try {
                            // Reports whether the search card file needs rewriting. It returns
                            // false only when the stored file decodes to exactly the text decoded
                            // from freshly generated data, and true when the file is missing,
                            // empty or any step throws.
                            DocumentFile document = fileMap.get(SEARCARD_FILE_NAME);
                            if (document != null) {
                                InputStream is = mContext.getContentResolver().openInputStream(document.getUri());
                                if (is != null) {
                                    sList = IOUtils.toString(is);
                                    is.close();
                                    if (sList.length() > 0) {
                                        sList = ShareContentEncDec.decContent(sList);
                                        SearchingCardGenerator mSC = new SearchingCardGenerator(mContext);
                                        String sList_str = ShareContentEncDec.decContent(mSC.generateSearchingCardBackup());
                                        if (sList_str.equals(sList)) {
                                            ret = false;
                                        }
                                    }
                                }
                            }

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        return ret;
                    }
                });
    }

    public Flowable<Pair<Long, Long>> getBackupDiskCapacityFlowable(String pathLollipop, Uri uri, Map<String, BackupTrack> srcMap, Map<String, BackupTrack> destMap) {
        return Flowable.just(
                Pair.create(
                        Pair.create(pathLollipop, uri),
                        Pair.create(srcMap, destMap)))
                .map(new Function<Pair<Pair<String, Uri>, Pair<Map<String, BackupTrack>, Map<String, BackupTrack>>>, Pair<Long, Long>>() {
                    @Override
                    public Pair<Long, Long> apply(Pair<Pair<String, Uri>, Pair<Map<String, BackupTrack>, Map<String, BackupTrack>>> item) throws Exception {
                        // Returns the volume's free bytes plus the recorded sizes of srcMap's
                        // tracks, and the free bytes plus the recorded sizes of destMap's tracks.
                        // With 1,000,000 bytes free and 300,000 bytes recorded in srcMap, the
                        // first value is 1,300,000.
                        long mUSBCapacity = getUSBStorageCapacity(mContext, item.first.first, item.first.second);
                        long mDelCapacity = 0;
                        long mAddCapacity = 0;

                        // Audio, image and metadata FileData are each counted only when present,
                        // so a track without artwork adds only its audio and metadata sizes.
                        for (Map.Entry<String, BackupTrack> entry : item.second.first.entrySet()) {
                            if (entry.getValue().getAudioFileData() != null) {
                                mDelCapacity += entry.getValue().getAudioFileData().filelist_size;
                            }
                            if (entry.getValue().getImageFileData() != null) {
                                mDelCapacity += entry.getValue().getImageFileData().filelist_size;
                            }
                            if (entry.getValue().getMetaDataFileData() != null) {
                                mDelCapacity += entry.getValue().getMetaDataFileData().filelist_size;
                            }
                        }

                        for (Map.Entry<String, BackupTrack> entry : item.second.second.entrySet()) {
                            if (entry.getValue().getAudioFileData() != null) {
                                mAddCapacity += entry.getValue().getAudioFileData().filelist_size;
                            }
                            if (entry.getValue().getImageFileData() != null) {
                                mAddCapacity += entry.getValue().getImageFileData().filelist_size;
                            }
                            if (entry.getValue().getMetaDataFileData() != null) {
                                mAddCapacity += entry.getValue().getMetaDataFileData().filelist_size;
                            }
                        }

                        Log.i(TAG, "=== USB free="
                                + mUSBCapacity
                                + ", del size="
                                + mDelCapacity
                                + ", destSize="
                                + mAddCapacity);

                        Pair<Long, Long> free = Pair.create(
                                mUSBCapacity + mDelCapacity,
                                mUSBCapacity + mAddCapacity);


                        return free;
                    }
                });
    }

    /**
     * Writes a backup in stages: prepare the track list, make sure the folder and its control
     * files exist, then write or delete each track's audio, jacket and metadata files and emit the
     * track with the percentage done. It relies on the modes, prefixes and FileData set by
     * compareBackupDataFlowable. fileDataList is cleared and refilled with the entries of
     * unchanged tracks.
     */
    public Flowable<Pair<BackupTrack, Integer>> execBackupFlowable(Uri mUri, boolean isFull, Map<String, DocumentFile> fileMap, Map<String, BackupTrack> srcMap, Map<String, BackupTrack> destMap, List<BackupTrack> trackList, List<FileData> fileDataList) {
        ExecBackup execBackup = new ExecBackup();
        execBackup.mUri = mUri;
        execBackup.mIsFull = isFull;
        execBackup.mFileMap = fileMap;
        execBackup.mSrcMap = srcMap;
        execBackup.mDestMap = destMap;
        execBackup.mBackupTrackList = trackList;
        execBackup.mFileDataList = fileDataList;

        return Flowable.just(execBackup)
                .map(new Function<ExecBackup, ExecBackup>() {
                    @Override
                    public ExecBackup apply(ExecBackup execBackup) throws Exception {
                        // fileDataList is rebuilt on every run, so entries left from a previous
                        // run are not carried into createFileListFlowable.
                        execBackup.mFileDataList.clear();

                        // A full backup deletes the control files, then places every backed-up
                        // track, marked for deletion, ahead of every local track. Each old file is
                        // therefore removed, and its name dropped from the file map, before a new
                        // file with the same prefix is created.
                        if (execBackup.mIsFull) {
                            String removeList[] = new String[]{
                                    NOMEDIA_FILE_NAME,
                                    FILE_LIST_FILE_NAME,
                                    SEARCARD_FILE_NAME,
                                    DISK_INFO_FILE_NAME
                            };

                            for (int loop = 0; loop < removeList.length; loop++) {
                                DocumentFile document = execBackup.mFileMap.get(removeList[loop]);

                                if (document != null) {
                                    document.delete();
                                    execBackup.mFileMap.remove(removeList[loop]);
                                }
                            }

                            //add delete and insert
                            execBackup.mBackupTrackList.clear();
                            execBackup.mBackupTrackList.addAll(execBackup.mDestMap.values());
                            for (BackupTrack backupTrack : execBackup.mBackupTrackList) {
                                backupTrack.setMode(BackupTrack.MODE_DELETE);
                            }
                            // A track already marked MODE_DELETE keeps that mode; every other
                            // local track is set to MODE_CREATE.
                            execBackup.mBackupTrackList.addAll(execBackup.mSrcMap.values());
                            for (BackupTrack backupTrack : execBackup.mBackupTrackList) {
                                if (backupTrack.getMode() != BackupTrack.MODE_DELETE) {
                                    backupTrack.setMode(BackupTrack.MODE_CREATE);
                                }
                            }
                        } else {
                            // An incremental backup processes only the tracks that change.
                            // Unchanged tracks add their existing FileData straight to
                            // fileDataList, so FILELIST.DAT still lists their files.
                            ArrayList<BackupTrack> trackArrayList = new ArrayList<>();
                            //remove SAME content
                            for (BackupTrack backupTrack : execBackup.mBackupTrackList) {
                                if (backupTrack.getMode() != BackupTrack.MODE_NONE) {
                                    trackArrayList.add(backupTrack);
                                } else {
                                    execBackup.mFileDataList.add(backupTrack.getAudioFileData());
                                    execBackup.mFileDataList.add(backupTrack.getMetaDataFileData());
                                    if (backupTrack.getImageFileData() != null) {
                                        execBackup.mFileDataList.add(backupTrack.getImageFileData());
                                    }
                                }
                            }

                            execBackup.mBackupTrackList.clear();
                            execBackup.mBackupTrackList.addAll(trackArrayList);
                        }

                        return execBackup;
                    }
                })

                .map(new Function<ExecBackup, ExecBackup>() {
                    @Override
                    public ExecBackup apply(ExecBackup execBackup) throws Exception {
                        // The backup folder and the four control files are created only when they
                        // are missing. Each is registered in the shared file map so that later
                        // steps and createFileListFlowable can look it up by name.
                        DocumentFile uriDocument = getPickedDocumentFile(mContext, execBackup.mUri);

                        //create "CDRECOBACKUP" folder
                        DocumentFile backupDocument = getBackupFolderDocument(mContext, execBackup.mUri);
                        if (backupDocument == null) {
                            backupDocument = uriDocument.createDirectory(CDRECO_BACKUP_FOLDER);
                        }
                        execBackup.mBackupDocument = backupDocument;
                        DocumentFile temp = null;

                        //create ".nomedia" file
                        temp = execBackup.mFileMap.get(NOMEDIA_FILE_NAME);
                        // Documents created here are empty; createFileListFlowable fills them
                        // after the tracks are written.
                        if (temp == null) {
                            temp = backupDocument.createFile("", NOMEDIA_FILE_NAME);
                            execBackup.mFileMap.put(NOMEDIA_FILE_NAME, temp);
                        }

                        //create "FILELIST.DAT" file
                        temp = execBackup.mFileMap.get(FILE_LIST_FILE_NAME);
                        if (temp == null) {
                            temp = backupDocument.createFile("", FILE_LIST_FILE_NAME);
                            execBackup.mFileMap.put(FILE_LIST_FILE_NAME, temp);
                        }

                        //create "SLIST.DAT" file
                        temp = execBackup.mFileMap.get(SEARCARD_FILE_NAME);
                        if (temp == null) {
                            temp = backupDocument.createFile("", SEARCARD_FILE_NAME);
                            execBackup.mFileMap.put(SEARCARD_FILE_NAME, temp);
                        }

                        //create "DISKINFO.DAT" file
                        temp = execBackup.mFileMap.get(DISK_INFO_FILE_NAME);
                        if (temp == null) {
                            temp = backupDocument.createFile("", DISK_INFO_FILE_NAME);
                            execBackup.mFileMap.put(DISK_INFO_FILE_NAME, temp);
                        }

                        return execBackup;
                    }
                })

                .flatMap(new Function<ExecBackup, Publisher<Pair<ExecBackup, BackupTrack>>>() {
                    @Override
                    public Publisher<Pair<ExecBackup, BackupTrack>> apply(ExecBackup execBackup) throws Exception {
                        // Pairs the run state with each track using the same just/combineLatest
                        // pattern, then numbers the items with a running index through scan.
                        Flowable<ExecBackup> flowable1 = Flowable.just(execBackup);
                        Flowable<BackupTrack> flowable2 = Flowable.fromIterable(execBackup.mBackupTrackList);
                        return Flowable.combineLatest(
                                flowable1,
                                flowable2,
                                new BiFunction<ExecBackup, BackupTrack, Pair<ExecBackup, BackupTrack>>() {
                                    @Override
                                    public Pair<ExecBackup, BackupTrack> apply(ExecBackup execBackup, BackupTrack backupTrack) throws Exception {
                                        return Pair.create(execBackup, backupTrack);
                                    }
                                });
                    }
                })

                .map(new Function<Pair<ExecBackup, BackupTrack>, Pair<BackupItem, Integer>>() {
                    @Override
                    public Pair<BackupItem, Integer> apply(Pair<ExecBackup, BackupTrack> result) throws Exception {
                        ExecBackup execBackup = result.first;
                        BackupTrack backupTrack = result.second;

                        return Pair.create(new BackupItem(
                                execBackup.mUri,
                                execBackup.mBackupDocument,
                                execBackup.mFileMap,
                                execBackup.mBackupTrackList.size(),
                                backupTrack), 0);
                    }
                })

                .scan(new BiFunction<Pair<BackupItem, Integer>, Pair<BackupItem, Integer>, Pair<BackupItem, Integer>>() {
                    @Override
                    public Pair<BackupItem, Integer> apply(Pair<BackupItem, Integer> first, Pair<BackupItem, Integer> last) throws Exception {
                        return Pair.create(last.first, first.second + 1);
                    }
                })

                .map(new Function<Pair<BackupItem, Integer>, Pair<BackupItem, Integer>>() {
                    @Override
                    public Pair<BackupItem, Integer> apply(Pair<BackupItem, Integer> item) throws Exception {
                        BackupItem backupItem = item.first;
                        BackupTrack backupTrack = backupItem.mBackupTrack;
                        DocumentFile backupDocument = item.first.mBackupDocument;

                        //**************** AUDIO DATA *******************/
                        //Write audio data
                        backupItem.mStartTime = System.currentTimeMillis();
                        // The audio name is the prefix plus the source extension, for example
                        // 000004.flac. When the track has no local path, the extension comes from
                        // the recorded file name instead.
                        String name = String.format(FILENAME_FORMAT, backupTrack.getPrefix());
                        String audioPathSrc = backupTrack.getAudioFile();
                        String audioPathDst = name + backupTrack.getFileExtension((audioPathSrc == null) ? backupTrack.getAudioFileData().filelist_path : audioPathSrc);

                        DocumentFile audioDocument = backupItem.getDocumentFile(audioPathDst);

                        if (backupTrack.getMode() == BackupTrack.MODE_CREATE) {
                            //for insert;update
                            byte[] bytes = new byte[4096];
                            DocumentFile audioSource = DocumentFile.fromFile(new File(backupTrack.getAudioFile()));

                            // The provider may create the document under a different name than the
                            // one asked for. Comparing the created path with the intended name and
                            // renaming keeps the prefix-based name that the readers look up.
                            if (audioDocument == null || !audioDocument.exists()) {
                                audioDocument = backupDocument.createFile(audioSource.getType(), audioPathDst);

                                if (audioDocument != null) {
                                    String backupPath = backupDocument.getUri().getPath() + File.separator;
                                    String audioPath = audioDocument.getUri().getPath().replace(backupPath, "");
                                    if (!audioPath.equalsIgnoreCase(audioPathDst)) {
                                        Log.i(TAG, "Audio:" + audioPath + ", " + audioDocument.getUri().getPath());
                                        audioDocument.renameTo(audioPathDst);
                                    }
                                }
                            }

                            // Mode "wt" truncates an existing document, so overwriting a longer
                            // old file leaves no trailing bytes.
                            try (InputStream is = mContext.getContentResolver().openInputStream(audioSource.getUri());
                                 OutputStream os = mContext.getContentResolver().openOutputStream(audioDocument.getUri(), "wt")) {
                                while (true) {
                                    int read = is.read(bytes);
                                    if (-1 == read) {
                                        break;
                                    } else {
                                        os.write(bytes, 0, read);
                                    }
                                }

                                if (os != null) {
                                    os.flush();
                                }
                            }

                            // The CRC32 is taken over the whole source file, read again into
                            // memory after the copy. It is stored with the destination name and
                            // size in the audio FileData, and that entry's key is cleared.
                            CRC32 crc32 = new CRC32();
                            File audioFile = new File(backupTrack.getAudioFile());
                            FileInputStream fis = new FileInputStream(audioFile);
                            byte[] sourceBuf2 = IOUtils.toByteArray(fis);
                            fis.close();
                            crc32.reset();
                            crc32.update(sourceBuf2, 0, sourceBuf2.length);


                            if (backupTrack.getAudioFileData() != null) {
                                backupTrack.getAudioFileData().filelist_path = audioPathDst;
                                backupTrack.getAudioFileData().filelist_size = audioFile.length();
                                backupTrack.getAudioFileData().filelist_hash = crc32.getValue();
                                backupTrack.getAudioFileData().filelist_key = "";
                            } else {
                                FileData audioFileData = new FileData(audioPathDst, audioFile.length(), crc32.getValue(), "");
                                backupTrack.setAudioFileData(audioFileData);
                            }

                        } else if (backupTrack.getMode() == BackupTrack.MODE_DELETE) {
                            //for delete
                            if (audioDocument != null) {
                                // Deleting also removes the name from the shared map, so a later
                                // track with this prefix creates a fresh document.
                                audioDocument.delete();
                                backupItem.removeDocumentFile(audioPathDst);
                            }
                        }

                        return item;
                    }
                })

                .map(new Function<Pair<BackupItem, Integer>, Pair<BackupItem, Integer>>() {
                    @Override
                    public Pair<BackupItem, Integer> apply(Pair<BackupItem, Integer> item) throws Exception {
                        BackupItem backupItem = item.first;
                        BackupTrack backupTrack = backupItem.mBackupTrack;
                        DocumentFile backupDocument = item.first.mBackupDocument;

                        //**************** JACKET DATA *******************/
                        //Write jacket data
                        String name = String.format(FILENAME_FORMAT, backupTrack.getPrefix());
                        String jacketPath = name + EXT_JPG;
                        DocumentFile jacketDocument = backupItem.getDocumentFile(jacketPath);

                        // Artwork is written only when the track has a jacket URI. For a track
                        // without one, the image FileData is left as it was.
                        if (backupTrack.getMode() == BackupTrack.MODE_CREATE) {
                            if (backupTrack.getJacketFile() != null) {
                                if (jacketDocument == null || !jacketDocument.exists()) {
                                    jacketDocument = backupDocument.createFile(MIME_TYPE_IMAGE_JPEG, jacketPath);
                                    String backupPath = backupDocument.getUri().getPath() + File.separator;
                                    String jacketFile = jacketDocument.getUri().getPath().replace(backupPath, "");
                                    if (!jacketFile.equalsIgnoreCase(jacketPath)) {
                                        Log.i(TAG, "JPEG:" + jacketFile + ", " + jacketDocument.getUri().getPath());
                                        jacketDocument.renameTo(jacketPath);
                                    }
                                }

                                // The jacket is read whole into memory, so the bytes written and
                                // the CRC32 come from the same buffer.
                                InputStream is = mContext.getContentResolver().openInputStream(backupTrack.getJacketFile());
                                byte[] byteJacket = IOUtils.toByteArray(is);
                                OutputStream os = mContext.getContentResolver().openOutputStream(jacketDocument.getUri(), "wt");
                                if (os != null) {
                                    os.write(byteJacket);
                                    os.flush();
                                    os.close();
                                }
                                if (is != null) {
                                    is.close();
                                }

                                CRC32 crc32 = new CRC32();
                                crc32.reset();
                                crc32.update(byteJacket, 0, byteJacket.length);

                                if (backupTrack.getImageFileData() != null) {
                                    backupTrack.getImageFileData().filelist_path = jacketPath;
                                    backupTrack.getImageFileData().filelist_size = byteJacket.length;
                                    backupTrack.getImageFileData().filelist_hash = crc32.getValue();
                                    backupTrack.getImageFileData().filelist_key = "";
                                } else {
                                    backupTrack.setImageFileData(new FileData(jacketPath, byteJacket.length, crc32.getValue(), ""));
                                }
                            }
                        } else if (backupTrack.getMode() == BackupTrack.MODE_DELETE) {
                            if (jacketDocument != null) {
                                jacketDocument.delete();
                                backupItem.removeDocumentFile(jacketPath);
                            }
                        }

                        return item;
                    }
                })

                .map(new Function<Pair<BackupItem, Integer>, Pair<BackupItem, Integer>>() {
                    @Override
                    public Pair<BackupItem, Integer> apply(Pair<BackupItem, Integer> item) throws Exception {
                        BackupItem backupItem = item.first;
                        BackupTrack backupTrack = backupItem.mBackupTrack;
                        DocumentFile backupDocument = item.first.mBackupDocument;

                        //**************** METADATA *******************/
                        //Write metadata
                        String name = String.format(FILENAME_FORMAT, backupTrack.getPrefix());
                        String metaPath = name + EXT_DAT;

                        DocumentFile metaDocument = backupItem.getDocumentFile(metaPath);

                        // Unlike the audio and image entries, the metadata entry keeps its
                        // filelist_key, which a later read of FILELIST.DAT uses to identify the
                        // track.
                        if (backupTrack.getMode() == BackupTrack.MODE_CREATE) {
                            if (metaDocument == null) {
                                metaDocument = backupDocument.createFile("", metaPath);
                            } else if (!metaDocument.exists()) {
                                metaDocument = backupDocument.createFile("", metaPath);
                            }

                            // Metadata is stored encoded with ShareContentEncDec.enContent; the
                            // readers decode it with decContent. Size and CRC32 are taken over the
                            // encoded bytes that were written.
                            byte[] metaByte = ShareContentEncDec.enContent(backupTrack.getMetaData()).getBytes();
                            OutputStream os = mContext.getContentResolver().openOutputStream(metaDocument.getUri(), "wt");
                            if (os != null) {
                                os.write(metaByte);
                                os.flush();
                                os.close();
                            }

                            CRC32 crc32 = new CRC32();
                            crc32.reset();
                            crc32.update(metaByte, 0, metaByte.length);
                            if (backupTrack.getMetaDataFileData() != null) {
                                backupTrack.getMetaDataFileData().filelist_path = metaPath;
                                backupTrack.getMetaDataFileData().filelist_size = metaByte.length;
                                backupTrack.getMetaDataFileData().filelist_hash = crc32.getValue();

                                Log.i(TAG, "====k:" + backupTrack.getMetaDataFileData().filelist_key);
                            } else {
                                backupTrack.setMetaDataFileData(new FileData(metaPath, metaByte.length, crc32.getValue(), ""));
                            }
                        } else if (backupTrack.getMode() == BackupTrack.MODE_DELETE) {
                            if (metaDocument != null) {
                                metaDocument.delete();
                                backupItem.removeDocumentFile(metaPath);
                            }
                        }

                        // The end time is taken after the last of the three file steps, so the
                        // transfer time covers audio, jacket and metadata together.
                        backupItem.mEndTime = System.currentTimeMillis();

                        return item;
                    }
                })

                .map(new Function<Pair<BackupItem, Integer>, Pair<BackupTrack, Integer>>() {
                    @Override
                    public Pair<BackupTrack, Integer> apply(Pair<BackupItem, Integer> item) throws Exception {
                        long time = item.first.mEndTime - item.first.mStartTime;
                        item.first.mBackupTrack.setTransferTime(time);
                        // Percent counts processed tracks against the run's track count: the third
                        // of eight tracks gives 3 * 100 / 8 = 37.
                        int percent = (item.second + 1) * 100 / item.first.mMax;
                        return Pair.create(item.first.mBackupTrack, percent);
                    }
                });

    }


    /**
     * Writes the closing files of a backup after a 500 ms delay, which moves the work onto
     * RxJava's computation scheduler. DISKINFO.DAT and SLIST.DAT are written first and their
     * entries appended to fileDataList; FILELIST.DAT then receives the JSON of the whole list. The
     * three documents must already be in the file map, as execBackupFlowable registers them.
     */
    public Flowable<Boolean> createFileListFlowable(Map<String, DocumentFile> fileMap, List<FileData> fileDataList) {
        return Flowable.just(Pair.create(fileMap, fileDataList))
                .delay(500, TimeUnit.MILLISECONDS)

                .map(new Function<Pair<Map<String, DocumentFile>, List<FileData>>, Boolean>() {
                    @Override
                    public Boolean apply(Pair<Map<String, DocumentFile>, List<FileData>> item) throws Exception {
                        boolean result = true;

                        Map<String, DocumentFile> fileMap = item.first;
                        List<FileData> fileDataList = item.second;
                        CRC32 crc32 = new CRC32();

                        // Each control file's CRC32 and size are computed from the same bytes that
                        // were written.
                        byte[] diskInfoByte = ShareContentEncDec.enContent(new DiscInfoModel(1, true).getJSON()).getBytes();
                        DocumentFile fileDiskInfo = fileMap.get(DISK_INFO_FILE_NAME);
                        OutputStream os = mContext.getContentResolver().openOutputStream(fileDiskInfo.getUri(), "wt");
                        if (os != null) {
                            os.write(diskInfoByte);
                            os.close();
                        }
                        crc32.reset();
                        crc32.update(diskInfoByte, 0, diskInfoByte.length);
                        fileDataList.add(new FileData(DISK_INFO_FILE_NAME, diskInfoByte.length, crc32.getValue(), ""));


                        SearchingCardGenerator sCard = new SearchingCardGenerator(mContext);
                        // The generator output is written unchanged. Both readers of this file
                        // pass the stored text through decContent, and checkUpdateSlistFlowable
                        // decodes fresh generator output the same way before comparing.
                        byte[] playlistByte = sCard.generateSearchingCardBackup().getBytes();
                        DocumentFile fileSearchCard = fileMap.get(SEARCARD_FILE_NAME);
                        os = mContext.getContentResolver().openOutputStream(fileSearchCard.getUri(), "wt");
                        if (os != null) {
                            os.write(playlistByte);
                            os.close();
                        }
                        crc32.reset();
                        crc32.update(playlistByte, 0, playlistByte.length);
                        fileDataList.add(new FileData(SEARCARD_FILE_NAME, playlistByte.length, crc32.getValue(), ""));

                        //Write file list
                        DocumentFile document = fileMap.get(FILE_LIST_FILE_NAME);
                        // FILELIST.DAT is written last so that it includes the entries for
                        // DISKINFO.DAT and SLIST.DAT.
                        Gson gson = new Gson();
                        String str = gson.toJson(fileDataList);
                        os = mContext.getContentResolver().openOutputStream(document.getUri(), "wt");
                        if (os != null) {
                            os.write(str.getBytes());
                            os.close();
                        }

                        return result;
                    }
                });

    }


    /**
     * Restore-side comparison. Each backup track in srcMap whose key is mapped in destMap to a
     * track becomes MODE_NONE; every other one becomes MODE_CREATE and goes into addMap. No
     * prefixes are reassigned, and an empty srcMap emits nothing.
     */
    public Flowable<Pair<Integer, Integer>> compareRestoreDataFlowable(Map<String, BackupTrack> srcMap, Map<String, BackupTrack> destMap, Map<String, BackupTrack> addMap) {
        CompareData compareData = new CompareData();
        compareData.mSrcMap = srcMap;
        compareData.mDestMap = destMap;
        compareData.mAddMap = addMap;

        return Flowable.just(compareData)
                .flatMap(new Function<CompareData, Publisher<Pair<CompareData, Pair<String, BackupTrack>>>>() {
                    @Override
                    public Publisher<Pair<CompareData, Pair<String, BackupTrack>>> apply(CompareData item) throws Exception {
                        // Only addMap is reset here; there is no delete list on the restore side.
                        item.mAddMap.clear();

                        ArrayList<Pair<String, BackupTrack>> listSrc = new ArrayList<>();
                        for (Map.Entry<String, BackupTrack> entry : item.mSrcMap.entrySet()) {
                            listSrc.add(Pair.create(entry.getKey(), entry.getValue()));
                        }

                        Log.i(TAG, "Convert LHM ==> AL size=" + listSrc.size());

                        Flowable<CompareData> flowable1 = Flowable.just(item);
                        Flowable<Pair<String, BackupTrack>> flowable2 = Flowable.fromIterable(listSrc);
                        return Flowable.combineLatest(
                                flowable1,
                                flowable2,
                                new BiFunction<CompareData, Pair<String, BackupTrack>, Pair<CompareData, Pair<String, BackupTrack>>>() {
                                    @Override
                                    public Pair<CompareData, Pair<String, BackupTrack>> apply(CompareData compareData, Pair<String, BackupTrack> pair) throws Exception {
                                        return Pair.create(compareData, pair);
                                    }
                                });
                    }
                })

                .map(new Function<Pair<CompareData, Pair<String, BackupTrack>>, CompareData>() {
                    @Override
                    public CompareData apply(Pair<CompareData, Pair<String, BackupTrack>> result) throws Exception {
                        CompareData item = result.first;
                        String uri = result.second.first;
                        BackupTrack backupTrack = result.second.second;

                        if (item.mDestMap != null && item.mDestMap.containsKey(uri)) {
                            BackupTrack destBackupTrack = item.mDestMap.get(uri);
                            boolean existFile = destBackupTrack != null ? true : false;

                            Log.i(TAG, "isSameRestore=" + existFile + ", " + backupTrack.getPrefix() + ", " + destBackupTrack.getPrefix() + ", " + uri);
                            if (existFile) {
                                //Exist
                                item.mSrcMap.get(uri).setMode(BackupTrack.MODE_NONE);
                            } else {
                                //Not exist
                                item.mAddMap.put(uri, backupTrack);
                                item.mSrcMap.get(uri).setMode(BackupTrack.MODE_CREATE);
                            }
                        } else {
                            //Not found
                            Log.i(TAG, "Not found :" + uri);
                            item.mAddMap.put(uri, backupTrack);
                            item.mSrcMap.get(uri).setMode(BackupTrack.MODE_CREATE);
                        }

                        return item;
                    }
                })

                .map(new Function<CompareData, Pair<CompareData, Integer>>() {
                    @Override
                    public Pair<CompareData, Integer> apply(CompareData item) throws Exception {
                        return Pair.create(item, 0);
                    }
                })

                .scan(new BiFunction<Pair<CompareData, Integer>, Pair<CompareData, Integer>, Pair<CompareData, Integer>>() {
                    @Override
                    public Pair<CompareData, Integer> apply(Pair<CompareData, Integer> first, Pair<CompareData, Integer> last) throws Exception {
                        return Pair.create(last.first, first.second + 1);
                    }
                })

                .map(new Function<Pair<CompareData, Integer>, Pair<Integer, Integer>>() {
                    @Override
                    public Pair<Integer, Integer> apply(Pair<CompareData, Integer> item) throws Exception {
                        Map<String, BackupTrack> srcMap = item.first.mSrcMap;
                        // Percentage of compared tracks, paired with the total so the caller can
                        // show both.
                        int percent = ((item.second + 1) * 100) / srcMap.size();
                        return Pair.create(srcMap.size(), percent);
                    }
                });
    }

    /**
     * Estimates the write rate to the restore target. One mebibyte of random bytes is first
     * written to the files directory outside the timed part; then only the SDWrite move to
     * mDstPath and the delete are timed. As in getBackupByteRateFlowable, the result is 1,048,576
     * divided by the milliseconds, or 40000 when the time is 0.
     */
    public Flowable<Long> getRestoreByteRateFlowable(String mDstPath) {
        return Flowable.just(mDstPath)
                .map(new Function<String, Long>() {
                    @Override
                    public Long apply(String s) throws Exception {
                        int speed = 40000;

                        String internalPath = mContext.getFilesDir().getAbsolutePath();
                        String internalFileName = internalPath + File.separator + DUMMY_FILE_NAME;
                        File dummy = new File(internalFileName);
                        OutputStream os = new FileOutputStream(dummy);

                        Random rand = new Random();
                        byte[] bytes = new byte[1024];

                        for (int i = 0; i < 1024; i++) {
                            rand.nextBytes(bytes);
                            os.write(bytes, 0, 1024);
                        }

                        os.close();

                        long start = System.currentTimeMillis();

                        SDPreference pref = new SDPreference(mAppContext);
                        Uri dstUri = pref.loadUri();
                        String sdPathExternal =  mDstPath + File.separator + DUMMY_FILE_NAME;
                        SDWrite sdWrite = new SDWrite(mAppContext, dstUri);

                        sdWrite.move(internalFileName, sdPathExternal, true);
                        sdWrite.delete(sdPathExternal);

                        long end = System.currentTimeMillis();
                        long time = end - start;
                        if (time > 0) {
                            speed = (int) ((1024 * 1024) / time);
                        }

                        return (long)speed;
                    }
                });
    }


    public Flowable<Integer> creanupRestoreFlowable(boolean isClear, String mAudioPath, String mAudioSDPath) {
        CreanupRestore creanup = new CreanupRestore();
        creanup.mIsClear = isClear;
        creanup.mAudioPath = mAudioPath;
        creanup.mAudioSDPath = mAudioSDPath;


        // Without isClear, a single 100 is emitted and nothing is removed. With it, the search
        // card data are cleared and every local track is removed from MediaStore, the local
        // database and storage one by one, emitting the percentage. After the last track, the SD
        // and internal audio folders are erased.
        return (!isClear)
                ? Flowable.just(100)
                : Flowable.just(creanup)
                    .map(new Function<CreanupRestore, CreanupRestore>() {
                        @Override
                        public CreanupRestore apply(CreanupRestore mCreanup) throws Exception {
                            // The SD writer is built once from the saved tree URI and reused for
                            // every delete.
                            SDPreference pref = new SDPreference(mAppContext);
                            Uri dstUri = pref.loadUri();
                            mCreanup.mSDWrite = new SDWrite(mAppContext, dstUri);

                            //Clear PlayList table
                            Log.i(TAG, "===> PlayList data is clear !!");
                            SearchCardDBManager mSearchCardDBManager = new SearchCardDBManager(mContext);
                            mSearchCardDBManager.clearSearchCardData();

                            mCreanup.mNasDB = new NasContentsDB(mContext);
                            mCreanup.mTrackDataList = mCreanup.mNasDB.getTrackList(null);

                            return mCreanup;
                        }
                    })

                    .flatMap(new Function<CreanupRestore, Publisher<Pair<CreanupRestore, TrackData>>>() {
                        @Override
                        public Publisher<Pair<CreanupRestore, TrackData>> apply(CreanupRestore t) throws Exception {
                            Flowable<CreanupRestore> flowable1 = Flowable.just(t);
                            Flowable<TrackData> flowable2 = Flowable.fromIterable(t.mTrackDataList);
                            return Flowable.combineLatest(
                                    flowable1,
                                    flowable2,
                                    new BiFunction<CreanupRestore, TrackData, Pair<CreanupRestore, TrackData>>() {
                                        @Override
                                        public Pair<CreanupRestore, TrackData> apply(CreanupRestore t1, TrackData t2) throws Exception {
                                            return Pair.create(t1, t2);
                                        }
                                    });
                        }
                    })

                    .map(new Function<Pair<CreanupRestore, TrackData>, Pair<Pair<CreanupRestore, TrackData>, Integer>>() {
                        @Override
                        public Pair<Pair<CreanupRestore, TrackData>, Integer> apply(Pair<CreanupRestore, TrackData> t) throws Exception {
                            return Pair.create(t, 0);
                        }
                    })

                    .scan(new BiFunction<Pair<Pair<CreanupRestore, TrackData>, Integer>, Pair<Pair<CreanupRestore, TrackData>, Integer>, Pair<Pair<CreanupRestore, TrackData>, Integer>>() {
                        @Override
                        public Pair<Pair<CreanupRestore, TrackData>, Integer> apply(Pair<Pair<CreanupRestore, TrackData>, Integer> first, Pair<Pair<CreanupRestore, TrackData>, Integer> last) throws Exception {
                            return Pair.create(last.first, first.second + 1);
                        }
                    })

                    .map(new Function<Pair<Pair<CreanupRestore, TrackData>, Integer>, Integer>() {
                        @Override
                        public Integer apply(Pair<Pair<CreanupRestore, TrackData>, Integer> t) throws Exception {
                            CreanupRestore mCreanup = t.first.first;
                            TrackData trackData = t.first.second;

                            // A failure for one track is logged and the loop goes on with the
                            // next, so a single undeletable file does not stop the cleanup.
                            try {
                                //Remove Database MediaStore
                                mContext.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=" + trackData.TrackId, null);

                                //Delete NasContentDB
                                mCreanup.mNasDB.deleteTrack(null, trackData.DBTrackId, NasContentsDB.db_type.type_local, false);

                                //Delete audio
                                String audioPath = trackData.localDirPath + File.separator + trackData.localFilePath;
                                mCreanup.mSDWrite.delete(audioPath);
                                Log.i(TAG,"--->delete:" + audioPath);
                            } catch (Exception e){
                                Log.e(TAG,"deleteContents:"+e);
                            }

                            // Folder erasure waits for the last track. With no tracks in the
                            // database no item is emitted, so the folders are not erased and the
                            // stream completes without a percentage.
                            if (t.second + 1 == mCreanup.mTrackDataList.size()) {
                                //Delete all in SD-CARD folder
                                if (SDUtil.checkSDExist(mAppContext)) {
                                    RestoreFileUtils.EraseAllFileOfSDCard(mAppContext, mCreanup.mSDWrite, mCreanup.mAudioSDPath);
                                }

                                //Delete all in body folder
                                RestoreFileUtils.EraseAllFile(mAppContext, mCreanup.mAudioPath);
                            }


                            return (t.second + 1) * 100 / mCreanup.mTrackDataList.size();
                        }
                    });
    }


    /**
     * Restores backup tracks into the local or SD audio folder. Each MODE_CREATE track is copied
     * to a temporary file, converted when it is CAF, copied into a numbered album folder, recorded
     * in the journal database and scanned. After the last track, or when space runs low, album
     * rows are written for every album seen.
     */
    public Flowable<Pair<BackupTrack, Integer>> execRestoreFlowable(Uri mUri, Map<String, DocumentFile> fileMap, boolean isClear, boolean isSDCard, String audioPath, String audioSDPath, List<BackupTrack> trackList) {
        ExecRestore execRestore = new ExecRestore();
        execRestore.mUri = mUri;
        execRestore.mFileMap = fileMap;
        execRestore.mIsClear = isClear;
        execRestore.mIsSDCard = isSDCard;
        execRestore.mAudioPath = audioPath;
        execRestore.mAudioSDPath = audioSDPath;
        execRestore.mRestoreTrackList = trackList;
        execRestore.mAlbumMap = new HashMap<>();

        return Flowable.just(execRestore)
                .map(new Function<ExecRestore, ExecRestore>() {
                    @Override
                    public ExecRestore apply(ExecRestore execRestore) throws Exception {
                        // A clearing restore treats every backup track as new. Otherwise the list
                        // is cut down in place to the MODE_CREATE tracks chosen by
                        // compareRestoreDataFlowable, so the caller's list changes too.
                        if (execRestore.mIsClear) {
                            //restore every track
                            for (BackupTrack backupTrack : execRestore.mRestoreTrackList) {
                                backupTrack.setMode(BackupTrack.MODE_CREATE);
                            }
                        } else {
                            ArrayList<BackupTrack> listBackupTrack = new ArrayList<>();
                            for (BackupTrack backupTrack : execRestore.mRestoreTrackList) {
                                if (backupTrack.getMode() == BackupTrack.MODE_CREATE) {
                                    listBackupTrack.add(backupTrack);
                                }
                            }
                            execRestore.mRestoreTrackList.clear();
                            execRestore.mRestoreTrackList.addAll(listBackupTrack);
                        }

                        return execRestore;
                    }
                })

                .flatMap(new Function<ExecRestore, Publisher<Pair<ExecRestore, BackupTrack>>>() {
                    @Override
                    public Publisher<Pair<ExecRestore, BackupTrack>> apply(ExecRestore execRestore) throws Exception {
                        Flowable<ExecRestore> flowable1 = Flowable.just(execRestore);
                        Flowable<BackupTrack> flowable2 = Flowable.fromIterable(execRestore.mRestoreTrackList);
                        return Flowable.combineLatest(
                                flowable1,
                                flowable2,
                                new BiFunction<ExecRestore, BackupTrack, Pair<ExecRestore, BackupTrack>>() {
                                    @Override
                                    public Pair<ExecRestore, BackupTrack> apply(ExecRestore execRestore, BackupTrack backupTrack) throws Exception {
                                        return Pair.create(execRestore, backupTrack);
                                    }
                                });
                    }
                })

                .map(new Function<Pair<ExecRestore, BackupTrack>, Pair<Pair<ExecRestore, BackupTrack>, Integer>>() {
                    @Override
                    public Pair<Pair<ExecRestore, BackupTrack>, Integer> apply(Pair<ExecRestore, BackupTrack> item) throws Exception {
                        return Pair.create(item, 0);
                    }
                })

                .scan(new BiFunction<Pair<Pair<ExecRestore, BackupTrack>, Integer>, Pair<Pair<ExecRestore, BackupTrack>, Integer>, Pair<Pair<ExecRestore, BackupTrack>, Integer>>() {
                    @Override
                    public Pair<Pair<ExecRestore, BackupTrack>, Integer> apply(Pair<Pair<ExecRestore, BackupTrack>, Integer> first, Pair<Pair<ExecRestore, BackupTrack>, Integer> last) throws Exception {
                        return Pair.create(last.first, first.second + 1);
                    }
                })

                .map(new Function<Pair<Pair<ExecRestore, BackupTrack>, Integer>, Pair<BackupTrack, Integer>>() {
                    @Override
                    public Pair<BackupTrack, Integer> apply(Pair<Pair<ExecRestore, BackupTrack>, Integer> item) throws Exception {
                        ExecRestore execRestore = item.first.first;
                        BackupTrack restoreTrack = item.first.second;

                        boolean isNoSpace = false;
                        if (restoreTrack.getMode() == BackupTrack.MODE_CREATE) {
                            long start = System.currentTimeMillis();


                            // The stored extension is normalised: .FLA becomes .flac and .CAF
                            // becomes .caf, and anything else is used as stored.
                            String exten = restoreTrack.getFileExtension(restoreTrack.getAudioFileData().filelist_path);

                            if (exten.equalsIgnoreCase(".FLA")) {
                                exten = EXT_FLAC;
                            } else if (exten.equalsIgnoreCase(".CAF")) {
                                exten = EXT_CAF;
                            }

                            // Tracks read from a keyed listing have no metadata yet, so the
                            // prefix's .DAT file is read and decoded here. If that file is
                            // missing, only an error is logged.
                            if (TextUtils.isEmpty(restoreTrack.getMetaData())) {
                                String name = String.format(FILENAME_FORMAT, restoreTrack.getPrefix());
                                String metaPath = name + EXT_DAT;
                                DocumentFile metaDocument = execRestore.getDocumentFile(metaPath);
                                if (metaDocument != null) {
                                    InputStream is = mContext.getContentResolver().openInputStream(metaDocument.getUri());
                                    if (is != null) {
                                        String contents = IOUtils.toString(is);
                                        is.close();
                                        restoreTrack.setMetaData(ShareContentEncDec.decContent(contents));
                                        Log.i(TAG, "==>Info/READ MetaData=" + metaPath);
                                    }
                                } else {
                                    Log.i(TAG, "==>Err/READ MetaData=" + metaPath);
                                }
                            }

                            // The CAF check that chose the conversion also picks mode "0" for
                            // parsing; other extensions parse with "1", matching
                            // getBackedUpDataFromBackupFolderFlowable.
                            MetaDataInfo metaDataInfo = RestoreFileUtils.getMetaDataInfo(restoreTrack.getMetaData(), (exten.equalsIgnoreCase(EXT_CAF) ? "0" : "1"));

                            //Set album
                            TrackData trackData = new TrackData();
                            trackData.Title = metaDataInfo.getTrackInfo().getTrackTitle();
                            String no = metaDataInfo.getTrackInfo().getTrackNo();
                            // A track number such as "3/12" is cut at the slash, giving 3.
                            String arr[] = no.split("/");
                            trackData.TrackNo = Integer.parseInt((arr.length > 0) ? arr[0] : no);
                            String artist = metaDataInfo.getTrackInfo().getArtist();
                            // An empty artist is stored as MediaStore.UNKNOWN_STRING.
                            trackData.Artist = TextUtils.isEmpty(artist) ? MediaStore.UNKNOWN_STRING : artist;
                            String albumName = metaDataInfo.getAlbumInfo().getAlbumName();
                            // Album entries are keyed by album name alone, so tracks from two
                            // albums with the same name are grouped together.
                            if (!execRestore.mAlbumMap.containsKey(albumName)) {
                                execRestore.mAlbumMap.put(albumName, new AlbumData());
                                execRestore.mAlbumMap.get(albumName).AlbumName = albumName;
                                execRestore.mAlbumMap.get(albumName).AlbumArtist = metaDataInfo.getAlbumInfo().getAlbumAtist();
                            }
                            execRestore.mAlbumMap.get(albumName).listTrack.add(trackData);

                            //add Kana info
                            CDJournalDB db = new CDJournalDB(mContext);
                            // The album, artist and song rows are written as each track is
                            // restored, before its file is copied.
                            db.inputReleaseDateData(null,
                                    metaDataInfo.getAlbumInfo().getAlbumName(),
                                    metaDataInfo.getAlbumInfo().getAlbumAtist(),
                                    metaDataInfo.getAlbumInfo().getKanaInfor(),
                                    metaDataInfo.getAlbumInfo().getReleaseDate(),
                                    metaDataInfo.getAlbumInfo().getIsUserInputKana(),
                                    metaDataInfo.getAlbumInfo().getIsUserInputRelease(),
                                    "",
                                    true);
                            db.inputArtistKanaTable(null,
                                    metaDataInfo.getAlbumInfo().getAlbumAtist(),
                                    metaDataInfo.getAlbumInfo().getArtistKanaInfor(),
                                    metaDataInfo.getAlbumInfo().getArtistUserInputKana(),
                                    true);
                            db.inputSongKanaTable(null,
                                    metaDataInfo.getAlbumInfo().getAlbumAtist(),
                                    metaDataInfo.getTrackInfo().getTrackTitle(),
                                    metaDataInfo.getTrackInfo().getSongTitleKanaInfor(),
                                    metaDataInfo.getTrackInfo().getSongTitleUserInputKana(),
                                    metaDataInfo.getTrackInfo().getSongReleaseDate(),
                                    metaDataInfo.getTrackInfo().getSongUserInputReleaseDate(),
                                    metaDataInfo.getAlbumInfo().getAlbumName(),
                                    true);

                            // Track 3 by A from album B titled C gives "03 A_B_C" before
                            // sanitizing, with the result limited to 240 characters.
                            String baseName = String.format("%02d %s_%s_%s",
                                    RestoreFileUtils.convertStringToInteger(metaDataInfo.getTrackInfo().getTrackNo()),
                                    metaDataInfo.getTrackInfo().getArtist(),
                                    metaDataInfo.getAlbumInfo().getAlbumName(),
                                    metaDataInfo.getTrackInfo().getTrackTitle());
                            baseName = MiscFunc.SanitizeFilename(baseName, 240);

                            Log.i(TAG, "===> basename=" + baseName);
                            File fileDst = null;
                            String destDirPath = null;
                            // Folders are tried as RS000000_ plus the sanitized album name, then
                            // RS000001_, and so on. The first folder that does not yet hold this
                            // track's file name is used, so tracks of one album share a folder
                            // until a name repeats.
                            for (int i = 0; i < 1000000; i++) {
                                String index = "RS" + String.format("%06d", i) + "_";
                                String dstDirName = MiscFunc.SanitizeFilename((index + metaDataInfo.getAlbumInfo().getAlbumName()), 100);

                                String sdPath = "";
                                if (execRestore.mIsSDCard) {
                                    sdPath = execRestore.mAudioSDPath + File.separator + dstDirName;
                                } else {
                                    sdPath = execRestore.mAudioPath + File.separator + dstDirName;
                                }
                                destDirPath = sdPath;
                                fileDst = new File(sdPath, baseName + exten);

                                if (!fileDst.exists()) {
                                    Log.i(TAG, "====>>> filedst:" + fileDst.getAbsolutePath());
                                    break;
                                }
                            }
                            // audioResult is the final destination path; a successful CAF
                            // conversion replaces only its extension.
                            String audioResult = fileDst.getAbsolutePath();

                            //Write audio to internal
                            File tempSong = null;
                            // The track is first copied into the files directory under its
                            // recorded backup name, and readDocumentFileToRestore checks that the
                            // path stays inside that directory.
                            String tempSongPath = mContext.getFilesDir().toString() + File.separator + restoreTrack.getAudioFileData().filelist_path;
                            DocumentFile audioDocumentSrc = execRestore.getDocumentFile(restoreTrack.getAudioFileData().filelist_path);
                            tempSong = USBDataGenerator.this.readDocumentFileToRestore(audioDocumentSrc, tempSongPath);


                            //checks if the format is caf; change format
                            File tempBitmap = null;
                            // CAF audio is converted with tags taken from the metadata: AAC to
                            // .m4a and ALAC to .flac. On success (code 0) audioResult takes the
                            // new extension, the temporary CAF and its artwork are deleted and
                            // the converted file replaces tempSong. A failed conversion or any
                            // other format leaves the CAF unconverted.
                            if (exten.equalsIgnoreCase(EXT_CAF)) {
                                // Artwork is copied beside the temporary audio and its path is
                                // handed to the converter through the track info. The copy is
                                // removed only after a successful conversion.
                                if (restoreTrack.getImageFileData() != null && restoreTrack.getImageFileData().filelist_path != null) {
                                    //Write artwork to internal
                                    String tempJacketPath = mContext.getFilesDir().toString() + File.separator + restoreTrack.getImageFileData().filelist_path;
                                    DocumentFile imageDocument = execRestore.getDocumentFile(restoreTrack.getImageFileData().filelist_path);
                                    tempBitmap = USBDataGenerator.this.readDocumentFileToRestore(imageDocument, tempJacketPath);

                                    metaDataInfo.getTrackInfo().setArtWorkPath(tempJacketPath);
                                }

                                if (!TextUtils.isEmpty(tempSongPath)) {

                                    String mAlbum = metaDataInfo.getAlbumInfo().getAlbumName();
                                    String mArtist = metaDataInfo.getTrackInfo().getArtist();
                                    String mTitle = metaDataInfo.getTrackInfo().getTrackTitle();
                                    String mGenre = metaDataInfo.getTrackInfo().getGenre();
                                    String mJacketUrl = metaDataInfo.getTrackInfo().getJacketUrl();
                                    String mYear = metaDataInfo.getAlbumInfo().getYear();
                                    String mGnid = metaDataInfo.getTrackInfo().getGnid();
                                    String mGnxd = metaDataInfo.getTrackInfo().getGnxd();
                                    // Missing numbers default to 0. The total is raised to at
                                    // least the track number and the disc number to at least 1, so
                                    // track 5 with no total is tagged 5 of 5 on disc 1.
                                    int mTrackNo = !TextUtils.isEmpty(metaDataInfo.getTrackInfo().getTrackNo()) ? trackData.TrackNo : 0;
                                    int mTrackTotal = !TextUtils.isEmpty(metaDataInfo.getAlbumInfo().getTrackTotalNo()) ? Integer.valueOf(metaDataInfo.getAlbumInfo().getTrackTotalNo()) : 0;
                                    int mDiskNo = !TextUtils.isEmpty(metaDataInfo.getAlbumInfo().getDisNo()) ? Integer.valueOf(metaDataInfo.getAlbumInfo().getDisNo()) : 0;
                                    int mDiskTotal = !TextUtils.isEmpty(metaDataInfo.getAlbumInfo().getDisTotalNo()) ? Integer.valueOf(metaDataInfo.getAlbumInfo().getDisTotalNo()) : 0;

                                    if (mTrackTotal < mTrackNo) {
                                        mTrackTotal = mTrackNo;
                                    }

                                    if (mDiskNo <= 0) {
                                        mDiskNo = 1;
                                    }
                                    // Default bitrate passed to the AAC conversion when the
                                    // metadata gives none.
                                    int bitrate = 128100;
                                    if (!TextUtils.isEmpty(metaDataInfo.getTrackInfo().getBitrate())) {
                                        bitrate = Integer.parseInt(metaDataInfo.getTrackInfo().getBitrate());
                                    }
                                    String compile = metaDataInfo.getAlbumInfo().getCompilation();
                                    boolean mCompilation = (compile.equals("1")) ? true : false;

                                    Log.i(TAG, "metaTrackNo=" + mTrackNo + ", metaTrackTotal=" + mTrackTotal + ", metaDiskNo=" + mDiskNo + ", metaDiskTotal=" + mDiskTotal + ", bitrate=" + bitrate);

                                    // The converted file is written beside the temporary CAF in
                                    // the files directory, named by convertFileExtension.
                                    String destDir = tempSong.getParentFile().getAbsolutePath();
                                    CodecConverter mConverter = new CodecConverter(null);
                                    int code = CONVERT_FILE_ERROR;
                                    String destFile = null;

                                    if (metaDataInfo.getTrackInfo().getAvFormat().equals(FILE_FOMART_ACC)) {
                                        String ext = EXT_M4A;
                                        metaDataInfo.getTrackInfo().setAvFileType(AV_TYPE_M4A);
                                        destFile = destDir + File.separator + convertFileExtension(tempSong.getName(), EXT_CAF, ext);
                                        audioResult = fileDst.getParent() + File.separator + convertFileExtension(fileDst.getName(), EXT_CAF, ext);
                                        code = mConverter.startConvertCaf2M4aWithMeta(tempSongPath, destFile, 0, bitrate, mAlbum, mArtist, mTitle, mGenre, mJacketUrl, mYear, mGnid, mGnxd, mTrackNo, mTrackTotal, mDiskNo, mDiskTotal, mCompilation);
                                    } else if (metaDataInfo.getTrackInfo().getAvFormat().equals(FILE_FOMART_ALAC)) {
                                        String ext = EXT_FLAC;
                                        metaDataInfo.getTrackInfo().setAvFomart(FILE_FOMART_FLAC);
                                        metaDataInfo.getTrackInfo().setAvFileType(AV_TYPE_FLAC);
                                        destFile = destDir + File.separator + convertFileExtension(tempSong.getName(), EXT_CAF, ext);
                                        audioResult = fileDst.getParent() + File.separator + convertFileExtension(fileDst.getName(), EXT_CAF, ext);
                                        code = mConverter.startConvertAlac2FlacWithMeta(tempSongPath, destFile, mAlbum, mArtist, mTitle, mGenre, mJacketUrl, mYear, mTrackNo, mTrackTotal, mDiskNo, mDiskTotal, mCompilation ? 1 : 0, mGnid, mGnxd);
                                    }

                                    if (code == 0) {
                                        if ( tempBitmap != null )   tempBitmap.delete();
                                        tempSong.delete();
                                        tempSong = new File(destFile);
                                        tempSongPath = tempSong.getAbsolutePath();
                                    } else {
                                        audioResult = fileDst.getAbsolutePath();
                                    }


                                }
                            }

                            //Save toc file
                            String tocPath = mContext.getFilesDir().toString() + File.separator + ".toc";
                            // A non-empty TOC is written to files/.toc and copied as .toc next to
                            // the restored audio. An empty one writes nothing.
                            String tocStr = metaDataInfo.getAlbumInfo().getToc();
                            if (tocStr != null && !tocStr.equalsIgnoreCase("")) {
                                MiscFunc.FileWrite(tocPath, tocStr.getBytes());
                            }

                            //Copy to SD card or internal
                            if (execRestore.mIsSDCard) {
                                // SD targets are written through SDWrite with the saved tree URI,
                                // creating the album folder first. Internal targets use plain
                                // directory creation and file copies.
                                Log.i(TAG, "Info/Copy to SD card !!");
                                SDPreference pref = new SDPreference(mAppContext);
                                Uri dstUri = pref.loadUri();
                                SDWrite sdWrite = new SDWrite(mAppContext, dstUri);

                                String sdPath = fileDst.getParent();

                                sdWrite.mkdirs(sdPath);
                                Log.i(TAG, "[mkdir(SD)]:" + sdPath);

                                sdWrite.copy(tempSongPath, audioResult, true);
                                Log.i(TAG, "[cp(SD)]:" + tempSongPath + " ==> " + audioResult);

                                if (tocStr != null && !tocStr.equalsIgnoreCase("")) {
                                    sdWrite.copy(tocPath, sdPath + File.separator + ".toc", true);
                                }
                            } else {
                                Log.i(TAG, "Info/Copy to internal storage !!");

                                fileDst.getParentFile().mkdirs();

                                Log.i(TAG, "[mkdir]:" + fileDst.getParentFile());

                                MiscFunc.CopyFile(tempSongPath, audioResult);

                                Log.i(TAG, "[cp]:" + tempSongPath + " ==> " + audioResult);

                                if (tocStr != null && !tocStr.equalsIgnoreCase("")) {
                                    MiscFunc.CopyFile(tocPath, destDirPath + File.separator + ".toc");
                                }

                            }

                            //remove the temporary audio file
                            tempSong.delete();


                            //Scanner
                            MediaScannerConnection.scanFile(mAppContext,
                                    new String[]{audioResult},
                                    null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        // Runs when the scanner has finished this file, letting
                                        // the waiting restore thread continue.
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            Log.i(TAG, "Scanned;" + path+"-> uri=" + uri);
                                            m_semaphore.release();
                                        }
                                    });
                            // The transfer time is taken before the wait, so scan time is
                            // excluded. The wait ends when the callback releases the semaphore or
                            // after ten seconds; a permit released after a timeout stays
                            // available, so the next track's wait can return at once.
                            restoreTrack.setTransferTime(System.currentTimeMillis() - start);
                            m_semaphore.tryAcquire( 10, TimeUnit.SECONDS);

                            //Is storage space insufficient ?
                            long lSize = -1;
                            // Free space on the target folder, where a negative result skips the
                            // check. With 99 MB left, 99 < 100 marks the run as out of space.
                            if (execRestore.mIsSDCard) {
                                lSize = MiscFunc.GetStorageFreeSize(execRestore.mAudioSDPath);
                            } else {
                                lSize = MiscFunc.GetStorageFreeSize(execRestore.mAudioPath);
                            }
                            if (lSize >= 0 && lSize / MB_IN_BYTE < MINIMUM_SIZE_RESTORE) {
                                isNoSpace = true;
                            }
                        }

                        // Album rows are written on the last track, or as soon as space runs out
                        // and before the ENOSPC exception below ends the stream, so albums already
                        // restored are still recorded.
                        if (item.first.first.mRestoreTrackList.size() == item.second + 1 || isNoSpace) {
                            NasContentsDB nasDB = new NasContentsDB(mContext);
                            for (Map.Entry<String, AlbumData> entry : execRestore.mAlbumMap.entrySet()) {
                                // Tracks are ordered by number, and each title and artist is
                                // appended to the album name to form the key passed to
                                // inputAlbumArtist, for example B_T1_A1_T2_A2.
                                Collections.sort(entry.getValue().listTrack, new Comparator<TrackData>() {
                                    @Override
                                    public int compare(TrackData t1, TrackData t2) {
                                        return t1.TrackNo - t2.TrackNo;
                                    }
                                });

                                StringBuilder sb = new StringBuilder(entry.getValue().AlbumName);
                                for (TrackData info : entry.getValue().listTrack) {
                                    sb.append("_").append(info.Title).append("_").append(info.Artist);
                                }
                                nasDB.inputAlbumArtist(null, sb.toString(), entry.getValue().AlbumName, entry.getValue().AlbumArtist, true);
                            }
                        }


                        // Percent of the list processed, counting tracks whether or not they were
                        // MODE_CREATE.
                        int percent = (item.second + 1) * 100 / item.first.first.mRestoreTrackList.size();
                        Pair<BackupTrack, Integer> result = Pair.create(item.first.second, percent);

                        // The error is thrown after the album rows are written. The subscriber
                        // receives an Exception with message ENOSPC instead of this track's
                        // progress.
                        if (isNoSpace) {
                            throw new Exception("ENOSPC");
                        }

                        return result;
                    }
                });
    }


    /**
     * After a one-second delay, decodes SLIST.DAT from the backup and restores its search card
     * data. A missing file is skipped, and true is emitted either way.
     */
    public Flowable<Boolean> execRestorePlayListFlowable(Map<String, DocumentFile> fileMap) {
        return Flowable.just(fileMap)
                .delay(1000, TimeUnit.MILLISECONDS)

                .map(new Function<Map<String, DocumentFile>, Boolean>() {
                    @Override
                    public Boolean apply(Map<String, DocumentFile> fileMap) throws Exception {
                        DocumentFile sListDocument = fileMap.get(SEARCARD_FILE_NAME);
                        if ( sListDocument != null && sListDocument.exists() ) {
                            InputStream is = mContext.getContentResolver().openInputStream(sListDocument.getUri());
                            if (is != null) {
                                String sList_str = IOUtils.toString(is);
                                is.close();
                                sList_str = ShareContentEncDec.decContent(sList_str);
                                RestoreDBUtils dbUtils = new RestoreDBUtils(mContext);
                                dbUtils.restoreSearchCardDataForUSB(sList_str);
                                Log.i(TAG, "==== restore playlist :" + sList_str);
                            }
                        }



                        return true;
                    }
                });
    }


    /**
     * Scans every file one folder level below folderPath and emits each path as the scanner
     * reports it. .toc files and files lying directly in folderPath are skipped. The stream
     * completes when the callback count, kept in the shared mScanFileCount, reaches the number of
     * files.
     */
    public Flowable<String> execMediaScannerConnectionScanFileFlowable(String folderPath) {

        return Flowable.create(new FlowableOnSubscribe<String>() {
            @Override
            public void subscribe(FlowableEmitter<String> emitter) throws Exception {
                mScanFileCount = 0;

                File folder = new File(folderPath);
                File[] files = folder.listFiles();

                ArrayList<String> filesTemp = new ArrayList<>();
                for (int loop = 0; loop < files.length; loop++) {
                    if (emitter.isCancelled()) {
                        break;
                    }
                    // Only subfolders are opened, and only their immediate files are taken; deeper
                    // folders are not walked.
                    if (files[loop].isDirectory() ) {
                        File[] songs = files[loop].listFiles();
                        for (int i = 0; i < songs.length; i++) {
                            if (!songs[i].getName().equals(".toc")) {
                                filesTemp.add(songs[i].getAbsolutePath());
                            }
                        }
                    }
                }

                final int listSize = filesTemp.size();

                Log.i(TAG, "scanFile count:" + listSize);

                if (listSize == 0) {
                    // nothing to scan; no scan callback would ever complete the stream
                    emitter.onComplete();
                    return;
                }

                MediaScannerConnection.scanFile(mAppContext,
                        filesTemp.toArray(new String[filesTemp.size()]),
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i(TAG, "Scanned;" + path+"-> uri=" + uri);

                                // Callbacks arrive on the scanner's thread. The BUFFER strategy
                                // holds emitted paths until the subscriber takes them.
                                emitter.onNext(path);
                                mScanFileCount++;

                                if (mScanFileCount == listSize) {
                                    emitter.onComplete();
                                }
                            }
                        });
            }
        }, BackpressureStrategy.BUFFER);
    }
}
