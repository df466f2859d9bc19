/*
 * Builds one conversion rule from a JSON object holding an "event" name and a "constraints" array,
 * then tests AdsEvent instances against it. The private constructor turns each array entry into
 * one of four Constraint classes, chosen by which key the entry carries. create() hands back the
 * rule only when parsing finished and every entry was recognised, otherwise null. matches()
 * requires every constraint to hold, so a rule acts as a logical AND, and one with an empty
 * constraints array matches any event.
 */
package com.jalnolix.gsservices.stats;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsEventConversion {

    /**
     * Each implementation checks one condition against a single event and logs its comparison at
     * debug level.
     */
    public interface Constraint {
        boolean matches(AdsEvent event);
    }

    public class ConstraintEventType implements Constraint {

        protected String eventType;

        public ConstraintEventType(String targetEventType) {
            eventType = targetEventType;
        }

        @Override
        public boolean matches(AdsEvent event) {
            // eventType comes from getString and so is non-null, which lets a null event name
            // yield false instead of throwing.
            boolean result = eventType.equals(event.mEventName);

            GSLogger.d("StatsEventConversion: ConstrainEventType: IsOK: event's '" + event.mEventName + "' and '" + eventType + "' = " + result);

            return result;
        }
    }

    public class ConstraintEventAttribute implements Constraint {
        protected String attributeName;
        protected String attributeValue;

        public ConstraintEventAttribute(String targetAttributeName, String targetAttributeValue) {
            attributeName = targetAttributeName;
            attributeValue = targetAttributeValue;
        }

        @Override
        public boolean matches(AdsEvent event) {
            // The constraint passes if any one attribute matches both name and value; an event
            // with no attributes fails.
            for (AdsEvent.Attribute attr : event.mAttributes) {
                boolean result = attr.mName.equals(attributeName) && attr.mValue.equals(attributeValue);

                GSLogger.d("StatsEventConversion: ConstrainEventAttribute: IsOK: event's '" + attr.mName + "' and '" + attributeName + "' = " + result);
                GSLogger.d("StatsEventConversion: ConstrainEventAttribute: IsOK: event's '" + attr.mValue + "' and '" + attributeValue + "' = " + result);

                if (result) {
                    return true;
                }
            }

            return false;
        }
    }

    public class ConstraintEventMetric implements Constraint {
        protected String metricName;
        protected int metricValue;

        public ConstraintEventMetric(String targetMetricName, int targetMetricValue) {
            metricName = targetMetricName;
            metricValue = targetMetricValue;
        }

        @Override
        public boolean matches(AdsEvent event) {
            for (AdsEvent.Metric metric : event.mMetrics) {
                // The difference must be below 0.1, so a stored value of 3 is met only by exactly
                // 3 when both sides are whole numbers, and by anything within 0.1 of 3 otherwise.
                boolean result = (metric.mName.equals(metricName) && (Math.abs(metric.mValue - metricValue) < 0.1));

                GSLogger.d("StatsEventConversion: ConstrainEventMetric: IsOK: event's '" + metric.mName + "' and '" + metricName + "' = " + result);
                GSLogger.d("StatsEventConversion: ConstrainEventMetric: IsOK: event's '" + metric.mValue + "' and '" + metricValue + "' = " + result);

                if (result) {
                    return true;
                }
            }

            return false;
        }
    }

    public class ConstraintSinceInstall implements Constraint {
        protected final int days;

        public ConstraintSinceInstall(int days) {
            this.days = days;
        }

        @Override
        public boolean matches(AdsEvent event) {
            GSServices instance = GSServices.GetInstance();

            // The event itself is ignored; days is passed on in seconds, so 7 becomes 7 * 86400 =
            // 604800, and the check fails whenever no GSServices instance exists.
            boolean result = (instance != null) && (instance.IsFreshInstall(days * 24 * 60 * 60));

            GSLogger.d("StatsEventConversion: ConstrainSinceInstall: IsOK: event's '" + event.mEventName + "' and '" + days + "' = " + result);

            return result;
        }
    }

    public String eventName;
    public List<Constraint> constraints;

    /**
     * Fixed once by the constructor; create() reads it to decide whether to return the rule or
     * null.
     */
    private final boolean valid;

    private StatsEventConversion(JSONObject eventJSON) {
        constraints = new LinkedList<>();
        // A local flag is needed because the final field valid must be assigned exactly once,
        // after the try/catch has settled.
        boolean temp = false;


        try {
            eventName = eventJSON.getString("event");

            JSONArray constrainsJSON = eventJSON.getJSONArray("constraints");
            boolean unknownConstraint = false;

            for (int i = 0; i < constrainsJSON.length(); ++i) {
                JSONObject oneConstrain = constrainsJSON.getJSONObject(i);

                // Keys are tested in this order, so an entry carrying several keys becomes the
                // first matching type. Attribute and metric entries also need a "value" key, or
                // the exception leaves the rule invalid.
                if (oneConstrain.has("event_type")) {
                    constraints.add(new ConstraintEventType(oneConstrain.getString("event_type")));
                } else if (oneConstrain.has("attribute")) {
                    constraints.add(new ConstraintEventAttribute(oneConstrain.getString("attribute"), oneConstrain.getString("value")));
                } else if (oneConstrain.has("metric")) {
                    constraints.add(new ConstraintEventMetric(oneConstrain.getString("metric"), oneConstrain.getInt("value")));
                } else if (oneConstrain.has("since_install")) {
                    constraints.add(new ConstraintSinceInstall(oneConstrain.getInt("since_install")));
                } else {
                    GSLogger.w("StatsEventConversion: constructor: during conversion creation found an unknown constrain type: " + oneConstrain.toString());
                    unknownConstraint = true;
                    // Parsing stops at the first unrecognised entry, and the rule is then marked
                    // invalid rather than kept with its remaining constraints.
                    break;
                }
            }


            temp = !unknownConstraint;
        } catch (Exception e) {
            GSLogger.w("StatsEventConversion: constructor: Failed to load conversion: " + e.getMessage());
        }

        valid = temp;

        GSLogger.d("StatsEventConversion: constructor: conversion creation is valid: " + valid);
    }

    static StatsEventConversion create(JSONObject eventJSON) {
        StatsEventConversion result = null;

        try {
            result = new StatsEventConversion(eventJSON);
        } catch (Exception e) {
            GSLogger.w("StatsEventConversion: Create: failed to load conversion: " + e.getMessage());
        }

        if ((result != null) && (result.valid)) {
            GSLogger.d("StatsEventConversion: Create: conversion is non null and valid, returning it");
            return result;
        } else {
            GSLogger.d("StatsEventConversion: Create: conversion is either null or invalid, returning null");
            return null;
        }
    }

    public boolean matches(AdsEvent event) {
        // Evaluation stops at the first failing constraint, so later constraints are neither
        // checked nor logged.
        for (Constraint c : constraints) {
            if (!c.matches(event)) {
                return false;
            }
        }

        return true;
    }
}
