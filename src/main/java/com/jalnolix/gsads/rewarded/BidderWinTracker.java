/*
 * Keeps a per-bidder daily win count in the app's shared preferences, under keys built from the
 * bidder's prefix, together with the day that count belongs to. loadWins restores both values and
 * zeroes the count when the stored day differs from currentDay. onWon adds one and persists.
 * Subclasses supply currentDay and the Bidder methods.
 */
package com.jalnolix.gsads.rewarded;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSLogger;

/**
 * Tracks ad wins for bidders.
 */
abstract public class BidderWinTracker implements Bidder {

    /**
     * Count of wins for the day held in winsDay; loadWins sets it to zero when the day changes.
     */
    private int wins;
    private int winsDay;
    private String prefix;

    public BidderWinTracker(String newprefix) {
        super();
        prefix = newprefix;
    }

    abstract public int currentDay();

    synchronized public void loadWins(Context context) {
        try {
            SharedPreferences shared_prefs = context.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE);
            // Missing keys default to 0, so a first run starts with no wins on day 0.
            wins = shared_prefs.getInt(prefix + "gi_wins", 0);
            winsDay = shared_prefs.getInt(prefix + "gi_wins_day", 0);

            int day = this.currentDay();
            // Example: a stored day of 5 with currentDay returning 6 resets the count to 0. The
            // new day is set only in memory and is written on the next saveWins.
            if (winsDay != day) {
                wins = 0;
                winsDay = this.currentDay();
            }
        } catch (Exception e) {
            GSLogger.w("Failed to load wins: " + e.getMessage());
        }
    }

    public void onWon(Context context) {
        wins++;
        try {
            saveWins(context);
        } catch (Exception e) {
            GSLogger.w("Failed OnWon: " + e.getMessage());
        }
    }

    synchronized public void saveWins(Context context) {
        try {
            SharedPreferences shared_prefs = context.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = shared_prefs.edit();
            editor.putInt(prefix + "gi_wins", wins);
            editor.putInt(prefix + "gi_wins_day", winsDay);
            editor.commit();
        } catch (Exception e) {
            GSLogger.w("Failed to save wins: " + e.getMessage());
        }
    }

    public int getWins() {
        return wins;
    }
}
