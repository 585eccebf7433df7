/*
 * Lists the SIP accounts in two stacked tables, enabled and disabled, rebuilding the rows from
 * ListData each time the screen resumes. Each row shows a default marker, the title, an incoming
 * marker and, except for GSM entries, an edit button that opens the account form. Tapping an
 * enabled non-GSM row makes it the default account, notifies the application and redraws both
 * tables through fillTables. The add button runs createProvidersActivity, which shows a limit
 * error, the white-label account dialog or the provider list. Launching with the
 * CreateProvidersActivity extra runs that same add flow once during onCreate.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.forms.gui.FormActivityBase;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SipAccountsActivity extends SoftphoneActivity
{
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_ERROR_NEW_ACCOUNT = 1;
    LinearLayout mEnabledList;
    LinearLayout mDisabledList;
    Button mAddButton;
    
    private LayoutParams wrapWrap()
    {
    	return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    private LayoutParams wrapFill()
    {
    	return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
    }
    
    /**
     * Builds one account row as a horizontal LinearLayout. The GSM flag removes both the click
     * handler and the edit button. enabledAccount decides whether the default and incoming markers
     * may appear and is forwarded to the form as INTENT_EXTRA_MENU_ENABLED.
     */
    private LinearLayout rowFromData(final ListData data, final boolean enabledAccount)
    {
    	LinearLayout row = new LinearLayout(this);
    	row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(getResources().getColor(R.color.sip_account_list_row_background));
        
    	ImageView leftImage = new ImageView(this);
		// The left slot is always added with a fixed width of 22 pixels, even when it holds the
		// empty image, so titles line up across rows.
		leftImage.setImageResource(data.mDef && enabledAccount ? R.drawable.grayout : R.drawable.empty);
		LayoutParams leftImageLayout = wrapWrap();
		leftImageLayout.leftMargin = 10;
		leftImageLayout.width = 22;
		row.addView(leftImage, leftImageLayout);

		TextView text = new TextView(this);
		text.setTypeface(text.getTypeface(), Typeface.BOLD);
		text.setFocusable(true);
		text.setText(data.mTitle);
		LayoutParams textLayout = wrapWrap();
		textLayout.gravity = Gravity.LEFT;
		textLayout.leftMargin = 10;
		
		if (enabledAccount && !data.mGSM)
		{
			// IndexClickListener carries the row's account id in mId, so each anonymous listener
			// acts on its own account rather than on the loop's last one.
			row.setOnClickListener(new IndexClickListener(data.mId) {
				
				public void onClick(View v) {
					InstanceEx.Registration.setDefaultAccountId(mId);
					SoftphoneApplication.sInstance.onRegistrationStateChanged();
					// Redrawing moves the default marker to the newly chosen row.
					fillTables();
				}
			});
		}

		LinearLayout textWrapper = new LinearLayout(this);
		textWrapper.addView(text, textLayout);
		LayoutParams textWrapperLayout = wrapWrap();
		// Weight 1 lets the title wrapper absorb the spare width, pushing the incoming marker and
		// the edit button to the right edge.
		textWrapperLayout.weight = 1;
		row.addView(textWrapper, textWrapperLayout);
		
		ImageView rightImage = new ImageView(this);
		rightImage.setImageResource(enabledAccount && !data.mIncomingDisabled ? R.drawable.grayin : R.drawable.empty);
		LayoutParams rightImageLayout = wrapFill();
		rightImageLayout.gravity = Gravity.RIGHT;
		rightImageLayout.rightMargin = 10;
		LayoutParams rightImageLayoutIn = wrapFill();
		rightImageLayoutIn.gravity = Gravity.CENTER_VERTICAL;
		LinearLayout rightWrapper = new LinearLayout(this);
		rightWrapper.setOrientation(LinearLayout.VERTICAL);
		rightWrapper.addView(rightImage, rightImageLayoutIn);
		row.addView(rightWrapper, rightImageLayout);
		
		if (!data.mGSM)
		{
			ImageButton button = new ImageButton(this);
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The button is 48 density-independent pixels square, converted to pixels: at density
			// 1.5 it is 72 by 72.
			button.setLayoutParams(new ViewGroup.LayoutParams((int)(48.0f*metrics.density), (int)(48.0f*metrics.density)));
			button.setScaleType(ScaleType.CENTER_INSIDE);
			button.setImageResource(R.drawable.edit);
			button.setOnClickListener(new IndexClickListener(data.mId) {
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(SipAccountsActivity.this, Settings.formActivity);
					// White-label builds edit the account through the fixed template form with
					// provider index 0. Other builds prefer a plist generated natively for this id
					// and fall back to editaccount.plist when the native call returns null.
					if (Settings.whitelabel)
					{
						i.putExtra("INTENT_EXTRA_PATH", "accounttemplate.plist");
						i.putExtra("INTENT_EXTRA_EDIT_ONLY", true);
						i.putExtra("INTENT_EXTRA_ID", mId);
						i.putExtra("INTENT_EXTRA_PROVIDER_INDEX", 0);
						i.putExtra("INTENT_EXTRA_PLIST_FILE", false);
						i.putExtra("INTENT_EXTRA_MENU_ENABLED", enabledAccount);
						FormActivityBase.requestClear();
					}
					else
					{
						String generatedPlist = JNI.createEditPlist(mId);
						if (generatedPlist == null)
						{
							i.putExtra("INTENT_EXTRA_PATH", "editaccount.plist");
						}
						else
						{
							i.putExtra("INTENT_EXTRA_DATA", generatedPlist);
						}
						i.putExtra("INTENT_EXTRA_PLIST_FILE", true);
						i.putExtra("INTENT_EXTRA_ID", mId);
						i.putExtra("INTENT_EXTRA_MENU_ENABLED", enabledAccount);
					}
					FormActivityBase.requestClear();
					startActivity(i);
				}
			});
			row.addView(button);
		}
		
		return row;
    }
    
    /**
     * Reused buffers that ListData.fillLists refills on every fillTables call.
     */
    private List<ListData> mEnabled = new ArrayList<ListData>();
    private List<ListData> mDisabled = new ArrayList<ListData>();
    
    /**
     * Rebuilds both tables from current account data and counts the non-GSM accounts across both
     * lists to enforce the account limit.
     */
    private void fillTables()
    {
    	ListData.fillLists(mEnabled, mDisabled);
    	
    	// Old rows are removed first, so repeated calls on each resume do not stack duplicate
    	// rows.
    	mEnabledList.removeAllViews();
    	mDisabledList.removeAllViews();

    	Iterator<ListData> iterator =mEnabled.iterator();
    	
    	// One LayoutParams object is shared by every row: full width, 1 pixel gap below each row.
    	LayoutParams rowLayout = wrapWrap();
		rowLayout.bottomMargin = 1;
		rowLayout.width = LayoutParams.FILL_PARENT;
		int height = (int) this.getResources().getDimension(R.dimen.sipAcountLineHeight);
		// A dimension of 0 keeps the row height at wrap content.
		if(height != 0)
			rowLayout.height = height;
		int nonGSMCount=0;

		//Display enabled providers
		while (iterator.hasNext())
        {
            ListData data = iterator.next();
            if(!data.mGSM)
            	nonGSMCount++;
            LinearLayout enabledRow = rowFromData(data, true);
            mEnabledList.addView(enabledRow, rowLayout); 
        }
    	iterator =mDisabled.iterator();
    	
    	//Display disabled providers
    	while (iterator.hasNext())
        {
    		ListData data = iterator.next();
            if(!data.mGSM)
            	nonGSMCount++;
            LinearLayout disabledRow = rowFromData(data, false);
            mDisabledList.addView(disabledRow, rowLayout); 
        }
    	
    	//If maximum is exceeded, disable "Add Account" button
    	if(Settings.whitelabel)
    		mAddButton.setEnabled(Settings.accountManagement.getMaxAccountCount() <= 0 || nonGSMCount <= Settings.accountManagement.getMaxAccountCount());
    }

	private void createProvidersActivity() 
	{
		Intent i = new Intent();
		int maxAccounts = Settings.accountManagement.getMaxAccountCount();
		// -1 disables the check. Otherwise, with a maximum of 3 the error dialog appears when the
		// registration layer reports 4 accounts. The Intent built above is used only in the
		// provider-list branch.
		if(maxAccounts != -1 && maxAccounts == InstanceEx.Registration.getAccountCount() - 1)
			showDialog(DIALOG_ERROR_NEW_ACCOUNT);
		else if(Settings.whitelabel)
		{
			Util.startWhitelableAccountDialog(this, true);
		}
		else
		{
			i.setClass(SipAccountsActivity.this, ProviderListActivity.class);
			startActivity(i);
		}
	}
    
    public void onResume()
    {
    	super.onResume();
    	// Refreshing here picks up accounts added, edited or removed in the form and provider
    	// screens on return.
    	fillTables();
    }
    
    /**
     * Called by Activity.showDialog. The error dialog's OK listener does nothing beyond the
     * dismissal AlertDialog performs itself.
     */
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog result;
    	switch(id)
    	{
    		case DIALOG_ERROR_NEW_ACCOUNT:
	    		result = new AlertDialog.Builder(SipAccountsActivity.this)
				.setTitle(getResources().getString(R.string.error))
		    	.setMessage(getResources().getString(R.string.can_not_create_account))
		    	.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int whichButton) {
			        	}
		           })
		           .create();
			    	   break; 
    		default:
    			result = super.onCreateDialog(id);
    		   break;
    	}
    	return result;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
    	
        setContentView(R.layout.sip_accounts);
        
        // Hides both the icon legend table and its caption when the legend setting is off.
        if(Settings.showSipAccountsListLegend == false)
        {
        	View table = findViewById(R.id.sip_accounts_icon_legend_table);
        	View text = findViewById(R.id.sip_accounts_icon_legend_text);
        	table.setVisibility(View.GONE);
        	text.setVisibility(View.GONE);
        }
        
        mEnabledList = (LinearLayout)findViewById(R.id.sip_accounts_enabled);
        mDisabledList = (LinearLayout)findViewById(R.id.sip_accounts_disabled);
        mAddButton = (Button)findViewById(R.id.sip_accounts_add_new);
        mAddButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				SipAccountsActivity.this.createProvidersActivity();
			}
		});
        
        Intent myIntent = getIntent(); // gets the previously created intent
        boolean createProvidersActivity = myIntent.getBooleanExtra("CreateProvidersActivity", false);
        if(createProvidersActivity)
        {
        	// The extra is removed from the activity's intent, so later reads of that intent
        	// return false.
        	myIntent.removeExtra("CreateProvidersActivity");
        	createProvidersActivity();
        }
    }
}
