package newapp.picture.test.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that reports a selection to its OnItemSelectedListener also when the item picked is
 * the one already selected (a plain Spinner stays silent then).
 */
public class NewSpinner extends Spinner {

	public NewSpinner(Context context) {
		super(context);
	}

	public NewSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NewSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setSelection(int position) {
		boolean same = position == getSelectedItemPosition();
		super.setSelection(position);
		if (same) reselected(position);
	}

	@Override
	public void setSelection(int position, boolean animate) {
		boolean same = position == getSelectedItemPosition();
		super.setSelection(position, animate);
		if (same) reselected(position);
	}

	private void reselected(int position) {
		OnItemSelectedListener listener = getOnItemSelectedListener();
		if (listener != null && position >= 0) {
			listener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
		}
	}
}
