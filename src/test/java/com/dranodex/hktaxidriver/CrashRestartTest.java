/*
 * Drives the crash path end to end. The default uncaught-exception handler appends the throwable
 * to the log read by Common.readLog, kills the process, passes the throwable on to the handler it
 * replaced, and sets an RTC_WAKEUP alarm for ErrorRestartAppActivity. That screen posts the log as
 * feedback and clears it only when the server accepts it. Its dialog buttons kill the process, and
 * the neutral one first sets a second alarm for MainActivity.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

/** The crash handler logs and schedules the restart screen, which reports the log. */
public class CrashRestartTest extends AppTest {
	private final C app = (C) RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Test
	public void crashIsLoggedReportedAndTheAppRestarts() throws Exception {
		// The handler the app replaced (Android's, which ends the process) stands in as a recorder.
		List<Throwable> passedOn = new ArrayList<>();
		// defaultUEH is private to C, so reflection puts a recorder in its place; that lets the
		// test check which throwable is passed on.
		Field previous = C.class.getDeclaredField("defaultUEH");
		previous.setAccessible(true);
		previous.set(app, (Thread.UncaughtExceptionHandler) (t, e) -> passedOn.add(e));

		IllegalStateException crash = new IllegalStateException("boom");
		// Calls the installed default handler directly on the test thread, as the runtime would on
		// an uncaught throw.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertTrue(Common.readLog(app).contains("IllegalStateException: boom"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertSame(crash, passedOn.get(0));

		// The restart alarm is told apart from the others by its RTC_WAKEUP type;
		// findFirst().get() throws if no such alarm was set.
		ShadowAlarmManager.ScheduledAlarm restart = alarms.getScheduledAlarms().stream()
				.filter(a -> a.type == AlarmManager.RTC_WAKEUP).findFirst().get();
		Intent screen = shadowOf(restart.operation).getSavedIntent();
		assertEquals(ErrorRestartAppActivity.class.getName(), screen.getComponent().getClassName());

		ShadowProcess.clearKilledProcesses();
		Robolectric.buildActivity(ErrorRestartAppActivity.class, screen).setup();
		// The log empties only after the feedback request succeeds, so this wait also proves the
		// report went out.
		waitUntil(() -> Common.readLog(app).isEmpty()); // reported, so cleared
		Map<String, String> report = server.feedback().get(0);
		assertEquals("Android Exception", report.get("name"));
		assertTrue(report.get("message").contains("IllegalStateException: boom"));

		AlertDialog dialog = latestDialog();
		assertEquals("系統出現錯誤\n對不起，我們會盡快修復。", dialogMessage(dialog).toString());
		click(dialog.getButton(DialogInterface.BUTTON_NEUTRAL)); // 重新啟動
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Both RTC_WAKEUP alarms stay in the scheduled list, so the MainActivity alarm is the one
		// that is not the restart alarm found earlier.
		Intent main = shadowOf(alarms.getScheduledAlarms().stream()
				.filter(a -> a.type == AlarmManager.RTC_WAKEUP && a != restart).findFirst().get().operation).getSavedIntent();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void logIsKeptWhenTheReportFailsAndCloseEndsTheApp() {
		Common.appendLog(app, "first crash");
		// The report fails in two ways in turn: first an HTTP 500, then an error reply from the
		// server. After each failure the log must still be there.
		server.failNext("/feedback/driver/create/", 500);
		Robolectric.buildActivity(ErrorRestartAppActivity.class).setup();
		waitForRequests("/feedback/driver/create/", 1);
		server.errorNext("/feedback/driver/create/", "Failed", "失敗");
		Robolectric.buildActivity(ErrorRestartAppActivity.class).setup();
		waitForRequests("/feedback/driver/create/", 2);
		// waitForRequests only waits for each request to arrive, so settle gives the second reply
		// time to reach the main looper before the log is checked.
		settle();
		assertTrue(Common.readLog(app).contains("first crash"));
		assertEquals(0, server.feedback().size());

		// Kept, so the next time the screen opens it is reported again.
		ShadowProcess.clearKilledProcesses();
		click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE)); // 關閉
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Opening the screen again reports the log that was kept, and clears it once the report
		// succeeds.
		Robolectric.buildActivity(ErrorRestartAppActivity.class).setup();
		waitUntil(() -> Common.readLog(app).isEmpty());
		assertTrue(server.feedback().get(0).get("message").contains("first crash"));
	}
}
