/*
 * Tests that GpsMockManager and MockLocationProvider register a test location provider, push
 * locations into it and remove it, with every result read back through LocationManager. The
 * TestProviders shadow routes the test-provider calls onto ShadowLocationManager's own providers,
 * so a pushed fix becomes the provider's last known location. One test denies the mock-location
 * app op first to check that no provider appears.
 */
package com.teltario.aoausbconnect;

import static org.junit.Assert.*;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** Head-unit GPS turned into mock locations, read back through LocationManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsMockManagerTest.TestProviders.class)
public class GpsMockManagerTest {

	/**
	 * Robolectric's LocationManager sends the test-provider calls to a service that keeps nothing;
	 * this maps them onto ShadowLocationManager's own providers and locations.
	 */
	@Implements(LocationManager.class)
	public static class TestProviders extends ShadowLocationManager {
		/**
		 * The provider is recorded as disabled, so the code under test must enable it itself.
		 */
		@Implementation
		protected void addTestProvider(String name, boolean a, boolean b, boolean c, boolean d, boolean e, boolean f,
				boolean g, int power, int accuracy) {
			setProviderEnabled(name, false);
		}

		@Implementation
		protected void setTestProviderEnabled(String name, boolean enabled) { setProviderEnabled(name, enabled); }

		/**
		 * simulateLocation stores the fix, so getLastKnownLocation returns it afterwards.
		 */
		@Implementation
		protected void setTestProviderLocation(String name, Location location) { simulateLocation(name, location); }

		/**
		 * Removing it drops the name from getAllProviders, which the tests check after shutdown.
		 */
		@Implementation
		protected void removeTestProvider(String name) { removeProvider(name); }
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static LocationManager locations() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Turns provider, latitude, longitude, altitude, bearing, speed and accuracy into one string,
	 * so a single assertEquals compares all seven.
	 */
	static String fields(Location l) {
		return Arrays.asList(l.getProvider(), l.getLatitude(), l.getLongitude(), l.getAltitude(), l.getBearing(),
				l.getSpeed(), l.getAccuracy()).toString();
	}

	@Test
	public void gpsMockManagerPushesALocationTheGpsProviderReports() {
		GpsMockManager gps = new GpsMockManager(app());
		// The one-argument constructor uses the GPS provider and has already enabled it.
		assertTrue(gps.isLocationProviderEnabled());
		// The arguments follow the order of fields: latitude 25.5, longitude 121.25, altitude 30,
		// bearing 90, speed 12.5, accuracy 3, then the time 1234000 checked separately.
		gps.pushLocation(25.5, 121.25, 30.0, 90f, 12.5f, 3f, 1234000L);
		Location l = locations().getLastKnownLocation(LocationManager.GPS_PROVIDER);
		assertEquals(Arrays.asList(LocationManager.GPS_PROVIDER, 25.5, 121.25, 30.0, 90f, 12.5f, 3f).toString(), fields(l));
		assertEquals(1234000L, l.getTime());
		gps.shutdown();
		// shutdown removes the provider, not just disables it.
		assertFalse(locations().getAllProviders().contains(LocationManager.GPS_PROVIDER));
	}

	@Test
	public void withoutTheMockLocationOpNoProviderIsAdded() {
		// MODE_ERRORED for this uid and package denies the mock-location operation.
		Shadows.shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
		GpsMockManager gps = new GpsMockManager(app(), "car");
		// The push must not fail even though no provider was added.
		gps.pushLocation(25.5, 121.25, 30.0);
		assertFalse(gps.isLocationProviderEnabled());
		assertFalse(locations().getAllProviders().contains("car"));
	}

	@Test
	public void mockLocationProviderPushesALocationItsProviderReports() {
		MockLocationProvider car = new MockLocationProvider("car", app());
		assertTrue(locations().isProviderEnabled("car"));
		car.pushLocation(25.5, 121.25, 30.0);
		// The three-argument push leaves bearing and speed at 0 and accuracy at 1.
		assertEquals(Arrays.asList("car", 25.5, 121.25, 30.0, 0f, 0f, 1f).toString(),
				fields(locations().getLastKnownLocation("car")));
		car.shutdown();
		assertFalse(locations().getAllProviders().contains("car"));
	}
}
