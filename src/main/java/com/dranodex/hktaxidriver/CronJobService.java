/*
 * Keeps the CPU awake while it pushes this device's push-notification token to the server, then
 * stops itself. onCreate takes a partial wake lock and checks whether the device is online. If no
 * registration id is stored, it starts registration. Otherwise it posts the token only when the
 * token differs from the one last recorded as sent, using one record for logged-in users and
 * another for guests with stored credentials. With no credentials it only fetches the version.
 * onDestroy releases the wake lock, and onStartCommand stops a service that was created more than
 * 100 seconds earlier.
 */
package com.dranodex.hktaxidriver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

public class CronJobService extends Service {
	/**
	 * Static and set to this service in onCreate; later calls that need a context read it.
	 */
	static Context mContext;
	/**
	 * Epoch time in seconds of the latest onCreate; onStartCommand compares against it to decide
	 * whether this run has gone on too long.
	 */
	private static long onCreateTime;
	private static final String TAG = "CronJobService";
    /**
     * Acquired in onCreate and released in onDestroy; it stays null if creating it throws, and
     * onDestroy's catch absorbs the resulting failure.
     */
    private PowerManager.WakeLock wakeLock;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // onCreate runs before the first onStartCommand, so a fresh start sees a gap near 0 and
        // keeps running; if created at 1000 s and a start arrives at 1101 s, 101 > 100 and the
        // service stops.
        if (System.currentTimeMillis() / 1000 - onCreateTime > 100) {
            Log.i(TAG, "onCreateTime too long ago, myStopSelf() now");
        	myStopSelf();
        }
        // START_STICKY lets the system recreate the service after it is killed, and that
        // recreation runs onCreate again, which resets onCreateTime.
        return START_STICKY;
    }

	@Override
	public void onCreate() {
        Log.i(TAG, "onCreate");
        onCreateTime = System.currentTimeMillis() / 1000;
        mContext = this;
        try {
            PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; it is acquired
            // without a timeout, so it is held until onDestroy.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
            wakeLock.acquire();
        } catch (Exception ignored) { }
		// Every path stops the service: at once, or when its post finishes. Registration and the
		// version fetch go on without it.
		if (Common.isOnline()) {
			// With no registration id yet, registration is started and the service stops at once;
			// the token upload has to wait for a later run that finds an id.
			if (TextUtils.isEmpty(Common.getGCMRegistrationId(this))) {
                Log.v(C.TAG, "registerBackground from CronJob");
				Common.registerBackground(this);
				myStopSelf();
			}
			else {

                // updateDeviceToken
                final String GCMRegIDonServer = C.settings.getString("GCMRegIDonServer",""); // 自己記錄過 已經 update 去server 的 gcmID
                // Logged-in users are checked against GCMRegIDonServer, and guests against this
                // second key, so each mode tracks its own upload separately.
                final String GCMRegIDonServerUserID = C.settings.getString("GCMRegIDonServerUserID",""); // 自己記錄過 已經 update 去server 的 gcmID
                final String gcmID = Common.getGCMRegistrationId(mContext);

                if (Common.isLogin()) { // login
                    // Example: if the recorded value is "abc" and the current id is "abc", nothing
                    // is posted and the service stops; any difference, including an empty record,
                    // triggers the post.
                    if (!gcmID.equals(GCMRegIDonServer)) {
                        MyRequestParams params = new MyRequestParams();
                        params.put("device_token" 		, gcmID);
                        params.put("device_type"		, "a");
                        params.put("device_model" 		, Build.MODEL);
                        params.put("device_os_version" 	, Common.getOSVersionAll());
                        params.put("carrier" 			, Common.getCarrier(C.applicationContext));
                        MyAsyncHttpClient.post("/drivership/updateDeviceToken/", params, new MyAsyncHttpResponseHandler(this){
                            @Override
                            public void onSuccess(String responseString) {
                                super.onSuccess(responseString);
                                try {
                                    Gson gson 				= new Gson();
                                    // If parsing throws or result is false, the record is not
                                    // updated, so the next run posts again.
                                    SimpleResultJSON result = gson.fromJson(responseString, SimpleResultJSON.class);

                                    if (result.result) {
                                        C.editor.putString("GCMRegIDonServer", gcmID);
                                        C.editor.commit();
                                    }
                                }
                                catch (Exception ignored) { }
                            }
                            @Override
                            public void onFailure(Throwable error, String content) { }
                            @Override
                            public void onFinish() {
                                super.onFinish();
                                // onFinish follows both success and failure, so the service stops
                                // whatever the outcome.
                                myStopSelf();
                            }
                        });
                    }
                    else { // 已經 done 過 ... STOP self
                        myStopSelf();
                    }
                }
                else { // guest
                    // Reloads the shared static credentials from settings before deciding whether
                    // a guest upload is possible.
                    C.userID = C.settings.getLong("userID", -1);
                    C.userToken = C.settings.getString("userToken","");
                    // Uploads need both a nonzero user id and a non-empty token; otherwise only
                    // the version fetch runs.
                    if (C.userID != 0 && !TextUtils.isEmpty(C.userToken)) {
                        if (!gcmID.equals(GCMRegIDonServerUserID)) {
                            MyRequestParams params = new MyRequestParams();
                            params.put("device_token" 		, gcmID);
                            params.put("device_type"		, "a");
                            params.put("device_model" 		, Build.MODEL);
                            params.put("device_os_version" 	, Common.getOSVersionAll());
                            params.put("carrier" 			, Common.getCarrier(C.applicationContext));
                            MyAsyncHttpClient.post("/drivership/updateDeviceToken/", params, new MyAsyncHttpResponseHandler(this){
                                @Override
                                public void onSuccess(String responseString) {
                                    super.onSuccess(responseString);
                                    try {
                                        Gson gson 				= new Gson();
                                        SimpleResultJSON result = gson.fromJson(responseString, SimpleResultJSON.class);

                                        if (result.result) {
                                            C.editor.putString("GCMRegIDonServerUserID", gcmID);
                                            C.editor.commit();
                                        }
                                    }
                                    catch (Exception ignored) { }
                                }
                                @Override
                                public void onFailure(Throwable error, String content) {}
                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    myStopSelf();
                                }
                            });
                        }
                        else { // 已經 done 過 ... STOP self
                            myStopSelf();
                        }
                    }
                    else {
                        Common.getVersion(mContext);
                        myStopSelf();
                    }
                }

			}
		}
		else {
			myStopSelf();
		}
	}

	@Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        try {
            // The wake lock may be null if onCreate failed to create it; the catch absorbs that
            // case.
            this.wakeLock.release();
        } catch (Exception ignored) { }
    }

    private void myStopSelf() {
        stopSelf();
    }
}
