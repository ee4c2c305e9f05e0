/*
 * Shows the ad-application web page in a screen with a fixed title bar, a 5dp horizontal progress
 * bar and a WebView filling the rest. onCreate calls Common.blockScreenCapturing and builds the
 * layout. Then init() loads URL with JavaScript on, handing the progress bar to both web clients.
 * The page can close the screen through a JavaScript object named android, and onDestroy tears the
 * WebView down.
 */
package kr.dorvidex.adcast.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import kr.dorvidex.adcast.module.Common;
import kr.dorvidex.adcast.module.mWebChromeClient;
import kr.dorvidex.adcast.module.mWebViewClient;

public class ApplyAdActivity extends Activity {
	/** The ad-application page (a setting: runs and tests point it at their own server). */
	public static String URL = "https://ads.example/?view=applyAd&device=android";
	/**
	 * Holds this activity itself, set in the constructor, so the inner bridge class can use it
	 * both as a Context and as an Activity.
	 */
	private Context context;

	private LinearLayout rootView;
	private ProgressBar mainPB;
	private WebView mainWV;

	public ApplyAdActivity() {
		context = this;
	}

	private void createLayout() {
		rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.VERTICAL);

		TextView titleTV = new TextView(context);
		LinearLayout.LayoutParams title_param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleTV.setLayoutParams(title_param);
		titleTV.setBackgroundColor(Color.parseColor("#FF7200"));
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setPadding(Common.dp(context, 8), Common.dp(context, 8),
				Common.dp(context, 8), Common.dp(context, 8));
		titleTV.setText("광고등록 신청하기");
		titleTV.setTextColor(Color.parseColor("#FFFFFF"));
		titleTV.setTextSize(18f);
		titleTV.setTypeface(null, Typeface.BOLD);
		rootView.addView(titleTV);

		mainPB = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		LinearLayout.LayoutParams mainpb_param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, Common.dp(context, 5));
		mainPB.setLayoutParams(mainpb_param);
		rootView.addView(mainPB);

		mainWV = new WebView(context);
		LinearLayout.LayoutParams mainwv_param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
		mainWV.setLayoutParams(mainwv_param);
		rootView.addView(mainWV);

		setContentView(rootView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		mainWV.setWebChromeClient(new mWebChromeClient(context, mainPB));
		mainWV.setWebViewClient(new mWebViewClient(context, mainPB));
		mainWV.getSettings().setJavaScriptEnabled(true);
		// Page scripts see this object as window.android; on Android 4.2 and later, only methods
		// marked @JavascriptInterface are reachable from them.
		mainWV.addJavascriptInterface(new mWebInterfaceClient(), "android");
		mainWV.loadUrl(URL);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		Common.blockScreenCapturing(this);
		super.onCreate(savedInstanceState);

		createLayout();
		init();
	}

	@Override
	protected void onDestroy() {
		// mainWV is null if the layout was never created or teardown already ran; clearing it
		// after destroy() keeps the destroyed WebView from being used again.
		if (mainWV != null) {
			mainWV.setFocusable(true);
			mainWV.removeAllViews();
			mainWV.clearHistory();
			mainWV.destroy();
			mainWV = null;
		}
		super.onDestroy();
	}

	class mWebInterfaceClient {
		@JavascriptInterface
		public void finish(String str) {
			// A null or empty message closes the screen without a toast; for example, finish("")
			// just finishes.
			if (!TextUtils.isEmpty(str))
				Toast.makeText(context, str, Toast.LENGTH_SHORT).show();

			((Activity) context).finish();
		}
	}
}
