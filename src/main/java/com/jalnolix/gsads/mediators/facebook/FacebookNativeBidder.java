/*
 * Native-ad bidder that answers each auction with the fixed BID_NATIVE_FB bid, but only once the
 * bound FacebookMediator reports its native ad is created. It finds that mediator among the slot's
 * integrations and builds FacebookNativeDisplayer objects wired to it.
 */
package com.jalnolix.gsads.mediators.facebook;

import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.InterstitialBidder.BidFailure;
import com.jalnolix.gsads.interstitial.auctions.AuctionBid;
import com.jalnolix.gsads.interstitial.auctions.InterstitialAuction;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;

public class FacebookNativeBidder implements InterstitialBidder {

    public FacebookMediator integration;	

    @Override
    public String getName() { return "FB-N"; }

    //Bind to fb integration to make bids.
    @Override
    public void attachSlot(AdsSlotInterstitial slot) {		
        //Locate integration
        for (GSAdsListener l : slot.GetAds().GetIntegrations()) {
            // With several FacebookMediator integrations the last one found is kept; with none,
            // integration stays null.
            if (l instanceof FacebookMediator) {
                integration = (FacebookMediator)l;				
            }
        }
        if (integration == null) {
            GSLogger.w("Can't bind fb bidder to slot - no integration registered");
        } else {
            GSLogger.d("FBBidder binded to slot");
        }
    }

    @Override
    public void handleAuctionResult(final InterstitialAuction auction) {
        new GSAsync(new Runnable() { 
            @Override
            public void run() {
                // Polls up to 10 times, 100 ms apart, so the auction waits about one second at
                // most before the bid is failed.
                int waits = 10;
                while (!integration.isNativeCreated() && waits > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    waits--;
                }
                // Tests the counter rather than the creation flag, so a native created during the
                // tenth sleep still ends with waits at 0 and is reported as a failure.
                if (waits <= 0) {
                    auction.onBidFailed(FacebookNativeBidder.this, "Native is not created"); return;
                }
                auction.onBidResult(FacebookNativeBidder.this, AdsSettings.BID_NATIVE_FB, 1);
            } 
        });
    }

    @Override
    public AdsDisplayerInterstitial createDisplayer(AuctionBid data) {
        // Returns the native-capable displayer, which loads through the mediator's native path
        // instead of the interstitial one.
        return new FacebookNativeDisplayer(integration, data.slot, this);
    }

    @Override
    public void loadAd() {
    }

    @Override
    public void reportFailure(BidFailure reason) {
    }
}
