package com.evrenia.tv.models;

import android.net.Uri;

/**
 * A track the TV player plays: its names, where it is (a file path, or a URI for the player),
 * its art (a drawable id or an image file), its length in ms, where it comes from (the library's
 * source bits) and the hash of the Song it was made from.
 */
public class MediaMetaData {
    private String mMediaTitle;
    private String mMediaArtistName;
    private String mMediaAlbumName;
    private String mMediaAlbumArtistName;
    private Uri mMediaSourceUri;
    private String mMediaSourcePath;
    private int mMediaAlbumArtResId;
    private String mMediaAlbumArtUrl;
    private int mMediaDuration;
    private int mMediaSources;
    private int mSongHash;

    public String getMediaTitle() {
        return mMediaTitle;
    }

    public void setMediaTitle(String value) {
        mMediaTitle = value;
    }

    public String getMediaArtistName() {
        return mMediaArtistName;
    }

    public void setMediaArtistName(String value) {
        mMediaArtistName = value;
    }

    public String getMediaAlbumName() {
        return mMediaAlbumName;
    }

    public void setMediaAlbumName(String value) {
        mMediaAlbumName = value;
    }

    public String getMediaAlbumArtistName() {
        return mMediaAlbumArtistName;
    }

    public void setMediaAlbumArtistName(String value) {
        mMediaAlbumArtistName = value;
    }

    public Uri getMediaSourceUri() {
        return mMediaSourceUri;
    }

    public void setMediaSourceUri(Uri value) {
        mMediaSourceUri = value;
    }

    public String getMediaSourcePath() {
        return mMediaSourcePath;
    }

    public void setMediaSourcePath(String value) {
        mMediaSourcePath = value;
    }

    public int getMediaAlbumArtResId() {
        return mMediaAlbumArtResId;
    }

    public void setMediaAlbumArtResId(int value) {
        mMediaAlbumArtResId = value;
    }

    public String getMediaAlbumArtUrl() {
        return mMediaAlbumArtUrl;
    }

    public void setMediaAlbumArtUrl(String value) {
        mMediaAlbumArtUrl = value;
    }

    public int getMediaDuration() {
        return mMediaDuration;
    }

    public void setMediaDuration(int value) {
        mMediaDuration = value;
    }

    public int getMediaSources() {
        return mMediaSources;
    }

    public void setMediaSources(int value) {
        mMediaSources = value;
    }

    public int getSongHash() {
        return mSongHash;
    }

    public void setSongHash(int value) {
        mSongHash = value;
    }
}
