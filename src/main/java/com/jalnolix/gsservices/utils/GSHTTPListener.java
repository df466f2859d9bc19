/*
 * Receives an HTTP request's response text on success, or an error text on failure.
 */
package com.jalnolix.gsservices.utils;

public interface GSHTTPListener {
    void OnSuccess(String response);

    void OnError(String error);
}
