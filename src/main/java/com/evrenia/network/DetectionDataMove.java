/*
 * Detects whether stored audio data has moved and repairs leftover ".toc" marker files. Detection
 * runs two scans in parallel on new threads and joins their results. One scan checks that the
 * database's local track files still exist. The other pairs folders under "cdreco" on external
 * storage, where a folder holds nothing but a ".toc" file, with same-named "cdreco" folders on the
 * SD card that lack one. The shared ControlTable keeps the run flag, the persisted detection time,
 * the update flag and the folder map that moveTocFileFlowable later drains.
 */
package com.evrenia.network;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;

import io.reactivex.Flowable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import jp.wellavio.sdcardlib.business.usecase.SDRead;
import jp.wellavio.sdcardlib.business.usecase.SDWrite;
import jp.wellavio.sdcardlib.data.storage.SDPreference;

import org.reactivestreams.Publisher;

public class DetectionDataMove {
    private static final String TAG = DetectionDataMove.class.getSimpleName();
    /**
     * Holds all state shared between the detection threads and the later move call; its methods
     * are synchronized so the zip combiner and the callers can touch it concurrently.
     */
    private ControlTable mCtlTbl = new ControlTable();

    public DetectionDataMove(Context context) {
        mCtlTbl.setContext(context);
    }

    /**
     * Sends each message as one "detection_data_move" event and submits it at once, tagged with
     * the caller's uuid.
     */
    private void recordAnalytics(final String strLog, String uuid) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("log", strLog);
        paramsMap.put("uuid", uuid);
        MyApplication.getMyApplication().analyticsManager.recordLog("detection_data_move", paramsMap, null);
        MyApplication.getMyApplication().analyticsManager.submitLog();
    }

    /** --------------------------------------------------------------------------------------------
     * DetectionDataMove invoke method.
     * -------------------------------------------------------------------------------------------*/
    public void setExecuteDetection(boolean execute) {
        mCtlTbl.setExecuteDetection(execute);
    }

    public boolean getExecuteDetection() {
        return mCtlTbl.getExecuteDetection();
    }

    public boolean isUpdate() {
        return mCtlTbl.isUpdate();
    }

    /**
     * Stamps the current time and clears the flag. getExecuteDetection still reports true for the
     * next 24 hours because of that stamp.
     */
    public void resetDetection() {
        mCtlTbl.updateDetectionTime(System.currentTimeMillis());
        mCtlTbl.setExecuteDetection(false);
    }

    /** --------------------------------------------------------------------------------------------
     * Detection internal method
     * -------------------------------------------------------------------------------------------*/
    private boolean checkDBItemPathInfo(Context context, String uuid) {
        NasContentsDB nasContentsDB = new NasContentsDB(context);
        // Stops at the first locally sourced track whose file is missing, so at most one analytics
        // event is sent per run.
        List<TrackData> list = nasContentsDB.getTrackListForDetectionDataMove(null);

        boolean need_update = false;
        if (list != null) {
            for (TrackData data : list) {
                if (data.sources.get(TrackData.SOURCE_LOCAL) == true &&
                        !TextUtils.isEmpty(data.localDirPath) &&
                        !TextUtils.isEmpty(data.localFilePath)) {
                    File f = new File(data.localDirPath, data.localFilePath);
                    if (f.exists() == false) {
                        // The message walks up from the missing file until it reaches a folder
                        // named "storage" or the root. For example,
                        // /storage/emulated/0/Music/a.flac gives
                        // "path=/storage/emulated/0/Music/a.flac=false, Music=..., 0=...,
                        // emulated=...", showing which ancestor vanished.
                        String info = "path="+f.getAbsolutePath()+"="+f.exists();

                        File file = f.getParentFile();
                        while (file != null && !file.getName().equals("storage")) {
                            info += ", "+file.getName()+"="+file.exists();
                            file = file.getParentFile();
                        }
                        Log.i(TAG, info);

                        recordAnalytics(info, uuid);
                        need_update = true;
                        break;
                    }
                }
            }
        }
        return need_update;
    }

    /**
     * Recurses depth first into every visible directory except "Android" and collects every direct
     * child, file or folder, of any directory named "cdreco". For example, /x/cdreco/Album1 and
     * /x/cdreco/.toc are both returned. An unreadable directory yields an empty list.
     */
    private List<File> searchCDRecoFolder(File src) {
        List<File> reco_folder_list = new ArrayList<File>();
        File[] files = src.listFiles();
        if (files == null) {
            return reco_folder_list;
        }
        for (File f : files) {
            if (f.isDirectory() && !f.isHidden() && !f.getName().equals("Android")) {
                List<File> tmp_folder_list = searchCDRecoFolder(f);
                if (tmp_folder_list.size() > 0) {
                    reco_folder_list.addAll(tmp_folder_list);
                }
            }
            // The check is on the parent's name, so it adds each child of a "cdreco" folder,
            // including hidden files and the "Android" folder that the recursion skips.
            if (src.getName().equals("cdreco")) {
                reco_folder_list.add(f);
            }
        }
        return reco_folder_list;
    }

    private Map<String, String> getRemainTocFile(Context context, String uuid) {
        Map<String, String> toc_map = new HashMap<>();

        String pc_dir = Environment.getExternalStorageDirectory().getPath();
        if (!TextUtils.isEmpty(pc_dir)) {
            ArrayList<File> reco_folder_list = new ArrayList<>();
            List<File> file_list = searchCDRecoFolder(new File(pc_dir));
            for (File file : file_list) {
                File[] list = file.listFiles();
                // Keeps only folders whose single entry is a hidden file named ".toc", matched
                // case-insensitively. A folder with a .toc plus any other entry is ignored.
                if (list != null && list.length == 1 && list[0].isFile() && list[0].isHidden() && list[0].getName().equalsIgnoreCase(".toc")) {
                    reco_folder_list.add(file);
                }
            }

            if (reco_folder_list.size() > 0) {
                SDRead sdRead = new SDRead();
                String sd_dir = sdRead.getSDMountDir(context);
                if (!TextUtils.isEmpty(sd_dir)) {
                    List<File> source_folder_list = searchCDRecoFolder(new File(sd_dir));
                    for (File source : source_folder_list) {
                        // Matches by folder name only, so one SD folder can match several external
                        // folders. Later puts overwrite earlier ones, and the last match wins.
                        for (File destination : reco_folder_list) {
                            if (source.getName().equals(destination.getName())) {
                                File toc = new File(source.getAbsolutePath(), ".toc");
                                // An SD folder that already has a ".toc" is left out of the map,
                                // so it is never overwritten.
                                if (!toc.exists()) {
                                    Log.i(TAG, "Info/Same folder:" + source.getName());
                                    toc_map.put(source.getAbsolutePath(), destination.getAbsolutePath());
                                }
                            }
                        }
                    }
                }

                if (toc_map.size() > 0) {
                    recordAnalytics("Need to move TOC's count : " + toc_map.size(), uuid);
                }
            }
        }

        return toc_map;
    }

    /** --------------------------------------------------------------------------------------------
     * Detection implement method
     * -------------------------------------------------------------------------------------------*/
    public Flowable<Pair<Boolean, Map<String, String>>> detectionDataMoveFlowable(Context context, String uuid) {
        // The flag, timestamp and cleared map are set when the Flowable is built, before any
        // subscription, so getExecuteDetection reports true from this moment.
        mCtlTbl.setExecuteDetection(true);
        mCtlTbl.updateDetectionTime(System.currentTimeMillis());
        mCtlTbl.clearTocMap();

        return Flowable.just(context).flatMap(new Function<Context, Publisher<Pair<Boolean, Map<String, String>>>>() {
            @Override
            public Publisher<Pair<Boolean, Map<String, String>>> apply(Context context) throws Exception {
                // Each scan runs on its own new thread, and zip waits for both before combining.
                return Flowable.zip(Flowable.just(context).subscribeOn(Schedulers.newThread()).map(new Function<Context, Boolean>() {
                    @Override
                    public Boolean apply(Context context) throws Exception {
                        return checkDBItemPathInfo(context, uuid);
                    }
                }), Flowable.just(context).subscribeOn(Schedulers.newThread()).map(new Function<Context, Map<String, String>>() {
                    @Override
                    public Map<String, String> apply(Context context) throws Exception {
                        return getRemainTocFile(context, uuid);
                    }
                }), new BiFunction<Boolean, Map<String, String>, Pair<Boolean, Map<String, String>>>() {
                    @Override
                    public Pair<Boolean, Map<String, String>> apply(Boolean is_update, Map<String, String> toc_map) throws Exception {
                        // The update flag is true if a track file is missing or at least one
                        // folder pair was found. The pairs are also kept in the table for
                        // moveTocFileFlowable.
                        mCtlTbl.setUpdate(is_update);
                        if (toc_map.size() > 0) {
                            mCtlTbl.setUpdate(true);
                            mCtlTbl.putTocMap(toc_map);
                        }
                        return Pair.create(mCtlTbl.isUpdate(), toc_map);
                    }
                });
            }
        }).delay(500, TimeUnit.MILLISECONDS);
    }

    public Flowable<Boolean> moveTocFileFlowable(Context context) {
        // Captures the table's live map when this method is called, not a copy. Entries added by a
        // detection that finishes before subscription are therefore still seen. No scheduler is
        // set, so the copying runs on the subscribing thread.
        return Flowable.just(new Pair<>(context, mCtlTbl.getTocMap())).map(new Function<Pair<Context, Map<String, String>>, Boolean>() {
            @Override
            public Boolean apply(Pair<Context, Map<String, String>> param) throws Exception {
                Context context = param.first;
                Map<String, String> toc_map = param.second;

                SDPreference sdPreference = new SDPreference(context);
                SDWrite sdWrite = new SDWrite(context, sdPreference.loadUri());

                for (Map.Entry<String, String> entry : toc_map.entrySet()) {
                    // Each value is the external-storage folder that holds the ".toc", and each
                    // key is the matching SD folder. The file is copied from the value folder into
                    // the key folder through SDWrite, using the saved SD preference URI.
                    File sd_toc = new File(entry.getValue(), ".toc");
                    File pc_toc = new File(entry.getKey(), ".toc");

                    // Entries whose .toc has disappeared since detection are silently skipped.
                    if (sd_toc.exists()) {
                        Log.i(TAG, "Info/Move .toc file:" + sd_toc.getAbsolutePath() + " --> " + pc_toc.getAbsolutePath());
                        sdWrite.copy(sd_toc.getAbsolutePath(), pc_toc.getAbsolutePath(), true);
                    }
                }
                // Clears the pairs and the update flag after all entries are processed, so a
                // repeated call copies nothing. It returns true unless an exception is thrown.
                mCtlTbl.clearTocMap();
                mCtlTbl.setUpdate(false);
                return true;
            }
        });
    }

    /**
     * Per-instance state for one DetectionDataMove. Only the detection time is persisted, to the
     * app's private SharedPreferences under "detectionTime".
     */
    class ControlTable {
        private Context mContext;
        private boolean mExecuteDetection = false;
        private long mDetectionTime = 0l;
        private boolean mUpdate = false;
        //key is SD folder path, value is PC folder path.
        private Map<String, String> mTocMap = new ConcurrentHashMap<>();

        public synchronized void setContext(Context context) {
            mContext = context;
        }

        public synchronized void setExecuteDetection(boolean execute) {
            mExecuteDetection = execute;
        }

        /**
         * Reports true while the flag is set, or within 24 hours (86,400,000 ms) of the last
         * detection time. For example, a run two hours ago returns true even after the flag is
         * cleared. On first use the time is loaded lazily from preferences if the context is set;
         * a stored value of 0 makes the window long expired.
         */
        public synchronized boolean getExecuteDetection() {
            if (!mExecuteDetection) {
                // check time is over one day.
                if (mDetectionTime == 0l && mContext != null) {
                    mDetectionTime = mContext.getSharedPreferences(MyApplication.getMyApplication().getPackageName(),
                            Context.MODE_PRIVATE).getLong("detectionTime", 0l);
                }
                if ((System.currentTimeMillis() - mDetectionTime) < (24 * 60 * 60 * 1000)) {
                    return true;
                }
            }
            return mExecuteDetection;
        }

        /**
         * Keeps the time in memory and persists it asynchronously with apply(). Without a context,
         * only the in-memory value changes.
         */
        public synchronized void updateDetectionTime(long time) {
            mDetectionTime = time;
            if (mContext != null) {
                mContext.getSharedPreferences(MyApplication.getMyApplication().getPackageName(),
                        Context.MODE_PRIVATE).edit().putLong("detectionTime", mDetectionTime).apply();
            }
        }

        public synchronized boolean isUpdate() {
            return mUpdate;
        }

        public synchronized void setUpdate(boolean update) {
            mUpdate = update;
        }

        public synchronized void putTocMap(Map<String, String> map) {
            mTocMap.putAll(map);
        }

        public synchronized void clearTocMap() {
            mTocMap.clear();
        }

        /**
         * Returns the live ConcurrentHashMap itself, so a caller that iterates it sees later
         * putTocMap and clearTocMap calls.
         */
        public synchronized Map<String, String> getTocMap() {
            return mTocMap;
        }
    }
}
