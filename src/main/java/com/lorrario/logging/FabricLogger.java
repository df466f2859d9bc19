/*
 * Forwards a string key and value to Crashlytics as a custom key.
 */
package com.lorrario.logging;

import com.crashlytics.android.Crashlytics;

public class FabricLogger {
    public void setLogAttribute(String key, String value)
    {
        Crashlytics.setString(key, value);
    }
}
