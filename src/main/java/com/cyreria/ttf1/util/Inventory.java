/*
 * Gathers what IabHelper's inventory query found into two maps keyed by SKU; the add methods are
 * package-private so that only the query fills them, and a second entry for the same SKU replaces
 * the first.
 */
package com.cyreria.ttf1.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the verified owned purchases and the product listings, by SKU.
 */
public class Inventory {
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		// A new list each call, so callers can change it without touching the inventory; its order
		// follows the map and is not fixed.
		return new ArrayList<Purchase>(purchases.values());
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.sku, details);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
