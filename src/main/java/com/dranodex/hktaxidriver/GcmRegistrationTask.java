/*
 * Runs on an AsyncTask background thread to get a GCM registration id, report it with device
 * details to /drivership/updateDeviceToken/, and save it through Common.setRegistrationId. For a
 * logged-in user, a successful post is recorded under "GCMRegIDonServer". Otherwise the user id
 * and token are reloaded from preferences, and the post is made and recorded under
 * "GCMRegIDonServerUserID" only when they are usable. An IOException from registration falls back
 * to GCMRegistrar.register. The returned status text is not used further.
 */
package com.dranodex.hktaxidriver;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.io.IOException;

class GcmRegistrationTask extends AsyncTask<Void, Void, String> {
	private final Context context;


	GcmRegistrationTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected String doInBackground(Void... myParams) {

		String msg = "";
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this.context);

		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(this.context);
			}

			Log.v(C.TAG, "start reg");

			// register blocks on the network, which is why it runs in doInBackground; a failure
			// throws IOException and skips every step below.
			final String regid = gcm.register(C.SENDER_ID);
			msg = "Device registered, registration id=" + regid;

			Log.v(C.TAG, msg);

			if(Common.isLogin()) {
				MyRequestParams params = new MyRequestParams();
				params.put("device_token", regid);
				params.put("device_type","a");
				params.put("device_model",Build.MODEL);
				params.put("device_os_version",Common.getOSVersionAll());
				params.put("carrier", Common.getCarrier(C.applicationContext));

				MyAsyncHttpClient.post("/drivership/updateDeviceToken/",params,new MyAsyncHttpResponseHandler(this.context) {
					@Override
					public void onSuccess(String responseString) {
						super.onSuccess(responseString);

						try {
							Gson gson = new Gson();
							SimpleResultJSON json = gson.fromJson(responseString, SimpleResultJSON.class);
							if(json.result) {
								C.editor.putString("GCMRegIDonServer", regid);
								C.editor.commit();
							}
						} catch(Exception e) {

						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
					}
				});
			} else {
				// Posting in this branch needs a stored non-empty token and a user id other than
				// 0.
				C.userID = C.settings.getLong("userID",-1L);
				C.userToken = C.settings.getString("userToken","");

				if(C.userID.longValue() != 0L && !TextUtils.isEmpty(C.userToken)) {
					MyRequestParams params = new MyRequestParams();
					params.put("device_token", regid);
					params.put("device_type","a");
					params.put("device_model",Build.MODEL);
					params.put("device_os_version",Common.getOSVersionAll());
					params.put("carrier", Common.getCarrier(C.applicationContext));

					MyAsyncHttpClient.post("/drivership/updateDeviceToken/",params,new MyAsyncHttpResponseHandler(this.context) {
						@Override
						public void onSuccess(String responseString) {
							super.onSuccess(responseString);

							try {
								Gson gson = new Gson();
								SimpleResultJSON json = gson.fromJson(responseString, SimpleResultJSON.class);
								if(json.result) {
									C.editor.putString("GCMRegIDonServerUserID", regid);
									C.editor.commit();
								}
							} catch(Exception e) {

							}

						}

						@Override
						public void onFailure(Throwable error, String content) {
						}
					});
				}
			}

			// This runs right after the post is started, not after it completes, so the id is
			// saved locally whatever the server replies.
			Common.setRegistrationId(context, regid);

		} catch (IOException ex) {
			msg = "Error :" + ex.getMessage();
			Log.v(C.TAG, msg);

			GCMRegistrar.register(context, C.SENDER_ID);
		}

		// Holds the success text with the id, or the error text if registration failed.
		return msg;
	}

	@Override
	protected void onPostExecute(String msg) {
		super.onPostExecute(msg);
	}
}
