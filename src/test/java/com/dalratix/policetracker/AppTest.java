/*
 * Shared setup and helpers for the app's Robolectric tests. The web service starts once per test
 * class, and each test begins with a rebuilt preferences singleton and no signed-in user. waitFor
 * is how tests meet asynchronous work: the other helpers and most assertions poll through it while
 * the main looper runs.
 */
package com.dalratix.policetracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dalratix.policetracker.rest.RestClient;
import com.dalratix.policetracker.rest.WriteXML;
import com.facebook.Session;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.NotificatorWs;

/** Runs the app under Robolectric with the web service stand-in, each test on fresh preferences and nobody signed in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startWebService() throws Exception {
		NotificatorWs.start(Integer.getInteger("http.proxyPort"), Integer.getInteger("https.proxyPort"));
	}

	@Before
	public void freshRun() {
		// Nulling the cached singleton makes the next getInstance rebuild it for this test's
		// application.
		MyPreferences.myPreferences = null;
		Session.setSignedInUser(null);
	}

	static SharedPreferences prefs() {
		return MyPreferences.getInstance(RuntimeEnvironment.getApplication()).getSharedPreferences();
	}

	/** Lets the app's threads answer and its main looper run until done holds, 10 s at most. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// 500 rounds of 20 ms make the 10 s. Idling the main looper each round lets callbacks
		// posted from background threads run before done is asked again.
		for (int i = 0; !done.call(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until the activity starts another one, and gives its intent. */
	static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the array keeps the one the
		// lambda found.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	static Location location(float latitude, float longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/** Stores a bean in the web service as the app does. */
	static int post(String url, String bean, String[] names, String... values) throws Exception {
		RestClient client = new RestClient(url);
		client.setXMLContent(new WriteXML().get(bean, names, values));
		client.Execute(RestClient.RequestMethod.POST);
		return client.getResponseCode();
	}
}
