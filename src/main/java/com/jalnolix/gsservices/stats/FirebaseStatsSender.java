/*
 * Reports ad and item events to Firebase Analytics and pulls Firebase Remote Config to drive
 * further events. Each reporting callback sets the user ID, fills a Bundle and logs one or two
 * named events, and any exception is caught and logged; many callbacks have empty bodies. The
 * remote config path starts at createRemoteConfig or OnResume and passes a time throttle. It then
 * waits for an activity, fetches and activates on the UI thread, and ends in
 * onRemoteConfigFetched, which turns pred_ keys into events for chosen senders and bonus_ keys
 * into bonus calls. lastFetchTime is the state this path carries across calls.
 */
package com.jalnolix.gsservices.stats;

import android.os.Bundle;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

class FirebaseStatsSender extends StatsSender {

    /**
     * Remote Config singleton, assigned in createRemoteConfig before the first fetch and used by
     * the fetch and by the completion handler.
     */
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Server time of the last fetch request, in whatever units GetServerTime returns; it starts at
     * 0, so the first throttle check measures against the whole server time.
     */
    private long lastFetchTime = 0;

    /**
     * Assigned once in the constructor; every logging method uses it inside a try, so a failure
     * there is logged, not thrown.
     */
    private FirebaseAnalytics analytics;

    public FirebaseStatsSender(GSServices gsInstance) {
        super(Stats.SENDER_FIREBASE);
        try {
            analytics = FirebaseAnalytics.getInstance(gsInstance.GetContext());
            CreateFilter(gsInstance, "firebase_filter");
            GSLogger.d("FirebaseStatsSender: Firebase inited");
        } catch (Exception ignored) {
            GSLogger.d("FirebaseStatsSender: Firebase failed to init: " + ignored.getMessage());
        }

        // Sits outside the try above, so remote config is created and a fetch requested even when
        // the analytics setup threw.
        createRemoteConfig();
    }

    @Override
    public void OnItemUsed(String userId, int connectionState, String gameSlot) {
        try {
            // The user ID is set again before each event, so the event carries the ID passed with
            // this call even if it changed since the last one.
            analytics.setUserId(userId);

            Bundle eventParams = new Bundle();
            // Only the game slot is reported; connectionState is not used.
            eventParams.putString("gameslot", gameSlot);
            analytics.logEvent("item_used", eventParams);

            GSLogger.d("Firebase: item_usedt");
        } catch (Exception ignored) {
            GSLogger.d("Firebase: failed: " + ignored.getMessage());
        }
    }

    @Override
    public void OnResume(int connectionState) {
        fetchRemoteConfigIfNeeded();
    }

    @Override
    public void OnSlotOnScreen(String userId, int connectionState, String gameSlot, String slotId, String bidderName, boolean canShow, boolean qualifies, boolean gotError) {
        try {
            analytics.setUserId(userId);

            Bundle eventParams = new Bundle();
            eventParams.putString("gameslot", gameSlot);
            eventParams.putString("slot", slotId);

            // The same Bundle is logged under two names, so each on-screen slot yields both
            // ad_prompt and gi_prompt; canShow, qualifies, gotError and bidderName are not
            // reported.
            analytics.logEvent("ad_prompt", eventParams);
            analytics.logEvent("gi_prompt", eventParams);
            GSLogger.d("Firebase: ad_prompt / gi_prompt");
        } catch (Exception ignored) {
            GSLogger.d("Firebase: failed: " + ignored.getMessage());
        }
    }

    @Override
    public void OnVideoFinished(String userId, int connectionState, String gameSlot, String slotId, String bidderName, boolean success, boolean clicked, String adId, String fid, String bidderToken, String lastNetwork) {
        // Only successful completions are reported; a failed video logs nothing, and clicked,
        // bidderToken and lastNetwork are never sent.
        if (success) {
            try {
                analytics.setUserId(userId);

                Bundle eventParams = new Bundle();
                eventParams.putString("gameslot", gameSlot);
                eventParams.putString("slot", slotId);
                eventParams.putString("net", bidderName);
                eventParams.putString("adid", adId);
                eventParams.putString("fid", fid);

                analytics.logEvent("gi_reward", eventParams);
                GSLogger.d("Firebase: gi_reward");
            } catch (Exception ignored) {
                GSLogger.d("Firebase: failed: " + ignored.getMessage());
            }
        }
    }

    @Override
    public void OnVideoStarted(String userId, int connectionState, String gameSlot, String slotId, String bidderName, String adId, String fid, String placement) {
        try {
            analytics.setUserId(userId);

            Bundle eventParams = new Bundle();
            eventParams.putString("gameslot", gameSlot);
            eventParams.putString("slot", slotId);
            eventParams.putString("net", bidderName);
            eventParams.putString("adid", adId);
            eventParams.putString("fid", fid);

            // Uses the same five keys as gi_reward in OnVideoFinished; placement is not reported.
            analytics.logEvent("gi_impression", eventParams);
            GSLogger.d("Firebase: gi_impression");
        } catch (Exception ignored) {
            GSLogger.d("Firebase: failed: " + ignored.getMessage());
        }
    }

    /**
     * Pause needs no Firebase call; only OnResume takes part in the remote config refresh.
     */
    @Override
    public void OnPause(int connectionState) {
    }


    @Override
    public void OnLogGIResult(int connectionState, int hasBid, int videoReady, int waitCount, int maxWait, int won, int statusOrdinal) {
        // nothing
    }

    /**
     * Logs a generic AdsEvent: attributes go in as strings and metrics as doubles, and unless
     * mRawData is set, each name, the event's own included, gets mPrefix and an underscore in
     * front. For example, prefix ads, event click, attribute net=x and metric time=2 give event
     * ads_click with ads_net="x" and ads_time=2.0.
     */
    @Override
    public void SendEvent(String userId, AdsEvent event) {
        try {
            analytics.setUserId(userId);

            Bundle eventParams = new Bundle();

            for (AdsEvent.Attribute attr : event.mAttributes) {
                String name = event.mRawData? attr.mName : event.mPrefix + "_" + attr.mName;
                eventParams.putString(name, attr.mValue);
                GSLogger.d(name + "=" + attr.mValue);
            }

            for (AdsEvent.Metric metric : event.mMetrics) {
                String name = event.mRawData? metric.mName : event.mPrefix + "_" + metric.mName;
                // Bundle keeps one value per key, so a metric with the same final name as an
                // attribute replaces that attribute's value.
                eventParams.putDouble(name, metric.mValue);
                GSLogger.d(name + "=" + metric.mValue);
            }

            String name = event.mRawData? event.mEventName : event.mPrefix + "_" + event.mEventName;
            analytics.logEvent(name, eventParams);
            GSLogger.d("Firebase: custom event: " + name);
        } catch (Exception ignored) {
            GSLogger.d("Firebase: failed: " + ignored.getMessage());
        }
    }

    /**
     * From here to OnRequestVideoFailed the callbacks have empty bodies, so these events are not
     * reported to Firebase by this sender.
     */
    @Override
    public void OnUserIDSet(String userId, String afid) {
    }

    @Override
    public void OnAFIDSet(String userId, String afid) {
    }

    @Override
    public void OnImpressionConfirm(String userId, int connectionState, String impressionId, String customData0, String customData1, String customData2, int success) {

    }

    @Override
    public void OnInitAds(int connectionState, String keysHash) {
    }

    @Override
    public void OnInit(String userId, String afid, int connectionState, String sdkVersion) {
    }

    @Override
    public void OnInsentiveShown(String userId, int connectionState, String adId, String fid) {
    }

    /**
     * Empty, so a Flush requested by StatsFilter after sending has no effect on this sender.
     */
    @Override
    public void Flush() {
    }

    @Override
    public void OnPrerollPlayed(String userId, int connectionState, String prerollFileName) {
    }

    @Override
    public void OnAuctionCompleted(String userId, int connectionState, String slotId, String adType, String bidders, String winnerName, float completeTime) {
    }

    @Override
    public void OnAuctionStarted(String userId, int connectionState, String slotId, String adType, String bidders) {
    }

    @Override
    public void OnAuctionFailed(String userId, int connectionState, String slotId, String adType, String bidders) {
    }

    @Override
    public void OnAuctionTimedout(String userId, int connectionState, String slotId, String adType, String missedBidders) {
    }

    @Override
    public void OnBidderFailed(String userId, int connectionState, String slotId, String bidderName, String reason) {
    }

    @Override
    public void OnRequestVideo(String userId, int connectionState, String slotId, String bidderName, AdsRequestPersonalizedEnum requestPersonalized) {
    }

    @Override
    public void OnRequestVideoCompleted(String userId, int connectionState, String slotId, String bidderName, String adId, String fid, AdsRequestPersonalizedEnum requestPersonalized) {
    }

    @Override
    public void OnPurchase(String userId, String originalJson, String signature, String price, String currency, String sku, int amount, boolean validated, boolean sandbox) {
    }

    @Override
    public void OnRequestVideoFailed(String userId, int connectionState, String slotId, String bidderName, String reason, String adId, String fid, AdsRequestPersonalizedEnum requestPersonalized) {
    }


    // --- remote config

    public void createRemoteConfig() {
        // Obtains the singleton and triggers the first throttled fetch; an exception here is only
        // logged as a warning.
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            fetchRemoteConfigIfNeeded();
            GSLogger.d("FirebaseStatsSender: CreateRemoteConfig: remote config was created and fetch was requested");
        } catch (Exception ignored) {
            GSLogger.w("FirebaseStatsSender: CreateRemoteConfig: exception on creating and fetching remote config: " + ignored.getMessage());
        }
    }

    /**
     * Called from construction and from every resume; returns early unless at least fetch_min_time
     * (default 60) has passed on the server clock since the last request. With the default, a
     * request at 1000 followed by a resume at 1030 is skipped, while one at 1060 goes ahead.
     */
    public void fetchRemoteConfigIfNeeded() {
        // limit how often the remote config is fetched (e.g. on every resume)
        if (gsServices.GetServerTime() - lastFetchTime < gsServices.GetSettings().GetSettingInt("fetch_min_time", 60)) {
            return;
        }

        // Recorded when the request is made, not when it succeeds, so a failed fetch still holds
        // off the next attempt for the full gap.
        lastFetchTime = gsServices.GetServerTime();

        // In test builds the minimum fetch interval drops to 60 seconds, and the same flag later
        // makes fetchRemoteConfig ask for a cache expiration of 0.
        boolean developerMode = (AdsSettings.IS_TEST == 1);
        if (developerMode) {
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(60)
                    .build();
            // The returned Task is not waited on before the fetch is scheduled.
            remoteConfig.setConfigSettingsAsync(configSettings);
            GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: set minimum fetch interval to 60 seconds as being in developer mode");
        }

        // Hands the wait-and-fetch step to GSAsync instead of calling it inline, since
        // runFetchOnUiThread can block in a one-second sleep loop until an activity exists.
        new GSAsync(() -> runFetchOnUiThread(developerMode));
    }

    /**
     * Completion handler for fetch plus activate; on success it logs every key, then handles the
     * pred_ and bonus_ prefixes, and on failure it logs only the exception message or a fallback
     * text.
     */
    private void onRemoteConfigFetched(Task task) {
        if (task.isSuccessful()) {
            GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: remote config fetched");

            Map<String, FirebaseRemoteConfigValue> allValues = remoteConfig.getAll();
            for (String key : allValues.keySet()) {
                GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: '" + key + "' = '" + Objects.requireNonNull(allValues.get(key)).asString() + "'");
            }

            try {
                // Each pred_ key names an event, and its value is a comma-separated list of sender
                // IDs that should receive it.
                Set<String> keys = remoteConfig.getKeysByPrefix("pred_");
                GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: got predicted events: " + keys.size());

                for (String key : keys) {
                    // A failure on one key is logged, and the loop moves on to the next key.
                    try {
                        String value = remoteConfig.getString(key);

                        // The last value seen for each key is kept as a local setting so an
                        // unchanged value is not sent again on every fetch.
                        String setting_name = "firebase_remote_config_" + key;
                        boolean is_actual = false;

                        if (gsServices.IsLocalSettingPresent(setting_name)) {
                            String result = gsServices.GetLocalSettingString(setting_name, "");

                            if (value.equals(result)) {
                                GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: got event: '" + key + "' with '" + value + "' which is equal to locally cached, do nothing");
                                is_actual = true;
                            }
                        }

                        if (!is_actual) {
                            GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: got event: '" + key + "' with '" + value + "' which differs from a cached one '" + gsServices.GetLocalSettingString(setting_name, "") + "'");
                            // Example: pred_payer with value 1,3 sends an AdsEvent named
                            // pred_payer to senders 1 and 3 and caches 1,3; a later fetch with 1,3
                            // does nothing, while a change to 1 sends it again. Pieces are not
                            // trimmed, so 1, 3 yields a second ID with a leading space.
                            String[] sendersIDs = value.split(",");
                            gsServices.GetStats().SendEventTo(new AdsEvent(key), sendersIDs);
                            // Cached only after SendEventTo returns, so if sending throws the key
                            // stays uncached and is retried on the next successful fetch.
                            gsServices.SetSetting(setting_name, value);
                        }
                    } catch (Exception ignored) {
                        GSLogger.w("FirebaseStatsSender: FetchRemoteConfig: exception on parsing remote config: " + ignored.getMessage());
                    }
                }

                // bonus_ keys have no cache here, so each successful fetch hands every present
                // bonus key and its value to OnIncomingBonus again.
                Set<String> bonus_keys = remoteConfig.getKeysByPrefix("bonus_");
                for (String key : bonus_keys) {
                    try {
                        String value = remoteConfig.getString(key);
                        gsServices.OnIncomingBonus(key, value);
                    } catch (Exception ignored) {
                        GSLogger.w("FirebaseStatsSender: FetchRemoteConfig: Failed to parse bonuses: " + ignored.getMessage());
                    }
                }
            } catch (Exception ignored) {
                GSLogger.w("FirebaseStatsSender: FetchRemoteConfig: Failed to parse remove config: " + ignored.getMessage());
            }
        } else {
            Exception e = task.getException();
            GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: Remote config failed: " + ((e == null) ? "unknown (no exception)" : e.getMessage()));
        }
    }

    /**
     * Polls once a second, with no limit, until GSServices has an activity, then posts the fetch
     * to that activity's UI thread; an exception from sleep is logged and waiting continues.
     */
    private void runFetchOnUiThread(boolean forRemoteCallback) {
        while (gsServices.GetActivity() == null) {
            try {
                GSLogger.d("FirebaseStatsSender: FetchRemoteConfig: waiting for activity to be present (GSServices.Init() call) for 1 more second...");
                Thread.sleep(1000);
            } catch (Exception e) {
                GSLogger.w("FirebaseStatsSender: FetchRemoteConfig: something is wrong during waiting for an activity: " + e.getMessage());
            }
        }

        try {
            gsServices.GetActivity().runOnUiThread(() -> fetchRemoteConfig(forRemoteCallback));
        } catch (Exception ignored) {
            GSLogger.e("FirebaseStatsSender: FetchRemoteConfig: Cannot run ui thread to settle loading enabled, exception: " + ignored.getMessage());
        }
    }

    /**
     * Fetches with the cache expiration from GSSettings, or 0 in developer mode so cached values
     * are not reused, and activates the values only when the fetch succeeded; both outcomes reach
     * onRemoteConfigFetched.
     */
    private void fetchRemoteConfig(boolean developerMode) {
        long cacheExpiration = GSSettings.REMOTE_CONFIG_CACHE;

        if (developerMode) {
            cacheExpiration = 0;
        }

        // The listener is bound to the current activity, so the Tasks API removes it when that
        // activity stops and a result arriving after that is not handled.
        remoteConfig.fetch(cacheExpiration).onSuccessTask(unused -> remoteConfig.activate()).addOnCompleteListener(gsServices.GetActivity(), this::onRemoteConfigFetched);
    }

}
