/*
 * Stand-in for the Facebook sign-in and sharing service client: the error type its listener
 * receives. The stand-in signs nobody in and never raises this.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The SDK's class also has a constructor taking an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
