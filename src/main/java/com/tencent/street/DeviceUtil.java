/*
 * Device queries for the street view: the network kind from ConnectivityManager, and a screen
 * class taken from the display's pixels or, failing that, the configuration size bits.
 */
package com.tencent.street;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

public final class DeviceUtil {
	/** a screen with enough pixels for the second, finer tile level */
	public static final int SCREEN_HIGH_RES = 5;

	/** longer side, in pixels, from which SCREEN_HIGH_RES is given */
	private static final int HIGH_RES_PIXELS = 1280;

	/**
	 * "wifi", "mobile", or "" when unknown or offline.
	 */
	public static String getNetType(Context context) {
		try {
			// Any exception raised while querying, such as a missing network-state permission, is
			// reported as "" like an offline device.
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null) {
				return "";
			}
			// Every connected type other than Wi-Fi, ethernet included, is reported as "mobile".
			return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * SCREEN_HIGH_RES for a large screen, else the Configuration size class (1 small .. 4 xlarge).
	 */
	public static int getScreenType(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The longer side is used, so orientation does not matter: 720x1280 and 1280x720 both give
		// SCREEN_HIGH_RES, while 480x800 falls through to the size class.
		if (Math.max(metrics.widthPixels, metrics.heightPixels) >= HIGH_RES_PIXELS) {
			return SCREEN_HIGH_RES;
		}
		// The masked value is 1 to 4, or 0 when undefined, so it never equals SCREEN_HIGH_RES.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
