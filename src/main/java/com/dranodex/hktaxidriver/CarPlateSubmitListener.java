/*
 * Handles the submit button of the car-plate prompt. Input that is blank after trimming shows an
 * alert whose button runs reLaunchAskCarPlate to ask again. Otherwise the plate is posted to
 * /drivership/updatePlateNumber/. A true result shows the server's message, and a false result
 * passes the server's error to Common.handleError.
 */
package com.dranodex.hktaxidriver;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.google.gson.Gson;

class CarPlateSubmitListener implements DialogInterface.OnClickListener {
	private final EditText editText;
	private final Context context;
	private final DialogInterface.OnClickListener reLaunchAskCarPlate;
	
	CarPlateSubmitListener(final EditText editText, final Context context, final DialogInterface.OnClickListener reLaunchAskCarPlate) {
		super();
		this.editText = editText;
		this.context = context;
		this.reLaunchAskCarPlate = reLaunchAskCarPlate;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
				if(this.editText.getText().toString().trim().equalsIgnoreCase("")) {
					Common.showAlert(this.context, "Ooops!", "您好像忘記了填寫車牌...", this.reLaunchAskCarPlate);
				} else {
					// The untrimmed text is sent, so surrounding spaces reach the server; trimming
					// is used only for the blank check.
					final String carPlate = this.editText.getText().toString();

					MyRequestParams params = new MyRequestParams();
					params.put("plate_number",carPlate);

					MyAsyncHttpClient.post("/drivership/updatePlateNumber/",params, new MyAsyncHttpResponseHandler(this.context, true) {
						@Override
						public void onSuccess(String responseString) {
							super.onSuccess(responseString);


							Gson gson = new Gson();
							SimpleResultJSON simpleResult = gson.fromJson(responseString, SimpleResultJSON.class);

							if(simpleResult.result) {
								Common.showAlert(CarPlateSubmitListener.this.context, "", simpleResult.message, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The local broadcast carrying the new plate is sent only
										// when the user taps the success alert's button, not when
										// the response arrives.
										LocalBroadcastManager.getInstance(CarPlateSubmitListener.this.context).sendBroadcast(new Intent("XXX.YYY.ZZZ").putExtra("doWhat", "updateMoreButtonCarPlate").putExtra("carPlate", carPlate));
									}
								});
							} else {
								Common.handleError(CarPlateSubmitListener.this.context, simpleResult.error);
							}
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}
						});


				}
	}
}
