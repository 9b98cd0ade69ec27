package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play's billing service under Robolectric, answering unpaid: a catalogue of
 * the game's six SKUs with their prices, no owned purchases unless a test adds one, and a
 * purchase screen that always comes back canceled, so no buy is ever paid.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
	private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

	private final Application application;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	// purchase token -> {purchase JSON, signature}
	private final Map<String, String[]> owned = new ConcurrentHashMap<String, String[]>();

	private InAppBillingService(Application application) {
		this.application = application;
		prices.put("purchase1", "$0.99");
		prices.put("purchase2", "$1.99");
		prices.put("purchase3", "$4.99");
		prices.put("purchase4", "9,99 €");
		prices.put("purchase5", "$19.99");
		prices.put("purchase6", "$49.99");
	}

	/** The host's part: binds the billing intent to a new stand-in, and returns it. */
	public static InAppBillingService register(Application application) {
		InAppBillingService service = new InAppBillingService(application);
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "InAppBillingService"), service);
		return service;
	}

	/** The player leaves the purchase screen that the activity started: canceled, nothing paid. */
	public static void cancelPurchaseScreen(Activity activity) {
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_CANCELED, null);
	}

	/** For a test's own call only: the player owns this purchase. */
	public void addOwnedPurchase(String json, String signature) throws JSONException {
		owned.put(new JSONObject(json).getString("purchaseToken"), new String[] { json, signature });
	}

	public boolean owns(String purchaseToken) {
		return owned.containsKey(purchaseToken);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only API 3 with type inapp gives OK here; Google Play also accepts later versions and
		// subscriptions.
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				if (prices.containsKey(sku))
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.get(sku)).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle result = response(OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// type and developerPayload are ignored, and an owned SKU still gets a buy intent, where
		// Google Play answers 7 (item already owned).
		if (!prices.containsKey(sku))
			return response(ITEM_UNAVAILABLE);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle result = response(OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle result = response(OK);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
