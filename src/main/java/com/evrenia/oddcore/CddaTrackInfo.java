package com.evrenia.oddcore;

/// This object represents CD-DA Track information.
public class CddaTrackInfo {
    /// reserved
    public int index;

    /// Track number
    public int trackNo;

    /// starting sector number
    public int start;

    /// ending sector number
    public int end;

    /// Flags
    public int flag;

    /// Session serial number
    public int session;

    /**
     * session starts as 1 and is changed only when the Full TOC names this track in session 2.
     */
    CddaTrackInfo(int _index, int _trackNo, int _start, int _end, int _flag)
    {
        index = _index;
        trackNo = _trackNo;
        start = _start;
        end = _end;
        flag = _flag;
        session = 1;
    }

    /// [R] number of frames(sectors)
    public int frames()
    {
        // Inclusive range: start 0 and end 14999 give 15000 frames.
        return end - start + 1;
    }

    /// [R] data size(bytes)
    public int size()
    {
        // 2352 bytes per CD-DA frame: 15000 frames give 35,280,000 bytes.
        return frames() * UsbOdd.CDDA_FRAMESIZE;
    }

    /// [R] Audio or Data
    public boolean isData()
    {
        // Only 0x04 in bits 0x0C means data; every other value is audio.
        return (flag & 0x0C) == 0x04;
    }

    @Override
    public String toString()
    {
        return
                String.format("%2d %2d (%d) : %8d - %8d %02X", index, trackNo, session, start, end, flag);
    }
}
