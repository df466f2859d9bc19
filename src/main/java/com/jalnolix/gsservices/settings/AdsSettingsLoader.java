/*
 * Builds a settings request URL from the app id, user id, optional AF id, SDK and app versions
 * and, when A/B testing is on, a URL-encoded JSON of the test params plus tags, then fetches it
 * through GSHTTPHelper. A parsed response is stored via services.GetSettings() and applied to the
 * AdsSettings overrides. In full (non-incremental) mode it also activates the service, analytics
 * and integration entries on GSServices. Loading can be gated: while it is disabled, reload only
 * sets pendingReload, and setLoadingEnabled(true) later runs one full reload. Each outcome is
 * recorded as a settings_loaded event with result 0 (success), 1 (parse failure) or 2 (network
 * error).
 */
package com.jalnolix.gsservices.settings;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsSettingsLoader {
    private static final String abTestEnabledKey = "ab_test_enabled";
    private static final String abTestTagsKey = "ab_test_tags";
    private static final String eventName = "settings_loaded";
    private static final String resultKey = "result";
    private static final String failReasonKey = "fail_reason";
    private static final String serverKey = "server";

    private final GSServices services;
    private final String appId;
    /**
     * Gate for network loads; while false, reload only notes that a load is wanted.
     */
    private boolean loadingEnabled;
    /**
     * Several reloads suppressed while disabled collapse into one full reload, so their
     * incremental flags and listeners are not kept.
     */
    private boolean pendingReload;
    /**
     * Only recordEvent checks this; the success event and the fallback-switch event are recorded
     * directly and are not limited.
     */
    private boolean eventSent; // To send only the first result of the loading

    /**
     * Starts a full load at once when enabled; otherwise leaves one pending for setLoadingEnabled.
     */
    public AdsSettingsLoader(GSServices services, String appId, boolean loadingEnabled) {
        this.services = services;
        this.appId = appId;
        this.loadingEnabled = loadingEnabled;
        pendingReload = false;
        if (loadingEnabled) {
            reload(false, null);
        } else {
            pendingReload = true;
        }
    }

    public void setLoadingEnabled(boolean val) {
        GSLogger.d("AdsSettingsLoader: SetLoadingEnabled: " + this.loadingEnabled + " -> " + val);
        loadingEnabled = val;
        // pendingReload is cleared before reloading, so enabling again later does not repeat the
        // load.
        if (loadingEnabled && pendingReload) {
            pendingReload = false;
            reload(false, null);
        }
    }

    /**
     * With incremental true, only the settings JSON, overrides and server data are applied, and
     * the global OnReconfigured, OnSettingsUpdated and OnSettingsFailed calls are skipped on parse
     * results. A non-null listener hears of success or parse failure, but not of network errors.
     */
    public void reload(final boolean incremental, final GSSettingsListener listener) {
        GSLogger.d("AdsSettingsLoader: Reload: incremental = " + incremental);

        if (!this.loadingEnabled) {
            pendingReload = true;
            GSLogger.d("AdsSettingsLoader: Reload: Cant' reload settings - can't load");
            return;
        }

        // Reported to services even for incremental calls, and pendingReload is not set, so
        // setLoadingEnabled will not replay this request.
        if (!services.IsInternetConnected()) {
            GSLogger.d("AdsSettingsLoader: Reload: Cant' reload settings - internet connection isn't available");
            services.OnSettingsFailed("Internet connection isn't available");
            return;
        }

        String url;
        // Only user_properties is URL-encoded; the app id, user id, AF id and version strings are
        // appended as they are.
        url = AdsSettings.GS_SETTINGS_URL + "app=" + appId;
        url += "&user=" + services.GetUser().GetUserID();

        String afid = services.GetUser().GetAFID();
        // A null or empty AF id leaves the afid parameter out.
        if (afid != null && !afid.equals("")) {
            url += "&afid=" + afid;
        }

        // Adding the current sdk version
        url += "&v=" + services.GetSDKVersion();
        // Adding the app version name
        url += "&vc=" + services.GetAppVersionName();

        boolean abTest = services.GetABTestManager().GetABTestEnabled();
        if (abTest) {
            String userPropertiesStr = "";
            try {
                // Any failure here leaves userPropertiesStr empty, so the parameter is skipped and
                // the request still goes out.
                JSONObject userProperties = new JSONObject(services.GetABTestManager().GetABTestParams());
                userProperties.put("tags", services.GetABTestManager().GetABTestTags());
                userPropertiesStr = userProperties.toString();
            } catch (Exception e) {
                GSLogger.e("AdsSettingsLoader: Reload: Cannot concatenate AB test params to a settings request: " + e.getMessage());
            }

            if (!userPropertiesStr.isEmpty()) {
                GSLogger.d("AdsSettingsLoader: Reload: Adding to settings url ab test params: " + userPropertiesStr);
                url += "&user_properties=" + GSUtils.Encode(userPropertiesStr);
            }
        }

        GSLogger.d("AdsSettingsLoader: Reload: Loading settings from: " + url + " (incremental: " + incremental + ")");

        // A final copy for the anonymous listener: the event reports the A/B state at request
        // time, while the tags are read again when the response arrives.
        final boolean abTestEnabled = abTest;

        new GSHTTPHelper(url).MakeRequest(true, new GSHTTPListener() {
            @Override
            public void OnSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);

                    // Logs -1 when the response has no "v" field.
                    GSLogger.d("AdsSettingsLoader: Reload: Settings loaded, version: " + (json.has("v") ? json.getInt("v") : -1) + "(incremental: " + incremental + ")");

                    // Stored and cached first, so GSSettings getters already return the new values
                    // when the callbacks below fire.
                    services.GetSettings().OnSettingsUpdated(json);

                    if (incremental == false)
                        services.OnReconfigured();

                    // Loading services variables separately only in non incremental mode
                    if (incremental == false) {
                        // Each element needs a string "id"; a missing one throws into the catch
                        // below after the settings were saved and some services may already be
                        // active.
                        if (json.has("s")) {
                            // This local array shadows the services field, so the outer instance
                            // is reached through AdsSettingsLoader.this.
                            JSONArray services = json.getJSONArray("s");
                            for (int i = 0; i < services.length(); i++) {
                                JSONObject serviceJSON = services.getJSONObject(i);
                                String serviceId = serviceJSON.getString("id");
                                AdsSettingsLoader.this.services.OnServiceActive(serviceId, serviceJSON);
                            }
                        }
                        if (json.has("a")) {
                            JSONArray services = json.getJSONArray("a");
                            for (int i = 0; i < services.length(); i++) {
                                JSONObject serviceJSON = services.getJSONObject(i);
                                String serviceId = serviceJSON.getString("id");
                                AdsSettingsLoader.this.services.OnAnalyticsActive(serviceId, serviceJSON);
                            }
                        }
                        if (json.has("i")) {
                            JSONArray services = json.getJSONArray("i");
                            for (int i = 0; i < services.length(); i++) {
                                JSONObject serviceJSON = services.getJSONObject(i);
                                String serviceId = serviceJSON.getString("id");
                                AdsSettingsLoader.this.services.OnIntegrationActive(serviceId, serviceJSON);
                            }
                        }
                    }

                    // Applied in both modes, unlike the per-service activation above.
                    AdsSettings.LoadOverrides(json);

                    if (incremental == false) {
                        if (json.has("preroll")) {
                            services.OnPrerollEnabled(json.getString("preroll"));
                        }
                        if (json.has("insentive")) {
                            services.OnInsentive(json.getJSONObject("insentive"));
                        }
                    }

                    // An absent countrycode or conversion is passed as an empty string, so
                    // WithServerData runs on every successful parse.
                    String sCountry = "";
                    String conversion = "";
                    if (json.has("countrycode")) {
                        sCountry = json.getString("countrycode");
                    }
                    if (json.has("conversion")) {
                        conversion = json.getString("conversion");
                    }

                    services.WithServerData(sCountry, conversion);

                    if (!incremental)
                        services.OnSettingsUpdated();

                    if (listener != null)
                        listener.OnSettingsUpdated();

                    // Recorded directly rather than through recordEvent, so each successful load
                    // emits an event.
                    services.RecordInnerEvent(
                            new AdsEvent(eventName)
                                    .With(resultKey, 0)
                                    .With(abTestEnabledKey, abTestEnabled)
                                    .With(abTestTagsKey, services.GetABTestManager().GetABTestTags())
                    );
                } catch (Exception e) {
                    // Any exception in the success path ends here, including one thrown by a
                    // callback or listener after the settings were stored.
                    GSLogger.e("AdsSettingsLoader: Reload: Failed to load settings, unparsable result: " + result + " (message: " + e.getMessage() + ")");
                    e.printStackTrace();

                    if (!incremental)
                        services.OnSettingsFailed(e.getMessage());

                    if (listener != null)
                        listener.OnSettingsFailed(e.getMessage());

                    // Goes through recordEvent, so at most one such failure event is sent per
                    // loader, and none if a final network-error event was already sent.
                    recordEvent(
                            new AdsEvent(eventName)
                                    .With(resultKey, 1)
                                    .With(failReasonKey, e.getMessage())
                    );
                }
            }

            @Override
            public void OnError(final String error) {
                GSLogger.w("AdsSettingsLoader: Reload: Failed to load settings: " + error);

                // BASE_URL is captured before any switch, so the event names the server that
                // failed.
                AdsEvent event =
                        new AdsEvent(eventName)
                                .With(resultKey, 2)
                                .With(failReasonKey, error)
                                .With(serverKey, AdsSettings.BASE_URL);

                // When the base URL already equals the fallback, the error is final and is
                // reported to services whatever the incremental flag. Otherwise the server is
                // switched and a full reload is retried with no listener.
                if (AdsSettings.BASE_URL.equals(AdsSettings.FALLBACK_URL)) {
                    services.OnSettingsFailed(error);
                    recordEvent(event);
                } else {
                    GSLogger.w("AdsSettingsLoader: Reload: Try switching to fallback server: " + AdsSettings.FALLBACK_URL);
                    GSServices.SetServer(AdsSettings.FALLBACK_URL);
                    reload(false, null);
                    // Recorded directly, so each switch attempt is logged even after eventSent is
                    // set.
                    services.RecordInnerEvent(event);
                }
            }
        });
    }

    /**
     * Sends the event only on its first call for this loader; later calls are dropped.
     */
    private void recordEvent(AdsEvent event) {
        if (!this.eventSent) {
            eventSent = true;
            services.RecordInnerEvent(event);
        }
    }
}
