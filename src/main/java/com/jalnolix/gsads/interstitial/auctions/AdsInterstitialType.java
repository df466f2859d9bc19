package com.jalnolix.gsads.interstitial.auctions;

/**
 * Which bidder kinds a PrepareInterstitial auction admits.
 */
public enum AdsInterstitialType {
    NATIVE,
    INTERSTITIAL,
    /**
     * ANY lets both native and interstitial bidders compete.
     */
    ANY
}
