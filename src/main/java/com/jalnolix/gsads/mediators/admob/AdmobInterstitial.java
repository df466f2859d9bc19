/*
 * Holds one AdMob interstitial ad unit for a slot and tracks whether an ad is loaded or a load is
 * in flight. load starts a request on the UI thread only when neither flag is set.
 * AdmobInterstitialLoadCallback then stores the ad and resets the flags. show keeps the listener
 * and displayer that AdmobFullScreenCallback later notifies before it reloads. The fields without
 * modifiers are package-private so that both callbacks can write them.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsservices.utils.GSLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AdmobInterstitial {
    InterstitialAd interstitialAd;
    GSAds gsAds;
    private String adUnitId;
    private String slot;
    boolean ready;
    boolean loading;

    public boolean isReady() { return ready; }
    /**
     * True only when idle: ready=false and loading=false gives true, and either flag set gives
     * false.
     */
    public boolean canLoad() { return !ready && !loading; }

    public String getAdUnitId() { return adUnitId; }
    public String getSlot() { return slot; }

    public boolean isLoading() { return loading; }
    public String getLoadError() { return loadError; }

    public AdmobInterstitial(String slot, GSAds ads, String adUnitId)
    {
        this.slot = slot;
        this.gsAds=ads;
        this.adUnitId = adUnitId;
        ready=false;
        loading=false;
    }
    /**
     * Set by show and cleared by the full-screen callback once the ad is dismissed or fails to
     * show; null when no show is in progress.
     */
    AdsDisplayInterstitialListener listener;
    AdmobInterstitialDisplayer placement;

    /**
     * Name of the last load failure code, written by the load callback; it stays null until a load
     * fails.
     */
    String loadError;

    private void requestAd(Activity activity) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, adUnitId, adRequest,
                new AdmobInterstitialLoadCallback(this, activity)
        );
    }

    public void load(Activity activity) {
        GSLogger.d("Admob trying to load interstitial " + getSlot());

        // A null or empty unit id returns before loading is set, so canLoad stays true.
        if (adUnitId == null || adUnitId.equals("")) {
            GSLogger.d("Admob interstitial key fail");
            return;
        }
        if (canLoad())
        {
            // loading is set before posting to the UI thread, so a second call made before the
            // request starts is rejected by canLoad.
            loading = true;
            activity.runOnUiThread(() -> {
                requestAd(activity);
            });
        }
    }

    public void show(Activity activity,
                     AdsDisplayInterstitialListener listener, AdmobInterstitialDisplayer placement)
    {
        this.listener = listener;
        this.placement = placement;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.show(activity);
                // ready is cleared right after showing so canLoad allows the reload that the
                // dismissal or show-failure callback triggers.
                ready=false;
                GSLogger.d("Shown for placement: " + adUnitId + " / " + interstitialAd.getAdUnitId());
            }
        });
    }

    public boolean hasAdUnitId(){
        return (adUnitId != null) && !adUnitId.equals("");
    }
}
