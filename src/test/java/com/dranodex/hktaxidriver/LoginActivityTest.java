/*
 * Checks LoginActivity's sign-in and password-request flows against the test server. Input checks
 * put an error on the EditText and send nothing; a good sign-in stores the session in C.settings
 * and starts MainActivity; server errors appear in dialogs; and a password request first asks to
 * confirm the number. Taps go through click(), and dialogs are read with latestDialog() and
 * dialogMessage().
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {
	/** The field error after a tap on the view, or null. */
	private static String errorAfterTap(LoginActivity login, int button, int field) {
		// The error is read straight after the tap, so it reflects only this tap's checks; null
		// means the field passed.
		click(login.findViewById(button));
		CharSequence error = ((EditText) login.findViewById(field)).getError();
		// getError returns a CharSequence, so it is turned into a String for comparison.
		return error == null ? null : error.toString();
	}

	@Test
	public void emptyPhoneNumberShowsTheFieldError() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.login_username, "");
		assertEquals("請輸入電話號碼", errorAfterTap(login, R.id.login_signin, R.id.login_username));
		// The check must stop the sign-in before any request is made.
		assertTrue(server.requests("/drivership/login/").isEmpty());
	}

	@Test
	public void malformedPhoneOrEmptyPasswordShowsTheFieldErrorAndSendsNothing() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.login_username, "9123abcd");
		type(login, R.id.login_password, "1234");
		// The number is checked before the password: a number with letters fails, even though a
		// password was given.
		assertEquals("請輸入正確的香港手提電話號碼", errorAfterTap(login, R.id.login_signin, R.id.login_username));
		type(login, R.id.login_username, "91234567");
		type(login, R.id.login_password, "");
		assertEquals("請輸入密碼", errorAfterTap(login, R.id.login_signin, R.id.login_password));
		// A valid number clears the earlier error, so only the password field still carries one.
		assertNull(((EditText) login.findViewById(R.id.login_username)).getError());
		assertTrue(server.requests("/drivership/login/").isEmpty());
	}

	@Test
	public void goodCredentialsStoreTheSessionAndOpenTheMainScreen() {
		LoginActivity login = tapSignIn("91234567", "1234");
		// Finishing shows that the login reply was handled; the session values are checked only
		// after that.
		waitUntil(login::isFinishing);

		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(1, C.settings.getLong("memberID", 0));
		assertEquals(server.driver("91234567").token, C.settings.getString("token", ""));
		assertEquals("91234567", C.settings.getString("username", ""));
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() {
		LoginActivity login = tapSignIn("91234567", "4321");
		// String.valueOf keeps the wait from failing on a dialog that has no message yet.
		waitUntil(() -> latestDialog() != null && "電話號碼或密碼錯誤".equals(String.valueOf(dialogMessage(latestDialog()))));
		// memberID stays at its default 0, so no session was stored.
		assertEquals(0, C.settings.getLong("memberID", 0));
		assertFalse(login.isFinishing());
	}

	@Test
	public void requestingAPasswordAsksToConfirmTheNumberThenShowsTheServersMessage() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.login_username, "91234567");
		click(login.findViewById(R.id.login_request_password));
		AlertDialog confirm = latestDialog();
		// The confirmation quotes the number as typed, before anything is sent.
		assertEquals("電腦系統將會致電 91234567，您確定此號碼正確無誤？", dialogMessage(confirm).toString());
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		waitUntil(() -> "你的密碼是 1234".equals(String.valueOf(dialogMessage(latestDialog()))));

		assertEquals("申請密碼", shadowOf(latestDialog()).getTitle().toString());
		// The number goes out as phone_number only after the positive button is pressed.
		assertEquals("91234567", server.requests("/drivership/requestPassword/").get(0).get("phone_number"));
	}

	@Test
	public void requestingAPasswordChecksTheNumberAndShowsTheServersError() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.login_username, "");
		assertEquals("請輸入電話號碼", errorAfterTap(login, R.id.login_request_password, R.id.login_username));
		// A number with a space and only seven digits fails the format check.
		type(login, R.id.login_username, "6123 456");
		assertEquals("請輸入正確的香港手提電話號碼", errorAfterTap(login, R.id.login_request_password, R.id.login_username));
		// Neither failed check opened the confirmation.
		assertNull(latestDialog());

		// 更改 closes the confirmation, and a later tap asks again
		type(login, R.id.login_username, "61234567");
		click(login.findViewById(R.id.login_request_password));
		AlertDialog first = latestDialog();
		click(first.getButton(DialogInterface.BUTTON_NEGATIVE));
		click(login.findViewById(R.id.login_request_password));
		AlertDialog second = latestDialog();
		// A different dialog object shows that the negative button dismissed the first one and the
		// next tap built a new one.
		assertNotSame(first, second);
		click(second.getButton(DialogInterface.BUTTON_POSITIVE));
		// An unregistered number gets the server's error in a dialog.
		waitUntil(() -> "此電話號碼未登記".equals(String.valueOf(dialogMessage(latestDialog()))));
	}

	@Test
	public void forgotPasswordShowsTheHint() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		click(login.findViewById(R.id.login_forgot_password));
		assertEquals("忘記密碼", shadowOf(latestDialog()).getTitle().toString());
		assertEquals("您可以再按一次「申請密碼」，系統會自動致電所登記的電話號碼並讀出密碼。", dialogMessage(latestDialog()).toString());
		// The hint dialog only explains; no request is sent.
		assertTrue(server.requests("/drivership/requestPassword/").isEmpty());
	}
}
