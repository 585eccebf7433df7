package cz.dorvezo.preferences;

import cz.dorvezo.libsoftphone.Instance;

/**
 * Utility class that simplifies setting Preferences abstracting away the serialization.
 * It only supports basic functionality. If you need more complex features you can use Instance.Settings directly.
 * 
 */
public class PreferencesUtil
{

    /**
     * Uses the on/off encoding shared with the Wi-Fi-only values.
     */
    public static String boolean2String(boolean b)
    {
        return b ? Constants.WIFI_ONLY_ON : Constants.WIFI_ONLY_OFF;
    }

    public static boolean string2Boolean(String s)
    {
        // Null or any string other than exactly "on" gives false.
        return s != null && s.equals(Constants.WIFI_ONLY_ON);
    }

    public static boolean string2Boolean01(String s)
    {
        // Variant for options stored as "1"/"0". Anything else, including null, gives false.
        return s != null && s.equals("1");
    }

    /**
     * Reads only the on/off encoding. An option stored as "1" reads as false here.
     */
    public static boolean getBooleanPreference(String preference)
    {
        return PreferencesUtil.string2Boolean(Instance.Settings.getOptionValue(preference));
    }

}
