// Stand-in for the Facebook SDK 3 SessionLoginBehavior: the one behaviour the app asks for.
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
