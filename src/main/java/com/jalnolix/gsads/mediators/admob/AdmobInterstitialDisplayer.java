/*
 * Adapts an AdmobInterstitial holder to the displayer used after the auction is won. Readiness and
 * the placement come from the holder, and showing is handed to AdmobIntegration.showInterstitial
 * together with this displayer. It is never native and never out of time. RequestInterstitial
 * completes at once, since the bidder only bids once the holder reports ready. The native-related
 * methods do nothing.
 */
package com.jalnolix.gsads.mediators.admob;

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

import java.util.LinkedList;
import java.util.List;

public class AdmobInterstitialDisplayer implements AdsDisplayerInterstitial {
    private AdmobIntegration integration;
    private AdsSlotInterstitial slot;
    private InterstitialBidder bidder;
    private AdmobInterstitial holder;

    public AdmobInterstitialDisplayer(AdmobIntegration integration, AdsSlotInterstitial slot, InterstitialBidder bidder, AdmobInterstitial holder) {
        this.holder = holder;
        this.integration = integration;
        this.slot = slot;
        this.bidder = bidder;
        views = new LinkedList<View>();
    }

    @Override
    public boolean IsNative() {
        return false;
    }

    @Override
    public String GetAdID() {
        // The ad ID is the slot ID, while GetPlacement gives the holder's ad unit ID.
        return this.slot.GetID();
    }

    @Override
    public InterstitialBidder GetBidder() {
        return this.bidder;
    }

    @Override
    public String GetPlacement() {
        return this.holder.getAdUnitId();
    }

    @Override
    public AdsSlotInterstitial GetSlot() {
        return this.slot;
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public boolean IsInterstitialPrepared() {
        // Reads the holder on each call rather than a value saved at bid time.
        return this.holder.isReady();
    }

    @Override
    public void RequestInterstitial(Context context, AdsRequestListener2 listener) {
        // Completes synchronously on the caller's thread without checking readiness;
        // IsInterstitialPrepared reports that separately.
        listener.onRequestComplete();
    }


    @Override
    public void ShowInterstitial(GSAds ads, Activity a, AdsDisplayInterstitialListener listener) {
        // The holder is passed along, so the integration shows the same ad instance whose
        // readiness won the bid.
        this.integration.showInterstitial(ads, a, listener, this, this.holder);
    }

    @Override
    public void OnCloseNative() {

    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public AdsNativeData GetNativeData() {
        // Returns null because IsNative is false; native data exists only for native displayers.
        return null;
    }

    @Override
    public void ShowNative(GSAds ads, Activity a, AdsDisplayInterstitialListener listener, ViewGroup container, ViewGroup adContainer, ViewGroup mediaContainer, List<View> views) {

    }

    public List<View> views;
}
