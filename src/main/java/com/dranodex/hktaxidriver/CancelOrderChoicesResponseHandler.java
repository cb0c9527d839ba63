/*
 * Parses the server's list of cancel-order reasons into C.cancelOrderChoices and saves them in
 * preferences as one backtick-joined string, writing only when that string has changed. On a parse
 * error, or when the request fails, it schedules Common.updateCancelOrderChoices again after 10
 * seconds, but only while an activity is visible.
 */
package com.dranodex.hktaxidriver;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

class CancelOrderChoicesResponseHandler extends AsyncHttpResponseHandler {
	private final Context context;

	CancelOrderChoicesResponseHandler(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void onSuccess(String responseString) {

		super.onSuccess(responseString);
		try {
			Gson gson = new Gson();
			CancelOrderChoices json = gson.fromJson(responseString, CancelOrderChoices.class);
			// A false result stores nothing and schedules no retry; a null or empty body makes
			// Gson return null, so this access throws into the retry path.
			if(json.result) {
				C.cancelOrderChoices = json.data;

				//check if C.cancelOrderChoices updated
				String tmp = "";
				// Each choice is followed by a backtick, so ["A","B"] becomes "A`B`".
				for (String s : C.cancelOrderChoices) {
					tmp += (s + "`");
				}

				String original = C.settings.getString("cancelOrderChoices", "");

				// The comparison ignores case, so a change only in letter case is not saved.
				if(tmp.equalsIgnoreCase(original)) {
					return;
				}


				C.editor.putString("cancelOrderChoices", tmp);
				C.editor.commit();
			}
		} catch(Exception e) {
			if(C.isActivityVisible()) {
				Handler handler = new Handler();
				Runnable retry = new Runnable() {
					public void run() {
						Common.updateCancelOrderChoices(context);
					}
				}; 

				handler.postDelayed(retry, 10000);
			}
		}
	}

	@Override
	public void onFailure(Throwable error, String content) {
		if(C.isActivityVisible()) {
			Handler handler = new Handler();
			Runnable retry = new Runnable() {
				public void run() {
					Common.updateCancelOrderChoices(context);
				}
			}; 

			handler.postDelayed(retry, 10000);
		}
	}
}
