/*
 * Stand-in for the Facebook sign-in and sharing service client: the error its listener receives
 * when sign-in or posting fails. The stand-in signs nobody in, so it reports this every time.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	/**
	 * The SDK's DialogError constructor also takes an error code and a failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
