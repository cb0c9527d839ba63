/*
 * Application subclass that holds the app's process-wide state in static fields and sets it up
 * when the process starts. The fields cover session values, server-supplied messages and display
 * intervals, location-tracking settings, order lists and UI flags, and other classes read and
 * write them directly. onCreate stores the singleton and opens the shared preferences and editor.
 * It then reads the phone number and package version, calls Common's registration when no id is
 * stored, and schedules a repeating CronJobService alarm. The constructor installs a crash handler
 * that logs the error and restarts the app one second later through ErrorRestartAppActivity.
 * activityResumed and activityPaused keep a flag that isActivityVisible falls back on.
 */
package com.dranodex.hktaxidriver;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class C extends Application {

	public static String TAG = "CallTaxi(Driver)";

	public static Long userID;
	public static Long memberID;
	public static String username;
	public static InfoJSON.MemberInfo memberInfo;
	public static String token;
	public static String userToken;
	public static MyMessage message;

	public static int appVersion = 0;
	public static String appVersionName = "";
	public static String detectedPhoneNumber = "";
	public static String serverAppVer = null;
	public static String storeLink = null;
	public static String upgradeMessage = null;
	public static String systemMessage = null;
	public static String unloginSystemMessage = null;
	public static String loginSystemMessage = null;
	public static ArrayList<String> adsLinks;
	public static ArrayList<NewAdsLink> newAdsLinks;
	public static boolean forceUpgrade = false;
	public static ArrayList<OrderFilter> orderFilter;
	/**
	 * Set only by activityResumed and activityPaused; isActivityVisible returns it when the
	 * running-task check does not report this package on top.
	 */
	private static boolean activityVisible = false;

	public static Context applicationContext;
	public static SharedPreferences settings;
	public static SharedPreferences.Editor editor;
	
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID"; // Project number for GCM
	public static Long lastGetVersionTime = 0L;
	public static Long lastShowGetVersionAlert = 0L;
	public static Long lastShowUpdateAlert = 0L;
	public static Long lastShowAdsAlert = 0L;
	public static Long lastShowLoginSystemMsgAlert = 0L;
	public static Long lastShowUnloginSystemMsgAlert = 0L;
	/**
	 * Each interval is 8 * 60 = 480; this class only stores the value and sets no unit.
	 */
	public static int adsDisplayInterval = 8 * 60;
	public static int unloginSystemMessageDisplayInterval = 8 * 60;
	public static int loginSystemMessageDisplayInterval = 8 * 60;
	public static int updateMessageDisplayInterval = 8 * 60;

	public static boolean gpsOn = true;
	public static boolean areaFilter = false;
	public static int gpsMinDistance = 0;
	public static int gpsMinTime = 5;
	public static int networkMinDistance = 0;
	public static int networkMinTime = 5;

	public static int AlwaysTrackPosition = -1;
	public static int AlwaysTrackPositionMinTime = 30000;
	public static int AlwaysTrackPositionMinDistance = 10;
	public static long AlwaysTrackPositionDuration = 3600000L;
	public static String AlwaysTrackPositionProvider = "both";
	public static String AlwaysTrackPositionReturnPath = "/drivership/updateLocation/";
	public static int AlwaysTrackPositionPostInterval = 30000;

	public static int TrackPosAfterPick = 1;
	public static int TrackPosAfterPickMinTime = 5000;
	public static int TrackPosAfterPickMinDistance = 0;
	public static long TrackPosAfterPickDuration = 86400000L;
	public static String TrackPosAfterPickProvider = "both";
	public static String TrackPosAfterPickReturnPath = "/drivership/updateLocation/";
	public static int TrackPosAfterPickPostInterval = 5000;

	public static int disableGCM200 = -1;

	public static Long allowShowNewOrderNotificationTime = 0L;
	public static boolean isLocalitySpeakerEnable = true;
	public static boolean isLocalitySpeakerSettingEnable = true;

	public static DisplayMetricsJSON displayMetrics = new DisplayMetricsJSON();
	public static DisplayMetricsJSON realDisplayMetrics = new DisplayMetricsJSON();

	/**
	 * Assigned in onCreate, so getInstance returns null before the application has been created.
	 */
	private static C singleton;
	public static C getInstance(){
		return singleton;
	}

	public static int webviewTextZoom = 100;
	public static int refreshInterval = 10;
	public static String localitySpeakTarget = "locality";
	public static int autoChangePage;

	public static ArrayList<String> cancelOrderChoices;
	/**
	 * LinkedHashMap keeps entries in insertion order when iterated.
	 */
	public static LinkedHashMap<Long, Integer> randomOrderCredit = new LinkedHashMap<Long, Integer>();
	public static int orderOffset = 0;
	public static int displayOrderCount = 0;
	public static LinkedHashMap<String, NotificationMsg> newOrderNotification = new LinkedHashMap<String, NotificationMsg>();
	public static SimpleDateFormat FullDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static SimpleDateFormat MdHHmmTimeFormat = new SimpleDateFormat("d/M HH:mm");
	public static ArrayList<Order> outstandingOrders = new ArrayList<Order>();
	public static ArrayList<Order> outstandingOrdersWeb = new ArrayList<Order>();
	/**
	 * Cleared to an empty string in onCreate once the preference fontSizeClicked is true.
	 */
	public static String moreButtonHint = "(字體設定)";
	public static long selectedOrderId = -1;
	public static LinkedHashMap<String, ImageView> moreNameToRedDot = new LinkedHashMap<String, ImageView>();

	public static boolean notificationSound = true;
	public static boolean notificationVibrate = false;
	public static String doneUrl = "";

	public static boolean enableCredit = true;

	public static ArrayList<ExtraTab> extraTabs;
	public static ArrayList<DomainMapping> domainMapping;

	public static int foregroundLocationUpdateInterval;
	public static int backgroundLocationUpdateInterval;

	public static String dummyString = "";

	/**
	 * Java runs field initializers before the constructor body, so defaultUEH has already captured
	 * the previous default handler when this line replaces it.
	 */
	public C(){
		Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "Application onCreate");
		
		// Stored first so getInstance and isActivityVisible can reach this instance once startup
		// has begun.
		C.singleton = this;
		applicationContext = getApplicationContext();
		C.settings = getSharedPreferences("CallTaxiDriver", Context.MODE_PRIVATE);
		// One shared editor; changes reach storage only when a caller commits or applies it.
		C.editor = settings.edit();
		C.message = new MyMessage();

		Common.init();

		if (C.settings.getBoolean("fontSizeClicked", false))
			C.moreButtonHint = "";

		// getLine1Number may return null, and a number that Common.checkMobileNumber rejects is
		// also dropped, so detectedPhoneNumber stays "" in both cases.
		TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr != null) {
			String mPhoneNumber = tMgr.getLine1Number();
			if (mPhoneNumber != null && Common.checkMobileNumber(mPhoneNumber))
				C.detectedPhoneNumber = mPhoneNumber;
		}

		// If the package lookup fails, appVersion stays 0 and appVersionName stays "".
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			C.appVersion = pInfo.versionCode;
			C.appVersionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {

		}

		// TextUtils.isEmpty is true for both null and "", so a missing id and an empty id both
		// trigger registration.
		if (TextUtils.isEmpty(Common.getGCMRegistrationId(this))) {
			Log.v(TAG, "registerBackground from C");
			Common.registerBackground(this);
		}
		
		// Run the cron job service every 90 minutes
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);  
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, CronJobService.class), 0);
        // ELAPSED_REALTIME does not wake the device, and the first run is due immediately; the
        // interval is 90 * 60 * 1000 = 5,400,000 ms, and because the alarm is inexact the system
        // may shift runs to batch them.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 90*60*1000, pendingIntent);
		
		// Any exception from reading display metrics is swallowed so startup still completes.
		try {
			Common.getDisplayMetrics(this);
		} catch (Exception ex) {

		}
	}

	protected Context getContext() {
		return this;
	}

	/**
	 * Builds a crash log entry, schedules a one-shot restart and then kills the process.
	 */
	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler =
			new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			String stackTrace = android.util.Log.getStackTraceString(ex);
			String machineInfo = "";
			// If Common.getOSVersionAll throws, machineInfo stays "" and the log entry keeps only
			// the timestamp and stack trace.
			try {
				machineInfo = Build.MODEL + ", " + Common.getOSVersionAll();
				machineInfo += ", Ver:" + C.appVersion;
			} catch (Exception ex2) {

			}
			// Entry layout: timestamp, two spaces, machine info, newline, stack trace, then a
			// blank line separating entries.
			Common.appendLog(C.this.getContext(), C.FullDateTimeFormat.format(new Date()) + "  " + machineInfo + "\n" + stackTrace + "\n\n");

			Intent intent = new Intent(C.this.getContext(), ErrorRestartAppActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_ONE_SHOT lets the pending intent fire only once; CLEAR_TOP with SINGLE_TOP
			// reuses an existing ErrorRestartAppActivity instead of stacking a new one.
			PendingIntent restartIntent = PendingIntent.getActivity(C.this.getContext(),
					192837, intent,
					PendingIntent.FLAG_ONE_SHOT);

			Calendar c = Calendar.getInstance();// set alarm 1 second later
			c.add(Calendar.SECOND, 1);

			AlarmManager alarmManager = (AlarmManager) C.this.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP uses wall-clock time and wakes the device. The alarm belongs to the
			// system, so it still fires after the process is killed on the next line.
			alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), restartIntent);

			android.os.Process.killProcess(android.os.Process.myPid());

			defaultUEH.uncaughtException(thread, ex);
		}
	};

	private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

	/**
	 * A true flag is never turned false by the task check; the check can only raise the result to
	 * true.
	 */
	public static boolean isActivityVisible() {
		boolean visible = activityVisible;
		try {
			ActivityManager activityManager = (ActivityManager) C.singleton.getSystemService(Context.ACTIVITY_SERVICE);
			// getRunningTasks returns tasks with the most recent first, so index 0 is the
			// foreground task.
			List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(Integer.MAX_VALUE);

			// Visible if this app owns the top task, otherwise fall back to the tracked state
			if (list.get(0).topActivity.getPackageName()
					.equalsIgnoreCase(C.singleton.getPackageName()))
				visible = true;
		} catch (Exception ex) {
			// Covers a null singleton, an empty task list and a refused system call alike by
			// returning the tracked flag.
			visible = activityVisible;
		}

		return visible;
	}

	public static void activityResumed() {
		C.activityVisible = true;
	}

	public static void activityPaused() {
		C.activityVisible = false;
	}
}
