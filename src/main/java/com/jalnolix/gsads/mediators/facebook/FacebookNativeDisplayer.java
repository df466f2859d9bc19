/*
 * Native counterpart of the interstitial displayer. It forwards loading, readiness checks and view
 * registration to FacebookMediator's native methods, passing itself along each time.
 * Interstitial-style showing does nothing; callers show it through ShowNative after loading and
 * remove its views with OnCloseNative. Its public native ad and view fields, and setNativeData,
 * are never assigned inside this class.
 */
package com.jalnolix.gsads.mediators.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.jalnolix.gsads.AdsRequestListener2;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsNativeData;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;

import java.util.List;

public class FacebookNativeDisplayer implements AdsDisplayerInterstitial {

    private AdsSlotInterstitial slot;
    private InterstitialBidder bidder;
    private FacebookMediator integration;
    /**
     * Null until setNativeData is called, so GetNativeData returns null before then.
     */
    private AdsNativeData nativeData;
    /**
     * Public so that outside code can fill these; none of them is assigned in this class.
     */
    public NativeAd nativeAd;
    public MediaView mediaView;
    public MediaView iconView;
    public AdOptionsView optionsView;
    

    public FacebookNativeDisplayer(FacebookMediator parentIntegration, AdsSlotInterstitial slot, InterstitialBidder bidder) {
        super();
        integration = parentIntegration;        
        this.slot = slot;
        this.bidder = bidder;
        this.nativeData = null;
    }   

    @Override
    public InterstitialBidder GetBidder() {
        return bidder;
    }

    @Override
    public String GetPlacement() { 
        return integration.getNativePlacementId();
    }

    @Override
    public AdsSlotInterstitial GetSlot() {
        return slot;
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public void RequestInterstitial(final Context context, AdsRequestListener2 listener) {
        integration.loadNative(this, context, listener);
    }

    /**
     * Does nothing, because this displayer reports IsNative true and is shown through ShowNative.
     */
    @Override
    public void ShowInterstitial(GSAds gsAds, final Activity activity, AdsDisplayInterstitialListener listener) {
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean IsInterstitialPrepared() {
        // Readiness is taken from the mediator's native state, not tracked in this object.
        return integration.isNativeLoaded();
    }

    @Override
    public String GetAdID() {
        return slot.GetID();
    }

    @Override
    public boolean IsNative() {
        return true;
    }

    @Override
    public AdsNativeData GetNativeData() {
        return nativeData;
    }
    
    public void setNativeData(AdsNativeData data) {
        this.nativeData = data;
    }
    
    @Override
    public void ShowNative(GSAds ads, Activity activity, AdsDisplayInterstitialListener listener, ViewGroup mediaContainer, ViewGroup optionsContainer, ViewGroup iconContainer, List<View> clickableViews) {
        // Forwards the containers in the order received, together with this displayer, so view
        // registration is tied to this native ad.
        integration.registerNativeViews(ads, activity, listener, this, mediaContainer, optionsContainer, iconContainer, clickableViews);
    }

    @Override
    public void OnCloseNative() {
        // Undoes ShowNative through the mediator when the native ad is closed.
        integration.removeNativeViews(this);
    }


}
