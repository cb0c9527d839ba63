/*
 * Checks the font-size screen. Text scales as soon as the seekbar moves, but the setting is saved
 * only when the drag ends. The main screen's order rows and a reopened font-size screen then use
 * the saved value, and progress 50 scales text sizes by 1.5.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FontSizeTest extends AppTest {
	@Test
	public void theSeekbarScalesThePreviewAndTheOrderRows() {
		signIn("91234567", "1234");
		// Sign-in starts MainActivity, and building the activity from that intent opens the screen
		// the way the app does.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
		ListView list = main.findViewById(R.id.main_order_list);
		// The order list fills from the server asynchronously, and the seed data gives two rows.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// The row's text size before any change is the base for the scaled check at the end.
		float rowSize = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.takeorder_startPt)).getTextSize();

		click(main.findViewById(R.id.main_more_fontsize));
		FontSizeActivity font = Robolectric.buildActivity(FontSizeActivity.class, nextStarted()).setup().get();
		TextView preview = font.findViewById(R.id.takeorder_startPt);
		assertEquals("測試起點", preview.getText().toString());
		float size = preview.getTextSize();
		SeekBar seekbar = font.findViewById(R.id.fontsize_seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekbar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seekbar);
		// Progress 50 applies a factor of 1.5 to the preview at once, while the saved setting
		// stays 0 until tracking stops.
		seekbar.setProgress(50);
		assertEquals(size * 1.5f, preview.getTextSize(), 0.01);
		assertEquals(0, C.settings.getInt("fontSizeAdjustment", 0));
		drag.onStopTrackingTouch(seekbar);
		assertEquals(50, C.settings.getInt("fontSizeAdjustment", 0));

		// A new row view from the adapter reads the saved 50, so its text is 1.5 times the earlier
		// row size.
		TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.takeorder_startPt);
		assertEquals("中環國際金融中心", row.getText().toString());
		assertEquals(rowSize * 1.5f, row.getTextSize(), 0.01);
		// A new font-size screen restores both the seekbar progress and the preview size from the
		// saved setting.
		FontSizeActivity reopened = Robolectric.setupActivity(FontSizeActivity.class);
		assertEquals(50, ((SeekBar) reopened.findViewById(R.id.fontsize_seekbar)).getProgress());
		assertEquals(size * 1.5f, ((TextView) reopened.findViewById(R.id.takeorder_startPt)).getTextSize(), 0.01);
	}
}
