/*
 * Drives a WebView: it shows the given progress bar while a page loads and replaces a failed page
 * with a blank grey one. It routes URLs so that http and https ones load in the view, while other
 * schemes launch outside activities restricted to browsable ones, with a market page as fallback.
 */
package kr.dorvidex.adcast.module;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Browser;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;

public class mWebViewClient extends WebViewClient {
	/**
	 * Process Dialog
	 */
	ProgressDialog dialog;
	
	/**
	 * Context (Activity Context)
	 */
	Context context;
	
	/**
	 * ProgressBar
	 */
	ProgressBar mProgressBar;
	
	/**
	 * Context 및 ProgressBar를 인자로 받음
	 * 
	 * @param c
	 * @param progressBar
	 */
	public mWebViewClient(Context c, ProgressBar progressBar) {
		super();
		
		context = c;
		mProgressBar = progressBar;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// The progress bar is optional, and null skips the visibility changes.
		if(mProgressBar != null)
			mProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		
		if(mProgressBar != null)
			mProgressBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if(mProgressBar != null)
			mProgressBar.setVisibility(View.GONE);
		
		// Loading this empty page hides the WebView's own error page.
		String summary = "<html><body bgcolor=\"#EEEEEE\"></body></html>";
        view.loadData(summary, "text/html", "UTF-8");
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		// kakaolink URLs are always consumed here, whether or not an app handles them.
		if(url.startsWith("kakaolink://")){
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
				context.startActivity(intent);
			} catch(Exception e) {
				Toast.makeText(context, "카카오톡이 설치되어 있지 않거나 오류가 있습니다.", Toast.LENGTH_SHORT).show();
			}
			
			return true;
		}
	
		if (url.indexOf("http://") == -1 && url.indexOf("https://") == -1) {
			try {
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				restrictToBrowsable(intent);

				context.startActivity(intent);
				return true;
			} catch (Exception e) {
				// Fall back to the market page of the "package" given in the intent URI
				try {
					String[] schemes = url.split(";");
					HashMap<String, String> urlSettings = new HashMap<String, String>();
					
					for (int i=0; i<schemes.length; i++) {
						String[] implode = schemes[i].split("=");
						
						if (implode.length == 2)
							urlSettings.put(implode[0], implode[1]);
					}

					String link = "market://details?id=";
					String pkgName = urlSettings.get("package");

					Intent marketIntent = Intent.parseUri(link + pkgName, Intent.URI_INTENT_SCHEME);
					restrictToBrowsable(marketIntent);

					context.startActivity(marketIntent);
					return true;
				} catch (Exception exception) {
					Toast toast = Toast.makeText(context, "작업을 수행할 수 있는 어플리케이션이 없습니다.", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
				}
			}
		} else {
			view.loadUrl(url);
			
			return true;
		}
		
		// Reached only when both launches failed; returning true stops the WebView from loading
		// the URL itself.
		return true;
	}

	/**
	 * Web page에서 전달된 intent가 browsable activity만 실행하도록 제한
	 * 
	 * @param intent
	 */
	private static void restrictToBrowsable(Intent intent) {
		// Clearing the component and selector keeps a page-supplied URI from naming a specific
		// activity, so resolution goes only through intent filters that declare the browsable
		// category.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
	}
}
