/*
 * Tests Welcome: the disclaimer dialog, registering and logging in from the form, the toast for
 * each kind of failure, and a returning user whose form is locked while the map opens on its own
 * after four seconds.
 */
package com.dalratix.policetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalratix.policetracker.rest.RestClient;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ws.NotificatorWs;

public class WelcomeTest extends AppTest {

	private static Welcome start() {
		return Robolectric.buildActivity(Welcome.class).setup().get();
	}

	/**
	 * The result comes asynchronously, so callers then wait for a started activity or a toast.
	 */
	private static void submit(Welcome welcome, String user, String password, String email) {
		((EditText) welcome.findViewById(R.id.etUser)).setText(user);
		((EditText) welcome.findViewById(R.id.etPassword)).setText(password);
		((EditText) welcome.findViewById(R.id.etMail)).setText(email);
		welcome.findViewById(R.id.btRegister).performClick();
	}

	private static void clickDisclaimer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs what the click posted, such as finishing or storing the answer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void disclaimerRejectClosesAcceptIsStored() {
		Welcome rejected = start();
		// Rejecting must finish Welcome and leave DISCLAIMER unset, so the next start shows the
		// dialog again.
		clickDisclaimer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(rejected.isFinishing());
		assertFalse(prefs().getBoolean(MyPreferences.DISCLAIMER, false));

		start();
		clickDisclaimer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean(MyPreferences.DISCLAIMER, false));
	}

	@Test
	public void newUserRegistersThenLogsInAgain() throws Exception {
		Welcome welcome = start();
		submit(welcome, "marta", "secret1", "marta@mail.example");
		assertEquals(PoliceMap.class.getName(), nextStarted(welcome).getComponent().getClassName());
		assertEquals("marta", prefs().getString(MyPreferences.USER, null));
		assertEquals("secret1", prefs().getString(MyPreferences.PASSWORD, null));
		assertEquals("marta@mail.example", prefs().getString(MyPreferences.EMAIL, null));

		// Clearing preferences makes the next start a fresh form, so the same submit now logs in
		// an existing account.
		prefs().edit().clear().commit();
		welcome = start();
		submit(welcome, "marta", "secret1", "marta@mail.example");
		assertEquals(PoliceMap.class.getName(), nextStarted(welcome).getComponent().getClassName());
		assertEquals("marta", prefs().getString(MyPreferences.USER, null));
	}

	@Test
	public void formErrorsTakenUserAndServiceDownAreToasted() throws Exception {
		// The last case reuses only this e-mail, with another user name, and still expects
		// user_exists.
		post(RestClient.urlServerInsertUsuarioPoli, RestClient.usuarioPoliBean,
				new String[]{"email", "usuario", "password"}, "taken@mail.example", "taken", "pass1");
		Welcome welcome = start();
		// Rows are user, password, e-mail and the toasted string's resource name: an empty e-mail,
		// one without @, a 3-character user and a 3-character password each fail.
		String[][] cases = {
				{"pablo", "secret1", "", "emailrequired"},
				{"pablo", "secret1", "pablo.mail.example", "emailincorrect"},
				{"pab", "secret1", "pablo@mail.example", "usershort"},
				{"pablo", "sec", "pablo@mail.example", "passwordshort"},
				{"pablo", "secret1", "taken@mail.example", "user_exists"}};
		for (final String[] c : cases) {
			submit(welcome, c[0], c[1], c[2]);
			// getIdentifier gives 0 for a name that does not exist, which getString rejects.
			final String expected = welcome.getString(welcome.getResources().getIdentifier(c[3], "string", welcome.getPackageName()));
			waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		}
		// With the service down the valid form must toast connection_error; the finally restarts
		// it because @BeforeClass starts it only once per class.
		NotificatorWs.stop();
		try {
			submit(welcome, "pablo", "secret1", "pablo@mail.example");
			waitFor(() -> welcome.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			startWebService();
		}
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void returningUserIsLockedAndMapOpensAfterFourSeconds() throws Exception {
		// A stored user and password mark a returning user; the com.google account supplies the
		// e-mail the form shows.
		prefs().edit().putString(MyPreferences.USER, "lucia").putString(MyPreferences.PASSWORD, "secret1").commit();
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("lucia@gmail.example", "com.google"));
		Welcome welcome = start();
		assertFalse(welcome.findViewById(R.id.etUser).isEnabled());
		assertFalse(welcome.findViewById(R.id.etPassword).isEnabled());
		assertEquals("lucia@gmail.example", ((EditText) welcome.findViewById(R.id.etMail)).getText().toString());
		assertFalse(welcome.findViewById(R.id.btRegister).isEnabled());
		assertFalse(welcome.findViewById(R.id.btFacebook).isEnabled());

		// At 3900 ms nothing has started; 100 ms more, 4000 in all, must start PoliceMap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(PoliceMap.class.getName(), next.getComponent().getClassName());
	}
}
