// Stand-in for the Helpshift SDK's Core. There is no Helpshift service here: it records how the
// game installed Helpshift (keys, domain, app id, config) and the push token it registered,
// where a test reads them. As the SDK, it installs only into an Application.
package com.helpshift;

import android.app.Application;
import android.content.Context;

import com.helpshift.support.Support;

public final class Core {
    private static Support sProvider = null;
    private static String sApiKey = null;
    private static String sDomain = null;
    private static String sAppId = null;
    private static InstallConfig sInstallConfig = null;
    private static String sDeviceToken = null;

    private Core() {
    }

    public static synchronized void init(Support provider) {
        sProvider = provider;
    }

    public static synchronized void install(Application application, String apiKey, String domainName, String appId,
                                            InstallConfig config) {
        if (sProvider == null) {
            throw new IllegalStateException("Core.init() must come before Core.install()");
        }
        if (application == null) {
            throw new IllegalArgumentException("Core.install() needs the app's Application");
        }
        sApiKey = apiKey;
        sDomain = domainName;
        sAppId = appId;
        sInstallConfig = config;
    }

    public static synchronized void registerDeviceToken(Context context, String deviceToken) {
        sDeviceToken = deviceToken;
    }

    public static synchronized boolean isInstalled() {
        return sInstallConfig != null;
    }

    public static synchronized String getApiKey() {
        return sApiKey;
    }

    public static synchronized String getDomain() {
        return sDomain;
    }

    public static synchronized String getAppId() {
        return sAppId;
    }

    public static synchronized InstallConfig getInstallConfig() {
        return sInstallConfig;
    }

    public static synchronized String getDeviceToken() {
        return sDeviceToken;
    }
}
