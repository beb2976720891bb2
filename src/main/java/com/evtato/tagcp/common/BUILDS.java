/*
 * Holds the library version and build-date strings that the entry points log.
 */
package com.evtato.tagcp.common;

public class BUILDS {
	public static final String VERSION       = "2.6.6";
	public static final String BUILD_DATE    = "2015-12-02 15:00:00";
}
