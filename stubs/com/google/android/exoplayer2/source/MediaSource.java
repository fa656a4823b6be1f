/*
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer:exoplayer), which no registry here
 * serves. A media source is the list of the URIs it plays, one window each.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.util.List;

public interface MediaSource {
    /** The URI of each window, in order. */
    List<Uri> getWindowUris();
}
