package com.jalnolix.gsads.rewarded.auction;

/**
 * Listens to the auction results
 */
public interface AuctionListener {
    /**
     * Triggered when the auction is over and winner is known
     *
     * @param auction Reference to the auction
     * @param winner  Winning bid record
     */
    void onAuctionFinished(Auction auction, BidRecord winner);
}
