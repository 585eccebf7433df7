/*
 * Draws one extra view over a ListView's rows. setPinnedHeaderView inflates it, and onMeasure
 * sizes it with the list's own specs. Every dispatchDraw asks the adapter about the first visible
 * position, then positions and fills the view and draws it on top. mHeaderVisible and the measured
 * size carry state between these steps.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header of the first visible section pinned over its top edge. The
 * adapter decides per position whether the header is shown, and the next section's header pushes
 * it up out of view.
 */
public class PinnedHeaderListView extends ListView
{
	public interface PinnedHeaderAdapter
	{
		public static final int PINNED_HEADER_GONE = 0;
		public static final int PINNED_HEADER_VISIBLE = 1;
		public static final int PINNED_HEADER_PUSHED_UP = 2;

		/**
		 * Returns one of the PINNED_HEADER_ constants for the first visible position.
		 */
		public int getPinnedHeaderVisibility(int position);

		/**
		 * Fills the header for the section of position; alpha runs from 0 (pushed out) to 255.
		 */
		public void configurePinnedHeader(View header, int position, int alpha);
	}

	/**
	 * Not a child of the list; it is measured, laid out and drawn by hand over the rows.
	 */
	private View mHeaderView;
	/**
	 * Recomputed on every draw by configureHeaderView; dispatchDraw reads it right after.
	 */
	private boolean mHeaderVisible;
	private int mHeaderWidth;
	private int mHeaderHeight;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Inflates the header from the given layout.
	 */
	public void setPinnedHeaderView(int layout) {
		// Passing the list as parent gives the header layout params, while false keeps it out of
		// the list's children.
		mHeaderView = LayoutInflater.from(getContext()).inflate(layout, this, false);
		// Makes onMeasure run, so the header gets a size before it is laid out.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// Measured with the same specs as the list, after the rows.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderWidth = mHeaderView.getMeasuredWidth();
			mHeaderHeight = mHeaderView.getMeasuredHeight();
		}
	}

	/**
	 * Asks the adapter about the first visible position and places the header: at the top when
	 * visible, or moved up by the part of the first row that is already scrolled away, e.g. a row
	 * with bottom 10 under a 30 px header puts the header at -20 with alpha 255*10/30 = 85.
	 */
	private void configureHeaderView() {
		ListAdapter adapter = getAdapter();
		// The header is enabled only when the adapter that getAdapter returns itself implements
		// PinnedHeaderAdapter; in every other case it is hidden.
		if (mHeaderView == null || !(adapter instanceof PinnedHeaderAdapter)) {
			mHeaderVisible = false;
			return;
		}
		PinnedHeaderAdapter pinnedAdapter = (PinnedHeaderAdapter) adapter;
		int position = getFirstVisiblePosition();
		int y = 0;
		int alpha = 255;
		// VISIBLE, and any unknown value, keep y at 0 and alpha at 255, so the header sits fully
		// opaque at the top.
		switch (pinnedAdapter.getPinnedHeaderVisibility(position)) {
		case PinnedHeaderAdapter.PINNED_HEADER_GONE:
			mHeaderVisible = false;
			return;
		case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
			View firstView = getChildAt(0);
			// When the first row's bottom is at or below the header height, nothing is pushed yet
			// and the header stays at the top.
			if (firstView != null && firstView.getBottom() < mHeaderHeight) {
				y = firstView.getBottom() - mHeaderHeight;
				// Alpha follows the shown part of the header: a bottom of 0 gives 0, and a bottom
				// just under the height gives nearly 255.
				alpha = 255 * (mHeaderHeight + y) / mHeaderHeight;
			}
			break;
		}
		pinnedAdapter.configurePinnedHeader(mHeaderView, position, alpha);
		// Laid out here because the list never lays out a view that is not its child.
		mHeaderView.layout(0, y, mHeaderWidth, mHeaderHeight + y);
		mHeaderVisible = true;
	}

	/**
	 * Scrolling redraws the list, so the header is placed anew on every draw.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		configureHeaderView();
		// Drawn after the rows, so it covers them.
		if (mHeaderVisible)
			drawChild(canvas, mHeaderView, getDrawingTime());
	}
}
