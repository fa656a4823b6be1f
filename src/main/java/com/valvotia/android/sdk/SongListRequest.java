/*
 * Fetches a list of songs from the path each subclass passes in. buildRequest prepares an ApiCall
 * with the license key and signature, the request's params and a SongListParser. parseResponse
 * then hands back the parsed list, never null.
 */
package com.valvotia.android.sdk;

/**
 * A request for a list of songs at one path of the service (ranking, recent, prerelease).
 */
abstract class SongListRequest extends AbstractRequest implements Request<SongList> {
    private final String path;

    SongListRequest(AbstractRequest.BaseBuilder builder, String path) {
        super(builder);
        this.path = path;
    }

    @Override
    ApiTask<ApiResponse<SongList>> buildRequest() {
        ApiCall<SongList> apiCall = new ApiCall<SongList>(valvotia.licenseKey, valvotia.licenseSignature) {
            @Override
            protected ResponseParser<SongList> createParser() {
                // Null means no song is moved to the front of the list.
                return new SongListParser(null);
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public String getBaseUrl() {
                // Null here leaves the base URL to ApiCall's own handling.
                return null;
            }
        };
        apiCall.setParams(params);
        return apiCall;
    }

    @Override
    Object parseResponse(ApiResponse parsedObject) {
        // A reply without a result becomes an empty list, so this method never returns null.
        return parsedObject.result == null ? SongList.empty() : parsedObject.result;
    }
}
