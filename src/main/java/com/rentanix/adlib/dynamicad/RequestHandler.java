/*
 * Handles the result message of one dynamic ad request on the looper it was created on, and turns
 * it into a callback on the AdListener stored under "adListener" in the request JSON. A message
 * with what 1 is a transport error: it records code 300 in the manager's cache and reports 300. A
 * message with what 2 carries the response body as a String, which is parsed; only result "0" with
 * data.count equal to 1 hands data to onAdReceived, and anything else reports 200. A parse failure
 * records 400 and reports 400.
 */
package com.rentanix.adlib.dynamicad;

import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestHandler extends Handler {

    final DynamicAdManager manager;
    private final JSONObject request;
    private final String key;

    public RequestHandler(DynamicAdManager manager, JSONObject request, String key) {
        this.manager = manager;
        this.request = request;
        this.key = key;
    }

    @Override
    public final void handleMessage(Message msg) {
        AdListener adListener = null;
        try {
            // A missing key leaves adListener null, so every callback below is skipped, but the
            // cache is still recorded.
            adListener = (AdListener) request.get("adListener");
        } catch (JSONException je) {

        }

        switch (msg.what) {
            case 1:
                LogUtil.getInstance().debug(getClass(), "HTTP Connection : Error - "
                        + (msg.obj != null ? msg.obj.toString() : ""));
                DynamicAdManager.recordResponse(manager, key, 300);
                if (adListener != null)
                    adListener.onAdFailed(300);

                break;
            case 2:
                LogUtil.getInstance().debug(getClass(), "HTTP Connection : Success");

                String message = (String) msg.obj;
                try {
                    JSONObject jsonObj = new JSONObject(message);
                    String result = jsonObj.getString("result");

                    // Starts true so that any path not ending in a completed onAdReceived reports
                    // onAdFailed(200); this includes an exception thrown by the listener itself,
                    // which the inner catch swallows.
                    boolean positiveError = true;
                    if (result.equals("0")) {
                        JSONObject data = jsonObj.getJSONObject("data");
                        int interval = data.getInt("interval");
                        if (!data.isNull("count")) {
                            int count = data.getInt("count");
                            if (count == 1 && adListener != null) {
                                try {
                                    adListener.onAdReceived(data);
                                    positiveError = false;
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    if (positiveError && adListener != null) {
                        adListener.onAdFailed(200);
                    }

                } catch (Exception e) {
                    // Reached when the body is not JSON or a required field is missing or
                    // mistyped; for example, result "0" with no "interval" in data throws at
                    // getInt and ends here with 400.
                    LogUtil.getInstance().error(getClass(),
                            "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
                    DynamicAdManager.recordResponse(manager, key, 400);
                    if (adListener != null) {
                        adListener.onAdFailed(400);
                    }
                }

                break;
        }
    }
}
