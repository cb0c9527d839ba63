/*
 * Drives the driver's main screen: a paged list of outstanding orders polled from the server, and
 * a detail screen for the one order the driver has picked. When the screen is shown,
 * appHiddenToVisible registers the broadcast receiver, adds location listeners and calls
 * orderGetNow. orderGetNow either shows the list and starts regularTask on a fixed-rate scheduler,
 * or shows the picked order and re-checks it every 10 seconds; appHidden undoes all of this. Order
 * state is shared through static fields of C, with C.outstandingOrders backing the list adapter
 * and C.orderOffset and C.displayOrderCount driving paging. Picking, releasing, cancelling and
 * finishing an order each post to the server and, on success, switch between the two screens.
 */
package com.dranodex.hktaxidriver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity {
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawerList;
    private Activity myActivity;
    private Context myContext;
    TextView more, pickedTo, offDutyView, memberInfoView, taskView, creditView;
    TextView pickedMore;
    TextView changePage;
    ListView orderList;
    TextView orderListEmptyView;
    private FrameLayout mainTaskHolder, mainCreditHolder;
    private ImageView mainMoreRedDot, pickedMoreRedDot, startPtDirection, endPtDirection;
    private TextView startPt, endPt, epayment, addReq, specialMsg, tips, call, release, cancel, done;
    private TextView signout;
    AlertDialog orderFilterDialog;
    private WebView mapwv;
    private RelativeLayout mainHolder, pickedHolder;
    AlertDialog pickOrderDialog, cancelOrderDialog;
    CountDownTimer checkOrderGetNowTimer, autoChangePageTimer;
    /**
     * Set true by appHiddenToVisible and onResume and false by appHidden. startRepeatTask
     * schedules polling only while it is true, so a server reply that arrives after the screen was
     * hidden cannot restart list polling.
     */
    boolean isForeground;
    /**
     * Ids shown by the last poll, used to find newly arrived orders to announce. Null means the
     * next poll only records ids without announcing any. It is reset to null whenever the screen
     * becomes visible or an order is picked, so orders already waiting are not read out as new.
     */
    ArrayList<Long> previousOrderId;
    TextSwitcher rollingMessageView;
    LocalitySpeaker localitySpeaker;
    TextView topMsgBar;
    Button refreshButtonView;
    View refreshButtonModalView;
    TextView districtFilterButtonView;
    /**
     * Area filter sent as the filter parameter with each poll. The empty string is the show-all
     * choice set by the filter dialog's negative button.
     */
    String getOutstandingOrdersArea = "";
    /**
     * Passed to the poll's response handler as its second argument and reset in onFinish, so only
     * the poll started by a filter choice gets true.
     */
    boolean forceRefreshOrderLoading = false;
    /**
     * refreshTask holds the poll in flight: regularTask starts a new request only while it is
     * null, and onFinish clears it again, so at most one getOutstandingOrders request runs at a
     * time.
     */
    AsyncHttpClient refreshTask, orderGetNowCall;

    /**
     * Runs regularTask at the fixed rate set in startRepeatTask; schedulerFuture holds that
     * scheduled run so stopRepeatTask can cancel it.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    ScheduledFuture<?> schedulerFuture;
    Handler regularTaskHandler = new Handler();
    /**
     * Static, so the LocationManager obtained on the first show is reused by later instances of
     * this activity. Listeners are added to it in appHiddenToVisible and removed in appHidden.
     */
    private static LocationManager mLocationManager = null;
    /**
     * Network and GPS listeners owned by this screen. putLocationInParam reads them first and
     * falls back to those of TrackLocationService; both are null while the screen is hidden.
     */
    LocationListener mLocationListener;
    LocationListener mGPSLocationListener;

    AudioManager mAudioManager;
    /**
     * Sound id loaded in onCreateInit, and the volume from 0 to 1 that
     * playNewOrderNotificationSound plays it at.
     */
    int newOrderNotificationSoundID;
    float newOrderNotificationStreamVolume;
    SoundPool mSoundPool;
    SoundPool sp;
    int test1;
    int test2;
    int test3;

    /**
     * Handles local broadcasts whose doWhat extra names an action. Broadcasts arrive only between
     * registration in appHiddenToVisible and unregistration in appHidden, and several actions also
     * require C.isActivityVisible.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.v(C.TAG, "XX " + intent.toString());
                    Log.v(C.TAG, "XX " + action);
                    Bundle bundle = intent.getExtras();
                    String doWhat = bundle.getString("doWhat");
                    if (!TextUtils.isEmpty(doWhat)) {
                        Log.v(C.TAG, "doWhat = " + doWhat);
                        // Runs regularTask directly on the receiving thread, but only while the
                        // list screen is shown; while an order is picked the list is not polled.
                        if (doWhat.equalsIgnoreCase("refreshOrder")) {
                            if (C.isActivityVisible()) {
                                if (pickedHolder != null && pickedHolder.getVisibility() != View.VISIBLE) {
                                    regularTask.run();
                                }
                            }
                        } else if (doWhat.equalsIgnoreCase("changeRefreshInterval")) {
                            // Restarts the scheduler so a changed C.refreshInterval takes effect.
                            // startRepeatTask does nothing unless isForeground is true.
                            if (C.isActivityVisible()) {
                                stopRepeatTask();
                                startRepeatTask();
                            }
                        } else if (doWhat.equalsIgnoreCase("finishUpdateMessage")) {
                            Log.v(C.TAG, "received finishUpdateMessage");
                            handleRollingMessage();
                        } else if (doWhat.equalsIgnoreCase("playNewOrderNotificationSound")) {
                            // Like refreshOrder, the sound plays only while the list screen is
                            // shown, not while a picked order is displayed.
                            if (C.isActivityVisible()) {
                                if (pickedHolder != null && pickedHolder.getVisibility() != View.VISIBLE) {
                                    playNewOrderNotificationSound.run();
                                }
                            }
                        } else if (doWhat.equalsIgnoreCase("updateMoreButtonCarPlate")) {
                            // The plate is stored in C.memberInfo before Common.updateMenuDrawer
                            // runs, so that call sees the new value.
                            String carPlate = bundle.getString("carPlate");
                            if (C.isActivityVisible()) {
                                C.memberInfo.plateNumber = carPlate;
                                Common.updateMenuDrawer(myActivity, myContext);
                            }
                        } else if (doWhat.equalsIgnoreCase("getVersionComplete")) {
                            // After a version check completes, this rebuilds the drawer, reloads
                            // member info and shows the credit box only when C.enableCredit is
                            // set.
                            Common.setMenuDrawer(myActivity, myContext);
                            getInfo();
                            if (C.enableCredit && mainCreditHolder != null && mainTaskHolder != null) {
                                mainCreditHolder.setVisibility(View.VISIBLE);
                            } else {
                                mainCreditHolder.setVisibility(View.GONE);
                            }
                        }

                    }
                }
            };

    /**
     * Polls getOutstandingOrders once and rebuilds the order list from the reply. It runs on the
     * scheduler thread from startRepeatTask, and directly from the receiver and the filter dialog;
     * view changes are posted with runOnUiThread. Order ids not seen in the previous poll are
     * announced through localitySpeaker or the notification sound.
     */
    Runnable regularTask = new Runnable() {
        public void run() {
            Log.v(C.TAG, "regualrTask start " + System.currentTimeMillis() / 1000);

            // Location fields go in first, then the area filter; a null filter is left out of the
            // request.
            MyRequestParams params = new MyRequestParams();
            params = putLocationInParam(params);
            if (getOutstandingOrdersArea != null) {
                params.put("filter", getOutstandingOrdersArea);
            }

            // Skips this run entirely while a poll is still in flight; the next scheduled run
            // tries again.
            if (refreshTask == null) {
                refreshTask = MyAsyncHttpClient.post("/order/driver/getOutstandingOrders/", params, new MyAsyncHttpResponseHandler(getContext(), forceRefreshOrderLoading) {

                    @Override
                    public void onSuccess(String responseString) {
                        try {
                            final Gson gson = new Gson();
                            final OrderJSON json = gson.fromJson(responseString, OrderJSON.class);
                            // A reply with result false is dropped without a message, and the list
                            // keeps its previous contents.
                            if (json.result) {
                                // A picked order is on screen, so the list reply is ignored.
                                if (pickedHolder.getVisibility() == View.VISIBLE) {

                                } else {
                                    try {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    // Server-sent bar text takes precedence over the
                                                    // e-payment count. Its colours are optional, and an
                                                    // empty colour string keeps the current one. A
                                                    // colour string that Color.parseColor rejects
                                                    // throws, and the catch below swallows it, leaving
                                                    // the bar only partly set up.
                                                    if (json.extraData != null && !json.extraData.topMsgBarText.equalsIgnoreCase("")) {
                                                        topMsgBar.setText(json.extraData.topMsgBarText);
                                                        if (!json.extraData.topMsgBarTextColor.equalsIgnoreCase("")) {
                                                            topMsgBar.setTextColor(Color.parseColor(json.extraData.topMsgBarTextColor));
                                                        }
                                                        if (!json.extraData.topMsgBarBackground.equalsIgnoreCase("")) {
                                                            topMsgBar.setBackgroundColor(Color.parseColor(json.extraData.topMsgBarBackground));
                                                        }
                                                        topMsgBar.setVisibility(View.VISIBLE);
                                                        topMsgBar.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                Intent myIntent = new Intent(getContext(), MyWebViewActivity.class);
                                                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                myIntent.putExtra("url", json.extraData.topMsgBarUrl);
                                                                startActivity(myIntent);
                                                            }
                                                        });
                                                    } else if (json.extraData != null && json.extraData.numOfOutstandingEpaymentOrder > 0) {
                                                        topMsgBar.setTextColor(Color.parseColor("#FFFFFF"));
                                                        topMsgBar.setBackgroundColor(Color.parseColor("#435BA9"));
                                                        topMsgBar.setText("尚有 " + Integer.toString(json.extraData.numOfOutstandingEpaymentOrder) + " 張未提交車資訂單 >>");
                                                        topMsgBar.setVisibility(View.VISIBLE);
                                                        topMsgBar.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                Intent myIntent = new Intent(getContext(), MyWebViewActivity.class);
                                                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                myIntent.putExtra("url", Common.getHomeDomain() + "/driverApp/orderHistoryDetails/?pending=1");
                                                                startActivity(myIntent);
                                                            }
                                                        });
                                                    } else {
                                                        // Neither case applies, so the bar is hidden and
                                                        // cleared and its click handler removed, so an old
                                                        // link cannot be opened from it.
                                                        topMsgBar.setVisibility(View.GONE);
                                                        topMsgBar.setText("");
                                                        topMsgBar.setOnClickListener(null);
                                                    }
                                                } catch (Exception e) {

                                                }

                                                ((OrderAdapter) orderList.getAdapter()).notifyDataSetChanged();
                                            }
                                        });
                                    } catch (Exception e) {

                                    }

                                    // Keeps the raw reply list in C.outstandingOrdersWeb before
                                    // the list view is rebuilt.
                                    C.outstandingOrdersWeb = json.data;
                                    // Announces each order whose id was not in the previous poll.
                                    // The outer loop walks the reply from last to first: with
                                    // reply ids 5, 6, 7 and previous ids just 5, order 7 is queued
                                    // before 6. The id list is then cleared here and refilled on
                                    // the UI thread as the adapter is rebuilt.
                                    if (previousOrderId != null) {
                                        for (int i = json.data.size(); i > 0; i--) {
                                            boolean found = false;
                                            Order data = json.data.get(i - 1);
                                            for (Long id : previousOrderId) {

                                                if (data.id.equals(id)) {
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            if (!found) {
                                                Log.v(C.TAG, data.id.toString());
                                                // C.localitySpeakTarget picks which location name is
                                                // spoken. If either end lacks that name, the plain
                                                // notification sound plays instead; any other target
                                                // value announces nothing.
                                                if (C.localitySpeakTarget.equalsIgnoreCase("locality")) {
                                                    if (!TextUtils.isEmpty(data.fromLocation.locality)
                                                            && !TextUtils.isEmpty(data.toLocation.locality)) {
                                                        localitySpeaker.enqueue(data.id, data.fromLocation.locality, data.toLocation.locality);
                                                    } else {
                                                        Log.v(C.TAG, "Dont have locality");
                                                        playNewOrderNotificationSound.run();
                                                    }
                                                } else if (C.localitySpeakTarget.equalsIgnoreCase("displayName")) {
                                                    if (!TextUtils.isEmpty(data.fromLocation.displayName)
                                                            && !TextUtils.isEmpty(data.toLocation.displayName)) {
                                                        localitySpeaker.enqueue(data.id, data.fromLocation.displayName, data.toLocation.displayName);
                                                    } else {
                                                        Log.v(C.TAG, "Dont have displayName");
                                                        playNewOrderNotificationSound.run();
                                                    }
                                                }
                                            }
                                        }
                                        previousOrderId.clear();
                                    } else {
                                        // First poll since the screen became visible: nothing is
                                        // announced, and ids start being recorded below.
                                        previousOrderId = new ArrayList<Long>();
                                    }

                                    final OrderAdapter adapter = (OrderAdapter) orderList.getAdapter();
                                    // Rebuilds the adapter from the reply on the UI thread and
                                    // records each id for the next poll's comparison.
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                adapter.clear();
                                                adapter.notifyDataSetChanged();
                                                // Add order to list view
                                                for (int i = 0; i < json.data.size(); i++) {
                                                    Order data = json.data.get(i);
                                                    adapter.add(data);
                                                    if (previousOrderId != null) {
                                                        previousOrderId.add(data.id);
                                                    }
                                                }
                                                adapter.notifyDataSetChanged();
                                            } catch (Exception e) {

                                            }
                                            // If the picked screen appeared while this reply was
                                            // pending, the list just filled is cleared again and
                                            // id tracking is reset.
                                            try {
                                                if (pickedHolder.getVisibility() != View.VISIBLE) {
                                                    ((OrderAdapter) orderList.getAdapter()).notifyDataSetChanged();
                                                } else {
                                                    adapter.clear();
                                                    adapter.notifyDataSetChanged();
                                                    previousOrderId = null;
                                                }
                                                // Wraps the page offset back to the first page when
                                                // the list has shrunk below it. With 7 orders at 3
                                                // per page, 7 / 3 is about 2.33, so an offset of 3
                                                // is reset to 0 and the label shows 1/3頁, since
                                                // ceil(2.33) is 3. With no orders the page count is
                                                // clamped to at least 1.
                                                if (C.displayOrderCount > 0) {
                                                    if (C.orderOffset >= (float) (C.outstandingOrders.size()) / C.displayOrderCount) {
                                                        C.orderOffset = 0;
                                                    }
                                                    changePage.setText(Integer.toString(C.orderOffset + 1) + "/"
                                                            + Integer.toString(Math.max(1, (int) Math.ceil((float) (C.outstandingOrders.size()) / C.displayOrderCount))) + "頁");
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                    });

                                }
                            }
                        } catch (Exception e) {
                            Log.e(C.TAG, e.toString());
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                    }

                    @Override
                    public void onFinish() {
                        // Runs after both success and failure: it clears the force flag and frees
                        // refreshTask so the next run may poll.
                        super.onFinish();
                        forceRefreshOrderLoading = false;
                        refreshTask = null;
                    }
                });

                Log.v(C.TAG, "regualrTask end " + System.currentTimeMillis() / 1000);
            }
        }
    };


    /**
     * Plays the new-order sound and vibrates for 500 ms, each only when its setting in C is on.
     * Any error, such as mSoundPool being null after onDestroy, is caught and ignored.
     */
    Runnable playNewOrderNotificationSound = new Runnable() {
        public void run() {

            try {
                if (C.notificationSound) {
                    mSoundPool.play(newOrderNotificationSoundID, newOrderNotificationStreamVolume, newOrderNotificationStreamVolume, 1, 0, 1.0f);
                }
                if (C.notificationVibrate) {
                    Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(500);
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Shared by the more buttons on both the list screen and the picked screen.
     */
    View.OnClickListener moreOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    };

    /**
     * With paging on, this moves to the next page; when C.displayOrderCount is zero or below, it
     * opens the settings screen instead.
     */
    View.OnClickListener changePageOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (C.displayOrderCount > 0) {
                changePage();
            } else {
                Intent myIntent = new Intent(getContext(), SettingActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getContext().startActivity(myIntent);
            }
        }
    };

    /**
     * Adds network and GPS fixes to params under two sets of keys and returns the same object.
     * Every key first gets a default: 0 for position and accuracy, -1 for bearing, altitude, speed
     * and ages, and an empty address. The server therefore always receives the full set of keys,
     * even with no fix.
     */
    private MyRequestParams putLocationInParam(MyRequestParams params) {

        params.put("lat", "0");
        params.put("lng", "0");
        params.put("accuracy", "0");
        params.put("bearing", "-1");
        params.put("altitude", "-1");
        params.put("speed", "-1");
        params.put("address", "");
        params.put("time_ago", "-1");
        params.put("new_time_ago", "-1");
        params.put("nanotime_ago", "-1");

        try {
            // Network Put
            Location lastLocation = null;
            // A fix counts only if its latitude is above 0.0. A listener's Location starts at 0,0,
            // so a listener that has never had a fix is skipped. This screen's own listener is
            // preferred over the one kept by TrackLocationService. If mLocationListener is null,
            // as after appHidden, the access throws and the catch below restores the defaults
            // without trying the service's listener.
            if (mLocationListener.mLastLocation != null
                    && mLocationListener.mLastLocation.getLatitude() > 0.0) {
                lastLocation = mLocationListener.mLastLocation;
                params.put("address", mLocationListener.mLastAddress);
                // Ages are milliseconds on the elapsedRealtime clock since the listener's last
                // fix: a fix stored 4000 ms ago gives a time_ago of 4000. time_ago and
                // new_time_ago carry the same value.
                params.put("time_ago", Long.toString(SystemClock.elapsedRealtime() - mLocationListener.mLastFixTime));
                params.put("new_time_ago", Long.toString(SystemClock.elapsedRealtime() - mLocationListener.mLastFixTime));
            } else if (TrackLocationService.networkLocationListener.mLastLocation != null
                    && TrackLocationService.networkLocationListener.mLastLocation.getLatitude() > 0.0) {
                lastLocation = TrackLocationService.networkLocationListener.mLastLocation;
                params.put("address", TrackLocationService.networkLocationListener.mLastAddress);
                params.put("time_ago", Long.toString(SystemClock.elapsedRealtime() - TrackLocationService.networkLocationListener.mLastFixTime));
                params.put("new_time_ago", Long.toString(SystemClock.elapsedRealtime() - TrackLocationService.networkLocationListener.mLastFixTime));
            }

            // Optional Location fields replace their defaults only when the fix reports them.
            if (lastLocation != null && lastLocation.getLatitude() > 0.0) {

                params.put("lat", Double.toString(lastLocation.getLatitude()));
                params.put("lng", Double.toString(lastLocation.getLongitude()));
                if (lastLocation.hasAccuracy()) {
                    params.put("accuracy", Double.toString(lastLocation.getAccuracy()));
                }
                if (lastLocation.hasBearing()) {
                    params.put("bearing", Double.toString(lastLocation.getBearing()));
                }
                if (lastLocation.hasAltitude()) {
                    params.put("altitude", Double.toString(lastLocation.getAltitude()));
                }
                if (lastLocation.hasSpeed()) {
                    params.put("speed", Double.toString(lastLocation.getSpeed()));
                }
                try {
                    // elapsedRealtimeNanos and getElapsedRealtimeNanos exist from API 17, so older
                    // systems keep nanotime_ago at -1. This age is in nanoseconds, not
                    // milliseconds.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.put("nanotime_ago", Long.toString(SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos()));
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            // Any failure above resets every network key, so a half-filled set is never sent.
            params.put("lat", "0");
            params.put("lng", "0");
            params.put("accuracy", "0");
            params.put("bearing", "-1");
            params.put("altitude", "-1");
            params.put("speed", "-1");
            params.put("address", "");
            params.put("time_ago", "-1");
            params.put("new_time_ago", "-1");
            params.put("nanotime_ago", "-1");
        }

        // GPS Put
        params.put("gps_lat", "0");
        params.put("gps_lng", "0");
        params.put("gps_accuracy", "0");
        params.put("gps_bearing", "-1");
        params.put("gps_altitude", "-1");
        params.put("gps_speed", "-1");
        params.put("gps_address", "");
        params.put("gps_time_ago", "-1");
        params.put("new_gps_time_ago", "-1");
        params.put("gps_nanotime_ago", "-1");
        try {
            // Same rules for the GPS keys under the gps_ prefix. A null mGPSLocationListener, as
            // when the GPS provider is off or C.gpsOn is false, throws into the catch and the
            // defaults are kept.
            Location gpsLastLocation = null;
            if (mGPSLocationListener.mLastLocation != null
                    && mGPSLocationListener.mLastLocation.getLatitude() > 0.0) {
                gpsLastLocation = mGPSLocationListener.mLastLocation;
                params.put("gps_address", mGPSLocationListener.mLastAddress);
                params.put("gps_time_ago", Long.toString(SystemClock.elapsedRealtime() - mGPSLocationListener.mLastFixTime));
                params.put("new_gps_time_ago", Long.toString(SystemClock.elapsedRealtime() - mGPSLocationListener.mLastFixTime));
            } else if (TrackLocationService.gpsLocationListener.mLastLocation != null
                    && TrackLocationService.gpsLocationListener.mLastLocation.getLatitude() > 0.0) {
                gpsLastLocation = TrackLocationService.gpsLocationListener.mLastLocation;
                params.put("gps_address", TrackLocationService.gpsLocationListener.mLastAddress);
                params.put("gps_time_ago", Long.toString(SystemClock.elapsedRealtime() - TrackLocationService.gpsLocationListener.mLastFixTime));
                params.put("new_gps_time_ago", Long.toString(SystemClock.elapsedRealtime() - TrackLocationService.gpsLocationListener.mLastFixTime));
            }
            // gpsLastLocation is only set after its latitude passed the above-zero test, so no
            // second test is needed here.
            if (gpsLastLocation != null) {

                params.put("gps_lat", Double.toString(gpsLastLocation.getLatitude()));
                params.put("gps_lng", Double.toString(gpsLastLocation.getLongitude()));
                if (gpsLastLocation.hasAccuracy()) {
                    params.put("gps_accuracy", Double.toString(gpsLastLocation.getAccuracy()));
                }
                if (gpsLastLocation.hasBearing()) {
                    params.put("gps_bearing", Double.toString(gpsLastLocation.getBearing()));
                }
                if (gpsLastLocation.hasAltitude()) {
                    params.put("gps_altitude", Double.toString(gpsLastLocation.getAltitude()));
                }
                if (gpsLastLocation.hasSpeed()) {
                    params.put("gps_speed", Double.toString(gpsLastLocation.getSpeed()));
                }
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.put("gps_nanotime_ago", Long.toString(SystemClock.elapsedRealtimeNanos() - gpsLastLocation.getElapsedRealtimeNanos()));
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            params.put("gps_lat", "0");
            params.put("gps_lng", "0");
            params.put("gps_accuracy", "0");
            params.put("gps_bearing", "-1");
            params.put("gps_altitude", "-1");
            params.put("gps_speed", "-1");
            params.put("gps_address", "");
            params.put("gps_time_ago", "-1");
            params.put("new_gps_time_ago", "-1");
            params.put("gps_nanotime_ago", "-1");
        }

        return params;
    }

    /**
     * Finishes and relaunches this activity with its own intent, so onCreate runs again and
     * rereads personal_data_accept.
     */
    protected void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Builds the screen once the agreement is accepted and no forced login is needed. It loads the
     * sound, picks the layout, binds views and listeners and sets up the list adapter, then starts
     * TrackLocationService or asks whether to go back on duty. Polling is not started here;
     * appHiddenToVisible does that.
     */
    protected void onCreateInit() {
        Common.getVersion(getContext());

        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Initialize Sound Pool
        mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        newOrderNotificationSoundID = mSoundPool.load(getContext(), R.raw.sound, 1);
        try {
            // The volume is the notification stream level divided by its maximum, as
            // SoundPool.play expects a value from 0 to 1: a level of 5 out of 7 gives about 0.71.
            newOrderNotificationStreamVolume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            newOrderNotificationStreamVolume = newOrderNotificationStreamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        } catch (Exception e) {
            // just set to full if there is an error
            newOrderNotificationStreamVolume = 1.0f;
        }

        // Four layouts, chosen by the portraitDisplay and nightMode settings. onResume relaunches
        // the activity when the orientationChanged setting is set, which makes this choice run
        // again.
        if (C.settings.getBoolean("portraitDisplay", false)) {
            if (C.settings.getBoolean("nightMode", false)) {
                setContentView(R.layout.activity_main_port_new);
            } else {
                setContentView(R.layout.activity_main_port_new_day);
            }
        } else {
            if (C.settings.getBoolean("nightMode", false)) {
                setContentView(R.layout.activity_main_new);
            } else {
                setContentView(R.layout.activity_main_new_day);
            }
        }
        // Keeps the display on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        topMsgBar = (TextView) findViewById(R.id.main_top_msgbar);
        rollingMessageView = (TextSwitcher) findViewById(R.id.main_rolling_message);

        pickedTo = (TextView) findViewById(R.id.picked_to);
        pickedHolder = (RelativeLayout) findViewById(R.id.picked_holder);
        mainHolder = (RelativeLayout) findViewById(R.id.main_holder);
        mainCreditHolder = (FrameLayout) findViewById(R.id.main_credit_holder);
        mainTaskHolder = (FrameLayout) findViewById(R.id.main_task_holder);
        mainMoreRedDot = (ImageView) findViewById(R.id.main_more_reddot);
        pickedMoreRedDot = (ImageView) findViewById(R.id.picked_more_reddot);
        startPtDirection = (ImageView) findViewById(R.id.picked_startPt_direction);
        endPtDirection = (ImageView) findViewById(R.id.picked_endPt_direction);
        startPt = (TextView) findViewById(R.id.picked_startPt);
        endPt = (TextView) findViewById(R.id.picked_endPt);
        epayment = (TextView) findViewById(R.id.picked_epayment);
        addReq = (TextView) findViewById(R.id.picked_addReq);
        tips = (TextView) findViewById(R.id.picked_tips);
        mapwv = (WebView) findViewById(R.id.picked_map);
        call = (TextView) findViewById(R.id.picked_call);
        release = (TextView) findViewById(R.id.picked_release);
        cancel = (TextView) findViewById(R.id.picked_delete);
        done = (TextView) findViewById(R.id.picked_done);
        signout = (TextView) findViewById(R.id.main_more_signout);
        signout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.signOut(getContext());
            }
        });
        specialMsg = (TextView) findViewById(R.id.picked_specialMsg);

        creditView = (TextView) findViewById(R.id.main_credit);
        taskView = (TextView) findViewById(R.id.main_task);
        // The credit and task counters both open the same achievements page.
        creditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getContext(), MyWebViewActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                myIntent.putExtra("url", Common.getHomeDomain() + "/driverApp/achievements/");
                startActivity(myIntent);
            }
        });
        taskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getContext(), MyWebViewActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                myIntent.putExtra("url", Common.getHomeDomain() + "/driverApp/achievements/");
                startActivity(myIntent);
            }
        });

        memberInfoView = (TextView) findViewById(R.id.main_memberInfo);

        Common.setMenuDrawer(this, getContext());

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (RelativeLayout) findViewById(R.id.left_drawer);

        refreshButtonView = (Button) findViewById(R.id.main_refresh_button);
        refreshButtonModalView = findViewById(R.id.main_refresh_button_modal);
        // The refresh button covers the screen while it is hidden (see appHidden). Tapping it runs
        // the same show routine that onStart or onResume would.
        refreshButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHiddenToVisible();
            }
        });

        districtFilterButtonView = (TextView) findViewById(R.id.main_district_filter_button);
        // Builds a dialog with one button per entry in C.orderFilter. Choosing one sets the button
        // label and the filter, dismisses the dialog and polls at once with the forced flag. When
        // C.orderFilter is null, no dialog is shown.
        districtFilterButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                ScrollView sv = new ScrollView(getContext());
                final LinearLayout holder = new LinearLayout(getContext());
                sv.addView(holder);
                holder.setOrientation(LinearLayout.VERTICAL);

                if (C.orderFilter != null) {
                    for (OrderFilter filter : C.orderFilter) {

                        Button button = new Button(getContext());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );

                        button.setLayoutParams(params);
                        button.setText(filter.text);

                        final OrderFilter finalFilter = filter;
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (orderFilterDialog != null) {
                                        orderFilterDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }
                                districtFilterButtonView.setText(finalFilter.text);
                                // regularTask sends this param as filter on every poll from now
                                // on.
                                getOutstandingOrdersArea = finalFilter.param;
                                forceRefreshOrderLoading = true;
                                regularTask.run();
                            }
                        });

                        holder.addView(button);
                    }

                    builder.setView(sv);
                    // The negative button clears the filter, so the server receives an empty
                    // filter.
                    builder.setNegativeButton("顯示全部", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (orderFilterDialog != null) {
                                    orderFilterDialog.dismiss();
                                }
                            } catch (Exception e) {

                            }
                            districtFilterButtonView.setText("顯示全部");
                            getOutstandingOrdersArea = "";
                            forceRefreshOrderLoading = true;
                            regularTask.run();
                        }
                    });
                    orderFilterDialog = builder.show();
                }
            }
        });

        offDutyView = (TextView) findViewById(R.id.main_more_offduty);
        // After confirmation, this stops TrackLocationService, marks the driver off duty for 12
        // hours and closes the screen.
        offDutyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("我收工了");
                builder.setMessage("未來12小時將不會收到「新訂單通知」");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent serviceIntent = new Intent(getContext(), TrackLocationService.class);
                            stopService(serviceIntent);
                        } catch (Exception e) {

                        }
                        // The time is in seconds: a tap at 1,000,000 s stores 1,043,200, which is
                        // 43,200 seconds later. It is saved to settings and also kept in C for the
                        // check in onCreateInit.
                        long disableTime = System.currentTimeMillis() / 1000 + 60 * 60 * 12;
                        C.editor.putBoolean("offDuty", true);
                        C.editor.putLong("allowShowNewOrderNotificationTime", disableTime);
                        C.editor.commit();
                        C.allowShowNewOrderNotificationTime = disableTime;
                        finish();
                    }
                });
                builder.show();
            }
        });
        Common.updateAll(getContext());

        more = (TextView) findViewById(R.id.main_more);
        more.setOnClickListener(moreOnClick);

        pickedMore = (TextView) findViewById(R.id.picked_more);
        pickedMore.setOnClickListener(moreOnClick);

        changePage = (TextView) findViewById(R.id.main_changepage);
        changePage.setOnClickListener(changePageOnClick);

        orderList = (ListView) findViewById(R.id.main_order_list);
        orderListEmptyView = (TextView) findViewById(R.id.main_empty_list_item);
        orderList.setEmptyView(findViewById(R.id.main_empty_list_item));
        int itemLayout;
        if (C.settings.getBoolean("nightMode", false)) {
            itemLayout = R.layout.order_listitem_new;
        } else {
            itemLayout = R.layout.order_listitem_new_day;
        }
        // The adapter is built on C.outstandingOrders, the list that page counts are computed
        // from. Its per-item click listener reads the order id from the clicked view's tag and
        // picks that order directly, with no confirmation dialog.
        final OrderAdapter orderAdapter = new OrderAdapter(
                MainActivity.this,
                itemLayout,
                C.outstandingOrders,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Long id = (Long) v.getTag();
                        pickOrder(id, false);
                    }
                });
        orderAdapter.setNotifyOnChange(true);
        orderList.setAdapter(orderAdapter);
        // A row tap only selects the row: a positive C.selectedOrderId pauses the auto page timer
        // until changePage clears it. Tapping the last row scrolls it into view.
        orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                C.selectedOrderId = id;
                orderAdapter.notifyDataSetChanged();
                if (orderAdapter.getCount() - 1 == position) {
                    orderList.setSelection(position);
                }
            }
        });

        // Starts tracking if the off-duty window has passed or the driver is not off duty, and
        // clears the flag. Otherwise it asks whether to start working. Confirming clears both the
        // flag and the stored time; cancelling leaves the driver off duty.
        boolean offDuty = C.settings.getBoolean("offDuty", false);
        if (System.currentTimeMillis() / 1000 > C.allowShowNewOrderNotificationTime || !offDuty) {
            try {
                Intent serviceIntent = new Intent(getContext(), TrackLocationService.class);
                startService(serviceIntent);
            } catch (Exception e) {

            }
            C.editor.putBoolean("offDuty", false);
            C.editor.commit();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("你現在開工嗎?");
            builder.setMessage("按「確定」便可收到新訂單通知");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent serviceIntent = new Intent(getContext(), TrackLocationService.class);
                        startService(serviceIntent);
                    } catch (Exception e) {

                    }
                    C.editor.putLong("allowShowNewOrderNotificationTime", 0);
                    C.editor.putBoolean("offDuty", false);
                    C.editor.commit();
                    C.allowShowNewOrderNotificationTime = 0L;
                }
            });
            builder.show();
        }
    }

    /**
     * An empty url makes the overload below start with the first host.
     */
    protected void getAgreement() {
        getAgreement("");
    }

    /**
     * Fetches the driver agreement. If its message is empty, the agreement is marked accepted and
     * the activity restarts; otherwise a dialog that cannot be cancelled is shown. On a network
     * failure or an unparsable reply, it retries after 8 seconds while the activity is visible,
     * switching host each time: an empty url selects the first host, and a url of either host
     * selects the other.
     */
    protected void getAgreement(String url) {
        String getAgreementURL = "";
        if (url.equalsIgnoreCase("")) {
            getAgreementURL = "https://alpha-service.example/agreement/driver/get/";
        } else if (url.contains("alpha-service.example")) {
            getAgreementURL = "https://beta-service.example/agreement/driver/get/";
        } else if (url.contains("beta-service.example")) {
            getAgreementURL = "https://alpha-service.example/agreement/driver/get/";
        }

        final String agreementURL = getAgreementURL;
        RequestParams params = new RequestParams();
        MyAsyncHttpClient.post(getAgreementURL, params, new MyAsyncHttpResponseHandler(getContext()) {
            @Override
            public void onSuccess(String responseString) {
                try {
                    Gson gson = new Gson();
                    final AgreementJSON agreementJSON = gson.fromJson(responseString, AgreementJSON.class);
                    if (agreementJSON.result) {
                        if (agreementJSON.data.message.equalsIgnoreCase("")) {
                            // No agreement to accept: the restart goes on past the check for it
                            C.editor.putBoolean("personal_data_accept", true);
                            C.editor.commit();
                            restartActivity();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(agreementJSON.data.title);
                            builder.setMessage(agreementJSON.data.message);
                            builder.setPositiveButton(agreementJSON.data.positiveButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    C.editor.putBoolean("personal_data_accept", true);
                                    C.editor.commit();
                                    restartActivity();
                                }
                            });
                            builder.setNegativeButton(agreementJSON.data.negativeButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Type 1 closes the screen on refusal. Any other type
                                    // restarts, which asks again because the agreement is still
                                    // not accepted.
                                    if (agreementJSON.data.type == 1) {
                                        finish();
                                    } else {
                                        restartActivity();
                                    }
                                }
                            });
                            builder.setCancelable(false);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    } else {
                        Common.handleError(getContext(), agreementJSON.error);
                    }
                } catch (Exception e) {
                    // A reply that fails to parse is treated like a network failure and retried
                    // the same way.
                    if (C.isActivityVisible()) {
                        Handler handler = new Handler();
                        Runnable retry = new Runnable() {
                            public void run() {
                                MainActivity.this.getAgreement(agreementURL);
                            }
                        };
                        handler.postDelayed(retry, 8000);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (C.isActivityVisible()) {
                    super.onFailure(error, content);
                    Handler handler = new Handler();
                    Runnable retry = new Runnable() {
                        public void run() {
                            MainActivity.this.getAgreement(agreementURL);
                        }
                    };
                    handler.postDelayed(retry, 8000);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(C.TAG, "MainActivity onCreate");

        myActivity = this;
        myContext = getContext();

        // Until the agreement is accepted, only getAgreement runs and the views stay unbound;
        // onStart and onResume check the same setting before touching them. When Common.forceLogin
        // returns true, onCreateInit is not called.
        if (!C.settings.getBoolean("personal_data_accept", false)) {
            getAgreement();
        } else {
            if (Common.forceLogin(this)) {

            } else {
                onCreateInit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    protected Context getContext() {
        return this;
    }

    /**
     * True only when scheme, host and port all match Common.getHomeDomain(); scheme and host
     * compare case-insensitively. Uri.getPort returns -1 when no port is written, so a URL with an
     * explicit default port does not match one without a port. A URL with no host or scheme gives
     * false.
     */
    private boolean isHomeDomainUrl(String url) {
        Uri target = Uri.parse(url);
        Uri home = Uri.parse(Common.getHomeDomain());
        String host = target.getHost();
        String scheme = target.getScheme();
        return host != null && scheme != null
                && host.equalsIgnoreCase(home.getHost())
                && scheme.equalsIgnoreCase(home.getScheme())
                && target.getPort() == home.getPort();
    }

    /**
     * Fills the picked-order screen from order and binds its buttons to that order. It is called
     * on pick and on every getNow poll while an order is picked; the same-order check below stops
     * the map from reloading on each poll.
     */
    public void setJobInfo(final Order order) {
        // This comes before the same-order check, so it happens on every call whose order has an
        // orderUrl.
        if (order.orderUrl != null && !order.orderUrl.equalsIgnoreCase("")) {
            Intent myIntent = new Intent(getContext(), MyWebViewActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            myIntent.putExtra("url", order.orderUrl);
            getContext().startActivity(myIntent);
        }

        try {
            // Returns early only when the same order is already shown and its map is visible. An
            // order without a map is rebound on every call.
            if (pickedHolder.getTag() != null) {
                Order o = (Order) pickedHolder.getTag();
                if (o.id.longValue() == order.id.longValue() && mapwv.getVisibility() == View.VISIBLE) {
                    return;
                }
            }
        } catch (Exception e) {

        }
        if (order != null) {
            pickedHolder.setTag(order);

            if (order.doneButtonText != null && !order.doneButtonText.equalsIgnoreCase("")) {
                done.setText(order.doneButtonText);
            } else {
                done.setText("完成訂單");
            }

            // Credit is shown with a sign: 5 becomes +5, while 0 and -3 stay 0 and -3.
            if (order.credit > 0) {
                pickedTo.setText("+" + Integer.toString(order.credit));
            } else {
                pickedTo.setText(Integer.toString(order.credit));
            }
            startPt.setText(order.fromLocation.displayName);
            endPt.setText(order.toLocation.displayName);

            // The navigation buttons record leaveForNavTS and then open the maps app at the
            // location's display name. If no app handles the intent, the timestamp is reset to 0.
            startPtDirection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        C.editor.putLong("leaveForNavTS", System.currentTimeMillis());
                        C.editor.commit();
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + order.fromLocation.displayName);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    } catch (Exception e) {
                        C.editor.putLong("leaveForNavTS", 0);
                        C.editor.commit();
                    }
                }
            });

            endPtDirection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        C.editor.putLong("leaveForNavTS", System.currentTimeMillis());
                        C.editor.commit();
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + order.toLocation.displayName);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    } catch (Exception e) {
                        C.editor.putLong("leaveForNavTS", 0);
                        C.editor.commit();
                    }
                }
            });

            // Joins the non-empty extra fields, each followed by a space.
            String s = "";
            if (!TextUtils.isEmpty(order.tunnel)) {
                s += order.tunnel + " ";
            }
            if (!TextUtils.isEmpty(order.reservationText)) {
                s += order.reservationText + " ";
            }
            if (!TextUtils.isEmpty(order.specialRequest)) {
                s += order.specialRequest + " ";
            }
            if (!TextUtils.isEmpty(order.specialRequestText)) {
                s += order.specialRequestText + " ";
            }
            if (!TextUtils.isEmpty(order.additionalPriceText)) {
                s += order.additionalPriceText + " ";
            }
            // The tip is shown in its own badge, so matching text for the same amount is removed
            // from this line: an extraTips of 20 removes 額外小費20元.
            if (order.extraTips > 0) {
                s = s.replaceAll("額外小費" + Integer.toString(order.extraTips) + "元", "");
            }
            addReq.setText(s);

            // For e-payment orders, the left badge shows the e-payment label. A non-empty
            // leftBottomCornerText replaces the label and shows the badge even for other orders.
            // Empty or unparsable colours fall back to fixed defaults.
            if (order.isEpayment) {
                epayment.setText("電子收款");
                epayment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.epayment_icon, 0, 0, 0);
                epayment.setVisibility(View.VISIBLE);
            } else {
                epayment.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                epayment.setVisibility(View.GONE);
            }
            if (!order.leftBottomCornerText.equalsIgnoreCase("")) {
                epayment.setText(order.leftBottomCornerText);
                epayment.setVisibility(View.VISIBLE);
            }
            try {
                if (!order.leftBottomCornerBgColor.equalsIgnoreCase("")) {
                    epayment.setBackgroundColor(Color.parseColor(order.leftBottomCornerBgColor));
                } else {
                    epayment.setBackgroundColor(Color.parseColor("#215AA9"));
                }
            } catch (Exception e) {
                epayment.setBackgroundColor(Color.parseColor("#215AA9"));
            }
            try {
                if (!order.leftBottomCornerTextColor.equalsIgnoreCase("")) {
                    epayment.setTextColor(Color.parseColor(order.leftBottomCornerTextColor));
                } else {
                    epayment.setTextColor(Color.parseColor("#ffffff"));
                }
            } catch (Exception e) {
                epayment.setTextColor(Color.parseColor("#ffffff"));
            }

            // The right badge works the same way, starting from the tip amount: an extraTips of 20
            // shows 小費$20.
            if (order.extraTips > 0) {
                tips.setText("小費$" + Integer.toString(order.extraTips));
                tips.setVisibility(View.VISIBLE);
            } else {
                tips.setVisibility(View.GONE);
            }
            if (!order.rightBottomCornerText.equalsIgnoreCase("")) {
                tips.setText(order.rightBottomCornerText);
                tips.setVisibility(View.VISIBLE);
            }
            try {
                if (!order.rightBottomCornerBgColor.equalsIgnoreCase("")) {
                    tips.setBackgroundColor(Color.parseColor(order.rightBottomCornerBgColor));
                } else {
                    tips.setBackgroundColor(Color.parseColor("#cdb974"));
                }
            } catch (Exception e) {
                tips.setBackgroundColor(Color.parseColor("#cdb974"));
            }
            try {
                if (!order.rightBottomCornerTextColor.equalsIgnoreCase("")) {
                    tips.setTextColor(Color.parseColor(order.rightBottomCornerTextColor));
                } else {
                    tips.setTextColor(Color.parseColor("#333333"));
                }
            } catch (Exception e) {
                tips.setTextColor(Color.parseColor("#333333"));
            }

            // The member's location map is shown only when both coordinates are positive;
            // otherwise the web view is hidden.
            if (order.memberLocationLat > 0 && order.memberLocationLng > 0) {
                mapwv.setVisibility(View.VISIBLE);
                boolean portraitDisplay = C.settings.getBoolean("portraitDisplay", false);
                mapwv.getSettings().setJavaScriptEnabled(true);
                mapwv.getSettings().setSupportMultipleWindows(true);
                // A shared text zoom of zero or below is replaced with 100 percent before use.
                if (C.webviewTextZoom <= 0) {
                    C.webviewTextZoom = 100;
                }
                mapwv.getSettings().setTextZoom(C.webviewTextZoom);
                mapwv.getSettings().setDefaultTextEncodingName("utf-8");
                mapwv.clearCache(true);
                // shouldOverrideUrlLoading always returns true, so every navigation passes through
                // these branches. They are tested in order, so a callback: link from another host
                // stops at the empty branch before any callback action runs.
                mapwv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            if (url.startsWith("vnd.youtube")) {
                                try {
                                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                } catch (Exception e) {
                                    String videoId = url.substring(14);
                                    String new_url = "https://www.youtube.com/watch?v=" + videoId;
                                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new_url)));
                                }
                            } else if (url.startsWith("tel:")) {
                                // A page of another host gets the dialler, so the driver confirms the call
                                Intent intent = new Intent(isHomeDomainUrl(view.getUrl()) ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse(url));
                                getContext().startActivity(intent);
                            } else if (url.startsWith("callback:") && !isHomeDomainUrl(view.getUrl())) {
                                // Only the app's own pages may close this screen or open the app's screens
                            } else if (url.startsWith("callback:close")) {
                                finish();
                            } else if (url.startsWith("callback:startActivity-")) {
                                // The activity class name comes from the link. A name with no
                                // matching class makes Class.forName throw, and the outer catch
                                // ignores the link.
                                String activityName = url.replace("callback:startActivity-", "");
                                Intent myIntent = new Intent(getContext(), Class.forName("com.dranodex.hktaxidriver." + activityName));
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                getContext().startActivity(myIntent);
                            } else if (url.startsWith("callback:finishStartActivity-")) {
                                String activityName = url.replace("callback:finishStartActivity-", "");
                                Intent myIntent = new Intent(getContext(), Class.forName("com.dranodex.hktaxidriver." + activityName));
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                getContext().startActivity(myIntent);
                                finish();
                            } else if (url.startsWith("callback:newClearStartActivity-")) {
                                String activityName = url.replace("callback:newClearStartActivity-", "");
                                Intent myIntent = new Intent(getContext(), Class.forName("com.dranodex.hktaxidriver." + activityName));
                                // Clears the task and starts the named activity as its only entry.
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                getContext().startActivity(myIntent);
                            } else if (url.startsWith("google.navigation:q=")) {
                                try {
                                    C.editor.putLong("leaveForNavTS", System.currentTimeMillis());
                                    C.editor.commit();
                                    Uri gmmIntentUri = Uri.parse(url);
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                    mapIntent.setPackage("com.google.android.apps.maps");
                                    startActivity(mapIntent);
                                } catch (Exception e) {
                                    C.editor.putLong("leaveForNavTS", 0);
                                    C.editor.commit();
                                }
                            } else if (!isHomeDomainUrl(url)) {
                                view.loadUrl(url);
                            } else {
                                // Home-domain pages get identity and device parameters added to
                                // their query. The phone number is C.username unless that is empty
                                // and a detected number exists.
                                try {
                                    String type, phone;
                                    if (!TextUtils.isEmpty(C.username) || TextUtils.isEmpty(C.detectedPhoneNumber)) {
                                        phone = C.username;
                                        type = "username";
                                    } else {
                                        phone = C.detectedPhoneNumber;
                                        type = "detected";
                                    }
                                    boolean portraitDisplay = C.settings.getBoolean("portraitDisplay", false);
                                    MyRequestParams params = new MyRequestParams();
                                    Gson gson = new Gson();
                                    params.put("displayMetrics", gson.toJson(C.displayMetrics));
                                    params.put("realDisplayMetrics", gson.toJson(C.realDisplayMetrics));
                                    params.put("portrait_display", portraitDisplay + "");
                                    params.put("phone_number", phone);
                                    params.put("type", type);
                                    params.put("time", Long.toString(System.currentTimeMillis()));
                                    params.put("device_model", android.os.Build.MODEL);
                                    params.put("device_os_version", Common.getOSVersionAll());
                                    params.put("carrier", Common.getCarrier(C.applicationContext));
                                    params.put("device_type", "a");
                                    params.put("device_token", Common.getGCMRegistrationId(getContext()));
                                    params.put("email", Common.getEmail(getContext()));
                                    params.put("version", Integer.toString(C.appVersion));
                                    params.put("serial", Common.getSerial(getContext()));

                                    // Appends with ? or &, depending on whether the URL already
                                    // has a query.
                                    if (url.indexOf("?") < 0) {
                                        view.loadUrl(url + "?" + params.toString());
                                    } else {
                                        view.loadUrl(url + "&" + params.toString());
                                    }
                                } catch (Exception e) {
                                    // If gathering the parameters fails, the page loads without
                                    // them.
                                    view.loadUrl(url);
                                }
                            }
                        } catch (Exception e) {

                        }
                        return true;
                    }

                });
                // Opens a new-window request in an outside viewer, using the link under the touch.
                // Returning false means no new WebView window is created.
                mapwv.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                        WebView.HitTestResult result = view.getHitTestResult();
                        String data = result.getExtra();
                        Context context = view.getContext();
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                            context.startActivity(browserIntent);
                        } catch (Exception e) {
                            // No link, as for a window opened by script, or no app for it: nothing to open
                        }
                        return false;
                    }
                });

                // Loads the member location page with the same device parameters plus the order's
                // lat and lng.
                String url = Common.getHomeDomain() + "/showMemberLocation/";
                try {
                    String type, phone;
                    if (!TextUtils.isEmpty(C.username) || TextUtils.isEmpty(C.detectedPhoneNumber)) {
                        phone = C.username;
                        type = "username";
                    } else {
                        phone = C.detectedPhoneNumber;
                        type = "detected";
                    }
                    portraitDisplay = C.settings.getBoolean("portraitDisplay", false);
                    MyRequestParams params = new MyRequestParams();
                    Gson gson = new Gson();
                    params.put("displayMetrics", gson.toJson(C.displayMetrics));
                    params.put("realDisplayMetrics", gson.toJson(C.realDisplayMetrics));
                    params.put("portrait_display", portraitDisplay + "");
                    params.put("phone_number", phone);
                    params.put("type", type);
                    params.put("time", Long.toString(System.currentTimeMillis()));
                    params.put("device_model", android.os.Build.MODEL);
                    params.put("device_os_version", Common.getOSVersionAll());
                    params.put("carrier", Common.getCarrier(C.applicationContext));
                    params.put("device_type", "a");
                    params.put("device_token", Common.getGCMRegistrationId(getContext()));
                    params.put("email", Common.getEmail(getContext()));
                    params.put("version", Integer.toString(C.appVersion));
                    params.put("serial", Common.getSerial(getContext()));

                    params.put("lat", Double.toString(order.memberLocationLat));
                    params.put("lng", Double.toString(order.memberLocationLng));

                    if (url.indexOf("?") < 0) {
                        mapwv.loadUrl(url + "?" + params.toString());
                    } else {
                        mapwv.loadUrl(url + "&" + params.toString());
                    }
                } catch (Exception e) {
                    // Fallback URL carrying only the position, the orientation setting and a
                    // timestamp in seconds.
                    String ts = Long.toString(System.currentTimeMillis() / 1000L);
                    mapwv.loadUrl(Common.getHomeDomain() + "/showMemberLocation/?lat=" + Double.toString(order.memberLocationLat) + "&lng=" + Double.toString(order.memberLocationLng) + "&portrait_display=" + portraitDisplay + "&ts=" + ts);
                }
            } else {
                mapwv.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(order.specialMessage)) {
                specialMsg.setText("");
            } else {
                specialMsg.setText(order.specialMessage);
            }
            call.setText("致電乘客：" + order.contactNumber);
            // Reports the call to the server without waiting for the reply, then dials the
            // passenger directly with ACTION_CALL.
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyRequestParams params = new MyRequestParams();
                    params.put("order_id", Long.toString(order.id));
                    params = putLocationInParam(params);

                    MyAsyncHttpClient.post("/order/driver/call/", params, new MyAsyncHttpResponseHandler(getContext()) {
                        @Override
                        public void onSuccess(String responseString) {
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                        }
                    });

                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + order.contactNumber));
                    startActivity(intent);

                }
            });
            // After confirmation, posts a release. On success it returns to the list screen,
            // reloads member info, resets paging to the first page, fills the list from the reply
            // and restarts polling. The cancel and done buttons share this success path.
            release.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(C.message.ReleaseAlert);

                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyRequestParams params = new MyRequestParams();
                            params.put("order_id", Long.toString(order.id));
                            params = putLocationInParam(params);

                            MyAsyncHttpClient.post("/order/driver/release/", params, new MyAsyncHttpResponseHandler(getContext(), true) {
                                @Override
                                public void onSuccess(String responseString) {
                                    super.onSuccess(responseString);
                                    try {
                                        Gson gson = new Gson();
                                        OrderJSON json = gson.fromJson(responseString, OrderJSON.class);
                                        if (json.result) {
                                            OrderAdapter adapter = (OrderAdapter) orderList.getAdapter();
                                            Common.showToast("訂單已放出");
                                            pickedHolder.setVisibility(View.GONE);
                                            pickedHolder.setTag(null);
                                            mainHolder.setVisibility(View.VISIBLE);
                                            getInfo();
                                            orderList.setVisibility(View.VISIBLE);
                                            // Paging restarts at offset 0, so the label reads
                                            // 1/n頁; with paging off it reads 1/1頁.
                                            if (C.displayOrderCount > 0) {
                                                changePage.setVisibility(View.VISIBLE);
                                                C.orderOffset = 0;
                                                ((OrderAdapter) orderList.getAdapter()).notifyDataSetChanged();
                                                changePage.setText(Integer.toString(C.orderOffset + 1) + "/"
                                                        + Integer.toString(Math.max(1, (int) Math.ceil((float) (C.outstandingOrders.size()) / C.displayOrderCount))) + "頁");
                                            } else {
                                                changePage.setText("1/1頁");
                                            }
                                            districtFilterButtonView.setVisibility(C.areaFilter ? View.VISIBLE : View.GONE);
                                            // The reply carries the current list, which replaces
                                            // the adapter's contents.
                                            adapter.clear();
                                            adapter.notifyDataSetChanged();
                                            for (int i = 0; i < json.data.size(); i++) {
                                                Order data = json.data.get(i);
                                                adapter.add(data);
                                            }
                                            adapter.notifyDataSetChanged();
                                            // startRepeatTask also cancels the getNow timer that
                                            // ran while the order was picked.
                                            startRepeatTask();
                                        } else {
                                            Common.handleError(getContext(), json.error);
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
            });
            // Builds a dialog with the cancel warning, one button per reason in
            // C.cancelOrderChoices and a fixed last button for other cases. Each button posts its
            // text as the reason; closing with the negative button sends nothing.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    ScrollView sv = new ScrollView(getContext());
                    final LinearLayout holder = new LinearLayout(getContext());
                    sv.addView(holder);
                    holder.setOrientation(LinearLayout.VERTICAL);

                    TextView tv = new TextView(getContext());
                    tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
                    tv.setText(C.message.CancelAlert);
                    holder.addView(tv);

                    // Each reason button dismisses the dialog first, then posts the cancel with
                    // the order id, the reason and the location fields.
                    for (String s : C.cancelOrderChoices) {

                        Button button = new Button(getContext());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );

                        button.setLayoutParams(params);
                        button.setText(s);

                        final String finalS = s;
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    if (cancelOrderDialog != null)
                                        cancelOrderDialog.dismiss();
                                } catch (Exception e) {

                                }

                                MyRequestParams params = new MyRequestParams();
                                params.put("order_id", Long.toString(order.id));
                                params.put("reason", finalS);
                                params.put("order_id", Long.toString(order.id));
                                params = putLocationInParam(params);

                                MyAsyncHttpClient.post("/order/driver/cancel/", params, new MyAsyncHttpResponseHandler(getContext(), true) {
                                    @Override
                                    public void onSuccess(String responseString) {
                                        super.onSuccess(responseString);
                                        try {
                                            Gson gson = new Gson();
                                            OrderJSON json = gson.fromJson(responseString, OrderJSON.class);
                                            if (json.result) {
                                                OrderAdapter adapter = (OrderAdapter) orderList.getAdapter();
                                                Common.showToast("訂單已刪除");
                                                pickedHolder.setVisibility(View.GONE);
                                                pickedHolder.setTag(null);
                                                mainHolder.setVisibility(View.VISIBLE);
                                                getInfo();
                                                orderList.setVisibility(View.VISIBLE);
                                                if (C.displayOrderCount > 0) {
                                                    changePage.setVisibility(View.VISIBLE);
                                                    C.orderOffset = 0;
                                                    ((OrderAdapter) orderList.getAdapter()).notifyDataSetChanged();
                                                    changePage.setText(Integer.toString(C.orderOffset + 1) + "/"
                                                            + Integer.toString(Math.max(1, (int) Math.ceil((float) (C.outstandingOrders.size()) / C.displayOrderCount))) + "頁");
                                                } else {
                                                    changePage.setText("1/1頁");
                                                }
                                                districtFilterButtonView.setVisibility(C.areaFilter ? View.VISIBLE : View.GONE);
                                                adapter.clear();
                                                adapter.notifyDataSetChanged();
                                                for (int i = 0; i < json.data.size(); i++) {
                                                    Order data = json.data.get(i);
                                                    adapter.add(data);
                                                }
                                                adapter.notifyDataSetChanged();
                                                startRepeatTask();
                                            } else {
                                                Common.handleError(getContext(), json.error);
                                            }
                                        } catch (Exception e) {

                                        }
                                    }

                                });
                            }
                        });
                        holder.addView(button);
                    }

                    // Fixed last button for reasons not in the list; it posts its own label as the
                    // reason.
                    Button button = new Button(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    button.setLayoutParams(params);
                    button.setText("其他情況");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                if (cancelOrderDialog != null)
                                    cancelOrderDialog.dismiss();
                            } catch (Exception e) {

                            }

                            MyRequestParams params = new MyRequestParams();
                            params.put("order_id", Long.toString(order.id));
                            params.put("reason", "其他情況");
                            params.put("order_id", Long.toString(order.id));
                            params = putLocationInParam(params);

                            MyAsyncHttpClient.post("/order/driver/cancel/", params, new MyAsyncHttpResponseHandler(getContext(), true) {
                                @Override
                                public void onSuccess(String responseString) {
                                    super.onSuccess(responseString);
                                    try {
                                        Gson gson = new Gson();
                                        OrderJSON json = gson.fromJson(responseString, OrderJSON.class);
                                        if (json.result) {
                                            OrderAdapter adapter = (OrderAdapter) orderList.getAdapter();
                                            Common.showToast("訂單已刪除");
                                            pickedHolder.setVisibility(View.GONE);
                                            pickedHolder.setTag(null);
                                            mainHolder.setVisibility(View.VISIBLE);
                                            getInfo();
                                            orderList.setVisibility(View.VISIBLE);
                                            if (C.displayOrderCount > 0) {
                                                changePage.setVisibility(View.VISIBLE);
                                                C.orderOffset = 0;
                                                ((OrderAdapter) orderList.getAdapter()).notifyDataSetChanged();
                                                changePage.setText(Integer.toString(C.orderOffset + 1) + "/"
                                                        + Integer.toString(Math.max(1, (int) Math.ceil((float) (C.outstandingOrders.size()) / C.displayOrderCount))) + "頁");
                                            } else {
                                                changePage.setText("1/1頁");
                                            }
                                            districtFilterButtonView.setVisibility(C.areaFilter ? View.VISIBLE : View.GONE);
                                            adapter.clear();
                                            adapter.notifyDataSetChanged();
                                            for (int i = 0; i < json.data.size(); i++) {
                                                Order data = json.data.get(i);
                                                adapter.add(data);
                                            }

                                            ((OrderAdapter) orderList.getAdapter()).notifyDataSetChanged();
                                            startRepeatTask();
                                        } else {
                                            Common.handleError(getContext(), json.error);
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        }
                    });
                    holder.addView(button);

                    builder.setView(sv);
                    builder.setNegativeButton("我不刪除了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    cancelOrderDialog = builder.show();
                }
            });

            // The confirmation text depends on the button label. The default 完成訂單 label, used when
            // the order has no doneButtonText, gets DoneAlert; any other label gets
            // EpaymentDoneAlert.
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    if (done.getText().toString().equalsIgnoreCase("完成訂單")) {
                        builder.setMessage(C.message.DoneAlert);
                    } else {
                        builder.setMessage(C.message.EpaymentDoneAlert);
                    }
                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            MyRequestParams params = new MyRequestParams();
                            params.put("order_id", Long.toString(order.id));
                            params = putLocationInParam(params);

                            MyAsyncHttpClient.post("/order/driver/done/", params, new MyAsyncHttpResponseHandler(getContext(), true) {
                                @Override
                                public void onSuccess(String responseString) {
                                    super.onSuccess(responseString);
                                    try {
                                        Gson gson = new Gson();
                                        OrderJSON json = gson.fromJson(responseString, OrderJSON.class);
                                        if (json.result) {
                                            OrderAdapter adapter = (OrderAdapter) orderList.getAdapter();
                                            // When a doneUrl is set, the toast is skipped and that
                                            // page opens after the list is rebuilt.
                                            if (C.doneUrl == null || C.doneUrl.equalsIgnoreCase("")) {
                                                Common.showToast("訂單已完成");
                                            }
                                            pickedHolder.setVisibility(View.GONE);
                                            pickedHolder.setTag(null);
                                            mainHolder.setVisibility(View.VISIBLE);
                                            getInfo();
                                            orderList.setVisibility(View.VISIBLE);
                                            if (C.displayOrderCount > 0) {
                                                changePage.setVisibility(View.VISIBLE);
                                                C.orderOffset = 0;
                                                ((OrderAdapter) orderList.getAdapter()).notifyDataSetChanged();
                                                changePage.setText(Integer.toString(C.orderOffset + 1) + "/"
                                                        + Integer.toString(Math.max(1, (int) Math.ceil((float) (C.outstandingOrders.size()) / C.displayOrderCount))) + "頁");
                                            } else {
                                                changePage.setText("1/1頁");
                                            }
                                            districtFilterButtonView.setVisibility(C.areaFilter ? View.VISIBLE : View.GONE);
                                            adapter.clear();
                                            adapter.notifyDataSetChanged();
                                            for (int i = 0; i < json.data.size(); i++) {
                                                Order data = json.data.get(i);
                                                adapter.add(data);
                                            }
                                            adapter.notifyDataSetChanged();
                                            startRepeatTask();
                                            if (C.doneUrl != null && !C.doneUrl.equalsIgnoreCase("")) {
                                                Intent myIntent = new Intent(context, MyWebViewActivity.class);
                                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                myIntent.putExtra("url", C.doneUrl);
                                                context.startActivity(myIntent);
                                            }
                                        } else {
                                            Common.handleError(getContext(), json.error);
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
            });
        }
    }

    /**
     * Moves to the next page and wraps to the first, clearing the row selection so the auto timer
     * resumes. With 7 orders at 3 per page, offsets go 0, 1, 2, and then 3 is at least 7 / 3 =
     * 2.33 and wraps to 0; the label reads offset + 1 over ceil(7 / 3) = 3. Errors are shown as a
     * toast.
     */
    public void changePage() {
        try {
            C.selectedOrderId = -1;
            if (C.displayOrderCount > 0) {
                C.orderOffset++;
                if (C.orderOffset >= (float) (C.outstandingOrders.size()) / C.displayOrderCount) {
                    C.orderOffset = 0;
                }
                ((OrderAdapter) orderList.getAdapter()).notifyDataSetChanged();
            }
            changePage.setText(Integer.toString(C.orderOffset + 1) + "/" + Integer.toString(Math.max(1, (int) Math.ceil((float) (C.outstandingOrders.size()) / C.displayOrderCount))) + "頁");
        } catch (Exception e) {
            Common.showToast(e.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i(C.TAG, "MainActivity onStart");
        // Above API 23 (M), the screen is shown in onStart and hidden in onStop; at or below it,
        // in onResume and onPause. Each show therefore has exactly one matching hide. Nothing is
        // shown before the agreement is accepted.
        if (C.settings.getBoolean("personal_data_accept", false)) {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                appHiddenToVisible();
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        Log.i(C.TAG, "MainActivity onRestart");

        // run get version if more than 30 mins
        long now = System.currentTimeMillis() / 1000;
        // now and lastGetVersionTime are both in seconds. The check is skipped until the agreement
        // is accepted.
        if (now - C.lastGetVersionTime > 1800 && C.settings.getBoolean("personal_data_accept", false)) {
            Common.getVersion(getContext());
        }
    }

    /**
     * Replaces any running list poll with a new one and stops the picked-order timer, but only
     * while isForeground is true. The scheduler is recreated if it is null.
     */
    public void startRepeatTask() {
        if (isForeground) {
            Log.v(C.TAG, "startRepeatTask");
            stopRepeatTask();
            stopOrderGetNow();
            if (scheduler == null)
                scheduler = Executors.newSingleThreadScheduledExecutor();
            // An initial delay of 0 runs the first poll at once, then every C.refreshInterval
            // seconds. A run that finds refreshTask busy returns without polling.
            schedulerFuture = scheduler.scheduleAtFixedRate(regularTask, 0, C.refreshInterval, TimeUnit.SECONDS);

        }
    }

    /**
     * cancel(true) also interrupts a run in progress. schedulerFuture is kept, so a second stop
     * just cancels it again.
     */
    public void stopRepeatTask() {
        if (schedulerFuture != null) {
            schedulerFuture.cancel(true);
        }
        Log.v(C.TAG, "stopRepeatTask");
    }

    /**
     * Reverses appHiddenToVisible: it stops receiving broadcasts, clears queued announcements,
     * removes both location listeners, stops every timer and poll, and covers the screen with the
     * refresh button.
     */
    private void appHidden() {
        try {
            // Unregistering a receiver that was never registered throws; the catch covers that
            // case.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {

        }
        isForeground = false;

        if (localitySpeaker != null) {
            localitySpeaker.clear();
        }

        if (mLocationListener != null) {
            Log.v(C.TAG, "lm remove network listener");
            mLocationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
        if (mGPSLocationListener != null) {
            Log.v(C.TAG, "lm remove gps listener");
            mLocationManager.removeUpdates(mGPSLocationListener);
            mGPSLocationListener = null;
        }

        stopOrderGetNow();
        stopRepeatTask();

        try {
            if (autoChangePageTimer != null) {
                autoChangePageTimer.cancel();
                autoChangePageTimer = null;
            }
        } catch (Exception e) {

        }

        // The refresh button and its modal layer cover the screen until tapped, which runs
        // appHiddenToVisible again.
        if (refreshButtonView != null) {
            refreshButtonView.setVisibility(View.VISIBLE);
        }
        if (refreshButtonModalView != null) {
            refreshButtonModalView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the screen back to life. It uncovers the screen, handles a pick request passed in the
     * intent, and then, unless a forced login takes over, registers the receiver, adds location
     * listeners, checks the car plate, finds the current order with orderGetNow and starts the
     * rolling messages and auto paging.
     */
    private void appHiddenToVisible() {
        try {

            if (refreshButtonView != null) {
                refreshButtonView.setVisibility(View.GONE);
            }

            if (refreshButtonModalView != null) {
                refreshButtonModalView.setVisibility(View.GONE);
            }

            if (C.settings.getBoolean("fontSizeClicked", false)) {
                C.moreButtonHint = "";
            }

            // A notification can open this screen with pickNewOrder extras. The confirmation
            // dialog is shown and the marker extra removed, so a later show does not ask again. A
            // missing or non-numeric id makes parseLong throw, and the outer catch shows the error
            // as a toast.
            try {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    String pickNewOrder = bundle.getString("pickNewOrder", "");
                    String pickNewOrderId = bundle.getString("pickNewOrderId", "");
                    String pickNewOrderLongMsg = bundle.getString("pickNewOrderLongMsg", "");
                    if (!TextUtils.isEmpty(pickNewOrder) && pickNewOrder.equalsIgnoreCase("pickNewOrder")) {
                        Log.v(C.TAG, "showPickOrderConfirmation");
                        showPickOrderConfirmation(null, Long.parseLong(pickNewOrderId), pickNewOrderLongMsg);
                        getIntent().removeExtra("pickNewOrder");
                    }
                }
            } catch (NoSuchMethodError e) {

            }
        } catch (Exception e) {

            Common.showToast(e.toString());
        }

        if (Common.forceLogin(this)) {

        } else {
            if (districtFilterButtonView != null) {
                if (C.areaFilter) {
                    districtFilterButtonView.setVisibility(View.VISIBLE);
                } else {
                    districtFilterButtonView.setVisibility(View.GONE);
                }
            }

            // Registration happens only here and is paired with unregistration in appHidden.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHandleMessageReceiver, intentFilter);
            isForeground = true;
            // Resetting previousOrderId means orders already waiting are recorded, not announced,
            // on the first poll.
            previousOrderId = null;
            localitySpeaker = new LocalitySpeaker(getContext());

            if (mLocationManager == null) {
                mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            }
            // A listener is added only if it is absent and its provider is enabled; GPS also needs
            // C.gpsOn. The minimum times in C are seconds and are passed in milliseconds.
            if (mGPSLocationListener == null && C.gpsOn && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mGPSLocationListener = new LocationListener(LocationManager.GPS_PROVIDER);
                Log.v(C.TAG, "lm add gps listener");
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, C.gpsMinTime * 1000, C.gpsMinDistance, mGPSLocationListener);
            }
            if (mLocationListener == null && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationListener = new LocationListener(LocationManager.NETWORK_PROVIDER);
                Log.v(C.TAG, "lm add network listener");
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, C.networkMinTime * 1000, C.networkMinDistance, mLocationListener);
            }

            MyRequestParams params = new MyRequestParams();

            // Fetches member info only to decide whether to ask the driver to confirm the car
            // plate. A failed request or reply is ignored here.
            MyAsyncHttpClient.post("/drivership/getInfo/", params, new MyAsyncHttpResponseHandler(getContext()) {
                @Override
                public void onSuccess(String responseString) {
                    super.onSuccess(responseString);
                    try {
                        Gson gson = new Gson();
                        InfoJSON json = gson.fromJson(responseString, InfoJSON.class);
                        if (json.result) {

                            // The plate is asked for at most once per askCarPlateInterval seconds,
                            // by default 86400 (one day). The stored timestamp is in milliseconds,
                            // so the interval is multiplied by 1000 before comparing. The default
                            // timestamp of 0 makes the first check ask.
                            if (json.data.plateNumber != null && !json.data.plateNumber.trim().equalsIgnoreCase("")) {
                                long lastAskCarPlateTS = C.settings.getLong("lastAskCarPlateTS", 0);
                                long askCarPlateInterval = C.settings.getLong("askCarPlateInterval", (24 * 60 * 60));
                                if (System.currentTimeMillis() - lastAskCarPlateTS > askCarPlateInterval * 1000) {
                                    Log.v(C.TAG, "askCarPlate");
                                    Common.askCarPlate(getContext(), json.data.plateNumber);
                                    C.editor.putLong("lastAskCarPlateTS", System.currentTimeMillis());
                                    C.editor.commit();
                                } else {
                                    Log.v(C.TAG, "askCarPlate later (" + Long.toString(askCarPlateInterval * 1000 - System.currentTimeMillis() + lastAskCarPlateTS) + " left)");
                                }
                            }


                        }
                    } catch (Exception e) {

                    }
                }
            });
            // orderGetNow decides which of the two screens to show, and so whether list polling
            // starts.
            orderGetNow();
            handleRollingMessage();
            // Turns the page every C.autoChangePage seconds for up to two hours (7,200,000 ms),
            // skipping ticks while a row is selected.
            if (C.autoChangePage > 0) {
                autoChangePageTimer = new CountDownTimer(7200000, C.autoChangePage * 1000) {
                    public void onTick(long millisUntilFinished) {
                        if (C.selectedOrderId <= 0) {
                            changePage();
                        }
                    }

                    public void onFinish() {

                    }
                };
                autoChangePageTimer.start();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        Log.i(C.TAG, "MainActivity onResume");
        if (C.settings.getBoolean("personal_data_accept", false)) {
            // When the orientationChanged setting is set, the flag is cleared first and the
            // activity relaunched, so onCreateInit picks the layout again; clearing it first
            // prevents a relaunch loop.
            if (C.settings.getBoolean("orientationChanged", false)) {
                C.editor.putBoolean("orientationChanged", false);
                C.editor.commit();

                Intent intent = getIntent();
                finish();
                startActivity(intent);
            } else {
                // Set here too, so startRepeatTask works on systems where appHiddenToVisible runs
                // from onStart instead.
                isForeground = true;
                try {
                    Common.setMenuDrawer(myActivity, myContext);
                } catch (Exception e1) {

                }

                getInfo();

                // At or below API 23, this is where the screen is shown; above it, onStart does
                // so.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                    appHiddenToVisible();
                }
            }
        }
    }

    /**
     * Fetches member info into C.memberInfo and redraws the counters. A network failure or an
     * unparsable reply retries after 10 seconds while the activity is visible; a reply with result
     * false is not retried.
     */
    private void getInfo() {
        MyRequestParams params = new MyRequestParams();

        MyAsyncHttpClient.post("/drivership/getInfo/", params, new MyAsyncHttpResponseHandler(getContext(), false) {
            @Override
            public void onSuccess(String responseString) {
                super.onSuccess(responseString);
                try {
                    Gson gson = new Gson();
                    InfoJSON json = gson.fromJson(responseString, InfoJSON.class);
                    if (json.result) {
                        C.memberInfo = json.data;
                        updateInfo();
                    }
                } catch (Exception e) {
                    if (C.isActivityVisible()) {
                        Handler handler = new Handler();
                        Runnable retry = new Runnable() {
                            public void run() {
                                getInfo();
                            }
                        };
                        handler.postDelayed(retry, 10000);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (C.isActivityVisible()) {
                    Handler handler = new Handler();
                    Runnable retry = new Runnable() {
                        public void run() {
                            getInfo();
                        }
                    };
                    handler.postDelayed(retry, 10000);
                }
            }
        });
    }

    private void updateInfo() {
        creditView.setText(Integer.toString(C.memberInfo.remainingCredit));
        memberInfoView.setText(C.memberInfo.idCode + "\nv" + C.appVersionName);
        // The red dot is shown or hidden on both screens' more buttons together.
        if (C.memberInfo.moreRedDot) {
            mainMoreRedDot.setVisibility(View.VISIBLE);
            pickedMoreRedDot.setVisibility(View.VISIBLE);
        } else {
            mainMoreRedDot.setVisibility(View.GONE);
            pickedMoreRedDot.setVisibility(View.GONE);
        }

        Common.updateMenuDrawer(this, getContext());
    }

    /**
     * At or below API 23, this is where the screen is hidden; above it, onStop does so.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(C.TAG, "MainActivity onPause");
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            appHidden();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(C.TAG, "MainActivity onStop");
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            appHidden();
        }
    }

    /**
     * Releases the sound pool and shuts the scheduler down. mSoundPool is set to null, so a later
     * sound call fails inside its own catch.
     */
    @Override
    public void onDestroy() {
        try {
            mSoundPool.release();
            mSoundPool = null;
        } catch (Exception e) {
        }
        scheduler.shutdownNow();
        super.onDestroy();

        Log.i(C.TAG, "MainActivity onDestroy");
    }

    /**
     * Cancels the picked-order check timer and clears it, so the next picked reply can start a new
     * one.
     */
    private void stopOrderGetNow() {
        try {
            if (checkOrderGetNowTimer != null) {
                checkOrderGetNowTimer.cancel();
                checkOrderGetNowTimer = null;
            }
        } catch (Exception e) {
            Common.showToast(e.toString());
        }
    }

    /**
     * Passes true as the handler's loading flag only while the list screen is shown, so the
     * 10-second checks on the picked screen run with false.
     */
    private void orderGetNow() {
        if (pickedHolder.getVisibility() == View.VISIBLE) {
            orderGetNow(false);
        } else {
            orderGetNow(true);
        }

    }

    /**
     * Asks the server for the driver's current order and switches to the matching screen. A
     * network failure or an unparsable reply retries after 10 seconds while the activity is
     * visible.
     */
    private void orderGetNow(Boolean loading) {

        MyRequestParams params = new MyRequestParams();

        MyAsyncHttpClient.post("/order/driver/getNow/", params, new MyAsyncHttpResponseHandler(getContext(), loading) {
            @Override
            public void onSuccess(String responseString) {
                super.onSuccess(responseString);
                try {
                    Gson gson = new Gson();
                    OrderNowJSON json = gson.fromJson(responseString, OrderNowJSON.class);
                    if (json.result) {
                        // No current order: show the list, reload member info, reset paging and
                        // start list polling.
                        if (json.data == null || json.data.id == null) {
                            mainHolder.setVisibility(View.VISIBLE);
                            getInfo();
                            pickedHolder.setVisibility(View.GONE);
                            pickedHolder.setTag(null);
                            orderList.setVisibility(View.VISIBLE);
                            if (C.displayOrderCount > 0) {
                                changePage.setVisibility(View.VISIBLE);
                                C.orderOffset = 0;
                                ((OrderAdapter) orderList.getAdapter()).notifyDataSetChanged();
                                changePage.setText(Integer.toString(C.orderOffset + 1) + "/"
                                        + Integer.toString(Math.max(1, (int) Math.ceil((float) (C.outstandingOrders.size()) / C.displayOrderCount))) + "頁");
                            } else {
                                changePage.setText("1/1頁");
                            }
                            districtFilterButtonView.setVisibility(C.areaFilter ? View.VISIBLE : View.GONE);
                            startRepeatTask();
                        } else {
                            // There is a current order: hide the list and filter, stop list
                            // polling and show the picked screen.
                            orderList.setVisibility(View.GONE);
                            districtFilterButtonView.setVisibility(View.GONE);
                            stopRepeatTask();
                            mainHolder.setVisibility(View.GONE);
                            pickedHolder.setVisibility(View.VISIBLE);
                            Order order = json.data;
                            C.doneUrl = order.doneUrl;
                            setJobInfo(order);

                            // Starts a two-hour timer that calls orderGetNow every 10 seconds, up
                            // to about 720 times. Each tick comes back to this method, and the
                            // null check keeps it from starting a second timer.
                            if (checkOrderGetNowTimer == null) {
                                checkOrderGetNowTimer = new CountDownTimer(7200000, 10000) {
                                    public void onTick(long millisUntilFinished) {
                                        orderGetNow();
                                    }

                                    public void onFinish() {

                                    }
                                };
                                checkOrderGetNowTimer.start();
                            }
                        }
                    } else {
                        // A reply with result false is passed to Common.handleError and is not
                        // retried.
                        Common.handleError(context, json.error);
                    }
                } catch (Exception e) {
                    Log.i(C.TAG, "getNow exception" + e);
                    // Retries only while the activity is visible, so a hidden screen stops
                    // retrying.
                    if (C.isActivityVisible()) {
                        Handler handler = new Handler();
                        Runnable retry = new Runnable() {
                            public void run() {
                                orderGetNow();
                            }
                        };
                        handler.postDelayed(retry, 10000);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.i(C.TAG, "getNow onFailure" + error);
                if (C.isActivityVisible()) {
                    Handler handler = new Handler();
                    Runnable retry = new Runnable() {
                        public void run() {
                            orderGetNow();
                        }
                    };
                    handler.postDelayed(retry, 10000);
                }
            }
        });
    }

    /**
     * Handler and position for the rolling message rotation; handleRollingMessage resets both.
     */
    Handler rollingMessageHandler = new Handler();
    int rollingMessageIndex = 0;
    // Shows the rolling messages in turn, each for its lifetime in seconds.
    Runnable rollingMessageTask = new Runnable() {
        public void run() {
            ArrayList<RollingMessage> messages = C.message.RollingMessage;
            if (rollingMessageView == null || messages == null || messages.isEmpty()) {
                return;
            }
            // The index only grows, and the modulo picks the message: with 3 messages, successive
            // runs show messages 0, 1, 2, 0, 1. A null lifetime counts as 10 seconds.
            RollingMessage m = messages.get(rollingMessageIndex++ % messages.size());
            rollingMessageView.setCurrentText(m.message);
            rollingMessageView.setVisibility(View.VISIBLE);
            rollingMessageHandler.postDelayed(this, (m.lifetime != null ? m.lifetime : 10) * 1000);
        }
    };

    /**
     * Restarts the rotation from the first message. Any pending run is removed first, so only one
     * chain of posts is ever active.
     */
    public void handleRollingMessage() {
        Log.v(C.TAG, "handleRollingMessage start");
        rollingMessageHandler.removeCallbacks(rollingMessageTask);
        rollingMessageIndex = 0;
        rollingMessageTask.run();
        Log.v(C.TAG, "handleRollingMessage end");
    }

    /**
     * Keeps the latest fix for one provider, the elapsedRealtime time of that fix and an address
     * looked up for it; putLocationInParam reads these fields.
     */
    private class LocationListener implements android.location.LocationListener {

        String mProvider;
        Location mLastLocation;
        String mLastAddress = "";
        long mLastFixTime;

        public LocationListener(String provider) {
            Log.i(C.TAG, "LocationListener " + provider);
            // The Location starts at latitude 0 and the fix time is set at construction, so until
            // the first update this listener counts as having no fix.
            mLastLocation = new Location(provider);
            mProvider = provider;
            mLastFixTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.i(C.TAG, "onLocationChanged[" + mProvider + "]: " + location);
            // Copies into the existing Location with set, so code holding mLastLocation sees the
            // new fix.
            mLastLocation.set(location);
            mLastFixTime = SystemClock.elapsedRealtime();
            // The address lookup runs in the background, and onPostExecute stores the result on
            // the main thread. If the lookup throws, the placeholder text is stored instead.
            new AsyncTask<Location, Void, String>() {
                @Override
                protected String doInBackground(Location... locations) {
                    String s = "Can't get Address!";
                    try {
                        s = Common.getAddress(getContext(), locations[0].getLatitude(), locations[0].getLongitude());
                    } catch (Exception e) {
                    }
                    return s;
                }

                @Override
                protected void onPostExecute(String address) {
                    mLastAddress = address;
                }
            }.execute(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(C.TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(C.TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(C.TAG, "onStatusChanged: " + provider);
        }
    }

    /**
     * Static filter that appHiddenToVisible uses to register mHandleMessageReceiver.
     */
    static public IntentFilter intentFilter = new IntentFilter("XXX.YYY.ZZZ");

    /**
     * Posts a pick for the order id, with location fields and a flag telling whether the pick came
     * from a notification. On success it switches to the picked screen and hands checking over to
     * the getNow timer. On any failure it calls orderGetNow, so the screen matches whatever the
     * server did.
     */
    private void pickOrder(final Long id, boolean pickByNotification) {
        MyRequestParams params = new MyRequestParams();
        params.put("order_id", Long.toString(id));
        params = putLocationInParam(params);
        if (pickByNotification) {
            params.put("pick_by_notification", "1");
        } else {
            params.put("pick_by_notification", "0");
        }
        // List picks also send the credit the list showed for that order, found by id; if the id
        // is not in the list, no credit is sent.
        if (!pickByNotification && C.outstandingOrders != null) {
            for (Order o : C.outstandingOrders) {
                if (id.equals(o.id)) {
                    params.put("currentCredit", Integer.toString(o.credit));
                    break;
                }
            }
        }

        MyAsyncHttpClient.post("/order/driver/pick/", params, new MyAsyncHttpResponseHandler(getContext(), true) {
            @Override
            public void onSuccess(String responseString) {
                super.onSuccess(responseString);
                try {
                    Gson gson = new Gson();
                    PickOrderJSON json = gson.fromJson(responseString, PickOrderJSON.class);
                    if (json.result) {
                        OrderAdapter adapter = (OrderAdapter) orderList.getAdapter();
                        Order order = json.data;
                        mainHolder.setVisibility(View.GONE);
                        getInfo();
                        pickedHolder.setVisibility(View.VISIBLE);
                        C.doneUrl = order.doneUrl;
                        setJobInfo(order);

                        // Empties the list and stops list polling; the getNow timer below takes
                        // over while the order is picked.
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        stopRepeatTask();
                        if (checkOrderGetNowTimer == null) {
                            checkOrderGetNowTimer = new CountDownTimer(7200000, 10000) {
                                public void onTick(long millisUntilFinished) {
                                    orderGetNow();
                                }

                                public void onFinish() {

                                }
                            };
                            checkOrderGetNowTimer.start();
                        }

                        // Clears id tracking and the announcement queue so nothing from the old
                        // list is read out.
                        previousOrderId = null;
                        if (localitySpeaker != null) {
                            localitySpeaker.clear();
                        }

                        // When C.TrackPosAfterPick is 1, TrackLocationService is started after the
                        // pick.
                        if (C.TrackPosAfterPick == 1) {
                            Intent serviceIntent = new Intent(context, TrackLocationService.class);
                            startService(serviceIntent);
                        }

                    } else {
                        Common.handleError(context, json.error);
                    }
                } catch (Exception e) {
                    // A reply that fails to parse is handled like a failure, by asking the server
                    // for the current order.
                    orderGetNow();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                orderGetNow();
            }
        });
    }

    private void showPickOrderConfirmation(final View v, final long id) {
        showPickOrderConfirmation(v, id, "");
    }

    /**
     * Asks the driver to confirm a pick, then picks with the notification flag set.
     */
    private void showPickOrderConfirmation(final View v, final long id, String longMsg) {

        // Only one dialog at a time: a request is ignored while pickOrderDialog is set, and id -1
        // never shows one.
        if (pickOrderDialog == null && id != -1) {
            String dialogMsg;
            // Without a long message, the text is built from the start, end and extra-request
            // fields of the given row view, as start -> end, then the extras on the next line.
            if (TextUtils.isEmpty(longMsg) && v != null) {
                String startPtStr = ((TextView) v.findViewById(R.id.takeorder_startPt)).getText().toString();
                String endPtStr = ((TextView) v.findViewById(R.id.takeorder_endPt)).getText().toString();
                String addReqStr = ((TextView) v.findViewById(R.id.takeorder_addReq)).getText().toString();
                dialogMsg = startPtStr + " -> " + endPtStr + "\n" + addReqStr;
            } else {
                dialogMsg = longMsg;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("確認接單");
            builder.setMessage(dialogMsg);
            builder.setPositiveButton("確認接單", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Every way the dialog closes clears pickOrderDialog, so the next request can
                    // show a new dialog.
                    pickOrderDialog = null;
                    pickOrder(id, true);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pickOrderDialog = null;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pickOrderDialog = null;
                }
            });
            pickOrderDialog = builder.show();
        }
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            Log.v(C.TAG, html);
        }
    }
}
