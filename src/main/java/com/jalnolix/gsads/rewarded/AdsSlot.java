package com.jalnolix.gsads.rewarded;

import com.jalnolix.gsads.GSAds;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the bidders taking part in auctions for one slot. Each Auction reads this list when it
 * starts, on every result and again when it finishes.
 */
public class AdsSlot {

    private GSAds ads;
    private List<Bidder> bidders;
    private String id;

    /**
     * Ads slot is a template for auction.
     * It has a list of bidders that can bid there
     *
     * @param ads ads instance
     * @param id  id of the slot
     */
    public AdsSlot(GSAds ads, String id) {
        super();
        this.ads = ads;
        this.id = id;
        bidders = new LinkedList<Bidder>();
    }

    /**
     * Adds bidder to slot
     *
     * @param bidder Bidder to add
     * @return itself
     */
    public AdsSlot AddBidder(Bidder bidder) {
        // The list keeps duplicates. attachSlot runs after the add, so the bidder is already in
        // GetBidders when it is attached.
        bidders.add(bidder);
        bidder.attachSlot(this);
        return this;
    }

    public GSAds GetAds() {
        return ads;
    }

    public List<Bidder> GetBidders() {
        // Returns the live list, so changes made through it reach auctions that are still running.
        return bidders;
    }

    /**
     * Every name is followed by a comma, so bidders a and b give "a,b,". A slot with no bidders
     * gives an empty string.
     */
    public String GetBiddersCSV() {
        String result = "";

        for (Iterator<Bidder> iterator = bidders.iterator(); iterator.hasNext(); ) {
            Bidder record = iterator.next();
            result = result + record.getName() + ",";
        }

        return result;
    }

    public String GetID() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
