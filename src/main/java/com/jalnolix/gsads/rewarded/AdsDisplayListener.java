package com.jalnolix.gsads.rewarded;

/**
 * Result of showing a rewarded ad; the reward goes with OnVideoFinished.
 */
public interface AdsDisplayListener {
    void OnVideoStarted();

    void OnVideoFinished();

    void OnVideoFailed(String reason);

    /**
     * Cancelled is kept apart from Finished, so a cancelled video earns no reward.
     */
    void OnVideoCancelled();
}
