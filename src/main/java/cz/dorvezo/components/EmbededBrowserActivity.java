/*
 * Hosts a WebView below an optional header that subclasses supply through getHeader, with the
 * whole layout built in code. On a fresh start it loads the intent's data URI; on recreation it
 * restores the WebView state saved in onSaveInstanceState. Load progress drives the window's
 * title-bar progress indicator. mDestroyed stops progress updates once the activity is destroyed.
 */
package cz.dorvezo.components;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;

public class EmbededBrowserActivity extends SoftphoneActivity {
	
	WebView mWebView;
	
	/**
	 * Written in onDestroy and read by the chrome client's progress callback.
	 */
	private boolean mDestroyed = false;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mWebView.saveState(outState);
	}
	
	@Override
	protected void onDestroy() {
		mDestroyed = true;
		super.onDestroy();
	}
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, which happens at the end of
        // this method.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        LinearLayout llMain = new LinearLayout(this);        
        llMain.setOrientation( LinearLayout.VERTICAL );
        
        View header = getHeader();
        if( header != null ) {
	        llMain.addView( header ); 
        }
        
        mWebView = new WebView(this);
        
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSavePassword(false);
        
        // Uses the shared client from Settings when one is set. Otherwise a plain WebViewClient
        // keeps link navigation inside this WebView.
        mWebView.setWebViewClient(Settings.embededBrowserClient == null ? new WebViewClient() : Settings.embededBrowserClient); 
        mWebView.setWebChromeClient( new WebChromeClient(){
                @Override
                public void onProgressChanged(WebView view, int progress) {

					EmbededBrowserActivity parent = (EmbededBrowserActivity)view.getContext();
					if( parent != null && parent.mDestroyed == false ) {
						// Window progress runs from 0 to 10000, so the WebView's 0–100 value is
						// multiplied by 100; for example, 45 becomes 4500.
						setProgress(progress * 100);
					}            	
                }
            });
        
        // With a null data URI nothing is loaded and the WebView stays blank.
        if( savedInstanceState == null ) {	       
	        Uri uri = getIntent().getData();
	        if(uri!=null){
	        	mWebView.loadUrl(uri.toString());
	        }
        } else {
        	mWebView.restoreState(savedInstanceState);
        }


        // Weight 1 makes the WebView fill whatever height the header leaves.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1.0f;        
		
		llMain.addView( mWebView, layoutParams );
		
		setContentView(llMain);
    }
	
	/*
	 * A hook method allowing a custom header above the embedded web browser.
	 */
	protected View getHeader() {
		return null;

	}

}
