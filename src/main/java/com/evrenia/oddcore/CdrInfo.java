package com.evrenia.oddcore;

/// This class represents CD-R/RW disc information.
public class CdrInfo {
    /// Disc is empty or appendable.
    public boolean isEmpty = false;

    /// Total sectors
    ///
    /// for Appendable Disc, free sector in the disc.
    public int numSector = 0;

    /// Track format is Audio.
    public boolean isForAudio = false;

    /// Construct with returned values of mass storage.
    ///
    /// @param mass: Mass storage object
    /// @param isDvd: disc type
    /// @exception OddException:
    ///  -(No Disc, Drive or Disc Error) : exceptions from MassStorage
    ///  -(Not Valid Disc) : disc type is not CD-R/RW
    /// identifying each error, get fields of exception object.
    public CdrInfo(UsbMass mass, Boolean isDvd) throws OddException
    {
        // Only the first 10 bytes are sent.
        byte[] cmd = new byte[12];	// SCSI command data

        // isDvd is unboxed here, so a null argument throws NullPointerException. Otherwise exactly
        // one of the two branches runs.
        if (isDvd == false) {
            byte[] buf = new byte[24];	// receive buffer

            // Formating SCSI command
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
            // reject a disc with status 14 unless it is erasable or for audio
            if ((buf[2] & 0x0F) == 0x0e
                    && (buf[2] & 0x10) != 0x10
                    && (buf[7] & 0x20) != 0x20) {
                throw new OddException();
            }
            // for Audio flag
            isForAudio = (buf[7] & 0x20) == 0x20;

            // empty flag
            if ((buf[2] & 0x03) == 0x00) {
                isEmpty = true;

                // last session lead-out + 1 - first session lead-in
                numSector = (buf[21] * 60 + buf[22]) * 75 + buf[23] + 1 - 150;
            }
            else {
                isEmpty = false;
                numSector = 0;
            }
        }

        if (isDvd == true) {
            byte[] buf = new byte[36]; // receive buffer

            //-- Track Info ---------
            cmd[0] = 0x52;		// SCSI command (0x52:Read TrackInfo)
            cmd[1] = 0;
            cmd[2] = 0;			// Track            message is invalid
            cmd[3] = 0;			// starting LBA(MSB)
            cmd[4] = 0;			// starting LBA
            cmd[5] = 0;			// starting LBA (LSB)
            cmd[6] = 0;
            cmd[7] = (byte) (buf.length / 256);		// allocate length (MSB)
            cmd[8] = (byte) (buf.length % 256);		// allocate length (LSB)
            cmd[9] = 0;			// Control

            // get Track Info
            if (mass.scsi(cmd, 10, true, buf, buf.length) != buf.length) {
                throw new OddException(OddException.OddReason.DeviceError);
            }
            // check empty
            isEmpty = (buf[6] & 0x40) != 0;
            if (isEmpty) {
                numSector = (buf[16] & 0xFF) << 24
                        | (buf[17] & 0xFF) << 16
                        | (buf[18] & 0xFF) << 8
                        | (buf[19] & 0xFF) << 0;
            }
            else {
                numSector = 0;
            }

            // for Audio flag
            isForAudio = false;
        }
    }

    /// [R] Text for use debug.
    @Override
    public String toString()
    {
        String str = String.format("Empty?        : %b", isEmpty) + "\n";
        if (isEmpty) {
            // MB assumes 2 KB sectors. For example, 359850 sectors print as 702MB and 79:58.00.
            str += String.format("Total Sectors : %d(%dMB)(%02d:%02d.%02d)", numSector, numSector * 2 / 1024,
                    (numSector / 75) / 60, (numSector / 75) % 60, numSector % 75) + "\n";
        }
        str += String.format("for Audio?    : %b", isForAudio) + "\n";

        return str;
    }
}
