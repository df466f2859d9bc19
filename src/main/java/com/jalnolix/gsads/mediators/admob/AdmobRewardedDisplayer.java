/*
 * Shows the rewarded video of the winning AdmobRewardedBidder through AdmobIntegration.
 * IsVideoPrepared and RequestVideo both read integration.isRewardedReady. ShowVideo records the
 * win with bidder.onWon, keeps the listener and ads, and then asks the integration to show the
 * video with this displayer. On a caught exception it reports OnVideoFailed and calls
 * ads.DisplayerFinished(this, false, false).
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.AdsRequestListener2;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.utils.GSLogger;

public class AdmobRewardedDisplayer implements AdsDisplayer {
    private AdmobIntegration integration;

    private AdsSlot slot;
    private AdsDisplayListener listener;
    private GSAds ads;
    private AdmobRewardedBidder bidder;

    public AdmobRewardedDisplayer(AdmobIntegration integration, AdsSlot slot, Bidder bidder) {
        this.integration = integration;
        this.slot = slot;
        // The cast requires an AdmobRewardedBidder; any other Bidder throws ClassCastException
        // here.
        this.bidder = (AdmobRewardedBidder) bidder;
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public Bidder GetBidder() {
        return this.bidder;
    }

    @Override
    public String GetAdID() {
        // No ad ID or FID is tracked for this network, so both getters return empty strings.
        return "";
    }

    @Override
    public String GetPlacement() {
        return this.integration.getAdUnitId();
    }

    @Override
    public String GetFID() {
        return "";
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public AdsSlot GetSlot() {
        return this.slot;
    }

    @Override
    public boolean IsVideoPrepared() {
        return this.integration.isRewardedReady();
    }

    @Override
    public void RequestVideo(Context context, AdsRequestListener2 listener) {
        // Fails at once instead of waiting when the video is not ready.
        if (this.integration.isRewardedReady()) {
            listener.onRequestComplete();
        } else {
            listener.OnRequestFailed("Video is not prepared for displayer");
        }
    }

    @Override
    public void ShowVideo(GSAds ads, Activity a, AdsDisplayListener listener) {
        try {
            bidder.onWon(a);

            // Set after onWon and before showVideo; the catch block below reads both fields.
            this.listener = listener;
            this.ads = ads;

            this.integration.showVideo(a, listener, this);
        } catch (Exception ex) {
            GSLogger.d("Failed to show vungle: " + ex.getMessage());
            this.listener.OnVideoFailed(ex.getMessage());
            this.ads.DisplayerFinished(this, false, false);
        }
    }
}
