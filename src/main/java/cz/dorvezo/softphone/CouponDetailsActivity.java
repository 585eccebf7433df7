/*
 * Shows one addon's title, description and locked/unlocked state, all taken from intent extras,
 * and lets the user redeem a coupon code. While locked, the buy button opens the code-entry
 * dialog. Its Activate button posts the device id, app id, coupon id and code to a licensing
 * endpoint. The first three characters of the reply are read as a status: 200 enables the addon
 * natively, stores the G729ENABLED flag and unlocks the GUI; 404 and 410 open their own dialogs; a
 * non-200 HTTP code, a short reply or a non-numeric reply opens the unknown-error dialog. onResume
 * re-reads the stored flag, and all dialogs are built in onCreateDialog from the integer ids.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;

public class CouponDetailsActivity extends SoftphoneActivity
{
    /**
     * The preferences file name; the success path writes it and onResume reads it.
     */
    public static final String ADDONPREFS = "G729PREFS";
    /**
     * Key set to true only by a 200 coupon reply; onResume reads it with default false.
     */
    public static final String G729ENABLED = "G729ENABLED";    
    public static final String ZRTPENABLED = "ZRTPENABLED";    

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; they must stay distinct.
     */
    private static final int DIALOG_ENTER_CODE = 1;
    private static final int DIALOG_INVALID_CODE = 2;
    private static final int DIALOG_OK_CODE = 3;
    private static final int DIALOG_CODE_USED = 4;
    private static final int DIALOG_UNKNOWN_ERROR = 5;
    
    /**
     * Hides the purchase row and swaps the icon to unlocked; it runs from onResume when the stored
     * flag is true and again right after a successful activation.
     */
    private void enableInGui()
    {
        LinearLayout ll = (LinearLayout)findViewById(R.id.coupondetails_buy_layout);
        ll.setVisibility(View.GONE);
        ImageView enabledImg = (ImageView)findViewById(R.id.coupondetails_enabled);
        enabledImg.setImageResource(R.drawable.unlocked);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = getSharedPreferences(ADDONPREFS, 0);
        boolean enabled = prefs.getBoolean(G729ENABLED, false);

        // This step only unlocks; a false flag does not relock a screen that the ENABLED extra
        // already showed as unlocked.
        if( enabled )
            enableInGui();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupondetails);
        
        TextView title = (TextView)findViewById(R.id.coupondetails_title);
        TextView description = (TextView)findViewById(R.id.coupondetails_description);
        ImageView enabled = (ImageView)findViewById(R.id.coupondetails_enabled);
        
        Bundle b = getIntent().getExtras();
        // A missing ENABLED extra reads as false, so the screen starts locked.
        final boolean bEnabled = b.getBoolean("ENABLED", false);
        enabled.setImageResource(bEnabled?R.drawable.unlocked : R.drawable.locked);
        title.setText(b.getString("TITLE"));
        description.setText(b.getString("DESCRIPTION"));
        
        LinearLayout buyLayout = (LinearLayout)findViewById(R.id.coupondetails_buy_layout);
        // When enabled the buy row is hidden; otherwise the buy button is wired below. The two
        // conditions are exact complements.
        if( bEnabled )
            buyLayout.setVisibility(View.GONE);
        Button buy = (Button)findViewById(R.id.coupondetails_buy_android);
        if( !bEnabled )
        {
            buy.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showDialog(DIALOG_ENTER_CODE);
                }
            });
        }

        // The request button is made visible and wired only when this flag is set; otherwise it
        // keeps the visibility the layout gives it.
        if( Settings.requestCoupon )
        {
            Button request = (Button)findViewById(R.id.coupondetails_request);
            request.setVisibility(View.VISIBLE);
            request.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Settings.accountManagement.couponRequest(CouponDetailsActivity.this);
                }
            });            
        }
    }
    
    /**
     * By Android's managed-dialog rules this runs only the first time each id is shown; later
     * showDialog calls reuse the same Dialog, so the code-entry field keeps the previous text.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch( id )
        {
            case DIALOG_ENTER_CODE:
            {
                // Declared final so the Activate handler can read what the user typed.
                final EditText e = new EditText(this);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.coupon_code))
                        .setMessage(getResources().getString(R.string.enter_coupon_code))
                        .setView(e)
                        .setPositiveButton(getResources().getString(R.string.activate), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Form body of four fields joined with '&', e.g.
                                    // device=D&app=A&item=I&code=1234 for a typed code 1234.
                                    String params = "device=" + Instance.getUniqueId() + 
                                    "&app=" + JNI.getApplicationId() + 
                                    "&item=" + Settings.couponId + 
                                    "&code=" + e.getText().toString();
                                    
                                    JNI.postHttps("https://licensing.example/api/code/check", params, new HttpsCallback(){
                                        @Override
                                        public void onResponse(int httpCode, String response)
                                        {
                                            // The status comes from the first three characters, so
                                            // the reply needs HTTP 200 and a length of at least 3;
                                            // e.g. body "410 used" gives status 410, while body
                                            // "OK" or HTTP 503 goes to the unknown-error dialog.
                                            if( (httpCode == 200) && (response.length() >= 3) )
                                            {
                                                String codestr = response.substring(0, 3);
                                                try
                                                {
                                                    int code = Integer.parseInt(codestr);
                                                    
                                                    // A numeric status with no case here, e.g. 500,
                                                    // shows no dialog and leaves the screen unchanged.
                                                    switch( code )
                                                    {
                                                        case 200:
                                                            // The addon is enabled natively first; the flag is
                                                            // then committed so that later onResume calls unlock
                                                            // the GUI.
                                                            JNI.setAddonEnabled(JNI.getG729AddonId(), true);                                                            
                                                            SharedPreferences prefs = getSharedPreferences(ADDONPREFS, 0);
                                                            SharedPreferences.Editor edit = prefs.edit();
                                                            edit.putBoolean(G729ENABLED, true);
                                                            edit.commit();
                                                            // The success dialog is shown before the row is
                                                            // hidden; both happen within the same callback.
                                                            showDialog(DIALOG_OK_CODE);
                                                            enableInGui();
                                                            break;
                                                        case 404:
                                                            showDialog(DIALOG_INVALID_CODE);
                                                            break;
                                                        case 410:
                                                            showDialog(DIALOG_CODE_USED);
                                                            break;
                                                    }                                                    
                                                }
                                                catch( NumberFormatException exc )
                                                {
                                                    // A non-numeric prefix, e.g. a reply starting "ERR",
                                                    // lands here.
                                                    showDialog(DIALOG_UNKNOWN_ERROR);
                                                }
                                            }
                                            else
                                                showDialog(DIALOG_UNKNOWN_ERROR);
                                        }                                        
                                    });
                                }
                            }
                            )
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // nothing to do in this case
                            }
                        })
                        .create();
            }
            // The break sits after the braced case block, so the code-entry case does not fall
            // into DIALOG_INVALID_CODE.
            break;
            
            case DIALOG_INVALID_CODE:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.invalid_coupon_code))
                        .setMessage(getResources().getString(R.string.invalid_coupon_code))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
                            {
                                public void onClick( DialogInterface dialog, int whichButton ) {}
                            })
                        .create();
                break;

            case DIALOG_OK_CODE:
                dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.coupon_activated))
                .setMessage(getResources().getString(R.string.coupon_activated))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
                    {
                        public void onClick( DialogInterface dialog, int whichButton ) {}
                    })
                .create();
                break;
                
            case DIALOG_CODE_USED:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.coupon_in_use))
                    .setMessage(getResources().getString(R.string.coupon_in_use))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
                        {
                            public void onClick( DialogInterface dialog, int whichButton ) {}
                        })
                    .create();
                    break;            
            
            case DIALOG_UNKNOWN_ERROR:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.unknown_error))
                    .setMessage(getResources().getString(R.string.unknown_error))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
                        {
                            public void onClick( DialogInterface dialog, int whichButton ) {}
                        })
                    .create();
                    break;
            
            default:
                // Any id not listed here is handled by the base class.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
}
