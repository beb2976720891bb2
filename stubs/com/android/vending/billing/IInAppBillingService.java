/*
 * Stand-in for the store's in-app billing service interface (the store can't be had here).
 * BillingGoogle only declares a field of it, so it has no members.
 */
package com.android.vending.billing;

public interface IInAppBillingService
{
}
