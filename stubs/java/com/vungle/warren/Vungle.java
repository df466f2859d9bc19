// Stand-in for the Vungle SDK: initialises for an app id whose valid placements are those the
// app's configuration holds (see setValidPlacements), loads blank ads for them and plays them
// (start, viewed, rewarded, end), each callback on the main thread.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class Vungle {
    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    private static final Set<String> validPlacements = new LinkedHashSet<>();
    private static final Set<String> loaded = new HashSet<>();
    private static boolean initialized;

    /** The placements configured for the app on the Vungle dashboard; a test sets them. */
    public static synchronized void setValidPlacements(Collection<String> placements) {
        validPlacements.clear();
        validPlacements.addAll(placements);
    }

    /**
     * Any non-empty app id succeeds and onAutoCacheAdAvailable is never called, whereas Vungle
     * checks the id with its servers and reports its auto-cached placement.
     */
    public static void init(final String appId, Context context, final InitCallback callback) {
        post(() -> {
            if (appId == null || appId.isEmpty()) {
                callback.onError(new VungleException(VungleException.VUNGLE_NOT_INTIALIZED));
                return;
            }
            initialized = true;
            callback.onSuccess();
        });
    }

    public static synchronized Collection<String> getValidPlacements() {
        return new LinkedHashSet<>(validPlacements);
    }

    public static synchronized boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        post(() -> {
            if (!initialized) {
                callback.onError(placementId, new VungleException(VungleException.VUNGLE_NOT_INTIALIZED));
                return;
            }
            synchronized (Vungle.class) {
                if (!validPlacements.contains(placementId)) {
                    callback.onError(placementId, new VungleException(VungleException.PLACEMENT_NOT_FOUND));
                    return;
                }
                loaded.add(placementId);
            }
            callback.onAdLoad(placementId);
        });
    }

    /**
     * The config is ignored and every callback fires at once, with completed true and no click,
     * instead of following what the user does.
     */
    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final boolean ready;
        synchronized (Vungle.class) {
            ready = loaded.remove(placementId);
        }
        post(() -> {
            if (!ready) {
                callback.onError(placementId, new VungleException(VungleException.AD_UNABLE_TO_PLAY));
                return;
            }
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
            callback.onAdRewarded(placementId);
            callback.onAdEnd(placementId, true, false);
            callback.onAdEnd(placementId);
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
