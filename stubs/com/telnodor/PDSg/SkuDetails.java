/*
 * Stand-in for the store's product details: a product the stand-in store lists, with its price and currency.
 */
package com.telnodor.PDSg;

public class SkuDetails
{
	String Sku;
	String Price;
	String Currency;

	public SkuDetails(String InSku, String InPrice, String InCurrency)
	{
		Sku = InSku;
		Price = InPrice;
		Currency = InCurrency;
	}

	public String getSku()
	{
		return Sku;
	}

	public String getPrice()
	{
		return Price;
	}

	public String getCurrency()
	{
		return Currency;
	}
}
