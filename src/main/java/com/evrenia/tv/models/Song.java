/*
 * Holds one track's metadata as Gson reads it, each field keyed by its @SerializedName, plus
 * leanback row actions that are set at runtime and not serialized. Getters and setters read and
 * write the fields directly, with two derived values: getDurationString formats the millisecond
 * duration as minutes and seconds, and getDescription fills an empty description from album and
 * artist. getMediaRowActions and the MultiActionsProvider hook getActions return the same array.
 */
package com.evrenia.tv.models;

import androidx.leanback.widget.MultiActionsProvider;

import com.google.gson.annotations.SerializedName;

public class Song implements MultiActionsProvider {

    /**
     * Missing JSON keys keep these initial values, since Gson builds the object through the
     * no-argument constructor; text fields start empty, while mImage and mFile start null.
     */
    @SerializedName("title")
    private String mTitle = "";

    @SerializedName("artist")
    private String mArtist = "";

    @SerializedName("album")
    private String mAlbum = "";

    @SerializedName("album_artist")
    private String mAlbumArtist = "";

    @SerializedName("description")
    private String mDescription = "";

    @SerializedName("text")
    private String mText = "";

    @SerializedName("image")
    private String mImage = null;

    @SerializedName("file")
    private String mFile = null;

    @SerializedName("duration")
    private int mDuration = 0; //mSec

    @SerializedName("sources")
    private int mSources = 0;

    @SerializedName("number")
    private int mNumber = 0;

    @SerializedName("playlist")
    private boolean mPlaylist = false;

    @SerializedName("favorite")
    private boolean mFavorite = false;

    /**
     * transient, so Gson and Java serialization skip it; it stays null until setMediaRowActions is
     * called.
     */
    private transient MultiAction[] mMediaRowActions;

    public void setMediaRowActions(MultiAction[] actions) {
        mMediaRowActions = actions;
    }

    public MultiAction[] getMediaRowActions() {
        return mMediaRowActions;
    }

    public int getDuration() {
        return mDuration;
    }

    public String getDurationString() {
        // Integer division truncates: 185999 ms gives 185 s, then 3 min and 5 s, shown as "3:05";
        // minutes are not capped, so 3725000 ms shows "62:05".
        int sec = mDuration / 1000;
        int min = sec / 60;
        sec = sec % 60;
        return String.format("%d:%02d", min, sec);
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public int getSources() {
        return mSources;
    }

    public void setSources(int sources) {
        this.mSources = sources;
    }

    public int getNumber() {
        return mNumber;
    }

    public void setNumber(int number) {
        this.mNumber = number;
    }

    public String getText() {
        return mText;
    }

    public String getDescription() {
        // Only an empty description is replaced, by album, " / " and artist; the result is stored,
        // so later setAlbum or setArtist calls leave it unchanged until setDescription sets it
        // again.
        if (mDescription.isEmpty()) {
            mDescription = mAlbum + " / " + mArtist;
        }
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        this.mArtist = artist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        this.mAlbum = album;
    }

    public String getAlbumArtist() {
        return mAlbumArtist;
    }

    public void setAlbumArtist(String album_artist) {
        this.mAlbumArtist = album_artist;
    }

    public boolean isPlaylist() {
        return mPlaylist;
    }

    public void setPlaylist(boolean playlist) {
        this.mPlaylist = playlist;
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public void setFavorite(boolean favorite) {
        this.mFavorite = favorite;
    }

    public String getFile() {
        return mFile;
    }

    public void setFile(String file) {
        this.mFile = file;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    @Override
    public MultiAction[] getActions() {
        return mMediaRowActions;
    }
}
