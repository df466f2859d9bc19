/*
 * Builds one analytics event as a name plus ordered lists of string attributes and numeric
 * metrics, checked against the AWS per-event limits kept here. Each constructor stamps a fresh
 * random event_id attribute first. Non-raw events also get debug, orientation and Android TV
 * params, depending on AdsSettings switches. Every With overload appends one param, or several for
 * a split string, and then reruns CheckIfFitsConstraints, which only logs warnings and never
 * rejects anything. The copy constructors rebuild the param lists from a source event under a new
 * id, and the three Add...Info calls only set public flags.
 */
package com.jalnolix.gsservices.stats;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class AdsEvent
{
    //------------------------------------------
    public static class Attribute
    {
        /**
         * Name and value are stored exactly as given; length limits are only checked later by
         * CheckIfFitsConstraints on the owning event.
         */
        public Attribute(String name, String value)
        {
            mName = name;
            mValue = value;
        }

        public String mName;
        public String mValue;
    };

    //------------------------------------------
    public static class Metric
    {
        /**
         * Numeric params are held as double, so int inputs and JSON Integer or Long values are
         * widened before they reach here.
         */
        public Metric(String name, double value)
        {
            mName = name;
            mValue = value;
        }

        public String mName;
        public double mValue;
    };

    /**
     * Names at or above this length make CheckIfFitsConstraints return false, while attribute
     * values fail only above constraintValueLength: a 200-char value passes and a 201-char value
     * fails.
     */
    private static int constraintNameLength = 48;        // AWS limit for param names
    private static int constraintValueLength = 200;      // AWS limit for param values

    public final String mEventName;
    /**
     * Insertion-ordered and duplicates are allowed, so adding the same key twice keeps both
     * entries.
     */
    public List<Attribute> mAttributes;             // string params
    public List<Metric> mMetrics;                   // numeric params
    public String mPrefix;                          // event name prefix
    /**
     * Generated anew for every instance, including copies, so a copied event never shares its
     * source's id.
     */
    public final UUID mUUID;

    /**
     * Set only through the Add...Info methods; the copy constructors do not carry them over, so
     * copies start with all three false.
     */
    public boolean mAddNetworkInfo = false;
    public boolean mAddAdvertisingIDInfo = false;
    public boolean mAddDeviceIDInfo = false;

    /**
     * When true, the constructor skips the settings-driven params; the copy constructors overwrite
     * it with the source's value after construction.
     */
    public boolean mRawData = false;

    public AdsEvent(String eventName)
    {
        this(eventName, false);
    }

    public AdsEvent(String eventName, boolean rawData)
    {
        mEventName = eventName;
        mPrefix = "";
        mAttributes = new LinkedList<Attribute>();
        mMetrics = new LinkedList<Metric>();

        mUUID = GenerateUUID();

        mRawData = rawData;
        // Added before anything else, so event_id is always the first attribute, and the copy
        // constructor relies on this key to skip the source's id.
        this.With(GetUUIDKey(), mUUID.toString());

        if(!rawData)
        {
            if (AdsSettings.EVENTS_DEBUG_MODE == 1)
                this.With("debug_mode", 1);

            if (AdsSettings.EVENTS_ORIENTATION_MODE == 1)
                this.With("orientation", GSServices.GetInstance() != null ? GSServices.GetInstance().GetOrientation() : 0);

            if (AdsSettings.EVENTS_ANDROID_TV_MODE == 1)
            {
                // 2 means unknown, used when there is no GSServices instance or IsAndroidTV
                // returns null; otherwise 1 means TV and 0 means not TV.
                int atv = 2;
                if(GSServices.GetInstance() != null)
                {
                    Boolean isAtv = GSServices.GetInstance().IsAndroidTV();
                    if (isAtv != null) {
                        atv = isAtv ? 1 : 0;
                    }
                }
                this.With("atv", atv);
            }
        }
    }

    // creates a copy with new event name
    public AdsEvent(AdsEvent otherAsSource, String newName)
    {
        // Delegates with rawData true so the settings-driven params are not added a second time;
        // whatever debug_mode, orientation or atv the source carried arrives through the loops
        // below.
        this(newName, true);

        mRawData = otherAsSource.mRawData;
        mPrefix = otherAsSource.mPrefix;

        for(Attribute attr : otherAsSource.mAttributes)
        {
            // The source's id is dropped so that the copy holds only the new event_id added by the
            // delegated constructor.
            if(GetUUIDKey().equals(attr.mName))
                continue;
            this.With(attr.mName, attr.mValue);
        }
        for(Metric metric : otherAsSource.mMetrics)
        {
            this.With(metric.mName, metric.mValue);
        }
    }

    // creates a copy
    public AdsEvent(AdsEvent otherAsSource)
    {
        // Keeps the source's name and params but gets a new event_id.
        this(otherAsSource, otherAsSource.mEventName);
    }

    // name of the event param which holds the event id in string format
    public static String GetUUIDKey()
    {
        return "event_id";
    }

    public AdsEvent AddNetworkInfo()
    {
        mAddNetworkInfo = true;
        return this;
    }

    public AdsEvent AddAdvertisingIDInfo()
    {
        mAddAdvertisingIDInfo = true;
        return this;
    }

    public AdsEvent AddDeviceIDInfo()
    {
        mAddDeviceIDInfo = true;
        return this;
    }

    // maximum amount of params (attributes + metrics) per event
    public static int GetConstraintParamsAmount()
    {
        // CheckIfFitsConstraints fails once attributes plus metrics reach this count, so 39 params
        // pass and 40 fail; event_id counts as one of them.
        return 40;
    }

    public static int GetConstraintNameLength()
    {
        return constraintNameLength;
    }

    public static int GetConstraintValueLength()
    {
        return constraintValueLength;
    }

    // checks the event against AWS limits, logging a warning for each violation
    public boolean CheckIfFitsConstraints()
    {
        // Starts false so that an exception thrown before or during the checks yields false; for
        // example, a null attribute value makes isValueWithinLimit throw, and the catch below
        // turns that into false.
        boolean result = false;

        try
        {
            result = true;

            // AWS limits the amount of params per event
            if(mAttributes.size() + mMetrics.size() >= GetConstraintParamsAmount())
            {
                GSLogger.w("AdsEvent: CheckIfFitsConstraints: params amount (attributes + metrics) exceeds " + GetConstraintParamsAmount() + ", event may not be delivered to AWS!");
                result = false;
            }

            // Metrics are checked only by name because their values are numeric and have no
            // length.
            for(Metric metric : mMetrics)
            {
                if(metric.mName != null && metric.mName.length() >= constraintNameLength)
                {
                    GSLogger.w("AdsEvent: CheckIfFitsConstraints: metric's name '" + metric.mName + "' exceeds " + constraintNameLength + ", it would be truncated while sending to AWS!");
                    result = false;
                }
            }
            for(Attribute attr : mAttributes)
            {
                if(attr.mName != null && attr.mName.length() >= constraintNameLength)
                {
                    GSLogger.w("AdsEvent: CheckIfFitsConstraints: attribute's name '" + attr.mName + "' exceeds " + constraintNameLength + ", it would be truncated while sending to AWS!");
                    result = false;
                }

                if(isValueWithinLimit(attr.mValue) == false)
                {
                    GSLogger.w("AdsEvent: CheckIfFitsConstraints: attribute's value '" + attr.mValue + "' exceeds " + constraintValueLength + ", it would be truncated while sending to AWS!");
                    result = false;
                }
            }
        }
        catch (Exception e)
        {
            result = false;
            GSLogger.e("AdsEvent: CheckIfFitsConstraints: exception: " + e.toString() + ", " + e.getMessage());
        }

        if(result == true)
        {
            GSLogger.d("AdsEvent: CheckIfFitsConstraints: event '" +  mEventName + "', result: true");
        }
        else
        {
            GSLogger.d("AdsEvent: CheckIfFitsConstraints: event '" + mEventName + "', result: false");
        }

        return result;
    }

    /**
     * Logs every field and param, then reruns CheckIfFitsConstraints so the limit warnings appear
     * alongside the dump.
     */
    public void Dump()
    {
        GSLogger.d("------------------------------------------------------------------");
        GSLogger.d("AdsEvent: dump: name: '" + mEventName + "'");
        GSLogger.d("AdsEvent: dump: prefix: '" + mPrefix + "'");
        GSLogger.d("AdsEvent: dump: raw data: " + mRawData);
        GSLogger.d("AdsEvent: dump: UUID: '" + mUUID.toString() + "'");
        if(mAttributes != null)
        {
            for(Attribute element : mAttributes)
            {
                GSLogger.d("AdsEvent: dump: attribute: " + element.mName + " = " + element.mValue);
            }
        }
        else
        {
            GSLogger.d("AdsEvent: dump: attributes: null");
        }

        if(mMetrics != null)
        {
            for(Metric element : mMetrics)
            {
                GSLogger.d("AdsEvent: dump: metric: " + element.mName + " = " + element.mValue);
            }
        }
        else
        {
            GSLogger.d("AdsEvent: dump: metrics: null");
        }

        CheckIfFitsConstraints();

        GSLogger.d("------------------------------------------------------------------");
    }

    public static UUID GenerateUUID()
    {
        return UUID.randomUUID();
    }

    /**
     * Returns the first matching metric in insertion order, or 0.0 when none matches, so a missing
     * metric and a zero metric look the same to callers.
     */
    public double GetMetric(String name)
    {
        for(Metric metric : mMetrics)
        {
            if(metric.mName.equals(name))
            {
                return metric.mValue;
            }
        }

        return 0.0;
    }

    public String GetPrefix()
    {
        return mPrefix;
    }

    public AdsEvent SetPrefix(String prefix)
    {
        mPrefix = prefix;
        return this;
    }

    /**
     * Every With overload reruns the full check, so once an event is over a limit, each later add
     * logs the same warnings again.
     */
    public AdsEvent With(String key, int value)
    {
        mMetrics.add(new Metric(key, value));

        CheckIfFitsConstraints();

        return this;
    }

    public AdsEvent With(String key, double value)
    {
        mMetrics.add(new Metric(key, value));

        CheckIfFitsConstraints();

        return this;
    }

    private boolean isValueWithinLimit(String value)
    {
        // Inclusive bound; a null value throws here because length() is called on it directly.
        return value.length() <= constraintValueLength;
    }

    // in case if you know your string is definitely above constraintValueLength, split it into parts with '_%d" naming
    public AdsEvent With(String key, String value, boolean splitIfTooLong)
    {
        // Example: a 450-char value with the 200 limit becomes key_0 (chars 0 to 199), key_1 (200
        // to 399) and key_2 (400 to 449); the unsplit key itself is not added.
        if(splitIfTooLong == true && isValueWithinLimit(value) == false)
        {
            for(int i=0; (i*constraintValueLength) < value.length(); i++)
            {
                String nameSplit = key + "_" +  Integer.toString(i);
                String valueSplit = value.substring(i*constraintValueLength, Math.min(value.length(), (i+1)*constraintValueLength));

                // Each part goes through the two-argument With, so it is appended as its own
                // attribute and counts toward the params limit.
                this.With(nameSplit, valueSplit);
            }
        }
        else
        {
            this.With(key, value);
        }

        return this;
    }

    public AdsEvent With(String key, String value)
    {
        mAttributes.add(new Attribute(key, value));

        CheckIfFitsConstraints();

        return this;
    }

    public AdsEvent With(String key, boolean value)
    {
        // Booleans become string attributes holding "true" or "false", not metrics.
        mAttributes.add(new Attribute(key, value ? "true" : "false"));

        CheckIfFitsConstraints();

        return this;
    }

    /**
     * Maps each top-level JSON key to one param in the iteration order of keys(). Integer, Long,
     * Float and Double become double metrics. Booleans and strings become attributes, and a nested
     * object becomes one attribute holding its JSON text. JSON null and other types, such as
     * arrays, are skipped with a warning.
     */
    public AdsEvent With(JSONObject theJSONObject)
    {
        try
        {
            Iterator<String> keys = theJSONObject.keys();

            while(keys.hasNext())
            {
                String currentKey = keys.next();
                Object currentObject = theJSONObject.get(currentKey);

                if(currentObject instanceof Integer || currentObject instanceof Long)
                {
                    this.With(currentKey, ((Number) currentObject).doubleValue());
                }
                else if(currentObject instanceof Boolean)
                {
                    this.With(currentKey, ((Boolean) currentObject).booleanValue());
                }
                else if (currentObject instanceof Float || currentObject instanceof Double)
                {
                    this.With(currentKey, ((Number) currentObject).doubleValue());
                }
                else if(JSONObject.NULL.equals(currentObject))
                {
                    GSLogger.w("AdsEvent: WithJSON(theJSONObject, theJSONObjectAsBase64): skipping null object for a key: " + currentKey);
                }
                else if(currentObject instanceof String)
                {
                    this.With(currentKey, currentObject.toString());
                }
                else if(currentObject instanceof JSONObject)
                {
                    this.With(currentKey, currentObject.toString());
                }
                else
                {
                    GSLogger.w("AdsEvent: WithJSON(theJSONObject, theJSONObjectAsBase64): skipping object as type is unknown: " + currentKey);
                }
            }
        }
        catch (Exception e)
        {
            // An exception stops the loop, but params added before it stay on the event and the
            // event is still returned.
            GSLogger.e("AdsEvent: WithJSON(theJSONObject, theJSONObjectAsBase64): exception on parsing: " + e.getMessage());
        }

        return this;
    }
}
