/*
 * Shows the driver sign-in screen, prefilled from the remembered username and password in
 * C.settings. attemptLogin and requestPassword validate the phone field the same way before
 * posting it, with device details, to the login or password-request endpoint. A successful login
 * stores member id, token and trimmed username both in preferences and in C's static fields, then
 * opens MainActivity and closes this screen. A password request first needs confirmation in a
 * dialog, and server errors from either request go to Common.handleError.
 */
package com.dranodex.hktaxidriver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

public class LoginActivity extends BaseActivity {
	// UI references.
	EditText usernameView;
	EditText passwordView;
	Button signinView;
	TextView requestPasswordView;
	TextView forgotPasswordView;
	static TextView attentionView;
	Button feedbackView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(C.TAG, "LoginActivity onCreate");

		setContentView(R.layout.activity_login_new);
		Common.getVersion(getContext());

		attentionView = (TextView) findViewById(R.id.login_attention);
		usernameView = (EditText) findViewById(R.id.login_username);
		passwordView = (EditText) findViewById(R.id.login_password);
		signinView = (Button) findViewById(R.id.login_signin);
		requestPasswordView = (TextView) findViewById(R.id.login_request_password);
		forgotPasswordView = (TextView) findViewById(R.id.login_forgot_password);
		feedbackView = (Button) findViewById(R.id.login_feedback);

		// The empty defaults leave both fields blank when nothing was remembered.
		usernameView.setText(C.settings.getString("loginUsernameRmb", ""));
		passwordView.setText(C.settings.getString("loginPasswordRmb", ""));
		attentionView.setText(C.message.Whatsapp);

		signinView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});

		requestPasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestPassword();
			}
		});

		forgotPasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				forgotPassword();
			}
		});

		// The Done key hides the keyboard and clicks sign-in, which runs attemptLogin; returning
		// false lets the editor do its default handling as well.
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				     imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					signinView.performClick();
				}
				return false;
			}
		});

		feedbackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent myIntent = new Intent(getContext(), MyWebViewActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing MyWebViewActivity at the top of the
				// stack instead of stacking another one.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				myIntent.putExtra("url", Common.getHomeDomain() + "/driverApp/feedback/");
				getContext().startActivity(myIntent);
			}
		});
	}

	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Lets the anonymous listeners and handlers below reach the activity, since this inside them
	 * refers to the listener.
	 */
	protected Context getContext() {
		return this;
	}

	AlertDialog referralDialog;

	AlertDialog requestPasswordConfirmDialog;

	/**
	 * The username is checked first, so with both fields empty both errors show and focus goes to
	 * the username. The password only needs to be non-empty.
	 */
	public void attemptLogin() {
		// Reset errors.
		usernameView.setError(null);
		passwordView.setError(null);

		// Store values at the time of the login attempt.
		final String usernameStr = usernameView.getText().toString();
		String passwordStr = passwordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid username
		if (TextUtils.isEmpty(usernameStr)) {
			usernameView.setError("請輸入電話號碼");
			focusView = usernameView;
			cancel = true;
		} else if (!Common.checkMobileNumber(usernameStr)) {
			usernameView.setError("請輸入正確的香港手提電話號碼");
			focusView = usernameView;
			cancel = true;
		}

		// Check for a valid password
		if (TextUtils.isEmpty(passwordStr)) {
			passwordView.setError("請輸入密碼");
			if (focusView == null) {
				focusView = passwordView;
			}
			cancel = true;
		}

		// focusView is set whenever cancel is true, so requestFocus always has a target here.
		if (cancel) {
			focusView.requestFocus();
		} else {
			MyRequestParams params = new MyRequestParams();
			params.put("phone_number", usernameStr);
			params.put("password", passwordStr);
			params.put("device_type", "a");
			params.put("device_token", Common.getGCMRegistrationId(getContext()));
			params.put("device_model", Build.MODEL);
			params.put("device_os_version", Common.getOSVersionAll());
			params.put("carrier", Common.getCarrier(C.applicationContext));
			params.put("email", Common.getEmail(getContext()));
			params.put("version", Integer.toString(C.appVersion));
			params.put("serial", Common.getSerial(getContext()));
			MyAsyncHttpClient.post("/drivership/login/", params,
					new MyAsyncHttpResponseHandler(getContext(), true) {
						@Override
						public void onSuccess(String responseString) {
							super.onSuccess(responseString);

							try {
								Gson gson = new Gson();
								LoginJSON loginJSON = gson.fromJson(responseString, LoginJSON.class);
								// A parse error, or a null data or id, goes from the catch below to
								// onFailure, which shows the network message.
								if (loginJSON.result) {
									// login is successful
									C.editor.putLong("memberID", loginJSON.data.id);
									C.editor.putString("token", loginJSON.data.token);
									C.editor.putString("username", usernameStr.trim());
									// commit writes synchronously, so the saved session is on disk
									// before MainActivity starts.
									C.editor.commit();
									C.memberID = loginJSON.data.id;
									C.token = loginJSON.data.token;
									C.username = usernameStr.trim();

									Intent myIntent = new Intent(getContext(), MainActivity.class);
									// Together with finish() below, Back from MainActivity does
									// not return to this screen.
									myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(myIntent);
									finish();
								} else {
									// A false result passes the server's error object to
									// Common.handleError.
									Common.handleError(context, loginJSON.error);
								}
							} catch (Exception e) {
								onFailure(e, responseString);
							}
						}
					});
		}
	}

	/**
	 * Validates the phone like attemptLogin but ignores the password; a valid number opens a
	 * confirmation dialog, and only its positive button posts the request.
	 */
	public void requestPassword() {
		// Reset errors.
		usernameView.setError(null);
		passwordView.setError(null);

		// Store values at the time of the request.
		final String usernameStr = usernameView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid username
		if (TextUtils.isEmpty(usernameStr)) {
			usernameView.setError("請輸入電話號碼");
			cancel = true;
			if (cancel) {
				focusView = usernameView;
			}
		} else if (!Common.checkMobileNumber(usernameStr)) {
			usernameView.setError("請輸入正確的香港手提電話號碼");
			cancel = true;
			if (cancel) {
				focusView = usernameView;
			}
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			// A non-null field means a dialog is already showing, so repeated taps do not open a
			// second one; each button and cancel clear it so a later tap can build a new dialog.
			if (requestPasswordConfirmDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("申請密碼");
				// The message shows the number captured at this tap, and the confirmed post sends
				// that same number.
				builder.setMessage(
						"電腦系統將會致電 " + usernameStr + "，您確定此號碼正確無誤？"
						);
				builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPasswordConfirmDialog = null;

						MyRequestParams params = new MyRequestParams();
						params.put("phone_number", usernameStr);
						params.put("device_type", "a");
						params.put("device_token", Common.getGCMRegistrationId(getContext()));
						params.put("device_model", Build.MODEL);
						params.put("device_os_version", Common.getOSVersionAll());
						params.put("carrier", Common.getCarrier(C.applicationContext));
						params.put("email", Common.getEmail(getContext()));
						params.put("version", Integer.toString(C.appVersion));
						params.put("serial", Common.getSerial(getContext()));
						params.put("referer", "");
						MyAsyncHttpClient.post("/drivership/requestPassword/", params,
								new MyAsyncHttpResponseHandler(getContext(), true) {
									@Override
									public void onSuccess(String responseString) {
										super.onSuccess(responseString);

										try {
											Gson gson = new Gson();
											SimpleResultJSON simpleResult = gson.fromJson(responseString, SimpleResultJSON.class);
											// On success the server's message is shown in an
											// alert.
											if (simpleResult.result) {
												Common.showAlert(LoginActivity.this.getContext(), "申請密碼", simpleResult.message);
											} else {
												Common.handleError(context, simpleResult.error);
											}
										} catch (Exception e) {
											onFailure(e, responseString);
										}
									}
								});
					}
				});
				builder.setNegativeButton("更改", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPasswordConfirmDialog = null;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						requestPasswordConfirmDialog = null;
					}
				});
				requestPasswordConfirmDialog = builder.show();
			}
		}
	}

	/**
	 * Only shows an explanation; nothing is sent to the server.
	 */
	public void forgotPassword() {
		Common.showAlert(getContext(), "忘記密碼", "您可以再按一次「申請密碼」，系統會自動致電所登記的電話號碼並讀出密碼。");
	}

	/**
	 * These lifecycle overrides only log each transition under C.TAG.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.i(C.TAG, "LoginActivity onStart");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(C.TAG, "LoginActivity onRestart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(C.TAG, "LoginActivity onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(C.TAG, "LoginActivity onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(C.TAG, "LoginActivity onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(C.TAG, "LoginActivity onDestroy");
	}
}
