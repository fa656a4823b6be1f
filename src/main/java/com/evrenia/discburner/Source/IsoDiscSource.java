/*
 * Presents an ISO image file as a disc source with 2048-byte sectors. The constructor checks the
 * file and opens one read-only RandomAccessFile, which getData seeks and reads. getCueSheet builds
 * a fixed cue sheet on each call and patches its last entry with the image's end position.
 */
package com.evrenia.discburner.Source;

import android.util.Log;

import com.evrenia.discburner.BurnException;
import com.evrenia.oddcore.OddException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IsoDiscSource extends DiscSource {

    private final static String TAG = "IsoDiscSource";
    /**
     * The long suffix on the last factor makes that multiplication long; an all-int product for 10
     * GiB would overflow.
     */
    private final long ISO_MAX_SIZE = 10 * 1024 * 1024 * 1024l;

    private File             mFile       = null;
    private RandomAccessFile mReader     = null;

    public IsoDiscSource(String iso) throws BurnException {

        mFile = new File(iso);

        if(!mFile.exists()) {
            Log.e(TAG, "not exist (" + iso + ")");
            throw new BurnException(BurnException.BurnReason.FileNotFound);
        }

        if(!mFile.canRead() || (!mFile.isFile())) {
            Log.e(TAG, "not readable file (" + iso + ")");
            throw new BurnException(BurnException.BurnReason.FileError);
        }

        // The same three size rules as the audio source, but with 2048-byte sectors, so the
        // smallest accepted image is 300 sectors, or 614,400 bytes.
        if(mFile.length() % sectorSize() != 0 || numSector() < 300 || mFile.length() > ISO_MAX_SIZE) {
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
        return (int)(mFile.length() / sectorSize());
    }

    @Override
    public int sectorSize() {
        return 2048;
    }

    @Override
    public void getData(int sector, int num, byte[] buffer) throws OddException {

        if((long) sector + num > numSector()) {
            throw new OddException(OddException.OddReason.NoSector);
        }

        try {
            // The offset is widened to long before multiplying, so sectors from 1,048,576 on seek
            // correctly where an int product would overflow.
            mReader.seek((long) sector * sectorSize());
            mReader.readFully(buffer, 0, num * sectorSize());
        } catch (IOException e) {
            throw new OddException(OddException.OddReason.NoSector);
        }
    }

    @Override
    public byte[] getCueSheet() {
        //MODE1/2048 0 00:02:00
        byte[] cue = {0x61, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00,
                0x61, 0x01, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00,
                0x61, 0x01, 0x01, 0x10, 0x00, 0x00, 0x02, 0x00,
                0x61, (byte)0xAA, 0x01, 0x14, 0x00, 0x00, 0x00, 0x00};

        // Converts to minutes, seconds and frames at 75 frames per second, after adding 150
        // frames. With 4500 sectors, lba is 4650, which is 62 seconds, so minute 1, second 2 and
        // frame 0 go into bytes 29 to 31.
        int lba = numSector() + 150;    // space 2s
        int m = lba / 75;
        int s = m % 60;
        m = m / 60;
        cue[29] = (byte) (m);
        cue[30] = (byte) (s);
        cue[31] = (byte) (lba % 75);

        return cue;
    }

    @Override
    public boolean isCdda() {
        return false;
    }
}
