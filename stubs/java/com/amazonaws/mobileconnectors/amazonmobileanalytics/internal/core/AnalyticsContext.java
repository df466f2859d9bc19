// Stand-in for AWS Mobile Analytics' AnalyticsContext (obfuscated c() = getSystem): the app and
// device the events come from.
package com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.core;

import android.content.Context;

public class AnalyticsContext {
    public static class SystemInfo {
        public final Context context;

        SystemInfo(Context context) {
            this.context = context;
        }
    }

    private final SystemInfo system;

    public AnalyticsContext(Context context) {
        system = new SystemInfo(context);
    }

    public SystemInfo c() {
        return system;
    }
}
