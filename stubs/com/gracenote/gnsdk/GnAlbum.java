/*
 * Stand-in for the Gracenote GNSDK for Mobile (com.gracenote.gnsdk), a proprietary SDK that no
 * registry serves. This project holds no Gracenote licence: GnManager refuses every licence, so
 * no user, locale or lookup can be made, and each fails with GnException as the SDK's would.
 */
package com.gracenote.gnsdk;

import java.util.List;

public class GnAlbum {
    private final GnTitle title;
    private final GnArtist artist;
    private final GnTrack trackMatched;
    private final String genre;
    private final String year;
    private final String compilation;
    private final long discInSet;
    private final long totalInSet;
    private final List<GnTrack> tracks;
    private final GnContent cover;

    GnAlbum(GnTitle title, GnArtist artist, GnTrack trackMatched, String genre, String year, String compilation,
            long discInSet, long totalInSet, List<GnTrack> tracks, GnContent cover) {
        this.title = title;
        this.artist = artist;
        this.trackMatched = trackMatched;
        this.genre = genre;
        this.year = year;
        this.compilation = compilation;
        this.discInSet = discInSet;
        this.totalInSet = totalInSet;
        this.tracks = tracks;
        this.cover = cover;
    }

    public GnTitle title() {
        return title;
    }

    public GnArtist artist() {
        return artist;
    }

    public GnTrack trackMatched() {
        return trackMatched;
    }

    public boolean isFullResult() {
        return true;
    }

    public String genre(GnDataLevel level) {
        return genre;
    }

    public String year() {
        return year;
    }

    public String compilation() {
        return compilation;
    }

    public long discInSet() {
        return discInSet;
    }

    public long totalInSet() {
        return totalInSet;
    }

    public long trackCount() {
        return tracks.size();
    }

    public GnTrackIterable tracks() {
        return new GnTrackIterable(tracks);
    }

    public GnContent content(GnContentType type) {
        return cover;
    }
}
