/*
 * Shows the enabled accounts as a table of clickable rows and makes the tapped account the default
 * before closing. ListData.fillLists splits the accounts into enabled and disabled lists. Each
 * enabled account gets a row with a default marker, its title and an incoming marker, and the rows
 * alternate between two translucent backgrounds.
 */
package cz.dorvezo.softphone;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.util.SoftphoneActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProvidersDialogActivity extends SoftphoneActivity {
	
	TableLayout mProviderList;
	
	List<ListData> mEnabledList = new ArrayList<ListData>(), 
				   mDisabledList = new ArrayList<ListData>();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.providers_dialog);
		
		mProviderList = (TableLayout)findViewById(R.id.providers_dialog_table);
		
		fillEnabledTable();
	}
	
	private void fillEnabledTable() {
		// Clears old rows first, so a repeat call rebuilds the table instead of appending to it.
		mProviderList.removeAllViews();
		ListData.fillLists(mEnabledList, mDisabledList);
		Iterator<ListData> iter = mEnabledList.iterator();
		
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Sizes are converted to pixels. At density 2 the indent is 20 px, and at scaledDensity
		// 1.5 the 20 sp font becomes 30 px, which is passed with COMPLEX_UNIT_PX.
		final int indent = (int)(10f * metrics.density);
		
		int fontSize = (int)(20f * metrics.scaledDensity);
		int color1 = 0x22000000;
		int color2 = 0x22aaffaa;
		boolean dark = true;
		
		while (iter.hasNext()) {
			ListData account = iter.next();
			
			TableRow item = new TableRow(this);
			item.setBackgroundColor(dark ? color1 : color2);
			
			final ImageView bullet = new ImageView(this);
			// The marker image follows mDef: one drawable for the default account, the empty one
			// otherwise.
			bullet.setImageResource(account.mDef ? R.drawable.grayout : R.drawable.empty);
			final TableRow.LayoutParams bulletParams = new TableRow.LayoutParams();
			bulletParams.leftMargin = indent;
			bulletParams.gravity = Gravity.CENTER;
			item.addView(bullet, bulletParams);

			final TextView title = new TextView(this);
			title.setGravity(Gravity.CENTER_VERTICAL);
			title.setFocusable(true);

			title.setText(account.mTitle);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			title.setTextColor(Color.WHITE);
			title.setTypeface(title.getTypeface(), Typeface.BOLD);
			final TableRow.LayoutParams titleParams = new TableRow.LayoutParams();
			titleParams.weight = 1;
			titleParams.leftMargin = indent;
			titleParams.bottomMargin = indent;
			
			// The listener is built with the account id and reads it back as mId, so each row sets
			// its own account as the default.
			item.setOnClickListener(new IndexClickListener(account.mId) {

				@Override
				public void onClick(View v) {
					InstanceEx.Registration.setDefaultAccountId(mId);
					ProvidersDialogActivity.this.finish();
				}
				
			});
			item.addView(title, titleParams);
			
			final ImageView bulletIn = new ImageView(this);
			// The incoming marker is shown unless incoming calls are disabled for the account.
			bulletIn.setImageResource(account.mIncomingDisabled ? R.drawable.empty : R.drawable.grayin);
			final TableRow.LayoutParams bulletInParams = new TableRow.LayoutParams();
			bulletInParams.gravity = Gravity.CENTER;
			bulletInParams.rightMargin = indent;
			item.addView(bulletIn, bulletInParams);
								
			mProviderList.addView(item);
			
			// Flips after each row so the backgrounds alternate, starting with the darker color.
			dark = !dark;
		}
	}
}
