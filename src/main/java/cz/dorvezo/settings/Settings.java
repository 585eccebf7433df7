/*
 * Holds global, mutable configuration in static fields that the rest of the app reads directly.
 * The defaults here are overwritten at startup by a build-specific initializer such as
 * WhitelableSpecificSettings.initSettings, which has to run before any reader sees the changed
 * values. Nested classes group call display, feature, and addon flags. A static block maps plist
 * file names to raw resource ids. initSettings caches the package version code, and the two
 * helpers read the version code and version name from the PackageManager.
 */
package cz.dorvezo.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.view.View;
import android.webkit.WebViewClient;

import cz.dorvezo.forms.data.AccountManagement;
import cz.dorvezo.forms.data.NatTraversalFormTextChangeListener;
import cz.dorvezo.forms.gui.FormActivity;
import cz.dorvezo.softphone.EulaInterface;
import cz.dorvezo.softphone.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Global application settings held in static fields.
 */

public class Settings
{
    /**
     * Has no default and is null until an initializer assigns it, as WhitelableSpecificSettings
     * does.
     */
    public static String applicationId;

    /**
     * Null by default. The whitelabel initializer sets it together with applicationId.
     */
    public static String addonCode = null;
    
    public static String couponId;

     public static boolean requestCoupon = false;
        
    public static boolean payedMain = false;
    
    public static boolean addBalance = true;

    public static boolean shareWithFriends = false;
    public static String shareWithFriendsFacebookURL = null;
    public static String facebookAppId = null;
        
    public static boolean showVersionBuild = true;
    
    public static boolean changeCallButtons = true;

	public static boolean hideSipLogSendToDorvezo = false;
	
	/**
	 * Null by default. The whitelabel initializer sets it together with embededBrowserClient.
	 */
	public static String registrationUrl = null;
	
	/** 
	*    Call extra string keys to class extension of Translator.java
	*/
	public static int[] extraStringKeys = new int[0];
	
	/** 
	*    Call extra strings to class extension of Translator.java
	*/
	public static int[] extraStrings = new int[0];
	
    /**
     * The flags below hold only defaults. Any of them may be overwritten by a build initializer
     * before the app reads them.
     */
    public static boolean configurableCountryFlag = true;

    /**
    * if SHOP could be used
    */
    public static boolean useShop = true;
    
    public static boolean dontBuyAlien = false;
    
    /**
     * Null by default, like secondAccountName. Nothing shown here assigns either one.
     */
    public static String secondAccountPrefix = null;
    
    /**
    * Name of second account (if set and not null).
    */   
    public static String secondAccountName = null;
    
    public static boolean showSipAccountsListLegend = true;

    /**
    * if voice mail button should be hidden
    */
    public static boolean voiceMailButtonHidden = false;
    
    /**
     * if back button in form should be ignored 
     */
    public static boolean ignoreBackKeyInForm = false;
    
    /**
     * if quick dial short click should have separated action button 
     */
    public static boolean quickdialSwitchActions = false;
    /**
     * if usage should be visible in settings
     */
    public static boolean showUsage = true;
    
    /**
     * if long click in quick dial should be ignored
     */
    public static boolean ignoreQuickdialLongClick = false;
    
    /**
     * Goes with the three quick dial label flags below, which govern the edit label when the
     * number is absent or present.
     */
    public static boolean hideQuickDialType = true;
    /**
     * if by default the 'EDIT' label should be shown when number is absent.
     */
    public static boolean quickDialShowEditWhenEmpty = true;
    /**
     * if by default the 'EDIT' label should be displayed with EditText when empty .
     */
    public static boolean quickDialDescriptionEditText = false;
    /**
     * if by default the 'EDIT' label should be hidden when number exist.
     */
    public static boolean quickDialHideEmptyLabel = true;
    
    
    /**
     * Null by default, so no quick dial description is preset.
     */
    public static String defaultQuickdialDescription = null;

    /**
     * enable switch layout to edit mode of dial key view
     */
    public static boolean enableDialerEditMode = true;
    /**
     * speaker button background image.
     */
    public static boolean callSpeakerButtonBackgroundImage = true;

    /** 
     * enable backspace/delete icon right from number.
     */ 
    public static boolean backspaceRightofNumber = false;   
    /** 
     * if the record all calls checkbox is shown.
     */
    public static boolean showRecordAllCallsCheckbox = true;

    /**
     * Delete scross in history list dialer.
     */
    public static boolean hideDeleteScross = false;
    
    /**
     * enable g729 codec to be in front. 
     */ 
    public static boolean g729ToFront = false;
    /**
     * Enable advanced application preferences. 
     */ 
    public static boolean showAdvancedPreferences = true;
    public static boolean showCallEstablishedState = true;
    /**
     * Null by default, meaning no Runnable is supplied for this long click.
     */
    public static Runnable dialer1LongClick = null;
    public static boolean showHistoryListResult = true;
    public static boolean showHistoryListNumber = true;
    public static boolean showHistoryListTypeGroup = true;
    /**
     * Defaults to a view id (R.id), not a drawable, unlike the other image resource fields here.
     */
    public static int     historyListCallTypeImageResource = R.id.icon;
    public static boolean historyListBackgroundColorDT = false;
    public static boolean showScreenHardwareLockOptions = true;
    public static boolean hideSdcardLog = false;
    public static boolean hideSipLog = false;
    public static boolean forceHideLoggingSettings = false;
    /**
     * override dialing behaviour 
     */
    public static boolean dialingNumberOnly = false;
    public static boolean dialingDTMFNative = false;

    /**
     * Nested static classes group related flags, so a reader writes, for example,
     * Settings.Show.Calls.codec. The whitelabel initializer turns this one off.
     */
    public static final class Show
    {
    	/**
         * Call options 
         */
        public static final class Calls
        {
             /**
              * Show codec in call display area
              */
            public static boolean codec = true;
        }
    }
    
    /**
     * Options of features
     */
    public static final class Features
    {
        /**
         * Both feature switches start off.
         */
        public static boolean isThemeSupportEnabled = false;
        public static boolean isSMSEnabled = false;
        
        /**
         * Call options 
         */
        public static final class Calls
        {
            /**
             * Multiple calls and transfer are off by default, while recording and forwarding
             * default to on.
             */
            public static boolean multiple = false;

            public static boolean transfer = false;

            /**
             * Enable groups in phone
              */
            public static boolean groups = false;
            
            /**
             * allow call recording
             */
            public static boolean recording = true;
            
            /**
             * inform if call forwarding is allowed
             */
            public static boolean forward = true;
        }
    }    

    /**
     * Options of addons 
     */
    public static final class Addons
    {
        /**
         * G729 is not always on by default but is offered as an addon. The whitelabel build flips
         * this, making it always on with no addon.
         */
        public static final class G729
        {
        	/**
             * By default G729Codec is in list of codecs
             */
            public static boolean alwaysOn = false;
            
            public static boolean addon = true;
            
            public static boolean coupon = false;
        }
        
        /**
         * The whitelabel initializer keeps ZRTP off and also removes its addon.
         */
        public static final class Zrtp
        {
            public static boolean alwaysOn = false;
            
            public static boolean addon = true;
            
            public static boolean coupon = false;
        }
    } 	
    
    /**
     * shows Addons in Settings
     */        
    public static boolean addonsInSettings = true;        

    public static boolean showSettingsInformationText = true;
    public static boolean showWifiSettings = true;
    public static boolean showControlsSettings = true;
    public static boolean showRewritingSettings = true;
    
    public static boolean changeCallButtonTextColor = false;    
    
    public static boolean whitelabelLicensing = true;
    
    /**
     * Has no initializer, so it starts as false. The whitelabel initializer sets it to true.
     */
    public static boolean whitelabel;
    
    public static boolean beta = false;
	public static boolean demo = false;
	public static boolean loggingEnabled = false;

    
	/**
	 * Null by default, as are eula and helpActivityClass, so no class is preset for them.
	 */
	public static Class<?> loginDialogClass = null;
	
	public static boolean showGSMAccount = false;

	/**
	 * Class name of activity for editing accounts
	 */
	public static Class<?> formActivity = FormActivity.class;
	
	public static boolean useFormBackgroundResource = false;

	/**
	 * Name of the native library
	 */
	public static String library = "softphone-audio";
	
	public static EulaInterface eula = null;
	
    /**
	 * Background image of history list
	 */
	public static int historyContactBackground = 0;
	
    /**
   	 * Portrait for empty contact
   	 */
    public static int historyDetailEmptyPortrait = R.drawable.empty_portrait;
    
	/**
	 * Uses history and contact list from native android apps
	 */
	public static boolean integrateWithNativeHistory = true;
	
    /**
     * Unlike the surrounding flags, this one has no doc comment. It defaults to true.
     */
    public static boolean backgroundOptionInExitConfirmation = true;
    
    /**
	 * client for embedded browser (for internal links)
	 */
    public static WebViewClient embededBrowserClient = null;
    
    public static int quickdialNewCaption = 0;
    
    /**
	 * use native browser (for third-party hypertext links)
	 */
    public static boolean useNativeBrowser = false;
    
    /**
	 * show native form for new accounts activity
	 */
    public static boolean showNewAccountDialog = true;
    
    /**
	 * show native form for new accounts only once.
	 */
    public static boolean showNewAccountDialogOnce = false;
    /**
	 * custom Activity to be used for creating new accounts
	 */
    public static Class<?> customNewAccountActivity = null;
    

    public static boolean reCreateDeletedAccount = false;
    public static boolean bluetoothSettingsEnabled = true;
    public static boolean showPhotoOnCallIfNoContact = false;
    /**
     * Both lines of the six-button call layout start hidden with View.GONE. Any other View
     * visibility constant can replace it.
     */
    public static int call6ButtonsHiddenStateTopLine = View.GONE;
    public static int call6ButtonsHiddenStateBottomLine = View.GONE;
    /**
     * Force PortraitMode.
     */
    public static boolean forcePortraitMode = false;
    public static boolean unholdFirstOtherCallAfterHangup = false;

    /**
     * The default base implementation. The whitelabel initializer replaces it with
     * BbAccountManagement, which adds the username suffix.
     */
    public static AccountManagement accountManagement = new AccountManagement();
    /**
     * The default listener is the NAT traversal implementation of FormTextChangedListener.
     */
    public static FormTextChangedListener formTextChangedListener = new NatTraversalFormTextChangeListener();
    
	/**
	 * Resource used for simulating real phone interruption
	 */
	public static int simulatedMicrophoneResource = R.raw.gsminterruption;	
	
	/**
	 * if show FormActivity subactivity buttons 
	 */
    public static boolean showFormSubactivityButtons = true;
    
    /**
     * Defaults to a line break between the version and build text.
     */
    public static String aboutVersionBuildSeparator = "\n";
    
	public static Class<?> helpActivityClass = null;
	
    public static boolean clickableDialerTopBar = true;
    /**
     * A string resource id, like the other int resource fields here.
     */
    public static int exitCancelResource = R.string.cancel;

    /**
     * Zero and null mean no music-on-hold resource or extension is configured by default.
     */
    public static int mohResource = 0;
    public static String mohResourceExtension = null;
    
    /**
     * A file name constant, not a resource id.
     */
    public static final String RINGTONE_WAV_FILE = "rp.wav";

    /**
     * Plist file names. Each one below has an entry in mapPlist2Resource that points to its
     * bundled raw resource.
     */
    public static final String EDIT_ACCOUNT_PLIST_FILE = "editaccount.plist";
    public static final String NEW_ACCOUNT_PLIST_FILE = "newaccount.plist";
    /**
     * Shares its spelling of "Whitelable" with the class WhitelableSpecificSettings.
     */
    public static final String WHITELABLE_NEW_EDIT_ACCOUNT_PLIST_FILE = "accounttemplate.plist";
    public static final String ADVANCED_PLIST_FILE = "advanced.plist";
    public static final String DTMF_PLIST_FILE = "dtmf.plist";
    public static final String CODEC_PLIST_FILE = "codec.plist";
    public static final String CODEC3G_PLIST_FILE = "codec3g.plist";
    public static final String OUTBOUND_PROXY_PLIST_FILE = "outboundproxy.plist";
    public static final String SRTP_PLIST_FILE = "srtp.plist";
    public static final String HACKS_PLIST_FILE = "hacks.plist";
    public static final String NAT_TRAVERSAL_PLIST_FILE = "natTraversal.plist";
	
    /**
     * Fixed endpoint constants. The two shop URLs below are built by appending paths to
     * SHOP_PC_ROOT_URL, so changing the root moves both.
     */
    public static final String NEW_ACCOUNT_URL = "http://providers.vendor.example/api/accounts";
	public static final String SHOP_PC_ROOT_URL = "https://shop.vendor.example/";
	public static final String SHOP_HAS_BOUGHT_URL = SHOP_PC_ROOT_URL + "api/apps";
	public static final String SHOP_BROWSER_SHOPPING_URL = SHOP_PC_ROOT_URL + "purchase";
	/**
	 * Call registration period - 2 weeks
	 */
	public static final long WHITELABLE_CALL_REGISTRATION_PERIOD_MS = 2 * 7 * 24 * 60 * 60 * 1000;
	
	/**
	 * Looks up a plist file name to get its raw resource id. A name without an entry returns null
	 * from get. The map is public and mutable, so other code can add or replace entries.
	 */
	public static Map<String, Integer> mapPlist2Resource = new HashMap<String, Integer>();
	/**
	 * Runs once when the class loads, so the map is filled before any code can read it through
	 * Settings.
	 */
	static
	{
		mapPlist2Resource.put(NEW_ACCOUNT_PLIST_FILE, R.raw.newaccount);
		mapPlist2Resource.put(EDIT_ACCOUNT_PLIST_FILE, R.raw.editaccount);
		mapPlist2Resource.put(WHITELABLE_NEW_EDIT_ACCOUNT_PLIST_FILE, R.raw.accounttemplate);
		mapPlist2Resource.put(ADVANCED_PLIST_FILE, R.raw.advanced);
		mapPlist2Resource.put(DTMF_PLIST_FILE, R.raw.dtmf);
		mapPlist2Resource.put(CODEC_PLIST_FILE, R.raw.codec);
		mapPlist2Resource.put(CODEC3G_PLIST_FILE, R.raw.codec3g);
		mapPlist2Resource.put(OUTBOUND_PROXY_PLIST_FILE, R.raw.outboundproxy);
		mapPlist2Resource.put(SRTP_PLIST_FILE, R.raw.srtp);
		mapPlist2Resource.put(HACKS_PLIST_FILE, R.raw.hacks);
		mapPlist2Resource.put(NAT_TRAVERSAL_PLIST_FILE, R.raw.nattraversal);
	}

	/**
	 * Must be called with a Context before appVersionCode is read, because that field otherwise
	 * keeps the int default of 0.
	 */
	public static void initSettings(Context context)
	{
	    // Stores -1 when the package lookup fails.
	    appVersionCode = getAppVersion(context);	    
	}	
	
    /**
     * Public and not final, so it can be reassigned at runtime, unlike the URL constants above.
     */
    public static String SIP_LOG_URL = "https://www.vendor.example/SIPLog/upload.php";
    public static int appVersionCode;
    /**
     * Set when the class loads, from the platform's SDK level string.
     */
    public static String osVersionCode = Build.VERSION.SDK;

    /**
     * Looks up this app's own package, and returns -1 if the lookup throws NameNotFoundException.
     */
    public static int getAppVersion(Context context)
    {
    	final String thisPackage = context.getPackageName();
    	final PackageManager mgr = context.getPackageManager();
    	int v = -1;
    	try {
    		PackageInfo info = mgr.getPackageInfo(thisPackage, 0);
    		v = info.versionCode;
    	} catch (NameNotFoundException e) {
    	}
    	return v;
    }
    
    /**
     * Works like getAppVersion but returns the version name, and gives an empty string if the
     * lookup throws.
     */
    public static String getAppVersionName(Context context)
    {
    	final String thisPackage = context.getPackageName();
    	final PackageManager mgr = context.getPackageManager();
    	String v = "";
    	try {
    		PackageInfo info = mgr.getPackageInfo(thisPackage, 0);
    		v = info.versionName;
    	} catch (NameNotFoundException e) {
    	}
    	return v;
    }
	}
