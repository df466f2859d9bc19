// Stand-in for Twitter Kit's TwitterCore (a Fabric kit): the app's auth config and the session manager.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {
    private static TwitterCore sInstance = null;

    private final TwitterAuthConfig authConfig;
    /**
     * Kept only in memory, unlike Twitter Kit, which persists sessions across app restarts.
     */
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
        synchronized (TwitterCore.class) {
            sInstance = this;
        }
    }

    public static synchronized TwitterCore getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Must start Twitter Kit with Fabric.with() first");
        }
        return sInstance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
