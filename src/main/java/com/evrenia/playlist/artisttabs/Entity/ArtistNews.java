package com.evrenia.playlist.artisttabs.Entity;

import java.io.Serializable;

/** A news item about an artist, as CD Journal gives it. */
public class ArtistNews implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String newsDetail;

    public String getTitle() {
        return title;
    }

    public String getNewsDetail() {
        return newsDetail;
    }
}
