/*
 * Reports the device's position once per start to the server's location log, then stops itself.
 * onStartCommand picks the GPS or network provider from the intent's "provider" extra, registers
 * the matching listener and caches that provider's last known fix. The first fix that arrives is
 * reverse-geocoded and posted through sendLocation. A failed registration or a disabled provider
 * posts a zeroed report instead, and a 20 s timer posts the cached fix if nothing has finished by
 * then. When a post completes, its handler marks the report sent and stops the service; onDestroy
 * then releases the wake lock, cancels the timer and removes the listeners.
 */
package com.dranodex.hktaxidriver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationService extends Service {
	private static final String TAG = "LocationService";
	/**
	 * Minimum time between updates in milliseconds; the next constant is the minimum distance in
	 * metres. Both are passed to requestLocationUpdates.
	 */
	private static final int LOCATION_INTERVAL = 1000;
	private static final float LOCATION_DISTANCE = 1;

	/**
	 * Creation time in whole seconds since the epoch, set in onCreate and compared in
	 * onStartCommand; being static, it is shared by every instance in the process.
	 */
	private static long onCreateTime;

	/**
	 * Index 0 serves the GPS provider and index 1 the network provider; onStartCommand registers
	 * only one of them, while onDestroy removes both.
	 */
	LocationListener[] mLocationListeners = new LocationListener[] {
			new LocationListener("gps"), new LocationListener("network")
			};

	/**
	 * Static and filled lazily by initializeLocationManager, so one manager is kept for the life
	 * of the process.
	 */
	private static LocationManager mLocationManager = null;
	/**
	 * Replaced on every start; the static GetAddress reads it, so it must be set by onStartCommand
	 * before any address lookup.
	 */
	private static Geocoder geocoder = null;
	CountDownTimer timer;

	/**
	 * Cached fix taken from getLastKnownLocation at registration, possibly null; only the timer
	 * reads it.
	 */
	private Location lastLocation;
	/**
	 * Set by the HTTP handler when a post finishes, whether it succeeded or failed; the timer
	 * checks it.
	 */
	private boolean isLocationSent = false;

	/**
	 * Keeps the latest fix from its provider and turns the first one into a report.
	 */
	private class LocationListener implements android.location.LocationListener {
		Location mLastLocation;
		String mProvider;

		/**
		 * Starts with an empty Location tagged with the provider name; onStartCommand may
		 * overwrite it with the cached fix.
		 */
		public LocationListener(String provider) {
			Log.i(TAG, "LocationListener " + provider);
			mLastLocation = new Location(provider);
			mProvider = provider;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location == null)
				return;
			// getLastKnownLocation replaces this field with null at registration when the
			// provider has no cached fix.
			if (mLastLocation == null)
				mLastLocation = new Location(mProvider);
			Log.i(TAG, "onLocationChanged[" + mProvider + "]: " + location);
			mLastLocation.set(location);

			// GetAddress returns a fixed fallback text instead of throwing when the geocoder fails
			// with an IOException.
			String address = GetAddress(location.getLatitude(), location.getLongitude());
			Log.i(TAG, address);

			sendLocation(Double.toString(location.getLatitude()),
					Double.toString(location.getLongitude()),
					Double.toString(location.getAccuracy()),
					address,
					location);
			// One report per start: later fixes would only post it again while the reply is awaited.
			mLocationManager.removeUpdates(this);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i(TAG, "onProviderDisabled: " + provider);
			// A disabled provider yields a report with zero coordinates, the "-1" defaults and an
			// empty address.
			sendLocation("0", "0", "0", "", null);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i(TAG, "onProviderEnabled: " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i(TAG, "onStatusChanged: " + provider);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		super.onStartCommand(intent, flags, startId);

		// Times are in seconds: created at 1000 and started at 1101 gives 101 > 100, so a stop is
		// requested; the rest of the method still runs.
		if ((System.currentTimeMillis() / 1000) - onCreateTime > 100) {
			Log.i(TAG, "onCreateTime too long ago, myStopSelf() now");
			myStopSelf();
		}

		// extract data from Intent
		String provider = "wifi";
			// A null intent or missing extras throws here and leaves "wifi"; a bundle without
			// "provider" yields null, which makes the equalsIgnoreCase call below throw.
			try {
				Bundle bundle = intent.getExtras();
				provider = bundle.getString("provider");
			} catch (Exception e) {
			}

		// The manager must exist before the registration below.
		initializeLocationManager();
		geocoder = new Geocoder(this, Locale.TRADITIONAL_CHINESE);

		// need to determine if sending empty location
		boolean sendEmptyLocation = true;

		// Any value other than "gps", in any case, selects the network provider: "GPS" registers
		// index 0 and "wifi" registers index 1. A null provider falls into the last catch, so
		// sendEmptyLocation stays true.
		try {
			if (provider.equalsIgnoreCase("gps")) {
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, LOCATION_INTERVAL,
						LOCATION_DISTANCE, mLocationListeners[0]);
				// getLastKnownLocation may return null when no fix is cached; lastLocation is then
				// null and the timer can only stop the service.
				mLocationListeners[0].mLastLocation = mLocationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				lastLocation = mLocationListeners[0].mLastLocation;
			} else {
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL,
						LOCATION_DISTANCE, mLocationListeners[1]);
				mLocationListeners[1].mLastLocation = mLocationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				lastLocation = mLocationListeners[1].mLastLocation;
			}
			// Reached only when registration succeeded; each catch below leaves the flag true.
			sendEmptyLocation = false;
		} catch (SecurityException ex) {
			Log.i(TAG, "fail to request location update, ignore", ex);
		} catch (IllegalArgumentException ex) {
			Log.i(TAG, "network provider does not exist, " + ex.getMessage());
		} catch (Exception e) {}

		Log.i(TAG, "sendEmptyLocation = " + sendEmptyLocation);
		if (sendEmptyLocation) {
			// Posts a zeroed report; its completion handler stops the service.
			sendLocation("0", "0", "0", "", null);
		}
		// Runs 20 s with a no-op tick. If no report has finished and a cached fix exists, that fix
		// is sent. Otherwise the service stops. A start before then replaces the running timer.
		if (timer != null) {
			timer.cancel();
		}
		timer = new CountDownTimer(20000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				Log.v(TAG, "CountDowntimer onFinish");
				try {
					// lastLocation is the fix cached at registration, not any later update from
					// the listener.
					if (isLocationSent == false && lastLocation != null) {
						Log.i(TAG, "send last location");
						String address = GetAddress(
									lastLocation.getLatitude(),
									lastLocation.getLongitude()
									);
						Log.i(TAG, address);

						sendLocation(Double.toString(lastLocation.getLatitude()),
								Double.toString(lastLocation.getLongitude()),
								Double.toString(lastLocation.getAccuracy()),
								address,
								lastLocation);
					} else {
						// stop the service now
						myStopSelf();
					}
				} catch (Exception e) {
					// stop the service now
					myStopSelf();
				}
			}
		};
		timer.start();

		// START_STICKY asks the system to recreate the service after it is killed; such a restart
		// may pass a null intent, which falls back to the network provider above.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		onCreateTime = System.currentTimeMillis() / 1000;

		try {
			// A partial wake lock keeps the CPU running while the service waits for a fix and the
			// HTTP reply; it is released in onDestroy. A failure here is ignored and leaves
			// wakeLock null.
			PowerManager mgr = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
	        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
	        wakeLock.acquire();
        } catch (Exception e) {}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();

		try {
			// If acquisition failed, wakeLock is null and the resulting exception is swallowed.
			wakeLock.release();
		} catch (Exception e) {}

		// Cancelling keeps onFinish from posting or stopping after the service is gone.
		if (timer != null) {
			timer.cancel();
		}

		if (mLocationManager != null) {
			// Both listeners are removed although only one was registered; each removal has its
			// own try, so one failure does not skip the other.
			for (int i = 0; i < mLocationListeners.length; i++) {
				try {
					mLocationManager.removeUpdates(mLocationListeners[i]);
				} catch (Exception ex) {
					Log.i(TAG,
							"fail to remove location listners, ignore", ex);
				}
			}
		}
	}

	private void initializeLocationManager() {
		Log.i(TAG, "initializeLocationManager");
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getApplicationContext()
					.getSystemService(Context.LOCATION_SERVICE);
		}
	}

	private PowerManager.WakeLock wakeLock;

	/**
	 * The coordinate fields sent come from the Location object through putLocationInParam; a null
	 * location sends its defaults.
	 */
	private void sendLocation(String lat, String lon, String accuracy, String address, Location location) {
		MyRequestParams params = new MyRequestParams();
		params = putLocationInParam(params, location);
		// Overwrites the empty address default set by putLocationInParam.
		params.put("address", address);
		if (C.isActivityVisible()) {
			params.put("is_foreground", "1");
		} else {
			params.put("is_foreground", "0");
		}
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			params.put("version", Integer.toString(pinfo.versionCode));
		} catch (Exception e) {
			params.put("version", "err");
		}
		MyAsyncHttpClient.post("/log/driver/logLocation/", params,
				new AsyncHttpResponseHandler() {
					// In the loopj client onFinish runs after either onSuccess or onFailure, so
					// any completed post, even a failed one, marks the report sent and stops the
					// service.
					@Override
					public void onFinish() {
						super.onFinish();

						isLocationSent = true;
						Log.i(TAG, "/log/driver/logLocation/ onFinish");

						// stop the service
						myStopSelf();
					}
				});
	}

	static private String GetAddress(double Latitude, double Longitude) {
		String ret;
		List<Address> addresses;
		try {
			addresses = geocoder.getFromLocation(Latitude, Longitude, 1);
			if (addresses != null && addresses.size() > 0) {
				Address returnedAddress = addresses.get(0);
				StringBuilder strReturnedAddress = new StringBuilder("");
				for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
					strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(" ");
				}
				ret = strReturnedAddress.toString();
			} else {
				ret = "No Address returned!";
			}
		} catch (IOException e) {
			e.printStackTrace();
			ret = "Can't get Address!";
		}
		return ret;
	}

	private void myStopSelf() {
		stopSelf();
	}

	private MyRequestParams putLocationInParam(MyRequestParams params, Location location) {
		/*
         Defaults are sent when the location is missing or unusable.
         @nanotime_ago: age of the fix, measured on the elapsed-realtime
                        clock since boot (Location.getElapsedRealtimeNanos()).
         */
		params.put("lat", "0");
		params.put("lng", "0");
		params.put("accuracy", "0");
		params.put("bearing", "-1");
		params.put("altitude", "-1");
		params.put("speed", "-1");
		params.put("address", "");
		params.put("nanotime_ago", "-1");
		// Only a latitude above zero counts as usable: 22.3 fills the fields, while 0.0 or any
		// southern latitude keeps the defaults. Accuracy, bearing, altitude and speed each keep
		// their default unless the fix carries that value.
		if (location != null) {
			try {
				if (location.getLatitude() > 0) {
					params.put("lat", Double.toString(location.getLatitude()));
					params.put("lng", Double.toString(location.getLongitude()));
					if (location.hasAccuracy()) {
						params.put("accuracy",
								Double.toString(location.getAccuracy()));
					}
					if (location.hasBearing()) {
						params.put("bearing",
								Double.toString(location.getBearing()));
					}
					if (location.hasAltitude()) {
						params.put("altitude",
								Double.toString(location.getAltitude()));
					}
					if (location.hasSpeed()) {
						params.put("speed",
								Double.toString(location.getSpeed()));
					}
				}
			} catch (Exception e) {
				// Restores every default if a getter throws midway, so a partly filled set is not
				// sent.
				params.put("lat", "0");
				params.put("lng", "0");
				params.put("accuracy", "0");
				params.put("bearing", "-1");
				params.put("altitude", "-1");
				params.put("speed", "-1");
				params.put("address", "");
				params.put("nanotime_ago", "-1");
				}
		}
		// On API 17 and later the age is sent even when the latitude was rejected: now
		// 5,000,000,000 ns and fix 3,000,000,000 ns give "2000000000", two seconds. A null
		// location throws here and keeps "-1".
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				params.put(
						"nanotime_ago",
						Long.toString(SystemClock.elapsedRealtimeNanos()
								- location.getElapsedRealtimeNanos()));
			}
		} catch (Exception e) {}
		return params;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
