// Stand-in for AWS Mobile Analytics' event client (obfuscated names as called: a(name) = createEvent,
// a(event) = recordEvent, c() = submitEvents). Recorded events wait until submitted; a test reads
// both lists (getRecordedEvents, getSubmittedEvents).
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    private final List<AnalyticsEvent> recorded = new ArrayList<>();
    private final List<AnalyticsEvent> submitted = new ArrayList<>();

    public AnalyticsEvent a(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void a(AnalyticsEvent event) {
        recorded.add(event);
    }

    public synchronized void c() {
        submitted.addAll(recorded);
        recorded.clear();
    }

    public synchronized List<AnalyticsEvent> getRecordedEvents() {
        return new ArrayList<>(recorded);
    }

    public synchronized List<AnalyticsEvent> getSubmittedEvents() {
        return new ArrayList<>(submitted);
    }
}
