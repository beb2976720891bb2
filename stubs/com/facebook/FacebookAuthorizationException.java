// Stand-in for the Facebook SDK's sign-in error: the sign-in screen answered without an access token.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
