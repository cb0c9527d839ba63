/*
 * Drives the three location services under Robolectric and checks what each sends to the server:
 * TrackLocationService after a sign-in, AlwaysTrackLocationService once the version reply turns it
 * on and MainActivity starts it, and the one-shot LocationService that logs a single fix. Fixes
 * are fed through the shadowed LocationManager by fix(), time is moved with advance(), and the
 * results are read back from server.requests and the driver's stored location. Before each test,
 * freshLocationManagers clears the manager each service caches, so the services bind to that
 * test's Android.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The three location services report fixes to the server. */
public class LocationServicesTest extends AppTest {
	/**
	 * The Robolectric application; its LOCATION_SERVICE is the shadowed LocationManager that the
	 * setup enables and fix() feeds.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void freshLocationManagers() throws Exception {
		// The services keep the LocationManager in a static; each test has a new Android.
		for (Class<?> service : new Class<?>[] {TrackLocationService.class, AlwaysTrackLocationService.class, LocationService.class}) {
			// Reflection is needed because the field is private and static; setting it to null
			// makes each service look up the current test's LocationManager instead of one left
			// over from an earlier test.
			java.lang.reflect.Field f = service.getDeclaredField("mLocationManager");
			f.setAccessible(true);
			f.set(null, null);
		}
		// Resets this field so that only a version reply can turn always-on tracking on; otherwise
		// a value from an earlier test would carry over.
		C.AlwaysTrackPosition = -1;
		// The network provider must be enabled for the network fix in the first test to reach the
		// service.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@Test
	public void trackingAfterAPickPostsTheFixesOfBothProviders() {
		signIn("91234567", "1234");
		// The service is built and given one start command directly, because Robolectric does not
		// run started services by itself.
		Robolectric.buildService(TrackLocationService.class).create().startCommand(0, 0);
		// Waits until two updateLocation posts have been answered, so the next tick sends the new
		// fix rather than a stale one.
		repliesHandled(2);
		fix(LocationManager.GPS_PROVIDER, 22.3193, 114.1694);
		// Moving the clock five seconds gives the service a tick in which to post the fix.
		advance(5);
		waitUntil(() -> posted("/drivership/updateLocation/", "gps", "22.3193"));
		assertEquals("114.1694", server.driver("91234567").location.get("lng"));
		repliesHandled(3); // else the next tick posts the same gps fix again, after the network one

		fix(LocationManager.NETWORK_PROVIDER, 22.2952, 114.1686);
		advance(5);
		waitUntil(() -> posted("/drivership/updateLocation/", "network", "22.2952"));
		assertEquals("network", server.driver("91234567").location.get("provider"));
	}

	@Test
	public void alwaysOnTrackingStartsWhenTheVersionSaysSo() {
		server.setVersion("AlwaysTrackPosition", 1);
		signIn("91234567", "1234");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// MainActivity starts the always-on service only when the version reply asks for it; the
		// intent it started is then replayed into a service built here.
		waitUntil(() -> started(AlwaysTrackLocationService.class) != null);
		Robolectric.buildService(AlwaysTrackLocationService.class, started(AlwaysTrackLocationService.class)).create().startCommand(0, 0);
		repliesHandled(2);
		fix(LocationManager.GPS_PROVIDER, 22.2855, 114.1588);
		// The always-on service is given thirty seconds before its post is expected.
		advance(30);
		waitUntil(() -> posted("/drivership/updateLocation/", "gps", "22.2855"));
		assertEquals("114.1588", server.driver("91234567").location.get("lng"));
		main.pause().stop().destroy();
	}

	@Test
	public void oneShotLogSendsTheFixOfTheGivenProvider() {
		signIn("91234567", "1234");
		// The provider extra chooses whose fix is logged.
		ServiceController<LocationService> log = Robolectric.buildService(LocationService.class,
				new Intent().putExtra("provider", "gps")).create().startCommand(0, 0);
		advance(1);
		// The fix arrives after the service has started, so it must come through a location update
		// rather than a cached reading.
		fix(LocationManager.GPS_PROVIDER, 22.2783, 114.1823);
		waitForRequests("/log/driver/logLocation/", 1);
		Map<String, String> sent = server.requests("/log/driver/logLocation/").get(0);
		assertEquals("22.2783", sent.get("lat"));
		assertEquals("114.1823", sent.get("lng"));
		// Once the single log has been sent, the service stops itself.
		waitUntil(() -> shadowOf(log.get()).isStoppedBySelf());
		assertEquals("22.2783", server.driver("91234567").location.get("lat"));
	}

	@Test
	public void oneShotLogFallsBackToTheCachedFixOrAnEmptyReport() {
		signIn("91234567", "1234");
		fix(LocationManager.NETWORK_PROVIDER, 22.3372, 114.1745); // known before the service starts
		Robolectric.buildService(LocationService.class, new Intent().putExtra("provider", "network")).create().startCommand(0, 0);
		advance(20); // no new fix in 20 s: the cached one goes
		waitForRequests("/log/driver/logLocation/", 1);
		assertEquals("22.3372", server.requests("/log/driver/logLocation/").get(0).get("lat"));

		// An intent without the provider extra reports an empty location at once.
		Robolectric.buildService(LocationService.class, new Intent().putExtra("from", "test")).create().startCommand(0, 0);
		waitForRequests("/log/driver/logLocation/", 2);
		// Without a provider the report carries lat "0", and the driver's stored location becomes
		// "0" as well.
		assertEquals("0", server.requests("/log/driver/logLocation/").get(1).get("lat"));
		assertEquals("0", server.driver("91234567").location.get("lat"));
	}

	/** Lets the posts in flight be answered, so that the next tick does not post their fixes again. */
	private void repliesHandled(int n) {
		waitForRequests("/drivership/updateLocation/", n);
		settle();
		advance(1);
	}

	private void fix(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		// Time, elapsed time and accuracy are all set, so the fix is as complete as one from a
		// real provider.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	private boolean posted(String path, String provider, String lat) {
		List<Map<String, String>> sent = server.requests(path);
		// Matches on provider and latitude as the server recorded them, e.g. "gps" and "22.3193";
		// the values are compared as strings, so the sent format must match exactly.
		return sent.stream().anyMatch(p -> provider.equals(p.get("provider")) && lat.equals(p.get("lat")));
	}

	private Intent started(Class<?> service) {
		// getAllStartedServices does not consume its entries, so polling this in a wait is
		// harmless; it returns null until the service has been started.
		return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
				.filter(i -> service.getName().equals(i.getComponent().getClassName())).findFirst().orElse(null);
	}
}
