package com.jalnolix.gsads.timers;

/**
 * One wait per allowed show. The list index is the show count within the day window.
 */
public class PlacementTiming {
    /***
     * Ad timing is measured in seconds from the last ad
     */
    public int seconds;
}
