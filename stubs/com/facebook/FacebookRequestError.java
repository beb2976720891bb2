// Stand-in for the Facebook SDK's request error: why a graph request failed (HTTP status, or -1 when no answer came).
package com.facebook;

public class FacebookRequestError {

	private final int statusCode;
	private final String message;

	FacebookRequestError(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	@Override
	public String toString() {
		return "FacebookRequestError(" + statusCode + ", " + message + ")";
	}
}
