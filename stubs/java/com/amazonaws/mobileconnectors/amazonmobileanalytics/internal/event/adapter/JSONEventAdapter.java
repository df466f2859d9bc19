// Stand-in for AWS Mobile Analytics' JSON event adapter (obfuscated a(json) = translateToObject):
// reads a stored event from its JSON form.
package com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.event.adapter;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.event.InternalEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONEventAdapter {
    public InternalEvent a(JSONObject json) throws JSONException {
        JSONObject session = json.optJSONObject("session");
        if (session == null) session = new JSONObject();
        return new InternalEvent(json.getString("event_type"), json.getLong("timestamp"), json.optString("unique_id"),
                session.optString("id"), session.optLong("startTimestamp"), session.optLong("stopTimestamp"));
    }
}
