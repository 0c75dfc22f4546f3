/*
 * Checks sign-in through Session. With a user set, the login activity registers that user with the
 * server and opens the map, and a second run opens it again. A failed sign-up stays put with an
 * error toast, and a login screen cancelled with nobody signed in leads back to Welcome.
 */
package com.dalratix.policetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalratix.policetracker.rest.RestClient;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FacebookLoginTest extends AppTest {

	/** Welcome's Facebook button, followed to the activity it starts. */
	private static FacebookLoginActivity openFromWelcome() throws Exception {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		welcome.findViewById(R.id.btFacebook).performClick();
		Intent intent = nextStarted(welcome);
		assertEquals(FacebookLoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FacebookLoginActivity.class, intent).setup().get();
	}

	@Test
	public void signedInUserRegistersOnceAndOpensMap() throws Exception {
		Session.setSignedInUser(new JSONObject().put("id", "100042").put("name", "Irene Sanz").put("email", "irene@mail.example"));
		FacebookLoginActivity login = openFromWelcome();
		assertEquals(PoliceMap.class.getName(), nextStarted(login).getComponent().getClassName());
		// Only one map start is queued, so the login does not open it twice.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		// The e-mail preference ends up holding the Facebook id, not the address in the JSON.
		assertEquals("100042", prefs().getString(MyPreferences.EMAIL, null));
		assertEquals("Irene Sanz", prefs().getString(MyPreferences.USER, null));
		// The account must answer to an empty password and to the stored one, but not to the id
		// used as password.
		assertEquals(1, Querier.getInstance().getUser("100042", "Irene Sanz", "").size());
		assertEquals(1, Querier.getInstance().getUser("100042", "Irene Sanz", prefs().getString(MyPreferences.PASSWORD, null)).size());
		assertEquals(0, Querier.getInstance().getUser("100042", "Irene Sanz", "100042").size());

		// A second login for the same user, built without Welcome's intent, still reaches the map.
		login = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
		assertEquals(PoliceMap.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void failedSignUpOpensNoMapAndSessionThatDoesNotOpenReturnsToWelcome() throws Exception {
		// The name is registered in advance under another e-mail, so the sign-up as id 100055 is
		// expected to fail.
		post(RestClient.urlServerInsertUsuarioPoli, RestClient.usuarioPoliBean, new String[]{"email", "usuario", "password"}, "jon@mail.example", "Jon Ruiz", "secret1");
		Session.setSignedInUser(new JSONObject().put("id", "100055").put("name", "Jon Ruiz"));
		final FacebookLoginActivity failed = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
		waitFor(() -> failed.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(failed).getNextStartedActivity());
		assertEquals(null, prefs().getString(MyPreferences.USER, null));

		Session.setSignedInUser(null);
		FacebookLoginActivity login = openFromWelcome();
		// With nobody signed in, opening the session asks for the login screen; answering it with
		// RESULT_CANCELED must finish this activity and start Welcome.
		Intent loginScreen = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).receiveResult(loginScreen, Activity.RESULT_CANCELED, null);
		assertTrue(login.isFinishing());
		assertEquals(Welcome.class.getName(), nextStarted(login).getComponent().getClassName());
	}
}
