/*
 * LinearLayout with one optional listener that is told of every size change after the base layout
 * has recorded it.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports each change of its size to a listener.
 */
public class SizeChanger extends LinearLayout
{
	public interface OnSizeChangedListener
	{
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	/**
	 * Null until setOnSizeChangedListener; changes are then not reported.
	 */
	private OnSizeChangedListener mListener;

	public SizeChanger(Context context) {
		super(context);
	}

	public SizeChanger(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Super runs first, so the base handling comes before the listener. On the first layout,
		// the old width and height are 0.
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null)
			mListener.onSizeChanged(w, h, oldw, oldh);
	}
}
