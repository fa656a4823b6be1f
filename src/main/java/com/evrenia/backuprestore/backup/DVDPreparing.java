/*
 * Splits a list of backup tracks into disc-sized ISO images. prepareMetaData runs a background
 * generator, keeps the resulting track list, writes the searching-card file into the app's
 * external tmp folder, estimates how many discs are needed, and reports start, progress,
 * cancellation, failure and completion to the registered listener. After completion, each
 * getISODisc call fills one ISOWriter from currentIndex onward, adds an encrypted disc-info file
 * and, on the final disc, the searching card. It then advances currentIndex so the next call
 * continues where the last one stopped.
 */
package com.evrenia.backuprestore.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.evrenia.backuprestore.backup.metadata.BackupTrackModel;
import com.evrenia.backuprestore.backup.metadata.DiscInfoModel;
import com.evrenia.backuprestore.backup.metadata.MetaDataGenerator;
import com.evrenia.backuprestore.backup.metadata.SearchingCardGenerator;
import com.evrenia.backuprestore.backup.metadata.ShareContentEncDec;
import com.evrenia.utility.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public class DVDPreparing {
    private static final String DISC_INFO_FILE_NAME = "DISKINFO.DAT";
    public static final String SEARCARD_FILE_NAME = "SLIST.DAT";
    /**
     * Index of the next track to place; it persists across getISODisc calls so successive discs
     * continue the sequence, and calculateDiscCount starts its estimate from it.
     */
    private int currentIndex = 0;
    private int tracksOndisc = 0;
    /**
     * One-based number of the most recently closed disc; it is pre-incremented when each disc is
     * finished.
     */
    private int currentDiscNumber = 0;
    /**
     * Static, so the list assigned by one instance's preparation is seen by every instance.
     */
    private static List<BackupTrackModel> lstTracks;

    private final int UNIT_RANGE = 1024;
    // Limit in ISO sectors
    private double MAX_DISC_SIZE = 2.1 * UNIT_RANGE * UNIT_RANGE;
    /**
     * Sectors held back from the caller's capacity in getISODisc as headroom.
     */
    private int mDiskBufferSize = 100000;

    private String mDiscInfoPath;
    private String mSearchingCardPath;
    /**
     * Becomes true only after the searching card is written and flushed, and onPostExecute checks
     * it right after genSearchingCardFile.
     */
    private boolean mSearchingCardReady;

    private OnMetaDatapreparingListener onMetaDatapreparingListener;

    public interface OnMetaDatapreparingListener {
        void onCancelled();

        void onPrepareExecute();

        boolean onProgressUpdate(Integer... values);

        void onPrepareComplated();

        void onFailed();
    }

    private Context mContext;
    private File dirBackup;

    public DVDPreparing(Context mContext) {
        this.mContext = mContext;

        // Holds DISKINFO.DAT and SLIST.DAT; the ISO images themselves go under the external
        // storage root's tmp folder instead.
        dirBackup = new File(mContext.getExternalFilesDir(null) + "/tmp");
    }

    public void registerPrepareCallback(OnMetaDatapreparingListener onMetaDatapreparingListener) {
        this.onMetaDatapreparingListener = onMetaDatapreparingListener;
    }

    public void prepareMetaData() {
        new MetaDataGenerator(mContext) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (onMetaDatapreparingListener != null)
                    onMetaDatapreparingListener.onPrepareExecute();
            }

            @Override
            protected void onPostExecute(List<BackupTrackModel> list) {
                super.onPostExecute(list);

                lstTracks = list;

                if (lstTracks == null) {
                    if (onMetaDatapreparingListener != null)
                        onMetaDatapreparingListener.onFailed();
                    return;
                }

                File discInfoFile = new File(dirBackup, DISC_INFO_FILE_NAME);
                mDiscInfoPath = discInfoFile.getAbsolutePath();

                File searchingCardFile = new File(dirBackup, SEARCARD_FILE_NAME);
                mSearchingCardPath = searchingCardFile.getAbsolutePath();

                // Must follow the path assignments above, because it writes to mSearchingCardPath.
                genSearchingCardFile();
                if (!mSearchingCardReady) {
                    if (onMetaDatapreparingListener != null)
                        onMetaDatapreparingListener.onFailed();
                    return;
                }

                // Runs before any getISODisc call, so it uses the default limit of 2.1 × 1024 ×
                // 1024 ≈ 2,202,010 sectors.
                calculateDiscCount();

                if (onMetaDatapreparingListener != null)
                    onMetaDatapreparingListener.onPrepareComplated();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // A listener that returns false asks to stop; cancel(false) does not interrupt the
                // thread, and onCancelled then runs instead of onPostExecute.
                if (onMetaDatapreparingListener != null && !onMetaDatapreparingListener.onProgressUpdate(values)) {
                    cancel(false);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (onMetaDatapreparingListener != null)
                    onMetaDatapreparingListener.onCancelled();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private int totalDisc = 0;
    private int remainingSongs = 0;

    /**
     * Requires completed preparation, since it reads lstTracks and mDiscInfoPath. maxstorage is a
     * sector count; for example, 2,295,104 gives a limit of 2,195,104 after the 100000-sector
     * headroom.
     */
    public ISOWriter getISODisc(long maxstorage) {

        MAX_DISC_SIZE = maxstorage - mDiskBufferSize;

        ISOWriter iso = new ISOWriter();
        iso.init(Environment.getExternalStorageDirectory() + "/tmp/iso_temp_" + System.currentTimeMillis() + ".iso");

        tracksOndisc = 0;
        while (currentIndex < lstTracks.size()) {
            BackupTrackModel item = lstTracks.get(currentIndex);
            // Entry names use the six-digit track index; for example, index 7 with a .flac file
            // becomes 000007.FLA, 000007.DAT and 000007.JPG.
            String preZero = String.format("%06d", currentIndex);

            String extStr = item.getAudioFile().substring(item.getAudioFile().lastIndexOf(".") + 1, item.getAudioFile().length());
            extStr = extStr.equalsIgnoreCase("flac") ? "FLA" : extStr;

            String str = preZero + "." + extStr;
            String musicName = str.toUpperCase();

            // Track does not fit into the remaining sectors of this disc, which already holds a track
            boolean isOverSize = tracksOndisc > 0 && (long) MAX_DISC_SIZE - iso.getISOSector() < new File(item.getAudioFile()).length() / 2048;
            // The first track on a disc is always accepted, even if it alone exceeds the limit,
            // because isOverSize requires tracksOndisc > 0.
            if (!isOverSize) {
                tracksOndisc++;
                iso.registerFile(item.getAudioFile(), musicName);
                iso.registerFile(item.getMetaDataFile(), preZero + ".DAT");
                if (item.getJacketImage() != null && !item.getJacketImage().isEmpty()) {
                    iso.registerFile(item.getJacketImage(), preZero + ".JPG");
                }
            } else
                currentIndex--;

            // A disc closes when the sector limit is reached, when the last track was just placed,
            // or when a track was rejected. isLastDisc is read after any step-back, so a rejected
            // final track leaves it false and a further disc follows.
            if (iso.getISOSector() >= MAX_DISC_SIZE || currentIndex == lstTracks.size() - 1 || isOverSize) {
                genDiscInfoFine(new DiscInfoModel(++currentDiscNumber, isLastDisc()));
                iso.registerFile(mDiscInfoPath, DISC_INFO_FILE_NAME);
                if (isLastDisc()) {
                    iso.registerFile(mSearchingCardPath, SEARCARD_FILE_NAME);
                }
                iso.finalizeISO();
                currentIndex++;
                // Adds this disc's bytes to the total; for example, 1000 sectors × 2048 =
                // 2,048,000 bytes.
                calcBackupSize(iso.getISOSector(), 2048);
                return iso;
            }
            currentIndex++;
        }
        // Reached only when currentIndex already starts at or past the end; the writer is returned
        // with nothing registered and without finalizeISO.
        calcBackupSize(iso.getISOSector(), 2048);
        return iso;
    }

    private double totalBackupSize = 0.0;

    private void calcBackupSize(int sz, int sector) {
        totalBackupSize = totalBackupSize + ((double) sz * sector);
    }

    /**
     * Simulates the packing done by getISODisc from currentIndex without building real discs. It
     * sets totalDisc to the number of discs and remainingSongs to the number of tracks still to
     * place.
     */
    public void calculateDiscCount() {
        Log.d("calculate", "calculating, start index: " + currentIndex);

        totalDisc = 0;
        remainingSongs = 0;
        ISOWriter iso = new ISOWriter();
        iso.init(Environment.getExternalStorageDirectory() + "/tmp/iso_temp_" + System.currentTimeMillis() + ".iso");

        int tracksInIso = 0;
        for (int i = currentIndex; i < lstTracks.size(); i++) {
            remainingSongs++;
            BackupTrackModel item = lstTracks.get(i);
            // A track that does not fit closes the current disc and counts it. Unlike getISODisc,
            // the track is placed on the new disc in the same iteration.
            if (tracksInIso > 0 && (long) MAX_DISC_SIZE - iso.getISOSector() < new File(item.getAudioFile()).length() / 2048) {
                iso = new ISOWriter();
                iso.init(Environment.getExternalStorageDirectory() + "/tmp/iso_temp_" + System.currentTimeMillis() + ".iso");
                totalDisc++;
                tracksInIso = 0;
            }
            tracksInIso++;

            if (item.getJacketImage() != null && !item.getJacketImage().isEmpty())
                iso.registerFile(item.getJacketImage(), "jacket.jpg");

            iso.registerFile(item.getAudioFile(), "audio.fla");
            iso.registerFile(item.getMetaDataFile(), "metadata.dat");
            // Closing on the last index ensures the final, partly filled disc is counted.
            if (iso.getISOSector() >= MAX_DISC_SIZE || i == lstTracks.size() - 1) {
                iso = new ISOWriter();
                iso.init(Environment.getExternalStorageDirectory() + "/tmp/iso_temp_" + System.currentTimeMillis() + ".iso");
                totalDisc++;
                tracksInIso = 0;
                Log.d("calculate", "calculating:  " + totalDisc);
            }
        }
    }

    public int getRemainingSongs() {
        return remainingSongs;
    }

    public int getTotalDisc() {
        return totalDisc;
    }

    public int totalTracks() {
        return lstTracks != null ? lstTracks.size() : 0;
    }

    public double getTotalBackupSize() {
        return lstTracks != null ? totalBackupSize : 0;
    }

    public int getTrackNumberOncurrentDisc() {
        return tracksOndisc;
    }

    public boolean isLastDisc() {
        // For example, with 10 tracks this is true once currentIndex is 9 or more.
        return currentIndex >= lstTracks.size() - 1;
    }

    public int calculateRemainingSongs() {
        if (currentIndex < lstTracks.size()) {
            return lstTracks.size() - currentIndex;
        } else return 0;
    }

    /**
     * Overwrites DISKINFO.DAT with the encrypted JSON of the given disc info. Exceptions are only
     * printed, so getISODisc goes on to register the path whether or not the write succeeded.
     */
    private void genDiscInfoFine(DiscInfoModel info) {
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(mDiscInfoPath), "UTF-8");
            writer.write(ShareContentEncDec.enContent(info.getJSON()));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the generator's searching-card text to SLIST.DAT as UTF-8, clearing
     * mSearchingCardReady first so that any exception leaves it false.
     */
    private void genSearchingCardFile() {
        OutputStreamWriter writer = null;
        mSearchingCardReady = false;
        try {
            SearchingCardGenerator searchingCard = new SearchingCardGenerator(mContext);
            writer = new OutputStreamWriter(new FileOutputStream(mSearchingCardPath), "UTF-8");
            writer.write(searchingCard.generateSearchingCardBackup());
            writer.flush();
            mSearchingCardReady = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes only dirBackup; the ISO temp files under the external storage root's tmp folder are
     * not removed.
     */
    public void clearBackupTempFolder() {
        if (dirBackup != null)
            CommonUtils.deleteRecursive(dirBackup);
    }
}
