/*
 * Checks the payment upload queue against a stubbed backend. Payment queues a receipt and uploads
 * it as a POST to the purchase endpoint. Depending on the answer, the receipt is dropped or kept
 * in the persisted queue for a later retry. setUp waits for settings to load before creating
 * gameplay and logging in, and tearDown pauses gameplay before stopping the run. Statuses OK,
 * DUPLICATE and FAIL remove the payment from memory and from the saved file, while an HTTP error
 * keeps it and schedules a retry.
 */
package com.jalnolix.gsgameplay.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnolix.gsgameplay.GSGameplay;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.ServicesRun;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class GSPaymentManagerTest {
    private static final String JSON = "{\"orderId\":\"GPA.2001\",\"productId\":\"com.elravo.cloudraiders.gems_300\"}";
    private static final String SIGN = "c2lnbmF0dXJl";

    private final ServicesRun run = new ServicesRun();
    private GSServices services;
    private GSGameplay gameplay;
    private GSPaymentManager payments;

    @Before
    public void setUp() throws Exception {
        run.backend.answer("config", "{}");
        services = run.start(Map.of("media_source", "organic"));
        run.waitFor(() -> run.awsEventNames().contains("a_settings_loaded")); // settings also push the queue
        // as GIServicesHelper.EarlyInitIfNeeded and the user login do
        gameplay = (GSGameplay) services.InitGameplay(run.activity);
        services.WithUser("user-7");
        payments = gameplay.GetPaymentManager();
    }

    @After
    public void tearDown() {
        gameplay.OnPause(run.activity); // ends a queued retry
        run.stop();
    }

    /**
     * uploads is the running total of purchase requests in the test, not a count for this call.
     * The wait also needs uploadState back at None, so the answer has been fully handled.
     */
    private void payAndWaitForUpload(int uploads) throws Exception {
        payments.Payment(JSON, SIGN, "2.99", "USD"); // GIServicesHelper.OnIncomingPayment
        run.waitFor(() -> run.backend.requests("purchase").size() == uploads && payments.uploadState == UploadState.None);
    }

    /**
     * Counts the payments array in the encoded file gi.p, the queue as saved to storage, to check
     * persistence apart from the in-memory list.
     */
    private int savedPayments() throws Exception {
        return new JSONObject(services.LoadEncodedFile("gi.p")).getJSONArray("payments").length();
    }

    @Test
    public void paymentIsUploadedAndLeavesTheQueueOnOk() throws Exception {
        run.backend.answer("purchase", "{\"status\":\"OK\"}");
        payAndWaitForUpload(1);

        assertTrue(payments.pendingPayments.isEmpty());
        assertEquals(0, savedPayments());
        Backend.Request upload = run.backend.requests("purchase").get(0);
        assertEquals("POST", upload.method);
        assertEquals("YOUR_VALIDATE_KEY", upload.param("key"));
        assertEquals("cr_test", upload.param("app"));
        assertEquals("user-7", upload.param("user"));
        assertEquals("gp", upload.param("store"));
        // The receipt travels encoded in parameter c. Once decoded, it holds the JSON and
        // signature exactly as passed to Payment.
        JSONObject sent = new JSONObject(upload.decoded("c"));
        assertEquals(JSON, sent.getString("pay_json"));
        assertEquals(SIGN, sent.getString("pay_sign"));
    }

    @Test
    public void duplicateAndWrongReceiptLeaveTheQueueAndHttpErrorKeepsItForRetry() throws Exception {
        run.backend.answer("purchase", "{\"status\":\"DUPLICATE\"}");
        payAndWaitForUpload(1);
        assertTrue(payments.pendingPayments.isEmpty());

        run.backend.answer("purchase", "{\"status\":\"FAIL\"}"); // WRONG_RECEIPT: dropped
        payAndWaitForUpload(2);
        assertTrue(payments.pendingPayments.isEmpty());
        assertEquals(0, savedPayments());

        run.backend.fail("purchase", 500); // NETWORK_ERROR: kept, retried later
        payAndWaitForUpload(3);
        // The retry is flagged after the upload finishes, so its flag is awaited separately from
        // the upload count.
        run.waitFor(() -> payments.retryQueued);
        // The one failed payment stays both in memory and in gi.p, and after this single failure
        // the retry delay reads 60.
        assertEquals(1, payments.pendingPayments.size());
        assertEquals(1, savedPayments());
        assertEquals(60, payments.retryDelay);
    }
}
