/*
 * Reports the error log, then shows a dialog that the user must answer. "Restart" schedules
 * MainActivity through an alarm one second ahead and kills the process. "Close" only kills the
 * process.
 */
package com.dranodex.hktaxidriver;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

public class ErrorRestartAppActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Common.reportErrorLog(this);
		// setCancelable(false) blocks dismissal by back press or outside tap, so one of the two
		// buttons decides what happens.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
        	.setTitle("Oops...")
        	.setCancelable(false)
        	.setMessage("系統出現錯誤\n對不起，我們會盡快修復。")
        	.setNeutralButton("重新啟動", new DialogInterface.OnClickListener() {				
        		@Override
				public void onClick(DialogInterface dialog, int which) {
        			// Restart the app: schedule MainActivity in 1 second, then kill the process
        			Intent it = new Intent(getContext(), MainActivity.class);
        		    // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity at the
        		    // top of the task instead of stacking a new one.
        		    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		    it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		    // FLAG_ONE_SHOT lets this pending intent fire only once; request code 3123
        		    // keeps it distinct from other pending intents built from an equal Intent.
        		    PendingIntent restartIntent = PendingIntent.getActivity(getContext(), 3123, it, PendingIntent.FLAG_ONE_SHOT);
        		    Calendar cal = Calendar.getInstance();
        		    cal.add(Calendar.SECOND, 1);
        		    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        		    // RTC_WAKEUP fires at wall-clock time even if the device sleeps; the alarm has
        		    // to be set before killProcess, because no code runs after that call.
        		    alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), restartIntent);
        			android.os.Process.killProcess(android.os.Process.myPid());
				}
			})
			.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			android.os.Process.killProcess(android.os.Process.myPid());
        		}
        	});
        builder.create().show();
	}
	
	protected Context getContext() { return this; }

}
