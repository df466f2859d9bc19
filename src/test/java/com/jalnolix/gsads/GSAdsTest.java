/*
 * Robolectric tests that drive the GSAds SDK end to end through ServicesRun and its stub backend.
 * Each test answers the backend's "config" request with settings JSON, starts services, gets GSAds
 * from InitAds, then prepares and shows rewarded videos, interstitials, natives, banners, hooked
 * incentive ads, timers or prerolls. The helpers build the listeners the game side would pass;
 * every listener appends a short string to the shared events list, and the assertions compare that
 * whole list, so callback order matters. Static settings that a config can override are captured
 * when the instance is built and restored in tearDown.
 */
package com.jalnolix.gsads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdView;
import com.jalnolix.gsads.banners.AdsBannerDisplayListener;
import com.jalnolix.gsads.banners.AdsBannerDisplayer;
import com.jalnolix.gsads.banners.AdsBannerEnum;
import com.jalnolix.gsads.banners.AdsBannerRequestListener;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsNativeData;
import com.jalnolix.gsads.interstitial.AdsRequestInterstitialListener;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.mediators.gs.GSInhouseActivity;
import com.jalnolix.gsads.mediators.gs.GsMediator;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsRequestListener;
import com.jalnolix.gsads.timers.AdPlacementStrategy;
import com.jalnolix.gsads.timers.AdsTimer;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.ServicesRun;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.AdsReason;
import com.vungle.warren.Vungle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class GSAdsTest {
    /**
     * Holds the stub backend, the host activity and the started services; stopped after every
     * test.
     */
    private final ServicesRun run = new ServicesRun();
    /**
     * Ordered log of callback names for the current test; tests clear it before starting a second
     * flow.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by requestListener on success and read when the video is shown.
     */
    private AdsDisplayer prepared;
    // settings overrides are static: a test's settings must not reach the next test
    private final boolean useServerCallback = AdsSettings.USE_SERVER_CALLBACK;
    private final int auctionTimeout = AdsReason.GS_AUCTION_TIMEOUT;
    private final int firstAuctionTimeout = AdsSettings.FIRST_AUCTION_TIMEOUT;
    private final String bannerProvider = AdsSettings.BANNER_PROVIDER;

    @After
    public void tearDown() {
        run.stop();
        AdsSettings.USE_SERVER_CALLBACK = useServerCallback;
        AdsReason.GS_AUCTION_TIMEOUT = auctionTimeout;
        AdsSettings.FIRST_AUCTION_TIMEOUT = firstAuctionTimeout;
        AdsSettings.BANNER_PROVIDER = bannerProvider;
    }

    /** GIServicesHelper.EarlyInitIfNeeded with GIAdsHelper.EarlyInit: services, then GSAds by name. */
    private GSAds startAds(String settings) throws Exception {
        // The config answer is registered before run.start so the settings are there when services
        // start.
        run.backend.answer("config", settings);
        Map<String, Object> conversion = new HashMap<>();
        conversion.put("af_status", "Organic");
        GSServices services = run.start(conversion);
        // InitAds is cast to GSAds because every test calls GSAds-only methods.
        return (GSAds) services.InitAds(run.activity);
    }

    /** GIAdsHelper.PrepareVideoAd's listener. */
    private AdsRequestListener requestListener() {
        return new AdsRequestListener() {
            // The displayer is stored before the event is logged, so a caller that waits for a
            // non-empty events list already finds it in prepared.
            @Override public void OnRequestCompleted(AdsDisplayer displayer) { prepared = displayer; events.add("prepared"); }
            @Override public void OnRequestFailed(String reason) { events.add("failed: " + reason); }
        };
    }

    /** GIAdsHelper.ShowVideoAd's listener (and the one EarlyInit gives hooked ads). */
    private AdsDisplayListener videoListener() {
        return new AdsDisplayListener() {
            @Override public void OnVideoStarted() { events.add("started"); }
            @Override public void OnVideoFinished() { events.add("finished"); }
            // Only the name is logged, so assertions stay independent of the failure text.
            @Override public void OnVideoFailed(String reason) { events.add("video failed"); }
            @Override public void OnVideoCancelled() { events.add("cancelled"); }
        };
    }

    private void showVideo(GSAds ads, AdsDisplayer displayer) throws Exception {
        ads.ShowVideo("after_battle", run.activity, displayer, videoListener(), new LinkedList<String>());
    }

    /** GIAdsHelper.EarlyInit: a hook's ad is shown through GSAds.ShowInsentive. */
    private void showHookedAds(GSAds ads) {
        // Each displayer a hook offers is shown at once, so its callbacks land in events like a
        // normal video's.
        ads.SetInsentiveListener(displayer -> ads.ShowInsentive(run.activity, displayer, videoListener()));
    }

    /** GIAdsHelper's interstitial and native listeners. */
    private AdsDisplayerInterstitial prepareInterstitial(GSAds ads, String pool, AdsInterstitialType type) throws Exception {
        // A one-element array lets the anonymous listener hand the displayer back, since captured
        // locals must be effectively final.
        final AdsDisplayerInterstitial[] result = new AdsDisplayerInterstitial[1];
        ads.PrepareInterstitial(pool, new AdsRequestInterstitialListener() {
            @Override public void OnRequestCompleted(AdsDisplayerInterstitial displayer) { result[0] = displayer; events.add("prepared"); }
            @Override public void OnRequestFailed(String reason) { events.add("failed: " + reason); }
        }, type);
        // Waits for the first callback, then requires it to be the success, so a failure shows up
        // with its reason in the list.
        run.waitFor(() -> !events.isEmpty());
        assertEquals(List.of("prepared"), events);
        return result[0];
    }

    /** The fields PrepareNativeInterstitial hands the engine as JSON. */
    private static void assertNativeDataFilled(AdsDisplayerInterstitial displayer) {
        AdsNativeData data = displayer.GetNativeData();
        // Each of the five text fields must be non-null; empty strings still pass.
        for (String field : new String[] {data.mAdTitle, data.mAdBody, data.mAdSocialContext, data.mAdCallToAction, data.mAdIconURL}) {
            assertNotNull(field);
        }
    }

    private AdsDisplayInterstitialListener interstitialListener() {
        return new AdsDisplayInterstitialListener() {
            @Override public void OnInterstitialStarted() { events.add("started"); }
            @Override public void OnInterstitialFinished() { events.add("finished"); }
            // Failures are logged with their reason, which the native test relies on ("refused:
            // Native").
            @Override public void OnInterstitialFailed(String reason) { events.add("refused: " + reason); }
        };
    }

    /** GIAdsHelper.PrepareBanner's listener. */
    private AdsBannerDisplayer prepareBanner(GSAds ads) throws Exception {
        final AdsBannerDisplayer[] banner = new AdsBannerDisplayer[1];
        ads.PrepareBanner("lobby", new AdsBannerRequestListener() {
            @Override public void OnRequestCompleted(AdsBannerDisplayer displayer) { banner[0] = displayer; events.add("prepared"); }
            @Override public void OnRequestFailed(String reason) { events.add("failed: " + reason); }
        });
        run.waitFor(() -> !events.isEmpty());
        assertEquals(List.of("prepared"), events);
        return banner[0];
    }

    /** GIAdsHelper.ShowBanner's listener; returns the banner's container on the screen. */
    private ViewGroup showBanner(GSAds ads, AdsBannerDisplayer banner) {
        ads.ShowBanner(banner, new AdsBannerDisplayListener() {
            @Override public void OnBannerStarted() { events.add("started"); }
            @Override public void OnBannerFinished() { events.add("finished"); }
            @Override public void OnBannerFailed(String reason) { events.add("banner failed: " + reason); }
        });
        assertEquals(List.of("prepared", "started"), events);
        // Assumes the banner's container is the first child of the activity's content frame.
        return (ViewGroup) ((ViewGroup) run.activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The in-house screen the SDK started for its ad: shown and closed by the user, its result handed back by the game. */
    private void closeInhouseScreen(ShadowActivity.IntentForResult started) throws Exception {
        // setup() runs the activity through create, start and resume before its close button is
        // clicked.
        GSInhouseActivity inhouse = Robolectric.buildActivity(GSInhouseActivity.class, started.intent).setup().get();
        inhouse.findViewById(R.id.ButtonClose).performClick();
        // Robolectric does not route the result back by itself, so the test hands request code,
        // result code and data to services as the game's onActivityResult would.
        run.services.OnActivityResult(started.requestCode, shadowOf(inhouse).getResultCode(), shadowOf(inhouse).getResultIntent());
    }

    /** GSInhouseActivity plays the cached video to its end, then the end card is closed; the game hands the result back. */
    private void watchInhouseVideo(ShadowActivity.IntentForResult started) throws Exception {
        // Declares a 3000 ms clip with no preparation delay for the video URL, so the shadow media
        // player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(started.intent.getStringExtra("gs_video_url")), new ShadowMediaPlayer.MediaInfo(3000, 0));
        GSInhouseActivity inhouse = Robolectric.buildActivity(GSInhouseActivity.class, started.intent).setup().get();
        SurfaceView surface = inhouse.findViewById(R.id.SurfaceView);
        SurfaceHolder holder = surface.getHolder();
        // The fake surface never reports itself created, so each registered callback is called by
        // hand to let playback start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Advancing 4 s passes the 3 s clip, so playback completes and the end card is up before
        // close is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        inhouse.findViewById(R.id.ButtonClose).performClick();
        assertTrue(inhouse.isFinishing());
        run.services.OnActivityResult(started.requestCode, shadowOf(inhouse).getResultCode(), shadowOf(inhouse).getResultIntent());
    }

    /** PrepareVideo, then shows the winner; returns the winning network. */
    private String prepareAndShow(GSAds ads, String gameSlot) throws Exception {
        // Shows only after the auction.finish analytics event, so showing cannot overlap the
        // auction still storing its result.
        ads.PrepareVideo(requestListener(), gameSlot);
        run.waitFor(() -> !events.isEmpty());
        assertEquals(List.of("prepared"), events);
        run.waitFor(() -> run.awsEventNames().contains("auction.finish"));
        showVideo(ads, prepared);
        // Waits for three callbacks, then compares the exact list, so an extra or misplaced
        // callback still fails.
        run.waitFor(() -> events.size() >= 3);
        assertEquals(List.of("prepared", "started", "finished"), events);
        return prepared.GetBidder().getName();
    }

    /** The in-house backend's bid, creative and its files: video vid9, end card end9. */
    private void serveInhouseVideo() throws Exception {
        Backend backend = run.backend;
        // One bid with ecpm 2.5 under impression id "imp-77", which the impression check later
        // looks for.
        backend.answer("internal", "{\"id\":\"imp-77\",\"bids\":[{\"ecpm\":2.5,\"w\":1,\"daily\":5,\"req_id\":\"cr2_trailer\","
                + "\"package\":\"com.elravo.cloudraiders2\",\"installed\":0}]}");
        // The creative points video and end card at backend URLs; vid9 becomes the cached video's
        // file name, checked by its suffix "/vid9.mp4".
        backend.answer("get_video", "{\"video\":\"" + backend.url("cdn/trailer.mp4") + "\",\"final\":\"" + backend.url("cdn/end.zip")
                + "\",\"video_id\":\"vid9\",\"final_id\":\"end9\"}");
        backend.answerPlain("cdn/trailer.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        backend.answerPlain("cdn/end.zip", endCard());
    }

    /**
     * Builds the end card as an in-memory zip; try-with-resources closes the stream so the
     * archive's central directory is written before toByteArray, without which the bytes would not
     * form a complete zip.
     */
    private static byte[] endCard() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html><body>Cloud Raiders 2</body></html>".getBytes());
            zip.putNextEntry(new ZipEntry("meta.json"));
            zip.write("{\"close_timeout\":0}".getBytes());
        }
        return bytes.toByteArray();
    }

    @Test
    public void rewardedVideoRunsThroughInhouseMediator() throws Exception {
        Backend backend = run.backend;
        serveInhouseVideo();
        backend.answer("impression", "{\"status\":\"OK\"}");
        // USE_SERVER_CALLBACK set to 1 goes with the finished view being confirmed to the
        // impression endpoint, checked below.
        GSAds ads = startAds("{\"i\":[{\"id\":\"GI\",\"app\":\"cr_gi\"}],\"USE_SERVER_CALLBACK\":1}");

        // the auction asks the in-house bidder, the cache downloads the creative, the displayer is ready
        ads.PrepareVideo(requestListener());
        run.waitFor(() -> !events.isEmpty());
        assertEquals(List.of("prepared"), events);
        run.waitFor(() -> run.awsEventNames().contains("auction.finish")); // the auction has cached its result
        // The in-house bidder's request carries the "app" value of the GI entry in the settings.
        assertEquals("cr_gi", backend.requests("internal").get(0).param("app"));
        assertEquals("cr2_trailer", backend.requests("get_video").get(0).param("req_id"));

        showVideo(ads, prepared);

        // GSInhouseActivity plays the cached video, then shows the end card; closing it gives the reward
        ShadowActivity.IntentForResult started = shadowOf(run.activity).getNextStartedActivityForResult();
        // The screen is started for result with GS_REQUEST_CODE, the code handed back to
        // OnActivityResult.
        assertEquals(AdsSettings.GS_REQUEST_CODE, started.requestCode);
        assertTrue(started.intent.getStringExtra("gs_video_url").endsWith("/vid9.mp4"));
        watchInhouseVideo(started);

        // the game's onActivityResult has handed the result to the SDK: finished, and the impression is confirmed
        assertEquals(List.of("prepared", "started", "finished"), events);
        run.waitFor(() -> !backend.requests("impression").isEmpty());
        JSONObject impression = new JSONObject(backend.requests("impression").get(0).decoded("q"));
        assertEquals("imp-77", impression.getString("id"));

        // a slot the backend has no bid for: the auction ends without a winner
        backend.answer("internal", "{\"id\":\"\",\"bids\":[]}");
        events.clear();
        ads.PrepareVideo(requestListener(), "shop_refill");
        run.waitFor(() -> !events.isEmpty());
        assertEquals(List.of("failed: There's no winner in auction"), events);
        // A failed auction must not leave the slot marked as preparing.
        assertTrue(!ads.IsRewardedVideoPreparingForGameSlotName("shop_refill"));
    }

    @Test
    public void rewardedVideoThroughAdmob() throws Exception {
        // Only the ADMOB entry is configured, and no game slot is passed to prepareAndShow.
        GSAds ads = startAds("{\"admob_only\":1,\"i\":[{\"id\":\"ADMOB\",\"app\":\"cr_admob\",\"key\":\"ca-app-pub-0000/1111\"}]}");
        assertEquals("ADMOB", prepareAndShow(ads, null));
    }

    @Test
    public void audienceNetworkBidWinsWhenTheOtherBidderFails() throws Exception {
        Backend backend = run.backend;
        // A bid answer at price 3.5 with win and loss notice URLs; only the win URL is answered.
        backend.answerPlain("an/placementbid.ortb", "{\"seatbid\":[{\"bid\":[{\"price\":3.5,\"nurl\":\"" + backend.url("an/win")
                + "\",\"lurl\":\"" + backend.url("an/loss") + "\",\"adm\":\"fb-bid-payload\"}]}]}");
        backend.answerPlain("an/win", "");
        // The other bidder's price request fails with HTTP 500, leaving FB as the only bid.
        backend.fail("external?provider=unity", 500);
        GSAds ads = startAds("{\"BIDDER_URL\":\"" + backend.url("an/placementbid.ortb") + "\",\"i\":["
                + "{\"id\":\"FB\",\"app\":\"fb_app_1\",\"key\":\"fb_rewarded\"},{\"id\":\"UNITY\",\"app\":\"unity_game\",\"key\":\"rewardedVideo\"}]}");

        assertEquals("FB", prepareAndShow(ads, null));
        // The bid request maps the entry's key to imp tagid and its app to the publisher id.
        JSONObject bidRequest = new JSONObject(backend.requests("an/placementbid.ortb").get(0).body);
        assertEquals("fb_rewarded", bidRequest.getJSONArray("imp").getJSONObject(0).getString("tagid"));
        assertEquals("fb_app_1", bidRequest.getJSONObject("app").getJSONObject("publisher").getString("id"));
        // The win notice is sent exactly once.
        assertEquals(1, backend.requests("an/win").size());
    }

    @Test
    public void higherBidWinsBetweenUnityAndVungle() throws Exception {
        // Bids of 1.2 and 3.0: the higher, VUNGLE, must win.
        run.backend.answer("external?provider=unity", "{\"ecpm\":1.2,\"id\":\"unity-bid-1\"}");
        run.backend.answer("external?provider=vungle", "{\"ecpm\":3.0,\"id\":\"vungle-bid-2\"}");
        run.backend.answer("impression", "{\"status\":\"OK\"}");
        // The Vungle stub only serves placements listed as valid.
        Vungle.setValidPlacements(List.of("vungle_rewarded"));
        GSAds ads = startAds("{\"USE_SERVER_CALLBACK\":1,\"i\":[{\"id\":\"UNITY\",\"app\":\"unity_game\",\"key\":\"rewardedVideo\"},"
                + "{\"id\":\"VUNGLE\",\"app\":\"vungle_app\",\"key\":\"vungle_rewarded\"}]}");

        assertEquals("VUNGLE", prepareAndShow(ads, null));
        // the impression confirmed is the winner's bid, not the first bidder's
        run.waitFor(() -> !run.backend.requests("impression").isEmpty());
        // The confirmed impression carries the winning bid's id.
        assertEquals("vungle-bid-2", new JSONObject(run.backend.requests("impression").get(0).decoded("q")).getString("id"));
    }

    @Test
    public void zeroBidIsNoBidAndWinsNothing() throws Exception {
        // A bid of 0 from the only bidder leaves the auction with no winner; only the "failed: "
        // prefix is checked.
        run.backend.answer("external?provider=unity", "{\"ecpm\":0}");
        GSAds ads = startAds("{\"i\":[{\"id\":\"UNITY\",\"app\":\"unity_game\",\"key\":\"rewardedVideo\"}]}");

        ads.PrepareVideo(requestListener(), null);
        run.waitFor(() -> !events.isEmpty());
        assertTrue(events.toString(), events.get(0).startsWith("failed: "));
    }

    @Test
    public void auctionPastItsTimeoutEndsWithTheBidsItHas() throws Exception {
        // The in-house bid of 9.0 would beat Unity's 1.2 if its video were ready.
        run.backend.answer("internal", "{\"id\":\"imp-5\",\"bids\":[{\"ecpm\":9.0,\"w\":1,\"daily\":5,\"req_id\":\"cr2_trailer\","
                + "\"package\":\"com.elravo.cloudraiders2\",\"installed\":0}]}");
        run.backend.fail("get_video", 500); // the in-house video never gets ready: its bidder keeps waiting
        run.backend.answer("external?provider=unity", "{\"ecpm\":1.2}");
        // both price requests go in one batch, answered in turn: Unity's first, then the in-house bidder waits in its answer
        GSAds ads = startAds("{\"GS_AUCTION_TIMEOUT\":1000,\"FIRST_AUCTION_TIMEOUT\":0,\"i\":["
                + "{\"id\":\"UNITY\",\"app\":\"unity_game\",\"key\":\"rewardedVideo\"},{\"id\":\"GI\",\"app\":\"cr_gi\"}]}");

        // GS_AUCTION_TIMEOUT is 1000 ms and FIRST_AUCTION_TIMEOUT 0 in the settings above.
        long start = System.currentTimeMillis();
        assertEquals("UNITY", prepareAndShow(ads, null));
        // Finishing within 5000 ms shows the auction stopped waiting on the in-house bidder and
        // took the lower bid it had.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(run.awsEventNames().contains("auction.timeout"));
    }

    @Test
    public void surveyThroughPollfishForItsPool() throws Exception {
        // rewarded_gameslot_pools maps the "more_gold" slot to the surveys pool, so preparing that
        // slot picks POLLFISH.
        GSAds ads = startAds("{\"rewarded_gameslot_pools\":{\"more_gold\":\"surveys\"},\"i\":[{\"id\":\"POLLFISH\",\"apikey\":\"pf_key\"}]}");
        assertEquals("POLLFISH", prepareAndShow(ads, "more_gold"));
    }

    @Test
    public void interstitialThroughAudienceNetwork() throws Exception {
        GSAds ads = startAds("{\"i\":[{\"id\":\"FB\",\"app\":\"fb_app_1\",\"key\":\"fb_rewarded\",\"interstitial\":\"fb_inter\"}]}");
        AdsDisplayerInterstitial displayer = prepareInterstitial(ads, AdsSettings.ADS_DEFAULT_INTERSTITIAL, AdsInterstitialType.INTERSTITIAL);
        // The interstitial bidder is reported as "FB-I", from the entry's "interstitial" key.
        assertEquals("FB-I", displayer.GetBidder().getName());

        InterstitialAd.setNextShowClicked(); // the user taps the ad before closing it
        ads.ShowInterstitial("pause", run.activity, displayer, interstitialListener());
        run.waitFor(() -> events.size() >= 3);
        assertEquals(List.of("prepared", "started", "finished"), events);
        // Keeps the last video.finish analytics event; its clicked metric of 1.0 records the tap
        // set up above.
        AnalyticsEvent finish = null;
        for (AnalyticsEvent e : run.awsEvents()) {
            if (e.getEventType().equals("video.finish")) finish = e;
        }
        assertEquals(1.0, finish.getMetrics().get("clicked"), 0.0);
    }

    @Test
    public void interstitialThroughAdmobForTheGamesPool() throws Exception {
        // GIAdsHelper.PrepareInterstitial asks for the pool its game slot maps to ("auto.string.gislots")
        GSAds ads = startAds("{\"admob_only\":1,\"admob_pool\":{\"ids\":[{\"pool\":\"boss\",\"id\":\"ca-app-pub-0000/4444\"}]},"
                + "\"i\":[{\"id\":\"ADMOB\",\"app\":\"cr_admob\",\"key\":\"ca-app-pub-0000/1111\",\"interstitial\":\"ca-app-pub-0000/3333\"}]}");
        // Waits for services to finish initializing before preparing.
        run.waitFor(() -> run.services.IsInited());
        AdsDisplayerInterstitial displayer = prepareInterstitial(ads, "boss", AdsInterstitialType.INTERSTITIAL);
        assertEquals("ADMOB-I", displayer.GetBidder().getName());
        // The placement comes from the admob_pool entry for pool "boss", not from the entry's
        // "interstitial" key.
        assertEquals("ca-app-pub-0000/4444", displayer.GetPlacement());

        ads.ShowInterstitial("boss_fight", run.activity, displayer, interstitialListener());
        run.waitFor(() -> events.size() >= 3);
        assertEquals(List.of("prepared", "started", "finished"), events);
    }

    @Test
    public void nativeAdThroughAdmobIntoGameViews() throws Exception {
        GSAds ads = startAds("{\"admob_only\":1,\"i\":[{\"id\":\"ADMOB\",\"app\":\"cr_admob\",\"key\":\"ca-app-pub-0000/1111\","
                + "\"native\":\"ca-app-pub-0000/2222\"}]}");
        run.waitFor(() -> run.services.IsInited());
        AdsDisplayerInterstitial displayer = prepareInterstitial(ads, AdsSettings.ADS_DEFAULT_INTERSTITIAL, AdsInterstitialType.NATIVE);
        assertNativeDataFilled(displayer);

        // a native is not shown as an interstitial
        ads.ShowInterstitial("menu", run.activity, displayer, interstitialListener());
        // The refusal arrives as the second event, right after "prepared".
        assertEquals("refused: Native", events.get(1));

        // GIAdsHelper.ShowNativeInterstitial: no root, the close-button rect and the ad rect, the clickable rects
        FrameLayout screen = new FrameLayout(run.activity);
        FrameLayout close = new FrameLayout(run.activity);
        FrameLayout adRect = new FrameLayout(run.activity);
        FrameLayout button = new FrameLayout(run.activity);
        screen.addView(close);
        screen.addView(adRect);
        screen.addView(button);
        run.activity.setContentView(screen);
        // Arguments: placement "menu", no root view, the close-button container, the ad container
        // and the list of clickable views.
        ads.ShowNative("menu", run.activity, displayer, interstitialListener(), null, close, adRect, List.<View>of(button));
        run.waitFor(() -> events.size() >= 4);
        assertEquals(List.of("prepared", "refused: Native", "started", "finished"), events);
        // The close container gets exactly one child, and the ad container at least one.
        assertEquals(1, close.getChildCount());
        assertTrue(adRect.getChildCount() > 0);

        displayer.OnCloseNative();
        // OnCloseNative empties both containers.
        assertEquals(0, close.getChildCount() + adRect.getChildCount());
    }

    @Test
    public void nativeAdThroughAudienceNetworkIsPrepared() throws Exception {
        GSAds ads = startAds("{\"i\":[{\"id\":\"FB\",\"app\":\"fb_app_1\",\"key\":\"fb_rewarded\",\"native\":\"fb_native\"}]}");
        run.waitFor(() -> run.services.IsInited());
        AdsDisplayerInterstitial displayer = prepareInterstitial(ads, AdsSettings.ADS_DEFAULT_INTERSTITIAL, AdsInterstitialType.NATIVE);
        // The native bidder is reported as "FB-N", with the entry's "native" key as placement.
        assertEquals("FB-N", displayer.GetBidder().getName());
        assertEquals("fb_native", displayer.GetPlacement());
        assertNativeDataFilled(displayer);
    }

    @Test
    public void bannerOfTheProviderTheSettingsName() throws Exception {
        // BANNER_PROVIDER "FB-B" chooses the banner bidder; the static is restored in tearDown.
        GSAds ads = startAds("{\"BANNER_PROVIDER\":\"FB-B\",\"i\":[{\"id\":\"FB\",\"app\":\"fb_app_1\",\"key\":\"fb_rewarded\",\"banner\":\"fb_banner\"}]}");
        run.waitFor(() -> run.services.IsInited());
        AdsBannerDisplayer banner = prepareBanner(ads);

        ads.SetBannerGravityVertical(AdsBannerEnum.TOP); // GIAdsHelper: 3
        ViewGroup container = showBanner(ads, banner);
        // TOP set before showing becomes the container's layout gravity.
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        assertEquals(1, container.getChildCount());
        assertTrue(banner.GetHeight(run.activity) > 0);

        // Visibility round-trips as 0 and 1.
        ads.SetBannerVisibility(banner, 0);
        assertEquals(0, ads.GetBannerVisibility(banner));
        ads.SetBannerVisibility(banner, 1);
        assertEquals(1, ads.GetBannerVisibility(banner));

        // Hiding removes the banner view and sets its container to GONE.
        ads.HideBanner(banner);
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void bannerThroughAdmobTheDefaultProvider() throws Exception {
        GSAds ads = startAds("{\"admob_only\":1,\"i\":[{\"id\":\"ADMOB\",\"app\":\"cr_admob\",\"key\":\"ca-app-pub-0000/1111\","
                + "\"banner\":\"ca-app-pub-0000/5555\"}]}");
        run.waitFor(() -> run.services.IsInited());
        shadowOf(Looper.getMainLooper()).idle(); // AdmobIntegration starts its banners on the UI thread
        AdsBannerDisplayer banner = prepareBanner(ads);

        ViewGroup container = showBanner(ads, banner);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity); // no gravity set by the game
        // The shown AdView carries the "banner" key from the settings.
        assertEquals("ca-app-pub-0000/5555", ((AdView) container.getChildAt(0)).getAdUnitId());
        ads.SetBannerVisibility(banner, 0);
        assertEquals(0, ads.GetBannerVisibility(banner));

        ads.HideBanner(banner);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void incentiveHookShowsItsAdWhenTheGameEventMatches() throws Exception {
        String page = run.backend.url("promo/raid.html");
        // The hook fires on level_up when its "level" attribute is "5"; type 1 with a page URL in
        // data, capped at 3 a day and 10 in total.
        GSAds ads = startAds("{\"i\":[{\"id\":\"GI\",\"app\":\"cr_gi\"}],\"insentive\":{},\"hooks\":[{\"event\":\"level_up\",\"type\":1,"
                + "\"data\":\"" + page + "\",\"id\":\"raid_promo\",\"daily\":3,\"total\":10,\"a\":[{\"n\":\"level\",\"v\":\"5\"}]}]}");
        showHookedAds(ads);
        run.waitFor(() -> run.services.IsInited());

        // Level "4" does not match, so nothing is shown.
        run.services.RecordGameEvent(new AdsEvent("level_up").With("level", "4"));
        assertTrue(events.isEmpty());
        run.services.RecordGameEvent(new AdsEvent("level_up").With("level", "5"));
        // The matching event starts the ad within RecordGameEvent, before any waiting.
        assertEquals(List.of("started"), events);

        ShadowActivity.IntentForResult started = shadowOf(run.activity).getNextStartedActivityForResult();
        assertEquals(page, started.intent.getStringExtra("gs_final_url"));
        assertEquals(2, started.intent.getIntExtra("gs_ad_mode", -1)); // web page
        // Closing the in-house screen turns the shown hook into "finished".
        closeInhouseScreen(started);
        assertEquals(List.of("started", "finished"), events);
    }

    @Test
    public void incentiveHookShowsTheCachedInhouseVideo() throws Exception {
        serveInhouseVideo();
        // a hook without a type shows the in-house video its mediator has cached
        GSAds ads = startAds("{\"i\":[{\"id\":\"GI\",\"app\":\"cr_gi\"}],\"insentive\":{},"
                + "\"hooks\":[{\"event\":\"raid_lost\",\"id\":\"raid_video\",\"daily\":3,\"total\":10}]}");
        showHookedAds(ads);
        // A hook without a type can only show once the GsMediator cache holds the in-house video,
        // so the test waits for it.
        run.waitFor(() -> ads.GetIntegrations().stream().anyMatch(m -> m instanceof GsMediator && ((GsMediator) m).getCache().isReady()));

        run.services.RecordGameEvent(new AdsEvent("raid_lost"));
        assertEquals(List.of("started"), events);
        ShadowActivity.IntentForResult started = shadowOf(run.activity).getNextStartedActivityForResult();
        assertEquals(0, started.intent.getIntExtra("gs_ad_mode", -1)); // video
        assertTrue(started.intent.getStringExtra("gs_video_url").endsWith("/vid9.mp4"));
        watchInhouseVideo(started);
        assertEquals(List.of("started", "finished"), events);
    }

    @Test
    public void timersOfCustomPlacementsFollowTheSettings() throws Exception {
        // Settings give after_battle a rule on "level" and timings [0, 600]; shop has no entry.
        GSAds ads = startAds("{\"timers\":{\"after_battle\":{\"rules\":[{\"p\":\"level\",\"v\":5,\"e\":1}],\"timing\":[0,600]}}}");
        run.waitFor(() -> run.services.IsInited());
        // Level 7 passes the rule, so after_battle qualifies at first.
        run.services.WithCustomProperty("level", 7);
        AdsTimer timers = ads.GetTimers();
        // SDLMain.jni_GiAdsTimer_*: the engine registers its placements with its own timings
        timers.RegisterPlacement("after_battle", AdPlacementStrategy.CUSTOM, new int[] {0, 30});
        timers.RegisterPlacement("shop", AdPlacementStrategy.CUSTOM, new int[] {0, 45});
        // Called once all of the engine's placements are registered, before any query.
        timers.PlacementsRegistered();

        assertTrue(timers.CanShow("after_battle"));
        timers.Shown("after_battle");
        // One show counts once for today and blocks the next show until its timer runs out.
        assertEquals(1, timers.GetTodayAmount("after_battle"));
        assertFalse(timers.CanShow("after_battle"));
        assertTrue(timers.GetTimeToNext("after_battle") > 30); // the settings' 600 s, not the engine's 30
        timers.Shown("shop");
        // shop has no settings entry, so the engine's own 45 s applies.
        assertTrue(timers.GetTimeToNext("shop") <= 45);

        run.services.WithCustomProperty("level", 3); // the rule wants level > 5
        assertFalse(timers.Qualify("after_battle"));
        // shop has no rule, so dropping the level only disqualifies after_battle.
        assertTrue(timers.Qualify("shop"));
    }

    @Test
    public void prerollFromTheSettingsIsDownloadedAfterAPreroll() throws Exception {
        run.backend.answerPlain("cdn/preroll_v2.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The settings name the preroll URL; the file lands in the cache directory under the same
        // name.
        GSAds ads = startAds("{\"preroll\":\"" + run.backend.url("cdn/preroll_v2.mp4") + "\"}");
        run.waitFor(() -> run.services.IsInited());
        // Starting services does not download the preroll; PrerollEnded does.
        assertFalse(ads.IsPrerollAvailable());

        // ShowVideoSplash: the splash ended, the SDK checks its preroll
        ads.PrerollEnded();
        run.waitFor(ads::IsPrerollAvailable);
        assertEquals(run.activity.getCacheDir().getAbsolutePath() + "/preroll_v2.mp4", ads.GetPrerollPath());
        // With the file already cached, a second PrerollEnded does not download it again, so the
        // request count stays at 1.
        ads.PrerollEnded();
        assertEquals(1, run.backend.requests("cdn/preroll_v2.mp4").size());

        // the cached file went missing: it is fetched again, and kept
        new File(ads.GetPrerollPath()).delete();
        ads.PrerollEnded();
        // The deleted file is fetched again (second request) and is available afterwards.
        run.waitFor(() -> run.backend.requests("cdn/preroll_v2.mp4").size() == 2 && ads.IsPrerollAvailable());
    }
}
