/*
 * Forwards ad-consent choices and activity lifecycle to mediation SDKs. The constructor sets
 * personalized-ad consent to false for five vendor keys, though only the IronSource, Unity and
 * Vungle keys have a branch; the rest do nothing. OnConsentPersonalizedAdsChangedVendor routes
 * each key to that SDK's own consent call, catching and logging failures so one vendor cannot
 * break another. OnPause and OnResume pass lifecycle events on to IronSource. InitVungleMediation
 * builds a Vungle extras bundle into an AdMob request builder.
 */
package com.jalnolix.gsadmob;

import android.app.Activity;
import android.os.Bundle;

import com.jalnolix.gsads.mediators.ActivityLifecycleListener;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.utils.GSLogger;
import com.google.android.gms.ads.AdRequest;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleAdapter;
import com.vungle.mediation.VungleConsent;
import com.vungle.mediation.VungleExtrasBuilder;
import com.vungle.mediation.VungleInterstitialAdapter;
import com.vungle.warren.Vungle;

public class GSAdmob implements ActivityLifecycleListener {
    public GSAdmob() {
        OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_UNITY", false);
        OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_IRONSOURCE", false);
        OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_META", false);
        OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_VUNGLE", false);
        OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_ADMOB", false);
    }

    public static void InitVungleMediation(String params) {
        // Semicolon-separated list, e.g. "p1;p2" becomes {"p1","p2"}; an empty string yields one
        // empty entry.
        String [] paramsArr = params.split(";");

        // Transfer the keyword’s string array into a bundle
        Bundle extras = new VungleExtrasBuilder(paramsArr).build();
        // Pass the Vungle Adapters the bundle
        new AdRequest.Builder()
                .addNetworkExtrasBundle(VungleAdapter.class, extras)
                .addNetworkExtrasBundle(VungleInterstitialAdapter.class, extras)
                .build();
    }

    @Override
    public void OnPause(Activity activity) {
        IronSource.onPause(activity);
    }

    @Override
    public void OnResume(Activity activity) {
        IronSource.onResume(activity);
    }

    public static void OnConsentPersonalizedAdsChangedVendor(String vendorName, boolean consent) {
        // compareTo == 0 is an exact, case-sensitive match; a null vendorName throws before any
        // try block.
        if (vendorName.compareTo("PERSONALIZED_ADS_IRONSOURCE") == 0) {
            try {
                IronSource.setConsent(consent);
                GSLogger.d("GSConsent [admob]: OnConsentPersonalizedAdsChangedVendor: consent set for IronSource: " + consent);
            } catch (Exception e) {
                GSLogger.w("GSConsent [admob]: OnConsentPersonalizedAdsChangedVendor: failed to set for IronSource: " + e.getMessage());
            }
        } else if (vendorName.compareTo("PERSONALIZED_ADS_UNITY") == 0) {
            try {
                // Unity's MetaData needs a Context, taken from GSServices; without that instance
                // nothing is set and only a warning is logged.
                if (GSServices.GetInstance() != null) {
                    MetaData metaData = new MetaData(GSServices.GetInstance().GetContext());
                    // Stored under the "gdpr.consent" key; commit is what hands it to the Unity
                    // SDK.
                    metaData.set("gdpr.consent", consent);
                    metaData.commit();
                    GSLogger.d("GSConsent [admob]: OnConsentPersonalizedAdsChangedVendor: consent set for UnityAds: " + consent);
                } else {
                    GSLogger.w("GSConsent [admob]: OnConsentPersonalizedAdsChangedVendor: failed to set for UnityAds: no GSServices instance is presented");
                }

            } catch (Exception e) {
                GSLogger.w("GSConsent [admob]: OnConsentPersonalizedAdsChangedVendor: failed to set for UnityAds: " + e.getMessage());
            }
        } else if (vendorName.compareTo("PERSONALIZED_ADS_VUNGLE") == 0) {
            try {
                // The current message version is passed back unchanged so only the opt-in status
                // changes.
                String consentMessageVersion = VungleConsent.getCurrentVungleConsentMessageVersion();
                GSLogger.d("GSConsent [admob]: OnConsentPersonalizedAdsChangedVendor: current Vungle's consent is: " + (VungleConsent.getCurrentVungleConsent() != null ? VungleConsent.getCurrentVungleConsent().toString() : "null"));
                GSLogger.d("GSConsent [admob]: OnConsentPersonalizedAdsChangedVendor: current Vungle's consent message version is: " + consentMessageVersion);
                // true maps to OPTED_IN and false to OPTED_OUT.
                VungleConsent.updateConsentStatus(consent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, consentMessageVersion);
                GSLogger.d("GSConsent [admob]: OnConsentPersonalizedAdsChangedVendor: consent set for Vungle: " + consent);
            } catch (Exception e) {
                GSLogger.w("GSConsent [admob]: OnConsentPersonalizedAdsChangedVendor: failed to set for Vungle: " + e.getMessage());
            }
        }
    }
}
