/*
 * Passes every purchase update from the billing client straight to
 * GSPayGoogle.HandlePurchasesUpdated, whatever its response code, so failures and user
 * cancellations are judged there.
 */
package com.jalnolix.gspaygoogle;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.List;

class GSPayGooglePurchasesUpdatedListener implements PurchasesUpdatedListener {
    private final GSPayGoogle mBillingGoogle;

    GSPayGooglePurchasesUpdatedListener(GSPayGoogle billingGoogle) {
        GSLogger.d("GSPayGoogle [purchases updated listener]: created");
        mBillingGoogle = billingGoogle;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        GSLogger.d("GSPayGoogle [purchases updated listener]: onPurchasesUpdated: pass result to the manager");
        mBillingGoogle.HandlePurchasesUpdated(result, list);
    }
}
