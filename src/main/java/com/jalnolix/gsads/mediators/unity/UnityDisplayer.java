/*
 * Connects the Unity integration to the auction's display flow for one winning bid. It reports
 * readiness straight from the integration and does no loading of its own. ShowVideo records the
 * win, stores the GSAds and the listener, then hands itself to UnityIntegration.showVideo. The
 * integration later calls onVideoFinished, onVideoCancelled or onVideoFailed, which forward to the
 * stored listener and tell GSAds the displayer is done. If ShowVideo never stored a listener,
 * these callbacks only log.
 */
package com.jalnolix.gsads.mediators.unity;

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

public class UnityDisplayer implements AdsDisplayer {
    private AdsSlot slot;
    private UnityIntegration integration;
    private UnityBidder bidder;
    private AdsDisplayListener displayListener;
    private GSAds ads;

    public UnityDisplayer(UnityIntegration ui, AdsSlot s, Bidder b) {
        integration = ui;
        slot = s;
        // The cast throws ClassCastException if given any Bidder other than a UnityBidder.
        bidder = (UnityBidder) b;
    }

    @Override
    public Bidder GetBidder() {
        return bidder;
    }

    @Override
    public String GetAdID() { return ""; }

    @Override
    public String GetFID() { return ""; }

    @Override
    public String GetPlacement() {
        try {
            // getBestEntry returns null when no placement is enabled; the resulting exception is
            // caught and "UNITY" is returned instead.
            return integration.getBestEntry().id;
        } catch (Exception ex) {
            return "UNITY";
        }
    }

    @Override
    public AdsSlot GetSlot() {
        return slot;
    }

    @Override
    public boolean IsOutofTime() {
        return integration.isOutOfTime();
    }

    @Override
    public void OnActivityResult(int request, int response, Intent intent) {
    }

    @Override
    public boolean IsVideoPrepared() {
        return integration.isVideoPrepared();
    }

    @Override
    public void RequestVideo(Context context, AdsRequestListener2 listener) {
        // Succeeds only if a video is already prepared; no load is started here.
        if (integration.isVideoPrepared()) {
            listener.onRequestComplete();
        } else {
            listener.OnRequestFailed("Video is not prepared for displayer");
        }
    }

    @Override
    public void ShowVideo(GSAds gsAds, Activity activity, AdsDisplayListener listener) {
        try {
            bidder.onWon(activity);
            displayListener = listener;
            ads = gsAds;

            // OnVideoStarted fires before the show call; a failure inside showVideo still reaches
            // the listener through onVideoFailed.
            displayListener.OnVideoStarted();
            // The best entry is chosen again at show time, so it can differ from what GetPlacement
            // returned earlier.
            integration.showVideo(activity, this, integration.getBestEntry());
        } catch (Exception ex) {
            GSLogger.d("Failed to show unity: "+ex.getMessage());
            displayListener.OnVideoFailed(ex.getMessage());
            ads.DisplayerFinished(this, false, false);
        }
    }

    public void onVideoFinished(boolean clicked) {
        if (displayListener != null) {
            GSLogger.d("UnityAds OnVideoFinished listener notified");
            displayListener.OnVideoFinished();
            // Passes true and the click flag from the integration, while cancel and failure pass
            // false for both.
            ads.DisplayerFinished(this, true, clicked);
        } else {
            GSLogger.d("UnityAds OnVideoFinished - but no listener");
        }
    }

    public void onVideoCancelled() {
        if (displayListener != null) {
            displayListener.OnVideoCancelled();
            ads.DisplayerFinished(this, false, false);
        } else {
            GSLogger.d("UnityAds OnVideoCancelled - but no listener");
        }
    }

    public void onVideoFailed(String error) {
        if (displayListener != null) {
            displayListener.OnVideoFailed(error);
            ads.DisplayerFinished(this, false, false);
            // Failure also reports the integration to GSAds under "UNITY", which the other two
            // outcomes do not.
            ads.Failed(integration, "UNITY");
        } else {
            GSLogger.d("UnityAds OnVideoFailed - but no listener");
        }
    }
}
