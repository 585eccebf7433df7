/*
 * Shows the native SIP log in a scrolling WebView and offers ways to clear, copy, post, save or
 * Bluetooth-send it. The log is HTML-escaped once in onCreate, and the picture listener keeps the
 * view scrolled toward the newest text. Menu items and buttons open numbered managed dialogs built
 * in onCreateDialog. The send dialog posts through JNI and answers asynchronously with a result
 * dialog. The jump item starts SipLogJumperDialog with the scroll size and offset, and
 * onActivityResult scrolls to the position it returns. sBluetooth is read in onCreate and controls
 * the Bluetooth menu item and dialog.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import cz.dorvezo.components.ScrollableWebView;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SipLogActivity extends SoftphoneActivity 
{
	/**
	 * MIME type used for both loading and clearing the WebView content.
	 */
	private static final String TEXT_HTML = "text/html";
	private static final int SEND_DIALOG = 1;
	private static final int SAVE_DIALOG = 2;
	private static final int POST_OK_DIALOG = 3;
	private static final int POST_ERROR_DIALOG = 4;
	private static final int BLUETOOTH_DIALOG = 5;
	ScrollableWebView mLog;


	/**
	 * Static, so it is shared by all instances of this activity. It stays null on devices without
	 * a Bluetooth adapter, which hides the Bluetooth menu item.
	 */
	private static BluetoothAdapter sBluetooth = null;
	/**
	 * Maps bonded device names to addresses. Built while the Bluetooth dialog is created.
	 */
	private static Map<String, String> sBluetoothDevices = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.sip_log);
        
        mLog = (ScrollableWebView)findViewById(R.id.sip_log_log);
        
        // "&" is replaced before "<" and ">", so the entities produced by those later replacements
        // are not escaped a second time.
        String text = Instance.Log.getLog();
        // Escape HTML special characters and turn new lines into line breaks
        text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
        mLog.loadDataWithBaseURL(null, text, TEXT_HTML, "utf-8", null);
        
        // Hook into Clear button
        Button clear = (Button) findViewById(R.id.sip_log_clear);
        
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Clears both the view and the native log. Copy All and later screens therefore no
            	// longer see the old entries.
            	mLog.loadData("", TEXT_HTML, "utf-8");
            	Instance.Log.clearLog();
            }
        });
        
        // Hook into Send button
        Button send = (Button) findViewById(R.id.sip_log_send_to_dorvezo);
        
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog(SEND_DIALOG);
            }
        });
        
        if (Settings.hideSipLogSendToDorvezo)
        {
            send.setVisibility(View.GONE);        	
        }
        
        // Hook into Copy All button
        Button copy = (Button) findViewById(R.id.sip_log_copy_all);
        
        copy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
            	// Copies the raw native log, not the escaped HTML shown in the view.
            	cm.setText(Instance.Log.getLog());
	        }
        });
        
        mLog.setPictureListener(new WebView.PictureListener(){
			public void onNewPicture(WebView view, Picture picture) {
				// Each time the WebView draws new content it pages down to the end, keeping the
				// latest log lines in view.
				mLog.pageDown(true);
			}
        });
        
        sBluetooth = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Builds each dialog the first time its id is shown. Android reuses managed dialogs, so text
	 * typed into an edit field and the Bluetooth device list persist on later showings.
	 */
	protected Dialog onCreateDialog(int id) 
	{
		Dialog result;
		
		switch(id)
		{
			case SEND_DIALOG:
			{
				final EditText edSend = new EditText(this);
				edSend.setText("");
				result = new AlertDialog.Builder(SipLogActivity.this)
					.setTitle(getResources().getString(R.string.description))
		    		.setMessage(getResources().getString(R.string.please_enter_description))
		    		.setPositiveButton(getResources().getString(R.string.send), 
		    				new DialogInterface.OnClickListener() 
		    		{
				    	public void onClick(DialogInterface dialog, int whichButton) 
				    	{
				    		String title = edSend.getText().toString();
				    		
				    		// postSipLog returning false means the request was not started, and
				    		// the error dialog is shown at once. Otherwise the callback shows the
				    		// OK dialog for HTTP 200 and the error dialog for any other code. It
				    		// skips both when the activity is finishing, since a dialog cannot be
				    		// shown on a closing activity.
				    		boolean posted = JNI.postSipLog(Settings.SIP_LOG_URL, title, new HttpsCallback()
				    		{
				                public void onResponse(int httpCode, String response)
				                {
				                	if (!isFinishing())
				                	{
					                	showDialog(httpCode == 200 ? POST_OK_DIALOG : POST_ERROR_DIALOG);
				                	}
				                }
				    		});

				            if (!posted)
				            	showDialog(POST_ERROR_DIALOG);
				    	}
				})		    	
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
			    	{
		    			// Nothing to do
		    		}
		    	})
		    	.setView(edSend)
		    	.create();
		    	break;
			}
			
			case SAVE_DIALOG:
			{
				final EditText edSave = new EditText(this);
				// Prefills a default path. The native layer writes the log to whatever path the
				// user confirms.
				edSave.setText("/sdcard/siplog.txt");

				result = new AlertDialog.Builder(SipLogActivity.this)
					.setTitle(getResources().getString(R.string.save))
		    		.setMessage(getResources().getString(R.string.please_enter_filename))
		    		.setPositiveButton(getResources().getString(R.string.save), 
		    				new DialogInterface.OnClickListener() 
		    		{
				    	public void onClick(DialogInterface dialog, int whichButton) 
				    	{
				    		String filename = edSave.getText().toString();

				    		JNI.saveSipLog(filename);
				    	}
		    	})		    	
		    	.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
			    	{
		    			// Nothing to do
		    		}
		    	})
		    	.setView(edSave)
		    	.create();
				break;
			}
			
			case POST_OK_DIALOG:
			{
				result = new AlertDialog.Builder(SipLogActivity.this)
				.setTitle(getResources().getString(R.string.result_two_hundred))
		    	.setMessage(getResources().getText(R.string.please_also_send))
		    	.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) 
		    		{
		    			// Nothing to do
		    		}
		    	})
		    	.create();
		    	break;
			}
			
			case POST_ERROR_DIALOG:
			{
				result = new AlertDialog.Builder(SipLogActivity.this)
					.setTitle(R.string.error)
		    		.setMessage(R.string.post_log_failed)
		    		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) 
		    			{
		    				// Nothing to do
		    			}
		    		})
		    		.create();
				break;
			}
			
			case BLUETOOTH_DIALOG:
			{
				// Device names are map keys, so two bonded devices with the same name collapse to
				// one entry, keeping the later address.
				sBluetoothDevices = new HashMap<String, String>();
				Set<BluetoothDevice> bds = sBluetooth.getBondedDevices();
				for (BluetoothDevice bd : bds)
					sBluetoothDevices.put(bd.getName(), bd.getAddress());
				
				if (sBluetoothDevices.isEmpty()) 
				{		        	
					result = new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.select_bluetooth_device))
					    .setTitle(R.string.no_bluetooth_device)
					    .setNegativeButton(R.string.ok, null)
					    .create();
				}
				else 
				{
			        result = new AlertDialog.Builder(this)
			            .setTitle(getResources().getString(R.string.select_bluetooth_device))
			            .setItems(sBluetoothDevices.keySet().toArray(new String[0]), 
			            		new DialogInterface.OnClickListener() 
			            {
			                public void onClick(DialogInterface dialog, int item) 
			                {
			                	// Create cache file
			                	String fileName = Softphone.context.getCacheDir() + "/sip.log";
								JNI.saveSipLog(fileName);
								
								// Save to bluetooth
			                	ContentValues v = new ContentValues();
			                	Uri uri = Uri.fromFile(new File(fileName));
			                	v.put("uri", uri.toString());
			                	v.put("mimetype", "text/plain");
			                	// keySet and values of the same unchanged HashMap iterate in the
			                	// same order, so the clicked name's index also selects its
			                	// address.
			                	v.put("destination", (String) sBluetoothDevices.values().toArray()[item]);
			                	v.put("direction", 0);
			                	v.put("timestamp", System.currentTimeMillis());
			                	// Queues the transfer by inserting a record into the Bluetooth OPP
			                	// content provider, using its uri, mimetype, destination,
			                	// direction and timestamp columns.
			                	getContentResolver().insert(Uri.parse("content://com.android.bluetooth.opp/btopp"), v);
			                }
			            })
			            .create();
				}				
				break;
			}
			
			default: result = super.onCreateDialog(id);
		}
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Clearing first keeps repeated calls from adding duplicate items.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sip_log_menu, menu);
		
		if (sBluetooth == null) 
			menu.findItem(R.id.menu_sip_log_bluetooth).setVisible(false);
		
        // The search item is hidden below Honeycomb.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            menu.findItem(R.id.menu_sip_log_search).setVisible(false);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Runs each time the menu opens, so the item follows the adapter's current on/off state
		// and its title explains why it is disabled.
		if (sBluetooth != null)
		{
			MenuItem i = menu.findItem(R.id.menu_sip_log_bluetooth);
			i.setEnabled(sBluetooth.isEnabled());		
			i.setTitle(i.isEnabled() ? R.string.send_over_bluetooth : R.string.bluetooth_disabled);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result;
		final int itemId = item.getItemId();
		if (itemId == R.id.menu_sip_log_jump_to) 
		{
			result = true;
			Intent i = new Intent(this, SipLogJumperDialog.class);
			// The jumper receives the WebView's vertical scroll range and offset as its seek bar
			// maximum and start position.
			i.putExtra(SipLogJumperDialog.INTENT_EXTRA_ALL_CHARACTERS, mLog.getVScrollSize());
			i.putExtra(SipLogJumperDialog.INTENT_EXTRA_POS_CHARACTERS, mLog.getVScrollOffset());
			startActivityForResult(i, 0);
		}
		else if (itemId == R.id.menu_sip_log_save) 
		{
			result = true;
			showDialog(SAVE_DIALOG);
		} 
		else if (itemId == R.id.menu_sip_log_search) 
		{
			// The result of showFindDialog becomes the handled flag.
			result = mLog.showFindDialog(null, true);
		} 
		else if (itemId == R.id.menu_sip_log_bluetooth) 
		{
			result = true;
			showDialog(BLUETOOTH_DIALOG);
		} 
		else 
		{
			result = false;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (data != null)
		{
			// The jumper always returns a position, and -1 covers a missing extra. The position is
			// used directly as a vertical pixel offset.
			int pos = data.getExtras().getInt(SipLogJumperDialog.INTENT_EXTRA_POS_CHARACTERS, -1);
			if (pos >= 0)
				mLog.scrollTo(0, pos);
		};
	}
}
