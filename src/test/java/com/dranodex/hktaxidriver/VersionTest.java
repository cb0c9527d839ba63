/*
 * Checks how settings from the version call reach the app: the home domain, per-path host mapping,
 * extra drawer tabs, order filters, system messages for signed-in and guest devices, and the
 * upgrade dialog. Each version reply also carries the userID/userToken pair the server keeps for
 * the device, which the app stores. The static fields in C that these settings fill are cleared
 * before and after every test, so no test sees another's values.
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

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class VersionTest extends AppTest {
	@Before
	@After
	public void resetVersionState() {
		C.extraTabs = null;
		C.domainMapping = null;
		C.forceUpgrade = false;
		// Zero last-shown times let each dialog appear at once instead of waiting out its display
		// interval.
		C.lastShowUpdateAlert = C.lastShowLoginSystemMsgAlert = C.lastShowUnloginSystemMsgAlert = 0L;
	}

	@Test
	public void versionSettingsReachTheMainScreenAndItsDrawer() {
		server.setVersion("domain", "https://d.primary-host.example/");
		server.setVersion("loginSystemMessage", "今晚十二時系統維護");
		server.setVersion("extraTabs", List.of(Map.of("name", "司機優惠", "url", "https://d.primary-host.example/offer/"),
				Map.of("name", "最新消息", "url", "https://d.primary-host.example/news/")));
		// Only getInfo is mapped, so every other driver call stays on the primary host.
		server.setVersion("domainMapping", List.of(Map.of("path", "/drivership/getInfo/", "domain", "https://d.backup-host.example")));
		// A non-empty filter list is what turns on areaFilter and fills the filter dialog, checked
		// below.
		server.setVersion("orderFilter", List.of(Map.of("text", "新界", "param", "nt"), Map.of("text", "大嶼山", "param", "lantau")));
		signIn("91234567", "1234");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// getVersionComplete sets up the drawer and calls getInfo, which the mapping sends to the other host
		waitUntil(() -> server.hosts("/drivership/getInfo/").contains("d.backup-host.example") && shownAlert("系統訊息") != null);
		waitUntil(() -> text(main, R.id.main_more_idCode).equals("ID: D0001"));
		String drawer = screenText(main.findViewById(R.id.main_more_button_holder));
		assertTrue(drawer, drawer.contains("司機優惠\n最新消息\n"));
		assertEquals("今晚十二時系統維護", dialogMessage(shownAlert("系統訊息")).toString());
		assertEquals("https://d.primary-host.example", C.settings.getString("homeDomain", ""));
		long userID = C.settings.getLong("userID", -1);
		// The app keeps exactly the pair the server minted for this device.
		assertEquals(server.guest(userID).userToken, C.settings.getString("userToken", ""));
		assertTrue(C.settings.getBoolean("areaFilter", false));

		click(main.findViewById(R.id.main_district_filter_button));
		String filters = screenText(shadowOf(latestDialog()).getView());
		assertEquals("新界\n大嶼山\n", filters);
	}

	@Test
	public void aFailedFetchRetriesOnTheOtherHostAndAGuestSeesTheLoggedOutMessage() {
		acceptAgreement();
		// Only the first version request fails; the retry gets the normal reply.
		server.failNext("/version/driver/get/", 500);
		server.setVersion("unloginSystemMessage", "請先登記成為司機");
		server.setVersion("loginSystemMessage", "只給已登入的司機");
		Robolectric.setupActivity(LoginActivity.class);
		// the retry waits 10 s from the failure, which comes back after the server saw the request
		waitUntil(() -> {
			// Each check moves the clock one step, so the retry delay runs out inside the wait.
			advance(1);
			return shownAlert("系統訊息") != null;
		});

		// One request per host: the failure on the primary, then the retry on the backup.
		assertEquals(List.of("d.primary-host.example", "d.backup-host.example"), server.hosts("/version/driver/get/"));
		// No one is signed in, so the guest text shows and the signed-in text does not.
		assertEquals("請先登記成為司機", dialogMessage(shownAlert("系統訊息")).toString());
		long userID = C.settings.getLong("userID", -1);
		assertEquals(server.guest(userID).userToken, C.settings.getString("userToken", ""));
	}

	@Test
	public void theUpgradeDialogCanBePutOffUnlessTheUpgradeIsForced() {
		server.setVersion("upgradeMessage", "新版本修正了接單問題");
		server.setVersion("storeLink", "https://store.example/hktaxidriver");
		Robolectric.setupActivity(LoginActivity.class);
		waitUntil(() -> shownAlert("請更新到最新版本") != null);
		AlertDialog later = shownAlert("請更新到最新版本");
		assertEquals("新版本修正了接單問題", dialogMessage(later).toString());
		// Not forced: the dialog can be cancelled and offers the 稍後更新 button.
		assertTrue(shadowOf(later).isCancelable());
		assertEquals("稍後更新", later.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(later.getButton(DialogInterface.BUTTON_NEGATIVE));

		// shown again only after updateMessageDisplayInterval; a new fetch within it shows nothing
		server.setVersion("forceUpgrade", true);
		Robolectric.setupActivity(LoginActivity.class);
		// The second launch's fetch makes two requests in all; waiting for it and for forceUpgrade
		// proves the reply was read.
		waitForRequests("/version/driver/get/", 2);
		waitUntil(() -> C.forceUpgrade);
		// Still inside the display interval, so even a forced upgrade shows nothing.
		assertTrue(shownAlert("請更新到最新版本") == null);

		// Clearing the last-shown time lets the next fetch show the dialog at once.
		C.lastShowUpdateAlert = 0L;
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		waitUntil(() -> shownAlert("請更新到最新版本") != null);
		AlertDialog forced = shownAlert("請更新到最新版本");
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// Drains intents started earlier so the next one read is the store link.
		while (nextStarted() != null) { }
		click(forced.getButton(DialogInterface.BUTTON_POSITIVE));
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://store.example/hktaxidriver", store.getDataString());
		// A forced upgrade finishes the login screen once the store is opened.
		assertTrue(login.isFinishing());
	}
}
