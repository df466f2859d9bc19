/*
 * Callback for the end of an auction; the winner is null when no bid won.
 */
package com.jalnolix.gsads.interstitial.auctions;

public interface AuctionListener {
    public void onAuctionFinished(InterstitialAuction auction, AuctionBid winner);
}
