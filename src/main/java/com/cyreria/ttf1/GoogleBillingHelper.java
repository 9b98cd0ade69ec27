/*
 * Wraps one in-app billing helper behind static entry points: doBuy creates and initializes the
 * instance on first use, waits on setupMonitor for setup to report back, then starts the purchase
 * flow on the UI thread. A successful setup marks billing ready and queries inventory, which
 * consumes owned purchases and caches each SKU's localized price for getPrices. A finished
 * purchase is consumed, and a successful consume reports the SKU index and the caller's number on
 * the UI thread. The activity must forward results to handleActivityResult so the purchase flow
 * can complete. Events are logged to Flurry with the last order ID and SKU.
 */
package com.cyreria.ttf1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.cyreria.ttf1.util.IabHelper;
import com.cyreria.ttf1.util.IabResult;
import com.cyreria.ttf1.util.Inventory;
import com.cyreria.ttf1.util.Purchase;
import com.cyreria.ttf1.util.SkuDetails;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleBillingHelper
{
	/**
	 * Current instance used by every static method; set in initInternal and cleared by dispose, so
	 * the next doBuy after a dispose builds a new one.
	 */
	static private GoogleBillingHelper Instance;
	/**
	 * Set by the purchase and consume callbacks and attached to every logged event; null until a
	 * purchase arrives.
	 */
	static public String LastOrderId;
	static public String LastSku;
	private static final boolean DEBUG = false;

	// Debug tag, for logging
	private static final String TAG = "TTF1";

	// SKUs for our products
	private static final String SKU_1 = "purchase1";
	private static final String SKU_2 = "purchase2";
	private static final String SKU_3 = "purchase3";
	private static final String SKU_4 = "purchase4";
	private static final String SKU_5 = "purchase5";
	private static final String SKU_6 = "purchase6";

	// request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	private IabHelper mHelper;
	private Activity activity;
	private String pendingSku;

	/**
	 * Static list refilled by each initInternal; a SKU's position here is the index used by
	 * getSku, getIndex, getPrices and the buy result.
	 */
	private static List<String> skuList = new ArrayList<String>();
	/**
	 * Filled by the asynchronous inventory query; a SKU has no entry until that query returns
	 * details for it.
	 */
	private static Map<String, String> skuPrices = new HashMap<String, String>();

	// The public key from Google
	private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	public void init(Activity _activity)
	{
		// Exceptions during setup are swallowed, which leaves billingSetuped false so
		// doBuyInternal returns without buying.
		try	{ initInternal(_activity); }
		catch(Exception e) { }
	}

	private void initInternal(Activity _activity)
	{
	    // Create the helper, passing it our context and the public key to verify signatures with
    	Log.i(TAG, "GoogleBillingHelper init");
        Instance = this;
    	activity = _activity;

    	mHelper = new IabHelper(activity, base64EncodedPublicKey);

        // enable debug logging
        mHelper.enableDebugLogging(true);

		skuList.clear();
		skuList.add(SKU_1);
		skuList.add(SKU_2);
		skuList.add(SKU_3);
		skuList.add(SKU_4);
		skuList.add(SKU_5);
		skuList.add(SKU_6);

        // Start billing
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess())
                {
                    // Oh noes, there was a problem.
                	Log.e(TAG, "Problem setting up in-app billing: " + result);
                }
                else
                {
                	// Set before getInfo and before the notify below, so a woken doBuy can already
                	// buy while the inventory query runs asynchronously.
                	billingSetuped = true;
                	getInfo();
                }

				// Wake up a doBuy waiting for setup
				synchronized(setupMonitor)
				{
					// Notified on failure too, so a waiting doBuy stops waiting early and then
					// finds billing not set up.
					setupMonitor.notify();
				}
            }
        });
	}

	static public void dispose()
	{
		if(Instance != null) {
			// If mHelper.dispose throws, the assignments below are skipped and Instance stays set.
			try
			{
				Instance.mHelper.dispose();
				Instance.mHelper = null;
				Instance = null;
			}
			catch(Exception e) { }
		}
	}

	private void getInfo()
	{
		// Skips the query while another async operation runs; prices then stay uncached.
		if (mHelper.isAsyncInProgress()) {
			return;
		}
		try {
			mHelper.queryInventoryAsync(true, skuList, null, new IabHelper.QueryInventoryFinishedListener()
			{
				public void onQueryInventoryFinished(IabResult result, Inventory inventory)
				{
                    if (inventory == null) return;

					List<Purchase> purchases = inventory.getAllPurchases();

					// A successful consume of an owned purchase goes through
					// mConsumeFinishedListener exactly like a fresh purchase does.
					for(Purchase p : purchases) {
						try	{ mHelper.consumeAsync(p, mConsumeFinishedListener); } catch (IabHelper.IabAsyncInProgressException e) { }
					}

					for(String sku : skuList) {
						SkuDetails details = inventory.getSkuDetails(sku);
						if(details != null)	{
							skuPrices.put(sku, details.getPrice());
						}
					}
				}
			});
		} catch (IabHelper.IabAsyncInProgressException e) {
		}
	}

	/**
	 * Returns the cached price of the SKU at index as UTF-8 bytes with the euro sign spelled out,
	 * so "1,99 €" becomes "1,99 Euro"; null while no price is cached, and an index outside skuList
	 * throws IndexOutOfBoundsException.
	 */
	static public byte[] getPrices(int index)
	{
		String price = skuPrices.get(skuList.get(index));
		if(price == null) return null;
		price = price.replace("€", "Euro");

		byte[] buffer = null;
		try { buffer = price.getBytes("UTF-8"); }
		catch (UnsupportedEncodingException e) { }

		// Reached only if UTF-8 encoding failed; keeps the low byte of each char.
		if(buffer == null) {
			buffer = new byte[price.length()];
			for(int i=0; i<price.length(); i++)	{
				buffer[i] = (byte)price.charAt(i);
			}
		}

		return buffer;
	}

	static private final Object setupMonitor = new Object();

	static public String getSku(int nSkuIndex)
	{
		// Any index outside 0..size-1 gives null, which doBuyInternal treats as nothing to buy.
		if(nSkuIndex >= 0 && nSkuIndex < skuList.size()) {
			return skuList.get(nSkuIndex);
		}

		return null;
	}

	static public int getIndex(String sku)
	{
		// Returns -1 for a SKU not in skuList.
		return skuList.indexOf(sku);
	}

	static public void logEvent(String event)
	{
		logEvent(event, null);
	}

	static public void logEvent(String event, Map<String, String> params)
	{
		try
		{
			if(params == null) {
				params = new HashMap<String, String>();
			}

			// Writes these fields into the caller's map when one is passed; any exception here
			// drops the whole event.
			params.put("Android_ID", TapTheFrog1Activity.getNumber(TapTheFrog1Activity.getActivity()));
			params.put("Imei", getImei());
			params.put("OrderId", LastOrderId);
			params.put("Sku", LastSku);

			FlurryAgent.logEvent(event, params);
		}
		catch(Exception e)
		{
		}
	}

	static private String getImei()
	{
		// Stays "Unknown" only if the telephony lookup throws.
		String imei = "Unknown";
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) TapTheFrog1Activity.getActivity().getSystemService( Context.TELEPHONY_SERVICE );
			imei = telephonyManager.getDeviceId();
		}
		catch(Exception e)
		{
			return imei;
		}

		return imei;
	}

	/**
	 * Set by the latest doBuyInternal and sent back with each buy result, including results from
	 * consumes started by getInfo.
	 */
	private int number;

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
	    public void onConsumeFinished(Purchase purchase, IabResult result)
	    {
	        if (result.isSuccess()) {

	        	TapTheFrog1Activity.getActivity().runOnUiThread(new Runnable(){
		            @Override
		            public void run() {
		            	// The index is -1 when the purchased SKU is not in skuList.
		            	j.native_google_buy_result(getIndex(purchase.getSku()), number);
		            }});
	        }

	        if(purchase != null) {
	    		LastOrderId = purchase.getOrderId();
	    		LastSku = purchase.getSku();
	        }

	        logEvent(result.isSuccess() ? "PurchaseConsumeFinish" : "PurchaseConsumeError");
	    }
	};

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // Order ID and SKU are recorded before consuming so the PurchaseProcess event carries
            // them.
            if (!result.isFailure()) {
        		LastOrderId = purchase.getOrderId();
        		LastSku = purchase.getSku();
        		logEvent("PurchaseProcess");
            }

            if (result.isFailure()) {
            	// Clears the helper's async flag so a later doBuyInternal is not refused by
            	// isAsyncInProgress.
            	mHelper.flagEndAsync();
                return;
            }

        	// Purchases of SKUs outside skuList are not consumed and produce no buy result.
        	if(skuList.contains(purchase.getSku()))
	        {
	            try	{ mHelper.consumeAsync(purchase, mConsumeFinishedListener); }
	            catch (IabHelper.IabAsyncInProgressException e) { }
	        }
        }
    };

    /**
     * True only after a successful setup; doBuyInternal refuses to buy while it is false.
     */
    private boolean billingSetuped;

	static public void doBuy(final int nIndex, final int number)
	{
        // Create the helper on demand and wait for its setup to finish
		if(Instance == null)
		{
			// On first use, waits up to 10000 ms for the setup notify; if setup has not succeeded
			// by then, billingSetuped is false and this purchase is dropped.
			Instance = new GoogleBillingHelper();
			Instance.init(TapTheFrog1Activity.getActivity());
			synchronized(setupMonitor)
			{
				try
				{
					setupMonitor.wait(10000L);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

    	Instance.activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
            	try	{ Instance.doBuyInternal(nIndex, number); }
            	catch (Exception e) { }
            }});
	}

	public void doBuyInternal(int nIndex, int number)
	{
		// Stored before validation, so even a rejected request changes the number reported by
		// later consume results.
		this.number = number;

	    String sku = getSku(nIndex);
        if (sku == null) {
            return;
        }

        if(!billingSetuped) {
            return;
        }

		// A purchase is dropped rather than queued while another billing operation is in flight.
		if (mHelper.isAsyncInProgress()) {
			return;
		}

        pendingSku = sku;

        try
        {
            mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST, mPurchaseFinishedListener);
        }
        catch (IabHelper.IabAsyncInProgressException e) {
        }
	}

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns false when no helper exists or its handler throws, so the caller sees the result
        // as unhandled.
        if(Instance != null && Instance.mHelper != null) {
        	try	{ return Instance.mHelper.handleActivityResult(requestCode, resultCode, data); }
        	catch(Exception e) { }
        }
        return false;
    }
}
