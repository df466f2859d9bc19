package com.jalnolix.gsads.rewarded;

/**
 * Result of GSAds.PrepareVideo: the prepared displayer or the reason it failed.
 */
public interface AdsRequestListener {
    /**
     * On success the displayer comes back, ready for ShowVideo.
     */
    void OnRequestCompleted(AdsDisplayer displayer);

    void OnRequestFailed(String reason);
}
