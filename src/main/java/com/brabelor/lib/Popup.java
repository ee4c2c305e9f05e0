/*
 * Shows the page at the intent's data URL in a WebView that fills the window and runs JavaScript.
 * Alerts that utils.isAppCommand accepts go to utils.doAlert and are confirmed at once, so no
 * dialog appears. Any other alert gets the default handling.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A popup page (the intent's data URL) whose `app_cmd>` alerts go to utils; "popclose" closes it.
 */
public class Popup extends Activity {

	private WebView mWebView;
	private utils utils;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);
		utils = new utils(this, getPackageManager(), mWebView);

		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				if (utils.isAppCommand(message)) {
					utils.doAlert();
					result.confirm();
					return true;
				}
				return super.onJsAlert(view, url, message, result);
			}
		});
		if (getIntent().getData() != null) {
			mWebView.loadUrl(getIntent().getDataString());
		}
	}

	@Override
	protected void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}
}
