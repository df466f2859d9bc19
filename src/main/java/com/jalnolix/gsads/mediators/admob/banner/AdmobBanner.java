/*
 * Displays one AdMob banner view for a game slot and reports its request and display lifecycle to
 * the ads stats and to the caller's listeners. LoadBanner builds a fresh AdView sized from the
 * configured banner size, attaches an AdListener and starts the request, and the request listener
 * hears of completion or failure. ShowBanner adds the view to a given root and keeps the display
 * listener that onAdClosed uses. HideBanner removes and destroys the view and drops that listener.
 * The code expects LoadBanner, then ShowBanner, then HideBanner; a second LoadBanner without them
 * only logs an error and replaces the view.
 */
package com.jalnolix.gsads.mediators.admob.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.banners.AdsBannerDisplayListener;
import com.jalnolix.gsads.banners.AdsBannerDisplayer;
import com.jalnolix.gsads.banners.AdsBannerRequestListener;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.AdsRequestPersonalizedEnum;
import com.jalnolix.gsservices.utils.GSLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class AdmobBanner implements AdsBannerDisplayer {

    /**
     * Set in ShowBanner and cleared by HideBanner or by a failed show; null while no banner is
     * displayed.
     */
    private AdsBannerDisplayListener listener;
    private GSAds gsAds;
    /**
     * Set in LoadBanner and reused by the stats calls in ShowBanner and HideBanner.
     */
    private String gameSlot; // for stats
    /**
     * Replaced on each LoadBanner and set to null when starting a load throws; HideBanner destroys
     * the view but keeps the reference.
     */
    private AdView adView = null;
    private AdmobBannerFactory factory;
    private AdSize adSize;
    private Activity activity;
    private String adUnitId;


    public AdmobBanner(GSAds gsAds, AdmobBannerFactory factory, Activity activity, String adUnitId) {
        this.factory = factory;
        this.gsAds = gsAds;
        this.activity = activity;
        this.adUnitId = adUnitId;
        // The size is fixed at construction from GSAds' banner size string, so GetHeight and
        // GetWidth work before any view exists.
        this.adSize = toAdSize(gsAds.GetBannerSize());
        GSLogger.d("Converted: "+gsAds.GetBannerSize()+" to "+adSize+" (width = "+adSize.getWidth()+", height = "+adSize.getHeight()+")");
    }

    @Override
    public int GetHeight(Activity activity) {
        return adSize.getHeightInPixels(activity);
    }

    @Override
    public int GetVisibility() {
        // Before the first LoadBanner there is no view, so VISIBLE is reported.
        if (adView != null) return adView.getVisibility();
        return View.VISIBLE;
    }

    @Override
    public int GetWidth(Activity activity) {
        return adSize.getWidthInPixels(activity);
    }

    @Override
    public void HideBanner() {
        GSLogger.d("AdmobBanner: HideBanner: started");
        // Any exception, such as having no view or a view without a parent, is only logged, so the
        // listener is still cleared and the finish stat still sent.
        try {
            ViewGroup parent = (ViewGroup) adView.getParent();
            parent.removeView(adView);
            // The parent container is hidden as well, not only emptied.
            parent.setVisibility(View.GONE);
            adView.destroy();
        }
        catch (Exception e) {
            GSLogger.e("AdmobBanner: HideBanner: failed with: "+e.getMessage());
        }
        listener = null;
        // The end of the banner display is recorded through the video-finished stat, using the
        // slot from LoadBanner and the factory's name.
        gsAds.GetStats().OnVideoFinished(gameSlot, "", factory.getName(), true, false, "", "", "", "");
        GSLogger.d("AdmobBanner: HideBanner: finished");
    }

    @Override
    public void LoadBanner(String slot, AdsBannerRequestListener listener) {
        GSLogger.d("AdmobBanner: LoadBanner: started");
        try {
            if (adView != null) GSLogger.e("AdmobBanner: previously created view wasn't used (forgot to show/hide?)");
            adView = new AdView(activity);
            adView.setAdSize(adSize);
            // The AdsSettings test flag swaps in a fixed test unit id in place of the configured
            // one.
            if (AdsSettings.TEST_ADMOB_BANNER)
            {
                GSLogger.w("AdmobBanner: loading banner with test unit ID, don't forget to turn off in release");
                adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            } else {
                adView.setAdUnitId(adUnitId);
            }

            gameSlot = slot;

            // Captured because inside the anonymous listener "this" is the listener; the banner
            // itself is passed to OnRequestCompleted.
            AdmobBanner self = this;

            adView.setAdListener(new com.google.android.gms.ads.AdListener(){
                @Override
                public void onAdClosed() {
                    GSLogger.d("AdmobBanner onAdClosed");
                    gsAds.GetServices().GetStats().SendEventLegacy(new AdsEvent("banner.click")
                            .With("gameslot", slot)
                            .With("bidder", factory.getName()));
                    // Uses the display listener from ShowBanner, while the load callbacks below
                    // use the request listener passed to LoadBanner.
                    if (AdmobBanner.this.listener != null)
                        AdmobBanner.this.listener.OnBannerFinished();
                    else
                        GSLogger.e("AdmobBanner onAdClosed but there was no listener (banner wasn't showed at all?)");
                }

                /**
                 * Called when an ad request failed.
                 */
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {

                    GSLogger.d("AdmobBanner onAdFailedToLoad: "+
                            errorMessage(adError.getCode()));
                    // The failure stat records the code with an "E " prefix, so code 3 becomes "E
                    // 3".
                    gsAds.GetStats().OnRequestVideoFailed(slot, factory.getName(), "E "+adError.getCode(),  "", "", AdsRequestPersonalizedEnum.UNKNOWN);
                    listener.OnRequestFailed("Admob's error code "+adError.getCode() );
                }

                /**
                 * Called when an ad request loaded an ad.
                 */
                @Override
                public void onAdLoaded() {
                    GSLogger.d("AdmobBanner onAdLoaded");
                    gsAds.GetStats().OnRequestVideoCompleted(slot, factory.getName(), "", "", AdsRequestPersonalizedEnum.UNKNOWN);
                    // The banner is handed back so the caller can pass it to ShowBanner.
                    listener.OnRequestCompleted(self);
                }

                /**
                 * Called when an ad opens an overlay that covers the screen.
                 */
                @Override
                public void onAdOpened() {
                    GSLogger.d("AdmobBanner onAdOpened");
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adView.loadAd(adRequest);
            // The request stat is recorded once loadAd returns; the success or failure stat comes
            // later from the listener.
            gsAds.GetStats().OnRequestVideo(slot, factory.getName(), AdsRequestPersonalizedEnum.UNKNOWN);

        }
        catch (Exception e) {
            GSLogger.e("AdmobBanner: LoadBanner: failed with: "+e.getMessage());
            // The view is dropped so the next LoadBanner does not log the unused-view error, and
            // the request listener hears of the failure at once.
            adView = null;
            listener.OnRequestFailed("AdmobBanner: cannot start loading: "+e.getMessage());
        }

        GSLogger.d("AdmobBanner: LoadBanner: finished, adview: "+(adView != null?adView.getAdUnitId():"null"));
    }

    @Override
    public void SetBannerVisibility(int visibility) {
        GSLogger.d("AdmobBanner: SetBannerVisibility: "+visibility);
        try {
            // Exceptions, such as having no view before LoadBanner, are only logged.
            adView.setVisibility(visibility);
        }
        catch (Exception e) {
            GSLogger.e("AdmobBanner: SetBannerVisibility: failed with: "+e.getMessage());
        }

    }

    @Override
    public void ShowBanner(ViewGroup root, AdsBannerDisplayListener listener) {
        GSLogger.d("AdmobBanner: ShowBanner: started");
        try {
            // The listener is stored first, and the catch clears it again so onAdClosed will not
            // report a banner that never showed.
            this.listener = listener;
            ViewGroup.LayoutParams adParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // On Android, adding a view that already has a parent throws, which ends in the catch
            // below.
            root.addView(adView, adParams);
            gsAds.GetStats().OnVideoStarted(gameSlot, factory.getName(), "", "", "", "");
            this.listener.OnBannerStarted();
        }
        catch (Exception e) {
            GSLogger.e("AdmobBanner: ShowBanner: failed with: "+e.getMessage());
            listener.OnBannerFailed("AdmobBanner: cannot start showing: "+e.getMessage());
            this.listener = null;
        }
        GSLogger.d("AdmobBanner: ShowBanner: finished");
    }

    /**
     * Maps size setting names to AdSize: "BANNER_BIG" gives LARGE_BANNER, both SMART names give
     * SMART_BANNER, and any unknown name falls back to BANNER.
     */
    public AdSize toAdSize(String s) {
        if (s.equals("BANNER_SMALL")) return AdSize.BANNER;
        if (s.equals("BANNER_BIG")) return AdSize.LARGE_BANNER;
        if (s.equals("BANNER_RECTANGLE")) return AdSize.MEDIUM_RECTANGLE;
        if (s.equals("BANNER_SMART_BIG")
                || s.equals("BANNER_SMART_SMALL")) return AdSize.SMART_BANNER;
        return AdSize.BANNER;
    }

    /**
     * Gives descriptions for the four known request codes; any other code gives "unknown".
     */
    private String errorMessage(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "ERROR_CODE_INTERNAL_ERROR (Something happened internally; for instance, an invalid response was received from the ad server)";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "ERROR_CODE_INVALID_REQUEST (The ad request was invalid; for instance, the ad unit ID was incorrect)";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "ERROR_CODE_NETWORK_ERROR (The ad request was unsuccessful due to network connectivity)";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "ERROR_CODE_NO_FILL (The ad request was successful, but no ad was returned due to lack of ad inventory)";
        }
        return "unknown";
    }
}
