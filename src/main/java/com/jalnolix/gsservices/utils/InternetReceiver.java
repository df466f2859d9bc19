/*
 * Listens for connectivity-change broadcasts and calls the service's OnInternetAvailable whenever
 * a broadcast does not report that connectivity was lost. The constructor registers at once with
 * the service's context. onPause and onResume unregister and re-register, and the registered flag
 * keeps either from running twice in a row.
 */
package com.jalnolix.gsservices.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.jalnolix.gsservices.GSServices;

public class InternetReceiver extends BroadcastReceiver {

    /**
     * Set only after registerReceiver succeeds. unregister clears it before trying, so a failed
     * unregister still counts as unregistered.
     */
    private boolean registered;
    private GSServices gsServices;

    public InternetReceiver(GSServices service) {
        gsServices = service;
        registered = false;

        register(service.GetContext());
    }

    public void onPause(Context context) {
        if (registered)
            unregister(context);
    }

    public void onResume(Context context) {
        if (!registered)
            register(context);
    }

    public void register(Context context) {
        GSLogger.d("Registering internet receiver");

        try {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        } catch (Exception e) {
            GSLogger.d("Failed to register receiver: " + e.getMessage());
        }
    }

    public void unregister(Context context) {
        GSLogger.d("Unregistering internet receiver");
        registered = false;

        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
            GSLogger.d("Failed to unregister receiver: " + e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GSLogger.d("GSInternetReceiver got intent " + intent.getAction());

        // The extra defaults to false, so a broadcast without it is treated as connectivity being
        // available.
        if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            GSLogger.d("Internet available");
            gsServices.OnInternetAvailable();
        }
    }
}
