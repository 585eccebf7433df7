/*
 * Models the call history: each Record describes one call and turns its timestamps, durations and
 * outcome into display strings through Android's DateUtils and string resources. Result.getLabel
 * maps an outcome to its localized text, and Record.getResultLabel forwards to it. The static
 * native methods fetch records (one, all, or changed ones) and delete records or recordings, with
 * storage kept in the native core.
 */
package cz.dorvezo.libsoftphone2;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import cz.dorvezo.libsoftphone.R;

///////////////////////////////////////////////////////////////////////////////


/**
 * Calling history.
 */
public final class CallHistory
{
	public enum Direction
	{
		unknown,
		incoming,
		outgoing
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	
	
	public enum Result
	{
		unknown,
		
		accepted,
		missed,
		rejected,
		busy,
		
		answered,
		unanswered,
		
		canceled,
		error,
		forwarded,
		
		initiated,
		answeredElsewhere,
		;
		
		/**
		 * Only ten outcomes have a label. The unknown and answeredElsewhere outcomes fall to the
		 * default branch and yield an empty string. The argument must be non-null, since switching
		 * on a null enum throws NullPointerException.
		 */
		public static CharSequence getLabel(Context context, Result result)
		{
			final int resId;
			switch (result) {
				case accepted:			resId = R.string.call_history_result_accepted; break;
				case missed:			resId = R.string.call_history_result_missed; break;
				case rejected:			resId = R.string.call_history_result_rejected; break;
				case busy:				resId = R.string.call_history_result_busy; break;
				case answered:			resId = R.string.call_history_result_answered; break;
				case unanswered:		resId = R.string.call_history_result_unanswered; break;
				case canceled:			resId = R.string.call_history_result_canceled; break;
				case error:				resId = R.string.call_history_result_error; break;
				case forwarded:			resId = R.string.call_history_result_forwarded; break;
				case initiated:			resId = R.string.call_history_result_initiated; break;
				default:				return "";
			}
			return context.getText(resId);
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////


	/** Record of a single call. */
	public final static class Record
	{
		public Record(long id, long date, long elapsed, long duration, Result result, Direction direction, String title, String number, String recording)
		{
			this.id = id;
			this.date = date;
			this.elapsed = elapsed;
			this.duration = duration;
			this.result = result;
			this.direction = direction;
			this.title = title;
			this.number = number;
			this.recording = recording;
		}
		
		/** Record id. */
		public long id;
		
		/** Calendar call start time. */
		public long date;

		/** Elapsed time value of the call. */
		public long elapsed;
		
		/** Call duration. */
		public long duration;
		
		/** Call result, the summary of the why and how it ended. */
		public Result result;

		/** Call direction (whether the number field is a destination or origin address). */
		public Direction direction;
		
		/** Free-form display name of the other party. */
		public String title;
		
		/** Phone number of the other party. */
		public String number;
		
		/** A recording for this call. */
		public String recording;
		
		/** Returns true if the calls should be grouped (if the call has the same number as the last one). */
		public boolean group(Record lastCall) {
			// A null lastCall means no grouping. Otherwise lastCall.number must be non-null, while
			// a null number on this record just compares unequal.
			return (lastCall != null && lastCall.number.equals(number));
		}
		
		public String getTimeLabel(Context context) {
			// Shows the date, year and time together, unlike getDateLabel, which picks a shorter
			// form depending on how old the call is.
			return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);
		}
		
		/**
		 * Picks the label by comparing date against midnights counted back from now. Since today's
		 * midnight it shows only the time, since yesterday's midnight the yesterday string, and
		 * since the midnight seven days back the weekday name. Anything older shows the date. For
		 * example, on a Friday a call from Wednesday afternoon shows the weekday.
		 */
		public String getDateLabel(Context context) {
            String dateLabel;
			Time today = new Time();
			today.setToNow();
			today.hour = 0;
			today.minute = 0;
			today.second = 0;
			if (date >= today.toMillis(false)) {
				dateLabel = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM
						| DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);
			}
			else {
				// Stepping monthDay below 1 is allowed because toMillis normalizes the fields, so
				// on the 1st this lands on the last day of the previous month.
				--today.monthDay;
				if (date >= today.toMillis(true)) {
					dateLabel = context.getString(R.string.yesterday);
				}
				else {
					// Together with the earlier step, this moves seven days back from today's
					// midnight.
					today.monthDay -= 6;
					if (date >= today.toMillis(true)) {
						dateLabel = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_WEEKDAY);
					}
					else {
						dateLabel = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE);
					}
				}
			}return dateLabel;

		}

		public String getElapsedLabel() {
			// formatElapsedTime takes seconds, so elapsed is read as seconds here; for example,
			// 125 yields 02:05.
			return DateUtils.formatElapsedTime(elapsed);
		}
		
		public String getDurationLabel() {
			return DateUtils.formatElapsedTime(duration);
		}
		
		public CharSequence getResultLabel(Context context) {
			return Result.getLabel(context, result);
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
    

	public native static long getVersion();
	
	public native static void deleteRecording(long id);
	
	public native static Record getRecord(long id);
	
	public native static Record[] getAllRecords();
	
	public native static Record[] getChangedRecords();
	
	public native static boolean deleteRecord(long id);
	
	public native static boolean deleteMissedRecords();
	
	public native static boolean deleteAllRecords();

}
