// Stand-in for AWS Mobile Analytics' AnalyticsEvent (obfuscated names as called:
// b(name, value) = withAttribute, a(name, value) = withMetric).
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

    /**
     * Keeps any name and value, with none of the length and count caps the AWS SDK's event
     * applies.
     */
    public AnalyticsEvent b(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public AnalyticsEvent a(String name, Double value) {
        metrics.put(name, value);
        return this;
    }

    public String getEventType() {
        return eventType;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Map<String, Double> getMetrics() {
        return metrics;
    }
}
