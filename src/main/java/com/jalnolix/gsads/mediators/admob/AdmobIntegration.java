/*
 * Connects the ad manager to Google Mobile Ads for rewarded video, native ads, pooled
 * interstitials and banners. The constructor builds the interstitial pools from settings, then
 * posts initialize to the UI thread. initialize may start mediations, initializes the SDK, applies
 * a test device, creates the rewarded callbacks, starts the first rewarded and native loads and
 * registers the banner factory. Rewarded ads go through requestVideo or requestVideoNow,
 * loadRewarded and the load callback; showVideo and showRewarded then run the full-screen
 * callbacks, which report to the pending listener and start a reload. Native ads are drawn by
 * showNative and renderNativeAd and torn down by onNativeFinished, and the SDK callbacks update
 * the shared state, flag and listener fields.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.g.LoadState;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.mediators.ActivityLifecycleListener;
import com.jalnolix.gsads.mediators.admob.banner.AdmobBannerFactory;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as a GSAdsListener. The manager asks it for bidders through showInterstitial and
 * getRewardedSlot, and notifies it of connectivity and session events, which may trigger a
 * rewarded reload.
 */
public class AdmobIntegration implements GSAdsListener {

    /**
     * Set in the constructor, and replaced by the showInterstitial overload that takes a GSAds
     * argument.
     */
    private GSAds ads;
    private Activity activity;
    /**
     * Rewarded ad unit, also sent as "adunitid" in paid-impression events.
     */
    private final String adUnitId;

    /**
     * Pending native display. showNative sets this pair, and onNativeFinished or a native load
     * failure clears it. The native AdListener reports to it only while it is non-null.
     */
    private AdsDisplayInterstitialListener interstitialListener;
    private AdsDisplayerInterstitial interstitialDisplayer;
    private final String name;
    /**
     * Set by onUserEarnedReward, then read and reset when the rewarded ad is dismissed, to choose
     * between finished and cancelled.
     */
    private boolean rewardEarned;
    /**
     * The default slot is always the first entry. findPool returns the first match, so a later
     * pool with the same slot name is never found.
     */
    private final List<AdmobInterstitial> pools;

    // Video stuff
    private AdsDisplayListener displayListener;
    /**
     * Set by showVideo and cleared whenever the rewarded display ends, fails or cannot start.
     */
    private AdmobRewardedDisplayer displayTarget;
    /**
     * Last loaded rewarded ad. It stays non-null after it has been shown, so readiness also
     * depends on rewardedLoaded.
     */
    private RewardedAd rewardedAd;
    /**
     * These three callbacks are created once in createRewardedCallbacks and stay null when
     * isAdmobOnly is true at that time. requestVideoNow checks the same condition before loading.
     */
    private RewardedAdLoadCallback rewardedLoadCallback;
    private OnUserEarnedRewardListener rewardListener;
    private FullScreenContentCallback fullScreenCallback;

    private final String bannerAdUnitId;

    private final String nativeAdUnitId;
    /**
     * Replaced on every successful native load and exposed through getNativeAd.
     */
    private NativeAd nativeAd;

    /**
     * Rewarded load progress. It is LOADING on request; HAS_VIDEO, NO_FILL or ERROR_LOAD from the
     * load callback; and NONE after a display ends. The retry checks in OnInternetAvailable,
     * OnNewSession and onSessionEnd read it.
     */
    private LoadState state;
    private boolean rewardedLoaded;
    private boolean nativeLoaded;

    /**
     * Builds the request shared by rewarded and native loads. When personalized-ads consent is
     * off, it adds "npa"="1" as a network extra for the AdMob adapter; otherwise it returns a
     * plain request.
     */
    private AdRequest buildAdRequest() {
        boolean consentAllowed = true;

        if (!GSAds.GetConsentPersonalizedAdsAdmob())
            consentAllowed = false;

        if (consentAllowed)
            return new AdRequest.Builder().build();
        else {
            // Request non-personalized ads as required by the user's consent.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
    }

    /**
     * Only logs; it never changes the request. It compares "a test id is configured" with the
     * SDK's own isTestDevice answer for this device. For example, a configured id with
     * isTestDevice false gives a warning. Any exception is logged and swallowed, so loading still
     * goes ahead.
     */
    private void checkTestDevice(AdRequest adRequest) {
        try {
            boolean requestedTest = AdsSettings.TEST_DEVICE_ID_ADMOB != null && !AdsSettings.TEST_DEVICE_ID_ADMOB.isEmpty();
            boolean determinedTest = activity != null && adRequest.isTestDevice(activity.getApplicationContext());
            if (requestedTest != determinedTest)
                GSLogger.w("AdmobIntegration: CheckAdRequestIfTest: ad request test status (" + determinedTest + ") doesn't match requested (test device settled: " + AdsSettings.TEST_DEVICE_ID_ADMOB + ")");
        } catch (Exception e) {
            GSLogger.w("AdmobIntegration: CheckAdRequestIfTest: exception arised: " + e.getMessage());

        }
    }


    /**
     * Runs on the UI thread, posted by requestVideoNow, and the result arrives in
     * rewardedLoadCallback. The callbacks must already exist, which initialize ensures by calling
     * createRewardedCallbacks first.
     */
    private void loadRewarded() {
        AdRequest adRequest = buildAdRequest();
        checkTestDevice(adRequest);
        RewardedAd.load(activity, adUnitId, adRequest, rewardedLoadCallback);
    }

    /**
     * Builds a new AdLoader on each call. A successful load stores the ad and sets nativeLoaded,
     * and the AdListener forwards impression or failure to a pending native display.
     */
    private void loadNativeAd() {
        AdLoader adLoader = new AdLoader.Builder(activity, nativeAdUnitId)
              .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                  @Override
                  public void onNativeAdLoaded(NativeAd nativeAd) {
                      GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAppInstallAdLoaded");
                      nativeLoaded = true;
                      AdmobIntegration.this.nativeAd = nativeAd;
                  }
              })
              .withAdListener(new AdListener() {
                  @Override
                  public void onAdClicked() {
                      GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdClicked");
                  }

                  @Override
                  public void onAdClosed() {
                      GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdClosed");
                      // Clears the flag so isNativeLoaded reports false until the next load
                      // succeeds.
                      nativeLoaded = false;
                  }

                  @Override
                  public void onAdFailedToLoad(LoadAdError loadAdError) {
                      nativeLoaded = false;
                      GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdFailedToLoad: " + loadAdError.getMessage() + " (" + loadAdError.getCode() + ")");
                      // Only a failure that arrives while a native display is pending is reported.
                      // The manager is told the displayer ended without success, and the pair is
                      // cleared so later callbacks stay silent.
                      if (interstitialListener != null) {
                          interstitialListener.OnInterstitialFailed("Failed to load " + loadAdError.getMessage() + " (" + loadAdError.getCode() + ")");
                          ads.DisplayerInterstitialFinished(interstitialDisplayer, false, false);
                          interstitialListener = null;
                          interstitialDisplayer = null;
                      }
                  }

                  @Override
                  public void onAdImpression() {
                      GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdImpression");
                      // An impression counts as both start and finish, and the manager is told the
                      // display succeeded. The listener fields are left for onNativeFinished to
                      // clear.
                      if (interstitialListener != null) {
                          interstitialListener.OnInterstitialStarted();
                          interstitialListener.OnInterstitialFinished();
                          ads.DisplayerInterstitialFinished(interstitialDisplayer, true, false);
                      }

                  }

                  @Override
                  public void onAdLoaded() {
                      GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdLoaded");
                  }

                  @Override
                  public void onAdOpened() {
                      GSLogger.d("AdmobIntegration: RegetNative: AdmobNative: onAdOpened");

                  }
              })
              .withNativeAdOptions(new NativeAdOptions.Builder()
              .build())
              .build();

        AdRequest adRequest = buildAdRequest();
        checkTestDevice(adRequest);
        adLoader.loadAd(adRequest);
        GSLogger.d("AdmobIntegration: RegetNative: Admob loading ad");
    }

    /**
     * Called through the GSAsync task started by requestVideo. It sleeps 10 ms, then
     * requestVideoNow posts the actual load to the UI thread. An interrupted sleep is only logged,
     * and the request still happens.
     */
    private void delayedRequestVideo() {
        try {
            Thread.sleep(10);
        } catch (Exception e) {
            GSLogger.w("AdmobIntegration: RegetVideo: exception: " + e.getMessage());
        }
        requestVideoNow();
    }

    /**
     * Runs on the UI thread from showVideo. The full-screen callback is attached before show, so
     * dismissal or show failure reaches the handlers that release the listener.
     */
    private void showRewarded() {
        if (isRewardedReady()) {
            rewardedAd.setFullScreenContentCallback(fullScreenCallback);
            rewardedAd.show(activity, rewardListener);
        } else {
            // Traigo el listener igual, pero aviso que falle
            if (displayListener != null)
                displayListener.OnVideoFailed("Video is not prepared for displayer");
            // The manager is told the displayer finished without success even when no listener was
            // given, so the displayer is always released.
            ads.DisplayerFinished(displayTarget, false, false);
            displayListener = null;
            displayTarget = null;
        }
    }

    /**
     * Runs on the UI thread, posted by the constructor. The steps run in this order: mediations
     * before MobileAds.initialize; the test-device configuration before the first request;
     * rewarded callbacks before requestVideoNow, because loadRewarded passes rewardedLoadCallback.
     */
    private void initialize() {
        // The larger of the two settings decides the mode. For example, admob_only=0 and
        // admob_only2=1 give 1, so mediations start here. A value of 2 is the case isAdmobOnly
        // tests.
        int integrate = Math.max(ads.GetServices().GetSettings().GetSettingInt("admob_only", 0),
              ads.GetServices().GetSettings().GetSettingInt("admob_only2", 0));
        if (integrate == 1)
            initMediations(ads, activity);

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(activity, AdmobIntegration::logInitStatus);

        // Set test device
        if (AdsSettings.TEST_DEVICE_ID_ADMOB != null && !AdsSettings.TEST_DEVICE_ID_ADMOB.isEmpty()) {
            // The single configured id becomes the only test device in the SDK's global request
            // configuration.
            List<String> testDeviceIds = Collections.singletonList(AdsSettings.TEST_DEVICE_ID_ADMOB);
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
        }

        // Do initial stuff here
        createRewardedCallbacks();
        requestVideoNow();
        requestNativeAd();
        createBanners();
    }

    /**
     * Completion callback of MobileAds.initialize, used only for logging. It logs one line per
     * adapter, and a missing status, state or description prints as "null".
     */
    private static void logInitStatus(InitializationStatus initializationStatus) {
        // debug info
        GSLogger.d("AdmobIntegration: onInitializationComplete: checking adapter status map...");
        if (initializationStatus == null) return;
        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();

        for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
            AdapterStatus status = entry.getValue();

            GSLogger.d("AdmobIntegration: onInitializationComplete: adapter = " + entry.getKey() +
                  ", state = " + ((status == null || status.getInitializationState() == null) ? "null" :
                  status.getInitializationState().name()) + ", desc = " +
                  ((status == null) ? "null" : status.getDescription()) + "version = " +
                  MobileAds.getVersionString());
        }
    }

    /**
     * interstitialId becomes the default pool. Extra pools come from the "admob_pool" setting,
     * shaped as {"ids":[{"pool":slot,"id":unit}]}. Because initialization is posted to the UI
     * thread, the rewarded callbacks are still null when the constructor returns.
     */
    public AdmobIntegration(final GSAds ads, final Activity activity, String name, String adUnitId, String nativeAdUnitId, String interstitialId, final String bannerAdUnitId) {
        this.activity = activity;
        this.name = name;

        state = LoadState.NONE;
        rewardedLoaded = false;
        nativeLoaded = false;

        this.ads = ads;
        this.adUnitId = adUnitId;
        this.nativeAdUnitId = nativeAdUnitId;
        interstitialDisplayer = null;
        rewardEarned = false;

        // Create poolerinos
        pools = new LinkedList<>();
        pools.add(new AdmobInterstitial(AdsSettings.ADS_DEFAULT_INTERSTITIAL, ads, interstitialId));

        // Load other pools
        JSONObject poolList = ads.GetServices().GetSettings().GetSettingJSON("admob_pool");

        this.bannerAdUnitId = bannerAdUnitId;

        if (poolList != null) {
            try {
                JSONArray idList = poolList.getJSONArray("ids");
                // Example: {"ids":[{"pool":"p1","id":"u1"}]} adds a pool for slot "p1" that loads
                // unit "u1".
                for (int i = 0; i < idList.length(); i++) {
                    JSONObject item = idList.getJSONObject(i);
                    pools.add(new AdmobInterstitial(item.getString("pool"), ads, item.getString("id")));
                    GSLogger.d("AdmobIntegration: constructor: Loaded admob " + item.getString("pool") + " / " + item.getString("id"));
                }
            } catch (Exception e) {
                GSLogger.w("AdmobIntegration: constructor: Failed to load admob pools: " + e.getMessage());
            }
        }

        // Initializing me
        activity.runOnUiThread(this::initialize);
    }

    /**
     * Creates the load, reward and full-screen callbacks that rewarded loading and showing depend
     * on. In AdMob-only mode it creates nothing.
     */
    public void createRewardedCallbacks() {
        if (isAdmobOnly()) {
            GSLogger.d("AdmobIntegration: CreateRewarded: Not creating rewarded");
            return;
        }

        rewardedLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                GSLogger.d("AdmobIntegration: CreateRewarded: onRewardedAdLoaded, mediation adapter responsible: " + getMediationAdapterName(ad));
                // Each loaded ad replaces the stored one and gets its own paid-event listener.
                // That listener records a "paid_ad_impression" event with the value in micros, the
                // currency, the precision and the adapter class name.
                rewardedAd = ad;
                rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        ads.GetServices().RecordInnerEvent(
                            new AdsEvent("paid_ad_impression", true)
                                .With("valuemicros", String.valueOf(adValue.getValueMicros()))
                                .With("currency", adValue.getCurrencyCode())
                                .With("precision", String.valueOf(adValue.getPrecisionType()))
                                .With("adunitid", adUnitId)
                                .With("network", getMediationAdapterName(rewardedAd))
                        );
                    }
                });
                // The ad is marked ready only after the paid listener is attached.
                state = LoadState.HAS_VIDEO;
                rewardedLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                GSLogger.d("AdmobIntegration: CreateRewarded: onRewardedAdFailedToLoad: " + loadAdError.toString());
                rewardedLoaded = false;
                // No-fill and other errors are kept apart in state, which getState exposes. Either
                // one leaves rewardedLoaded false, which the retry checks pick up.
                if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    state = LoadState.NO_FILL;
                } else {
                    state = LoadState.ERROR_LOAD;
                }
            }
        };

        rewardListener = this::onUserEarnedReward;

        fullScreenCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                GSLogger.d("AdmobIntegration: CreateRewarded: onAdDismissedFullScreenContent, mediation adapter responsible: " + getMediationAdapterName(rewardedAd));
                // The reward decides whether the display counts as finished or cancelled. With no
                // pending listener, neither branch reports anything.
                if (rewardEarned) {
                    if (displayListener != null) {
                        rewardedLoaded = false;
                        displayListener.OnVideoFinished();
                        ads.DisplayerFinished(displayTarget, true, false);
                        displayListener = null;
                        displayTarget = null;
                        rewardEarned = false;
                    }
                } else {
                    if (displayListener != null) {
                        rewardedLoaded = false;
                        displayListener.OnVideoCancelled();
                        ads.DisplayerFinished(displayTarget, false, false);
                        displayListener = null;
                        displayTarget = null;
                    }
                }
                // After every dismissal, the state is reset and a fresh ad is requested through
                // the delayed path.
                state = LoadState.NONE;
                requestVideo();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                GSLogger.d("AdmobIntegration: CreateRewarded: onAdFailedToShowFullScreenContent: " + adError.getMessage());
                if (displayListener != null) {
                    rewardedLoaded = false;
                    displayListener.OnVideoCancelled();
                    ads.DisplayerFinished(displayTarget, false, false);
                    displayListener = null;
                    displayTarget = null;
                }
                state = LoadState.NONE;
                requestVideo();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                GSLogger.d("AdmobIntegration: CreateRewarded: onAdShowedFullScreenContent, mediation adapter responsible: " + getMediationAdapterName(rewardedAd));
                if (displayListener != null)
                    displayListener.OnVideoStarted();
            }
        };
    }

    /**
     * Registers the banner factory with the banner manager only when a banner unit id is set. The
     * factory receives this integration.
     */
    public void createBanners() {
        if (bannerAdUnitId == null || bannerAdUnitId.equals("")) {
            GSLogger.d("AdmobIntegration: CreateBanners: Skipping Admob banners");
            return;
        }
        ads.GetBannerManager().addProvider(new AdmobBannerFactory(ads.GetBannerManager(), this, bannerAdUnitId));
    }

    public Activity getActivity() {
        return activity;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public String getNativeAdUnitId() {
        return nativeAdUnitId;
    }

    @Override
    public String getSlotId() {
        return name;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Linear search by slot name: the first match wins, and null is returned when nothing matches.
     */
    public AdmobInterstitial findPool(String slotId) {
        for (AdmobInterstitial pool : pools) {
            if (pool.getSlot().equals(slotId))
                return pool;
        }
        return null;
    }

    public LoadState getState() {
        return state;
    }

    @Override
    public void showInterstitial(String slot, AdsSlotInterstitial guineaPig, AdsInterstitialType type) {
        // Add native first
        if (type == AdsInterstitialType.NATIVE || type == AdsInterstitialType.ANY) {
            if (nativeAdUnitId != null && !nativeAdUnitId.equals("")) {
                guineaPig.AddBidder(new AdmobNativeBidder());
            }
        }

        // Add interstitial
        if (type == AdsInterstitialType.INTERSTITIAL || type == AdsInterstitialType.ANY) {
            // Request 'n load
            AdmobInterstitial pool = findPool(slot);

            // Provide stuff
            if (pool != null && pool.hasAdUnitId()) {
                if (pool.canLoad())
                    pool.load(activity);
                guineaPig.AddBidder(new AdmobInterstitialBidder(pool));
            }
        }
    }

    @Override
    public Bidder getRewardedSlot(AdsSlot slot, String placement) {
        // In AdMob-only mode it returns null, so no rewarded bidder from this class joins the
        // auction.
        return (isAdmobOnly() ? null : new AdmobRewardedBidder(slot.GetID()));
    }

    /**
     * Interstitial display path used with a pool. It replaces the ads field before handing the
     * listener and displayer to the pool.
     */
    public void showInterstitial(GSAds ads, Activity activity, AdsDisplayInterstitialListener listener, AdmobInterstitialDisplayer displayer, AdmobInterstitial slot) {
        GSLogger.d("AdmobIntegration: ShowInterstitial: Showing admob interstitial from pool: " + slot.getSlot());
        this.ads = ads;
        slot.show(activity, listener, displayer);
    }

    public boolean isRewardedReady() {
        // Both checks are needed, because rewardedAd stays set after display while rewardedLoaded
        // is cleared on dismissal or show failure.
        return (rewardedAd != null) && rewardedLoaded;
    }

    public boolean isNativeLoaded() {
        return nativeLoaded;
    }

    /**
     * Stores the listener and displayer before posting, because showRewarded and the full-screen
     * callbacks read these fields.
     */
    public void showVideo(Activity activity, AdsDisplayListener listener, AdmobRewardedDisplayer displayer) {
        displayListener = listener;
        displayTarget = displayer;
        activity.runOnUiThread(this::showRewarded);
    }

    public boolean isAdmobOnly() {
        // Settings are read again on every call. For example, admob_only=2 with the GSAdmob class
        // present gives true, and rewarded callbacks and loads are then skipped. A value of 2
        // without that class gives false.
        int integrate = Math.max(ads.GetServices().GetSettings().GetSettingInt("admob_only", 0),
              ads.GetServices().GetSettings().GetSettingInt("admob_only2", 0));
        return (integrate == 2) && isMediationSupported();
    }

    /**
     * True only when the class can be loaded by name.
     */
    public boolean isMediationSupported() {
        try {
            Class.forName("com.jalnolix.gsadmob.GSAdmob");
            return true;
        } catch (Exception e) {
            GSLogger.d("AdmobIntegration: IsMediationSupported: Can't find ADMOB mediation, skipping");
            return false;
        }
    }

    /**
     * Works by reflection. The GSAdmob instance is registered as an activity lifecycle listener
     * when it implements that interface. Failing to construct it ends the method before any
     * network setup. A non-empty "admob_mopub" setting only raises an alert.
     */
    public void initMediations(GSAds ads, Activity activity) {
        GSLogger.d("AdmobIntegration: InitMediations: ADMOB initing mediations");
        Class<?> GSAdmobClass;
        try {
            GSAdmobClass = Class.forName("com.jalnolix.gsadmob.GSAdmob");
        } catch (Exception e) {
            GSLogger.d("AdmobIntegration: InitMediations: Can't find ADMOB mediation, skipping");
            return;
        }

        try {
            Object mediation = GSAdmobClass.getConstructor().newInstance();
            if (mediation instanceof ActivityLifecycleListener) {
                ads.AddActivityLifecycleListener((ActivityLifecycleListener) mediation);
            } else {
                GSLogger.e("AdmobIntegrations: InitMediations: Can't settle GSAdmob as lifecycle listener - instance doesn't implement interface");
            }
        } catch (Exception e) {
            GSLogger.e("AdmobIntegration: InitMediations: Cannot settle ADMOB's lifecycle listener mediation due to an exception: " + e.getMessage());
            return;
        }

        String vungleid = ads.GetServices().GetSettings().GetSettingString("admob_vungle", "");
        if (vungleid != null && !vungleid.isEmpty()) {
            try {
                GSLogger.d("AdmobIntegration: InitMediations: ADMOB found inner class");
                Method method = GSAdmobClass.getMethod("InitVungleMediation", String.class);
                // invoke with a null target means InitVungleMediation must be a static method
                // taking one String. Any failure is only logged.
                method.invoke(null, vungleid);
                GSLogger.d("AdmobIntegration: InitMediations: ADMOB inner class run");
            } catch (Exception e) {
                GSLogger.d("AdmobIntegration: InitMediations: Can't create admob by reflection: " + e.getMessage());
            }
        }

        String mopubId = ads.GetServices().GetSettings().GetSettingString("admob_mopub", "");
        if (mopubId != null && !mopubId.isEmpty()) {
            ads.GetServices().AlertError("AdmobIntegration: InitMediations: attempt init deprecated Mopub mediation, please switch off in settings", "admob_integration_mopub");
        }

        GSLogger.d("AdmobIntegration: InitMediations: ADMOB inited mediations");
    }

    /**
     * Builds a NativeAdView for displayer.nativeAd and records every view it creates in
     * displayer.views, so onNativeFinished can detach them. It needs non-null media and adchoice
     * containers and at least one entry in rawButtons; logo may be null.
     */
    public void renderNativeAd(Activity activity, NativeAdDisplayer displayer, ViewGroup logo, ViewGroup adchoice, ViewGroup media, List<View> rawButtons) {
        displayer.views = new LinkedList<>();
        NativeAd nc = displayer.nativeAd;
        NativeAdView adView = new NativeAdView(activity);
        displayer.views.add(adView);

        MediaContent mediaContent = nc.getMediaContent();

        // Fill logo ad
        if (logo != null) {
            ImageView imageView = new ImageView(activity);
            logo.addView(imageView);
            displayer.views.add(imageView);
            adView.setIconView(imageView);
            // An ad without an icon leaves the icon view empty.
            if (nc.getIcon() != null)
                ((ImageView) adView.getIconView()).setImageDrawable(nc.getIcon().getDrawable());
        }

        // Check video
        boolean hasVideo = false;
        // An exception here is treated as "no video", so the static image path is used.
        try {
            hasVideo = mediaContent.hasVideoContent();
        } catch (Exception e) {
            GSLogger.d("AdmobIntegration: ShowNativeAd: exception on getting video content: " + e.getMessage());
        }

        if (hasVideo) {
            GSLogger.d("AdmobIntegration: ShowNativeAd: Ad has video content");
            MediaView mv = new MediaView(activity);
            displayer.views.add(mv);
            media.addView(mv);
            adView.setMediaView(mv);
        } else {
            GSLogger.d("AdmobIntegration: ShowNativeAd: Ad has no video content");
            ImageView iv = new ImageView(activity);
            displayer.views.add(iv);
            media.addView(iv);
            adView.setImageView(iv);
            // Without video, the first image is shown, so the ad must carry at least one image.
            iv.setImageDrawable(nc.getImages().get(0).getDrawable());
        }

        AdChoicesView acv = new AdChoicesView(activity);
        displayer.views.add(acv);

        // Fill ad choice
        adchoice.addView(acv);
        adView.setAdChoicesView(acv);

        // Fill media
        media.addView(adView);

        // Set buttons
        adView.setCallToActionView(rawButtons.get(0));

        // Set nativeAd view
        adView.setNativeAd(nc);
    }

    /**
     * The listener and displayer are stored before rendering, so the impression callback can
     * report this display.
     */
    public void showNative(Activity activity, AdsDisplayInterstitialListener listener, NativeAdDisplayer displayer, ViewGroup logo, ViewGroup adchoice, ViewGroup media, List<View> rawButtons) {
        interstitialListener = listener;
        interstitialDisplayer = displayer;
        GSLogger.d("AdmobIntegration: ShowNative: Showing native ad");
        renderNativeAd(activity, displayer, logo, adchoice, media, rawButtons);
    }

    /**
     * Detaches every recorded view from its parent and empties the list. It then requests a fresh
     * native ad and clears the pending listener pair.
     */
    public void onNativeFinished(NativeAdDisplayer displayer) {
        GSLogger.d("AdmobIntegration: OnNativeFinished: Removing views");
        for (View view : displayer.views) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(view);
        }
        displayer.views = new LinkedList<>();
        requestNativeAd();
        GSLogger.d("AdmobIntegration: OnNativeFinished: Removed adchoice views");
        interstitialListener = null;
        interstitialDisplayer = null;
    }

    /**
     * Does nothing without a native unit id. Otherwise it posts loadNativeAd to the UI thread.
     */
    public void requestNativeAd() {
        GSLogger.d("AdmobIntegration: RegetNative: Admob trying to load native");
        if (nativeAdUnitId == null || nativeAdUnitId.equals("")) {
            GSLogger.d("AdmobIntegration: RegetNative: Admob native key fail");
            return;
        }
        activity.runOnUiThread(this::loadNativeAd);
    }

    /**
     * Marks LOADING only outside AdMob-only mode. The delayed task always runs, but
     * requestVideoNow then loads nothing in AdMob-only mode.
     */
    public void requestVideo() {
        if (!isAdmobOnly()) {
            GSLogger.d("AdmobIntegration: RegetVideo: admob requesting video");
            state = LoadState.LOADING;
        }
        new GSAsync(this::delayedRequestVideo);
    }

    /**
     * Loads immediately on the UI thread. Unlike requestVideo, it skips the GSAsync hop and the 10
     * ms wait.
     */
    public void requestVideoNow() {
        if (!isAdmobOnly()) {
            GSLogger.d("AdmobIntegration: RequestVideo: admob requesting video");
            state = LoadState.LOADING;
            activity.runOnUiThread(this::loadRewarded);
        }
    }

    @Override
    public void OnInternetAvailable() {
        // Retries a rewarded load when needed. Example: state ERROR_LOAD with rewardedLoaded false
        // retries. State LOADING with a previous ad still stored does not. Before any ad has
        // loaded, rewardedAd is null, so it retries even while LOADING.
        if (state == LoadState.NO_FILL || rewardedAd == null || (!rewardedLoaded && state != LoadState.LOADING))
            requestVideo();
    }

    @Override
    public void OnNewSession() {
        // Same retry condition as OnInternetAvailable, applied on each new session.
        if (state == LoadState.NO_FILL || rewardedAd == null || (!rewardedLoaded && state != LoadState.LOADING))
            requestVideo();
    }

    @Override
    public void onSessionEnd() {
        // Same retry condition again, applied at session end.
        if (state == LoadState.NO_FILL || rewardedAd == null || (!rewardedLoaded && state != LoadState.LOADING))
            requestVideo();
    }

    /**
     * Reads the adapter class from the ad's response info, so ad must be non-null.
     */
    private String getMediationAdapterName(RewardedAd ad) {
        return ad.getResponseInfo().getMediationAdapterClassName();
    }

    /**
     * Only sets the flag. The dismissal callback reads it and reports the outcome.
     */
    private void onUserEarnedReward(RewardItem rewardItem) {
        GSLogger.d("AdmobIntegration: CreateRewarded: onUserEarnedReward: " + rewardItem.getAmount() + " of '" + rewardItem.getType() + "'");
        rewardEarned = true;
    }

    /**
     * This integration ignores the user-attribute and activity-result notifications below.
     */
    @Override
    public void SetDaysSinceInstall(int daysSinceInstall) {
        // Do nothing
    }

    @Override
    public void SetUserIap(boolean iap) {

    }

    @Override
    public void SetUserCountry(String country) {

    }

    @Override
    public void SetUserID(String userID) {

    }

    @Override
    public void setUserConsent(boolean consent) {

    }

    @Override
    public void SetUserOrganic(boolean organic) {
        // Do nothing
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Do nothing
    }
}
