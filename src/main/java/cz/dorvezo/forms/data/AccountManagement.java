package cz.dorvezo.forms.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.method.DialerKeyListener;
import android.text.method.KeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.components.SizeChanger;
import cz.dorvezo.forms.gui.FormElementGuiBase;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.AboutActivity;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.PreferencesActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class for account handling in whitelabel version
 */
public class AccountManagement
{
	/**
	 * Change the content of EditText before saving to account
	 * @param key The xml tag of EditText
	 * @param item The input text of EditText
	 * @param indexInAccount Index of account. -1 is the account used to start new account
	 * @return
	 */
	public String saveValue(String key, String item, int indexInAccount)
	{
		return item;
	}

	/**
	 * Change the content of EditText loaded from account
	 * @param tag 	The xml tag of EditText input item
	 * @param item 	The account value of EditText
	 * @param formHandler View of the form for more info
	 * @param indexInAccount Index of account. -1 is the account used to start new account
	 * @return
	 */
	public String loadValue(String tag, String item, View formHandler, int indexInAccount)
	{
		return item;
	}
	
	/**
	 * Edit the account value when some value has been changed (called from AccountForm)
	 * @param values Edited account fields
	 * @param uri
	 * @param note
	 * @return May return an alert message
	 */
	public String changeAccountSave(Map<String, Node> values, String uri, StringBuffer note)
	{
		return null;
	}
	
	/**
	 * Get the number of accounts allowed
	 * @return -1 for unlimited 
	 */
	public int getMaxAccountCount()
	{
		// Whitelabel builds allow one account; -1 means no limit.
		return Settings.whitelabel ? 1 : -1;
	}
	
	/** 
	 * Determines whether user can switch between or add multiple accounts in the app. 
	 */
	public boolean allowSwitchAccounts()
	{
		// Only a limit of exactly 1 blocks switching; unlimited (-1) allows it.
		return getMaxAccountCount() != 1;
	}
	
	/**
	 * Get actual account balance
	 */
	public String getBalance(String account)
	{
		Balance.Record r = InstanceEx.Registration.getBalance(account);
		// Null when the registration has no balance record.
		return r != null ? r.balanceString : null;
	}
	
	/**
	 * Get the balance for calling window
	 * @param account Account used
	 * @param number number dialed
	 * @param callback callback called after rate info received
	 * @param rateCache can be null
	 * @return
	 */
	public String getInCallBalance(String account, String number, RateCache.RateQueryCallback callback, RateCache rateCache)
	{
		// By default number, callback and rateCache are ignored and the plain balance is shown.
		return getBalance(account);
	}
	
	/**
	 * Called when contact button is clicked in the calling window
	 */
	public void handleContactButton(SoftphoneActivity soft)
	{
	}	
	
	public interface RateCallback
	{
		public void onRate(String account, String number);
	}
	
	/**
	 * Called to get the rate for number which is calling from callactivity
	 * @param destination The destination number
	 * @param callback callback called after rate info received
	 * @return true if call to callback delayed
	 */
	public boolean getNumberRate(String destination, RateCallback callback)
	{
		// Returning false means the callback is never invoked by default.
		return false;
	}
	
	/**
	 * Use when need change the input string before formatting it
	 */
	public String changeStringBeforeFormatting(String number)
	{
		return number;
	}
	
	/**
	 * Change the text for form button "Open web"
	 * @param openWebButton
	 * @param text
	 * @return Null to hide button 
	 */
	public String changeOpenWebButtonUrl(View openWebButton, String text)
	{
		return text;
	}
	
	/**
	 * Hook for coupon request
	 */
	public void couponRequest(Context context)
	{
	}
	
	/**
	 * Hook for special layout of buttons
	 */
	public void adaptImageButton(View extraButton, View dialButton)
	{		
	}
	
	/**
	 * Adds the description and the EditText to the form row
	 */
	public void addEditTextToForm(TableRow row, EditText editText, TextView textView)
	{
		// The label gets a 5 px right margin.
		TableRow.LayoutParams lpt = new TableRow.LayoutParams();
		lpt.rightMargin=5;
		row.addView(textView, lpt);
		TableRow.LayoutParams lpe = new TableRow.LayoutParams();
		// The edit field spans two columns and takes the spare row width through weight 1.
		lpe.span = 2;
		lpe.weight = 1;
		row.addView(editText, lpe);	
	}
	
	/**
	 * Validate the username if it is filled or not. Some account providers can use
	 * system which use only password.
	 * Default only check if username is null or empty
	 * @param username
	 * @return
	 */
	public boolean isUsernameEmpty(String username)
	{
		// A username of only spaces counts as filled.
		return username == null || username.equals("");
	}
	
	/**
	 * Called when open subactivity
	 * @param formName
	 * @param fieldsMap
	 * @param indexInAccount Index of account. -1 is the account used to start new account
	 * @return Extra flags for the sub activity intent
	 */
	public int onStartSubactivity(String formName, Map<String, Node> fieldsMap, int indexInAccount)
	{
		return 0;
	}

	/**
	 * Called after subactivity finished
	 * @param fieldsMap
	 * @param indexInAccount Index of account
	 * @return Error message
	 */
	public String onSubactivityValidation(Map<String, Node> fieldsMap, int indexInAccount)
	{
		return null;
	}
	
	/**
	 * Call when need change the UI after subactivity finished
	 * @param formElements
	 */
	public void applySubactivity(Map<String, Node> fieldsMap, List<FormElementGuiBase> formElements, int indexInAccount)
	{		
	}
	
	/**
	 * Add the values from GUI to map (called when before save account)
	 */
	public void addGuiValuesToMap(HashMap<String, Node> values, List<FormElementGuiBase> formElements, int indexInAccount)
	{
        // Each element is stored under its XML tag. A later element with the same tag replaces an
        // earlier one, and entries for other tags stay in the map.
        Iterator<FormElementGuiBase> i = formElements.iterator();

        while (i.hasNext())
        {
        	FormElementGuiBase fe = i.next();
            values.put(fe.getXmlTag(), new Node(fe.getXmlTag(), fe.getValue()));
        }
	}
	
	protected void addDefaultRingtones()
	{
		Resources res = SoftphoneApplication.sInstance.getResources();
		
		// ringtone_dr and ringtone_rp are registered as .wav, all others as .caf.
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_bb, ".caf", 
			res.getString(R.string.ringtone_bb), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_bl, ".caf", 
			res.getString(R.string.ringtone_bl), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_br, ".caf", 
			res.getString(R.string.ringtone_br), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_cy, ".caf", 
			res.getString(R.string.ringtone_cy), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_dd, ".caf", 
			res.getString(R.string.ringtone_dd), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_dm, ".caf", 
			res.getString(R.string.ringtone_dm), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_dr, ".wav", 
			res.getString(R.string.ringtone_dr), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_hc, ".caf", 
			res.getString(R.string.ringtone_hc), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_jz1, ".caf", 
			res.getString(R.string.ringtone_jz1), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_jz2, ".caf", 
			res.getString(R.string.ringtone_jz2), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_jz3, ".caf", 
			res.getString(R.string.ringtone_jz3), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_op, ".caf", 
			res.getString(R.string.ringtone_op), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_ra, ".caf", 
			res.getString(R.string.ringtone_ra), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_rp, ".wav", 
			res.getString(R.string.ringtone_rp), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_sb, ".caf", 
			res.getString(R.string.ringtone_sb), 0, 0);
	}
	
	public void initRingtones()
	{
		// Registered first so that the jz1 handle exists before it can become the default.
		addDefaultRingtones();

		// Replaced only while still "default", so a ringtone the user chose is kept. save()
		// persists the change.
		if (Instance2.Ringtones.getDefaultHandle().equals("default"))
		{
			Instance2.Ringtones.setDefaultHandle(R.raw.ringtone_jz1);
			Instance2.Ringtones.save();
		}
	}

	/**
	 * Key listener used by the dialer when only numbers may be dialed
	 */
	public KeyListener getDialerKeyListener()
	{
		// A new listener instance is returned on each call.
		return new DialerKeyListener();
	}
	
	public void fixBusinessLayout(CallActivity activity)
	{
		// The activity layout must contain R.id.actions as a SizeChanger, or the cast fails.
		SizeChanger sizeChangerBottom = (SizeChanger) activity.findViewById(R.id.actions);
		sizeChangerBottom.setOnSizeChangedListener(new ChangeLayoutListenerStatic(activity,
				R.id.inflatable_layout_bottom));
	}

	public void changeFormOkCancelButton(Button ok)
	{
	}

	/**
	 * Update information in the dialer
	 */
	public void dialerTextChanged(String number)
	{
	}
	
	public void addExtraResourcePlists()
	{		
	}

	/**
	 * Add button(s) to preference(s) activity
	 */
	public void addPreferencesButtons(PreferencesActivity activity)
	{
	}

	/**
	 * Additional actions prior to make a call. 
	 */
	public void prepareCall(Activity activity, String number)
	{
		Contact.call(activity, number, Contact.CALL_TYPE_SIP);
	}

	/**
	 * Register new (additional) account.
	 * 
	 * @param parent Activity where result will be processed.
	 */
	public void registerNewAccount(Activity parent)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(Settings.registrationUrl));
		intent.setClass(parent, EmbededBrowserActivity.class);
		// The result arrives in the parent's onActivityResult with REQUEST_CODE_CUSTOM_REGISTER.
		parent.startActivityForResult(intent, MainTabActivity.REQUEST_CODE_CUSTOM_REGISTER);
	}

	/**
	 * Sets look and number pad for buttons when dialing active, or changes the button look so it is the same as number buttons
	 * behaviour when disabled business edition dialing.
	 * 
	 * @param button0
	 * @param button1
	 * @param button2
	 * @param button3
	 * @param button4
	 * @param button5
	 * @param button6
	 * @param button7
	 * @param button8
	 * @param button9
	 * @param asteriskButton
	 * @param squareButton
	 */
	public void setDialerButtonsLook(View button0, View button1, View button2, View button3, View button4, View button5, View button6, View button7, View button8, View button9, View asteriskButton, View squareButton)
	{
	}

	/**
	 * This method is called before switching to an account.
	 * 
	 * @param index Index of the account account management is switching to.
	 */
	public void sanitizeAccount(int index)
	{
	}

	public void setExpanded(CallActivity activity, boolean state)
	{
	}
	
	/**
	 * Fixes the layout height only on the first size change, from 0x0.
	 */
	public class ChangeLayoutListener implements SizeChanger.OnSizeChangedListener
	{
		Activity mActivity;
		int mLayout;

		public ChangeLayoutListener(Activity activity, int layout)
		{
			mActivity = activity;
			mLayout = layout;
		}

		protected void fixLayout(final int h)
		{
			// The Handler binds to the calling thread's Looper, so it must be created on a Looper
			// thread such as the UI thread. Posting makes the height change run after
			// onSizeChanged returns, not inside the current layout pass.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					View layout = mActivity.findViewById(mLayout);
					ViewGroup.LayoutParams vl = layout.getLayoutParams();
					vl.height = h;
					layout.setLayoutParams(vl);
				}
			});

		}

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			if (oldw == 0 && oldh == 0)
				fixLayout(h);
		}
	}
	
	public class ChangeLayoutListenerStatic extends ChangeLayoutListener
	{
		public ChangeLayoutListenerStatic(Activity activity, int layout)
		{
			super(activity, layout);
		}

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			// Keeps the smallest height seen in the static CallActivity.sMinBottomLayoutHeight,
			// where negative means unset. Example: first 300 fixes 300, then 250 fixes 250, then
			// 320 is ignored. Being static, the minimum carries over to later activities on their
			// first size change.
			if ( (oldw == 0 && oldh == 0) || (CallActivity.sMinBottomLayoutHeight > h))
			{
				if ((CallActivity.sMinBottomLayoutHeight < 0) || (CallActivity.sMinBottomLayoutHeight > h))
				{
					CallActivity.sMinBottomLayoutHeight = h;
				}
				fixLayout(CallActivity.sMinBottomLayoutHeight);
			}
		}
	}
	
	public void createAboutScreen(AboutActivity aboutActivity)
	{
		aboutActivity.setContentView(R.layout.about);
		Resources res = aboutActivity.getResources();
		// A negative build number selects the development version string.
		int build = res.getInteger(R.integer.version);
		String thisPackage = aboutActivity.getPackageName();
		PackageManager packageManager = aboutActivity.getPackageManager();
		String version = "";
		
		try {
			PackageInfo pi = packageManager.getPackageInfo(thisPackage, 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		
		// If the package lookup failed, an empty version name is formatted in.
		version = String.format(aboutActivity.getText(R.string.version).toString(), version);

		aboutActivity.setTextViewString(R.id.about_line1, 
			build < 0 ?
			String.format(aboutActivity.getText(R.string.version_development).toString(), version) :
			String.format(aboutActivity.getText(R.string.version_build).toString(), version, build));

		aboutActivity.setTextViewString(R.id.about_line2, 
			String.format(aboutActivity.getText(R.string.version_architecture).toString(),
				String.format(aboutActivity.getText(R.string.version_android).toString(), Build.VERSION.RELEASE),
			Softphone.getLibraryType()));
	}
	
}
