/*
 * Lazily creates one Volley request queue and one ImageLoader on the first getInstance call, then
 * returns the same pair to every caller. The ImageLoader sends its requests through that queue.
 */
package com.brabelor.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One request queue and one ImageLoader (with a small memory cache) for the whole process.
 */
public class VolleySingleton {

	private static VolleySingleton mInstance;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	private VolleySingleton(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			// Holds at most 20 bitmaps, counted as entries because sizeOf is not overridden. The
			// least recently used bitmap is dropped first.
			private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

			@Override
			public Bitmap getBitmap(String url) {
				return mCache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				mCache.put(url, bitmap);
			}
		});
	}

	public static synchronized VolleySingleton getInstance(Context context) {
		if (mInstance == null) {
			// Keeps the application context so the singleton never holds an Activity.
			mInstance = new VolleySingleton(context.getApplicationContext());
		}
		return mInstance;
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
}
