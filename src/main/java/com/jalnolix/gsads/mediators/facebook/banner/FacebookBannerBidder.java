/*
 * Banner provider that creates a new FacebookBanner for each displayer request. It passes along
 * the stored placement id and itself, so the banner can tag its stats with getName.
 */
package com.jalnolix.gsads.mediators.facebook.banner;

import android.app.Activity;

import com.jalnolix.gsads.banners.AdsBannerDisplayer;
import com.jalnolix.gsads.banners.BannerManager;
import com.jalnolix.gsads.banners.BannerProvider;
import com.jalnolix.gsads.mediators.facebook.FacebookMediator;

public class FacebookBannerBidder implements BannerProvider {
    FacebookMediator mediator;
    String placementId;
    BannerManager bannerManager;

    public FacebookBannerBidder( BannerManager bannerManager, FacebookMediator mediator, String placementId) {
        this.bannerManager = bannerManager;
        this.mediator = mediator;
        this.placementId = placementId;
    }

    @Override
    public AdsBannerDisplayer createDisplayer(Activity activity) {
        return new FacebookBanner(bannerManager.getAds(), this, activity, placementId);
    }

    @Override
    public String getName() {
        // This fixed label identifies these banners in stats and click events.
        return "FB-B";
    }
}
