/*
 * Exercises GSServices under Robolectric through a ServicesRun harness whose stubbed Backend is
 * told, per endpoint, to answer or fail before the services start. Each test starts the services
 * with the same conversion map, waits on a condition polled by run.waitFor, and then inspects
 * settings, A/B values, the events forwarded to AWS analytics and the requests the backend
 * recorded. settingsResults collects listener callbacks in arrival order, and tearDown stops the
 * run after every test.
 */
package com.jalnolix.gsservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.GSSettingsListener;
import com.jalnolix.gsservices.stats.AdsEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class GSServicesTest {
    private final ServicesRun run = new ServicesRun();
    /**
     * Kept in arrival order, so a single "updated" entry proves one success and no failure
     * callback.
     */
    private final List<String> settingsResults = new ArrayList<>();

    @After
    public void tearDown() {
        // JUnit runs this after each test, failed ones included, so every started run is stopped.
        run.stop();
    }

    /**
     * The settings test expects the date part of install_time as install_date and media_source as
     * install_channel, and the upload test expects campaign back.
     */
    private Map<String, Object> conversion() {
        Map<String, Object> c = new HashMap<>();
        c.put("install_time", "2024-05-01 10:00:00.000");
        c.put("media_source", "fb_ads");
        c.put("campaign", "spring");
        return c;
    }

    /**
     * Records each callback as "updated" or as "failed: " followed by the error text.
     */
    private GSServices startWithListener() throws Exception {
        GSServices services = run.start(conversion());
        services.WithListener(new GSSettingsListener() {
            @Override public void OnSettingsUpdated() { settingsResults.add("updated"); }
            @Override public void OnSettingsFailed(String error) { settingsResults.add("failed: " + error); }
        });
        return services;
    }

    @Test
    public void settingsFromBackendAreLoadedWithABTest() throws Exception {
        // Registered before start so the first config request receives it; experiment_properties
        // and tags are read back through the A/B test manager.
        run.backend.answer("config", "{\"v\":3,\"countrycode\":\"DE\",\"conversion\":\"ORGANIC\",\"min_price_for_big_iap\":20,"
                + "\"tags\":\"grp_b\",\"experiment_properties\":{\"hero_speed\":1.5,\"shop_skin\":\"red\"}}");
        GSServices services = startWithListener();

        // The a_settings_loaded analytics event is the sync point; the listener results are
        // asserted only after it.
        run.waitFor(() -> run.awsEventNames().contains("a_settings_loaded"));

        assertEquals(List.of("updated"), settingsResults);
        // A result of 50 would mean the default was returned instead of the backend value.
        assertEquals(20, services.GetSettings().GetSettingInt("min_price_for_big_iap", 50));
        assertEquals("DE", services.GetServerCountry());
        assertEquals(1.5, services.GetABTestManager().GetABTestSettingDouble("hero_speed", 1.0), 0.0);
        assertEquals("red", services.GetABTestManager().GetABTestSettingString("shop_skin", ""));
        assertEquals("grp_b", services.GetABTestManager().GetABTestTags());

        // the A/B test held the request back until the AppsFlyer conversion came, and sends it with the request
        Backend.Request request = run.backend.requests("config").get(0);
        assertEquals("cr_test", request.param("app"));
        // The parameter is decoded through the stub's decoded helper and then parsed as JSON.
        JSONObject userProperties = new JSONObject(request.decoded("user_properties"));
        assertEquals("fb_ads", userProperties.getString("install_channel"));
        assertEquals("2024-05-01", userProperties.getString("install_date"));
    }

    @Test
    public void gameEventsReachTheActivatedSenderThroughItsFilter() throws Exception {
        // Enables one AMA sender, allows every event except cheat_used, and defines first_day_win
        // as battle_won happening within one day of install.
        run.backend.answer("config", "{\"a\":[{\"id\":\"AMA\",\"app\":\"" + ServicesRun.AWS_APP + "\",\"key\":\"YOUR_AWS_POOL_ID\"}],"
                + "\"aws_filter\":{\"allowed_events\":[\"*\"],\"forbidden_events\":[\"cheat_used\"],"
                + "\"conversion\":[{\"event\":\"first_day_win\",\"constraints\":[{\"event_type\":\"battle_won\"},{\"since_install\":1}]}]}}");
        GSServices services = run.start(conversion());
        run.waitFor(() -> run.awsEventNames().contains("a_settings_loaded"));
        // Seconds, not milliseconds: at now = 1,000,000 s this stores 996,400, which is inside
        // since_install 1.
        services.SetSetting("install_timestamp", System.currentTimeMillis() / 1000 - 3600); // installed an hour ago

        services.RecordGameEvent(new AdsEvent("battle_won").With("level", 3));
        services.RecordGameEvent(new AdsEvent("cheat_used"));

        // Keeps the last g_battle_won; game events and their metrics gain a "g_" prefix, and the
        // int level 3 is read back as the double 3.0.
        AnalyticsEvent won = null;
        for (AnalyticsEvent e : run.awsEvents()) {
            if (e.getEventType().equals("g_battle_won")) won = e;
        }
        assertEquals(3.0, won.getMetrics().get("g_level"), 0.0);
        assertFalse(run.awsEventNames().contains("g_cheat_used"));
        // The message argument prints every recorded name if the conversion event "_first_day_win"
        // is absent.
        assertTrue(run.awsEventNames().toString(), run.awsEventNames().contains("_first_day_win")); // within its first day
    }

    @Test
    public void appsFlyerConversionIsUploadedOnce() throws Exception {
        run.backend.answer("conversion", "{}");
        GSServices services = run.start(conversion());

        // -1 is a sentinel that only changes once a conversion hash has been stored.
        run.waitFor(() -> services.GetSettingLong("conversion_hash", -1L) != -1L);
        assertEquals("spring", run.campaign);
        Backend.Request upload = run.backend.requests("conversion").get(0);
        assertEquals("fb_ads", new JSONObject(upload.decoded("c")).getString("media_source"));

        // the same conversion again (GIServicesHelper.OnInstallConversionDataLoaded) is not sent twice
        services.WithConversion(services.GetConversionData());
        // The fixed wait gives a second upload time to happen before the count is checked.
        Thread.sleep(300);
        assertEquals(1, run.backend.requests("conversion").size());
    }

    @Test
    public void failedSettingsRequestSwitchesToFallbackOnce() throws Exception {
        run.backend.fail("config", 503);
        GSServices services = startWithListener();

        run.waitFor(() -> settingsResults.contains("failed: Non-ok http: 503"));

        // BASE_URL and CONVERSION_URL are static fields that the failure rewrites to the direct V8
        // host.
        assertEquals(AdsSettings.BASE_URL_V8_DIRECT, AdsSettings.BASE_URL);
        assertEquals(AdsSettings.BASE_URL_V8_DIRECT + "conversion?key=YOUR_API_KEY&", AdsSettings.CONVERSION_URL);
        // the primary host is asked once; later retries (each event re-triggers a failed load) stay on the fallback
        List<String> paths = new ArrayList<>();
        for (Backend.Request r : run.backend.requests("config")) paths.add(r.path);
        // This holds only if "/v8/config" sits at index 0 alone: for [/v8/config, f, f]
        // lastIndexOf gives 0 and so 1, a later primary call at index 2 gives 3, and no primary
        // call gives -1 + 1 = 0.
        assertEquals(paths.toString(), 1, paths.lastIndexOf("/v8/config") + 1);
        // At least one retry after the first request is required.
        assertTrue(paths.toString(), paths.size() >= 2);
        assertFalse(services.IsInited());
    }
}
