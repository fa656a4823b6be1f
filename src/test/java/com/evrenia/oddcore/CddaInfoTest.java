/*
 * Tests the audio CD table of contents and the handling of failed SCSI commands against
 * FakeCdDrive. readToc turns the drive's numbers into track counts, lengths, the lookup string and
 * the hash, while scsi sends one command whose failures failWith injects.
 */
package com.evrenia.oddcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CddaInfoTest {

    @Test
    public void theTocOfAnAudioDiscGivesTheLookupStringAndHash() throws Exception {
        // Starts at frames 0, 15000 and 30000 with 45000 as the end give three tracks of 15000
        // frames each. The TOC string adds a 150-frame offset, so 0 becomes 150 and 45000 becomes
        // 45150.
        CddaInfo info = FakeCdDrive.readToc(new FakeCdDrive(0x00, 45000, 0, 15000, 30000));
        assertEquals(3, info.numTrack());
        assertEquals(15000, info.tracks[1].frames());
        assertEquals("150 15150 30150 45150", info.GetTOCString());
        assertEquals("504B23C0", info.GetTOCHash());
    }

    @Test
    public void aDiscWithOnlyDataTracksIsNoAudioCd() {
        try {
            // With 0x04 in place of 0x00 and the same frames, no audio track is found, so readToc
            // throws.
            FakeCdDrive.readToc(new FakeCdDrive(0x04, 45000, 0));
            fail();
        } catch (OddException expected) {
        }
    }

    /**
     * Fails the first command once with the given sense, then sends one ten-byte command asking
     * for a 24-byte reply. Returns the reason thrown, or null when the command succeeds.
     */
    private static OddException.OddReason failure(int sense) {
        FakeCdDrive drive = new FakeCdDrive(0x00, 45000, 0);
        drive.failWith(1, sense);
        try {
            drive.scsi(new byte[] {0x51, 0, 0, 0, 0, 0, 0, 0, 24, 0}, 10, true, new byte[24], 24);
            return null;
        } catch (OddException e) {
            return e.reason;
        }
    }

    @Test
    public void senseCodesTellWhyACommandFailed() throws Exception {
        assertEquals(OddException.OddReason.NoDisc, failure(0x23A00));
        assertEquals(OddException.OddReason.Loading, failure(0x20401));
        assertEquals(OddException.OddReason.Busy, failure(0x20408));
        assertEquals(OddException.OddReason.NoSector, failure(0x52102));
        assertEquals(OddException.OddReason.DiscError, failure(0x25700));
        assertEquals(OddException.OddReason.CommandFail, failure(0x52400));
        // a reset or an unknown sense is retried, and the retry succeeds
        assertEquals(null, failure(0x62900));
        assertEquals(null, failure(0x31100));

        FakeCdDrive drive = new FakeCdDrive(0x00, 45000, 0);
        drive.failWith(5, 0x62900);
        try {
            drive.scsi(new byte[] {0x51, 0, 0, 0, 0, 0, 0, 0, 24, 0}, 10, true, new byte[24], 24);
            fail();
        } catch (OddException e) {
            assertEquals(OddException.OddReason.CommandFail, e.reason);
            // Five injected failures outlast the retries: the command is sent three times in all
            // and then ends as CommandFail.
            assertEquals(3, drive.commands);
        }
    }
}
