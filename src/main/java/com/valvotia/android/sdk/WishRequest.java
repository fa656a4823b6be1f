/*
 * Builds the wish call: an ApiCall carrying the licence key, the signature and the builder's
 * params, sent to the path /api/RegistWish.php. Its parser ignores the JSON body and yields TRUE,
 * and parseResponse also returns TRUE, so any response that gets this far counts as an accepted
 * wish.
 */
package com.valvotia.android.sdk;

/**
 * Asks for the lyrics of a song that has none yet; an accepted wish is true.
 */
public final class WishRequest extends AbstractRequest implements Request<Boolean> {
    WishRequest(Builder builder) {
        super(builder);
    }

    @Override
    ApiTask<ApiResponse<Boolean>> buildRequest() {
        ApiCall<Boolean> apiCall = new ApiCall<Boolean>(valvotia.licenseKey, valvotia.licenseSignature) {
            @Override
            protected ResponseParser<Boolean> createParser() {
                return new ResponseParser<Boolean>() {
                    @Override
                    Boolean parseResult(org.json.JSONObject json) {
                        // The json argument is never read; reaching the parser is all that
                        // matters.
                        return Boolean.TRUE;
                    }
                };
            }

            @Override
            public String getPath() {
                return "/api/RegistWish.php";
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
        // parsedObject is not inspected.
        return Boolean.TRUE;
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
        public WishRequest build() {
            return new WishRequest(this);
        }
    }
}
