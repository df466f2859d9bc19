package com.jalnolix.gsads.timers;

/**
 * Timing table of a placement: built-in small gameplay table, in-house table, or the caller's own.
 */
public enum AdPlacementStrategy {
    GAMEPLAY_SMALL,
    GS_INHOUSE,
    /**
     * The caller's own table, such as {0, 60, 3}: once a minute, three times a day.
     */
    CUSTOM
}
