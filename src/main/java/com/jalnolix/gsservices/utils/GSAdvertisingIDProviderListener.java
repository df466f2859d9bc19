/*
 * Receives each change of the advertising ID state on the UI thread.
 */
package com.jalnolix.gsservices.utils;

public interface GSAdvertisingIDProviderListener {

    public void OnInfoReceived(boolean result, boolean limitAdTracking, String advertisingID);
}
