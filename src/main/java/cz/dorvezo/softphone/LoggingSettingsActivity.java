/*
 * Shows two logging checkboxes, hiding either one when Settings asks for it. On save it writes
 * their values to the library options and to a local preference file, then tells the native layer
 * and the settings listeners.
 */
package cz.dorvezo.softphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SaveOnBackKeyActivity;

/** Configure the logging */
public class LoggingSettingsActivity extends SaveOnBackKeyActivity
{
    public static final String LOGGING_PREFERENCES = "LOGGING_PREFERENCES";

	protected void save()
	{
        // Set first, because the option value and the stored preference below both read
        // loggingEnabled.
        Settings.loggingEnabled = getCheckBoxBoolean( R.id.log_log_sdcard );
		Instance.Settings.setOptionValue( "sipTrafficLogging", PreferencesUtil.boolean2String( getCheckBoxBoolean( R.id.log_log_sip ) ) );
		Instance.Settings.setOptionValue( "logSdcard", PreferencesUtil.boolean2String( Settings.loggingEnabled ) );

	    // Persist the changed global value immediately.
		SharedPreferences prefs = getSharedPreferences( LOGGING_PREFERENCES, Context.MODE_PRIVATE );
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean( "logSdcard", Settings.loggingEnabled );
		// commit writes synchronously, so the flag is stored before the native and settings calls
		// below run.
		e.commit();

		// Runs after the options are set, so the notification and the persistent save that follow
		// include the new values.
		JNI.setLoggingEnabled();
		Instance.Settings.triggerSettingsChanged();
        Instance2.System.savePersistentData();
	} // save

   	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.logging );

        if( Settings.hideSdcardLog )
            findViewById( R.id.log_layout_log_sdcard ).setVisibility( View.GONE );
        if( Settings.hideSipLog )
            findViewById( R.id.log_layout_log_sip ).setVisibility( View.GONE );

		// The checkbox states come from PreferencesUtil, not from the LOGGING_PREFERENCES file
		// that save writes.
		setCheckBox( R.id.log_log_sdcard, PreferencesUtil.getBooleanPreference( "logSdcard" ) );
		setCheckBox( R.id.log_log_sip, PreferencesUtil.getBooleanPreference( "sipTrafficLogging" ) );
    }
}
