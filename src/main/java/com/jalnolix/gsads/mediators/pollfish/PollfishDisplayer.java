/*
 * Adapts PollfishIntegration to the AdsDisplayer interface for one won bid, holding the slot, the
 * bidder and the floor captured when the displayer was created. Readiness checks and display are
 * forwarded to the integration with that floor. ShowVideo records the win on the bidder, then
 * passes the listener and itself to the integration, whose callbacks report start, finish or
 * cancel. Ad and fill ids are empty and OnActivityResult does nothing.
 */
package com.jalnolix.gsads.mediators.pollfish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.AdsRequestListener2;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.mediators.PlacementFloor;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.utils.GSLogger;

public class PollfishDisplayer implements  AdsDisplayer {
    private PollfishIntegration integration;
    private PollfishBidder bidder;
    private AdsSlot slot;
    private AdsDisplayListener listener;
    private GSAds ads;
    private PlacementFloor floor;

    public PollfishDisplayer(PollfishIntegration pIntegration, AdsSlot pSlot, Bidder pBidder, PlacementFloor pFloor) {
        integration = pIntegration;
        slot = pSlot;
        // The cast requires a PollfishBidder; any other Bidder throws ClassCastException here.
        bidder = (PollfishBidder)pBidder;
        floor = pFloor;
    }

    @Override
    public boolean IsVideoPrepared() {
        // With a non-null floor, the integration only checks whether Pollfish is present, not its
        // own load state.
        return integration.isVideoPrepared(floor);
    }

    @Override
    public void RequestVideo(Context activity, AdsRequestListener2 pRequestListener) {
        if (!integration.isVideoPrepared(floor )) {
            pRequestListener.OnRequestFailed("Video is not prepared for displayer");
            return;
        }

        // Nothing is loaded here; the survey was already loaded while bidding, so a prepared
        // survey completes at once.
        pRequestListener.onRequestComplete();

    }

    @Override
    public boolean IsOutofTime() { return false; }

    @Override
    public void ShowVideo(GSAds ads, Activity activity, AdsDisplayListener pListener) {
        try {
            // The win is recorded before the show, so it counts even if showing then fails.
            bidder.onWon(activity);
            listener = pListener;
            this.ads = ads;
            integration.showVideo(floor, activity, pListener, this);
        } catch (Exception ex) {
            GSLogger.d("PollfishDisplayer: ShowVideo: Failed to show: " + ex.getMessage()); 
            // The failure goes to the listener, then this displayer is finished with both flags
            // false and the integration is marked failed.
            listener.OnVideoFailed(ex.getMessage());
            this.ads.DisplayerFinished(this, false, false);
            this.ads.Failed(integration, "POLLFISH");
        }
    }

    @Override
    public String GetPlacement() { return floor.id; }

    @Override
    public String GetAdID() { return ""; }

    @Override
    public String GetFID() { return ""; }

    @Override
    public Bidder GetBidder() { return bidder; }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public AdsSlot GetSlot() { return slot; }

}
