/*
 * Gson model pairing a song list with an int position, read from the keys position and songs; the
 * constructor and setSong store the list as given, without copying.
 */
package com.evrenia.tv.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SongList {

    @SerializedName("position")
    private int mPosition;

    @SerializedName("songs")
    private List<Song> mSongs;

    public SongList(int position, List<Song> songs){
        this.mPosition = position;
        this.mSongs = songs;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    public List<Song> getSongs() {
        return mSongs;
    }

    public void setSong(List<Song> songs) {
        this.mSongs = songs;
    }

}
