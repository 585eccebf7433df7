/*
 * Java side of the native softphone library. Most members are static native methods for HTTPS
 * requests, account creation, WAV playback, Base64 DES coding, addons and logs. log3 writes to
 * logcat and, when logging is enabled, also appends a timestamped line to a file. setAddonEnabled
 * keeps a per-addon flag in shared preferences so native code can tell the first enabling apart.
 * createNewAccountFromSimpleXml merges simple account XML with defaults and the account template,
 * then passes the result to the native createAccount.
 */
package cz.dorvezo.jni;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.Util;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JNI {

    /**
     * Always logs to logcat under the "Softphone" tag; the file copy is made only when
     * Settings.loggingEnabled is set.
     */
    public static void log3(String s) {
        Log.d("Softphone", s);

        if (Settings.loggingEnabled) {
            try {
                // Opens in append mode, so each call adds one line and never truncates earlier
                // entries.
                FileOutputStream fostream = new FileOutputStream("/sdcard/log.txt", true);
                OutputStreamWriter out = new OutputStreamWriter(fostream, "UTF-8");
                Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                int second = c.get(Calendar.SECOND);
                // Gives the fractional part of the current second; for example, 1234 ms gives
                // 1.234 - 1 = 0.234.
                double secondFraction = c.getTimeInMillis() / 1000.0 - c.getTimeInMillis() / 1000;
                // The optional integer digit is dropped for values below one, so 0.234 becomes
                // ".234000". Since the source is in milliseconds, the last three digits are zero.
                DecimalFormat form = new DecimalFormat("#.000000");
                String secondFractionText = form.format(secondFraction);
                // Hour, minute and second are not zero-padded, so 9:05:07.234 is written as
                // "9:5:7.234000".
                String dtime = hour + ":" + minute + ":" + second + secondFractionText;
                out.write(dtime + " " + s + "\n");
                out.close();
                // Any exception while writing is caught and ignored; by then the logcat line has
                // already been emitted.
                fostream.close();
            } catch (Exception e) {
            }
        }
    }
    
    public static boolean initialized = false;
    
    public native static boolean getHttps(String url, HttpsCallback callback);
    public native static boolean postHttps(String url, String data, HttpsCallback callback);
    public native static void postRegistration(String username, String host);
    public native static void postCall(String username, String callee);
    public native static boolean postSipLog(String url, String start, HttpsCallback callback);
    public native static HashMap<String, String> getEmptyAccount();
    public native static String createAccount(String accountXML, HashMap<String, Node> values, Map<String, String> changed, String id, boolean addPass, boolean remove, boolean delete, boolean activate);
    public native static void createAccountSimple(String xmlString);
    public native static String makePath(String fileName);
    public native static boolean playWavFile(String fn, int repetition);
    public native static String base64DesEncode(String input, String key);
    public native static String base64DesDecode(String input, String key, boolean append0);
    public native static void stopPlayback();
    public native static boolean saveSipLog(String fileName);
    public native static String getZrtpAddonId();
    public native static String getG729AddonId();
    public native static String getApplicationId();
    public native static boolean isAddonEnabled(String addonId);
    private native static void setAddonEnabledPrivate(String addonId, boolean value, boolean valueChanged);
    /**
     * The "AddonsFirst" preference holds one boolean per addon id. The third native argument is
     * true only when enabling an addon whose flag is false. Disabling resets that flag, so the
     * next enabling again counts as the first.
     */
    public static void setAddonEnabled(String addonId, boolean value)
    {
        SharedPreferences myPreferences = SoftphoneApplication.sInstance.getSharedPreferences("AddonsFirst", Context.MODE_PRIVATE);

        if(!value)
        {
            // Disabling always passes valueChanged false and clears the stored flag.
            setAddonEnabledPrivate(addonId, false, false);
            SharedPreferences.Editor e = myPreferences.edit();
            e.putBoolean(addonId, false);
            e.commit();
        }
        else
        {
            // For example, if the flag is missing, the first enable passes (id, true, true) and
            // stores true, and a second enable passes (id, true, false).
            boolean addonFirst = myPreferences.getBoolean(addonId, false);
            setAddonEnabledPrivate(addonId, true, !addonFirst);
            if(!addonFirst)
            {
                SharedPreferences.Editor e = myPreferences.edit();
                e.putBoolean(addonId, true);
                e.commit();
            }
        }
    }

    public native static String sha1HexaString(byte[] data);
    public native static void setLoggingEnabled();
    public native static void trafficLog(String text);
    public native static int getCurrentPlaybackPosition();
    public native static void setCurrentPlaybackPosition(int millis);
    public native static boolean isPlaybackFile();
    public native static int[] getWavFileInfo(String fn);
    public native static String createEditPlist(String accountId);
    public native static void log2(String log);
    
    /**
     * Returns an error message string if either XML fails to parse; otherwise it returns whatever
     * the native createAccount returns.
     */
    public static String createNewAccountFromSimpleXml(String accountString, boolean removeProps) {        
        // Defaults start from the native empty account and are converted into Node values.
        HashMap<String, Node> defaultValues = Util.convertMap(getEmptyAccount());
        Tree t = new Tree();
        if(!t.load(accountString))
        {
            return "Cannot parse account xml";
        }
        HashMap<String, Node> values = new HashMap<String, Node>();
        List<Tree> children = t.getChildren();
        for(Tree n:children)
        {
            String key = n.getName();
            // With removeProps set, host and proxy children are skipped, so the template or
            // defaults supply those keys.
            if(removeProps && (key.equals("host") || key.equals("proxy")))
            {
                continue;
            }
            // Children are keyed by name, so a later child with the same name overwrites an
            // earlier one.
            values.put(n.getName(), new Node(key, n.getData()));
        }
        t.delete();
        
        // Throws NullPointerException if the map has no resource for this plist key.
        int xmlResource = Settings.mapPlist2Resource.get(Settings.WHITELABLE_NEW_EDIT_ACCOUNT_PLIST_FILE).intValue();
        String accountXML = Util.readResource(xmlResource);

        String accountId = Util.generateId();

        Tree ac = new Tree();
        if(!ac.load(accountXML))
        {
            return "Cannot parse accounttemplate.plist";
        }
        // Template properties are added to the defaults before Account.add receives the parsed
        // values.
        Util.addPropsToDefaultValues(ac, defaultValues);
        ac.delete();
        Account.add(defaultValues, values);
        // Calls with an empty changed map, a new id, addPass and activate true, and remove and
        // delete false.
        return JNI.createAccount(accountXML, defaultValues, new HashMap<String, String>(), accountId, true, false, false, true);
    }
}
