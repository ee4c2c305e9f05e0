/*
 * Builds and sends external ad requests, and holds back repeats through a per-key response cache.
 * requestAd reads url, mediaKey, type, prod and the optional size and house flags from the params
 * JSON, builds the query through PlatformManager, and derives the cache key from the full URL. A
 * cached, non-stale entry that is still fresh blocks the request with onAdFailed(201). Otherwise
 * an HTTP POST is sent, and the anonymous handler turns the reply into onAdReceived or
 * onAdFailed(200, 300 or 400), recording failures through recordResponse. release clears both
 * collections and drops the singleton, so the next getInstance builds a new manager.
 */
package com.rentanix.adlib.exad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.PlatformConfig;
import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.util.HttpRequester;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExAdManager {
	private static ExAdManager instance;
	
	/**
	 * Starts null; requestAd passes it unchanged to createQueryBuilder.
	 */
	Context context = null;
	
	private Hashtable<String, ExCacheEntry> cache = new Hashtable<String, ExCacheEntry>();
	private Queue<JSONObject> pendingRequests = new LinkedList<JSONObject>();
	
	public static ExAdManager getInstance() {
		if (instance == null) {
            instance = new ExAdManager();
        }
        return instance;
	}
	
	public void requestAd(final JSONObject params) {
		try {
			// A missing required key makes get, getString or getInt throw, which lands in the
			// outer catch and reports 100.
			ExAdListener adListener = (ExAdListener) params.get("adListener");
			String adHost = params.getString("url");
			String mediaKey = params.getString("mediaKey");
			int type = params.getInt("type");
			int prod = params.getInt("prod");
			
			if (adHost == null)
				return;
			if (mediaKey == null)
				return;
			if (adListener == null)
				return;
			
			Uri.Builder appendQuery = PlatformManager.getInstance().createQueryBuilder(context);
			appendQuery.appendQueryParameter("key", mediaKey);
			appendQuery.appendQueryParameter("type", String.valueOf(type));
			appendQuery.appendQueryParameter("prod", String.valueOf(prod));

			// Optional parameters are appended only when present and non-null; isHouseAd adds
			// house=Y only when it is true.
			if (!params.isNull("width")) {
				appendQuery.appendQueryParameter("width", params.getString("width"));
			}

			if (!params.isNull("height")) {
				appendQuery.appendQueryParameter("height", params.getString("height"));
			}

			if (!params.isNull("isHouseAd")) {
				if (params.getBoolean("isHouseAd")) {
					appendQuery.appendQueryParameter("house", "Y");
				}
			}
			
			// The key is built from the full URL with every query parameter, so two requests that
			// differ in any parameter, such as width, get separate cache entries.
			String postUrl = adHost + "?" + appendQuery.build().getEncodedQuery();
			final String key = PlatformManager.getInstance().makeCacheKey(postUrl);

			// A Handler built with no arguments binds to the calling thread's Looper, so requestAd
			// must run on a thread that has one, and the callbacks arrive on that thread.
			Handler handler = new Handler() { 
				@Override
				public void handleMessage(Message msg) {
					ExAdListener adListener = null;
					try {
						adListener = (ExAdListener) params.get("adListener");
						
					} catch (JSONException je) {
						
					}
					
					switch (msg.what) {
						case 1:
							{
								LogUtil.getInstance()
										.debug(getClass(), "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : ""));
								recordResponse(key, 300, -1);
								if (adListener != null)
									adListener.onAdFailed(300);
							}
							break;
						case 2:
							{
								LogUtil.getInstance().debug(getClass(), "HTTP Connection : Success");

								String message = (String) msg.obj;
								try {
									JSONObject jsonObj = new JSONObject(message);
									String result = jsonObj.getString("result");

									// Stays -1 unless result is "0"; recordResponse ignores values
									// that are not above zero, so the entry keeps its default
									// cacheInterval.
									int interval = -1;
									
									boolean positiveError = true;
									if (result.equals("0")) {
										JSONObject data = jsonObj.getJSONObject("data");
										interval = data.getInt("interval");
										if (!data.isNull("count")) {
											int count = data.getInt("count");
											// Success needs count 1 and a non-null ad.adm; a
											// missing "ad" object throws inside the inner try, is
											// swallowed, and leaves positiveError true.
											if (count == 1) {
												try {
													JSONObject adInfo = data.getJSONObject("ad");
													if (!adInfo.isNull("adm")) {
														if (adListener != null) {
															adListener.onAdReceived(data);
														}
														positiveError = false;
													}
												} catch (Exception e) {}
											}
										}
									}

									// A delivered ad records nothing in the cache, so only
									// failures hold back later requests for this key.
									if (positiveError) {
										recordResponse(key, 200, interval);
										if (adListener != null) {
											adListener.onAdFailed(200);
										}
									}

								} catch (Exception e) {
									LogUtil.getInstance().error(
											getClass(),
											"[Receive Data Parsing Error] e:" + e.toString() + ", msg:"
													+ e.getMessage());
									recordResponse(key, 400, -1);
									if (adListener != null) {
										adListener.onAdFailed(400);
									}
								}
							}
							break;
					}
				}
			};
			
			// Example: a 200 entry recorded at time t with a response interval of 60 blocks
			// requests until t+60s with onAdFailed(201); after that it is removed and the request
			// goes out.
			boolean block = false;
			if (cache.containsKey(key)) {
				ExCacheEntry oldEntry = cache.get(key);

				Date dTime = new Date();
				if (!oldEntry.stale) {
					if (oldEntry.code == 300) {
						// For network errors the wait is NETWORK_INTERVAL[retryIndex] seconds, so
						// the block grows or resets as recordResponse steps the index.
						if (oldEntry.time.getTime() < dTime.getTime()
								- (PlatformConfig.NETWORK_INTERVAL[oldEntry.retryIndex] * 1000)) {
							// retry interval passed; the entry stays so the next error advances the retry step
						} else {
							block = true;
							if (adListener != null) {
								adListener.onAdFailed(201);
							}
						}
					} else {
						if (oldEntry.time.getTime() < dTime.getTime() - (oldEntry.cacheInterval * 1000))
							cache.remove(key); // after cache time remove cache
						else {
							block = true;
							if (adListener != null) {
								adListener.onAdFailed(201);
							}
						}
					}
				} else {
					// Stale entries are removed and never block the request.
					if (oldEntry.time.getTime() < dTime.getTime() - (oldEntry.staleInterval * 1000))
						cache.remove(key);
					else
						cache.remove(key);
				}
			}
			
			if (!block) {
				// Runs only when no fresh entry blocked the request; handler receives the reply as
				// a message with what 1 or 2.
				new HttpRequester(handler).request(adHost, appendQuery, HttpRequester.Method.POST);
			}
		} catch (Exception e) {
			// Any failure before sending reports 100 when the listener can still be read from
			// params.
			try {
				ExAdListener adListener = (ExAdListener) params.get("adListener");
				if (adListener != null) {
					adListener.onAdFailed(100);
				}
			} catch (Exception e2) {
			}
			LogUtil.getInstance().error(getClass(), "[send] e:" + e.toString() + ", msg:" + e.getMessage());
		}
	}

	/**
	 * Replaces the key's entry with a fresh one; a positive recommandInterval overrides
	 * cacheInterval, and code 300 steps retryIndex, wrapping at the end of NETWORK_INTERVAL. If
	 * release nulled the table, it is rebuilt so that a reply arriving after release does not
	 * throw here.
	 */
	private void recordResponse(String key, int code, int recommandInterval) {
		try {
			if (cache == null) {
				cache = new Hashtable<String, ExCacheEntry>();
			}

			ExCacheEntry entry = new ExCacheEntry();
			entry.stale = false;
			entry.code = code;
			entry.data = null;
			entry.time = new Date();
			if (recommandInterval > 0) {
				entry.cacheInterval = recommandInterval;
			}

			if (code == 300) {
				ExCacheEntry oldEntry = cache.get(key);
				if (oldEntry != null) {
					if (oldEntry.retryIndex < PlatformConfig.NETWORK_INTERVAL.length - 1) {
						entry.retryIndex = oldEntry.retryIndex + 1;
					} else {
						entry.retryIndex = 0;
					}
				}
			}

			cache.put(key, entry);

		} catch (Exception e) {
			LogUtil.getInstance().printException(getClass(), e);
		}
	}
	
	/**
	 * After this, getInstance returns a new manager with empty collections, while handlers for
	 * requests already sent still point at this instance.
	 */
	public void release() {
		if (cache != null) {
			cache.clear();
			cache = null;
		}
		
		if (pendingRequests != null) {
			pendingRequests.clear();
			pendingRequests = null;
		}
		
		instance = null;
	}
}
