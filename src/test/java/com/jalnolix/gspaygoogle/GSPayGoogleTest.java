/*
 * Drives GSPay's Google Play purchase path against BillingClient and the backend: register and
 * query a product, buy it, have the backend validate it, then consume and record it. It also
 * covers a failed or duplicate validation, a purchase before GSPay is ready and an unpaid
 * purchase. setUp resets BillingClient's shared store, offers one product, starts the services and
 * initializes GSPay with a listener that turns each callback into a "|"-joined line in results.
 * registerAndQuery has to run before any purchase meant to reach the store, and awaitResult waits
 * for the n-th line and splits it back into fields.
 */
package com.jalnolix.gspaygoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.ServicesRun;
import com.jalnolix.gsservices.billing.GSPay;
import com.jalnolix.gsservices.billing.GSPayFailReason;
import com.jalnolix.gsservices.billing.GSPayListener;
import com.jalnolix.gsservices.billing.GSPayPurchaseRecordStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class GSPayGoogleTest {
    private static final String SKU = "com.elravo.cloudraiders.gems_300";
    private static final String PAYLOAD = "{\"item\":\"gems_300\",\"type\":1}";

    private final ServicesRun run = new ServicesRun();
    /**
     * Callbacks append here while the test thread polls the size, so the list is synchronized;
     * productsAvailable is volatile for the same reason.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private volatile Set<String> productsAvailable;
    private GSPay pay;

    @Before
    public void setUp() throws Exception {
        // BillingClient keeps its catalogue, owned purchases, consumed tokens and paid flag in
        // static fields that outlive a test, so each test starts from an empty store.
        BillingClient.reset();
        // 2990000 micros in USD give the "$2.99", "2.99" and "USD" that the first test reads back.
        BillingClient.addProductForSale(SKU, BillingClient.ProductType.INAPP, "300 gems", "A chest of gems", 2990000, "USD");
        // A config answer of {} lets the settings load succeed without setting anything.
        run.backend.answer("config", "{}");
        GSServices services = run.start(Map.of("media_source", "organic"));
        // as SDLMain.run() starts purchases
        pay = services.CreatePay();
        pay.Init(run.activity, new GSPayListener() {
            @Override public void OnUserSet(String userID, String store) {}
            @Override public void OnProductsAvailable(Set<String> skus) { productsAvailable = skus; }
            @Override public void OnProductsFailed(GSPayFailReason reason, String info, Set<String> skus) { results.add("products failed"); }
            @Override public void OnPurchaseSucceeded(String sku, int quantity, String receiptID, String payload, String requestID, String fullInfo) {
                results.add("succeeded|" + sku + "|" + quantity + "|" + receiptID + "|" + payload + "|" + requestID + "|" + fullInfo);
            }
            @Override public void OnPurchaseFailed(GSPayFailReason reason, String sku, String receiptID, String requestID, String payload, String fullErrorInfo) {
                results.add("failed|" + reason + "|" + sku + "|" + receiptID + "|" + payload + "|" + requestID);
            }
        });
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** jni_registerSKU and jni_querySKU, as the engine calls them at start. */
    private void registerAndQuery() throws Exception {
        pay.RegisterProduct(SKU);
        // waitFor idles the main looper, where BillingClient posts its setup answer, until GSPay
        // reports that it is ready.
        run.waitFor(pay::IsReady);
        assertTrue(pay.QueryRegisteredProducts());
        run.waitFor(() -> productsAvailable != null);
    }

    private String[] awaitResult(int count) throws Exception {
        run.waitFor(() -> results.size() >= count);
        // The limit of -1 keeps empty trailing fields, so the indexes stay fixed. count starts at
        // 1, so awaitResult(2) reads the second callback.
        return results.get(count - 1).split("\\|", -1);
    }

    @Test
    public void paidPurchaseIsValidatedReportedConsumedAndRecorded() throws Exception {
        registerAndQuery();
        assertEquals(Set.of(SKU), productsAvailable);
        assertEquals("$2.99", pay.GetPriceWithCurrency(SKU));
        assertEquals("2.99", pay.GetPriceAsString(SKU));
        assertEquals("USD", pay.GetCurrencyCode(SKU));

        run.backend.answer("purchase", "{\"status\":\"OK\"}");
        // The paid flag covers only one purchase flow; without it the flow answers USER_CANCELED.
        BillingClient.setNextPurchasePaid();
        String requestID = pay.Purchase(SKU, PAYLOAD); // payForItem

        String[] result = awaitResult(1);
        assertEquals("succeeded", result[0]);
        assertEquals(SKU, result[1]);
        assertEquals("1", result[2]);
        String orderID = result[3];
        // BillingClient builds order ids from "GPA." and a counter that starts after 1000.
        assertTrue(orderID.startsWith("GPA."));
        assertEquals(PAYLOAD, result[4]);
        assertEquals(requestID, result[5]);
        JSONObject fullInfo = new JSONObject(result[6]);
        JSONObject purchase = new JSONObject(fullInfo.getString("originalJSON"));
        assertEquals(orderID, purchase.getString("orderId"));
        // The id returned by Purchase was passed as the profile id and comes back inside the
        // purchase JSON.
        assertEquals(requestID, purchase.getString("obfuscatedProfileId"));

        // the backend validated the purchase Google Play signed
        Backend.Request validation = run.backend.requests("purchase").get(0);
        assertEquals("gp", validation.param("store"));
        assertEquals("YOUR_VALIDATION_KEY", validation.param("key"));
        // The body c carries the purchase JSON and its signature exactly as the listener's
        // fullInfo reports them.
        JSONObject sent = new JSONObject(validation.decoded("c"));
        assertEquals(fullInfo.getString("originalJSON"), sent.getString("pay_json"));
        assertEquals(fullInfo.getString("signature"), sent.getString("pay_sign"));

        assertEquals(List.of(purchase.getString("purchaseToken")), BillingClient.getConsumedPurchaseTokens());
        assertEquals(GSPayPurchaseRecordStatus.CONSUMED, pay.GetPurchaseStatusWithReceipt(orderID, ""));
    }

    @Test
    public void validationFailFailsThePurchaseAndDuplicateCountsAsValid() throws Exception {
        registerAndQuery();

        // A FAIL answer fails the purchase with VERIFICATION_FAILED, yet the purchase is still
        // consumed and recorded as CONSUMED.
        run.backend.answer("purchase", "{\"status\":\"FAIL\"}");
        BillingClient.setNextPurchasePaid();
        String failedID = pay.Purchase(SKU, PAYLOAD);
        String[] failed = awaitResult(1);
        assertEquals("failed", failed[0]);
        assertEquals(GSPayFailReason.VERIFICATION_FAILED.toString(), failed[1]);
        assertEquals(failedID, failed[5]);
        assertEquals(GSPayPurchaseRecordStatus.CONSUMED, pay.GetPurchaseStatusWithReceipt(failed[3], ""));
        assertEquals(1, BillingClient.getConsumedPurchaseTokens().size());

        // DUPLICATE counts as valid, so the listener gets a success, and both purchases were sent
        // for validation. Results pile up across the test, so this one is read at index 2.
        run.backend.answer("purchase", "{\"status\":\"DUPLICATE\"}");
        BillingClient.setNextPurchasePaid();
        String duplicateID = pay.Purchase(SKU, PAYLOAD);
        String[] duplicate = awaitResult(2);
        assertEquals("succeeded", duplicate[0]);
        assertEquals(duplicateID, duplicate[5]);
        assertEquals(2, run.backend.requests("purchase").size());
    }

    @Test
    public void purchaseBeforeReadyAndUnpaidPurchaseFail() throws Exception {
        // Before registration and readiness, Purchase returns a message starting "GSPay isn't
        // ready" where a request id would be.
        String unreadyID = pay.Purchase(SKU, PAYLOAD);
        assertTrue(unreadyID.startsWith("GSPay isn't ready"));
        // waitFor only runs the tasks that are due now. idleFor moves the looper clock on by a
        // second, so a delayed failure callback can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String[] unready = awaitResult(1);
        assertEquals(GSPayFailReason.UNREADY.toString(), unready[1]);
        assertEquals(PAYLOAD, unready[4]);

        registerAndQuery();
        String requestID = pay.Purchase(SKU, PAYLOAD); // nobody paid for it
        // With no paid flag the flow answers USER_CANCELED. That arrives as CANCELLED with the
        // sku, payload and request id, and no validation request reaches the backend.
        String[] cancelled = awaitResult(2);
        assertEquals("failed", cancelled[0]);
        assertEquals(GSPayFailReason.CANCELLED.toString(), cancelled[1]);
        assertEquals(SKU, cancelled[2]);
        assertEquals(PAYLOAD, cancelled[4]);
        assertEquals(requestID, cancelled[5]);
        assertTrue(run.backend.requests("purchase").isEmpty());
    }
}
