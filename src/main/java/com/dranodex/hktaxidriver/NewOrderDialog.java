/*
 * Shows a new-order alert as a dialog built from the intent extras msg, longMsg and newOrderID,
 * and closes it after newOrderShowDuration seconds. When the shared map C.newOrderNotification
 * holds other notifications still within that time, their texts are listed above this one, each
 * one with detail text gets a pick button, and expired entries are pruned along the way. Pick
 * buttons and 確定 bring MainActivity forward; pick buttons also pass the chosen order's ID and
 * detail text. The checkbox, spinner and 我收工了 controls write a mute time through C.editor, and
 * using them stops the countdown.
 */
package com.dranodex.hktaxidriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NewOrderDialog extends Activity {

	/**
	 * Length in seconds of both the countdown and the window in which queued notifications are
	 * still listed; read from C.settings when the activity is constructed, with 15 as the default.
	 */
	long newOrderShowDuration = C.settings.getLong("newOrderShowDuration", 15);
	/**
	 * Started last in onCreate, and cancelled by the disable controls, the 我收工了 button and
	 * onDestroy.
	 */
	CountDownTimer timer;
	/**
	 * Kept in a field so the countdown and the disable controls can rewrite the negative button's
	 * label.
	 */
	AlertDialog alert;
	Button bb;
	CheckBox disableCheckbox;
	Spinner disableTimeSpinner;
	TextView tv1;
	/**
	 * Reused for each pick button created, so only the last one stays referenced; each button is
	 * also added to holder.
	 */
	Button pickOrderButton;
	LinearLayout.LayoutParams params;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.i(C.TAG, "NewOrderDialog onCreate");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Backing out of the dialog also finishes the activity.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		try {
			if (getIntent().getExtras() == null) {
				finish();
			}
		} catch (Exception e) {
			finish();
		}

		// The extras are read again here; with none, onCreate returns before any dialog or
		// countdown is created.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			return;
		}
		bundle.getString("title");
		String msg = bundle.getString("msg");
		final String longMsg = bundle.getString("longMsg");
		final String newOrderID = bundle.getString("newOrderID");

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.activity_new_order_dialog, null);
		tv1 = (TextView) view.findViewById(R.id.newOrderDialog_tv1);

		disableCheckbox = (CheckBox) view
				.findViewById(R.id.newOrderDialog_disableCheckbox);
		disableTimeSpinner = (Spinner) view
				.findViewById(R.id.newOrderDialog_disableTimeSpinner);

		// This scroll view is used only when pick buttons are added, so a long list of them can
		// scroll; otherwise the inflated layout is shown directly.
		ScrollView sv = new ScrollView(getContext());
		LinearLayout holder = new LinearLayout(getContext());
		sv.addView(holder);
		holder.setOrientation(LinearLayout.VERTICAL);

		// Merging happens only when other notifications are queued and this one has an ID to tell
		// it apart; otherwise the else branch shows msg alone with at most one pick button.
		if (C.newOrderNotification != null && C.newOrderNotification.size() > 0
				&& !TextUtils.isEmpty(newOrderID)) {
			try {
				String joinMsg = "";

				// Iterating with an explicit iterator lets expired entries be removed through
				// it.remove() without a ConcurrentModificationException.
				for (Iterator<Map.Entry<String, NotificationMsg>> it = C.newOrderNotification
						.entrySet().iterator(); it.hasNext();) {

					Map.Entry<String, NotificationMsg> entry = it.next();
					String id = entry.getKey();
					String entryMsg = entry.getValue().msg;
					String entryLongMsg = entry.getValue().longMsg;
					long showTime = entry.getValue().showTime;
					
					// only notifications still within the show duration are listed
					if ((System.currentTimeMillis() / 1000) - showTime < newOrderShowDuration) {

						// The current order is skipped here because its text is appended after the
						// loop and its button added last, so it always appears at the bottom.
						if (!id.equalsIgnoreCase(newOrderID)) {
							// With two other live entries whose texts are A and B and a current
							// msg C, tv1 ends up reading A, B and C on three lines.
							joinMsg += entryMsg + "\n";
							if (!TextUtils.isEmpty(entryLongMsg)) {
								pickOrderButton = new Button(getContext());
								params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								pickOrderButton.setLayoutParams(params);
								pickOrderButton.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
								pickOrderButton.setGravity(Gravity.LEFT);
								pickOrderButton.setText(entryLongMsg);
								pickOrderButton
										.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent myIntent = new Intent(NewOrderDialog.this, MainActivity.class);
										myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);								
										myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										myIntent.putExtra("pickNewOrder", "pickNewOrder");
										// Each button carries the ID and detail text of the entry
										// it was built for, captured separately on each pass of
										// the loop.
										myIntent.putExtra("pickNewOrderId", id);
										myIntent.putExtra("pickNewOrderLongMsg", entryLongMsg);
										startActivity(myIntent);
										NewOrderDialog.this.finish();
									}
								});
								holder.addView(pickOrderButton);
							}
						}
					} else {
						try {
							// Expired entries are dropped from the shared map, so later dialogs no
							// longer list them.
							it.remove();
						} catch (Exception e) {
						}
					}

				}
				joinMsg += msg;
				tv1.setText(joinMsg);
				
				if (!TextUtils.isEmpty(longMsg)) {
					pickOrderButton = new Button(getContext());
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					pickOrderButton.setLayoutParams(params);
					pickOrderButton.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
					pickOrderButton.setGravity(Gravity.LEFT);
					pickOrderButton.setText(longMsg);
					pickOrderButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent myIntent = new Intent(NewOrderDialog.this, MainActivity.class);
							myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);								
							myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							myIntent.putExtra("pickNewOrder", "pickNewOrder");
							myIntent.putExtra("pickNewOrderId", newOrderID);
							myIntent.putExtra("pickNewOrderLongMsg", longMsg);
							startActivity(myIntent);
							NewOrderDialog.this.finish();
						}
					});
					holder.addView(pickOrderButton);
				}
			} catch (Exception e) {
				e.printStackTrace();
				tv1.setText(msg);
			}
		} else {
			tv1.setText(msg);
			if (!TextUtils.isEmpty(longMsg)) {
			pickOrderButton = new Button(getContext());
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			pickOrderButton.setLayoutParams(params);
			pickOrderButton.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
			pickOrderButton.setGravity(Gravity.LEFT);
			pickOrderButton.setText(longMsg);
			pickOrderButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(NewOrderDialog.this, MainActivity.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);								
					myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					myIntent.putExtra("pickNewOrder", "pickNewOrder");
					myIntent.putExtra("pickNewOrderId", newOrderID);
					myIntent.putExtra("pickNewOrderLongMsg", longMsg);
					startActivity(myIntent);
					NewOrderDialog.this.finish();
				}
			});
			holder.addView(pickOrderButton);
			}
		}

		// Leaves the shared map non-null once the dialog has been built.
		if (C.newOrderNotification == null) {
			C.newOrderNotification = new LinkedHashMap<String, NotificationMsg>();
		}

		// Spinner positions 0 to 6 map to these labels; the checkbox handler turns the selected
		// position into a number of hours.
		final ArrayList<String> disableTimeChoices = new ArrayList<String>();
		disableTimeChoices.add("2小時");
		disableTimeChoices.add("4小時");
		disableTimeChoices.add("6小時");
		disableTimeChoices.add("8小時");
		disableTimeChoices.add("10小時");
		disableTimeChoices.add("12小時");
		disableTimeChoices.add("24小時");

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, disableTimeChoices);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		disableTimeSpinner.setAdapter(adapter);

		// Any use of the disable controls stops the countdown so the dialog stays open, and the
		// countdown's button text is reset.
		disableCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (NewOrderDialog.this.timer != null) {
					NewOrderDialog.this.timer.cancel();
					if (alert != null) {
						alert.getButton(DialogInterface.BUTTON_NEGATIVE).setText("取消");
					}
				}

				if (disableCheckbox.isChecked()) {
					int disableTimeChoice = disableTimeSpinner
							.getSelectedItemPosition();
					long disableTime = 0;
					// the last choice is 24 hours, the others step by 2 hours
					if (disableTimeChoice + 1 == disableTimeChoices.size()) {
						disableTime = (System.currentTimeMillis() / 1000)
								+ (24 * 3600);
					} else {
						// For example, position 2 (6小時) gives now + (2+1)*3600*2 = now + 21600 s;
						// position 6 would give 14 hours by this rule, which is why it is handled
						// above.
						disableTime = (System.currentTimeMillis() / 1000)
								+ ((disableTimeChoice + 1) * 3600 * 2);
					}

					// set the flag
					try {
						// Checking the box also stops TrackLocationService; any failure to stop it
						// is ignored.
						stopService(new Intent(getContext(), TrackLocationService.class));
					} catch (Exception e) {
					}
					Log.v(C.TAG, "set allowShowNewOrderNotificationTime = " + disableTime);
					// The stored value is an epoch time in seconds; unchecking writes 0 in its
					// place.
					C.editor.putLong("allowShowNewOrderNotificationTime", disableTime);
					C.editor.commit();
				} else {
					// cancel the flag
					Log.v(C.TAG, "set allowShowNewOrderNotificationTime = " + 0);
					C.editor.putLong("allowShowNewOrderNotificationTime", 0);
					C.editor.commit();
				}
			}
		});

		// Only stops the countdown; returning false leaves the touch unconsumed, so the spinner
		// still opens its dropdown.
		disableTimeSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (NewOrderDialog.this.timer != null) {
					NewOrderDialog.this.timer.cancel();
					if (alert != null) {
						alert.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
								"取消");
					}
				}

				return false;
			}
		});

		// When pick buttons exist, the scroll view is shown, with the inflated layout (tv1, the
		// checkbox and the spinner) above the buttons.
		if (holder.getChildCount() > 0) {
			// Index 0 puts tv1, the checkbox and the spinner above every pick button.
			holder.addView(view, 0);
			builder.setView(sv);
		} else {			
			builder.setView(view);
		}

		// Brings MainActivity forward without extras; CLEAR_TOP with SINGLE_TOP reuses a running
		// instance and hands it the intent instead of stacking a new one.
		builder.setPositiveButton("確定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// bring up the MainActivity;
						Intent myIntent = new Intent(NewOrderDialog.this,
								MainActivity.class);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(myIntent);
						NewOrderDialog.this.finish();

					}
				});

		// The countdown is stopped first so it cannot finish the activity while the confirmation
		// is open; both the cancel button and backing out finish the activity without changing any
		// setting.
		DialogInterface.OnClickListener offDutyOnClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				if (NewOrderDialog.this.timer != null) {
					NewOrderDialog.this.timer.cancel();
				}
						// This local builder shadows the outer one and builds a separate
						// confirmation dialog.
						AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());
						builder.setTitle("我收工了");
						builder.setMessage("未來12小時將不會收到「新訂單通知」");
						builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								NewOrderDialog.this.finish();
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								NewOrderDialog.this.finish();
							}
						});
						builder.setPositiveButton("確定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
							stopService(new Intent(getContext(),
									TrackLocationService.class));
								} catch (Exception e) {
							Common.showToast(e.toString());
								}
						// Twelve hours from now in epoch seconds, that is now + 43200.
						long disableTime = (System.currentTimeMillis() / 1000)
								+ ((12) * 3600);
						
						C.editor.putBoolean("offDuty", true);
						C.editor.putLong("allowShowNewOrderNotificationTime", disableTime);
						C.editor.commit();
						// The in-memory copy is updated as well, whereas the checkbox path writes
						// only the preference.
						C.allowShowNewOrderNotificationTime = disableTime;
						NewOrderDialog.this.finish();
					}
				});
				try {
					// getContext returns this activity, so the cast holds; the dialog is shown
					// only while the activity is not already finishing.
					if (!((Activity) getContext()).isFinishing()) {

						builder.show();

					}
				} catch (Exception e) {
					Common.showToast(e.toString());
				}

			}
		};
		builder.setNeutralButton("我收工了", offDutyOnClickListener);
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				NewOrderDialog.this.finish();
			}
		});

		// Created before the timer starts, so onTick finds alert already set.
		alert = builder.create();
		try {
			if (!((Activity) getContext()).isFinishing()) {

				alert.show();

			}
		} catch (Exception e) {
			Common.showToast(e.toString());
		}

		// Runs for newOrderShowDuration seconds with a tick each second; the default 15 gives
		// 15000 ms.
		this.timer = new CountDownTimer(
				((newOrderShowDuration) * 1000),
				1 * 1000) {

					public void onTick(long millisUntilFinished) {

						// For example, 75000 ms gives 1 min and 15 s, so the label reads 取消(1:15);
						// under a minute only the seconds show, as in 取消(15).
						long mCurShowMin = (millisUntilFinished / (60 * 1000));
						// Seconds are not zero-padded, so 65000 ms reads 取消(1:5).
						long mCurShowSec = (millisUntilFinished - (60 * mCurShowMin * 1000)) / 1000;

						try {
							// Ticks that arrive while the dialog is not showing are skipped.
							if (alert != null && alert.isShowing()) {
								Button b = alert
										.getButton(DialogInterface.BUTTON_NEGATIVE);
								if (mCurShowMin > 0)
									b.setText("取消(" + mCurShowMin + ":" + mCurShowSec + ")");
								else
									b.setText("取消(" + mCurShowSec + ")");
								b.invalidate();

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					public void onFinish() {

						Log.v(C.TAG, "newOrderDialog  timer onFinish");

						// clear the notification while the screen is on
						try {
							PowerManager pm = (PowerManager) NewOrderDialog.this
									.getSystemService(Context.POWER_SERVICE);
							// The push notification is cancelled only while the screen is on. With the
							// screen off, it stays in the status bar.
							if (pm.isScreenOn()) {
								NotificationManager mNotificationManager = (NotificationManager) getContext()
										.getSystemService(
												Context.NOTIFICATION_SERVICE);
								mNotificationManager.cancel(XGCMBroadcastReceiver.NOTIFICATION_ID);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// A time-out closes the activity just as 取消 does.
						NewOrderDialog.this.finish();

					}
				};

		this.timer.start();

	}

	/**
	 * These lifecycle callbacks only call through to the superclass and log.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.i(C.TAG, "NewOrderDialog onStart");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(C.TAG, "NewOrderDialog onRestart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(C.TAG, "NewOrderDialog onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(C.TAG, "NewOrderDialog onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(C.TAG, "NewOrderDialog onStop");
	}

	@Override
	public void onDestroy() {

		// Dismissing here avoids leaking the dialog's window when the activity is destroyed, and
		// the countdown stops so it cannot finish the activity afterwards.
		try {
			if (timer != null) {
				timer.cancel();
			}
			if (alert != null && alert.isShowing()) {
				alert.dismiss();
			}
			alert = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
		Log.i(C.TAG, "NewOrderDialog onDestroy");
	}

	/**
	 * Returns the activity itself, so anonymous listener classes can reach it as a Context; the
	 * casts to Activity in onCreate rely on this.
	 */
	protected Context getContext() {
		return this;
	}

}
