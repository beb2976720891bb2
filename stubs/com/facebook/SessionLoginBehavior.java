// Stand-in for the Facebook SDK's sign-in behaviour; it is handed to the sign-in screen as the extra "login_behavior".
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK,
	SUPPRESS_SSO
}
