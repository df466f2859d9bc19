package com.jalnolix.gsads.rewarded.auction;

import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;

/**
 * Stores the record for the individual bid
 *
 */
public class BidRecord {
    /**
     * Only FINISHED records can win. FAILED and TIMEOUT records always carry amount 0.
     */
    public enum BidRecordStatus {
        WAITING, // bid is waiting
        FINISHED, // bid is finished - amount, data are relevant
        FAILED, // bid failed
        TIMEOUT, // bid timed out
    }

    public Bidder bidder;
    public int amount;
    /**
     * Payload from onBidResult. It is null for failed bids and an empty string for timeouts.
     */
    public Object data;
    public AdsSlot slot;
    public BidRecordStatus status;

    public BidRecord(Bidder bidder, AdsSlot slot, int amount, Object data, BidRecordStatus status) {
        super();
        this.slot = slot;
        this.data = data;
        this.bidder = bidder;
        this.amount = amount;
        this.status = status;
    }
}
