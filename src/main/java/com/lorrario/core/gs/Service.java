/*
 * Operations GameServices forwards to a game-services backend: lifecycle, achievements,
 * leaderboards and player queries; initialize's int is returned unchanged by GSInitialize.
 */
package com.lorrario.core.gs;

public interface Service {
    int initialize();
    void deInitialize();

    void unlockAchievement(String achId);
    void unlockIncrementalAchievement(String achId, int steps, int totalSteps, int unlockedSteps);

    void showAchievementsUI();

    void submitLeaderboardScore(String leaderboardId, long score);

    void showLeaderboardUI(String leaderboardId);
    void showLeaderboardsUI();

    boolean isSignedIn();
    boolean isGuest();

    String getPlayerId();
    String getPlayerName();
}
