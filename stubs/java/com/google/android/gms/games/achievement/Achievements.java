// Stand-in for Google Play Games' Achievements API. There is no Play Games server here: unlocked
// achievement ids are kept (getUnlocked), and the achievements screen is an Intent the app starts.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Achievements {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final Set<String> unlocked = new LinkedHashSet<>();

    public Achievements() {
    }

    public void unlock(GoogleApiClient client, String id) {
        client.checkConnected();
        synchronized (unlocked) {
            unlocked.add(id);
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        client.checkConnected();
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    public Set<String> getUnlocked() {
        synchronized (unlocked) {
            return new LinkedHashSet<>(unlocked);
        }
    }

    public void clear() {
        synchronized (unlocked) {
            unlocked.clear();
        }
    }
}
