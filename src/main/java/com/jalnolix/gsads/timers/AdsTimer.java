/*
 * Limits how often ads may show per named placement within a day-long window. Each Placement holds
 * a list of per-show waits in seconds: the next show needs timings[shownCount] seconds since
 * lastWindow, and once all entries are used the placement waits until a day has passed since
 * firstWindow. A placement may name a timer group, which is another placement whose rules, wait
 * and count it also obeys; Shown counts on the group too. Counters are saved to a JSON file in the
 * cache directory, and PlacementsRegistered restores them. Rules and timings come from the
 * "timers" settings.
 */
package com.jalnolix.gsads.timers;

import android.content.Context;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages ad display timers, using Placements
 */
public class AdsTimer {

    private GSAds ads;
    /**
     * Window length in seconds, 86400, compared against GetTime, which also counts in seconds.
     */
    private long dayLength;
    private Map<String, Placement> placements;

    /**
     * Waits used by the GAMEPLAY_SMALL strategy. Entry i is the minimum number of seconds after
     * the previous show before show i+1 in a window, so the array length caps the shows per
     * window.
     */
    private final int[] gameplayTimings = new int[]{
            0, 0,
            60, 0,
            420, 0,
            1680, 0,
            5100, 0,
            13560, 0,
            33540, 0,
            32040};

    /**
     * Waits used by the GS_INHOUSE strategy, read the same way as gameplayTimings.
     */
    private final int[] inhouseTimings = new int[]{
            0, 3600, 7200, 10800};
    /**
     * Local override set by SetTimerSettings; null means the "timers" setting is used instead.
     */
    private JSONObject timerSettings;

    public AdsTimer(GSAds ads) {
        super();

        this.ads = ads;
        placements = new HashMap<String, Placement>();
        dayLength = 60 * 60 * 24;
        timerSettings = null;
    }

    private void loadPlacements(Context context) {

        try {
            File infile = new File(context.getCacheDir().getAbsolutePath(), "gsads_timers.txt");

            BufferedReader reader = new BufferedReader(new FileReader(infile));

            String data = "";
            String line;

            // Lines are joined without separators, which is enough for the single-line JSON that
            // savePlacements writes.
            while ((line = reader.readLine()) != null) {
                data += line;
            }

            GSLogger.d("Readed placements data: " + data);
            reader.close();

            JSONArray placementsjson = (new JSONObject(data)).getJSONArray("placements");
            for (int j = 0; j < placementsjson.length(); ++j) {
                JSONObject placem = placementsjson.getJSONObject(j);

                // Saved counters go only to placements already registered, so registration must
                // come before PlacementsRegistered; unknown ids in the file are ignored.
                Placement pl = GetPlacement(placem.getString("id"));
                if (pl != null) {
                    pl.shownCount = placem.getInt("vc");
                    pl.firstWindow = placem.getLong("fw");
                    pl.lastWindow = placem.getLong("lw");
                }
            }
        } catch (Exception e) {
            // A missing file on first run ends here and leaves registered placements at zero
            // counts.
            GSLogger.d("Failed to read cache list: " + e.getMessage());
        }
    }

    private void savePlacements(Context context) {
        try {
            JSONObject saved = new JSONObject();
            JSONArray arr = new JSONArray();

            // Every placement is written, timer-group placements included, and the file is
            // overwritten each time.
            for (Map.Entry<String, Placement> me : placements.entrySet()) {
                JSONObject placement = new JSONObject();
                placement.put("id", me.getValue().name);
                placement.put("vc", me.getValue().shownCount);
                placement.put("fw", me.getValue().firstWindow);
                placement.put("lw", me.getValue().lastWindow);
                arr.put(placement);
            }
            saved.put("placements", arr);

            GSLogger.d("Saving placements: " + saved.toString());

            File ofile = new File(context.getCacheDir().getAbsolutePath(), "gsads_timers.txt");

            PrintWriter writer = new PrintWriter(new FileOutputStream(ofile, false));
            writer.println(saved.toString());
            writer.close();

        } catch (Exception e) {
            GSLogger.d("Failed to save adstimers: " + e.getMessage());
        }
    }

    /**
     * Whether placement can be placed right this second
     *
     * @param placementName placement name
     * @return true/false
     */
    public boolean CanShow(String placementName) {
        boolean result = false;

        // A placement can show only when its own rules and its group's rules pass and its wait,
        // which includes the group's wait, is zero or less.
        if (!Qualify(placementName)) {
            return false;
        }

        if (GetTimeToNext(placementName) <= 0) {
            result = true;
        }

        return result;
    }

    /**
     * Ensure placement exists, created if not
     *
     * @param placementName Unique placement name
     */
    public void EnsurePlacement(String placementName) {
        if (GetPlacement(placementName) != null) {
            GSLogger.d("Placement already registered: " + placementName);
            return;
        }

        // A placement created only as a timer group gets the GAMEPLAY_SMALL timings until its own
        // settings entry replaces them.
        RegisterPlacement(placementName, AdPlacementStrategy.GAMEPLAY_SMALL, null);
    }

    public Placement GetPlacement(String placementName) {
        if (placements.containsKey(placementName)) {
            return placements.get(placementName);
        }

        return null;
    }

    public LinkedList<AdPlacementRule> GetPlacementRules(String placementName) {
        LinkedList<AdPlacementRule> result = new LinkedList<AdPlacementRule>();

        Placement pl = GetPlacement(placementName);
        if (pl != null) {
            // Returns a copy of the rule list, so changing the result does not change the
            // placement.
            result.addAll(pl.rules);
        }

        return result;
    }

    public long GetTime() {
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    /**
     * Gets time to next ad view. If zero then ad can be displayed right away
     *
     * @param placementName Unique placement name
     * @return Time in seconds to next ad view
     */
    public long GetTimeToNext(String placementName) {
        long result = 0;
        Placement p = GetPlacement(placementName);

        if (p != null) {
            long start_date = 0;
            if (p.timerGroup != null && !p.timerGroup.isEmpty()) {
                // Recursing into the group makes the result the larger of this placement's wait
                // and the group's wait.
                start_date = GetTimeToNext(p.timerGroup);
            }

            long sinceFirst = GetTime() - p.firstWindow;
            // Once a day has passed since the window's first show, counts are reset in memory.
            // firstWindow becomes 0, so the next Shown starts a new window at that time.
            if (sinceFirst >= dayLength) {
                p.shownCount = 0;
                p.firstWindow = 0;
                p.lastWindow = 0;
            }

            if (p.shownCount >= p.timings.size()) {
                // All shows for the window are used, so the wait runs to the end of the day from
                // firstWindow. For example, with firstWindow 1000 and now 51000, sinceFirst is
                // 50000 and the result is 36400 unless the group waits longer.
                result = Math.max(dayLength - sinceFirst, start_date);
            } else {
                long sinceLast = GetTime() - p.lastWindow;
                PlacementTiming pt = p.timings.get(p.shownCount);
                if (pt != null) {
                    // Example: with timings 0 and 60, one show so far and the last show 20 seconds
                    // ago, pt.seconds is 60 and the result is 40, or the group's wait if that is
                    // larger.
                    if (sinceLast >= pt.seconds) {
                        result = start_date;
                    } else {
                        result = Math.max(pt.seconds - sinceLast, start_date);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Gets time to next ad view. Differs from regular GetTimeToNext that it always gets full time for next ad
     *
     * @param placementName Unique placement name
     * @return Time in seconds to next ad view
     */
    public long GetTimeToNextFull(String placementName) {
        long result = 0;
        Placement p = GetPlacement(placementName);

        if (p != null) {
            long start_date = 0;
            if (p.timerGroup != null && !p.timerGroup.isEmpty()) {
                start_date = GetTimeToNextFull(p.timerGroup);
            }

            long sinceFirst = GetTime() - p.firstWindow;
            if (sinceFirst >= dayLength) {
                p.shownCount = 0;
                p.firstWindow = 0;
                p.lastWindow = 0;
            }

            // Unlike GetTimeToNext, this returns the whole day or the whole per-show wait, not the
            // part still remaining.
            if (p.shownCount >= p.timings.size()) {
                result = dayLength;
            } else {
                long sinceLast = GetTime() - p.lastWindow;
                PlacementTiming pt = p.timings.get(p.shownCount);
                if (sinceLast >= pt.seconds) {
                    result = start_date;
                } else {
                    result = Math.max(pt.seconds, start_date);
                }
            }
        }

        return result;
    }

    /**
     * Gets settings json. It is gs settings key "timers", or locally set settings
     *
     * @param settings gameservices settings
     * @return JSONObject with current settings
     */
    public JSONObject GetTimerSettings(GSSettings settings) {
        // The local override wins unless the block_timer_settings setting is non-zero.
        if (timerSettings != null && settings.GetSettingInt("block_timer_settings", 0) == 0)
            return timerSettings;

        return settings.GetSettingJSON("timers");
    }

    /**
     * Gets amount of views for today
     *
     * @param placementName Unique Placement name
     * @return Amount of views for today within this placement.
     */
    public int GetTodayAmount(String placementName) {
        Placement p = GetPlacement(placementName);
        if (p != null) {
            return p.shownCount;
        }

        return 0;
    }

    /**
     * Gets total allowed number of views for placement
     *
     * @param placementName Unique Placement name
     * @return Total amount of views
     */
    public int GetTotalAmount(String placementName) {
        Placement p = GetPlacement(placementName);
        if (p != null) {
            // Without a group, the total is the number of timings. With a group, it is the smaller
            // of that and the group's total; for example, 4 timings under a group with 3 gives 3.
            int unlimite = 9999;
            if (p.timerGroup != null && !p.timerGroup.isEmpty()) {
                unlimite = GetTotalAmount(p.timerGroup);
            }

            return Math.min(unlimite, p.timings.size());
        }

        return 0;
    }

    /**
     * Cheat prevention: every timer still waiting more than 10 seconds is cut down to about 10 seconds
     */
    public void OnCheat() {
        for (Map.Entry<String, Placement> me : placements.entrySet()) {
            // Placements already within 10 seconds of their next show are left alone.
            if (GetTimeToNext(me.getValue().name) <= 10) {
                continue;
            }

            if (me.getValue().shownCount >= me.getValue().timings.size()) {
                // Moving firstWindow back to one day minus 10 seconds leaves 10 seconds of window
                // wait; the other branch does the same with lastWindow and the current per-show
                // wait.
                me.getValue().firstWindow = GetTime() - dayLength + 10;
            } else {
                me.getValue().lastWindow = GetTime() - me.getValue().timings.get(me.getValue().shownCount).seconds + 10;
            }
        }
    }

    public void OnSettingsUpdated() {
        // Iterates over a snapshot because loadSettings can call EnsurePlacement, which adds to
        // the placements map.
        List<Placement> iterable_placements = new ArrayList<Placement>(placements.values());

        for (int i = 0; i < iterable_placements.size(); ++i) {
            iterable_placements.get(i).loadSettings(this, ads.GetServices().GetSettings());
        }
    }

    public void PlacementsRegistered() {
        loadPlacements(ads.GetContext());
    }

    /**
     * Whether user fills rules for the placement to display ad
     *
     * @param placementName placement name
     * @return true/false
     */
    public boolean Qualify(String placementName) {
        Placement pl = GetPlacement(placementName);

        if (pl != null) {
            // A placement fails when its group's rules fail; a name with no registered Placement
            // also gives false.
            if (pl.timerGroup != null && !pl.timerGroup.isEmpty()) {
                if (!Qualify(pl.timerGroup))
                    return false;
            }

            return pl.qualifies(ads.GetUser());
        }

        return false;
    }

    /**
     * Register placement with local timing
     *
     * @param placementName unique placement name
     * @param timings       Ad timings, measured in seconds from last shown ad
     */
    public void RegisterPlacement(String placementName, AdPlacementStrategy strategy, int[] timings) {
        if (GetPlacement(placementName) != null) {
            GSLogger.d("Placement already registered: " + placementName);
            return;
        }

        // Both named strategies replace the passed array, so the timings argument is read only for
        // other strategies.
        if (strategy == AdPlacementStrategy.GAMEPLAY_SMALL)
            timings = gameplayTimings;

        if (strategy == AdPlacementStrategy.GS_INHOUSE)
            timings = inhouseTimings;

        GSLogger.d("Registering placement: " + placementName + " with strategy: " + strategy);

        Placement p = new Placement();
        p.name = placementName;
        p.shownCount = 0;
        p.firstWindow = 0;
        p.lastWindow = 0;
        p.timings = new LinkedList<PlacementTiming>();

        for (int i = 0; i < timings.length; ++i) {
            PlacementTiming pt = new PlacementTiming();
            pt.seconds = timings[i];
            p.timings.add(pt);
        }

        placements.put(placementName, p);
        // loadSettings replaces the default rules and timings when the settings hold an entry
        // under this placement's name.
        p.loadSettings(this, ads.GetServices().GetSettings());
    }

    /**
     * Set custom timer settings as json with same format as the gameservices "timers" setting
     *
     * @param json
     */
    public void SetTimerSettings(JSONObject json) {
        timerSettings = json;
        // Setting an override reloads the rules and timings of every registered placement.
        OnSettingsUpdated();
    }

    /**
     * Registed that ad was shown
     *
     * @param placementName Unique placement name
     */
    public void Shown(String placementName) {
        Placement p = GetPlacement(placementName);
        if (p != null) {
            // A show more than a day after the window start begins a new window at the current
            // time, with the count reset.
            if (GetTime() - p.firstWindow >= dayLength) {
                p.firstWindow = GetTime();
                p.shownCount = 0;
            }

            p.lastWindow = GetTime();
            p.shownCount++;

            // The show is counted on the group as well. The file is written once, by the last
            // placement in the group chain, and it holds all placements.
            if (p.timerGroup != null && !p.timerGroup.isEmpty()) {
                Shown(p.timerGroup);
            } else {
                GSLogger.d("Saving placements");
                savePlacements(ads.GetContext());
            }
        } else {
            GSLogger.d("Unknown placement: " + placementName);
        }
    }
}
