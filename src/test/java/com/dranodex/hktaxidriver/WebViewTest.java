/*
 * Checks MyWebViewActivity and the WebViewClient that handles its links. The loaded URL gets the
 * driver's parameters appended. Links starting with callback: open or close app screens, while
 * tel:, google.navigation: and vnd.youtube: links start other apps. Web links load in the page
 * itself, with parameters added only on the home domain. Once a page of another host is shown,
 * callbacks start nothing and calls go to the dialler. open() fills the page and web fields that
 * follow() uses, so each test opens a page first.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class WebViewTest extends AppTest {
	private MyWebViewActivity page;
	private WebView web;

	private MyWebViewActivity open(Intent intent) {
		page = Robolectric.buildActivity(MyWebViewActivity.class, intent).setup().get();
		web = page.findViewById(R.id.myWebView);
		return page;
	}

	/** What the page's link does: the app's WebViewClient decides, as the WebView asks it. */
	private Intent follow(String link) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Every link tried here is taken over by the client rather than loaded by WebView; follow
		// returns the intent it started, or null when none was.
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		return nextStarted();
	}

	@Test
	public void thePageGetsTheDriversParametersAndItsCallbacksOpenScreens() {
		signIn("91234567", "1234");
		// signIn leaves MainActivity's intent as the next started one, and it is reused here.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
		click(main.findViewById(R.id.main_more_orderHistory));
		open(nextStarted());
		Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
		// The query is cleared so that only the base URL is compared; each parameter is checked on
		// its own below.
		assertEquals("https://d.primary-host.example/driverApp/orderHistory/", loaded.buildUpon().clearQuery().build().toString());
		assertEquals("1", loaded.getQueryParameter("driver_id"));
		assertEquals(C.settings.getString("token", null), loaded.getQueryParameter("token"));
		assertEquals(Long.toString(C.settings.getLong("userID", 0)), loaded.getQueryParameter("driver_user_id"));
		assertEquals("91234567", loaded.getQueryParameter("phone_number"));
		assertEquals("username", loaded.getQueryParameter("type"));
		assertEquals("false", loaded.getQueryParameter("portrait_display"));
		assertEquals("{\"p\":-1,\"o\":-1,\"p2\":-1}", loaded.getQueryParameter("installed_app"));

		Intent more = follow("callback:startActivity-MoreActivity");
		assertEquals(MoreActivity.class.getName(), more.getComponent().getClassName());
		// The prefix picks the flags. startActivity- reuses an existing screen through
		// CLEAR_TOP|SINGLE_TOP, while newClearStartActivity- starts a fresh task and clears the
		// old one.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, more.getFlags());
		Intent fresh = follow("callback:newClearStartActivity-AboutActivity");
		assertEquals(AboutActivity.class.getName(), fresh.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, fresh.getFlags());
		assertFalse(page.isFinishing());
		Intent feedback = follow("callback:finishStartActivity-FeedbackActivity");
		assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
		// finishStartActivity- also finishes the page, while the two above leave it open.
		assertTrue(page.isFinishing());

		open(new Intent().putExtra("url", Common.getHomeDomain() + "/driverApp/achievements/"));
		// close starts nothing and only finishes the page.
		assertNull(follow("callback:close"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void telNavigationVideoAndOtherLinks() {
		open(new Intent().putExtra("url", "https://d.primary-host.example/driverApp/feedback/?lang=zh"));
		// The page's own query is kept, and the driver parameters follow after "&".
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://d.primary-host.example/driverApp/feedback/?lang=zh&"));

		Intent call = follow("tel:61234567");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:61234567", call.getDataString());
		Intent navigation = follow("google.navigation:q=旺角");
		assertEquals("com.google.android.apps.maps", navigation.getPackage());
		assertEquals("google.navigation:q=旺角", navigation.getDataString());
		// Leaving for navigation stamps leaveForNavTS.
		assertTrue(C.settings.getLong("leaveForNavTS", 0) > 0);
		assertEquals("vnd.youtube://dQw4w9WgXcQ", follow("vnd.youtube://dQw4w9WgXcQ").getDataString());

		// A home-domain link is loaded in place, with device_type and portrait_display added.
		assertNull(follow("https://d.primary-host.example/driverApp/orderHistory/"));
		Uri same = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals("/driverApp/orderHistory/", same.getPath());
		assertEquals("a", same.getQueryParameter("device_type"));
		assertEquals("false", same.getQueryParameter("portrait_display"));
		// A link to another host loads exactly as given.
		assertNull(follow("https://www.example.org/help?x=1"));
		assertEquals("https://www.example.org/help?x=1", shadowOf(web).getLastLoadedUrl());

		// The page now shown is of another host: a call waits in the dialler, and callbacks do nothing.
		assertEquals(Intent.ACTION_DIAL, follow("tel:61234567").getAction());
		assertNull(follow("callback:newClearStartActivity-AboutActivity"));
		assertNull(follow("callback:close"));
		assertFalse(page.isFinishing());

		// A window that a script opens has no tapped link: nothing opens, and the screen stays.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		// With an UNKNOWN_TYPE hit and no extra, onCreateWindow returns false.
		assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, null));
		assertNull(nextStarted());
	}
}
