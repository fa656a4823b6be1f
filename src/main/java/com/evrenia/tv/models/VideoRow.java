/*
 * Gson model for one category row: a name that defaults to empty and a list of VideoCard items,
 * read from the keys category and videos; mVideos stays null when its key is missing.
 */
package com.evrenia.tv.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoRow {

    @SerializedName("category")
    private String mCategory = "";

    @SerializedName("videos")
    private List<VideoCard> mVideos;

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        this.mCategory = category;
    }

    public List<VideoCard> getVideos() {
        return mVideos;
    }

    public void setVideos(List<VideoCard> videos) {
        this.mVideos = videos;
    }

}
