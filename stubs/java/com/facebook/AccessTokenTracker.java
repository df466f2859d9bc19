// Stand-in for the Facebook SDK's AccessTokenTracker: starts tracking when made and is told
// by the AccessToken stand-in each time the current token changes.
package com.facebook;

public abstract class AccessTokenTracker {
    private boolean tracking = false;

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (AccessToken.class) {
            if (!tracking) {
                AccessToken.sTrackers.add(this);
                tracking = true;
            }
        }
    }

    public void stopTracking() {
        synchronized (AccessToken.class) {
            AccessToken.sTrackers.remove(this);
            tracking = false;
        }
    }
}
