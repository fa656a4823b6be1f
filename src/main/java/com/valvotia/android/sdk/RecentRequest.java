/*
 * Creates requests for the service's recent song list. The Builder carries the shared request
 * settings, and build passes them with a fixed path to SongListRequest, which fetches and parses
 * the list.
 */
package com.valvotia.android.sdk;

/**
 * The songs whose lyrics came most recently.
 */
public final class RecentRequest extends SongListRequest {
    RecentRequest(Builder builder) {
        super(builder, "/api/GetRecentList.php");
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
        public RecentRequest build() {
            return new RecentRequest(this);
        }
    }
}
