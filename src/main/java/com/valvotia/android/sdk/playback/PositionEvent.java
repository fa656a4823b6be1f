package com.valvotia.android.sdk.playback;

import com.valvotia.android.sdk.Lyrics;

import java.util.Map;

/**
 * The playback position the lyrics follow, and how each script animates. A negative delay asks the
 * views to add the time their drawing takes.
 */
public final class PositionEvent {
    public final int position;
    public final long delay;
    public final Map<Lyrics.Script, Lyrics.Type> values;

    public PositionEvent(int position, long delay, Map<Lyrics.Script, Lyrics.Type> values) {
        this.position = position;
        this.delay = delay;
        this.values = values;
    }
}
