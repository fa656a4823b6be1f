/*
 * Stands in for a CD drive by overriding the SCSI command hook of UsbMass, building each reply
 * from the constructor's track start LBAs, lead-out and control nibble. REQUEST SENSE reports the
 * sense set by failWith. Every other command is counted and, while armed failures remain, returns
 * -1 instead of data.
 */
package com.evrenia.oddcore;

import java.util.Arrays;

/**
 * A drive on the other end of the SCSI transport, holding an audio CD whose tracks start at the
 * given LBAs: it answers READ DISC INFORMATION, READ TOC (formatted and full) and REQUEST SENSE,
 * and fails the next commands with the sense set in failWith.
 */
public class FakeCdDrive extends UsbMass {
    private final int[] starts;
    private final int leadOut;
    private final int control;
    private int failures;
    private int sense;
    /**
     * Counts every command except REQUEST SENSE, failed ones included.
     */
    public int commands;

    public FakeCdDrive(int control, int leadOut, int... starts) {
        this.control = control;
        this.leadOut = leadOut;
        this.starts = starts;
    }

    /** The next n commands fail; the drive then reports sense 0xKAAQQ. */
    public void failWith(int n, int sense) {
        failures = n;
        this.sense = sense;
    }

    public static CddaInfo readToc(UsbMass drive) throws OddException {
        return new CddaInfo(drive);
    }

    @Override
    protected int scsi_cds(byte[] cdb, int cdbLength, boolean dataIn, byte[] buf, int length) throws OddException {
        // Handled before the counter and the failure check, so a test can read the sense right
        // after a failed command. A sense of 0x3AB12 gives key 0x03 in byte 2, ASC 0xAB in byte 12
        // and ASCQ 0x12 in byte 13.
        if (cdb[0] == SCSI_OPCODE_REQUESTSENSE) {
            Arrays.fill(buf, (byte) 0);
            buf[2] = (byte) (sense >> 16);
            buf[12] = (byte) (sense >> 8);
            buf[13] = (byte) sense;
            return SCSI_SENSE_SIZE;
        }
        commands++;
        if (failures > 0) {
            failures--;
            return -1;
        }
        byte[] reply;
        if (cdb[0] == SCSI_OPCODE_READDISCINFO) {
            reply = new byte[24];
            reply[2] = 0x0E;
        } else if (cdb[0] == SCSI_OPCODE_READTOC && cdb[2] == 0) {
            int n = starts.length;
            reply = new byte[4 + 8 * (n + 1)];
            reply[1] = (byte) (reply.length - 2);
            reply[2] = 1;
            reply[3] = (byte) n;
            for (int i = 0; i <= n; i++) {
                int at = 4 + 8 * i;
                reply[at + 1] = (byte) (0x10 | control);
                reply[at + 2] = (byte) (i < n ? i + 1 : 0xAA);
                int lba = i < n ? starts[i] : leadOut;
                reply[at + 4] = (byte) (lba >> 24);
                reply[at + 5] = (byte) (lba >> 16);
                reply[at + 6] = (byte) (lba >> 8);
                reply[at + 7] = (byte) lba;
            }
        } else if (cdb[0] == SCSI_OPCODE_READTOC && cdb[2] == 2) {
            int n = starts.length;
            reply = new byte[4 + 11 * (n + 1)];
            reply[1] = (byte) (reply.length - 2);
            for (int i = 0; i <= n; i++) {
                int at = 4 + 11 * i;
                reply[at] = 1;
                reply[at + 3] = (byte) (i < n ? i + 1 : 0xA2);
                // Full-TOC addresses add the 150-frame offset before LBA 0, at 75 frames a second.
                // LBA 4350 gives 4500 frames, written as minute 1, second 0, frame 0.
                int frames = (i < n ? starts[i] : leadOut) + 150;
                reply[at + 8] = (byte) (frames / (60 * 75));
                reply[at + 9] = (byte) (frames / 75 % 60);
                reply[at + 10] = (byte) (frames % 75);
            }
        } else {
            // Any other command, including READ TOC in another format, throws here instead of
            // returning -1.
            throw new OddException(OddException.OddReason.Parameter);
        }
        // A shorter caller buffer gets a truncated reply, and the returned count is the number of
        // bytes actually copied.
        System.arraycopy(reply, 0, buf, 0, Math.min(length, reply.length));
        return Math.min(length, reply.length);
    }

    @Override
    protected boolean isvalid() {
        return true;
    }

    @Override
    public void open(String devicePath, String[] IDs, String[] Interfaces) {
    }

    @Override
    public void close() {
    }

    @Override
    public String getHardwareId() {
        return "USB\\VID_04BB&PID_022D";
    }

    @Override
    public int numFrameAudioPlayback() {
        return 27;
    }

    @Override
    public int numFrameMaxTransfer() {
        return 27;
    }

    @Override
    public boolean isEnableFirmwareUpdate(String version, String[] Revision) {
        return false;
    }

    @Override
    public boolean firmwareUpdate(byte[] bytes) {
        return false;
    }
}
