/*
 * Replaces many Settings defaults with values for this white-label build and installs its own
 * helpers. BbAccountManagement adds the "hk" username suffix, and HkbnWebViewClient creates
 * accounts from registration page links. initSettings must run before the rest of the app reads
 * Settings, since readers see whatever the fields hold at that time.
 */
package cz.dorvezo.settings;

import cz.dorvezo.softphone.NewAccountActivity;
import cz.dorvezo.util.Translator;

import net.jaldalia.bbphoneapp.R;

//
// Settings specific for whitelable account
//

public class WhitelableSpecificSettings
{
    // Language dependent translation for whitelable account
    private static final int[] extraStringKeys = new int[] { R.string.src_forgot_password, R.string.src_personal_agent_logging, R.string.src_please_enter_your_username };
    /**
     * Paired by position with extraStringKeys. Both arrays hold three entries, so key i goes with
     * string i.
     */
    private static final int[] extraStrings = new int[] { R.string.forgot_password, R.string.personal_agent_logging, R.string.please_enter_your_username };

    
    /**
     * Calls Translator.putExtras only after the extra string arrays are assigned to Settings, so
     * they are in place by the time it runs.
     */
    public static void initSettings()
    {
        Settings.Show.Calls.codec = false;
        
        Settings.whitelabel = true;
        Settings.applicationId = "android.softphone.2b";
        Settings.addonCode = "2b";
        // The same username suffix is added by HkbnWebViewClient, so accounts created from the
        // registration page match what this manager loads.
        Settings.accountManagement = new BbAccountManagement();
        
        Settings.addonsInSettings = false; 

        Settings.Addons.G729.alwaysOn = true;
        Settings.Addons.G729.addon = false;
        
        Settings.Addons.Zrtp.alwaysOn = false;
        Settings.Addons.Zrtp.addon = false;
         
        Settings.g729ToFront = true;
        
        Settings.Features.Calls.recording = false;
        
        Settings.showAdvancedPreferences = false;   
        
        Settings.hideSdcardLog = true;
        
        Settings.hideSipLogSendToDorvezo = true;
        
        Settings.extraStringKeys = extraStringKeys;
        Settings.extraStrings = extraStrings;
        
        Settings.integrateWithNativeHistory = false;
        
        Settings.customNewAccountActivity = NewAccountActivity.class;
        
        Settings.reCreateDeletedAccount = true;
        
        Settings.showControlsSettings = false;
        
        Settings.showVersionBuild = false;
        
        Settings.showSettingsInformationText = false;
        
        Settings.ignoreQuickdialLongClick = true;
        
        Settings.registrationUrl = "https://www.carrier.example/mobile/reg/index_eng.jsp";
        // Works together with registrationUrl, whose page leads to the hkbnsipinfo links this
        // client handles.
        Settings.embededBrowserClient = new HkbnWebViewClient();
        Translator.putExtras();		
    }

}
