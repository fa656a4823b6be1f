/*
 * Abstract disc image: sizes in bytes and sectors, sector reads into a caller buffer, a cue sheet,
 * and an audio flag.
 */
package com.evrenia.discburner.Source;

import com.evrenia.oddcore.OddException;

abstract public class DiscSource {

    abstract public long length();
    abstract public int  numSector();
    abstract public int  sectorSize();
    abstract public void getData(int sector, int num, byte[] buffer) throws OddException;
    abstract public byte[] getCueSheet();
    abstract public boolean isCdda();
}
