/*
 * Overlays an unread-SMS count on a tab caption. A TabCaptionView is centred, and the count
 * TextView is pinned to the top-right corner above it.
 */
package cz.dorvezo.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.softphone.R;

public class TabCaptionViewOverlap extends RelativeLayout {

	public TabCaptionViewOverlap(Context context, String text, Drawable icon, int max_text_width, int max_text_height) {
		super(context);

		// The height is passed on, and TabCaptionView limits the tab text to half of it.
		TabCaptionView tabCaptionView = new TabCaptionView(context, text, icon, max_text_width, max_text_height);
		RelativeLayout.LayoutParams tabCaptionViewLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tabCaptionViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);

		// context must be an Activity, or this cast throws ClassCastException.
		LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
		TextView countSMS = (TextView) layoutInflater.inflate(R.layout.tab_count_sms_unread, null);
		RelativeLayout.LayoutParams countSMSLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		countSMSLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		countSMSLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Raw pixel margins: 3 from the top and 5 from the right.
		countSMSLp.setMargins(0, 3, 5, 0);

		addView(tabCaptionView, tabCaptionViewLp);
		// Added last, so the count is drawn over the caption where they overlap.
		addView(countSMS, countSMSLp);
	}
}
