// Stand-in for Fabric (io.fabric.sdk.android), the host Twitter Kit 1.x and Crashlytics are started with.
// There is no Fabric service here: it starts the kits it is given and keeps them.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static final List<Kit> sKits = new ArrayList<>();

    /**
     * Unlike Fabric's, this with returns nothing.
     */
    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            if (!sKits.contains(kit)) {
                sKits.add(kit);
                kit.onStart(context);
            }
        }
    }

    // The kits Fabric was started with.
    public static synchronized List<Kit> getKits() {
        return new ArrayList<>(sKits);
    }
}
