/*
 * Shows one Facebook AdView banner for the GSAds banner system. The ad size is chosen once in the
 * constructor from the configured banner size string. LoadBanner builds a new AdView, starts its
 * load, and reports stats and the result to the request listener. ShowBanner adds the view to a
 * container, and HideBanner removes it, hides the container, destroys it and records the finish.
 * Each step catches and logs exceptions instead of throwing.
 */
package com.jalnolix.gsads.mediators.facebook.banner;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.banners.AdsBannerDisplayListener;
import com.jalnolix.gsads.banners.AdsBannerDisplayer;
import com.jalnolix.gsads.banners.AdsBannerRequestListener;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.AdsRequestPersonalizedEnum;
import com.jalnolix.gsservices.utils.GSLogger;

public class FacebookBanner implements AdsBannerDisplayer {

    private GSAds gsAds;
    /**
     * Replaced on each LoadBanner call; null before the first load or after a failed start.
     */
    private AdView adView;
    private FacebookBannerBidder bidder;
    final private Activity activity;
    final private String placementId;
    /**
     * Set by LoadBanner and used later for the stats in ShowBanner and HideBanner.
     */
    private String gameSlot;
    private AdSize adSize;
    private AdsBannerDisplayListener displayListener;

/*
       FB sizes:
    AdSize.BANNER_HEIGHT_50
    AdSize.BANNER_HEIGHT_90
    AdSize.RECTANGLE_HEIGHT_250
 */

    public FacebookBanner(GSAds gsAds, FacebookBannerBidder bidder, Activity ac, String placementId) {
        this.bidder = bidder;
        this.gsAds = gsAds;
        activity = ac;
        this.placementId = placementId;

        adSize = toAdSize(gsAds.GetBannerSize());
    }

    @Override
    public int GetHeight(Activity activity) {
        // Converts the ad height from dp to pixels; for example, BANNER_HEIGHT_50 at a display
        // density of 2.0 gives 100 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize.getHeight(), activity.getResources().getDisplayMetrics());
    }

    @Override
    public int GetVisibility() {
        // Reports VISIBLE while no AdView exists yet.
        return adView != null ? adView.getVisibility() : View.VISIBLE;
    }

    @Override
    public int GetWidth(Activity activity) {
        float w = adSize.getWidth();
        Resources r = activity.getResources();
        // A non-positive width from the ad size gives 0 rather than a negative pixel count.
        return w > 0 ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, r.getDisplayMetrics()) : 0;
    }

    @Override
    public void HideBanner() {
        GSLogger.d("FBBanner: HideBanner: started");
        try {
            ViewGroup vg = ((ViewGroup) adView.getParent());
            vg.removeView(adView);
            vg.setVisibility(View.GONE);
            adView.destroy();
        }
        catch (Exception e){
            GSLogger.e("FBBanner: HideBanner: failed with: " + e.getMessage());
        }
        displayListener = null;
        gsAds.GetStats().OnVideoFinished(gameSlot, "", bidder.getName(), true, false, "", "", "", "");
        GSLogger.d("FBBanner: HideBanner: finished");
    }

    @Override
    public void LoadBanner(String gameSlotId, AdsBannerRequestListener selfListener) {
        GSLogger.d("FBBanner: LoadBanner: started");
        try {
            adView = new AdView(activity, placementId, adSize);
            gameSlot = gameSlotId;
            AdView.AdViewLoadConfig loadConfig = adView.buildLoadAdConfig().
                    withAdListener( new AdListener() {
                @Override
                public void onLoggingImpression(Ad ad) {
                    GSLogger.d("FBBanner: onLoggingImpression");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    GSLogger.d("FBBanner: onError " + adError);
                    gsAds.GetStats().OnRequestVideoFailed(gameSlotId, bidder.getName(), adError.getErrorMessage(), "", "", AdsRequestPersonalizedEnum.UNKNOWN);
                    selfListener.OnRequestFailed("FB's error code " + adError);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    GSLogger.d("FBBanner: onAdLoaded");
                    gsAds.GetStats().OnRequestVideoCompleted(gameSlotId, bidder.getName(), "", "", AdsRequestPersonalizedEnum.UNKNOWN);
                    selfListener.OnRequestCompleted(FacebookBanner.this);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    GSLogger.d("FBBanner: onAdClicked");
                    gsAds.GetServices().GetStats().SendEventLegacy(new AdsEvent("banner.click").With("gameslot", gameSlotId).With("bidder", bidder.getName()));
                }
            }).
            build();

            adView.loadAd(loadConfig);
            // The request is recorded in stats only after loadAd is called without throwing.
            gsAds.GetStats().OnRequestVideo(gameSlotId, bidder.getName(), AdsRequestPersonalizedEnum.UNKNOWN);
        }
        catch (Exception e){
            GSLogger.e("FBBanner: LoadBanner: failed with: " + e.getMessage());
            adView = null;
            selfListener.OnRequestFailed("FBBanner cannot start loading: " + e.getMessage());
        }
        GSLogger.d("FBBanner: LoadBanner: finished, adview: " + (adView == null ? "null" : adView.getPlacementId()));
    }

    @Override
    public void SetBannerVisibility(int visibility) {
        GSLogger.d("FBBanner: SetBannerVisibility: " + visibility);
        try{
            adView.setVisibility(visibility);
        }
        catch (Exception e){
            GSLogger.e("FBBanner: SetBannerVisibility: failed with: " + e.getMessage());
        };
    }

    @Override
    public void ShowBanner(ViewGroup resize, AdsBannerDisplayListener displayListener) {
        GSLogger.d("FBBanner: ShowBanner: started");
        try {
            this.displayListener = displayListener;
            resize.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            gsAds.GetStats().OnVideoStarted(gameSlot, bidder.getName(), "", "", "", "");
            this.displayListener.OnBannerStarted();
        }
        catch (Exception e){
            GSLogger.e("FBBanner: ShowBanner: failed with: " + e.getMessage());
            this.displayListener.OnBannerFailed("FBBanner: cannot start showing: " + e.getMessage());
            this.displayListener = null;
        }
        GSLogger.d("FBBanner: ShowBanner: finished");
    }

    /**
     * Maps GSAds size names to Facebook sizes, and any unknown name falls back to height 50; for
     * example, "BANNER_SMART_BIG" gives BANNER_HEIGHT_90.
     */
    public AdSize toAdSize(String size){
        if(size.equals("BANNER_SMALL") || size.equals("BANNER_SMART_SMALL")) {
            return AdSize.BANNER_HEIGHT_50;
        }
        if(size.equals("BANNER_BIG") || size.equals("BANNER_SMART_BIG")){
            return AdSize.BANNER_HEIGHT_90;
        }
        if(size.equals("BANNER_RECTANGLE")){
            return AdSize.RECTANGLE_HEIGHT_250;
        }
        return AdSize.BANNER_HEIGHT_50;
    }
}
