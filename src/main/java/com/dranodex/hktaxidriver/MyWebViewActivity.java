/*
 * Shows one web page, passed as the "url" intent extra, in a WebView and turns links tapped in it
 * into app actions. onCreate sets up the WebView. It installs a WebViewClient that routes
 * navigations by scheme and host, and a WebChromeClient that sends new-window requests to outside
 * apps. It then loads the page with device and user details added as query parameters. The
 * starting url field is shared state: isSameHost checks later links against its host, so only
 * pages from that host get the callback actions, direct calls and the added parameters.
 */
package com.dranodex.hktaxidriver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import java.util.regex.Pattern;

public class MyWebViewActivity extends BaseActivity {
	/**
	 * Starting address from the intent. It stays fixed after onCreate and is never null once
	 * onCreate has run.
	 */
	String url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(C.TAG, "MyWebViewActivity onCreate");

		setContentView(R.layout.activity_webview);

		url = this.getIntent().getStringExtra("url");

		// A missing extra becomes empty, and an empty address skips all WebView setup, so the
		// layout is never loaded with a page.
		if (url == null) {
			url = "";
		}
		
		if (!url.equalsIgnoreCase("")) {

			// Shown at once and cancelled 20 ms later by the handler below. onPageStarted shows
			// the same instance again for each load and onPageFinished cancels it.
			final ProgressDialog mProgressDialog = ProgressDialog.show(MyWebViewActivity.this.getContext(), "", "處理中...", true);

			try {
				// Create a Handler
				Handler handler = new Handler();
				
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
					}
				}, 20 );
				
			} catch (Exception e) {
			}
			
			final WebView webview = (WebView) findViewById(R.id.myWebView);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setAllowFileAccessFromFileURLs(true);
			webview.getSettings().setAllowUniversalAccessFromFileURLs(true);

			webview.getSettings().setDefaultTextEncodingName("utf-8");
			
			webview.setBackgroundColor(Color.BLACK);

			// Needed for onCreateWindow below to be called when a page asks for a new window.
			webview.getSettings().setSupportMultipleWindows(true);
			// A zoom of zero or less is replaced by 100 percent in the shared C value, so later
			// screens see the default too.
			if (C.webviewTextZoom <= 0) {
				C.webviewTextZoom = 100;
			}

			webview.getSettings().setTextZoom(C.webviewTextZoom);
			
			webview.clearCache(true);

			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					try {
						// Each branch does its own loading or launching, and the method always
						// returns true, so the WebView never follows a link by itself. Any
						// exception is swallowed and the link is dropped.
						if (url.startsWith("vnd.youtube")) {
							try {
								MyWebViewActivity.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} catch (Exception e) {
								// Fall back to the web player when no YouTube app handles the link
								String id = url.substring(14);
								String new_url = "https://www.youtube.com/watch?v=" + id;
								MyWebViewActivity.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new_url)));
							}
						} else if (url.startsWith("tel:")) {
							// A page of another host gets the dialler, so the driver confirms the call
							Intent intent = new Intent(isSameHost(view.getUrl()) ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse(url));
							MyWebViewActivity.this.getContext().startActivity(intent);
						} else if (url.startsWith("callback:") && !isSameHost(view.getUrl())) {
							// Only the app's own pages may close this screen or open the app's screens
						} else if (url.startsWith("callback:close")) {
							MyWebViewActivity.this.finish();
						} else if (url.startsWith("callback:startActivity-")) {
							// The rest of the link names a class in the app package:
							// "callback:startActivity-X" starts com.dranodex.hktaxidriver.X. An
							// unknown name throws ClassNotFoundException, which the outer catch
							// swallows.
							String activityName = url.replace("callback:startActivity-", "");

							Intent myIntent = new Intent(MyWebViewActivity.this.getContext(),
									Class.forName("com.dranodex.hktaxidriver." + activityName));
							// If that screen is already in the task, the screens above it close
							// and it gets the intent through onNewIntent instead of being created
							// again.
							myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							MyWebViewActivity.this.getContext().startActivity(myIntent);
						} else if (url.startsWith("callback:finishStartActivity-")) {
							String activityName = url.replace("callback:finishStartActivity-", "");

							Intent myIntent = new Intent(MyWebViewActivity.this.getContext(),
									Class.forName("com.dranodex.hktaxidriver." + activityName));
							myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							MyWebViewActivity.this.getContext().startActivity(myIntent);
							// Same launch as the branch above, then this screen closes itself.
							MyWebViewActivity.this.finish();
						} else if (url.startsWith("callback:newClearStartActivity-")) {
							String activityName = url.replace("callback:newClearStartActivity-", "");

							Intent myIntent = new Intent(MyWebViewActivity.this.getContext(),
									Class.forName("com.dranodex.hktaxidriver." + activityName));
							// NEW_TASK with CLEAR_TASK empties the task first, so the started
							// screen is left as its only activity.
							myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							MyWebViewActivity.this.getContext().startActivity(myIntent);
						} else if (url.startsWith("google.navigation:q=")) {
							try {
								// The time is committed before Maps opens. setPackage limits the
								// intent to Google Maps, so without that app startActivity throws
								// and the time is reset to 0.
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
						} else if ((url.startsWith("http:") || url.startsWith("https:")) && !isSameHost(url)) {
							// Links to other hosts load as they are, without the device parameters
							// added below.
							view.loadUrl(url);
						} else if (url.startsWith("http:") || url.startsWith("https:")) {
							try {
								String identifier = "";
								String identifier_type = "";

								// With no username but a detected number, the number is sent with
								// type "detected". Otherwise the username, possibly empty, is sent
								// with type "username".
								if (TextUtils.isEmpty(C.username) && !TextUtils.isEmpty(C.detectedPhoneNumber)) {
									identifier_type = "detected";
									identifier = C.detectedPhoneNumber;
								} else {
									identifier_type = "username";
									identifier = C.username;
								}
								
								boolean portraitDisplay = C.settings.getBoolean("portraitDisplay", false);
								
								
								MyRequestParams params = new MyRequestParams();
								
								Gson gson = new Gson();
								params.put("displayMetrics", gson.toJson(C.displayMetrics));
								params.put("realDisplayMetrics", gson.toJson(C.realDisplayMetrics));
								
								try {
									params.put("statusBarHeight",Integer.toString(Common.getStatusBarHeight(MyWebViewActivity.this.getContext())));
								} catch (Exception e) {
									// A failing measurement is sent as "-1" so the rest of the
									// parameters still go out.
									params.put("statusBarHeight", "-1");
								}
								try {
									params.put("navigationBarHeight",
											Integer.toString(Common.getNavigationBarHeight(MyWebViewActivity.this.getContext())));
								} catch (Exception e) {
									params.put("navigationBarHeight", "-1");
								}
								
								
								params.put("portrait_display", portraitDisplay + "");
								
								
								
								params.put("phone_number", identifier);
								params.put("type", identifier_type);
								params.put("time", Long.toString(System.currentTimeMillis()));
								params.put("device_model", Build.MODEL);
								params.put("device_os_version", Common.getOSVersionAll());
								params.put("carrier", Common.getCarrier(C.applicationContext));
								params.put("device_type", "a");
								params.put("device_token", Common.getGCMRegistrationId(MyWebViewActivity.this.getContext()));
								params.put("email", Common.getEmail(MyWebViewActivity.this.getContext()));
								params.put("version", Integer.toString(C.appVersion));
								params.put("serial", Common.getSerial(MyWebViewActivity.this.getContext()));

								if (url.indexOf("?") < 0) {
									view.loadUrl(url
											+ "?"
											+ params.toString());
								} else {
									view.loadUrl(url
											+ "&"
											+ params.toString());
								}
							} catch (Exception e) {
								// If gathering any parameter throws, the link still loads, without
								// them.
								view.loadUrl(url);
							}
						}
						// Hand other "scheme://..." links to the system
						else if (Pattern.compile("^.+\\:\\/\\/.+$").matcher(url).matches()) {							
							// With no app for the scheme, startActivity throws and the outer catch
							// drops the link.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} else {
							// Remaining links, those with no "://", load here in the WebView.
							view.loadUrl(url);
						}
					} catch (Exception e) {
					}
					
					return true;
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					
					try {
						if(mProgressDialog != null){
							// The dialog was cancelled, not dismissed, so the same instance can
							// reappear on every page load.
							mProgressDialog.show();
						}
					} catch (Exception ex) {
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					
					try {
						if(mProgressDialog != null){
							mProgressDialog.cancel();
						}
					} catch (Exception ex) {
					}
				}
			});

			webview.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
						Message resultMsg) {
					// The hit test gives the link under the touch; its extra is the address handed
					// to an outside app.
					WebView.HitTestResult result = view.getHitTestResult();
					String data = result.getExtra();
					Context context = view.getContext();
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
						context.startActivity(browserIntent);
					} catch (Exception e) {
						// No link, as for a window opened by script, or no app for it: nothing to open
					}
					// Returning false tells the WebView no new window was made, so resultMsg is
					// left unused.
					return false;
				}
			});

			// The first load builds the same parameters as the same-host branch of the link
			// handler, plus installed_app, and chooses "?" or "&" the same way.
			try {
				String identifier = "";
				String identifier_type = "";

				if (TextUtils.isEmpty(C.username) && !TextUtils.isEmpty(C.detectedPhoneNumber)) {
					identifier_type = "detected";
					identifier = C.detectedPhoneNumber;
				} else {
					identifier_type = "username";
					identifier = C.username;
				}
				
				boolean portraitDisplay = C.settings.getBoolean("portraitDisplay", false);
				
				MyRequestParams params = new MyRequestParams();

				Gson gson = new Gson();
				params.put("displayMetrics", gson.toJson(C.displayMetrics));
				params.put("realDisplayMetrics", gson.toJson(C.realDisplayMetrics));
				try {
					params.put("statusBarHeight", Integer.toString(Common.getStatusBarHeight(getContext())));
				} catch (Exception ex) {
					params.put("statusBarHeight", "-1");
				}
				try {
					params.put("navigationBarHeight", Integer.toString(Common.getNavigationBarHeight(getContext())));
				} catch (Exception ex) {
					params.put("navigationBarHeight", "-1");
				}
				
				
				
				params.put("portrait_display", portraitDisplay + "");
				
				params.put("phone_number", identifier);
				params.put("type", identifier_type);
				params.put("time", Long.toString(System.currentTimeMillis()));
				params.put("device_model", Build.MODEL);
				params.put("device_os_version", Common.getOSVersionAll());
				params.put("carrier", Common.getCarrier(C.applicationContext));
				params.put("device_type", "a");
				params.put("device_token", Common.getGCMRegistrationId(getContext()));
				params.put("email", Common.getEmail(getContext()));
				params.put("version", Integer.toString(C.appVersion));
				params.put("serial", Common.getSerial(getContext()));

				try {
					// installed_app carries three package checks as JSON. If any check throws, the
					// field is sent empty.
					InstalledApp app = new InstalledApp();
					app.p = Common.isPackageExisted(getContext(), "hk.com.hsbc.paymefromhsbc");
					app.p2 = Common.isPackageExisted(getContext(), "com.cherrypicks.hsbcpayme");
					app.o = Common.isPackageExisted(getContext(), "com.octopuscards.nfc_reader");
					
					
					params.put("installed_app", gson.toJson(app));
				} catch (Exception ex) {
					params.put("installed_app", "");
				}
				
				if (url.indexOf("?") < 0) {
					webview.loadUrl(url + "?" + params.toString());
				} else {
					webview.loadUrl(url + "&" + params.toString());
				}

			} catch (Exception e) {
				webview.loadUrl(url);
			}
		}
	}

	/**
	 * No items are added, so the menu is empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Lets the anonymous clients above reach this activity as a Context.
	 */
	protected Context getContext() {
		return this;
	}

	private boolean isSameHost(String target) {
		String baseHost = Uri.parse(url).getHost();
		String targetHost = Uri.parse(target).getHost();
		return baseHost != null && baseHost.equalsIgnoreCase(targetHost);
	}

	/**
	 * Each lifecycle override calls the base class and then only logs the step.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.i(C.TAG, "MyWebViewActivity onStart");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(C.TAG, "MyWebViewActivity onRestart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(C.TAG, "MyWebViewActivity onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(C.TAG, "MyWebViewActivity onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(C.TAG, "MyWebViewActivity onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(C.TAG, "MyWebViewActivity onDestroy");
	}
}
