/*
 * Tests how the app handles pushes of its own kind, driving them through Robolectric. push turns
 * key/value pairs into an ordered c2dm RECEIVE broadcast and idles the main looper, so the
 * receiver's work has finished before any assertion. appIs sets the one process the
 * ActivityManager shadow reports, which picks foreground or background handling. Each test reads
 * the notifications it checks from the shadow notification manager held in a field.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages reach XGCMBroadcastReceiver as the push service's ordered broadcasts. */
public class PushTest extends AppTest {
	/**
	 * Instance fields, so each test gets them fresh when JUnit creates a new instance of the
	 * class.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Test
	public void messageGivesANotificationAndANewOrderInTheBackgroundOpensTheDialog() {
		// Waits for the registration at startup so that the GCMRegID check below can only see the
		// id this push carries.
		waitUntil(() -> !C.settings.getString("GCMRegID", "").isEmpty()); // the registration at start is done
		push("title", "系統通知", "msg", "今晚有暴雨", "registration_id", "id-from-push");
		// get(0) is the first notification posted; the test expects only this message so far.
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("系統通知", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("今晚有暴雨", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("id-from-push", C.settings.getString("GCMRegID", ""));

		// Emptied first so that the get("101") at the end shows what this push stored.
		C.newOrderNotification.clear();
		// A cached, background process is the case in which a new-order push opens the dialog as
		// well as notifying.
		appIs(RunningAppProcessInfo.IMPORTANCE_CACHED);
		pushNewOrder("101");
		n = notifications.getAllNotifications().get(0);
		assertEquals("中環 → 銅鑼灣", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent dialog = nextStarted();
		assertEquals(NewOrderDialog.class.getName(), dialog.getComponent().getClassName());
		assertEquals("中環 → 銅鑼灣", dialog.getStringExtra("msg"));
		assertEquals("101", dialog.getStringExtra("newOrderID"));
		assertEquals("中環國際金融中心 → 銅鑼灣時代廣場", dialog.getStringExtra("longMsg"));
		assertEquals("中環 → 銅鑼灣", C.newOrderNotification.get("101").msg);
	}

	@Test
	public void newOrderPushIsHeldInTheForegroundAndWhileNewOrdersArePaused() {
		appIs(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		pushNewOrder("101");
		assertNull(nextStarted());
		assertEquals(0, notifications.size());

		appIs(RunningAppProcessInfo.IMPORTANCE_CACHED);
		// In seconds, like allowShowNewOrderNotificationTime: now + 3600 puts the pause an hour
		// ahead, and now - 1 below puts its end one second in the past.
		long now = System.currentTimeMillis() / 1000;
		C.editor.putLong("allowShowNewOrderNotificationTime", now + 3600).commit();
		pushNewOrder("102");
		assertNull(nextStarted());
		assertEquals(0, notifications.size());

		C.editor.putLong("allowShowNewOrderNotificationTime", now - 1).commit(); // the pause is over
		pushNewOrder("103");
		assertEquals("103", nextStarted().getStringExtra("newOrderID"));
		assertEquals(1, notifications.size());
	}

	/**
	 * Every new-order push carries the same route, so only the order id differs between calls.
	 */
	static void pushNewOrder(String id) {
		push("newOrder", "newOrder", "newOrderTitle", "新訂單", "newOrderMessage", "中環 → 銅鑼灣",
				"newOrderID", id, "longMsg", "中環國際金融中心 → 銅鑼灣時代廣場");
	}

	/** Delivers a push message the way the push service does: an ordered broadcast to the app. */
	static void push(String... extras) {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Arguments are read as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendOrderedBroadcast(intent, null);
		// Runs the broadcast and anything it posts before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void appIs(int importance) {
		Context app = RuntimeEnvironment.getApplication();
		RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
		// The uid is copied from the app so the shadow's process entry is recognised as this
		// app's.
		info.uid = app.getApplicationInfo().uid;
		info.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
	}
}
