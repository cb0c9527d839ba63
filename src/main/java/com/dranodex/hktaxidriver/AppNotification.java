/*
 * An activity that shows the "title" and "msg" intent extras in an alert dialog and finishes when
 * the confirm button is pressed or the dialog is cancelled. If the "timeout" extra parses to a
 * positive number of seconds, a countdown writes the remaining time onto the confirm button and
 * finishes the activity at zero. With no extras, or an empty message, the activity finishes
 * without showing anything. onDestroy stops the countdown and dismisses the dialog.
 */
package com.dranodex.hktaxidriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

public class AppNotification extends Activity {
	TextView tv1;
	CountDownTimer timer;
	AlertDialog alert ;
	CheckBox disableCheckbox;
	Spinner disableTimeSpinner;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(C.TAG,"AppNotification onCreate");
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setOnCancelListener(
				new  DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						AppNotification.this.finish();
					}
					
				});
		// finish() does not return, so the null check below is what stops the rest of onCreate.
		try{
			if( getIntent().getExtras() == null)
				finish();
		}catch(Exception e){
			finish();
		}
		Bundle extras = getIntent().getExtras();
		if (extras == null)
			return;
		String title = extras.getString("title");
		String msg = extras.getString("msg");
		String timeout = extras.getString("timeout");
		int timeoutInt =0;
		try{
			// A missing or non-numeric timeout leaves 0, which means no countdown.
			timeoutInt = Integer.parseInt(timeout);
		}catch(Exception e){}
		
		if( !TextUtils.isEmpty(title))
			builder.setTitle(title);
		if( !TextUtils.isEmpty(msg)){
			builder.setMessage(msg);
			builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	   				AppNotification.this.finish();
	               }
			});
			// Skips showing the dialog when the activity is already finishing.
			if (!((Activity) getContext()).isFinishing())
			{
				//show dialog
				alert =builder.show();
			}
			if(timeoutInt>0){
				
				// The timeout is in seconds, ticking once a second.
				timer = new CountDownTimer(timeoutInt*1000, 1000) {
					public void onTick(final long millisUntilFinished) {
	    				// Splits the remaining time into minutes and seconds: 125000 ms gives 2
	    				// and 5, shown as "確定(2:5)" with the seconds not zero-padded; under a
	    				// minute only the seconds are shown.
	    				long tmpM = millisUntilFinished/1000/60;
	    				long tmpS = millisUntilFinished/1000-60*tmpM;
						try
						{
							if( alert != null && alert.isShowing()){
								Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
								if(tmpM>0)
									b.setText("確定("+tmpM+":"+tmpS+")");
								else
									b.setText("確定("+tmpS+")");
								b.invalidate();
							}
		                  } catch (Exception e)
		                  {
		                        e.printStackTrace();
		                  }
						
					}

					public void onFinish() {
						Log.v(C.TAG,"AppNotification  timer onFinish");
						AppNotification.this.finish();
					}
             	
    
            };
            this.timer.start();
			}
		}else{
			// An empty message shows no dialog and closes right away.
			finish();
		}
		
	}
	@Override
	public void onStart() {
	    super.onStart();
	    Log.i(C.TAG,"AppNotification onStart");
	  }
	@Override
	public void onRestart() {
        super.onRestart();
        Log.i(C.TAG,"AppNotification onRestart");
      }
	@Override
	public void onResume() {
        super.onResume();
        Log.i(C.TAG,"AppNotification onResume");
     }
	@Override
	public void onPause() {
        super.onPause();
        Log.i(C.TAG,"AppNotification onPause");
      }
	@Override
	public void onStop() {
        super.onStop();
        Log.i(C.TAG,"AppNotification onStop");
     }
	@Override
	public void onDestroy() {
		try
		{
			// Dismissed here so the dialog window does not outlive the activity, and the countdown
			// stops so it cannot finish the activity afterwards.
			if (timer != null)
				timer.cancel();
			if (alert != null && alert.isShowing())
			{
				alert.dismiss();
			}
			alert = null;
      } catch (Exception e)
      {
            e.printStackTrace();
      }

      super.onDestroy();

      Log.i(C.TAG, "AppNotification onDestroy");
      }
	/**
	 * Returns the activity itself, used above to check isFinishing.
	 */
	protected Context getContext()
	  {
		 return this;
	    }
	
}
