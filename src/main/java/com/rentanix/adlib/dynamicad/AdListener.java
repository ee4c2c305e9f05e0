package com.rentanix.adlib.dynamicad;

import org.json.JSONObject;

/**
 * Receives the outcome of a dynamic ad request: the ad's data, or a failure code (200 no ad,
 * 300 connection error, 400 bad response).
 */
public interface AdListener {
    void onAdReceived(JSONObject data);

    void onAdFailed(int code);
}
