/*
 * Immutable value holding an artist's position, ID and name. It can be created directly, through
 * Builder, or rebuilt from an Android Parcel. writeToParcel and the Parcel constructor must handle
 * the fields in the same order, an int followed by two strings, or restored artists get their
 * fields mixed up.
 */
package com.valvotia.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class Artist implements Parcelable {
    public final int order;
    public final String artistId;
    public final String artistName;

    public Artist(int order, String artistId, String artistName) {
        this.order = order;
        this.artistId = artistId;
        this.artistName = artistName;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing the order on only one side
     * corrupts restored objects.
     */
    private Artist(Parcel in) {
        this.order = in.readInt();
        this.artistId = in.readString();
        this.artistName = in.readString();
    }

    private Artist(Builder builder) {
        this.order = builder.order;
        this.artistId = builder.artistId;
        this.artistName = builder.artistName;
    }

    public static final class Builder {
        private int order;
        private String artistId;
        private String artistName;

        public Builder() {
        }

        /**
         * Copies only the ID and name; order starts at the int default 0 until setOrder is called.
         */
        public Builder(Artist artist) {
            this.artistId = artist.artistId;
            this.artistName = artist.artistName;
        }

        public Artist build() {
            return new Artist(this);
        }

        public Builder setArtistId(String artistId) {
            this.artistId = artistId;
            return this;
        }

        public Builder setArtistName(String artistName) {
            this.artistName = artistName;
            return this;
        }

        public Builder setOrder(int order) {
            this.order = order;
            return this;
        }
    }

    /*
     * Android API
     */

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.order);
        dest.writeString(this.artistId);
        dest.writeString(this.artistName);
    }

    /**
     * Android uses this static field to recreate Artist instances from a Parcel and to allocate
     * typed arrays of them.
     */
    public static final Parcelable.Creator<Artist> CREATOR
            = new Parcelable.Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };
}
