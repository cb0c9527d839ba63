/*
 * Shows the signed-in driver's account details fetched from the server. onCreate builds a request
 * from the stored credentials and posts it, and only when the response arrives does the callback
 * set the layout, bind the views and wire the sign-out button. Until then the screen has no
 * content. The body is parsed with Gson into InfoJSON: a true result fills the fields, a false one
 * goes to the shared error handler, and any exception during parsing or filling is sent to the
 * handler's failure path.
 */
package com.dranodex.hktaxidriver;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class MemberInfoActivity extends BaseActivity {

	/**
	 * These view fields stay null until onSuccess runs, so no code may touch them before the
	 * response has arrived.
	 */
	TextView idCodeView;
	TextView phoneNUmberView;
	TextView shiftView;
	TextView taxiTypeView;
	TextView refererView;
	TextView isActivatedView;
	Button signoutView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(C.TAG, "MemberInfoActivity onCreate");
		RequestParams rq = new MyRequestParams();

		// The true flag makes the handler show a progress dialog from the request's start until it
		// finishes.
		AsyncHttpResponseHandler rh = new MyAsyncHttpResponseHandler(
				getContext(), true) {
			@Override
			public void onSuccess(String responseBody) {
				super.onSuccess(responseBody);

				// The layout is set here rather than before the request, so a failed request
				// leaves this activity without a layout of its own.
				setContentView(R.layout.activity_memberinfo);
				idCodeView = (TextView) findViewById(R.id.memberinfo_idCode);
				phoneNUmberView = (TextView) findViewById(R.id.memberinfo_phoneNumber);
				shiftView = (TextView) findViewById(R.id.memberinfo_shift);
				taxiTypeView = (TextView) findViewById(R.id.memberinfo_taxiType);
				refererView = (TextView) findViewById(R.id.memberinfo_referer);
				isActivatedView = (TextView) findViewById(R.id.memberinfo_isActivated);
				signoutView = (Button) findViewById(R.id.memberinfo_signout);
				
				signoutView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Common.signOut(getContext());
					}
				});
				
				try {
					Gson gson = new Gson();
					InfoJSON info = gson.fromJson(responseBody, InfoJSON.class);

					// An empty body makes Gson return null, so info.result throws and the catch
					// below reports it like a network failure.
					if (info.result) {
						idCodeView.setText(info.data.idCode);
						phoneNUmberView.setText(info.data.phoneNumber);
						shiftView.setText(info.data.shift);
						
						// The codes are compared ignoring case. A missing, blank or whitespace-only
						// code shows the plain unknown label, and any other code is shown inside
						// the brackets.
						if(info.data.taxiType == null)
							info.data.taxiType = "";
						// Examples: "G" matches the second branch, "  " matches none of r, g or b
						// and trims to empty so it gets the plain label, and "Z" is shown as
						// 未知(Z).
						if(info.data.taxiType.equalsIgnoreCase("r"))
							taxiTypeView.setText("市區的士");
						else if(info.data.taxiType.equalsIgnoreCase("g"))
							taxiTypeView.setText("新界的士");
						else if(info.data.taxiType.equalsIgnoreCase("b"))
							taxiTypeView.setText("大嶼山的士");
						else if(info.data.taxiType.trim().equalsIgnoreCase(""))
							taxiTypeView.setText("未知");
						else
							taxiTypeView.setText("未知(" + info.data.taxiType + ")");
						
						refererView.setText(info.data.referer);
						
						// isActivated is a primitive boolean, so a response without that field
						// leaves it false and shows 未驗證.
						if(info.data.isActivated)
							isActivatedView.setText("已驗證");
						else
							isActivatedView.setText("未驗證");
						
					} else {
						Common.handleError(getContext(), info.error);
					}
				} catch (Exception e) {
					// This anonymous handler does not override onFailure, so parse or display
					// errors show the same generic network toast as a real network failure.
					onFailure(e, responseBody);
				}
			}
		};

		// The relative path is resolved by MyAsyncHttpClient, and onSuccess runs later, after
		// onCreate has returned.
		MyAsyncHttpClient.post("/drivership/getInfo/", rq, rh);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Inside the anonymous listeners and handler, this refers to the inner object, so they reach
	 * the activity through getContext.
	 */
	protected Context getContext() {
		return this;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(C.TAG, "MemberInfoActivity onStart");

	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(C.TAG, "MemberInfoActivity onRestart");

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(C.TAG, "MemberInfoActivity onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(C.TAG, "MemberInfoActivity onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(C.TAG, "MemberInfoActivity onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(C.TAG, "MemberInfoActivity onDestroy");
	}
}
