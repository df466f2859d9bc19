/*
 * Decides, for one stats sender, which AdsEvents are forwarded, which extra events are derived
 * from them and when the sender is flushed. applyFilter reads a JSON object into allow, forbid and
 * flush sets, conversion rules and a fresh-install setting; each section is optional and parsed in
 * its own try, so a bad section leaves the others intact. sendEvent forwards the event if allowed
 * and not forbidden, sends the named event of every matching conversion, and calls Flush when
 * something was sent and a flush condition holds.
 */
package com.jalnolix.gsservices.stats;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фильтр событий для одного стата.
 * Задаётся json-объектом с ключами allowed_events, forbidden_events, flush_after,
 * conversion, timed_conversion и fresh_install.
 * <p>
 * Во время SendEvent
 * - Фильтр применяется: событие отправляется, только если оно разрешено и не запрещено.
 */
public class StatsFilter {

    public String filterName;

    /**
     * Event names, or * for all; an empty set forwards nothing, since sendEvent needs at least one
     * entry.
     */
    protected Set<String> allowedEvents;
    /**
     * Names that block forwarding even when allowed; * blocks every event.
     */
    protected Set<String> forbiddenEvents;
    /**
     * Names after which the sender is flushed, or * for all.
     */
    protected Set<String> flushEvents;

    /**
     * Passed to IsFreshInstall; read from seconds_threshold, and 0 until a fresh_install block
     * supplies it.
     */
    protected long freshInstallThreshold;
    /**
     * Event names that do not cause a flush during the fresh-install window.
     */
    protected Set<String> freshInstallExcludes;

    protected StatsSender sender;

    /**
     * Rules from both conversion and timed_conversion, kept in one list and checked in order.
     */
    public List<StatsEventConversion> conversions;

    public StatsFilter(StatsSender newSender, String newFilterName, JSONObject filterJSON) {
        sender = newSender;
        filterName = newFilterName;

        allowedEvents = new HashSet<>();
        forbiddenEvents = new HashSet<>();
        flushEvents = new HashSet<>();
        conversions = new LinkedList<>();

        freshInstallThreshold = 0;
        freshInstallExcludes = new HashSet<>();

        applyFilter(filterJSON);
    }

    /**
     * False when no GSServices instance exists, which turns fresh-install flushing off until one
     * is available.
     */
    private boolean isFreshInstall() {
        GSServices gsInstance = GSServices.GetInstance();
        return ((gsInstance != null) && (gsInstance.IsFreshInstall(freshInstallThreshold)));
    }

    /**
     * Replaces every collection with a new empty one and zeroes the threshold; applyFilter only
     * adds to the current sets, so without reset a second call merges with the first.
     */
    public void reset() {
        allowedEvents = new HashSet<>();
        forbiddenEvents = new HashSet<>();
        flushEvents = new HashSet<>();
        conversions = new LinkedList<>();

        freshInstallThreshold = 0;
        freshInstallExcludes = new HashSet<>();
    }

    public void applyFilter(JSONObject filterJSON) {
        GSLogger.d("StatsFilter: ApplyFilter: " + filterName + ": " + ((filterJSON != null) ? filterJSON.toString() : "null"));

        // A null filterJSON makes every section below throw inside its own try, leaving the filter
        // empty, so sendEvent forwards and flushes nothing.
        try {
            JSONArray allowed = filterJSON.getJSONArray("allowed_events");

            // If reading an element throws, the names read before it are kept and the rest of the
            // array is skipped.
            for (int i = 0; i < allowed.length(); ++i) {
                String event = allowed.getString(i);
                allowedEvents.add(event);
            }
        } catch (Exception ignored) {
            GSLogger.d("StatsFilter: ApplyFilter: Can't find allowed events: " + ignored.getMessage());
        }

        try {
            JSONArray forbidden = filterJSON.getJSONArray("forbidden_events");

            for (int i = 0; i < forbidden.length(); ++i) {
                String event = forbidden.getString(i);
                forbiddenEvents.add(event);
            }
        } catch (Exception ignored) {
            GSLogger.d("StatsFilter: ApplyFilter: Can't find forbidden events: " + ignored.getMessage());
        }

        try {
            JSONArray flushing = filterJSON.getJSONArray("flush_after");

            for (int i = 0; i < flushing.length(); ++i) {
                String event = flushing.getString(i);
                flushEvents.add(event);
            }
        } catch (Exception ignored) {
            GSLogger.d("StatsFilter: ApplyFilter: Can't find flush events: " + ignored.getMessage());
        }

        try {
            JSONArray conversionsJSON = filterJSON.getJSONArray("conversion");

            for (int i = 0; i < conversionsJSON.length(); ++i) {
                // Invalid rules come back as null and are skipped with a warning; a non-object
                // element throws and ends the loop for the rest of this array.
                StatsEventConversion c = StatsEventConversion.create(conversionsJSON.getJSONObject(i));
                if (c != null) {
                    GSLogger.d("StatsFilter: ApplyFilter: conversion created and added: " + c.eventName);
                    conversions.add(c);
                } else {
                    GSLogger.w("StatsFilter: ApplyFilter: conversion wasn't created for params: " + conversionsJSON.getJSONObject(i).toString());
                }
            }
        } catch (Exception ignored) {
            GSLogger.d("StatsFilter: ApplyFilter: Can't find conversion events: " + ignored.getMessage());
        }

        try {
            // Parsed exactly like conversion and added to the same list, so the two keys behave
            // the same in sendEvent.
            JSONArray conversionsJSON = filterJSON.getJSONArray("timed_conversion");

            for (int i = 0; i < conversionsJSON.length(); ++i) {
                StatsEventConversion c = StatsEventConversion.create(conversionsJSON.getJSONObject(i));
                if (c != null) {
                    GSLogger.d("StatsFilter: ApplyFilter: timed conversion created and added: " + c.eventName);
                    conversions.add(c);
                } else {
                    GSLogger.w("StatsFilter: ApplyFilter: timed conversion wasn't created for params: " + conversionsJSON.getJSONObject(i).toString());
                }
            }
        } catch (Exception ignored) {
            GSLogger.d("StatsFilter: ApplyFilter: Can't find timed conversion events: " + ignored.getMessage());
        }

        try {
            JSONObject installJSON = filterJSON.getJSONObject("fresh_install");

            // Assigned before the excludes are read, so a block with seconds_threshold but no
            // flush_all_excludes still sets the threshold and then logs the exception.
            freshInstallThreshold = installJSON.getLong("seconds_threshold");
            JSONArray allowed = installJSON.getJSONArray("flush_all_excludes");

            for (int i = 0; i < allowed.length(); ++i) {
                String event = allowed.getString(i);
                freshInstallExcludes.add(event);
            }

            GSLogger.d("StatsFilter: ApplyFilter: For sender '" + filterName + "' fresh install threshold is: " + freshInstallThreshold);

            if (freshInstallThreshold != 0) {
                GSLogger.d("For sender '" + filterName + "' fresh install excludes are: " + freshInstallExcludes.toString());
            }
        } catch (Exception ignored) {
            GSLogger.d("StatsFilter: ApplyFilter: Can't find fresh install flush all excludes: " + ignored.getMessage());
        }
    }

    /**
     * Returns whether anything, the event itself or a derived conversion event, went to the
     * sender.
     */
    public boolean sendEvent(String userId, AdsEvent event) {
        boolean was_sent = false;

        // Example: allowed [*] with forbidden [ad_click] forwards level_up but not ad_click; with
        // allowed empty nothing is forwarded, whatever forbidden holds.
        boolean should_send = (allowedEvents.size() > 0) && (allowedEvents.contains("*") || allowedEvents.contains(event.mEventName));
        should_send = should_send && (!((forbiddenEvents.size() > 0) && (forbiddenEvents.contains("*") || forbiddenEvents.contains(event.mEventName))));

        if (should_send) {
            sender.SendEvent(userId, event);
            was_sent = true;
        } else {
            GSLogger.d("StatsFilter: SendEvent: Event wouldn't be send to '" + filterName + "' because it's not allowed: " + event.mEventName);
        }


        // Conversions are checked whether or not the event itself was forwarded, so a forbidden
        // event can still yield derived events; each matching rule sends its bare event straight
        // to the sender without passing this filter again.
        for (StatsEventConversion c : conversions) {
            GSLogger.d("StatsFilter: SendEvent: Check conversion '" + c.eventName + "' for event '" + event.mEventName + "'");
            if (c.matches(event)) {
                sender.SendEvent(userId, new AdsEvent(c.eventName));
                GSLogger.d("StatsFilter: SendEvent: Sent remapped event to '" + filterName + "': " + c.eventName);
                was_sent = true;
            }
        }

        boolean flushing = was_sent;
        // Flush needs something sent, plus either the name in flush_after (or * there) or a
        // still-fresh install with the name not excluded. For example, within the fresh window and
        // with no flush_after, any sent event not listed in flush_all_excludes triggers a flush.
        flushing = flushing && (((flushEvents.size() > 0) && (flushEvents.contains("*") || flushEvents.contains(event.mEventName))) || (isFreshInstall() && !freshInstallExcludes.contains(event.mEventName)));

        if (flushing) {
            sender.Flush();
        }

        return was_sent;
    }
}
