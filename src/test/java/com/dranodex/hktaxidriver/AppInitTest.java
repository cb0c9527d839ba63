package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** App init (push registration, the cron alarm) and the device-token sync. */
public class AppInitTest extends AppTest {
	private final C app = (C) RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Test
	public void initRegistersForPushAndSetsTheCronAlarmEvery90Minutes() {
		waitUntil(() -> !Common.getGCMRegistrationId(app).isEmpty());
		assertTrue(Common.getGCMRegistrationId(app).startsWith("com.dranodex.hktaxidriver:"));
		assertEquals(1, C.settings.getInt("GCMAppVersion", 0));

		ShadowAlarmManager.ScheduledAlarm cron = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, cron.type);
		assertEquals(90 * 60 * 1000, cron.interval);
		assertEquals(CronJobService.class.getName(), shadowOf(cron.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(0, server.requests("/drivership/updateDeviceToken/").size()); // no guest id and no driver yet
	}

	@Test
	public void deviceTokenReachesTheServerForAGuestAndForADriver() {
		waitUntil(() -> !Common.getGCMRegistrationId(app).isEmpty());
		// The alarm finds a guest without a user id: the service fetches the version, which gives one.
		runCronJob();
		waitUntil(() -> C.settings.getLong("userID", -1) > 0);
		long guest = C.settings.getLong("userID", -1);

		// The app starts again without a push id: it registers and sends the new id for the guest.
		C.editor.remove("GCMRegID").commit();
		app.onCreate();
		waitUntil(() -> !C.settings.getString("GCMRegIDonServerUserID", "").isEmpty());
		String id = Common.getGCMRegistrationId(app);
		assertEquals(id, C.settings.getString("GCMRegIDonServerUserID", ""));
		assertEquals(id, server.guest(guest).deviceToken);

		// Already on the server: the next alarm sends nothing and the service stops.
		ServiceController<CronJobService> synced = runCronJob();
		assertTrue(shadowOf(synced.get()).isStoppedBySelf());
		assertEquals(1, server.requests("/drivership/updateDeviceToken/").size());

		// Signed in, the alarm sends the id for the driver.
		signIn("91234567", "1234");
		ServiceController<CronJobService> driver = runCronJob();
		waitUntil(() -> id.equals(C.settings.getString("GCMRegIDonServer", "")));
		assertEquals(id, server.driver("91234567").deviceToken);
		assertEquals("1", server.requests("/drivership/updateDeviceToken/").get(1).get("driver_id"));
		assertTrue(shadowOf(driver.get()).isStoppedBySelf());
	}

	@Test
	public void cronJobStopsItselfWhenItLeavesTheWorkToOthersOrHasNone() {
		waitUntil(() -> !Common.getGCMRegistrationId(app).isEmpty());
		// A guest without a user id: the version fetch goes on without the service.
		assertTrue(shadowOf(runCronJob().get()).isStoppedBySelf());
		waitUntil(() -> C.settings.getLong("userID", -1) > 0);

		// No push id yet: the registration goes on without the service.
		C.editor.remove("GCMRegID").commit();
		assertTrue(shadowOf(runCronJob().get()).isStoppedBySelf());
		waitUntil(() -> !C.settings.getString("GCMRegIDonServerUserID", "").isEmpty());

		// Offline: nothing to send.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(shadowOf(runCronJob().get()).isStoppedBySelf());
	}

	/** Fires the repeating alarm and starts the service it asks for, as Android would. */
	private ServiceController<CronJobService> runCronJob() {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Intent started = shadowOf(app).getNextStartedService();
		return Robolectric.buildService(CronJobService.class, started).create().startCommand(0, 0);
	}
}
