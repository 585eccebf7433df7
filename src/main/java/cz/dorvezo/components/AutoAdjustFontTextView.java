package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.util.Util;

/**
 * TextView that adjust size of text to fit into view
 * 
 */
public class AutoAdjustFontTextView extends TextView
{

	/**
	 * Only this constructor forces vertical centering; the XML constructors keep whatever gravity
	 * the attributes set.
	 */
	public AutoAdjustFontTextView(Context context) {
		super(context);
		
		setGravity( Gravity.CENTER_VERTICAL );
	}

	public AutoAdjustFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoAdjustFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/*
	 * Adjusts the font size to fit and temporarily switches gravity to
	 * left so that the text gets realigned.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		// Adjust font size to fit
		int height = getMeasuredHeight() * 2 / 3;
		// The text gets two thirds of the measured height, e.g. 60 px gives 40 px. A WRAP_CONTENT
		// width is passed as -1 instead of the measured width.
		int width;
		 if( getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT ) {
			 width = -1;
		 } else {
			width = getMeasuredWidth();
		 } 
		
		Util.adjustTextSize(this, getText().toString(),width,height);

		// Align text horizontally to left
		int gravity = getGravity();
		setGravity(Gravity.LEFT);

		// Align text vertically
		setGravity(gravity);

		// Call layout
		super.onLayout(changed, 0, 0, right, bottom);
	}
}
