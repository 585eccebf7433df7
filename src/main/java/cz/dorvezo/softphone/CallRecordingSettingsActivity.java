/*
 * Edits the call recording options: record all calls, multichannel, a warning beep and when
 * recordings are deleted. onCreate loads the current option values into the checkboxes and the
 * spinner. save writes them back as strings, signals that settings changed and persists the data.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SaveOnBackKeyActivity;

public class CallRecordingSettingsActivity extends SaveOnBackKeyActivity {
	@Override
	protected void save() {
		Instance.Settings.setOptionValue("recordAllCalls", PreferencesUtil.boolean2String(this.getCheckBoxBoolean(R.id.call_recording_settings_record_all)));
		Instance.Settings.setOptionValue("recordMultichannel", PreferencesUtil.boolean2String(this.getCheckBoxBoolean(R.id.call_recording_settings_multichannel)));
		Instance.Settings.setOptionValue("recordWarningBeep", PreferencesUtil.boolean2String(this.getCheckBoxBoolean(R.id.call_recording_settings_warning_beep)));
		// The spinner position is stored, not a count of weeks: keep forever is 0, one month is 3
		// and six months is 6.
		Instance.Settings.setOptionValue("deleteRecordedAudioAfterWeeks", Integer.toString(this.getSpinnerSelection(R.id.call_recording_settings_delete_spinner)));
		// Listeners are notified before the data is persisted.
		Instance.Settings.triggerSettingsChanged();
		Instance2.System.savePersistentData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// If the layout fails to inflate, the screen closes at once, before any view lookup.
		try {
			setContentView(R.layout.call_recording_settings);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		
		Spinner deleteAfter = (Spinner)findViewById(R.id.call_recording_settings_delete_spinner);
		String[] periods = new String[] { getString(R.string.keep_forever),
				"1 " + getString(R.string.week),
				"2 " + getString(R.string.weeks24),
				"1 " + getString(R.string.month),
				"2 " + getString(R.string.months24),
				"3 " + getString(R.string.months24),
				"6 " + getString(R.string.months5) };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, periods);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	deleteAfter.setAdapter(adapter);
    	
    	setCheckBox(R.id.call_recording_settings_record_all, PreferencesUtil.string2Boolean(Instance.Settings.getOptionValue("recordAllCalls")));
		setCheckBox(R.id.call_recording_settings_multichannel, PreferencesUtil.string2Boolean(Instance.Settings.getOptionValue("recordMultichannel")));
		setCheckBox(R.id.call_recording_settings_warning_beep, PreferencesUtil.string2Boolean(Instance.Settings.getOptionValue("recordWarningBeep")));
		// A missing or non-numeric value makes parseInt throw, which leaves the spinner on its
		// first entry, keep forever.
		try {
			setSpinner(R.id.call_recording_settings_delete_spinner, Integer.parseInt(Instance.Settings.getOptionValue("deleteRecordedAudioAfterWeeks")));
		} catch (NumberFormatException e) {
		}
		
		// Only the record-all row is hidden; save still writes its checkbox value.
		if (!Settings.showRecordAllCallsCheckbox) {
			findViewById(R.id.record_all_layout).setVisibility(View.GONE);
		}
    }
}
