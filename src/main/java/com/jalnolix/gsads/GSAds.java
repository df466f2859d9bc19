/*
 * Coordinates ad mediation for an Android activity, covering rewarded video, interstitial and
 * native ads, banners and a preroll video. Integrations arrive through OnIntegrationActive, which
 * builds them in createIntegration and adds them with WithIntegration; each Prepare call then
 * either runs an auction across their bidders at once or queues a PendingRequest until settings
 * arrive and loading is enabled. OnSettingsUpdated and LoadingEnabled drain that queue, and
 * OnSettingsFailed fails every queued listener. Show calls record the active displayer and game
 * slot, and the matching Finished callbacks report stats and clear them. Static consent flags and
 * a static instance link consent callbacks to the last constructed object, and Init must run
 * before any method that touches the lists it creates.
 */
package com.jalnolix.gsads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookSdk;
import com.jalnolix.gsads.banners.AdsBannerDisplayListener;
import com.jalnolix.gsads.banners.AdsBannerDisplayer;
import com.jalnolix.gsads.banners.AdsBannerEnum;
import com.jalnolix.gsads.banners.AdsBannerRequestListener;
import com.jalnolix.gsads.banners.BannerManager;
import com.jalnolix.gsads.g.AdsCache;
import com.jalnolix.gsads.f.ImpressionConfirmer;
import com.jalnolix.gsads.consent.ConsentManager;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsRequestInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.interstitial.auctions.AuctionBid;
import com.jalnolix.gsads.interstitial.auctions.InterstitialAuction;
import com.jalnolix.gsads.interstitial.auctions.InterstitialAuctionListener;
import com.jalnolix.gsads.mediators.ActivityLifecycleListener;
import com.jalnolix.gsads.mediators.admob.AdmobIntegration;
import com.jalnolix.gsads.mediators.admob.AdmobNativeBidder;
import com.jalnolix.gsads.mediators.admob.AdmobRewardedBidder;
import com.jalnolix.gsads.mediators.facebook.FacebookMediator;
import com.jalnolix.gsads.mediators.facebook.FacebookNativeBidder;
import com.jalnolix.gsads.mediators.facebook.FacebookRewardedBidder;
import com.jalnolix.gsads.mediators.gs.GsBidder;
import com.jalnolix.gsads.mediators.gs.GsMediator;
import com.jalnolix.gsads.mediators.pollfish.PollfishIntegration;
import com.jalnolix.gsads.mediators.unity.UnityBidder;
import com.jalnolix.gsads.mediators.unity.UnityIntegration;
import com.jalnolix.gsads.mediators.vungle.VungleBidder;
import com.jalnolix.gsads.mediators.vungle.VungleIntegration;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsRequestListener;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.AuctionListener;
import com.jalnolix.gsads.rewarded.auction.BidRecord;
import com.jalnolix.gsads.timers.AdsTimer;
import com.jalnolix.gsservices.GSService;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.User;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.AdsRequestPersonalizedEnum;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gsservices.utils.AdsOrientation;
import com.jalnolix.gsservices.utils.GSDownloadQueue;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives lifecycle, settings and user callbacks from GSServices as a GSService and forwards most
 * of them to every registered integration.
 */
public class GSAds implements GSService {
    private final GSServices services;
    private Activity activity;
    private Context context;
    /**
     * Gates all three Prepare methods; while false they queue the request instead of loading.
     */
    private boolean loadingEnabled;
    private HashMap<String, String> slotPools;  // key is our "videoSlotName" value is rewarded pool name

    private List<AdsSlot> slots;
    private List<GSAdsListener> integrations;
    /**
     * Integrations skipped when bidders are collected for rewarded video; entries are matched by
     * identity and kept until ClearFailList, which OnNewSession calls.
     */
    private List<GSAdsListener> failedIntegrations;
    private List<ActivityLifecycleListener> lifecycleListeners;

    /**
     * Set by ShowVideo and ShowInsentive and cleared only by DisplayerFinished for the same
     * instance, so a second show only logs a warning and replaces it.
     */
    private AdsDisplayer activeDisplayer;
    /** Keys to send for server side callbacks */
    private List<String> callbackKeys;
    /** Last used confirmation id for displayer. Sent to server to confirm displayer shown event */
    private String impressionId;
    private AdsDisplayerInterstitial activeInterstitial;
    /**
     * Game slot of the last video, interstitial or native shown; DisplayerFinished and
     * DisplayerInterstitialFinished report stats against it.
     */
    private String activeGameSlot;
    /**
     * Assigned in ShowBanner before the UI-thread post and cleared inside hideBannerNow, so
     * visibility calls compare against it.
     */
    private AdsBannerDisplayer activeBanner;
    private AdsBannerEnum bannerGravityVertical = AdsBannerEnum.BOTTOM;

    private Class winnerForTest;

    private String projectId;
    private AdsCache adsCache;
    /**
     * Number of rewarded requests that finished loading since the last reset; it goes back to 0
     * when an auction has no winner, when a displayer fails to load, and on a new session, and
     * each Auction receives the value it had when created.
     */
    private int videoRequestCount;

    private PrerollCache prerollManager;
    private HookManager insentiveHandler;
    private AdsTimer timers;
    private ImpressionConfirmer serverCallbacks;
    private BannerManager bannerManager;
    /**
     * Bidder name of the last shown video or interstitial; ShowNative leaves it unchanged.
     */
    private String lastNetworkName;

    /**
     * Requests made before services finished initializing or while loading was disabled; guarded
     * by synchronizing on the list itself.
     */
    private List<PendingRequest> pendingRequests;
    private enum SlotState {
        PREPARING,
        PREPARED
    }
    /**
     * Per game slot name state of rewarded video; a missing key means the slot is neither
     * preparing nor prepared.
     */
    private final Map<String, SlotState> slotStates = new HashMap<>();

    /**
     * Holds one queued request; the drain loops check each listener separately, so normally
     * exactly one listener with its matching slot fields is filled.
     */
    private class PendingRequest {
        public String projectId;
        public AdsRequestListener videoListener;
        public AdsRequestInterstitialListener interstitialListener;
        public AdsBannerRequestListener bannerListener;
        public AdsInterstitialType interstitialType;
        public String interstitialSlotId;
        public String videoSlotName;
        public String bannerSlotId;
    }

    /**
     * Consent flags are static, start false and are shared by every GSAds object; Init resets the
     * Meta and Admob flags to false.
     */
    private static boolean surveysPollfish = false;
    private static boolean personalizedAdsMeta = false;
    private static boolean personalizedAdsAdmob = false;
    public static boolean GetConsentPersonalizedAdsAdmob() { return personalizedAdsAdmob; }
    public static boolean GetConsentSurveysPollfish() { return surveysPollfish; }
    /**
     * Only the exact names PERSONALIZED_ADS_META and PERSONALIZED_ADS_ADMOB change anything; other
     * names are logged and ignored, and a null name throws NullPointerException from compareTo.
     * The Meta case also switches advertiser ID collection in the Facebook SDK.
     */
    public static void OnConsentPersonalizedAdsChangedVendor(final String name, boolean status) {
        GSLogger.d("GSConsent [ads]: OnConsentPersonalizedAdsChangedVendor: " + name + ": " + status);
        if (name.compareTo("PERSONALIZED_ADS_META") == 0) {
            GSLogger.d("GSConsent [ads]: OnConsentPersonalizedAdsChangedVendor: change Meta flag");
            final boolean isGranted = status;
            FacebookSdk.setAdvertiserIDCollectionEnabled(isGranted);
            personalizedAdsMeta = isGranted;
            return;
        }
        if (name.compareTo("PERSONALIZED_ADS_ADMOB") == 0) {
            GSLogger.d("GSConsent [ads]: OnConsentPersonalizedAdsChangedVendor: change Admob flag");
            final boolean isGranted = status;
            personalizedAdsAdmob = isGranted;
            return;
        }
    }
    /**
     * Granting Pollfish consent calls initPollfish on the first PollfishIntegration in the static
     * instance's list; revoking only clears the flag. It needs a constructed instance whose Init
     * has run, since the list is read through it. When Init calls this, the list was just created
     * empty, so only the flag changes there.
     */
    public static void OnConsentSurveysChangedVendor(final String name, boolean status) {
        GSLogger.d("GSConsent [ads]: OnConsentSurveysChangedVendor: " + name + ": " + status);
        if (name.compareTo("SURVEYS_POLLFISH") == 0) {
            GSLogger.d("GSConsent [ads]: OnConsentSurveysChangedVendor: change Pollfish flag");
            final boolean isGranted = status;
            surveysPollfish = isGranted;
            if (isGranted) {
                // initialize per vendor
                List<GSAdsListener> integrationsPolfish = instance.GetIntegrations();
                for (final GSAdsListener integrationPolfish : integrationsPolfish) {
                    if (integrationPolfish instanceof PollfishIntegration) {
                        ((PollfishIntegration) integrationPolfish).initPollfish();
                        break;
                    }
                }
            }
            return;
        }
    }

    /**
     * Last GSAds constructed; the static consent callbacks reach integrations through it.
     */
    private static GSAds instance;

    /**
     * Only the services reference and the slot-pool map are set here; the remaining collections
     * and helpers are created in Init.
     */
    public GSAds(GSServices svc) {
        GSLogger.d("Created GSAds");
        services = svc;

        slotPools = new HashMap<>();

        instance = this;
    }

    /**
     * Writes process-wide AdsSettings values, so they affect every later request; enabled maps to
     * IS_TEST 1, disabled to 0.
     */
    public static void SetDebugMode(boolean enabled, String deviceId) {
        AdsSettings.IS_TEST = enabled ? 1 : 0;
        AdsSettings.TEST_DEVICE_ID = deviceId;
    }

    public static void SetAllowedOrientations(AdsOrientation orientation) {
        AdsSettings.ALLOWED_ORIENTATION = orientation;
    }

    @Override
    public boolean IsInitialized() {
        // True once Init has stored an activity; nothing in this class sets it back to null.
        return activity != null;
    }

    /**
     * Recreates every list, so a second call discards registered integrations, lifecycle listeners
     * and queued requests. The activity is kept as both activity and context, which ShowDebugPopup
     * later casts back to Activity.
     */
    public void Init(Activity act, String project) {
        GSLogger.d("Initializing GSAds");
        activeGameSlot = "";
        activity = act;
        context = act;
        slots = new LinkedList<>();
        integrations = new LinkedList<>();
        failedIntegrations = new LinkedList<>();
        pendingRequests = new LinkedList<>();
        projectId = project;

        adsCache = new AdsCache(this);
        videoRequestCount = 0;
        impressionId = "";
        prerollManager = new PrerollCache(this, act);
        insentiveHandler = new HookManager(this);
        timers = new AdsTimer(this);
        serverCallbacks = new ImpressionConfirmer(this);
        bannerManager = new BannerManager(this);
        loadingEnabled = true;
        lastNetworkName = "";

        lifecycleListeners = new LinkedList<>();
        this.OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_META", false);
        this.OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_ADMOB", false);
        boolean hasConsent = false;
        // Surveys consent is treated as granted only when the GSConsent class cannot be loaded by
        // reflection; when it is present the flag stays false until that module reports consent.
        try {
            Class.forName("com.jalnolix.gsconsent.GSConsent");
            hasConsent = true;
        } catch (Exception e) {
            GSLogger.w("GSAds: constructor: consent module wasn't found so consider surveys' consent accepted");
        }
        this.OnConsentSurveysChangedVendor("SURVEYS_POLLFISH", !hasConsent);
    }

    public void AddActivityLifecycleListener(ActivityLifecycleListener listener) {
        try {
            // A null listener makes toString throw; the exception is logged here and nothing is
            // added.
            GSLogger.d("GSAds: AddActivityLifecycleListener: adding new listener: " + listener.toString());
            lifecycleListeners.add(listener);
            GSLogger.d("GSAds: AddActivityLifecycleListener: now amount is: " + lifecycleListeners.size());
        } catch (Exception e) {
            GSLogger.e("GSAds: AddActivityLifecycleListener: something gone wrong during adding: " + e.getMessage());
        }
    }

    public String GetProjectID() {
        return projectId;
    }

    public Context GetContext() {
        return context;
    }

    public List<GSAdsListener> GetIntegrations() {
        // Returns the live list rather than a copy, so callers see later additions.
        return this.integrations;
    }

    public AdsTimer GetTimers() {
        return timers;
    }

    public Stats GetStats() {
        return services.GetStats();
    }

    public User GetUser() {
        return services.GetUser();
    }

    public GSDownloadQueue GetDownloadQueue() {
        return services.GetDownloadQueue();
    }

    public GSServices GetServices() {
        return services;
    }

    public BannerManager GetBannerManager() {
        return bannerManager;
    }

    public boolean IsLandscape() {
        // Compares the display's pixel width and height; for example 2400x1080 gives landscape,
        // while a square screen counts as portrait.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);
        if (screen.x > screen.y) {
            return true;
        }
        return false;
    }

    public boolean IsBigScreen() {
        // Converts height in pixels to dp by dividing by density; for example 1920 px at density
        // 3.0 gives 640 dp, which is compared with BIG_SCREEN_DP. In landscape heightPixels is the
        // short side, so the result can differ by orientation.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float heightDPI = metrics.heightPixels / metrics.density;
        return heightDPI >= AdsSettings.BIG_SCREEN_DP;
    }

    public String GetBannerSize() {
        // Picks one of four sizes from orientation and screen height, for example landscape on a
        // small screen returns BANNER_SIZE_LANDSCAPE_SMALL.
        if (IsLandscape()) {
            if (IsBigScreen()) {
                return AdsSettings.BANNER_SIZE_LANDSCAPE_BIG;
            }
            return AdsSettings.BANNER_SIZE_LANDSCAPE_SMALL;
        }
        if (IsBigScreen()) {
            return AdsSettings.BANNER_SIZE_PORTRAIT_BIG;
        }
        return AdsSettings.BANNER_SIZE_PORTRAIT_SMALL;
    }

    public GSAds WithIntegration(GSAdsListener integration) {
        // Locks the list while adding and returns this so calls can be chained.
        synchronized (integrations) {
            integrations.add(integration);
            return this;
        }
    }

    /**
     * Requires Init, which creates the slot list.
     */
    public GSAds WithSlot(AdsSlot slot) {
        GSLogger.d("With slot: " + slot);
        slots.add(slot);
        return this;
    }

    /**
     * Once ready, loading runs on the UI thread; otherwise the request is queued and the listener
     * answers only after a later drain or OnSettingsFailed.
     */
    public void PrepareBanner(final String slotId, final AdsBannerRequestListener listener) {
        if (services.IsInited() && loadingEnabled) {
            activity.runOnUiThread(() -> loadBanner(slotId, listener));
            return;
        }
        synchronized (pendingRequests) {
            PendingRequest pr = new PendingRequest();
            pr.projectId = projectId;
            pr.bannerListener = listener;
            pr.bannerSlotId = slotId;
            pendingRequests.add(pr);
        }
        services.TryToInit();
    }

    public void PrepareVideo(final AdsRequestListener listener) {
        this.PrepareVideo(listener, null);
    }

    /**
     * Reuses a cached displayer when no pool is configured for the slot, otherwise runs a fresh
     * auction, and tracks the game slot as PREPARING then PREPARED or removes it on failure. A
     * null or empty slotName skips all slot-state tracking.
     */
    public void PrepareVideo(final AdsRequestListener listener, final String slotName) {
        if (services.IsInited() && loadingEnabled) {
            // A slot without an entry in slotPools, including a null slotName, gets an empty key
            // and takes the cache path below.
            String keyParsed = slotPools.containsKey(slotName) ? slotPools.get(slotName) : "";
            if (keyParsed.isEmpty()) {
                // When the cache reports isDisplayerReady the request fails at once, without
                // starting an auction.
                if (adsCache.isDisplayerReady()) {
                    listener.OnRequestFailed("Previous result failed, still cached");
                    return;
                }
                // A displayer still held from an earlier request is handed back directly; its slot
                // name goes into loadedAdIds so ShowVideo can clear that slot's state later.
                AdsDisplayer fixedAd = adsCache.getDisplayer();
                if (fixedAd != null) {
                    GSLogger.d("Previous displayer was not shown and is still cached");
                    if (slotName != null && !slotName.isEmpty()) {
                        adsCache.loadedAdIds.add(slotName);
                        slotStates.put(slotName, SlotState.PREPARED);
                    }
                    listener.OnRequestCompleted(fixedAd);
                    return;
                }
            }

            // Each request builds its own AdsSlot, so bidders never carry over between requests.
            final AdsSlot slot = new AdsSlot(this, projectId);
            if (slotName != null && !slotName.isEmpty()) {
                // Marked before the auction so IsRewardedVideoPreparingForGameSlotName reports
                // true during bidding.
                slotStates.put(slotName, SlotState.PREPARING);
            }
            GSLogger.d("Preparing video for " + slot);
            for (GSAdsListener integration : integrations) {
                // Integrations in the fail list are skipped, as are integrations whose
                // isEmptyOrNull returns false for the pool key.
                if (IsInFailList(integration) || !integration.isEmptyOrNull(keyParsed)) {
                    continue;
                }
                Bidder bidder = integration.getRewardedSlot(slot, keyParsed);
                if (bidder == null) {
                    continue;
                }
                slot.AddBidder(bidder);
                // onSessionEnd is called only on integrations that actually contributed a bidder.
                integration.onSessionEnd();
            }
            // An empty bidder list raises an alert, but the auction still runs and will then
            // report through onAuctionFinished.
            if (slot.GetBidders().isEmpty()) {
                String msg = "GSAds: PrepareVideo tries to start auction without bidders for slotID: " + slot.GetID();
                services.AlertError(msg, "ads_check_video_auction_bidders");
            }
            // Captured before the auction starts, so later changes to the counter do not reach
            // this auction.
            int prior = videoRequestCount;

            Auction auction = new Auction(this, GetStats(), services.GetUser(), slot, new AuctionListener() {
                @Override
                public void onAuctionFinished(Auction auction, BidRecord winner) {
                    // No winner ends the request, removes the slot state and resets the request
                    // counter.
                    if (winner == null) {
                        GSLogger.w("Auction failed with no winner");
                        if (slotName != null && !slotName.isEmpty()) {
                            slotStates.remove(slotName);
                        }
                        listener.OnRequestFailed("There's no winner in auction");
                        videoRequestCount = 0;
                        return;
                    }
                    final AdsDisplayer displayer = winner.bidder.createDisplayer(winner);
                    // A missing displayer fails the request without resetting the counter, unlike
                    // the no-winner case.
                    if (displayer == null) {
                        GSLogger.w("Auction failed with no displayer");
                        if (slotName != null && !slotName.isEmpty()) {
                            slotStates.remove(slotName);
                        }
                        listener.OnRequestFailed("Bidder didn't provide displayer");
                        return;
                    }
                    // The request stat is logged before loading starts, so it is counted even when
                    // loading later fails.
                    GetStats().OnRequestVideo(slot.GetID(), winner.bidder.getName(), AdsRequestPersonalizedEnum.UNKNOWN);
                    Bidder bi = winner.bidder;
                    final String impressionId2 = auction.getWinnerId();
                    // With server callbacks enabled, a winner without an id is rejected, because
                    // DisplayerFinished sends that id to confirm the impression.
                    if (AdsSettings.USE_SERVER_CALLBACK && (impressionId2 == null || impressionId2.equals(""))) {
                        GSLogger.w("Auction failed with no impression id");
                        if (slotName != null && !slotName.isEmpty()) {
                            slotStates.remove(slotName);
                        }
                        listener.OnRequestFailed("Bidder didn't provide displayer");
                        return;
                    }
                    // Loading is asynchronous; only here, on success, is the winner id copied into
                    // impressionId, so a failed request leaves the previous id in place.
                    displayer.RequestVideo(context, new AdsRequestListener2() {
                        @Override
                        public void onRequestComplete() {
                            GSLogger.d("Request completed");
                            impressionId = impressionId2;
                            if (slotName != null && !slotName.isEmpty()) {
                                slotStates.put(slotName, SlotState.PREPARED);
                            }
                            listener.OnRequestCompleted(displayer);
                            GetStats().OnRequestVideoCompleted(slot.GetID(), bi.getName(), displayer.GetAdID(), displayer.GetFID(), AdsRequestPersonalizedEnum.UNKNOWN);
                            // A successful load is cached so a later PrepareVideo can return it
                            // without a new auction.
                            adsCache.cacheDisplayer(false, displayer);
                            videoRequestCount += 1;
                        }

                        @Override
                        public void OnRequestFailed(String reason) {
                            GSLogger.w("Request failed " + reason);
                            if (slotName != null && !slotName.isEmpty()) {
                                slotStates.remove(slotName);
                            }
                            listener.OnRequestFailed("Displayer failed to prepare video");
                            GetStats().OnRequestVideoFailed(slot.GetID(), bi.getName(), reason, displayer.GetAdID(), displayer.GetFID(), AdsRequestPersonalizedEnum.UNKNOWN);
                            // A failed load is recorded in the cache with no displayer, and the
                            // counter goes back to 0.
                            adsCache.cacheDisplayer(true, null);
                            videoRequestCount = 0;
                        }
                    });
                }
            },prior);
            auction.runAuction();
        } else {
            // Services not ready or loading disabled: the request waits for OnSettingsUpdated,
            // LoadingEnabled or OnSettingsFailed.
            synchronized (pendingRequests) {
                PendingRequest pr = new PendingRequest();
                pr.projectId = projectId;
                pr.videoSlotName = slotName;
                pr.videoListener = listener;
                pendingRequests.add(pr);
            }
            services.TryToInit();
        }
    }

    /**
     * Mirrors PrepareVideo for interstitial and native ads, but uses no slot states, fail list or
     * request counter, and only the default interstitial slot id looks at the cache. A null slotId
     * throws from equals.
     */
    public void PrepareInterstitial(final String slotId, final AdsRequestInterstitialListener listener, final AdsInterstitialType interstitialType) {
        if (services.IsInited() && loadingEnabled) {
            if (slotId.equals(AdsSettings.ADS_DEFAULT_INTERSTITIAL)) {
                if (adsCache.isInterstitialReady()) {
                    listener.OnRequestFailed("Previous result failed, still cached");
                    return;
                }
                AdsDisplayerInterstitial fixedInt = adsCache.getInterstitial();
                if (fixedInt != null) {
                    GSLogger.d("Previous diplayer was not shown and is still cached");
                    listener.OnRequestCompleted(fixedInt);
                    return;
                }
            }
            final AdsSlotInterstitial slot = new AdsSlotInterstitial(this, projectId);
            GSLogger.d("Preparing interstitial for " + slot + " type " + interstitialType);
            for (GSAdsListener integration : integrations) {
                // Every integration receives the slot and type; the bidder check below reads
                // whatever those calls left in the slot.
                integration.showInterstitial(slotId, slot, interstitialType);
            }
            if (slot.GetBidders().isEmpty()) {
                String msg = "GSAds: PrepareInterstitial tries to start auction without bidders for slotID: " + slot.GetID() +
                            ", and type: " + interstitialType;
                services.AlertError(msg, "ads_check_interstitial_auction_bidders");
            }
            // Stats reuse the video request methods with an empty FID.
            InterstitialAuction auction = new InterstitialAuction(this, GetStats(), services.GetUser(), slot, new InterstitialAuctionListener() {
                @Override
                public void onAuctionFinished(InterstitialAuction auction, AuctionBid winner) {
                    if (winner == null) {
                        GSLogger.w("Auction failed with no winner");
                        listener.OnRequestFailed("There's no winner in auction");
                        return;
                    }
                    final AdsDisplayerInterstitial displayer = winner.bidder.createDisplayer(winner);
                    if (displayer == null) {
                        GSLogger.w("Auction failed with no displayer");
                        listener.OnRequestFailed("Bidder didn't provide displayer");
                        return;
                    }
                    GetStats().OnRequestVideo(slot.GetID(), winner.bidder.getName(), AdsRequestPersonalizedEnum.UNKNOWN);
                    InterstitialBidder bi = winner.bidder;
                    displayer.RequestInterstitial(context, new AdsRequestListener2() {
                        @Override
                        public void onRequestComplete() {
                            GSLogger.d("Request completed");
                            listener.OnRequestCompleted(displayer);
                            GetStats().OnRequestVideoCompleted(slot.GetID(), bi.getName(), displayer.GetAdID(), "", AdsRequestPersonalizedEnum.UNKNOWN);
                            // Successful loads are cached for the default-slot shortcut at the top
                            // of this method.
                            adsCache.cacheInterstitial(false, displayer);
                        }

                        @Override
                        public void OnRequestFailed(String reason) {
                            GSLogger.w("Request failed " + reason);
                            listener.OnRequestFailed("Displayer failed to prepare video");
                            GetStats().OnRequestVideoFailed(slot.GetID(), bi.getName(), reason, displayer.GetAdID(), "", AdsRequestPersonalizedEnum.UNKNOWN);
                            adsCache.cacheInterstitial(true, null);
                        }
                    });
                }
            });
            auction.runAuction();
        } else {
            // Queued the same way as video requests and replayed with the same slot id and type.
            synchronized (pendingRequests) {
                PendingRequest pr = new PendingRequest();
                pr.projectId = projectId;
                pr.interstitialListener = listener;
                pr.interstitialType = interstitialType;
                pr.interstitialSlotId = slotId;
                pendingRequests.add(pr);
            }
            services.TryToInit();
        }
    }

    public void PrerollEnded() {
        prerollManager.refresh();
    }

    public List<String> GetLastNetwork() {
        // push inserts at the front, so the services network comes first; for example
        // lastNetworkName UNITY and a services value X give the list X, UNITY.
        LinkedList<String> result = new LinkedList<>();
        result.push(lastNetworkName);
        result.push(services.GetLastNetwork());
        return result;
    }

    public boolean IsInFailList(GSAdsListener integration) {
        // Compares by reference, not equals.
        for (GSAdsListener inFail : failedIntegrations) {
            if (inFail == integration) {
                return true;
            }
        }
        return false;
    }

    public void ClearFailList() {
        // Replaces the list instead of clearing it.
        failedIntegrations = new LinkedList<>();
    }

    public void Failed(GSAdsListener integration, String reason) {
        // Only reasons listed in DISABLE_FAILED_INTEGRATION put the integration in the fail list;
        // any other reason is ignored, and an integration already listed is not added twice.
        if (!AdsSettings.DISABLE_FAILED_INTEGRATION.contains(reason)) {
            return;
        }
        if (!IsInFailList(integration))
            failedIntegrations.add(integration);
    }

    public void SetWinnerForTest(Class cl) {
        winnerForTest = cl;
    }

    /**
     * Maps a network code to the bidder class stored for tests; the ADC, HYPRMX, MOPUB and MOPUB-N
     * codes only raise an alert and leave the stored class unchanged, and unknown codes do
     * nothing.
     */
    public void SetWinner(final String winner) {
        if (winner.equals("FB")) {
            SetWinnerForTest(FacebookRewardedBidder.class);
        }
        if (winner.equals("ADC")) {
            String msg = "GSAds: SetWinner: attempt to use deprecated Adcolony integration, please switch off in settings";
            services.AlertError(msg, "ads_check_integration_adcolony");
        }
        if (winner.equals("GI")) {
            SetWinnerForTest(GsBidder.class);
        }
        if (winner.equals("UNITY")) {
            SetWinnerForTest(UnityBidder.class);
        }
        if (winner.equals("VUNGLE")) {
            SetWinnerForTest(VungleBidder.class);
        }
        if (winner.equals("ADMOB")) {
            SetWinnerForTest(AdmobRewardedBidder.class);
        }
        if (winner.equals("HYPRMX")) {
            String msg = "GSAds: SetWinner: attempt to use deprecated Hyprmx integration, please switch off in settings";
            services.AlertError(msg, "ads_check_integration_hyprmx");
        }
        if (winner.equals("MOPUB")) {
            String msg = "GSAds: SetWinner: attempt to use deprecated Mopub integration, please switch off in settings";
            services.AlertError(msg, "ads_check_integration_mopub");
        }
        if (winner.equals("FB-N")) {
            SetWinnerForTest(FacebookNativeBidder.class);
        }
        if (winner.equals("ADMOB-N")) {
            SetWinnerForTest(AdmobNativeBidder.class);
        }
        if (winner.equals("MOPUB-N")) {
            String msg = "GSAds: SetWinner: attempt to use deprecated Mopub-n integration, please switch off in settings";
            services.AlertError(msg, "ads_check_integration_mopub_n");
        }
    }

    public Class GetWinnerForTest() {
        return winnerForTest;
    }

    public void ShowDebugPopup(final String message) {
        // Does nothing unless SHOW_DEBUG_POPUP is set; the dialog is built on the UI thread
        // because this can be called from other threads.
        if (!AdsSettings.SHOW_DEBUG_POPUP)
            return;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder((Activity) context)
                        .setTitle("Auction finished")
                        .setMessage(message)
                        .setCancelable(true)
                        .show();
            }
        });
    }

    /**
     * A displayer already active only produces a warning, and the new one replaces it. A null
     * displayer fails through the listener when one is given.
     */
    public void ShowVideo(final String gameSlot, final Activity parentActivity, AdsDisplayer display, AdsDisplayListener listener, List<String> keys) {
        if (activeDisplayer != null) {
            GSLogger.w("ShowVideo: trying to show video while other displayer already active: " + activeDisplayer);
        }
        if (display == null) {
            GSLogger.e("ShowVideo: trying to show video while passed displayer is null");
            if (listener != null) {
                listener.OnVideoFailed("Video is not prepared for displayer");
            }
            return;
        }
        // Before showing, the cache is told this displayer is leaving, and the state of the game
        // slot and of every slot that received a cached displayer is removed, so those slots no
        // longer report prepared.
        adsCache.onDisplayerClosed(display);
        if (slotStates.containsKey(gameSlot)) {
            slotStates.remove(gameSlot);
        }
        for (String adId : adsCache.loadedAdIds) {
            if (slotStates.containsKey(adId)) {
                slotStates.remove(adId);
            }
        }
        activeDisplayer = display;
        activeGameSlot = gameSlot;
        // Stored for DisplayerFinished, which sends these keys with the impression confirmation.
        callbackKeys = keys;
        lastNetworkName = display.GetBidder().getName();
        display.ShowVideo(this, parentActivity, listener);
        GetStats().OnVideoStarted(gameSlot, display.GetSlot().GetID(), display.GetBidder().getName(), display.GetAdID(), display.GetFID(), display.GetPlacement());
    }

    /**
     * The interstitial cache is reset first, even when the call then fails on a null or native
     * displayer.
     */
    public void ShowInterstitial(final String gameSlot, final Activity parentActivity, AdsDisplayerInterstitial display, AdsDisplayInterstitialListener listener) {
        adsCache.resetInterstitial();
        if (activeInterstitial != null) {
            GSLogger.w("Trying to show ad while other displayer already active: " + activeInterstitial);
        }
        if (display == null) {
            GSLogger.e("!!!! Trying to show interstitial while passed displayer is null");
            listener.OnInterstitialFailed("Displayer");
            return;
        }
        // Native displayers must go through ShowNative and are rejected here with reason Native.
        if (display.IsNative()) {
            GSLogger.e("!!!! Trying to show interstitial even thou it's a Native Ad");
            listener.OnInterstitialFailed("Native");
            return;
        }
        activeInterstitial = display;
        activeGameSlot = gameSlot;
        lastNetworkName = display.GetBidder().getName();
        display.ShowInterstitial(this, parentActivity, listener);
        GetStats().OnVideoStarted(gameSlot, display.GetSlot().GetID(), display.GetBidder().getName(), display.GetAdID(), "", display.GetPlacement());
    }

    /**
     * Same checks as ShowInterstitial with the native test inverted; the caller's views are passed
     * to the displayer to lay out the ad.
     */
    public void ShowNative(final String gameSlot, final Activity parentActivity, AdsDisplayerInterstitial display, AdsDisplayInterstitialListener listener, ViewGroup root, ViewGroup outChoice, ViewGroup outRating, List<View> viewsToRegister) {
        adsCache.resetInterstitial();
        if (activeInterstitial != null) {
            GSLogger.w("Trying to show ad while other displayer already active: " + activeInterstitial);
        }
        if (display == null) {
            GSLogger.e("!!!! Trying to show native while passed displayer is null");
            listener.OnInterstitialFailed("Displayer");
            return;
        }
        if (!display.IsNative()) {
            GSLogger.e("!!!! Trying to show native even thou it's an interstitial");
            listener.OnInterstitialFailed("Native");
            return;
        }
        activeInterstitial = display;
        activeGameSlot = gameSlot;
        display.ShowNative(this, parentActivity, listener, root, outChoice, outRating, viewsToRegister);
        GetStats().OnVideoStarted(gameSlot, display.GetSlot().GetID(), display.GetBidder().getName(), display.GetAdID(), "", display.GetPlacement());
    }

    public boolean IsPrerollAvailable() {
        return prerollManager.isCached();
    }

    public void ShowPreroll(final Activity parentActivity, PrerollListener listener) {
        prerollManager.show(parentActivity, listener);
    }

    public String GetPrerollPath() {
        return prerollManager.getCachedPath();
    }

    /**
     * Only the file name derived from the URL is reported to stats.
     */
    public void ShownPreroll(String url) {
        GetStats().OnPrerollPlayed(prerollManager.fileNameFromUrl(url));
    }

    public void ShownSlot(String gameSlot, AdsDisplayer displayer, boolean gotError) {
        // Reports whether the timers allow and qualify this game slot; with a null displayer the
        // slot id and network are sent as empty strings.
        boolean canShow = timers.CanShow(gameSlot);
        boolean qualifies = timers.Qualify(gameSlot);
        if (displayer == null) {
            GetStats().OnSlotOnScreen(gameSlot, "", "", canShow, qualifies, gotError);
        } else {
            GetStats().OnSlotOnScreen(gameSlot, displayer.GetSlot().GetID(), displayer.GetBidder().getName(), canShow, qualifies, gotError);
        }
    }

    public String GetActiveGameSlot() {
        return activeGameSlot;
    }

    public boolean IsRewardedVideoPreparedForGameSlotName(String slotName) {
        // False for null or empty names and for slots with no recorded state.
        return isSlotInState(slotName, SlotState.PREPARED);
    }

    public boolean IsRewardedVideoPreparingForGameSlotName(String slotName) {
        return isSlotInState(slotName, SlotState.PREPARING);
    }

    public AdsBannerEnum GetBannerGravityVertical() { return bannerGravityVertical; }

    public void SetBannerGravityVertical(AdsBannerEnum gravityVertical) {
        GSLogger.d("GSAds: SetBannerGravityVertical: " + bannerGravityVertical + " -> " + gravityVertical);
        bannerGravityVertical = gravityVertical;
    }

    public int GetBannerVisibility(AdsBannerDisplayer displayer) {
        // Returns 1 only for View.VISIBLE; GONE, INVISIBLE and a null displayer all give 0.
        if (displayer == null) {
            GSLogger.e("!!!! Trying to get banner's visibility while passed displayer is null");
            return 0;
        }
        // A displayer other than the active banner is still queried after the warning.
        if (displayer != activeBanner) {
            GSLogger.w("!!!! Trying to get banner's visibility for non active banner");
        }
        int visibility = displayer.GetVisibility();
        return (visibility == View.VISIBLE) ? 1 : 0;
    }

    public void SetBannerVisibility(AdsBannerDisplayer displayer, final int visibility) {
        if (displayer == null) {
            GSLogger.e("!!!! Trying to set banner's visibility while passed displayer is null");
            return;
        }
        // The change is still applied to a non-active banner; only a warning is logged.
        if (displayer != activeBanner) {
            GSLogger.w("!!!! Trying to set banner's visibility for non active banner");
        }
        activity.runOnUiThread(() -> setBannerVisibilityNow(visibility, displayer));
    }

    public void ShowBanner(AdsBannerDisplayer displayer, AdsBannerDisplayListener listener) {
        if (activeBanner != null) {
            GSLogger.w("ShowBanner: trying to show banner while other displayer already active: " + activeBanner);
        }
        if (displayer == null) {
            GSLogger.e("ShowBanner: trying to show banner while passed displayer is null");
            if (listener != null) {
                listener.OnBannerFailed("Displayer");
            }
            return;
        }
        // Set before the UI-thread post, so showBannerNow shows whichever banner is active when it
        // runs.
        activeBanner = displayer;
        activity.runOnUiThread(() -> showBannerNow(listener));
    }

    public void HideBanner(AdsBannerDisplayer displayer) {
        if (displayer == null) {
            GSLogger.e("!!!! Trying to hide banner while passed displayer is null");
            return;
        }
        // Only the active banner can be hidden; any other is logged and ignored.
        if (displayer != activeBanner) {
            GSLogger.e("!!!! Trying to hide non active banner");
            return;
        }
        activity.runOnUiThread(() -> hideBannerNow());
    }

    public void DisplayerInterstitialFinished(AdsDisplayerInterstitial displayer, boolean success, boolean clicked) {
        // Stats are sent and the active interstitial cleared only for the active instance; any
        // other is logged and ignored.
        if (activeInterstitial == displayer) {
            GetStats().OnVideoFinished(activeGameSlot, displayer.GetSlot().GetID(), displayer.GetBidder().getName(), success, clicked, displayer.GetAdID(), "", "", services.GetLastNetwork());
            activeInterstitial = null;
        } else {
            GSLogger.w("Finished non-active displayer: " + activeInterstitial);
        }
    }

    public void DisplayerFinished(AdsDisplayer displayer, boolean success, boolean clicked) {
        // Stats are sent only when the displayer and its slot exist. With server callbacks on, the
        // impression id of the last completed video request is queued with the keys from the last
        // ShowVideo call.
        if (activeDisplayer == displayer) {
            if (displayer != null && displayer.GetSlot() != null) {
                GetStats().OnVideoFinished(activeGameSlot, displayer.GetSlot().GetID(), displayer.GetBidder().getName(), success, clicked, displayer.GetAdID(), displayer.GetFID(), displayer.GetBidder().getToken(), services.GetLastNetwork());
            }
            if (AdsSettings.USE_SERVER_CALLBACK) {
                serverCallbacks.enqueueImpression(impressionId,callbackKeys);
            }
            activeDisplayer = null;
        } else {
            GSLogger.w("Finished non-active displayer: " + activeDisplayer);
        }
    }

    @Override
    public void OnNewSession() {
        // A new session restarts the request counter, notifies every integration and gives failed
        // integrations another chance.
        videoRequestCount = 0;
        for (GSAdsListener integration : integrations) {
            integration.OnNewSession();
        }
        ClearFailList();
    }

    @Override
    public void OnPause(Activity activity) {
        GSLogger.d("GSAds: OnPause");
        // Server callbacks pause first; an exception in any lifecycle listener is logged and skips
        // the listeners after it.
        serverCallbacks.pause();

        try {
            GSLogger.d("GSAds: OnPause: loop through " + lifecycleListeners.size() + " lifecycle listeners");
            for (ActivityLifecycleListener al : lifecycleListeners) {
                al.OnPause(activity);
            }
        } catch (Exception e) {
            GSLogger.e("GSAds: OnPause: something gone wrong during loop: " + e.getMessage());
        }
    }

    @Override
    public void OnResume(Activity activity) {
        GSLogger.d("GSAds: OnResume");
        // Same as OnPause in reverse: callbacks resume, then each listener runs until one throws.
        serverCallbacks.resume();

        try {
            GSLogger.d("GSAds: OnResume: loop through " + lifecycleListeners.size() + " lifecycle listeners");
            for (ActivityLifecycleListener al : lifecycleListeners) {
                al.OnResume(activity);
            }
        } catch (Exception e) {
            GSLogger.e("GSAds: OnResume: something gone wrong during loop: " + e.getMessage());
        }
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // The active video displayer gets the result first, then the preroll cache, then every
        // integration.
        if (activeDisplayer != null) {
            activeDisplayer.OnActivityResult(requestCode, resultCode, data);
        }
        prerollManager.onActivityResult(requestCode, resultCode, data);
        for (GSAdsListener integration : integrations) {
            integration.OnActivityResult(requestCode, resultCode, data);
        }
    }

    public void SetInsentiveListener(InsentiveListener listener) {
        insentiveHandler.setListener(listener);
    }

    @Override
    public void OnInsentive(final JSONObject data) {
        insentiveHandler.loadHooks(data);
    }

    @Override
    public void IncomingEvent(AdsEvent event) {
        insentiveHandler.onEvent(event);
    }

    /**
     * Unlike ShowVideo, this does not check for null and leaves the game slot and callback keys as
     * they were.
     */
    public void ShowInsentive(Activity parent, AdsDisplayer displayer, AdsDisplayListener listener) {
        if (activeDisplayer != null) {
            GSLogger.w("Trying to show video while other displayer already active: " + activeDisplayer);
        }
        activeDisplayer = displayer;
        displayer.ShowVideo(this, parent, listener);
        GetStats().OnInsentiveShown(displayer.GetAdID(), displayer.GetFID());
    }

    public void OnItemUsed(String category) {
        GetStats().OnItemUsed(category);
    }

    public void OnLogGIResult(int hasBid, int videoReady, int waitCount, int maxWait, int won, int statusOrdinal) {
        GetStats().OnLogGIResult(hasBid, videoReady, waitCount, maxWait, won, statusOrdinal);
    }

    @Override
    public void SetDaysSinceInstall(int days) {
        for (GSAdsListener i : integrations) {
            i.SetDaysSinceInstall(days);
        }
    }

    @Override
    public void SetUserCountry(String country) {
        for (GSAdsListener i : integrations) {
            i.SetUserCountry(country);
        }
    }

    @Override
    public void SetUserID(String userID) {
        for (GSAdsListener i : integrations) {
            i.SetUserID(userID);
        }
    }

    @Override
    public void SetUserIap(boolean isIapUser) {
        for (GSAdsListener i : integrations) {
            i.SetUserIap(isIapUser);
        }
    }

    @Override
    public void SetUserOrganic(boolean isOrganicUser) {
        for (GSAdsListener i : integrations) {
            i.SetUserOrganic(isOrganicUser);
        }
    }

    @Override
    public void OnIntegrationActive(String name, JSONObject settings) {
        // The larger of admob_only and admob_only2 decides: 0 skips ADMOB only, 1 allows ADMOB
        // only, and any other value allows all. For example 0 and 1 give 1, so every other network
        // is skipped.
        int adsThrough = services.GetSettings().GetSettingInt("admob_only", 0);
        int adsThrough2 = services.GetSettings().GetSettingInt("admob_only2", 0);
        adsThrough = Math.max(adsThrough, adsThrough2);
        if (adsThrough == 0 && name.equals("ADMOB")) {
            GSLogger.d("Skipping ADMOB integration");
            return;
        }
        if (adsThrough == 1 && !name.equals("ADMOB")) {
            GSLogger.d("Skipping " + name + " integration");
            return;
        }
        // Missing required settings make createIntegration throw JSONException, which is logged so
        // one bad integration does not stop the others.
        try {
            GSAdsListener integration = createIntegration(name, settings);
            if (integration == null) {
                GSLogger.d("Can't activate integration: " + name);
                return;
            }
            GSLogger.d("Activating integration: " + name);
            WithIntegration(integration);
        } catch (Exception e) {
            GSLogger.d("Failed to activate: " + name + " as " + e.getMessage());
        }
    }

    @Override
    public void OnPrerollEnabled(String url) {
        GSLogger.d("Got video to preroll: " + url);
        prerollManager.setUrl(url);
    }

    public void OnImpressionConfirm(String impressionId, String customData0, String customData1, String customData2, int success) {
        GetStats().OnImpressionConfirm(impressionId, customData0, customData1, customData2, success);
    }

    @Override
    public void OnSettingsUpdated() {
        // Parse slot for "slot for one more video" settings
        try {
            // Pool pairs are merged into the map; keys no longer in the settings stay from earlier
            // updates.
            JSONObject json = services.GetSettings().GetSettingJSON("rewarded_gameslot_pools");
            if (json != null) {
                Iterator<String> keysItr = json.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = json.getString(key);
                    slotPools.put(key, value);
                    GSLogger.d("GSAds: OnSettingsUpdated: loaded one more slot-pool pair: " + key + " = " + value);
                }
            }
        } catch (Exception e) {
            GSLogger.w("GSAds: OnSettingsUpdated: failed to load gameslot pools: " + e.getMessage());
        }

        // Report hashed integration keys, then run pending requests
        String allKeys = "";
        // Each integration's slot id is joined with a trailing comma before hashing, for example a
        // and b give a,b, which is then hashed with MD5.
        for (GSAdsListener integration : integrations) {
            allKeys += integration.getSlotId() + ",";
        }
        GSLogger.d("All keys pre-hash: " + allKeys);
        allKeys = GSUtils.GetMD5Hash(allKeys);
        GetStats().OnInitAds(allKeys);
        // Draining under the same conditions the Prepare methods test keeps them from queueing
        // again while the list is iterated; the list is cleared after every request is replayed.
        if (loadingEnabled && services.IsInited()) {
            synchronized (pendingRequests) {
                for(PendingRequest pr : pendingRequests) {
                    if (pr.videoListener != null)
                        PrepareVideo(pr.videoListener, pr.videoSlotName);
                    if (pr.interstitialListener != null)
                        PrepareInterstitial(pr.interstitialSlotId, pr.interstitialListener, pr.interstitialType);
                    if (pr.bannerListener != null)
                        PrepareBanner(pr.bannerSlotId, pr.bannerListener);
                }
                pendingRequests.clear();
            }
        }
        // The whole settings JSON is handed to the hook manager.
        OnInsentive(services.GetSettings().GetSettingJSON());
        timers.OnSettingsUpdated();
    }

    @Override
    public void LoadingEnabled(boolean enabled) {
        // The same flag goes to the server callback queue and, as user consent, to every
        // integration.
        if (enabled) {
            serverCallbacks.setCanLoad(true);
        } else {
            serverCallbacks.setCanLoad(false);
        }
        loadingEnabled = enabled;
        for (GSAdsListener l : integrations) {
            l.setUserConsent(enabled);
        }
        // Enabling loading replays queued requests exactly as OnSettingsUpdated does.
        if (loadingEnabled && services.IsInited()) {
            synchronized (pendingRequests) {
                for(PendingRequest pr : pendingRequests) {
                    if (pr.videoListener != null)
                        PrepareVideo(pr.videoListener, pr.videoSlotName);
                    if (pr.interstitialListener != null)
                        PrepareInterstitial(pr.interstitialSlotId, pr.interstitialListener, pr.interstitialType);
                    if (pr.bannerListener != null)
                        PrepareBanner(pr.bannerSlotId, pr.bannerListener);
                }
                pendingRequests.clear();
            }
        }
    }

    @Override
    public void OnSettingsFailed(String msg) {
        // Requests are copied and the list cleared before listeners run, so a listener that calls
        // Prepare again can add a new request without disturbing this loop.
        synchronized (pendingRequests) {
            List<PendingRequest> requestsCopy = new LinkedList<>();
            try {
                for (PendingRequest pr : pendingRequests) {
                    requestsCopy.add(pr);
                }
            } catch (Exception e) {}
            pendingRequests.clear();
            for (PendingRequest pr : requestsCopy) {
                if (pr.videoListener != null)
                    pr.videoListener.OnRequestFailed("Failed to load settings: " + msg);
                if (pr.interstitialListener != null)
                    pr.interstitialListener.OnRequestFailed("Failed to load settings: " + msg);
                if (pr.bannerListener != null)
                    pr.bannerListener.OnRequestFailed("Failed to load settings: " + msg);
            }
        }
    }

    @Override
    public void OnInternetAvailable() {
        // Integrations are notified under the list lock, then both cached displayers are dropped.
        synchronized (integrations) {
            for (GSAdsListener integration : integrations) {
                integration.OnInternetAvailable();
            }
        }
        GSLogger.d("Clearing ads cache");
        adsCache.clearInterstitial();
        adsCache.clearDisplayer();
    }

    public ConsentManager GetConsentManager() {
        // Always raises an alert and returns null.
        String msg = "GSAds: GetConsentManager when it's not available yet";
        services.AlertError(msg, "ads_get_consent_manager");
        return null;
    }

    /**
     * Builds an integration from its settings: app and key are required for FB, UNITY, VUNGLE and
     * ADMOB, while interstitial, native and banner ids are optional and default to null. ADC,
     * HYPRMX and MOPUB only raise an alert and fall through to return null, as do unknown names.
     */
    private GSAdsListener createIntegration(String name, JSONObject settings) throws JSONException {
        if (name.equals("FB")) {
            String adsInt = null;
            if (settings.has("interstitial")) {
                adsInt = settings.getString("interstitial");
            }
            String adsNat = null;
            if (settings.has("native")) {
                adsNat = settings.getString("native");
            }
            String adsBan = null;
            if (settings.has("banner")) {
                adsBan = settings.getString("banner");
            }
            // FB takes the optional ids in the order interstitial, native, banner, while ADMOB
            // below takes native, interstitial, banner.
            return new FacebookMediator(this, activity, settings.getString("app"), settings.getString("key"), adsInt, adsNat, adsBan);
        }
        if (name.equals("ADC")) {
            String msg = "GSAds: CreateIntegration: attempt to use deprecated Adcolony integration, please switch off in settings";
            services.AlertError(msg, "ads_check_integration_adcolony");
        }
        if (name.equals("GI")) {
            GsMediator au = new GsMediator(activity, settings.getString("app"), this);
            // The GI mediator is also registered with the hook manager.
            insentiveHandler.setMediator(au);
            return au;
        }
        if (name.equals("UNITY")) {
            return new UnityIntegration(this, activity, settings.getString("app"), settings.getString("key"));
        }
        if (name.equals("VUNGLE")) {
            return new VungleIntegration(this, activity, settings.getString("app"), settings.getString("key"));
        }
        if (name.equals("ADMOB")) {
            String adsNat = null;
            if (settings.has("native")) {
                adsNat = settings.getString("native");
            }
            String adsInt = null;
            if (settings.has("interstitial")) {
                adsInt = settings.getString("interstitial");
            }
            String adsBan = null;
            if (settings.has("banner")) {
                adsBan = settings.getString("banner");
            }
            return new AdmobIntegration(this, activity, settings.getString("app"), settings.getString("key"), adsNat, adsInt, adsBan);
        }
        if (name.equals("HYPRMX")) {
            String msg = "GSAds: CreateIntegration: attempt to use deprecated Hyprmx integration, please switch off in settings";
            services.AlertError(msg, "ads_check_integration_hyprmx");
        }
        if (name.equals("MOPUB")) {
            String msg = "GSAds: CreateIntegration: attempt to use deprecated Mopub integration, please switch off in settings";
            services.AlertError(msg, "ads_check_integration_mopub");
        }
        if (name.equals("POLLFISH")) {
            // Pollfish reads its key from apikey rather than key.
            return new PollfishIntegration(this, activity, settings.getString("apikey"));
        }
        return null;
    }

    private boolean isSlotInState(final String slotName, final SlotState state) {
        // True only for a non-empty name whose recorded state equals the requested one.
        return slotName != null && !slotName.isEmpty() && slotStates.containsKey(slotName) && slotStates.get(slotName) == state;
    }

    private void loadBanner(final String slotName, final AdsBannerRequestListener listener) {
        // Runs on the UI thread; when no displayer is available the failure message tells whether
        // no provider exists, none was selected, or neither case applies.
        final BannerManager bm = GetBannerManager();
        final AdsBannerDisplayer displayer = bm.getBannerDisplayer(activity);
        if (displayer != null) {
            displayer.LoadBanner(slotName, listener);
        } else {
            boolean any = bm.hasProviders();
            boolean enabled = bm.hasSelectedProvider();
            String msg = "Unknown";
            if (!any) msg = "No banner provider available (is it configured on server?)";
            else if (!enabled) msg = "No banner provider was chosen among available (server side configured to use: " + AdsSettings.BANNER_PROVIDER + ")";
            listener.OnRequestFailed(msg);
        }
    }

    private void showBannerNow(AdsBannerDisplayListener listener) {
        // Reads activeBanner when the post runs, not when ShowBanner was called.
        final ViewGroup out = GetBannerManager().getBannerView(activity,bannerGravityVertical);
        activeBanner.ShowBanner(out, listener);
    }

    private void hideBannerNow() {
        // Clears activeBanner only after it is hidden, on the UI thread.
        activeBanner.HideBanner();
        activeBanner = null;
    }

    // 0 hides the banner, any other value shows it
    private static void setBannerVisibilityNow(final int visibility, final AdsBannerDisplayer displayer) {
        // GONE also removes the banner from layout, so it takes no space while hidden.
        if (visibility == 0) {
            displayer.SetBannerVisibility(View.GONE);
        } else {
            displayer.SetBannerVisibility(View.VISIBLE);
        }
    }
}
