/*
 * A button that opens a web page when clicked. Its URL comes from the constructor, the XML url
 * attribute, or setUrl, and is read at click time. On click, the onOpenWeb hook runs first, then
 * Settings.accountManagement may rewrite the URL or return null to cancel. The page opens either
 * through a plain ACTION_VIEW intent that the system resolves, or in EmbededBrowserActivity.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.R;

public class OpenWebButton extends Button {
	private String mURL;
	/**
	 * false by default, so pages open in the embedded browser unless setNative(true) is called.
	 */
	private boolean mOpenNative = false;
	
    public OpenWebButton(Context context) {
        super(context);
        // An empty string rather than null, so clicks still go through the hook and the rewrite
        // step.
        init("");
    }
    
    public OpenWebButton(Context context, String url) {
        super(context);
        init(url);
    }

    public OpenWebButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.OpenWebButton);
        // If the url attribute is absent the URL is null and clicks do nothing.
        String url = a.getString(R.styleable.OpenWebButton_url);
        a.recycle();
        init(url);
    }

    private void init(String url) {
        mURL = url;
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onOpenWeb runs whenever a URL is set, even if the rewrite below then returns
                // null and nothing opens.
                if(mURL != null ) {
                    ((OpenWebButton)v).onOpenWeb();
                	String url = Settings.accountManagement.changeOpenWebButtonUrl( OpenWebButton.this, mURL );
                	if( url != null ) {
	                    Intent i;
	                    // Native mode sends an implicit intent. Otherwise the intent is explicit,
	                    // and EmbededBrowserActivity loads its data URI in onCreate.
	                    if( mOpenNative ) {
	                    	i = new Intent(Intent.ACTION_VIEW);
	                    	i.setData( Uri.parse(url) );
	                    } else {
		                    i = new Intent();
		                    i.setAction(Intent.ACTION_VIEW);
		                    i.setData(Uri.parse(url));
		                    i.setClass(getContext(), EmbededBrowserActivity.class);
	                    }
	                    getContext().startActivity(i);
                	}
                }
                
            }
        });
    }
    
    public void setUrl( String url ) {
    	mURL = url;
    }
    
    protected void onOpenWeb() {
    }
    
    public void setNative( boolean open ) {
    	mOpenNative = open;
    }
}
