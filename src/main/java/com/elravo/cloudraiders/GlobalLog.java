/*
 * Sends analytics events given as a name plus a URL-like string whose query part holds the event
 * parameters. Log splits that query into key/value pairs and, when the ref list contains "gigs",
 * builds an event from them. The event is recorded through GIServicesHelper's shared services as a
 * game or custom event. A change of global id makes Log reload a list of named globals from
 * settings, kept in two parallel lists.
 */
package com.elravo.cloudraiders;

import android.net.UrlQuerySanitizer;
import android.os.Bundle;

import com.jalnolix.gsservices.stats.AdsEvent;

import java.util.LinkedList;
import java.util.List;

public class GlobalLog {
    /**
     * Parallel lists: entry i of the names list pairs with entry i of the values list.
     */
    public static List<String> mListNames = new LinkedList<String>();
    public static List<String> mListValues = new LinkedList<String>();
    /**
     * Starts at -1, so the first Log call with any other id loads the globals.
     */
    public static int mGlobalID = -1;
    public static boolean mDetailedLog = false; // change me for debug logging
    /**
     * Contains "d2d" but not "gigs", so LogEverywhere never reaches the branch that records
     * events.
     */
    public static String ALL_REFS = "ga,d2d";

    private static List<String> ignoredParams = new LinkedList<String>();

    /**
     * Replaces both lists, then reads GC_count and, for each index, GC_<i>_name and GC_<i>_val;
     * with a count of 2 it reads GC_0_name, GC_0_val, GC_1_name and GC_1_val.
     */
    public static void LoadGlobals()
    {
        mListNames = new LinkedList<String>();
        mListValues = new LinkedList<String>();
        int mCount = SDLMain.GetSetting_Int("GC_count", "", 0);
        for(int i = 0; i < mCount; i++)
        {
            String mName = SDLMain.GetSetting_String("GC_" + i + "_name", "", "");
            String mVal = SDLMain.GetSetting_String("GC_" + i + "_val", "", "");

            mListNames.add(mName);
            mListValues.add(mVal);
        }
    }

    public static void LogEverywhere(String mEvent, String mParams, int gID, boolean mGame)
    {
        Log(ALL_REFS, mEvent, mParams, gID, mGame);
    }

    public static void AddIgnoredParam(String aParam)
    {
        ignoredParams.add(aParam);
    }

    public static void Log(String mRefs, String mEvent, String mParams, int gID, boolean isGame)
    {
        if(gID != mGlobalID)
        {
            LoadGlobals();
            mGlobalID = gID;
        }

        // Example: "lvl?score=3&metric_time=1.5" leaves "lvl" in mParams and parses
        // "?score=3&metric_time=1.5" as the query; without a '?' the bundle stays empty.
        int thePos = mParams.indexOf('?');
        Bundle tmpBundle = new Bundle();
        if(thePos >= 0)
        {
            String tmpData = mParams.substring(thePos);
            mParams = mParams.substring(0, thePos);
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);

            // Names added through AddIgnoredParam are registered with a rule that permits
            // everything except NUL and angle brackets; names not registered are still accepted
            // because of the flag above.
            for(String s : ignoredParams)
            {
                sanitizer.registerParameter(s, UrlQuerySanitizer.getAllButNulAndAngleBracketsLegal());
            }

            // parse the query part of the params into the bundle
            sanitizer.parseUrl("http://a.bc/" + tmpData);

            List<UrlQuerySanitizer.ParameterValuePair> parameters = sanitizer.getParameterList();
            for(UrlQuerySanitizer.ParameterValuePair pair : parameters)
            {
                // A repeated name overwrites the earlier value in the bundle, so the last one
                // wins.
                tmpBundle.putString(pair.mParameter, pair.mValue);
            }
        }

        if(mRefs.contains("d2d"))
        {
            if((IntLog.logEnabled[IntLog.LOG_D]) && (GlobalLog.mDetailedLog))
            {
                IntLog.d("gllog", "d2d: LOG IS DISABLED!! FIX ME LATER " + mEvent + ", " + mParams);
            }
        }
        // A substring test on the ref list, so any ref string containing "gigs" matches.
        if(mRefs.contains("gigs"))
        {
            if((GlobalLog.mDetailedLog))
            {
                if(!isGame)
                    IntLog.d("GIAds", "Got event proxied by global log for gigs: (custom) " + mEvent);
                else
                    IntLog.d("GIAds", "Got event proxied by global log for gigs: (game) " + mEvent);
            }

            AdsEvent tEvent = new AdsEvent(mEvent);

            for (String key : tmpBundle.keySet()) {
                // Every "metric_" in the key is removed, not only a leading one. Keys that start
                // with "metric_" are sent as floats, so "metric_time=1.5" becomes time = 1.5, and
                // a non-numeric value makes Float.parseFloat throw out of Log.
                String clearname = key.replace("metric_", "");
                if(key.startsWith("metric_")) {
                    tEvent.With(clearname, Float.parseFloat(tmpBundle.getString(key)));

                } else {
                    tEvent.With(clearname, tmpBundle.getString(key));
                }

                if((GlobalLog.mDetailedLog))
                {
                    IntLog.d("GIAds", "- " + clearname + " = " + tmpBundle.getString(key));
                }
            }

            // When early init has not created the services, the event is built but not recorded.
            if(GIServicesHelper.mServices != null)
            {
                if(!isGame) {
                    GIServicesHelper.mServices.RecordCustomEvent(tEvent);
                } else {
                    GIServicesHelper.mServices.RecordGameEvent(tEvent);
                }
            }
        }
    }

}
