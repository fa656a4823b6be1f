/*
 * Copies files from an optical disc read through UsbOdd to local storage and parses the backup
 * metadata found there. getAllFileOnDisk walks the disc's ISO 9660 root directory into FsFile
 * entries, then readFile or readMediaFile copies an entry's sectors in chunks of
 * numFrameMaxTransfer sectors. The JSON helpers turn a backup's metadata text into DisInfoModel or
 * MetaDataInfo objects, and other helpers erase local or SD card trees and pull numbers out of
 * names. Listing and copying need the UsbOdd constructor first, because it sets the chunk size and
 * the controller. The activity and controller are static, so every instance uses whichever was
 * passed last.
 */
package com.evrenia.backuprestore.restore.utils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.util.Log;

import com.evrenia.backuprestore.restore.data.AlbumInfo;
import com.evrenia.backuprestore.restore.data.BackUpInfo;
import com.evrenia.backuprestore.restore.data.DisInfoModel;
import com.evrenia.backuprestore.restore.data.MetaDataInfo;
import com.evrenia.backuprestore.restore.data.TrackInfo;
import com.evrenia.oddcore.OddException;
import com.evrenia.oddcore.UsbOdd;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.wellavio.sdcardlib.business.usecase.SDWrite;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreFileUtils {

    /**
     * Keys of the backup metadata JSON; getMetaDataInfo reads the backup_info, album_info and
     * track_info objects with them.
     */
    public static final String BACKUP_INFO = "backup_info";
    public static final String VERSION = "version";

    /**
     * Keys of the per-disc JSON. getDisInfo spells the same names as literals, so renaming a
     * constant here won't change what it reads.
     */
    public static final String DISK_NUMBER = "diskNumber";
    public static final String IS_LAST = "isLast";
    public static final String OS_TYPE = "osType";

    public static final String ALBUM_INFO = "album_info";
    public static final String ALBUM_NAME = "album_name";
    public static final String COMPILATION = "compilation";
    public static final String ALBUM_ARTIST = "album_artist";
    public static final String DISC_TOTAL_NO = "disc_total_no";
    public static final String DISC_NO = "disc_no";
    public static final String TRACK_TOTAL_NO = "track_total_no";
    public static final String YEAR = "year";
    public static final String TOC = "toc";
    public static final String RELEASE_DATE = "release_date";
    public static final String KANA_INFOR = "kana_infor";
    public static final String USER_INPUT_RELEASE = "user_input_release";
    public static final String USER_INPUT_KANA = "user_input_kana";
    public static final String ALBUM_ARTIST_KANA_INFOR = "album_artist_kana_infor";
    public static final String ALBUM_ARTIST_USER_INPUT_KANA = "album_artist_user_input_kana";

    public static final String TRACK_INFO = "track_info";
    public static final String AV_FORMAT = "av_format";
    public static final String AV_FILE_TYPE = "av_file_type";
    public static final String BITRARTE = "bitrate";
    public static final String ARTIST = "artist";
    public static final String COMPOSER = "composer";
    public static final String DURATION = "duration";
    public static final String GENRE = "genre";
    public static final String TRACK_NO = "track_no";
    public static final String TRACK_TITLE = "track_title";
    public static final String TRACK_PATH = "track_path";
    public static final String GNID = "gnid";
    public static final String GNXD = "gnxd";
    public static final String SONG_TITLE_KANA_INFOR = "song_title_kana_infor";
    public static final String SONG_TITLE_USER_INPUT_KANA = "song_title_user_input_kana";
    public static final String SONG_RELEASE_DATE = "song_release_date";
    public static final String SONG_USER_INPUT_RELEASE_DATE = "song_user_input_release_date";

    public static final String BLANK_VALUE = "";
    /**
     * Static, so it is shared by all instances and replaced by each constructor call; deletefile
     * needs it set.
     */
    private static Activity mActivity;
    /**
     * Static controller used by getAllFileOnDisk; only the two-argument constructor sets it.
     */
    private static UsbOdd mUsbOdd;
    /**
     * Sectors per read request. It stays 0 unless the UsbOdd constructor ran, and it sizes both
     * the read buffers and the copy chunks.
     */
    private int numFrameMaxTransfer = 0;

    /**
     * Leaves numFrameMaxTransfer at 0 and mUsbOdd unchanged; deletefile and the parsing helpers
     * don't depend on either.
     */
    public RestoreFileUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * Asks the controller for its maximum transfer size once, so a null controller fails here with
     * a NullPointerException.
     */
    public RestoreFileUtils(UsbOdd mOddCtrl, Activity activity) {
        super();
        mUsbOdd = mOddCtrl;
        mActivity = activity;
        numFrameMaxTransfer = mUsbOdd.numFrameMaxTransfer();
    }

    /**
     * A file found on disc: its name, first logical block and length in bytes. It is non-static,
     * so it needs an enclosing RestoreFileUtils instance.
     */
    public class FsFile {
        public FsFile(String name, int mlbn, int Size) {
            mName = name;
            mLBN = mlbn;
            mSize = Size;
        }

        @Override
        public String toString() {
            return "->" + mName;
        }

        public String mName;
        public int mLBN;
        public int mSize;
    }

    /**
     * Copies one disc file into dstDirPath under its own name, reading numFrameMaxTransfer sectors
     * per request and trimming the final chunk to the file's length. If a read fails, the stream
     * is closed and the exception rethrown, and the partly written file is left in place.
     */
    public void readFile(FsFile file, String dstDirPath, UsbOdd oddCtrl)
            throws IOException, OddException {

        if (!isPlainFileName(file.mName)) {
            throw new IOException("Invalid file name on disc: " + file.mName);
        }
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dstDirPath + "/" + file.mName));

        // The file covers sectors mLBN..endLBN, and endSize is how many bytes of the last one
        // belong to it. For example, mLBN 100 and size 5000 give endLBN 102 and endSize 904.
        int endLBN = file.mLBN + (file.mSize / 2048);
        int endSize = file.mSize % 2048;

        for (int targetLBN = file.mLBN;
             targetLBN <= endLBN;
             targetLBN += numFrameMaxTransfer) {

            // Never asks past endLBN; with 32 sectors per transfer, the example above is covered
            // by one request of 3 sectors.
            int numSector = Math.min(numFrameMaxTransfer,
                    endLBN + 1 - targetLBN);

            if (numSector == 0) continue;

            byte[] fileData = new byte[
                    Math.min(numFrameMaxTransfer * 2048,
                            numSector * 2048)];

            // With a null controller nothing is read and the zero-filled buffer is written, so the
            // output still gets the file's length.
            if (oddCtrl != null) {
                try {
                    oddCtrl.read(targetLBN, numSector, fileData);
                } catch (OddException e) {
                    bos.close();
                    throw e;
                }
            }

            // The last chunk writes all but its final sector in full, plus endSize bytes, so the
            // example writes 2*2048+904 = 5000. When the size is an exact multiple of 2048,
            // endSize is 0 and the extra sector read at endLBN is dropped.
            if (targetLBN == endLBN || targetLBN + numSector > endLBN)
                bos.write(fileData, 0, (numSector - 1) * 2048 + endSize);
            else
                bos.write(fileData, 0, numSector * 2048);


            bos.flush();
        }
        bos.close();
    }

    /**
     * Accepts only a single path component with no separator, no NUL and no dot entry, so the name
     * joined onto dstDirPath names a file directly inside that directory.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Same chunked copy as readFile, but dstDirPath is the complete output file path, and the disc
     * name is neither checked nor used.
     */
    public void readMediaFile(FsFile file, String dstDirPath, UsbOdd oddCtrl)
            throws IOException, OddException {

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dstDirPath));
        int endLBN = file.mLBN + (file.mSize / 2048);
        int endSize = file.mSize % 2048;

        for (int targetLBN = file.mLBN;
             targetLBN <= endLBN;
             targetLBN += numFrameMaxTransfer) {

            int numSector = Math.min(numFrameMaxTransfer,
                    endLBN + 1 - targetLBN);

            if (numSector == 0) continue;

            byte[] fileData = new byte[
                    Math.min(numFrameMaxTransfer * 2048,
                            numSector * 2048)];

            if (oddCtrl != null) {
                try {
                    oddCtrl.read(targetLBN, numSector, fileData);
                } catch (OddException e) {
                    bos.close();
                    throw e;
                }
            }

            if (targetLBN == endLBN || targetLBN + numSector > endLBN)
                bos.write(fileData, 0, (numSector - 1) * 2048 + endSize);
            else
                bos.write(fileData, 0, numSector * 2048);

            bos.flush();
        }
        bos.close();
    }

    /**
     * Deletes the file, ignoring whether that worked, then asks the media scanner to rescan the
     * path so the media store drops its entry. It uses the static activity, so a constructor must
     * have run.
     */
    public void deletefile(String filePath) {
        File file = new File(filePath);
        file.delete();
        String[] paths = new String[1];
        paths[0] = filePath;
        MediaScannerConnection.scanFile(mActivity.getApplicationContext(), paths, null, null);
    }

    /**
     * Empties strPath depth first: a subdirectory is emptied by the recursive call before its own
     * delete, since File.delete removes only empty directories. strPath itself is kept, and a path
     * that isn't a directory does nothing.
     */
    public static void EraseAllFile(Context context, String strPath) throws IOException {
        File file = new File(strPath);
        if (file.isDirectory()) {
            File[] listFile = file.listFiles();
            if (listFile != null) {
                for (int i = 0; i < listFile.length; i++) {
                    File tmpfile = new File(strPath + "/" + listFile[i].getName());
                    if (tmpfile.isDirectory()) {
                        EraseAllFile(context, tmpfile.getPath());
                    }
                    tmpfile.delete();
                    String[] paths = new String[1];
                    paths[0] = strPath + "/" + listFile[i].getName();
                }
            }
        }
    }

    /**
     * Same depth-first walk as EraseAllFile, but each entry is removed through SDWrite.delete
     * while listing still goes through File.
     */
    public static void EraseAllFileOfSDCard(Context context, SDWrite sdWrite, String strPath) throws IOException {
        File file = new File(strPath);
        if (file.isDirectory()) {
            File[] listFile = file.listFiles();
            if (listFile != null) {
                for (int i = 0; i < listFile.length; i++) {
                    File tmpfile = new File(strPath + "/" + listFile[i].getName());
                    if (tmpfile.isDirectory()) {
                        EraseAllFileOfSDCard(context, sdWrite, tmpfile.getPath());
                    }
                    sdWrite.delete(tmpfile.getPath());
                    String[] paths = new String[1];
                    paths[0] = strPath + "/" + listFile[i].getName();
                }
            }
        }
    }

    /**
     * Joins lines with no separator, so line breaks in the input are lost. Bytes are decoded in
     * the platform default charset, and the stream is closed when done.
     */
    public String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Reads a whole file as one string through convertStreamToString; a missing file throws
     * FileNotFoundException.
     */
    public String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * Parses the per-disc JSON. The first missing or mistyped key stops the reads with only a
     * logged trace, and because osType is read last, all three keys are needed for a non-null
     * result; a diskNumber of -1 also gives null.
     */
    public DisInfoModel getDisInfo(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        int diskNumber = -1;
        boolean last = false;
        String os = null;

        try {
            JSONObject jobj = new JSONObject(jsonString);
            diskNumber = jobj.getInt("diskNumber");
            last = jobj.getBoolean("isLast");
            os = jobj.getString("osType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // jsonString wrong format
        if (diskNumber == -1 || os == null) {
            return null;
        }

        return new DisInfoModel(last, os, diskNumber);
    }

    /**
     * Builds MetaDataInfo from backup_info, album_info and track_info. NumDisks "0" selects the
     * branch where compilation is the string "1" and track_total_no is required. Any other value
     * reads compilation as a boolean and track_total_no leniently. Any exception, including a null
     * NumDisks or malformed JSON, yields null.
     */
    public static MetaDataInfo getMetaDataInfo(String jsonString, String NumDisks) {
        if (jsonString == null) {
            return null;
        }
        MetaDataInfo metaDataInfo;

        try {
            BackUpInfo backUpInfo;
            AlbumInfo albumInfo;
            TrackInfo trackInfo;
            if (NumDisks.equals("0")) {
                JSONObject jobj = new JSONObject(jsonString);
                String version = jobj.getJSONObject(BACKUP_INFO)
                        .getString("version");
                backUpInfo = new BackUpInfo(version);
                JSONObject albumJObj = jobj.getJSONObject(ALBUM_INFO);
                String albumName = getJsonString(albumJObj, ALBUM_NAME);
                String compilationa1 = getJsonString(albumJObj, COMPILATION);
                String albumArtist = getJsonString(albumJObj, ALBUM_ARTIST);
                String discTotalNo = getJsonString(albumJObj, DISC_TOTAL_NO);
                String discNo = getJsonString(albumJObj, DISC_NO);
                // Read strictly: a missing track_total_no throws, and the outer catch then makes
                // the whole result null.
                String trackTotalNo = albumJObj.getString(TRACK_TOTAL_NO);
                String year = getJsonString(albumJObj, YEAR);
                String toc = getJsonString(albumJObj, "toc");
                albumInfo = new AlbumInfo(albumName, compilationa1.equals("1"), albumArtist, discTotalNo, discNo, trackTotalNo, year, toc);
                String releaseStr = getJsonString(albumJObj, RELEASE_DATE);
                // An empty or missing release date is stored as "-1".
                releaseStr = TextUtils.isEmpty(releaseStr) ? "-1" : releaseStr;
                albumInfo.setReleaseDate(releaseStr);
                albumInfo.setKanaInfor(getJsonString(albumJObj, KANA_INFOR));
                albumInfo.setIsUserInputRelease(getJsonString(albumJObj, USER_INPUT_RELEASE));
                albumInfo.setIsUserInputKana(getJsonString(albumJObj, USER_INPUT_KANA));
                albumInfo.setArtistKanaInfor(getJsonString(albumJObj, ALBUM_ARTIST_KANA_INFOR));
                albumInfo.setArtistUserInputKana(getJsonString(albumJObj, ALBUM_ARTIST_USER_INPUT_KANA));

                JSONObject trackJobj = jobj.getJSONObject(TRACK_INFO);
                String avFormat = getJsonString(trackJobj, AV_FORMAT);
                String avFileType = getJsonString(trackJobj, AV_FILE_TYPE);
                String bitRate = getJsonString(trackJobj, BITRARTE);
                String artist = getJsonString(trackJobj, ARTIST);
                String composer = getJsonString(trackJobj, COMPOSER);
                String duration = getJsonString(trackJobj, DURATION);
                // Duration is stored as seconds and converted to milliseconds, so "215" becomes
                // "215000". A non-numeric value throws and makes the whole result null.
                duration = duration.equalsIgnoreCase("") ? duration
                        : String.valueOf(Long.valueOf(duration) * 1000);
                String genre = getJsonString(trackJobj, GENRE);
                String trackNo = getJsonString(trackJobj, TRACK_NO);
                String trackTitle = getJsonString(trackJobj, TRACK_TITLE);
                String trackPath = getJsonString(trackJobj, TRACK_PATH);

                // Unlike the other fields, gnid and gnxd stay null rather than "" when absent.
                String gnid = null;
                try {
                    gnid = trackJobj.getString(GNID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String gnxd = null;
                try {
                    gnxd = trackJobj.getString(GNXD);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                trackInfo = new TrackInfo(avFormat, avFileType, bitRate, artist, composer, duration, genre, trackNo, trackTitle, gnid, gnxd, null);
                trackInfo.setSongTitleKanaInfor(getJsonString(trackJobj, SONG_TITLE_KANA_INFOR));
                trackInfo.setSongTitleUserInputKana(getJsonString(trackJobj, SONG_TITLE_USER_INPUT_KANA));
                trackInfo.setSongReleaseDate(getJsonString(trackJobj, SONG_RELEASE_DATE));
                trackInfo.setSongUserInputReleaseDate(getJsonString(trackJobj, SONG_USER_INPUT_RELEASE_DATE));
                trackInfo.setTrackPath(trackPath);

            } else {
                JSONObject jobj = new JSONObject(jsonString);
                String version = jobj.getJSONObject(BACKUP_INFO)
                        .getString(VERSION);
                backUpInfo = new BackUpInfo(version);
                JSONObject albumJObj = jobj.getJSONObject(ALBUM_INFO);
                String albumName = getJsonString(albumJObj, ALBUM_NAME);

                // Here compilation is a JSON boolean; a missing or non-boolean value leaves it
                // false instead of failing the whole parse.
                boolean compilation = false;
                try {
                    compilation = albumJObj.getBoolean(COMPILATION);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String albumArtist = getJsonString(albumJObj, ALBUM_ARTIST);
                String discTotalNo = getJsonString(albumJObj, DISC_TOTAL_NO);
                String discNo = getJsonString(albumJObj, DISC_NO);
                String trackTotalNo = getJsonString(albumJObj, TRACK_TOTAL_NO);
                String year = getJsonString(albumJObj, YEAR);
                String toc = getJsonString(albumJObj, "toc");
                albumInfo = new AlbumInfo(albumName, compilation, albumArtist, discTotalNo, discNo, trackTotalNo, year, toc);

                JSONObject trackJobj = jobj.getJSONObject(TRACK_INFO);
                String avFormat = getJsonString(trackJobj, AV_FORMAT);
                String avFileType = getJsonString(trackJobj, AV_FILE_TYPE);
                String bitRate = getJsonString(trackJobj, BITRARTE);
                String artist = getJsonString(trackJobj, ARTIST);
                String composer = getJsonString(trackJobj, COMPOSER);
                String duration = getJsonString(trackJobj, DURATION);
                String releaseDate = getJsonString(albumJObj, RELEASE_DATE);
                releaseDate = TextUtils.isEmpty(releaseDate) ? "-1" : releaseDate;
                albumInfo.setReleaseDate(releaseDate);
                albumInfo.setKanaInfor(getJsonString(albumJObj, KANA_INFOR));
                albumInfo.setIsUserInputRelease(getJsonString(albumJObj, USER_INPUT_RELEASE));
                albumInfo.setIsUserInputKana(getJsonString(albumJObj, USER_INPUT_KANA));
                albumInfo.setArtistKanaInfor(getJsonString(albumJObj, ALBUM_ARTIST_KANA_INFOR));
                albumInfo.setArtistUserInputKana(getJsonString(albumJObj, ALBUM_ARTIST_USER_INPUT_KANA));

                duration = duration.equalsIgnoreCase("") ? duration
                        : String.valueOf(Long.valueOf(duration) * 1000);
                String genre = getJsonString(trackJobj, GENRE);
                String trackNo = getJsonString(trackJobj, TRACK_NO);
                String trackTitle = getJsonString(trackJobj, TRACK_TITLE);
                String trackPath = getJsonString(trackJobj, TRACK_PATH);

                String gnid = null;
                try {
                    gnid = trackJobj.getString(GNID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String gnxd = null;
                try {
                    gnxd = trackJobj.getString(GNXD);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                trackInfo = new TrackInfo(avFormat, avFileType, bitRate, artist, composer, duration, genre, trackNo, trackTitle, gnid, gnxd, null);
                trackInfo.setSongTitleKanaInfor(getJsonString(trackJobj, SONG_TITLE_KANA_INFOR));
                trackInfo.setSongTitleUserInputKana(getJsonString(trackJobj, SONG_TITLE_USER_INPUT_KANA));
                trackInfo.setSongReleaseDate(getJsonString(trackJobj, SONG_RELEASE_DATE));
                trackInfo.setSongUserInputReleaseDate(getJsonString(trackJobj, SONG_USER_INPUT_RELEASE_DATE));
                trackInfo.setTrackPath(trackPath);
            }
            metaDataInfo = new MetaDataInfo(albumInfo, backUpInfo, trackInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return metaDataInfo;
    }

    /**
     * Lists the plain files in the disc's root directory using the ISO 9660 layout. Sector 16
     * holds the volume descriptor, and its bytes 140-143 give the little-endian path table
     * location. The first record of that table gives the root directory's first sector at bytes
     * 2-5. A failed read or an out-of-range sector number ends the scan and returns what was
     * collected so far.
     */
    public ArrayList<FsFile> getAllFileOnDisk() throws IOException,
            OddException {

        ArrayList<FsFile> fileList = new ArrayList<>();

        // Sized for one full transfer; the single-sector reads below use only its first 2048
        // bytes.
        byte[] fileData = new byte[2048 * numFrameMaxTransfer];

        try {
            mUsbOdd.read(16, 1, fileData);
        } catch (OddException e) {
            e.printStackTrace();
            return fileList;
        }

        int rootLBN = ((fileData[143] & 0xff) << 24
                | (fileData[142] & 0xff) << 16
                | (fileData[141] & 0xff) << 8
                | (fileData[140] & 0xff) << 0);

        if (rootLBN >= mUsbOdd.mDiscInfo.numSector) {
            return fileList;
        }

        try {
            mUsbOdd.read(rootLBN, 1, fileData);
        } catch (OddException e) {
            e.printStackTrace();
            return fileList;
        }

        int endLBN = ((fileData[5] & 0xff) << 24
                | (fileData[4] & 0xff) << 16
                | (fileData[3] & 0xff) << 8
                | (fileData[2] & 0xff) << 0);

        if (endLBN >= mUsbOdd.mDiscInfo.numSector) {
            return fileList;
        }

        boolean finished = false;
        int dirEndLBN = endLBN + 1;

        for (int targetLBN = endLBN;
             finished == false;
             targetLBN += numFrameMaxTransfer) {

            // Chunks never run past the disc's last sector, and reaching it ends the scan.
            int numSector = Math.min(numFrameMaxTransfer,
                    mUsbOdd.mDiscInfo.numSector - targetLBN);
            if (numSector <= 0) break;

            try {
                mUsbOdd.read(targetLBN, numSector, fileData);
            } catch (OddException e) {
                e.printStackTrace();
                break;
            }

            // The first record of a directory describes the directory itself. Its length at bytes
            // 10-13 sets how many sectors the scan covers, rounded up: 4096 bytes gives 2 sectors
            // and 4097 gives 3.
            if (targetLBN == endLBN) {
                int dirSize = (fileData[13] & 0xff) << 24 | (fileData[12] & 0xff) << 16
                        | (fileData[11] & 0xff) << 8 | (fileData[10] & 0xff);
                dirEndLBN = endLBN + (dirSize + 2047) / 2048;
            }

            int p = 0;
            for (p = 0; p < numSector * 2048; ) {
                // A zero length byte means the rest of this sector is padding, since records don't
                // cross sector boundaries. The scan jumps to the next sector and stops once that
                // sector lies past the directory's end.
                if (fileData[p] == 0) {
                    p = (p / 2048 + 1) * 2048;
                    if (targetLBN + p / 2048 < dirEndLBN) continue;
                    finished = true;
                    break;
                }

                // A record running past the bytes read ends the scan.
                if (p + (fileData[p + 0] & 0xff) > numSector * 2048) {
                    finished = true;
                    break;
                }

                // skip directory entries, keep only files
                if ((fileData[p + 25] & 0x02) == 0) {
                    int startLbn = (fileData[p + 5] & 0xff)
                            << 24 | (fileData[p + 4] & 0xff) << 16
                            | (fileData[p + 3] & 0xff) << 8
                            | (fileData[p + 2] & 0xff) << 0;

                    int fileLength = (fileData[p + 13] & 0xff)
                            << 24 | (fileData[p + 12] & 0xff) << 16
                            | (fileData[p + 11] & 0xff) << 8
                            | (fileData[p + 10] & 0xff) << 0;

                    // Name length is at byte 32 and the name starts at byte 33. The last two
                    // characters, the ISO 9660 version suffix such as ";1", are dropped, and the
                    // bytes are decoded in the platform default charset.
                    int nameLen = fileData[p + 32];
                    String fileName = new String(fileData, p + 33, nameLen - 2);

                    fileList.add(new FsFile(fileName, startLbn, fileLength));
                }

                // Records vary in length; the first byte gives this record's size in bytes.
                p += fileData[p + 0] & 0xff;
            }
        }

        for (FsFile f : fileList) {
            Log.d("RestoreFileUtils", "File name: " + f.mName + " start " + f.mLBN + " size " + f.mSize);
        }
        return fileList;
    }

    /**
     * Takes the number embedded in a disc file name. ".M4A" is stripped first so its 4 isn't
     * counted: "TRACK03.M4A" gives 3, not 34. The check is case-sensitive, and a name with no
     * digits throws NumberFormatException.
     */
    public static int getIndexByName(String name) {
        if (name.endsWith(".M4A")) {
            name = name.replace(".M4A","");
        }
        return Integer.parseInt(name.replaceAll("[^0-9]", ""));
    }

    /**
     * Parses the part before a slash, so "3/12" gives 3. Null, empty or unparsable input gives 0;
     * for example, "/12" leaves an empty first part and so gives 0.
     */
    public static int convertStringToInteger(String input) {
        if (input == null || input.isEmpty()) {
            return 0;
        }

        if (input.contains("/")) {
            String[] spl = input.split("/");
            input = spl[0];
        }

        int i = 0;
        try {
            i = Integer.parseInt(input);
        } catch(NumberFormatException e) {
            Log.d("RestoreFileUtils", "Error input: " + input);
        }
        return i;
    }

    /**
     * Returns "" instead of throwing when the key is missing or its value can't be read as a
     * string, which is why most metadata fields end up empty rather than null.
     */
    public static String getJsonString(JSONObject jObj, String name) {
        String json = "";
        try {
            json = jObj.getString(name);
        } catch (JSONException e) {
            Log.d("RestoreFileUtils", "Error parser from json: " + e);
        }
        return json;
    }
}
