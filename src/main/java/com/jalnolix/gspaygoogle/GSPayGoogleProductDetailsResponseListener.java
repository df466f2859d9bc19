/*
 * Receives product details results from the billing client, logs the response description and
 * product count, and passes both unchanged to GSPayGoogle.HandleProductsResponse, which deals with
 * every result, failures included.
 */
package com.jalnolix.gspaygoogle;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.List;

class GSPayGoogleProductDetailsResponseListener implements ProductDetailsResponseListener {
    private final GSPayGoogle mBillingGoogle;
    private final GSServices mServices;

    GSPayGoogleProductDetailsResponseListener(GSPayGoogle billingGoogle, GSServices services) {
        GSLogger.d("GSPayGoogle [product details response listener]: created");
        mBillingGoogle = billingGoogle;
        mServices = services;
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
        String desc =   "onSkuDetailsResponse:\n" +
                "result: " + mBillingGoogle.GetResultDesc(result) + "\n" +
                "products amount: " + list.size();
        GSLogger.d("GSPayGoogle [product details response listener]: " + desc);

        // Forwarded whatever the response code, so the handler has to check result itself.
        mBillingGoogle.HandleProductsResponse(result, list);
    }
}
