package newapp.picture.test.wv;

import android.content.Context;

/**
 * The object the notice web views expose to page scripts as "android". The app calls nothing on
 * it; it holds the screen's context for the pages' bridge.
 */
public class CAndroid {
	protected final Context context;

	public CAndroid(Context context) {
		this.context = context;
	}
}
