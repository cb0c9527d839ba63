/*
 * Runs MainActivity against the server's orders and checks the order list and the picked-order
 * panel: polling and the top message bar, picking and what the panel shows, holding and resuming a
 * picked order, calls, release, cancel with a reason, and finishing through the done text or the
 * fare page, plus error replies. openMain resets the statics, signs in and waits until the list
 * holds the expected count; tapAndConfirm picks a row as a driver would; picked() reads the
 * panel's visibility. The server holds orders 101 and 102 by default, and tests that add order 100
 * find it first in a list of three.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** The main screen's order list and the picked-order panel. */
public class OrderScreenTest extends AppTest {
	/**
	 * The base of every page address the app opens; the expected URLs in the checks are built from
	 * it.
	 */
	private static final String HOME = "https://d.primary-host.example";
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	// ---- main paths ---------------------------------------------------------------------------

	@Test
	public void outstandingOrdersArePolledWithTheTopMessageBar() {
		// Bar text, text colour, background colour and link, then a pending-fare count of 0.
		server.setExtraData("今晚加價", "#FFFFFF", "#FF0000", HOME + "/news/", 0);
		// Polling every second lets a new order appear within the waits.
		C.refreshInterval = 1;
		openMain(2);
		// Each row shows start, distance, end, extras and credit as separate texts.
		assertEquals("旺角彌敦道600號\n1.2公里\n尖沙咀海港城\n小費$10\n+1\n", screenText(list().getChildAt(0)));
		assertEquals("中環國際金融中心\n3.5公里\n銅鑼灣時代廣場\n紅隧 有行李 \n+2\n", screenText(list().getChildAt(1)));
		TextView bar = main.findViewById(R.id.main_top_msgbar);
		assertEquals("今晚加價", bar.getText().toString());
		assertEquals(Color.WHITE, bar.getCurrentTextColor());
		assertEquals(Color.RED, ((ColorDrawable) bar.getBackground()).getColor());
		click(bar);
		assertEquals(HOME + "/news/", nextStarted().getStringExtra("url"));

		// With no text but 2 pending fares, the bar switches to the pending notice, which links to
		// the pending order history.
		server.setExtraData("", "", "", "", 2);
		server.addOrder("九龍塘", "沙田", "kln");
		waitUntil(() -> list().getAdapter().getCount() == 3);
		assertEquals("尚有 2 張未提交車資訂單 >>", bar.getText().toString());
		click(bar);
		assertEquals(HOME + "/driverApp/orderHistoryDetails/?pending=1", nextStarted().getStringExtra("url"));
		// The first poll sends an empty filter, since no area has been chosen.
		assertEquals("", server.requests("/order/driver/getOutstandingOrders/").get(0).get("filter"));
	}

	@Test
	public void pickingAnOrderShowsThePickedPanelAndTracksTheDriver() {
		// With TrackPosAfterPick 1, a pick starts tracking.
		C.TrackPosAfterPick = 1;
		openMain(2);
		// Drains earlier starts so that the next started service is the one the pick starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		tapAndConfirm(1);
		waitUntil(this::picked);
		assertEquals("中環國際金融中心", text(main, R.id.picked_startPt));
		assertEquals(Backend.STATUS_PICKED, server.order(102).status);
		assertEquals(Long.valueOf(1), server.order(102).pickedBy);
		assertEquals("102", server.requests("/order/driver/pick/").get(0).get("order_id"));
		// The order's credit, shown as "+2" in its row, is sent as currentCredit.
		assertEquals("2", server.requests("/order/driver/pick/").get(0).get("currentCredit"));
		assertEquals(TrackLocationService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pickingAnOrderAnotherDriverTookShowsTheServersErrorAndStaysOnTheList() throws Exception {
		openMain(2);
		// A second driver signs in and takes order 101 over plain HTTP, so the app's own pick then
		// fails.
		JsonObject login = post("/drivership/login/", "phone_number=98765432&password=5678").getAsJsonObject("data");
		post("/order/driver/pick/", "driver_id=2&token=" + login.get("token").getAsString() + "&order_id=101");
		tapAndConfirm(0);
		// Waits past the progress dialog for the error dialog.
		waitUntil(() -> latestDialog() != null && !(latestDialog() instanceof ProgressDialog));
		assertEquals("此訂單已被接走", dialogMessage(latestDialog()).toString());
		assertFalse(picked());
		// The order stays with the second driver.
		assertEquals(Long.valueOf(2), server.order(101).pickedBy);
	}

	@Test
	public void theHeldOrderIsResumedOnShowingAndPolledUntilThePassengerCancels() {
		openMain(2);
		tapAndConfirm(0);
		waitUntil(this::picked);
		waitForRequests("/order/driver/getNow/", 2); // on showing, and the held order's first poll
		controller.pause().stop();
		// While the screen is stopped it does not poll: 20 s pass without another getNow.
		int hidden = server.requests("/order/driver/getNow/").size();
		advance(20);
		assertEquals(hidden, server.requests("/order/driver/getNow/").size());

		// Resuming polls at once, and then again every 10 s.
		controller.restart().resume();
		waitForRequests("/order/driver/getNow/", hidden + 1);
		assertTrue(picked());
		advance(10);
		waitForRequests("/order/driver/getNow/", hidden + 2);
		controller.pause().stop().destroy();
		// A freshly built screen gets the held order back from the server and shows the panel
		// again.
		show();
		waitUntil(this::picked);
		assertEquals("旺角彌敦道600號", text(main, R.id.picked_startPt));

		server.passengerCancel(101);
		// The next 10-second poll finds the order cancelled, so the panel closes and only the
		// other order is left.
		advance(10);
		waitUntil(() -> !picked() && list().getAdapter().getCount() == 1);
		assertEquals("中環國際金融中心", ((TextView) list().getChildAt(0).findViewById(R.id.takeorder_startPt)).getText().toString());
	}

	@Test
	public void thePickedPanelShowsTheOrderAndOpensItsPagesAndNavigation() {
		// Order 100 has every optional field set, so each view on the panel has something to show.
		Backend.Order o = order(100, "太古城中心", "機場一號客運大樓");
		o.credit = 3;
		o.extraTips = 20;
		o.tunnel = "東隧";
		o.reservationText = "預約 10:30";
		o.specialRequestText = "額外小費20元";
		o.isEpayment = true;
		o.specialMessage = "乘客在大堂等候";
		o.memberLocationLat = 22.2866;
		o.memberLocationLng = 114.2170;
		o.orderUrl = HOME + "/order/100/";
		server.addOrder(o);
		openMain(3);
		tapAndConfirm(0);
		waitUntil(this::picked);

		// Picking first opens the order's own page.
		Intent page = nextStarted();
		assertEquals(MyWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(HOME + "/order/100/", page.getStringExtra("url"));
		assertEquals("+3", text(main, R.id.picked_to));
		assertEquals("太古城中心", text(main, R.id.picked_startPt));
		assertEquals("機場一號客運大樓", text(main, R.id.picked_endPt));
		// Tunnel and reservation are joined with spaces, and the trailing spaces are part of the
		// text checked.
		assertEquals("東隧 預約 10:30  ", text(main, R.id.picked_addReq));
		assertEquals("小費$20", text(main, R.id.picked_tips));
		assertEquals("電子收款", text(main, R.id.picked_epayment));
		assertEquals(View.VISIBLE, main.findViewById(R.id.picked_epayment).getVisibility());
		assertEquals("乘客在大堂等候", text(main, R.id.picked_specialMsg));
		WebView map = main.findViewById(R.id.picked_map);
		assertEquals(View.VISIBLE, map.getVisibility());
		String mapUrl = shadowOf(map).getLastLoadedUrl();
		assertTrue(mapUrl, mapUrl.startsWith(HOME + "/showMemberLocation/?") && mapUrl.contains("lat=22.2866"));
		// The map page calls straight away; a site that it links to gets the dialler, and its callbacks do nothing.
		WebViewClient mapLinks = shadowOf(map).getWebViewClient();
		mapLinks.shouldOverrideUrlLoading(map, "tel:61234567");
		assertEquals(Intent.ACTION_CALL, nextStarted().getAction());
		mapLinks.shouldOverrideUrlLoading(map, "https://www.example.org/");
		mapLinks.shouldOverrideUrlLoading(map, "tel:61234567");
		assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
		mapLinks.shouldOverrideUrlLoading(map, "callback:finishStartActivity-AboutActivity");
		assertFalse(main.isFinishing());

		click(main.findViewById(R.id.picked_startPt_direction));
		// navigation() skips other starts, such as the order's page opened again by a poll.
		Intent nav = navigation();
		assertEquals("google.navigation:q=太古城中心", nav.getData().toString());
		// The intent is aimed at one fixed maps package.
		assertEquals("com.google.android.apps.maps", nav.getPackage());
		click(main.findViewById(R.id.picked_endPt_direction));
		assertEquals("google.navigation:q=機場一號客運大樓", navigation().getData().toString());
	}

	@Test
	public void callingThePassengerIsRecordedThenDials() {
		openMain(2);
		tapAndConfirm(0);
		waitUntil(this::picked);
		assertEquals("致電乘客：61234567", text(main, R.id.picked_call));
		// The tap both dials and records the call, so the order's call count becomes 1.
		click(main.findViewById(R.id.picked_call));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:61234567", dial.getData().toString());
		waitForRequests("/order/driver/call/", 1);
		assertEquals(1, server.order(101).calls);
	}

	@Test
	public void releasingTheOrderPutsItBackOnTheList() {
		openMain(2);
		tapAndConfirm(0);
		waitUntil(this::picked);
		click(main.findViewById(R.id.picked_release));
		AlertDialog confirm = latestDialog();
		assertEquals("我不能完成訂單，放出讓其他司機再接", dialogMessage(confirm).toString());
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		waitUntil(() -> !picked() && list().getAdapter().getCount() == 2);
		assertEquals("訂單已放出", ShadowToast.getTextOfLatestToast());
		assertEquals(Backend.STATUS_OUTSTANDING, server.order(101).status);
		assertNull(server.order(101).pickedBy);
	}

	@Test
	public void cancellingTheOrderSendsTheChosenReason() {
		openMain(2);
		tapAndConfirm(0);
		waitUntil(() -> picked() && C.cancelOrderChoices.contains("乘客沒有出現")); // the server's choices came
		click(main.findViewById(R.id.picked_delete));
		View dialog = latestDialog().getWindow().getDecorView();
		// The dialog lists the server's reasons and then a fixed last choice.
		assertTrue(screenText(dialog).startsWith("我認為此訂單有問題，原因是：\n乘客沒有出現\n乘客電話無法接通\n其他情況\n"));
		click(find(dialog, "乘客電話無法接通"));
		// A cancelled order leaves the list, so one row remains.
		waitUntil(() -> !picked() && list().getAdapter().getCount() == 1);
		assertEquals("訂單已刪除", ShadowToast.getTextOfLatestToast());
		assertEquals(Backend.STATUS_CANCELLED, server.order(101).status);
		assertEquals("乘客電話無法接通", server.order(101).cancelReason);

		tapAndConfirm(0);
		waitUntil(this::picked);
		click(main.findViewById(R.id.picked_delete));
		click(find(latestDialog().getWindow().getDecorView(), "其他情況"));
		// The fixed last choice is sent as the reason text too.
		waitUntil(() -> !picked() && list().getAdapter().getCount() == 0);
		assertEquals("其他情況", server.order(102).cancelReason);
	}

	@Test
	public void finishingTheOrderConfirmsWithTheDoneOrEpaymentTextAndOpensItsDoneUrl() {
		Backend.Order o = order(100, "觀塘APM", "將軍澳中心");
		o.doneButtonText = "輸入車資";
		o.doneUrl = HOME + "/fare/100/";
		server.addOrder(o);
		openMain(3);
		tapAndConfirm(1);
		waitUntil(this::picked);
		assertEquals("完成訂單", text(main, R.id.picked_done));
		// An order without doneButtonText gets the default label and the boarding confirmation.
		click(main.findViewById(R.id.picked_done));
		assertEquals("我確認乘客已經上了我的車", dialogMessage(latestDialog()).toString());
		click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitUntil(() -> !picked() && list().getAdapter().getCount() == 2);
		assertEquals("訂單已完成", ShadowToast.getTextOfLatestToast());
		assertEquals(Backend.STATUS_DONE, server.order(101).status);

		tapAndConfirm(0);
		waitUntil(this::picked);
		assertEquals("輸入車資", text(main, R.id.picked_done));
		click(main.findViewById(R.id.picked_done));
		assertEquals("請準確輸入車資，然後乘客會確認並進行電子付款", dialogMessage(latestDialog()).toString());
		// Resetting the toasts lets the null check below show that the fare path shows no toast.
		ShadowToast.reset();
		click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitUntil(() -> !picked());
		// Instead of a toast, the order's fare page opens.
		assertEquals(HOME + "/fare/100/", nextStarted().getStringExtra("url"));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(Backend.STATUS_DONE, server.order(100).status);
	}

	// ---- rules, branches and error paths ------------------------------------------------------

	@Test
	public void theTopBarHidesWithNothingToSayAndTheRowConfirmationCanBeWithdrawn() {
		// One pending fare keeps the bar visible even though it has no text.
		server.setExtraData("", "", "", "", 1);
		C.refreshInterval = 1;
		openMain(2);
		TextView bar = main.findViewById(R.id.main_top_msgbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		server.setExtraData("", "", "", "", 0);
		// Waits for a poll made after the change, so the bar hides because of the new reply.
		int polls = server.requests("/order/driver/getOutstandingOrders/").size();
		waitForRequests("/order/driver/getOutstandingOrders/", polls + 1);
		waitUntil(() -> bar.getVisibility() == View.GONE);

		ListView list = list();
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		click(list.getChildAt(1).findViewById(R.id.takeorder_cancel));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Cancel hides the row's confirmation and no pick is sent.
		assertFalse(list.getChildAt(1).findViewById(R.id.takeorder_confirmation).isShown());
		assertEquals(0, server.requests("/order/driver/pick/").size());
	}

	@Test
	public void thePickedPanelTakesTheServersCornerTextsAndColours() {
		Backend.Order o = order(100, "荃灣廣場", "青衣城");
		o.leftBottomCornerText = "月結";
		o.leftBottomCornerBgColor = "#00FF00";
		o.leftBottomCornerTextColor = "#0000FF";
		o.rightBottomCornerText = "加$5";
		// This colour cannot be parsed; the check below expects the default #cdb974 background
		// instead.
		o.rightBottomCornerBgColor = "not a colour";
		server.addOrder(o);
		openMain(3);
		tapAndConfirm(0);
		waitUntil(this::picked);
		TextView badge = main.findViewById(R.id.picked_epayment), tips = main.findViewById(R.id.picked_tips);
		// A credit of 0 shows as "0", with no plus sign.
		assertEquals("0", text(main, R.id.picked_to));
		assertEquals("月結", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(Color.GREEN, ((ColorDrawable) badge.getBackground()).getColor());
		assertEquals(Color.BLUE, badge.getCurrentTextColor());
		assertEquals("加$5", tips.getText().toString());
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals(Color.parseColor("#cdb974"), ((ColorDrawable) tips.getBackground()).getColor());
		// Without member coordinates the map is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.picked_map).getVisibility());
		assertEquals("", text(main, R.id.picked_specialMsg));
	}

	@Test
	public void failedRequestsAreRetriedAndActionsOnAnEndedOrderShowTheServersError() {
		// Only the first getNow fails; the list stays empty until the retry succeeds.
		server.failNext("/order/driver/getNow/", 500);
		openMain(0);
		waitForRequests("/order/driver/getNow/", 1);
		assertEquals(0, list().getAdapter().getCount()); // no list until the current order is known
		waitUntil(() -> {
			advance(1); // the failed getNow is asked again 10 s later
			return list().getAdapter().getCount() == 2;
		});

		// A failed pick leaves the order outstanding and is followed by a getNow.
		server.failNext("/order/driver/pick/", 500);
		int asked = server.requests("/order/driver/getNow/").size();
		tapAndConfirm(0);
		waitForRequests("/order/driver/getNow/", asked + 1);
		assertFalse(picked());
		assertEquals(Backend.STATUS_OUTSTANDING, server.order(101).status);

		tapAndConfirm(0);
		waitUntil(this::picked);
		// The passenger cancels on the server while the panel still shows the order, so the
		// release gets the server's error.
		server.passengerCancel(101);
		click(main.findViewById(R.id.picked_release));
		click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitUntil(() -> "此訂單不在你手上".equals(String.valueOf(dialogMessage(latestDialog()))));
		// The server's passenger cancel records "passenger" as the reason.
		assertEquals("passenger", server.order(101).cancelReason);
	}

	// ---- helpers ------------------------------------------------------------------------------

	/** Signs in driver 91234567 and opens the main screen once its list shows n orders. */
	private void openMain(int orders) {
		C.selectedOrderId = -1; // statics: another test may have left a row selected, or a list
		C.outstandingOrders.clear();
		C.editor.putLong("lastAskCarPlateTS", Long.MAX_VALUE / 2).commit(); // no car-plate prompt on top
		signIn("91234567", "1234");
		show();
		// An exact count also shows that any list left over from before has been replaced.
		waitUntil(() -> list().getAdapter().getCount() == orders);
	}

	private void show() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	/** The navigation started since the last look; a getNow poll may open the order's page again meanwhile. */
	private static Intent navigation() {
		// Consumes started intents until it reaches a navigation one; the others are dropped.
		for (Intent i = nextStarted(); i != null; i = nextStarted()) {
			if (i.getData() != null && i.getData().toString().startsWith("google.navigation:")) {
				return i;
			}
		}
		// Reached when the queue runs out without a navigation intent.
		throw new AssertionError("no navigation started");
	}

	private ListView list() {
		return main.findViewById(R.id.main_order_list);
	}

	private boolean picked() {
		return main.findViewById(R.id.picked_holder).getVisibility() == View.VISIBLE;
	}

	/** Taps the row (which opens its confirmation) and then its 確定接單 button. */
	private void tapAndConfirm(int position) {
		ListView list = list();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the rows out again
		// The confirm button is only there after the row has been tapped and laid out again.
		click(list.getChildAt(position).findViewById(R.id.takeorder_confirm));
	}

	private static Backend.Order order(long id, String from, String to) {
		Backend.Order o = new Backend.Order();
		o.id = id;
		// Display name and locality get the same text, so whichever the screen shows matches the
		// checks.
		o.fromLocation.displayName = o.fromLocation.locality = from;
		o.toLocation.displayName = o.toLocation.locality = to;
		o.contactNumber = "63456789";
		return o;
	}

	/** Posts a form to the stand-in as another client would (another driver's phone). */
	private static JsonObject post(String path, String form) throws Exception {
		// A plain HttpURLConnection outside the app acts as a second client; setDoOutput(true)
		// makes the request a POST.
		HttpURLConnection c = (HttpURLConnection) new URL(HOME + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// The whole reply body is parsed as JSON; callers read its data object.
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
