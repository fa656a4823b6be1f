package com.evrenia.playlist.artisttabs.Entity;

import java.io.Serializable;

/**
 * An artist as CD Journal gives it: its code, its names (as written, in kana and in English), its
 * profile, and a song and album of it that brought it up.
 */
public class ArtistProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    public String namecd;
    public String namenm;
    public String namenmk;
    public String namenme;
    public String profile;
    public String songnm;
    public String albumnm;

    public ArtistProfile() {
    }

    public ArtistProfile(String namecd, String namenm, String namenmk, String namenme, String profile) {
        this.namecd = namecd;
        this.namenm = namenm;
        this.namenmk = namenmk;
        this.namenme = namenme;
        this.profile = profile;
    }

    public String getNamecd() {
        return namecd;
    }

    public String getNamenm() {
        return namenm;
    }

    public String getProfile() {
        return profile;
    }

    public String getSongnm() {
        return songnm;
    }

    public String getAlbumnm() {
        return albumnm;
    }
}
