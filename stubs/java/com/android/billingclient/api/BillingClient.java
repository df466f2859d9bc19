// Stand-in for Google Play Billing's BillingClient. There is no Play Store here: the store is a
// catalogue a test fills (addProductForSale) and the purchases bought and not yet consumed.
// A purchase flow answers unpaid (USER_CANCELED) unless a test called setNextPurchasePaid();
// then it makes a Purchase from the request. Answers come through the listeners on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class BillingClient {
    private static final Map<String, ProductDetails> sCatalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static final List<String> sConsumedTokens = new ArrayList<>();
    private static final AtomicLong sOrderNumber = new AtomicLong(1000);
    private static boolean sNextPurchasePaid = false;

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    // Test side: the store's catalogue, the next purchase, what was consumed.
    public static synchronized void addProductForSale(String productId, String productType, String title,
                                                      String description, long priceAmountMicros, String currencyCode) {
        sCatalogue.put(productId, new ProductDetails(productId, productType, title, description,
                priceAmountMicros, currencyCode));
    }

    public static synchronized void setNextPurchasePaid() {
        sNextPurchasePaid = true;
    }

    public static synchronized List<String> getConsumedPurchaseTokens() {
        return new ArrayList<>(sConsumedTokens);
    }

    public static synchronized void reset() {
        sCatalogue.clear();
        sOwned.clear();
        sConsumedTokens.clear();
        sNextPurchasePaid = false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always answers OK on the next main-looper turn and never reports a disconnection, unlike a
     * real connection to the Play Store.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = sCatalogue.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * Shows no purchase screen and answers OK even when the client is not ready, where Play
     * Billing returns SERVICE_DISCONNECTED; the outcome arrives only through purchasesListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (sNextPurchasePaid) {
                sNextPurchasePaid = false;
                purchase = new Purchase("GPA." + sOrderNumber.incrementAndGet(), UUID.randomUUID().toString(),
                        activity.getPackageName(), product.getProductId(),
                        params.obfuscatedAccountId, params.obfuscatedProfileId);
                sOwned.put(purchase.getPurchaseToken(), purchase);
            }
        }
        if (purchase != null) {
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            mainHandler.post(() -> purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), bought));
        } else {
            mainHandler.post(() -> purchasesListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned;
        synchronized (BillingClient.class) {
            owned = sOwned.remove(params.purchaseToken) != null;
            if (owned) {
                sConsumedTokens.add(params.purchaseToken);
            }
        }
        BillingResult result = owned ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    /**
     * Ignores the product type in params and returns every owned purchase, where Play Billing
     * returns only purchases of the requested type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<>(sOwned.values());
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The context given to newBuilder is ignored, and build() here accepts a missing listener,
         * where Play Billing's build() throws IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }
}
