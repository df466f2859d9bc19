// Stand-in for the Facebook SDK's Profile: the logged-in user's public profile, set by the
// LoginManager stand-in. Changing it tells every live ProfileTracker.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public final class Profile {
    private static Profile sCurrent = null;
    static final List<ProfileTracker> sTrackers = new ArrayList<>();

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        synchronized (Profile.class) {
            return sCurrent;
        }
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old;
        List<ProfileTracker> trackers;
        synchronized (Profile.class) {
            old = sCurrent;
            sCurrent = profile;
            trackers = new ArrayList<>(sTrackers);
        }
        // Only the very same object counts as unchanged here, while the SDK compares profiles with
        // equals, so an equal copy still notifies trackers.
        if (old == profile) {
            return;
        }
        for (ProfileTracker tracker : trackers) {
            tracker.onCurrentProfileChanged(old, profile);
        }
    }

    @Override
    public String toString() {
        return "{Profile id:" + id + " name:" + name + "}";
    }
}
