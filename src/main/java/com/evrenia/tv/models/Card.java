package com.evrenia.tv.models;

import com.google.gson.annotations.SerializedName;

/**
 * A card of the TV screens: a menu entry (from the menu JSON) or a track. Its image is the file at
 * imageUrl, or else the drawable named localImageResource.
 */
public class Card {

    public enum Type {
        /** A menu entry with an icon. */
        ICON,
        /** A square card with a picture, as a track's jacket. */
        GRID_SQUARE
    }

    @SerializedName("id")
    private int mId;
    @SerializedName("title")
    private String mTitle = "";
    @SerializedName("description")
    private String mDescription = "";
    @SerializedName("album")
    private String mAlbum = "";
    @SerializedName("imageUrl")
    private String mImageUrl;
    @SerializedName("localImageResource")
    private String mLocalImageResource;
    @SerializedName("type")
    private Type mType = Type.ICON;
    private transient Object mTrackObject;
    private transient boolean mPlaying;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getLocalImageResource() {
        return mLocalImageResource;
    }

    public void setLocalImageResource(String name) {
        mLocalImageResource = name;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    /** The TrackData a track card plays. */
    public Object getTrackObject() {
        return mTrackObject;
    }

    public void setTrackObject(Object trackObject) {
        mTrackObject = trackObject;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void setPlaying(boolean playing) {
        mPlaying = playing;
    }
}
