/*
 * A started service that, for a set duration, listens to the GPS and/or network location provider
 * chosen by the configured provider setting and posts the latest fix for each provider to a server
 * at a fixed interval. Each provider has its own listener object holding its last location, the
 * elapsedRealtime of that fix and a reverse-geocoded address. A CountDownTimer built in
 * onStartCommand drives the posting: each tick calls sendLocation for every enabled provider whose
 * fix time differs from the last one posted. When the timer runs out the service stops itself, and
 * onDestroy cancels the timer, removes both listeners and releases the partial wake lock taken in
 * onCreate, which keeps the CPU running for the whole period.
 */
package com.dranodex.hktaxidriver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

public class AlwaysTrackLocationService extends Service {
    private static String TAG = "AlwaysTrackLocationService";
	private static LocationManager mLocationManager = null;
    CountDownTimer timer = null; 
    private long gpsLastPostFixTime;
    private long networkLastPostFixTime;
    
    private PowerManager.WakeLock wakeLock;
    
    /**
     * Wall-clock seconds at creation and at the latest start command; static, so they outlive the
     * instance.
     */
    private static long onCreateTime;
 	private static long onStartCommandTime;
    
	/**
	 * Per-provider state read by sendLocation; every callback here runs on the main thread, so no
	 * locking is used.
	 */
	private class LocationListener implements android.location.LocationListener
    {
    	/**
    	 * elapsedRealtime in ms of the latest fix, starting at construction time so the first tick
    	 * already differs from a last-posted time of 0.
    	 */
    	long mLastFixTime = -1;
        Location mLastLocation;
        String mLastAddress="";
        String mProvider;
        
        public LocationListener(String provider)
        {
        	Log.i(TAG, "LocationListener " + provider);
            mLastLocation = new Location(provider);
            mProvider = provider;
            mLastFixTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onLocationChanged(Location location)
        {
        	Log.i(C.TAG, "onLocationChanged["+mProvider+"]: " + location);

            mLastLocation.set(location);
            mLastFixTime = SystemClock.elapsedRealtime();
            // Resolve the address in the background; the last one is sent with the next post
            AsyncTask<Location,Void,String> getAddressTask = new AsyncTask<Location,Void,String>(){
				
				@Override
				protected String doInBackground(Location... params) {
					// Kept when the geocoder call throws, so a post always carries some address
					// text.
					String tmp = "Can't get Address!";
					try {
					tmp = Common.getAddress(getApplicationContext(),params[0].getLatitude(), params[0].getLongitude());
					}catch(Exception e){ }
					return tmp;
				}
				
				@Override
				protected void onPostExecute(String result){
					// Runs on the main thread, the same thread the timer reads mLastAddress on.
					mLastAddress = result;
				}
				
			};
			getAddressTask.execute(location);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        	Log.i(TAG, "onProviderDisabled: " + provider);            
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        	Log.i(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        	Log.i(TAG, "onStatusChanged: " + provider);
        }
    }
    /**
     * Index 0 must be GPS and index 1 network; onStartCommand and onTick address them by these
     * positions.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
        new LocationListener("gps"),
        new LocationListener("network")
    };
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			
		Log.i(TAG,"onStartCommand");
		
		super.onStartCommand(intent, flags, startId);
		onStartCommandTime = System.currentTimeMillis()/1000;
		
		initializeLocationManager();
		
		 try {
		        // The provider setting is matched case-insensitively; "both" registers GPS and
		        // network.
		        if((C.AlwaysTrackPositionProvider.equalsIgnoreCase("both")||C.AlwaysTrackPositionProvider.equalsIgnoreCase("gps"))
		        		&& Common.hasGPSProvider(getApplicationContext()) 
		        		&& Common.isGPSProviderEnabled(getApplicationContext()) ){
		            mLocationManager.requestLocationUpdates(
		                    LocationManager.GPS_PROVIDER, C.AlwaysTrackPositionMinTime, C.AlwaysTrackPositionMinDistance,
		                    mLocationListeners[0]);
		            // Seeds the listener with the last known position so the first post has
		            // coordinates before any new fix; mLastFixTime is left alone, so time_ago
		            // counts from listener creation.
		            Location lastGps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		            if (lastGps != null)
		            	mLocationListeners[0].mLastLocation = lastGps;
		        }
		        if((C.AlwaysTrackPositionProvider.equalsIgnoreCase("both")||C.AlwaysTrackPositionProvider.equalsIgnoreCase("network"))
		        		&& Common.hasNetworkProvider(getApplicationContext()) 
		        		&& Common.isNetworkProviderEnabled(getApplicationContext()) ){
		            mLocationManager.requestLocationUpdates(
		                    LocationManager.NETWORK_PROVIDER, C.AlwaysTrackPositionMinTime, C.AlwaysTrackPositionMinDistance,
		                    mLocationListeners[1]);
		            Location lastNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		            if (lastNetwork != null)
		            	mLocationListeners[1].mLastLocation = lastNetwork;
		        }
		    } catch (SecurityException ex) {
		        Log.i(TAG, "fail to request location update, ignore", ex);
		    } catch (IllegalArgumentException ex) {
		        Log.i(TAG, "network provider does not exist, " + ex.getMessage());
		    }
		    catch (Exception e){ }
		    
		    // Each start command restarts the full duration, and without this cancel two timers
		    // would post side by side.
		    if(timer!=null)
		    	timer.cancel();
		    
		    // Ticks about once per post interval until the duration ends; for example 600000 ms
		    // with 60000 ms gives about ten rounds of posts per enabled provider.
		    timer = new CountDownTimer(C.AlwaysTrackPositionDuration, C.AlwaysTrackPositionPostInterval) {

				@Override
				public void onTick(long millisUntilFinished) {
					{
				        if((C.AlwaysTrackPositionProvider.equalsIgnoreCase("both")||C.AlwaysTrackPositionProvider.equalsIgnoreCase("gps"))
				        		&& Common.hasGPSProvider(getApplicationContext()) 
				        		&& Common.isGPSProviderEnabled(getApplicationContext()) ){
				        	// Posts only when a new fix has come in since the last finished post
				        	// for this provider.
				        	if( mLocationListeners[0].mLastFixTime!=gpsLastPostFixTime){
				        		sendLocation(mLocationListeners[0]);
				        	}else{
				        		Log.v(TAG,"gpsLastPostFixTime same, not sendLocation");
    
				        	}
				        }
				        if((C.AlwaysTrackPositionProvider.equalsIgnoreCase("both")||C.AlwaysTrackPositionProvider.equalsIgnoreCase("network"))
				        		&& Common.hasNetworkProvider(getApplicationContext()) 
				        		&& Common.isNetworkProviderEnabled(getApplicationContext()) ){
				        	if( mLocationListeners[1].mLastFixTime!=networkLastPostFixTime){
				        		sendLocation(mLocationListeners[1]);
				        	}else{
				        		Log.v(TAG,"networkLastPostFixTime same, not sendLocation");
				        	}
				        }
					}
				}

				@Override
				public void onFinish() {
					Log.v(TAG,"CountDowntimer onFinish");
					// Ending the duration stops the service, and onDestroy does the cleanup.
					myStopSelf();
				}
             	
    
            };
            timer.start();
		    
		    // If the system kills the service it may recreate it and call this again; the intent
		    // is not read, so a null intent makes no difference.
		    return START_STICKY;
    
	}
	  @Override
	  public void onCreate() {
	    	Log.i(TAG,"onCreate");
	    	onCreateTime = System.currentTimeMillis()/1000;
	    	try{
		    	// If this fails wakeLock stays null, and the release in onDestroy throws into its
		    	// empty catch.
		    	PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
			    wakeLock.acquire();
	    	}
	    	catch (Exception e){ }
	  }
	  @Override
	  public void onDestroy() {
	    	Log.i(TAG,"onDestroy");
	        super.onDestroy();
	        try{
	        	 wakeLock.release();
	        }catch(Exception e){ }
	        if(timer!=null)
	        	timer.cancel();
	        if (mLocationManager != null) {
	            // Both listeners are removed even if only one was registered; any failure is
	            // logged and skipped.
	            for (int i = 0; i < mLocationListeners.length; i++) {
	                try {
	                    mLocationManager.removeUpdates(mLocationListeners[i]);
	                } catch (Exception ex) {
	                    Log.i(TAG, "fail to remove location listners, ignore", ex);
	                }
	            }
	        }
	  }

   
    /**
     * The manager is kept in a static field, so it is fetched once and shared by later instances.
     */
    private void initializeLocationManager() {
    	Log.i(TAG, "initializeLocationManager");
        if (mLocationManager == null) {
        	mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
	
	/**
	 * Builds the post from the listener's stored fix; for a fix 30 s old, time_ago and
	 * new_time_ago both send "30000" (ms).
	 */
	private void sendLocation(final LocationListener locationListener){
		MyRequestParams params = new MyRequestParams();
		params.put("lat", Double.toString(locationListener.mLastLocation.getLatitude()));
        params.put("lng", Double.toString(locationListener.mLastLocation.getLongitude()));
        if( locationListener.mLastLocation.hasAccuracy())
        	params.put("accuracy", Double.toString(locationListener.mLastLocation.getAccuracy()));
        else
        	params.put("accuracy", "-1");
        params.put("address",locationListener.mLastAddress);
        params.put("time_ago", Long.toString(SystemClock.elapsedRealtime() - locationListener.mLastFixTime));  
        params.put("new_time_ago", Long.toString(SystemClock.elapsedRealtime() - locationListener.mLastFixTime)); 
        params.put("provider", locationListener.mProvider);
        if (C.isActivityVisible())
        {
        	params.put("is_foreground", "1");
        } else
        {
        	params.put("is_foreground", "0");
        }
        
        try{
	    	PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
	    	params.put("version", Integer.toString(pinfo.versionCode));
	    }catch(Exception e){ params.put("version", "err");}
        
        // Captured before the asynchronous post, so onFinish records the fix that was actually
        // sent even if a newer one arrives meanwhile.
        final long postFixTime = locationListener.mLastFixTime;
        MyAsyncHttpClient.post (C.AlwaysTrackPositionReturnPath, params, new AsyncHttpResponseHandler() {

        		@Override
        		public void onFinish() {
        			super.onFinish();
        			// Remember which fix was posted so the same one is not sent again; a fix that
        			// came in while the post was in flight is still to be sent
        			if( locationListener.mProvider.equalsIgnoreCase("gps"))
        				gpsLastPostFixTime = postFixTime;
        			else
        				networkLastPostFixTime = postFixTime;
        			
        			
        		}
        });
		
	}

    private void myStopSelf() {
    	stopSelf();
        
		
	}


}
