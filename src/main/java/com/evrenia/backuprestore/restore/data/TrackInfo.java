/*
 * Holds the per-track tags and file locations of one restored item as public fields, with getters
 * and a few setters over them. MetaDataInfo reads mAvFormat, mTrackNo, mArtist and mTrackTitle
 * from it to build its key, so those fields shape that key.
 */
package com.evrenia.backuprestore.restore.data;

public class TrackInfo {
    public String mTrackPath;
    public String mAvFormat;
    public String mAvFileType;
    public String mBitrate;
    public String mArtist;
    public String mComposer;
    public String mDuration;
    public String mGenre;
    /**
     * May carry a total after a slash, such as "3/12"; generateKey keeps only the part before it.
     */
    public String mTrackNo;
    public String mTrackTitle;
    public String mArtWork;
    public String mGnid;
    public String mGnxd;
    public String mNasDir;
    public String mNasFile;
    public String songTitleKanaInfor;
    public String songTitleUserInputKana;
    public String songReleaseDate;
    public String songUserInputReleaseDate;

    /**
     * Leaves every field null; mAvFormat and mTrackNo must be set before MetaDataInfo.generateKey
     * reads them.
     */
    public TrackInfo() {
    }

    /**
     * Sets twelve of the nineteen fields. mTrackPath, mNasDir, mNasFile and the four song kana and
     * release-date fields stay null until assigned.
     */
    public TrackInfo(String mAvFormat, String mAvFileType, String mBitrate, String mArtist, String mComposer, String mDuration, String mGenre,
                     String mTrackNo, String mTrackTitle, String mGnid, String mGnxd, String mArtWork) {
        super();
        this.mAvFormat = mAvFormat;
        this.mAvFileType = mAvFileType;
        this.mBitrate = mBitrate;
        this.mArtist = mArtist;
        this.mComposer = mComposer;
        this.mDuration = mDuration;
        this.mGenre = mGenre;
        this.mTrackNo = mTrackNo;
        this.mTrackTitle = mTrackTitle;
        this.mGnid = mGnid;
        this.mGnxd = mGnxd;
        this.mArtWork = mArtWork;
    }

    public String getTrackTitle() {
        return mTrackTitle;
    }

    public void setArtWorkPath(String artWorkPath) {
        this.mArtWork = artWorkPath;
    }

    public void setTrackPath(String trackPath) {
        this.mTrackPath = trackPath;
    }

    public String getGenre() {
        return mGenre;
    }

    /**
     * Returns mArtWork, the same field that setArtWorkPath writes; no separate jacket value is
     * kept.
     */
    public String getJacketUrl() {
        return mArtWork;
    }

    public String getTrackNo() {
        return mTrackNo;
    }

    public String getAvFormat() {
        return mAvFormat;
    }

    /**
     * Writes mAvFormat, which decides whether MetaDataInfo.generateKey uses lossless or aac for
     * the codec part.
     */
    public void setAvFomart(String avFomart) {
        this.mAvFormat = avFomart;
    }

    public String getAvFileType() {
        return mAvFileType;
    }

    public void setAvFileType(String fileType) {
        this.mAvFileType = fileType;
    }

    public String getBitrate() {
        return mBitrate;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getComposer() {
        return mComposer;
    }

    public String getDuration() {
        return mDuration;
    }

    public String getTrackPath() {
        return mTrackPath;
    }

    public String getGnid() {
        return mGnid;
    }

    public String getGnxd() {
        return mGnxd;
    }

    public String getSongTitleKanaInfor() {
        return songTitleKanaInfor;
    }

    public void setSongTitleKanaInfor(String songTitleKanaInfor) {
        this.songTitleKanaInfor = songTitleKanaInfor;
    }

    public String getSongTitleUserInputKana() {
        return songTitleUserInputKana;
    }

    public void setSongTitleUserInputKana(String songTitleUserInputKana) {
        this.songTitleUserInputKana = songTitleUserInputKana;
    }

    public String getSongReleaseDate() {
        return songReleaseDate;
    }

    public void setSongReleaseDate(String songReleaseDate) {
        this.songReleaseDate = songReleaseDate;
    }

    public String getSongUserInputReleaseDate() {
        return songUserInputReleaseDate;
    }

    public void setSongUserInputReleaseDate(String songUserInputReleaseDate) {
        this.songUserInputReleaseDate = songUserInputReleaseDate;
    }
}
