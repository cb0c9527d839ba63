/*
 * Handles the response of the message fetch by parsing it into MyMessageJSON. When result is true,
 * it may show the login message, stores the data in C.message and saves five strings to
 * SharedPreferences. It also refreshes LoginActivity's attention text and sends a local
 * "finishUpdateMessage" broadcast. If handling fails or the request fails, Common.updateMessage is
 * called again after 10 seconds, but only while an activity is visible, so retries repeat until
 * one succeeds or the app is hidden.
 */
package com.dranodex.hktaxidriver;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

class UpdateMessageResponseHandler extends AsyncHttpResponseHandler {
	
	/**
	 * Used for the alert, the local broadcast and each scheduled retry.
	 */
	final private Context context;
	
	UpdateMessageResponseHandler (Context context) {
		this.context = context;
	}
	
    public void onStart() {
        super.onStart();
        Log.v(C.TAG, "updateMessage onStart");
    }

    public void onSuccess(String responseString) {
        super.onSuccess(responseString);
        Log.v(C.TAG, "updateMessage onSuccess");
        try {
        	Gson gson 						= new Gson();
            MyMessageJSON message 			= gson.fromJson(responseString, MyMessageJSON.class);
            
            // A false result changes nothing and schedules no retry.
            if (message.result) {
            	
            	// client-side 整自己 display login message(s)
            	if (C.isActivityVisible() && !TextUtils.isEmpty(message.data.LoginMessage)) {
            		Common.showAlert(context, "歡迎加入HKTaxi", message.data.LoginMessage);
            	}
            	
            	C.message = message.data;
            	
            	// 特意要存一些喺 SharedPreferences
        		C.editor.putString("CancelAlert"	, C.message.CancelAlert);
        		C.editor.putString("ReleaseAlert"	, C.message.ReleaseAlert);
        		C.editor.putString("DoneAlert"	 	, C.message.DoneAlert);
        		C.editor.putString("EpaymentDoneAlert", C.message.EpaymentDoneAlert);
        		C.editor.putString("Whatsapp", C.message.Whatsapp);
        		C.editor.commit();
        		
            	// attentionView is a static field, null when no LoginActivity has set it, and is
            	// updated only when present.
            	if (null != LoginActivity.attentionView) {
            		LoginActivity.attentionView.setText(C.message.Whatsapp);
            	}
            	
        		// Only receivers registered with LocalBroadcastManager for this same action string
        		// get it; the doWhat extra tells them the messages are loaded.
        		LocalBroadcastManager.getInstance(context).sendBroadcast(
        				new Intent("XXX.YYY.ZZZ").putExtra("doWhat", "finishUpdateMessage")
        			);
            }
        }
        catch (Exception e) {
        	// message 非 JSON ... 戥你10秒後再 try again (recursive way)
        	if (C.isActivityVisible()) {
        		// new Handler() binds to the looper of the thread running this callback, and the
        		// retry is posted there.
        		Handler handler = new Handler();
        		Runnable runnable = new Runnable() {
        			public void run() {
        				Common.updateMessage(context);
        			}
        		};
        		handler.postDelayed(runnable, 10000);
        	}
        }
    }

    /**
     * Unlike the other callbacks, this one does not call super.
     */
    public void onFailure(Throwable error, String content) {
        Log.v(C.TAG, "updateMessage onFailure");
        
        // 戥你10秒後再 try again (recursive way)
        if (C.isActivityVisible()) {
        	Handler handler = new Handler();
        	Runnable runnable = new Runnable() {
        		@Override
        		public void run() {
        			Common.updateMessage(context);
        		}
        	};
    		handler.postDelayed(runnable, 10000);
        }
    }

    public void onFinish() {
        super.onFinish();
        Log.v(C.TAG, "updateMessage onFinish");
    }

}
