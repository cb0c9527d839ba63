/*
 * Shows a feedback form with the WhatsApp contact text from C.message, then posts the message with
 * device details to the feedback endpoint. When the server reports success, a thank-you alert
 * closes the screen; otherwise Common.handleError shows the server's error. The submit button is
 * disabled while a submission is pending. It is re-enabled on an empty message or when the request
 * finishes.
 */
package com.dranodex.hktaxidriver;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

public class FeedbackActivity extends BaseActivity {
	
	TextView whatsappView;
	EditText nameView;
	EditText contactView;
	EditText messageView;
	Button submitView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(C.TAG, "FeedbackActivity onCreate");
		setContentView(R.layout.activity_feedback);
		
		whatsappView = (TextView)findViewById(R.id.feedback_whatsapp);
		nameView = (EditText)findViewById(R.id.feedback_name);
		contactView = (EditText)findViewById(R.id.feedback_contact);
		messageView = (EditText)findViewById(R.id.feedback_message);
		submitView = (Button)findViewById(R.id.feedback_submit);
		
		// Reads the contact text that UpdateMessageResponseHandler stores in C.message.
		whatsappView.setText(C.message.Whatsapp);
		
		submitView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			// Disabling first blocks repeated taps from sending duplicate posts; both the
			// empty-message path and onFinish turn the button back on.
			submitView.setEnabled(false);
			// Trimming makes a message of only spaces count as empty; name and contact may be left
			// blank.
			if (messageView.getText().toString().trim().equalsIgnoreCase("")) {
				Common.showAlert(getContext(), "Ooops!", "您好像忘記了填寫意見...");
				submitView.setEnabled(true);
			}
			else {
				MyRequestParams params = new MyRequestParams();
				
				// The detected number is used only when username is empty and a number was
				// detected; e.g. username "" and detected "12345678" sends "12345678", while
				// username "" and detected "" sends "".
				if (C.username.equalsIgnoreCase("") && !C.detectedPhoneNumber.equalsIgnoreCase("")) {
					params.put("phone_number", C.detectedPhoneNumber);
				}
				else {
					params.put("phone_number", C.username);
				}
				
				params.put("device_model" 		, Build.MODEL);
				params.put("device_os_version" 	, Common.getOSVersionAll());
				params.put("carrier"			, Common.getCarrier(C.applicationContext));
				params.put("device_type"		, "a");
				params.put("device_token"		, Common.getGCMRegistrationId(getContext()));
				params.put("email"				, Common.getEmail(getContext()));
				params.put("version"			, Integer.toString(C.appVersion));
				params.put("serial"				, Common.getSerial(getContext()));
				params.put("name"				, nameView.getText().toString());
				params.put("contactMethod"		, contactView.getText().toString());
				params.put("message"			, messageView.getText().toString());
				MyAsyncHttpClient.post("/feedback/driver/create/", params, new MyAsyncHttpResponseHandler(getContext(),true) {
					@Override
					public void onSuccess(String responseString) {
						super.onSuccess(responseString);
						Gson gson 						= new Gson();
						SimpleResultJSON simpleResult 	= gson.fromJson(responseString, SimpleResultJSON.class);
						
						if (simpleResult.result) {
							// The activity closes only after the user taps the thank-you alert,
							// through its click listener.
							Common.showAlert(context, "", "感謝您的寶貴意見！", new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int which) {
					                FeedbackActivity.this.finish();
					            }
					        });
						}
						else {
							Common.handleError(context, simpleResult.error);
						}
					}
					@Override
					public void onFinish() {
						super.onFinish();
						// Runs after success too, so the button is enabled again while the
						// thank-you alert is still showing.
						submitView.setEnabled(true);
					}
				});
			}
		} });
		
	}
	
	// invoke the options menu 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return true; 
    }
	
	protected Context getContext() { return this; }

	@Override
	public void onStart() {
		super.onStart();
		Log.i(C.TAG, "FeedbackActivity onStart");
	}
	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(C.TAG, "FeedbackActivity onRestart");
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.i(C.TAG, "FeedbackActivity onResume");
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.i(C.TAG, "FeedbackActivity onPause");
	}
	@Override
	public void onStop() {
		super.onStop();
		Log.i(C.TAG, "FeedbackActivity onStop");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(C.TAG, "FeedbackActivity onDestroy");
	}
	
}
