/*
 * Flow layout. onMeasure walks the visible children once to count the rows they need and find the
 * widest row. onLayout walks them again with the same rule to place each child. Both passes read
 * the children's MarginLayoutParams, which the generateLayoutParams and checkLayoutParams
 * overrides guarantee.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit in
 * the remaining width. Each row is as tall as its tallest child. Gone children take no space.
 */
public class CustomizeLayout extends ViewGroup
{
	public CustomizeLayout(Context context) {
		super(context);
	}

	public CustomizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Padding is taken off first, so rows are filled against the content width only.
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// With no width limit, every child fits on the first row.
		if (widthMode == MeasureSpec.UNSPECIFIED)
			maxWidth = Integer.MAX_VALUE;

		int x = 0;
		int rowHeight = 0;
		int height = 0;
		int width = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			// Each child is measured against the whole parent spec with no width counted as used,
			// so it may ask for the full width. The row it lands in is decided afterwards.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// The first child of a row stays in it even when it is wider than the row.
			if (x > 0 && x + w > maxWidth) {
				// Example with maxWidth 100 and children 60, 50 and 30 wide: 60 opens row one. 60
				// + 50 = 110 overflows, so 50 opens row two. 50 + 30 = 80 fits beside it, and
				// width ends as 80.
				height += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			x += w;
			if (x > width)
				width = x;
			if (h > rowHeight)
				rowHeight = h;
		}
		// The loop adds a row's height only when the next row starts, so the last row is added
		// here. With no visible children, the height stays 0.
		height += rowHeight;

		width += getPaddingLeft() + getPaddingRight();
		height += getPaddingTop() + getPaddingBottom();
		// resolveSize caps the wanted size at an AT_MOST limit and takes an EXACTLY size as given.
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Width comes from the final bounds, not the measure spec, so the rows match onMeasure
		// when the parent grants the measured width.
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = getPaddingTop();
		int rowHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// Same wrapping rule as onMeasure, so the rows match the measured height.
			if (x > 0 && x + w > maxWidth) {
				y += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			// Margins shift the child inside its slot; the advance below includes them.
			int left = getPaddingLeft() + x + lp.leftMargin;
			int top = y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += w;
			if (h > rowHeight)
				rowHeight = h;
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		// Children added with other params are converted by generateLayoutParams(LayoutParams), so
		// the casts to MarginLayoutParams in both passes hold.
		return p instanceof MarginLayoutParams;
	}
}
