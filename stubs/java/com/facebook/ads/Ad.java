// Stand-in for Audience Network's Ad: any loaded ad, passed back to listeners.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    boolean isAdLoaded();

    void destroy();
}
