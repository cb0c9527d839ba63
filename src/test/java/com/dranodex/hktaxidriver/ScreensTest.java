/*
 * Opens screens exactly as a server page does and checks them against the server's data.
 * linkFromPage loads MyWebViewActivity on the getInfo page, hands its WebViewClient a
 * callback:startActivity-<simple class name> URL and returns the intent that load started;
 * openFromPage builds the screen from that intent. Tests then act on each screen and check its
 * text, its alerts, the intents it starts and what the server received or stored. server.errorNext
 * and server.failNext make a chosen request fail, so the error paths run.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.google.gson.Gson;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCountDownTimer;

import standin.Backend;

/** Screens 36 to 43, each opened as a server page opens it: a callback:startActivity- link in the in-app web page. */
public class ScreensTest extends AppTest {
	/** The intent a server page's callback:startActivity- link starts. */
	private static Intent linkFromPage(Class<? extends Activity> screen) {
		Intent page = new Intent().putExtra("url", Common.getHomeDomain() + "/driverApp/getInfo/");
		WebView web = Robolectric.buildActivity(MyWebViewActivity.class, page).setup().get().findViewById(R.id.myWebView);
		// The suffix is the class's simple name, so a renamed activity breaks its link; the
		// method's return value is not checked.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "callback:startActivity-" + screen.getSimpleName());
		Intent intent = nextStarted();
		// Confirms the link started the requested screen and not another before the intent is
		// used.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static <T extends Activity> T openFromPage(Class<T> screen) {
		// setup() takes the screen through create, start and resume, so its views and first
		// requests exist on return.
		return Robolectric.buildActivity(screen, linkFromPage(screen)).setup().get();
	}

	/** The page the latest web dialog (Common.showWebViewDialog) loaded. */
	private static String webDialogUrl() {
		List<Dialog> web = webDialogs();
		// The last dialog in the list is the newest; with none open, get throws
		// IndexOutOfBoundsException.
		return loadedUrl(web.get(web.size() - 1));
	}

	@Test
	public void moreMenuButtonsOpenTheirScreens() {
		MoreActivity more = openFromPage(MoreActivity.class);
		String home = Common.getHomeDomain();
		// Each row holds the button id, its label, the screen it must start, and the url extra
		// expected (null where the screen gets none). Buttons 3 and 11 share the same target.
		Object[][] buttons = {
				{R.id.more_button2, "驗證", ActivateActivity.class, null},
				{R.id.more_button3, "接單紀錄", MyWebViewActivity.class, home + "/driverApp/orderHistory/"},
				{R.id.more_button4, "帳戶資料", MemberInfoActivity.class, null},
				{R.id.more_button5, "設置", SettingActivity.class, null},
				{R.id.more_button6, "聯絡我們", FeedbackActivity.class, null},
				{R.id.more_button7, "您的車牌", CarPlate.class, null},
				{R.id.more_button9, "字體設定", FontSizeActivity.class, null},
				{R.id.more_button10, "成就", MyWebViewActivity.class, home + "/driverApp/achievements/"},
				{R.id.more_button11, "接單紀錄", MyWebViewActivity.class, home + "/driverApp/orderHistory/"}};
		for (Object[] b : buttons) {
			Button button = more.findViewById((Integer) b[0]);
			assertEquals(b[1], button.getText().toString());
			click(button);
			// Each click must start exactly one activity, as nextStarted is read once per button.
			Intent started = nextStarted();
			assertEquals(((Class<?>) b[2]).getName(), started.getComponent().getClassName());
			assertEquals(b[3], started.getStringExtra("url"));
		}
		// Set by clicking the font-size button inside the loop.
		assertTrue(C.settings.getBoolean("fontSizeClicked", false));
		click(more.findViewById(R.id.more_button1));
		assertEquals("使用說明", ((Button) more.findViewById(R.id.more_button1)).getText().toString());
		// The manual URL ends in a changing time parameter, so only its prefix is compared.
		assertTrue(webDialogUrl().startsWith(home + "/manual/manual.php?time="));
	}

	@Test
	public void memberInfoShowsTheAccountAndSignsOut() {
		signIn("91234567", "1234");
		MemberInfoActivity info = openFromPage(MemberInfoActivity.class);
		// The fields are read only once this view exists; the test polls for it rather than
		// reading at once.
		waitUntil(() -> info.findViewById(R.id.memberinfo_isActivated) != null);
		// Joined into one string so a single assertion shows every mismatched field.
		assertEquals("D0001 91234567 日更 市區的士 已驗證", text(info, R.id.memberinfo_idCode) + " " + text(info, R.id.memberinfo_phoneNumber) + " "
				+ text(info, R.id.memberinfo_shift) + " " + text(info, R.id.memberinfo_taxiType) + " " + text(info, R.id.memberinfo_isActivated));
		click(info.findViewById(R.id.memberinfo_signout));
		waitUntil(() -> C.settings.getString("token", "").isEmpty());
		// Signing out also clears the token the server holds for that driver.
		assertNull(server.driver("91234567").token);
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Exact equality: no flags other than NEW_TASK and CLEAR_TASK may be set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		// Expects 0 rather than the -1 default, so memberID is written as 0, not removed.
		assertEquals(0, C.settings.getLong("memberID", -1));

		signIn("98765432", "5678");
		MemberInfoActivity other = openFromPage(MemberInfoActivity.class);
		waitUntil(() -> other.findViewById(R.id.memberinfo_isActivated) != null);
		// The second driver's referer is the first driver's phone number; its taxi type is shown
		// as unknown.
		assertEquals("未知 未驗證 91234567", text(other, R.id.memberinfo_taxiType) + " " + text(other, R.id.memberinfo_isActivated) + " " + text(other, R.id.memberinfo_referer));
	}

	@Test
	public void feedbackRefusesAnEmptyMessageAndTheServerStoresAForm() {
		signIn("91234567", "1234");
		FeedbackActivity form = openFromPage(FeedbackActivity.class);
		assertEquals(C.message.Whatsapp, text(form, R.id.feedback_whatsapp));
		// Whitespace alone counts as an empty message.
		type(form, R.id.feedback_message, "  ");
		click(form.findViewById(R.id.feedback_submit));
		alert("您好像忘記了填寫意見...");
		// After the refusal the button stays enabled, so the user can try again.
		assertTrue(form.findViewById(R.id.feedback_submit).isEnabled());

		type(form, R.id.feedback_name, "陳大文");
		type(form, R.id.feedback_contact, "WhatsApp");
		type(form, R.id.feedback_message, "地圖載入很慢");
		click(form.findViewById(R.id.feedback_submit));
		// Confirming the thanks alert is what finishes the form.
		click(alert("感謝您的寶貴意見！").getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(form.isFinishing());
		assertEquals(1, server.feedback().size());
		Map<String, String> sent = server.feedback().get(0);
		// driver_id is 1 for the signed-in driver 91234567.
		assertEquals("91234567 陳大文 WhatsApp 地圖載入很慢 1", sent.get("phone_number") + " " + sent.get("name") + " "
				+ sent.get("contactMethod") + " " + sent.get("message") + " " + sent.get("driver_id"));
	}

	@Test
	public void carPlateRefusesAnEmptyPlateAndTheServerStoresANewOne() {
		signIn("91234567", "1234");
		CarPlate screen = openFromPage(CarPlate.class);
		waitUntil(() -> screen.findViewById(R.id.carplate_plateNumber) != null);
		assertEquals("AB1234", text(screen, R.id.carplate_plateNumber));
		// A single space is refused like an empty plate, and no update request reaches the server.
		type(screen, R.id.carplate_plateNumber, " ");
		click(screen.findViewById(R.id.carplate_submit));
		alert("您好像忘記了填寫車牌...");
		assertTrue(server.requests("/drivership/updatePlateNumber/").isEmpty());

		sendPlate(screen, "CD5678");
		assertTrue(screen.isFinishing());
	}

	/** Types the plate, sends it and closes the confirmation; the server then has it. */
	private void sendPlate(CarPlate screen, String plate) {
		type(screen, R.id.carplate_plateNumber, plate);
		click(screen.findViewById(R.id.carplate_submit));
		// The alert text embeds the plate sent, so it must match exactly.
		click(alert("車牌已更新為 " + plate).getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(plate, server.driver("91234567").plateNumber);
	}

	@Test
	public void serverErrorsOnFeedbackAndCarPlateShowTheMessageAndKeepTheScreen() {
		signIn("91234567", "1234");
		FeedbackActivity form = openFromPage(FeedbackActivity.class);
		type(form, R.id.feedback_message, "你好");
		// Makes only the next request to this path fail; the alert shows the server's message
		// text.
		server.errorNext("/feedback/driver/create/", "TooMany", "請稍後再試");
		click(form.findViewById(R.id.feedback_submit));
		alert("請稍後再試");
		// The button comes back enabled after the error, but asynchronously, so the test polls.
		waitUntil(() -> form.findViewById(R.id.feedback_submit).isEnabled());
		assertFalse(form.isFinishing());
		assertTrue(server.feedback().isEmpty());

		CarPlate screen = openFromPage(CarPlate.class);
		waitUntil(() -> screen.findViewById(R.id.carplate_plateNumber) != null);
		type(screen, R.id.carplate_plateNumber, "ZZ1");
		server.errorNext("/drivership/updatePlateNumber/", "InvalidPlateNumber", "車牌格式不正確");
		click(screen.findViewById(R.id.carplate_submit));
		alert("車牌格式不正確");
		waitUntil(() -> screen.findViewById(R.id.carplate_submit).isEnabled());
		assertFalse(screen.isFinishing());
		// The failed update leaves the server's plate as it was.
		assertEquals("AB1234", server.driver("91234567").plateNumber);
	}

	@Test
	public void carPlateFormOpensWhenTheInfoRequestFails() {
		signIn("91234567", "1234");
		Intent link = linkFromPage(CarPlate.class);
		// Armed after the link but before the screen is built, so the info request the screen
		// makes on opening is the one that fails with 500.
		server.failNext("/drivership/getInfo/", 500);
		CarPlate screen = Robolectric.buildActivity(CarPlate.class, link).setup().get();
		waitUntil(() -> screen.findViewById(R.id.carplate_submit) != null);
		// With no info loaded the plate field is empty, and sending a plate still works.
		assertEquals("", text(screen, R.id.carplate_plateNumber));
		sendPlate(screen, "CD5678");
	}

	@Test
	public void referralInfoListsVerifiedThenUnverifiedReferrals() {
		signIn("91234567", "1234");
		IncentiveInfoActivity info = openFromPage(IncentiveInfoActivity.class);
		waitUntil(() -> info.findViewById(R.id.incentiveinfo_cnt) != null);
		// The expected text is built with the same formatter, so it follows the test machine's
		// time zone.
		assertEquals(C.MdHHmmTimeFormat.format(new Date(1735689600000L)), text(info, R.id.incentiveinfo_startTS));
		assertEquals(C.MdHHmmTimeFormat.format(new Date(1767225599000L)), text(info, R.id.incentiveinfo_endTS));
		assertEquals("1", text(info, R.id.incentiveinfo_cnt));
		// Verified referrals come first, then unverified; each row is the phone, five spaces, the
		// state and a newline.
		assertEquals("92223333     已驗證\n98765432     未驗證\n", screenText(info.findViewById(R.id.incentiveinfo_referralList)));
		click(info.findViewById(R.id.incentiveinfo_detail));
		assertTrue(webDialogUrl().startsWith(Common.getHomeDomain() + "/marketing/referral_program.php?time="));
	}

	@Test
	public void pickedOrderScreenShowsTheOrderAndCallsThePassenger() {
		signIn("91234567", "1234");
		Backend.Order order = server.order(102);
		// Fields set on the server's order before it is serialised into the Order extra the screen
		// reads.
		order.extraTips = 20;
		order.specialRequestText = "額外小費20元";
		order.specialMessage = "乘客在大堂等";
		order.memberLocationLat = 22.28;
		order.memberLocationLng = 114.15;
		Intent intent = linkFromPage(PickedOrderActivity.class).putExtra("Order", new Gson().toJson(order));
		PickedOrderActivity screen = Robolectric.buildActivity(PickedOrderActivity.class, intent).setup().get();
		// The added-requirements text is trimmed, as the screen pads it.
		assertEquals("中環國際金融中心 銅鑼灣時代廣場 紅隧 有行李 小費$20 乘客在大堂等", text(screen, R.id.picked_startPt) + " " + text(screen, R.id.picked_endPt)
				+ " " + text(screen, R.id.picked_addReq).trim() + " " + text(screen, R.id.picked_tips) + " " + text(screen, R.id.picked_specialMsg));
		WebView map = screen.findViewById(R.id.picked_map);
		assertEquals(View.VISIBLE, map.getVisibility());
		// The map page is built from the order's member location with portrait_display=false.
		assertEquals(Common.getHomeDomain() + "/showMemberLocation/?lat=22.28&lng=114.15&portrait_display=false", shadowOf(map).getLastLoadedUrl());

		click(screen.findViewById(R.id.picked_startPt_direction));
		// The direction button starts navigation to the start point.
		assertEquals("google.navigation:q=中環國際金融中心", nextStarted().getDataString());
		click(screen.findViewById(R.id.picked_call));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_CALL + " tel:62345678", dial.getAction() + " " + dial.getDataString());
		// Placing a call is also reported to the server, which counts it against the order.
		waitUntil(() -> server.order(102).calls == 1);
	}

	@Test
	public void aboutShowsTheVersionAndUser() {
		signIn("91234567", "1234");
		AboutActivity about = openFromPage(AboutActivity.class);
		assertEquals("Version Code:1  Version Name:1.0", text(about, R.id.about_version));
		assertEquals("Username: 91234567", text(about, R.id.about_username));
	}

	@Test
	public void appNotificationShowsTitleAndMessageAndClosesWhenItsCountdownEnds() {
		// Without title and message extras the screen finishes straight away.
		assertTrue(openFromPage(AppNotification.class).isFinishing());
		// timeout is a string of seconds: "65" becomes a 65000 ms countdown.
		Intent intent = linkFromPage(AppNotification.class).putExtra("title", "系統通知").putExtra("msg", "今晚系統維護").putExtra("timeout", "65");
		AppNotification note = Robolectric.buildActivity(AppNotification.class, intent).setup().get();
		AlertDialog dialog = latestDialog();
		assertEquals("系統通知 今晚系統維護", shadowOf(dialog).getTitle() + " " + dialogMessage(dialog));
		ShadowCountDownTimer timer = shadowOf(note.timer);
		assertEquals(65000, timer.getMillisInFuture());
		timer.invokeTick(65000);
		// 65000 ms left shows as minutes and seconds without padding, 1:5; 9000 ms below shows as
		// plain seconds, 9.
		assertEquals("確定(1:5)", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		timer.invokeTick(9000);
		assertEquals("確定(9)", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertFalse(note.isFinishing());
		timer.invokeFinish();
		// The countdown ending, not a button click, closes the screen.
		assertTrue(note.isFinishing());
	}
}
