/*
 * Checks a purchase's JSON and signature together with its price, and answers through the
 * listener.
 */
package com.jalnolix.gsservices.billing;

public interface GSPurchaseValidator {
    void Validate(String json, String sign, String price, String currency, GSPayPurchaseValidatorListener listener);
}
