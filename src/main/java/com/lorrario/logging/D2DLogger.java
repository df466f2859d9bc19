/*
 * Builds custom analytics events step by step. createEvent stores a name, while setAttribute and
 * setMetric add values to one CustomEventParams created on first use. sendCustomEvent passes name
 * and params to ElteNix and then clears both, so each event starts empty. Only one event can be
 * pending at a time.
 */
package com.lorrario.logging;

import android.util.Log;

import com.lorrario.AndroidPackageInfo;
import com.eltenix.core.ElteNix;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;

public class D2DLogger {
    private static final String LOGGER_TAG = "ElteNix";

    private CustomEventParams _currentEventParams = null;
    private String _eventName = null;

    /**
     * Independent of the pending event: builds and sends its own params, leaving _eventName and
     * _currentEventParams untouched.
     */
    public void sendSdkInitEvent() {
        AndroidPackageInfo api = new AndroidPackageInfo();
        CustomEventParams params = new CustomEventParams();
        params.a("sdk_name", "d2d");
        params.a("sdk_version", ElteNix.c());
        params.a("app_version", api.getAppVersion());
        ElteNix.a("sdk_init", params);
    }

    public void createEvent(String name) {
        // A second name before sending is dropped, and the first name and any attributes already
        // set stay pending.
        if (_eventName != null) {
            Log.e(LOGGER_TAG, "create event when previous event is not sent. aborting");
            return;
        }
        _eventName = name;
    }

    public void setAttribute(String name, String value) {
        // Created lazily, so values set before createEvent still go out with the next sent event.
        if (_currentEventParams == null)
            _currentEventParams = new CustomEventParams();
        _currentEventParams.a(name, value);
    }

    void setAttribute(String name, long value) {
        if (_currentEventParams == null)
            _currentEventParams = new CustomEventParams();
        _currentEventParams.a(name, value);
    }

    void setAttribute(String name, double value) {
        if (_currentEventParams == null)
            _currentEventParams = new CustomEventParams();
        _currentEventParams.a(name, value);
    }

    void setAttribute(String name, boolean value) {
        if (_currentEventParams == null)
            _currentEventParams = new CustomEventParams();
        // Booleans become integers: true gives 1, false gives 0.
        _currentEventParams.a(name, value ? 1 : 0);
    }

    void setMetric(String name, int value) {
        if (_currentEventParams == null)
            _currentEventParams = new CustomEventParams();

        _currentEventParams.a(name, value);
    }

    void setMetric(String name, double value) {
        if (_currentEventParams == null)
            _currentEventParams = new CustomEventParams();
        _currentEventParams.a(name, value);
    }

    void sendCustomEvent() {
        // Returning here keeps any collected params, so they are sent with the next named event.
        if (_eventName == null) {
            Log.e(LOGGER_TAG, "Event name was not set. Aborting");
            return;
        }

        // With no values set, the name-only overload is used.
        if (_currentEventParams != null)
            ElteNix.a(_eventName, _currentEventParams);
        else
            ElteNix.a(_eventName);

        // Both are reset so the next createEvent is accepted and starts with no values.
        _eventName = null;
        _currentEventParams = null;
    }

    void sendLevelUp(int level) {
        ElteNix.a(level);
    }
    void sendRealPayment(String name, float price, String currencyCode, String time) {
        ElteNix.a(name, price, currencyCode, time);
    }

}
