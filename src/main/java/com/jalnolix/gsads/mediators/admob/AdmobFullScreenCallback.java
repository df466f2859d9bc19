/*
 * Relays the full-screen events of a shown interstitial back to the owning AdmobInterstitial and
 * its display listener, reaching the owner through the load callback that created this object. It
 * reports start, finish or show failure to the listener. After a dismissal or a failure to show,
 * it clears the listener and starts loading the next ad with the activity the earlier load used.
 */
package com.jalnolix.gsads.mediators.admob;

import com.jalnolix.gsservices.utils.GSLogger;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class AdmobFullScreenCallback extends FullScreenContentCallback {
    final AdmobInterstitialLoadCallback loadCallback;
    AdmobFullScreenCallback(AdmobInterstitialLoadCallback owner) { this.loadCallback = owner; }

    @Override
    public void onAdDismissedFullScreenContent() {
        GSLogger.d("onAdDismissedFullScreenContent");
        if (loadCallback.owner.listener != null) // listener isn't null if it was shown
        {
            loadCallback.owner.listener.OnInterstitialFinished();
            // Clearing the listener means a repeated dismissal or failure event reports nothing
            // more.
            loadCallback.owner.listener = null;
        }

        // The reload runs even when no listener was set; load itself does nothing while an ad is
        // ready or already loading.
        loadCallback.owner.load(loadCallback.activity);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        GSLogger.d("onAdFailedToShowFullScreenContent");
        if (loadCallback.owner.listener != null) {
            loadCallback.owner.listener.OnInterstitialFailed(adError.getMessage());
            loadCallback.owner.listener = null;
        }

        loadCallback.owner.load(loadCallback.activity);
    }

    @Override
    public void onAdShowedFullScreenContent() {
        GSLogger.d("onAdShowedFullScreenContent");
        if (loadCallback.owner.listener != null) {
            loadCallback.owner.listener.OnInterstitialStarted();
            // The listener is kept here because the later dismissal or show failure still has to
            // report to it.
            loadCallback.owner.gsAds.DisplayerInterstitialFinished(loadCallback.owner.placement,true, false);
        }
    }
}
