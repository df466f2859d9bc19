/*
 * Turns analytics events into incentive ads: loadHooks builds Hook rules from the "hooks" settings
 * array and groups them by event name, and onEvent checks each incoming event against the rules
 * stored under its name. The first rule that passes the readiness check, its per-id show limits
 * and its attribute and metric conditions makes the listener show either a remote URL displayer or
 * a cached video displayer, and no later rule is tried. A listener and a mediator must both be set
 * before onEvent does anything. The public hooks map is the state shared by loading and matching.
 */
package com.jalnolix.gsads;

import com.jalnolix.gsads.mediators.gs.CachedVideoDisplayer;
import com.jalnolix.gsads.mediators.gs.GsMediator;
import com.jalnolix.gsads.mediators.gs.RemoteUrlDisplayer;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HookManager {

    /**
     * One trigger rule; attributes, metrics and metricModes stay null when the config entry omits
     * them, and metricModes is parallel to metrics by index.
     */
    public class Hook {
        public String eventName;
        public List<AdsEvent.Attribute> attributes;
        public List<AdsEvent.Metric> metrics;
        /**
         * 0 means the values must differ by less than 0.1, 1 means the event value must be
         * greater, and -1 means it must be smaller.
         */
        public List<Integer> metricModes;
        public HookType type;
        public String data;
        public String id;
        /**
         * Both limits are only filled when the entry has an id, and they are only checked in that
         * case.
         */
        public int dailyLimit;
        public int totalLimit;

        /**
         * Each listed attribute and metric must be present in the event and satisfy its condition;
         * a rule with neither list matches any event of its name.
         */
        public boolean matches(AdsEvent adsEvent) {
            // First, match attributes
            if (attributes != null) {
                for (int i = 0; i < attributes.size(); i++) {
                    boolean hasAttribute = false;
                    for (int j = 0; j < adsEvent.mAttributes.size(); j++) {
                        // Only the first event attribute with the same name is compared, because
                        // of the break; a later duplicate with the wanted value is not seen.
                        if (adsEvent.mAttributes.get(j).mName.equals(attributes.get(i).mName)) {
                            if (adsEvent.mAttributes.get(j).mValue.equals(attributes.get(i).mValue)) {
                                hasAttribute = true;
                            }
                            break;
                        }
                    }

                    if (!hasAttribute) {
                        return false;
                    }
                }
            }

            if (metrics != null) {
                for (int i = 0; i < metrics.size(); i++ ){
                    boolean hasMetric = false;
                    for (int j = 0; j < adsEvent.mMetrics.size(); j++ ) {
                        if (adsEvent.mMetrics.get(j).mName.equals(metrics.get(i).mName)) {
                            // The mode comes from the same index as the metric, e.g. rule value 5
                            // with mode 1 matches an event value of 7 but not 5.
                            int matchMode = metricModes.get(i);
                            if (matchMode == 0) {
                                // exact
                                if (Math.abs(adsEvent.mMetrics.get(j).mValue - metrics.get(i).mValue) < 0.1) {
                                    hasMetric = true;
                                }
                            }

                            // A mode other than 0, 1 or -1 never sets hasMetric, so the rule
                            // cannot match.
                            if (matchMode == 1) {
                                // higher
                                if (adsEvent.mMetrics.get(j).mValue > metrics.get(i).mValue) {
                                    hasMetric = true;
                                }
                            }

                            if (matchMode == -1) {
                                // lower
                                if (adsEvent.mMetrics.get(j).mValue < metrics.get(i).mValue) {
                                    hasMetric = true;
                                }
                            }

                            break;
                        }
                    }

                    if (!hasMetric) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    public enum HookType {
        HT_REWARDED,
        HT_WEBVIEW
    }

    private GsMediator mediator;
    private GSAds ads;

    private InsentiveListener listener;
    public Map<String, LinkedList<Hook>> hooks;

    public HookManager(GSAds adsService) {
        this.ads = adsService;
        hooks = new HashMap<>();
        mediator = null;
    }

    /**
     * Readiness is taken once, before the loop, so every rule for this event sees the same value.
     */
    public void onEvent(AdsEvent adsEvent) {
        boolean adReady = isAvailable();

        if (listener == null) {
            return;
        }

        if (mediator == null) {
            return;
        }

        if (hooks.containsKey(adsEvent.mEventName)) {
            List<Hook> eventHooks = hooks.get(adsEvent.mEventName);

            for (int i = 0; i  < eventHooks.size(); i++) {
                Hook eventHook = eventHooks.get(i);

                // Rewarded rules are skipped while the cache is not ready; webview rules can still
                // fire.
                if ( eventHook.type == HookType.HT_REWARDED && !adReady) {
                    continue;
                }

                if (eventHook.id != null && !eventHook.id.isEmpty()) {
                    int inhouseCount = mediator.getInhouseShowCount(eventHook.id);
                    int globalCount = mediator.getGlobalShowCount(eventHook.id);

                    // Strict comparisons: a count equal to its limit still passes, only a count
                    // above it skips the rule. Rules without an id skip this check entirely.
                    if (inhouseCount > eventHook.dailyLimit || globalCount > eventHook.totalLimit) {
                        continue;
                    }
                }

                if (eventHook.matches(adsEvent)) {
                    GSLogger.d("!!!! Hook triggered, starting to show insentive");
                    // The webview path hands the hook id to RemoteUrlDisplayer and records no show
                    // at this point.
                    if (eventHook.type == HookType.HT_WEBVIEW) {
                        listener.ShowInsentive(new RemoteUrlDisplayer(mediator, eventHook.data, null, null, eventHook.id));
                    } else {
                        if (eventHook.id != null && !eventHook.id.isEmpty()) {
                            // Counting the show here feeds the limit check above on later events.
                            mediator.recordShow(eventHook.id);
                        }

                        // createDisplayer receives a null id when the rule has none.
                        AdsDisplayer displayer = createDisplayer(eventHook.id);

                        listener.ShowInsentive(displayer);
                    }

                    // Stop at the first matching rule so one event shows at most one incentive.
                    return;
                }
            }
        }
    }

    public void setListener(InsentiveListener insentiveListener) {
        this.listener = insentiveListener;
    }

    /**
     * Rules come from the settings service's "hooks" array, not from the argument. Rules are
     * appended to existing lists, so a second call adds each rule again.
     */
    public void loadHooks(JSONObject configJSON) {

        GSLogger.d("Loading hooks");

        // One try around the whole loop: a malformed entry aborts the remaining ones, while
        // entries already added stay in the map.
        try {
            JSONArray hooksArray = ads.GetServices().GetSettings().GetSettingJSONArray("hooks");

            for (int i = 0; i < hooksArray.length(); i++) {
                JSONObject hookJSON = hooksArray.getJSONObject(i);

                Hook hook = new Hook();
                hook.eventName = hookJSON.getString("event");
                if (hookJSON.has("type")) {
                    // "type" is an index into HookType, 0 for rewarded and 1 for webview; an
                    // out-of-range index throws and is caught below. When type is given, "data" is
                    // required too.
                    hook.type = HookType.values()[hookJSON.getInt("type")];
                    hook.data = hookJSON.getString("data");
                } else {
                    hook.type = HookType.HT_REWARDED;
                    hook.data = "";
                }

                // With an "id", both "daily" and "total" are required or the entry throws.
                if (hookJSON.has("id")) {
                    hook.id = hookJSON.getString("id");
                    hook.dailyLimit = hookJSON.getInt("daily");
                    hook.totalLimit = hookJSON.getInt("total");
                }

                if (hookJSON.has("a")) {
                    JSONArray attsJSON = hookJSON.getJSONArray("a");
                    hook.attributes = new LinkedList<>();

                    for (int j = 0; j < attsJSON.length(); j++) {
                        // Attribute entries use "n" for the name and "v" for the value, both read
                        // as strings.
                        AdsEvent.Attribute att = new AdsEvent.Attribute(
                                attsJSON.getJSONObject(j).getString("n"),
                                attsJSON.getJSONObject(j).getString("v")
                        );

                        hook.attributes.add(att);
                    }
                }

                if (hookJSON.has("m")) {
                    JSONArray metsJSON = hookJSON.getJSONArray("m");
                    hook.metrics = new LinkedList<>();
                    hook.metricModes = new LinkedList<>();

                    for (int j = 0; j < metsJSON.length(); j++) {
                        // Metric values are read with getInt, so a fractional value in the config
                        // fails to parse or is cut down.
                        AdsEvent.Metric met = new AdsEvent.Metric(
                                metsJSON.getJSONObject(j).getString("n"),
                                metsJSON.getJSONObject(j).getInt("v")
                        );

                        hook.metrics.add(met);

                        // "h" gives 1 (higher), "l" gives -1 (lower); any other text or a missing
                        // "e" gives 0.
                        if (metsJSON.getJSONObject(j).has("e")) {
                            String matchMod = metsJSON.getJSONObject(j).getString("e");
                            if (matchMod.equals("h")) {
                                hook.metricModes.add(1);
                            } else if (matchMod.equals("l")) {
                                hook.metricModes.add(-1);
                            } else {
                                hook.metricModes.add(0);
                            }
                        } else {
                            hook.metricModes.add(0);
                        }
                    }
                }

                // Rules keep config order within an event's list, which is the order onEvent tries
                // them.
                if (hooks.containsKey(hook.eventName)) {
                    hooks.get(hook.eventName).add(hook);
                } else {
                    LinkedList<Hook> hookList = new LinkedList<>();
                    hookList.add(hook);

                    hooks.put(hook.eventName, hookList);
                }

                GSLogger.d("Hook at " + hook.eventName);
            }

        } catch (Exception e) {
            GSLogger.d("Failed to load hooks: " + e.getMessage());
        }
    }

    public void setMediator(GsMediator mediator) {
        this.mediator = mediator;
    }

    /**
     * Requires the mediator's cache to be both ready and ready for webview.
     */
    public boolean isAvailable() {
        return mediator != null && mediator.getCache().isReady() && mediator.getCache().isReadyForWebView();
    }

    public AdsDisplayer createDisplayer(String hookId) {
        return new CachedVideoDisplayer(mediator, hookId);
    }

}
