// Stand-in for Audience Network's AdSettings: the test devices the app registers.
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new HashSet<>();

    public static void addTestDevice(String deviceIdHash) {
        synchronized (testDevices) {
            testDevices.add(deviceIdHash);
        }
    }

    public static boolean isTestMode() {
        synchronized (testDevices) {
            return !testDevices.isEmpty();
        }
    }
}
