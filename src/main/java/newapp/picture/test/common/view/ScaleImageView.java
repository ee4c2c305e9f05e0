/*
 * Keeps one Matrix as the image matrix. fit() resets it to show the whole drawable centred, at
 * zoom 1, whenever the drawable or the view size changes. Pinch gestures then post-scale that same
 * matrix. The zoom field holds the product of every applied factor, so a pinch can never take the
 * picture below its fitted size or above four times it.
 */
package newapp.picture.test.common.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture fitted and centred, and lets two fingers zoom it between
 * 1x and 4x around the pinch point.
 */
public class ScaleImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private float zoom = 1f;
	private ScaleGestureDetector detector;

	public ScaleImageView(Context context) {
		super(context);
		init(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Clamps the step so zoom stays within 1 to MAX_ZOOM. For example, at zoom 3 a
				// factor of 2 becomes min(2, 4/3) ≈ 1.33, giving zoom 4; at zoom 1 a factor of 0.5
				// becomes max(1, 0.5) = 1.
				float factor = Math.max(1f / zoom, Math.min(d.getScaleFactor(), MAX_ZOOM / zoom));
				zoom *= factor;
				// Scaling around the focus point keeps the spot between the fingers still on
				// screen.
				matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Fits the whole picture into the view, centred, and resets the zoom. */
	private void fit() {
		Drawable drawable = getDrawable();
		// Before layout the size is 0; onSizeChanged calls fit() again once it is known.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) return;
		matrix.setRectToRect(
				new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		// Consumes every event, so the detector sees each gesture whole.
		return true;
	}
}
