// Stand-in for the Facebook SDK's cancel error: the user cancelled the sign-in screen or a dialog.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
