/*
 * Holds one product's store details: item type, sku, display price text, price in micros, currency
 * code, title and description. It also keeps the object it was built from, which only toString
 * uses. toJson and fromJson round-trip these seven fields, which BillingHelper uses to cache
 * prices in a file and reload them at setup.
 */
package com.lorrario.core.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	private String mType;
	private String mSku;
	private String mPrice;
	private long mAmountMicros;
	private String mCurrencyCode;
	private String mTitle;
	private String mDescription;

	/**
	 * After fromJson this holds the JSONObject it was parsed from.
	 */
	private Object mOriginalInstance;

	public SkuDetails(String type, String sku, String price, long amountMicros, String currencyCode, String title, String description, Object originalInstance) {
		mType = type;
		mSku = sku;
		mPrice = price;
		mAmountMicros = amountMicros;
		mCurrencyCode = currencyCode;
		mTitle = title;
		mDescription = description;

		mOriginalInstance = originalInstance;
	}

	public String getSku() { return mSku; }
	public String getType() { return mType; }
	public String getPrice() { return mPrice; }
	public long getAmountMicros() {
		return mAmountMicros;
	}
	public String getCurrencyCode() { return mCurrencyCode; }
	public String getTitle() {return mTitle; }
	public String getDescription() {return mDescription; }

	@Override
	public String toString() { return  "SkuDetails: " + mOriginalInstance; }

	public JSONObject toJson() throws JSONException{
		final JSONObject json = new JSONObject();
		json.put("type", mType);
		json.put("sku", mSku);
		// Stored as a number so that fromJson can read it back with getLong.
		json.put("amountMicros", mAmountMicros);
		json.put("currencyCode", mCurrencyCode);
		json.put("title", mTitle);
		json.put("description", mDescription);
		json.put("price", mPrice);
		return json;
	}

	/**
	 * Each key is required: getString or getLong throws JSONException if one is missing.
	 * BillingHelper catches that, keeps the entries loaded so far, and stops reading the rest.
	 */
	public static SkuDetails fromJson(JSONObject json) throws JSONException{
		String type = json.getString("type");
		String sku = json.getString("sku");
		String currencyCode = json.getString("currencyCode");
		String title = json.getString("title");
		String description = json.getString("description");
		String price = json.getString("price");
		long amountMicros = json.getLong("amountMicros");

		return new SkuDetails(type, sku, price, amountMicros, currencyCode, title, description, json);
	}
}
