package com.dranodex.hktaxidriver;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (mvn -B test -Dtest=Launch): starts the stand-in server, creates the launcher
 * MainActivity with the Application C, runs the main looper for some seconds and prints what the
 * screen and any open dialog show. Not part of the default test run.
 */
public class Launch extends AppTest {
	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 5);
		waitUntil(() -> System.currentTimeMillis() > end);
		System.out.println("== Screen (" + main.getClass().getSimpleName() + ")");
		System.out.print(screenText(main.getWindow().getDecorView()));
		AlertDialog dialog = latestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog: " + shadowTitle(dialog));
			System.out.println(dialogMessage(dialog));
			for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
				if (dialog.getButton(which) != null && dialog.getButton(which).getText().length() > 0) {
					System.out.println("[" + dialog.getButton(which).getText() + "]");
				}
			}
		}
	}

	private static CharSequence shadowTitle(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog).getTitle();
	}
}
