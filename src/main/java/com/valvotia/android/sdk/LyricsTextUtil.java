package com.valvotia.android.sdk;

final class LyricsTextUtil {
    private LyricsTextUtil() {
    }

    /** Whether the service marked the timings of these lyrics as adjusted. */
    static boolean isTimingAdjusted(LyricsData data) {
        return data.timingAdjusted;
    }

    /** The sequence number of these lyrics on the service. */
    static int getSequence(LyricsData data) {
        return data.sequence;
    }
}
