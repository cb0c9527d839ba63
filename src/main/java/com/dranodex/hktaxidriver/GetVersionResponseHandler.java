/*
 * Applies the server's version/config response. When result is true, it records lastGetVersionTime
 * and saves any returned user id and token. Only while an activity is visible, it then copies the
 * config into C fields and preferences, may start AlwaysTrackLocationService, shows upgrade and
 * system-message alerts limited by per-kind intervals, calls Common.showAds, and broadcasts doWhat
 * "getVersionComplete". Many numeric settings are taken only when non-negative or positive, so
 * other values keep the current setting. Any exception, or a failed request, reschedules
 * Common.getVersion with the same URL after 10 seconds while an activity is visible.
 */
package com.dranodex.hktaxidriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

class GetVersionResponseHandler extends MyAsyncHttpResponseHandler {
	/**
	 * Kept so that each retry calls the same endpoint.
	 */
	private final String getVersionURL;
	
	GetVersionResponseHandler(Context context, String getVersionURL) {
		super(context);
		this.getVersionURL = getVersionURL;
	}

	@Override
	public void onSuccess(String responseString) {

		super.onSuccess(responseString);

		// A null data, domain or message string dereferenced below throws into the catch, which
		// schedules a retry.
		try {
			Gson gson = new Gson();
			VersionJSON versionJSON = gson.fromJson(responseString, VersionJSON.class);

			if(versionJSON.result) {

				// Seconds since the epoch, the same unit as the lastShow* timestamps compared
				// below.
				C.lastGetVersionTime = System.currentTimeMillis() / 1000;

				// Both values must be present; if only one is sent, the stored pair is left
				// unchanged.
				if(versionJSON.data.userID != null && versionJSON.data.userToken != null) {
					C.userID = versionJSON.data.userID;
					C.userToken = versionJSON.data.userToken;

					C.editor.putLong("userID", C.userID);
					C.editor.putString("userToken", C.userToken);
					C.editor.commit();
				}

				// When no activity is visible, only the time and credentials above are updated and
				// no broadcast is sent.
				if(C.isActivityVisible()) {
					String domain = versionJSON.data.domain;
					// Removes a single trailing slash: "x/" becomes "x", but "x//" becomes "x/".
					if(domain.endsWith("/")){
						domain = domain.substring(0, domain.length() - 1);
					}

					C.editor.putString("homeDomain", domain);
					C.editor.commit();

					C.loginSystemMessage = versionJSON.data.loginSystemMessage;
					C.unloginSystemMessage = versionJSON.data.unloginSystemMessage;
					C.adsLinks = versionJSON.data.adsLinks;
					C.newAdsLinks = versionJSON.data.newAdsLinks;
					C.forceUpgrade = versionJSON.data.forceUpgrade;
					C.enableCredit = versionJSON.data.enableCredit;
					C.storeLink = versionJSON.data.storeLink;
					C.upgradeMessage = versionJSON.data.upgradeMessage;
					C.serverAppVer = versionJSON.data.version;
					C.webviewTextZoom = versionJSON.data.webviewTextZoom;
					C.foregroundLocationUpdateInterval = versionJSON.data.foregroundLocationUpdateInterval;
					C.backgroundLocationUpdateInterval = versionJSON.data.backgroundLocationUpdateInterval;

					// This can only clear isAbSent; nothing here sets it back to true.
					if(versionJSON.data.resetFetching) {
						C.editor.putBoolean("isAbSent", false);
					}


					// Both location intervals are saved whatever their value, including 0 or
					// negatives, unlike the guarded settings below.
					C.editor.putInt("foregroundLocationUpdateInterval", C.foregroundLocationUpdateInterval);
					C.editor.putInt("backgroundLocationUpdateInterval", C.backgroundLocationUpdateInterval);
					C.editor.commit();

					// 0 is accepted here; with an interval of 0, an alert shows on every call that
					// comes at least one second after the last one.
					if(versionJSON.data.adsDisplayInterval >=0) {
						C.adsDisplayInterval = versionJSON.data.adsDisplayInterval;
					}
					if(versionJSON.data.unloginSystemMessageDisplayInterval >=0) {
						C.unloginSystemMessageDisplayInterval = versionJSON.data.unloginSystemMessageDisplayInterval;
					}
					if(versionJSON.data.loginSystemMessageDisplayInterval >=0) {
						C.loginSystemMessageDisplayInterval = versionJSON.data.loginSystemMessageDisplayInterval;
					}
					if(versionJSON.data.updateMessageDisplayInterval >=0) {
						C.updateMessageDisplayInterval = versionJSON.data.updateMessageDisplayInterval;
					}

					// Unlike the interval fields, these two are only written to preferences and
					// not held in C.
					if(versionJSON.data.askCarPlateInterval >=0) {
						C.editor.putLong("askCarPlateInterval", versionJSON.data.askCarPlateInterval);
						C.editor.commit();
					}

					if(versionJSON.data.newOrderShowDuration >=0) {
						C.editor.putLong("newOrderShowDuration", versionJSON.data.newOrderShowDuration);
						C.editor.commit();
					}

					// gpsOn is kept only in memory, while areaFilter is also saved.
					if(versionJSON.data.gpsOn == 1) {
						C.gpsOn = true;
					} else {
						C.gpsOn = false;
					}

					if(versionJSON.data.areaFilter == 1) {
						C.areaFilter = true;
						C.editor.putBoolean("areaFilter", true);
					} else {
						C.areaFilter = false;
						C.editor.putBoolean("areaFilter", false);
					}
					C.editor.commit();

					// These need a value above 0, so the server cannot set any of them to 0.
					if(versionJSON.data.gpsMinTime > 0) {
						C.gpsMinTime = versionJSON.data.gpsMinTime;
					}
					if(versionJSON.data.gpsMinDistance > 0) {
						C.gpsMinDistance = versionJSON.data.gpsMinDistance;
					}

					if(versionJSON.data.networkMinTime > 0) {
						C.networkMinTime = versionJSON.data.networkMinTime;
					}
					if(versionJSON.data.networkMinDistance > 0) {
						C.networkMinDistance = versionJSON.data.networkMinDistance;
					}

					if(versionJSON.data.AlwaysTrackPosition > 0) {
						C.AlwaysTrackPosition = versionJSON.data.AlwaysTrackPosition;
					}
					if(versionJSON.data.AlwaysTrackPositionMinTime > 0) {
						C.AlwaysTrackPositionMinTime = versionJSON.data.AlwaysTrackPositionMinTime;
					}
					if(versionJSON.data.AlwaysTrackPositionMinDistance > 0) {
						C.AlwaysTrackPositionMinDistance = versionJSON.data.AlwaysTrackPositionMinDistance;
					}
					if(versionJSON.data.AlwaysTrackPositionDuration > 0) {
						C.AlwaysTrackPositionDuration = versionJSON.data.AlwaysTrackPositionDuration;
					}
					// An empty string keeps the current provider and path.
					if(!versionJSON.data.AlwaysTrackPositionProvider.equalsIgnoreCase("")) {
						C.AlwaysTrackPositionProvider = versionJSON.data.AlwaysTrackPositionProvider;
					}
					if(!versionJSON.data.AlwaysTrackPositionReturnPath.equalsIgnoreCase("")) {
						C.AlwaysTrackPositionReturnPath = versionJSON.data.AlwaysTrackPositionReturnPath;
					}
					if(versionJSON.data.AlwaysTrackPositionPostInterval > 0) {
						C.AlwaysTrackPositionPostInterval = versionJSON.data.AlwaysTrackPositionPostInterval;
					}

					// C.AlwaysTrackPosition changes only when the server sends a positive value,
					// so an earlier 1 stays and restarts the service each time.
					if(C.isActivityVisible() && C.AlwaysTrackPosition == 1) {
						Intent serviceIntent = new Intent(context, AlwaysTrackLocationService.class);
						context.startService(serviceIntent);
					}


					// A missing list becomes an empty one, so later code can iterate without a
					// null check.
					C.extraTabs = versionJSON.data.extraTabs;
					if(C.extraTabs == null) {
						C.extraTabs = new ArrayList<>();
					}

					C.domainMapping = versionJSON.data.domainMapping;
					if(C.domainMapping == null) {
						C.domainMapping = new ArrayList<>();
					}

					if(versionJSON.data.TrackPosAfterPick > 0) {
						C.TrackPosAfterPick = versionJSON.data.TrackPosAfterPick;
					}

					if(versionJSON.data.TrackPosAfterPickMinTime > 0) {
						C.TrackPosAfterPickMinTime = versionJSON.data.TrackPosAfterPickMinTime;
					}

					if(versionJSON.data.TrackPosAfterPickMinDistance > 0) {
						C.TrackPosAfterPickMinDistance = versionJSON.data.TrackPosAfterPickMinDistance;
					}

					if(versionJSON.data.TrackPosAfterPickDuration > 0) {
						C.TrackPosAfterPickDuration = versionJSON.data.TrackPosAfterPickDuration;
					}

					if(!versionJSON.data.TrackPosAfterPickReturnPath.equalsIgnoreCase("")) {
						C.TrackPosAfterPickReturnPath = versionJSON.data.TrackPosAfterPickReturnPath;
					}

					if(versionJSON.data.TrackPosAfterPickPostInterval > 0) {
						C.TrackPosAfterPickPostInterval = versionJSON.data.TrackPosAfterPickPostInterval;
					}

					if(versionJSON.data.disableGCM200 > 0) {
						C.disableGCM200 = versionJSON.data.disableGCM200;

					}

					// A missing filter keeps the previous one.
					if(versionJSON.data.orderFilter != null) {
						C.orderFilter = versionJSON.data.orderFilter;
					}

					boolean displayAlert = true;
					if(displayAlert) {

						//upgrade message
						if(!C.upgradeMessage.equalsIgnoreCase("")) {
							// Example: an interval of 30 minutes is 1800 s; if last shown at 1000
							// s and now is 2900 s, then 1900 > 1800 and the alert shows.
							if(System.currentTimeMillis() / 1000 - C.lastShowUpdateAlert > C.updateMessageDisplayInterval * 60) {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("請更新到最新版本");
								builder.setMessage(C.upgradeMessage);

								// A forced upgrade cannot be cancelled and has no later button, so
								// the only exit is the store link.
								if(C.forceUpgrade) {
									builder.setCancelable(false);
								}

								builder.setPositiveButton("現在更新",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(C.storeLink));
										browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										// The context must be an Activity here, since it is cast
										// and finished after the store opens.
										context.startActivity(browse);
										((Activity)context).finish();
									}
								});

								if(!C.forceUpgrade) {
									builder.setNegativeButton("稍後更新",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});
								}

								builder.show();

								// The timestamp is set when the alert is shown, not when it is
								// dismissed.
								C.lastShowUpdateAlert = System.currentTimeMillis() / 1000;
							} else {
								Log.v(C.TAG, "Not good time to show upgradeMessage [lastShowUpdateAlert=" + C.lastShowUpdateAlert + "]");
							}
						}
						//upgrade message



						//unlogin system message
						if(!Common.isLogin() && !C.unloginSystemMessage.equalsIgnoreCase("")) {
							// Only one of the two system messages can show, chosen by
							// Common.isLogin().
							if(System.currentTimeMillis() / 1000 - C.lastShowUnloginSystemMsgAlert > C.unloginSystemMessageDisplayInterval * 60) {

								if(C.unloginSystemMessage.startsWith("http")) {
									// A message starting with "http" is loaded as a page, with the
									// current milliseconds appended as a time parameter so each
									// load uses a different URL.
									Common.showWebViewDialog(context, C.unloginSystemMessage + "?time=" + System.currentTimeMillis());
								} else {
									Common.showAlert(context, "系統訊息", C.unloginSystemMessage);
								}

								C.lastShowUnloginSystemMsgAlert = System.currentTimeMillis() / 1000;
							} else {
								Log.v(C.TAG, "Not good time to show lastShowUnloginSystemMsgAlert [lastShowUnloginSystemMsgAlert=" + C.lastShowUnloginSystemMsgAlert + "]");
							}
						}
						//unlogin system message


						//login system message
						if(Common.isLogin() && !C.loginSystemMessage.equalsIgnoreCase("")) {
							if(System.currentTimeMillis() / 1000 - C.lastShowLoginSystemMsgAlert > C.loginSystemMessageDisplayInterval * 60) {

								if(C.loginSystemMessage.startsWith("http")) {
									Common.showWebViewDialog(context, C.loginSystemMessage + "?time=" + System.currentTimeMillis());
								} else {
									Common.showAlert(context, "系統訊息", C.loginSystemMessage);
								}

								C.lastShowLoginSystemMsgAlert = System.currentTimeMillis() / 1000;
							} else {
								Log.v(C.TAG, "Not good time to show lastShowLoginSystemMsgAlert [lastShowLoginSystemMsgAlert=" + C.lastShowLoginSystemMsgAlert + "]");
							}
						}
						//login system message

						Common.showAds(context);
					}

					// Reached only if everything above ran without throwing; an exception skips
					// this broadcast and schedules a retry instead.
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("XXX.YYY.ZZZ").putExtra("doWhat", "getVersionComplete"));
				}
			}
		} catch (Exception e) {
			// Retries only while an activity is visible, so nothing is rescheduled in the
			// background.
			if(C.isActivityVisible()) {
				Handler handler = new Handler();
				Runnable retry = new Runnable() {
					public void run() {
						Common.getVersion(context, getVersionURL);
					}
				}; 

				handler.postDelayed(retry, 10000);
			}
		}

	}

	@Override
	public void onFailure(Throwable error, String content) {
		// Uses the same 10-second delay and visibility rule as the parse-error path.
		if(C.isActivityVisible()) {
			Handler handler = new Handler();
			Runnable retry = new Runnable() {
				public void run() {
					Common.getVersion(context, getVersionURL);
				}
			}; 

			handler.postDelayed(retry, 10000);
		}

	}
}
