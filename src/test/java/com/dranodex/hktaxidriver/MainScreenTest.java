/*
 * Opens MainActivity after a sign-in and checks everything on it apart from the order rows:
 * rolling messages, the area-filter dialog and the filter it sends, the page counter and its
 * auto-change timer, the off-duty flow that stops and restarts TrackLocationService, member info
 * and red dots, whether the app counts as visible, pick links, and the achievements page. openMain
 * resets the statics the screen reads, signs in, drains the intents started so far, and waits
 * until both the member info and the first list have arrived. services() drains Robolectric's
 * started or stopped queue, so each call sees only what happened since the previous one.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen after sign-in: rolling messages, area filter, paging, off duty, member info, achievements. */
public class MainScreenTest extends AppTest {
	/**
	 * Kept so that a test can take the screen through pause, stop, restart and resume and make it
	 * run its resume logic again.
	 */
	private ActivityController<MainActivity> controller;

	/** Signs in as driver 91234567 and opens the main screen until its info and list have come. */
	private MainActivity openMain() {
		// These statics survive between tests; clearing them makes the list, paging and member
		// info come only from this test's replies.
		C.outstandingOrders.clear();
		C.orderOffset = 0;
		C.selectedOrderId = -1;
		C.memberInfo = null;
		signIn("91234567", "1234");
		// A recent timestamp keeps the car-plate prompt from covering the screen.
		C.editor.putLong("lastAskCarPlateTS", System.currentTimeMillis()).commit();
		// Drains the intents started during sign-in, so later nextStarted() calls see only what
		// the main screen starts.
		while (nextStarted() != null) {
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Both the member info and the list must be in before a test begins.
		waitUntil(() -> C.memberInfo != null && main.orderList.getAdapter().getCount() > 0);
		advance(1);
		return main;
	}

	private Map<String, String> lastRequest(String path) {
		List<Map<String, String>> all = server.requests(path);
		// This fails if no request has reached the path yet, so callers use it only after the
		// screen has polled.
		return all.get(all.size() - 1);
	}

	/** The classes of the services started (or stopped) since the last call. */
	private static List<String> services(boolean started) {
		List<String> names = new ArrayList<>();
		// Each getNext call removes the intent it returns, so the loop empties the queue and the
		// next call sees only newer services.
		for (Intent i; (i = started ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
				: shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
			names.add(i.getComponent().getClassName());
		}
		return names;
	}

	@Test
	public void rollingMessagesShowInTurnEachForItsLifetime() {
		MainActivity main = openMain();
		waitUntil(() -> C.message.RollingMessage != null);
		assertEquals("歡迎使用司機版\n", screenText(main.rollingMessageView));
		// The first message shows at once; after 3600 s, its lifetime, the next one shows, and
		// after the last one the first comes back.
		advance(3600);
		assertEquals("請安全駕駛\n", screenText(main.rollingMessageView));
		advance(3600);
		assertEquals("歡迎使用司機版\n", screenText(main.rollingMessageView));
	}

	@Test
	public void areaFilterSendsTheChosenFilterAndShowAllClearsIt() {
		MainActivity main = openMain();
		TextView button = main.findViewById(R.id.main_district_filter_button);
		assertEquals(View.VISIBLE, button.getVisibility());

		click(button);
		// The choices are shown one per line in the dialog's view.
		View choices = shadowOf(main.orderFilterDialog).getView();
		assertEquals("九龍\n港島\n", screenText(choices));
		click(find(choices, "港島"));
		// The chosen area is sent by its code, "hki" for the second choice, after which the list
		// holds only the order in that area.
		waitUntil(() -> "hki".equals(lastRequest("/order/driver/getOutstandingOrders/").get("filter"))
				&& main.orderList.getAdapter().getCount() == 1);
		assertEquals("港島", button.getText().toString());
		assertTrue(screenText(main.orderList).contains("中環國際金融中心"));
		assertFalse(screenText(main.orderList).contains("旺角彌敦道600號"));

		click(button);
		// The negative button clears the filter: an empty filter is sent, both orders come back
		// and the button shows the show-all label.
		click(main.orderFilterDialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		waitUntil(() -> "".equals(lastRequest("/order/driver/getOutstandingOrders/").get("filter"))
				&& main.orderList.getAdapter().getCount() == 2);
		assertEquals("顯示全部", button.getText().toString());
		assertTrue(screenText(main.orderList).contains("旺角彌敦道600號"));
	}

	@Test
	public void areaFilterButtonStaysHiddenWhenTheVersionTurnsItOff() {
		server.setVersion("areaFilter", 0);
		MainActivity main = openMain();
		// With areaFilter 0 the button is GONE rather than merely empty.
		assertEquals(View.GONE, main.findViewById(R.id.main_district_filter_button).getVisibility());
	}

	@Test
	public void pagesChangeByTapAndByTheAutoChangeTimer() {
		for (int i = 1; i <= 3; i++) {
			// Three orders added to the two default ones make five, which at two a page gives
			// three pages.
			server.addOrder("起點" + i, "終點" + i, "");
		}
		C.editor.putInt("displayOrderCount", 2).putInt("autoChangePage", 5).commit();
		// Common.init() loads the committed settings into the statics the screen reads.
		Common.init();
		MainActivity main = openMain();
		waitUntil(() -> text(main, R.id.main_changepage).equals("1/3頁"));
		assertTrue(screenText(main.orderList).contains("旺角彌敦道600號"));

		click(main.findViewById(R.id.main_changepage));
		assertEquals("2/3頁", text(main, R.id.main_changepage));
		// Page 2 holds the first two added orders, each shown as start, end and a 0.
		assertEquals("起點1\n終點1\n0\n起點2\n終點2\n0\n", screenText(main.orderList));
		click(main.findViewById(R.id.main_changepage));
		assertEquals("3/3頁", text(main, R.id.main_changepage));
		assertEquals("起點3\n終點3\n0\n", screenText(main.orderList));
		// A tap past the last page wraps round to the first.
		click(main.findViewById(R.id.main_changepage));
		assertEquals("1/3頁", text(main, R.id.main_changepage));

		// With autoChangePage 5 the page turns after five seconds without a tap.
		advance(5);
		assertEquals("2/3頁", text(main, R.id.main_changepage));
		assertTrue(screenText(main.orderList).contains("起點1"));
	}

	@Test
	public void withoutPagingTheTapOpensSettingsAndTheAutoChangeWaitsWhileARowIsSelected() {
		MainActivity main = openMain();
		// With a single page, a tap on the counter opens the settings instead of paging.
		click(main.findViewById(R.id.main_changepage));
		assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());

		// What SettingActivity stores for 1 order a page, changing every 5 s; back on the main screen.
		C.editor.putInt("displayOrderCount", 1).putInt("autoChangePage", 5).commit();
		// Both the stored settings and the statics are set as SettingActivity would leave them;
		// the restart makes the screen read them again.
		C.displayOrderCount = 1;
		C.autoChangePage = 5;
		controller.pause().stop().restart().resume();
		waitUntil(() -> text(main, R.id.main_changepage).equals("1/2頁"));
		// Selecting row 0 sets selectedOrderId to that order's id, 101, and while it is set the
		// timer does not turn the page.
		main.orderList.performItemClick(main.orderList.getChildAt(0), 0, main.orderList.getAdapter().getItemId(0));
		assertEquals(101, C.selectedOrderId);
		advance(5);
		assertEquals("1/2頁", text(main, R.id.main_changepage));
		// Withdrawing the row's confirmation clears the selection, so the next 5-second tick turns
		// the page.
		click(main.orderList.getChildAt(0).findViewById(R.id.takeorder_cancel));
		advance(5);
		assertEquals("2/2頁", text(main, R.id.main_changepage));
	}

	@Test
	public void offDutyPausesNewOrdersForTwelveHoursAndConfirmingBringsTheDriverBack() {
		MainActivity main = openMain();
		// Shown on duty, the main screen starts location tracking.
		assertTrue(services(true).contains(TrackLocationService.class.getName()));

		click(main.findViewById(R.id.main_more_offduty));
		AlertDialog dialog = last("我收工了");
		assertEquals("未來12小時將不會收到「新訂單通知」", dialogMessage(dialog).toString());
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// The expected end of the pause in seconds: now plus 12 × 3600; the check below allows 2 s
		// of drift.
		long until = System.currentTimeMillis() / 1000 + 12 * 3600;
		// Going off duty stops exactly one service, the tracking one.
		assertEquals(List.of(TrackLocationService.class.getName()), services(false));
		assertTrue(C.settings.getBoolean("offDuty", false));
		assertTrue(Math.abs(C.settings.getLong("allowShowNewOrderNotificationTime", 0) - until) <= 2);
		assertTrue(main.isFinishing());

		// A new main screen built while off duty asks whether to start work again and holds
		// tracking back until answered.
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog back = last("你現在開工嗎?");
		assertEquals("按「確定」便可收到新訂單通知", dialogMessage(back).toString());
		assertFalse(services(true).contains(TrackLocationService.class.getName()));
		click(back.getButton(DialogInterface.BUTTON_POSITIVE));
		// Confirming restarts tracking, clears offDuty and sets the pause end to 0.
		assertEquals(List.of(TrackLocationService.class.getName()), services(true));
		assertFalse(C.settings.getBoolean("offDuty", true));
		assertEquals(0, C.settings.getLong("allowShowNewOrderNotificationTime", -1));
	}

	@Test
	public void cancellingKeepsTheDriverOffDutyUntilTheTwelveHoursHavePassed() {
		MainActivity main = openMain();
		click(main.findViewById(R.id.main_more_offduty));
		click(last("我收工了").getButton(DialogInterface.BUTTON_POSITIVE));
		services(true); // forget those started so far

		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog asked = last("你現在開工嗎?");
		click(asked.getButton(DialogInterface.BUTTON_NEGATIVE));
		// Declining leaves tracking off and offDuty set.
		assertFalse(services(true).contains(TrackLocationService.class.getName()));
		assertTrue(C.settings.getBoolean("offDuty", false));

		// The twelve hours have passed: the screen goes back on duty without asking.
		C.allowShowNewOrderNotificationTime = System.currentTimeMillis() / 1000 - 1;
		Robolectric.buildActivity(MainActivity.class).setup();
		// The latest dialog is still the one declined earlier, so the new screen did not ask
		// again.
		assertTrue(last("你現在開工嗎?") == asked);
		assertTrue(services(true).contains(TrackLocationService.class.getName()));
		assertFalse(C.settings.getBoolean("offDuty", true));
	}

	@Test
	public void memberInfoCreditAndRedDotsFollowGetInfo() {
		server.setRedDots("91234567", true, List.of("舊分頁", "設置", "接單紀錄")); // a tab that this menu lacks is passed over
		MainActivity main = openMain();
		waitUntil(() -> C.memberInfo.moreRedDot);
		assertEquals("50", text(main, R.id.main_credit));
		// The member-info text puts the id code and "v" plus the app version name on two lines.
		assertEquals("D0001\nv" + C.appVersionName, text(main, R.id.main_memberInfo));
		assertEquals("ID: D0001", text(main, R.id.main_more_idCode));
		assertEquals("AB1234", text(main, R.id.main_more_carplate));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_credit_holder).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_more_reddot).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.picked_more_reddot).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_more_setting_reddot).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_more_orderHistory_reddot).getVisibility());
		// The manual tab is not in the server's list, so its dot stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.main_more_manual_reddot).getVisibility());

		// The server clears the flag and turns credit off: a visit after 30 min (version fetched again) hides both.
		server.setRedDots("91234567", false, List.of());
		server.setVersion("enableCredit", false);
		// Zeroing the last fetch time makes the resume fetch the version again, just as a visit
		// after 30 minutes would.
		C.lastGetVersionTime = 0L;
		controller.pause().stop().restart().resume();
		waitUntil(() -> main.findViewById(R.id.main_credit_holder).getVisibility() == View.GONE
				&& main.findViewById(R.id.main_more_reddot).getVisibility() == View.GONE);
		assertEquals(View.GONE, main.findViewById(R.id.picked_more_reddot).getVisibility());
	}

	@Test
	public void theAppStaysVisibleWhileOneOfItsScreensCoversAnother() {
		MainActivity main = openMain();
		click(main.findViewById(R.id.main_more_setting));
		controller.pause();
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, nextStarted()).setup();
		controller.stop(); // Android stops the covered screen after the new one has resumed
		// The app counts as visible while any of its screens is resumed, even though MainActivity
		// is stopped.
		assertTrue(C.isActivityVisible());
		settings.pause().stop();
		// Once the settings screen stops too, no screen is showing.
		assertFalse(C.isActivityVisible());
	}

	@Test
	public void aPickLinkWithoutALongMessageStillAsksToConfirm() {
		openMain();
		// A pick link with only the order id and no long message still builds the confirmation
		// dialog.
		MainActivity picker = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("pickNewOrder", "pickNewOrder").putExtra("pickNewOrderId", "101")).setup().get();
		assertTrue(picker.pickOrderDialog.isShowing());
		// The pickNewOrder extra is removed from the intent once it has been handled.
		assertFalse(picker.getIntent().hasExtra("pickNewOrder"));
	}

	@Test
	public void creditAndTaskOpenTheAchievementsPage() {
		MainActivity main = openMain();
		// Both views open the same achievements page in MyWebViewActivity.
		for (int id : new int[] {R.id.main_credit, R.id.main_task}) {
			click(main.findViewById(id));
			Intent page = nextStarted();
			assertEquals(MyWebViewActivity.class.getName(), page.getComponent().getClassName());
			assertEquals("https://d.primary-host.example/driverApp/achievements/", page.getStringExtra("url"));
		}
	}
}
