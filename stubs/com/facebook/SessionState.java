// Stand-in for the Facebook SDK 3 SessionState: only the states a session reaches here, none of them open.
package com.facebook;

public enum SessionState {
	CREATED, CLOSED_LOGIN_FAILED, CLOSED;

	// no session opens here
	public boolean isOpened() {
		return false;
	}
}
