/*
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer:exoplayer), which no registry here
 * serves. The windows of several sources, one after the other.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ConcatenatingMediaSource implements MediaSource {
    private final List<Uri> uris = new ArrayList<>();

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        for (MediaSource source : mediaSources) {
            uris.addAll(source.getWindowUris());
        }
    }

    @Override
    public List<Uri> getWindowUris() {
        return uris;
    }
}
