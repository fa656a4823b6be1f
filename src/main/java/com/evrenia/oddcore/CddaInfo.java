package com.evrenia.oddcore;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/// This class represents CD-DA Table-of-Contents(TOC).
public class CddaInfo {
    private static final String TAG = "CddaInfo";

    /// Maximum number of track
    public static final int CD_MAXTRK = 100;

    /// size of the READTOC response header
    private static final int SCSI_READTOC_SIZE0 = 4;

    /// LeadIn sectors
    public int leadIn = 2 * 75;

    /// Track information
    public CddaTrackInfo[] tracks;

    /// Exception
    ///
    /// Physical error aside, an exception will thrown
    /// if the content of disc is not valid CD-DA TOC.
    CddaInfo(UsbMass mass) throws OddException
    {
        // The same 12-byte buffer is reused for every command below. Only the first 10 bytes are
        // sent, so bytes 10 and 11 stay zero.
        byte[] cmd = new byte[12];	// SCSI command data
        byte[] buf;							// receive buffer

        //
        // check disc status
        //
        {
            buf = new byte[24];

            //-- Disk Info --------
            cmd[0] = 0x51;		// SCSI command (0x51:Read DiscInfo)
            cmd[1] = 0;
            cmd[2] = 0;			// Track/Session        message is
            cmd[3] = 0;			// starting LBA(MSB)    invalid
            cmd[4] = 0;			// starting LBA
            cmd[5] = 0;			// starting LBA (LSB)
            cmd[6] = 0;
            cmd[7] = (byte) (buf.length / 256);		// allocate length (MSB)
            cmd[8] = (byte) (buf.length % 256);		// allocate length (LSB)
            cmd[9] = 0;			// Control

            // get Disk Info
            if (mass.scsi(cmd, 10, true, buf, buf.length) != buf.length) {
                throw new OddException(OddException.OddReason.DeviceError);
            }
            // disc status must be 14
            if ((buf[2] & 0x0F) != 14) {
                throw new OddException();
            }
        }

        //
        // getting number of track
        //
        byte[] tocHeader = new byte[SCSI_READTOC_SIZE0]; // TOC header buffer

        {
            // READTOC requesting the header only
            cmd[0] = 0x43;		// SCSI command (0x43 : READTOC)
            cmd[1] = 0;			// MSF:0 (LBA only)
            cmd[2] = 0;			// requesting format (0:Normal)
            cmd[3] = 0;			// reserved
            cmd[4] = 0;			// reserved
            cmd[5] = 0;			// reserved
            cmd[6] = 0;			// starting track (not used)
            cmd[7] = 0;			// allocate length (MSB)
            cmd[8] = (byte) tocHeader.length;	// allocate length (LSB)
            cmd[9] = 0;			// Control

            // get ParsedToc
            if (mass.scsi(cmd, 10, true, tocHeader, tocHeader.length) < SCSI_READTOC_SIZE0) {
                throw new OddException();
            }
        }

        //
        // making parsed TOC structure
        //
        byte firstTrack = tocHeader[2];
        // Track numbers are signed bytes, so values above 127 read as negative and fail the range
        // check below.
        byte lastTrack = tocHeader[3];

        // number of track
        int nofTrack = lastTrack - firstTrack + 1;

        if (firstTrack < 0 || lastTrack < 0 ||
                firstTrack > CD_MAXTRK || lastTrack > CD_MAXTRK) {
            Log.e(TAG, "TOC Track no error");
            throw new OddException(OddException.OddReason.DeviceError);
        }

        // checking the TOC length
        // (MSB)
        int length = (tocHeader[0] & 0xFF) * 256;
        // (LSB)
        length = length + (tocHeader[1] & 0xFF);
        // the TOC data length excludes its own 2 bytes; 8 bytes per track plus lead-out
        {
            // s counts one 8-byte descriptor per track plus the lead-out. For example, 3 tracks
            // give s = 32; the header must report 34, and the buffer becomes 36 bytes.
            int s = (nofTrack + 1) * 8;
            if (length != s + 2) {
                Log.e(TAG, "TOC size error");
                throw new OddException(OddException.OddReason.DeviceError);
            }
            length = s + SCSI_READTOC_SIZE0;
        }

        //---TOC----
        //--SCSI command Mode setting----
        buf = new byte[length];
        cmd[0] = 0x43;		// SCSI command (0x43 : READTOC)
        cmd[1] = 0;			// MSF:0 (LBA only)
        cmd[2] = 0;			// requesting format (0:Normal)
        cmd[3] = 0;			// reserved
        cmd[4] = 0;			// reserved
        cmd[5] = 0;			// reserved
        cmd[6] = 0;			// starting track (not used)
        cmd[7] = (byte) (buf.length / 256);	// allocate length (MSB)
        cmd[8] = (byte) (buf.length % 256);	// allocate length (LSB)
        cmd[9] = 0;			// Control

        // get ParsedToc
        if (mass.scsi(cmd, 10, true, buf, buf.length) != buf.length) {
            throw new OddException();
        }

        // Stays 0 when every track is a data track, and such a disc is rejected after the loop.
        int areadAuddio = 0;    // set when an audio track is found
        int pos = SCSI_READTOC_SIZE0;

        //
        // parsing TOC track descriptors
        //
        tracks = new CddaTrackInfo[nofTrack];
        for (int tno = 0; tno < nofTrack; ++tno) {
            // audio flag
            if ((buf[pos + 1] & 0x0C) != 0x04) {
                areadAuddio = 1;
            }

            byte flags = buf[pos + 1];

            // confirms with track number
            if (buf[pos + 2] != firstTrack + tno) {
                Log.e(TAG, "Track number error");
                throw new OddException();
            }
            byte trackNo = buf[pos + 2];

            // started sector number
            int start = (buf[pos + 4] & 0xFF) << 24
                    | (buf[pos + 5] & 0xFF) << 16
                    | (buf[pos + 6] & 0xFF) << 8
                    | (buf[pos + 7] & 0xFF);

            // ended sector number
            int end = (buf[pos + 12] & 0xFF) << 24
                    | (buf[pos + 13] & 0xFF) << 16
                    | (buf[pos + 14] & 0xFF) << 8
                    | (buf[pos + 15] & 0xFF);
            --end;

            if (start > end) {
                Log.e(TAG, "sector number error");
                throw new OddException();
            }

            pos += 8;	// offset next descriptor

            // save each informations
            tracks[tno] = new CddaTrackInfo(tno, trackNo, start, end, flags);
        }

        //confirmation of lead-out
        if ((buf[pos + 2] & 0xFF) != 0xAA) {
            Log.e(TAG, "Lead-out data error");
            throw new OddException();
        }

        if (areadAuddio == 0) {
            throw new OddException();
        }

        //*********************************
        byte[] toc;
        int numTrack;
        {
            // READTOC requesting the header only
            cmd[0] = 0x43;		// SCSI command (0x43 : READTOC)
            cmd[1] = 0;			// MSF:0 (LBA only)
            cmd[2] = 2;			// requesting format (2:Full TOC)
            cmd[3] = 0;			// reserved
            cmd[4] = 0;			// reserved
            cmd[5] = 0;			// reserved
            cmd[6] = 0;			// starting track (not used)
            cmd[7] = 0;			// allocate length (MSB)
            cmd[8] = (byte) tocHeader.length;	// allocate length (LSB)
            cmd[9] = 0;			// Control

            // get ParsedToc
            int size = mass.scsi(cmd, 10, true, tocHeader, tocHeader.length);
            if (size < SCSI_READTOC_SIZE0) {
                Log.e(TAG, "READTOC size error " + size);
                throw new OddException();
            }

            length = 2 + (tocHeader[0] & 0xFF) * 256;
            length += (tocHeader[1] & 0xFF);
            // The Full TOC has a 4-byte header followed by 11-byte descriptors; length already
            // includes the 2-byte length field. For example, a reported 46 gives a 48-byte buffer
            // and 4 descriptors.
            int distTrack = (length - 4) / 11;

            toc = new byte[length];
            cmd[0] = 0x43;		// SCSI command (0x43 : READTOC)
            cmd[1] = 0;			// MSF:0 (LBA only)
            cmd[2] = 2;			// requesting format (2:Full TOC)
            cmd[3] = 0;			// reserved
            cmd[4] = 0;			// reserved
            cmd[5] = 0;			// reserved
            cmd[6] = 0;			// starting track (not used)
            cmd[7] = (byte) (toc.length / 256);	// allocate length (MSB)
            cmd[8] = (byte) (toc.length % 256);	// allocate length (LSB)
            cmd[9] = 0;			// Control

            // get ParsedToc
            size = mass.scsi(cmd, 10, true, toc, toc.length);
            if (size != toc.length) {
                Log.e(TAG, "READTOC size error 2 " + size);
                throw new OddException();
            }

            numTrack = distTrack;
        }

        int leadin = -1;
        int leadout = -1;
        for (int i = 0; i < numTrack; ++i) {
            int si = i * 11 + 4;
            int session = toc[si + 0] & 0xFF;
            int point = toc[si + 3] & 0xFF;
            // Bytes 8..10 are minute, second and frame at 75 frames per second. For example,
            // 00:02:00 gives 150, an absolute address that includes the lead-in offset.
            int adr = (toc[si + 8] & 0xFF) * (60 * 75)
                    + (toc[si + 9] & 0xFF) * 75
                    + (toc[si + 10] & 0xFF);
            // Only sessions 1 and 2 are used. A later descriptor with point 1 overwrites an
            // earlier one, and the 0xA2 lead-out is taken from session 1 only.
            if (session == 1 || session == 2) {
                if (point == 1) {
                    leadin = adr;
                }
                if (point == 0xa2 && session == 1) {
                    leadout = adr;
                }
                if (1 <= point && point <= nofTrack) {
                    tracks[point - 1].session = session;
                }
            }
        }
        // Without a point-1 descriptor, leadIn keeps its default of 150.
        if (leadin >= 0) {
            this.leadIn = leadin;
        }
        // Caps each session-1 track at the session-1 lead-out in LBA terms, even when its end was
        // taken from a track of a later session. For example, leadin 150, leadout 200150 and
        // tracks[0].start 0 give a cap of 199999.
        if (leadin >= 0 && leadout >= 0) {
            for (int i = 0; i < numTrack; ++i) {
                int si = i * 11 + 4;
                int session = toc[si + 0] & 0xFF;
                int point = toc[si + 3] & 0xFF;
                if (session == 1) {
                    if (1 <= point && point <= nofTrack) {
                        if (tracks[point - 1].end > (leadout - leadin) + tracks[0].start - 1) {
                            tracks[point - 1].end = (leadout - leadin) + tracks[0].start - 1;
                        }
                    }
                }
            }
        }
    }

    /// [R] number of track.
    public int numTrack()
    {
        return tracks.length;
    }

    /**
     * Counts only the leading run of session-1 tracks and stops at the first track of another
     * session. Tracks never matched in the Full TOC keep session 1.
     */
    public int numSession1Track()
    {
        int n = 0;
        for (int i = 0; i < tracks.length; ++i) {
            if (tracks[i].session != 1) {
                break;
            }
            ++n;
        }
        return n;
    }
    /// [R] number of frames(sectors).
    public int frames()
    {
        int n = 0;
        for (CddaTrackInfo ti : tracks) {
            n += ti.frames();
        }
        return n;
    }

    /**
     * Space-separated offsets with no trailing space, for example "150 15150 30150".
     */
    public String GetTOCString()
    {
        int[] toc = GetTOCData();
        String toc_string = "";
        for (int i = 0; i < toc.length; ++i) {
            if (i != 0) {
                toc_string += " ";
            }
            toc_string += toc[i];
        }
        return toc_string;
    }
    /**
     * Returns the session-1 track starts plus leadIn, then the end of the last session-1 track
     * plus one plus leadIn as the lead-out. For example, starts 0 and 15000 with end 29999 give
     * {150, 15150, 30150}. Expects at least one session-1 track.
     */
    public int[] GetTOCData()
    {
        int toc_size = numSession1Track();
        int[] toc = new int[toc_size + 1];

        for (int i = 0; i < toc_size; ++i) {
            toc[i] = tracks[i].start + leadIn;
        }
        toc[toc_size] = tracks[toc_size - 1].end + 1 + leadIn;
        return toc;
    }
    /**
     * MD5 of the offsets, each followed by a space (a trailing space too, unlike GetTOCString).
     * Each group of 4 digest bytes is folded by XOR into one byte, giving 8 hex digits. Returns
     * "XXXXXXXX" if MD5 is unavailable.
     */
    public String GetTOCHash()
    {
        String hash = "XXXXXXXX";
        try {
            int[] toc = GetTOCData();

            String tocstr = "";
            for (int t : toc) {
                tocstr += Integer.toString(t);
                tocstr += " ";
            }
            MessageDigest sha_md5 = MessageDigest.getInstance("MD5");
            sha_md5.update(tocstr.getBytes());
            byte[] d = sha_md5.digest();
            hash = "";
            for (int n = 0; n < 4; ++n) {
                // The byte cast keeps %02X at two digits, because the formatter adds 256 to a
                // negative byte.
                hash += String.format("%02X", (byte) (d[n*4+0] ^ d[n*4+1] ^ d[n*4+2] ^ d[n*4+3]));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }
    @Override
    public String toString()
    {
        String str =
                String.format("number of track : %d(%d)", numTrack(), numSession1Track()) + "\n" +
                        String.format("leadin:%d, frames:%d",leadIn, frames()) + "\n";

        for (CddaTrackInfo ti : tracks) {
            str += String.format("%s", ti.toString()) + "\n";
        }

        return str;
    }
}
