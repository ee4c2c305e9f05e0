package com.brabelor.lib;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brabelor.http.CSyncApi;
import com.brabelor.http.HttpManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Reports to the AdSync server: a banner shown (open) or clicked, and an installed package (CPI).
 */
public class BrabelorSession {

	public static void openBanner(String openNo, String adNo) {
		report("open_banner", openNo, adNo);
	}

	public static void clickBanner(String openNo, String adNo) {
		report("click_banner", openNo, adNo);
	}

	/**
	 * The popup banner has nothing to report on closing; it is only logged.
	 */
	public static void closeBannerPopup() {
		LogUtil.d("BrabelorSession>> banner popup closed");
	}

	/**
	 * Asks the server to credit an installed package. The callback gets the server's status (0 not
	 * an ad of ours, 1 credited now, 2 credited before), or null when there was no answer.
	 */
	public static void putCPI(final Context context, String packageName, final SessionCallback callback) {
		String url;
		try {
			url = CSyncApi.API_HOST + CSyncApi.API_MAP.get("put_cpi")
					+ "?package_name=" + URLEncoder.encode(packageName, "UTF-8") + "&os=android";
		} catch (Exception e) {
			callback.onResult(context, null);
			return;
		}
		new HttpManager(context).requestHttpGet(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				callback.onResult(context, response.has("status") ? response.optInt("status") : null);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onResult(context, null);
			}
		}, "put_cpi");
	}

	// sent from a thread of its own: these calls have no context for the request queue
	private static void report(String api, String openNo, String adNo) {
		final String url;
		try {
			url = CSyncApi.API_HOST + CSyncApi.API_MAP.get(api)
					+ "?open_no=" + URLEncoder.encode(String.valueOf(openNo), "UTF-8")
					+ "&ad_no=" + URLEncoder.encode(String.valueOf(adNo), "UTF-8");
		} catch (Exception e) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					LogUtil.d("BrabelorSession>> " + url + " : " + conn.getResponseCode());
					conn.disconnect();
				} catch (Exception e) {
					LogUtil.e("BrabelorSession>> " + e);
				}
			}
		}.start();
	}
}
