/*
 * Checks that settings changes reach the main screen, the sounds and the new-order pushes.
 * openSettings signs in, builds MainActivity from the intent the login started, waits for the
 * order list to fill and opens the settings from the drawer. It keeps the main controller and its
 * list in fields, so a test can pause and resume the main screen and see a setting applied. choose
 * picks an item in a settings list dialog and returns the settings screen to use next.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.Switch;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCountDownTimer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;

public class SettingsTest extends AppTest {
	/**
	 * Set only by openSettings; stays null in tests that open the settings directly.
	 */
	private ActivityController<MainActivity> main;
	private ListView list;

	/** Signs in, brings up the main screen the login started, and opens the settings from its drawer. */
	private SettingActivity openSettings() {
		signIn("91234567", "1234");
		main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
		list = main.get().findViewById(R.id.main_order_list);
		// At least one order listed means the main screen's first load has finished.
		waitUntil(() -> list.getAdapter().getCount() > 0);
		click(main.get().findViewById(R.id.main_more_setting));
		return Robolectric.buildActivity(SettingActivity.class, nextStarted()).setup().get();
	}

	/** Picks an item of the list dialog; the settings then restart themselves (for paging). */
	private static SettingActivity choose(SettingActivity settings, int item) {
		shadowOf(latestDialog()).clickOnItem(item);
		advance(0);
		// Choosing some items restarts the settings screen, so callers must go on with the
		// returned instance, not the old one.
		return settings.isFinishing() ? Robolectric.buildActivity(SettingActivity.class, nextStarted()).setup().get() : settings;
	}

	@Test
	public void portraitAndNightModePickTheMainLayoutOnReturn() {
		SettingActivity settings = openSettings();
		// Before any change the main screen uses the day layout.
		assertEquals(R.layout.activity_main_new_day, main.get().findViewById(R.id.drawer_layout).getSourceLayoutResId());
		click(settings.findViewById(R.id.setting_portrait_display));
		click(settings.findViewById(R.id.setting_night_mode));
		// Portrait takes effect on the settings screen at once.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.getRequestedOrientation());

		// The main screen finishes on resume and restarts itself to take up the new mode.
		main.pause().resume();
		assertTrue(main.get().isFinishing());
		MainActivity again = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());
		assertEquals(R.layout.activity_main_port_new, again.findViewById(R.id.drawer_layout).getSourceLayoutResId());
		ListView rows = again.findViewById(R.id.main_order_list);
		// The restarted list holds the two orders and uses the new row layout.
		waitUntil(() -> rows.getAdapter().getCount() == 2);
		assertEquals(R.layout.order_listitem_new, rows.getAdapter().getView(0, null, rows).getSourceLayoutResId());
	}

	@Test
	public void speechSoundAndVibrationFollowTheSwitchesOnANewOrder() {
		// Set before the main screen is built by openSettings.
		C.refreshInterval = 1;
		SettingActivity settings = openSettings();
		server.addOrder("觀塘", "九龍灣", "");
		// The new order's destination is sent for speech while the speaker switch is still on.
		waitUntil(() -> server.requests("/speech/get/").stream().anyMatch(r -> "九龍灣".equals(r.get("text"))));

		click(settings.findViewById(R.id.setting_locality_speaker));
		click(settings.findViewById(R.id.setting_notification_vibrate));
		// Speaker now off and vibration on: the count lets the test check that no further speech
		// request follows.
		int spoken = server.requests("/speech/get/").size();
		server.addOrder("荃灣", "葵涌", "");
		ShadowSoundPool sound = shadowOf(main.get().mSoundPool);
		waitUntil(() -> sound.wasResourcePlayed(R.raw.sound));
		Vibrator vibrator = (Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE);
		// A new order vibrates for 500 ms.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		assertEquals(spoken, server.requests("/speech/get/").size());

		click(settings.findViewById(R.id.setting_notification_sound));
		click(settings.findViewById(R.id.setting_notification_vibrate));
		sound.clearPlayed();
		// The shadow's recorded sounds and vibration are cleared so that only the next order can
		// show up.
		ShadowVibrator.reset();
		int polls = server.requests("/order/driver/getOutstandingOrders/").size();
		server.addOrder("沙田", "大圍", "");
		// Three more polls after the order is added leave it time to be picked up, so the absence
		// of sound and vibration below is meaningful.
		waitForRequests("/order/driver/getOutstandingOrders/", polls + 3);
		assertFalse(sound.wasResourcePlayed(R.raw.sound));
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void pausingNewOrdersSilencesNewOrderPushesUntilSwitchedBackOn() {
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		Switch pause = settings.findViewById(R.id.setting_new_order_notification);
		long now = System.currentTimeMillis() / 1000;
		click(pause);
		// Item 2 pauses for 6 hours and item 6 below for 24, each checked with a 2-second
		// allowance.
		choose(settings, 2);
		assertEquals(now + 6 * 3600, C.settings.getLong("allowShowNewOrderNotificationTime", 0), 2);
		click(pause);
		// Switching the pause off stores 0.
		assertEquals(0, C.settings.getLong("allowShowNewOrderNotificationTime", -1));
		click(pause);
		choose(settings, 6);
		assertEquals(now + 24 * 3600, C.settings.getLong("allowShowNewOrderNotificationTime", 0), 2);

		// A background process, so that a push not held back opens the new-order dialog.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
		background.uid = settings.getApplicationInfo().uid;
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) settings.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("newOrder", "newOrder")
				.putExtra("newOrderTitle", "新訂單").putExtra("newOrderMessage", "旺角 去 尖沙咀");
		settings.sendOrderedBroadcast(push, null);
		advance(0);
		// While the pause lasts the push opens nothing.
		assertNull(nextStarted());
		SettingActivity back = Robolectric.setupActivity(SettingActivity.class);
		// A fresh settings screen reads the stored pause and shows the switch off.
		assertFalse(((Switch) back.findViewById(R.id.setting_new_order_notification)).isChecked());
		// Switching it back on ends the pause, and the same push now opens the dialog.
		click(back.findViewById(R.id.setting_new_order_notification));
		settings.sendOrderedBroadcast(push, null);
		advance(0);
		assertEquals(NewOrderDialog.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void ordersPerPageAndAutoPageChangeDriveTheList() {
		// Starts the list from its first order, whatever earlier tests left.
		C.orderOffset = 0;
		SettingActivity settings = openSettings();
		// Auto page change stays disabled until an orders-per-page count is chosen.
		assertFalse(settings.findViewById(R.id.setting_auto_change_page).isEnabled());
		click(settings.findViewById(R.id.setting_display_order_count));
		// Item 0 gives one order per page, and item 2 below a 3-second page change.
		settings = choose(settings, 0);
		assertEquals("每頁1張", ((Switch) settings.findViewById(R.id.setting_display_order_count)).getTextOn());
		click(settings.findViewById(R.id.setting_auto_change_page));
		settings = choose(settings, 2);
		assertEquals("3秒", ((Switch) settings.findViewById(R.id.setting_auto_change_page)).getTextOn());

		// A full stop and restart, so the main screen reapplies the paging settings.
		main.pause().stop().restart().start().resume();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(101, list.getAdapter().getItemId(0));
		ShadowCountDownTimer timer = shadowOf(main.get().autoChangePageTimer);
		assertEquals(3000, timer.getCountDownInterval());
		// One tick moves to the second of two pages, which shows order 102.
		timer.invokeTick(0);
		assertEquals("2/2頁", text(main.get(), R.id.main_changepage));
		assertEquals(102, list.getAdapter().getItemId(0));

		// Clicking the count switch again restarts the settings and resets autoChangePage to 0,
		// turning auto paging off.
		click(settings.findViewById(R.id.setting_display_order_count));
		assertTrue(settings.isFinishing());
		settings = Robolectric.buildActivity(SettingActivity.class, nextStarted()).setup().get();
		assertEquals(0, C.settings.getInt("autoChangePage", -1));
		assertFalse(((Switch) settings.findViewById(R.id.setting_auto_change_page)).isChecked());
	}
}
