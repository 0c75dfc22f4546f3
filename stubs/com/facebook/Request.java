// Stand-in for the Facebook SDK (a sign-in service; see README): the me-request hands back the
// signed-in user on the main thread, as the real one's async task does.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		final GraphUser user = session.isOpened() ? Session.getSignedInUser() : null;
		// No network call here; the SDK's request fetches the user from the Graph API.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(user, new Response());
			}
		});
	}
}
