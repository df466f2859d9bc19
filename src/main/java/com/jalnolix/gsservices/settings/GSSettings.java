/*
 * Keeps the latest settings JSON, saves it through the services' encoded-file storage under
 * SETTINGS_CACHE and reloads it at construction, so earlier values are available before any
 * network load. Typed getters read keys from that object and return a default or null when the key
 * is absent or cannot be converted. offline starts true and turns false only when
 * OnSettingsUpdated supplies new settings, even if a cache was loaded. The public static fields
 * hold debug flags and file names; only SETTINGS_CACHE is used here.
 */
package com.jalnolix.gsservices.settings;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.utils.GSLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSSettings {
    static public boolean mDebugMirrorEvents = false;
    static public boolean mDebugLogging = false;
    static public boolean TEST_VIDEOS = false;
    static public String TEST_VIDEOS_URL = "";
    static public int REMOTE_CONFIG_CACHE = 60;
    static public String SETTINGS_CACHE = "gi.setts";

    static public String PUBLIC_KEY = "";
    static public String TRAF_FILENAME = "gi.traf";

    private GSServices services;
    /**
     * Null until a cache read or server update succeeds; each keyed getter checks for null first.
     */
    private JSONObject settings;

    private boolean offline;

    public GSSettings(GSServices services) {
        this.services = services;

        // Stays true even when the cache loads, because cached values are not counted as online
        // data.
        offline = true;
        this.settings = null;
        loadCache();

        if (settings != null) {
            // Cached overrides are applied right away, so AdsSettings reflects the last known
            // values before a fresh response arrives.
            AdsSettings.LoadOverrides(settings);
        }
    }


    /**
     * Any exception, such as a missing file or invalid JSON, is only logged and leaves settings
     * null.
     */
    private void loadCache() {
        try {
            String content = services.LoadEncodedFile(SETTINGS_CACHE);
            settings = new JSONObject(content);
            GSLogger.d("Loaded cached settings: " + content);
        } catch (Exception e) {
            GSLogger.d("Failed to load cached settings: " + e.getMessage());
        }
    }

    /**
     * Writes the full JSON text under SETTINGS_CACHE, replacing the previous cache.
     */
    private void saveCache() {
        services.SaveEncodedFile(SETTINGS_CACHE, settings.toString());
        GSLogger.d("Saved cached settings: " + settings.toString());
    }

    /**
     * A present value that org.json cannot convert to int is logged and gives defaultVal.
     */
    public int GetSettingInt(String key, int defaultVal) {
        if (settings != null && settings.has(key)) {
            try {
                return settings.getInt(key);
            } catch (Exception e) {
                GSLogger.e("GetSettingInt: trying to get existing '" + key + "' with exception: " + e.getMessage());
            }
        }
        return defaultVal;
    }

    /**
     * Tries a JSON object first, then a string holding JSON text: for example, the string value
     * "{\"a\":1}" is parsed into an object. Otherwise it logs the raw value and returns null.
     */
    public JSONObject GetSettingJSON(String key) {
        if (settings != null && settings.has(key)) {
            try {
                return settings.getJSONObject(key);
            } catch (JSONException e) {
                GSLogger.w("GetSettingJSON: trying to get an existing setting '" + key + "' with exception: " + e.getMessage());

                // The value may be stored as a JSON string
                try {
                    String strRes = settings.getString(key);
                    return new JSONObject(strRes);
                } catch (JSONException e1) {
                    GSLogger.w("GetSettingJSON: trying to get '" + key + "', cannot process as string: " + e1.getMessage());
                }
            } catch (Exception e) {
                GSLogger.e("GetSettingJSON: trying to get '" + key + "' with exception: " + e.getMessage());
            }

            // Reached only when both attempts fail; the raw value is read just for the log
            // message.
            try {
                Object res = settings.get(key);
                GSLogger.e("GetSettingJSON: trying to get '" + key + "' and cannot handle an existing value: '" + res);
            } catch (JSONException e) {
                GSLogger.e("GetSettingJSON: trying to print error for handling '" + key + "' but failed with an exception: '" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Unlike GetSettingJSON, the string fallback runs after any exception from getJSONArray, not
     * only after a JSONException.
     */
    public JSONArray GetSettingJSONArray(String key) {
        if (settings != null && settings.has(key)) {
            try {
                return settings.getJSONArray(key);
            } catch (Exception e) {
                GSLogger.w("GetSettingJSONArray: trying to get an existing setting '" + key + "' with an exception: " + e.getMessage());
            }
            try {
                String strRes = settings.getString(key);
                return new JSONArray(strRes);
            } catch (JSONException e) {
                GSLogger.w("GetSettingJSONArray: trying to get an existing setting '" + key + "', cannot process it as a string: " + e.getMessage());
            }

            try {
                Object res = settings.get(key);
                GSLogger.e("GetSettingJSONArray: trying to get an existing setting '" + key + "' and cannot handle an existing value: '" + res);
            } catch (JSONException e) {
                GSLogger.e("GetSettingJSONArray: trying to print error for handling '" + key + "' but failed with an exception: '" + e.getMessage());
            }
        }
        return null;
    }

    public long GetSettingLong(String key, long defaultVal) {
        if (settings != null && settings.has(key)) {
            try {
                return settings.getLong(key);
            } catch (Exception e) {
                GSLogger.e("GetSettingLong: trying to get existing '" + key + "' with exception: " + e.getMessage());
            }
        }
        return defaultVal;
    }



    public String GetSettingString(String key, String defaultVal) {
        if (settings != null && settings.has(key)) {
            try {
                return settings.getString(key);
            } catch (Exception e) {
                GSLogger.e("GetSettingString: trying to get existing '" + key + "' with exception: " + e.getMessage());
            }
        }
        return defaultVal;
    }

    public boolean IsOffline() {
        return offline;
    }

    public boolean IsSettingPresent(String key) {
        return (settings != null && settings.has(key));
    }

    /**
     * Replaces the whole object instead of merging, so keys missing from a new response, even an
     * incremental one, disappear from the getters and from the cache.
     */
    public void OnSettingsUpdated(JSONObject settings) {
        this.settings = settings;

        offline = false;

        saveCache();
    }

    /**
     * Returns the stored object itself, or null before any load, so a caller's changes are seen by
     * the getters until the next update.
     */
    public JSONObject GetSettingJSON() {
        try {
            return settings;
        } catch (Exception e) {
            return null;
        }
    }
}
