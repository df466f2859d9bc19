/*
 * Receives the outcome of one interstitial load request and writes it into the owning
 * AdmobInterstitial. On success it stores the ad, attaches a full-screen callback that reaches the
 * owner and activity through this object, and marks the owner ready. On failure it records a name
 * for the error code, logs a longer description and leaves the owner not ready. Either way the
 * loading flag is cleared, so the owner's canLoad allows the next request.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;

import com.jalnolix.gsservices.utils.GSLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class AdmobInterstitialLoadCallback extends InterstitialAdLoadCallback {
    final AdmobInterstitial owner;
    /**
     * Kept so the full-screen callback can reload with the same activity after the ad closes.
     */
    final Activity activity;
    AdmobInterstitialLoadCallback(AdmobInterstitial owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }
    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        GSLogger.d("onAdLoaded");
        owner.interstitialAd = interstitialAd;
        // The callback is attached before ready is set, so any show made once ready is true has
        // its events routed back to the owner.
        owner.interstitialAd.setFullScreenContentCallback(new AdmobFullScreenCallback(this));
        owner.ready = true;
        owner.loading = false;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {

        // Defaults used when the code matches none of the four checked constants: any other code
        // leaves loadError as "UNKNOWN" and the logged text as "unknown".
        owner.loadError = "UNKNOWN";
        String str="unknown";
        if (loadAdError.getCode() == AdRequest.ERROR_CODE_INTERNAL_ERROR)
        {
            owner.loadError = "AdRequest.ERROR_CODE_INTERNAL_ERROR";
            str = "AdRequest.ERROR_CODE_INTERNAL_ERROR - Something happened internally; for instance, an invalid response was received from the ad server";
        } else
            if (loadAdError.getCode() == AdRequest.ERROR_CODE_INVALID_REQUEST)
            {
                owner.loadError = "AdRequest.ERROR_CODE_INVALID_REQUEST";
                str = "AdRequest.ERROR_CODE_INVALID_REQUEST - The ad request was invalid; for instance, the ad unit ID was incorrect";
            } else
                if (loadAdError.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR)
                {
                    owner.loadError = "AdRequest.ERROR_CODE_NETWORK_ERROR";
                    str = "AdRequest.ERROR_CODE_NETWORK_ERROR - The ad request was unsuccessful due to network connectivity";
                } else
                    if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL)
                    {
                        owner.loadError = "AdRequest.ERROR_CODE_NO_FILL";
                        str = "AdRequest.ERROR_CODE_NO_FILL - The ad request was successful, but no ad was returned due to lack of ad inventory";
                    }
        // The log line joins the numeric code, the description chosen above and the SDK's own
        // message.
        GSLogger.d("onAdFailedToLoad: "+loadAdError.getCode()+": "+str+" ("+loadAdError.getMessage()+")");

        // Clearing both flags returns the owner to idle; no retry is started here, so the next
        // load has to come from a caller.
        owner.ready = false;
        owner.loading = false;
    }

}
