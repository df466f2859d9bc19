package com.jalnolix.gsads.mediators;

import android.app.Activity;

/**
 * Activity pause/resume forwarded to mediation helpers.
 */
public interface ActivityLifecycleListener {
    /**
     * The activity is passed on every call instead of being held.
     */
    void OnPause(Activity activity);

    void OnResume(Activity activity);
}
