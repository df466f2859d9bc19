// Stand-in for Google Play Billing's ConsumeResponseListener (answer of consumeAsync).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
