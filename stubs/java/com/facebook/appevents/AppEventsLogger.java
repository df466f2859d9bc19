// Stand-in for the Facebook SDK's AppEventsLogger. There is no Facebook server here: events,
// purchases and app activations are kept in memory, where a test reads them
// (getLoggedEvents, isAppActive, getFlushCount).
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    public static final class LoggedEvent {
        public final String name;
        public final Double valueToSum;
        public final Bundle parameters;

        LoggedEvent(String name, Double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters != null ? new Bundle(parameters) : null;
        }

        @Override
        public String toString() {
            return name + (valueToSum != null ? " (" + valueToSum + ")" : "") + " " + parameters;
        }
    }

    private static final List<LoggedEvent> sEvents = new ArrayList<>();
    private static boolean sAppActive = false;
    private static int sFlushCount = 0;

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        FacebookSdk.sdkInitialize(context);
        return new AppEventsLogger();
    }

    public static void activateApp(Context context) {
        FacebookSdk.sdkInitialize(context);
        synchronized (sEvents) {
            // Activation only sets a flag here and adds no event to the list, whereas the SDK logs
            // an fb_mobile_activate_app event.
            sAppActive = true;
        }
    }

    public static void deactivateApp(Context context) {
        synchronized (sEvents) {
            sAppActive = false;
        }
    }

    public void logEvent(String eventName) {
        add(new LoggedEvent(eventName, null, null));
    }

    public void logEvent(String eventName, Bundle parameters) {
        add(new LoggedEvent(eventName, null, parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        add(new LoggedEvent(eventName, valueToSum, parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", currency.getCurrencyCode());
        add(new LoggedEvent("fb_mobile_purchase", purchaseAmount.doubleValue(), parameters));
    }

    public void flush() {
        synchronized (sEvents) {
            // Flushing only counts calls and sends nothing, and kept events stay in the list until
            // clear(); the SDK's flush sends queued events to the server.
            sFlushCount++;
        }
    }

    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }

    public static boolean isAppActive() {
        synchronized (sEvents) {
            return sAppActive;
        }
    }

    public static int getFlushCount() {
        synchronized (sEvents) {
            return sFlushCount;
        }
    }

    public static void clear() {
        synchronized (sEvents) {
            sEvents.clear();
            sFlushCount = 0;
        }
    }

    private static void add(LoggedEvent event) {
        synchronized (sEvents) {
            sEvents.add(event);
        }
    }
}
