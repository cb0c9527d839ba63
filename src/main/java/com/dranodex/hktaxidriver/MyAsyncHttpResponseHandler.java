/*
 * Base response handler that can show a modal progress dialog while a request runs and a generic
 * network-error toast when it fails. Subclasses override onSuccess and call super, as
 * MemberInfoActivity does.
 */
package com.dranodex.hktaxidriver;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

public class MyAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

	Context context;
	ProgressDialog dialog;
	boolean showLoading;
	
    /**
     * isShow decides whether onStart shows the dialog, and the one-argument constructor never
     * shows one.
     */
    public MyAsyncHttpResponseHandler(Context c, boolean isShow) {
        context = c;
        showLoading = isShow;
    }
    
    public MyAsyncHttpResponseHandler(Context c) {
        context = c;
        showLoading = false;
    }
  
    @Override
    public void onFailure(Throwable error, String content) {
    	super.onFailure(error, content);
    	Log.i(C.TAG, "general onFailure = " + error.toString());

		// The toast appears only while an app activity is visible, so a failure in the background
		// is only logged.
		if (C.isActivityVisible())
			Common.showToast("[2]網絡出現問題，請檢查你的網絡或再試一次");		
    }
    
    @Override
    public void onSuccess(String responseBody) {
    	super.onSuccess(responseBody);		
    }
    
    @Override
    public void onStart() {    	
    	super.onStart();
    	
    	// Errors from showing the dialog are swallowed, so the request still runs, just without
    	// the dialog.
    	try {
		    if (context != null && showLoading) {
		    	dialog = ProgressDialog.show(context, "", "處理中...", true);
		    	dialog.show();
		    }
    	} catch(Exception e) {
    		
    	}
    }

    @Override
    public void onFinish() {
        super.onFinish();

        try {
			// dialog stays null when loading was off or showing it failed, so only a dialog that
			// was actually created is cancelled.
			if (context != null && dialog != null && showLoading)
				dialog.cancel();
    	} catch(Exception e) {
    		
    	}
    }
}
