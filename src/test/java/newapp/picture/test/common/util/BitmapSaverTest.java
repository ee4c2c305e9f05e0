/*
 * Checks BitmapSaver's two orientation helpers in sequence. The orientation is read from a minimal
 * JPEG written to a temporary file, and that value is then used to rotate a bitmap. Width and
 * height swap for orientation 6 and stay the same for 3, while 1 and 0 return the very same bitmap
 * instance.
 */
package newapp.picture.test.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;

@RunWith(RobolectricTestRunner.class)
public class BitmapSaverTest {
	/**
	 * TemporaryFolder creates a fresh directory before each test and deletes it afterwards, so the
	 * written JPEG does not outlive the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A JPEG header with an EXIF block whose only tag is Orientation = 6 (rotate 90). */
	private static final byte[] EXIF_JPEG = {
		(byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xE1, 0x00, 0x22,
		'E', 'x', 'i', 'f', 0x00, 0x00,
		'I', 'I', 0x2A, 0x00, 0x08, 0x00, 0x00, 0x00,
		0x01, 0x00,
		0x12, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x06, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		(byte)0xFF, (byte)0xD9 };

	@Test
	public void readsExifOrientationAndTurnsUpright() throws Exception {
		File file = folder.newFile("photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(EXIF_JPEG);
		}
		int orientation = BitmapSaver.getExifOrientation(file);
		assertEquals(6, orientation);

		Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		Bitmap turned = BitmapSaver.rotate(wide, orientation);
		assertEquals(20, turned.getWidth());
		assertEquals(40, turned.getHeight());
		// Orientation 3 is a half turn in the EXIF scheme, so the 40-pixel width is kept instead
		// of swapping to 20.
		assertEquals(40, BitmapSaver.rotate(wide, 3).getWidth());
		// Normal or unknown orientations keep the bitmap as it is.
		assertSame(wide, BitmapSaver.rotate(wide, 1));
		assertSame(wide, BitmapSaver.rotate(wide, 0));
	}
}
