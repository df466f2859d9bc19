/*
 * Turns a stored analytics event, given as JSON, into a nested JSON record with application,
 * client, device, session, attributes and metrics sections. The constructor captures everything
 * that stays fixed for the instance: the Cognito identity id, a millisecond offset for event
 * timestamps, an arrival timestamp, the locale and the SDK name and version. transformEvent parses
 * each event through the supplied JSONEventAdapter and fills the record from that event, its
 * client context and the captured values. Failures are logged and returned as null.
 */
package com.jalnolix.gsservices.utils;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.core.AnalyticsContext;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.core.util.JSONBuilder;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.event.ClientContext;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.event.InternalEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.event.adapter.JSONEventAdapter;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class KinesisEventTransformer {

    private final String appId;
    private final String identityPoolId;
    private final AnalyticsContext analyticsContext;
    private final String cognitoIdentityId;
    private final long serverTimeOffset;
    private final String country;
    private final String language;
    private final String sdkName;
    private final String sdkVersion;

    /**
     * Unlike the other fields, this one is public and mutable. The constructor sets it once, in
     * milliseconds.
     */
    public long arrivalTimestamp;

    public KinesisEventTransformer(String appId, String identityPoolId, AnalyticsContext analyticsContext) {
        this.appId = appId;
        this.identityPoolId = identityPoolId;
        this.analyticsContext = analyticsContext;

        // The Cognito identity stays empty when no manager, or no credentials provider, exists for
        // this app id.
        MobileAnalyticsManager managerWrapper = MobileAnalyticsManager.a(appId);
        CognitoCachingCredentialsProvider awsCredentialsProvider;
        String cognitoId = "";
        if (managerWrapper != null && (awsCredentialsProvider = managerWrapper.k) != null) {
            cognitoId = awsCredentialsProvider.getIdentityId();
        }
        cognitoIdentityId = cognitoId;

        // The zone setting is in hours, and this holds its negation in seconds: a zone of 3 gives
        // -10800.
        long offsetSeconds = -(AdsSettings.AWS_SERVER_TIME_UTC_ZONE * 60L * 60L);

        // Server time in seconds comes from GSServices when an instance exists; otherwise the
        // device clock is read.
        long gsTimestamp;
        if (GSServices.GetInstance() != null)
            gsTimestamp = GSServices.GetInstance().GetServerTime();
        else
            gsTimestamp = System.currentTimeMillis() / 1000;

        long clientTimeSeconds = System.currentTimeMillis() / 1000;
        // Arrival time is fixed at construction. For example, a server time of 1000000 s with an
        // offset of -10800 s gives 989200000 ms.
        arrivalTimestamp = (gsTimestamp + offsetSeconds) * 1000;

        // Adds the clock difference to the zone offset. Without GSServices this is client time
        // minus gsTimestamp, two readings of the same device clock taken moments apart, so it is
        // almost always zero.
        offsetSeconds += (GSServices.GetInstance() != null)
                ? GSServices.GetInstance().GetServerTimeDiff()
                : clientTimeSeconds - gsTimestamp;

        // For example, an offset of -10800 s plus a difference of 5 s gives -10795000 ms, which is
        // added to every event and session timestamp.
        serverTimeOffset = offsetSeconds * 1000; // convert to milliseconds

        Locale locale = Locale.getDefault();
        country = locale.getCountry();
        language = locale.getLanguage();
        sdkName = "gsads-sdk-android";
        sdkVersion = (GSServices.GetInstance() != null) ? GSServices.GetInstance().GetSDKVersion() : "";
    }

    /**
     * Returns null for a null input, for JSON the adapter rejects, or for any exception while
     * building the record, so callers must handle null. A new output object is built on each call,
     * and the input's attributes and metrics objects are placed into it.
     */
    public JSONObject transformEvent(JSONObject callbackEventObject, JSONEventAdapter eventAdapter) {
        if (callbackEventObject == null) {
            GSLogger.w("GSKinesisEventAdapter: The Event provided was null");
            return null;
        }

        InternalEvent event;
        try {
            event = eventAdapter.a(callbackEventObject);
        } catch (JSONException e) {
            GSLogger.w("GSKinesisEventAdapter: Stored event was invalid JSON: " + e);
            return null;
        }

        ClientContext clientContext = event.c(analyticsContext.c());

        JSONObject event_object = new JSONObject();

        try {
            // Each key is added only once per object, so accumulate stores single values here, not
            // arrays.
            event_object.accumulate("event_type", event.c());
            // Event and session times are shifted by serverTimeOffset. arrival_timestamp is the
            // constructor's value and gets no further shift.
            event_object.accumulate("event_timestamp", event.e() + serverTimeOffset);
            event_object.accumulate("arrival_timestamp", arrivalTimestamp);
            event_object.accumulate("event_version", "4.0");

            JSONObject appObject = new JSONObject();
            appObject.accumulate("app_id", appId);
            appObject.accumulate("package_name", clientContext.a());
            appObject.accumulate("version_name", clientContext.d());
            appObject.accumulate("version_code", clientContext.c());
            appObject.accumulate("title", clientContext.b());
            appObject.accumulate("cognito_identity_pool_id", identityPoolId);

            JSONObject sdkObject = new JSONObject();
            sdkObject.accumulate("name", sdkName);
            sdkObject.accumulate("version", sdkVersion);
            appObject.accumulate("sdk", sdkObject);
            event_object.accumulate("application", appObject);

            JSONObject clientObject = new JSONObject();
            clientObject.accumulate("client_id", event.a().b());
            clientObject.accumulate("cognito_id", cognitoIdentityId);
            event_object.accumulate("client", clientObject);

            //Collect device content
            JSONObject device = new JSONObject();
            device.accumulate("model", clientContext.g());
            device.accumulate("make", clientContext.f());

            JSONObject platformObject = new JSONObject();
            platformObject.accumulate("name", clientContext.h());
            platformObject.accumulate("version", clientContext.i());
            device.accumulate("platform", platformObject);

            JSONObject clientLocaleObject = new JSONObject();
            clientLocaleObject.accumulate("code", clientContext.e());
            clientLocaleObject.accumulate("language", language);
            clientLocaleObject.accumulate("country", country);
            device.accumulate("locale", clientLocaleObject);

            //Add device content to root object
            event_object.accumulate("device", device);

            JSONObject sessionObject = new JSONObject();
            sessionObject.accumulate("session_id", event.b());
            sessionObject.accumulate("start_timestamp", event.g() + serverTimeOffset);

            // A stop time of 0 leaves stop_timestamp out instead of sending a shifted zero.
            Long stopTime = event.f();
            if (stopTime != 0)
                sessionObject.accumulate("stop_timestamp", stopTime + serverTimeOffset);

            event_object.accumulate("session", sessionObject);

            // Missing or non-object attributes become an empty object, whereas metrics below is
            // passed through as optJSONObject returns it, with no default.
            JSONObject attributeObject = callbackEventObject.optJSONObject("attributes");
            if (attributeObject == null)
                attributeObject = new JSONObject();
            event_object.accumulate("attributes", attributeObject);

            JSONObject metricObject = callbackEventObject.optJSONObject("metrics");
            event_object.accumulate("metrics", metricObject);

            return event_object;
        }
        catch(Exception ex)
        {
            GSLogger.e("GSKinesisEventAdapter: exception during transformation: " + ex);
        }

        return null;
    }

    @Override
    public String toString() {
        return new JSONBuilder(this).toString();
    }
}
