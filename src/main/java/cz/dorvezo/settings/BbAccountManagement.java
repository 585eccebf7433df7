/*
 * Adjusts account handling for this build by storing every username with an "hk" suffix and
 * removing it again when values are shown or a title is built. saveValue and loadValue pass every
 * field through unchanged except "username", which they route through saveName and loadName.
 * changeAccountSave derives the account title from the stored username. isUsernameEmpty treats a
 * bare suffix as empty. createAboutScreen lays out a full-screen about view with a logo offset
 * from the top and two version lines. WhitelableSpecificSettings.initSettings installs an instance
 * as Settings.accountManagement.
 */
package cz.dorvezo.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.forms.data.AccountManagement;
import cz.dorvezo.softphone.AboutActivity;

import java.util.Map;

import net.jaldalia.bbphoneapp.R;

class BbAccountManagement extends AccountManagement
{
    public static final String USERNAME = "username";
    public static final String TITLE = "title";

    /**
     * Appends the two-character suffix, so "alice" becomes "alicehk" and an empty name becomes
     * "hk".
     */
    private String saveName(String name)
    {
        return name + "hk";
    }

    /**
     * Removes the last two characters without checking that they are "hk". For example, "alicehk"
     * gives "alice" and "bob12" gives "bob". A value shorter than two characters is returned
     * unchanged.
     */
    private String loadName(String name)
    {
        final int len = name.length();
        return len >= 2 ? name.substring(0, len - 2) : name;
    }

    /**
     * Only the "username" key is changed, by dropping the stored suffix. A null key or value, or
     * any other key, returns value as given.
     */
    @Override
    public String loadValue(String key, String value, View dialog, int fieldIndex)
    {
        if (key != null && value != null)
        {
            if (key.equals(USERNAME)) return loadName(value);
        }
        return value;
    }

    /**
     * Does the reverse of loadValue: only a non-null "username" value gets the suffix, so a saved
     * value loaded again comes back the same.
     */
    @Override
    public String saveValue(String key, String value, int fieldIndex)
    {
        if (key != null && value != null)
        {
            if (key.equals(USERNAME)) return saveName(value);
        }
        return value;
    }

    /**
     * Changes the map in place and always returns null. When there is no username node, the map is
     * left untouched.
     */
    @Override
    public String changeAccountSave(Map<String, Node> accountXml,
            String xmlString, StringBuffer returnTitle)
    {
        final Node username = accountXml.get(USERNAME);
        if (username != null)
        {
            // The title is the stored username minus the suffix: a username "alicehk" puts a title
            // node "alice" into the map, replacing any title already there.
            final Node title = new Node(TITLE, loadName(username.getBasicValue()));
            accountXml.put(TITLE, title);
        }
        return null;
    }

    @Override
    public boolean isUsernameEmpty(String username)
    {
        // A username saved from an empty field is stored as "hk" by saveName, so it must also
        // count as empty.
        return super.isUsernameEmpty(username) || username.equals("hk");
    }

    @Override
    public void createAboutScreen(AboutActivity a)
    {
        // Android accepts requestWindowFeature only before content is set, so both window settings
        // come before setContentView.
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
        a.setContentView(R.layout.about);

        Display d = a.getWindowManager().getDefaultDisplay();
        final int height = d.getHeight();

        ImageView imView = (ImageView)a.findViewById(R.id.TwoBlogo);
        LinearLayout.LayoutParams p =
           new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Places the logo about one fifth of the way down the screen using integer division. For a
        // height of 1920, the margin is 1920/4 - 1920/18 = 480 - 106 = 374 pixels.
        p.setMargins(0, height/4 - height/18, 0, 0);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        imView.setLayoutParams(p);

        a.getResources().getInteger(R.integer.version);

        final String thisPackage = a.getPackageName();
        final PackageManager mgr = a.getPackageManager();
        // Stays empty when the package lookup throws, so the version line is still formatted, just
        // without a version.
        String versionName = "";
        try
        {
            final PackageInfo info = mgr.getPackageInfo(thisPackage, 0);
            versionName = info.versionName;
        } catch (NameNotFoundException e)
        {
        }

        // The version string resource is used as a format pattern that receives versionName.
        final String versionLine = String.format(a.getText(R.string.version).toString(), versionName);
        a.setTextViewString(R.id.about_line1, versionLine);

        // The second line shows the device's Android release string.
        final String androidLine = String.format(a.getText(R.string.version_android).toString(), Build.VERSION.RELEASE);
        a.setTextViewString(R.id.about_line2, androidLine);
    }
}
