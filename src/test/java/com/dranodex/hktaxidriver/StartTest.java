/*
 * Checks the personal-data agreement on a fresh install. Accepting it restarts MainActivity, which
 * then opens LoginActivity. A server error is only shown. An agreement with an empty message is
 * taken as accepted without a dialog.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	@Test
	public void freshInstallShowsTheAgreementAndAcceptingLeadsToLogin() {
		Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
		AlertDialog agreement = latestDialog();
		assertEquals("使用本程式即表示你同意我們收集及使用你的位置及裝置資料。", dialogMessage(agreement).toString());

		click(agreement.getButton(DialogInterface.BUTTON_POSITIVE));
		Intent restart = nextStarted();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, restart).setup();
		// After the restart the agreement is already accepted, so the next screen is the login.
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aServerErrorIsShownAndNoAgreementToAcceptLeadsToLogin() {
		server.errorNext("/agreement/driver/get/", "ServerBusy", "系統繁忙，請稍後再試");
		Robolectric.buildActivity(MainActivity.class).setup();
		alert("系統繁忙，請稍後再試");
		assertNull(nextStarted()); // no restart, which would ask again at once

		server.setAgreement("message", "");
		Robolectric.buildActivity(MainActivity.class).setup();
		// Empty message: no dialog is waited on, and the accept flag turns true by itself.
		waitUntil(() -> C.settings.getBoolean("personal_data_accept", false));
		Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		// One request per launch: the failed one and the empty one.
		assertEquals(2, server.requests("/agreement/driver/get/").size());
	}
}
