/*
 * Intercepts links in an embedded WebView that use the custom hkbnsipinfo scheme and turns them
 * into a new account. The "C" query parameter is base64 and DES decoded through JNI, then parsed
 * as XML. Its username gets the same "hk" suffix that BbAccountManagement.saveName adds. The
 * account is created, persistent data is saved, and the hosting activity is finished with a login
 * result. All other URLs go to the default WebViewClient handling. The client is installed as
 * Settings.embededBrowserClient.
 */
package cz.dorvezo.settings;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.MainTabActivity;

class HkbnWebViewClient extends WebViewClient
{
    private static final String HKBNHEADER = "hkbnsipinfo://";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning true tells the WebView that this URL was handled here and must not be loaded.
        boolean retVal = true;

        // Compares the prefix case-sensitively, and the length check keeps substring from throwing
        // on short URLs.
        if ((url.length() >= HKBNHEADER.length() ) && url.substring(0, HKBNHEADER.length()).equals(HKBNHEADER))
        {
            final String iPhone = "<DES_KEY>";
            final Uri uri = Uri.parse(url);
            final String base64 = uri.getQueryParameter("C");
            // When the parameter is missing, only an error is logged, but the activity is still
            // finished below.
            if (base64 == null)
            {
                JNI.log2("error, hkbninfo:// without C parametr");
            } else
            {
                String acc = JNI.base64DesDecode(base64, iPhone, false);
                final Tree t = new Tree();
                // If the decoded text does not parse, it is passed on unchanged to account
                // creation.
                if (t.load(acc))
                {
                   final Tree login = t.getFirstChild("username");
                    if (login != null)
                    {
                        final String str = login.getData();
                        login.setData(str + "hk");
                    }
                    // The tree is serialized before delete is called, so the suffixed username is
                    // kept in acc.
                    acc = t.toString();
                    t.delete();
                }
                // A non-null return is logged as an error. Persistent data is saved in either
                // case.
                final String ret = JNI.createNewAccountFromSimpleXml(acc, true);
                if (ret != null)
                  JNI.log2("error creating account: " + ret);
                Instance2.System.savePersistentData();
            }
            try
            {
                // The cast fails when the WebView's context is not an Activity. That case is only
                // logged and the URL still counts as handled.
                final Activity activity = (Activity) view.getContext();
                activity.setResult(MainTabActivity.RESULT_LOGIN_AFTER_REGISTER);
                activity.finish();
            } catch (ClassCastException e)
            {
                JNI.log2("Error: WebView not in Activity?");
            }
        } else
        {
            retVal = super.shouldOverrideUrlLoading(view, url);
        }
        return retVal;
    }

}
