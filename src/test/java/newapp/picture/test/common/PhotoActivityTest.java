package newapp.picture.test.common;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import newapp.picture.test.R;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

	@Test
	public void showsThePictureAtUrl() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
			.putExtra("url", "file://" + file.getAbsolutePath());
		PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
		ImageView view = (ImageView) activity.findViewById(R.id.photoImage);

		// Polls at most 100 times, 50 ms apart (about 5 seconds), and stops as soon as a drawable
		// is set; idling the main looper on each pass lets posted callbacks run.
		for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(view.getDrawable());
	}
}
