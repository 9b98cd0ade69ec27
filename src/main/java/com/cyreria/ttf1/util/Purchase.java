/*
 * Parses signed purchase JSON: productId is required and a missing one throws JSONException, while
 * a missing orderId or purchaseToken becomes an empty string; token is package-private for
 * consumeAsync.
 */
package com.cyreria.ttf1.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned in-app product, as the purchase JSON that the billing service signed gives it.
 */
public class Purchase {
	private final String orderId;
	private final String sku;
	final String token;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		orderId = o.optString("orderId");
		sku = o.getString("productId");
		token = o.optString("purchaseToken");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}
}
