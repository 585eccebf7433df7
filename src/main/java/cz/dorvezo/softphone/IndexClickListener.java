package cz.dorvezo.softphone;

import android.view.View;

/**
 * OnClickListener that carries an index or id of the view it is set to.
 */
public abstract class IndexClickListener implements View.OnClickListener {
	/**
	 * Only the field for the constructor that was used is set. The others keep 0 or null.
	 */
	protected long mLongIndex;
	protected int mIndex;
	protected String mId;

	public IndexClickListener(long index) {
		this.mLongIndex = index;
	}

	public IndexClickListener(int index) {
		this.mIndex = index;
	}

	public IndexClickListener(String id) {
		this.mId = id;
	}
}

/* vim:set ts=4 sw=4 et cin: */
