/*
 * Static trace entry points for install, login, character and purchase events; each one only logs
 * its own name.
 */
package com.evtato.unity;

import com.evtato.tagcp.common.LOG;

public class TAUnityPlugin {

	public static void traceInstall() {
		LOG.debug(">> traceInstall");
	}

	public static void traceLogin() {
		LOG.debug(">> traceLogin");
	}

	public static void traceCharacter() {
		LOG.debug(">> traceCharacter");
	}

	public static void tracePurchase() {
		LOG.debug(">> tracePurchase");
	}
}
