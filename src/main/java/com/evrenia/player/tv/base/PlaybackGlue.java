package com.evrenia.player.tv.base;

import android.content.Context;

/** Leanback's playback glue, the base of the TV player's glue. */
public abstract class PlaybackGlue extends androidx.leanback.media.PlaybackGlue {

    public PlaybackGlue(Context context) {
        super(context);
    }
}
