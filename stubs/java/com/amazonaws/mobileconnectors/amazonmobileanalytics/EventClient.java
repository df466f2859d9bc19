// Stand-in for AWS Mobile Analytics' event client (obfuscated names as called: a(name) = createEvent,
// a(event) = recordEvent, c() = submitEvents). There is no AWS server: a test reads every event recorded
// (getRecordedEvents) and those submitted so far (getSubmittedEvents).
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    private final List<AnalyticsEvent> recorded = new ArrayList<>();
    private int submitted = 0;

    public AnalyticsEvent a(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void a(AnalyticsEvent event) {
        recorded.add(event);
    }

    /**
     * This sends nothing; it only marks the events recorded so far as submitted.
     */
    public synchronized void c() {
        submitted = recorded.size();
    }

    public synchronized List<AnalyticsEvent> getRecordedEvents() {
        return new ArrayList<>(recorded);
    }

    public synchronized List<AnalyticsEvent> getSubmittedEvents() {
        return new ArrayList<>(recorded.subList(0, submitted));
    }
}
