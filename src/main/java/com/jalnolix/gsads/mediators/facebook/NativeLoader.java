package com.jalnolix.gsads.mediators.facebook;

import android.app.Activity;

import com.facebook.ads.NativeAd;

// Creates the native ad and its listener; posted to the UI thread
class NativeLoader implements Runnable {
     final FacebookMediator mediator;
     final Activity activity;

    NativeLoader(FacebookMediator mediator, Activity ac ) {
        this.mediator = mediator;
        activity = ac;
    }

    /**
     * Must run on the UI thread. nativeCreated is set last, after the ad and listener are
     * assigned.
     */
    @Override
    public void run() {
        mediator.nativeAd = new NativeAd(activity, mediator.getNativePlacementId());
        mediator.nativeListener = new NativeEventListener(this);
        mediator.nativeCreated = true;
    }


}
