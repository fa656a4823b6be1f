/*
 * Presents a file as a disc source flagged as CDDA, with sectors of UsbOdd.CDDA_FRAMESIZE bytes.
 * The constructor checks the file and opens one read-only RandomAccessFile, which getData later
 * seeks and reads. The cue sheet comes from the caller and is returned unchanged.
 */
package com.evrenia.discburner.Source;

import android.util.Log;

import com.evrenia.discburner.BurnException;
import com.evrenia.oddcore.OddException;
import com.evrenia.oddcore.UsbOdd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CddaDiscSource extends DiscSource {

    private final static String TAG = "CddaDiscSource";
    private final long CDDA_MAX_SIZE = 80 * 60 * 75 * UsbOdd.CDDA_FRAMESIZE;      // 80min * 60sec/min * (1/75)sec/frame * (2352)byte/frame

    private File             mFile       = null;
    private RandomAccessFile mReader     = null;
    private byte[]           mCueData    = null;

    /**
     * Checks run in order and stop at the first failure, and each failure is logged and thrown as
     * a BurnException. The path must name a readable regular file, and the cue sheet is stored
     * without inspection.
     */
    public CddaDiscSource(String folder, byte[] cueSheet) throws BurnException {

        mFile = new File(folder);
        mCueData = cueSheet;

        if(!mFile.exists()) {
            Log.e(TAG, "not exist (" + folder + ")");
            throw new BurnException(BurnException.BurnReason.FileNotFound);
        }

        if(!mFile.canRead() || (!mFile.isFile())) {
            Log.e(TAG, "not readable file (" + folder + ")");
            throw new BurnException(BurnException.BurnReason.FileError);
        }

        // The size must be a whole number of frames, at least 300 frames, and no more than
        // CDDA_MAX_SIZE. numSector reads only mFile, so it can run before the reader exists.
        if(mFile.length() % sectorSize() != 0 || numSector() < 300 || mFile.length() > CDDA_MAX_SIZE) {
            Log.e(TAG, "file length error (" + mFile.length() + ")");
            throw new BurnException(BurnException.BurnReason.FileError);
        }

        try {
            mReader = new RandomAccessFile(mFile, "r");
        } catch (FileNotFoundException e) {
            throw new BurnException(BurnException.BurnReason.FileNotFound);
        }
    }

    @Override
    public long length() {
        return mFile.length();
    }

    @Override
    public int numSector() {
        // The division is exact because the constructor rejected any partial trailing frame.
        return (int)(mFile.length() / sectorSize());
    }

    @Override
    public int sectorSize() {
        return UsbOdd.CDDA_FRAMESIZE;
    }

    @Override
    public void getData(int sector, int num, byte[] buffer) throws OddException {

        if(sector >= numSector()) {
            throw new OddException(OddException.OddReason.NoSector);
        }

        try {
            mReader.seek(sector * sectorSize());
            mReader.readFully(buffer, 0, num * sectorSize());
        } catch (IOException e) {
            throw new OddException(OddException.OddReason.NoSector);
        }
    }

    @Override
    public byte[] getCueSheet() {
        return mCueData;
    }

    @Override
    public boolean isCdda() {
        return true;
    }
}
