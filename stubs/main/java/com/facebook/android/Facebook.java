/*
 * Stand-in for the Facebook sign-in and sharing service client. It signs nobody in and posts
 * nothing: there is never a valid session, and authorize and dialog report an error to the
 * listener. Only the members the app calls are here.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	private String mAccessToken;
	private long mAccessExpires;

	/**
	 * The app id is ignored; the SDK's class throws on a null one.
	 */
	public Facebook(String appId) {
	}

	/**
	 * Always false: the stand-in has no sign-in service to hold a session with.
	 */
	public boolean isSessionValid() {
		return false;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		listener.onError(new DialogError("Facebook sign-in is not available"));
	}

	/**
	 * Empty; in the SDK this finishes sign-in and calls the listener.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onError(new DialogError("Facebook is not available"));
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
