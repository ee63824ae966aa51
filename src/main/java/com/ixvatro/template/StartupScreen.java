package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;

/**
 * The launcher's screen: notes the app's version and a shared trip link that started the app
 * (the app's link scheme), starts the app's main screen and closes.
 */
public class StartupScreen extends Activity {

	private Class<?> mainClass;

	/**
	 * The screen to start; the subclass sets it in its constructor.
	 */
	protected void setMainClass(Class<?> mainClass) {
		this.mainClass = mainClass;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			GlobalDataManager.getInstance().saveGlobalValue("Version",
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// The routing tab calculates the shared trip at its start.
		Uri data = getIntent().getData();
		String scheme = AppConfig.getInstance().Sharing_Uri_Scheme;
		if (data != null && scheme != null && scheme.equals(data.getScheme())) {
			GlobalDataManager.getInstance().saveGlobalValue("SharingURLToCall", data.toString());
		}

		startActivity(new Intent(this, mainClass));
		finish();
	}
}
