/*
 * Sends debug and error messages to Android's log under one fixed tag.
 */
package com.brabelor.lib;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "adsync";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
