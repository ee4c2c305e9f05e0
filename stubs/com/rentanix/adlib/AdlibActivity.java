/*
 * Stand-in for the Adlib SDK's AdlibActivity (the ad mediation base activity, not bundled here):
 * a plain Activity that keeps the Adlib key and the id of the view meant to hold the ads, and
 * shows no ads.
 */
package com.rentanix.adlib;

import android.app.Activity;

public class AdlibActivity extends Activity {

	private String adlibKey;
	private int adsContainerId;

	public void setAdlibKey(String key) {
		adlibKey = key;
	}

	public void setAdsContainer(int id) {
		adsContainerId = id;
	}
}
