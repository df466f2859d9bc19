/*
 * Checks that DeveloperPayload's string format round-trips: a payload built with MakePayload
 * parses back to the same fields, and a header with no JSON part still parses. Strings without
 * that header, and null, come back invalid, and the market part carries an amount and a currency.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeveloperPayloadTest {

	@Test
	public void payloadBuiltForPaymentParsesBack() {
		// payForItem(itemId, type, amountOfRealMoney, amountOfUnits, unitType, json) builds it this way
		String sent = DeveloperPayload.MakePayload("gold_100", 2, 199, 100, 5, "{\"slot\":3}").GetPayloadString();

		// The fields come back in MakePayload's order after the item id (type 2, code 199, amount
		// 100, cents 5), and with no market JSON that part is empty rather than null.
		DeveloperPayload pl = DeveloperPayload.ParsePayload(sent);

		assertTrue(pl.isValid);
		assertEquals(2, pl.mType);
		assertEquals(199, pl.mCode);
		assertEquals(100, pl.mAmount);
		assertEquals(5, pl.mCents);
		assertEquals("{\"slot\":3}", pl.mJsonGame);
		assertEquals("", pl.mJsonMarket);
	}

	@Test
	public void payloadWithoutJsonStartKeepsHeaderOnly() {
		// The four numbers after the prefix map to type 1, code 7, amount 30 and cents 99.
		DeveloperPayload pl = DeveloperPayload.ParsePayload("OFFER_REQUEST_1_7_30_99");
		assertTrue(pl.isValid);
		assertEquals(7, pl.mCode);
		assertEquals(99, pl.mCents);
		assertEquals("", pl.mJsonGame);

		assertFalse(DeveloperPayload.ParsePayload("legacy-payload").isValid);
		assertFalse(DeveloperPayload.ParsePayload(null).isValid);
	}

	@Test
	public void marketReceiptAndCurrencyAreRead() {
		DeveloperPayload pl = DeveloperPayload.ParsePayload(
				"OFFER_REQUEST_1_2_3_4 c=250=c a=EUR=a;JsonStart{}" + ";JsonStart{\"r\":1}");
		assertEquals("{}", pl.mJsonGame.trim());
		assertEquals("{\"r\":1}", pl.mJsonMarket);
		assertTrue(pl.mAmmountDriven);
		assertEquals(250, pl.mGotAmmount);
		assertEquals("EUR", pl.mRealCurrencyName);
	}
}
