/*
 * Follows one PoliceService cycle. Welcome starts the service, the first start command saves the
 * last known position, and a later one waits for a single fix. Then the service stops itself,
 * drops its listener when destroyed and sets an alarm to run again.
 */
package com.dalratix.policetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

public class PoliceServiceTest extends AppTest {

	@Test
	public void welcomeStartsItAndItSavesOneFixThenComesBackIn30Minutes() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// Only the network provider has a last-known fix, so the saved 37.25 must come from it.
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(37.25f, -5.5f));
		Robolectric.buildActivity(Welcome.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PoliceService.class.getName(), started.getComponent().getClassName());

		// startCommand takes flags and a start id; ids 1 and 2 here make two separate starts.
		ServiceController<PoliceService> service = Robolectric.buildService(PoliceService.class, started).create().startCommand(0, 1);
		assertEquals(37.25f, prefs().getFloat(MyPreferences.LATITUDE, 0), 0);
		service.startCommand(0, 2);
		assertEquals(1, locations.getLocationUpdateListeners().size());
		locations.simulateLocation(location(37.5f, -5.75f));
		shadowOf(Looper.getMainLooper()).idle();
		// This second fix must not be saved: the first one, 37.5 and -5.75, stays, and the service
		// has already stopped itself.
		locations.simulateLocation(location(38f, -6f));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(37.5f, prefs().getFloat(MyPreferences.LATITUDE, 0), 0);
		assertEquals(-5.75f, prefs().getFloat(MyPreferences.LONGITUDE, 0), 0);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertEquals(List.of(), locations.getLocationUpdateListeners());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// RTC at now plus 30 × 60 × 1000 = 1,800,000 ms, within 1 s to allow for the time the test
		// takes.
		assertEquals(System.currentTimeMillis() + 30 * 60 * 1000L, alarm.triggerAtTime, 1000);
		assertEquals(PoliceService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
