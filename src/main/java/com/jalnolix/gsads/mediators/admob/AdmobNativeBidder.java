/*
 * Bids for native ads through the AdmobIntegration found by attachSlot. Each auction starts a
 * GSAsync task that polls integration.isNativeLoaded. It then offers the fixed
 * AdsSettings.BID_NATIVE_ADMOB price or reports "Native is not created". createDisplayer builds a
 * NativeAdDisplayer for the winning bid's slot; loadAd and reportFailure do nothing.
 */
package com.jalnolix.gsads.mediators.admob;

import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.auctions.AuctionBid;
import com.jalnolix.gsads.interstitial.auctions.InterstitialAuction;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;

public class AdmobNativeBidder implements InterstitialBidder {
    public AdmobIntegration integration;

    public AdmobNativeBidder() {
    }

    @Override
    public void handleAuctionResult(final InterstitialAuction auction) {
        new GSAsync(new Runnable() {
            @Override
            public void run() {
                // Up to 10 steps of 100 ms, about one second in total.
                int waits = 10;
                // integration must have been set by attachSlot, because it is called here
                // directly.
                while (!integration.isNativeLoaded() && waits > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                    waits--;
                }

                // The outcome is judged by the counter. A native ad that loads after 3 sleeps
                // leaves waits at 7, so the bid goes through.
                if (waits <= 0) {
                    auction.onBidFailed(AdmobNativeBidder.this, "Native is not created");
                } else {
                    auction.onBidResult(AdmobNativeBidder.this, AdsSettings.BID_NATIVE_ADMOB, 1);
                }
            }
        });
    }


    @Override
    public void loadAd() {
    }

    @Override
    public void reportFailure(BidFailure f) {
    }

    @Override
    public String getName() {
        return "ADMOB-N";
    }

    @Override
    public void attachSlot(AdsSlotInterstitial slot) {
        for (GSAdsListener i : slot.GetAds().GetIntegrations()) {
            if (i instanceof AdmobIntegration) integration = (AdmobIntegration) i;
        }
        if (integration == null) {
            GSLogger.w("Can't bind admob bidder to slot - no integration registered");
        } else {
            GSLogger.d("AdmobBidderNative binded to slot");
        }
    }

    @Override
    public AdsDisplayerInterstitial createDisplayer(AuctionBid bid) {
        return new NativeAdDisplayer(integration, bid.slot, this);
    }
}
