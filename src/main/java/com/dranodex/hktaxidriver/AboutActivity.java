package com.dranodex.hktaxidriver;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.util.Map;

public class AboutActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// getPackageInfo on the app's own package name; if it throws NameNotFoundException, the
		// catch only prints the trace and no label is filled in.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionNumber = pinfo.versionCode;
			String versionName = pinfo.versionName;
			
			TextView version = (TextView) findViewById(R.id.about_version);
			version.setText("Version Code:" + Integer.toString(versionNumber) + "  Version Name:" + versionName);
			TextView username = (TextView) findViewById(R.id.about_username);
			username.setText("Username: " + C.username);
			if (Common.getHomeDomain().startsWith("http://192.168")){
				String info = "\n";
				Map<String, ?> items = C.settings.getAll();
				TextView settingsInfo = (TextView) findViewById(R.id.about_settings);
				// Builds one line per preference, each ending in a newline, after a leading blank
				// line.
				for (String s : items.keySet()){
					info += s + "=" + items.get(s).toString() + "\n";
				}
				settingsInfo.setText(info);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		Log.i(C.TAG, "AboutActivity onStart");
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(C.TAG, "AboutActivity onRestart");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(C.TAG, "AboutActivity onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i(C.TAG, "AboutActivity onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.i(C.TAG, "AboutActivity onStop");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(C.TAG, "AboutActivity onDestroy");
	}
}
