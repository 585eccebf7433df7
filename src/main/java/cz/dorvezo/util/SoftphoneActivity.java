/*
 * Base activity that keeps a process-wide count of resumed activities and tells the engine when
 * the app enters or leaves the background. It also routes onActivityResult to listeners by request
 * code and offers short helpers for views, spinners and boolean preferences. Every resume must
 * pair with a pause, including those from SoftphoneListActivity, so the count reaches zero only
 * when nothing is visible. Listeners can be added only after onCreate creates their list.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.forms.gui.IndexRunnable;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.ControlsActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Java wrapper - simplify access to UI.
 * Use it instead of Activity on Android platform.
 */
@SuppressWarnings({ "deprecation", "deprecation" })
public class SoftphoneActivity extends Activity {
	// Shared by every activity that reports through activityResumed and activityPaused; those
	// methods guard it with the class lock.
	private static int sNumberOfRunningActivities = 0;
	// Created when the class loads, so delayed background checks run on the looper of that thread.
	private static Handler sHandler = new Handler();
	// Time of the latest resume or pause; a pending background check compares against it to detect
	// later activity.
	private static long sLastActionTime = 0;

	
	public static synchronized int getResumedActivitiesCount() {
		return sNumberOfRunningActivities;
	}

	public static synchronized void activityResumed() {
		sNumberOfRunningActivities++;
		sLastActionTime = Calendar.getInstance().getTimeInMillis();
		// Returning to the foreground is reported at once, unlike entering the background.
		if (Instance2.System.applicationIsInBackground()) {
			Instance2.System.applicationWillEnterForeground();
		}
	}

	public static synchronized void activityPaused() {
		--sNumberOfRunningActivities;
		final long actionTime = Calendar.getInstance().getTimeInMillis();
		sLastActionTime = actionTime;
		if (sNumberOfRunningActivities == 0) {
			// Report background only if no activity was resumed or paused in the meantime
			sHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Example: a pause at t=1000 drops the count to 0 and schedules a check for
					// t=4000. If another activity resumes at t=1200, the stored time becomes 1200,
					// the check sees a mismatch and reports nothing. Only a quiet 3000 ms leads to
					// applicationDidEnterBackground.
					if (actionTime == sLastActionTime) {
						if (!Instance2.System.applicationIsInBackground()) {
							Instance2.System.applicationDidEnterBackground();
						}
					}
				}
			}, 3000);
		}
	}
	
	public static final int DIALOG_CALL_TYPE_LIST = 6001;
	// A listener's position is the request code that routes results to it; nothing here removes
	// items, so indexes stay stable.
	List<IndexRunnable> mListeners;

	/**
	 * Returns the number of registered listeners, which is the index
	 * the next added listener gets.
	 * @return index
	 */
	public int getListenerIndex() {
		return mListeners.size();
	};

	/**
	 * Add listener for returning data from activity.
	 *
	 * @param run listener called with the result code and data
	 */
	public void addOnResultListener(IndexRunnable run) {
		mListeners.add(run);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JNI.log3(getClass() + ".onCreate()");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Created here, so getListenerIndex and addOnResultListener fail if used before onCreate.
		mListeners = new ArrayList<IndexRunnable>();
		setRequestedOrientation(ControlsActivity.getRotationMode());
	}

	protected void onResume() {
		super.onResume();
		ThemeManager.applyTheme(this);
		setRequestedOrientation(ControlsActivity.getRotationMode());
		// Must pair with activityPaused in onPause on every cycle, or the shared count drifts.
		activityResumed();
	}

	protected void onPause() {
		activityPaused();
		super.onPause();
	}

	protected void onDestroy() {
		JNI.log2(getClass() + ".onDestroy()");
		super.onDestroy();
	}

	protected void onActivityResult(int index, int result, Intent data) {
		super.onActivityResult(index, result, data);
		// Request codes outside the list are ignored, such as negative codes or codes used without
		// a registered listener. Any other code runs the listener at that index with the result
		// code and data.
		if (index >= 0 && index < mListeners.size()) {
			mListeners.get(index).run(result, data);
		}
	}

	/**
	 * Sets the button by id as a starter for the specified activity.
	 * 
	 * @param id button id
	 * @param cl Activity to be called by button
	 */
	public void setStartActivityView(int id, final Class<?> cl) {
		View button = findViewById(id);
		// Missing views are skipped silently; every click starts a new instance of cl.
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(SoftphoneActivity.this, cl);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Sets the button by id to finish the activity.
	 * 
	 * @param id button id
	 */
	public void setFinishButton(int id) {
		View button = findViewById(id);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Sets the image by id to the imageView.
	 * 
	 * @param id id of image view
	 * @param id2 id of image
	 */
	protected void setImageViewResource(int id, int id2) {
		ImageView res = (ImageView) findViewById(id);
		res.setImageResource(id2);
	}

	/**
	 * Sets the new text into the Edit view by its id.
	 * 
	 * @param id id of the edit view
	 * @param text the new text to set
	 */
	public void setTextViewString(int id, String text) {
		TextView res = (TextView) findViewById(id);
		res.setText(text == null ? "" : text); //$NON-NLS-1$
	}

	/**
	 * Sets the new text into the Edit view by its id.
	 * 
	 * @param id id of the edit view
	 * @param id2 id of the string resource to set
	 */
	protected void setTextViewString(int id, int id2) {
		TextView res = (TextView) findViewById(id);
		res.setText(getResources().getString(id2));
	}

	/**
	 * Sets the int value into the Edit view by its id.
	 * 
	 * @param id id of the edit view
	 * @param numberOrNull the number to set, null for empty text
	 */
	protected void setTextViewInt(int id, Integer numberOrNull) {
		setTextViewString(id, numberOrNull == null ? null : numberOrNull.toString());
	}

	protected void setCheckBox(int id, Boolean bValue) {
		CheckBox res = (CheckBox) findViewById(id);
		// A null value leaves the box unchecked.
		res.setChecked(bValue == null ? false : bValue.booleanValue());
	}

	protected void setCheckBoxInverse(int id, Boolean bValue) {
		CheckBox res = (CheckBox) findViewById(id);
		// Shows the inverse of the value; null still means unchecked, as in setCheckBox.
		res.setChecked(bValue != null ? !bValue : false);
	}

	/**
	 * Returns selected index from spinner view item.
	 * 
	 * @param id spinner view id
	 * @return index of selected item
	 */
	protected int getSpinnerSelection(int id) {
		Spinner res = (Spinner) findViewById(id);
		return res.getSelectedItemPosition();
	}

	/**
	 * Returns actually selected string from Edit view.
	 * 
	 * @param id Edit view id
	 * @return the selected string
	 */
	protected String getEditTextString(int id) {
		TextView res = (TextView) findViewById(id);
		return res.getText().toString();
	}

	/**
	 * Returns the actual value of the checkBox given by its id.
	 * 
	 * @param id check box id
	 * @return the check box state
	 */
	protected boolean getCheckBoxBoolean(int id) {
		CheckBox res = (CheckBox) findViewById(id);
		return res.isChecked();
	}

	/**
	 * Returns an Integer actually edited in Edit view by its id.
	 * 
	 * @param id id of the Edit view
	 * @return integer (null if the text is empty) 
	 * @throws NumberFormatException in case the edited number is not a correct integer
	 */
	protected Integer getEditTextInt(int id) throws NumberFormatException {
		TextView res = (TextView) findViewById(id);
		String text = res.getText().toString();
		Integer result;
		// Empty text means no value, not zero.
		if (text.length() == 0) {
			result = null;
		} else {
			try {
				result = Integer.valueOf(text);
			} catch (NumberFormatException ex) {
				// Moves focus to the field with the bad text, such as "12a", before rethrowing to
				// the caller.
				res.requestFocus();
				throw ex;
			}
		}
		return result;
	}

	/**
	 * Sets the spinner to the specified index value.
	 * 
	 * @param id spinner id
	 * @param index index to be set
	 */
	protected void setSpinner(int id, int index) {
		Spinner sp = (Spinner) findViewById(id);
		sp.setSelection(index);
	}

	/**
	 * Selects the spinner option matching the specified string, if present in spinner_array_id. 
	 * Used to get right spinner option selected based on string value from engine.
	 * 
	 * @param id spinner id
	 * @param text the string to look for among the spinner options
	 * @param spinner_array_id spinner option values
	 * @return true if matching in spinner strings found
	 */
	protected boolean setSpinner(int id, String text, String[] spinner_array_id) {
		boolean res = false;
		// The first exact, case-sensitive match wins: options {"udp", "tcp"} with text "tcp"
		// select position 1. With no match the spinner is left unchanged and false is returned.
		for (int i = 0; i < spinner_array_id.length; ++i) {
			if (text.equals(spinner_array_id[i])) {
				setSpinner(id, i);
				res = true;
				break;
			}
		}
		return res;
	}

	protected void messageBox(String text) {
		Dialog dialog = new Dialog(this);
		dialog.setTitle(text);
		dialog.show();
	}

	/**
	 * Returns true if the display is narrower than it is tall.
	 * 
	 * @return horizontal
	 */
	protected boolean isHorizontal() {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int cx = display.getWidth();
		int cy = display.getHeight();
		return (cx < cy);
	}

	protected void saveBooleanProperty(String name, String id, boolean value) {
		SharedPreferences state = getSharedPreferences(name, MODE_PRIVATE);
		SharedPreferences.Editor editor = state.edit();

		editor.putBoolean(id, value);
		// commit writes synchronously, so the value is stored when this returns.
		editor.commit();
	}

	protected boolean loadBooleanProperty(String name, String id, boolean defValue) {
		SharedPreferences state = getSharedPreferences(name, MODE_PRIVATE);
		// defValue comes back when nothing was saved under id in that preferences file.
		return state.getBoolean(id, defValue);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CALL_TYPE_LIST:
			return new AlertDialog.Builder(this).setTitle("Call type").setItems(R.array.call_types,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(SoftphoneActivity.this, "not yet implemented " + which, Toast.LENGTH_LONG)
									.show();

						}
					}).create();

		default:
			break;
		}
		// Ids other than DIALOG_CALL_TYPE_LIST fall through to the default handling.
		return super.onCreateDialog(id);
	}
}
