package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import cz.dorvezo.softphone.MainTabActivity;

public class TopTabTextView extends TextView
{	
	/**
	 * Static, so one height bound applies to every tab.
	 */
	public static int maxHeight;
	
	public TopTabTextView(Context context)
	{
		super(context);
	}
	
	public TopTabTextView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public TopTabTextView(Context context, AttributeSet attrs , int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * The size is set before super.onLayout so this layout pass already uses it.
	 */
	@Override
	protected void onLayout(boolean changed, int left,int top, int right , int bottom)
	{
		float textFontSize = computeTextFont();
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX,textFontSize);
		super.onLayout(changed, left, top , right ,bottom);
	}
	
	/* 
	* Computes the maximal text font it is satisfied it fits in the given dimensions of the 
	* TextView. The dimensions are given for a TextView with the widest tab title text (in whole tab layout). 
	* In other words: This method computes and returns the maximal text font
	* such that it fits in the tab that has the widest tab title text (on tab panel). All tabs get tab title in the  
	* same text format (the same font). 
	*/
	private float computeTextFont()
	{
		// With no widest tab view yet, 0 is returned and applied as the text size.
		TextView widestTextView = MainTabActivity.instance.getWidestTabsTextView();

		if (widestTextView == null)
			return 0;
		
		String text = widestTextView.getText().toString();
		float tabWidth = MainTabActivity.instance.getTabWidth();
		
		// Example: a 100 px tab allows 80 px of text.
		float maxWidth = tabWidth * TEXT_WIDTH_RATIO;
		
		int textLength = text.length();
		Rect textBounds = new Rect();

		float textFontSize = this.getTextSize();
		Paint textPaint = new Paint();
		// Measured in bold whatever this view's own typeface is.
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(textFontSize);
		textPaint.getTextBounds(text, 0, textLength, textBounds);

		int textWidth = textBounds.width();
		int textHeight = textBounds.height();

		// try to increase the text font as much as possible
		while ((textWidth < maxWidth) && (textHeight < TopTabTextView.maxHeight)) 
		{ 
			textFontSize++;
			textPaint.setTextSize(textFontSize);
			textPaint.getTextBounds(text, 0, textLength, textBounds);
			textWidth = textBounds.width();
			textHeight = textBounds.height();
		}

		// if the text font was increased too much and the text is too large, decrease it 
		while ((textWidth > maxWidth) || (textHeight > TopTabTextView.maxHeight)) 
		{ 
			textFontSize--;	
			textPaint.setTextSize(textFontSize);
			textPaint.getTextBounds(text, 0, textLength, textBounds);
			textWidth = textBounds.width();
			textHeight = textBounds.height();					
		}

		return textFontSize;
	}
	
	// text width must be at most 0.8 of the tab
	private final float TEXT_WIDTH_RATIO = 0.8f;
}
