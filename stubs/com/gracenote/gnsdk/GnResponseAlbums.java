/*
 * Stand-in for the Gracenote GNSDK for Mobile (com.gracenote.gnsdk), a proprietary SDK that no
 * registry serves. This project holds no Gracenote licence: GnManager refuses every licence, so
 * no user, locale or lookup can be made, and each fails with GnException as the SDK's would.
 */
package com.gracenote.gnsdk;

import java.util.List;

public class GnResponseAlbums {
    private final List<GnAlbum> albums;

    GnResponseAlbums(List<GnAlbum> albums) {
        this.albums = albums;
    }

    public long resultCount() {
        return albums.size();
    }

    public GnAlbumIterable albums() {
        return new GnAlbumIterable(albums);
    }
}
