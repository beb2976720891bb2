/*
 * Tests AppActivity's Billing as the native game calls it. Products and whether purchases succeed
 * are set through IabHelper.AddProduct and SetPaying. setUp waits until billing setup is done,
 * since every request depends on it. Results come back as CallNative_PurchaseEvent lines in
 * TestSupport.gameCalls. purchaseEvents strips that prefix and polls until enough have arrived.
 */
package com.telnodor.PDSg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BillingGoogle, run from AppActivity as the native game calls it, against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	AppActivity App;

	@Before
	public void setUp() throws Exception
	{
		App = Robolectric.buildActivity(AppActivity.class).setup().get();
		TestSupport.waitUntil(() -> App.Billing.IsDoneSetup());
	}

	/** The purchase results the game received, after waiting for count of them. */
	static List<String> purchaseEvents(int count) throws Exception
	{
		// The list is rebuilt from all game calls on each poll. A count covers every purchase
		// event since the activity started, and more than count may be returned.
		List<String> events = new ArrayList<String>();
		TestSupport.waitUntil(() -> {
			events.clear();
			for (String call : TestSupport.gameCalls())
				if (call.startsWith("CallNative_PurchaseEvent("))
					events.add(call.substring("CallNative_PurchaseEvent(".length()));
			return events.size() >= count;
		});
		return events;
	}

	@Test
	public void setupReportsBillingAndForwardsStoreUpdates() throws Exception
	{
		assertTrue(TestSupport.gameCalls().contains("CallNative_AppValueChanged(SUPPORTED_BILLING, true)"));
		// A store update broadcast is passed on to the game as event 4010.
		App.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		TestSupport.waitUntil(() -> TestSupport.gameCalls().contains("CallNative_AppEvent(4010, 0, )"));
	}

	@Test
	public void productsReportsEachListedSkuThenLoaded() throws Exception
	{
		// Products are added in a different order than requested, and sku4 is never added. Only
		// sku1 and sku2 are reported, in request order, followed by PRODUCTS_LOADED. sku3 was not
		// asked for, so it is not reported.
		IabHelper.AddProduct(App, "sku2", "$2.00", "USD");
		IabHelper.AddProduct(App, "sku1", "$1.00", "USD");
		IabHelper.AddProduct(App, "sku3", "$3.00", "USD");
		App.Billing.RequestProducts("sku1,sku2,sku4");
		TestSupport.waitUntil(() -> TestSupport.gameCalls().contains("CallNative_AppValueChanged(PRODUCTS_LOADED, true)"));
		List<String> calls = TestSupport.gameCalls();
		assertEquals(Arrays.asList("CallNative_ProductsEvent(sku1, $1.00, USD, 0)", "CallNative_ProductsEvent(sku2, $2.00, USD, 0)",
				"CallNative_AppValueChanged(PRODUCTS_LOADED, true)"), calls.subList(calls.size() - 3, calls.size()));
		assertEquals("$2.00", App.Billing.FindProduct("sku2").getPrice());
	}

	@Test
	public void unpaidPurchaseFails() throws Exception
	{
		// Without paying enabled, the purchase fails with -1, false, the request id 7, the sku and
		// empty data.
		App.Billing.RequestPurchase(7, "sku1", "pay7", App);
		assertEquals(Arrays.asList("-1, false, 7, sku1, , )"), purchaseEvents(1));
	}

	@Test
	public void paidPurchaseIsReportedThenConsumed() throws Exception
	{
		IabHelper.SetPaying(App, true);
		App.Billing.RequestPurchase(7, "sku1", "pay7", App);
		// The first event (code 2) carries the purchase JSON with its payload. The second is the
		// same line with -1, reported once the purchase is consumed.
		List<String> events = purchaseEvents(2);
		assertTrue(events.get(0), events.get(0).startsWith("2, true, 7, sku1, {") && events.get(0).contains("\"developerPayload\":\"pay7\""));
		assertEquals(events.get(0).replaceFirst("^2,", "-1,"), events.get(1));
		App.Billing.RequestInventory();
		// The purchase is already consumed, so the inventory request adds nothing and the count
		// read stays two.
		assertEquals(2, purchaseEvents(2).size());
	}

	@Test
	public void payloadMismatchFailsAndInventoryConsumesThatPurchaseLater() throws Exception
	{
		IabHelper.SetPaying(App, true);
		// a second request before the first is answered: the first purchase's payload no longer matches
		App.Billing.RequestPurchase(1, "sku1", "pay1", App);
		App.Billing.RequestPurchase(2, "sku2", "pay2", App);
		// The failure is reported with the second request's id and sku. The second purchase then
		// succeeds and is consumed.
		List<String> events = purchaseEvents(3);
		assertEquals("-1, false, 2, sku2, , )", events.get(0));
		assertTrue(events.get(1).startsWith("2, true, 2, sku2, "));
		assertTrue(events.get(2).startsWith("-1, true, 2, sku2, "));

		// Inventory finds the unmatched sku1 purchase and consumes it. Its line still carries
		// request id 2 and the original pay1 payload. A second inventory request finds nothing
		// more.
		App.Billing.RequestInventory();
		String left = purchaseEvents(4).get(3);
		assertTrue(left, left.startsWith("-1, true, 2, sku1, {") && left.contains("\"developerPayload\":\"pay1\""));
		App.Billing.RequestInventory();
		assertEquals(4, purchaseEvents(4).size());
	}
}
