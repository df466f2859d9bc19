/*
 * Tests in-app purchases against the billing client and the backend's "purchase" answer. setUp
 * resets billing and lists gold_100 for sale, registers and queries that SKU, then waits until the
 * payment service reports it available. Tests call payForItem, poll EngineCalls for mcPayedForItem
 * calls that payments() parses, check the purchase database record, and acknowledge through
 * billingServerReceived. SERVER_WAIT_MS is static and one test shortens it, so tearDown restores
 * it before quitting.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Backend;
import stubs.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class PurchasesJobTest {
	/**
	 * Matches payment calls for type 2 and code 199, the values every test passes. It captures the
	 * request JSON and the numeric payid. DOTALL lets the request span lines.
	 */
	private static final Pattern PAYED = Pattern.compile("mcPayedForItem\\(\"(.*)\", (\\d+), 2, 199\\)", Pattern.DOTALL);
	private final Backend backend = Backend.start();
	private ActivityController<SDLActivity> app;

	@Before
	public void setUp() throws Exception {
		BillingClient.reset();
		// The price is in micros: 1990000 / 1,000,000 is the "1.99" that jni_getPrice returns.
		BillingClient.addProductForSale("gold_100", BillingClient.ProductType.INAPP, "Gold", "100 gold", 1990000, "EUR");
		backend.answer("purchase", "{\"status\":\"OK\"}");
		app = Start.launch(backend);
		SDLMain.jni_registerSKU("gold_100");
		SDLMain.jni_querySKU();
		until(() -> GIServicesHelper.GetServices().GetPay().IsAvailable("gold_100"), 5000); // the store answered the query
	}

	@After
	public void tearDown() throws Exception {
		RunnableBillingInfo.SERVER_WAIT_MS = 30000;
		Start.quit(app);
		backend.stop();
	}

	/**
	 * Polls the condition, idling the main looper between checks. After ms milliseconds it fails
	 * and lists the engine calls.
	 */
	private static void until(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + EngineCalls.calls());
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The payments the engine received so far, as {request, payid}. */
	private static List<String[]> payments() {
		List<String[]> found = new ArrayList<>();
		for (String call : EngineCalls.calls()) {
			Matcher m = PAYED.matcher(call);
			if (m.matches()) found.add(new String[] {m.group(1), m.group(2)});
		}
		return found;
	}

	/**
	 * Null here means no purchase record is left.
	 */
	private PurchaseDatabase.FileDBRecord pending() {
		return app.get().mPurchaseDatabase.queryAllPurchasedItems(false);
	}

	@Test
	public void paidPurchaseReachesTheEngineAndLeavesOnceAcknowledged() throws Exception {
		assertEquals("1.99", SDLMain.jni_getPrice("gold_100"));
		assertEquals("EUR", SDLMain.jni_getCurrencyCode("gold_100"));

		BillingClient.setNextPurchasePaid();
		// sku, type and code come back in the engine call. Amount, cents and the payload's own
		// fields, such as slot 3, end up in the request JSON.
		SDLMain.payForItem("gold_100", 2, 199, 100, 5, "{\"slot\":3}");
		until(() -> payments().size() == 1, 15000);

		// validated by the backend, consumed in the store, and handed to the engine with the payload's fields
		assertEquals("gp", backend.requests("purchase").get(0).param("store"));
		assertEquals(1, BillingClient.getConsumedPurchaseTokens().size());
		JSONObject request = new JSONObject(payments().get(0)[0]);
		assertEquals(3, request.getInt("slot"));
		assertEquals("gold_100", request.getString("sku"));
		assertEquals(2, request.getInt("type"));
		assertEquals(199, request.getInt("code"));
		assertEquals(100, request.getInt("amount"));
		assertEquals(5, request.getInt("cents"));
		String order = request.getString("transaction_id");
		assertTrue(order.startsWith("GPA."));
		assertTrue(new JSONObject(request.getString("receipt")).getString("originalJSON").contains("\"orderId\":\"" + order + "\""));
		// The stored record carries the same order id and userRecv 1.
		assertEquals(order, pending().orderID);
		assertEquals(1, pending().userRecv);

		// the game server's acknowledgement, through the engine, removes it
		SDLMain.billingServerReceived(Integer.parseInt(payments().get(0)[1]));
		until(() -> pending() == null, 5000);
		assertNull(app.get().mPurchaseDatabase.queryAllPurchasedItems(true));
	}

	@Test
	public void unpaidPurchaseFailsAndAnUnacknowledgedOneIsSentAgain() throws Exception {
		// Without setNextPurchasePaid the store does not pay, so the engine gets a cancel with
		// sku, type and code and nothing is stored.
		SDLMain.payForItem("gold_100", 2, 199, 100, 5, "{}");
		until(() -> EngineCalls.calls().contains("mcCancelItemRequest(\"gold_100\", 2, 199)"), 5000);
		assertNull(pending());

		// A 500 ms wait makes the unacknowledged purchase go to the engine again. The second call
		// keeps the transaction id but gets a new payid.
		RunnableBillingInfo.SERVER_WAIT_MS = 500;
		BillingClient.setNextPurchasePaid();
		SDLMain.payForItem("gold_100", 2, 199, 100, 5, "{}");
		until(() -> payments().size() == 2, 20000);
		String first = new JSONObject(payments().get(0)[0]).getString("transaction_id");
		assertEquals(first, new JSONObject(payments().get(1)[0]).getString("transaction_id"));
		assertNotEquals(payments().get(0)[1], payments().get(1)[1]);

		// acknowledged while it is in flight, it leaves
		until(() -> {
			List<String[]> sent = payments();
			SDLMain.billingServerReceived(Integer.parseInt(sent.get(sent.size() - 1)[1]));
			return pending() == null;
		}, 5000);
	}
}
