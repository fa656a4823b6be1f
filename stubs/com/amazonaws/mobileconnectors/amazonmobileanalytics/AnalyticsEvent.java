/*
 * Stand-in for the AWS Mobile Analytics SDK (com.amazonaws:aws-android-sdk-mobileanalytics), which
 * no registry here serves: an event with its string attributes and number metrics.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {
    private final String eventType;
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, Double> metrics = new HashMap<>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void addMetric(String name, Double value) {
        metrics.put(name, value);
    }

    public Map<String, String> getAllAttributes() {
        return new HashMap<>(attributes);
    }

    public Map<String, Double> getAllMetrics() {
        return new HashMap<>(metrics);
    }
}
