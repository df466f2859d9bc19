/*
 * Remembers the receipt for each purchase token and, when a consume call reports back, checks that
 * the local record for that receipt is marked consumed. AddReceipt has to be called with the token
 * before the consumption completes, and onConsumeResponse only logs what it finds.
 */
package com.jalnolix.gspaygoogle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.jalnolix.gsservices.billing.GSPayPurchaseRecordStatus;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.HashMap;
import java.util.Map;

class GSPayGoogleConsumeResponseListener implements ConsumeResponseListener {
    private final GSPayGoogle mBillingGoogle;

    /**
     * Keyed by purchase token; a later AddReceipt for the same token replaces the earlier receipt.
     */
    private final Map<String, String> mReceipts = new HashMap<>();

    GSPayGoogleConsumeResponseListener(GSPayGoogle billingGoogle) {
        GSLogger.d("GSPayGoogle [consume response listener]: created");
        mBillingGoogle = billingGoogle;
    }

    void AddReceipt(String purchaseToken, String receiptData) {
        GSLogger.d("GSPayGoogle [consume response listener]: AddReceipt: token = '" + purchaseToken + "', receipt = '" + receiptData + "'");
        if (mReceipts.containsKey(purchaseToken)) {
            GSLogger.d("GSPayGoogle [consume response listener]: AddReceipt: overwriting an existing receipt for this token = '" +
                    mReceipts.get(purchaseToken) + "'");
        }

        mReceipts.put(purchaseToken, receiptData);
    }

    @Override
    public void onConsumeResponse(BillingResult result, String str) {
        String desc =   "onConsumeResponse:\n" +
                "result: " + mBillingGoogle.GetResultDesc(result) + "\n" +
                "token: " + str;
        GSLogger.d("GSPayGoogle [consume response listener]: " + desc);

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            String receipt = "";
            if (mReceipts.containsKey(str)) {
                receipt = mReceipts.get(str);
            } else {
                GSLogger.w("GSPayGoogle [consume response listener]: AddReceipt: no receipt with this token was previosly added, cannot validate consumption: '" +
                        str + "'");
            }
            GSPayPurchaseRecordStatus status = mBillingGoogle.GetPurchaseStatusWithReceipt(receipt, "");
            if (status == GSPayPurchaseRecordStatus.CONSUMED) {
                GSLogger.d("GSPayGoogle [consume response listener]: onConsumeResponse: successfully consumed valid purchase");
            } else {
                GSLogger.w("GSPayGoogle [consume response listener]: onConsumeResponse: consumed purchase status in a local database is non valid: " +
                        status.toString());
            }
        } else {
            GSLogger.w("GSPayGoogle [consume response listener]: onConsumeResponse: wasn't consumed properly");
        }
    }
}
