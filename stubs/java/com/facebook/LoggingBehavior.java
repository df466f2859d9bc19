// Stand-in for the Facebook SDK's LoggingBehavior: the log category the SDK's callers enable.
package com.facebook;

public enum LoggingBehavior {
    /**
     * Only APP_EVENTS; the SDK has more.
     */
    APP_EVENTS
}
