/*
 * Runs contact lookups by phone number on a low-priority background worker and feeds each result
 * into the adapter's contact cache. The cookie of each query is the number being looked up. A
 * found row becomes a ContactInfo stored under that number, and no row marks the number as
 * removed. The activity is held weakly, and results for an activity that is gone, destroyed or
 * finishing are discarded after closing the cursor.
 */
package cz.dorvezo.softphone;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.provider.Contact;

import java.lang.ref.WeakReference;

public class HistoryListQueryHandler extends AsyncQueryHandler {
	private final WeakReference<HistoryListActivity> mActivityReference;

	public HistoryListQueryHandler(HistoryListActivity activity) {
		super(activity.getContentResolver());
		mActivityReference = new WeakReference<HistoryListActivity>(activity);
	}

	/**
	 * Lowers the worker thread's priority so lookups compete less with the UI thread.
	 */
	protected Handler createHandler(Looper looper) {
		Thread thread;

		thread = looper.getThread();
		thread.setPriority(Thread.MIN_PRIORITY);
		return super.createHandler(looper);
	}
	
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		ContactInfo info;
		HistoryListActivity activity;
		String number;
		int type;

		if (cursor != null) {
			activity = mActivityReference.get();
			if (activity == null || activity.mDestroyed || activity.isFinishing()) {
				cursor.close();
				return;
			}
			number = (String) cookie;
			if (cursor.moveToFirst()) {
				type = cursor.getInt(Contact.Phone.Lookup.TYPE_COLUMN_INDEX);
				info = new ContactInfo();
				info.id = cursor.getLong(Contact.Phone.Lookup.ID_COLUMN_INDEX);
				// The key column is read only when the contact utilities report that the key is
				// available.
				if (Contact.Utils.hasKey()) {
					info.key = cursor.getString(Contact.Phone.Lookup.KEY_COLUMN_INDEX);
				}
				info.name = cursor.getString(Contact.Phone.Lookup.NAME_COLUMN_INDEX);
				info.label = Contact.Utils.getPhoneLabel(activity, type, cursor.getString(Contact.Phone.Lookup.LABEL_COLUMN_INDEX)).toString();
				info.number = cursor.getString(Contact.Phone.Lookup.NUMBER_COLUMN_INDEX);
				activity.mAdapter.setContactInfo(number, info);
			} else {
				activity.mAdapter.clearContactInfo(number);
			}
			// Refreshes only when no more lookup results are queued, so a burst of lookups causes
			// one redraw.
			if (!hasMessages(HistoryListActivity.QUERY_TOKEN)) {
				activity.mAdapter.notifyDataSetChanged();
			}
			cursor.close();
		}
	}
}

/* vim:set ts=4 sw=4 noet cin: */
