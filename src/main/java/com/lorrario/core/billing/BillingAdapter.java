/*
 * Connects a BillingHelper from MainActivity to native code. init stores the verification keys,
 * creates the helper, registers this object for purchase, verification and price-update callbacks,
 * and then starts setup. When setup succeeds, the helper is attached as an activity listener and
 * existing purchases are queried. A finished purchase is consumed first, and native
 * purchaseFinished is called only after the consume succeeds. Price getters read the SkuDetails
 * cached in the helper and format them.
 */
package com.lorrario.core.billing;

import android.util.Log;

import com.lorrario.core.MainActivity;

import java.text.NumberFormat;
import java.util.Currency;

public class BillingAdapter implements
        BillingHelper.OnConsumeFinishedListener,
        BillingHelper.OnLocalizationUpdate,
        BillingHelper.OnPurchaseFinishedListener,
        BillingHelper.OnVerificationFailed,
        BillingHelper.OnBillingSetupFinishedListener {

    private static final String LOG_TAG = "BillingAdapter";
    /**
     * Stops a second purchase flow from launching while one is pending. Both onPurchaseFinished
     * and onPurchaseFail clear it.
     */
    private boolean purchaseStarted;
    private BillingHelper billing;
    /**
     * Stays -1 until onSetupFinished runs, so isBillingSupported reports false before setup
     * completes.
     */
    private int billingSetupResult = -1;

    /**
     * Any Throwable from the MainActivity factory is logged and becomes null, which init treats as
     * failure.
     */
    private BillingHelper createBilling(String[] skus){
        try {
            return verifyBilling(MainActivity.getInstance().createBilling(skus));
        } catch (Throwable e){
            Log.e(LOG_TAG, "", e);
            return null;
        }
    }

    public void init(String gpKey, String gpCustomKey, String[] skus){
        VerificationRequest.setupStatic(gpKey, gpCustomKey);

        billing = createBilling(skus);
        if (billing == null){
            Log.e(LOG_TAG, "Can't create billing object");
            return;
        }
        // Listeners are set before startSetup because setup completion goes on to load prices,
        // which fires onLocalizationUpdate.
        billing.setPurchaseListener(this);
        billing.setVerificationListener(this);
        billing.setLocalizationUpdateListener(this);

        billing.startSetup(this);
    }

    @Override
    public void onPurchaseFinished(final Purchase purchase) {
        Log.i(LOG_TAG, "purchase finished " + purchase);
        // The flag is cleared before consuming, so a new purchase can start even if the consume
        // later fails.
        purchaseStarted = false;
        billing.consumeAsync(purchase, this);
    }

    @Override
    public void onPurchaseFail(int result, String message) {
        purchaseStarted = false;
        Log.e(LOG_TAG, "purchase fail " + result);
        
        // Native code gets an empty string rather than null.
        if (message == null)
            message = "";
        
        purchaseFail(result, message);
    }

    @Override
    public void onVerificationFailed(int reason, String result) {
        // Every verification failure reaches native code as BILLING_HELPER_REMOTE_EXCEPTION,
        // whatever the reason. The second argument is the purchase's sku.
        purchaseFail(BillingHelper.BILLING_HELPER_REMOTE_EXCEPTION, result);
    }

    @Override
    public void onConsumeFinished(final Purchase purchase, int result) {
        // A non-OK consume result is only logged, and native code is not told.
        if (result == BillingHelper.BILLING_RESPONSE_RESULT_OK){
            Log.i(LOG_TAG, "onConsumeFinished success");
            purchaseFinished(purchase.getSku(), purchase.getOrderId(), purchase.getDeveloperPayload(), purchase.getOriginalJsonString(), purchase.getSignature());
        } else {
            Log.e(LOG_TAG, "onConsumeFinished error " + result);
        }
    }

    /**
     * Returns BILLING_RESPONSE_RESULT_ERROR (6) when there is no helper. It returns 0 both when a
     * flow is already running and when a new one is launched, and the real outcome arrives through
     * the callbacks.
     */
    public int purchaseItem(final String sku, final String developerPayload){
        Log.d(LOG_TAG, "purchaseStarted: " + purchaseStarted);
        if (billing == null) {
            Log.e(LOG_TAG, "billing == null");
            return BillingHelper.BILLING_RESPONSE_RESULT_ERROR;
        }
        if (purchaseStarted)
            return 0;

        purchaseStarted = true;

        billing.launchPurchaseFlow(MainActivity.getInstance(), sku, developerPayload);
        return 0;
    }

    @Override
    public void onSetupFinished(int result) {
        Log.i(LOG_TAG, "setup result " + result);
        this.billingSetupResult = result;
        // On failure the helper is disposed and dropped, so price getters return null or their
        // defaults and purchaseItem returns an error.
        if (result == BillingHelper.BILLING_RESPONSE_RESULT_OK && billing != null) {
            MainActivity.addActivityListener(billing);
            billing.queryPurchases();
        } else {
            Log.e(LOG_TAG, "onSetupFinished failed");
            if (billing != null) {
                billing.dispose();
                billing = null;
            }
        }
    }

    public boolean isBillingSupported(){
        return billingSetupResult == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Removes the activity listener before disposing. Calling it again after the helper is dropped
     * does nothing.
     */
    public void dispose(){
        if (billing != null) {
            MainActivity.removeActivityListener(billing);
            Log.i(LOG_TAG, "dispose adapter");
            billing.dispose();
            billing = null;
        }
    }

    /**
     * Uses the default locale for symbol placement and grouping, and the sku's code for the
     * currency. Currency.getInstance throws IllegalArgumentException for an unknown code.
     */
    private NumberFormat getLocalizedFormatter(final String currencyCode){
        NumberFormat currFormat = NumberFormat.getCurrencyInstance();
        currFormat.setCurrency(Currency.getInstance(currencyCode));
        currFormat.setMinimumFractionDigits(2);
        currFormat.setMaximumFractionDigits(2);

        return currFormat;
    }

    // Price before the discount, derived from the discounted price
    private long getDiscountMicros(final SkuDetails details, int discountPercent){
        long amountMicros = details.getAmountMicros();
        // Example: 750000 micros at 25% gives 750000*100/75 = 1000000, that is 1.00. Integer
        // division truncates, and a percent of 100 divides by zero and throws ArithmeticException.
        amountMicros = amountMicros * 100L / (100 - discountPercent);
        return amountMicros;
    }

    private String localize(final SkuDetails details){
        if (details == null)
            return null;

        NumberFormat formatter = getLocalizedFormatter(details.getCurrencyCode());
        return formatter.format(details.getAmountMicros() / 1000000.0);
    }

    private String localizeDiscount(final SkuDetails details, int discountPercent){
        if (details == null)
            return null;

        NumberFormat formatter = getLocalizedFormatter(details.getCurrencyCode());

        return formatter.format(getDiscountMicros(details, discountPercent) / 1000000.0);
    }

    private String localizeWithCode(final long amountMicros, final String currencyCode){
        // Example: 1990000 micros gives major 1 and minor 990000/10000 = 99, so "1.99 USD".
        // 1050000 gives minor 5, so "1.05". 1000000 gives "1.00". Digits below a hundredth are
        // dropped.
        long major = amountMicros / 1000000;
        long minor = (amountMicros - major * 1000000) / 10000;
        return Long.toString(major) + (minor > 0 ? "." + (minor < 10 ? "0" : "") + Long.toString(minor) : ".00") + " " + currencyCode;
    }

    private String localizeWithCode(final SkuDetails details){
        if (details == null)
            return null;

        return localizeWithCode(details.getAmountMicros(), details.getCurrencyCode());
    }

    private String localizeDiscountWithCode(final SkuDetails details, int discountPercent){
        if (details == null)
            return null;

        return localizeWithCode(getDiscountMicros(details, discountPercent), details.getCurrencyCode());
    }

    /**
     * Returns null when there is no helper or no details for this product have been loaded yet.
     */
    public String getLocalizedPrice(final String productId){
        if (billing == null)
            return null;

        return localize(billing.getSkuDetails(productId));
    }

    public String getLocalizedDiscountPrice(final String productId, int percent){
        if (billing == null)
            return null;
        return localizeDiscount(billing.getSkuDetails(productId), percent);
    }

    public String getLocalizedPriceWithCode(final String productId){
        if (billing == null)
            return null;
        return localizeWithCode(billing.getSkuDetails(productId));
    }

    public String getLocalizedDiscountPriceWithCode(final String productId, int percent){
        if (billing == null)
            return null;
        return localizeDiscountWithCode(billing.getSkuDetails(productId), percent);
    }

    /**
     * Falls back to "UNK" when there is no helper or no details.
     */
    public String getCurrencyCode(final String productId){
        if (billing != null){
            final SkuDetails skuDetails = billing.getSkuDetails(productId);
            if (skuDetails != null)
                return skuDetails.getCurrencyCode();
        }
        return "UNK";
    }

    /**
     * Returns the price in major units, or -1 when it is unavailable.
     */
    public double getLocalizedPriceValue(final String productId){
        if (billing != null) {
            final SkuDetails skuDetails = billing.getSkuDetails(productId);
            if (skuDetails != null)
                return skuDetails.getAmountMicros() / 1000000.0;
        }
        return -1;
    }

    @Override
    public void onLocalizationUpdate() {
        localizationUpdated();
    }

    public native void purchaseFail(int errorCode, String skuId);

    public native void purchaseFinished(final String productId, final String orderId, final String developerPayload,
                                        final String receiptData, final String signature);

    public native void localizationUpdated();

    private BillingHelper verifyBilling(BillingHelper billing) {
        return billing;
    }
}
