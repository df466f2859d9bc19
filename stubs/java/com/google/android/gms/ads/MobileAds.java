// Stand-in for Google Mobile Ads' MobileAds: initialises the SDK (no mediation adapters here)
// and keeps the request configuration the app sets.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;

/**
 * Initialisation reports an empty adapter map, and getVersionString returns a fixed string rather
 * than the SDK version.
 */
public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final InitializationStatus status = new InitializationStatus(new HashMap<String, AdapterStatus>());
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static String getVersionString() {
        return "stand-in";
    }

    /**
     * Any configured test id makes this device a test device, whereas the SDK matches the device's
     * own id.
     */
    static boolean isTestDevice() {
        return !requestConfiguration.getTestDeviceIds().isEmpty();
    }
}
