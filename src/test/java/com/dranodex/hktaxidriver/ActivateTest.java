/*
 * Tests the activation form on a simulated device. The first test opens both sample dialogs, picks
 * a shift and taxi type, and takes two photos through takePhoto. It then checks the submitted
 * fields and both stored images. The second test covers a device without a camera and a cancelled
 * shot. It also covers a server error before a resubmit that goes through without photos.
 * MediaScanner answers the media provider call that follows a camera shot with the scanned file's
 * Uri.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import standin.Backend;

public class ActivateTest extends AppTest {
	/** The media provider, which Android asks to scan the file of a camera intent's file Uri; it hands the file back. */
	public static class MediaScanner extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Bundle call(String method, String arg, Bundle extras) {
			// The call argument is treated as a file path and returned as a file Uri under
			// EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Plays the camera: writes a photo where the app asked for it and returns RESULT_OK. */
	private static void takePhoto(ActivateActivity form, int button, int width) throws Exception {
		click(form.findViewById(button));
		Intent camera = camera(form);
		File out = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The image is 4:3, so a width of 1600 writes 1600x1200 and 800 writes 800x600.
		ImageIO.write(new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB), "jpg", out);
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** The camera intent the form started, past the screens started before it; null if none. */
	private static Intent camera(ActivateActivity form) {
		// Screens started earlier are consumed and skipped, so only the image-capture intent is
		// returned.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(form).getNextStartedActivityForResult()) != null; ) {
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) return next.intent;
		}
		return null;
	}

	@Test
	public void theFormSubmitsShiftTaxiTypeAndBothPhotos() throws Exception {
		signIn("98765432", "5678");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
		click(main.findViewById(R.id.main_more_activate));
		ActivateActivity form = Robolectric.buildActivity(ActivateActivity.class, nextStarted()).setup().get();
		// The camera feature and media provider are set up before any photo button is clicked,
		// since both are needed for the capture path.
		shadowOf(form.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

		click(form.findViewById(R.id.activate_sample));
		// The sample dialog's view is an ImageView, and its drawable is checked against the
		// resource it was created from.
		assertEquals(R.drawable.taxi_driver, shadowOf(((ImageView) shadowOf(latestDialog()).getView()).getDrawable()).getCreatedFromResId());
		click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		click(form.findViewById(R.id.activate_sample2));
		assertEquals(R.drawable.driving_license_sample, shadowOf(((ImageView) shadowOf(latestDialog()).getView()).getDrawable()).getCreatedFromResId());
		click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));

		((Spinner) form.findViewById(R.id.activate_shift)).setSelection(1);
		((Spinner) form.findViewById(R.id.activate_taxi_type)).setSelection(1);
		takePhoto(form, R.id.activate_take_photo, 1600);
		takePhoto(form, R.id.activate_take_photo2, 800);
		assertNotNull(((ImageView) form.findViewById(R.id.activate_photo_preview)).getDrawable());
		assertNotNull(((ImageView) form.findViewById(R.id.activate_photo2_preview)).getDrawable());
		click(form.findViewById(R.id.activate_submit));
		// Submission is asynchronous, so the test waits until the server holds a photo.
		waitUntil(() -> server.driver("98765432").photo != null);

		Backend.Driver stored = server.driver("98765432");
		// Spinner index 1 gives "夜更" for the shift and "g" for the taxi type.
		assertEquals("夜更", stored.shift);
		assertEquals("g", stored.taxiType);
		// The photos arrive as Base64, and the MIME decoder accepts line breaks within it.
		BufferedImage photo = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(stored.photo)));
		BufferedImage photo2 = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(stored.photo2)));
		// The 1600-pixel shot is stored narrower than taken, while the 800-pixel one keeps its
		// width.
		assertTrue(photo.getWidth() < 1600);
		assertEquals(800, photo2.getWidth());
		AlertDialog done = alert("已收到你的資料，我們會盡快審核");
		click(done.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(form.isFinishing());
	}

	@Test
	public void withoutACameraOrAfterACancelledShotTheFormGoesWithoutPhotos() {
		signIn("98765432", "5678");
		ActivateActivity form = Robolectric.setupActivity(ActivateActivity.class);
		shadowOf(form.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		click(form.findViewById(R.id.activate_take_photo));
		click(alert("您的裝置沒有拍照功能").getButton(DialogInterface.BUTTON_POSITIVE));
		// With no camera, an alert is shown and no capture intent is started.
		assertNull(camera(form));

		shadowOf(form.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		click(form.findViewById(R.id.activate_take_photo2));
		// A cancelled result leaves the second preview empty.
		shadowOf(form).receiveResult(camera(form), Activity.RESULT_CANCELED, null);
		assertNull(((ImageView) form.findViewById(R.id.activate_photo2_preview)).getDrawable());

		((Spinner) form.findViewById(R.id.activate_shift)).setSelection(3);
		((Spinner) form.findViewById(R.id.activate_taxi_type)).setSelection(2);
		// Only the next submission fails. Its server message is shown, and the form stays open for
		// a second try.
		server.errorNext("/drivership/submitActivateForm/", "FormClosed", "暫停接受驗證");
		click(form.findViewById(R.id.activate_submit));
		click(alert("暫停接受驗證").getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(form.isFinishing());
		click(form.findViewById(R.id.activate_submit));
		// Both submissions must reach the server before the success alert is checked.
		waitForRequests("/drivership/submitActivateForm/", 2);
		alert("已收到你的資料，我們會盡快審核");
		Backend.Driver stored = server.driver("98765432");
		// Indices 3 and 2 give "替更" and "b".
		assertEquals("替更 b", stored.shift + " " + stored.taxiType);
		assertNull(stored.photo);
		// Without photos, photo is null and the second request carries no photo2 field at all.
		assertFalse(server.requests("/drivership/submitActivateForm/").get(1).containsKey("photo2"));
	}
}
