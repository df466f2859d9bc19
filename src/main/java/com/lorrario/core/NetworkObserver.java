/*
 * Watches connectivity broadcasts and tells registered listeners when internet access switches
 * between connected and disconnected. The constructor records the current state and registers the
 * receiver. Each broadcast checks access again and notifies listeners only if the result differs
 * from the recorded state. destroy must be called to unregister the receiver, as MainActivity does
 * in onDestroy.
 */
package com.lorrario.core;

import android.content.BroadcastReceiver;
import com.elravo.cloudraiders.SDLActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NetworkObserver {

    public static interface NetworkListener {
        public void onNetworkConnectionChanged(boolean connected);
    }

    private static final String LOG_TAG = NetworkObserver.class.getName();

    private final List<NetworkListener> listeners = new ArrayList<NetworkListener>();
    private final Context context;
    /**
     * Last reported state. Broadcasts that bring no change notify nobody.
     */
    private boolean hadNetwork;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hasNetwork = isInternetAvailable(context);
            if (hasNetwork != hadNetwork) {
                Log.i(LOG_TAG, "Network state changed (" + (hasNetwork ? "connected" : "disconnected") + ")");
                hadNetwork = hasNetwork;

                // Listeners are called while the list lock is held, after hadNetwork has already
                // been updated.
                synchronized (listeners) {
                    for (NetworkListener networkListener : listeners) {
                        networkListener.onNetworkConnectionChanged(hasNetwork);
                    }
                }
            }
        }
    };

    public NetworkObserver(Context context) {
        this.context = context;
        hadNetwork = isInternetAvailable();
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void destroy() {
        context.unregisterReceiver(connectivityReceiver);
    }

    public void addNetworkListener(NetworkListener listener) {
        synchronized (listeners) {
            // Null and duplicate listeners are ignored, so each one is notified at most once per
            // change.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(NetworkListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Uses the SDLActivity singleton as context and returns false while it is null.
     */
    public static boolean isInternetAvailable() {
        return isInternetAvailable(SDLActivity.mSingleton);
    }

    public static boolean isInternetAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // No active network, or one not yet connected, counts as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

}
