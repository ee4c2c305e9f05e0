package newapp.picture.test.common.cache;

import android.graphics.Bitmap;

/**
 * Holds the app-wide placeholder bitmap (the message list puts the "empty" picture here).
 */
public enum BitmapCache {
	INSTANCE;

	private Bitmap bitmap;

	public synchronized void put(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
