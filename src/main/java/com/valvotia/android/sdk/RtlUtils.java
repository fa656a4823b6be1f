package com.valvotia.android.sdk;

import android.content.Context;
import android.view.View;

import java.util.List;

final class RtlUtils {
    private RtlUtils() {
    }

    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The index of the timing whose time span holds the position, or -(i + 1) where i is the first
     * timing that starts after it (timings.size() when none does).
     */
    static int binarySearch(List<LyricsData.Timing> timings, int position) {
        int low = 0;
        int high = timings.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            LyricsData.Timing timing = timings.get(mid);
            if (position < timing.startMillis) {
                high = mid - 1;
            } else if (position >= timing.endMillis) {
                low = mid + 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    static boolean isLayoutRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
