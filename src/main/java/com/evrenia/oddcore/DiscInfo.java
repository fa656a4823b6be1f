package com.evrenia.oddcore;

/// This class represents disc and its physical information.
/// list of medium in DiscType.
/// exceptions from MassStorage only.
public class DiscInfo {
    /// Enumeration of disc type.
    public enum DiscType {
        CDROM,		///< pressed CD-DA or CD-ROM disc
        CDR,	///< CD-R disc
        CDRW,	///< CD-RW disc
        DVDROM,		///< DVD-ROM or pressed DVD-Video disc
        DVDR,	///< DVD-R sequential disc
        DVDRW,	///< DVD-RW disc
        DVDPR,	///< DVD+R disc
        DVDPRW,	///< DVD+RW disc
        DVDRAM,	///< DVD-RAM disc
        Unknown,	///< disc type is not known
    }

    /// Disc is exist or not
    public boolean isExist;

    /// Disc information is valid or not.
    ///
    /// if disc was exist but a error occurs at reading information,
    /// it might cause a worn disc.
    public boolean isValid;

    /// Disc type.
    public DiscType discType;

    /// Number of layers.
    public int numLayer;

    /// Disc is empty or appendable.
    public boolean isEmpty;

    /// Disc was finalized.
    public boolean isFinalized;

    /// Total sectors.
    ///
    /// for CD media, whole disc .
    /// for DVD media, only 1st layer.
    /// for appendable disc, free sector in the disc.
    public int numSector;

    /// Disc is CD-R/RW or not.
    ///
    /// Available for determines recording ability.
    public CdrInfo cdrInfo;

    /// Disc is CD-DA or not.
    /// Availabe for determines a number of CD-DATA Track.
    public CddaInfo cddaInfo;

    /// exceptions from MassStorage only. (NoDisc and DeviceError)
    /// constuct with returned values of mass storage.
    DiscInfo(UsbMass mass) throws OddException
     {
        // Defaults are set first so that each early return leaves every field defined.
        isExist = false;
        isValid = false;
        discType = DiscType.Unknown;
        numLayer = 1;
        isEmpty = false;
        isFinalized = false;
        numSector = 0;
        cdrInfo = null;
        cddaInfo = null;

        // Test Unit Ready sends only 6 bytes of this buffer.
        byte[] cmd = new byte[12];	// SCSI command data

        try {
            // Check disc presence
            cmd[0] = 0x00;	// SCSI command (0x00:Test Unit Ready)
            cmd[1] = 0;
            cmd[2] = 0;		// reserved
            cmd[3] = 0;	    // reserved
            cmd[4] = 0;	    // reserved
            cmd[5] = 0;		// reserved
            mass.scsi(cmd, 6, false, null, 0);
        } catch (com.evrenia.oddcore.OddException e) {
            // NoDisc leaves isExist false. DiscError means a disc is present but unreadable. Any
            // other reason propagates to the caller. Early returns keep discType Unknown, which
            // isDVD() treats as DVD.
            if (e.reason == OddException.OddReason.NoDisc) {
                // cheking that disk is no present.
                isExist = false;
                return;
            }
            if (e.reason != OddException.OddReason.DiscError) {
                // other cases are error
                throw e;
            }
            // but, error includes to disk is present.
            isExist = true;
            isValid = false;
            return;
        }
        isExist = true;
        isValid = true;

        //******
        //---preparing SCSI command-----
        cmd[0] = (byte) 0xAD;	// SCSI command (0xAD : READ_DVD_STRUCTURE)
        cmd[1] = 0;			// medium select (reserved)
        cmd[2] = 0;			// address (MSB)
        cmd[3] = 0;			// address
        cmd[4] = 0;			// address
        cmd[5] = 0;			// address(LSB)
        cmd[6] = 0;			// layer number
        cmd[7] = 0;			// format(00h=physical)
        cmd[8] = 0;			// allocate length(MSB)
        cmd[9] = 0;			// allocate length(LSB)
        cmd[10] = 0;		//
        cmd[11] = 0;		//

        // if support READ DVD STRUCTURE, then results is DVD
        boolean isDvd = true;
        try {
            mass.scsi(cmd, 12, false, null, 0);
        }
        catch(Exception e) {
            isDvd = false;
        }

        //-- disc info --------
        //---preparing SCSI command-----
        byte[] buf = new byte[24]; 	// receive buffer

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

        // empty flag
        if ((buf[2] & 0x03) == 0x00) {
            isEmpty = true;
            isFinalized = true;
        }
        else {
            isEmpty = false;

            // disc status 14 is taken as finalized
            if ((buf[2] & 0x0f) == 0x0e) {
                isFinalized = true;
            }
            else {
                isFinalized = false;
            }
        }

        // disc info is still needed to tell CD-R from CD-RW
        byte[] discInfoBuf = buf;

        //-- capacity --------
        //---preparing SCSI command-----
        buf = new byte[8]; 	// receive buffer

        cmd[0] = 0x25;		// SCSI command (0x25 : READ CAPACITY)
        cmd[1] = 0;
        cmd[2] = 0;			// reserved
        cmd[3] = 0;			// reserved
        cmd[4] = 0;			// reserved
        cmd[5] = 0;			// reserved
        cmd[6] = 0;			// reserved
        cmd[7] = (byte) (buf.length / 256);
        cmd[8] = (byte) (buf.length % 256);
        cmd[9] = 0;
        // get Disk Info
        if (mass.scsi(cmd, 10, true, buf, buf.length) != buf.length) {
            throw new OddException(OddException.OddReason.DeviceError);
        }
        // get sector size last LBA + 1
        numSector = ((buf[0] & 0xFF) << 24
                | (buf[1] & 0xFF) << 16
                | (buf[2] & 0xFF) << 8
                | (buf[3] & 0xFF) << 0) + 1;

        // A disc that CdrInfo rejects is classed as CDROM. Otherwise bit 0x10 of the disc-info
        // status byte picks CDRW over CDR.
        if (isDvd == false) {
            // parsing CDR Info. if can
            try {
                cdrInfo = new CdrInfo(mass, isDvd);

                // distinguish CDR-R/RW
                if ((discInfoBuf[2] & 0x10) == 0x00) {
                    discType = DiscType.CDR;
                }
                else {
                    discType = DiscType.CDRW;
                }
            } catch (OddException e) {
                cdrInfo = null;
                discType = DiscType.CDROM;
            }

            // parsing CDDA information
            try {
                // A disc without a valid audio TOC leaves cddaInfo null and does not fail
                // construction.
                cddaInfo = new CddaInfo(mass);
            } catch (OddException e) {
                cddaInfo = null;
            }
        }
        //======================================================================

        if (isDvd == true) {
            // 4-byte header plus 2048 bytes of physical format data.
            buf = new byte[2052];

            //COMMAND
            cmd[0] = (byte) 0xAD;	// SCSI command (0xAD : READ_DVD_STRUCTURE)
            cmd[1] = 0;			// medium select (reserved)
            cmd[2] = 0;			// address (MSB)
            cmd[3] = 0;			// address
            cmd[4] = 0;			// address
            cmd[5] = 0;			// address(LSB)
            cmd[6] = 0;			// layer number
            cmd[7] = 0;			// format(00h=physical)
            cmd[8] = (byte) (buf.length / 256);	// allocate length(MSB)
            cmd[9] = (byte) (buf.length % 256);	// allocate length(LSB)
            cmd[10] = 0;		//
            cmd[11] = 0;		//

            // get ParsedToc
            if (mass.scsi(cmd, 12, true, buf, buf.length) != buf.length) {
                throw new OddException(OddException.OddReason.DeviceError);
            }

            // distinguish disc type
            int book = (buf[4] & 0xF0) >> 4;
            switch (book) {
                case 0x00:	// 0000 = DVD-ROM
                    discType = DiscType.DVDROM;
                    break;
                case 0x01:	// 0001 = DVD-RAM
                    discType = DiscType.DVDRAM;
                    break;
                case 0x02:	// 0010 = DVD-R
                    discType = DiscType.DVDR;
                    break;
                case 0x03:	// 0011 = DVD-RW
                    discType = DiscType.DVDRW;
                    break;
                case 0x09:	// 1001 = DVD+RW
                    discType = DiscType.DVDPRW;
                    break;
                case 0x0a:	// 1010 = DVD+R
                    discType = DiscType.DVDPR;
                    break;
                case 0x0d:	// 1101 = DVD+RW DL
                    discType = DiscType.DVDPRW;
                    break;
                case 0x0e:	// 1110 = DVD+R DL
                    discType = DiscType.DVDPR;
                    break;
                default:	// other : not supported
                    discType = DiscType.Unknown;
                    break;
            }

            // number of layers
            numLayer = ((buf[6] >> 5) & 0x03) + 1;

            // parsing CDR Info. if can
            cdrInfo = null;
            // CdrInfo is built only for writable DVD types. Its failures are ignored, leaving
            // cdrInfo null so that isRecordable() is false.
            try {
                if (discType == DiscType.DVDR || discType == DiscType.DVDRW
                        || discType == DiscType.DVDPR || discType == DiscType.DVDPRW
                        || discType == DiscType.DVDRAM) {
                    cdrInfo = new CdrInfo(mass, isDvd);
                }
            } catch (Exception e) {
            }
        }
    }

    /// [R] Disc is CD.
    public boolean isCD()
    {
        // Unknown counts as DVD, so isCD() is false for Unknown.
        return !isDVD();
    }

    /// [R] Disc is DVD.
    public boolean isDVD()
    {
        switch (discType) {
            case CDROM:
            case CDR:
            case CDRW:
                return false;
            case Unknown:
            case DVDROM:
            case DVDR:
            case DVDRW:
            case DVDPR:
            case DVDPRW:
            case DVDRAM:
                return true;
        }
        return true;
    }

    /// [R] disc has rewritable type
    public boolean isErasable()
    {
        switch (discType) {
            case CDRW:
            case DVDRW:
            case DVDPRW:
                return true;
            default:
                return false;
        }
    }

    /// [R] disc is recordable type.
    ///
    /// Since pressed Disc of CD-DA can be fully readalble,
    /// contains as a record type.
    public boolean isRecordable()
    {
        // True whenever CdrInfo accepted the disc, which on CD includes a finalized disc flagged
        // for audio.
        return cdrInfo != null;
    }

    /// [R] Disc has CDDA TOC.
    public boolean hasCDDA()
    {
        return cddaInfo != null;
    }

    /// [R] Text for use debug.
    @Override
    public String toString()
    {
        // Output stops at the first flag that is false, so fields left at defaults are not
        // printed.
        String str = String.format("media exist   : %b", isExist) + "\n";
        if (!isExist) {
            return str;
        }

        str += String.format("valid disc    : %b", isValid) + "\n";
        if (!isValid) {
            return str;
        }

        str += String.format("Empty?        : %b", isEmpty) + "\n";
        str += String.format("Finalized?    : %b", isFinalized) + "\n";
        str += String.format("Type          : %s", discType) + "\n";
        str += String.format("") + "\n";
        str += String.format("Sectors       : %d(%dMB)", numSector, numSector*2/1024) + "\n";

        str += String.format("") + "\n";
        str += String.format("RecordableMedia: %b", isRecordable()) + "\n";
        if (isRecordable()) {
            str += cdrInfo.toString();
        }
        str += String.format("") + "\n";
        str += String.format("CD-DA         : %b", hasCDDA()) + "\n";
        if (hasCDDA()) {
            str += cddaInfo.toString();
        }
        str += String.format("") + "\n";

        return str;
    }


}
