/*
 * Loads call history records off the UI thread and hands them to the adapter: TYPE_CHANGE fetches
 * every record for a full rebuild, and TYPE_UPDATE fetches changed records for an incremental
 * merge. A loading dialog is shown before the work and dismissed after it. The activity is held
 * weakly, and both UI steps do nothing once it is gone, destroyed or finishing.
 */
package cz.dorvezo.softphone;

import android.os.AsyncTask;

import cz.dorvezo.libsoftphone2.CallHistory;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;

public class HistoryListQueryTask extends AsyncTask<Integer, Void, HistoryListQueryTask.TaskResult> implements Comparator<CallHistory.Record> {
	public static final int TYPE_CHANGE = 1;
	public static final int TYPE_UPDATE = 2;
	private final WeakReference<HistoryListActivity> mActivityReference;

	public static final class TaskResult {
		public final int type;
		public CallHistory.Record records[];

		public TaskResult(int type) {
			this.type = type;
		}
	}

	public HistoryListQueryTask(HistoryListActivity activity) {
		mActivityReference = new WeakReference<HistoryListActivity>(activity);
	}

	@Override
	public int compare(CallHistory.Record first, CallHistory.Record second) {
		return first != null && second != null ? Long.compare(second.date, first.date) : 0;
	}

	@Override
	protected TaskResult doInBackground(Integer... params) {
		TaskResult result;

		if (params.length != 1) {
			return null;
		}
		result = new TaskResult(params[0]);
		switch (result.type) {
			case TYPE_CHANGE:
				result.records = CallHistory.getAllRecords();
				break;
			case TYPE_UPDATE:
				result.records = CallHistory.getChangedRecords();
				Arrays.sort(result.records, this);
				break;
			default:
				return null;
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		HistoryListActivity activity;

		activity = mActivityReference.get();
		if (activity == null || activity.mDestroyed || activity.isFinishing()) {
			return;
		}
		activity.mAdapter.setLoading(activity, true);
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		HistoryListActivity activity;

		activity = mActivityReference.get();
		if (activity == null || activity.mDestroyed || activity.isFinishing()) {
			return;
		}
		activity.mAdapter.setLoading(activity, false);
		switch (result.type) {
			case TYPE_CHANGE:
				activity.mAdapter.changeData(result.records);
				// Saved list view state is applied once, after the first full rebuild, then
				// cleared.
				if (activity.mListState != null) {
					activity.mListView.onRestoreInstanceState(activity.mListState);
					activity.mListState = null;
				}
				break;
			case TYPE_UPDATE:
				activity.mAdapter.updateData(result.records);
				break;
		}
	}
}

/* vim:set ts=4 sw=4 noet cin: */
