package com.evtato.tagcp.common;

/**
 * Switches read across the SDK.
 */
public class FEATURES {
	/* Set when the application meta-data com.evtato.tagcp.sdk.DevelopMode is true. */
	public static boolean SUPPORT_DEVLOPMODE = false;
}
