/*
 * Stand-in for the Gracenote GNSDK for Mobile (com.gracenote.gnsdk), a proprietary SDK that no
 * registry serves. This project holds no Gracenote licence: GnManager refuses every licence, so
 * no user, locale or lookup can be made, and each fails with GnException as the SDK's would.
 */
package com.gracenote.gnsdk;

public enum GnImageSize {
    kImageSize75, kImageSize110, kImageSize170, kImageSize220, kImageSize300, kImageSize450,
    kImageSize720, kImageSize1080, kImageSizeThumbnail, kImageSizeSmall, kImageSizeMedium, kImageSizeLarge,
    kImageSizeXLarge
}
