package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jalnolix.gsads.banners.AdsBannerEnum;
import com.jalnolix.gsads.mediators.gs.GSInhouseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import stubs.Backend;
import stubs.EngineCalls;

/**
 * Robolectric's main looper only runs when a test idles it, so every wait below idles it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsJobTest {
	// GIAdsHelper.Init prepares a video 15 s after the engine's jni_Fyber_Init; each test lives past it so it stays in its own launch
	private static final long PREHEAT_MS = 15000;
	private final Backend backend = Backend.start();
	private ActivityController<SDLActivity> app;

	@After
	public void tearDown() throws Exception {
		// The app quits first, while the backend it calls is still up.
		if (app != null) Start.quit(app);
		backend.stop();
	}

	/**
	 * Polls the condition and idles the main looper between tries so posted callbacks run. On
	 * timeout the failure lists every engine call so far.
	 */
	private static void until(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + EngineCalls.calls());
			shadowOf(Looper.getMainLooper()).idle();
			// Bidder threads answer in the pause between looper passes.
			Thread.sleep(20);
		}
	}

	private static boolean engineGot(String call) {
		return EngineCalls.calls().contains(call);
	}

	/**
	 * Counts exact matches, so repeated events show up, which engineGot cannot tell.
	 */
	private static long count(String call) {
		return EngineCalls.calls().stream().filter(call::equals).count();
	}

	private void launch(String settings) throws Exception {
		backend.answer("v8/config", settings); // longer than the "config" Start.launch answers
		app = Start.launch(backend);
		until(() -> GIAdsHelper.mGiAds.GetIntegrations().size() > 0, 5000); // the settings named the ad networks
	}

	@Test
	public void rewardedVideoPreparedAtInitShownAndEndedForTheEngine() throws Exception {
		// The stub bid answers for UNITY, the one network these settings name.
		backend.answer("external?provider=unity", "{\"ecpm\":1.5,\"id\":\"imp-1\"}");
		launch("{\"i\":[{\"id\":\"UNITY\",\"app\":\"1234\",\"key\":\"rewardedVideo\"}]}");
		SDLMain.SetSetting_Int("auto.int.blockpostheat", "", 1);

		SDLMain.jni_Fyber_Init("player-1");
		assertTrue(SDLMain.jni_Fyber_IsInitialized());
		// Init's delayed step prepares the video, so the wait is the 15 s delay plus 10 s, 25000
		// ms in all.
		until(() -> engineGot("mcFyberEvent(\"VideoAdPrepared\", 1)"), PREHEAT_MS + 10000);
		assertTrue(SDLMain.jni_Fyber_IsVideoAdReady());

		SDLMain.jni_Fyber_ShowVideoAd("shop");
		until(() -> engineGot("mcFyberEvent(\"VideoAdEnded\", 1)"), 10000);
		assertTrue(engineGot("mcFyberEvent(\"VideoAdStarted\", 1)"));
		// A shown video is no longer reported ready.
		assertFalse(SDLMain.jni_Fyber_IsVideoAdReady());
	}

	@Test
	public void interstitialPoolNativeBannerTimersHookAndFailedVideo() throws Exception {
		launch("{\"admob_only\":2,\"admob_pool\":{\"ids\":[{\"pool\":\"shop_pool\",\"id\":\"int_shop\"}]},\"i\":["
				+ "{\"id\":\"ADMOB\",\"app\":\"admob\",\"key\":\"rew\",\"native\":\"nat\",\"interstitial\":\"int\",\"banner\":\"ban\"},"
				+ "{\"id\":\"GI\",\"app\":\"cr\"}],"
				+ "\"hooks\":[{\"event\":\"battle_won\",\"type\":1,\"data\":\"" + backend.url("offer.html") + "\",\"id\":\"h1\",\"daily\":5,\"total\":10}]}");
		// Holds back the video that Init would prepare later; the last check depends on it.
		SDLMain.SetSetting_Int("auto.int.blockpreheat", "", 1);
		SDLMain.jni_Fyber_Init("player-1");
		// The start of the 15 s window that the last check waits out.
		long init = System.currentTimeMillis();

		// no network fills a rewarded video
		SDLMain.jni_Fyber_PrepareVideoAd();
		// A second argument of 0 means no fill; 1 means ready.
		until(() -> engineGot("mcFyberEvent(\"VideoAdPrepared\", 0)"), 10000);

		// the game's slot names its pool; the pool's interstitial is prepared and shown
		SDLMain.SetSetting_String("auto.string.gislots", "", "[{\"game\":\"shop\",\"pool\":\"shop_pool\"}]");
		SDLMain.jni_Fyber_PrepareInterstitial("shop");
		// the bidder answers on its own thread, which tells the engine and then caches the ad: wait until it has done both
		until(() -> engineGot("mcFyberEvent(\"NativeAdPrepared\", 1)")
				&& ReflectionHelpers.getField(ReflectionHelpers.getField(GIAdsHelper.mGiAds, "adsCache"), "interstitial") != null, 10000);
		assertTrue(SDLMain.jni_Fyber_IsInterstitialReady("shop"));
		SDLMain.jni_Fyber_ShowInterstitial("shop");
		until(() -> engineGot("mcFyberEvent(\"InterstitialEnded\", 1)"), 10000);
		assertTrue(engineGot("mcFyberEvent(\"InterstitialStarted\", 1)"));

		// the native ad's texts go to the engine as JSON, and it is shown in the places the engine gives
		EngineCalls.clear();
		SDLMain.jni_PrepareNativeIntersitital();
		until(() -> engineGot("mcFyberEvent(\"NativeAdPrepared\", 1)"), 10000);
		String json = EngineCalls.calls().get(0);
		assertTrue(json, json.startsWith("mcOnNativeJSON("));
		// Cuts from the first { to the last } to pull the JSON argument out of the call text.
		assertTrue(new JSONObject(json.substring(json.indexOf('{'), json.lastIndexOf('}') + 1)).has("callToAction"));
		SDLMain.jni_ShowNativeInterstitial("{\"ix\":0,\"iy\":100,\"iw\":300,\"ih\":250,\"ax\":260,\"ay\":100,\"aw\":8,\"ah\":40,"
				+ "\"c\":[{\"x\":0,\"y\":300,\"w\":300,\"h\":50}]}", "shop");
		until(() -> engineGot("mcFyberEvent(\"InterstitialStarted\", 1)"), 5000);
		SDLMain.jni_HideNativeInterstitial();
		// Hiding is posted to the main thread, so idle before checking the views.
		shadowOf(Looper.getMainLooper()).idle();
		// Every pooled view must be released and no longer visible.
		assertTrue(GIAdsHelper.mViews.stream().noneMatch(v -> v.mUsed || v.mView.getVisibility() == View.VISIBLE));

		// banner: shown at the top, hidden and shown again by the engine, then taken away
		SDLMain.jni_Fyber_PrepareBanner("main");
		until(() -> engineGot("mcFyberEvent(\"BannerPrepared\", 1)"), 10000);
		// The height is known once the banner is prepared, before it is shown.
		assertTrue(SDLMain.jni_Fyber_GetBannerHeight() > 0);
		SDLMain.jni_Fyber_SetBannerGravityVertical(3);
		assertEquals(AdsBannerEnum.TOP, GIAdsHelper.mGiAds.GetBannerGravityVertical());
		SDLMain.jni_Fyber_ShowBanner();
		until(() -> engineGot("mcFyberEvent(\"BannerStarted\", 1)"), 5000);
		assertEquals(1, SDLMain.jni_Fyber_GetBannerVisibility());
		SDLMain.jni_Fyber_SetBannerVisibility(0);
		// Visibility changes are applied on the main thread, so each read comes after an idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, SDLMain.jni_Fyber_GetBannerVisibility());
		SDLMain.jni_Fyber_SetBannerVisibility(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, SDLMain.jni_Fyber_GetBannerVisibility());
		SDLMain.jni_Fyber_HideBanner();
		// Hiding is checked at once, without an idle.
		assertFalse(SDLMain.jni_Fyber_IsBannerActive());

		// a custom placement: once a minute, three times a day
		SDLMain.jni_GiAdsTimer_RegisterPlacement("chest", new int[] {0, 60, 3});
		SDLMain.jni_GiAdsTimer_PlacementsRegistered();
		assertTrue(SDLMain.jni_GiAdsTimer_CanShow("chest"));
		SDLMain.jni_GiAdsTimer_Shown("chest");
		assertFalse(SDLMain.jni_GiAdsTimer_CanShow("chest"));
		// One show is counted today, out of the three allowed.
		assertEquals(1, SDLMain.jni_GiAdsTimer_GetTodayAmount("chest"));
		// Right after a show, the full 60 s remain until the next one.
		assertEquals(60, SDLMain.jni_GiAdsTimer_GetTimeToNext("chest"));

		// the incentive hook: a game event the settings name opens its offer
		SDLMain.jni_Logging("gigs", "battle_won", "battle_won?level=3", 0, 1);
		// Robolectric records the started activity instead of launching it.
		until(() -> shadowOf(app.get()).peekNextStartedActivity() != null, 5000);
		Intent offer = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(GSInhouseActivity.class.getName(), offer.getComponent().getClassName());
		// The hook's data URL travels as gs_final_url.
		assertEquals(backend.url("offer.html"), offer.getStringExtra("gs_final_url"));

		// the engine's setting held back the video Init would have prepared 15 s after it: no video was prepared since the native ad
		Thread.sleep(Math.max(0, init + PREHEAT_MS + 1000 - System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
		// The earlier no-fill event was cleared at the native step, so any count here came later.
		assertEquals(0, count("mcFyberEvent(\"VideoAdPrepared\", 1)") + count("mcFyberEvent(\"VideoAdPrepared\", 0)"));
	}
}
