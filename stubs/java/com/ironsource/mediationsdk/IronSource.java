// Stand-in for IronSource's IronSource: activity lifecycle and consent as the AdMob mediation passes them.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    private static boolean consent;
    private static Activity resumedActivity;

    public static void onResume(Activity activity) {
        resumedActivity = activity;
    }

    public static void onPause(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    public static void setConsent(boolean consentGiven) {
        consent = consentGiven;
    }
}
