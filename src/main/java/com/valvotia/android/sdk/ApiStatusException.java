/*
 * Maps the eight-character status codes returned by the API onto an IOException subtype, so a
 * failed reply can be handled like any other I/O failure while the raw code stays readable.
 * validateStatus is the entry point: it turns a code into a readable message and throws unless the
 * code is the success value. getStatus gives back the code that was checked.
 */
package com.valvotia.android.sdk;

import java.io.IOException;

public final class ApiStatusException extends IOException {
    /**
     * Success.
     */
    public static final String STATUS_OK = "00000000";
    /**
     * Request parameters are missing.
     */
    public static final String STATUS_PARAMETERS = "00000001";
    /**
     * License identification information is invalid.
     */
    public static final String STATUS_LICENSE = "00000003";
    /**
     * Invalid lyrics ID.
     */
    public static final String STATUS_LYRICS_ID = "00000016";
    /**
     * Invalid artist ID.
     */
    public static final String STATUS_ARTIST_ID = "00000018";
    /**
     * Database errors.
     */
    public static final String STATUS_DATABASE = "00000019";
    /**
     * Duplicate requests has been sent.
     */
    public static final String STATUS_DUPLICATE = "00000110";
    /**
     * Already exists.
     */
    public static final String STATUS_ALREADY_EXISTS = "00000112";
    /**
     * In doing maintenance.
     */
    public static final String STATUS_MAINTENANCE = "00000fff";

    /**
     * Raw code given to the constructor; validateStatus passes a null status through unchanged, so
     * this can be null.
     */
    private final String status;

    public ApiStatusException(String status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * Returns normally only when status equals STATUS_OK; every other input throws. Codes are
     * matched with case-sensitive equals, so "00000FFF" falls to the unknown branch even though
     * "00000fff" is the maintenance code.
     */
    static void validateStatus(String status) throws ApiStatusException {
        String message;
        boolean isOK = false;
        if (status == null) {
            message = "unknown status \"" + null + "\"";
        } else if (status.length() != 8) {
            message = "unknown status \"" + status + "\"";
        } else if (status.equals(STATUS_OK)) {
            message = "ok";
            isOK = true;
        } else if (status.equals(STATUS_PARAMETERS)) {
            message = "request parameters are missing";
        } else if (status.equals(STATUS_LICENSE)) {
            message = "invalid license code";
        } else if (status.equals(STATUS_LYRICS_ID)) {
            message = "invalid lyrics id";
        } else if (status.equals(STATUS_ARTIST_ID)) {
            message = "invalid artist id";
        } else if (status.equals(STATUS_DATABASE)) {
            message = "database error";
        } else if (status.equals(STATUS_DUPLICATE)) {
            message = "the same request has been sent";
        } else if (status.equals(STATUS_ALREADY_EXISTS)) {
            message = "the requested item already exists";
        } else if (status.equals(STATUS_MAINTENANCE)) {
            message = "the server is under maintenance";
        } else {
            message = "unknown status \"" + status + "\"";
        }
        // isOK is set only in the STATUS_OK branch, so null, wrong-length, known-error and unknown
        // codes all reach the throw.
        if (!isOK) {
            throw new ApiStatusException(status, message);
        }
    }

    /**
     * Lets callers compare the code with the STATUS_ constants instead of parsing the message
     * text.
     */
    public String getStatus() {
        return status;
    }
}
