// Stand-in for Fabric's Kit: a library (Twitter Kit, Crashlytics) that Fabric is started with.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    // Called once when Fabric starts with this kit.
    protected void onStart(Context context) {
    }
}
