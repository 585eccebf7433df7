package cz.dorvezo.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;

public class TabCaptionView extends LinearLayout {

	public TabCaptionView(Context context, String text, Drawable icon, int max_tab_width, int max_tab_height) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		
		// context must be an Activity.
		LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
		
		// set icon
		View viewOfIcon = layoutInflater.inflate(R.layout.top_tab_icon_view, null);

		LayoutParams lp_icon = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ImageView icon_view = (ImageView) viewOfIcon.findViewById(R.id.icon);
		icon_view.setImageDrawable(icon);

		// set text, limited to half of the tab height
		TopTabTextView.maxHeight = max_tab_height / 2;
		// maxHeight is static and set before inflating, so it applies to every TopTabTextView
		// created afterwards, not just this one.
		TopTabTextView tv = (TopTabTextView)layoutInflater.inflate(R.layout.top_tab_text_view, null );
		tv.setText(text);

		addView(viewOfIcon, lp_icon);
		addView(tv);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// measure its own sum height of all its children. add own height to tabWidget.
		// The tab widget gets a fifth more than the summed height.
		int ownHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
			ownHeight += getChildAt(i).getMeasuredHeight();
		// Requires MainTabActivity.instance to be set. For example, children 40 and 20 px high
		// give a tab widget height of 60 * 6 / 5 = 72.
		MainTabActivity.instance.getTabWidget().getLayoutParams().height = ownHeight * 6 / 5;

		super.onLayout(changed, left, top, right, bottom);
	}
}
