// Stand-in for the Facebook SDK (a sign-in service; see README).
package com.facebook;

public enum SessionState {
	/**
	 * The SDK has further states, such as OPENING and CLOSED.
	 */
	CREATED, OPENED, CLOSED_LOGIN_FAILED
}
