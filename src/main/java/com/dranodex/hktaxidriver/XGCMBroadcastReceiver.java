/*
 * Handles GCM broadcasts. Send-error and deleted types become plain notifications. Other messages
 * may open a new-order dialog, store a registration id and post a notification, each checked
 * independently. A new order is shown only when no process with the app's uid is foreground or
 * visible and the current time in seconds is past a stored allow time. The order is then recorded
 * in C.newOrderNotification and NewOrderDialog is started. sendNotification reads ctx, which
 * onReceive assigns before any call.
 */
package com.dranodex.hktaxidriver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

public class XGCMBroadcastReceiver extends BroadcastReceiver {
  static final String TAG = "GCMDemo";
  public final static int NOTIFICATION_ID = 1;
  Context ctx;
  NotificationCompat.Builder builder;
  /**
   * Fetched again on each sendNotification call.
   */
  private NotificationManager mNotificationManager;

  @Override
  public void onReceive(Context context, Intent intent) {
	  Log.v(C.TAG, "GCMBroadcastReceiver onReceive");
	  isAppForeground(context);
	  
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    // Must be set before any sendNotification call, because sendNotification builds everything
    // from ctx.
    ctx = context;
    String messageType = gcm.getMessageType(intent);
    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
      sendNotification("Send error: " + intent.getExtras().toString());
    } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
      sendNotification("Deleted messages on server: " + intent.getExtras().toString());
    } else {
      // If it's a regular GCM message, do some work.
      String title = intent.getStringExtra("title");
      String msg = intent.getStringExtra("msg");
      
      String regId = intent.getExtras().getString("registration_id");
      String newOrder = intent.getExtras().getString("newOrder");
      String newOrderTitle = intent.getExtras().getString("newOrderTitle");
      String newOrderMessage = intent.getExtras().getString("newOrderMessage");
      
      // Needs newOrder equal to "newOrder" ignoring case, plus a non-empty title and message.
      if (!TextUtils.isEmpty(newOrder)) {
    	  if (newOrder.equalsIgnoreCase("newOrder")) {
    		  if (!TextUtils.isEmpty(newOrderTitle) && !TextUtils.isEmpty(newOrderMessage)) {
		    	  if (!isAppForeground(context)) {
		    		  // Read again from settings on each message; the default of 0 lets the order
		    		  // show at once. For example, a stored 1000 with a current time of 999
		    		  // suppresses the order, and a current time of 1001 shows it.
		    		  C.allowShowNewOrderNotificationTime = C.settings.getLong("allowShowNewOrderNotificationTime", 0);
		    		  Log.v(C.TAG, "Current Time = " + System.currentTimeMillis() / 1000);
		    		  Log.v(C.TAG, "Allow Time = " + C.allowShowNewOrderNotificationTime);
		    		  if (System.currentTimeMillis() / 1000 > C.allowShowNewOrderNotificationTime) {
		    			  sendNotification(newOrderMessage);
		    			  String newOrderID = intent.getStringExtra("newOrderID");
		    			  String longMsg = intent.getStringExtra("longMsg");
		    			  // Without an order id nothing is recorded, but the dialog still starts.
		    			  if (!TextUtils.isEmpty(newOrderID)) {
		    				  NotificationMsg notificationMsg = new NotificationMsg();
		    				  notificationMsg.msg = newOrderMessage;
		    				  notificationMsg.showTime = System.currentTimeMillis() / 1000;
		    				  notificationMsg.longMsg = longMsg;
		    				  C.newOrderNotification.put(newOrderID, notificationMsg);
		    			  }
		    			  Intent myIntent = new Intent(context, NewOrderDialog.class);
		    			  // NEW_TASK is required to start an activity from a receiver context;
		    			  // CLEAR_TASK clears the existing task first.
		    			  myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    			  myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    			  myIntent.putExtra("title", newOrderTitle);
		    			  myIntent.putExtra("msg", newOrderMessage);
		    			  myIntent.putExtra("newOrderID", newOrderID);
		    			  myIntent.putExtra("longMsg", longMsg);
		    			  context.startActivity(myIntent);
		    		  }
		    	  }else {
		    		  Log.v(C.TAG, "CallTaxiDriver isAppForeground");
		    	  }
    		  }
    	  }
      }
      
      // Handled whether or not a new order was shown in the same broadcast.
      if (!TextUtils.isEmpty(regId)) {
    	  Log.v(C.TAG, "regId = " + regId);
    	  Common.setRegistrationId(context, regId);
      }
      
      if (!TextUtils.isEmpty(msg)) {
    	  // With no title, sendNotification falls back to the app name.
    	  if (!TextUtils.isEmpty(title)) {
    		  sendNotification(title, msg);
    	  }else {
    		  sendNotification(msg);
    	  }
      }
    }
    try {
    // Holds onReceive for three seconds before setting the result; an interruption only ends the
    // wait early.
    Thread.sleep(3000);
    }catch (Exception e) {}
    
    setResultCode(Activity.RESULT_OK);
  }
  
  private void sendNotification(String msg) {
    sendNotification(null, msg);
  }
  
//Put the message into a notification and post it.
  private void sendNotification(String title, String msg) {
      mNotificationManager = (NotificationManager)
          ctx.getSystemService(Context.NOTIFICATION_SERVICE);

      Intent notificationIntent = new Intent(ctx, MainActivity.class);
      // If MainActivity is already running, these flags clear the activities above it and deliver
      // the intent to that instance instead of creating a new one.
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      
      PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
              notificationIntent, 0);
      
      String notificationTitle;
      if (TextUtils.isEmpty(title))  {
    	  notificationTitle = ctx.getString(R.string.app_name);
      }else {
    	  notificationTitle = title;
      }
      
      NotificationCompat.Builder mBuilder =
              new NotificationCompat.Builder(ctx)
              .setSmallIcon(R.drawable.ic_launcher)
              .setContentTitle(notificationTitle)
              .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
              .setTicker(msg)
              .setAutoCancel(true)
              .setContentText(msg);
      // Adds the default sound, vibration and lights.
      mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
      mBuilder.setContentIntent(contentIntent);
      // Every notification uses the same id, so each one replaces the previous one.
      mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
  }
  
  /**
   * Returns true as soon as a running process with this app's uid has foreground or visible
   * importance, logging its details. Returns false if no process matches.
   */
  private boolean isAppForeground(Context context) {
	  ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	  List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
	  for(ActivityManager.RunningAppProcessInfo info : processes){
		  if (info.uid == context.getApplicationInfo().uid) {
			  if (info.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || info.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
		          Log.v(C.TAG, info.processName);
		          Log.v(C.TAG, info.toString());
		          Log.v(C.TAG, Integer.toString(info.uid));
		          Log.v(C.TAG, context.getApplicationInfo().toString());
		          Log.v(C.TAG, Integer.toString(info.importance));
		          return true;
			  }
		  }
		  
	  }       
	  return false;
	}
}
