/*
 * Stand-in for the Gracenote GNSDK for Mobile (com.gracenote.gnsdk), a proprietary SDK that no
 * registry serves. This project holds no Gracenote licence: GnManager refuses every licence, so
 * no user, locale or lookup can be made, and each fails with GnException as the SDK's would.
 */
package com.gracenote.gnsdk;

public class GnMusicId {
    private final GnMusicIdOptions options = new GnMusicIdOptions();

    public GnMusicId(GnUser user) throws GnException {
        GnManager.checkInitialized("GNSDK MusicID");
        if (user == null) {
            throw new GnException(GnException.INVALID_ARG, "GNSDK MusicID", "Invalid user");
        }
    }

    public GnMusicIdOptions options() {
        return options;
    }

    public GnResponseAlbums findAlbums(String toc) throws GnException {
        GnManager.checkInitialized("GNSDK MusicID");
        return null;
    }

    public GnResponseAlbums findAlbums(GnAlbum album) throws GnException {
        GnManager.checkInitialized("GNSDK MusicID");
        return null;
    }
}
