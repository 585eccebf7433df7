/*
 * Fixed string keys under which preference values are stored and read, plus a few fixed values,
 * grouped by feature. Each key must stay distinct, because two constants with the same string
 * would share one stored value.
 */
package cz.dorvezo.preferences;

/**
 * Constants for preferences.
 * 
 */
public class Constants
{

    // Wifi Only for 3G
    public static final String WIFI_ONLY = "wo";
    /**
     * The on and off values double as the generic true and false strings that PreferencesUtil
     * writes and reads for every boolean preference.
     */
    public static final String WIFI_ONLY_OFF = "off";
    public static final String WIFI_ONLY_ON = "on";
    public static final String WIFI_ONLY_3G_FOR_VOICE = "prefer3G";

    // general keys for preferences
    public static final String LAST_DIALED_URI = "lastDialedUri";
    public static final String LOCK_CALL_SCREEN = "lockCallScreen";
    public static final String KEY_TONES = "keyTones";
    /**
     * Settings are looked up by the string value. Renaming the string loses values already stored
     * under it.
     */
    public static final String GSM_CALL_INTERRUPTION_BEHAVIOR = "gsmCallInterruptionBehavior";
    public static final String KEYPAD_VOLUME = "keypadVolume";
    public static final String RECORD_ALL_CALLS = "recordAllCalls";
    public static final String RECORD_WARNING_BEEP = "recordWarningBeep";
    public static final String RECORD_MULTICHANNEL = "recordMultichannel";
    public static final String LOG_SDCARD = "logSdcard";
    public static final String FORWARDINGENABLED = "forwardingEnabled";
    public static final String FORWARDINGNUMBER = "forwardingNumber";
    public static final String ADHOCFORWARDING = "adhocForwarding";
    /**
     * The constant name and the stored key differ here and for AEC, so a search for where a key is
     * used has to look for the string as well as the constant name.
     */
    public static final String DELETE_AFTER_WEEKS = "deleteRecordedAudioAfterWeeks";

    public static final String VMCHECK = "vmcheck";
    public static final String KEY_AGREEMENT_PREFER_DH2K = "keyAgreementPreferDH2k";
    public static final String PREFER_BASE_256_SAS = "preferBase256Sas";

    // audio keys for preferences
    public static final String BNS = "bns";
    public static final String AEC = "echoSuppressionEnabled";
    public static final String AEC_DELAY = "aecDelay";
    public static final String AGC = "agc";
    public static final String AUDIO_MODE = "audioMode";
    public static final String ALL_CODECS = "allCodecs";

    // audio devices
    public static final String HOLD = "hold";
    public static final String GLOBE = "globe";
    public static final String MUSIC = "music";

    // GUI
    public static final String PROXIMITY_SENSOR = "proximitySensor";

    // call on hold keys for preferences
    public static final String MOH_FILE = "mohFile";
    public static final String NONE = "none";

    public static final String HARDWARE_LOCK = "hardwareLock";

    public static final String REMEMBER_LAST_CALL_AUDIO_ROUTE = "rememberLastCallAudioRoute";
    public static final String SUPPORT_BLUETOOTH = "supportBluetooth";

    public static final String SIP_TRAFFIC_LOGGING = "sipTrafficLogging";

    // Talk time
    public static final String PREV_MONTH_TIME_IN_SECONDS = "prevMonthTalkTimeInSeconds";
    public static final String THIS_MONTH_TIME_IN_SECONDS = "thisMonthTalkTimeInSeconds";
    public static final String TOTAL_TALK_TIME_IN_SECONDS = "totalTalkTimeInSeconds";

}
