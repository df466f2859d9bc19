/*
 * Adapts the native ad held by the AdMob integration to the interstitial displayer interface.
 * RequestInterstitial copies the mediator's current ad's headline, store, body, call-to-action and
 * icon URI into an AdsNativeData and reports completion at once. ShowNative hands the caller's
 * views to the mediator, and OnCloseNative passes this displayer back to it. Readiness and
 * placement are read from the mediator, so this object keeps only the copied data, the ad itself
 * and a view list.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.AdsRequestListener2;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsNativeData;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.LinkedList;
import java.util.List;

public class NativeAdDisplayer implements AdsDisplayerInterstitial {

    private final AdmobIntegration mediator;
    private final AdsSlotInterstitial slot;
    private final InterstitialBidder bidder;

    private AdsNativeData nativeData;

    public NativeAdDisplayer(AdmobIntegration mediator, AdsSlotInterstitial slot, InterstitialBidder bidder) {
        this.mediator = mediator;
        this.slot = slot;
        this.bidder = bidder;
        nativeData = null;

        views = new LinkedList<>();
    }

    @Override
    public String GetAdID() {
        return slot.GetID();
    }

    @Override
    public InterstitialBidder GetBidder() {
        return bidder;
    }

    @Override
    public AdsNativeData GetNativeData() {
        return nativeData;
    }

    @Override
    public boolean IsNative() {
        return true;
    }

    @Override
    public String GetPlacement() {
        return mediator.getNativeAdUnitId();
    }

    @Override
    public AdsSlotInterstitial GetSlot() {
        return slot;
    }

    @Override
    public boolean IsInterstitialPrepared() {
        // Readiness is the mediator's shared native-load state, not something tracked per
        // displayer.
        return mediator.isNativeLoaded();
    }

    @Override
    public boolean IsOutofTime() {
        // A native ad here never counts as expired.
        return false;
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void OnCloseNative() {
        mediator.onNativeFinished(this);
    }

    @Override
    public void RequestInterstitial(Context context, AdsRequestListener2 listener) {
        // The ad is used directly without a check, so the mediator must already hold a loaded ad,
        // as IsInterstitialPrepared reports.
        NativeAd ad = mediator.getNativeAd();

        AdsNativeData data = new AdsNativeData();

        data.mAdTitle = ad.getHeadline();
        data.mAdSocialContext = ad.getStore();
        data.mAdBody = ad.getBody();
        data.mAdCallToAction = ad.getCallToAction();
        // The icon is optional; without one mAdIconURL keeps whatever AdsNativeData starts with.
        if (ad.getIcon() != null) {
            data.mAdIconURL = ad.getIcon().getUri().toString();
        }
        setNativeData(data);
        nativeAd = ad;
        // Completion is reported synchronously because no load happens here; the ad was already
        // fetched by the mediator.
        listener.onRequestComplete();
    }

    @Override
    public void ShowInterstitial(GSAds gsAds, Activity activity, AdsDisplayInterstitialListener listener) {

    }

    @Override
    public void ShowNative(GSAds gsAds, Activity activity, AdsDisplayInterstitialListener listener, ViewGroup adIconLayout, ViewGroup adChoicesContainer, ViewGroup adOptionsView, List<View> requiredViews) {
        // This displayer is passed along so the mediator can pair the shown views with this ad's
        // data.
        mediator.showNative(activity, listener, this, adIconLayout, adChoicesContainer, adOptionsView, requiredViews);
    }

    public void setNativeData(AdsNativeData data) {
        this.nativeData = data;
    }

    /**
     * Set by RequestInterstitial to the same ad whose fields were copied into nativeData.
     */
    public NativeAd nativeAd;
    public List<View> views;
}
