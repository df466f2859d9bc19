/*
 * Manages an optional A/B test mode that is honoured only while GSServices still reports that it
 * is waiting for initialization. Enabling the mode can pause settings loading. It also starts a
 * background worker that polls for attribution data for about sixteen seconds and copies the
 * install date, channel and campaign into a parameters JSON. The worker then waits for an activity
 * and, on the UI thread, saves those parameters and resumes loading. Parameters and tags are
 * cached in local settings across launches and are guarded by one lock that the worker also takes.
 * Typed getters read experiment values from the received settings and fall back to defaults.
 */
package com.jalnolix.gsservices.abtest;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Map;

import org.json.JSONObject;

public class GSABTestManager {
    private GSServices mServices;

    /**
     * Written only by SetABTestEnabled and read without taking the lock.
     */
    private boolean mABTestEnabled = false;
    private JSONObject mABTestParamsJSON;
    private final Object mABTestDataLock = new Object();
    /**
     * Serves both as the worker's countdown in seconds and as a started flag: any value other than
     * the initial 15.0 means a worker has already begun counting down.
     */
    private float mABTestAFWaitingTimeout = 15.0f;
    private String mABTestTags = "";

    /**
     * Restores tags and parameters cached by earlier runs; an empty or malformed cached string
     * leaves the parameters as an empty object, never null.
     */
    public GSABTestManager(GSServices services) {
        mServices = services;
        synchronized (mABTestDataLock) {
            mABTestTags = mServices.GetLocalSettingString("ab_test_tags", "");
            mABTestParamsJSON = new JSONObject();
            try {
                String ABTestParamsStr = mServices.GetLocalSettingString("ab_test_params", "");
                if (!ABTestParamsStr.isEmpty())
                    mABTestParamsJSON = new JSONObject(ABTestParamsStr);
            } catch (Exception exc) {
                GSLogger.e("GSABTestManager: Cannot unpack AB test params into JSON object: " + exc.getMessage());
            }
        }
    }

    /**
     * With the test off, loading is allowed; with it on, loading is allowed only when the
     * parameters object is non-empty, for example when it holds parameters saved by a previous
     * run.
     */
    public boolean GetABTestAllowSettingsLoading() {
        boolean allowSettingsLoading = !mABTestEnabled;
        synchronized (mABTestDataLock) { if (mABTestEnabled && mABTestParamsJSON.length() != 0) allowSettingsLoading = true; }
        return allowSettingsLoading;
    }

    public boolean GetABTestEnabled() {
        return mABTestEnabled;
    }

    public String GetABTestParams() {
        synchronized (mABTestDataLock) { return mABTestParamsJSON.toString(); }
    }

    /**
     * Returns defValue when the test is off, settings are absent, the key is missing, or the value
     * cannot be read as a double.
     */
    public double GetABTestSettingDouble(String settingName, double defValue) {
        JSONObject abTestSettings = GetABTestSettingsJSON();
        if (abTestSettings != null) {
            if (abTestSettings.has(settingName)) {
                try {
                    return abTestSettings.getDouble(settingName);
                } catch (Exception exc) {
                    GSLogger.e("GSABTestManager: GetABTestSettingDouble: exception during '" + settingName + "' param extraction from ab test config: " + exc.getMessage());
                }
            } else {
                GSLogger.w("GSABTestManager: GetABTestSettingDouble: setting '" + settingName + "' is missing in ab test config, returning null");
            }
        }
        return defValue;
    }

    /**
     * Same fallback rules as the double getter, reading the value as an int.
     */
    public int GetABTestSettingInt(String settingName, int defValue) {
        JSONObject abTestSettings = GetABTestSettingsJSON();
        if (abTestSettings != null) {
            if (abTestSettings.has(settingName)) {
                try {
                    return abTestSettings.getInt(settingName);
                } catch (Exception exc) {
                    GSLogger.e("GSABTestManager: GetABTestSettingInt: exception during '" + settingName + "' param extraction from ab test config: " + exc.getMessage());
                }
            } else {
                GSLogger.w("GSABTestManager: GetABTestSettingInt: setting '" + settingName + "' is missing in ab test config, returning null");
            }
        }
        return defValue;
    }

    /**
     * Unlike the typed getters there is no default: null is returned in every failure case.
     */
    public Object GetABTestSettingObject(String settingName) {
        JSONObject abTestSettings = GetABTestSettingsJSON();
        if (abTestSettings != null) {
            if (abTestSettings.has(settingName)) {
                try {
                    return abTestSettings.get(settingName);
                } catch (Exception exc) {
                    GSLogger.e("GSABTestManager: GetABTestSettingObject: exception during '" + settingName + "' param extraction from ab test config: " + exc.getMessage());
                }
            } else {
                GSLogger.w("GSABTestManager: GetABTestSettingObject: setting '" + settingName + "' is missing in ab test config, returning null");
            }
        }
        return null;
    }

    /**
     * Same fallback rules as the double getter, reading the value as a string.
     */
    public String GetABTestSettingString(String settingName, String defValue) {
        JSONObject abTestSettings = GetABTestSettingsJSON();
        if (abTestSettings != null) {
            if (abTestSettings.has(settingName)) {
                try {
                    return abTestSettings.getString(settingName);
                } catch (Exception exc) {
                    GSLogger.e("GSABTestManager: GetABTestSettingString: exception during '" + settingName + "' param extraction from ab test config: " + exc.getMessage());
                }
            } else {
                GSLogger.w("GSABTestManager: GetABTestSettingString: setting '" + settingName + "' is missing in ab test config, returning null");
            }
        }
        return defValue;
    }

    /**
     * Yields the experiment_properties object only when the test is enabled and settings have
     * arrived; otherwise it logs why and returns null, which the getters above treat as a miss.
     */
    public JSONObject GetABTestSettingsJSON() {
        if (GetABTestEnabled()) {
            GSSettings settings = mServices.GetSettings();
            if (settings != null) {
                JSONObject json = settings.GetSettingJSON("experiment_properties");
                if (json != null) {
                    return json;
                } else {
                    GSLogger.w("GSABTestManager: GetABTestSettingsJSON: a/b test settings aren't present, returning null");
                }
            } else {
                GSLogger.w("GSABTestManager: GetABTestSettingsJSON: trying to get settings while they aren't received, returning null");
            }
        } else {
            GSLogger.w("GSABTestManager: GetABTestSettingsJSON: trying to get settings while a/b test is disabled, returning null");
        }
        return null;
    }

    public String GetABTestTags() {
        synchronized (mABTestDataLock) { return mABTestTags; }
    }

    /**
     * Takes the tags from freshly received settings and saves them for the constructor to read on
     * the next launch; GetSettings is dereferenced directly, so it must return non-null when this
     * is called.
     */
    public void OnSettingsUpdated() {
        synchronized (mABTestDataLock) {
            mABTestTags = mServices.GetSettings().GetSettingString("tags", "");
            mServices.SetSetting("ab_test_tags", mABTestTags);
            GSLogger.d("GSABTestManager: OnSettingsUpdated: ab test tags updated: " + mABTestTags);
        }
    }

    /**
     * Has an effect only while GSServices is still waiting; after that, settings are already
     * loading and the call is ignored.
     */
    public void SetABTestEnabled(boolean enable) {
        if (!mServices.IsWaiting()) {
            GSLogger.w("GSABTestManager: SetABTest: GSServices.Init() was already called so settings are already loading, skip AB test configuring");
            return;
        }

        GSLogger.d("GSABTestManager: SetABTest: " + mABTestEnabled + " -> " + enable);

        mABTestEnabled = enable;

        // Computed once here and captured by the worker below, so the later re-enable happens only
        // if this call actually disabled loading.
        boolean allowSettingsLoading = GetABTestAllowSettingsLoading();
        GSLogger.d("GSABTestManager: SetABTest: enable settings loading: " + allowSettingsLoading);
        if (!allowSettingsLoading) mServices.SetLoadingEnabled(false);

        if (mABTestEnabled) {
            boolean abTestWaitingTimeoutWasStarted;
            synchronized (mABTestDataLock) {
                // Read under the lock because the worker decrements the same field.
                abTestWaitingTimeoutWasStarted = (mABTestAFWaitingTimeout != 15.0f);
            }

            if (!abTestWaitingTimeoutWasStarted) {
                // Runs off the calling thread so the waits below do not block it.
                new GSAsync(() -> {
                    // waiting for conversion or timeout...
                    Map<String, String> conversionData;
                    boolean bTimeout = false;
                    // Polls once a second. The counter starts at 15.0 and the timeout fires when
                    // it drops below zero, which is after the sixteenth decrement, so the wait
                    // lasts about sixteen seconds.
                    while (true) {
                        conversionData = mServices.GetConversionData();
                        if (conversionData != null) {
                            GSLogger.d("GSABTestManager: SetABTest: conversion signal arrived"); break;
                        }

                        try {
                            GSLogger.d("GSABTestManager: SetABTest: waiting for conversion data for 1 more second...");
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            GSLogger.w("GSABTestManager: SetABTest: something is wrong during waiting: " + e.getMessage());
                        }

                        synchronized (mABTestDataLock) { mABTestAFWaitingTimeout -= 1.0f; if (mABTestAFWaitingTimeout < 0.0f) { bTimeout = true; GSLogger.w("GSABTestManager: SetABTest: timeout reached..."); } }
                        if (bTimeout) break;
                    }

                    // unpacking conversion data
                    if (conversionData != null) {
                        // Reached only when attribution arrived; after a timeout, the parameters
                        // keep only what the constructor loaded from the cache.
                        synchronized (mABTestDataLock) {
                            try {
                                // Keeps the first ten characters of install_time; a shorter value
                                // throws, is caught below, and also skips the channel and campaign
                                // keys that follow.
                                if (conversionData.containsKey("install_time")) mABTestParamsJSON.put("install_date", conversionData.get("install_time").substring(0, 10));
                                if (conversionData.containsKey("media_source")) mABTestParamsJSON.put("install_channel", conversionData.get("media_source"));
                                if (conversionData.containsKey("campaign")) mABTestParamsJSON.put("install_campaign", conversionData.get("campaign"));
                            } catch (Exception exc) {
                                GSLogger.e("GSABTestManager: SetABTest: cannot update ab test params json: " + exc.getMessage());
                            }
                        }
                    }

                    // waiting for GSServices.Init()...
                    while (mServices.GetActivity() == null) {
                        try {
                            GSLogger.d("GSABTestManager: SetABTest: waiting for activity to be present (GSServices.Init() call) for 1 more second...");
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            GSLogger.w("GSABTestManager: SetABTest: something is wrong during waiting for an activity: " + e.getMessage());
                        }
                    }

                    // The activity wait above has no timeout, so this point is reached only once
                    // GSServices has an activity; the parameter save and the loading re-enable
                    // then run on that activity's UI thread.
                    try {
                        mServices.GetActivity().runOnUiThread(() -> {
                            synchronized (mABTestDataLock) {
                                // Saved under the same key the constructor reads, so the next
                                // launch can start with these parameters.
                                mServices.SetSetting("ab_test_params", mABTestParamsJSON.toString());
                            }
                            // enabling settings loading
                            if (!allowSettingsLoading) mServices.SetLoadingEnabled(true);
                        });
                    } catch (Exception e) {
                        // If scheduling fails, this worker does not re-enable loading that was
                        // disabled earlier.
                        GSLogger.e("GSABTestManager: SetABTest: Cannot run ui thread to settle loading enabled, exception: " + e.getMessage());
                    }
                });
            } else {
                GSLogger.w("GSABTestManager: SetABTest: async waiting was already started, do nothing");
            }
        }
    }
}
