/*
 * Holds one queued purchase: receipt JSON, signature, price and currency, as saved and sent.
 */
package com.jalnolix.gsgameplay.payments;

public class PendingPayment
{
	public String json;
	public String sign;
	public String price;
	public String currency;

	public PendingPayment(String json, String sign, String price, String currency)
	{
		this.json = json;
		this.sign = sign;
		this.price = price;
		this.currency = currency;
	}
}
