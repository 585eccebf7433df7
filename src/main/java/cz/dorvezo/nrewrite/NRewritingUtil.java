/*
 * Shared static state and helpers for the number-rewriting screens. The public static fields carry
 * the current mode and account between screens, and NRewriting reads sIsNumberRewriting on each
 * load and save. getAccountLists builds the selectable account entries from the registration
 * layer. The two override methods keep a single flag in the NumberRewriting preferences file.
 */
package cz.dorvezo.nrewrite;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public final class NRewritingUtil
{

    public static boolean sIsNumberRewriting = true; //if false it is pattern matching process, otherwise it is number rewriting process
    public static boolean sIsMainAccountSetting = false; //if true it is main setting controller, otherwise it is account setting controller
    public static String sAccountId = null;
    public static NRewriting sNRewritingTempSave = null;

    private NRewritingUtil()
    {

    }

    public static List<ListData> getAccountLists()
    {
        //
        // load accountIds
        //
        int nAccount = 0;
        nAccount = InstanceEx.Registration.getAccountCount();
        // Has one fewer slot than the reported count, so only accounts 0 to count-2 are read; for
        // a count of 3, entries 0 and 1.
        String[] accounts = new String[nAccount - 1];
        for (int i = 0; i < accounts.length; i++)
        {
            accounts[i] = InstanceEx.Registration.getAccount(i).toString();
        }

        if (accounts == null || accounts.length == 0)
        {
            JNI.log3("@@@@ there is not any account!");
            // Returns null, not an empty list, when no ids were read; filtering below can still
            // yield an empty list, so callers must handle both.
            return null;
        }

        JNI.log3("@@@@ accounts.length = " + accounts.length);

        List<ListData> listAccount = new ArrayList<ListData>();
        //
        // Load account list data
        //
        for (int i = 0; i < accounts.length; i++)
        {
            JNI.log3("@@@@ accounts[i] = " + accounts[i]);
            // An entry is skipped when its id string is empty, the account has no settings map, or
            // it is disabled.
            if (accounts[i].equals(""))
            {
                continue;
            }

            Account account = new Account(accounts[i]);
            if (account.mMap == null)
            {
                continue;
            }

            if (account.mDisabled)
            {
                continue;
            }

            //
            // title
            //
            String title = null;
            Node titleNode = account.mMap.get("title");
            if (titleNode != null)
            {
                title = titleNode.getBasicValue();
            }

            if (title == null)
            {
                // Placeholder title for an account that has none.
                title = "???";
            }

            //
            // IncomingDisabled
            //
            String incomingDisabled = null;
            boolean isIncomingDisabled = false;
            Node valueNode = account.mMap.get("incomingDisabled");
            if (valueNode != null)
            {
                incomingDisabled = valueNode.getBasicValue();
            }

            // Only the exact string "1" counts as incoming disabled; a missing value means
            // enabled.
            if (incomingDisabled != null && incomingDisabled.equals("1"))
            {
                isIncomingDisabled = true;
            }

            //
            // is Default para of ListData
            //
            boolean isDefault = false;
            String defaultAccountId = null;
            String accountId = account.mId;
            // Fetched again for each account; an account is default only when both ids are present
            // and equal.
            defaultAccountId = InstanceEx.Registration.getDefaultAccountId();
            if (accountId != null && defaultAccountId != null)
            {
                isDefault = defaultAccountId.equals(accountId);
            }

            boolean gsm = account.isGsm();
            // GSM accounts are listed only while Settings.showGSMAccount is on; other accounts are
            // always listed.
            if (!gsm || Settings.showGSMAccount)
            {
                ListData listData = new ListData(account.mId, isIncomingDisabled, title, isDefault, gsm);
                listAccount.add(listData);
            }
        }
        return listAccount;
    }

    public static boolean isOverrideAlert()
    {
        SharedPreferences sharedPrefs = SoftphoneApplication.sInstance.getSharedPreferences(NRewriting.PREFS_NREWRITING, Context.MODE_PRIVATE);
        String value = sharedPrefs.getString(NRewriting.PREFS_NREWRITING_OVERRIDE_DIAL, "");

        // The flag is stored as "1" or "0"; a missing key reads as "" and therefore as false.
        return value.equals("1");
    }

    public static void saveOverrideAlert(boolean isOverrideAlert)
    {
        SharedPreferences sharedPrefs = SoftphoneApplication.sInstance.getSharedPreferences(NRewriting.PREFS_NREWRITING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(NRewriting.PREFS_NREWRITING_OVERRIDE_DIAL, (isOverrideAlert) ? "1" : "0");

        // commit writes the change synchronously before returning.
        editor.commit();
    }
}
