/*
 * Decides whether an analytics event matches a rule loaded from JSON. Each filter holds the event
 * name it applies to, optional custom data, and a list of constraints on the event type, an
 * attribute's value or a metric's value. DoesMatch requires the name and every constraint to hold.
 * The static factories build filters from a JSON array or from the filters key of an object,
 * logging the error and keeping what was built if parsing fails.
 */
package com.jalnolix.gsservices.utils;

import com.jalnolix.gsservices.stats.AdsEvent;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GSEventFilter {

    public String mEvent;
    public String mCustomData;

    public class EventTypeConstraint implements EventConstraint {

        protected String eventType;

        public EventTypeConstraint(String eventType) {
            this.eventType = eventType;
        }

        @Override
        public boolean matches(AdsEvent event) {
            return eventType.equals(event.mEventName);
        }
    }

    public class AttributeConstraint implements EventConstraint {

        protected String attributeName;
        protected String attributeValue;

        public AttributeConstraint(String attributeName, String attributeValue) {
            this.attributeName = attributeName;
            this.attributeValue = attributeValue;
        }

        @Override
        public boolean matches(AdsEvent event) {
            for (AdsEvent.Attribute a : event.mAttributes) {
                // Matches when any attribute has both the given name and exactly the given string
                // value.
                if (a.mName.equals(attributeName) && a.mValue.equals(attributeValue))
                    return true;
            }
            return false;
        }
    }

    public class MetricConstraint implements EventConstraint {

        protected String metricName;
        protected int expectedValue;

        public MetricConstraint(String metricName, int expectedValue) {
            this.metricName = metricName;
            this.expectedValue = expectedValue;
        }

        @Override
        public boolean matches(AdsEvent event) {
            for (AdsEvent.Metric m : event.mMetrics) {
                // Accepts a value within 0.1 of the expected integer: for expected 3, a value of 3
                // matches while a difference of 0.2 does not.
                if (m.mName.equals(metricName) && Math.abs(m.mValue - expectedValue) < 0.1)
                    return true;
            }
            return false;
        }
    }

    public List<EventConstraint> mConstrains;

    /**
     * Parses the event name as required. Each entry under constraints may add several constraints,
     * one per key present, and attribute and metric both read their expected value from the same
     * value key. If any read throws, the constraints added so far stay, later ones and custom_data
     * are skipped, and the error is logged.
     */
    public GSEventFilter(JSONObject obj) {
        mConstrains = new LinkedList<>();

        try {
            mEvent = obj.getString("event");
            if (obj.has("constraints")) {
                JSONArray cons = obj.getJSONArray("constraints");
                for (int i = 0; i < cons.length(); i++) {
                    JSONObject con = cons.getJSONObject(i);
                    if (con.has("event_type")) {
                        mConstrains.add(new EventTypeConstraint(con.getString("event_type")));
                    }
                    if (con.has("attribute")) {
                        mConstrains.add(new AttributeConstraint(con.getString("attribute"), con.getString("value")));
                    }
                    if (con.has("metric")) {
                        mConstrains.add(new MetricConstraint(con.getString("metric"), con.getInt("value")));
                    }
                }
            }
            if (obj.has("custom_data"))
                mCustomData = obj.getString("custom_data");
        } catch (Exception ex) {
            GSLogger.e("GSEventFilter: failed to load filter, exception: " + ex.getMessage());
        }
    }

    static public List<GSEventFilter> CreateFromJSONArray(JSONArray array) {
        List<GSEventFilter> ret = new LinkedList<>();
        if (null == array) {
            // A null array yields an empty list rather than failing.
            return ret;
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                // An element that is not an object stops the loop, but filters created before it
                // are still returned.
                ret.add(new GSEventFilter(array.getJSONObject(i)));
            }
        } catch (Exception ex) {
            GSLogger.e("GSEventFilter: CreateFromJSONArray: exception: " + ex.getMessage());
        }

        return ret;
    }

    static public List<GSEventFilter> CreateFromJSONObject(JSONObject obj) {
        List<GSEventFilter> ret = new LinkedList<>();
        try {
            // A missing filters key leaves the empty list.
            ret = CreateFromJSONArray(obj.getJSONArray("filters"));
        } catch (Exception ex) {
            GSLogger.e("GSEventFilter: CreateFromJSONObject: exception: " + ex.getMessage());
        }

        return ret;
    }

    public interface EventConstraint {

        boolean matches(AdsEvent event);
    }

    public boolean DoesMatch(AdsEvent event) {
        // Constraints are combined with AND: one failing constraint rejects the event, and a
        // filter with no constraints matches on the name alone.
        if (!event.mEventName.equals(mEvent))
            return false;

        for (EventConstraint cons : mConstrains) {
            if (!cons.matches(event))
                return false;
        }

        return true;
    }
}
