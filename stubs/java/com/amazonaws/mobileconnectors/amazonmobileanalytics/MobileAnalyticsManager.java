// Stand-in for AWS Mobile Analytics' MobileAnalyticsManager, under the ProGuard-obfuscated member
// names the code calls: a(Context, appId, poolId) = getOrCreateInstance, a(appId) = getInstance,
// a() = getEventClient, b() = getSessionClient, k = the Cognito credentials provider.
// There is no AWS server here: events stay in the EventClient, where a test reads them.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> instances = new HashMap<>();
    private final EventClient eventClient = new EventClient();
    private final SessionClient sessionClient = new SessionClient();
    public CognitoCachingCredentialsProvider k;

    private MobileAnalyticsManager(Context context, String poolId) {
        k = new CognitoCachingCredentialsProvider(context, poolId);
    }

    public static synchronized MobileAnalyticsManager a(Context context, String appId, String poolId) {
        MobileAnalyticsManager manager = instances.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager(context, poolId);
            instances.put(appId, manager);
        }
        return manager;
    }

    public static synchronized MobileAnalyticsManager a(String appId) {
        return instances.get(appId);
    }

    public EventClient a() {
        return eventClient;
    }

    public SessionClient b() {
        return sessionClient;
    }
}
