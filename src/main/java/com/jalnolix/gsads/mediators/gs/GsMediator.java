/*
 * Entry point for in-house ads. It owns the AdCache, registers the in-house timer placement, and
 * restarts cache preparation on consent, session and connectivity events whenever the cache is not
 * ready; each auction slot gets a new GsBidder. It also keeps show counters in SharedPreferences:
 * daily per-id counts under "gi_shows_" keys and lifetime counts under "global_shows_", with
 * "gi_show_day" holding the day-of-month the daily counts belong to. Every count read or write
 * first runs resetDailyShowsIfNeeded, which zeroes the daily counts when that day changes.
 */
package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.g.LoadState;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.timers.AdPlacementStrategy;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Calendar;
import java.util.Map;

public class GsMediator implements GSAdsListener {
    private LoadState videoState;
    private String appId;
    private GSAds ads;
    private Activity activity;
    private AdCache cache;

    public GsMediator(Activity act, String id, GSAds ad) {
        appId = id;
        activity = act;
        videoState = LoadState.HAS_VIDEO;
        ads = ad;
        // ads is assigned before AdCache is built, since the cache starts preparing in its
        // constructor and its bid callbacks reach GSAds through this mediator.
        cache = new AdCache(this);
        ads.GetTimers().RegisterPlacement(AdsSettings.GS_TIMER_PLACEMENT, AdPlacementStrategy.GS_INHOUSE, null);
    }

    /**
     * Consent gates future loads and, when granted, starts one at once if nothing is ready;
     * withdrawing consent keeps an ad that is already loaded.
     */
    @Override
    public void setUserConsent(boolean consent) {
        cache.setCanLoad(consent);

        if (consent && !cache.isReady()) {
            cache.prepare();
        }
    }

    /**
     * The session and network callbacks all do the same thing; prepare itself also skips a LOADING
     * cache or one without consent.
     */
    @Override
    public void onSessionEnd() {
        if (!cache.isReady()) {
            cache.prepare();
        }
    }

    @Override
    public void OnInternetAvailable() {
        if (!cache.isReady()) {
            cache.prepare();
        }
    }

    @Override
    public void OnNewSession() {
        if (!cache.isReady()) {
            cache.prepare();
        }
    }

    @Override
    public void SetDaysSinceInstall(final int days) {

    }

    @Override
    public void SetUserCountry(String cnt) {

    }

    @Override
    public void SetUserID(String uid) {

    }

    @Override
    public void SetUserOrganic(boolean org) {

    }

    @Override
    public void SetUserIap(final boolean iap) {
    }

    @Override
    public String getSlotId() {
        return appId;
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Each call returns a new GsBidder whose id is appId.
     */
    @Override
    public Bidder getRewardedSlot(AdsSlot slot, String bidderId) {
        return new GsBidder(appId);
    }

    @Override
    public void showInterstitial(String placementId, AdsSlotInterstitial slot, AdsInterstitialType type) {

    }

    /**
     * The stored day is a day-of-month (1 to 31), so the default 0 triggers one pass on first use.
     * When it differs from today, every key starting with gi_shows_ is set to 0 and today is
     * stored, while global counts stay. Exceptions are swallowed so counting never fails its
     * callers.
     */
    void resetDailyShowsIfNeeded() {
        try {
            SharedPreferences data = activity.getSharedPreferences(AdsSettings.SHARED_FILE, 0);

            if (data.getInt("gi_show_day", 0) != getDayOfMonth()) {
                GSLogger.d("Should clear view cache");

                SharedPreferences.Editor editor = data.edit();
                Map<String, ?> found = data.getAll();

                for (Map.Entry<String, ?> i : found.entrySet()) {
                    if (i.getKey().startsWith("gi_shows_")) {
                        editor.putInt(i.getKey(), 0);
                    }
                }

                editor.putInt("gi_show_day", getDayOfMonth());
                editor.commit();

                GSLogger.d("Cleared views");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses Calendar.getInstance, so the day follows the default time zone and locale.
     */
    public int getDayOfMonth() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Example: with gi_shows_abc at 2 and global_shows_abc at 10 today, one call writes 3 and 11;
     * commit writes synchronously.
     */
    public void recordShow(String id) {
        resetDailyShowsIfNeeded();

        try {
            SharedPreferences data = activity.getSharedPreferences(AdsSettings.SHARED_FILE, 0);
            SharedPreferences.Editor editor = data.edit();

            editor.putInt("gi_shows_" + id, data.getInt("gi_shows_" + id, 0) + 1);
            editor.putInt("global_shows_" + id, data.getInt("global_shows_" + id, 0) + 1);
            // The day is rewritten with each show, so the next reset check compares against today.
            editor.putInt("gi_show_day", getDayOfMonth());
            editor.commit();

        } catch (Exception e) {
            GSLogger.w("Failed to save wins: " + e.getMessage());
        }
    }

    /**
     * With TEST_VIDEOS on, both count getters return 0 without reading storage; read failures also
     * give 0.
     */
    public int getInhouseShowCount(String id) {
        if (GSSettings.TEST_VIDEOS) return 0;
        resetDailyShowsIfNeeded();

        try {
            SharedPreferences data = activity.getSharedPreferences(AdsSettings.SHARED_FILE, 0);
            return data.getInt("gi_shows_" + id, 0);
        } catch (Exception e) {
            GSLogger.w("Failed to load wins: " + e.getMessage());
            return 0;
        }
    }

    public int getGlobalShowCount(String id) {
        if (GSSettings.TEST_VIDEOS) return 0;
        resetDailyShowsIfNeeded();

        try {
            SharedPreferences data = activity.getSharedPreferences(AdsSettings.SHARED_FILE, 0);
            return data.getInt("global_shows_" + id, 0);
        } catch (Exception e) {
            GSLogger.w("Failed to load wins: " + e.getMessage());
            return 0;
        }
    }

    public GSAds getAds() {
        return ads;
    }

    public String getAppId() {
        return appId;
    }

    public AdCache getCache() {
        return cache;
    }

}
