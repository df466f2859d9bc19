/*
 * Logs each purchases query result and forwards the purchase list to
 * GSPayGoogle.HandlePurchasesUpdated only when the response code is OK, using the same handler as
 * live purchase updates.
 */
package com.jalnolix.gspaygoogle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.List;

class GSPayGooglePurchasesResponseListener implements PurchasesResponseListener {
    private final GSPayGoogle mBillingGoogle;

    GSPayGooglePurchasesResponseListener(GSPayGoogle billingGoogle) {
        GSLogger.d("GSPayGoogle [purchases response listener]: created");
        mBillingGoogle = billingGoogle;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
        String desc =   "onQueryPurchasesResponse:\n" +
                "result: " + mBillingGoogle.GetResultDesc(result) + "\n"+
                "purchases amount: " + list.size();
        GSLogger.d("GSPayGoogle [purchases response listener]: " + desc);

        // A failed query stops here after the log line, so the handler never sees its list.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mBillingGoogle.HandlePurchasesUpdated(result, list);
        }
    }
}
