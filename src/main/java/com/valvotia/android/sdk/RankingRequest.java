/*
 * Requests the ranking list: the builder gathers parameters, and build() passes them with the path
 * /api/GetRankingList.php to the SongListRequest constructor.
 */
package com.valvotia.android.sdk;

/**
 * The ranking of the most viewed songs.
 */
public final class RankingRequest extends SongListRequest {
    RankingRequest(Builder builder) {
        super(builder, "/api/GetRankingList.php");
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
        public RankingRequest build() {
            return new RankingRequest(this);
        }
    }
}
