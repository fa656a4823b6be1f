package com.valvotia.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Reads a reply of the lyrics service: a JSON object whose "status" is the service's 8-digit
 * status, with the result beside it.
 */
abstract class ResponseParser<T> {
    /** The reply could not be read. */
    static final class ContentException extends IOException {
        ContentException(Throwable cause) {
            super(cause);
        }
    }

    ApiResponse<T> parse(String body) throws IOException {
        try {
            JSONObject json = new JSONObject(body);
            String status = json.optString("status", null);
            ApiStatusException.validateStatus(status);
            return new ApiResponse<>(status, parseResult(json));
        } catch (JSONException e) {
            throw new ContentException(e);
        }
    }

    abstract T parseResult(JSONObject json) throws JSONException;
}
