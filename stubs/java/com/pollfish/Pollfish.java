// Stand-in for the Pollfish SDK: initialising with an api key receives a blank survey (or none
// without a key); showing it reports opened, completed and closed, each on the main thread.
package com.pollfish;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pollfish.builder.Params;
import com.pollfish.callback.SurveyInfo;

public class Pollfish {
    private static Params params;
    private static boolean present;

    public static void initWith(Activity activity, final Params p) {
        params = p;
        present = false;
        post(() -> {
            if (p.apiKey == null || p.apiKey.isEmpty()) {
                if (p.surveyNotAvailableListener != null) {
                    p.surveyNotAvailableListener.onPollfishSurveyNotAvailable();
                }
                return;
            }
            present = true;
            if (p.surveyReceivedListener != null) {
                p.surveyReceivedListener.onPollfishSurveyReceived(new SurveyInfo(0, 0));
            }
        });
    }

    public static boolean isPollfishPresent() {
        return present;
    }

    /**
     * Fires opened, completed and closed in a row with a zero-valued SurveyInfo and no survey
     * screen, unlike Pollfish, where completion waits for the user to answer the survey.
     */
    public static void show() {
        final Params p = params;
        if (p == null || !present) {
            return;
        }
        present = false;
        post(() -> {
            if (p.openedListener != null) {
                p.openedListener.onPollfishOpened();
            }
            if (p.surveyCompletedListener != null) {
                p.surveyCompletedListener.onPollfishSurveyCompleted(new SurveyInfo(0, 0));
            }
            if (p.closedListener != null) {
                p.closedListener.onPollfishClosed();
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
