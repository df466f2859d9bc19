package com.jalnolix.gsads.interstitial;

/**
 * Result of GSAds.PrepareInterstitial: the prepared displayer or the reason it failed.
 */
public interface AdsRequestInterstitialListener {
    void OnRequestCompleted(AdsDisplayerInterstitial displayer);

    /**
     * On failure only a reason text comes back, with no displayer.
     */
    void OnRequestFailed(String reason);
}
