package com.rentanix.adlib.exad;

import org.json.JSONObject;

/**
 * Receives the outcome of ExAdManager.requestAd: the ad's data, or a failure code (100 bad
 * parameters, 200 no ad, 201 throttled, 300 connection error, 400 bad response).
 */
public interface ExAdListener {
	void onAdReceived(JSONObject data);

	void onAdFailed(int code);
}
