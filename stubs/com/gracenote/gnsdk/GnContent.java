/*
 * Stand-in for the Gracenote GNSDK for Mobile (com.gracenote.gnsdk), a proprietary SDK that no
 * registry serves. This project holds no Gracenote licence: GnManager refuses every licence, so
 * no user, locale or lookup can be made, and each fails with GnException as the SDK's would.
 */
package com.gracenote.gnsdk;

import java.util.Map;

public class GnContent {
    private final Map<GnImageSize, String> urls;

    GnContent(Map<GnImageSize, String> urls) {
        this.urls = urls;
    }

    public GnAsset asset(GnImageSize size) {
        String url = urls.get(size);
        return new GnAsset(url == null ? "" : url);
    }
}
