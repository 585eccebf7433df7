/*
 * Lets the user pick an audio mode from a spinner. When the user leaves with the back key, handled
 * by the base class, save stores the chosen position as the audioMode option and persists the
 * settings.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.util.SaveOnBackKeyActivity;
import cz.dorvezo.util.Util;

public class AdvancedSettingsActivity extends SaveOnBackKeyActivity {
	Spinner mSpinner;

	/**
	 * The position is the stored value: 0 is autodetect and 1 to 3 are the named modes. Entry 0 is
	 * replaced with a localized label in onCreate, before the adapter reads the array.
	 */
	String arrayTitles[] = { "", "MODE_IN_CALL", "MODE_NORMAL", "MODE_IN_COMMUNICATION" };
	
	protected void save() {
		Instance.Settings.setOptionValue("audioMode", Integer.toString(mSpinner.getSelectedItemPosition()));
		Instance2.System.savePersistentData();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrayTitles[0] = getResources().getString(R.string.autodetect);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.advanced);
        mSpinner = (Spinner)findViewById(R.id.advanced_audio_mode);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayTitles);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mSpinner.setAdapter(adapter);
    	
    	// The saved index becomes the initial selection, so it must be within 0 to 3.
    	int index = Util.getAudioMode();
    	mSpinner.setSelection(index);
    }
}
