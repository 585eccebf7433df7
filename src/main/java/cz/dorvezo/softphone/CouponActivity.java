/*
 * A coupons screen with one G.729 button. Tapping it opens CouponDetailsActivity and passes the
 * extras ENABLED, TITLE, NAME and DESCRIPTION; the details screen reads ENABLED, TITLE and
 * DESCRIPTION.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SoftphoneActivity;

public class CouponActivity extends SoftphoneActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.coupons );

        Button g729 = (Button)findViewById(R.id.coupons_g729);
        g729.setOnClickListener(new View.OnClickListener()
        {
            public void onClick( View v )
            {
                // The addon id comes from the native layer and serves both as the state query key
                // and as the NAME extra.
                String addon = JNI.getG729AddonId();
                
                Intent i = new Intent();
                i.setClass(CouponActivity.this, CouponDetailsActivity.class);
                // The state is queried at click time, so each opening of the details screen shows
                // the current addon state.
                i.putExtra("ENABLED", JNI.isAddonEnabled(addon));
                i.putExtra("TITLE", getResources().getString(R.string.g729).toString());
                i.putExtra("NAME", addon);
                i.putExtra("DESCRIPTION", getResources().getString(R.string.g729_description).toString());
                
                startActivity(i);        
            }       
        });      
    }
}
