/*
 * Builds a menu screen whose buttons are looked up from the layout, and gives eleven of them a
 * click action. Each action opens another activity, opens a server page inside the app's web view
 * activity, or calls a shared Common helper. All activity launches use the same pair of flags, so
 * at most one copy of each target screen sits in the task. Two of the buttons keep the text from
 * the layout, because no label is set for them in code. The font-size button is tinted until it is
 * first pressed, tracked by a flag kept in shared settings.
 */
package com.dranodex.hktaxidriver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class MoreActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		
		Button btn1 = (Button) findViewById(R.id.more_button1);
		btn1.setText("使用說明");
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// The current time in milliseconds is added as a query value so that each
					// opening asks for a different URL, and a cached copy of the manual page is
					// not reused.
					Common.showWebViewDialog(getContext(), Common.getHomeDomain() + "/manual/manual.php" + "?time=" + System.currentTimeMillis());
			}
		});

		Button btn2 = (Button) findViewById(R.id.more_button2);
		btn2.setText("驗證");
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getContext(), ActivateActivity.class);
				// With CLEAR_TOP and SINGLE_TOP, if the target already exists in the task, the
				// activities above it are finished and it receives the intent through onNewIntent
				// instead of being created again.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(myIntent);				
			}
		});
		
		Button btn3 = (Button) findViewById(R.id.more_button3);
		btn3.setText("接單紀錄");
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getContext(), MyWebViewActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The page address travels in the "url" extra, and btn11 sends this same
				// order-history address.
				myIntent.putExtra("url", Common.getHomeDomain() + "/driverApp/orderHistory/");
				startActivity(myIntent);
			}
		});

		Button btn4 = (Button) findViewById(R.id.more_button4);
		btn4.setText("帳戶資料");
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// MemberInfoActivity posts its info request in onCreate, so when an existing
				// instance is brought forward it shows the data it already loaded and does not
				// fetch again.
				Intent myIntent = new Intent(getContext(), MemberInfoActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(myIntent);
			}
		});	
		
		Button btn5 = (Button) findViewById(R.id.more_button5);
		btn5.setText("設置");
		btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getContext(), SettingActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(myIntent);
			}
		});
		
		Button btn6 = (Button) findViewById(R.id.more_button6);
		btn6.setText("聯絡我們");
		btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getContext(), FeedbackActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(myIntent);
			}
		});		
		
		Button btn7 = (Button) findViewById(R.id.more_button7);
		btn7.setText("您的車牌");
		btn7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getContext(), CarPlate.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(myIntent);
			}
		});		
		
		Button btn8 = (Button) findViewById(R.id.more_button8);
		btn8.setText("廣告顯示");
		btn8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.showAds(getContext(), true);				
			}
		});	
		
		Button btn9 = (Button) findViewById(R.id.more_button9);
		// On a first visit the "fontSizeClicked" key is missing, so getBoolean returns false and a
		// light blue filter at alpha 50 is lightened onto the background. After the button is
		// pressed the flag is true, and the next onCreate leaves the background plain.
		if(!C.settings.getBoolean("fontSizeClicked", false))
			btn9.getBackground().setColorFilter(Color.argb(50, 173, 216, 230), PorterDuff.Mode.LIGHTEN);
		btn9.setText("字體設定");
		btn9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes the flag synchronously before the next screen starts, so the
				// highlight is gone the next time this screen is created. The tint on the current
				// instance stays until then.
				C.editor.putBoolean("fontSizeClicked", true);
				C.editor.commit();				
				Intent myIntent = new Intent(getContext(), FontSizeActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(myIntent);
			}
		});
				
		Button btn10 = (Button) findViewById(R.id.more_button10);
		// btn10 and btn11 keep their labels from the layout, and btn10 opens the achievements page
		// in the in-app web view.
		btn10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getContext(), MyWebViewActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				myIntent.putExtra("url", Common.getHomeDomain() + "/driverApp/achievements/");
				startActivity(myIntent);
			}
		});
		
		Button btn11 = (Button) findViewById(R.id.more_button11);
		btn11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getContext(), MyWebViewActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				myIntent.putExtra("url", Common.getHomeDomain() + "/driverApp/orderHistory/");
				startActivity(myIntent);
			}			
		});
		
		Button btn12 = (Button) findViewById(R.id.more_button12);
	}

	/**
	 * Returns the activity itself, because this inside the anonymous listeners refers to the
	 * listener.
	 */
	protected Context getContext() {
		return this;
	}

	/**
	 * The lifecycle overrides below only log under C.TAG after the superclass call, so all other
	 * behaviour comes from BaseActivity.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.i(C.TAG, "MoreActivity onStart");

	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(C.TAG, "MoreActivity onRestart");

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(C.TAG, "MoreActivity onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(C.TAG, "MoreActivity onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(C.TAG, "MoreActivity onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(C.TAG, "MoreActivity onDestroy");
	}
}
