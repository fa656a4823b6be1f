/*
 * Stand-in for the Gracenote GNSDK for Mobile (com.gracenote.gnsdk), a proprietary SDK that no
 * registry serves. This project holds no Gracenote licence: GnManager refuses every licence, so
 * no user, locale or lookup can be made, and each fails with GnException as the SDK's would.
 */
package com.gracenote.gnsdk;

public class GnTrack {
    private final GnTitle title;
    private final GnArtist artist;
    private final String genre;
    private final String year;
    private final String tagId;

    GnTrack(GnTitle title, GnArtist artist, String genre, String year, String tagId) {
        this.title = title;
        this.artist = artist;
        this.genre = genre;
        this.year = year;
        this.tagId = tagId;
    }

    public GnTitle title() {
        return title;
    }

    public GnArtist artist() {
        return artist;
    }

    public String genre(GnDataLevel level) {
        return genre;
    }

    public String year() {
        return year;
    }

    public String tagId() {
        return tagId;
    }

    /** The track's data in a form that can be looked up again. */
    public String serialize() {
        return tagId;
    }
}
