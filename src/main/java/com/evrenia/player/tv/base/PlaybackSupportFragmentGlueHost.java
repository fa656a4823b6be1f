package com.evrenia.player.tv.base;

/** Leanback's glue host, for the playback fragment with its lyrics pane. */
public class PlaybackSupportFragmentGlueHost extends androidx.leanback.app.PlaybackSupportFragmentGlueHost {

    public PlaybackSupportFragmentGlueHost(PlaybackSupportFragment fragment) {
        super(fragment);
    }
}
