/*
 * Shows referral incentive data for the driver. On creation it posts an empty request for referral
 * data, and it builds the whole screen only in the success callback: start and end times, a count,
 * one row per listed name, and a button that opens a web page. No layout is set until that
 * response arrives, so the view fields stay null until then. Any failure while parsing or filling
 * the screen is passed to the handler's onFailure.
 */
package com.dranodex.hktaxidriver;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Date;

public class IncentiveInfoActivity extends BaseActivity {

    /**
     * These are assigned from the layout inside onSuccess and are null before the response
     * arrives.
     */
    TextView startTSView;
    TextView endTSView;
    TextView cntView;
    LinearLayout referralListView;
    Button detailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(C.TAG, "IncentiveInfoActivity onCreate");

        MyRequestParams params = new MyRequestParams();

        // The layout and every view lookup live in this callback, so the screen stays empty while
        // the request is pending.
        MyAsyncHttpClient.post("/drivership/getReferral/", params, new MyAsyncHttpResponseHandler(getContext(),true) {
            @Override
            public void onSuccess(String responseString) {
                super.onSuccess(responseString);

                setContentView(R.layout.activity_incentiveinfo);

                startTSView = (TextView) findViewById(R.id.incentiveinfo_startTS);
                endTSView = (TextView) findViewById(R.id.incentiveinfo_endTS);
                cntView = (TextView) findViewById(R.id.incentiveinfo_cnt);
                referralListView = (LinearLayout)findViewById(R.id.incentiveinfo_referralList);
                detailView = (Button)findViewById(R.id.incentiveinfo_detail);
                detailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Appending the current time as a query value gives each click a different
                        // URL.
                        Common.showWebViewDialog(getContext(), Common.getHomeDomain()+"/marketing/referral_program.php?time="+System.currentTimeMillis());
                    }
                });

                try {
                    Gson gson = new Gson();
                    ReferralJSON json = gson.fromJson(responseString, ReferralJSON.class);

                    if(json.result){
                        // Times arrive in seconds. Multiplying by 1000L produces milliseconds as a
                        // long, so 90 becomes 90000.
                        startTSView.setText(C.MdHHmmTimeFormat.format(new Date(json.data.startTS * 1000L)));
                        endTSView.setText(C.MdHHmmTimeFormat.format(new Date(json.data.endTS * 1000L)));
                        // Only referral entries are counted. A null or empty list shows 0, and
                        // notActivated entries never add to the count.
                        if (json.data.referral != null && json.data.referral.size() > 0) {
                            cntView.setText(Integer.toString(json.data.referral.size()));
                        } else {
                            cntView.setText("0");
                        }

                        // Referral rows go in first with one status label and notActivated rows
                        // follow with another, each at 25sp, all in the same LinearLayout.
                        if (json.data.referral != null) {
                            for(String referral:json.data.referral){
                                TextView tv = new TextView(getContext());
                                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                                tv.setText(referral+"     已驗證");
                                referralListView.addView(tv);
                            }
                        }
                        for(String notActivated:json.data.notActivated){
                            TextView tv = new TextView(getContext());
                            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                            tv.setText(notActivated+"     未驗證");
                            referralListView.addView(tv);
                        }

                    }else{
                        // On a false result, json.error goes to Common.handleError and no view is
                        // filled in.
                        Common.handleError(getContext(), json.error);
                    }
                }catch(Exception e){
                    // Any exception above, such as a missing data object, is passed with the raw
                    // response to the handler's onFailure.
                    onFailure(e, responseString);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any menu items.
        return true;
    }

    /**
     * Lets the anonymous handler and listener reach the activity, where this would refer to the
     * inner object.
     */
    protected Context getContext() {
        return this;
    }

    /**
     * The lifecycle overrides only log, after calling the BaseActivity versions.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i(C.TAG, "IncentiveInfoActivity onStart");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i(C.TAG, "IncentiveInfoActivity onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(C.TAG, "IncentiveInfoActivity onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(C.TAG, "IncentiveInfoActivity onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(C.TAG, "IncentiveInfoActivity onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(C.TAG, "IncentiveInfoActivity onDestroy");
    }
}
