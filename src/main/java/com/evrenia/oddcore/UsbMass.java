/*
 * Abstract base for driving an optical drive over USB mass storage. Subclasses supply open, close,
 * the raw transport scsi_cds and the isvalid check. scsi wraps that transport: it refuses to send
 * when isvalid is false, sends the command, and on failure issues REQUEST SENSE and turns the
 * reply into an OddException reason or another attempt. The class also holds SCSI opcode and USB
 * request constants and a static firmware version comparison.
 */
package com.evrenia.oddcore;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * USBMass active driver.
 * 
 */
@SuppressWarnings("PMD")
public abstract class UsbMass {

    /**
     * SCSI inquiry device type of a CD-ROM drive.
     */
    public static final int SCSI_INQUIRY_TYPE_CDROM = 5;

    private static final String TAG = "UsbMass";

    public static final byte SCSI_OPCODE_TESTUNITREADY = (byte)0x00;
    public static final byte SCSI_OPCODE_REQUESTSENSE = (byte)0x03;
    public static final byte SCSI_OPCODE_READ = (byte)0x28;
    public static final byte SCSI_OPCODE_INQUIRY = (byte)0x12;
    public static final byte SCSI_OPCODE_MODESELECT = (byte)0x55;
    public static final byte SCSI_OPCODE_MODESENSE = (byte)0x5A;
    public static final byte SCSI_OPCODE_RESERVETRACK = (byte)0x53;
    public static final byte SCSI_OPCODE_SENDOPCINFO = (byte)0x54;
    public static final byte SCSI_OPCODE_STARTSTOPUNIT = (byte)0x1B;
    public static final byte SCSI_OPCODE_SETCDSPEED = (byte)0xBB;
    public static final byte SCSI_OPCODE_READTOC = (byte)0x43;
    public static final byte SCSI_OPCODE_SETSTREAMING = (byte)0xB6;
    public static final byte SCSI_OPCODE_WRITE = (byte)0x2A;
    public static final byte SCSI_OPCODE_READCAPACITY = (byte)0x25;
    public static final byte SCSI_OPCODE_MEDIUMREMOVAL = (byte) 0x1E;
    public static final byte SCSI_OPCODE_CLOSE = (byte) 0x5b;
    public static final byte SCSI_OPCODE_SYNCCACHE = (byte) 0x35;

    public static final byte SCSI_OPCODE_READDISCINFO = (byte)0x51;
    public static final byte SCSI_OPCODE_READTRACKINFO = (byte)0x52;
    public static final byte SCSI_OPCODE_SENDCUESHEET = (byte)0x5D;
    public static final byte SCSI_OPCODE_READCD = (byte)0xBE;
    public static final byte SCSI_OPCODE_READSUBCHANNEL = (byte)0x42;
    public static final byte SCSI_OPCODE_READDISCSTRUCTURE = (byte)0xAD;

    public static final byte SCSI_OPCODE_BLANK = (byte)0xA1;
    public static final byte SCSI_OPCODE_GETPERFORMANCE = (byte)0xAC;

    /**
     * Upper bound on passes in scsi; each failed pass also sends one REQUEST SENSE.
     */
    protected static final int SCSI_RETRY_NUM = 3;

    // USB Mass Storage Class Bulk-Only Transport
    protected static final int USB_MASS_PROTOCOL_BULKONLY = 0x50;
    protected static final int USB_MASS_BULK_STATUS_OK = 0;
    protected static final int USB_MASS_BULK_STATUS_NG = 1;

    protected static final int USB_GET_DESCRIPTOR = 0x06;
    protected static final int USB_RECIP_INTERFACE = 0x01;
    protected static final int USB_MASS_BULK_RESET = 0xFF;
    protected static final int USB_MASS_BULK_GET_MAX_LUN = 0xFE;
    protected int mMaxLUN = 0;

    /**
     * The sense reply must be at least this long; bytes 2, 5, 12 and 13 are read from it.
     */
    public static final int SCSI_SENSE_SIZE = 18;

    /**
     * This method is return max locical unit number
     * 
     * @return the max locical unit number
     */
    public int getMaxLUN() {
        return mMaxLUN;
    }

    /**
     * Open driver.
     * 
     * @param devicePath device path.
     * 
     * @param IDs accepted IDs.
     * 
     * @param Interfaces bulk interfaces.
     * 
     * @throws OddException
     */
    public abstract void open(final String devicePath, final String[] IDs, final String[] Interfaces) throws OddException;

    /**
     * close driver.
     */
    public abstract void close();

    /**
     * Get Hardware ID.
     * 
     * @return Hardware ID.
     */
    public abstract String getHardwareId();

    /**
     * Command top level method which called outside.
     * 
     * @param cdb data buffer.
     * 
     * @param cdb_len cdb length.
     * 
     * @param dataIn input data flag.
     * 
     * @param buf input data buffer.
     * 
     * @param nLen input data length.
     * 
     * @return return code.
     * 
     * @throws OddException
     */
    public synchronized int scsi(final byte cdb[],
                                 final int cdb_len,
                                 final boolean dataIn,
                                 final byte[] buf,
                                 final int nLen)
    throws OddException {
        // The LUN is read from the top bits of CDB byte 1 so the sense request targets the same
        // unit; for byte 0x20 the shift gives 1. Because scsi is synchronized, another thread's
        // scsi call cannot slip between a command and its REQUEST SENSE on the same instance.
        final int lun = cdb[1] >> 5;

        //
        // prepare
        //
        if (!isvalid()) {
            // Nothing is sent when the subclass reports the transport unusable, so the caller sees
            // Communication rather than CommandFail.
            throw new OddException(OddException.OddReason.Communication);
        }

        // A pass repeats only when the sense is 0x62900 or unrecognised. Every other decoded sense
        // throws, so most failures surface after a single attempt.
        for (int nRetry = 0; nRetry < SCSI_RETRY_NUM; nRetry++) {
            //
            // scsi
            //
            try {
                final int size = scsi_cds(cdb, cdb_len, dataIn, buf, nLen);
                // A non-negative result is returned as the transfer size. A negative one is a
                // failure without an exception and goes to the sense request just as CommandFail
                // does.
                if (size >= 0) {
                    return size;
                }

            } catch (OddException e) {
                // Only CommandFail leads to recovery; any other reason, such as Communication,
                // leaves scsi at once without a sense request or a retry.
                if (e.reason == OddException.OddReason.CommandFail) {
                    // fall through to request sense and retry
                } else {
                    throw e;
                }
            }

            //
            //recovery
            //
            final byte[] rqs_cdb = new byte[12];
            // Only the first six bytes of this 12-byte array are sent, because 6 is passed as the
            // CDB length below.
            final byte[] rqs_buf = new byte[SCSI_SENSE_SIZE];
            rqs_cdb[0] = SCSI_OPCODE_REQUESTSENSE;
            rqs_cdb[1] = (byte) (lun << 5 | 0);
            rqs_cdb[2] = 0;
            rqs_cdb[3] = 0;
            rqs_cdb[4] = SCSI_SENSE_SIZE;
            rqs_cdb[5] = 0;

            try {
                final int size = scsi_cds(rqs_cdb, 6, true, rqs_buf, rqs_buf.length);
                // A reply shorter than 18 bytes cannot be decoded, so it is reported as
                // Communication and not retried.
                if (size < SCSI_SENSE_SIZE) {
                    throw new OddException(OddException.OddReason.Communication);
                }
            } catch (OddException e) {
                throw e;
            }

            // Packs the sense key (low nibble of byte 2), ASC (byte 12) and ASCQ (byte 13) into
            // one value. For key 0x2, ASC 0x3A and ASCQ 0x00 this gives 0x2<<16 | 0x3A<<8 | 0x00 =
            // 0x23A00, which maps to NoDisc below.
            final int sense = ((rqs_buf[2] & 0x0f) << 16) |
                              ((rqs_buf[12] & 0xff) << 8) |
                              (rqs_buf[13] & 0xff);

            if (sense == 0x20401) {
                throw new OddException(OddException.OddReason.Loading);

            } else if (sense == 0x20408) {
                throw new OddException(OddException.OddReason.Busy);

            } else if (sense == 0x20407) {
                // Unlike 0x20408, this Busy also carries byte 5 of the sense data in the
                // exception's value field.
                throw new OddException(OddException.OddReason.Busy, rqs_buf[5] & 0xFF);

            } else if (sense == 0x52400) {
                // This sense throws CommandFail straight away, so the command is not sent again
                // even if passes remain.
                throw new OddException(OddException.OddReason.CommandFail);

            } else if (sense == 0x23A00 || sense == 0x23A01 || sense == 0x23A02) {
                throw new OddException(OddException.OddReason.NoDisc);

            } else if (sense == 0x52102) {
                throw new OddException(OddException.OddReason.NoSector);

            } else if (sense == 0x25700) {
                throw new OddException(OddException.OddReason.DiscError);

            } else if (sense == 0x53002) {
                throw new OddException(OddException.OddReason.DiscError);

            } else if (sense == 0x62800) {
                throw new OddException(OddException.OddReason.Loading);

            } else if (sense == 0x62900) {
                // retry silently
            } else {
                // Unrecognised sense is only logged, with the opcode from CDB byte 0, and the loop
                // tries again. For opcode 0x28 and sense 0x31234 the log reads "[28] unknown SENSE
                // : 031234".
                Log.w(TAG, String.format("[%02X] unknown SENSE : %06X", cdb[0], sense));
            }
        }
        // Reached only after three passes that each ended in 0x62900 or an unrecognised sense.
        throw new OddException(OddException.OddReason.CommandFail);
    }

    /**
     * Return max frame for audioplayback transfer
     * 
     * @return max frame for audioplayback transfer,
     */
    public abstract int numFrameAudioPlayback();

    /**
     * Return max frame transfer.
     * 
     * @return max frame transfer.
     */
    public abstract int numFrameMaxTransfer();

    /**
     * Low lever command method.
     * 
     * @param cdb data buffer.
     * 
     * @param cdb_len cdb length.
     * 
     * @param dataIn input data flag.
     * 
     * @param buf input data buffer.
     * 
     * @param nLen input data length.
     * 
     * @return return code.
     * 
     * @throws OddException
     */
    protected abstract int scsi_cds(final byte[] cdb,
                                    final int cdb_len,
                                    final boolean dataIn,
                                    final byte[] buf,
                                    final int nLen)
    throws OddException;

    /**
     * checking valid.
     * 
     * @return checking result.
     */
    protected abstract boolean isvalid();

    /**
     * check whether firmware update is possible.
     * 
     */
    public abstract boolean isEnableFirmwareUpdate(String version, String[] Revision);

    /**
     * update firmware.
     * 
     */
    public abstract boolean firmwareUpdate(byte[] bytes);

    /**
     * compare firmware versions.
     * 
     */
    static int VersionCompare(final String str1, final String str2) {
        // Both strings must be IO_ followed by three decimal groups, such as IO_1.2.3. The groups
        // are compared as integers, so IO_1.10.0 is newer than IO_1.9.0.
        final Pattern verReg = Pattern.compile("^IO_(\\d+).(\\d+).(\\d+)$");
        final Matcher retVer1 = verReg.matcher(str1);

        if (retVer1.find() != true) {
            Log.e(TAG, "Invalid Firmware Version format1 (" + str1 + ")");
            // -1 marks an unparsable argument, and callers must tell it apart from 0 and 1.
            return -1;
        }

        final Matcher retVer2 = verReg.matcher(str2);

        if (retVer2.find() != true) {
            Log.e(TAG, "Invalid Firmware Version format2 (" + str2 + ")");
            return -1;
        }

        // Groups are compared from major to minor, and a tie falls through to the next group. The
        // result is 1 when str1 is older than str2 and 0 when it is newer. For IO_1.2.9 against
        // IO_1.3.0 the majors tie and 2 < 3, so it returns 1. A group too large for int makes
        // Integer.parseInt throw NumberFormatException, which is not caught here.
        if (Integer.parseInt(retVer1.group(1)) < Integer.parseInt(retVer2.group(1))) {
            Log.d(TAG, "upgrade");
            return 1;
        } else if (Integer.parseInt(retVer1.group(1)) > Integer.parseInt(retVer2.group(1))) {
            Log.d(TAG, "downgrade");
            return 0;
        }

        if (Integer.parseInt(retVer1.group(2)) < Integer.parseInt(retVer2.group(2))) {
            Log.d(TAG, "upgrade");
            return 1;
        } else if (Integer.parseInt(retVer1.group(2)) > Integer.parseInt(retVer2.group(2))) {
            Log.d(TAG, "downgrade");
            return 0;
        }

        if (Integer.parseInt(retVer1.group(3)) < Integer.parseInt(retVer2.group(3))) {
            Log.d(TAG, "upgrade");
            return 1;
        } else if (Integer.parseInt(retVer1.group(3)) > Integer.parseInt(retVer2.group(3))) {
            Log.d(TAG, "downgrade");
            return 0;
        }

        // Equal versions also return 0, so the result cannot distinguish equal from downgrade.
        Log.d(TAG, "updated");
        return 0;
    }

}
