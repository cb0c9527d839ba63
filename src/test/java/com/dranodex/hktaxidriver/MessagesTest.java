/*
 * Checks how texts fetched from the message endpoint are stored and used again: the welcome alert
 * after sign-in, the cancel reasons kept as one string, MyMessage fields and the login screen's
 * attention text. A failed fetch is asked again, and an empty welcome text shows no alert.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagesTest extends AppTest {
	@Test
	public void cancelReasonsAndMessageTextsAreSavedAndComeBackAfterARestart() {
		server.setMessage("EpaymentDoneAlert", "請輸入車資，乘客確認後以電子方式付款");
		server.setMessage("Whatsapp", "有問題請Whatsapp 55551111");
		server.setMessage("LoginMessage", "恭喜你成為HKTaxi司機");
		signIn("91234567", "1234");
		Robolectric.buildActivity(MainActivity.class).setup();
		// Waits for both the alert and the saved reasons before checking either.
		waitUntil(() -> shownAlert("歡迎加入HKTaxi") != null && !C.settings.getString("cancelOrderChoices", "").isEmpty());

		assertEquals("恭喜你成為HKTaxi司機", dialogMessage(shownAlert("歡迎加入HKTaxi")).toString());
		// The reasons are stored as one string joined by a backtick; Common.init() splits it back
		// into the list.
		assertEquals("乘客沒有出現`乘客電話無法接通`", C.settings.getString("cancelOrderChoices", ""));
		// what C.onCreate reads when the app starts again
		C.cancelOrderChoices = null;
		Common.init();
		assertEquals(List.of("乘客沒有出現", "乘客電話無法接通"), C.cancelOrderChoices);
		// A new MyMessage returns the stored text after the restart.
		assertEquals("請輸入車資，乘客確認後以電子方式付款", new MyMessage().EpaymentDoneAlert);

		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("有問題請Whatsapp 55551111", text(login, R.id.login_attention));
	}

	@Test
	public void aFailedMessageFetchIsRetriedAndAnEmptyWelcomeShowsNoAlert() {
		// Only the first fetch fails with 500; the retry succeeds, giving two requests in all.
		server.failNext("/drivership/message/get/", 500);
		server.setMessage("DoneAlert", "我確認乘客已上車並開始計費");
		server.setMessage("Whatsapp", "有問題請Whatsapp 55552222");
		signIn("91234567", "1234");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		Robolectric.buildActivity(MainActivity.class).setup();
		// The clock is moved inside the wait so that the retry's timer can fire.
		waitUntil(() -> {
			advance(1);
			return "我確認乘客已上車並開始計費".equals(new MyMessage().DoneAlert);
		});

		assertEquals(2, server.requests("/drivership/message/get/").size());
		// the open login screen's attention text follows the fetched text
		assertEquals("有問題請Whatsapp 55552222", text(login, R.id.login_attention));
		// No LoginMessage was set, so no welcome alert is shown.
		assertNull(shownAlert("歡迎加入HKTaxi"));
	}
}
