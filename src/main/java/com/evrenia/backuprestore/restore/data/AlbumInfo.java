/*
 * Holds the album-level tags of one restored track as public fields. They are filled through the
 * eight-argument constructor, or by direct assignment and the setters for the release-date and
 * kana values. MetaDataInfo reads mAlbumName from it when building a track key. Getters return the
 * stored strings unchanged, except getCompilation, which turns the boolean flag into text.
 */
package com.evrenia.backuprestore.restore.data;

public class AlbumInfo {
    public String mAlbumName;
    public boolean mCompilation;
    public String mAlbumArtist;
    public String mDiscTotalNo;
    public String mDiscNo;
    public String mTrackTotalNo;
    public String mYear;
    public String mToc;
    public String ReleaseDate;
    public String KanaInfor;
    public String IsUserInputRelease;
    public String IsUserInputKana;
    public String artistKanaInfor;
    public String artistUserInputKana;
    public String mNasJacket;
    public String mAlbumDbid;

    /**
     * Leaves every string null and mCompilation false, so getCompilation gives "0".
     */
    public AlbumInfo() {

    }

    /**
     * Sets only the core tag fields. The release-date, kana, mNasJacket and mAlbumDbid fields stay
     * null until assigned separately.
     */
    public AlbumInfo(String mAlbumName, boolean mCompilation, String mAlbumArtist, String mDiscTotalNo, String mDiscNo, String mTrackTotalNo, String mYear, String mToc) {
        this.mAlbumName = mAlbumName;
        this.mCompilation = mCompilation;
        this.mAlbumArtist = mAlbumArtist;
        this.mDiscTotalNo = mDiscTotalNo;
        this.mDiscNo = mDiscNo;
        this.mTrackTotalNo = mTrackTotalNo;
        this.mYear = mYear;
        this.mToc = mToc;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    /**
     * Example: true gives "1" and false gives "0"; the result is never null.
     */
    public String getCompilation() {
        if (mCompilation) {
            return "1";
        } else {
            return "0";
        }
    }

    public String getReleaseDate() {
        return ReleaseDate;
    }

    public void setReleaseDate(String mReleaseDate) {
        this.ReleaseDate = mReleaseDate;
    }

    public String getKanaInfor() {
        return KanaInfor;
    }

    public void setKanaInfor(String mKanaInfor) {
        this.KanaInfor = mKanaInfor;
    }

    public String getIsUserInputRelease() {
        return IsUserInputRelease;
    }

    public void setIsUserInputRelease(String mIsUserInputRelease) {
        this.IsUserInputRelease = mIsUserInputRelease;
    }

    public String getIsUserInputKana() {
        return IsUserInputKana;
    }

    public void setIsUserInputKana(String mIsUserInputKana) {
        this.IsUserInputKana = mIsUserInputKana;
    }

    public String getAlbumAtist() {
        return mAlbumArtist;
    }

    public String getDisTotalNo() {
        return mDiscTotalNo;
    }

    public String getDisNo() {
        return mDiscNo;
    }

    public String getTrackTotalNo() {
        return mTrackTotalNo;
    }

    public String getYear() {
        return mYear;
    }

    public String getToc() {
        return mToc;
    }

    public String getArtistKanaInfor() {
        return artistKanaInfor;
    }

    public void setArtistKanaInfor(String artistKanaInfor) {
        this.artistKanaInfor = artistKanaInfor;
    }

    public String getArtistUserInputKana() {
        return artistUserInputKana;
    }

    public void setArtistUserInputKana(String artistUserInputKana) {
        this.artistUserInputKana = artistUserInputKana;
    }
}
