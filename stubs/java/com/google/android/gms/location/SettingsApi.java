// Stand-in for Google Play services' location SettingsApi: checks the device's own location
// settings (LocationManager). Location on: SUCCESS. Off: RESOLUTION_REQUIRED, whose resolution
// opens the system's location settings screen; if that screen cannot be made,
// SETTINGS_CHANGE_UNAVAILABLE.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {
    SettingsApi() {
    }

    /**
     * The request is never read, so the result depends only on whether the network or GPS provider
     * is on. Play services checks the settings against the requests' priority and BLE need.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        client.checkConnected();
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = manager != null
                && (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        Status status;
        if (enabled) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS);
        } else {
            PendingIntent resolution = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            status = resolution != null
                    ? new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off", resolution)
                    : new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "Location is off");
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
