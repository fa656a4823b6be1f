/*
 * Stand-in for the AWS Mobile Analytics SDK, which no registry here serves: it keeps the recorded
 * events in memory and logs them when they are submitted; it sends nothing.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    private static final String TAG = "MobileAnalytics";
    private final List<AnalyticsEvent> recorded = new ArrayList<>();

    EventClient() {
    }

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        recorded.add(event);
    }

    /** Logs the recorded events and forgets them. */
    public synchronized void submitEvents() {
        for (AnalyticsEvent event : recorded) {
            Log.d(TAG, "event " + event.getEventType() + " " + event.getAllAttributes() + " " + event.getAllMetrics());
        }
        recorded.clear();
    }
}
