/*
 * Stand-in for the store's billing helper (the store and its billing service can't be had here). It keeps a plain
 * store for each application: the products it lists and the purchases made and not yet consumed. The store lists
 * nothing and answers every purchase unpaid (as a user who cancels) until a test's own call adds a product
 * (AddProduct) or sets it to pay (SetPaying). Every answer reaches its listener later on the main thread, as the
 * store's would; a purchase's answer comes back through handleActivityResult, as the store's purchase screen's would.
 */
package com.telnodor.PDSg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class IabHelper
{
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_ITEM_NOT_OWNED = 8;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryProductsFinishedListener
	{
		void onQueryProductsFinished(IabResult result, ArrayList<SkuDetails> results);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	// The stand-in store of one application
	static class Store
	{
		boolean bPays = false;
		int Orders = 0;
		Map<String,SkuDetails> Products = new LinkedHashMap<String,SkuDetails>();
		List<Purchase> Owned = new ArrayList<Purchase>();
	}

	static final Map<Context,Store> Stores = new WeakHashMap<Context,Store>();

	static Store StoreOf(Context InContext)
	{
		synchronized(Stores)
		{
			Context App = InContext.getApplicationContext();
			Store AppStore = Stores.get(App);
			if(AppStore == null)
			{
				AppStore = new Store();
				Stores.put(App, AppStore);
			}
			return AppStore;
		}
	}

	/** A test's call: the store of InContext's application lists the product from now on. */
	public static void AddProduct(Context InContext, String InSku, String InPrice, String InCurrency)
	{
		Store AppStore = StoreOf(InContext);
		synchronized(AppStore)
		{
			AppStore.Products.put(InSku, new SkuDetails(InSku, InPrice, InCurrency));
		}
	}

	/** A test's call: the store of InContext's application pays the purchases asked from now on (or no longer). */
	public static void SetPaying(Context InContext, boolean InPays)
	{
		Store AppStore = StoreOf(InContext);
		synchronized(AppStore)
		{
			AppStore.bPays = InPays;
		}
	}

	Context HelperContext;
	boolean bDebugLog = false;
	boolean bDisposed = false;
	Handler MainHandler = new Handler(Looper.getMainLooper());
	int PurchaseRequestCode = -1;
	OnIabPurchaseFinishedListener PurchaseListener = null;

	// The stand-in store's purchases are not checked against the app's public key, so the helper doesn't keep it
	public IabHelper(Context InContext, String InPublicKey)
	{
		HelperContext = InContext.getApplicationContext();
	}

	public void enableDebugLogging(boolean InEnable)
	{
		bDebugLog = InEnable;
	}

	void LogDebug(String InMessage)
	{
		if(bDebugLog) Log.d("IabHelper", InMessage);
	}

	// Runs the answer later on the main thread, unless the helper has been disposed by then
	void Answer(final Runnable InAnswer)
	{
		MainHandler.post(new Runnable()
		{
			public void run()
			{
				if(!bDisposed) InAnswer.run();
			}
		});
	}

	public void startSetup(final OnIabSetupFinishedListener InListener)
	{
		LogDebug("Starting setup.");
		Answer(new Runnable()
		{
			public void run()
			{
				InListener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
			}
		});
	}

	public void queryProductsAsync(List<String> InSkus, final QueryProductsFinishedListener InListener)
	{
		final ArrayList<SkuDetails> Found = new ArrayList<SkuDetails>();
		Store AppStore = StoreOf(HelperContext);
		synchronized(AppStore)
		{
			for(String Sku : InSkus)
			{
				if(AppStore.Products.containsKey(Sku)) Found.add(AppStore.Products.get(Sku));
			}
		}
		LogDebug("Products found: " + Found.size() + " of " + InSkus.size());
		Answer(new Runnable()
		{
			public void run()
			{
				InListener.onQueryProductsFinished(new IabResult(RESPONSE_OK, "Products queried."), Found);
			}
		});
	}

	public void launchPurchaseFlow(Activity InActivity, String InSku, final int InRequestCode, OnIabPurchaseFinishedListener InListener, String InPayload)
	{
		PurchaseRequestCode = InRequestCode;
		PurchaseListener = InListener;

		final Intent Data = new Intent();
		final int ResultCode;
		Store AppStore = StoreOf(HelperContext);
		synchronized(AppStore)
		{
			if(AppStore.bPays)
			{
				try
				{
					JSONObject Json = new JSONObject();
					Json.put("orderId", "STORE." + (++AppStore.Orders));
					Json.put("packageName", HelperContext.getPackageName());
					Json.put("productId", InSku);
					Json.put("purchaseTime", System.currentTimeMillis());
					Json.put("purchaseState", 0);
					Json.put("developerPayload", InPayload);
					Json.put("purchaseToken", UUID.randomUUID().toString());
					String Signature = Sign(Json.toString());
					AppStore.Owned.add(new Purchase(Json.toString(), Signature));

					Data.putExtra("RESPONSE_CODE", RESPONSE_OK);
					Data.putExtra("INAPP_PURCHASE_DATA", Json.toString());
					Data.putExtra("INAPP_DATA_SIGNATURE", Signature);
				}
				catch(JSONException e)
				{
					throw new IllegalStateException(e);
				}
				ResultCode = Activity.RESULT_OK;
			}
			else
			{
				Data.putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED);
				ResultCode = Activity.RESULT_CANCELED;
			}
		}
		LogDebug("Purchase of " + InSku + " answered " + ResultCode);
		Answer(new Runnable()
		{
			public void run()
			{
				handleActivityResult(InRequestCode, ResultCode, Data);
			}
		});
	}

	// The stand-in store's signature of the purchase data: its SHA-256 digest in Base64
	static String Sign(String InData)
	{
		try
		{
			byte[] Digest = MessageDigest.getInstance("SHA-256").digest(InData.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(Digest, Base64.NO_WRAP);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public boolean handleActivityResult(int InRequestCode, int InResultCode, Intent InData)
	{
		if(InRequestCode != PurchaseRequestCode || PurchaseListener == null) return false;

		int Response = InData == null ? RESPONSE_USER_CANCELED : InData.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
		if(InResultCode != Activity.RESULT_OK || Response != RESPONSE_OK)
		{
			PurchaseListener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "Purchase not paid."), null);
			return true;
		}
		try
		{
			Purchase Bought = new Purchase(InData.getStringExtra("INAPP_PURCHASE_DATA"), InData.getStringExtra("INAPP_DATA_SIGNATURE"));
			PurchaseListener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase paid."), Bought);
		}
		catch(JSONException | NullPointerException e)
		{
			PurchaseListener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "Bad purchase data: " + e), null);
		}
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener InListener)
	{
		final Inventory Owned;
		Store AppStore = StoreOf(HelperContext);
		synchronized(AppStore)
		{
			Owned = new Inventory(AppStore.Owned);
		}
		Answer(new Runnable()
		{
			public void run()
			{
				InListener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory queried."), Owned);
			}
		});
	}

	// The store forgets the purchase (found by its token): consumed, or not owned
	IabResult Consume(Purchase InPurchase)
	{
		Store AppStore = StoreOf(HelperContext);
		synchronized(AppStore)
		{
			for(Purchase Owned : AppStore.Owned)
			{
				if(Owned.getToken().equals(InPurchase.getToken()))
				{
					AppStore.Owned.remove(Owned);
					return new IabResult(RESPONSE_OK, "Consumed " + InPurchase.getSku() + ".");
				}
			}
		}
		return new IabResult(RESPONSE_ITEM_NOT_OWNED, "Not owned: " + InPurchase.getSku() + ".");
	}

	public void consumeAsync(final Purchase InPurchase, final OnConsumeFinishedListener InListener)
	{
		final IabResult Result = Consume(InPurchase);
		Answer(new Runnable()
		{
			public void run()
			{
				InListener.onConsumeFinished(InPurchase, Result);
			}
		});
	}

	public void consumeAsync(List<Purchase> InPurchases, final OnConsumeMultiFinishedListener InListener)
	{
		final List<Purchase> Purchases = new ArrayList<Purchase>(InPurchases);
		final List<IabResult> Results = new ArrayList<IabResult>();
		for(Purchase Each : Purchases) Results.add(Consume(Each));
		Answer(new Runnable()
		{
			public void run()
			{
				InListener.onConsumeMultiFinished(Purchases, Results);
			}
		});
	}

	// The stand-in store runs each operation on its own, so there is no running one to end
	public void flagEndAsync()
	{
	}

	public void dispose()
	{
		LogDebug("Disposing.");
		bDisposed = true;
	}
}
