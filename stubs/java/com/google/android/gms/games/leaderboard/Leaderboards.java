// Stand-in for Google Play Games' Leaderboards API. There is no Play Games server here: the
// player's best score per leaderboard is kept (getScore), and the leaderboards screen is an
// Intent the app starts.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class Leaderboards {
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    private final Map<String, Long> bestScores = new HashMap<>();

    public Leaderboards() {
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        client.checkConnected();
        return new Intent(ACTION_SHOW_LEADERBOARDS);
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        client.checkConnected();
        synchronized (bestScores) {
            Long best = bestScores.get(leaderboardId);
            // Higher always wins here; Play Games leaderboards can rank lower scores first.
            if (best == null || score > best) {
                bestScores.put(leaderboardId, score);
            }
        }
    }

    // The best score submitted to a leaderboard, or null.
    public Long getScore(String leaderboardId) {
        synchronized (bestScores) {
            return bestScores.get(leaderboardId);
        }
    }

    public void clear() {
        synchronized (bestScores) {
            bestScores.clear();
        }
    }
}
