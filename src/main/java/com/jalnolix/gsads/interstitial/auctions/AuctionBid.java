/*
 * Holds one bidder's entry in an interstitial auction: the slot, the bidder, its amount, an opaque
 * response payload and how the bid ended. InterstitialAuction creates these entries and picks its
 * winner from them.
 */
package com.jalnolix.gsads.interstitial.auctions;

import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;

public class AuctionBid {
    public enum BidStatus {
        WAITING,
        FINISHED,
        FAILED,
        TIMEOUT
    };
    public AdsSlotInterstitial slot;
    public Object data;
    public InterstitialBidder bidder;
    public int amount; //Pasiulymo dydis arba 0 jeigu pralaimejo
    public BidStatus status;

    public AuctionBid(InterstitialBidder bidder, AdsSlotInterstitial slot, int amount, Object data, BidStatus status) {
        this.slot = slot;
        this.data = data;
        this.bidder = bidder;
        this.amount = amount;
        this.status = status;
    }
}
