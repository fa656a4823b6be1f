/*
 * Presents an ISOWriter image to the burner as a data-only disc source. The sector count and reads
 * come from the writer, sectors are a fixed 2048 bytes, and the source offers no cue sheet and no
 * CD audio.
 */
package com.evrenia.backuprestore.backup;

import com.evrenia.discburner.Source.DiscSource;
import com.evrenia.oddcore.OddException;

public class DVDDiscSource extends DiscSource {

  private static final String TAG = "DVDDiscSource";
  private ISOWriter iso;

  @Override
  public int numSector() {
    return iso.getISOSector();
  }

  @Override
  public int sectorSize() {
    return 2048;
  }

  @Override
  public void getData(int start, int numFrames, byte[] dst) throws OddException {
    // start and numFrames count 2048-byte sectors, so dst must hold numFrames × 2048 bytes.
    iso.readBuffer(start, numFrames, dst);
  }

  public DVDDiscSource(ISOWriter iso) {
    this.iso = iso;
  }

  @Override
  public byte[] getCueSheet() {
    return new byte[] {};
  }

  @Override
  public boolean isCdda() {
    return false;
  }

  @Override
  public long length() {
    return -1;
  }

}
