/*
 * Stand-in for the Gracenote GNSDK for Mobile (com.gracenote.gnsdk), a proprietary SDK that no
 * registry serves. This project holds no Gracenote licence: GnManager refuses every licence, so
 * no user, locale or lookup can be made, and each fails with GnException as the SDK's would.
 */
package com.gracenote.gnsdk;

import java.util.List;

public class GnTrackIterator {
    private final List<GnTrack> tracks;
    private int index;

    GnTrackIterator(List<GnTrack> tracks, int index) {
        this.tracks = tracks;
        this.index = index;
    }

    public GnTrack next() throws GnException {
        if (index >= tracks.size()) {
            throw new GnException(GnException.INVALID_ARG, "GNSDK", "No more tracks");
        }
        return tracks.get(index++);
    }
}
