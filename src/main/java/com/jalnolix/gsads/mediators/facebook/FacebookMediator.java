/*
 * Connects the Facebook Audience Network SDK to the GSAds framework by supplying interstitial,
 * native and banner bidders and running the SDK loads and shows they need. The constructor starts
 * a background bidder-token request, builds the interstitial ad and its listener, starts a native
 * load on the UI thread and registers a banner bidder. Auctions reach this class through
 * showInterstitial(String, ...), which adds bidders to the slot. The load, show and register
 * methods take a displayer and a listener from their caller and keep them in fields. SDK callbacks
 * resolve those listeners once and then clear them, so only the latest caller is notified.
 */
package com.jalnolix.gsads.mediators.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.jalnolix.gsads.AdsRequestListener2;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.g.LoadState;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.mediators.facebook.banner.FacebookBannerBidder;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.List;

// Facebook Audience Network interstitial support
//   - bidder is FacebookInterstitialBidder class
public class FacebookMediator implements GSAdsListener {
    /**
     * Created only when an interstitial placement id is given; otherwise it stays null.
     */
    private InterstitialAd interstitialAd;
    private FacebookInterstitialDisplayer interstitialSlot;
    /**
     * Built in initInterstitial, but attached to the ad only when loadInterstitial builds a load
     * config.
     */
    private InterstitialAdListener interstitialListener;
    /**
     * Pending load callback. loadInterstitial sets it, and it is cleared after the first
     * onAdLoaded or onError, or by showInterstitial.
     */
    private AdsRequestListener2 interstitialRequestListener;
    /**
     * Set by showInterstitial or registerNativeViews. Callbacks clear it after a finish or
     * failure, so a later dismissal or error is not reported twice.
     */
    AdsDisplayInterstitialListener interstitialDisplayListener;
    private Activity activity;
    private String gameSlot;
    private String slotName;
    /**
     * Empty until the token request started in the constructor succeeds, so getBidderToken can
     * return "" early on.
     */
    private String bidderToken;
    private String interstitialPlacementId;
    GSAds gsAds;
    /**
     * Reset for each show and set by onAdClicked; its value goes to gsAds when the interstitial is
     * dismissed.
     */
    boolean interstitialClicked;
    /**
     * INITING until the token request ends, then HAS_VIDEO on success or FAILED_TO_INIT if it
     * throws.
     */
    private LoadState state;
    private String bannerPlacementId;

    // Native ads
    String nativePlacementId;
    NativeAd nativeAd;
    NativeAdListener nativeListener;
    boolean nativeCreated;
    FacebookNativeDisplayer nativeHolder;
    AdsRequestListener2 nativeRequestListener;

    public boolean isNativeCreated(){
        return nativeCreated;
    }

    public FacebookMediator(GSAds gsAds, Activity activity, String gameSlot, String slotName, String interstitialPlacementId, String nativePlacementId, String bannerPlacementId)
    {
        this.activity = activity;
        this.gameSlot = gameSlot;
        this.slotName = slotName;
        this.interstitialPlacementId = interstitialPlacementId;
        this.bidderToken = "";
        this.gsAds = gsAds;
        interstitialClicked = false;
        nativeCreated = false;
        this.bannerPlacementId = bannerPlacementId;

        // Registers the test device with the SDK settings before any ad object is created.
        AdSettings.addTestDevice(AdsSettings.TEST_DEVICE_ID);

        state = LoadState.INITING;

        // The token is fetched inside a GSAsync runnable and the loads below do not wait for it,
        // so state and bidderToken can change after the constructor returns.
        new GSAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    GSLogger.d("Requesting bidder token");
                    String token = BidderTokenProvider.getBidderToken(activity);
                    GSLogger.d("Bidder token got: " + token);
                    bidderToken = token;
                    state = LoadState.HAS_VIDEO;
                } catch (Exception e) {
                    GSLogger.e("Failed to start fb integration: " + e.getMessage());
                    state = LoadState.FAILED_TO_INIT;
                }
            }
        });


        // Assigned before loadNativeAd, which returns early when this id is null or empty.
        this.nativePlacementId = nativePlacementId;
        initInterstitial(activity);
        loadNativeAd(activity);
        loadBanners();
    }

    public void loadBanners(){
        // A null or empty banner placement id means no banner bidder is added.
        if(bannerPlacementId == null || bannerPlacementId.equals("")){
            GSLogger.d("Skipping FB banners");
            return;
        }
        // The bidder is given both the banner manager and this mediator.
        gsAds.GetBannerManager().addProvider(new FacebookBannerBidder(gsAds.GetBannerManager(), this, bannerPlacementId));
    }

    public Activity getActivity(){
        return activity;
    }

    public GSAds getGsAds(){
        return gsAds;
    }

    public String getGameSlot() {
        return gameSlot;
    }

    public String getBidderToken() {
        return bidderToken;
    }

    public String getSlotName() {
        return slotName;
    }

    public String getInterstitialPlacementId() {
        return interstitialPlacementId;
    }

    public String getNativePlacementId() {
        return nativePlacementId;
    }

    public String getSlotLabel() {
        return slotName;
    }

    /**
     * Needs a non-empty interstitial placement id, since interstitialAd is only created in that
     * case.
     */
    public boolean isInterstitialLoaded() {
        return interstitialAd.isAdLoaded();
    }

    public boolean isNativeLoaded() {
        return nativeAd.isAdLoaded();
    }

    public void loadNativeAd(Activity activity) {
        if(nativePlacementId == null || nativePlacementId.equals("")){
            return;
        }
        // NativeLoader is posted to the UI thread; nothing happens for an empty native id.
        activity.runOnUiThread(new NativeLoader(this, activity) );
    }

    public void initInterstitial(Activity activity) {
        // Without a placement id, neither the ad nor its listener is created.
        if(interstitialPlacementId == null || interstitialPlacementId.isEmpty()){
            return;
        }
        interstitialAd = new InterstitialAd(activity, interstitialPlacementId);

        interstitialListener = new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                if(interstitialDisplayListener != null)
                {
                    interstitialDisplayListener.OnInterstitialStarted();
                }
            }
            @Override
            public void onInterstitialDismissed(Ad ad) {
                if(interstitialDisplayListener != null)
                {
                    interstitialDisplayListener.OnInterstitialFinished();
                    gsAds.DisplayerInterstitialFinished(interstitialSlot, true, interstitialClicked);
                    interstitialDisplayListener = null;
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                if(interstitialRequestListener != null) {
                    interstitialRequestListener.OnRequestFailed(adError.getErrorMessage());
                    interstitialRequestListener = null;
                }
                if(interstitialDisplayListener != null)
                {
                    interstitialDisplayListener.OnInterstitialFailed(adError.getErrorMessage());
                    gsAds.DisplayerInterstitialFinished(interstitialSlot, false, false);
                    interstitialDisplayListener = null;
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if(interstitialRequestListener != null) {
                    interstitialRequestListener.onRequestComplete();
                    interstitialRequestListener = null;
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                interstitialClicked = true;
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
    }

    public void showInterstitial(GSAds gsServices, Activity activity, AdsDisplayInterstitialListener interstitialDisplayListener, FacebookInterstitialDisplayer slot) {
        // When the ad is not loaded, only the given listener hears of the failure and gsAds is not
        // notified.
        if (isInterstitialLoaded()) {
            this.gsAds = gsServices;
            this.interstitialDisplayListener = interstitialDisplayListener;
            // Clearing the request listener means an onError during the show reaches only the
            // display side.
            interstitialRequestListener = null;
            interstitialSlot = slot;
            interstitialClicked = false;
            GSLogger.d("Showing interstitial");
            interstitialAd.show();
        } else {
            interstitialDisplayListener.OnInterstitialFailed("Not prepared");
        }
    }


    public void loadInterstitial(FacebookInterstitialDisplayer slot, Context context, AdsRequestListener2 old) {
        // An ad that is already loaded completes the request at once, without storing the listener
        // or the slot.
        if (isInterstitialLoaded()) {
            old.onRequestComplete(); // no need for load
            return;
        }

        interstitialSlot = slot;
        interstitialRequestListener = old;
        // The SDK load runs on the UI thread. The listener from initInterstitial is attached here,
        // so its callbacks come only for loads started by this method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialListener).build());
            }
        });
    }

    public void loadNative(FacebookNativeDisplayer displayer, Context context, AdsRequestListener2 requestListener) {
        nativeHolder = displayer;
        nativeRequestListener = requestListener;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading is skipped when the current native ad is already loaded.
                if(!nativeAd.isAdLoaded()){
                    nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(nativeListener).build());
                }
            }
        });
    }

    public void registerNativeViews(GSAds gsServices, Activity activity, AdsDisplayInterstitialListener interstitialDisplayListener, FacebookNativeDisplayer displayer, ViewGroup mediaContainer, ViewGroup optionsContainer, ViewGroup iconContainer, List<View> clickViews) {
        gsAds = gsServices;

        // Each call creates new media and icon views and adds them to the containers;
        // removeNativeViews takes them out again.
        MediaView mediaView = new MediaView( activity );
        mediaContainer.addView(mediaView);

        MediaView iconView =  new MediaView( activity );
        iconContainer.addView(iconView);

        AdOptionsView adOptionsView = new AdOptionsView(activity, displayer.nativeAd, null);
        optionsContainer.addView(adOptionsView);
        displayer.iconView = iconView;
        displayer.optionsView = adOptionsView;
        displayer.mediaView = mediaView;


        // clickViews must be non-empty; the parent of its first view is registered as the ad's
        // root view.
        View parent = (View)clickViews.get(0).getParent();
        displayer.nativeAd.registerViewForInteraction(
                parent,
                iconView,
                mediaView,
                clickViews);
        // Saved so that native display events can reach the caller's listener.
        this.interstitialDisplayListener = interstitialDisplayListener;
    }

    public void removeNativeViews(FacebookNativeDisplayer holder) {
        GSLogger.d("Removing views");
        // Each added view is detached from whatever parent now holds it; the null checks allow a
        // holder whose views were never registered.
        if(holder.mediaView != null){
            ((ViewGroup)holder.mediaView.getParent()).removeView(holder.mediaView);
        }
        if(holder.iconView != null){
            ((ViewGroup)holder.iconView.getParent()).removeView(holder.iconView);
        }
        if(holder.optionsView != null){
            ((ViewGroup)holder.optionsView.getParent()).removeView(holder.optionsView);
        }
        // After unregistering, the ad and its listener are dropped and loadNativeAd is called to
        // prepare a replacement.
        nativeAd.unregisterView();

        nativeAd = null;
        nativeListener = null;
        loadNativeAd(activity);
        GSLogger.d("Removed adchoice views");
    }

    @Override
    public String getSlotId() {
        // For example, gameSlot "main" and slotName "fb" give "main:fb".
        return gameSlot + ':' + slotName;
    }

    @Override
    public Bidder getRewardedSlot(AdsSlot slot, String manyFacebooks) {
        // The bidder is built from the slot's ID alone.
        FacebookRewardedBidder fb = new FacebookRewardedBidder(slot.GetID());
        return fb;
    }

    @Override
    public void showInterstitial(String source, AdsSlotInterstitial slot, AdsInterstitialType type) {
        // Only the default interstitial source gets bidders. For example, type ANY with both ids
        // set adds two bidders, NATIVE adds only the native one, and INTERSTITIAL with an empty
        // interstitial id adds none.
        if(source.equals(AdsSettings.ADS_DEFAULT_INTERSTITIAL)) {
            if (interstitialPlacementId != null && !interstitialPlacementId.equals("")) {
                if(type == AdsInterstitialType.ANY ||
                        type == AdsInterstitialType.INTERSTITIAL)
                    slot.AddBidder(new FacebookInterstitialBidder());
            }
            if (nativePlacementId != null && !nativePlacementId.equals("")){
                if(type == AdsInterstitialType.ANY ||
                        type == AdsInterstitialType.NATIVE)
                    slot.AddBidder(new FacebookNativeBidder());
            }
        }
    }




    /**
     * Session and user events need no action in this mediator, so these overrides are empty.
     */
    @Override
    public void OnNewSession() { }
    @Override
    public void SetDaysSinceInstall(int daysSinceInstall) { }
    @Override
    public void onSessionEnd() {}
    @Override
    public void SetUserCountry(String countryCode) {}
    @Override
    public void SetUserID(String userID) {}
    @Override
    public void SetUserOrganic(boolean organic) {}
    @Override
    public void SetUserIap(boolean iapUser) {}
    @Override
    public void OnInternetAvailable() {}
    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {}
    @Override
    public void setUserConsent(boolean userConsent) {}
}
