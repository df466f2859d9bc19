/*
 * Drives the services layer that the engine reaches through SDLMain. The Backend answers the
 * settings and conversion requests, and AppsFlyer's conversion data is preset before each launch.
 * launch() waits until the AWS sender has recorded a_settings_loaded, so the settings are in place
 * before any engine call. Each test first stores in awsBefore how many events the sender already
 * holds, and awsEvent looks only past that index, so events from an earlier launch in the same JVM
 * are not matched. until() polls a condition while draining the main looper, which lets posted
 * callbacks deliver their results.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.appsflyer.AppsFlyerLib;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.Backend;
import stubs.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class ServicesJobTest {
	// the AWS sender GIServicesHelper activates, named in the settings' senders
	private static final String SETTINGS = "{\"tags\":\"grp_b\",\"experiment_properties\":{\"hero_speed\":1.5,\"shop_skin\":\"red\"},"
			+ "\"a\":[{\"id\":\"AMA\",\"app\":\"" + ConstsGIAds.mRef_GIAds_AwsSenderId + "\",\"key\":\"" + ConstsGIAds.mRef_GIAds_AwsSenderUri + "\"}],"
			+ "\"aws_filter\":{\"allowed_events\":[\"*\"]}}";
	/**
	 * A new backend per test instance; tearDown stops it.
	 */
	private final Backend backend = Backend.start();
	private ActivityController<SDLActivity> app;
	private int awsBefore;

	@After
	public void tearDown() throws Exception {
		// Cleared so this test's preset attribution does not reach a later test.
		AppsFlyerLib.getInstance().setConversionData(null);
		// app stays null when launch() failed before assigning it, and then there is no activity
		// to quit.
		if (app != null) Start.quit(app);
		backend.stop();
	}

	/**
	 * Polls every 20 ms and idles the main looper each round so posted work runs; on timeout the
	 * error message carries the engine calls recorded so far.
	 */
	private static void until(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + EngineCalls.calls());
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static List<AnalyticsEvent> aws() {
		// The events recorded by the sender registered under the settings' AWS id.
		return MobileAnalyticsManager.a(ConstsGIAds.mRef_GIAds_AwsSenderId).a().getRecordedEvents();
	}

	/** The first event of that name the AWS sender got in this launch. */
	private AnalyticsEvent awsEvent(String name) {
		List<AnalyticsEvent> events = aws();
		// Skips the events recorded before this launch and returns the first with that name, or
		// null if none came yet. Example: with awsBefore 12, an a_Levelup at index 14 is found,
		// one at index 5 is not.
		return events.subList(awsBefore, events.size()).stream().filter(e -> e.getEventType().equals(name)).findFirst().orElse(null);
	}

	private void launch() throws Exception {
		backend.answer("v8/config", SETTINGS);
		backend.answer("conversion", "{}");
		Map<String, Object> conversion = new HashMap<>();
		conversion.put("install_time", "2024-05-01 10:00:00.000");
		conversion.put("media_source", "fb_ads");
		conversion.put("campaign", "spring");
		AppsFlyerLib.getInstance().setConversionData(conversion);
		app = Start.launch(backend);
		// The settings are loaded only once this event is recorded, so the tests' engine calls run
		// after it.
		until(() -> awsEvent("a_settings_loaded") != null, 10000);
	}

	@Test
	public void settingsAbTestStatsMagicAndCampaignReachTheEngine() throws Exception {
		// When the manager holds no sender for that id yet, no earlier events exist and nothing is
		// skipped.
		awsBefore = MobileAnalyticsManager.a(ConstsGIAds.mRef_GIAds_AwsSenderId) != null ? aws().size() : 0;
		// Answered before launch so the treat request later in the test gets this JSON.
		backend.answer("get_treat", "{\"reward\":\"gold\",\"amount\":50}");
		launch();
		// the attribution's campaign went to the engine as soon as it came
		until(() -> EngineCalls.calls().contains("mcCampaignEvent(\"spring\")"), 5000);

		SDLMain.SetSetting_Int("auto.int.blockpreheat", "", 1); // this test shows no ads
		// Sets the user id that the stats events carry as user_id and the treat request sends as
		// its user parameter.
		SDLMain.jni_Fyber_Init("player-1");

		// the A/B test answers from the settings the backend gave
		assertTrue(SDLMain.jni_ABTest_GetEnabled());
		assertEquals(1.5, SDLMain.jni_ABTest_GetSettingDouble("hero_speed", 1.0), 0.0);
		assertEquals("red", SDLMain.jni_ABTest_GetSettingString("shop_skin", ""));
		// A key absent from experiment_properties returns the given default, here 7.
		assertEquals(7, SDLMain.jni_ABTest_GetSettingInt("missing", 7));
		assertEquals("red", new JSONObject(SDLMain.jni_ABTest_GetJSON()).getString("shop_skin"));
		assertEquals("spring", new JSONObject(SDLMain.jni_ABTest_GetParams()).getString("install_campaign"));

		// the engine's game events reach the stats sender
		SDLMain.jni_GigsLevelUp(4);
		SDLMain.jni_GigsTutorialStep("forge");
		until(() -> awsEvent("a_Tutorial_step") != null, 5000);
		// The level goes out as a metric, so 4 arrives as the double 4.0.
		assertEquals(4.0, awsEvent("a_Levelup").getMetrics().get("a_level"), 0.0);
		assertEquals("forge", awsEvent("a_Tutorial_step").getAttributes().get("a_step"));
		assertEquals("player-1", awsEvent("a_Levelup").getAttributes().get("user_id"));

		// a magic treat the engine asks for comes back to it, and so does a failure
		assertTrue(SDLMain.jni_GigsRequestMagicTreat("level_3"));
		// The treat's JSON reaches the engine as the third argument, unescaped, with an empty
		// fourth argument on success.
		until(() -> EngineCalls.calls().contains("mcGiMagicEvent(\"OnTreatReceived\", \"level_3\", \"{\"reward\":\"gold\",\"amount\":50}\", \"\")"), 5000);
		assertEquals("player-1", backend.requests("get_treat").get(0).param("user"));
		// From here get_treat answers HTTP 500, so the next request must end in OnTreatFailed;
		// only the prefix is matched, leaving the error text open.
		backend.fail("get_treat", 500);
		SDLMain.jni_GigsRequestMagicTreat("level_4");
		until(() -> EngineCalls.calls().stream().anyMatch(c -> c.startsWith("mcGiMagicEvent(\"OnTreatFailed\", \"level_4\"")), 5000);
	}

	@Test
	public void globalLogSendsToTheSenderItsRefsName() throws Exception {
		// Counts earlier events the same way as the first test, so this test's lookups start at
		// its own launch.
		awsBefore = MobileAnalyticsManager.a(ConstsGIAds.mRef_GIAds_AwsSenderId) != null ? aws().size() : 0;
		launch();

		// "gigs": a game event (metric_ values as metrics) or a custom one
		SDLMain.jni_Logging("gigs", "battle_won", "battle_won?level=3&metric_score=12", 1, 1);
		// With 1 as the last argument the event above became a g_ game event with metric_ values
		// as metrics; with 0 this one becomes a c_ custom event whose attributes carry the dsa_
		// prefix.
		SDLMain.jni_Logging("gigs", "shop_open", "shop_open?tab=gems", 1, 0);
		// other refs send nothing: "d2d" only logs, and onStart's launch event goes to "ga,d2d"
		SDLMain.jni_Logging("d2d", "d2d_only", "d2d_only?x=1", 1, 1);
		// Waits for the custom event only, then reads the game event sent before it.
		until(() -> awsEvent("c_shop_open") != null, 5000);
		AnalyticsEvent won = awsEvent("g_battle_won");
		assertEquals("3", won.getAttributes().get("g_level"));
		assertEquals(12.0, won.getMetrics().get("g_score"), 0.0);
		assertEquals("gems", awsEvent("c_shop_open").getAttributes().get("dsa_tab"));
		// A null lookup proves no event of that name reached the sender in this launch.
		assertEquals(null, awsEvent("g_d2d_only"));
		assertEquals(null, awsEvent("g_App_launch_custom"));
	}
}
