/*
 * Builds and runs an artist search against /api/GetArtistList.php. The Builder collects query
 * parameters under the KEY_ constants, and build() hands them to AbstractRequest. buildRequest
 * later wraps them in an ApiCall signed with the shared Valvotia license key and signature and
 * parsed by ArtistListParser. parseResponse then turns the parsed response into an ArtistList,
 * substituting an empty list when the server returned none.
 */
package com.valvotia.android.sdk;

public final class ArtistSearchRequest extends AbstractRequest implements Request<ArtistList> {
    ArtistSearchRequest(Builder builder) {
        super(builder);
    }

    @Override
    ApiTask<ApiResponse<ArtistList>> buildRequest() {
        final String licenseKey = valvotia.licenseKey;
        final String licenseSignature = valvotia.licenseSignature;

        ApiCall<ArtistList> apiCall = new ApiCall<ArtistList>(
                licenseKey, licenseSignature) {
            @Override
            protected ResponseParser<ArtistList> createParser() {
                return new ArtistListParser();
            }

            @Override
            public String getPath() {
                return "/api/GetArtistList.php";
            }

            @Override
            public String getBaseUrl() {
                return null;
            }
        };
        apiCall.setParams(params);
        return apiCall;
    }

    /**
     * Never returns null: a response without a result yields ArtistList.empty(), so callers can
     * iterate the result directly.
     */
    ArtistList extractArtists(ApiResponse<ArtistList> response) {
        if (response.result == null) {
            SdkLog.debug(
                    "no artists found in the response");
            return ArtistList.empty();
        }

        return response.result;
    }

    @Override
    Object parseResponse(ApiResponse parsedObject) {
        return extractArtists(parsedObject);
    }

    public static final class Builder extends AbstractRequest.BaseBuilder {
        public static final String KEY_ARTIST_ID = "key_artistId";
        public static final String KEY_ARTIST = "key_artist";
        public static final String KEY_OPTION_ARTIST = "opt_artist";
        public static final String KEY_MAX_COUNT = "maxCount";
        public static final String KEY_INDEX = "index";
        public static final String KEY_SORT = "sort";

        Builder(Valvotia p) {
            super(p);
        }

        public Builder setArtist(String artist) {
            return (Builder) put(KEY_ARTIST, artist);
        }

        public Builder setArtistId(String artistId) {
            return (Builder) put(KEY_ARTIST_ID, artistId);
        }

        public Builder setArtistOption(String optionArtist) {
            return (Builder) put(KEY_OPTION_ARTIST, optionArtist);
        }

        Builder getThis() {
            return this;
        }

        /**
         * The value is stored under maxCount; skip below stores its value under index.
         */
        public Builder limit(int limit) {
            return (Builder) put(KEY_MAX_COUNT, limit);
        }

        public Builder skip(int skip) {
            return (Builder) put(KEY_INDEX, skip);
        }

        public Builder sort(String sort) {
            return (Builder) put(KEY_SORT, sort);
        }

        /**
         * The sort parameter takes "1" for ascending and "2" for descending order.
         */
        public Builder ascending() {
            return sort("1");
        }

        public Builder descending() {
            return sort("2");
        }

        /**
         * Applies a match option to whichever key getLastKey reports. Only KEY_ARTIST has an
         * option here, so any other key, or no key, leaves the builder unchanged. For example,
         * setArtist("x").matchExact() stores "2" under opt_artist when getLastKey returns
         * key_artist.
         */
        private Builder setOptionForKey(String option) {
            String key = getLastKey();
            if (key == null) {
                return getThis();
            }

            switch (key) {
                case KEY_ARTIST:
                    setArtistOption(option);
                    break;

                default:
                    break;
            }

            return getThis();
        }

        /**
         * "0", "1" and "2" are the option codes this builder sends for forward, partial and exact
         * matching.
         */
        public Builder matchForward() {
            return setOptionForKey("0");
        }

        public Builder matchPartial() {
            return setOptionForKey("1");
        }

        public Builder matchExact() {
            return setOptionForKey("2");
        }

        @Override
        public ArtistSearchRequest build() {
            return new ArtistSearchRequest(this);
        }

        @Override
        AbstractRequest.BaseBuilder self() {
            return getThis();
        }
    }
}
