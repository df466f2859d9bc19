/*
 * Lets GSAds treat every rewarded network the same way. RequestVideo loads the ad and reports
 * through AdsRequestListener2, and ShowVideo reports playback through AdsDisplayListener. The
 * getters expose whether the ad is ready, whether it has expired, and the ad's ids, placement,
 * slot and bidder.
 */
package com.jalnolix.gsads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.AdsRequestListener2;
import com.jalnolix.gsads.GSAds;

/**
 * Prepared rewarded ad of one network: requests, shows and reports it.
 */
public interface AdsDisplayer {
    void RequestVideo(Context context, AdsRequestListener2 listener);

    void ShowVideo(GSAds ads, Activity activity, AdsDisplayListener listener);

    void OnActivityResult(int requestCode, int resultCode, Intent data);

    boolean IsVideoPrepared();

    boolean IsOutofTime();

    String GetAdID();

    String GetFID();

    String GetPlacement();

    AdsSlot GetSlot();

    Bidder GetBidder();
}
