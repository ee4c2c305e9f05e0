/*
 * An image view that fetches and shows one banner. init prepares the image loader and reads the
 * screen size; requestApi then sends a get_content GET, and mListener resizes the view, loads
 * img_url, reports the open and wires up the click. init must run before requestApi, because the
 * listener's sizing uses mWidth and its image loading uses mImageLoader. Request failures are
 * dropped by the empty mErrListener.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.brabelor.http.CSyncApi;
import com.brabelor.http.HttpManager;
import com.brabelor.http.VolleySingleton;

import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.json.JSONObject;

public class BannerView extends NetworkImageView {

	/**
	 * The height used when setBannerSize is asked for the default size; it is converted from dp to
	 * pixels.
	 */
	private static final int DEFAULT_HEIGHT_DP = 50 ;

	private Context mContext;

	private ImageLoader mImageLoader;
	/**
	 * The full screen size in pixels from getScreenSize, not the view's own size; it is 0 until
	 * init runs or when reading it fails.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	
	public BannerView(Context context) {
		super(context);
		mContext = context ;
	}
	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context ;
	}

	private void clickBanner(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		mContext.startActivity(intent);
	}
	
	private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {
		
		@Override
		public void onResponse(final JSONObject response) {
			// Only a response with a non-empty img_url produces a banner; otherwise the view is
			// left as it was.
			if (!TextUtils.isEmpty(response.optString("img_url"))) {
				// A missing or non-numeric width or height, or a width of 0, throws here and is
				// caught, so the image still loads at the current size.
				try {
					int width = Integer.parseInt(response.optString("width"));
					int height = Integer.parseInt(response.optString("height"));
					setBannerSize(false, width, height);
				} catch (Exception e) {
					e.printStackTrace();
				}
				setBannerImage(response.optString("img_url"));
				
				final String openNo = response.optString("open_no");
				final String adNo = response.optString("ad_no");
				BrabelorSession.openBanner(openNo, adNo);
				
				BannerView.this.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// as BannerPopUp: a banner without a landing URL opens nothing
						if (TextUtils.isEmpty(response.optString("landing_url"))) return;
						clickBanner(response.optString("landing_url"));
						BrabelorSession.clickBanner(openNo, adNo);
					}
				});
			} else {
				Log.e("adsync", "Error : No add_img url found");
			}
		}
	};
	
	private Response.ErrorListener mErrListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {

		}
	};
	
	private void getScreenSize() {
		DisplayMetrics displayMetrics = new DisplayMetrics();

		WindowManager windowManager = ((Activity) mContext).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		
		try {
			// API 17 and later report the real display size, including system bars; older versions
			// reach getRawWidth and getRawHeight through reflection.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				display.getRealMetrics(displayMetrics);
				mWidth = displayMetrics.widthPixels;
				mHeight = displayMetrics.heightPixels;
			} else {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				
				mWidth = (Integer) mGetRawW.invoke(display);
				mHeight = (Integer) mGetRawH.invoke(display);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void init() {
    	mImageLoader = VolleySingleton.getInstance(mContext).getImageLoader();
    	
    	setVisibility(View.VISIBLE);
    	
    	getScreenSize();

    	setScaleType(ScaleType.FIT_XY);
    }
	 
    public void requestApi(int adType, String partnerId, String customerId, String androidId, boolean isBeta) {

    	try {
    		// The customer id is encrypted with AES_Util's default key and then URL-encoded,
    		// because its Base64 text can contain characters such as + and /.
    		String enc_customerId = AES_Util.encrypt(customerId);
			String mURL = (isBeta==true ? CSyncApi.API_HOST_DEV : CSyncApi.API_HOST)
					+ CSyncApi.API_MAP.get("get_content")
					+ "?partner_id=" + partnerId
					+ "&cust_id=" + URLEncoder.encode(enc_customerId, "UTF-8")
					+ "&os=android"
					+ "&android_ad_id=" + androidId
					+ "&ad_type=" + adType;
			
			new HttpManager(mContext).requestHttpGet(mURL, null, mListener, mErrListener, "get_content");
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void setBannerImage(String url) {
    	this.setImageUrl(url, mImageLoader);
    }
	
	/**
	 * Changes only the height. The default case converts 50 dp to pixels, so a density of 2.0
	 * gives 100. Otherwise the height is scaled by mWidth over width, multiplying before dividing:
	 * a 640x100 banner on a 1080-pixel-wide screen gets 100*1080/640 = 168 pixels, with the
	 * fraction dropped.
	 */
	public void setBannerSize(boolean isDefaultSize, int width, int height) {
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
    	
    	ViewGroup.LayoutParams params = this.getLayoutParams();
    	
    	if (isDefaultSize) {
    		params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_HEIGHT_DP, displayMetrics);
    	} else {
    		// scale the banner height to the screen width
    		params.height = height * mWidth / width;
    	}
    	this.setLayoutParams(params);
	}
}
