/*
 * Holds one user's identity and targeting properties, split into dedicated fields and two
 * key-to-value maps of custom integer and string properties. Each custom-property setter stores
 * the value and then calls GSServices.OnUserUpdated, so every change is pushed out as it happens.
 * Paying and big-purchase flags are also written to a local settings store, but only after
 * UpdatePropertiesFromCache has run once; saves requested before then are skipped. That method
 * reads the stored flags and the last payment time back and hands them to GSServices.
 */
package com.jalnolix.gsservices;

import com.jalnolix.gsservices.utils.GSLogger;

import java.util.HashMap;
import java.util.Map;

public class User {
    public static final String TAG = "User";

    // Property names.
    public static final String PROPERTY_BIG_IAP              = "g_big_iap";
    public static final String PROPERTY_COUNTRY              = "g_country";
    public static final String PROPERTY_DAYS_SINCE_INSTALL   = "g_days_since_install";
    public static final String PROPERTY_DAYS_SINCE_PAYMENT   = "g_days_since_pay";
    public static final String PROPERTY_IS_ORGANIC           = "g_is_organic";
    public static final String PROPERTY_IS_PAYING            = "g_is_paying";
    public static final String PROPERTY_LAST_PAY_TIMESTAMP   = "g_last_pay_timestamp";
    public static final String PROPERTY_SESSION_NUM          = "g_session_num";
    public static final String PROPERTY_SUBSCRIBTIONS        = "g_subscription";
    public static final String PROPERTY_USER_ID              = "g_user_id";
    public static final String PROPERTY_USER_LEVEL           = "g_user_level";

    /**
     * Settings group name passed with TAG as the first two arguments of every local read and write
     * in this class.
     */
    private final String settingsName = "gi.cp";

    private final GSServices services;

    /**
     * Stays false until UpdatePropertiesFromCache finishes; while false, SetUserIap and SetBigIap
     * change the in-memory property but do not persist it, so an early value cannot overwrite the
     * stored one before it has been read.
     */
    private boolean propertiesCached = false;

    // Properties names to values maps.
    protected Map<String, Integer>    customIntProperties    = new HashMap<String, Integer>();
    /**
     * Both maps are returned as-is by GetProperties and GetStringProperties, so callers share and
     * can mutate this live state.
     */
    protected Map<String, String>     customStringProperties = new HashMap<String, String>();

    // Device ID used by server.
    private String deviceId;

    // Advertising ID
    private String advid;

    // AppsFlyer ID
    private String afid;

    // User country, got from server.
    private String serverCountry;

    // Whether the user is organic, got from server.
    private boolean serverOrganic;

    // Whether the user had IAPs, got from user.
    private boolean userIap = false;

    // Whether the user is organic, got from user.
    private boolean userOrganic = true;

    // User id, setup by developer.
    private String userId = "";

    // Days since install calculated from server or app config.
    private int daysSinceInstall = 0;

    // User country, got from user.
    private String userCountry = "";

    /**
     * The device id is loaded or created through GSServices during construction, so the services
     * object must already be able to do that; the advertising and AppsFlyer ids start empty and
     * are filled in later by their setters.
     */
    public User(GSServices gsServices) {
        deviceId = gsServices.CreateOrLoadDevID();
        advid = "";
        afid = "";
        services = gsServices;
        GSLogger.d(TAG + ": Constructor: dev id = " + deviceId);
    }

    public String GetADVID() {
        return advid;
    }
    public String GetAFID() {
        return afid;
    }
    /**
     * Returns 0 for a key that was never set, so an unset property and an explicit 0 look the
     * same.
     */
    public int GetCustomPropertyInt(String key) {
        Integer value = customIntProperties.get(key);
        if (value == null) {
            return 0;
        }

        return value.intValue();
    }
    /**
     * Same convention for strings: an unset key reads as the empty string.
     */
    public String GetCustomPropertyString(String key) {
        String value = customStringProperties.get(key);
        if (value == null) {
            return "";
        }

        return value;
    }
    public int GetDaysSinceInstall() {
        return daysSinceInstall;
    }
    public String GetDeviceID() {
        return deviceId;
    }
    public Map<String, Integer> GetProperties() {
        return customIntProperties;
    }
    public String GetServerCountry() {
        return serverCountry;
    }
    public boolean GetServerOrganic() {
        return serverOrganic;
    }
    public Map<String, String> GetStringProperties() {
        return customStringProperties;
    }
    public String GetUserCountry() {
        return userCountry;
    }
    public String GetUserID() {
        return userId;
    }
    public boolean GetUserIap() {
        return userIap;
    }
    public boolean GetUserOrganic() {
        return userOrganic;
    }
    public void SaveLastPayTimestamp(long timestamp) {
        services.SaveLocalSetting(settingsName, TAG, PROPERTY_LAST_PAY_TIMESTAMP, String.valueOf(timestamp));
    }
    public void SetADVID(String value) {
       advid = value;
    }
    public void SetAFID(String value) {
        afid = value;
    }
    /**
     * Stored as 1 or 0; it updates no field of its own, only the custom property and, once caching
     * has run, the local setting.
     */
    public void SetBigIap(boolean value) {
        SetCustomProperty(PROPERTY_BIG_IAP, value ? 1 : 0);

        if (propertiesCached) {
            services.SaveLocalSetting(settingsName, TAG, PROPERTY_BIG_IAP, String.valueOf(value ? 1 : 0));
        }
    }
    /**
     * Every int setter funnels through here; an existing key is overwritten, and OnUserUpdated
     * fires on every call even when the value is unchanged.
     */
    public void SetCustomProperty(String key, int value) {
        customIntProperties.put(key, value);
        GSLogger.d(TAG + ": SetCustomProperty: '" + key + "' = " + value);
        services.OnUserUpdated();
    }
    /**
     * Keeps the dedicated field and the custom property in step, so GetDaysSinceInstall and the
     * property map report the same number.
     */
    public void SetDaysSinceInstall(int value) {
        daysSinceInstall = value;
        SetCustomProperty(PROPERTY_DAYS_SINCE_INSTALL, value);
    }
    public void SetDaysSincePayment(int value) {
        SetCustomProperty(User.PROPERTY_DAYS_SINCE_PAYMENT, value);
    }
    public void SetServerData(String countryValue, boolean organicValue) {
        serverCountry = countryValue;
        serverOrganic = organicValue;
    }
    public void SetSessionNum(int value) {
        SetCustomProperty(PROPERTY_SESSION_NUM, value);
    }
    public void SetSubscription(boolean isSubscribed) {
        SetCustomProperty(PROPERTY_SUBSCRIBTIONS, isSubscribed ? 1 : 0);
    }
    /**
     * Passing a String resolves to the string overload at the end of the class, so the country
     * lands in the string map, not the int map.
     */
    public void SetUserCountry(String value) {
        userCountry = value;
        SetCustomProperty(PROPERTY_COUNTRY, value);
    }
    /**
     * Also goes to the string map, under g_user_id.
     */
    public void SetUserID(String value) {
        userId = value;
        SetCustomProperty(PROPERTY_USER_ID, value);
    }
    /**
     * The field, the 1/0 custom property and, after caching, the persisted flag are all updated
     * together.
     */
    public void SetUserIap(boolean value) {
        userIap = value;
        SetCustomProperty(PROPERTY_IS_PAYING, value ? 1 : 0);

        if (propertiesCached) {
            services.SaveLocalSetting(settingsName, TAG, PROPERTY_IS_PAYING, String.valueOf(value ? 1 : 0));
        }
    }
    public void SetUserLevel(int value) {
        SetCustomProperty(PROPERTY_USER_LEVEL, value);
    }
    public void SetUserOrganic(boolean value) {
        userOrganic = value;
        SetCustomProperty(PROPERTY_IS_ORGANIC, value ? 1 : 0);
    }
    /**
     * Restores the paying flag, the big purchase flag and the days since last payment from local
     * settings. Apart from userIap, these values are not stored here but handed to GSServices
     * through its With* methods rather than through this class's setters.
     */
    public void UpdatePropertiesFromCache() {
        GSLogger.d(TAG + ": UpdatePropertiesFromCache: start");

        try {
            // Whether the user is paying.
            int value = Integer.parseInt(services.GetLocalSettingString(settingsName, TAG, PROPERTY_IS_PAYING, "0"));

            userIap = (value == 1);
            services.WithIap(value == 1);

            // Whether the user had a big IAP.
            value = Integer.parseInt(services.GetLocalSettingString(settingsName, TAG, PROPERTY_BIG_IAP, "0"));
            services.WithBigIap(value == 1);

            // Time from last payment.
            long paytime = Long.parseLong(services.GetLocalSettingString(settingsName, TAG, PROPERTY_LAST_PAY_TIMESTAMP, "0"));

            // A zero timestamp means no payment time was ever saved, so no days-since-payment
            // value is reported.
            if (paytime != 0) {
                // Number of days since last payment.
                int days = (int)((System.currentTimeMillis() - paytime) / (1000L * 60 * 60 * 24));

                services.WithDaysSincePayment(days);
            }
        }
        catch (Exception e) {
            GSLogger.w(TAG + ": UpdatePropertiesFromCache: exception during loading: " + e.getMessage());
        }

        // Set even when loading failed, so later SetUserIap and SetBigIap calls start persisting
        // regardless.
        propertiesCached = true;
        GSLogger.d(TAG + ": UpdatePropertiesFromCache: finish");
    }

    public void SetCustomProperty(String key, String value) {
        customStringProperties.put(key, value);
        GSLogger.d(TAG + ": SetCustomProperty: '" + key + "' = '" + value + "'");
        services.OnUserUpdated();
    }
}
