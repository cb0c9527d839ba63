package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Test
	public void emptyPhoneNumberShowsTheFieldError() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		EditText phone = login.findViewById(R.id.login_username);
		phone.setText("");
		login.findViewById(R.id.login_signin).performClick();
		assertEquals("請輸入電話號碼", phone.getError().toString());
	}
}
