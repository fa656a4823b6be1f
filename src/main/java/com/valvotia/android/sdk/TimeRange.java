package com.valvotia.android.sdk;

/** A span of playback time in milliseconds; an end of 0 means untimed. */
final class TimeRange {
    static final TimeRange EMPTY = new TimeRange(0, 0);

    final int start;
    final int end;

    private TimeRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    static TimeRange of(int start, int end) {
        return new TimeRange(start, end);
    }

    /** From the first word's start to the last word's end of a line. */
    static TimeRange fromLine(LyricsData line) {
        LyricsData.Timing timing = line.getTiming();
        return timing == null ? EMPTY : new TimeRange(timing.startMillis, timing.endMillis);
    }
}
