package com.valvotia.android.sdk;

/**
 * The songs whose lyrics come before their release.
 */
public final class PrereleaseRequest extends AbstractRequest implements Request<SongList> {
    PrereleaseRequest(Builder builder) {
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
                return "/api/GetPrereleaseList.php";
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
        public PrereleaseRequest build() {
            return new PrereleaseRequest(this);
        }
    }
}
