/*
 * Process-wide state shared by every map: the key check result, the app name and version, and the
 * one ContextHelper, plus helpers for the key check address and the zoom animation steps. Every
 * field is static, so a second map sees what the first set up, and reset returns all of them to
 * the start state, with status back at TRYING.
 */
package com.tencent.mapapi.map;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mapapi.search.UrlEncoder;

/**
 * 全局的授权状态与应用信息.
 */
final class LoadStatus {
	enum KeyStatus {
		TRYING, SUCCESS, FAIL
	}

	/**
	 * Written by LoadResultParser from the key service's reply, read by the map.
	 */
	static volatile KeyStatus status = KeyStatus.TRYING;

	static String appName = null;

	static String appVersion = null;

	static ContextHelper helper = null;

	/**
	 * Total length of a zoom animation in ms and the length of one of its steps.
	 */
	private static final int ZOOM_DURATION = 160;
	private static final int ZOOM_STEP = 10;

	static String loadAppName(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			CharSequence label = pm.getApplicationLabel(context.getApplicationInfo());
			// An empty or missing label, or any exception from the lookup, falls back to the
			// package name.
			if (label != null && label.length() > 0) {
				return label.toString();
			}
		} catch (Exception e) {
		}
		return context.getPackageName();
	}

	static String loadAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Null when the package lookup throws.
			return null;
		}
	}

	static void init(Context context) {
		// Only the first call creates the helper, so the context reaches AppContext once until
		// reset clears helper.
		if (helper == null) {
			helper = ContextHelper.create(context);
		}
	}

	static void reset() {
		status = KeyStatus.TRYING;
		appName = null;
		appVersion = null;
		helper = null;
	}

	/**
	 * The address of the key check for the given key.
	 */
	static String encodeKey(String key) {
		// If encoding throws, the key part of the address is left empty.
		String encoded = "";
		try {
			encoded = UrlEncoder.encode(key);
		} catch (Exception e) {
		}
		return "http://apikey.map.soso.com/mkey/index.php/mkey/check?key=" + encoded + "&output=json";
	}

	/**
	 * The part of scale still to apply once elapsedMs of a zoom animation have passed, spread
	 * evenly in log space over its steps: from 2 with 10 ms of 160 gone, 2^(15/16) is left.
	 */
	static double computeStep(double scale, int elapsedMs) {
		// At elapsed 150, left is 10 and the exponent 10/20 gives the square root; at 160 the
		// exponent is 0 and 1 is returned, with nothing left to scale.
		double left = ZOOM_DURATION - elapsedMs;
		return Math.pow(scale, left / (left + ZOOM_STEP));
	}
}
