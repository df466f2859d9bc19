// Stand-in for the Facebook SDK's FacebookSdk: initialises from the app's own manifest
// (meta-data com.facebook.sdk.ApplicationId), keeps the SDK flags the code sets and
// recognises the request codes that the Facebook stand-ins use for activity results.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";
    private static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";
    private static final int CALLBACK_REQUEST_CODE_OFFSET = 0xface;
    private static final int MAX_REQUEST_CODE_RANGE = 100;

    private static volatile boolean sInitialized = false;
    private static volatile Context sContext = null;
    private static volatile String sApplicationId = null;
    private static volatile boolean sDebugEnabled = false;
    private static volatile boolean sAdvertiserIdCollectionEnabled = true;
    private static final Set<LoggingBehavior> sLoggingBehaviors = new HashSet<>();

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (sInitialized) {
            return;
        }
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A missing com.facebook.sdk.ApplicationId entry just leaves the id null and gets logged
        // here, while the real SDK throws a FacebookException when no app id is set.
        sApplicationId = readApplicationId(sContext);
        sInitialized = true;
        Log.d(TAG, "initialised, application id: " + sApplicationId);
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static String getSdkVersion() {
        return "stand-in";
    }

    public static void setIsDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (sLoggingBehaviors) {
            sLoggingBehaviors.add(behavior);
        }
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        sAdvertiserIdCollectionEnabled = enabled;
    }

    public static int getCallbackRequestCodeOffset() {
        return CALLBACK_REQUEST_CODE_OFFSET;
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= CALLBACK_REQUEST_CODE_OFFSET
                && requestCode < CALLBACK_REQUEST_CODE_OFFSET + MAX_REQUEST_CODE_RANGE;
    }

    private static String readApplicationId(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData == null || metaData.get(APPLICATION_ID_PROPERTY) == null) {
                return null;
            }
            return String.valueOf(metaData.get(APPLICATION_ID_PROPERTY));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
