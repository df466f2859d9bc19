package com.jalnolix.gsads.rewarded;

import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.BidRecord;

/**
 * Bidder interface.
 * Added to AdsSlot
 */
public interface Bidder {

    /**
     * Reasons sent to losing bidders through reportStatus, and only when the auction has a winner.
     * Failed bidders and bidders that bid zero both get NO_BID.
     */
    public enum BidStatus {
        NO_BID,
        BID_TIMEOUT,
        NOT_HIGHEST_BID,
        INVALID_BID,
    }

    /**
     * Attach itself to slot.
     * @param slot
     */
    void attachSlot(AdsSlot slot);

    /**
     * Unique Bidder name for reporting
     * @return unique bidder name
     */
    String getName();

    /**
     * Bidder token, used as the auction winner id
     * @return bidder token
     */
    String getToken();

    /**
     * Notifies winning bidder of the victory
     */
    void notifyWon();

    /**
     * Notifies bidder of the auction result
     * @param status reason
     */
    void reportStatus(BidStatus status);

    /**
     * Request a bid
     * @param auction auction to bid in.
     */
    void requestBid(Auction auction);

    /**
     * Creates and returns displayer for this bidder's ad
     * @return ad displayer
     */
    public AdsDisplayer createDisplayer(BidRecord record);
}
