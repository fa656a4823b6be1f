/*
 * Stand-in for the Gracenote GNSDK for Mobile (com.gracenote.gnsdk), a proprietary SDK that no
 * registry serves. This project holds no Gracenote licence: GnManager refuses every licence, so
 * no user, locale or lookup can be made, and each fails with GnException as the SDK's would.
 */
package com.gracenote.gnsdk;

import java.util.List;

public class GnAlbumIterator {
    private final List<GnAlbum> albums;
    private int index;

    GnAlbumIterator(List<GnAlbum> albums, int index) {
        this.albums = albums;
        this.index = index;
    }

    public boolean hasNext() {
        return index < albums.size();
    }

    public GnAlbum next() throws GnException {
        if (!hasNext()) {
            throw new GnException(GnException.INVALID_ARG, "GNSDK", "No more albums");
        }
        return albums.get(index++);
    }
}
