/*
 * Supplies AdMob banner displayers to the banner manager: each createDisplayer call builds a new
 * AdmobBanner for the given activity with this factory's ad unit id and the manager's GSAds.
 * getName gives the bidder name those banners put in their stats events.
 */
package com.jalnolix.gsads.mediators.admob.banner;

import android.app.Activity;

import com.jalnolix.gsads.banners.AdsBannerDisplayer;
import com.jalnolix.gsads.banners.BannerManager;
import com.jalnolix.gsads.banners.BannerProvider;
import com.jalnolix.gsads.mediators.admob.AdmobIntegration;

public class AdmobBannerFactory implements BannerProvider {
    AdmobIntegration mediator;
    String adUnitId;
    BannerManager ads;

    public AdmobBannerFactory(BannerManager ads, AdmobIntegration mediator, String adUnitId) {
        this.ads = ads;
        this.mediator = mediator;
        this.adUnitId = adUnitId;
    }
    @Override
    public AdsBannerDisplayer createDisplayer(Activity activity) {
        return new AdmobBanner(ads.getAds(), this, activity, adUnitId);
    }

    @Override
    public String getName() {
        return "ADMOB-B";
    }
}
