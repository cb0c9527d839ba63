/*
 * Activity for viewing and changing the driver's plate number. On creation it posts to
 * /drivership/getInfo/ and builds the form only when the request completes. It prefills the field
 * from the response, or reports the server's error. The submit button rejects blank input and
 * posts the entered text as plate_number to /drivership/updatePlateNumber/. On success it shows
 * the server's message and closes the activity when that alert is dismissed.
 */
package com.dranodex.hktaxidriver;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;

public class CarPlate extends BaseActivity {
	
	EditText carPlateView;
	Button submitView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyRequestParams requestParams = new MyRequestParams();
		// The layout is set inside onSuccess, which onFailure also calls, so the form opens with an
		// empty field when getInfo fails.
		MyAsyncHttpClient.post("/drivership/getInfo/", requestParams, new MyAsyncHttpResponseHandler(this.getContext(), true) {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				onSuccess(null);
			}

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				
				setContentView(R.layout.activity_carplate);
				carPlateView = (EditText) findViewById(R.id.carplate_plateNumber);
				// With a null response from the failure path, Gson returns null, reading result
				// throws, and the catch leaves the field empty.
				try {
					Gson gson = new Gson();
					InfoJSON infoJSON = gson.fromJson(response, InfoJSON.class);
					if (infoJSON.result)
						carPlateView.setText(infoJSON.data.plateNumber);
					else
						Common.handleError(CarPlate.this.getContext(), infoJSON.error);
				} catch (Exception ex) {

				}
				
				submitView = (Button) findViewById(R.id.carplate_submit);
				submitView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Disabled at once so repeated taps cannot send duplicate requests; it is
						// re-enabled on blank input or when the request finishes.
						submitView.setEnabled(false);
						// Trimming makes whitespace-only input count as blank, but the text posted
						// below is sent untrimmed.
						if (carPlateView.getText().toString().trim().equalsIgnoreCase("")) {
							Common.showAlert(CarPlate.this.getContext(), "Ooops!",
									"您好像忘記了填寫車牌...");
							submitView.setEnabled(true);
						} else {
							MyRequestParams requestParams = new MyRequestParams();
							requestParams.put("plate_number", carPlateView.getText().toString());
							MyAsyncHttpClient.post("/drivership/updatePlateNumber/", requestParams, new MyAsyncHttpResponseHandler(CarPlate.this.getContext(), true) {

								@Override
								public void onSuccess(String response) {
									super.onSuccess(response);

									Gson gson = new Gson();
									SimpleResultJSON simpleResultJSON = gson.fromJson(response, SimpleResultJSON.class);
									if (simpleResultJSON.result) {
										// The activity closes only when the driver taps the
										// alert's button, not as soon as the update succeeds.
										Common.showAlert(this.context, "", simpleResultJSON.message, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}

										});
									} else
										Common.handleError(this.context, simpleResultJSON.error);
								}

								@Override
								public void onFinish() {
									super.onFinish();

									// Restores the button disabled at click time so the driver can
									// submit again.
									submitView.setEnabled(true);
								}

							});
						}
					}
				});
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added shows no menu entries.
		return true;
	}
	
	protected Context getContext() {
		return this;
	}

}
