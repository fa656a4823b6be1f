/*
 * Groups the album, backup and track records of one item and derives a text key from its album and
 * track fields.
 */
package com.evrenia.backuprestore.restore.data;

public class MetaDataInfo {

    private AlbumInfo mAlbumInfo;
    private BackUpInfo mBackUpInfo;
    private TrackInfo mTrackInfo;

    public MetaDataInfo(AlbumInfo mAlbumInfo, BackUpInfo mBackUpInfo, TrackInfo mTrackInfo) {
        setAlbumInfo(mAlbumInfo);
        setBackUpInfo(mBackUpInfo);
        setTrackInfo(mTrackInfo);
    }

    public AlbumInfo getAlbumInfo() {
        return mAlbumInfo;
    }

    public void setAlbumInfo(AlbumInfo mAlbumInfo) {
        this.mAlbumInfo = mAlbumInfo;
    }

    public BackUpInfo getBackUpInfo() {
        return mBackUpInfo;
    }

    public void setBackUpInfo(BackUpInfo mBackUpInfo) {
        this.mBackUpInfo = mBackUpInfo;
    }

    public TrackInfo getTrackInfo() {
        return mTrackInfo;
    }

    public void setTrackInfo(TrackInfo mTrackInfo) {
        this.mTrackInfo = mTrackInfo;
    }

    /**
     * Builds trackNo_artist_title_album_codec, where FLAC or ALAC in any case counts as lossless
     * and every other format as aac. Example: track "3/12" with format "flac" gives
     * "3_Artist_Title_Album_lossless". mTrackInfo, mAlbumInfo, mAvFormat and mTrackNo must be
     * non-null; other null fields appear as the text null.
     */
    public String generateKey() {
        String trackNoKey;
        String sep = "_";
        String codec;

        if (mTrackInfo.mAvFormat.equalsIgnoreCase("FLAC") || mTrackInfo.mAvFormat.equalsIgnoreCase("ALAC")) {
            codec = "lossless";
        } else {
            codec = "aac";
        }

        trackNoKey = mTrackInfo.mTrackNo;
        int pos = mTrackInfo.mTrackNo.indexOf('/');
        // Keeps only the text before a slash found at index 1 or later. A leading slash, or no
        // slash, leaves the whole value.
        if (0 < pos) {
            trackNoKey = mTrackInfo.mTrackNo.substring(0, pos);
        }

        String key = trackNoKey + sep +
                mTrackInfo.mArtist + sep +
                mTrackInfo.mTrackTitle + sep +
                mAlbumInfo.mAlbumName + sep +
                codec;
        return key;
    }
}
