package cz.dorvezo.host;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativePaint;
import org.robolectric.shadows.ShadowPaint;

/**
 * Stand-in for the phone's text measuring under Robolectric's legacy graphics (its default, and the only graphics it
 * has on Linux Arm): there Paint measures a text's width (a pixel per character) but gives it no bounds, so a view that
 * fits its text by the bounds (the tabs' captions, the dialer's number) grows the text for ever. Here the bounds of a
 * text are its measured width and the text size. Native graphics (the start's pictures) measure text for real.
 */
@Implements(value = Paint.class, shadowPicker = ShadowLegacyTextPaint.Picker.class)
public class ShadowLegacyTextPaint extends ShadowPaint
{
	public static class Picker extends GraphicsShadowPicker<Object>
	{
		public Picker()
		{
			super(ShadowLegacyTextPaint.class, ShadowNativePaint.class);
		}
	}

	@Implementation
	protected void getTextBounds(String text, int start, int end, Rect bounds)
	{
		// Android's Paint gives the glyphs' own box; here the top is always the text size above
		// the baseline, the bottom the baseline and the width the measured advance.
		bounds.set(0, -(int) Math.ceil(getTextSize()), (int) Math.ceil(measureText(text, start, end)), 0);
	}
}
