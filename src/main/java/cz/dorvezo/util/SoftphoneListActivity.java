/*
 * ListActivity base with the same start-up behaviour as SoftphoneActivity: hidden soft keyboard,
 * orientation from ControlsActivity.getRotationMode and lifecycle logging through JNI. Its resumes
 * and pauses feed SoftphoneActivity's shared counter, so list screens count as visible when
 * deciding whether the app is in the background.
 */
package cz.dorvezo.util;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.WindowManager;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.softphone.ControlsActivity;

/**
 * Java wrapper - simplify access to UI.
 * Use it instead of ListActivity on Android platform.
 */
@SuppressWarnings({ "deprecation", "deprecation" })
public class SoftphoneListActivity extends ListActivity {	
	
	/**
	 * If creating, call the settings for current rotation mode and
	 * hiding the keyboard for editing at start.
	 *
	 * @param savedInstanceState the saved state of this activity
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JNI.log3(getClass() + ".onCreate()");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setRequestedOrientation(ControlsActivity.getRotationMode());
	}

	/**
	 * If activity is resumed, call the settings for current rotation mode
	 * and report the resume.
	 */
	protected void onResume() {
		super.onResume();
		setRequestedOrientation(ControlsActivity.getRotationMode());
		SoftphoneActivity.activityResumed();
	}

	/**
	 * If activity is paused, report the pause.
	 */
	protected void onPause() {
		// Reported before super.onPause, in the same order SoftphoneActivity uses.
		SoftphoneActivity.activityPaused();
		super.onPause();
	}

	/**
	 * If destroying, log it.
	 */
	protected void onDestroy() {
		JNI.log2(getClass() + ".onDestroy()");
		super.onDestroy();
	}
}
