// Stand-in for Firebase Remote Config. The values the Firebase console would serve are put by a
// test or run (setServerValues); fetch() takes them, activate() makes them the active ones.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> server = new HashMap<>();
    private Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public synchronized void setServerValues(Map<String, String> values) {
        server.clear();
        server.putAll(values);
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings configSettings) {
        settings = configSettings;
        return new Task<>(null, null);
    }

    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        // Copies the server values on every call, ignoring both the interval argument and the
        // stored settings; the library reuses values fetched within the minimum fetch interval
        // instead of fetching again.
        fetched = new HashMap<>(server);
        return new Task<>(null, null);
    }

    public synchronized Task<Boolean> activate() {
        boolean changed = !active.equals(fetched);
        active.clear();
        active.putAll(fetched);
        return new Task<>(changed, null);
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (Map.Entry<String, String> e : active.entrySet()) all.put(e.getKey(), new FirebaseRemoteConfigValue(e.getValue()));
        return all;
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : active.keySet()) if (key.startsWith(prefix)) keys.add(key);
        return keys;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return (value != null) ? value : "";
    }
}
