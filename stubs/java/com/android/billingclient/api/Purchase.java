// Stand-in for Google Play Billing's Purchase: made by the store stand-in from a paid purchase
// flow's request (product, obfuscated ids), with an order id, a token, the original JSON
// and a signature (Base64 of the JSON's SHA-256; there is no Play signing key here).
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final String productId;
    private final String obfuscatedProfileId;
    private final String originalJson;
    private final String signature;

    Purchase(String orderId, String purchaseToken, String packageName, String productId,
             String obfuscatedAccountId, String obfuscatedProfileId) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.productId = productId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        try {
            this.originalJson = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", purchaseToken)
                    .put("quantity", 1)
                    .put("obfuscatedAccountId", obfuscatedAccountId)
                    .put("obfuscatedProfileId", obfuscatedProfileId)
                    .toString();
            this.signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(originalJson.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Always PURCHASED in this stub; Play Billing can also report PENDING for purchases still
     * awaiting payment.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(obfuscatedProfileId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /**
     * Fixed at 1 in this stub; Play Billing reads the quantity from the purchase JSON, where it
     * can be higher.
     */
    public int getQuantity() {
        return 1;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
