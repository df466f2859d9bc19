/*
 * Bids for a rewarded slot on behalf of the Pollfish survey integration, and builds the displayer
 * for a won bid. attachSlot must run first, because it picks the PollfishIntegration from the
 * slot's ads integrations, and requestBid, its background runnable and createDisplayer all use
 * that field. requestBid builds a runnable for GSAsync that polls the integration until a survey
 * is prepared, time runs out or there is no fill. The runnable then reports to the auction either
 * a bid (the configured amount, raised to the ready floor) or a failure.
 */
package com.jalnolix.gsads.mediators.pollfish;

import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.rewarded.BidderWinTracker;
import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.BidRecord;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.g.LoadState;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Calendar;

public class PollfishBidder extends BidderWinTracker {

    private String tag;
    /**
     * Static, so every PollfishBidder shares the value last written; each requestBid resets it
     * from AdsSettings.
     */
    static private int bidAmount;
    private PollfishIntegration integration;
    private String slotId;

    public PollfishBidder(String pSlotId) {
        super("POLLFISH");
        slotId = pSlotId;
        integration = null;
        tag = "";
    }

    @Override
    public String getName() { return "POLLFISH"; }

    @Override
    public String getToken() {
        // tag is only ever assigned the empty string in this class, so the token is always empty.
        return tag;
    }

    @Override
    public int currentDay() {
        // Day of month, 1 to 31, from the default calendar and time zone.
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public String toString() { return getName(); }

    @Override
    public void notifyWon() {
    }

    @Override
    public AdsDisplayer createDisplayer(BidRecord pRecord) {
        // Requires attachSlot to have found an integration. The ready floor is read now, so the
        // displayer keeps that floor even if the integration reloads later.
        return new PollfishDisplayer(integration, pRecord.slot, this, integration.getReadyFloor());
    }

    @Override
    public void attachSlot(AdsSlot adsSlot) {
        // If several PollfishIntegration instances are registered, the last one in the list is
        // kept.
        for (GSAdsListener l : adsSlot.GetAds().GetIntegrations()) {
            if (l instanceof PollfishIntegration) {
                integration = (PollfishIntegration) l;
            }
        }
        if (integration == null) {
            GSLogger.w("PollfishBidder: BindToSlot: Can't bind Pollfish bidder to slot - no integration registered");
        } else {
            GSLogger.d("PollfishBidder: BindToSlot: binded to slot");
        }
    }

    @Override
    public void reportStatus(Bidder.BidStatus pStatus) {

    }

    @Override
    public void requestBid(final Auction auction) {
        GSLogger.d("PollfishBidder: Bid: start");
        loadWins(integration.getActivity());

        bidAmount = AdsSettings.POLLFISH_REWARDEDVIDEO_BID;

        final Bidder bidder = this;
        GSAsync request = new GSAsync(new Runnable() {
            public void run() {
                // For example, with PREPARE_MAX_WAIT_POLLFISH 2000, a 3 second auction timeout and
                // PREPARE_ONE_WAIT 500, stage_wait is 5000 ms and attempts is 10.
                int stage_wait = AdsSettings.PREPARE_MAX_WAIT_POLLFISH + auction.getTimeout() * 1000;

                int wait_one = AdsSettings.PREPARE_ONE_WAIT;
                int attempts = stage_wait / wait_one;

                // wait until a survey is ready, the time runs out or there is no fill
                while (!integration.isVideoPrepared(null)) {
                    // The check comes before the decrement, so there are at most attempts sleeps;
                    // if attempts starts at 0, the loop exits without sleeping.
                    if (attempts <= 0) break;
                    attempts--;

                    try {
                        // An interrupt is swallowed and polling goes on with the next attempt.
                        Thread.sleep(wait_one);
                    } catch (Exception ex) {
                    }

                    // NO_FILL means every floor was tried, so waiting longer cannot help.
                    if (integration.getState() == LoadState.NO_FILL) break;
                }

                // The bid is the larger of the setting and the ready floor, e.g. setting 50 and
                // ready floor 80 give 80, while ready floor 30 keeps 50.
                int final_bid = bidAmount;

                if (integration.getReadyFloor() != null) {
                    int ready = integration.getReadyFloor().floor;
                    if (ready > final_bid) final_bid = ready;
                }

                // Checked again because the loop also exits on timeout or NO_FILL, not only on
                // success.
                if (integration.isVideoPrepared(null)) {
                    auction.onBidResult(bidder, final_bid, "");
                } else {
                    auction.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getState());
                }

            }
        });

    }
}
