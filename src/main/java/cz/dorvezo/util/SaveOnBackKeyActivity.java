/*
 * Saves and closes the screen on the first back-key press by calling save(), which subclasses
 * override, then finish(); repeated back events and other keys return false.
 */
package cz.dorvezo.util;

import android.view.KeyEvent;

/**
 * If user presses back key, SaveOnBackKeyActivity save actual value and finish activity.
 */
public class SaveOnBackKeyActivity extends cz.dorvezo.util.SoftphoneActivity {
	/**
	 * Save actual data. Subclasses override it.
	 */
	protected void save() {		
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            save();
            finish();
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}
}
