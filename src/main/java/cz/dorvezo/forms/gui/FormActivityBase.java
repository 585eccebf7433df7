/*
 * Builds a scrollable account-settings form at runtime, either from a plist-style FormElement
 * description or from a provider account XML tree. fillView maps each specifier's Type to a
 * builder that adds a row to a TableLayout and registers any value-bearing widget in mElements.
 * Each widget takes its starting value from mDefaultValues, which is merged from several layers:
 * the empty or passed account, the stored account looked up by id, widget values saved in
 * SharedPreferences, and values handed down from a parent form. On OK or back, toMap combines
 * hidden core values, defaults and current widget values. A nested form returns that map through
 * setResult; a top-level form saves it through JNI.createAccount and may also save a secondary
 * account built from keys that carry a prefix. Child-pane buttons open nested forms, and
 * onActivityResult merges the values they return back into this form.
 */
package cz.dorvezo.forms.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.components.OpenWebButton;
import cz.dorvezo.config.Data;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.forms.data.ArrayFormElement;
import cz.dorvezo.forms.data.FormElement;
import cz.dorvezo.forms.data.Tree2FormElement;
import cz.dorvezo.forms.data.Value;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.nrewrite.NRewritingUtil;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.RewritingActivity;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Form activity building account settings screens from plist descriptions
 * or from account XML trees.
 */
public class FormActivityBase extends SoftphoneActivity
{

	/**
	 * Account XML template passed to JNI.createAccount. It is "<account/>" for plist forms and the
	 * provider tree's text otherwise, and updateAccount replaces it with the "template" value when
	 * an existing account has one.
	 */
	protected String mAccount;
	/**
	 * Id of the account being edited. Null means a new account: updateAccount then generates an id
	 * and resets it to null if saving fails, so a retry is still treated as new.
	 */
	protected String mId;
	/**
	 * Id of the secondary account. saveSecondaryAccount creates it when the user switches the
	 * secondary account on, and deleteAccount removes that account together with the primary.
	 */
	private String mId2;
	/**
	 * Root-element attributes passed to createAccount; updateAccount throws a RuntimeException if
	 * this is still null.
	 */
	private Map<String, String> mRootAttrs;

	/**
	 * True when the intent carries parent default values. In that case exitClick hands the map
	 * back to the parent form instead of saving an account.
	 */
	boolean mSubactivity;

	/**
	 * Widgets whose keys are destination keys of Settings.formTextChangedListener. The list is
	 * passed to modify() whenever a source text field changes.
	 */
	private List<FormElementGuiBase> changeList = new ArrayList<FormElementGuiBase>();
	
	/**
	 * Message and title read by DIALOG_VALIDATION when the dialog is created. Callers set both
	 * before calling showDialog.
	 */
	protected String mLastValidationError;
	protected String mLastValidationTitle;
	/**
	 * Guards addOkCancelButtons so the pair is added once per createMainView, whether it comes
	 * from a PSOKCancel specifier or from the call at the end of the build.
	 */
	protected boolean mOkCancel;

	public static final int DIALOG_DELETE = 1;
	public static final int DIALOG_VALIDATION = 2;
    public static final int DIALOG_SDES_TRANSPORT_WARNING = 3;
    public static final int DIALOG_SDES_TRANSPORT_ERROR = 4;
    public static final int DIALOG_REALLY_EXIT = 5;

	public static final int RESULT_COUPONS = 1;

	private static final String CLASS = "Class";
	protected static final String UNKNOWN = " ";
	protected static final String TITLE = "Title";
	/**
	 * Result code a nested form uses to return its values; onActivityResult acts only on this
	 * code.
	 */
	private static final int RESULT_SUBACTIVITY = 1547;

	private static final String SECURE = "Secure";
	private static final String IMAGE = "Image";
	private static final String URL = "URL";
	private static final String PARAMS = "Params";
	private static final String HEADERINFO = "HeaderInfo";
	private static final String HEADER = "Header";
	protected static final String FILE = "File";
	private static final String TYPE = "Type";
	private static final String VALUES = "Values";
	private static final String TITLES = "Titles";
	private static final String KEY = "Key";
	private static final String COMPLEMENT = "Complement";
	private static final String PRIORITYLISTINFO = "PriorityListInfo";
	private static final String PRIORITYLISTDATA = "PriorityListData";
	private static final String FOOTER = "Footer";
	private static final String NUMBERREWRITTER = "numberRewriter";
	private static final String OPENINEMBEDEDBROWSER = "openInEmbeddedBrowser";
	private static final String OPENEMBEDED = "openEmbedded";
	private static final String PHONEPAD = "PhonePad";
	private static final String KEYBOARDTYPE = "KeyboardType";
	private static final String PLACEHOLDER = "Placeholder";
	private static final String GROUP = "Group";
	private static final String ACTIVITY = "Activity";
	private static final String MINCOUNT = "MinCount";
	private static final String LINK = "Link";
	private static final String HEIGHT = "Height";
	private static final String MAXHEIGHT = "MaxHeight";
	private static final String PREFERENCESPECIFIERS = "PreferenceSpecifiers";
	private static final String ASYNCIMAGEHEADER = "AsyncImageHeader";
	private static final String PSCUSTOMCHILDPANESPECIFIER = "PSCustomChildPaneSpecifier";
	private static final String PSCHILDPANESPECIFIER = "PSChildPaneSpecifier";
	private static final String PSMULTIVALUESPECIFIER = "PSMultiValueSpecifier";
	private static final String PSTEXTFIELDSPECIFIER = "PSTextFieldSpecifier";
	private static final String PSTOGGLESWITCHSPECIFIER = "PSToggleSwitchSpecifier";
	private static final String PSGROUPSPECIFIER = "PSGroupSpecifier";
	private static final String PSANDROIDACTIVITYPANESPECIFIER = "PSAndroidActivityPaneSpecifier";
	private static final String PSBUTTONSPECIFIER = "PSButtonSpecifier";
	private static final String CODECVIEWCONTROLLER = "CodecViewController";
	private static final String COUPONVIEWCONTROLLER = "CouponViewController";
	protected static final String PSOKCANCEL = "PSOKCancel";

	/**
	 * Priority lists waiting for a partner in the same Group. The next list with that Group is
	 * linked to the parked one both ways, and the entry is removed. The map is recreated in each
	 * createMainView.
	 */
	private HashMap<String, FormPriorityList> firstLists;

	// value of the last non-complement priority list, used by the following complement list
	private static String lastComplementValue = null;

	/**
	 * Tags used as mPlistTag and passed to Tree2FormElement.convertAccount when the intent asks
	 * for edit-only or new-only screens.
	 */
	public static final String EDITACCOUNT = "editaccount";
	public static final String NEWACCOUNT = "newaccount";
	public static final String INTENT_EXTRA_EDIT_ONLY = "INTENT_EXTRA_EDIT_ONLY";
	public static final String INTENT_EXTRA_NEW_ONLY = "INTENT_EXTRA_NEW_ONLY";
	public static final String INTENT_EXTRA_FORCE_TAG = "INTENT_EXTRA_FORCE_TAG";
	public static final String INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS = "INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS";
	public static final String INTENT_EXTRA_PARENT_GUI_VALUES_SUBSETTINGS = "INTENT_EXTRA_PARENT_GUI_VALUES_SUBSETTINGS";
	public static final String INTENT_EXTRA_ID = "INTENT_EXTRA_ID";
	public static final String INTENT_EXTRA_ID2 = "INTENT_EXTRA_ID2";
	public static final String INTENT_EXTRA_MENU_ENABLED = "INTENT_EXTRA_MENU_ENABLED";
	public static final String INTENT_EXTRA_PROVIDER_INDEX = "INTENT_EXTRA_PROVIDER_INDEX";
	public static final String INTENT_EXTRA_DATA = "INTENT_EXTRA_DATA";
	public static final String INTENT_EXTRA_PATH = "INTENT_EXTRA_PATH";	
	public static final String INTENT_EXTRA_PLIST_FILE = "INTENT_EXTRA_PLIST_FILE";
	/**
	 * Name of the private SharedPreferences file that holds widget values between onStop and the
	 * next creation of a form.
	 */
	public static final String PREFERENCES = "FormActivity_PREFERENCES";

	/**
	 * Every value-bearing widget, in build order. addGuiValuesToMap reads values from it, while
	 * changeVisibility and isUsernameEmpty scan it by XML tag.
	 */
	protected List<FormElementGuiBase> mElements;
	/**
	 * Merged starting values keyed by tag; each widget builder reads its initial value from here
	 * through Util.get.
	 */
	private HashMap<String, Node> mDefaultValues;
	/**
	 * Children of the account tree's "core" element, keyed by name. They get no widget but form
	 * the base map in toMap, so they are saved along with everything else.
	 */
	private HashMap<String, Node> mHiddenValues;
	protected String mPlistTag = null;

	/**
	 * Resource id of activity's plist description for which activity should
	 * start. Default value equals -1.
	 */
	int mResource = -1;

	/**
	 * Set after a login dialog class has been started, so the form finishes as soon as the user
	 * comes back to it.
	 */
	protected boolean mExitOnResume = false;


	/**
	 * Hook run when an OpenWebButton built by fillPSButtonSpecifier opens its page.
	 */
	protected void onOpenWeb() {}

	/**
	 * Static request that the next onCreate, in any instance, clear the stored widget values
	 * before building the form.
	 */
	public static void requestClear() {
		requestClearSet = true;
	}

	private static boolean requestClearSet = false;
	
	/**
	 * Footer of the group being built. It is held until the next group starts or the specifier
	 * list ends, so it is placed below that group's fields.
	 */
	private String mFooter = null;

	/**
	 * Builds each child specifier in order with the enclosing Params, then writes out the footer
	 * still pending from the last group.
	 */
	private void fillViewCycle(LinearLayout root, ArrayFormElement data, FormElement params)
	{		
		for (int i = 0; i < data.mElements.size(); i++) {
			fillView(root, data.mElements.get(i), params);
		}
		
		fillAndClearFooter(root);
	}

	/**
	 * Strips a localization prefix and any text from the first '|'. For example, "localized:Name"
	 * gives "Name", and "localized(ctx:Server|hint)" gives "ctx:Server|hint", then "Server|hint",
	 * then "Server". The input must not be null.
	 */
	public static String getString(String xmlValue) {
		final String remove  = "localized:";
		final String remove2 = "localized(";
		final char remove3 = ':';
		
		// Both prefixes are ten characters long, so this one length check covers both substring
		// calls; shorter strings skip prefix removal.
		if (xmlValue.length() >= remove.length()) {
			if (xmlValue.substring(0, remove.length()).equals(remove))
				xmlValue = xmlValue.substring(remove.length());
			else if (xmlValue.substring(0, remove2.length()).equals(remove2)) {
				xmlValue = xmlValue.substring(remove2.length());
				// In the parenthesized form, everything up to and including the first colon is
				// dropped.
				int index = xmlValue.indexOf(remove3);
				if (index >= 0)
					xmlValue = xmlValue.substring(index + 1);
			}
		}
				
		int index = xmlValue.indexOf('|');
		if (index >= 0) 
			xmlValue = xmlValue.substring(0, index);
				
		return xmlValue;
	}

	/**
	 * Handles only the AsyncImageHeader class. The image comes from a URL, which may be loaded in
	 * the background, or from one of two bundled logo file names; any other case adds no view.
	 */
	private void fillHeaderInfo(LinearLayout root, FormElement data)
	{
		String clazz = data.getStringValue(CLASS);
		if (clazz != null && clazz.equals(ASYNCIMAGEHEADER)) {
			try {
				FormElement params = (FormElement) data.getValue(PARAMS);
				final String url = params.getStringValue(URL);
				int imageResource = 0;
				if (url == null) {
					String filename = params.getStringValue(IMAGE);
					if (filename == null)
						return;
					// Only these two file names map to drawables; any other name returns before
					// any view is added.
					if (filename.equals("logo.png"))
						imageResource = R.drawable.logo;
					else if (filename.equals("logo2.png"))
						imageResource = R.drawable.logo2;
					else
						return;
				}
				int maxHeight = 0;
				// MaxHeight is preferred over Height. If both are missing, unboxing null below
				// throws, the exception is swallowed, and maxHeight stays 0, which means unscaled.
				Integer height = params.getIntValue(MAXHEIGHT);
				if (height == null)
					height = params.getIntValue(HEIGHT);
				try {
					maxHeight = height;
				} catch (Exception e1) {
				}

				LinearLayout ll = new LinearLayout(this);
				
				final ImageView im = new ImageView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.bottomMargin = 15;
				ll.addView(im, lp);
				root.addView(ll);

				// A bundled image is scaled only when a positive height was given.
				if (url == null) {
					if (maxHeight > 0)
						im.setImageDrawable(Util.loadAndScaleResource(imageResource, maxHeight, false));
					else
						im.setImageDrawable(Util.loadResource(imageResource));
				} else {
					// Drawable cached from an earlier load of the same URL. On a miss, a
					// background thread downloads and scales the image, caches it, and posts
					// setImageDrawable to the UI thread.
					Drawable d = Data.getPreconfiguredMainIcon(url);
					if (d == null) {
						// The Handler is created here on the UI thread, so the Runnable posted
						// from the worker thread runs on the UI thread, where views may be
						// touched.
						final Handler h = new Handler();
						final int maxHeightFinal = maxHeight;
						new Thread() {
							@Override
							public void run() {
								try {
									final Drawable d = Util.loadAndScaleImage(url, maxHeightFinal, false);
									Data.addPreconfiguredMainIcon(url, d);
									h.post(new Runnable() {
										public void run() {
											im.setImageDrawable(d);
										}
									});
								} catch (Exception e) {
									JNI.log2(e.toString());
								}
							}
						}.start();
					}
					if (d != null)
						im.setImageDrawable(d);
				}
			} catch (ClassCastException e) {
			}
		}
	}
	
	/**
	 * Adds the pending footer once and clears it, so the same footer is never shown twice.
	 */
	private void fillAndClearFooter(ViewGroup root)
	{
		if (mFooter != null) {
			FormTextView tv = new FormTextView(this);
			tv.setText(mFooter);
			root.addView(tv);
			mFooter = null;
		}
	}

	/**
	 * Starts a new group: writes the previous group's footer first, then this group's header text
	 * at size 25, the header image and the priority list. It stores this group's footer so it is
	 * shown after the group's fields.
	 */
	private void fillPSGroupSpecifier(LinearLayout root, FormElement data, FormElement params)
	{
		// Must come first; otherwise the previous group's footer would appear below this group's
		// header.
		fillAndClearFooter(root);

		String header = data.getStringValue(HEADER);
		if (header != null)
			header = getString(header);
		FormElement headerInfo = null;
		try {
			headerInfo = (FormElement) data.getValue(HEADERINFO);
		} catch (ClassCastException e) {

		}
		FormElement listInfo = null;
		try {
			listInfo = (FormElement) data.getValue(PRIORITYLISTINFO);
		} catch (ClassCastException e) {

		}
		String footer = data.getStringValue(FOOTER);
		if (footer != null)
			footer = getString(footer);

		if (header != null) {
			FormTextView tv = new FormTextView(this);
			tv.setText(Translator.translate(header));
			tv.setTextSize(25);
			root.addView(tv);
		}
		if (headerInfo != null)
			fillHeaderInfo(root, headerInfo);
		// The priority list data comes from the enclosing compound specifier's Params, not from
		// the group itself.
		if (listInfo != null)
			fillPriorityListInfo(root, listInfo, params);
		if (footer != null)
			mFooter = Translator.translate(footer);
		else
			mFooter = null;		
	}

	/**
	 * Adds a button that opens RewritingActivity; nothing is added when
	 * Settings.showFormSubactivityButtons is off.
	 */
	protected void fillNumberRewriting(LinearLayout root, FormElement data)
	{
		if (!Settings.showFormSubactivityButtons)
			return;

		String title = data.getStringValue("Title");
		if (title == null)
			title = UNKNOWN;
		else
			title = getString(title);
		Button button = new Button(this);
		button.setText(Translator.translate(title));
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FormActivityBase.this, RewritingActivity.class);
				startActivityForResult(intent, 0);
			}

		});
		root.addView(button);
	}

	/**
	 * Adds a button that opens a nested form described by File + ".plist". Without File, the
	 * button shows the error text and has no click listener. Nothing is added when subactivity
	 * buttons are turned off.
	 */
	protected void fillPSChildPaneSpecifier(LinearLayout root, FormElement data)
	{
		if (!Settings.showFormSubactivityButtons)
			return;

		String title = data.getStringValue("Title");
		if (title == null)
			title = UNKNOWN;
		else
			title = getString(title);
		String clazz = data.getStringValue(CLASS);
		// The Class value chooses the codec form or the coupon behavior; any other class opens
		// Settings.formActivity.
		boolean codecs = (clazz != null && clazz.equals(CODECVIEWCONTROLLER)) ? true : false;
		boolean coupons = (clazz != null && clazz.equals(COUPONVIEWCONTROLLER)) ? true : false;
		String fileBase = data.getStringValue(FILE);
		Button b = new Button(this);
		b.setText(Translator.translate(title) + (fileBase == null ? (" " + getResources().getString(R.string.error)) : ""));
		if (fileBase != null) {
			final String file = data.getStringValue(FILE) + ".plist";
			final boolean couponsFinal = coupons;
			final boolean codecsFinal = codecs;
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A coupon button does not open a child form; it leaves through
					// exitClick(true), which ends with RESULT_COUPONS.
					if (couponsFinal) {
						exitClick(true);
					} else {
						// Current widget values go to onStartSubactivity. A nonzero return is the
						// resource id of an error message, which is shown in the validation dialog
						// instead of opening the child.
						HashMap<String, Node> map = new HashMap<String, Node>();
						FormActivityBase.this.addGuiValuesToMap(map);
						int errorResource = Settings.accountManagement.onStartSubactivity(file, map, mResource);
						if (errorResource != 0) {
							mLastValidationError = getResources().getString(errorResource);
							mLastValidationTitle = getResources().getString(R.string.validation_error);
							// removeDialog makes onCreateDialog build the dialog again, so it
							// shows the new message instead of a previously created one.
							FormActivityBase.this.removeDialog(DIALOG_VALIDATION);
							FormActivityBase.this.showDialog(DIALOG_VALIDATION);
						} else if (Settings.mapPlist2Resource.get(file) == null) {
							Toast.makeText(FormActivityBase.this, R.string.no_subactivity, Toast.LENGTH_LONG).show();
						} else {
							Intent i = new Intent();
							i.putExtra(INTENT_EXTRA_PATH, file);
							// Passing the default values makes the child treat itself as a nested
							// form; the current widget values reach it as parent values.
							i.putExtra(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS, mDefaultValues);
							i.putExtra(INTENT_EXTRA_PARENT_GUI_VALUES_SUBSETTINGS, map);
							i.setClass(FormActivityBase.this, codecsFinal ? CodecsFormActivity.class : Settings.formActivity);
							// The child's createMainView loads widget values from this same
							// preferences file, so it is emptied first to keep stored values out
							// of the child form.
							FormActivityBase.this.clearGuiValues();
							startActivityForResult(i, 0);
						}
					}
				}
			});
		}
		root.addView(b);
	}

	/**
	 * Adds a button that starts an activity named by its full class name. If loading the class
	 * fails, including when no name is given, the failure is logged and the button does nothing.
	 */
	private void fillPSAndroidChildPaneSpecifier(LinearLayout root, FormElement data)
	{
		String title = data.getStringValue("Title");
		if (title == null)
			title = UNKNOWN;
		else
			title = getString(title);
		String activity = data.getStringValue(ACTIVITY);
		Class<?> activityClass = null;
		try {
			activityClass = Class.forName(activity);
		} catch (Exception e1) {
			JNI.log2("Cannot load " + activity);
		}
		final Class<?> classFinal = activityClass;
		Button b = new Button(this);
		b.setText(Translator.translate(title));
		b.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (classFinal == null)
					return;
				Intent i = new Intent();
				i.setClass(FormActivityBase.this, classFinal);
				startActivityForResult(i, 0);
			}

		});
		root.addView(b);
	}

	/**
	 * Acts only on RESULT_SUBACTIVITY. The child's map gets the current rewriting rules when an
	 * account id is known, is merged into mDefaultValues, and is passed to applySubactivity to
	 * update this form's widgets.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_SUBACTIVITY) {
			HashMap<String, Node> map = (HashMap<String, Node>) data.getExtras().getSerializable(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS);
			if (NRewritingUtil.sAccountId != null) {
				// Rewriting rules are read back as XML and stored under the "rewriting" key.
				String xml = InstanceEx.NumberRewriting.getRewriterRules(NRewritingUtil.sAccountId);
				Node rewriting = new Node(xml);
				map.put("rewriting", rewriting);
			}
			Account.add(mDefaultValues, map);
			Settings.accountManagement.applySubactivity(map, mElements, mResource);
		}

	}

	/**
	 * Adds a row with a label, a lock icon slot and a spinner. The spinner's selection is the
	 * index of the default value in Values.
	 */
	private void fillPSMultiValueFieldSpecifier(ViewGroup root, FormElement data)
	{
		TableRow tr = new TableRow(this);
		String title = data.getStringValue("Title");
		if (title == null)
			title = UNKNOWN;
		else
			title = getString(title);
		String tag = data.getStringValue(KEY);
		List<String> titles = data.getArrayStringValue(TITLES);
		List<String> values = data.getArrayStringValue(VALUES);
		FormTextView tv = new FormTextView(this);
		tv.setText(Translator.translate(title));
		TableRow.LayoutParams lpt = new TableRow.LayoutParams();
		lpt.rightMargin = 5;
		lpt.weight = 1;
		tr.addView(tv, lpt);
		ImageView locked = new ImageView(this);
		tr.addView(locked);

		final FormSpinner spinner = new FormSpinner(this, tag, titles, values);		
		// The spinner joins changeList when its Key is one of the listener's destination keys.
		if (Settings.formTextChangedListener != null && isStringInList(tag, Settings.formTextChangedListener.getDestinationKey())) {
			changeList.add(spinner);
		}
		TableRow.LayoutParams lp = new TableRow.LayoutParams();
		lp.weight = 1;
		tr.addView(spinner, lp);
		root.addView(tr);		
		mElements.add(spinner);
		// Without Values the titles serve as values, as in the spinner.
		if (values == null)
			values = titles;
		// If the default value matches no entry, the spinner keeps its initial selection.
		String value = Util.get(mDefaultValues, tag);
		if (value != null) {
			for (int i = 0; i < values.size(); i++) {
				if (value.equals(values.get(i))) {
					spinner.setSelection(i);
					break;
				}
			}
		}
		// Unless ZRTP is always on, a disabled ZRTP addon forces the first option, disables the
		// spinner and shows the lock icon.
		if (tag.equals("zrtpOutgoing") && !Settings.Addons.Zrtp.alwaysOn) {
			if (!JNI.isAddonEnabled(JNI.getZrtpAddonId())) {
				spinner.setSelection(0);
				spinner.setEnabled(false);
				locked.setImageResource(R.drawable.locked);
			}
		}
		if (tag.equals("sdesOutgoing")) {
			// The parent form's current values, which are present only in a nested form.
			final HashMap<String, Node> parentMap = (HashMap<String, Node>) getIntent().getExtras().get(INTENT_EXTRA_PARENT_GUI_VALUES_SUBSETTINGS);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    FormActivityBase.this.mHasChanged = true;
                    // Over a TLS transport no warning is needed. Otherwise position 1 shows a
                    // warning, and position 2 shows an error and is reset to position 0.
                    if (parentMap != null) {
                        Node transportNode = parentMap.get("transport");
                        if (transportNode != null) {
                            String transport = transportNode.getBasicValue();
                            if (transport != null && (transport.equals("tls") || transport.equals("tls+sip:")))
                                return;
                        }
                    }
                    switch (position) {
                    case 1:
                        FormActivityBase.this.showDialog(DIALOG_SDES_TRANSPORT_WARNING);
                        break;
                    case 2:
                        FormActivityBase.this.showDialog(DIALOG_SDES_TRANSPORT_ERROR);
                        spinner.setSelection(0);
                        break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
		}
	}

	/**
	 * Fills keys from Values and display titles from Titles; subclasses may override this to
	 * supply other lists.
	 */
	protected void fillPriorityLists(List<String> keys, List<String> values, FormElement params)
	{
		keys.addAll(params.getArrayStringValue(VALUES));
		values.addAll(params.getArrayStringValue(TITLES));
	}

	/**
	 * Builds a FormPriorityList from the Group's entry in the enclosing Params' PriorityListData.
	 * It returns without adding anything when the data, group or entry is missing or of the wrong
	 * type.
	 */
	private void fillPriorityListInfo(ViewGroup root, FormElement data, FormElement params)
	{
		FormElement priorityListData;
		try {
			priorityListData = (FormElement) params.getValue(PRIORITYLISTDATA);
		} catch (ClassCastException e) {
			return;
		}
		if (priorityListData == null)
			return;
		String group = data.getStringValue(GROUP);
		if (group == null)
			return;
		FormElement groupValue;
		try {
			groupValue = (FormElement) priorityListData.getValue(group);
		} catch (ClassCastException e) {
			return;
		}
		if (groupValue == null)
			return;
		String key = data.getStringValue(KEY);
		List<String> keys, values;
		keys = new ArrayList<String>();
		values = new ArrayList<String>();
		fillPriorityLists(keys, values, groupValue);
		String defaultValue;
		// The value of disabledDtmfOrder is computed from the stored dtmfOrder against the fixed
		// full list, through Util.getComplementValues.
		if (key.equals("disabledDtmfOrder")) {
			defaultValue = Util.get(mDefaultValues, "dtmfOrder");
			if (defaultValue != null) {
				final String DTMF_ORDER = "rfc2833,info,audio";
				defaultValue = Util.getComplementValues(DTMF_ORDER, defaultValue);
			}
		} else {
			defaultValue = Util.get(mDefaultValues, key);
		}
		if (keys == null || values == null)
			return;

		// A MinCount above zero sets min; a value that is not a number is logged and ignored.
		boolean min = false;
		String minCount = data.getStringValue(MINCOUNT);
		if (minCount != null) {
			try {
				if (Integer.parseInt(minCount) > 0)
					min = true;
			} catch (NumberFormatException e) {
				JNI.log2("Error: fillPriorityListInfo, MinCount = " + minCount);
			}
		}

		final FormPriorityList priorityList = new FormPriorityList(this, key, keys, values, min);
		boolean complementBig = data.getBooleanValueDefault(COMPLEMENT, false);
		if (complementBig) {

			// A codec complement list holds all codecs from the allCodecs option minus those in
			// the preceding non-complement list. For example, allCodecs "g711u,g729,opus" and a
			// previous value "opus" give "g711u,g729". This depends on the non-complement list
			// being built first.
			boolean codecs = (key.equals("disabledCodecOrder") || key.equals("disabledCodecOrder3G"));

			if (codecs) {
				String[] ca = (Instance.Settings.getOptionValue("allCodecs")).split(",");
				String[] cc = new String[0];
				if (lastComplementValue != null) {
					cc = lastComplementValue.split(",");
					// The value is cleared once used, so a later complement list without a new
					// primary list gets all codecs.
					lastComplementValue = null; // we won't need last value any more
				}

				// now, ca contains all codecs, cc contains used codecs
				// this code removes used codecs from all codecs
				for (int i = 0; i < ca.length; i++) {
					for (int j = 0; j < cc.length; j++) {
						if (ca[i].equals(cc[j])) {
							ca[i] = null;
							break;
						}
					}
				}

				// Joins the remaining entries with commas, skipping the removed ones.
				StringBuffer s = new StringBuffer();
				for (int i = 0; i < ca.length; i++) {
					if (ca[i] != null) {
						if (s.length() != 0)
							s.append(',');
						s.append(ca[i]);
					}
				}

				priorityList.setValue(s.toString());// put the unused codecs into list
			} else // complement set, but not codecs
			{
				priorityList.setValue(defaultValue);
			}
		} else {
			// A non-complement list records its value for the complement list that follows it.
			lastComplementValue = defaultValue;
			priorityList.setValue(defaultValue);
		}
		// The first list of a group is parked and the second is linked to it both ways. A third
		// list with the same Group would be parked again.
		FormPriorityList other = firstLists.get(group);
		if (other == null) {
			firstLists.put(group, priorityList);
		} else {
			other.setOther(priorityList);
			priorityList.setOther(other);
			firstLists.remove(group);
		}

		root.addView(priorityList);
		mElements.add(priorityList);
	}

	private void fillPSButtonSpecifier(ViewGroup root, FormElement data)
	{
		String title = data.getStringValue(TITLE);
		String key = data.getStringValue(KEY);
		if (key == null)
			key = "";
		String url = null;
		boolean openEmbeded = data.getBooleanValueDefault(OPENEMBEDED, false);
		if (!openEmbeded) {
			openEmbeded = key.length() > 7 && key.substring(0, 7).equals("http://");
		}
		if (openEmbeded)
			url = key;
		else if (key.equals(OPENINEMBEDEDBROWSER)) {
			openEmbeded = true;
			FormElement params;
			try {
				params = (FormElement) data.getValue(PARAMS);
				url = params.getStringValue(LINK);
				// The Link text is processed like titles; any failure leaves url as far as it got.
				url = getString(url);
				url = Translator.translate(url);
			} catch (Exception e) {
			}
		}
		if (title == null)
			title = UNKNOWN;
		else
			title = getString(title);
		title = Translator.translate(title);
		Button b;
		// When a login dialog class is configured, even embedded-web keys get a plain Button.
		if (openEmbeded && Settings.loginDialogClass == null) {
			OpenWebButton ob = new OpenWebButton(this, url) {
				@Override
				protected void onOpenWeb() {
					FormActivityBase.this.onOpenWeb();
				}								
			};
	        ob.setNative(Settings.useNativeBrowser);
	        b = ob;
		} else {
			b = new Button(this);
			if (key.equals(OPENINEMBEDEDBROWSER)) {
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (Settings.loginDialogClass != null) {
							try {
								// Looks up by reflection a static start(Context) method and calls
								// it with this activity.
								Method start = Settings.loginDialogClass.getMethod("start", Context.class);
								start.invoke(null, FormActivityBase.this);
								mExitOnResume = true;
							} catch (Exception e) {
								JNI.log2("startWhitelableAccountDialog " + e.toString());
							}
						}
					}
				});
			} else {
				handleNonWebButton(key, b);
			}
		}
		b.setText(title);
		root		
		.addView(b);
	}

	/**
	 * Hook for subclasses to wire buttons whose Key is not a web link; by default the button has
	 * no action.
	 */
	protected void handleNonWebButton(String key, Button b) {
		/* do nothing by default */
	}

	/**
	 * Adds a checkbox row. If its tag is the secondary prefix + "on", toggling it marks the form
	 * changed and shows or hides the secondary fields.
	 */
	private void fillPSToggleSwitchSpecifier(ViewGroup root, FormElement data)
	{
		String title = data.getStringValue(TITLE);
		if (title == null)
			title = UNKNOWN;
		else
			title = getString(title);
		String tag = data.getStringValue(KEY);

		FormTextView tv = new FormTextView(this);
		tv.setText(Translator.translate(title));
		TableRow.LayoutParams lpt = new TableRow.LayoutParams();
		lpt.rightMargin = 5;
		TableRow tr = new TableRow(this);
		tr.addView(tv, lpt);

		FormCheckBox ed = new FormCheckBox(this, tag);
		String value = Util.get(mDefaultValues, tag);
		ed.setValue(value);

		TableRow.LayoutParams lp = new TableRow.LayoutParams();
		tr.addView(ed, lp);
		root.addView(tr);
		mElements.add(ed);

		if (Settings.secondAccountPrefix != null && tag.equals(Settings.secondAccountPrefix + "on")) {
			ed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean visible) {
					mHasChanged = true;
					changeVisibility(visible);
				}

			});
		}
	}

	/**
	 * Hides or shows the row, which is the widget's parent view, of every element whose tag starts
	 * with Settings.secondAccountPrefix, except the switch itself. For a prefix p, p+"host" is
	 * toggled and p+"on" is not. Callers run this only when the prefix is not null.
	 */
	private void changeVisibility(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		for (FormElementGuiBase element: mElements) {			
			String tag = element.getXmlTag();
			if (tag.length() >= Settings.secondAccountPrefix.length() && tag.substring(0, Settings.secondAccountPrefix.length()).equals(Settings.secondAccountPrefix) && !tag.equals(Settings.secondAccountPrefix + "on")) {
               ((View) element.getView().getParent()).setVisibility(visibility);
			}
		}
	}

	/**
	 * Returns false when either argument is null; otherwise it does a linear equals search.
	 */
	private static boolean isStringInList(String string, List<String> list) {
		boolean result = false;
		if (string != null && list != null) {
			for (String s: list) {
				if (s.equals(string)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Adds a labelled text field. Hint, password masking and phone keypad come from the specifier;
	 * the initial text comes from the defaults as filtered by accountManagement.loadValue.
	 */
	private void fillPSTextFieldSpecifier(ViewGroup root, FormElement data)
	{
		String title = data.getStringValue(TITLE);
		if (title == null)
			title = UNKNOWN;
		else
			title = getString(title);
		String tag = data.getStringValue(KEY);

		FormTextView tv = new FormTextView(this);
		tv.setText(Translator.translate(title));
		Boolean secure = data.getBooleanValue(SECURE);
		String placeholder = data.getStringValue(PLACEHOLDER);

		final FormEditText ed = new FormEditText(this, tag, mResource);
		// For source keys, modify() is posted after each edit, so it runs after the current text
		// change has been handled and can update the widgets in changeList.
		if (Settings.formTextChangedListener != null && isStringInList(tag, Settings.formTextChangedListener.getSourceKeys())) {			
			ed.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void afterTextChanged(Editable s) {
					new Handler().post(new Runnable() {
						public void run() {
							Settings.formTextChangedListener.modify(ed, changeList);
						}
					});
				}
			});
		}		
		
		// Also called once at build time for every text field, with only the widgets built so far
		// in changeList.
		if (Settings.formTextChangedListener != null) {
			Settings.formTextChangedListener.modify(ed, changeList);
		}
		
		if (placeholder != null)
			ed.setHint(Translator.translate(getString(placeholder)));
		// setRawInputType replaces the whole input type, so for secure fields the password
		// variation below replaces this no-suggestions flag.
		ed.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // no suggestions
		if (secure != null && secure.booleanValue()) {
			ed.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			ed.setTransformationMethod(new PasswordTransformationMethod());
		}
		String keyBoard = data.getStringValue(KEYBOARDTYPE);
		// PhonePad fields use the dialer key listener supplied by accountManagement.
		if (keyBoard != null && keyBoard.equals(PHONEPAD)) {
			ed.setKeyListener(Settings.accountManagement.getDialerKeyListener());
		}
		TableRow tr = new TableRow(this);
		// Row layout is left to accountManagement.
		Settings.accountManagement.addEditTextToForm(tr, ed, tv);
		root.addView(tr);
		mElements.add(ed);

		String value = Util.get(mDefaultValues, tag);
		// loadValue may replace the default value; null leaves the field empty so its hint shows.
		value = Settings.accountManagement.loadValue(tag, value, ed, mResource);
		if (value != null) {
			ed.setText(value);
		}
	}

	/**
	 * A node with Type is a single specifier, and unknown types are ignored. A node without Type
	 * is a compound specifier whose PreferenceSpecifiers are built with its own Params. A Params
	 * of the wrong type throws up to createMainView's catch.
	 */
	private void fillView(LinearLayout root, FormElement data, FormElement params)
	{
		String s = data.getStringValue(TYPE);
		if (s != null) // this is standalone specifier
		{
			if (s.equals(PSOKCANCEL)) {
				addOkCancelButtons(root);
			} else if (s.equals(PSGROUPSPECIFIER))
				fillPSGroupSpecifier(root, data, params);
			else if (s.equals(PSTEXTFIELDSPECIFIER))
				fillPSTextFieldSpecifier(root, data);
			else if (s.equals(PSMULTIVALUESPECIFIER))
				fillPSMultiValueFieldSpecifier(root, data);
			else if (s.equals(PSCHILDPANESPECIFIER) || s.equals(PSCUSTOMCHILDPANESPECIFIER)) {
				fillPSChildPaneSpecifier(root, data);
			} else if (s.equals(NUMBERREWRITTER)) {
				fillNumberRewriting(root, data);
			} else if (s.equals(PSANDROIDACTIVITYPANESPECIFIER)) {
				fillPSAndroidChildPaneSpecifier(root, data);
			} else if (s.equals(PSTOGGLESWITCHSPECIFIER)) {
				fillPSToggleSwitchSpecifier(root, data);
			} else if (s.equals(PSBUTTONSPECIFIER))
				fillPSButtonSpecifier(root, data);
		} else
		// this is compound specifiers
		{
			Value v = data.getValue(PREFERENCESPECIFIERS);
			if (v != null) {
				FormElement params2 = (FormElement) data.getValue(PARAMS);
				fillViewCycle(root, (ArrayFormElement) v, params2);
			}
		}
	}

	/**
	 * Hook: returning false keeps the form open after a successful save.
	 */
	protected boolean closeAfterUpdateAccount()
	{
		return true;
	}

	/**
	 * In a nested form, validates through onSubactivityValidation and either shows the error or
	 * returns the map with RESULT_SUBACTIVITY. At top level, saves through updateAccount and stays
	 * open on failure or when closeAfterUpdateAccount is false. A coupon exit sets RESULT_COUPONS
	 * before finishing.
	 */
	protected void exitClick(boolean coupons)
	{
		if (mSubactivity) {
			HashMap<String, Node> map = toMap();
			mLastValidationError = Settings.accountManagement.onSubactivityValidation(map, mResource);
			mLastValidationTitle = getResources().getString(R.string.validation_error);
			if (mLastValidationError != null) {
				this.removeDialog(DIALOG_VALIDATION);
				showDialog(DIALOG_VALIDATION);
				return;
			}

			Intent i = new Intent();
			i.putExtra(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS, map);
			setResult(RESULT_SUBACTIVITY, i);
			finish();
		} else {
			// With the menu-enabled extra absent it defaults to true here, so the account is saved
			// enabled.
			if (!updateAccount(!getIntent().getExtras().getBoolean(INTENT_EXTRA_MENU_ENABLED, true)))
				return;
			else if (this.closeAfterUpdateAccount()) {

			} else
				return;
		}

		if (coupons)
			this.setResult(RESULT_COUPONS);

		finish();
	}

	/**
	 * Hook called with the provider tree before its properties are copied into the defaults.
	 */
	protected void onExtraPlistHandling(Tree account)
	{

	}

	/**
	 * Adds equal-width OK and Cancel buttons in one row. OK saves through exitClick. Cancel just
	 * finishes, and at top level it also drops pending rewriting rules.
	 */
	protected void addOkCancelButtons(LinearLayout parent)
	{
		if (mOkCancel)
			return;
		mOkCancel = true;

		LinearLayout saveCancelLayout = new LinearLayout(this);
		mButtonOk = new Button(this);
		mButtonOk.setText(getResources().getString(R.string.ok));
		Settings.accountManagement.changeFormOkCancelButton(mButtonOk);
		mButtonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				exitClick(false);
			}
		});
		LinearLayout.LayoutParams llButtons = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams llButton = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		llButton.weight = 1;
		mButtonCancel = new Button(this);
		mButtonCancel.setText(getResources().getString(R.string.cancel));
		Settings.accountManagement.changeFormOkCancelButton(mButtonCancel);
		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Cancelling a new top-level account, when deleted accounts are to be recreated,
				// makes the main tab show the new-account dialog again on resume.
				if (!mSubactivity) {
					if (mId == null) {
						if (Settings.reCreateDeletedAccount) {
							MainTabActivity.showNewAccountDialogInOnResume = true;
						}
					}
				}
				finish();
				if (!mSubactivity) {
					NRewritingUtil.sNRewritingTempSave = null;
				}
			}
		});
		llButton.topMargin = 18;
		llButton.rightMargin = 9;
		saveCancelLayout.addView(mButtonOk, llButton);

		llButton = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		llButton.weight = 1;
		llButton.topMargin = 18;
		llButton.leftMargin = 9;
		saveCancelLayout.addView(mButtonCancel, llButton);

		parent.addView(saveCancelLayout, llButtons);
	}

	protected Button mButtonOk, mButtonCancel;
	
	protected void onWhitelabelEditScreen() {}

	protected void onPlistResourceChosen() {}

	/**
	 * Reads the intent extras, picks the plist resource, builds mDefaultValues and the FormElement
	 * tree, fills the layout and wraps it in a scroll view with margins. Build errors are logged,
	 * and the partial form still gets OK and Cancel.
	 */
	protected View createMainView()
	{
		// Per-build state is reset so a rebuilt view does not reuse the previous build's buttons
		// or unpaired priority lists.
		mOkCancel = false;
		firstLists = new HashMap<String, FormPriorityList>();		
		Bundle extras = getIntent().getExtras();
		boolean plistFile = extras.getBoolean(INTENT_EXTRA_PLIST_FILE, true);
		String forcedTag = extras.getString(INTENT_EXTRA_FORCE_TAG);
		int providerIndex = extras.getInt(INTENT_EXTRA_PROVIDER_INDEX, -1);
		boolean editOnly = extras.getBoolean(INTENT_EXTRA_EDIT_ONLY, false);
		boolean newOnly = extras.getBoolean(INTENT_EXTRA_NEW_ONLY, false);
		mId = extras.getString(INTENT_EXTRA_ID);
		mId2 = extras.getString(INTENT_EXTRA_ID2);
		String pathTmp = extras.getString(INTENT_EXTRA_PATH);
		// INTENT_EXTRA_PATH picks the plist resource through mapPlist2Resource; an unmapped path
		// leaves mResource at -1.
		if (pathTmp != null) {
			Integer i = Settings.mapPlist2Resource.get(pathTmp);
			if (i != null)
				mResource = i.intValue();
		}
		onPlistResourceChosen();

		mElements = new ArrayList<FormElementGuiBase>();
		TableLayout layout = new TableLayout(this);

		mHiddenValues = new HashMap<String, Node>();
		try {

			FormElement root;

			// Plist path: the defaults are the passed map or an empty account, and the plist text
			// comes from the resource, or from INTENT_EXTRA_DATA when there is no resource.
			if (plistFile) {
				HashMap<String, Node> map = (HashMap<String, Node>) extras.getSerializable(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS);
				if (map == null)
					map = Util.convertMap(JNI.getEmptyAccount());
				mDefaultValues = map;
				mAccount = "<account/>";
				String xmlString;
				if (mResource == -1)
					xmlString = extras.getString(INTENT_EXTRA_DATA);
				else
					xmlString = Util.readResource(mResource);
				Tree plist = new Tree();
				plist.load(xmlString);
				root = Tree2FormElement.convertPlist(plist);
				// The parsed tree is deleted once converted, since only the FormElement tree is
				// used after this.
				plist.delete();
				mRootAttrs = new HashMap<String, String>();
			} else {
				Tree account;
				// Account path: a whitelabel account is picked by resource, otherwise a
				// preconfigured provider is picked with a 1-based index, so index 1 reads child 0.
				if (Settings.whitelabel)
					account = Data.getWhitelableAccountTree(mResource);
				else
					account = Data.preconfiguredProvidersTree.getChildren().get(providerIndex - 1);
				if (account == null)
					return new View(this);
				mDefaultValues = new HashMap<String, Node>();
				onExtraPlistHandling(account);
				Util.addPropsToDefaultValues(account, mDefaultValues);
				// Children of "core" become hidden values that are saved but never shown.
				Tree hidden = account.getFirstChild("core");
				if (hidden != null) {
					for (Tree core : hidden.getChildren()) {
						String name = core.getName();
						String full = core.toString();
						if (name == null || full == null)
							continue;
						Node n = new Node(full);
						mHiddenValues.put(name, n);
					}
				}
				mAccount = account.toString();
				mRootAttrs = account.getAttributes();

				mPlistTag = null;
				// Tag priority: a forced tag, then edit-only, which also runs the whitelabel edit
				// hook, then new-only.
				if (forcedTag != null)
					mPlistTag = forcedTag;
				else if (editOnly) {
					mPlistTag = EDITACCOUNT;
					onWhitelabelEditScreen();
				} else if (newOnly) {
					mPlistTag = NEWACCOUNT;
				}
				root = Tree2FormElement.convertAccount(account, mPlistTag);
			}
			// Layers are merged in this order: the stored account for mId, stored widget values,
			// parent defaults, then parent widget values.
			if (mId != null) {
				String accountXml = InstanceEx.Registration.findAccountById(mId).toString();
				Account account = new Account(accountXml);
				mRootAttrs = account.mRootAttrs;
				Account.add(mDefaultValues, account.mMap);
			}

			Account.add(mDefaultValues, loadGuiValues());
			HashMap<String, Node> parentDefault = (HashMap<String, Node>) extras.getSerializable(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS);
			// The presence of parent defaults is what marks this form as nested.
			if (parentDefault == null)
				mSubactivity = false;
			else {
				mSubactivity = true;
				Account.add(mDefaultValues, parentDefault);
			}

			HashMap<String, Node> parentGui = (HashMap<String, Node>) extras.getSerializable(INTENT_EXTRA_PARENT_GUI_VALUES_SUBSETTINGS);
			if (parentGui != null)
				Account.add(mDefaultValues, parentGui);
			// Params is null at the top level; compound specifiers supply their own.
			fillView(layout, root, null);

		} catch (Exception e) {
			JNI.log2("Form activity, create main view:" + e.toString());
		}

		// Only a top-level form records the account id for number rewriting; an empty id counts as
		// none.
		if (!mSubactivity)
			NRewritingUtil.sAccountId = (mId == null || mId.equals("")) ? null : mId;
		addOkCancelButtons(layout);
		ScrollView view = new ScrollView(this);
		View result = view;
		LinearLayout marginL = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Horizontal margin is 10dp and vertical is half that; at density 2.0 that is 20px on the
		// sides and 10px at the top and bottom.
		int margin = (int) (10 * getResources().getDisplayMetrics().density);
		lp.leftMargin = margin;
		lp.rightMargin = margin;
		lp.topMargin = margin / 2;
		lp.bottomMargin = margin / 2;
		marginL.addView(layout, lp);
		view.addView(marginL);
		view.setBackgroundColor(getResources().getColor(R.color.form_bgcolor));
		if (Settings.useFormBackgroundResource) {
			view.setBackgroundResource(R.drawable.background);
		}

		// hide secondary account fields when it is switched off
		if (Settings.secondAccountPrefix != null) {
			Map<String, Node> map = toMap();
			String onoff = Util.get(map, Settings.secondAccountPrefix + "on");
			if (onoff != null && onoff.equals("0"))
				changeVisibility(false);
		}

		return result;
	}

	/**
	 * The first enabled account becomes the default; with no enabled accounts the default is left
	 * unchanged.
	 */
	private void makeFirstEnabledDefault() {
		int [] enabledAccounts = InstanceEx.Registration.getEnabledAccounts();
		if (enabledAccounts.length > 0)
			InstanceEx.Registration.setDefaultAccountId(InstanceEx.Registration.getAccountId(enabledAccounts[0]));
	}

	/**
	 * If the switch is on, the secondary account is created with a new id or updated. If it is off
	 * and the account exists, it is updated as disabled. Otherwise nothing happens. Errors are
	 * reported only when the primary is not being disabled, and a newly generated id is then
	 * discarded. Returns false only in that case.
	 */
	protected boolean saveSecondaryAccount(boolean disabled, HashMap<String, Node> map, boolean decode) {
		boolean userWantsSecondAccount = PreferencesUtil.string2Boolean01(Util.get(map, Settings.secondAccountPrefix + "on"));
		boolean existsSecondAccount = mId2 != null;
		boolean update = false;
		// secondary account will be disabled?
		boolean disabled2 = false;		
		if (userWantsSecondAccount) {
			if (!existsSecondAccount) {
				mId2 = Util.generateId();
				update = true;
			} else
				update = true;
		} else {
			if (existsSecondAccount) {
				update = true;
				disabled2 = true;
			}
		}
		if (update) {
			HashMap<String, Node> map2 = secondaryAccountMap(map);
			// The secondary map comes from prefixed keys with the prefix removed, plus the prefix
			// marker set to "1", a fixed title, and a username taken from the primary's
			// ipabx_extension.
			map2.put(Settings.secondAccountPrefix, new Node(Settings.secondAccountPrefix, "1"));
			map2.put("title", new Node("title", Settings.secondAccountName));
			String key = "ipabx_extension", extension = map.get(key).getBasicValue();
			map2.put("username", new Node("username", extension));
			// The shared root attributes get the secondary id for this create call.
			mRootAttrs.put("id", mId2);
			String error = JNI.createAccount(mAccount, map2, mRootAttrs, mId2, !existsSecondAccount, decode, disabled2, !disabled2);			
			if (error != null && !disabled) {
				mLastValidationError = Translator.translate(error);
				removeDialog(DIALOG_VALIDATION);
				showDialog(DIALOG_VALIDATION);
				if (!existsSecondAccount) {
					mId2 = null;
				}
				InstanceEx.Registration.updateAll(true);
				Instance2.System.savePersistentData();
				return false;
			} else {
				// A secondary account that is being disabled and is the default hands the default
				// to the first enabled account.
				if (disabled2)
					if (InstanceEx.Registration.getDefaultAccountId().equals(mId2))
						makeFirstEnabledDefault();
			}
		}
		return true;
	}

	/**
	 * Saves the primary account and, when configured, the secondary one. It returns true only when
	 * everything was saved and registrations were updated; on an error it shows the validation
	 * dialog and returns false.
	 */
	protected boolean updateAccount(boolean disabled)
	{
		boolean newAccount = mId == null;
		// A new id is generated before building the map, so changeAccountSave and createAccount
		// receive the same id.
		if (newAccount)
			mId = Util.generateId();
		HashMap<String, Node> map = toMap();
		boolean decode = false;
		// An existing account with a "template" value uses it as the account XML, and decode is
		// set for createAccount.
		if (!newAccount) {
			String template = Util.get(map, "template");
			if (template != null) {
				mAccount = template;
				decode = true;
			}
		}
		StringBuffer errorTitle = new StringBuffer();
		// accountManagement may reject the save first and put a custom title in errorTitle.
		// createAccount runs only if it passes; its last argument is true when there is no
		// secondary feature or the switch is off.
		String error = Settings.accountManagement.changeAccountSave(map, mId, errorTitle);
		if (mRootAttrs == null)
			throw new RuntimeException("mRootAttrs == null");
		if (error == null)
			error = JNI.createAccount(mAccount, map, mRootAttrs, mId, newAccount, decode, disabled, Settings.secondAccountPrefix == null || !PreferencesUtil.string2Boolean01(Util.get(map, Settings.secondAccountPrefix + "on")));
		if (error != null) {
			mLastValidationError = Translator.translate(error);
			String errorTitleString = errorTitle.toString();
			if (errorTitleString.length() == 0)
				errorTitleString = this.getResources().getString(R.string.validation_error);
			mLastValidationTitle = errorTitleString;
			this.removeDialog(DIALOG_VALIDATION);
			showDialog(DIALOG_VALIDATION);
			// Resetting the id keeps a failed new account new, so the next attempt generates a
			// fresh id.
			if (newAccount) {
				mId = null;
			}
			return false;
		}
		// Rewriting rules edited before the account had an id are saved now under that id.
		if (NRewritingUtil.sNRewritingTempSave != null) {
			NRewritingUtil.sNRewritingTempSave.saveRules(mId);
			NRewritingUtil.sNRewritingTempSave = null;
		}
				
		if (Settings.secondAccountPrefix != null) {
			if (!saveSecondaryAccount(disabled, map, decode))
				return false;
		}
		// Disabling the default account moves the default to the first enabled account.
		if (disabled)
			if (InstanceEx.Registration.getDefaultAccountId().equals(mId))
				makeFirstEnabledDefault();
		// Registrations are refreshed and state is persisted only after every save step has
		// succeeded.
		InstanceEx.Registration.updateAll(true);
		Instance2.System.savePersistentData();
		return true;
	}

	/**
	 * Value collection is left to accountManagement, which reads mElements for the current
	 * resource.
	 */
	protected void addGuiValuesToMap(HashMap<String, Node> map)
	{
		Settings.accountManagement.addGuiValuesToMap(map, mElements, mResource);
	}

	/**
	 * Hides the soft keyboard for each text field so it does not stay open after the form closes.
	 */
	private void cleanOnFinish() {
		Iterator<FormElementGuiBase> iterator = mElements.iterator();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		while (iterator.hasNext()) {
			FormElementGuiBase element = iterator.next();
			if (element instanceof FormEditText) {
				FormEditText e = (FormEditText) element;
				imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void finish() {
		cleanOnFinish();
		super.finish();
	}

	/**
	 * Removes every stored widget value from the form preferences file.
	 */
	private void clearGuiValues() {
		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Stores each widget's basic value as a string; the file is shared by all form instances.
	 */
	private void saveGuiValues()
	{
		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		HashMap<String, Node> map = new HashMap<String, Node>();
		addGuiValuesToMap(map);
		for (String key : map.keySet()) {
			editor.putString(key, map.get(key).getBasicValue());
		}
		editor.commit();
	}

	/**
	 * The cast holds because saveGuiValues writes only strings, through putString.
	 */
	private HashMap<String, Node> loadGuiValues()
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		HashMap<String, String> map = (HashMap<String, String>) prefs.getAll();
		return Util.convertMap(map);
	}

	/**
	 * Base is a shallow copy of the hidden values, so that map itself stays unchanged. Defaults
	 * are merged next and current widget values last.
	 */
	public HashMap<String, Node> toMap()
	{
		HashMap<String, Node> result = (HashMap<String, Node>) mHiddenValues.clone();
		Account.add(result, mDefaultValues);
		addGuiValuesToMap(result);
		return result;
	}

	/**
	 * Copy of the primary map in which each prefixed key is also added without its prefix. With
	 * prefix "b_", "b_host" adds "host", replacing the primary "host". Returns null when no prefix
	 * is configured.
	 */
	private HashMap<String, Node> secondaryAccountMap(Map<String, Node> primary) {
		HashMap<String, Node> result;
		if (Settings.secondAccountPrefix == null)
			result = null;
		else {
			result = new HashMap<String, Node>(primary);
			Iterator<String> iterator = result.keySet().iterator();
			int prefLen = Settings.secondAccountPrefix.length();
			HashMap<String, Node> extra = new HashMap<String, Node>();
			while (iterator.hasNext()) {
				String key = iterator.next();
				int keyLen = key.length();
				if (keyLen >= prefLen && key.substring(0, prefLen).equals(Settings.secondAccountPrefix)) {
					Node n = result.get(key);
					n.removeKeyPrefix(Settings.secondAccountPrefix);
					extra.put(key.substring(prefLen, keyLen), n);
				}
			}
			// The extra keys are added after the loop, because putting into the map while
			// iterating its key set would break the iterator.
			result.putAll(extra);			
		}
		return result;
	}
	
	/**
	 * XML of the current form values, built from toMap.
	 */
	public String toXml() throws FormValidatorException
	{
		HashMap<String, Node> m = toMap();

		String xml = Account.map2Xml(m);
		return xml;
	}

	/**
	 * The result defaults to RESULT_OK. The title feature must be requested before setContentView.
	 * A pending clear request runs before the view loads stored values, and mHasChanged is reset
	 * after building because listeners may fire during setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (requestClearSet) {
			clearGuiValues();
			requestClearSet = false;
		}
		View root = createMainView();
		setContentView(root);

		mHasChanged = false;
	}

	/**
	 * Deletes the primary account and any secondary one, moves the default away if the primary was
	 * the default, persists the change, and closes the form.
	 */
	protected void deleteAccount() {
		boolean makeDefault = InstanceEx.Registration.getDefaultAccountId().equals(mId);
		InstanceEx.Registration.deleteAccount(mId);
		if (mId2 != null)
			InstanceEx.Registration.deleteAccount(mId2);
		SoftphoneApplication.sInstance.updateNotification();
		if (makeDefault)
			makeFirstEnabledDefault();
		Instance2.System.savePersistentData();
		if (Settings.reCreateDeletedAccount) {
			MainTabActivity.showNewAccountDialogInOnResume = true;
		}
		finish();
	}

	/**
	 * Builds the alert dialogs by id. DIALOG_VALIDATION reads its title and message when created,
	 * which is why callers remove it before showing it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_DELETE:
			dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.delete_account_short)).setMessage(getResources().getString(R.string.delete_account))
					.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteAccount();
						}
					}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Cancel. Do nothing. */
						}
					}).create();
			break;

		case DIALOG_VALIDATION:
			dialog = new AlertDialog.Builder(this).setTitle(mLastValidationTitle).setMessage(mLastValidationError).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* Do nothing. */
				}
			}).create();
			break;
		case DIALOG_SDES_TRANSPORT_WARNING:
			dialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.security_warning))
			.setMessage(R.string.sdes_warning)
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* Do nothing. */
				}
			}).create();
			break;
		case DIALOG_SDES_TRANSPORT_ERROR:
			dialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.security_error))
			.setMessage(R.string.sdes_error)
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* Do nothing. */
				}
			}).create();
			break;
		case DIALOG_REALLY_EXIT:
			dialog = new AlertDialog.Builder(this)
 			.setTitle(getResources().getString(R.string.form_has_been_changed))
			.setMessage(R.string.leave_the_form)
			.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				// Confirming leaves the form without saving.
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked No. Do nothing. */
				}
			}).create();				
			break;
		}
		return dialog;
	}

	/**
	 * Stores current widget values so the next form creation can restore them.
	 */
	@Override
	public void onStop()
	{
		saveGuiValues();
		super.onStop();
	}

	/**
	 * A menu is shown only for an existing account in a top-level form. With one account allowed
	 * the basic menu is used; otherwise the enabled or disabled variant follows the extra, which
	 * defaults to false here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = true;
		Bundle extras = getIntent().getExtras();
		if (mId == null || extras == null || mSubactivity)
			result = super.onCreateOptionsMenu(menu);
		else {
			int menuRes = R.menu.account_menu;
			if (Settings.accountManagement.getMaxAccountCount() != 1) {
				if (extras.getBoolean(INTENT_EXTRA_MENU_ENABLED, false)) {
					menuRes =  R.menu.account_menu_enabled;
				} else {
					menuRes = R.menu.account_menu_disabled;
				}
			}
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(menuRes, menu);
		}
		return result;
	}

	public boolean onCustomOptionsItemSelected(MenuItem item) {
		return false;
	}
	
	/**
	 * Delete asks for confirmation. Enable and disable save the account with the matching flag and
	 * close the form on success; other items go to onCustomOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		int res = item.getItemId();
		if (res == R.id.menu_account_delete) {
			showDialog(DIALOG_DELETE);
		} else if (res == R.id.menu_account_enable) {
			if (updateAccount(false))
				finish();
		} else if (res == R.id.menu_account_disable) {
			if (updateAccount(true))
				finish();
		} else
			result = onCustomOptionsItemSelected(item);
		return result;
    }

	/**
	 * Closes the form when the user returns from the login dialog started by a button.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mExitOnResume)
			finish();
	}

	/**
	 * Set by listeners when the user changes a switch or spinner; reset after the view is built.
	 */
	boolean mHasChanged;
	
	public boolean hasChanged() {
		return mHasChanged;
	}
	
	/**
	 * Handles only the first press of the back key, unless it is ignored by settings. A new
	 * account with an empty username is discarded; anything else exits through exitClick, which
	 * saves. Other keys return false without calling super.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !Settings.ignoreBackKeyInForm) {
			if (mId == null && isUsernameEmpty()) {
				if (Settings.reCreateDeletedAccount) {
					MainTabActivity.showNewAccountDialogInOnResume = true;
				}
				finish();
				result = true;
			} else {
				exitClick(false);
				result = true;
			}
		} 
		else
			result = false;
		return result;
	}

	/**
	 * The first widget tagged "username" decides, through accountManagement. With no such widget
	 * the result is false, so back saves through exitClick.
	 */
	private boolean isUsernameEmpty() {
		boolean result = false;
		Iterator<FormElementGuiBase> iterator = mElements.iterator();
		while (iterator.hasNext()) {
			FormElementGuiBase element = iterator.next();
			String tag = element.getXmlTag();
			if (tag != null && tag.equals("username")) {
				String username = element.getValue();
				if (Settings.accountManagement.isUsernameEmpty(username)) {
					result = true;
				}				
				break;
			}
		}
		return result;
	}
}
