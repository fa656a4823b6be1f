/*
 * Holds one track's row data for the rip list: the constructor copies the index, track number,
 * length in frames and data flag from the disc's track info, and starts every text field empty
 * with the rip check off.
 */
package com.evrenia.cdripper;

import com.evrenia.oddcore.CddaTrackInfo;
import com.evrenia.util.MiscFunc;

import java.io.Serializable;

public class TrackItem implements Serializable {
    public int mIndex;
    public int mTrackNo;
    public String mTitle;
    public String mArtist;
    public int mTime;
    public boolean mDataTrack;
    public String mGenre;
    public String mYear;
    public String mGnid;
    public String mGnxd;
    public String mIsrc;
    public boolean mDownloadCheck = false;
    public String mDownloadFileName;
    public String mAlbumName;
    public String CDJorunalTitleKana;
    public String UserTitleKana;
    public String CDJorunalSongReleaseDate;
    public String UserSongReleaseDate;

    /**
     * mTime holds frames, which DurationStr and DurationStr2 hand to MiscFunc for display.
     */
    public TrackItem(CddaTrackInfo trackInfo) {
        this.mIndex = trackInfo.index;
        this.mTrackNo = trackInfo.trackNo;
        this.mTime = trackInfo.frames();
        this.mDataTrack = trackInfo.isData();
        this.mTitle = "";
        this.mArtist = "";
        this.mGenre = "";
        this.mYear = "";
        this.mGnid = "";
        this.mGnxd = "";
        this.mIsrc = "";
        this.mDownloadFileName = "";
    }

    public String DurationStr() {
        return MiscFunc.DurationStr(this.mTime);
    }
    public String DurationStr2() {return MiscFunc.DurationStr2(this.mTime);}
}
