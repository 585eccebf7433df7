/*
 * Exists only to publish two protected View measurements of the web content to callers outside the
 * view. It keeps no state and changes no WebView behavior.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that makes its vertical scroll range and offset public, so a caller can jump to a
 * position with scrollTo.
 */
public class ScrollableWebView extends WebView
{
	public ScrollableWebView(Context context) {
		super(context);
	}

	public ScrollableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Total scrollable height in pixels.
	 */
	public int getVScrollSize() {
		return computeVerticalScrollRange();
	}

	/**
	 * Current vertical scroll position in pixels.
	 */
	public int getVScrollOffset() {
		// Reaches at most getVScrollSize minus the visible height, when the page is at the bottom.
		return computeVerticalScrollOffset();
	}
}
