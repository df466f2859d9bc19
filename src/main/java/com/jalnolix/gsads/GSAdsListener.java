/*
 * Contract an ad mediator implements. It receives user profile values, connectivity and session
 * lifecycle signals and forwarded activity results, shows an interstitial for a slot and type, and
 * returns a rewarded bidder for a slot and placement, with one default helper shared by
 * implementers.
 */
package com.jalnolix.gsads;

import android.content.Intent;

import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;

public interface GSAdsListener {
    void SetUserID(String id);
    void SetUserIap(boolean iap);
    void SetUserCountry(String countryCode);
    void SetUserOrganic(boolean organic);
    void SetDaysSinceInstall(int daysSinceInstall);
    void OnInternetAvailable();
    void OnNewSession();
    void onSessionEnd();

    void OnActivityResult(int requestCode, int resultCode, Intent data);

    void showInterstitial(String slotId, AdsSlotInterstitial slot, AdsInterstitialType type);

    Bidder getRewardedSlot(AdsSlot adsSlot, String placement);

    String getSlotId();

    void setUserConsent(boolean userConsent);

    // helpers
    default boolean isEmptyOrNull(String str) {
        // True for null and for zero-length strings; a string of only spaces counts as non-empty.
        return str == null || str.isEmpty();
    }
}
