/*
 * Builds the preferences menu, where each entry opens its settings activity. Build flags, the
 * emulator check and the ZRTP addon state decide which entries are hidden.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class PreferencesActivity extends SoftphoneActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.preferences);
        
        // The call recording entry is wired only when the feature is on; otherwise its whole
        // layout is hidden.
        if (Settings.Features.Calls.recording) {
			setStartActivityView(R.id.preferences_call_recording, CallRecordingSettingsActivity.class);
        } else {
        	findViewById(R.id.preferences_call_recording_layout).setVisibility(View.GONE);
        }
        
		setStartActivityView(R.id.preferences_sound, SoundSettingsActivity.class);
		setStartActivityView(R.id.preferences_logging, LoggingSettingsActivity.class);
        setStartActivityView(R.id.preferences_other, OtherSettingsActivity.class);
        setStartActivityView(R.id.preferences_wifi, WiFiSettingsActivity.class);
        setStartActivityView(R.id.preferences_zrtp, ZRTPSettingsActivity.class);
        setStartActivityView(R.id.preferences_controls, ControlsActivity.class);
        
        // On an emulator with Wi-Fi settings allowed, the Wi-Fi entry view itself is made visible.
        // Since showWifiSettings is true here, the next check does not hide its layout.
        if (Util.isEmulator(this) && Settings.showWifiSettings)
        	findViewById(R.id.preferences_wifi).setVisibility(View.VISIBLE);
        
        if (!Settings.showWifiSettings)
        	findViewById(R.id.preferences_wifi_layout).setVisibility(View.GONE);
        if (!Settings.showControlsSettings)
        	findViewById(R.id.preferences_controls_layout).setVisibility(View.GONE);
        if (Settings.showAdvancedPreferences)
        	setStartActivityView(R.id.preferences_advanced, AdvancedSettingsActivity.class);
        else
        	findViewById(R.id.preferences_advanced_layout).setVisibility(View.GONE);

        // Logging is hidden when forced, or when both the sdcard and SIP logs are hidden, which
        // leaves nothing on that screen.
        if (Settings.forceHideLoggingSettings || (Settings.hideSdcardLog && Settings.hideSipLog)) {
        	View view = findViewById(R.id.preferences_logging);
        	if (view != null) {
        		view.setVisibility(View.GONE);
        	}
        }
        // ZRTP stays visible if it is always on or if the native layer reports its addon enabled.
        if (!Settings.Addons.Zrtp.alwaysOn && !JNI.isAddonEnabled(JNI.getZrtpAddonId())) {
        	View view = findViewById(R.id.preferences_zrtp_layout);
        	if (view != null) {
        		view.setVisibility(View.GONE);
        	}
        }
        
        // Runs last, so account-management buttons are added after the layout and the visibility
        // changes above.
        Settings.accountManagement.addPreferencesButtons(this);
    }	 
}
