package newapp.picture.test.common.util;

import java.io.File;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Turns a photo upright by the EXIF orientation of its source file.
 */
public class BitmapSaver {

	/** The EXIF orientation tag of a JPEG file; ExifInterface.ORIENTATION_NORMAL when absent. */
	public static int getExifOrientation(File file) throws IOException {
		return new ExifInterface(file.getAbsolutePath())
			.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	}

	/**
	 * The bitmap turned clockwise by 90, 180 or 270 degrees for the EXIF orientations 6, 3 and 8;
	 * any other value gives the bitmap itself.
	 */
	public static Bitmap rotate(Bitmap bitmap, int exifOrientation) {
		int degrees;
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		default:
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
