/*
 * Stand-in for the store's in-app billing, which can't be had here. A purchase is never paid:
 * every request answers unpaid (on the main thread), so no points are added. Only a test's own
 * call to setPaid may make it answer otherwise.
 */
package billing;

import android.os.Handler;
import android.os.Looper;

public class Billing {

	public interface Listener {
		void onResult(String productId, boolean paid);
	}

	private static boolean paid = false;

	/** For a test of its own only. */
	public static void setPaid(boolean value) {
		paid = value;
	}

	public static void purchase(final String productId, final Listener listener) {
		final boolean result = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onResult(productId, result);
			}
		});
	}
}
