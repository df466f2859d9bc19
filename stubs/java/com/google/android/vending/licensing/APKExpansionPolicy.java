// Stand-in for the Play Licensing Library's APKExpansionPolicy: holds the expansion-file URLs a
// licensed response would carry. The licence server stand-in never answers "licensed", so there
// are none.
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class APKExpansionPolicy implements Policy {
    private final Obfuscator obfuscator;
    private final List<String> expansionUrls = new ArrayList<>();

    public APKExpansionPolicy(Context context, Obfuscator obfuscator) {
        this.obfuscator = obfuscator;
    }

    public synchronized void resetPolicy() {
        expansionUrls.clear();
    }

    public synchronized int getExpansionURLCount() {
        return expansionUrls.size();
    }

    public synchronized String getExpansionURL(int index) {
        return index >= 0 && index < expansionUrls.size() ? expansionUrls.get(index) : null;
    }
}
