/*
 * Lets a player callback receive this package's glue type. Each leanback callback method is
 * overridden as final, casts the glue and forwards it to the matching overload, so subclasses
 * override those overloads, whose default bodies do nothing. Because of the cast, a glue of any
 * other type passed to these callbacks throws ClassCastException.
 */
package com.evrenia.player.tv.base;

import android.content.Context;

/** Leanback's playback glue, the base of the TV player's glue. */
public abstract class PlaybackGlue extends androidx.leanback.media.PlaybackGlue {

    public PlaybackGlue(Context context) {
        super(context);
    }

    /** Leanback's player callback, told of the glue under this fork's type. */
    public abstract static class PlayerCallback extends androidx.leanback.media.PlaybackGlue.PlayerCallback {
        public void onPreparedStateChanged(PlaybackGlue glue) {
        }

        public void onPlayStateChanged(PlaybackGlue glue) {
        }

        public void onPlayCompleted(PlaybackGlue glue) {
        }

        @Override
        public final void onPreparedStateChanged(androidx.leanback.media.PlaybackGlue glue) {
            onPreparedStateChanged((PlaybackGlue) glue);
        }

        @Override
        public final void onPlayStateChanged(androidx.leanback.media.PlaybackGlue glue) {
            onPlayStateChanged((PlaybackGlue) glue);
        }

        @Override
        public final void onPlayCompleted(androidx.leanback.media.PlaybackGlue glue) {
            onPlayCompleted((PlaybackGlue) glue);
        }
    }
}
