package kr.dorvidex.adcast.module;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class mWebChromeClient extends WebChromeClient {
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
	public mWebChromeClient(Context c, ProgressBar progressBar) {
		super();

		context = c;
		mProgressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if(mProgressBar != null)
			mProgressBar.setProgress(newProgress);
	}
}
