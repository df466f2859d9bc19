// Stand-in for AWS Mobile Analytics' stored event (obfuscated getters as called: c() event type,
// e() timestamp, a().b() client id, b() session id, g() session start, f() session stop,
// c(system) the client context of the device).
package com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.event;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.core.AnalyticsContext;

public class InternalEvent {
    public static class UniqueId {
        private final String value;

        UniqueId(String value) {
            this.value = value;
        }

        public String b() {
            return value;
        }
    }

    private final String eventType;
    private final long timestamp;
    private final UniqueId uniqueId;
    private final String sessionId;
    private final long sessionStart;
    private final Long sessionStop;

    public InternalEvent(String eventType, long timestamp, String uniqueId, String sessionId, long sessionStart, long sessionStop) {
        this.eventType = eventType;
        this.timestamp = timestamp;
        this.uniqueId = new UniqueId(uniqueId);
        this.sessionId = sessionId;
        this.sessionStart = sessionStart;
        this.sessionStop = sessionStop;
    }

    public String c() { return eventType; }
    public long e() { return timestamp; }
    public UniqueId a() { return uniqueId; }
    public String b() { return sessionId; }
    public long g() { return sessionStart; }
    public Long f() { return sessionStop; }

    public ClientContext c(AnalyticsContext.SystemInfo system) {
        return new ClientContext(system.context);
    }
}
