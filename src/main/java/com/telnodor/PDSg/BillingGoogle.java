/*
 * Wraps an in-app billing helper (IabHelper) so the app can set up billing, load product details,
 * buy items and consume owned purchases, reporting each step to a purchase listener and to native
 * code through AppActivity. Setup must run first: it creates the helper, and its callback reports
 * SUPPORTED_BILLING and registers a receiver that turns purchase-update broadcasts into a redeem
 * event. RequestPurchase stores the request in fields that the purchase callback reads later; a
 * verified purchase is reported with type 2, then consumed, and the consume callback reports it
 * again through OnPurchaseResult with type -1. RequestInventory consumes every owned purchase, and
 * RequestProducts caches product details by SKU. The host activity must pass its results to
 * onActivityResult so the purchase flow can finish.
 */
package com.telnodor.PDSg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingGoogle
{
	/**
	 * Request code given to launchPurchaseFlow; onActivityResult forwards only results carrying
	 * this same code (10001) to the helper.
	 */
	static final int RC_REQUEST = 10001;

	public Activity MainActivity = null;
	public String AppPublicKey = null;
	public boolean bAllowLogging = false;

	public boolean bDoneSetup = false;
	
	public IabHelper BillingHelper = null;
	public IInAppBillingService BillingService = null;
	public ServiceConnection ServiceConn = null;
	/**
	 * PayloadKey, ProductKey and ProductID describe the current purchase request: RequestPurchase
	 * overwrites them and the callbacks read them later, so a second request before the first
	 * finishes changes what the first one reports.
	 */
	public String PayloadKey = "";
	public String ProductKey = "";
	public int ProductID = -1;
	public OnPurchaseListener PurchaseListener = null;

	/**
	 * Product details keyed by SKU from the products query; the first entry seen for a SKU is
	 * kept.
	 */
	public Map<String,SkuDetails> ProductItems = new HashMap<String,SkuDetails>();


	public interface OnPurchaseListener
	{
		/**
		 * InType is 2 when a verified purchase is first reported and -1 when consumption or a
		 * failure reports it; on failure InKey is the stored ProductKey and InJson and InSignature
		 * are empty.
		 */
		void onPurchaseChanged(int InType, boolean InSuccess, int InProductID, String InKey, String InJson, String InSignature);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	void LogError(String InMessage)
	{
		// Every logging helper, the alert included, does nothing unless bAllowLogging is true,
		// which Setup copies from InAllowLog.
		if( bAllowLogging ) Log.e("Billing", "[Error] " + InMessage);
	}

	void LogWarn(String InMessage)
	{
		if( bAllowLogging ) Log.w("Billing", "[Warn] " + InMessage);
	}

	public void LogDebug(String InMessage)
	{
		if( bAllowLogging ) Log.d("Billing", "[Log] " + InMessage);
	}

	public void ComplainDebug(String InMessage)
	{
		if( bAllowLogging )
		{
			LogError(InMessage);
			ShowAlert("Error: " + InMessage);
		}
	}

	public void ShowAlert(String InMessage)
	{
		if( bAllowLogging )
		{
			// The dialog is built on MainActivity, so an activity must already have been stored by
			// Setup.
			AlertDialog.Builder AlertB = new AlertDialog.Builder(MainActivity);
			AlertB.setMessage(InMessage);
			AlertB.setNeutralButton("OK", null);
			LogDebug("Showing alert dialog: " + InMessage);
			AlertB.create().show();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	public boolean IsDoneSetup()
	{
		return bDoneSetup;
	}

	public void Setup(Activity InActivity, String InKey, OnPurchaseListener InPurchaseListener, boolean InAllowLog)
	{
		// Runs only while no helper exists; repeated calls are ignored until Clean sets
		// BillingHelper back to null.
		if(BillingHelper == null)
		{
			MainActivity = InActivity;
			PurchaseListener = InPurchaseListener;
			bAllowLogging = InAllowLog;

			LogDebug("$$$$ BillingGoogle Starting Setup");
			BillingHelper = new IabHelper(MainActivity, InKey);
			BillingHelper.enableDebugLogging(bAllowLogging);
			BillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
				{
					public void onIabSetupFinished(IabResult result)
					{
						LogDebug("Setup finished.");
						if (!result.isSuccess())
						{
							ComplainDebug("$$$$ Problem setting up in-app billing: " + result);
							AppActivity.Instance().CallNative_AppValueChanged("SUPPORTED_BILLING", "false");
							return;
						}

						// Guard so the receiver is registered and SUPPORTED_BILLING true is sent
						// at most once, even if this callback runs again.
						if( !bDoneSetup )
						{
							bDoneSetup = true;

							AppActivity.Instance().CallNative_AppValueChanged("SUPPORTED_BILLING", "true");

							IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
							AppActivity.Instance().registerReceiver(RedeemBroadcastReceiver, broadcastFilter);
						}
					}
				});
		}
	}

	public void Clean()
	{
		LogDebug("$$$$ Clean.");
		if(BillingHelper != null) BillingHelper.dispose();
		BillingHelper = null;

		// Nulling the field after unregistering keeps a second Clean from unregistering it again.
		if(RedeemBroadcastReceiver != null)
		{
			AppActivity.Instance().unregisterReceiver(RedeemBroadcastReceiver);
			RedeemBroadcastReceiver = null;
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LogDebug("$$$$ onActivityResult(" + requestCode + "," + resultCode + "," + data);

		boolean result = false;
		// A result with another request code is left to the caller, and returning false tells it
		// so.
		if (requestCode == RC_REQUEST && BillingHelper.handleActivityResult(requestCode, resultCode, data))
		{
			LogDebug("$$$$ onActivityResult handled by IABUtil.");
			result = true;
		}
		return result;
	}
	
	
	
	
	public void OnPurchaseResult(Purchase InPurchase, boolean InSuccess)
	{
		if(InSuccess)
		{
			LogDebug("############## Purchase Success ##############");

			LogDebug("############## Consumption Begin ############");
	
			// NewOrderID holds the whole original purchase JSON, not the order id, and is what the
			// listener receives as InJson.
			String NewOrderID = InPurchase.getOriginalJson();

			LogDebug("OriginJson : " + InPurchase.getOriginalJson());
			LogDebug("OrderId : " + InPurchase.getOrderId());
			LogDebug("Sku : " + InPurchase.getSku());
			LogDebug("Signature : " + InPurchase.getSignature());
			LogDebug("Token : " + InPurchase.getToken());

			LogDebug("############## Consumption End ##############");

			if(PurchaseListener != null)
			{
				PurchaseListener.onPurchaseChanged(-1, true, ProductID, InPurchase.getSku(), NewOrderID, InPurchase.getSignature());
			}
		}
		else
		{
			LogDebug("############## Purchase Failed ##############");

			if(PurchaseListener != null)
			{
				// This branch reads only fields, so a null purchase from a failed flow is
				// tolerated here.
				PurchaseListener.onPurchaseChanged(-1, false, ProductID, ProductKey, "", "");
			}
		}
	}
	
	public void RequestPurchase(int InProductID, String InProductKey, String InPayloadKey, OnPurchaseListener InListener)
	{
		ProductID = InProductID;
		PayloadKey = InPayloadKey;
		ProductKey = InProductKey;
		PurchaseListener = InListener;

		{
			SetWaitScreen(true);
			
			BillingHelper.launchPurchaseFlow(MainActivity, ProductKey, RC_REQUEST, PurchaseFinishedListener, PayloadKey);
		}
	}

	public void RequestInventory()
	{
		if(BillingHelper != null)
		{
			// IabHelper refuses to start an async query while its in-progress flag is set, so the
			// flag is cleared first.
			BillingHelper.flagEndAsync();
			BillingHelper.queryInventoryAsync(GotInventoryListener);
		}
	}
	
	public void RequestProducts(String InData)
	{
		// Text shorter than two characters is ignored; otherwise it is split on commas, e.g. "a,b"
		// gives the SKUs a and b.
		if( InData.length() >= 2 )
		{
			String[] StrArray = InData.split(",");
			ArrayList<String> productSkus = new ArrayList<String>(Arrays.asList(StrArray));

			if(BillingHelper != null) BillingHelper.queryProductsAsync(productSkus, GotProductsListener);
		}
	}

	public SkuDetails FindProduct(String InKey)
	{
		// Returns null for a SKU that no products query has loaded yet.
		return ProductItems.get(InKey);
	}

	// Hook for showing a wait screen; does nothing here
	void SetWaitScreen(boolean set)
	{
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	//////////  PRIVATE

	IabHelper.QueryProductsFinishedListener GotProductsListener = new IabHelper.QueryProductsFinishedListener()
	{
		public void onQueryProductsFinished(IabResult result, ArrayList<SkuDetails> results)
		{
			if (result.isFailure())
			{
				ComplainDebug("$$$$ Failed to query products: " + result);
			}
			else
			{
				// Each product, even one already cached, is forwarded to native code with
				// BILLING_CODE_SUCCESS (0); PRODUCTS_LOADED is sent once, after the loop, and only
				// when the query succeeded.
				for(SkuDetails d : results)
				{
					if(d != null)
					{
						if(!ProductItems.containsKey(d.getSku()))
						{
							ProductItems.put(d.getSku(), d);
						}

						AppActivity.Instance().CallNative_ProductsEvent(d.getSku(), d.getPrice(), d.getCurrency(), C.BILLING_CODE_SUCCESS);
					}
				}

				// Notify successful loading
				AppActivity.Instance().CallNative_AppValueChanged("PRODUCTS_LOADED", "true");

				BillingHelper.flagEndAsync();
				SetWaitScreen(false);
			}
		}
	};

	IabBroadcastReceiver RedeemBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener()
	{
		@Override
		public void receivedBroadcast()
		{
			LogDebug("$$$$ IabBroadcastReceiver receivedBroadcast.");
			// Every purchase-update broadcast becomes a redeem event (4010) with success (0) for
			// native code.
			AppActivity.Instance().CallNative_AppEvent(C.APP_EVENT_REDEEM, C.APP_EVENT_SUCCESS, "");
		}
	});

	IabHelper.QueryInventoryFinishedListener GotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			LogDebug("$$$$ Query inventory finished.");
			if (result.isFailure())
			{
				ComplainDebug("$$$$ Failed to query inventory: " + result);
				return;
			}
			else
			{
				LogDebug("$$$$ Query inventory was successful.");

				List<Purchase> purchases = inventory.getAllPurchases();
				// All owned purchases are consumed in one call; ConsumeMultiFinishedListener then
				// reports each through OnPurchaseResult.
				BillingHelper.consumeAsync(purchases, ConsumeMultiFinishedListener);

				SetWaitScreen(false);
				LogDebug("$$$$ Initial inventory query finished; enabling main UI.");
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			LogDebug("$$$$ Purchase finished: " + result + ", purchase: " + purchase);

			// A null purchase counts as failure, as does a payload mismatch in the next branch.
			if (result.isFailure() || purchase == null)
			{
				ComplainDebug("Error purchasing: " + result);
				SetWaitScreen(false);
				OnPurchaseResult(purchase, false);
			}
			else if (!VerifyDeveloperPayload(purchase))
			{
				SetWaitScreen(false);
				OnPurchaseResult(purchase, false);
			}
			else
			{
				LogDebug("############## Purchase Finished ############");

				if(PurchaseListener != null)
				{
					LogDebug("$$$$ Purchased notify");
					// The listener hears of the purchase before consumption; the consume callback
					// reports the same purchase again with type -1.
					PurchaseListener.onPurchaseChanged(2, true, ProductID, purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature());
				}

				String NewOrderID = purchase.getOrderId();
				// The order id is split on dots and its second part kept, e.g. "12.345.6" gives
				// "345"; the value is only logged.
				if (NewOrderID.contains("."))
				{
					String[] strArray = NewOrderID.split("\\.");

					{
						NewOrderID = strArray[1];
						LogDebug("$$$$ NewOrderID : " + NewOrderID);
					}
				}
				else
				{
					LogDebug("$$$$ NewOrderID : Not found dot");
				}

				LogDebug("$$$$ Starting consumption.");
				BillingHelper.consumeAsync(purchase, ConsumeFinishedListener);
			}
		}
	};

	// Called when multiple consumption is complete
	IabHelper.OnConsumeMultiFinishedListener ConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
	{
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
		{
			int i = 0;
			for (Purchase purchase : purchases)
			{
				// results is read at the same index as purchases; a null result skips that
				// purchase without a report, but the index still advances.
				IabResult r = results.get(i);
				if (r != null)
				{
					LogDebug("$$$$ Multi Consumption finished. Purchase: " + purchase + ", result: " + r);

					if (r.isSuccess())
					{
						OnPurchaseResult(purchase, true);
					}
					else
					{
						OnPurchaseResult(purchase, false);
					}
				}
				i++;
			}
			SetWaitScreen(false);
			LogDebug("$$$$ Multi End consumption flow.");
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener ConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			LogDebug("$$$$ Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess())
			{
				OnPurchaseResult(purchase, true);
			}
			else
			{
				OnPurchaseResult(purchase, false);
			}
			SetWaitScreen(false);
			LogDebug("$$$$ End consumption flow.");
		}
	};

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	boolean VerifyDeveloperPayload(Purchase InPurchase)
	{
		// Developer payload check
		String PayloadStr = InPurchase.getDeveloperPayload();
		// With no stored payload every purchase passes; otherwise the purchase's developer payload
		// must equal PayloadKey exactly.
		if(PayloadKey.length() <= 0) return true;
		else return PayloadStr.equals(PayloadKey);
	}

}
