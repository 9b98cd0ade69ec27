/*
 * Wraps the billing service for one-time products. Every query, purchase and consume goes through
 * the service that startSetup binds, so setup must have succeeded first; dispose unbinds it.
 * asyncOperation acts as a lock: flagStartAsync sets it, and every path clears it, whether on the
 * main looper after a worker posts its result, at once when a purchase can't start, or in
 * handleActivityResult when the purchase screen returns. Listeners get an IabResult that holds
 * either the service's code or one of the helper's negative codes.
 */
package com.cyreria.ttf1.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the billing service (API 3) for in-app products: setup binds the service and checks
 * in-app support; queries and consumes run off the UI thread and answer on it; a purchase is
 * started for result and finished by handleActivityResult. One async operation runs at a time.
 * Owned purchases count only when their signature verifies with the app's public key.
 */
public class IabHelper {
	/**
	 * Codes the billing service returns; any other code it sends is passed to the listener
	 * unchanged inside IabResult.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own result codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	private final Context context;
	private final String publicKey;
	/**
	 * Main-looper handler that query and consume workers post their results through, so those
	 * listeners and flagEndAsync run on the UI thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private boolean debugLog;
	/**
	 * Null until the connection arrives, and null again after a disconnect or dispose.
	 */
	private IInAppBillingService service;
	private ServiceConnection serviceConnection;
	/**
	 * Name of the running async operation, or null when none; read and written only inside the
	 * synchronized methods.
	 */
	private String asyncOperation;
	/**
	 * Request code of the purchase screen in flight, matched in handleActivityResult.
	 */
	private int requestCode;
	/**
	 * Set only while a purchase screen is open; handleActivityResult clears it, so a result is
	 * delivered once.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Thrown when an async operation is asked for while another one is still running. */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/**
	 * Keeps the application context, so the helper never holds the passed activity; the key is
	 * decoded at each verification, not here.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	/**
	 * Binds the service and reports exactly once through the listener: from onServiceConnected
	 * with the isBillingSupported answer, or at once if the bind is refused.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// Starts as unavailable so that a null binder reports failure without any call.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (service != null)
						response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Setup finished, response " + response);
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful" : "Billing API 3 is not supported for in-app items"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package restricts the bind to the com.android.vending service.
		intent.setPackage("com.android.vending");
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose never unbinds a connection that was not bound.
			serviceConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}

	/**
	 * May be called more than once; later calls find no connection and only clear fields. With
	 * purchaseListener gone, a purchase result that arrives afterwards makes handleActivityResult
	 * return false.
	 */
	public void dispose() {
		if (serviceConnection != null)
			context.unbindService(serviceConnection);
		serviceConnection = null;
		service = null;
		purchaseListener = null;
	}

	public synchronized boolean isAsyncInProgress() {
		return asyncOperation != null;
	}

	/**
	 * Public so a caller can release the flag itself; the helper calls it on every completion
	 * path.
	 */
	public synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + asyncOperation);
		asyncOperation = null;
	}

	/**
	 * Check and set happen under one monitor, so two threads can't both start an operation.
	 */
	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (asyncOperation != null)
			throw new IabAsyncInProgressException("Can't start " + operation + " because " + asyncOperation + " is in progress");
		asyncOperation = operation;
	}

	/**
	 * Reads the owned purchases and, with querySkuDetails, the listings of moreItemSkus. Purchases
	 * whose signature does not verify are left out.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// Throws before any worker starts, so a refused call leaves the running operation's flag
		// in place.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					// The blocking service calls run on this worker thread, not on the UI thread.
					response = queryPurchases(inventory);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && moreItemSkus != null)
						response = querySkuDetails(inventory, moreItemSkus);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				// On failure the listener gets a null inventory, even if some purchases had
				// already been read.
				final boolean ok = response == BILLING_RESPONSE_RESULT_OK;
				final IabResult result = new IabResult(response, ok ? "Inventory refresh successful" : "Error refreshing inventory");
				uiHandler.post(new Runnable() {
					public void run() {
						// The flag is cleared just before the listener runs, so the listener can
						// start the next operation, such as a consume.
						flagEndAsync();
						listener.onQueryInventoryFinished(result, ok ? inventory : null);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through owned purchases: each reply may carry a continuation token for the next
	 * getPurchases call, and the loop stops on a null or empty token. A non-OK page returns that
	 * code at once, and the caller then drops the partly filled inventory.
	 */
	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continuationToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (data == null || signatures == null)
				return IABHELPER_BAD_RESPONSE;
			// The lists are parallel: signature i signs data entry i.
			for (int i = 0; i < data.size(); i++) {
				// A purchase that fails verification is skipped and the query goes on; a JSON
				// error in Purchase, however, ends the whole query with IABHELPER_BAD_RESPONSE.
				if (verifyPurchase(publicKey, data.get(i), signatures.get(i)))
					inventory.addPurchase(new Purchase(data.get(i)));
				else
					Log.w(TAG, "Purchase signature verification failed, not added: " + data.get(i));
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null && continuationToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		// Copied because putStringArrayList takes only an ArrayList; all SKUs go in one request.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK)
			return response;
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		if (list == null)
			return IABHELPER_BAD_RESPONSE;
		// Keyed by productId, so a repeated SKU keeps the last listing.
		for (String json : list)
			inventory.addSkuDetails(new SkuDetails(json));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Gets a buy intent from the service and starts it for result on the given activity; the
	 * outcome comes later through handleActivityResult. If the intent can't be obtained or sent,
	 * the flag is cleared and the listener hears the failure right away, on the caller's thread.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buy.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				// Stored before the screen starts, so that handleActivityResult can match the
				// result to this flow.
				this.requestCode = requestCode;
				purchaseListener = listener;
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Returning here leaves the async flag set until handleActivityResult.
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku);
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow");
		}
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Finishes the purchase flow that asked for this request code; returns false for any other.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false without touching the flag when no purchase is pending, for instance after
		// dispose or once the result has been handled.
		if (requestCode != this.requestCode || purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		// Cleared before any listener call, so the listener can start a consume right away.
		flagEndAsync();

		// A missing RESPONSE_CODE extra counts as OK, while a null intent counts as a bad
		// response. Example: RESULT_OK with null data gives -1002, which is not 0, so the listener
		// gets "Purchase failed".
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Cancel is checked first, so it wins over any response code in the data.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
		} else {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Purchase purchase = null;
			try {
				// A bad signature and unparsable JSON both leave purchase null, so both are
				// reported as IABHELPER_VERIFICATION_FAILED.
				if (verifyPurchase(publicKey, json, signature))
					purchase = new Purchase(json);
			} catch (JSONException e) {
				Log.w(TAG, "Bad purchase data: " + json);
			}
			if (purchase == null)
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed"), null);
			else
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), purchase);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					// A purchase without a token is refused locally, with no service call.
					response = purchase.token.length() == 0 ? IABHELPER_BAD_RESPONSE
							: service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
				uiHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/** SHA1withRSA over the purchase JSON, with the base64 X.509 public key. */
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Signature not verified: " + e);
			return false;
		}
	}

	private void logDebug(String message) {
		if (debugLog)
			Log.d(TAG, message);
	}
}
