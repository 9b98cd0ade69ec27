/*
 * Runs the billing code under Robolectric, with a fake billing service registered and the activity
 * started through GameHost before each test. It checks that listings loaded after setup give
 * prices and SKUs by index, and that a buy started off the UI thread opens the purchase screen,
 * while cancelling it frees the helper for the next buy. It also checks that analytics events
 * carry the device and the last order, and it covers IabHelper's rules: signature checks,
 * consumes, one async operation at a time, and how failures are reported.
 */
package com.cyreria.ttf1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.cyreria.ttf1.util.IabHelper;
import com.cyreria.ttf1.util.IabResult;
import com.cyreria.ttf1.util.Inventory;
import com.cyreria.ttf1.util.Purchase;
import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Purchase JSON that the fake service reports as owned; the verification test signs it with a
	 * fresh key.
	 */
	private static final String OWNED = "{\"orderId\":\"GPA.1\",\"productId\":\"purchase2\",\"purchaseToken\":\"token-1\"}";

	private InAppBillingService billing;
	private TapTheFrog1Activity activity;

	@Before
	public void start() {
		// Registered before the activity starts, because onCreate sets up billing straight away.
		billing = InAppBillingService.register(RuntimeEnvironment.getApplication());
		activity = GameHost.start().get();
	}

	/** Lets the UI thread run what the billing threads post, until done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time because
		// the helpers post their results there; the final assert fails the test on timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void pricesAfterSetup() throws Exception {
		// Prices exist only after setup and the inventory query finish, so the test waits for
		// them; they come back as UTF-8 bytes.
		waitFor(() -> GoogleBillingHelper.getPrices(3) != null);
		assertEquals("9,99 Euro", new String(GoogleBillingHelper.getPrices(3), StandardCharsets.UTF_8));
		assertEquals("$0.99", new String(GoogleBillingHelper.getPrices(0), StandardCharsets.UTF_8));
		assertEquals("purchase6", GoogleBillingHelper.getSku(5));
		// Indexes start at zero: index 5 is purchase6, index 6 has no SKU, and an unlisted SKU has
		// index -1.
		assertNull(GoogleBillingHelper.getSku(6));
		assertEquals(-1, GoogleBillingHelper.getIndex("purchase7"));
	}

	@Test
	public void aBuyFromTheEngineThreadEndsUnpaidAndFreesTheHelper() throws Exception {
		waitFor(() -> GoogleBillingHelper.getPrices(3) != null);
		ShadowActivity shadow = shadowOf(activity);
		// doBuy runs on a thread other than the UI thread, and the test then waits on the main
		// looper until the purchase screen has been requested.
		Thread engine = new Thread(() -> GoogleBillingHelper.doBuy(1, 42));
		engine.start();
		engine.join();
		waitFor(() -> shadow.getLastIntentSenderRequest() != null);
		ShadowActivity.IntentSenderRequest first = shadow.getLastIntentSenderRequest();
		assertEquals(GoogleBillingHelper.RC_REQUEST, first.requestCode);

		// Cancelling the screen has to end the first buy so that the second doBuy can start; a new
		// intent-sender request proves it did, and neither buy sends a result to the engine.
		InAppBillingService.cancelPurchaseScreen(activity);
		GoogleBillingHelper.doBuy(2, 43);
		waitFor(() -> shadow.getLastIntentSenderRequest() != first);
		assertEquals(0, GameTest.calls("native_google_buy_result").size());
	}

	@Test
	public void analyticsEventsCarryTheDeviceAndLastOrder() {
		// The Android_ID value is pinned, but the Imei value is not.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		GoogleBillingHelper.LastOrderId = "GPA.7";
		GoogleBillingHelper.LastSku = "purchase3";
		Map<String, String> params = new HashMap<String, String>();
		params.put("Level", "4");
		GoogleBillingHelper.logEvent("LevelDone", params);
		// The expected string shows device ids, the given params and the last order joined in one
		// map, keys in the order Android_ID, Imei, Level, OrderId, Sku.
		String event = FlurryAgent.events.get(FlurryAgent.events.size() - 1);
		assertTrue(event, event.startsWith("LevelDone {Android_ID=a1b2c3, Imei="));
		assertTrue(event, event.endsWith(", Level=4, OrderId=GPA.7, Sku=purchase3}"));
	}

	/** Sets the helper up and queries the inventory with the SKUs' details. */
	private static Inventory query(IabHelper helper) throws Exception {
		// Fails the test unless both setup and the query report success; the waits work because
		// both listeners run while waitFor idles the main looper.
		List<IabResult> results = new ArrayList<IabResult>();
		Inventory[] inventory = new Inventory[1];
		helper.startSetup(result -> results.add(result));
		waitFor(() -> results.size() == 1);
		assertTrue(results.get(0).isSuccess());
		helper.queryInventoryAsync(true, Collections.singletonList("purchase2"), null, (result, found) -> {
			results.add(result);
			inventory[0] = found;
		});
		waitFor(() -> results.size() == 2);
		assertTrue(results.get(1).toString(), results.get(1).isSuccess());
		return inventory[0];
	}

	@Test
	public void anOwnedPurchaseIsVerifiedWithThePublicKeyAndConsumed() throws Exception {
		// A fresh key pair signs OWNED the way the service would, so only a helper that holds this
		// public key accepts the purchase.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(OWNED.getBytes(StandardCharsets.UTF_8));
		billing.addOwnedPurchase(OWNED, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));

		String placeholderKey = ReflectionHelpers.getStaticField(GoogleBillingHelper.class, "base64EncodedPublicKey");
		// The key GoogleBillingHelper holds does not verify this signature, so the owned purchase
		// is filtered out while the query still succeeds.
		assertTrue(query(new IabHelper(activity, placeholderKey)).getAllPurchases().isEmpty());

		IabHelper helper = new IabHelper(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		List<Purchase> owned = query(helper).getAllPurchases();
		assertEquals(1, owned.size());
		assertEquals("GPA.1", owned.get(0).getOrderId());
		List<IabResult> consumed = new ArrayList<IabResult>();
		// The consume runs in the background, so the purchase flow requested next has to be
		// refused with IabAsyncInProgressException.
		helper.consumeAsync(owned.get(0), (purchase, result) -> consumed.add(result));
		try {
			helper.launchPurchaseFlow(activity, "purchase1", 7, (result, purchase) -> fail());
			fail("a second async operation started");
		} catch (IabHelper.IabAsyncInProgressException expected) {
		}
		waitFor(() -> consumed.size() == 1);
		assertTrue(consumed.get(0).isSuccess());
		// Once consumed, the token is no longer among the fake service's owned purchases.
		assertFalse(billing.owns("token-1"));

		// The service refuses an unknown SKU: the listener hears why, and the helper is free again
		helper.launchPurchaseFlow(activity, "purchase9", 7, (result, purchase) -> consumed.add(result));
		// The listener is called synchronously on this failure path, so the result is already in
		// the list; response 4 comes straight from the fake service's buy-intent reply.
		assertTrue(consumed.get(1).toString(), consumed.get(1).toString().contains("Unable to buy item purchase9 (response: 4)"));
		assertFalse(helper.isAsyncInProgress());
		// Request code 8 matches no pending purchase, so the result is left to the caller.
		assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, null));
	}
}
