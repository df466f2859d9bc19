// Stand-in for Crashlytics (the Fabric kit). There is no crash report server here: the user id, the keys,
// the log lines and the logged exceptions are kept in memory (and logged), where a test or run can read them.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    private static String sUserIdentifier = null;
    private static final Map<String, Object> sKeys = new HashMap<>();
    private static final List<String> sLog = new ArrayList<>();
    private static final List<Throwable> sExceptions = new ArrayList<>();

    public static synchronized void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public static synchronized void setInt(String key, int value) {
        sKeys.put(key, value);
    }

    public static synchronized void setString(String key, String value) {
        sKeys.put(key, value);
    }

    public static synchronized void log(String message) {
        sLog.add(message);
        // Also written to logcat here; the kit's log(String) only adds it to the crash report.
        Log.i(TAG, message);
    }

    public static synchronized void logException(Throwable throwable) {
        sExceptions.add(throwable);
        Log.w(TAG, "logged exception", throwable);
    }

    public static synchronized String getUserIdentifier() {
        return sUserIdentifier;
    }

    public static synchronized Map<String, Object> getKeys() {
        return new HashMap<>(sKeys);
    }

    public static synchronized List<String> getLog() {
        return new ArrayList<>(sLog);
    }

    public static synchronized List<Throwable> getExceptions() {
        return new ArrayList<>(sExceptions);
    }
}
