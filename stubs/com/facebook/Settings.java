// Stand-in for the Facebook SDK's settings: the logging switches, and the address of the graph server that
// Request calls (setGraphUrl, or the system property "facebook.graph.url"; with none, requests fail).
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public final class Settings {

	private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<LoggingBehavior>();
	private static String graphUrl = System.getProperty("facebook.graph.url");

	private Settings() {
	}

	public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
		loggingBehaviors.add(behavior);
	}

	static synchronized boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
		return loggingBehaviors.contains(behavior);
	}

	/** The graph server's address, e.g. "http://127.0.0.1:8081/"; null for none. */
	public static synchronized void setGraphUrl(String url) {
		graphUrl = url;
	}

	static synchronized String getGraphUrl() {
		return graphUrl;
	}
}
