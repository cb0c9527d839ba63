/*
 * Checks NewOrderDialog, the activity that shows a pushed new order: its message and the countdown
 * on the cancel button, closing itself when nobody answers, the list of pushed orders that hands
 * the chosen one to MainActivity for picking, and the pause and off-duty choices that set
 * allowShowNewOrderNotificationTime and stop TrackLocationService. Pushes go through PushTest's
 * helpers. noEarlierPushes empties C.newOrderNotification, so orders pushed in one test never show
 * in another's list.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The new-order dialog the push receiver opens. */
public class NewOrderDialogTest extends AppTest {
	@Before
	public void noEarlierPushes() {
		C.newOrderNotification.clear();
	}

	@Test
	public void dialogShowsTheMessageCountsDownAndConfirmOpensTheMainScreen() {
		NewOrderDialog screen = open(new Intent().putExtra("title", "新訂單").putExtra("msg", "旺角 → 尖沙咀"));
		AlertDialog dialog = latestDialog();
		assertEquals("旺角 → 尖沙咀", ((TextView) dialog.findViewById(R.id.newOrderDialog_tv1)).getText().toString());
		// The count is read from the button text; it must start above 10 so that five seconds can
		// pass without the dialog closing.
		int left = secondsLeft(dialog);
		assertTrue(left > 10);
		advance(5);
		// Each second takes one off the count.
		assertEquals(left - 5, secondsLeft(dialog));

		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE)); // 確定
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(screen.isFinishing());

		NewOrderDialog ignored = open(new Intent().putExtra("msg", "中環 → 銅鑼灣"));
		// Sixteen seconds are enough for the countdown to run out.
		advance(16); // nobody answers: the dialog closes itself
		assertTrue(ignored.isFinishing());
	}

	@Test
	public void pickButtonOfAPushedOrderOpensTheMainScreenWhichPicksIt() {
		signIn("91234567", "1234");
		nextStarted(); // the login screen's MainActivity
		// The app is marked as cached before the pushes; in this state a push opens
		// NewOrderDialog.
		PushTest.appIs(RunningAppProcessInfo.IMPORTANCE_CACHED);
		PushTest.push("newOrder", "newOrder", "newOrderTitle", "新訂單", "newOrderMessage", "旺角 → 尖沙咀",
				"newOrderID", "101", "longMsg", "旺角彌敦道600號 → 尖沙咀海港城");
		// Drops the intent the first push started, so the next one is the dialog listing both
		// orders.
		nextStarted();
		PushTest.pushNewOrder("102");
		NewOrderDialog screen = Robolectric.buildActivity(NewOrderDialog.class, nextStarted()).setup().get();
		View list = latestDialog().getWindow().getDecorView();
		// The list shows each pushed order's long message, the first push above the second.
		assertTrue(screenText(list).contains("旺角彌敦道600號 → 尖沙咀海港城\n中環國際金融中心 → 銅鑼灣時代廣場"));

		// Tapping the second order closes the dialog and starts MainActivity, whose confirmation
		// carries that order's text.
		click(find(list, "中環國際金融中心 → 銅鑼灣時代廣場"));
		assertTrue(screen.isFinishing());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
		AlertDialog confirm = main.get().pickOrderDialog;
		assertEquals("中環國際金融中心 → 銅鑼灣時代廣場", dialogMessage(confirm).toString());
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE)); // 確認接單
		waitUntil(() -> server.order(102).pickedBy != null);
		assertEquals(Long.valueOf(1), server.order(102).pickedBy);
		// pick_by_notification "1" marks a pick made from a pushed order.
		assertEquals("1", server.requests("/order/driver/pick/").get(0).get("pick_by_notification"));
		main.pause().stop().destroy();
	}

	@Test
	public void offDutyAndThePauseChoicesHoldNewOrders() {
		NewOrderDialog screen = open(new Intent().putExtra("msg", "旺角 → 尖沙咀"));
		AlertDialog dialog = latestDialog();
		advance(2);
		CheckBox pause = dialog.findViewById(R.id.newOrderDialog_disableCheckbox);
		Spinner hours = dialog.findViewById(R.id.newOrderDialog_disableTimeSpinner);
		long now = System.currentTimeMillis() / 1000;
		click(pause); // the first choice: 2 hours
		// The delta of 2 allows for the seconds between reading now and the tick.
		assertEquals(now + 2 * 3600, C.settings.getLong("allowShowNewOrderNotificationTime", 0), 2);
		assertEquals(TrackLocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// Ticking the box stops the countdown, so the button shows the plain label with no number.
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		advance(20); // the countdown stopped: the dialog stays
		assertFalse(screen.isFinishing());

		click(pause); // unticked: no pause
		assertEquals(0, C.settings.getLong("allowShowNewOrderNotificationTime", -1));
		// The spinner is read when the box is ticked, so the choice is set before the tick.
		hours.setSelection(6);
		click(pause); // the last choice: 24 hours
		assertEquals(now + 24 * 3600, C.settings.getLong("allowShowNewOrderNotificationTime", 0), 2);

		click(dialog.getButton(DialogInterface.BUTTON_NEUTRAL)); // 我收工了
		AlertDialog offDuty = latestDialog();
		assertEquals("未來12小時將不會收到「新訂單通知」", dialogMessage(offDuty).toString());
		click(offDuty.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(C.settings.getBoolean("offDuty", false));
		assertEquals(now + 12 * 3600, C.settings.getLong("allowShowNewOrderNotificationTime", 0), 2);
		// Both the stored value and the static get the twelve-hour end.
		assertEquals(now + 12 * 3600, C.allowShowNewOrderNotificationTime, 2);
		assertEquals(TrackLocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cancellingTheOffDutyConfirmationClosesTheScreen() {
		NewOrderDialog tapped = open(new Intent().putExtra("msg", "旺角 → 尖沙咀"));
		click(latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL)); // 我收工了
		click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE)); // 取消
		assertTrue(tapped.isFinishing());

		NewOrderDialog backed = open(new Intent().putExtra("msg", "旺角 → 尖沙咀"));
		click(latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
		// Back on the off-duty confirmation counts as cancel; idling the main looper lets its
		// dismiss handling run.
		latestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(backed.isFinishing());
		// Backing out does not set offDuty.
		assertFalse(C.settings.getBoolean("offDuty", false));
	}

	private static NewOrderDialog open(Intent extras) {
		return Robolectric.buildActivity(NewOrderDialog.class, extras).setup().get();
	}

	/** The countdown on 取消(n). */
	private static int secondsLeft(AlertDialog dialog) {
		String text = dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString();
		// Fails with the shown text when the button no longer reads as a countdown, e.g. after the
		// countdown has stopped.
		assertTrue(text, text.matches("取消\\(\\d+\\)"));
		// Strips every non-digit, so "取消(14)" gives 14.
		return Integer.parseInt(text.replaceAll("\\D", ""));
	}
}
