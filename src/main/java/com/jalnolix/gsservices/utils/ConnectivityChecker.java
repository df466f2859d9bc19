/*
 * Reports whether the device has an active network and whether that network is Wi-Fi. On API 23
 * (M) and later it checks NetworkCapabilities, and on older versions it falls back to NetworkInfo.
 * getConnectionType combines isConnected and isWifiConnected into a code of 0, 1 or 2, and on API
 * 23 and later isConnected simply defers to isInternetConnected. Every check fetches the
 * ConnectivityManager from the stored context on each call and catches exceptions instead of
 * throwing.
 */
package com.jalnolix.gsservices.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.jalnolix.gsservices.GSServices;

public class ConnectivityChecker {
    private Context context;
    private GSServices gsServices;

    public ConnectivityChecker(Context context, GSServices gsServices) {
        this.context = context;
        this.gsServices = gsServices;
    }

    /**
     * A Wi-Fi result wins because it is checked second and overwrites the code: 0 means no
     * network, 1 a connection that is not Wi-Fi, and 2 Wi-Fi. For example, an active cellular
     * network makes isConnected true and isWifiConnected false, which gives 1.
     */
    public int getConnectionType()
    {
        int readType = 0;

        boolean isInternetConnected = isConnected();
        boolean isWifiConnected = isWifiConnected();

        if (isInternetConnected)
            readType = 1;

        if (isWifiConnected)
            readType = 2;

        return readType;
    }

    /**
     * On API 23 and later the answer comes from isInternetConnected, so only cellular, Wi-Fi or
     * Ethernet transports count. Before that, any active network that is connected or still
     * connecting counts, whatever its type. An exception is swallowed and gives false.
     */
    public boolean isConnected() {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isConnected = isInternetConnected();
            } else {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null && info.isConnectedOrConnecting()) {
                    isConnected = true;
                }
            }
        } catch (Exception ex) {
        }
        return isConnected;
    }

    /**
     * On both paths only cellular, Wi-Fi or Ethernet count, and before API 23 a network that is
     * still connecting is accepted too. Null capabilities, or capabilities with none of the three
     * transports, give false. An exception is logged as a warning and returns the result reached
     * so far.
     */
    public boolean isInternetConnected(){
        boolean isConnected = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivity.getActiveNetwork();
                // No default network means offline, and returning here skips the capabilities
                // lookup.
                if (network == null)
                    return false;
                NetworkCapabilities cap = connectivity.getNetworkCapabilities(network);
                if (cap != null && (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                ) {
                    isConnected = true;
                }
            } else {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null && info.isConnectedOrConnecting()) {
                    int type = info.getType();
                    if (type == ConnectivityManager.TYPE_MOBILE
                            || type == ConnectivityManager.TYPE_WIFI
                            || type == ConnectivityManager.TYPE_ETHERNET) {
                        isConnected = true;
                    }
                }
            }
        } catch(Exception ex) {
            GSLogger.w("GSConnectivity: IsInternetConnected: exception: " + ex.getMessage());
            return isConnected;
        }
        return isConnected;
    }

    /**
     * True only when the default network is Wi-Fi. On API 23 and later this is judged by the Wi-Fi
     * transport flag, and before that by the network type. A null manager on the old path gives
     * false. Exceptions give false without logging.
     */
    public boolean isWifiConnected() {
        boolean isConnected = false;
        try
        {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivity.getActiveNetwork();
                if (network == null)
                    return false;
                NetworkCapabilities cap = connectivity.getNetworkCapabilities(network);
                if (cap != null && (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)))
                {
                    isConnected = true;
                }
            } else if (connectivity != null) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null)
                    if (info.isConnectedOrConnecting())
                    {
                            int type = info.getType();
                            if (type == ConnectivityManager.TYPE_WIFI)
                            {
                                isConnected = true;
                            }
                    }
            }
        }
        catch(Exception ex)
        {
            return isConnected;
        }
        return isConnected;
    }
}
