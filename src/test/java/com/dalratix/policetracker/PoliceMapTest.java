/*
 * Drives PoliceMap against the web service. Helpers store a position, post reports and votes in
 * the beans the app sends, read reports back with the app's own JsonHandler, and open the map and
 * poll for its markers. The tests cover the help dialog and map-type menu, which reports are drawn
 * and with which icon, reporting from a long-press popup, a tapped marker's popup, voting, saving
 * location fixes and the ad banner.
 */
package com.dalratix.policetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalratix.policetracker.json.JsonHandler;
import com.dalratix.policetracker.rest.RestClient;
import com.facebook.widget.ProfilePictureView;
import com.google.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class PoliceMapTest extends AppTest {

	private static void savePosition(double latitude, double longitude) {
		// commit writes at once, so a PoliceMap built afterwards reads this position; it is stored
		// as floats.
		prefs().edit().putFloat(MyPreferences.LATITUDE, (float) latitude).putFloat(MyPreferences.LONGITUDE, (float) longitude).commit();
	}

	private static void report(double latitude, double longitude, int tipo, String usuario) throws Exception {
		// deviceid goes out as null, which WriteXML writes as an empty element; tipo picks the
		// icon, 1 police, 2 sec_camera, 3 cool, as the icon test shows.
		post(RestClient.urlServerInsertPolicia, RestClient.policiaBean, new String[]{"mensaje", "latitude", "longitude", "deviceid", "tipo", "usuario"},
				"Report of " + usuario, String.valueOf(latitude), String.valueOf(longitude), null, String.valueOf(tipo), usuario);
	}

	private static List<HashMap<Object, Object>> reportsNear(double latitude, double longitude) throws Exception {
		// Tests index this list, get(0) being the first report posted at a position, so they rely
		// on the service returning reports in posting order.
		return new JsonHandler().load(JsonHandler.JSON_POLICIA, new String[]{"latitude", "longitude"},
				new String[]{String.valueOf(latitude), String.valueOf(longitude)}, true);
	}

	private static void vote(Object idpolicia, String usuemisor, String tipo) throws Exception {
		// P counts as Real and N as Fake: two P and one N read "Real: 2 Fake: 1" in the tapping
		// test.
		post(RestClient.urlServerInsertPuntuaPoli, RestClient.puntuaPoliBean, new String[]{"idpolicia", "usupuntua", "usuemisor", "tipo"},
				idpolicia.toString(), "voter", usuemisor, tipo);
	}

	private static GoogleMap map(PoliceMap policeMap) {
		return ((SupportMapFragment) policeMap.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Opens PoliceMap and waits until it has drawn that many markers. */
	private static GoogleMap openMap(final int markers) throws Exception {
		final GoogleMap map = map(Robolectric.buildActivity(PoliceMap.class).setup().get());
		waitFor(() -> map.getMarkers().size() == markers);
		return map;
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The window the popup hangs on: a device shows no popup without one. */
	private static IBinder windowToken(View popup) {
		return ((WindowManager.LayoutParams) popup.getRootView().getLayoutParams()).token;
	}

	private static String text(View popup, int id) {
		return ((TextView) popup.findViewById(id)).getText().toString();
	}

	@Test
	public void helpOnFirstOpenAndMenuSwitchesMapType() {
		PoliceMap policeMap = Robolectric.buildActivity(PoliceMap.class).setup().get();
		// The first open shows the help; OK stores HOW_IT_WORKS once the looper has run what the
		// click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs().getBoolean(MyPreferences.HOW_IT_WORKS, false));

		shadowOf(policeMap).clickMenuItem(R.id.action_satellite);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(policeMap).getMapType());
		shadowOf(policeMap).clickMenuItem(R.id.action_traffic);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(policeMap).getMapType());
		shadowOf(policeMap).clickMenuItem(R.id.action_help);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void nearReportsAreDrawnWithTheirTypeIcon() throws Exception {
		savePosition(40.4, -3.7);
		// From 40.4, -3.7 the first three reports lie within 0.01 degrees and are drawn; the one
		// 0.2 degrees north is not, so openMap waits for 3. Icons follow posting order and tipo.
		report(40.401, -3.701, 1, "ana");
		report(40.41, -3.7, 2, "ana");
		report(40.4, -3.69, 3, "ana");
		report(40.6, -3.7, 1, "ana");
		List<Integer> icons = new ArrayList<Integer>();
		for (Marker marker : openMap(3).getMarkers()) {
			icons.add(marker.getOptions().getIcon().getResourceId());
		}
		assertEquals(List.of(R.drawable.police, R.drawable.sec_camera, R.drawable.cool), icons);
	}

	@Test
	public void longPressReportsAPositionWithTheTypeTextAndDismissCloses() throws Exception {
		savePosition(10, 10);
		report(10, 10, 1, "bea");
		// The report sent from the popup must carry this stored user, not the one who posted the
		// marker already shown.
		prefs().edit().putString(MyPreferences.USER, "carla").commit();
		GoogleMap map = openMap(1);
		// A long press 0.002 degrees off opens the report popup; choosing rbSpeed and sending must
		// add a second marker with the sec_camera icon.
		map.longPress(new LatLng(10.002, 10.002));
		View popup = popup().getContentView();
		assertNotNull(windowToken(popup));
		popup.findViewById(R.id.rbSpeed).performClick();
		popup.findViewById(R.id.send).performClick();
		waitFor(() -> map.getMarkers().size() == 2);
		assertEquals(R.drawable.sec_camera, map.getMarkers().get(1).getOptions().getIcon().getResourceId());
		// Index 1 is the report just sent: its mensaje is the speed string, its usuario the stored
		// user and its latitude the pressed 10.002.
		HashMap<Object, Object> sent = reportsNear(10, 10).get(1);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.speed), sent.get("mensaje"));
		assertEquals("carla", sent.get("usuario"));
		assertEquals(10.002, (Double) sent.get("latitude"), 1e-9);

		map.longPress(new LatLng(10.003, 10.003));
		popup().getContentView().findViewById(R.id.dismiss).performClick();
		assertFalse(popup().isShowing());
	}

	@Test
	public void tappingAMarkerShowsItsVotesTheReportersReputationAndPicture() throws Exception {
		// The account's e-mail field is 100077, which the popup later gives as the profile picture
		// id.
		post(RestClient.urlServerInsertUsuarioPoli, RestClient.usuarioPoliBean, new String[]{"email", "usuario", "password"}, "100077", "rocio", "100077");
		savePosition(20, 20);
		// Only the report at 20, 20 is near the saved position; the one at 25, 25 is not drawn,
		// but its vote still counts toward the reporter's reputation.
		report(20, 20, 3, "rocio");
		report(25, 25, 1, "rocio");
		Object near = reportsNear(20, 20).get(0).get("id");
		vote(near, "rocio", "P");
		vote(near, "rocio", "P");
		vote(near, "rocio", "N");
		vote(reportsNear(25, 25).get(0).get("id"), "rocio", "N");
		GoogleMap map = openMap(1);
		map.tapMarker(map.getMarkers().get(0));
		final View popup = popup().getContentView();
		assertNotNull(windowToken(popup));
		assertEquals("Report of rocio", text(popup, R.id.mensaje));
		assertEquals("rocio", text(popup, R.id.usuario));
		assertTrue(text(popup, R.id.fechahora).matches("\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		final TextProgressBar bar = (TextProgressBar) popup.findViewById(R.id.rating);
		final RatingBar reputation = (RatingBar) popup.findViewById(R.id.reputation);
		final ProfilePictureView picture = (ProfilePictureView) popup.findViewById(R.id.profilepic);
		// Votes, reputation and picture arrive after the tap, so all three are awaited together.
		waitFor(() -> "Real: 2 Fake: 1".equals(text(popup, R.id.likesDislikes)) && reputation.getMax() == 4 && picture.getProfileId() != null);
		// The bar counts this report's votes, 2 P + 1 N = 3, with the 2 real as progress; the
		// reputation counts all four votes on the reporter's reports, 2 of them P.
		assertEquals(3, bar.getMax());
		assertEquals(2, bar.getProgress());
		assertEquals(2, reputation.getProgress());
		assertEquals("100077", picture.getProfileId());
	}

	@Test
	public void votingRealOrFakePostsAndReadsTheRatingAgain() throws Exception {
		savePosition(30, 30);
		report(30, 30, 2, "dani");
		GoogleMap map = openMap(1);
		map.tapMarker(map.getMarkers().get(0));
		final View popup = popup().getContentView();
		waitFor(() -> "Real: 0 Fake: 0".equals(text(popup, R.id.likesDislikes)));
		// Each vote is posted and the counts read again; after one real and one fake the bar's
		// maximum is 2.
		popup.findViewById(R.id.cool).performClick();
		waitFor(() -> "Real: 1 Fake: 0".equals(text(popup, R.id.likesDislikes)));
		popup.findViewById(R.id.fake).performClick();
		waitFor(() -> "Real: 1 Fake: 1".equals(text(popup, R.id.likesDislikes)));
		assertEquals(2, ((TextProgressBar) popup.findViewById(R.id.rating)).getMax());
	}

	@Test
	public void savesTheLastKnownThenEachNewPositionUntilDestroyed() {
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Setup must save this last-known fix; 50.5, 4.5, 51.25 and 5.75 are exact as floats, so
		// the asserts compare with a delta of 0.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(50.5f, 4.5f));
		ActivityController<PoliceMap> policeMap = Robolectric.buildActivity(PoliceMap.class).setup();
		assertEquals(50.5f, prefs().getFloat(MyPreferences.LATITUDE, 0), 0);
		assertEquals(4.5f, prefs().getFloat(MyPreferences.LONGITUDE, 0), 0);

		locations.simulateLocation(location(51.25f, 5.75f));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(51.25f, prefs().getFloat(MyPreferences.LATITUDE, 0), 0);
		assertEquals(5.75f, prefs().getFloat(MyPreferences.LONGITUDE, 0), 0);

		// Destroying the activity must remove its location listener.
		policeMap.pause().stop().destroy();
		assertEquals(List.of(), locations.getLocationUpdateListeners());
	}

	@Test
	public void adBannerIsAddedAndLoaded() {
		PoliceMap policeMap = Robolectric.buildActivity(PoliceMap.class).setup().get();
		// The banner is expected as the first child of parentAd, with a request already set.
		AdView ad = (AdView) ((android.view.ViewGroup) policeMap.findViewById(R.id.parentAd)).getChildAt(0);
		assertNotNull(ad.getRequest());
	}
}
