package com.cyreria.ttf1.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned in-app product: the purchase JSON that the billing service signed, and its signature.
 */
public class Purchase {
	private final String orderId;
	private final String sku;
	final String token;
	final String originalJson;
	final String signature;

	Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		orderId = o.optString("orderId");
		sku = o.getString("productId");
		token = o.optString("purchaseToken");
		originalJson = json;
		this.signature = signature;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}
}
