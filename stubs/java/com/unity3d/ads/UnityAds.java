// Stand-in for Unity Ads: initialises for a game id, loads blank ads for placements and shows
// them (start, then completed), each callback on the main thread as the SDK delivers them.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    public enum UnityAdsInitializationError {
        INTERNAL_ERROR,
        INVALID_ARGUMENT
    }

    public enum UnityAdsLoadError {
        INITIALIZE_FAILED,
        INTERNAL_ERROR,
        INVALID_ARGUMENT,
        NO_FILL,
        TIMEOUT
    }

    public enum UnityAdsShowError {
        NOT_INITIALIZED,
        NOT_READY,
        INVALID_ARGUMENT,
        INTERNAL_ERROR
    }

    public enum UnityAdsShowCompletionState {
        SKIPPED,
        COMPLETED
    }

    private static boolean initialized;
    private static final Set<String> loaded = new HashSet<>();

    private UnityAds() {
    }

    /**
     * testMode is ignored and any non-empty game id succeeds, whereas Unity Ads checks the game id
     * with its servers.
     */
    public static void initialize(Context context, final String gameId, boolean testMode, final IUnityAdsInitializationListener listener) {
        post(() -> {
            if (gameId == null || gameId.isEmpty()) {
                listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "Game id is empty");
                return;
            }
            initialized = true;
            listener.onInitializationComplete();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        post(() -> {
            if (!initialized) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized");
                return;
            }
            if (placementId == null || placementId.isEmpty()) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "Placement id is empty");
                return;
            }
            synchronized (loaded) {
                loaded.add(placementId);
            }
            listener.onUnityAdsAdLoaded(placementId);
        });
    }

    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
        final boolean ready;
        synchronized (loaded) {
            ready = loaded.remove(placementId);
        }
        post(() -> {
            if (!initialized) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "Unity Ads is not initialized");
                return;
            }
            if (!ready) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement " + placementId + " is not ready");
                return;
            }
            // Reports start and COMPLETED at once and never calls onUnityAdsShowClick or gives
            // SKIPPED, whereas Unity Ads reports these as the user watches and acts.
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
