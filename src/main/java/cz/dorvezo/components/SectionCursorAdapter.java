/*
 * Binds rows from a cursor sorted by one column and shows an alphabetical header above the first
 * row of each section. An AlphabetIndexer maps positions to sections. getView inflates each row's
 * header ViewStub the first time it is needed and hides the header on all other rows. Row lookups
 * are cached in a ViewHolder stored as the view tag. The indexer is built by the first
 * changeCursor and updated for later cursors. Index lookups that throw are logged and answered
 * with 0.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AlphabetIndexer;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.softphone.R;

/**
 * Resource cursor adapter that shows an alphabetical section header above
 * the first item of each section.
 * 
 */
public abstract class SectionCursorAdapter extends ResourceCursorAdapter implements SectionIndexer {
	private AlphabetIndexer mIndexer;
	/**
	 * The cursor must be sorted by this column for the sections to match the rows.
	 */
	private final int mSortedColumnIndex;

	protected class ViewHolder {
		public View section;
		public TextView header;
	}

	/**
	 * Builds the holder once per row view and stores it in the tag; recycled views reuse it.
	 */
	protected ViewHolder getViewHolder(View v) {
		ViewHolder holder = (ViewHolder) v.getTag();
		if (holder == null) {
			holder = getViewHolder(v, new ViewHolder());
			v.setTag(holder);
		}
		return holder;
	}

	/**
	 * Subclasses override this to fill extra fields. The section field may still be a ViewStub
	 * here.
	 */
	protected ViewHolder getViewHolder(View v, ViewHolder holder) {
		holder.section = v.findViewById(R.id.section);
		return holder;
	}

	public SectionCursorAdapter(Context context, int layout, int indexerColumnIndex) {
		// Starts without a cursor, and mIndexer stays null until changeCursor is called.
		super(context, layout, null);
		mSortedColumnIndex = indexerColumnIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ViewHolder holder = getViewHolder(view);

		int section = getSectionForPosition(position);
		// Example with rows Adam, Anna, Bob: row 0 is the first of section A and gets a header;
		// row 1 maps to A, whose first position is 0, so its header is hidden; row 2 starts B.
		if (position == getPositionForSection(section)) {
			// On first use the stub is inflated and replaced in the holder by the real view, so
			// later calls take the visibility branch.
			if (holder.section instanceof ViewStub) {
				holder.section = ((ViewStub) holder.section).inflate();
				holder.header = (TextView) holder.section.findViewById(R.id.header);
			} else {
				holder.section.setVisibility(View.VISIBLE);
			}
			holder.header.setText( (String) mIndexer.getSections()[section] );
		} else {
			holder.section.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Reuses the existing indexer once it has been created.
	 */
	@Override
	public void changeCursor(Cursor c) {
		// The first call builds the indexer with the default alphabet; later calls only swap the
		// cursor inside the existing indexer.
		if (mIndexer == null) {
			changeCursor(c, null);
		} else {
			super.changeCursor(c);
			mIndexer.setCursor(c);
		}
	}

	/**
	 * Alphabet for section. Only needs to be set once.
	 */
	public void changeCursor(Cursor cursor, CharSequence alphabet) {
		// A null or empty alphabet falls back to a leading space plus A–Z; each character is one
		// section.
		CharSequence alpha = TextUtils.isEmpty(alphabet) ? " ABCDEFGHIJKLMNOPQRSTUVWXYZ" : alphabet;
		super.changeCursor(cursor);
		// Every call to this overload replaces the indexer, so a new alphabet takes effect here.
		mIndexer = new AlphabetIndexer(cursor, mSortedColumnIndex, alpha);
	}

	@Override
	public int getPositionForSection(int section) {
		try
		{
			// On any exception, both JNI logs get the message and the method returns section 0's
			// position.
			return mIndexer.getPositionForSection(section);
		}
		catch(Exception ex)
		{
			String str = "Error getPositionForSection(" + section + ") throws " + ex.toString();
			JNI.trafficLog( str );
			JNI.log3( str );
		}
		
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		try{
			return mIndexer.getSectionForPosition(position);
		}
		catch(Exception ex)
		{
			String str = "Error getSectionForPosition(" + position + ") throws " + ex.toString();
			JNI.trafficLog( str );
			JNI.log3( str );
		}
		
		return 0;
	}

	@Override
	public Object[] getSections() {
		return mIndexer.getSections();
	}
}
