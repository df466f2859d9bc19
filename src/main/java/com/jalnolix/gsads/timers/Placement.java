package com.jalnolix.gsads.timers;

import com.jalnolix.gsservices.User;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Placement {

    public List<AdPlacementRule> rules = new LinkedList<AdPlacementRule>();
    public List<PlacementTiming> timings;
    /**
     * Name of another placement whose limits and rules also apply. An empty string means no group.
     */
    public String timerGroup = "";
    public String name;
    /**
     * Shows in the current day window. It is the index into timings, and reaching timings.size()
     * blocks until the window ends.
     */
    public int shownCount;
    public long firstWindow; // time the first ad of the current window was shown
    public long lastWindow; // time the last ad was shown

    /**
     * whether user falls into placement rules
     *
     * @return true if user falls into condition from targeting
     */
    public boolean qualifies(User user) {
        // An empty rule list qualifies every user.
        for (AdPlacementRule r : rules) {
            if (!r.Qualify(user)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Configures placement from the timer settings
     *
     * @param settings GS settings
     */
    public void loadSettings(AdsTimer timer, GSSettings settings) {
        JSONObject settingsjs = timer.GetTimerSettings(settings);

        if (settingsjs != null) {
            try {

                GSLogger.d("Loading " + this.name + " placement rules");

                // Throws when there is no entry for this name, and then nothing changes.
                JSONObject js = settingsjs.getJSONObject(this.name);

                if (js.has("timergroup")) {
                    timerGroup = js.getString("timergroup");
                    // The group is set before the parts below are read, so it stays even if they
                    // fail.
                    timer.EnsurePlacement(timerGroup);
                }

                rules = new LinkedList<AdPlacementRule>();

                // "rules" is required. If it is missing, the old rules and timings stay.
                JSONArray rulesarr = js.getJSONArray("rules");

                for (int i = 0; i < rulesarr.length(); ++i) {
                    JSONObject js_property = rulesarr.getJSONObject(i);
                    AdPlacementRule rule = new AdPlacementRule(js_property.getString("p"), js_property.get("v"), js_property.getInt("e"));

                    rules.add(rule);

                    GSLogger.d("- " + rule.mProperty + " / " + rule.mValue + " / " + rule.mStrategy);
                }

                // A bad "timing" array leaves the new rules with the old timings. shownCount is
                // not reset, so a shorter list can leave it past the end, which counts as used up.
                timings = new LinkedList<PlacementTiming>();
                JSONArray prop = js.getJSONArray("timing");

                for (int i = 0; i < prop.length(); ++i) {
                    PlacementTiming pt = new PlacementTiming();
                    pt.seconds = prop.getInt(i);
                    timings.add(pt);
                }

            } catch (Exception e) {
                // keep whatever was loaded before the error
            }
        }
    }
}
