/*
 * Tests three ways of signing out: the drawer button, the member info screen, and a token the
 * server has invalidated. Each test signs in and clears the list of started screens. It then
 * triggers the sign-out and waits for the server and local state to change. Last, it checks that
 * memberID, token and username are cleared and that the login screen was started.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTest {
	/** Class names of every activity started since the last call. */
	private static List<String> started() {
		List<String> names = new ArrayList<>();
		for (Intent i = nextStarted(); i != null; i = nextStarted()) {
			// An intent with no component is recorded by its action, so implicit launches still
			// appear in the list.
			names.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
		}
		return names;
	}

	private void assertSignedOut() {
		// Signing out writes 0 and empty strings instead of removing the keys, so the defaults -1
		// and null would show up here as failures.
		assertEquals(0, C.settings.getLong("memberID", -1));
		assertEquals("", C.settings.getString("token", null));
		assertEquals("", C.settings.getString("username", null));
		assertTrue(started().contains(LoginActivity.class.getName()));
	}

	@Test
	public void signingOutFromTheDrawerEndsTheSessionOnTheServer() {
		signIn("91234567", "1234");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Emptying the list now drops the launches from MainActivity's setup, so assertSignedOut
		// sees only what sign-out started.
		started();
		click(main.findViewById(R.id.main_more_signout));
		waitUntil(() -> server.driver("91234567").token == null);
		waitUntil(() -> C.settings.getLong("memberID", 0) == 0);
		assertSignedOut();
		List<String> stopped = new ArrayList<>();
		// Each stopped service is drained from the activity's shadow until none is left.
		for (Intent i; (i = shadowOf(main).getNextStoppedService()) != null; ) {
			stopped.add(i.getComponent().getClassName());
		}
		assertTrue(stopped.contains(TrackLocationService.class.getName()));
	}

	@Test
	public void signingOutFromTheMemberInfoScreenEndsTheSessionOnTheServer() {
		signIn("98765432", "5678");
		Activity info = Robolectric.setupActivity(MemberInfoActivity.class);
		waitUntil(() -> info.findViewById(R.id.memberinfo_signout) != null);
		started();
		click(info.findViewById(R.id.memberinfo_signout));
		waitUntil(() -> server.driver("98765432").token == null);
		waitUntil(() -> C.settings.getLong("memberID", 0) == 0);
		assertSignedOut();
	}

	@Test
	public void anInvalidTokenFromAnyRequestSignsOutLocally() {
		signIn("91234567", "1234");
		server.invalidateToken("91234567");
		// Here the list is emptied before MainActivity is built, because its own requests are what
		// meet the invalid token.
		started();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> C.settings.getLong("memberID", 0) == 0);
		assertSignedOut();
		assertTrue(main.isFinishing());
	}
}
