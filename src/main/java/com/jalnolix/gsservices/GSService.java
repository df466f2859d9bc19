/*
 * Defines the callback contract a pluggable service implements to receive lifecycle, attribution,
 * settings, session, event and user-data notifications from the services core. Every method except
 * IsInitialized has an empty default body, so an implementation overrides only the callbacks it
 * needs.
 */
package com.jalnolix.gsservices;

import android.app.Activity;
import android.content.Intent;

import com.jalnolix.gsservices.stats.AdsEvent;

import java.util.Map;

import org.json.JSONObject;

public interface GSService {
    default void IncomingEvent(AdsEvent event) {}

    /**
     * The only abstract member, so every implementation must report its own readiness because
     * there is no default to fall back on.
     */
    boolean IsInitialized();

    default void LoadingEnabled(boolean value) {}

    default void OnActivityResult(int requestCode, int resultCode, Intent data) {}

    default void OnConversionFailed(String error) {}

    default void OnConversionLoaded(Map<String, String> conversionData) {}

    default void OnEventSent(String name, AdsEvent event) {}

    default void OnIncomingBonus(String packageName, String bonus) {}

    default void OnInsentive(JSONObject data) {}

    default void OnIntegrationActive(String service, JSONObject state) {}

    default void OnInternetAvailable() {}

    default void OnNewSession() {}

    default void OnPause(Activity activity) {}

    default void OnPrerollEnabled(String service) {}

    default void OnResume(Activity activity) {}

    default void OnSettingsFailed(String error) {}

    default void OnSettingsUpdated() {}

    default void OnUserUpdated() {}

    default void SetAFID(String afid) {}

    default void SetDaysSinceInstall(int days) {}

    default void SetUserCountry(String country) {}

    default void SetUserID(String userId) {}

    default void SetUserIap(boolean isPaying) {}

    default void SetUserOrganic(boolean isOrganic) {}
}
