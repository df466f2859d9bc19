/*
 * Turns Facebook native ad callbacks into updates on the mediator that it reaches through its
 * NativeLoader. A pending request listener gets exactly one result. On an error the ad is thrown
 * away and a new one is prepared. On a load the ad's text goes to the holder. An impression is
 * reported as a complete display.
 */
package com.jalnolix.gsads.mediators.facebook;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.jalnolix.gsads.interstitial.AdsNativeData;
import com.jalnolix.gsservices.utils.GSLogger;

class NativeEventListener implements NativeAdListener {
     final NativeLoader loader;

    NativeEventListener(NativeLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
    }

    @Override
    public void onError(Ad ad, AdError error) {
        // Acts only while a request is pending. It clears the ad and listener and posts a new
        // loader, so the next loadNative works on a fresh NativeAd.
        GSLogger.d("Native onError: " + error);
        if(loader.mediator.nativeRequestListener != null){
            loader.mediator.nativeRequestListener.OnRequestFailed(error.getErrorMessage());
            loader.mediator.nativeRequestListener = null;
            loader.mediator.nativeAd = null;
            loader.mediator.nativeListener = null;
            loader.mediator.loadNativeAd(loader.activity);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        GSLogger.d("Native onLoggingImpression");
        if(loader.mediator.interstitialDisplayListener != null)
        {
            loader.mediator.interstitialDisplayListener.OnInterstitialStarted();
            loader.mediator.interstitialDisplayListener.OnInterstitialFinished();
            loader.mediator.gsAds.DisplayerInterstitialFinished(loader.mediator.nativeHolder, true, loader.mediator.interstitialClicked);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        GSLogger.d("Native onAdLoaded");
        if(loader.mediator.nativeRequestListener != null){
            if(loader.mediator.nativeAd != null) {
                // Drops any earlier view registration before the ad is handed to the holder again.
                loader.mediator.nativeAd.unregisterView();
            }
            AdsNativeData data = new AdsNativeData();
            data.mAdTitle = loader.mediator.nativeAd.getAdvertiserName();
            data.mAdSocialContext = loader.mediator.nativeAd.getAdSocialContext();
            data.mAdBody = loader.mediator.nativeAd.getAdBodyText();
            data.mAdCallToAction = loader.mediator.nativeAd.getAdCallToAction();
            data.mAdIconURL = "";
            loader.mediator.nativeHolder.nativeAd = loader.mediator.nativeAd;
            loader.mediator.nativeHolder.setNativeData(data);
            loader.mediator.nativeRequestListener.onRequestComplete();
            loader.mediator.nativeRequestListener = null;
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        GSLogger.d("Native onAdClicked");
        loader.mediator.interstitialClicked = true;
    }
}
