/*
 * Builds Volley JSON requests and passes them, tagged, to the process-wide queue from
 * VolleySingleton. GET folds the params into the URL; POST turns the same map into a JSON object
 * body. Replies and errors reach the caller only through the listeners given.
 */
package com.brabelor.http;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * JSON requests through the shared Volley queue. GET adds params to the query; POST sends them as
 * a JSON body. Each request carries the tag it is given.
 */
public class HttpManager {

	private Context mContext;

	public HttpManager(Context context) {
		mContext = context;
	}

	public void requestHttpGet(String url, Map<String, String> params, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String tag) {
		// With null params the URL goes out unchanged. appendQueryParameter percent-encodes each
		// key and value, so {"a":"x y"} becomes "?a=x%20y".
		if (params != null) {
			Uri.Builder builder = Uri.parse(url).buildUpon();
			for (Map.Entry<String, String> param : params.entrySet()) {
				builder.appendQueryParameter(param.getKey(), param.getValue());
			}
			url = builder.build().toString();
		}
		add(new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, listener, errorListener), tag);
	}

	public void requestHttpPost(String url, Map<String, String> params, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String tag) {
		// Null params send the POST with no JSON body at all, not an empty object.
		JSONObject body = params == null ? null : new JSONObject(params);
		add(new JsonObjectRequest(Request.Method.POST, url, body, listener, errorListener), tag);
	}

	private void add(Request<JSONObject> request, String tag) {
		request.setTag(tag);
		VolleySingleton.getInstance(mContext).getRequestQueue().add(request);
	}
}
