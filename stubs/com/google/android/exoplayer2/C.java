/*
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer:exoplayer), which no registry here
 * serves. Constants.
 */
package com.google.android.exoplayer2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class C {
    public static final int INDEX_UNSET = -1;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    public static final int CONTENT_TYPE_MUSIC = android.media.AudioAttributes.CONTENT_TYPE_MUSIC;
    public static final int USAGE_MEDIA = android.media.AudioAttributes.USAGE_MEDIA;

    /**
     * Unlike ExoPlayer's, this ContentType carries no IntDef, so lint checks no values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ContentType {
    }

    private C() {
    }
}
