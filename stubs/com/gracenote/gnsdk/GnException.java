/*
 * Stand-in for the Gracenote GNSDK for Mobile (com.gracenote.gnsdk), a proprietary SDK that no
 * registry serves. This project holds no Gracenote licence: GnManager refuses every licence, so
 * no user, locale or lookup can be made, and each fails with GnException as the SDK's would.
 */
package com.gracenote.gnsdk;

public class GnException extends Exception {
    static final long LICENSE_INVALID = 0x90800004L;
    static final long NOT_INITIALIZED = 0x90800003L;
    static final long INVALID_ARG = 0x90800001L;

    private final long errorCode;
    private final String errorModule;

    GnException(long errorCode, String errorModule, String errorDescription) {
        super(errorDescription);
        this.errorCode = errorCode;
        this.errorModule = errorModule;
    }

    public long errorCode() {
        return errorCode;
    }

    public String errorDescription() {
        return getMessage();
    }

    public String errorModule() {
        return errorModule;
    }
}
