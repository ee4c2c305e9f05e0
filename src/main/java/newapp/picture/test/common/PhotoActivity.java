/*
 * Builds a title-less, screenshot-protected screen and hands the image URL to the shared Universal
 * Image Loader. The loader fetches the image off the main thread and shows it in the
 * ScaleImageView.
 */
package newapp.picture.test.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import newapp.picture.test.R;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.common.view.ScaleImageView;

/**
 * Shows the picture at the intent extra "url" full screen, with pinch zoom.
 */
public class PhotoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppHelper.setSecureWindow(this);
		setContentView(R.layout.activity_photo);

		ScaleImageView photoView = (ScaleImageView)findViewById(R.id.photoImage);

		ImageLoader imageLoader = ImageLoader.getInstance();
		// Initialises the shared loader only if no earlier screen has done so, because
		// displayImage needs an initialised loader.
		if (!imageLoader.isInited()) {
			AppHelper.initImageLoader(this);
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
		imageLoader.displayImage(getIntent().getStringExtra("url"), photoView, options);
	}
}
