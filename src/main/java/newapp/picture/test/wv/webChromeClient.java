package newapp.picture.test.wv;

import android.content.Context;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the notice web views: the platform's default handling (script dialogs,
 * progress), bound to the screen's context.
 */
public class webChromeClient extends WebChromeClient {
	protected final Context context;

	public webChromeClient(Context context) {
		this.context = context;
	}
}
