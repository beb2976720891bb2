/*
 * Stand-in for the store's purchase record: the purchase data (JSON) the stand-in store gave, and its signature.
 */
package com.telnodor.PDSg;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String OriginalJson;
	String Signature;
	JSONObject Data;

	public Purchase(String InJson, String InSignature) throws JSONException
	{
		OriginalJson = InJson;
		Signature = InSignature;
		Data = new JSONObject(InJson);
	}

	public String getOriginalJson()
	{
		return OriginalJson;
	}

	public String getSignature()
	{
		return Signature;
	}

	public String getOrderId()
	{
		return Data.optString("orderId");
	}

	public String getSku()
	{
		return Data.optString("productId");
	}

	public String getToken()
	{
		return Data.optString("purchaseToken");
	}

	public String getDeveloperPayload()
	{
		return Data.optString("developerPayload");
	}

	public String toString()
	{
		return "Purchase: " + OriginalJson;
	}
}
