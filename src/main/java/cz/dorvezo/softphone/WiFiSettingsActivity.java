/*
 * Lets the user pick the Wi-Fi mode from a spinner and stores it as the option wo: index 0 is off
 * and index 1 is on. save writes the value, persists the data and then calls
 * Softphone.manageConnection. onDestroy also runs save.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.util.SaveOnBackKeyActivity;

/**
 * Activity for the WiFi settings window
 */
public class WiFiSettingsActivity extends SaveOnBackKeyActivity {
	
    @Override
    protected void save() {
    	
    	Spinner spinner = (Spinner) findViewById(R.id.wi_fi_type);
    	
    	int pos = spinner.getSelectedItemPosition();
    	
    	// Any index other than 0 or 1 keeps this default of on.
    	String value = "on";
    	
    	switch (pos) {
    		case 0:
    			value = "off";
    			break;
    		case 1:
    			//only on wi-fi
    			value = "on";
    			break;
					
    		default:
    			break;
    	}
    	
    	Instance.Settings.setOptionValue("wo", value);
    	
		Instance2.System.savePersistentData();
		
		Softphone.manageConnection(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wifi);
        
        Spinner spinner = (Spinner) findViewById(R.id.wi_fi_type);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        		this, R.array.wi_fi_states, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
        
		String value = Instance.Settings.getOptionValue("wo");
		
		// A missing or unknown stored value selects index 0, so a later save writes it back as
		// off.
		int pos = 0;
		
		if (value != null) {
			if (value.equals("off")) {
				pos = 0;
			}
			if (value.equals("on")) {
				pos = 1;
			}
		}
		
		spinner.setSelection(pos);
		
    }
    @Override
    protected void onDestroy() {
    	save();
    	super.onDestroy();
    }

}
