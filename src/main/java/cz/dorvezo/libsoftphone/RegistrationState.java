/*
 * Registration states of an account, with a helper that turns a state into the text shown to the
 * user.
 */
package cz.dorvezo.libsoftphone;

import android.content.Context;

public enum RegistrationState
{
	None,
	Discovering,
	Registering,
	Unregistering,
	Registered,
	NotRegistered,
	Unauthorized,
	Error,
	;

	/**
	 * Maps a state to its localized label. None has no string resource and yields an empty label.
	 */
	public static CharSequence getLabel(Context context, RegistrationState state)
	{
		final int resId;
		switch (state) {
			case Discovering:		resId = R.string.registration_state_discovering; break;
			case Registering:		resId = R.string.registration_state_registering; break;
			case Unregistering:		resId = R.string.registration_state_unregistering; break;
			case Registered:		resId = R.string.registration_state_registered; break;
			case NotRegistered:		resId = R.string.registration_state_not_registered; break;
			case Unauthorized:		resId = R.string.registration_state_unauthorized; break;
			case Error:				resId = R.string.registration_state_error; break;
			// Returning here skips getText, so resId is assigned on every path that reaches the
			// final line and None needs no resource.
			default:				return "";
		}
		return context.getText(resId);
	}
}
