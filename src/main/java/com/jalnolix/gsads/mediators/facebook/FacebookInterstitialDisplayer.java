/*
 * Adapts the interstitial displayer interface to FacebookMediator. Loading, showing and readiness
 * checks are forwarded to the mediator with this displayer passed along, while identity comes from
 * the slot and bidder given at construction. It never expires and has no native content, so the
 * native hooks do nothing.
 */
package com.jalnolix.gsads.mediators.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolix.gsads.AdsRequestListener2;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsNativeData;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;

import java.util.List;

public class FacebookInterstitialDisplayer implements AdsDisplayerInterstitial {

    private AdsSlotInterstitial slot;
    private InterstitialBidder bidder;
    private FacebookMediator integration;

    public FacebookInterstitialDisplayer(FacebookMediator parentIntegration, AdsSlotInterstitial slot, InterstitialBidder bidder) {
        super();
        integration = parentIntegration;		
        this.slot = slot;
        this.bidder = bidder;
    }	

    @Override
    public InterstitialBidder GetBidder() {
        return bidder;
    }

    @Override
    public String GetPlacement() { 
        // Read from the mediator on each call rather than stored in this object.
        return integration.getInterstitialPlacementId();
    }

    @Override
    public AdsSlotInterstitial GetSlot() {
        return slot;
    }

    @Override
    public boolean IsOutofTime() {
        // Never treated as stale, unlike the rewarded displayer, which compares its age with
        // MAX_FB_CACHE_TIME.
        return false;
    }

    @Override
    public void RequestInterstitial(final Context context, AdsRequestListener2 listener) {
        // Passes this displayer along with the context and listener; completion is reported by the
        // mediator, not by this class.
        integration.loadInterstitial(this, context, listener);
    }

    @Override
    public void ShowInterstitial(GSAds gsAds, final Activity activity, AdsDisplayInterstitialListener listener) {
        integration.showInterstitial(gsAds, activity, listener, this);
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean IsInterstitialPrepared() {
        // Asks the mediator rather than tracking load state in this object.
        return integration.isInterstitialLoaded();
    }

    @Override
    public String GetAdID() {
        return slot.GetID();
    }

    @Override
    public boolean IsNative() {
        return false;
    }

    @Override
    public AdsNativeData GetNativeData() {
        return null;
    }
    
    /**
     * Empty because IsNative returns false, so this displayer is shown through ShowInterstitial
     * instead.
     */
    @Override
    public void ShowNative(GSAds ads, Activity activity, AdsDisplayInterstitialListener listener, ViewGroup mediaContainer, ViewGroup iconContainer, ViewGroup optionsContainer, List<View> clickableViews) {
    }

    @Override
    public void OnCloseNative() {
    }


}
