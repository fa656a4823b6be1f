/*
 * Stand-in for the Gracenote GNSDK for Mobile (com.gracenote.gnsdk), a proprietary SDK that no
 * registry serves. This project holds no Gracenote licence: GnManager refuses every licence, so
 * no user, locale or lookup can be made, and each fails with GnException as the SDK's would.
 */
package com.gracenote.gnsdk;

import android.content.Context;

public class GnManager {
    /** Set by a licence the SDK accepts; this stand-in accepts none. */
    static boolean initialized = false;

    public GnManager(Context context, String license, GnLicenseInputMode mode) throws GnException {
        throw new GnException(GnException.LICENSE_INVALID, "GNSDK Manager", "License is invalid or not supplied");
    }

    public GnManager systemEventHandler(IGnSystemEvents handler) {
        return this;
    }

    static void checkInitialized(String module) throws GnException {
        if (!initialized) {
            throw new GnException(GnException.NOT_INITIALIZED, module, "GNSDK is not initialized");
        }
    }
}
