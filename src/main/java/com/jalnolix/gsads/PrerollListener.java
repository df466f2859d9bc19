/*
 * Callbacks for when a preroll ad starts, ends or fails.
 */
package com.jalnolix.gsads;

/**
 * Preroll playback callbacks.
 */
public interface PrerollListener {
    void PrerollStarted();

    void PrerollEnded();

    void PrerollFailed();
}
