package newapp.picture.test.common.util;

import java.util.Calendar;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import newapp.picture.test.AppConfig;

/**
 * Small helpers shared by the screens.
 */
public class AppHelper {

	/**
	 * Counts in Korean age, where the year of birth is age 1: 2000 gives this year - 2000 + 1.
	 * The rule is its own inverse, so an age given in turns back into the year of birth.
	 */
	public static int calcAge(int yearOrAge) {
		return Calendar.getInstance().get(Calendar.YEAR) - yearOrAge + 1;
	}

	/**
	 * Distance in whole kilometres (rounded) from the device location in AppConfig to the given
	 * point.
	 */
	public static int distanceKm(double latitude, double longitude) {
		float[] metres = new float[1];
		Location.distanceBetween(AppConfig.latitude, AppConfig.longitude, latitude, longitude, metres);
		return Math.round(metres[0] / 1000);
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Sets up the shared image loader once: memory and disk caching on by default.
	 */
	public static void initImageLoader(Context context) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
			.threadPoolSize(3)
			.denyCacheImageMultipleSizesInMemory()
			.diskCacheSize(50 * 1024 * 1024)
			.defaultDisplayImageOptions(options)
			.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Keeps the screen's content out of screenshots and the recent-apps preview.
	 */
	public static void setSecureWindow(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
	}
}
