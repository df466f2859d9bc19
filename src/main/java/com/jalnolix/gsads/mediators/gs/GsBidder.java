/*
 * Adapts the in-house cache to the rewarded-auction Bidder interface. attachSlot must run before
 * requestBid, since it finds the GsMediator among the slot's integrations and every other path
 * reaches the cache through it. requestBid fails after a short delay when the placement timer
 * forbids a show. Otherwise it asks the cache's InhouseBidder for a bid, then polls until the
 * cache is ready before answering the Auction. The bid and ad ids from that bid feed getToken and
 * the displayer, and createDisplayer picks a remote or local displayer by the URL scheme.
 */
package com.jalnolix.gsads.mediators.gs;

import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.BidRecord;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;

public class GsBidder implements Bidder {
    private GsMediator mediator;
    private boolean hasBid;
    private boolean videoReady;
    private int waitCount;
    private int maxWait;
    /**
     * The auction from the last requestBid; notifyWon and reportStatus read it, so they need
     * requestBid to have run first.
     */
    private Auction listener;
    private String bidderId;
    private String bidId;
    private String adId;

    public GsBidder(String id) {
        bidderId = id;
        bidId = "";
        adId = "";
    }

    public void setAdId(String id) {
        adId = id;
    }

    @Override
    public String getToken() {
        return bidId;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * If several integrations are GsMediator the last one wins; if none is, mediator stays null.
     */
    @Override
    public void attachSlot(AdsSlot slot) {
        for (GSAdsListener items : slot.GetAds().GetIntegrations()) {
            if (items instanceof GsMediator) {
                mediator = (GsMediator) items;
            }
        }
    }

    @Override
    public String getName() {
        return AdsSettings.GS_BIDDER_TYPE;
    }

    @Override
    public void requestBid(final Auction au) {
        listener = au;
        final GsBidder bidder = this;
        // When the timer is in use and the placement cannot show yet, the failure is reported
        // through GSAsync after a 500 ms sleep rather than from inside this call.
        if (AdsSettings.GS_TIMER_USED && !mediator.getAds().GetTimers().CanShow(AdsSettings.GS_TIMER_PLACEMENT)) {
            new GSAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    au.onBidFailed(bidder, "Timeout not passed");
                }
            });
        } else {
            mediator.getCache().getBidder().requestBid(new BidCallback() {
                @Override
                public void onBidFound(int bid, String url, String bidId, String adId) {
                    // Give the cache time to finish preparing before answering the auction
                    int waitLeft = (AdsSettings.PREPARE_MAX_WAIT_GS + au.getTimeout() * 1000) / AdsSettings.PREPARE_ONE_WAIT;
                    // Blocks the callback's thread while polling and stops early once the cache is
                    // ready.
                    while (!mediator.getCache().isReady() && waitLeft > 0) {
                        try {
                            Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
                        } catch (Exception e) {
                        }
                        waitLeft--;
                    }

                    // Ids are stored whether or not the cache became ready in time.
                    setBidId(bidId);
                    setAdId(adId);

                    // Cache readiness, not the bid alone, decides the answer, so a bid whose ad
                    // did not finish loading is reported as failed.
                    if (mediator.getCache().isReady()) {
                        au.onBidResult(bidder, bid, url);
                    } else {
                        au.onBidFailed(bidder, "Has bid but video not prepared");
                    }
                }

                @Override
                public void onBidFailed(String reason) {
                    au.onBidFailed(bidder, reason);
                }
            });
        }
    }

    public void setBidId(String bid) {
        this.bidId = bid;
    }

    @Override
    public void notifyWon() {
        // Tells the in-house bidder it won, then logs with the won flag 1 and status 0.
        mediator.getCache().getBidder().onWon();
        listener.getAds().OnLogGIResult(hasBid ? 1 : 0, videoReady ? 1 : 0, waitCount, maxWait, 1, 0);
    }

    @Override
    public void reportStatus(BidStatus status) {
        // Logs with the won flag 0 and the status's ordinal as the code.
        listener.getAds().OnLogGIResult(hasBid ? 1 : 0, videoReady ? 1 : 0, waitCount, maxWait, 0, status.ordinal());
    }

    @Override
    public AdsDisplayer createDisplayer(BidRecord record) {
        // The record's data text is treated as the bid URL: http or https goes to
        // RemoteUrlDisplayer with the stored ad id, and anything else goes to LocalVideoDisplayer.
        String url = record.data.toString();

        if (url.startsWith("http://") || url.startsWith("https://")) {
            return new RemoteUrlDisplayer(mediator, url, record.slot, this, adId);
        }

        return new LocalVideoDisplayer(bidderId, url, record.slot, this, mediator);
    }
}
