/*
 * CompoundButton that trims its measured size to a square after the normal measure pass.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Checkable button that keeps itself square, taking the smaller of its measured width and height
 * as the side. It has no check mark drawable; subclasses show their state by text and images.
 */
public class SquareButton extends CompoundButton
{
	public SquareButton(Context context) {
		this(context, null);
	}

	public SquareButton(Context context, AttributeSet attrs) {
		// Passes the platform button style as the default attribute, so it is styled as a Button.
		super(context, attrs, android.R.attr.buttonStyle);
	}

	public SquareButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// E.g. a measured 120 by 80 gives 80 by 80. The result is set without checking the specs
		// again.
		int size = width < height ? width : height;
		setMeasuredDimension(size, size);
	}
}
