/*
 * A settings screen that edits the GSM call interruption behavior, the screen rotation choice and
 * the "globe" checkbox. onCreate fills two spinners and restores their positions, reading from the
 * library's option store (Instance.Settings) and from a private SharedPreferences file. save()
 * writes the positions back to those same two stores, then raises the settings-changed trigger and
 * persists data. The static getRotationMode reads the stored rotation position without an activity
 * and turns it into an ActivityInfo orientation constant. Spinner positions are the shared
 * contract: save, onCreate and getRotationMode must agree on what each index means.
 */
package cz.dorvezo.softphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SaveOnBackKeyActivity;

/**
 * Application settings interface
 */
public class ControlsActivity extends SaveOnBackKeyActivity
{
    /**
     * Interface elements
     */
    private Spinner mSpinnerGsm;
    private Spinner mSpinnerRotation;
    
    /**
     * Spinner titles, indexed by position; index 0/1/2 must stay in step with the
     * "none"/"hold"/"music" mapping in both save() and onCreate.
     */
    private String[] arrayTitlesGsm = new String[3];
    /**
     * The order must match getRotationMode's switch: 0 system default → UNSPECIFIED, 1 portrait →
     * PORTRAIT, 2 landscape → LANDSCAPE, 3 switching → SENSOR.
     */
    private String[] arrayTitlesRotation = new String[4];
    
    /**
     * Name of the private SharedPreferences file that onCreate, save and getRotationMode all open.
     */
    public static final String CONTROLS_PREFERENCES = "CONTROLS_PREFERENCES";
    
    /**
     * Key holding the raw rotation spinner position, not an orientation constant; every reader
     * defaults it to 1.
     */
    public static final String ROTATION = "ROTATION";
    
    /**
     * Save data on click of back key
     * @see cz.dorvezo.util.SaveOnBackKeyActivity#save()
     */
    @Override
    protected void save()
    {
        String behavior = "none";

        int pos = mSpinnerGsm.getSelectedItemPosition();
        // default falls through to case 0, so any unexpected position stores "none", e.g. -1
        // (Spinner.INVALID_POSITION) when nothing is selected.
        switch( pos )
        {
            default:
            case 0:
                behavior = "none";
                break;
            case 1:
                behavior = "hold";
                break;
            case 2:
                behavior = "music";
                break;
        }
        Instance.Settings.setOptionValue("gsmCallInterruptionBehavior", behavior);
        
        // The checkbox state is turned into the settings store's string form; onCreate reads it
        // back with string2Boolean.
        Instance.Settings.setOptionValue("globe", PreferencesUtil.boolean2String( getCheckBoxBoolean(R.id.controls_globe) ));
        
        SharedPreferences pref = getSharedPreferences(CONTROLS_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        // Only the position is stored; getRotationMode turns it into an orientation, so reordering
        // arrayTitlesRotation changes the meaning of saved values.
        e.putInt(ROTATION, mSpinnerRotation.getSelectedItemPosition());
        e.commit();
        
        // Raised only after both library options and the rotation preference are written.
        Instance.Settings.triggerSettingsChanged();
        
        Instance2.System.savePersistentData();       
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);                
        setContentView(R.layout.controls);

        // The arrays must be filled before the adapters below are built on them.
        arrayTitlesGsm[0] = getResources().getString(R.string.gsm_do_nothing);
        arrayTitlesGsm[1] = getResources().getString(R.string.gsm_on_hold);
        arrayTitlesGsm[2] = getResources().getString(R.string.gsm_play_message);
        
        arrayTitlesRotation[0] = getResources().getString(R.string.system_default_behavior);
        arrayTitlesRotation[1] = getResources().getString(R.string.portrait);
        arrayTitlesRotation[2] = getResources().getString(R.string.landscape);
        arrayTitlesRotation[3] = getResources().getString(R.string.switching);
        
        this.mSpinnerGsm = (Spinner)findViewById(R.id.controls_gsm);     
        ArrayAdapter<String> adapterGsm = new ArrayAdapter<String>( 
                this, android.R.layout.simple_spinner_item, arrayTitlesGsm );
        adapterGsm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerGsm.setAdapter(adapterGsm);

        this.mSpinnerRotation = (Spinner)findViewById(R.id.controls_rotation);     
        ArrayAdapter<String> adapterRotation = new ArrayAdapter<String>( 
                this, android.R.layout.simple_spinner_item, arrayTitlesRotation );
        adapterRotation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerRotation.setAdapter(adapterRotation);
        
        int index;
        // A null option counts as "none"; any unrecognised string also leaves index 0, so the
        // spinner never gets an out-of-range selection.
        String libSoftphoneValue = Instance.Settings.getOptionValue("gsmCallInterruptionBehavior");
        libSoftphoneValue = libSoftphoneValue == null ? "none" : libSoftphoneValue;
        index = 0;
        if( libSoftphoneValue.equals("none") )
            index = 0;
        if( libSoftphoneValue.equals("hold") )
            index = 1;
        if( libSoftphoneValue.equals("music") )
            index = 2;
        mSpinnerGsm.setSelection(index);
        
        SharedPreferences pref = getSharedPreferences(CONTROLS_PREFERENCES, MODE_PRIVATE);
        // Default 1 selects "portrait" when nothing has been saved yet, which matches
        // getRotationMode's fallback.
        index = pref.getInt(ROTATION, 1);
        mSpinnerRotation.setSelection(index);
        
        // This only hides the row; the checkbox below is still set from the stored value, and
        // save() still writes it back.
        if( !Settings.configurableCountryFlag )
            findViewById(R.id.controls_globe_layout).setVisibility(View.GONE);
        setCheckBox(R.id.controls_globe, PreferencesUtil.string2Boolean(Instance.Settings.getOptionValue("globe")));
    }
    
    /**
     * Returns rotation mode as defined in {@link ActivityInfo}
     */
    public static int getRotationMode()
    {
        // forcePortraitMode overrides whatever the user stored.
        if( Settings.forcePortraitMode )
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // The method is static, so it opens the preferences through the application singleton and
        // not an activity context.
        SharedPreferences pref = SoftphoneApplication.sInstance.getSharedPreferences(CONTROLS_PREFERENCES, Context.MODE_PRIVATE);
        
        int res = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Traced: stored 2 gives LANDSCAPE; no stored value reads 1 and gives PORTRAIT; an
        // out-of-range value such as 7 hits default and also gives PORTRAIT.
        switch( pref.getInt(ROTATION, 1) )
        {
            case 0:
                res = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            case 1:
            default:
                res = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 2:
                res = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 3:
                res = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
        }
        return res;
    }
}
