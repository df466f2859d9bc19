// Stand-in for Google Play Games' Games entry point. There is no Play Games server here: the
// signed-in account is the first Google account on the device (AccountManager) unless a test or
// run set a local player (setLocalPlayer); the player id is made locally and stays the same for
// the same account, and the display name is the account's name before '@'.
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.video.Videos;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Videos Videos = new Videos();
    public static final Players Players = new Players();

    private static String sAccountName = null;
    private static Player sPlayer = null;

    private Games() {
    }

    // Test/run data: the signed-in account and its player.
    public static synchronized void setLocalPlayer(String accountName, String playerId, String displayName) {
        sAccountName = accountName;
        sPlayer = playerId != null ? new Player(playerId, displayName) : null;
    }

    public static String getCurrentAccountName(GoogleApiClient client) {
        client.checkConnected();
        return accountName(client);
    }

    static synchronized Player localPlayer(GoogleApiClient client) {
        if (sPlayer != null) {
            return sPlayer;
        }
        String account = accountName(client);
        String seed = account != null ? account : "local";
        long bits = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
        String playerId = "g" + Long.toString(bits & Long.MAX_VALUE);
        String name = account != null ? account.split("@")[0] : "Player";
        return new Player(playerId, name);
    }

    private static synchronized String accountName(GoogleApiClient client) {
        if (sAccountName != null) {
            return sAccountName;
        }
        Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
