/*
 * Callback pair reporting whether an ad request failed, with an error message, or completed.
 */
package com.jalnolix.gsads;

public interface AdsRequestListener2 {
    void OnRequestFailed(String error);
    void onRequestComplete();
}
