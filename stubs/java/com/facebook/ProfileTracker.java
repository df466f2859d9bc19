// Stand-in for the Facebook SDK's ProfileTracker: starts tracking when made and is told by the
// Profile stand-in each time the current profile changes.
package com.facebook;

public abstract class ProfileTracker {
    private boolean tracking = false;

    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        synchronized (Profile.class) {
            if (!tracking) {
                Profile.sTrackers.add(this);
                tracking = true;
            }
        }
    }

    public void stopTracking() {
        synchronized (Profile.class) {
            Profile.sTrackers.remove(this);
            tracking = false;
        }
    }
}
