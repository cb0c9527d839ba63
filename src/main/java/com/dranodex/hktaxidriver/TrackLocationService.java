/*
 * Runs a started service that, for a set duration, listens for GPS and/or network location fixes
 * and posts the latest fix to a server at a fixed interval. onCreate takes a partial wake lock,
 * which is held until onDestroy. onStartCommand registers a listener for each provider chosen by
 * C.TrackPosAfterPickProvider ("both", "gps" or "network"). It then starts a CountDownTimer: each
 * tick calls sendLocation for a listener whose fix time differs from the one last posted, and the
 * finish stops the service. Each listener keeps its latest fix, the fix time and a
 * reverse-geocoded address. sendLocation reads these and records the posted fix time once the
 * request completes.
 */
package com.dranodex.hktaxidriver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

public class TrackLocationService extends Service {
	private static String TAG = "TrackLocationService";
	
	/**
	 * Point at the same objects as mLocationListeners[0] and [1], assigned only when that provider
	 * is registered.
	 */
	public static LocationListener gpsLocationListener;
	public static LocationListener networkLocationListener;
	
	/**
	 * Fix times (elapsedRealtime ms) of the last posted GPS and network fixes, compared on every
	 * tick against each listener's mLastFixTime; both start at 0.
	 */
	private long gpsLastPostFixTime;
	private long networkLastPostFixTime;
	
	/**
	 * Static, so it is looked up once per process and reused by later service instances.
	 */
	private static LocationManager mLocationManager = null;
	
	private PowerManager.WakeLock wakeLock;
	/**
	 * At most one timer runs at a time; each start command cancels the previous one and starts a
	 * new one.
	 */
	CountDownTimer timer = null;
	
	private static long onCreateTime;
	private static long onStartCommandTime;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.i(TAG, "onStartCommand");
    	super.onStartCommand(intent, flags, startId);
    	onStartCommandTime = System.currentTimeMillis() / 1000;
    	
        // Must run first, because every call below uses the manager.
        initializeLocationManager();
        
		// GPS and network share one try block, so an exception while registering GPS also skips
		// network registration.
		try {
			if (C.TrackPosAfterPickProvider.equalsIgnoreCase("both") || C.TrackPosAfterPickProvider.equalsIgnoreCase("gps")) {
				if (Common.hasGPSProvider(getApplicationContext()) && Common.isGPSProviderEnabled(getApplicationContext())) {
	        		gpsLocationListener = mLocationListeners[0]; 
	        		// Calling this again with the same listener replaces its earlier parameters,
	        		// so repeated start commands do not stack registrations.
	        		mLocationManager.requestLocationUpdates(
	        				LocationManager.GPS_PROVIDER,
	        				C.TrackPosAfterPickMinTime,
	        				C.TrackPosAfterPickMinDistance,
	        				mLocationListeners[0]);
	        		
	        		if (mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
	            		// Seeds the listener with the cached fix so the first post can carry a
	            		// real position before any new update arrives.
	            		mLocationListeners[0].mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	            	}
	        	}
			}
			
        	if (C.TrackPosAfterPickProvider.equalsIgnoreCase("both") || C.TrackPosAfterPickProvider.equalsIgnoreCase("network")) {
        		if (Common.hasNetworkProvider(getApplicationContext()) && Common.isNetworkProviderEnabled(getApplicationContext())) {
	        		networkLocationListener = mLocationListeners[1];
	        		mLocationManager.requestLocationUpdates(
	        				LocationManager.NETWORK_PROVIDER,
	        				C.TrackPosAfterPickMinTime,
	        				C.TrackPosAfterPickMinDistance, 
	        				mLocationListeners[1]);
	        		
	        		if (mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
	                	mLocationListeners[1].mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                }
	        	}
        	}
        	
        }catch (SecurityException ex) {
            // Thrown when location permission is not granted.
            Log.i(TAG, "fail to request location update, ignore", ex);
        }catch (IllegalArgumentException ex) {
            // Thrown when the provider does not exist on the device.
            Log.i(TAG, "network provider does not exist, " + ex.getMessage());
        }catch (Exception e) {
        	
        }
        
        if (timer != null) {
        	timer.cancel();
        }
        
    	// Restarts the full duration on every start command. For example, a duration of 600000 ms
    	// and an interval of 30000 ms gives about twenty ticks, and so at most about twenty posts
    	// per provider.
    	timer = new CountDownTimer(C.TrackPosAfterPickDuration, C.TrackPosAfterPickPostInterval) {
    	    public void onTick(long millisUntilFinished) {
    	    	if ((C.TrackPosAfterPickProvider.equalsIgnoreCase("both") || C.TrackPosAfterPickProvider.equalsIgnoreCase("gps"))) {
    	    		// The provider checks are repeated on every tick, so a provider turned off
    	    		// mid-run stops posting until it is turned on again.
    	    		if (Common.hasGPSProvider(getApplicationContext()) && Common.isGPSProviderEnabled(getApplicationContext())) {
    	    		// Skips the post when no new fix has arrived since the last completed post.
    	    		if (mLocationListeners[0].mLastFixTime != gpsLastPostFixTime) {
	    	    		sendLocation(mLocationListeners[0]);
    	    		}else {
    	    			Log.v(TAG, "gpsLastPostFixTime same, not sendLocation");
    	    		}
    	    		}
    	    	}
    	    	
    	    	if ((C.TrackPosAfterPickProvider.equalsIgnoreCase("both") || C.TrackPosAfterPickProvider.equalsIgnoreCase("network"))) {
	    	    	if (Common.hasNetworkProvider(getApplicationContext()) && Common.isNetworkProviderEnabled(getApplicationContext())) {
	    	    		if (mLocationListeners[1].mLastFixTime != networkLastPostFixTime) {
	    	    			sendLocation(mLocationListeners[1]);
	    	    		}else {
	    	    			Log.v(TAG, "networkLastPostFixTime same, not sendLocation");
	    	    		}
	    	    	}
    	    	}
    	    	
    	    }
    	    public void onFinish() {
	        	Log.v(TAG, "CountDowntimer onFinish");
	        	// stopSelf leads to onDestroy, which releases the wake lock and removes the
	        	// listeners.
	        	myStopSelf();
    	    }
    	}.start();
        
        // If the system kills the service, it restarts it and calls this method again, possibly
        // with a null intent, which this method never reads.
        return START_STICKY;
    }
    
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        onCreateTime = System.currentTimeMillis() / 1000;
    	
        try {
        	PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        	// A partial wake lock keeps the CPU running with the screen off, so timer ticks and
        	// posts continue.
        	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        	wakeLock.acquire();
        }catch (Exception e) {
        	
        }
    }
    
    @Override
    public void onDestroy() {
    	Log.i(TAG, "onDestroy");
		super.onDestroy();
		
		try {
		// Wrapped in try because acquisition in onCreate may have failed and left wakeLock null.
		wakeLock.release();
		}catch (Exception e) {}
		
		if (timer != null) {
			timer.cancel();
		}
		
		if (mLocationManager != null) {
			// Removes both listeners even if one was never registered; failures are logged and
			// ignored.
			for (int i = 0; i < mLocationListeners.length; i++) {
				try {
					mLocationManager.removeUpdates(mLocationListeners[i]);
				} catch (Exception ex) {
					Log.i(TAG, "fail to remove location listners, ignore", ex);
				}
			}
		}
    }

    private void initializeLocationManager() {
		Log.i(TAG, "initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
    
    /**
     * Index 0 is GPS and index 1 is network; onStartCommand and onTick depend on this order.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
    		new LocationListener(LocationManager.GPS_PROVIDER),
    		new LocationListener(LocationManager.NETWORK_PROVIDER)
    };
    
    /**
     * Holds the state that sendLocation reads: the latest fix, its time and the address looked up
     * for it.
     */
    class LocationListener implements android.location.LocationListener {
    	String mProvider;
    	Location mLastLocation;
    	long mLastFixTime = -1;
    	String mLastAddress = "";
    	public LocationListener(String provider) {
    		Log.i(TAG, "LocationListener " + provider);
    		mLastLocation = new Location(provider);
    		mProvider = provider;
    		// Starts at construction time rather than -1, so it differs from the initial post time
    		// of 0.
    		mLastFixTime = SystemClock.elapsedRealtime();
    	}
    	
    	@Override
    	public void onLocationChanged(final Location location) {
    		if (location != null && mLastLocation != null) {
    			Log.i(C.TAG, "onLocationChanged[" + mProvider + "]: " + location);
    			// Copies into the existing Location rather than replacing it, so the object
    			// sendLocation reads stays the same.
    			mLastLocation.set(location);
    			// Measured in elapsedRealtime ms, which is monotonic since boot, so time_ago is
    			// not affected by wall-clock changes.
    			mLastFixTime = SystemClock.elapsedRealtime();
	        	// The address is resolved off the main thread and stored later, so a post made in
	        	// between carries the address of the previous fix.
	        	new AsyncTask<Location, Void, String>() {
	        		@Override
	        		protected String doInBackground(Location... locations) {
	        			String address = "Can't get Address!";
	        			try {
	        			address = Common.getAddress(getApplicationContext(), locations[0].getLatitude(), locations[0].getLongitude());
	        			}catch (Exception e) {}
	        			return address;
	        		}
	        	
	        		@Override
	        		protected void onPostExecute(String address) {
	        			mLastAddress = address;
	        		}
	        	}.execute(location);
    		}
    	}
    	
    	@Override
    	public void onProviderDisabled(String provider) {
    		Log.i(TAG, "onProviderDisabled: " + provider);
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
      
    /**
     * Builds the request from the listener's current state and posts it to
     * C.TrackPosAfterPickReturnPath.
     */
    private void sendLocation(final LocationListener listener) {
    	MyRequestParams params = new MyRequestParams();
        try
        {
        	params.put("lat", Double.toString(listener.mLastLocation.getLatitude()));
        	params.put("lng", Double.toString(listener.mLastLocation.getLongitude()));
        	// Any optional value that the fix lacks is sent as "-1".
        	if (listener.mLastLocation.hasAccuracy()) {
        		params.put("accuracy", Double.toString(listener.mLastLocation.getAccuracy()));
        	}else {
        		params.put("accuracy", "-1");
        	}
        	
        	if (listener.mLastLocation.hasBearing()) {
        		params.put("bearing", Double.toString(listener.mLastLocation.getBearing()));
        	}else {
        		params.put("bearing", "-1");
        	}
        	
        	if (listener.mLastLocation.hasAltitude()) {
        		params.put("altitude", Double.toString(listener.mLastLocation.getAltitude()));
        	}else {
        		params.put("altitude", "-1");
        	}
        	
        	if (listener.mLastLocation.hasSpeed()) {
        		params.put("speed", Double.toString(listener.mLastLocation.getSpeed()));	
        	}else {
        		params.put("speed", "-1");
        	}
        	
        	
        	params.put("address", listener.mLastAddress);
        	params.put("time_ago", Long.toString(SystemClock.elapsedRealtime() - listener.mLastFixTime));
        	// Carries the same value as time_ago.
        	params.put("new_time_ago", Long.toString(SystemClock.elapsedRealtime() - listener.mLastFixTime));
        }catch (Exception e) {
        	// If reading the fix throws, it posts zero coordinates with placeholder values instead
        	// of skipping the post.
        	params.put("lat", "0");
        	params.put("lng", "0");
        	params.put("accuracy", "0");
        	params.put("bearing", "-1");
        	params.put("altitude", "-1");
        	params.put("speed", "-1");
        	params.put("address", "");
        	params.put("time_ago", "-1");
        	params.put("new_time_ago", "-1");
        }
        params.put("provider", listener.mProvider);
        
        if (C.isActivityVisible()) {
        	params.put("is_foreground", "1");
        }else {
        	params.put("is_foreground", "0");
        }

        try {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    	// elapsedRealtimeNanos and getElapsedRealtimeNanos need API 17, so older devices
		    	// omit this field.
		    	params.put("nanotime_ago", Long.toString(SystemClock.elapsedRealtimeNanos() - listener.mLastLocation.getElapsedRealtimeNanos()));
		    }
        }catch (Exception e) {
        	
        }

        try {
        	PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionNumber = pinfo.versionCode;
            params.put("version", Integer.toString(versionNumber));
        }catch (Exception e) {
        	params.put("version", "err");
        }
        
        // onFinish runs after success and after failure. A failed post still marks the fix as
        // sent, so it is not retried until a newer fix arrives. The fix is the one sent here, not
        // one that came in while the post was in flight.
        final long postFixTime = listener.mLastFixTime;
        MyAsyncHttpClient.post(C.TrackPosAfterPickReturnPath, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				// "gps" is the value of LocationManager.GPS_PROVIDER; every other provider updates
				// the network time.
				if (listener.mProvider.equalsIgnoreCase("gps")) {
					gpsLastPostFixTime = postFixTime;
				}else {
					networkLastPostFixTime = postFixTime;
				}
			}
		});
    }
    
    private void myStopSelf() {
    	stopSelf();
    }
  }
