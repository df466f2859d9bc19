/*
 * Bids for an interstitial slot on behalf of one AdmobInterstitial holder. For each auction a
 * GSAsync task polls the holder until it is ready, stops loading, or the wait runs out. It then
 * offers the fixed AdsSettings.BID_INTERSTITIAL_ADMOB price, or reports failure with the holder's
 * load error. attachSlot has to run before createDisplayer, which passes on the AdmobIntegration
 * it found.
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

public class AdmobInterstitialBidder implements InterstitialBidder {
    public AdmobIntegration integration;
    public AdmobInterstitial holder;

    public AdmobInterstitialBidder(AdmobInterstitial holder) {
        this.holder = holder;
    }

    @Override
    public void handleAuctionResult(final InterstitialAuction auction) {
        new GSAsync(new Runnable() {
            @Override
            public void run() {
                // Number of poll steps. For example, a 10000 ms maximum wait with 500 ms steps
                // gives 20 checks, so the wait lasts at most about PREPARE_MAX_WAIT_ADMOB.
                int maxloop = AdsSettings.PREPARE_MAX_WAIT_ADMOB / AdsSettings.PREPARE_ONE_WAIT;

                while (!holder.isReady() && maxloop > 0) {
                    try {
                        Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
                    } catch (Exception ex) {
                    }
                    maxloop--;
                    // Checked after the sleep, so at least one step is always waited. A holder
                    // that is neither ready nor loading ends the wait early and then fails below.
                    if (!holder.isLoading()) {
                        break;
                    }
                }

                if (!holder.isReady()) {
                    // The failure reason embeds the holder's load error, so it reaches the
                    // onBidFailed stats.
                    auction.onBidFailed(AdmobInterstitialBidder.this, "Interstitial is not created (" + holder.getLoadError() + ")");
                } else {
                    // The same fixed price is offered on every auction, with 1 as the response
                    // data.
                    auction.onBidResult(AdmobInterstitialBidder.this, AdsSettings.BID_INTERSTITIAL_ADMOB, 1);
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
        return "ADMOB-I";
    }

    @Override
    public void attachSlot(AdsSlotInterstitial slot) {
        for (GSAdsListener i : slot.GetAds().GetIntegrations()) {
            // The last AdmobIntegration found is kept; integration stays as it was when none is
            // registered.
            if (i instanceof AdmobIntegration) integration = (AdmobIntegration) i;
        }
        if (integration == null) {
            GSLogger.w("Can't bind admob bidder to slot - no integration registered");
        } else {
            GSLogger.d("AdmobBidderInterstitial binded to slot");
        }
    }

    @Override
    public AdsDisplayerInterstitial createDisplayer(AuctionBid bid) {
        return new AdmobInterstitialDisplayer(integration, bid.slot, this, holder);
    }
}
