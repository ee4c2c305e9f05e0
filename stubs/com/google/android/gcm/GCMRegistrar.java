/*
 * Plain stand-in for Google Cloud Messaging's registrar (push registration, a sign-in-like
 * service that is not rebuilt here): no device is ever registered, so the id is empty.
 */
package com.google.android.gcm;

import android.content.Context;

public class GCMRegistrar {

	public static String getRegistrationId(Context context) {
		return "";
	}
}
