/*
 * Activity that sets no layout of its own and only logs each lifecycle callback under C.TAG; all
 * real behaviour comes from BaseActivity.
 */
package com.dranodex.hktaxidriver;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

public class DummyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(C.TAG, "DummyActivity onCreate");
	}
	
	// invoke the options menu 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu show, although nothing is added to it.
        return true; 
    }
	
	/**
	 * Returns the activity itself as the Context for callers that ask for one.
	 */
	protected Context getContext() { return this; }
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i(C.TAG, "DummyActivity onStart");
	}
	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(C.TAG, "DummyActivity onRestart");
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.i(C.TAG, "DummyActivity onResume");
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.i(C.TAG, "DummyActivity onPause");
	}
	@Override
	public void onStop() {
		super.onStop();
		Log.i(C.TAG, "DummyActivity onStop");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(C.TAG, "DummyActivity onDestroy");
	}
	
}
