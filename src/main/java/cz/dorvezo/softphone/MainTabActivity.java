/*
 * Hosts the app's five main screens as tabs, each backed by its own activity started through an
 * intent, and runs the start-up sequence of dialogs. onCreate starts the application, loads
 * settings and builds tabs with icons scaled to the display, then showFirstDialogs chains terms
 * acceptance, the purchase check and new-account setup. Static fields such as instance, exitApp,
 * first and the new-account flags live for the whole process and are shared with other code.
 * onResume acts on those flags and shows or hides the SMS tab. Results from the terms and account
 * screens come back through onActivityResult.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.BackToCallTabActivity;
import cz.dorvezo.components.TabCaptionView;
import cz.dorvezo.components.TabCaptionViewOverlap;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.nrewrite.NRewriting;
import cz.dorvezo.nrewrite.Rule;
import cz.dorvezo.nrewrite.RuleAction;
import cz.dorvezo.nrewrite.RuleCondition;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.shop.ShopListener;
import cz.dorvezo.theme.ThemeManager;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Controller activity for tabs
 */
public class MainTabActivity extends BackToCallTabActivity {
    /**
     * Available Tabs
     */
    public static final String HISTORY_ID = "History";
    public static final String CONTACTS_ID = "Contacts";
    public static final String QUICK_DIAL_ID = "QuickDial";
    public static final String DIALER_ID = "Dialer";
    public static final String SMS_ID = "SMS";
    public static final String INTENT_EXTRA_CALL_NUMBER = "INTENT_EXTRA_CALL_NUMBER";
    public static final int REQUEST_CODE_CUSTOM_REGISTER = 3;
    /**
     * Available Tab index
     */
    public static final int TAB_INDEX_HISTORY = 1;
    /**
     * The tab indexes are positions in the TabHost, so they hold only while createTabs adds tabs
     * in the order quick dial, history, dialer, contacts, SMS.
     */
    public static final int TAB_INDEX_CONTACTS = 3;
    public static final int TAB_INDEX_QUICK_DIAL = 0;
    public static final int TAB_INDEX_DIALER = 2;
    public static final int TAB_INDEX_SMS = 4;
    /**
     * Result codes that the custom new-account and register activities return; onActivityResult
     * branches on them.
     */
    public static final int RESULT_LOGIN = 1000;
    public static final int RESULT_REGISTER = 1001;
    public static final int RESULT_LOGIN_AFTER_REGISTER = 1002;
    /**
     * Dialog ids for call problems; onCreateDialog first hands every id to
     * Util.createCallErrorDialog and builds the voicemail dialog itself only when that returns
     * null.
     */
    public static final int DIALOG_VOICEMAIL_FAILED = 5002;
    public static final int DIALOG_CALL_FAILED = 5003;
    public static final int DIALOG_CALL_FAILED_NETWORK = 5004;
    /**
     * Request code for EULA Activity
     */
    private static final int REQUEST_CODE_EULA = 1;
    /**
     * Request code for Custom new account Activity
     */
    private static final int REQUEST_CODE_CUSTOM_NEW_ACCOUNT = 2;
    /**
     * Dialog ID for demo version
     */
    private final static int DEMO_DIALOG = 1;
    private final static int BUY_DIALOG = 2;
    private static final String NEW_ACCOUNT_PREFERENCES_STARTED = "NEW_ACCOUNT_PREFERENCES_STARTED";
    /**
     * Set by the two buy buttons of the purchase dialog; on the next onResume the service is
     * stopped and the activity finishes. Being static, it outlives this activity instance.
     */
    private static boolean exitApp = false;
    /**
     * Static, so the demo dialog in onCreate appears only for the first activity created in the
     * process, not each time it is recreated.
     */
    private static boolean first = true;
    /**
     * Assigned in onCreate and cleared in onDestroy, so it is null whenever no such activity is
     * alive.
     */
    public static MainTabActivity instance;

    public static boolean showNewAccountDialog = true; // we should show create new account dialog
    public static boolean showNewAccountDialogInOnResume = false; // show the new account dialog on the next resume
    /**
     * Filled by createTabs and used by getTabWidth to share the width among visible tabs.
     */
    public int screenWidth;

    @Override
    protected void onDestroy() {
        // The static reference is dropped before teardown so other code cannot reach a destroyed
        // activity, and persistent data is then saved.
        instance = null;
        Instance2.System.savePersistentData();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtil.log("MainTab", "Trying to start the application...");
        SoftphoneApplication.start();
        AndroidUtil.log("MainTab", "Application started, preparing view...");
        // Assigned before the layout and tabs are built, so code run from there can already reach
        // this activity through the static field.
        instance = MainTabActivity.this;
        setContentView(R.layout.main_tab);
        AndroidUtil.log("MainTab", "Initializing");

        // Settings are loaded before createTabs and before the Settings.demo check below, which
        // depends on them.
        Settings.initSettings(this);

        createTabs();
        if (first) {
            first = false;
            if (Settings.demo) {
                showDialog(DEMO_DIALOG);
            }
        }
        AndroidUtil.log("MainTab", "Service started");
        // Terms, purchase and new-account dialogs come last, after the tabs exist.
        showFirstDialogs();
    }

    /**
     * Adds a rule in case there is no rule existing
     */
    public void initNRewrite() {
        // Seeds the rewriting rules only when none are loaded. It then saves a single rule with
        // one condition and one action.
        NRewriting nr = new NRewriting(null);
        if (nr.mRules == null) {
            nr.mRules = new ArrayList<Rule>();
            Rule rule = new Rule();
            RuleCondition condition = new RuleCondition();
            RuleAction action = new RuleAction();
            condition.setType(2);
            condition.setParam("12");
            action.setType(3);
            action.setParam("456");
            rule.mConditions.add(condition);
            rule.mActions.add(action);
            nr.mRules.add(rule);
            nr.saveRules(null);
        }
    }

    /**
     * Create tabs for MainTabActivity
     */
    public void createTabs() {
        WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();
        // The taller of the two sides is used as the height, so scaling is the same in portrait
        // and landscape. For example, 800x480 gives height 800 either way.
        screenWidth = d.getWidth();
        int height = d.getHeight();
        if (height <= screenWidth) {
            height = screenWidth;
        }

        // For a height of 800, scaleToHeight gives 65*800/480 = 108 and 25*800/480 = 41 after
        // integer division. At 480 or less, 65x25 is kept.
        int iconWidth = scaleToHeight(height, 65);
        int iconHeight = scaleToHeight(height, 25);

        TabHost tabs = getTabHost();

        // The call order here fixes each tab's index and must match the TAB_INDEX constants.
        addTab(QUICK_DIAL_ID, iconWidth, iconHeight, getResources().getText(R.string.quick_dial).toString(), R.drawable.selector_tab_quick_dial, QuickDialTableActivity.class, null);
        addTab(HISTORY_ID, iconWidth, iconHeight, getResources().getText(R.string.history).toString(), R.drawable.selector_tab_history, HistoryListActivity.class, null);

        // A number passed in INTENT_EXTRA_CALL_NUMBER when this activity is launched goes only to
        // the dialer tab's intent.
        String number = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            number = extras.getString(INTENT_EXTRA_CALL_NUMBER);
        }
        addTab(DIALER_ID, iconWidth, iconHeight, getResources().getText(R.string.dialer).toString(), R.drawable.selector_tab_dialer, DialerActivity.class, number);

        addTab(CONTACTS_ID, iconWidth, iconHeight, getResources().getText(R.string.contacts).toString(), R.drawable.selector_tab_contacts, ContactListActivity.class, null);
        addTab(SMS_ID, iconWidth, iconHeight, getResources().getText(R.string.sms).toString(), R.drawable.selector_tab_sms, SMSListActivity.class, null);

        // The dialer, at index 2, is selected first.
        tabs.setCurrentTab(TAB_INDEX_DIALER);
        // Backgrounds are repainted on each tab switch. onResume also repaints them, because the
        // listener does not run for the initial selection.
        getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                changeBackgroundOfTab();
            }
        });
    }

    /**
     * Walks every tab indicator, hidden ones included. The current one gets tab_selected and the
     * rest get tab_default.
     */
    public void changeBackgroundOfTab() {
        TabHost tabs = getTabHost();
        TabWidget tabWidget = tabs.getTabWidget();
        int currentTab = tabs.getCurrentTab();

        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            if (i == currentTab) {
                tabWidget.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected));
            } else {
                tabWidget.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_default));
            }
        }
    }


    @Override
    public void onPause() {
        // Paired with SoftphoneActivity.activityResumed in onResume, so the shared activity state
        // tracks this screen too.
        SoftphoneActivity.activityPaused();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        changeBackgroundOfTab();
        ThemeManager.applyTheme(this);
        SoftphoneActivity.activityResumed();
        // Taken after a buy button set exitApp, for example on returning from the browser. The
        // service is stopped and the activity is closed instead of refreshed.
        if (exitApp) {
            Intent i = new Intent(this, SoftphoneService.class);
            stopService(i);

            finish();
        } else {
            // One-shot request: the flag is consumed, and showNewAccountDialog is re-armed so the
            // guard in showNewAccountIfNotExists lets the screen open once more.
            if (showNewAccountDialogInOnResume) {
                showNewAccountDialogInOnResume = false;
                showNewAccountDialog = true;
                showNewAccountIfNotExists();
            }

            // code below will test if we can show SMS
            TabWidget tabWidget = getTabWidget();
            // Checked on every resume, so the SMS tab appears or disappears as SMSUtil.isEnabled
            // changes. A hidden tab is left out by getTabWidth and getWidestTabsTextView.
            View smsTab = tabWidget.getChildTabViewAt(TAB_INDEX_SMS);
            if (!SMSUtil.isEnabled()) {
                smsTab.setVisibility(View.GONE);
            } else {
                smsTab.setVisibility(View.VISIBLE);
                SMSUtil.updateNumberSMSUnread();
                // Jumps to the SMS tab when a notification set the static flag or the launch
                // intent carries a true "SMS" extra. Both are cleared first, so the jump happens
                // once and not on every resume.
                if (SoftphoneApplication.sIsSMSNotification || (this.getIntent().getExtras() != null && this.getIntent().getExtras().getBoolean("SMS"))) {
                    SoftphoneApplication.sIsSMSNotification = false;
                    getIntent().removeExtra("SMS");
                    if (this != null && getTabHost() != null) {
                        getTabHost().setCurrentTab(TAB_INDEX_SMS);
                    }
                }
            }
        }
    }

    /**
     * Return width of one tab
     */
    public int getTabWidth() {
        // Counts only indicators that are not GONE. With screenWidth 480 and the SMS tab hidden, 4
        // tabs remain and each is 120 wide.
        TabWidget tabWidget = getTabWidget();
        int count = 0; // count tabs in appearance
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View view = tabWidget.getChildAt(i);
            if (view.getVisibility() != View.GONE) {
                count++;
            }
        }
        return screenWidth / count;
    }

    /**
     * Returns the caption TextView with the most characters, not the most pixels. Leading hidden
     * tabs are skipped to find the first candidate, and ties keep the earlier tab. With no tabs at
     * all it returns null.
     */
    public TextView getWidestTabsTextView() {
        TextView res = null;
        TabWidget tabs = getTabWidget();
        int c = tabs.getChildCount();
        if (c > 0) {
            int i = 0;
            while (i < c && (tabs.getChildAt(i).getVisibility() == View.GONE)) {
                i++;
            }
            res = (TextView) tabs.getChildAt(i).findViewById(R.id.text);
            for (int j = i + 1; j < c; j++) {
                View child = tabs.getChildAt(j);
                if (child.getVisibility() != View.GONE) {
                    TextView tentative = (TextView) child.findViewById(R.id.text);
                    if (tentative.getText().length() > res.getText().length()) {
                        res = tentative;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Create dialog with given id
     *
     * @param id Dialog ID
     * @return Dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = Util.createCallErrorDialog(id, this); // if the error concerns a call, prepare it this way
        if (d == null) {
            // Reached only for ids the call-error helper did not handle.
            switch (id) {
                case DEMO_DIALOG:
                    // Not cancelable, so the only way out is OK, which runs maybeTerminate. That
                    // may close the app or simply dismiss the dialog.
                    d = new AlertDialog.Builder(MainTabActivity.this)
                            .setTitle(getResources().getString(R.string.demo_version))
                            .setMessage(getResources().getString(R.string.will_not_work))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    maybeTerminate();
                                }
                            })
                            .setCancelable(false).create();
                    break;
                case BUY_DIALOG:
                    // Beta builds offer only an exit. Other builds offer two ways to buy plus an
                    // exit.
                    if (Settings.beta) {
                        d = new AlertDialog.Builder(MainTabActivity.this)
                                .setTitle("Limited beta version")
                                .setMessage("Available for beta testers only. Contact beta@softphone.example if you would like to beta test Example Softphone. Please include the code " + Instance.getUniqueId())
                                .setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                                    // Exit stops the background service as well as finishing, so
                                    // the app does not keep running unseen.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        JNI.log3("Not bought exit - beta");
                                        Intent i = new Intent(MainTabActivity.this, SoftphoneService.class);
                                        MainTabActivity.this.stopService(i);
                                        MainTabActivity.this.finish();
                                    }
                                })
                                .setCancelable(false).create();
                    } else {
                        d = new AlertDialog.Builder(MainTabActivity.this)
                                .setTitle(getResources().getString(R.string.please_buy))
                                .setMessage(getResources().getString(R.string.must_buy_softphone))
                                .setPositiveButton(getResources().getString(R.string.buy_with_android_browser), new DialogInterface.OnClickListener() {
                                    // Both buy choices leave this activity open and only set
                                    // exitApp, so the app closes on the next onResume after the
                                    // purchase page or screen is left.
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        Shop.buyWithBrowser(Shop.SOFTPHONE, MainTabActivity.this);
                                        exitApp = true;

                                    }
                                })
                                .setNeutralButton(getResources().getString(R.string.buy_with_pc_browser), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent i = new Intent();
                                        i.setClass(MainTabActivity.this, BuyWithPCActivity.class);
                                        startActivity(i);
                                        exitApp = true;
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        JNI.log3("Not bought exit");
                                        Intent i = new Intent(MainTabActivity.this, SoftphoneService.class);
                                        MainTabActivity.this.stopService(i);
                                        MainTabActivity.this.finish();
                                    }
                                })
                                .setCancelable(false).create();
                    }
                    break;
                case DIALOG_VOICEMAIL_FAILED:
                    // Informational only: the OK listener does nothing beyond the dismissal the
                    // dialog performs itself.
                    d = new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.failed_to_dial_vm))

                            .setMessage(getResources().getString(R.string.please_make_sure_vm))
                            .setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).create();
                    break;
                default:
                    // Ids unknown here go to the platform default, which returns null.
                    d = super.onCreateDialog(id);
            }
        }
        return d;
    }

    /**
     * The SMS tab uses TabCaptionViewOverlap as its indicator and every other tab uses
     * TabCaptionView. The call number extra is put only when one is given.
     */
    private void addTab(String id, int iconWidth, int iconHeight, String caption, int drawable, Class<?> cls, String number) {
        TabHost tabs = getTabHost();
        TabHost.TabSpec tab;
        tab = tabs.newTabSpec(id);
        tab.setIndicator(SMS_ID.equals(id) ? new TabCaptionViewOverlap(this, caption, getResources().getDrawable(drawable), iconWidth, iconHeight)
                : new TabCaptionView(this, caption, getResources().getDrawable(drawable), iconWidth, iconHeight));
        Intent i = new Intent().setClass(this, cls);
        if (number != null) {
            i.putExtra(INTENT_EXTRA_CALL_NUMBER, number);
        }
        tab.setContent(i);
        tabs.addTab(tab);
    }

    /**
     * Scales linearly above a 480 reference height and never shrinks below it. A height of 960
     * doubles the value.
     */
    private int scaleToHeight(int screenHeight, int height) {
        final int standardHeight = 480;
        if (screenHeight > standardHeight) {
            return (height * screenHeight / standardHeight);
        } else {
            return height;
        }
    }

    /**
     * Terminate if now is later than October 2012
     */
    private void maybeTerminate() {
        // Calendar.MONTH is zero-based, and the comparison uses the Calendar.OCTOBER constant so
        // both sides agree. Before the cutoff year and month, nothing happens and the demo dialog
        // just closes.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        if (year > 2012 || (year == 2012 && month > Calendar.OCTOBER)) {
            Intent i = new Intent(this, SoftphoneService.class);
            stopService(i);
            finish();
        }
    }

    private void showNewAccountIfNotExists() {
        // Needs both the global setting and the static flag. The flag is cleared at once, so this
        // runs at most once until onResume re-arms it.
        if (Settings.showNewAccountDialog && showNewAccountDialog) {
            showNewAccountDialog = false;

            // With showNewAccountDialogOnce, a preference marks that the screen was opened. It is
            // written before the screen starts, so the screen never returns even if it is left
            // unfinished.
            if (Settings.showNewAccountDialogOnce) {
                SharedPreferences pref = getPreferences(MODE_PRIVATE);
                boolean was = pref.getBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, false);
                if (was) return;

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, true);
                editor.commit();
            }

            // Offered only when zero or one account exists. It routes to the custom activity,
            // whose result comes back as REQUEST_CODE_CUSTOM_NEW_ACCOUNT, then to the whitelabel
            // dialog, then to the settings screen with the CreateProvidersActivity extra.
            if (InstanceEx.Registration.getAccountCount() <= 1) {
                if (Settings.customNewAccountActivity != null) {
                    Intent i = new Intent();
                    i.setClass(this, Settings.customNewAccountActivity);
                    startActivityForResult(i, REQUEST_CODE_CUSTOM_NEW_ACCOUNT);
                } else {
                    if (Settings.whitelabel) {
                        Util.startWhitelableAccountDialog(this, false);
                    } else {
                        Intent i = new Intent();
                        i.setClass(this, SettingsActivity.class);
                        i.putExtra("CreateProvidersActivity", true);
                        startActivity(i);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // first close EULA activity
        switch (requestCode) {
            // Declining the terms activity stops the service and closes the app. Accepting moves
            // on to new-account setup. The return keeps the request out of the second switch.
            case REQUEST_CODE_EULA:
                if (resultCode == RESULT_CANCELED) {
                    Intent i = new Intent(this, SoftphoneService.class);
                    this.stopService(i);
                    finish();
                } else {
                    showNewAccountIfNotExists();
                }
                return;
            default:
        }

        switch (requestCode) {
            case REQUEST_CODE_CUSTOM_NEW_ACCOUNT:
                // RESULT_LOGIN opens the whitelabel login dialog, and RESULT_REGISTER starts
                // registration through the account management settings.
                switch (resultCode) {
                    case RESULT_LOGIN:
                        Util.startWhitelableAccountDialog(this, false);
                        break;
                    case RESULT_REGISTER:
                        Settings.accountManagement.registerNewAccount(MainTabActivity.this);
                        break;
                    default:
                    // RESULT_CANCEL - nothing to do
                }
                // no break
            case REQUEST_CODE_CUSTOM_REGISTER:
                // The new-account case also reaches this check, so RESULT_LOGIN_AFTER_REGISTER
                // from either request opens the login dialog.
                switch (resultCode) {
                    case RESULT_LOGIN_AFTER_REGISTER:
                        Util.startWhitelableAccountDialog(this, false);
                        break;
                }
        }
    }

    /**
     * Returns true when terms are put on screen. Acceptance is read from a preference file and key
     * that Settings.eula names. A dialog is shown without waiting for an answer, while the
     * activity variant reports back through onActivityResult.
     */
    private boolean maybeShowEula() {
        if (Settings.eula != null) {
            SharedPreferences prefs = getSharedPreferences(Settings.eula.getEula(), MODE_PRIVATE);
            boolean accept = prefs.getBoolean(Settings.eula.getAccept(), false);
            if (accept)
                return false;

            AlertDialog dialog = Settings.eula.getAlertDialog(this);
            if (dialog != null) {
                dialog.show();
                return true;
            } else {
                Intent i = new Intent(this, Settings.eula.getActivity());
                startActivityForResult(i, REQUEST_CODE_EULA);
                return true;
            }
        }
        return false;
    }


    /**
     * Without the shop this is always false. For whitelabel or dontBuyAlien builds, add-ons stored
     * as enabled are switched on locally first. The check is posted only if one add-on is still
     * off and at least one add-on can be bought (addon set, alwaysOn unset). For example, G729 on,
     * ZRTP off and ZRTP buyable gives true. All other builds always post.
     */
    private boolean shlouldPostShop() {
        if (!Settings.useShop) {
            return false;
        }
        if (Settings.whitelabel || Settings.dontBuyAlien) {
            SharedPreferences pref = getSharedPreferences("G729PREFS", MODE_PRIVATE);
            boolean enabledG729 = pref.getBoolean("G729ENABLED", false);
            boolean enabledZrtp = pref.getBoolean("ZRTPENABLED", false);
            if (enabledG729) {
                JNI.setAddonEnabled(JNI.getG729AddonId(), true);
            }
            if (enabledZrtp) {
                JNI.setAddonEnabled(JNI.getZrtpAddonId(), true);
            }
            // post only if some addon is not enabled and still has to be bought
            if ((!enabledG729 || !enabledZrtp)
                    && (Settings.Addons.G729.addon && !Settings.Addons.G729.alwaysOn
                    || Settings.Addons.Zrtp.addon && !Settings.Addons.Zrtp.alwaysOn)
                    ) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Add-on ids are sent prefixed with the application id, for example appId + "." + the G729 id.
     */
    private void doPostShop(final boolean showDialog) {
        String appId = JNI.getApplicationId();
        List<String> addons = new ArrayList<String>();
        addons.add(appId + "." + JNI.getG729AddonId());
        addons.add(appId + "." + JNI.getZrtpAddonId());
        Shop.hasBought(appId, addons, new ShopListener() {
            public void onServerResult(boolean bought, List<String> boughtAddons, List<String> notBoughtAddons) {
                // The server result only switches add-ons on and never off.
                if (Util.isG729InList(boughtAddons)) {
                    JNI.setAddonEnabled(JNI.getG729AddonId(), true);
                }
                if (Util.isZrtpInList(boughtAddons)) {
                    JNI.setAddonEnabled(JNI.getZrtpAddonId(), true);
                }
            }

            public void onServerCheckStart() {
            }

            public void onResult(boolean bought) {
                // The buy dialog is shown only for paid builds that are neither demo, whitelabel
                // nor payedMain. Otherwise new-account setup continues if the caller asked for it.
                if (!bought && !Settings.demo && !Settings.whitelabel && !Settings.payedMain) {
                    if (getLocalActivityManager().getCurrentActivity() != null) { // dialog cannot be shown if not visible
                        showDialog(BUY_DIALOG);
                    }
                } else {
                    if (showDialog) showNewAccountIfNotExists();
                }
            }

            public void onLocalResult(boolean bought, List<String> boughtAddons, List<String> notBoughtAddons) {
                // The local result sets both add-ons outright, on when bought or always on and off
                // otherwise.
                JNI.setAddonEnabled(JNI.getG729AddonId(), Util.isG729InList(boughtAddons) || Settings.Addons.G729.alwaysOn);
                JNI.setAddonEnabled(JNI.getZrtpAddonId(), Util.isZrtpInList(boughtAddons) || Settings.Addons.Zrtp.alwaysOn);
            }

            public void onLocalCheckStart() {
            }
        });
    }

    private void showFirstDialogs() {
        // Order matters: terms first, then the shop check. New-account setup follows right away,
        // or after the shop answer, only when no terms were shown. If the terms activity was
        // shown, onActivityResult takes that step instead.
        boolean dialogShown = maybeShowEula();
        if (shlouldPostShop()) {
            doPostShop(!dialogShown);
        } else {
            if (!dialogShown) {
                showNewAccountIfNotExists();
            }
        }

    }

}
