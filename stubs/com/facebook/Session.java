// Stand-in for the Facebook SDK (a sign-in service; see README): nobody is signed in unless a run's own
// call to setSignedInUser names the user; then a session opens at once. Else the login screen is asked
// for (an intent nothing answers here) and the session does not open when its result comes back.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final int REQUEST_CODE_LOGIN = 64206;

	private static GraphUser signedInUser;
	private static Session activeSession;

	private final StatusCallback callback;
	private SessionState state = SessionState.CREATED;

	private Session(StatusCallback callback) {
		this.callback = callback;
	}

	/** The user (id, name, email) a run signs in with; null signs out. */
	public static void setSignedInUser(final JSONObject user) {
		signedInUser = user == null ? null : new GraphUser() {
			public String getId() { return user.optString("id"); }
			public String getName() { return user.optString("name"); }
			public JSONObject getInnerJSONObject() { return user; }
		};
	}

	static GraphUser getSignedInUser() {
		return signedInUser;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session(callback);
		if (signedInUser != null) {
			activeSession.setState(SessionState.OPENED);
		} else if (allowLoginUI) {
			activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE_LOGIN);
		}
		return activeSession;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Ignores the request code, result and data and always returns true; the SDK's Session
		// returns false for a result it did not ask for.
		setState(signedInUser != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED);
		return true;
	}

	private void setState(SessionState newState) {
		state = newState;
		callback.call(this, newState, null);
	}
}
