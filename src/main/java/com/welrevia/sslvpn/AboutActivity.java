/*
 * Builds its whole screen in onCreate from one padded TextView, without a layout file: it looks up
 * this package's version name and shows it on a second line under the app name.
 */
package com.welrevia.sslvpn;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

/**
 * Shows the app's name and version name.
 */
public class AboutActivity extends Activity {

	private final static String TAG = "A:AboutActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			// When the lookup fails, the error is only logged and versionName stays empty, so the
			// screen still opens and shows the version line with no name in it.
			Log.e(TAG, "Got Exception: " + ex.getLocalizedMessage());
		}
		TextView about = new TextView(this);
		about.setPadding(32, 32, 32, 32);
		about.setText(getString(R.string.app_name) + "\n" + getString(R.string.version, versionName));
		setContentView(about);
	}
}
