// Stand-in for Nearby Messages' NearbyMessagesStatusCodes: status codes and their names.
package com.google.android.gms.nearby.messages;

public final class NearbyMessagesStatusCodes {
    public static final int SUCCESS = 0;
    public static final int APP_NOT_OPTED_IN = 2802;

    private NearbyMessagesStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case APP_NOT_OPTED_IN:
                return "APP_NOT_OPTED_IN";
            // Only two codes are named here, unlike the library, so its other codes get this text.
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
