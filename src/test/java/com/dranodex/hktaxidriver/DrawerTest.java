/*
 * Exercises the main screen's drawer and the dialogs that open over it, always as driver 91234567
 * signed in through the login screen. openMain resets C's static state, sets the car-plate ask
 * time, applies a server change, empties the queue of started activities and builds MainActivity.
 * It then waits until member info has arrived. Tests then press buttons through the AppTest
 * helpers and move the main looper clock to drive countdowns. controller is only set by openMain,
 * so every test calls it first.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The drawer of the main screen, the car-plate prompt and the ads web dialog. */
public class DrawerTest extends AppTest {
	/**
	 * The host that the app's pages and own ad links are built on; URLs are compared against it by
	 * prefix.
	 */
	private static final String HOME = "https://d.primary-host.example";
	/**
	 * openMain sets this, and tests keep it to pause, restart and resume the same MainActivity.
	 */
	private ActivityController<MainActivity> controller;

	/** Signs in as driver 91234567, runs the server change, and opens the main screen until its info has come. */
	private MainActivity openMain(boolean askPlate, Runnable serverChange) {
		// C's fields are static and outlive a test, so they are cleared first. A previous test's
		// member info left in place would satisfy the wait at the end of openMain at once.
		C.memberInfo = null;
		C.extraTabs = null;
		C.moreNameToRedDot.clear();
		C.lastShowAdsAlert = 0L;
		Common.wvDialogTimers.clear();
		signIn("91234567", "1234");
		// A zero ask time makes the plate prompt due at once. The current time puts it inside the
		// interval, so no prompt shows.
		C.editor.putLong("lastAskCarPlateTS", askPlate ? 0 : System.currentTimeMillis()).commit();
		serverChange.run();
		// Drains every activity started so far, such as the one started by sign-in, so that later
		// nextStarted calls return only what the test's own clicks open.
		while (nextStarted() != null) {
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> C.memberInfo != null);
		return controller.get();
	}

	private static Button closeButton(Dialog web) {
		return web.findViewById(R.id.webview_dialog_close);
	}

	private static EditText plateEntry(AlertDialog prompt) {
		// The plate entry is reached by position in the prompt's custom view: the root's first
		// child, then that child's second child. Any change to the prompt layout breaks this
		// lookup.
		return (EditText) ((ViewGroup) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0)).getChildAt(1);
	}

	@Test
	public void carPlatePromptRefusesAnEmptyPlateAndPostsTheNewOneToTheDrawer() {
		MainActivity main = openMain(true, () -> {});
		waitUntil(() -> last("請確認您的車牌") != null);
		AlertDialog prompt = last("請確認您的車牌");
		// The prompt opens filled with the driver's current plate from the seed data.
		assertEquals("AB1234", plateEntry(prompt).getText().toString());

		// Text made only of spaces counts as empty. The neutral button then shows the Ooops!
		// alert, and dismissing that alert opens a new prompt object rather than the old one.
		plateEntry(prompt).setText("  ");
		click(prompt.getButton(DialogInterface.BUTTON_NEUTRAL));
		AlertDialog oops = last("Ooops!");
		assertEquals("您好像忘記了填寫車牌...", dialogMessage(oops).toString());
		click(oops.getButton(DialogInterface.BUTTON_POSITIVE));
		AlertDialog again = last("請確認您的車牌");
		assertTrue(again != prompt && again.isShowing());

		plateEntry(again).setText("CD5678");
		click(again.getButton(DialogInterface.BUTTON_NEUTRAL));
		waitUntil(() -> last("注意") != null);
		assertEquals("CD5678", server.requests("/drivership/updatePlateNumber/").get(0).get("plate_number"));
		assertEquals("CD5678", server.driver("91234567").plateNumber);
		assertEquals("車牌已更新為 CD5678", dialogMessage(last("注意")).toString());
		// The drawer keeps the old plate until the notice's positive button is pressed, even
		// though the server already has the new one.
		assertEquals("AB1234", text(main, R.id.main_more_carplate));
		click(last("注意").getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("CD5678", text(main, R.id.main_more_carplate));
	}

	@Test
	public void carPlateRefusedByTheServerKeepsThePlateAndThePromptComesOncePerInterval() {
		// errorNext makes the server refuse the next plate update with this code and message; the
		// notice shows the message and the plate stays unchanged.
		MainActivity main = openMain(true, () -> server.errorNext("/drivership/updatePlateNumber/", "InvalidPlateNumber", "車牌格式不符"));
		waitUntil(() -> last("請確認您的車牌") != null);
		plateEntry(last("請確認您的車牌")).setText("XX");
		click(last("請確認您的車牌").getButton(DialogInterface.BUTTON_NEUTRAL));
		waitUntil(() -> last("注意") != null);
		assertEquals("車牌格式不符", dialogMessage(last("注意")).toString());
		assertEquals("AB1234", server.driver("91234567").plateNumber);
		click(last("注意").getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("AB1234", text(main, R.id.main_more_carplate));

		// Back on the screen within the interval: not asked. Once the interval has passed: asked again.
		C.memberInfo = null;
		// This first return to the screen comes within the interval, so it must not ask again; the
		// total of two prompts checked at the end proves that.
		controller.pause().stop().restart().resume();
		waitUntil(() -> C.memberInfo != null);
		// Moving the ask time back 86401 seconds, one second past a day, makes the prompt due on
		// the next resume.
		C.editor.putLong("lastAskCarPlateTS", System.currentTimeMillis() - 86401 * 1000L).commit();
		controller.pause().stop().restart().resume();
		waitUntil(() -> shown("請確認您的車牌").size() >= 2);
		assertEquals(2, shown("請確認您的車牌").size());
	}

	@Test
	public void drawerItemsOpenTheirScreensAndPages() {
		MainActivity main = openMain(false, () -> {});
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		click(main.findViewById(R.id.main_more));
		advance(1);
		// computeScroll steps the slide animation, which Robolectric never draws; without it
		// isDrawerVisible can stay false.
		drawer.computeScroll(); // what drawing does on a device, to finish the slide
		assertTrue(drawer.isDrawerVisible(Gravity.LEFT));

		click(main.findViewById(R.id.main_more_manual));
		Dialog manual = webDialogs().get(0);
		assertTrue(manual.isShowing());
		// The manual URL ends with a time value that changes from run to run, so only the prefix
		// is compared.
		assertTrue(loadedUrl(manual).startsWith(HOME + "/driver/manual/?time="));

		// Each row lists the drawer item, the activity it should start, and the path expected in
		// the url extra, or null when no url is passed.
		Object[][] items = {
				{R.id.main_more_activate, ActivateActivity.class, null},
				{R.id.main_more_orderHistory, MyWebViewActivity.class, "/driverApp/orderHistory/"},
				{R.id.main_more_memberInfo, MyWebViewActivity.class, "/driverApp/getInfo/"},
				{R.id.main_more_setting, SettingActivity.class, null},
				{R.id.main_more_contactus, MyWebViewActivity.class, "/driverApp/feedback/"},
				{R.id.main_more_yourCarPlate, MyWebViewActivity.class, "/driverApp/updatePlateNumber/"},
				{R.id.main_more_fontsize, FontSizeActivity.class, null}};
		for (Object[] item : items) {
			click(main.findViewById((Integer) item[0]));
			Intent opened = nextStarted();
			assertEquals(((Class<?>) item[1]).getName(), opened.getComponent().getClassName());
			// nextStarted takes one intent off the queue, so each click is checked against only
			// the activity it started.
			assertEquals(item[2] == null ? null : HOME + item[2], opened.getStringExtra("url"));
		}
		// Tapping the font-size item also records in settings that it was tapped.
		assertTrue(C.settings.getBoolean("fontSizeClicked", false));
	}

	@Test
	public void serverExtraTabsOpenTheirPagesAndGetInfoNamesTheRedDots() {
		MainActivity main = openMain(false, () -> {
			// The version data adds two drawer tabs, and the red-dot info names the second tab and
			// the settings item.
			server.setVersion("extraTabs", List.of(Map.of("name", "司機優惠", "url", HOME + "/promo/"), Map.of("name", "排行榜", "url", HOME + "/rank/")));
			server.setRedDots("91234567", false, List.of("排行榜", "設置"));
		});
		View drawer = main.findViewById(R.id.left_drawer);
		View promo = find(drawer, "司機優惠");
		View rank = find(drawer, "排行榜");
		// Each tab row's second child is its red dot. It only becomes visible after the info
		// naming that tab arrives, so the test waits for it; the unnamed tab's dot stays
		// INVISIBLE.
		waitUntil(() -> ((ViewGroup) rank.getParent()).getChildAt(1).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, ((ViewGroup) promo.getParent()).getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_more_setting_reddot).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_more_reddot).getVisibility());

		click(promo);
		assertEquals(HOME + "/promo/", nextStarted().getStringExtra("url"));
		click(rank);
		assertEquals(HOME + "/rank/", nextStarted().getStringExtra("url"));
	}

	@Test
	public void adDialogCountsItsCloseButtonDownAndTheDrawerShowsItAgain() {
		// An adTime of 3 keeps the close button disabled for 3 seconds, with the count shown on
		// its label.
		openMain(false, () -> server.setVersion("newAdsLinks", List.of(Map.of("adUrl", HOME + "/ads/1/", "adTime", 3))));
		waitUntil(() -> !webDialogs().isEmpty());
		Dialog ad = webDialogs().get(0);
		// The driver's phone number and id, plus display and type parameters, are appended to the
		// ad URL as query parameters.
		assertTrue(loadedUrl(ad).startsWith(HOME + "/ads/1/?portrait_display=false&phone_number=91234567&type=username&driver_id=1&"));
		WebView page = (WebView) ((ViewGroup) ad.findViewById(R.id.webview_dialog_content)).getChildAt(0);
		// A tel: link inside the ad is handed to the dialler instead of loading in the page.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:61234567");
		assertEquals(Intent.ACTION_DIAL, nextStarted().getAction()); // the driver confirms the call in the dialler
		assertEquals("關閉(3)", closeButton(ad).getText().toString());
		assertFalse(closeButton(ad).isEnabled());
		// Tracing the countdown: after 1 s the label shows 2, and after 3 s in total the count is
		// gone and the button is enabled.
		advance(1);
		assertEquals("關閉(2)", closeButton(ad).getText().toString());
		advance(2);
		assertEquals("關閉", closeButton(ad).getText().toString());
		assertTrue(closeButton(ad).isEnabled());
		click(closeButton(ad));
		assertFalse(ad.isShowing());

		// The drawer item shows the ad again in a new web dialog, so two have now been shown.
		click(controller.get().findViewById(R.id.main_more_showAds));
		assertEquals(2, webDialogs().size());
		assertTrue(loadedUrl(webDialogs().get(1)).startsWith(HOME + "/ads/1/?"));
	}

	@Test
	public void severalAdsShowTextAsAlertAndTheCoveredCountdownWaitsForTheTopOne() {
		// An account on the device supplies the email that is added to ad URLs on the app's own
		// host.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("tai@example.org", "com.google"));
		// An entry whose adUrl is plain text becomes an alert instead of a web dialog. So three
		// entries give two web dialogs: the own-host ad, then the other host's ad on top of it.
		MainActivity main = openMain(false, () -> server.setVersion("newAdsLinks", List.of(
				Map.of("adUrl", "今晚九點系統維護", "adTime", 0),
				Map.of("adUrl", HOME + "/ads/a/", "adTime", 2),
				Map.of("adUrl", "https://ads.example.org/b/", "adTime", 4))));
		waitUntil(() -> webDialogs().size() == 2);
		assertEquals("今晚九點系統維護", dialogMessage(last("廣告")).toString());
		Dialog first = webDialogs().get(0);
		Dialog top = webDialogs().get(1);
		// The driver's email and serial go to the app's own host only.
		assertEquals("tai@example.org", Uri.parse(loadedUrl(first)).getQueryParameter("email"));
		assertTrue(Uri.parse(loadedUrl(first)).getQueryParameterNames().contains("serial"));
		assertFalse(Uri.parse(loadedUrl(top)).getQueryParameterNames().contains("email"));
		assertFalse(Uri.parse(loadedUrl(top)).getQueryParameterNames().contains("serial"));
		// After 4 s the top ad's count of 4 is done, but the covered ad's count of 2 has not run
		// while it was covered.
		advance(4);
		assertTrue(closeButton(top).isEnabled());
		assertFalse(closeButton(first).isEnabled());

		click(closeButton(top));
		// Closing the top ad starts the covered ad's countdown from its full 2 seconds.
		assertEquals("關閉(2)", closeButton(first).getText().toString());
		advance(2);
		assertTrue(closeButton(first).isEnabled());

		// A version fetch within adsDisplayInterval shows no ads again.
		C.lastGetVersionTime = 0L;
		// With lastGetVersionTime cleared, the next resume fetches the version again. The ads were
		// already shown within adsDisplayInterval, so no new web dialog appears and the count
		// stays at two.
		int versions = server.requests("/version/driver/get/").size();
		controller.pause().stop().restart().resume();
		waitForRequests("/version/driver/get/", versions + 1);
		waitUntil(() -> C.lastGetVersionTime > 0);
		assertEquals(2, webDialogs().size());
	}
}
