package com.ixvatro.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AndroidHelper {

	/**
	 * True when the device is connected through a network other than WiFi (e.g. mobile data).
	 * No connection at all gives false.
	 */
	public static boolean nonWIFIConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_WIFI;
	}
}
