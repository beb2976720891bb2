// Stand-in for the Facebook SDK's base exception: the error that sign-in, requests and dialogs report.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
