/*
 * Stand-in for the store's inventory: the purchases the stand-in store holds as made and not yet consumed.
 */
package com.telnodor.PDSg;

import java.util.ArrayList;
import java.util.List;

public class Inventory
{
	List<Purchase> Purchases;

	public Inventory(List<Purchase> InPurchases)
	{
		Purchases = new ArrayList<Purchase>(InPurchases);
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(Purchases);
	}
}
