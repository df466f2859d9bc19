// Stand-in for the Play Licensing Library's LicenseChecker. There is no Play Store licence
// server here, and this stand-in is that server: it always refuses. Every check answers
// dontAllow(Policy.NOT_LICENSED) on the main thread; there is no way to make it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private final String publicKey;
    private boolean destroyed = false;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = encodedPublicKey;
    }

    /**
     * Policy unused; the library allows at once if the policy allows.
     */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (LicenseChecker.this) {
                    if (destroyed) {
                        return;
                    }
                }
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
        destroyed = true;
    }
}
