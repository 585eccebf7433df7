/*
 * Lays out exactly six children as equal square buttons in a grid of three columns and two rows.
 * onMeasure gives every child the same square size: the smaller of width/3 and height/2. onLayout
 * positions each row separately. Within a row, the remaining visible buttons are centred with
 * equal gaps, and gone buttons do not leave holes. With any other child count, plain LinearLayout
 * layout is used.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class Call6ButtonsLayout extends LinearLayout {
	public static final int COLLS = 3;
	public static final int ROWS = 2;

	public Call6ButtonsLayout(Context context) {
		super(context);
	}

	public Call6ButtonsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Example: width 300 and height 160 give 100 and 80, so every square is 80.
	 */
	private int getSize(int width,int height){
		int size = width/COLLS;
		int hsize = height/ROWS;
		return size<hsize?size:hsize;
	}
	
	/**
	 * begin is the index of the row's first child, 0 or COLLS, and row is 0 or 1.
	 */
	private void allignLine(int begin,int row, int left, int top, int right, int bottom) {
		int totalWidth = right - left;
		int totalHeight = bottom - top;
		int invisibleButtons = 0;
		for(int i = begin;i<begin+COLLS;i++){
			View child = getChildAt(i);
			if (child.getVisibility()==View.GONE)
				invisibleButtons++;
		}
		// A row whose three buttons are all gone is left untouched.
		if (invisibleButtons==COLLS)
			return;
		int size = getSize(totalWidth, totalHeight);
		// Example: width 300, size 80, one button gone. widthReminder = 300 - 160 = 140 and hspace
		// = 140/3 ≈ 46.67, so the two buttons start at x = 46 and x = 173.
		int widthReminder = totalWidth-size*(COLLS - invisibleButtons);
		// Vertical gaps always count both rows, so a row keeps its vertical position even when the
		// other row is empty.
		int heightReminder = totalHeight - size*ROWS;
		double hspace = (double)widthReminder/((COLLS - invisibleButtons)+1);
		double vspace = (double)heightReminder/(ROWS+1);
		int invisibleBeforeCounter  = 0;
		for(int i = begin;i<begin+COLLS;i++){
			View child = getChildAt(i);
			if (child.getVisibility()==View.GONE){
				child.layout(0,0,0,0);
				invisibleBeforeCounter++;
				continue;
			}
			// visible buttons are packed together, skipping the gone ones
			int collsnr = (i-begin)-invisibleBeforeCounter;
			int l = (int)(hspace + (collsnr*(hspace+size)));
			// Coordinates are relative to this layout rather than to left/top, as child.layout
			// expects.
			int t = (int)(vspace + (row*(vspace+size)));
			int r = l + size;
			int b = t + size;
			child.layout(l, t, r, b);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (getChildCount() != COLLS * ROWS) {
			super.onLayout(changed, left, top, right, bottom);
			return;
		}
		allignLine(0,0,left, top, right, bottom);
		allignLine(COLLS, 1,left, top, right, bottom);
	}

	private void measureAll(int width, int height) {
		int size = getSize(width, height);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
			child.measure(spec, spec);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureAll(width, height);
		// Reports the full spec sizes whatever the measure mode, so WRAP_CONTENT still takes all
		// the space offered.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));

	}
}
