/*
 * Hosts the partner web page in a full-screen WebView. onCreate builds the layout, reads the
 * title_bar_color meta-data, assembles the api_main.php URL from the launching intent's extras and
 * loads it. A chrome client answers geolocation, alert and confirm requests, while WebViewExtend
 * keeps all navigation inside the WebView and covers page loads with a shared ProgressDialog. The
 * progress and dialog fields are shared between these callbacks and onDestroy, which dismisses
 * both before the WebView is detached and destroyed.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brabelor.http.util.RedLog;

public class AdsyncDetail extends Activity {
	// the partner site: a setting that runs and tests point at this machine
	public static String HOME_HOST = "http://partner.adnetwork.example";
	
	private WebView mWebView;
	private LinearLayout mRootView;
	/**
	 * Created in onCreate with this activity, the package manager and the WebView; the alert
	 * handler passes page messages to it.
	 */
	private utils utils;
	/**
	 * A single loading dialog that is reused across page loads; it stays null until the first page
	 * starts.
	 */
	private ProgressDialog progress = null;
	/**
	 * Holds only the most recent alert or confirm dialog, so that onDestroy can close it.
	 */
	private Dialog dialog = null;
		
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 // Window features must be requested before setContentView, so this call comes before the
		 // content is built.
		 getWindow().requestFeature( Window.FEATURE_PROGRESS );
		 
		 // Create the parent layout and add the WebView
		 LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
		 mRootView = new LinearLayout( this );
		 mRootView.setOrientation(LinearLayout.VERTICAL);
		 mRootView.setBackgroundColor( Color.WHITE );
		 mRootView.setLayoutParams( layoutParameters );
		 mWebView = new WebView( this );
		 mRootView.addView( mWebView );
		 
		 setContentView( mRootView );
		 
		 utils = new utils( this, getPackageManager(), mWebView);
		 
		// manifest meta-data - title bar color 
		String title_bar_color = "";
		// When the app has no meta-data bundle, metaData is null, and the NullPointerException
		// catch leaves title_bar_color as the empty string.
		try{
			ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			title_bar_color = aBundle.getString("title_bar_color");
		} catch (PackageManager.NameNotFoundException e) {
			RedLog.e("Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			RedLog.e("Failed to load meta-data, NullPointer: " + e.getMessage());
		}
				
		// Each extra is appended as given; sdk_ver and sdk_os are fixed values that go out with
		// every request.
		String mURL = HOME_HOST + "/partner/api_main.php?partner_id="
					+ this.getIntent().getStringExtra("com.brabelor.partner_id") 
					+ "&cust_id=" + this.getIntent().getStringExtra("com.brabelor.cust_id") 
					+ "&market=" + this.getIntent().getStringExtra("com.brabelor.market") 
					+ "&sdk_ver=4.1" 
					+ "&sdk_os=A" 
					+ "&ad_no=" + this.getIntent().getStringExtra("com.brabelor.ad_no")
					+ "&title_bar_color=" + title_bar_color;

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setGeolocationEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);	// use cache when available
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
		mWebView.setHorizontalScrollBarEnabled(false);
		settings.setGeolocationDatabasePath(this.getApplicationContext().getDir("geolocation", MODE_PRIVATE).getPath());

		// webview chrome client 
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// only the partner pages (HOME_HOST) get the location, not the sites their links lead to
				callback.invoke(origin, (origin + "/").startsWith(HOME_HOST + "/"), false);
			}
			
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Messages that utils recognizes as app commands go to utils.doAlert and are not
				// shown. Both branches return true, so the WebView never shows an alert of its
				// own.
				if (utils.isAppCommand( message )) {
					utils.doAlert();
					// A JsResult must be confirmed or cancelled, or the page's script stays
					// blocked waiting on the alert.
					result.confirm();
					return true;
				} else {
					AlertDialog.Builder builder2 = new AlertDialog.Builder(view.getContext());
					// The dialog is not cancelable, so it can only close through OK, which always
					// confirms the result.
					builder2.setTitle("알림")
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
							.setCancelable(false);
					dialog = builder2.show();
				}
				return true ;
			}
			// Offers OK and Cancel so that the page's confirm() receives true or false; returning
			// true suppresses the WebView's default dialog.
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder2 = new AlertDialog.Builder(view.getContext());
				builder2.setTitle("알림")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						})
						.setCancelable(false);
				dialog = builder2.show();
				return true;
			}
		});
		
		mWebView.setWebViewClient( new WebViewExtend() ) ;
		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.loadUrl( mURL );
	}

	private class WebViewExtend extends WebViewClient {
		 
		/**
		 * Every link, external sites included, loads in this same WebView; returning true stops
		 * the default handling.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
		    view.loadUrl( url );
		    return true;
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (view == null) {
				return;
			}
            // A new dialog is shown only when none is showing, so redirects that start several
            // pages in a row reuse one dialog.
            if (progress == null || (progress != null && !progress.isShowing())) {
            	progress = ProgressDialog.show(view.getContext(), "로딩 중", "잠시만 기다려주세요.");
            }
            super.onPageStarted(view, url, favicon);
        }
		
        public void onPageFinished(WebView view, String url) {
        	if (progress.isShowing()) {
                progress.dismiss();
            }
            super.onPageFinished(view, url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
	}
	
	 // Handle the back button
	 @Override
	 public void onBackPressed()
	 {
		 // Leaves the activity when the WebView has no history or when the current URL contains
		 // cpn_detail.php; otherwise it steps back one page.
		 if ( !mWebView.canGoBack() || mWebView.getUrl().indexOf("cpn_detail.php")>=0 ) {
			super.onBackPressed();
		 } else {
			 mWebView.goBack();
		 }
	 }
	 
	 // Dismiss dialogs, then remove the WebView from the LinearLayout and destroy it
	 @Override
	 protected void onDestroy()
	 {
		// Dialogs still showing when the activity is destroyed would leak their windows, so both
		// are dismissed first.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if ( mWebView != null )
		 {
			 mRootView.removeView( mWebView );
			 mWebView.removeAllViews();
			 mWebView.destroy();
		 }
		 super.onDestroy();
	 }
	 

}
