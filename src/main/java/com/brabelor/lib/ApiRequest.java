/*
 * Builds API URLs from a host plus the path that CSyncApi.API_MAP gives for an api code, and sends
 * them as GET or POST through one HttpManager, tagged with that api code. Null listeners fall back
 * to the no-op mListener and mErrorListener, so callers may ignore the outcome.
 */
package com.brabelor.lib;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brabelor.http.CSyncApi;
import com.brabelor.http.HttpManager;

import java.util.Map;

import org.json.JSONObject;

public class ApiRequest {

	private Context mContext;
	private HttpManager mHttpManager;
	private String mTag;
	/**
	 * Normally CSyncApi.API_HOST; requestApiGetDev swaps in the dev host only for the length of
	 * one call.
	 */
	private String mHost;
	
	private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {
		
		@Override
		public void onResponse(JSONObject response) {

		}
	};
	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		
		@Override
		public void onErrorResponse(VolleyError error) {

		}
	};
		
	public ApiRequest(Context context) {
		mContext = context;
		mHost = CSyncApi.API_HOST;
		mHttpManager = new HttpManager(mContext);
	}
	
	/**
	 * params is appended directly after the path, so it must already carry its own leading ? and
	 * encoding.
	 */
	public void requestApiGet(String apiCode, String params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		String url = mHost
				+ CSyncApi.API_MAP.get(apiCode) 
				+ params;
		mTag = apiCode;
		
		if (listener == null)
			listener = mListener;
		
		if (errorListener == null)
			errorListener = mErrorListener;
		
		mHttpManager.requestHttpGet(url, null, listener, errorListener, mTag);
	}
	
	public void requestApiGetDev(String apiCode, String params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// Changes the shared host, sends the request through requestApiGet, then restores the
		// production host.
		mHost = CSyncApi.API_HOST_DEV;
		this.requestApiGet(apiCode, params, listener, errorListener);
		mHost = CSyncApi.API_HOST;
	}
	
	public void requestApiPost(String apiCode, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		String url = mHost
				+ CSyncApi.API_MAP.get(apiCode);
		mTag = apiCode;
		
		if (listener == null)
			listener = mListener;
		
		if (errorListener == null)
			errorListener = mErrorListener;
		
		mHttpManager.requestHttpPost(url, params, listener, errorListener, mTag);
	}
		
}
