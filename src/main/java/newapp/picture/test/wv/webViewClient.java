package newapp.picture.test.wv;

import android.content.Context;
import android.webkit.WebViewClient;

/**
 * View client of the notice web views: links open inside the web view, not in a browser.
 */
public class webViewClient extends WebViewClient {
	protected final Context context;

	public webViewClient(Context context) {
		this.context = context;
	}
}
