package com.valvotia.android.sdk;

/**
 * The ranking of the most viewed songs.
 */
public final class RankingRequest extends AbstractRequest implements Request<SongList> {
    RankingRequest(Builder builder) {
        super(builder);
    }

    @Override
    ApiTask<ApiResponse<SongList>> buildRequest() {
        ApiCall<SongList> apiCall = new ApiCall<SongList>(valvotia.licenseKey, valvotia.licenseSignature) {
            @Override
            protected ResponseParser<SongList> createParser() {
                return new SongListParser(null);
            }

            @Override
            public String getPath() {
                return "/api/GetRankingList.php";
            }

            @Override
            public String getBaseUrl() {
                return null;
            }
        };
        apiCall.setParams(params);
        return apiCall;
    }

    @Override
    Object parseResponse(ApiResponse parsedObject) {
        return parsedObject.result == null ? SongList.empty() : parsedObject.result;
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
