/*
 * Shows the details of an order, read as JSON from the "Order" intent extra. onCreate fills in the
 * route, requirement text, tip, passenger map and special message once. It also wires buttons that
 * start Maps navigation to either end, and one that tells the server about a call and then dials
 * the passenger. Each navigation launch records its time in the shared settings under
 * leaveForNavTS. Each onResume either restarts the activity when the shared orientationChanged
 * setting is set, or fetches driver info from the server and refreshes the side drawer.
 */
package com.dranodex.hktaxidriver;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;

public class PickedOrderActivity extends BaseActivity
{
    TextView pickedMoreView;
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawerList;

    private static LocationManager mLocationManager = null;

    private TextView startPt;
    private TextView endPt;
    private TextView addReq;
    private TextView tips;
    private ImageView startPtDirection;
    private ImageView endPtDirection;
    private WebView mapwv;
    private TextView call;
    private TextView specialMsg;

    private boolean isForeground;

    LocationListener mLocationListener;
    LocationListener mGPSLocationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(C.TAG,"PickedOrderActivity onCreate");


        final Gson gson = new Gson();
        // Gson returns null for a missing extra. In that case the order views stay as inflated,
        // and only the drawer button gets a handler.
        final Order order = gson.fromJson(getIntent().getStringExtra("Order"), Order.class);
        setContentView(R.layout.activity_picked_order);
        Common.setMenuDrawer(this, getContext());

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (RelativeLayout) findViewById(R.id.left_drawer);

        startPtDirection = (ImageView) findViewById(R.id.picked_startPt_direction);
        endPtDirection = (ImageView) findViewById(R.id.picked_endPt_direction);
        startPt = (TextView) findViewById(R.id.picked_startPt);
        endPt = (TextView) findViewById(R.id.picked_endPt);
        addReq = (TextView) findViewById(R.id.picked_addReq);
        tips = (TextView) findViewById(R.id.picked_tips);
        mapwv = (WebView) findViewById(R.id.picked_map);
        call = (TextView) findViewById(R.id.picked_call);
        specialMsg = (TextView) findViewById(R.id.picked_specialMsg);

        pickedMoreView = (TextView) findViewById(R.id.picked_more);
        pickedMoreView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        if (order != null)
        {
            startPt.setText(order.fromLocation.displayName);
            endPt.setText(order.toLocation.displayName);
            // The launch time is committed before startActivity. If the launch throws, for example
            // when the Maps app is absent, it is reset to 0 so no departure is recorded.
            startPtDirection.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        C.editor.putLong("leaveForNavTS", System.currentTimeMillis());
                        C.editor.commit();
                        // The destination is the place's display name used as a query, not its
                        // coordinates.
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + order.fromLocation.displayName);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    }
                    catch (Exception e)
                    {
                        C.editor.putLong("leaveForNavTS", 0);
                        C.editor.commit();
                    }
                }
            });
            // Same as the start button, but it navigates to the drop-off name.
            endPtDirection.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        C.editor.putLong("leaveForNavTS", System.currentTimeMillis());
                        C.editor.commit();
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + order.toLocation.displayName);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    }
                    catch (Exception e)
                    {
                        C.editor.putLong("leaveForNavTS", 0);
                        C.editor.commit();
                    }
                }
            });

            // Built like the list row's requirement text but with no demo suffix: non-empty fields
            // are joined with trailing spaces, then the phrase for this exact tip amount is
            // removed, since the tip has its own view.
            String addReqStr = "";

            if (!TextUtils.isEmpty(order.tunnel))
                addReqStr += order.tunnel + " ";
            if (!TextUtils.isEmpty(order.reservationText))
                addReqStr += order.reservationText + " ";
            if (!TextUtils.isEmpty(order.specialRequest))
                addReqStr += order.specialRequest + " ";
            if (!TextUtils.isEmpty(order.specialRequestText))
                addReqStr += order.specialRequestText + " ";
            if (!TextUtils.isEmpty(order.additionalPriceText))
                addReqStr += order.additionalPriceText + " ";

            if (order.extraTips > 0)
                addReqStr = addReqStr.replaceAll("額外小費" + Integer.toString(order.extraTips) + "元", "");

            addReq.setText(addReqStr);

            if (order.extraTips > 0)
            {
                tips.setVisibility(View.VISIBLE);
                tips.setText("小費$" + Integer.toString(order.extraTips));
            }
            else
                tips.setVisibility(View.GONE);

            // Both coordinates must be positive to show the map; zero or a negative value in
            // either hides it.
            if (order.memberLocationLat > 0 && order.memberLocationLng > 0)
            {
                mapwv.setVisibility(View.VISIBLE);

                // Sent in the query as portrait_display, which string concatenation renders as
                // true or false.
                boolean portraitDisplay = C.settings.getBoolean("portraitDisplay", false);

                mapwv.getSettings().setJavaScriptEnabled(true);
                // With multiple windows supported, links that target a new window call
                // onCreateWindow below instead of loading in place.
                mapwv.getSettings().setSupportMultipleWindows(true);

                // A zoom of 0 or less in the shared C.webviewTextZoom is replaced with 100, the
                // unscaled text size, and the corrected value stays in the shared field.
                if (C.webviewTextZoom <= 0)
                    C.webviewTextZoom = 100;

                mapwv.getSettings().setTextZoom(C.webviewTextZoom);

                mapwv.setWebChromeClient(new WebChromeClient()
                {
                    // Links that open a new window are handed to the external browser
                    @Override
                    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
                    {
                        WebView.HitTestResult result = view.getHitTestResult();
                        String data = result.getExtra();
                        Context context = view.getContext();
                        try
                        {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                            context.startActivity(browserIntent);
                        }
                        catch (Exception e)
                        {
                            // No link, as for a window opened by script, or no app for it: nothing to open
                        }
                        // Returning false tells the WebView that no window was created, so
                        // resultMsg is never sent.
                        return false;
                    }
                });
                // Coordinates are written with Double.toString; for example 22.3 and 114.17 give
                // lat=22.3&lng=114.17 after the home domain's path.
                mapwv.loadUrl(Common.getHomeDomain() + "/showMemberLocation/?lat=" + Double.toString(order.memberLocationLat) + "&lng=" + Double.toString(order.memberLocationLng) + "&portrait_display=" + portraitDisplay);
            }
            else
            {
                mapwv.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(order.specialMessage))
                specialMsg.setText("");
            else
                specialMsg.setText(order.specialMessage);

            call.setText("致電乘客：" + order.contactNumber);
            call.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The server is notified asynchronously and both callbacks do nothing, so the
                    // dial below starts at once, whatever the reply.
                    MyRequestParams params = new MyRequestParams();
                    params.put("order_id", Long.toString(order.id));
                    MyAsyncHttpClient.post("/order/driver/call/", params, new MyAsyncHttpResponseHandler(getContext())
                    {
                        @Override
                        public void onSuccess(String s)
                        {

                        }

                        @Override
                        public void onFailure(Throwable throwable, String s)
                        {

                        }
                    });

                    // ACTION_CALL places the call directly rather than opening the dialer, which
                    // on Android needs the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + order.contactNumber));
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * Gives the anonymous handler classes a reference to this activity, since inside them a plain
     * this would name the handler.
     */
    protected Context getContext()
    {
        return this;
    };

    @Override
    public void onStart()
    {
        super.onStart();
        Log.i(C.TAG,"PickedOrderActivity onStart");
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        Log.i(C.TAG,"PickedOrderActivity onRestart");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(C.TAG,"PickedOrderActivity onResume");

        // The flag is cleared before restarting; otherwise the new instance's onResume would see
        // it again and restart in a loop. Reusing the same intent keeps the order extra for the
        // rebuilt screen.
        if (C.settings.getBoolean("orientationChanged", false))
        {
            C.editor.putBoolean("orientationChanged", false);
            C.editor.commit();

            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
        else
        {
            isForeground = true;

            // Runs on every resume that does not restart the activity.
            getInfo();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Log.i(C.TAG,"PickedOrderActivity onPause");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.i(C.TAG,"PickedOrderActivity onStop");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i(C.TAG,"PickedOrderActivity onDestroy");
    }

    private void getInfo()
    {
        MyRequestParams params = new MyRequestParams();
        // The base handler's onSuccess runs before parsing. A false result leaves C.memberInfo
        // unchanged, and any parsing failure, including a null parse result, is swallowed.
        MyAsyncHttpClient.post("/drivership/getInfo/", params, new MyAsyncHttpResponseHandler(getContext(), true)
        {
            @Override
            public void onSuccess(String s)
            {
                super.onSuccess(s);

                try
                {
                    Gson gson = new Gson();
                    InfoJSON json = gson.fromJson(s, InfoJSON.class);

                    if (json.result)
                    {
                        // Stored in the shared C.memberInfo before the drawer refresh runs.
                        C.memberInfo = json.data;
                        updateInfo();
                    }
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    private void updateInfo()
    {
        // Called from the response callback, after C.memberInfo has been replaced.
        Common.updateMenuDrawer(this, getContext());
    }
}
