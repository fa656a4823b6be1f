package com.evrenia.playlist.artisttabs.Entity;

/** A CD Journal reply: its status. */
public class BaseResponseEntity {
    protected int status;

    public void setStatus(int status) {
        this.status = status;
    }
}
