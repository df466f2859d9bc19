package com.jalnolix.gsads.interstitial;

/**
 * Show callbacks of interstitial and native ads.
 */
public interface AdsDisplayInterstitialListener {
    void OnInterstitialStarted();

    void OnInterstitialFinished();

    /**
     * The reason comes as free text, not as a code.
     */
    void OnInterstitialFailed(String reason);
}
