/*
 * Requests the prerelease song list: the builder gathers parameters, and build() passes them with
 * the path /api/GetPrereleaseList.php to the SongListRequest constructor.
 */
package com.valvotia.android.sdk;

/**
 * The songs whose lyrics come before their release.
 */
public final class PrereleaseRequest extends SongListRequest {
    PrereleaseRequest(Builder builder) {
        super(builder, "/api/GetPrereleaseList.php");
    }

    public static final class Builder extends AbstractRequest.BaseBuilder {
        Builder(Valvotia valvotia) {
            super(valvotia);
        }

        @Override
        AbstractRequest.BaseBuilder self() {
            return this;
        }

        @Override
        public PrereleaseRequest build() {
            return new PrereleaseRequest(this);
        }
    }
}
