package com.jalnolix.gsads.interstitial.auctions;

/**
 * Interstitial auction listener under a name that doesn't clash with the rewarded AuctionListener.
 */
public interface InterstitialAuctionListener extends AuctionListener {
}
