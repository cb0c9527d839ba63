/*
 * Previews an order card's text at a size the user picks with a seek bar. Each view's size is its
 * original pixel size × (1 + progress / max), which ranges from 1× at 0 to 2× at max. Original
 * sizes are captured once before any scaling, so every change is computed from them and never
 * compounds. The choice is saved under "fontSizeAdjustment" when the user lifts the finger. The
 * credit row appears only when C.enableCredit is set.
 */
package com.dranodex.hktaxidriver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class FontSizeActivity extends BaseActivity {

	SeekBar seekbar;
	
	TextView startPt;
	TextView endPt;
	TextView addReq;
	TextView distance;
	TextView credit;
	FrameLayout creditHolder;
	
	/**
	 * Pixel sizes from the layout, read before any scaling so that they stay the base of every
	 * later size.
	 */
	float startPtOriginalSize;
	float endPtOriginalSize;
	float addReqOriginalSize;
	float distanceOriginalSize;
	float creditOriginalSize;
	
	int progress;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(C.TAG, "FontSizeActivity onCreate");
		setContentView(R.layout.activity_fontsize);
		
		seekbar 	= (SeekBar) 	findViewById(R.id.fontsize_seekbar);
		
		startPt 	= (TextView) 	findViewById(R.id.takeorder_startPt); 
		endPt 		= (TextView) 	findViewById(R.id.takeorder_endPt); 
		addReq 		= (TextView) 	findViewById(R.id.takeorder_addReq); 
		distance 	= (TextView) 	findViewById(R.id.takeorder_distance); 
		credit 		= (TextView) 	findViewById(R.id.takeorder_credit);
		creditHolder= (FrameLayout) findViewById(R.id.takeorder_credit_holder);

		// GONE removes the credit row from the layout entirely, so the preview matches cards
		// without credit.
		if (C.enableCredit) {
			creditHolder.setVisibility(View.VISIBLE);
		}
		else {
			creditHolder.setVisibility(View.GONE);
		}
		
		startPtOriginalSize = startPt.getTextSize();
		endPtOriginalSize = endPt.getTextSize();
		addReqOriginalSize = addReq.getTextSize();
		distanceOriginalSize = distance.getTextSize();
		creditOriginalSize = credit.getTextSize();
		
		// Sample text so the user can judge the size on realistic content.
		startPt.setText("測試起點");
		endPt.setText("測試終點");
		addReq.setText("字體設定 請調較至合適大小");
		distance.setText("17.1 km");
		credit.setText("+1");
		
	    // A missing setting gives 0, which leaves every view at its original size.
	    progress = C.settings.getInt("fontSizeAdjustment", 0);
	    seekbar.setProgress(progress);
	    
	    // The float cast avoids integer division: with a max of 100 and progress 25, 25/100 would
	    // be 0, but 0.25f + 1 gives 1.25, so 40 px becomes 50 px.
	    startPt.setTextSize(TypedValue.COMPLEX_UNIT_PX, startPtOriginalSize * ((float) progress / seekbar.getMax() + 1));
	    endPt.setTextSize(TypedValue.COMPLEX_UNIT_PX, endPtOriginalSize * ((float) progress / seekbar.getMax() + 1));
	    addReq.setTextSize(TypedValue.COMPLEX_UNIT_PX, addReqOriginalSize * ((float) progress / seekbar.getMax() + 1));
	    distance.setTextSize(TypedValue.COMPLEX_UNIT_PX, distanceOriginalSize * ((float) progress / seekbar.getMax() + 1));
	    credit.setTextSize(TypedValue.COMPLEX_UNIT_PX, creditOriginalSize * ((float) progress / seekbar.getMax() + 1));
	    
		// The listener is attached after setProgress, so the initial sizing happens only through
		// the lines above.
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    	// Saving only when the touch ends writes once per drag instead of once per step;
		    	// commit writes synchronously.
		    	C.editor.putInt("fontSizeAdjustment", seekBar.getProgress());
		        C.editor.commit();
		    }
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {}
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	startPt.setTextSize(TypedValue.COMPLEX_UNIT_PX, startPtOriginalSize * ((float) progress / seekBar.getMax() + 1));
		    	endPt.setTextSize(TypedValue.COMPLEX_UNIT_PX, endPtOriginalSize * ((float) progress / seekBar.getMax() + 1));
		    	addReq.setTextSize(TypedValue.COMPLEX_UNIT_PX, addReqOriginalSize * ((float) progress / seekBar.getMax() + 1));
		    	distance.setTextSize(TypedValue.COMPLEX_UNIT_PX, distanceOriginalSize * ((float) progress / seekBar.getMax() + 1));
		    	credit.setTextSize(TypedValue.COMPLEX_UNIT_PX, creditOriginalSize * ((float) progress / seekBar.getMax() + 1));
		    }
		});
			    
	}
	
	// invoke the options menu 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return true; 
    }
	
	protected Context getContext() { return this; }

	@Override
	public void onStart() {
		super.onStart();
		Log.i(C.TAG, "FontSizeActivity onStart");
	}
	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(C.TAG, "FontSizeActivity onRestart");
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.i(C.TAG, "FontSizeActivity onResume");
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.i(C.TAG, "FontSizeActivity onPause");
	}
	@Override
	public void onStop() {
		super.onStop();
		Log.i(C.TAG, "FontSizeActivity onStop");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(C.TAG, "FontSizeActivity onDestroy");
	}
	
}
