/*
 * Dialer screen inside a parent tab activity: keypad and hardware keys feed characters into
 * mTextDial, and the call, GSM, SMS, voicemail and delete buttons act on its text. Call buttons,
 * status indicator and top-bar text follow the default account's registration state, which
 * onResume reads directly and the Softphone listeners then push. Key taps play DTMF either through
 * an Android ToneGenerator or through Instance.Audio, chosen by Settings.dialingDTMFNative. A held
 * delete button starts a worker thread that posts deletions back through mHandler, coordinated by
 * two volatile flags. The dialed text is saved to preferences in onDestroy and read back in
 * onCreate.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.components.TextViewWithSwKeyboard;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.libsoftphoneEx.Voicemail;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.theme.ThemeManager;
import cz.dorvezo.util.Code2flag;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class DialerActivity extends SoftphoneActivity implements
        View.OnClickListener, View.OnTouchListener,
        Softphone.RegistrationListener, Softphone.VoicemailListener, Softphone.BalanceListener {

    /**
     * Holds the number being dialed; every keypad button, hardware key, long press and the scross
     * view edits it through addChar, deleteChar or setText, which all end in the change listener
     * set in onCreate.
     */
    TextViewWithSwKeyboard mTextDial;
    ImageView mFlag;
    TextView mVoicemailNote;
    ImageView mAccountButton;
    ImageView mScross;
    LinearLayout mCountryLayout;
    TextView mCountry;
    View mButtonCall;
    View mButtonCallGsm;
    View mButtonVoiceMail;
    View mButtonDelete, mButtonAdd;
    View mButtonSMS;
    View mButton0,mButton1,mButton2,mButton3,mButton4;
    View mButton5,mButton6,mButton7,mButton8,mButton9;
    View mButtonAsta,mButtonHash;
    
    View mBackground;
    View mTopBar;
    View.OnClickListener mSelectProviderListener;
    View.OnClickListener mNewProviderListener;
    /**
     * Created in onCreate on the UI thread, so Runnables posted by the delete worker run on the UI
     * thread where the view can be touched.
     */
    private Handler mHandler;
    /**
     * Floor for the delete worker's pause; the computed pause is raised to this value whenever it
     * falls below it.
     */
    private final static long MIN_DELETE_REPEAT_TIME = 80; // ms 
    
    /**
     * Non-null only between onResume and onPause and only when dialingDTMFNative is set; onTouch
     * checks it for null before every use.
     */
    private ToneGenerator mToneGenerator;

    /**
     * Clears the new-account flag before leaving so MainTabActivity does not also prompt for an
     * account; getParent() supplies the context, so this activity must be hosted as a child
     * activity.
     */
    private void startSettings() {

        MainTabActivity.showNewAccountDialog = false;
        Intent i = new Intent();
        i.setClass(getParent(), SettingsActivity.class);
        startActivity(i);
    }

    /**
     * Fills the field with the "lastDialedUri" option; the call, GSM and SMS buttons use this when
     * pressed with an empty field, so one tap recalls the last number and a second tap dials it.
     */
    private void loadLastCalledNumber() {
        String dialedUri = Instance.Settings.getOptionValue("lastDialedUri");
        mTextDial.setText(dialedUri);
    }

    /**
     * Reads the same preferences file and key that saveCurrentNumber writes; an absent key yields
     * an empty field.
     */
    private void loadCurrentNumber() {
        final SharedPreferences pref =
                SoftphoneApplication.sInstance
                        .getSharedPreferences(
                                "CALL_PREFERENCES", Context.MODE_PRIVATE);
        mTextDial.setText(pref.getString(
                "DIALER_CURRENT_NUMBER", ""));

    }

    /**
     * Static so it can be called without a dialer instance; commit() writes synchronously and its
     * boolean result is not checked.
     */
    public static void saveCurrentNumber(String text) {

        final SharedPreferences pref =
                SoftphoneApplication.sInstance 
                        .getSharedPreferences(
                                "CALL_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("DIALER_CURRENT_NUMBER", text);
        ed.commit();
    }

    /** Called when the activity is first created. */
    @Override

    protected void onCreate(Bundle savedInstanceState) {

        // The Handler must exist before any touch on the delete button, since the worker posts
        // through it.
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        setContentView(R.layout.dialer);

        try
               {
                   mButtonDelete = findViewById(R.id.dial_button_delete);
                   mButtonAdd = findViewById(R.id.dial_button_add);
               }
        
               catch (ClassCastException e)
               {
               }
        Util.setBackToCallView(this);

        mBackground = findViewById(R.id.dial_layout);
        mTopBar = findViewById(R.id.dial_top_bar);
        mVoicemailNote = (TextView) findViewById(R.id.dial_voice_mail_note);
        mAccountButton = (ImageView) findViewById(R.id.dial_provider);
        mScross = (ImageView) findViewById(R.id.dial_scross);
        mCountryLayout = (LinearLayout) findViewById(R.id.dial_country_layout);
        mFlag = (ImageView) findViewById(R.id.dial_flag);
        mCountry = (TextView) findViewById(R.id.dial_country);
        mButtonCall = findViewById(R.id.dial_button_call);
        mButtonCallGsm = findViewById(R.id.dial_button_gsm);
        mButtonSMS = findViewById(R.id.dial_button_sms);
        mButtonVoiceMail = findViewById(R.id.dial_button_vm);
        mTextDial = (TextViewWithSwKeyboard) findViewById(R.id.dial_text);
        // Each change of the dialed text refreshes the country flag and clear control, with an
        // empty string counting as empty, and reports the new text to the account management hook.
        mTextDial.setChangeListener(new TextViewWithSwKeyboard.ChangeInterface() {
            public void changed(boolean actionPerformed, String text, String countryCode2) {
            	updateScrossAndFlag(countryCode2, text.length()==0);
                
                Settings.accountManagement.dialerTextChanged(text);
            }
        });
        // Saved text is loaded first so that a number passed in the intent below overrides it.
        loadCurrentNumber();

        Intent i = this.getIntent();
        Bundle extras = i.getExtras();
        if (extras != null)
        {
            // Only a non-null "INTENT_EXTRA_CALL_NUMBER" string replaces the field; a missing
            // extra leaves the saved number in place.
            String number = extras.getString("INTENT_EXTRA_CALL_NUMBER");
            if (number != null)
            {
                mTextDial.setText(number);
            }
        }

        // Hardware key presses anywhere in the layout are sent to the dial field;
        // mTextDial.getEditText() is passed to Util alongside the listener.
        Util.setOnKeyListenerToAll(mBackground, new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean processed = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    char c = (char) event.getUnicodeChar();
                    // Codes below 32 are control characters, and getUnicodeChar returns 0 for keys
                    // with no character, so such keys are not consumed and keep their normal
                    // handling.
                    if (c >= 32) {
                        mTextDial.addChar(c);
                        processed = true;
                    }
                }
                return processed;
            }
        }, mTextDial.getEditText());

        Button buttonSettings = (Button) findViewById(R.id.dial_settings);
        buttonSettings.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                startSettings();
            }
        });

        mVoicemailNote.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callVoiceMail();
            }
        });

        mButton0=findViewById(R.id.dial_button_0);
        mButton1=findViewById(R.id.dial_button_1);
        mButton2=findViewById(R.id.dial_button_2);
        mButton3=findViewById(R.id.dial_button_3);
        mButton4=findViewById(R.id.dial_button_4);
        mButton5=findViewById(R.id.dial_button_5);
        mButton6=findViewById(R.id.dial_button_6);
        mButton7=findViewById(R.id.dial_button_7);
        mButton8=findViewById(R.id.dial_button_8);
        mButton9=findViewById(R.id.dial_button_9);
        mButtonAsta=findViewById(R.id.dial_button_asta);
        mButtonHash=findViewById(R.id.dial_button_hash);

        // Button appearance is delegated to the account management object with all twelve keypad
        // views in the order 0–9, star, hash.
        Settings.accountManagement.setDialerButtonsLook(mButton0,mButton1,mButton2,mButton3,mButton4,mButton5,mButton6,mButton7,mButton8,mButton9,mButtonAsta,mButtonHash);

        if (mButtonVoiceMail != null)
        {
            mButtonVoiceMail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    callVoiceMail();
                }
            });
        }

        if (mButtonAdd != null)
        {
            mButtonAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the contact insert screen with the current dialed text filled in as
                    // the phone number.
                    startActivity(new Intent(Contact.Insert.ACTION, Contact.CONTENT_URI)
                        .putExtra(Contact.Insert.PHONE, mTextDial.getText()));
                }
            });
        }   

        mButton0.setOnClickListener(this);
        // A long press on 0 enters '+'; returning true stops the short click, so no '0' is added
        // as well.
        mButton0.setOnLongClickListener(new View.OnLongClickListener() 
        {
            public boolean onLongClick(View v) 
            {
                addNumberChar('+');
                return true;
            }
        });


        // A long press on 1 runs the configured Runnable if present; with none, returning false
        // leaves the press unconsumed.
        mButton1.setOnLongClickListener(new View.OnLongClickListener() 
        {
            public boolean onLongClick(View v) 
            {
                boolean processed = false;

                if (Settings.dialer1LongClick != null)
                {
                    Settings.dialer1LongClick.run();
                    processed = true;
                }

                return processed;
            }
        });

        // Click sounds are off on all twelve keys because onTouch plays a key tone for each press
        // instead.
        mButton0.setSoundEffectsEnabled(false);
        mButton1.setSoundEffectsEnabled(false);
        mButton2.setSoundEffectsEnabled(false);
        mButton3.setSoundEffectsEnabled(false);
        mButton4.setSoundEffectsEnabled(false);
        mButton5.setSoundEffectsEnabled(false);
        mButton6.setSoundEffectsEnabled(false);
        mButton7.setSoundEffectsEnabled(false);
        mButton8.setSoundEffectsEnabled(false);
        mButton9.setSoundEffectsEnabled(false);
        mButtonAsta.setSoundEffectsEnabled(false);
        mButtonHash.setSoundEffectsEnabled(false);

        // Button 0 got its click listener above, so all twelve keys end in onClick.
        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
        mButton4.setOnClickListener(this);
        mButton5.setOnClickListener(this);
        mButton6.setOnClickListener(this);
        mButton7.setOnClickListener(this);
        mButton8.setOnClickListener(this);
        mButton9.setOnClickListener(this);
        mButtonAsta.setOnClickListener(this);
        mButtonHash.setOnClickListener(this);

        // The touch listener plays the tone on press and stops it on release, and returns false so
        // the click listener still adds the character.
        mButton0.setOnTouchListener(this);
        mButton1.setOnTouchListener(this);
        mButton2.setOnTouchListener(this);
        mButton3.setOnTouchListener(this);
        mButton4.setOnTouchListener(this);
        mButton5.setOnTouchListener(this);
        mButton6.setOnTouchListener(this);
        mButton7.setOnTouchListener(this);
        mButton8.setOnTouchListener(this);
        mButton9.setOnTouchListener(this);
        mButtonAsta.setOnTouchListener(this);
        mButtonHash.setOnTouchListener(this);

        // Opens provider selection only when account management allows switching; otherwise the
        // click does nothing beyond clearing the new-account flag.
        mSelectProviderListener = new View.OnClickListener() {

            public void onClick(View v) {
                MainTabActivity.showNewAccountDialog = false;
                if (Settings.accountManagement.allowSwitchAccounts())
                {
                    Intent i = new Intent();
                    i.setClass(getParent(), ProvidersDialogActivity.class);
                    startActivity(i);
                }
            }
        };

        if (mNewProviderListener == null) {
            // Whitelabel builds open their own account dialog; other builds open settings with
            // "CreateProvidersActivity" set.
            mNewProviderListener = new View.OnClickListener() {

                public void onClick(View v) {
                    MainTabActivity.showNewAccountDialog = false;
                    if (Settings.whitelabel)
                    {
                        Util.startWhitelableAccountDialog(DialerActivity.this, false);
                    }
                    else
                    {
                        Intent i = new Intent();
                        i.setClass(getParent(), SettingsActivity.class);
                        i.putExtra("CreateProvidersActivity", true);
                        startActivity(i);
                    }
                }
            };
        }

        if (mButtonCall != null)
        {
            // When changeCallButtons is set, the call button's visibility is left to
            // onRegistrationStateChanged, which can hide it while not registered.
            if (!Settings.changeCallButtons)
            {
                mButtonCall.setVisibility(View.VISIBLE);
            }
            mButtonCall.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    clickSIPButton(mButtonCall, Util.ACTION_ON_TAP);
                }
            });
            // The long-press action is wired only when SMS is enabled; otherwise the call button
            // responds to taps only.
            if (Settings.Features.isSMSEnabled) {
                mButtonCall.setLongClickable(true);
                mButtonCall.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        clickSIPButton(mButtonCall, Util.ACTION_ON_LONG_PRESS);
                        return true;
                    }
                });
            }
        }

        if (mButtonCallGsm != null)
        {
            mButtonCallGsm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String number = mTextDial.getText();
                    if (number.length() == 0)
                    {
                        loadLastCalledNumber();
                    }
                    else
                    {
                        // The dialed text is appended to "tel:" as it is; it is not encoded first.
                        Uri callUri = Uri.parse("tel:" + number);
                        // The explicit component is tried first; if starting it throws, the catch
                        // below sends the same ACTION_CALL intent and lets the system resolve the
                        // handler.
                        try
                        {
                            Intent callIntent = new Intent(android.content.Intent.ACTION_CALL, callUri);
                            callIntent.setComponent(new ComponentName("com.android.phone",
                                    "com.android.phone.OutgoingCallBroadcaster"));
                            startActivity(callIntent);
                        }
                        catch (Exception e)
                        {
                            Intent callIntent = new Intent(android.content.Intent.ACTION_CALL, callUri);
                            startActivity(callIntent);
                        }
                    }
                }
            });
        }
        if (mButtonSMS != null)
        {
            mButtonSMS.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String number = mTextDial.getText();
                    if (number.length() == 0)
                    {
                        loadLastCalledNumber();
                    }
                    else
                    {
                        // Hands the number to whatever app handles "sms:" URIs rather than the
                        // in-app messaging used by clickSIPButton.
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
                        startActivity(sendIntent);
                    }
                }
            });
        }  

        

        if (mButtonDelete != null)
        {
            mButtonDelete.setOnTouchListener(new View.OnTouchListener() {
                
                // Keeps deleting characters while the delete button is held down.
                private void startDeleteThread(){ 
                    Thread deleteThread = new Thread() {
                        // The first pause is 250 ms; from the second pass on it becomes
                        // startTimeReduce / repeatCount, e.g. 15 / 2 = 7 ms, which the floor
                        // raises to 80 ms.
                        long sleepTime = 250; 
                        int startTimeReduce = 15; 
                        public void run() {
                            try {
                                int repeatCount = 0;
                                // Setting running here, not in handleDeleteDown, means the flag is
                                // only true while this loop actually runs.
                                mDeleteThreadRunning = true;
                                while(!mCancelDeleteThread) {
                                    repeatCount++;
                                    // Deletion is posted to the UI thread because the worker may
                                    // not touch the view; one character goes at once, the next
                                    // after 250 ms, then one every 80 ms while held.
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            mTextDial.deleteChar();
                                        }
                                    });
                                    try {
                                        if (repeatCount > 1) {
                                            sleepTime = startTimeReduce / repeatCount;
                                        }

                                        if (MIN_DELETE_REPEAT_TIME > sleepTime) {
                                            sleepTime = MIN_DELETE_REPEAT_TIME;
                                        }
                                        Thread.sleep(sleepTime);  
                                    } catch (InterruptedException e) {
                                        // An interrupt ends the loop by throwing; the finally
                                        // block still clears both flags, so the next press can
                                        // start a new worker.
                                        throw new RuntimeException("Could not wait between char delete.", e);
                                    }
                                }
                            } finally {
                                // Clearing cancel on exit means a release that arrived during the
                                // last sleep does not cancel the next press.
                                mDeleteThreadRunning = false;
                                mCancelDeleteThread = false;
                            }
                        }
                    }; 

                    deleteThread.start();
                }
                
                
                
                private void handleDeleteDown() {
                    // At most one delete thread runs. A press that arrives while one is still
                    // running starts no second thread; clearing the cancel request keeps that one
                    // deleting.
                    mCancelDeleteThread = false;
                    if (!mDeleteThreadRunning) {
                        startDeleteThread();
                    }
                    mButtonDelete.setPressed(true);
                }

                // Only requests a stop; the worker notices on its next loop check, so one more
                // deletion can still land after release.
                private void handleDeleteUp() {
                    mCancelDeleteThread = true;
                    mButtonDelete.setPressed(false);
                    
                }

                public boolean onTouch(View v, MotionEvent event) {
                    // DOWN, UP and CANCEL are consumed here, so the button's own click handling
                    // never sees them. Every other action returns false.
                    boolean processed = true;
                    
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            handleDeleteDown();
    
                            break;
    
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            handleDeleteUp();
    
                            break;
                        default:
                            processed = false;
                    }
    
                    return processed;
                }
            });
        }

        // Clearing the text fires the change listener, which then hides this view again when
        // hideDeleteScross is off.
        mScross.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTextDial.setText("");
            }
        });

        // Focus goes to the dial field so typed keys reach it without a tap.
        mTextDial.requestFocus();

    }

    /**
     * With an empty field the last dialed number is loaded and nothing else happens. Otherwise
     * "call" dials, "text" opens messaging, and any other action string opens a call-or-message
     * menu when the accounts list filled by SMSUtil is not empty, or dials directly when it is.
     */
    private void clickSIPButton(View v, String action) {
        String number = mTextDial.getText();
        if (number.length() == 0)
        {
            loadLastCalledNumber();
        }
        else
        {
            if (action.equals("call"))
            {
                sipCall(number);
            }
            else if (action.equals("text"))
            {
                // One stored message is enough to decide whether a thread exists, so the fetch is
                // limited to 1.
                SMS.FetchConstraint constraint = new SMS.FetchConstraint();
                constraint.limit = 1;
                // The recipients filter is the number followed by "&", and the same string is
                // passed as "recipient" when opening an existing thread; a new message gets the
                // bare number.
                constraint.recipients = number + "&";

                SMS.FetchResult messageHistory = InstanceEx.Messaging.fetchMessages(constraint);
                if ((messageHistory != null) && (messageHistory.getFetchedCount() > 0))
                {
                    Intent intent = new Intent(this, ListMessageActivity.class);
                    intent.putExtra("recipient", number + "&");
                    intent.putExtra("smssendresult", "");
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(this, NewMessageActivity.class);
                    intent.putExtra("recipient", number);
                    startActivity(intent);
                }

            }
            else
            {
                List <ListData> enabledAccounts = new ArrayList<ListData>();
                SMSUtil.fillAccountEnableLists(enabledAccounts);
                if (enabledAccounts.size()>0) {
                    // The button is registered only for the time it takes to open the menu, so
                    // later long presses on it do not open the menu by themselves.
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                }
                else {
                    sipCall(number);
                }
            }

        }

    }

    /**
     * The field is cleared only when Util.canCall allows the call; a refused call keeps the number
     * on screen.
     */
    private void sipCall(String number) {
        if (Util.canCall(true, this))
        {
            mTextDial.setText("");
            Contact.prepareCall(this, number);
        }
    }

    /**
     * The voicemail number comes from the default account's "voiceMailNumber" first and from the
     * voicemail record's messageAccount second. If both are empty, DIALOG_VOICEMAIL_FAILED is
     * shown on the parent.
     */
    private void callVoiceMail() {
        String number = null;
        String account = null;

        // Any failure while reading the account's voicemail number is logged and swallowed, so the
        // voicemail record fallback below still runs.
        try
        {
            account = InstanceEx.Registration.getDefaultAccountId();
            if (account == null || account.equals(""))
                throw new Exception("empty account");
            // The account XML is converted to a string and parsed into an Account so its map can
            // be searched for the key.
            Account a = new Account(InstanceEx.Registration.findAccountById(account).toString());
            number = Util.get(a.mMap, "voiceMailNumber");
        }
        catch (Exception e)
        {
            JNI.log2("Voice mail " + e.toString());
        }

        if (number == null || number.length() == 0)
        {
            Voicemail.Record r = InstanceEx.Registration.getVoicemail(account);
            if (r != null)
            {
                number = r.messageAccount;
            }
        }

        if (number != null && number.length() > 0)
        {
            sipCall(number);
        }
        else
        {
            getParent().showDialog(MainTabActivity.DIALOG_VOICEMAIL_FAILED);
        }
    }

    /**
     * Reads the default account's current state and applies it to this screen directly, so the
     * display is correct without waiting for a callback; with notification set, the application
     * object gets the same state too.
     */
    private String changeRegistrationGui(boolean notification)
    {
        String account = InstanceEx.Registration.getDefaultAccountId();
        XMLTree raw = InstanceEx.Registration.findAccountById(account);
        RegistrationState state = Softphone.getRegistrationState(account);
        onRegistrationStateChanged(account, raw, state);
        if (notification)
        {
            SoftphoneApplication.sInstance.onRegistrationStateChanged(account, raw, state);
        }
        return account;
    }

    /**
     * The registration and balance listeners are set on every resume, and onPause clears them
     * and the voicemail one.
     */
    @Override
    public void onResume() {
        // Theme comes first so that the state-driven updates below draw on the themed views.
        super.onResume();
        ThemeManager.applyTheme(this);
        // Runs before the listeners are set, so the screen shows the current state even if no
        // further change arrives.
        String account = changeRegistrationGui(true);
        Softphone.setRegistrationListener(this);
        Softphone.setBalanceListener(this);
        // Voicemail is refreshed and listened for only while the "vmcheck" option is true;
        // otherwise the voicemail views keep their last visibility.
        if (PreferencesUtil.string2Boolean(Instance.Settings.getOptionValue("vmcheck")))
        {
            onVoicemail(account);
            Softphone.setVoicemailListener(this);
        }
        updateExtraButton();

        if (Settings.dialingDTMFNative)
        {
            // The keypad volume option is parsed with Integer.valueOf, so a non-numeric value
            // throws NumberFormatException here; ToneGenerator takes a volume from 0 to 100.
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, Integer.valueOf(Instance.Settings.getOptionValue("keypadVolume")));
        }

        mTextDial.refresh();
    }

    /**
     * Maps the pressed keypad view to its character by identity comparison. Only the twelve keypad
     * buttons are given this listener, so each click matches one branch.
     */
    public void onClick(View v) {
        char number = '?';
        if (v == mButton0) {
            number = '0';
        }
        else if (v == mButton1) {
            number = '1';
        }
        else if (v == mButton2) {
            number = '2';
        }
        else if (v == mButton3) {
            number = '3';
        }
        else if (v == mButton4) {
            number = '4';
        }
        else if (v == mButton5) {
            number = '5';
        }
        else if (v == mButton6) {
            number = '6';
        }
        else if (v == mButton7) {
            number = '7';
        }
        else if (v == mButton8) {
            number = '8';
        }
        else if (v == mButton9) {
            number = '9';
        }
        else if (v == mButtonAsta) {
            number = '*';
        }
        else if (v == mButtonHash) {
            number = '#';
        }

        addNumberChar(number);
    }

    /**
     * On ACTION_DOWN a tone starts for the pressed key; on ACTION_UP it stops. Other actions,
     * including ACTION_CANCEL, change nothing, and false is always returned so the click handling
     * continues.
     */
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // Stopping goes to the same engine that started the tone, picked by the same setting.
            if (Settings.dialingDTMFNative)
            {
                if (mToneGenerator != null) mToneGenerator.stopTone();
            }else
            {
                Instance.Audio.dtmfOff();
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // The value is a ToneGenerator constant for native tones, or the key's character code
            // for Instance.Audio, e.g. '5' gives 53; -1 marks a view that is not a key.
            int toneGen = -1;
            if (v == mButton0)
            {
                if (Settings.dialingDTMFNative)
                    toneGen = ToneGenerator.TONE_DTMF_0;
                else
                    toneGen = '0';
            }
            else if (v == mButton1)
            {
                if (Settings.dialingDTMFNative)
                    toneGen = ToneGenerator.TONE_DTMF_1;
                else
                    toneGen = '1';
            }
            else if (v == mButton2)
            {
                if (Settings.dialingDTMFNative)
                    toneGen = ToneGenerator.TONE_DTMF_2;
                else
                    toneGen = '2';
            }
            else if (v == mButton3)
            {
                if (Settings.dialingDTMFNative)
                    toneGen = ToneGenerator.TONE_DTMF_3;
                else
                    toneGen = '3';
            }
            else if (v == mButton4)
            {
                if (Settings.dialingDTMFNative)
                    toneGen = ToneGenerator.TONE_DTMF_4;
                else
                    toneGen = '4';
            }
            else if (v == mButton5)
            {
                if (Settings.dialingDTMFNative)
                    toneGen = ToneGenerator.TONE_DTMF_5;
                else
                    toneGen = '5';
            }
            else if (v == mButton6)
            {
                if (Settings.dialingDTMFNative)
                    toneGen = ToneGenerator.TONE_DTMF_6;
                else
                    toneGen = '6';
            }
            else if (v == mButton7)
            {
                if (Settings.dialingDTMFNative)
                    toneGen = ToneGenerator.TONE_DTMF_7;
                else
                    toneGen = '7';
            }
            else if (v == mButton8)
            {
                if (Settings.dialingDTMFNative)
                    toneGen = ToneGenerator.TONE_DTMF_8;
                else
                    toneGen = '8';
            }
            else if (v == mButton9)
            {
                if (Settings.dialingDTMFNative)
                    toneGen = ToneGenerator.TONE_DTMF_9;
                else
                    toneGen = '9';
            }
            else if (v == mButtonAsta)
            {
                if (Settings.dialingDTMFNative)
                    toneGen = ToneGenerator.TONE_DTMF_S;
                else
                    toneGen = '*';
            }
            else if (v == mButtonHash)
            {
                if (Settings.dialingDTMFNative)
                    toneGen = ToneGenerator.TONE_DTMF_P;
                else
                    toneGen = '#';
            }
            if (toneGen != -1)
            {
                // The tone plays only when the "keyTones" option is true; the character is still
                // added by onClick either way.
                if (PreferencesUtil.string2Boolean(Instance.Settings.getOptionValue("keyTones")))
                {

                    if (Settings.dialingDTMFNative)
                    {
                        if (mToneGenerator != null) mToneGenerator.startTone(toneGen);
                    }
                    else
                    {
                        // The character code is narrowed to a byte; '0'–'9', '*' and '#' all fit
                        // below 128, so the value is unchanged.
                        Instance.Audio.dtmfOn((byte) toneGen, false);
                    }
                }
            }

        }
        return false;
    }

    /**
     * Both views are looked up on every call and handed to account management, which decides how
     * the extra button relates to the delete button.
     */
    public void updateExtraButton()
    {
        View extraButton = findViewById(R.id.dial_button_extra);
        View nextButton = findViewById(R.id.dial_button_delete);
        Settings.accountManagement.adaptImageButton(extraButton, nextButton);
    }

    /**
     * Updates call button, voicemail views, status icon, top-bar click action and top-bar text
     * from one account's state. It is called both by the Softphone listener and by
     * changeRegistrationGui.
     */
    public void onRegistrationStateChanged(String account, XMLTree raw, RegistrationState state) {

        // A missing account record is treated as an error, which sends it down the inactive branch
        // and the error icon.
        if (raw == null)
            state = RegistrationState.Error;

        boolean forwardOn = Util.ifForwardOn(raw);

        // Only Registered and NotRegistered count as usable for calling; every other state,
        // including Error, shows the inactive call button and hides both voicemail views.
        switch (state) {
            case NotRegistered:
            case Registered:
                if (mButtonCall != null)
                {
                    if (Settings.changeCallButtons)
                    {
                        mButtonCall.setVisibility(View.VISIBLE);
                    }
                    if (Settings.changeCallButtonTextColor)
                    {
                        try
                        {
                            ((TextView)mButtonCall).setTextColor(getResources().getColor(R.color.dialer_call_text_active));
                        }
                        catch (ClassCastException e)
                        {
                        }
                    }
                    mButtonCall.setBackgroundResource(R.drawable.button_call_selector);

                }
                break;

            default:
                if (mButtonCall != null)
                {
                    if (Settings.changeCallButtons)
                    {
                        mButtonCall.setVisibility(View.GONE);
                    }
                    if (Settings.changeCallButtonTextColor)
                    {
                        try
                        {
                            ((TextView) mButtonCall).setTextColor(getResources().getColor(R.color.dialer_call_text_inactive));
                        }
                        catch (ClassCastException e)
                        {
                        }
                    }
                    mButtonCall.setBackgroundResource(R.drawable.button_call_inactive_selector);
                }
                if (mVoicemailNote != null)
                    mVoicemailNote.setVisibility(View.GONE);
                if (mButtonVoiceMail != null)
                    mButtonVoiceMail.setVisibility(View.GONE);
        }
        
        // Incoming is disabled only when the "incomingDisabled" child has the exact value "1"; a
        // missing child or any other value leaves it enabled.
        boolean incomingDisabled = false;
        if (raw != null)
        {
            XMLTree subtree = raw.getChild("incomingDisabled");
            if (subtree != null)
                incomingDisabled = subtree.getValue().equals("1");
        }

        int indicatorImageId = 0;

        // With incoming disabled, Registered and NotRegistered share the outgoing-only icon, e.g.
        // Registered with forwarding off gives conn_indicator_out; forwarding on gives the forward
        // icon in both.
        if (incomingDisabled)
        {
            switch (state) {
                case Discovering:
                case Registering:
                case Unregistering:
                    indicatorImageId = R.drawable.conn_indicator_changing_out;
                    break;
                case Registered:
                case NotRegistered:

                    if (forwardOn)
                        indicatorImageId = R.drawable.conn_indicator_forward;
                    else
                        indicatorImageId = R.drawable.conn_indicator_out;
                    break;

                default:
                    indicatorImageId = R.drawable.conn_indicator_err;
            }
        }
        else
        {
            // With incoming enabled, only Registered can show the forward or in-and-out icon, and
            // NotRegistered always shows the outgoing-only icon whatever the forwarding state.
            switch (state) {
                case Discovering:
                case Registering:
                case Unregistering:
                    indicatorImageId = R.drawable.conn_indicator_changing_inout;
                    break;
                case Registered:
                    if (forwardOn)
                        indicatorImageId = R.drawable.conn_indicator_forward;
                    else
                        indicatorImageId = R.drawable.conn_indicator_inout;
                    break;
                case NotRegistered:
                    indicatorImageId = R.drawable.conn_indicator_out;
                    break;

                default:
                    indicatorImageId = R.drawable.conn_indicator_err;
            }
        }

        mAccountButton.setImageResource(indicatorImageId);

        // The top bar opens account selection when at least one account is enabled and the
        // new-account flow when none is; the choice is made again on each state change.
        if (Settings.clickableDialerTopBar)
        {
            mTopBar.setOnClickListener(InstanceEx.Registration.getEnabledAccounts().length > 0 ? mSelectProviderListener
                    : mNewProviderListener);
        }

        String info = "";
        String extraText = null;
        TextView topText = (TextView) findViewById(R.id.dialer_dialing_left_top_text);

        // Without an account record the text is the label for None, and no second line is added.
        if (raw == null)
        {
            info = Softphone.getRegistrationStateLabel(this, RegistrationState.None).toString();

        } else {

            String name = Softphone.getRegistrationStateLabel(this, state).toString();
            if (state == RegistrationState.None) {
                info = name;
            } else {
                String userName = "";
                XMLTree userNameTree = raw.getChild("title");
                if (userNameTree != null)
                    userName = userNameTree.getValue();

                info = userName;

                // In usable states the second line is the balance when addBalance is set; in
                // transitional or error states it is the state label, e.g. the account title over
                // the label for Registering.
                if (state == RegistrationState.Registered || state == RegistrationState.NotRegistered)
                {
                    if (Settings.addBalance)
                    {
                        extraText = Settings.accountManagement.getBalance(account);
                        // An empty balance counts as no balance, so the top text stays on one
                        // line.
                        if ((extraText != null)&&(extraText.equals("")))
                        {
                            extraText = null;
                        }
                    }
                }
                else 
                {
                    extraText = name;
                }
            }
        }
        
        // Screen density is used as a size multiplier capped at 1.4; e.g. density 2.0 gives 1.4,
        // so two-line text is 9.8 and one-line text 19.6, and density 1.0 gives 7 and 14, in
        // setTextSize's default scaled-pixel unit.
        float fontScaling = getResources().getDisplayMetrics().density;
        if (fontScaling > 1.4f)
            fontScaling = 1.4f;
 
        if (extraText != null){
            info += "\n"+extraText;
            
            topText.setTextSize(7*fontScaling);
        }
        else
        {
            topText.setTextSize(14*fontScaling);
        }
        
        topText.setText(info);

    }

    /**
     * Both voicemail views are shown only when the account has a record with at least one new
     * message, and the note shows that count; a missing record or zero hides them.
     */
    public void onVoicemail(String account) {
        Voicemail.Record r = InstanceEx.Registration.getVoicemail(account);
        boolean vmExists = false;
        if (r != null && r.newMessages > 0)
            vmExists = true;
        if (vmExists)
        {
            if (mVoicemailNote != null)
            {
                mVoicemailNote.setText(String.valueOf(r.newMessages));
                mVoicemailNote.setVisibility(View.VISIBLE);
            }
            if (mButtonVoiceMail != null)
            {
                mButtonVoiceMail.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (mVoicemailNote != null)
                mVoicemailNote.setVisibility(View.GONE);
            if (mButtonVoiceMail != null)
                mButtonVoiceMail.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the country code and flag only when a code is known and the "globe" option is true,
     * then sets the scross and delete visibility from whether the dial text is empty.
     */
    private void updateScrossAndFlag(String code2, boolean dialTextIsEmpty) {
         
        if(code2 != null && PreferencesUtil.string2Boolean(Instance.Settings.getOptionValue("globe"))) {
            mCountry.setText(code2);
            int flagResource = Code2flag.getFlagResource(code2);
            // A resource id of 0 means no flag for that code; INVISIBLE keeps the flag's space so
            // the code text does not move.
            if (flagResource != 0)
            {
                 mFlag.setVisibility(View.VISIBLE);
                 mFlag.setImageResource(flagResource);
            }
            else
            {
                mFlag.setVisibility(View.INVISIBLE);
            }
            mCountryLayout.setVisibility(View.VISIBLE);
        }
        else {
            mCountryLayout.setVisibility(View.INVISIBLE); 
        }
    
        
        // With hideDeleteScross set the scross view stays GONE regardless of the text; otherwise
        // it is hidden only while the text is empty.
        if(Settings.hideDeleteScross) {
            mScross.setVisibility(View.GONE);
        } else {
            mScross.setVisibility(dialTextIsEmpty ? View.INVISIBLE : View.VISIBLE);
        }

        if (Settings.backspaceRightofNumber) {
            mButtonDelete.setVisibility(dialTextIsEmpty ? View.INVISIBLE:View.VISIBLE);
        }
    }

    private void addNumberChar(char number) {

        // Each keypad character is written to the traffic log before it reaches the field.
        JNI.trafficLog("Dorvezo dialing, char '"+ number + "'\n");

        mTextDial.addChar(number);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // All three listeners are cleared so callbacks stop reaching this screen while it is in
        // the background; onResume sets them again.
        Softphone.setRegistrationListener(null);
        Softphone.setBalanceListener(null);
        Softphone.setVoicemailListener(null);
        // The generator is released and nulled here, and onResume creates a new one, so onTouch
        // never uses a released instance.
        if (mToneGenerator != null)
        {
            mToneGenerator.release();
            mToneGenerator = null;
        }
        // Stops any Instance.Audio tone still playing, for example when the screen is left while a
        // key is held.
        Instance.Audio.dtmfOff();
    }

    @Override
    protected void onDestroy() {
        // The text left in the field is saved here and restored by loadCurrentNumber in the next
        // onCreate.
        saveCurrentNumber(mTextDial.getText());
        // Stops a delete worker before its handler goes.
        mCancelDeleteThread = true;
        mHandler = null;
        super.onDestroy();
    }

    /**
     * Shared between the UI thread and the delete worker. Only the worker sets running; the UI
     * sets cancel on release and destroy and the worker clears it on exit.
     */
    private volatile boolean mDeleteThreadRunning = false;
    /**
     * Volatile so each thread reads the other's latest write without locking.
     */
    private volatile boolean mCancelDeleteThread = false;


    // Menu
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning the super result keeps the base class's menu handling after inflation.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dialer_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * The confirm button unregisters all accounts and closes the parent; the optional hide button
     * only closes the parent; the cancel button does nothing beyond dismissing.
     */
    private void onMenuExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.really_exit))
                        .setMessage(getResources().getString(R.string.exit_warning))
                        .setPositiveButton(getResources().getString(R.string.exit),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        Util.exitWithUnregisterAll();
                                        getParent().finish();
                                    }
                                });
                                
         // The hide choice is added only when backgroundOptionInExitConfirmation is set, so the
         // dialog has two or three buttons.
         if (Settings.backgroundOptionInExitConfirmation)
         {
                        builder = builder.setNeutralButton(getResources().getString(R.string.hide),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        getParent().finish();
                                    }
                                });
            }               
                        // The cancel label comes from a resource id held in
                        // Settings.exitCancelResource.
                        builder.setNegativeButton(getResources().getString(Settings.exitCancelResource),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Exit, hide and settings are reported as handled here; any other item falls through to
        // the base class.
        boolean processed = true;
        int res = item.getItemId();
        if (res == R.id.menu_dialer_exit)
        {
            onMenuExit();
        }
        else if (res == R.id.menu_dialer_hide)
        {
                // Hide closes the parent without unregistering, unlike the confirmed exit.
                getParent().finish();
        }
        else if (res == R.id.menu_settings)
        {
            startSettings();
        }
        else
        {
            processed = super.onOptionsItemSelected(item);
        }
        
        return processed;
    }
    
    /**
     * A balance update re-runs the state display, which can rebuild the balance line, but is not
     * forwarded to the application object.
     */
    public void onBalance(String account) {
        changeRegistrationGui(false);
    }
    
            //context menu...
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is emptied first, so only the two entries added below appear.
            menu.clearHeader();
            menu.clear();
            menu.setHeaderTitle(R.string.please_choose_an_action);
            // Ids 2000 and 2001 are the values onContextItemSelected matches to route back into
            // clickSIPButton.
            menu.add(0, 2000, 0, R.string.call);
            menu.add(0, 2001, 0, R.string.send_a_message);
       }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            
            // Both entries re-enter clickSIPButton with the call button and an explicit action, so
            // the empty-field check runs again.
            switch(item.getItemId()) {
            case 2000:
            {
                    clickSIPButton(mButtonCall, "call");
                    
                    break;
            }
            case 2001:
            {
                    clickSIPButton(mButtonCall, "text");
                    
                    break;
            }
            
            default:
                {
                    break;
                }
            }
            // The base class result is returned even for the two handled entries.
            return super.onContextItemSelected(item);
        }
}
