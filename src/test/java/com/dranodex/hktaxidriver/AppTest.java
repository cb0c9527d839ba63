package com.dranodex.hktaxidriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;

/** Runs the app under Robolectric against the stand-in server, one server per test JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Backend server;
	private final List<Activity> created = new ArrayList<>();

	@Before
	public void startServer() {
		server = Backend.start();
		server.reset();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	/** The main screens' list polling runs on a real thread; it must not go on into the next test. */
	@After
	public void stopPolling() {
		for (Activity a : created) {
			if (a instanceof MainActivity) {
				((MainActivity) a).scheduler.shutdownNow();
			}
		}
	}

	/** Runs the main looper until the condition holds, while the app's requests come and go. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the replies in flight come back to the main looper. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** Waits until the server has recorded n requests to the path. */
	protected void waitForRequests(String path, int n) {
		waitUntil(() -> server.requests(path).size() >= n);
	}

	/** Moves the app's clock on, firing what the main looper has scheduled in that time. */
	protected static void advance(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Clicks the view and lets the main looper run what the click posted (dialog buttons post). */
	protected static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static CharSequence dialogMessage(AlertDialog dialog) {
		return shadowOf(dialog).getMessage();
	}

	/** Waits for the latest dialog to show this message, and returns it. */
	protected static AlertDialog alert(String message) {
		waitUntil(() -> latestDialog() != null && latestDialog().isShowing() && message.equals(String.valueOf(dialogMessage(latestDialog()))));
		return latestDialog();
	}

	/** The dialogs shown so far with this title, oldest first. */
	protected static List<AlertDialog> shown(String title) {
		List<AlertDialog> found = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				found.add((AlertDialog) d);
			}
		}
		return found;
	}

	/** The last dialog shown with this title, or null. */
	protected static AlertDialog last(String title) {
		List<AlertDialog> found = shown(title);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/** The first dialog with this title that is still showing, or null. */
	protected static AlertDialog shownAlert(String title) {
		for (AlertDialog d : shown(title)) {
			if (d.isShowing()) {
				return d;
			}
		}
		return null;
	}

	/** The web dialogs shown so far (Common.showWebViewDialog), oldest first. */
	protected static List<Dialog> webDialogs() {
		List<Dialog> found = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.webview_dialog_close) != null) {
				found.add(d);
			}
		}
		return found;
	}

	protected static String loadedUrl(Dialog web) {
		WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.webview_dialog_content)).getChildAt(0);
		return shadowOf(view).getLastLoadedUrl();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The next activity the app asked Android to start, or null. */
	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Accepts the agreement the way the dialog does, so the app starts past it. */
	protected static void acceptAgreement() {
		C.editor.putBoolean("personal_data_accept", true).commit();
	}

	/** Opens the login screen, types the number and password, and taps 登入. */
	protected static LoginActivity tapSignIn(String phone, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.login_username, phone);
		type(login, R.id.login_password, password);
		click(login.findViewById(R.id.login_signin));
		return login;
	}

	/** Signs in through the login screen with a driver of the seed data. */
	protected void signIn(String phone, String password) {
		acceptAgreement();
		tapSignIn(phone, password);
		waitUntil(() -> C.settings.getLong("memberID", 0) != 0);
	}

	/** The view under root whose text is exactly this. */
	protected static View find(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Every text the view shows, one a line, for printing and for looking things up. */
	protected static String screenText(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
