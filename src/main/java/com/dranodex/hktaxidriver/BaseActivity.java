/*
 * A base class for activities that applies the orientation setting on create and again on every
 * resume: portrait when "portraitDisplay" is set, otherwise landscape, or sensor landscape on
 * Gingerbread and later. On resume it also clears the "leaveForNavTS" preference and reports the
 * app as visible to C. On API M and below a pause reports the app as hidden; above M only the stop
 * of the activity that resumed last does, so moving between two subclasses does not briefly mark
 * the app hidden.
 */
package com.dranodex.hktaxidriver;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class BaseActivity extends Activity {
	// The activity resumed last: the next activity resumes before the one that it covers stops
	private static BaseActivity resumedActivity;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (C.settings.getBoolean("portraitDisplay", false)){ 
    	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
 	   	}
 	   	else if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD)
 	   		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
 	    else
 	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
  
    @Override
    protected void onResume(){
    	super.onResume();
    	// Resets the stored timestamp to 0 each time any subclass comes to the front; commit
    	// writes it synchronously.
    	C.editor.putLong("leaveForNavTS", 0);
    	C.editor.commit();
     	Log.v(C.TAG,"MainActivity1");
     	if (C.settings.getBoolean("portraitDisplay", false)){
     	   	Log.v(C.TAG,"MainActivity2");
     		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     	}else{
     		Log.v(C.TAG,"MainActivity3");
     		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD){
     			Log.v(C.TAG,"MainActivity4");
     			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
     		}
     		else{
     			Log.v(C.TAG,"MainActivity5");
     			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
     		}
     	}
     	Log.v(C.TAG,"MainActivity6");
     	resumedActivity = this;
     	C.activityResumed();
    }

    @Override
    protected void onPause() {
      super.onPause();
      if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.M)
    	  C.activityPaused();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	  super.onConfigurationChanged(newConfig);
    	  Log.v(C.TAG,"MainActivity onConfigurationChanged");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An activity covered by another that has already resumed is no longer resumedActivity, so
        // its stop leaves the visibility state alone.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M && resumedActivity == this) {
          resumedActivity = null;
      	  C.activityPaused();
        }
      }
    
    
}
