/*
 * Shows a settings screen of switches whose states are restored from C.settings or fields of C
 * when the activity is created. Each change is written back through C.editor with commit(), and
 * most switches also update the matching field of C. Each switch gets its starting state before
 * its listener is attached, so restoring that state neither writes values nor opens dialogs.
 * Turning off new-order notifications stores a future time in epoch seconds, and the switch reads
 * as on once the clock passes it. The page-size and auto-page switches restart the activity after
 * saving, so onCreate rebuilds their labels and enabled states from the new values.
 */
package com.dranodex.hktaxidriver;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity {
	
	/**
	 * The switches are bound in onCreate and are only used there and in the listeners it attaches.
	 */
	CompoundButton localitySpeaker, autoChangePageView, nightModeView, portraitDisplayView;
	CompoundButton newOrderNotification, notificationSoundView, notificationVibrateView;
	CompoundButton displayOrderCountView;

	/**
	 * The lint suppression covers the version-gated orientation constant used in the portrait
	 * listener. If the layout has no notification sound view, only a log line is written and no
	 * switch is set up.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Log.i(C.TAG, "SettingActivity onCreate");

		setContentView(R.layout.activity_setting);
		
	    localitySpeaker = (CompoundButton)findViewById(R.id.setting_locality_speaker);
	    newOrderNotification = (CompoundButton)findViewById(R.id.setting_new_order_notification);
	    notificationVibrateView = (CompoundButton)findViewById(R.id.setting_notification_vibrate);
	    notificationSoundView = (CompoundButton)findViewById(R.id.setting_notification_sound);
	    portraitDisplayView = (CompoundButton)findViewById(R.id.setting_portrait_display);
	    displayOrderCountView = (CompoundButton)findViewById(R.id.setting_display_order_count);
	    autoChangePageView = (CompoundButton)findViewById(R.id.setting_auto_change_page);
	    nightModeView = (CompoundButton)findViewById(R.id.setting_night_mode);
	    
	    if(notificationSoundView == null){
	    	Log.v(C.TAG, "notificationSoundView == null");
	    }else{
	    	///// Portrait display
			boolean portraitDisplay = C.settings.getBoolean("portraitDisplay", false);
			if(portraitDisplay){
				portraitDisplayView.setChecked(true);
			}else{
				portraitDisplayView.setChecked(false);
			}
			
			// Turning portrait on or off takes effect on this activity at once and also sets the
			// orientationChanged flag.
			portraitDisplayView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
					if(isChecked){
						C.editor.putBoolean("portraitDisplay", true);
						C.editor.putBoolean("orientationChanged", true);
						C.editor.commit();
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}else{
						C.editor.putBoolean("portraitDisplay", false);
						C.editor.putBoolean("orientationChanged", true);
						C.editor.commit();
						// Before Gingerbread (API 9), SCREEN_ORIENTATION_SENSOR_LANDSCAPE did not
						// exist, so those devices get fixed landscape.
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
			            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			            }else{
			            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			            }
					}
				}
				
			});
			
			//// NightMode
			
			boolean nightMode = C.settings.getBoolean("nightMode", false);
			if(nightMode){
				nightModeView.setChecked(true);
			}else{
				nightModeView.setChecked(false);
			}
			
			nightModeView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
					if(isChecked){
						C.editor.putBoolean("nightMode", true);
						// Night mode sets the same orientationChanged flag that the portrait
						// switch sets.
						C.editor.putBoolean("orientationChanged", true);
						C.editor.commit();
					}else{
						C.editor.putBoolean("nightMode", false);
						C.editor.putBoolean("orientationChanged", true);
						C.editor.commit();
					}
				}
				
			});
	    
			///// Notification Vibrate
			
			boolean notificationVibrate = C.settings.getBoolean("notificationVibrate", false);
			if(notificationVibrate){
				notificationVibrateView.setChecked(true);
			}else{
				notificationVibrateView.setChecked(false);
			}
			
			notificationVibrateView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
					if(isChecked){
						// The field is set together with the stored value, so code that reads
						// C.notificationVibrate sees the change without reading the settings
						// again.
						C.notificationVibrate = true;
						C.editor.putBoolean("notificationVibrate", true);
						C.editor.commit();
					}else{
						C.notificationVibrate = false;
						C.editor.putBoolean("notificationVibrate", false);
						C.editor.commit();
					}
				}
				
			});
			
			/////// Notification Sound
			
			boolean notificationSound = C.settings.getBoolean("notificationSound", true);
			if(notificationSound){
				if(notificationSoundView == null){
			    	Log.v(C.TAG, "notificationSoundView == null");
			    }
				notificationSoundView.setChecked(true);
			}else{
				notificationSoundView.setChecked(false);
			}
			
			notificationSoundView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
					if(isChecked){
						C.notificationSound = true;
						C.editor.putBoolean("notificationSound", true);
						C.editor.commit();
					}else{
						C.notificationSound = false;
						C.editor.putBoolean("notificationSound", false);
						C.editor.commit();
					}
				}
				
			});
	    
	    
			/////// Locality Speaker
			
			if(C.isLocalitySpeakerEnable){
				localitySpeaker.setChecked(true);
			}else{
				localitySpeaker.setChecked(false);
			}
			
			// The stored value is an epoch time in seconds and defaults to 0. For example, with a
			// stored 1000 and a current time of 2000, the switch shows on.
			C.allowShowNewOrderNotificationTime = C.settings.getLong("allowShowNewOrderNotificationTime", 0);
			Log.v(C.TAG, "Current Time = "+System.currentTimeMillis()/1000);
			Log.v(C.TAG, "Allow Time = "+C.allowShowNewOrderNotificationTime);
			if(System.currentTimeMillis()/1000 > C.allowShowNewOrderNotificationTime){
				newOrderNotification.setChecked(true);
			}else{
				newOrderNotification.setChecked(false);
			}
			
			localitySpeaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
					if(isChecked){
						C.editor.putBoolean("isLocalitySpeakerEnable", true);
						C.editor.commit();
						C.isLocalitySpeakerEnable = true;
					}else{
						C.editor.putBoolean("isLocalitySpeakerEnable", false);
						C.editor.commit();
						C.isLocalitySpeakerEnable = false;
					}
				}
				
			});
			
			// The switch can be turned off from the start by C.isLocalitySpeakerSettingEnable,
			// while still showing its saved state.
			localitySpeaker.setEnabled(C.isLocalitySpeakerSettingEnable);
			
			/////// Show New Order Notification
			
			newOrderNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
					if(isChecked){
						// Storing 0 puts the allow time in the past, so notifications count as
						// allowed again.
						C.editor.putLong("allowShowNewOrderNotificationTime", 0);
						C.editor.commit();
						C.allowShowNewOrderNotificationTime = 0L;
					}else{
						
						// The switch stays off while the dialog is shown. Since the dialog is
						// non-cancellable, the user must pick a duration before it closes.
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle("暫停提示新貨");
						final ArrayList<String> disableTimeChoices = new ArrayList<String>();
						disableTimeChoices.add("2小時");
						disableTimeChoices.add("4小時");
						disableTimeChoices.add("6小時");
						disableTimeChoices.add("8小時");
						disableTimeChoices.add("10小時");
						disableTimeChoices.add("12小時");
						disableTimeChoices.add("24小時");
						builder.setItems(disableTimeChoices.toArray(new CharSequence[disableTimeChoices.size()]), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int disableTimeChoice) {
					        	   long disableTime;
					        	   // Items are spaced by two hours: index 2 gives (2+1)*2 = 6
					        	   // hours, or 21600 seconds. The last item, index 6, would give
					        	   // 14 hours by that rule, so it is handled separately as 24
					        	   // hours (86400 seconds).
					        	   if(disableTimeChoice+1 == disableTimeChoices.size()){
					        	   		disableTime = System.currentTimeMillis()/1000+(24*3600);
					        	   }else{
					        		   	disableTime = System.currentTimeMillis()/1000+((disableTimeChoice+1)*3600*2);
					        	   }
					        	   
					        	   try{
					        		   // Pausing notifications also stops TrackLocationService.
					        		   // Any exception from stopService is ignored, so the new
					        		   // time is saved anyway.
					        		   stopService(new Intent(getContext(), TrackLocationService.class));
					        	   }catch(Exception e){
					        		   
					        	   }
					   			
					        	   Log.v(C.TAG, "set allowShowNewOrderNotificationTime = "+disableTime);
				        		   
					        	   C.editor.putLong("allowShowNewOrderNotificationTime", disableTime);
				        		   C.editor.commit();
				        		   C.allowShowNewOrderNotificationTime = disableTime;
				        		   
					           }
					    });
						builder.setCancelable(false);
					    builder.show();
					}
				}
				
			});
			
			/////// Display order count
			
			if(C.displayOrderCount > 0){
				try{
					// The cast succeeds only if the view is a Switch. The catches let the checked
					// state still be set when the cast fails or the Switch class cannot be loaded.
					Switch sw = (Switch) displayOrderCountView;
		            sw.setTextOn("每頁"+Integer.toString(C.displayOrderCount)+"張");
		            sw.setTextOff("停用分頁");
				}catch(Exception e){
					
				}catch(NoClassDefFoundError e){
					
				}
				displayOrderCountView.setChecked(true);
			}else{
				try{
					Switch sw = (Switch) displayOrderCountView;
		            // With no count chosen yet, the on label is a placeholder.
		            sw.setTextOn(" ... ");
		            sw.setTextOff("停用分頁");
				}catch(Exception e){
					
				}catch(NoClassDefFoundError e){
					
				}
				
				displayOrderCountView.setChecked(false);
			}
			
			displayOrderCountView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
					if(isChecked){
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				    	builder.setTitle("每頁顯示訂單數目");
				    	final ArrayList<String> countChoices = new ArrayList<String>();
				    	countChoices.add("1張");
				    	countChoices.add("2張");
				    	countChoices.add("3張");
				    	countChoices.add("4張");
				    	countChoices.add("5張");
				    	countChoices.add("6張");
				    	countChoices.add("7張");
				    	countChoices.add("8張");
				    	countChoices.add("9張");
				    	countChoices.add("10張");
				    	builder.setItems(countChoices.toArray(new CharSequence[countChoices.size()]), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int countChoice) {
				        	   
				        	   // The dialog index starts at 0, so picking "1張" (index 0) stores 1,
				        	   // and the stored range is 1 to 10.
				        	   countChoice++;
				        	   C.editor.putInt("displayOrderCount", countChoice);
				        	   C.editor.commit();
				        	   C.displayOrderCount = countChoice;
							   
				        	   // The activity restarts with no animation so that onCreate runs
				        	   // again and shows the new count on the label and enables the
				        	   // auto-page switch. overridePendingTransition after finish() stops
				        	   // the closing animation.
				        	   Intent intent = getIntent();
							   intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							   finish();
							   overridePendingTransition(0, 0);
							   startActivity(intent);
				           }
				    	});
				    	builder.setCancelable(false);
				    	builder.show();
					}else{
						// Turning pagination off stores 0. The restart then disables auto-page and
						// resets its value to 0 in the branch below.
						C.editor.putInt("displayOrderCount", 0);
			        	C.editor.commit();
			        	C.displayOrderCount = 0;
			        	
			        	Intent intent = getIntent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						finish();
					    overridePendingTransition(0, 0);

					    startActivity(intent);
					}
					
				}
				
			});
			
			/////// Auto change page
			
			if(C.displayOrderCount > 0){
				autoChangePageView.setEnabled(true);
				if(C.autoChangePage > 0){
					try{
						Switch sw = (Switch) autoChangePageView;
						sw.setTextOn(Integer.toString(C.autoChangePage)+"秒");
			        }catch(Exception e){
						
					}catch(NoClassDefFoundError e){
						
					}
					autoChangePageView.setChecked(true);
				}else{
					autoChangePageView.setChecked(false);
				}
			}else{
				// When pagination is off, any saved auto-page interval is cleared here. This means
				// it must not be relied on after a restart.
				autoChangePageView.setEnabled(false);
				autoChangePageView.setChecked(false);
				C.editor.putInt("autoChangePage", 0);
	        	C.editor.commit();
	        	C.autoChangePage = 0;
			}
			
			autoChangePageView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
					
					if(isChecked){
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				    	builder.setTitle("自動轉頁");
				    	final ArrayList<String> secondChoices = new ArrayList<String>();
				    	secondChoices.add("1秒");
				    	secondChoices.add("2秒");
				    	secondChoices.add("3秒");
				    	secondChoices.add("4秒");
				    	secondChoices.add("5秒");
				    	secondChoices.add("6秒");
				    	secondChoices.add("7秒");
				    	secondChoices.add("8秒");
				    	secondChoices.add("9秒");
				    	secondChoices.add("10秒");
				    	builder.setItems(secondChoices.toArray(new CharSequence[secondChoices.size()]), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int secondChoice) {
				        	   
				        	   // Index 0 maps to 1 second, so the stored interval is 1 to 10
				        	   // seconds. The restart then puts the seconds on the switch label.
				        	   secondChoice++;
				        	   C.editor.putInt("autoChangePage", secondChoice);
				        	   C.editor.commit();
				        	   C.autoChangePage = secondChoice;
				        	   
							   Intent intent = getIntent();
							   intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							   finish();
							   overridePendingTransition(0, 0);
							   startActivity(intent);
				           }
				    	});
				    	builder.setCancelable(false);
				    	builder.show();
					}else{
						C.editor.putInt("autoChangePage", 0);
			        	C.editor.commit();
			        	C.autoChangePage = 0;
			        	
			        	Intent intent = getIntent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						finish();
					    overridePendingTransition(0, 0);

					    startActivity(intent);
					}
					
				}
				
			});
	    }
	}
	
	/**
	 * The menu gets no items, and returning true lets it be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * The anonymous listeners call this to get the activity as a Context, since this inside them
	 * is the listener itself.
	 */
	protected Context getContext(){
		return this;
  }	
	
	/**
	 * The lifecycle overrides below only call the superclass and log the stage.
	 */
	@Override
	public void onStart() {
	  super.onStart();     // Call the superclass onStart()
	  Log.i(C.TAG, "SettingActivity onStart");
	}  

	@Override
	public void onRestart() {
	  super.onRestart();   // Call the superclass onRestart()
	  Log.i(C.TAG, "SettingActivity onRestart");
	}

	@Override
	public void onResume() {
	  super.onResume();    // Call the superclass onResume()
	  Log.i(C.TAG, "SettingActivity onResume");
	}

	@Override
	public void onPause() {
	  super.onPause();     // Call the superclass onPause()
	  Log.i(C.TAG, "SettingActivity onPause");
	}  

	@Override
	public void onStop() {
	  super.onStop();      // Call the superclass onStop()
	  Log.i(C.TAG, "SettingActivity onStop");
	}  

	@Override
	public void onDestroy() {
	  super.onDestroy();   // Call the superclass onDestroy()
	  Log.i(C.TAG, "SettingActivity onDestroy");
	}
	
}
