/*
 * Call states, outgoing first and then the Incoming ones, with two static helpers: isTerminal
 * tells whether only closing is left, and getLabel picks the string shown for a state. A new
 * constant falls to both default branches, so it counts as not terminal and is labelled
 * terminated.
 */
package cz.dorvezo.libsoftphone;

import android.content.Context;

public enum CallState
{
	Trying,
	Ringing,
	Established,
	Busy,
	Error,
	Unauthorized,
	Terminated,

	IncomingTrying,
	IncomingRinging,
	IncomingIgnored,
	IncomingRejected,
	IncomingMissed,
	IncomingForwarded,
	IncomingAnsweredElsewhere,
	;

	/**
	 * A terminal call is over and can only be closed. An ignored call is not terminal: it can
	 * still be answered or rejected.
	 */
	public static boolean isTerminal(CallState state)
	{
		switch (state) {
			case Busy:
			case Error:
			case Unauthorized:
			case Terminated:
			case IncomingRejected:
			case IncomingMissed:
			case IncomingForwarded:
			case IncomingAnsweredElsewhere:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Maps a state to its localized label. All incoming states before the end share one label,
	 * and the ended ones other than missed read as terminated.
	 */
	public static CharSequence getLabel(Context context, CallState state)
	{
		// Declared final without a value, so every branch must assign it exactly once before
		// getText.
		final int resId;
		switch (state) {
			case Trying:					resId = R.string.call_state_trying; break;
			case Ringing:					resId = R.string.call_state_ringing; break;
			case Established:				resId = R.string.call_state_established; break;
			case Busy:						resId = R.string.call_state_busy; break;
			case Error:						resId = R.string.call_state_error; break;
			case Unauthorized:				resId = R.string.call_state_unauthorized; break;
			case IncomingTrying:
			case IncomingRinging:
			case IncomingIgnored:			resId = R.string.call_state_incoming; break;
			case IncomingMissed:			resId = R.string.call_state_missed; break;
			// IncomingRejected, IncomingForwarded, IncomingAnsweredElsewhere and Terminated all
			// land here.
			default:						resId = R.string.call_state_terminated; break;
		}
		return context.getText(resId);
	}
}
