/*
 * Callback contract for the payload of a notification the user opened.
 */
package com.jalnolix.gsnotifications;

import java.util.HashMap;

public interface GSNotificationListener {
    void OnNotificationOpened(HashMap<String, String> payload);
}
