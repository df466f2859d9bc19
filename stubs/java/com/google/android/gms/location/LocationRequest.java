// Stand-in for Google Play services' LocationRequest: the accuracy a location check asks for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        // Takes any value; Play services rejects an unknown priority.
        this.priority = priority;
        return this;
    }
}
