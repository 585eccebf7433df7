/*
 * Runs the in-call screen: a list of the current calls and conference groups, plus buttons to
 * answer, hold, mute, route audio, transfer, join, split and record. The static sList and
 * sSelectedItem hold the shown items and the selected one, so they outlive any single activity
 * instance. Softphone callbacks registered in onResume keep that state in step with the library,
 * and a one-second timer posts run() to refresh call timers, statistics, the idle screen lock and
 * the ZRTP security panel. updateControls turns the selected item's state into a
 * CallStateFunctions set of visible buttons, through a whitelabel delegate when one can be loaded.
 * The screen is locked either by the proximity sensor or by an idle timeout, using a covering
 * overlay or a device-admin lock.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.call.Call;
import cz.dorvezo.call.CallAdapter;
import cz.dorvezo.call.CallItem;
import cz.dorvezo.call.Group;
import cz.dorvezo.call.ViewCall;
import cz.dorvezo.components.StateButton;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.HoldStates;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.receiver.DeviceAdmin;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.sound.VoiceUnit;
import cz.dorvezo.theme.ThemeManager;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves as the handler for clicks, toggles, pager changes, keypad touches, proximity
 * events and every softphone callback. It is also the Runnable the timer posts, and the
 * IWhitelabelCallActivity used when no whitelabel class loads.
 */
public final class CallActivity extends SoftphoneListActivity implements
		View.OnClickListener,
		CompoundButton.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener,
		ViewPager.OnPageChangeListener,
		View.OnTouchListener,
		SensorEventListener, Softphone.CallRepositoryListener, Softphone.CallStateListener, Softphone.CallHoldListener, Softphone.CallRateListener,
		Softphone.AudioRouteListener, 
		Runnable, IWhitelabelCallActivity {
	/**
	 * Read only by the DIALOG_SECURE_INFO case of onCreateDialog, which dereferences both this and
	 * sZrtpCallerId without null checks, so both must be set before that dialog is shown.
	 */
	public static InstanceEx.Calls.RTPSecurity sSecurity;
	public static String sZrtpCallerId;
	
	/**
	 * Holds Call and Group items and is shared by every instance of the activity. New and newly
	 * selected items go to index 0, and join() places a Group entry directly ahead of its member
	 * calls.
	 */
	public static final ArrayList<CallItem> sList = new ArrayList<CallItem>();
	/**
	 * The item that every button acts on. If it is still null after the launching intent is
	 * processed, onCreate finishes the activity.
	 */
	public static CallItem sSelectedItem;
	
	/**
	 * Token for contact lookups: onStop cancels pending ones, and onQueryComplete checks for
	 * queued ones before refreshing the list.
	 */
	public static final int QUERY_TOKEN = 1;
	/**
	 * Token for the contact lookup started for a ringing incoming call in onNewIntent.
	 */
	private static final int RING_TOKEN = 2;
	/**
	 * Wall-clock milliseconds of the last user interaction, set by logButtonPressed; run()
	 * compares it with LOCK_TIMEOUT for the idle lock.
	 */
	private static long sLastButtonClick;
	
	public static int sMinBottomLayoutHeight = -1;
	
	/**
	 * Extras that identify an incoming call. onNewIntent needs both of them, and
	 * onSaveInstanceState strips them.
	 */
	public static final String INTENT_EXTRA_ACCOUNT_ID = "accountId";
	public static final String INTENT_EXTRA_CALL_ID = "callId";
	/**
	 * When this is true in the launching intent, call() does not hand a number it could not dial
	 * to MainTabActivity.
	 */
	public static final String INTENT_EXTRA_CALL_FROM_SOFTPHONE = "callFromSoftphone";
	
	/**
	 * In seconds; run() multiplies it by 1000 before comparing it with sLastButtonClick.
	 */
	private static final int LOCK_TIMEOUT = 10;
	
	public static final int DIALOG_SECURE_INFO = 1000;
	private static final int DIALOG_CALLER_ID = 1001;
	private static final int DIALOG_ATT_TRANSFER_SINGLE_CALL = 1002;
	
	/**
	 * Main-thread handler; the Timer thread posts run() through it because views may only be
	 * touched on the UI thread.
	 */
	private final Handler mHandler = new Handler(); 
	/**
	 * A cancelled Timer cannot be rescheduled, so onStart creates a new one and onStop cancels it.
	 */
	private Timer mTimer;
	
	/**
	 * Disabled in onStart and re-enabled in onStop, so the keyguard stays off only while the
	 * screen is visible.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock;
	/**
	 * Either the reflectively loaded whitelabel object or this activity; updateControls asks it
	 * for the button set.
	 */
	private IWhitelabelCallActivity mWhitelabelCallActivity;
	
	private SensorManager mSensorManager;
	private Sensor mProximitySensor;
	
	/**
	 * Null unless the lockCallScreen preference is on. It may hold the hardware subclass, which is
	 * why it is declared with the software type.
	 */
	private ScreenLockSoftware mScreenLock;
	private View mPressMenuView;
	
	/**
	 * Overlay shown while the screen is locked in software; may be null when the layout lacks it,
	 * and every use checks for that.
	 */
	private View mSwLockLayout;
	
	private View mActionLayout;

	private ListView mListView;
	private ViewPager mPager;
	private RadioGroup mFakeSelector;
	private RadioButton mKeypadSelector;
	private RadioButton mFunctionsSelector;
	private CompoundButton mMainView, mMuteView;
	private StateButton mSpeakerView;
	private CompoundButton mKeypadView;
	private CompoundButton mHoldView;
	private CompoundButton mRecordView;
	private ViewSwitcher mGroupView;
	private CompoundButton mJoinView;
	private CompoundButton mSplitView;
	private View mTransferView;
	private View mAttendedTransferView;
	private Button mAnswerView;
	private Button mForwardView;
	private Button mIgnoreView;
	private Button mRejectView;
	private Button mRetryView;
	private Button mCloseView;
	private Button mHangupView;
	private Button mSwitchView;
	
	private Button mDismissView;
	private Button mTrustView;
	private Button mDontTrustView;
	private Button mVerified;
	private TextView mMessageTitle;
	private TextView mMessageText;
	private TextView mMessageCallerId;
	private View mEditCallerId;

	/**
	 * The keypad key currently held. It is cleared on release or on a pager swipe, which turns a
	 * pending mDtmfHandler message into a no-op.
	 */
	private View mPressedButton;
	
	/**
	 * Both are filled when the audio-route dialog is built; a choice indexes mAudioRoutes by the
	 * position of the tapped label.
	 */
	private AudioRoute mSelectedRoute;
	private AudioRoute[] mAudioRoutes;
	
	public ContentResolver mContentResolver;
	public QueryHandler mQueryHandler;
	private CallAdapter mAdapter;
	
	/**
	 * Fires 55 ms after ACTION_DOWN in onTouch and starts the tone for the held key, so a key
	 * released sooner clears mPressedButton first and plays no tone.
	 */
	private Handler mDtmfHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mPressedButton != null) {
				// The key's tag is its character, for example "5"; only its first byte is sent as
				// the DTMF digit.
				Instance.Audio.dtmfOn(((String) mPressedButton.getTag()).getBytes()[0], true);
				mPressedButton.setPressed(true);
			}
		}
	};

	/**
	 * Each list row carries a ViewCall tag; the callbacks below match rows to calls through it.
	 */
	private ViewCall getViewCall(View v) {
		return (ViewCall) v.getTag();
	}
	
	/**
	 * Dials number on the default account. A "gv" account dials, shows a dialog and returns null.
	 * Any other account yields a Call when the library returns a non-empty id. With no default
	 * account or no call id, an intent-driven request is handed to MainTabActivity. Every failure
	 * returns null.
	 */
	private Call call(String number, boolean fromIntent) {
		XMLTree currentAccount = null;
		Call lastCall = null;
		String currentAccountId = InstanceEx.Registration.getDefaultAccountId();
		String newCallId = null;
		
		if (currentAccountId != null && currentAccountId.length() > 0) {
			currentAccount = InstanceEx.Registration.findAccountById(currentAccountId);
			if (currentAccount != null) {
				String accountType = currentAccount.getAttribute("type"); //$NON-NLS-1$
				if (accountType != null && accountType.equals("gv")) {
					Softphone.Calls.callWithAccountId(number, currentAccountId);
					Intent intent = new Intent(this, DialogActivity.class);
					intent.putExtra("dialog", DialogActivity.DIALOG_GOOGLE_VOICE_CALL);
					startActivity(intent);
					// Null here even though a call was requested, so onNewIntent finishes this
					// screen and leaves the dialog activity in front.
					return lastCall;
				}
				else {
					newCallId = Softphone.Calls.callWithAccountId(number, currentAccountId);
				}
			}
		}
		
		// A null or empty id means no call was placed.
		if (newCallId != null && !newCallId.equals("")) {
			lastCall = new Call(currentAccountId, newCallId, currentAccount);	
		}
		else {
			Bundle bundle = getIntent().getExtras();
			// Forwarding happens only for intent-driven requests without the
			// INTENT_EXTRA_CALL_FROM_SOFTPHONE flag; retry passes fromIntent false and never
			// forwards.
			if (fromIntent && (bundle == null || !bundle.getBoolean(INTENT_EXTRA_CALL_FROM_SOFTPHONE))) {
				Intent intent = new Intent(SoftphoneApplication.sInstance, MainTabActivity.class);
		    	intent.putExtra("INTENT_EXTRA_CALL_NUMBER", number);
		    	startActivity(intent);
			}
		}
		
		return lastCall;
	}
	
	/**
	 * Handles two intent forms: a data URI to dial out, or account and call-id extras for an
	 * incoming call. Only a successful branch selects the call and prepends it to sList;
	 * incomplete input returns and leaves the list unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Call call;
		
		Uri uri = intent.getData();
		if (uri != null) {
			String number = PhoneNumberUtils.getNumberFromIntent(intent, this);
			if (number == null) {
				return;
			}
			call = call(number, true);
			
			// Dialing failed or went through the "gv" path, so there is nothing to show here.
			if (call == null) {
				finish();
				return;
			}
			else {
				sSelectedItem = call;
			}
		}
		else {
			String accountId = intent.getStringExtra(INTENT_EXTRA_ACCOUNT_ID);
			if (accountId == null) {
				return;
			}
			
			String callId = intent.getStringExtra(INTENT_EXTRA_CALL_ID);
			if (callId == null) {
				return;
			}

			call = new Call(accountId, callId);
			// A call that stopped ringing before the screen got it is closed and not shown.
			if (Softphone.Calls.getCallState(callId) != CallState.IncomingRinging) {
				Softphone.Calls.close(callId);
				return;
			}
			
			sSelectedItem = call;
			Softphone.Calls.notifyIncomingRinging(callId);
			 
			if (Softphone.Calls.getNonTerminalCallCount() == 1) { // no contact info if there's a concurrent call
				// The LOADING placeholder stays until QueryHandler.onQueryComplete replaces or
				// clears it for this number.
				mAdapter.setContactInfo(call.number, cz.dorvezo.call.ContactInfo.LOADING);
				Contact.Phone.Lookup.startQuery(mQueryHandler, RING_TOKEN, call, call.number);
			}
		}
		// Reached only after one of the branches above set sSelectedItem, so the item just dialed
		// or ringing goes to the front.
		sList.add(0, sSelectedItem);
	}
	
	/**
	 * Hands the QueryHandler to the next instance across a configuration change, so a lookup still
	 * running is delivered to the new activity after attach().
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mQueryHandler;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// With the data and call extras gone, the recreated activity's onNewIntent(getIntent())
		// returns early instead of dialing or re-adding the call. The static sSelectedItem
		// survives, so onCreate does not finish.
		Intent intent = getIntent();
		intent.setData(null);
		intent.removeExtra(INTENT_EXTRA_CALL_ID);
		intent.removeExtra(INTENT_EXTRA_ACCOUNT_ID);
	}
	
	/**
	 * Builds parallel icon and label arrays, one entry per available route, and starts the
	 * StateButton on the current route's enum ordinal. A route outside the three cases leaves
	 * zeros in both arrays.
	 */
	private void initSpeakerView() {
		AudioRoute[] routes = Util.getKnownAvailableAudioroutes();

		int[] images = new int[routes.length];
		int[] texts = new int[routes.length];
		boolean bluetooth = false;
		for (int i = 0; i < routes.length; i++) {
			switch (routes[i]) {
			case Speaker:
				images[i] = R.drawable.call_speaker;
				texts[i] = R.string.speaker;
				break;
			case Receiver:
				images[i] = R.drawable.call_receiver;
				texts[i] = R.string.receiver;
				break;
			case BluetoothSCO:
				images[i] = R.drawable.call_bluetooth;
				texts[i] = R.string.bluetooth;
				bluetooth = true;
				break;
			}
		}
		AudioRoute route = Instance.Audio.getAudioRoute();
		// When the library reports Bluetooth but it is not among the available routes, Receiver is
		// shown instead.
		if (!bluetooth && route.equals(AudioRoute.BluetoothSCO)) {
			route = AudioRoute.Receiver;
		}
		mSpeakerView.init(route.ordinal(), images, texts);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SoftphoneApplication.start();

		// If the device reports no proximity sensor, the option is written as false.
		if (PreferencesUtil.getBooleanPreference("proximitySensor")) {
			if (!Util.isProximitySensor()) {
				Instance.Settings.setOptionValue("proximitySensor", PreferencesUtil.boolean2String(false));
			}
		}
		try {
			// Any failure to load, create or cast the whitelabel class falls back to this
			// activity's own implementations.
			mWhitelabelCallActivity = (IWhitelabelCallActivity) Class.forName("cz.dorvezo.softphone.WhitelabelCallActivity").newInstance();
		}
		catch (Exception e) {
			mWhitelabelCallActivity = this;
		}
		KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE); 
		mKeyguardLock = km.newKeyguardLock(getPackageName());
		
		setContentView(R.layout.call_list);
		Settings.accountManagement.fixBusinessLayout(this);
		
		mPressMenuView = findViewById(R.id.call_locked_press_menu);
		mSwLockLayout = findViewById(R.id.call_locked_layout);
		// The click listener consumes clicks on the overlay; the touch listener returns false, so
		// touches still reach that click handling.
		if (mSwLockLayout != null) {
	        mSwLockLayout.setOnClickListener(new View.OnClickListener() {        	
				public void onClick(View arg0) {
					// Do nothing - consumes clicks so they don't reach the views underneath
				}
			});      
	        mSwLockLayout.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
		
		// Locking is set up only when lockCallScreen is on. The sensor is fetched only with
		// proximitySensor on; otherwise mProximitySensor stays null, and run() falls back to the
		// idle timeout.
		if (PreferencesUtil.getBooleanPreference("lockCallScreen")) {
			if (PreferencesUtil.getBooleanPreference("proximitySensor")) {
				mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
				mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			}
			
			// The device-admin lock needs API level 8 or later; otherwise, or without the
			// hardwareLock preference, the overlay lock is used.
			if (PreferencesUtil.getBooleanPreference("hardwareLock") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				mScreenLock = new ScreenLockHardware(this);
			}
			else {
				mScreenLock = new ScreenLockSoftware(this);
			} 

		}
		
		mActionLayout = findViewById(R.id.actions);
		mListView = getListView();
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new WorkspaceAdapter(mPager));
		mPager.setOnPageChangeListener(this);
		
		// The radio buttons mirror the pager pages, and the functions page starts checked.
		mFakeSelector = (RadioGroup) findViewById(R.id.workspace);
		mKeypadSelector = (RadioButton) mFakeSelector.findViewById(R.id.workspace_keypad);
		mFunctionsSelector = (RadioButton) mFakeSelector.findViewById(R.id.workspace_functions);
		mFunctionsSelector.setChecked(true);
		mFakeSelector.setOnCheckedChangeListener(this);

		mMainView = (CompoundButton) findViewById(R.id.main);
		mMuteView = (CompoundButton) findViewById(R.id.mute);
		mSpeakerView = (StateButton) findViewById(R.id.speaker);
		mKeypadView = (CompoundButton) findViewById(R.id.keypad);
		mHoldView = (CompoundButton) findViewById(R.id.hold);
		mRecordView = (CompoundButton) findViewById(R.id.record);
		mGroupView = (ViewSwitcher) findViewById(R.id.group);
		mJoinView = (CompoundButton) findViewById(R.id.join);
		mSplitView = (CompoundButton) findViewById(R.id.split);
		mTransferView = findViewById(R.id.transfer);
		mAttendedTransferView = findViewById(R.id.attended_transfer);
		mAnswerView = (Button) findViewById(R.id.answer);
		mForwardView = (Button) findViewById(R.id.forward);
		mIgnoreView = (Button) findViewById(R.id.ignore);
		mRejectView = (Button) findViewById(R.id.reject);
		mRetryView = (Button) findViewById(R.id.retry);
		mCloseView = (Button) findViewById(R.id.close);
		mHangupView = (Button) findViewById(R.id.hangup);
		mSwitchView = (Button) findViewById(R.id.switchbutton);
		
		mDismissView = (Button) findViewById(R.id.dismiss);
		mTrustView = (Button) findViewById(R.id.trust);
		mDontTrustView = (Button) findViewById(R.id.dont_trust);
		mVerified = (Button) findViewById(R.id.verified);
		mMessageTitle = (TextView) findViewById(R.id.message_title);
		mMessageText = (TextView) findViewById(R.id.message_text);
		mMessageCallerId = (TextView) findViewById(R.id.message_caller_id);
		
		mEditCallerId = findViewById(R.id.edit_caller_id);
		
		// Must run after mSpeakerView is found above.
		initSpeakerView();
		
		mEditCallerId.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_CALLER_ID);
			}
		});
				
		{
			// Trust and Don't Trust share one handler that toggles enrollment acceptance;
			// showZrtpGui decides which of the two is visible.
			View.OnClickListener onClick = new View.OnClickListener() {
				public void onClick(View v) {
					String callId = sSelectedItem.call().callId;
					if (callId != null) {
						Softphone.Calls.toggleZrtpEnrollmentAccepted(callId);
					}
				}
			};

			mTrustView.setOnClickListener(onClick);
			mDontTrustView.setOnClickListener(onClick);
		}
		
		mVerified.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String callId = sSelectedItem.call().callId;
				if (callId != null) {
					showDialog(DIALOG_CALLER_ID);
				}
			}
		});
		
		mDismissView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String callId = sSelectedItem.call().callId;
				if (callId != null) {
					Softphone.Calls.dismissZrtpSas(callId);
				}
			}
		});
		
		// A retained object that is not a QueryHandler is treated as fatal instead of being
		// replaced.
		Object retained = getLastNonConfigurationInstance();
		if (retained == null) {
			mQueryHandler = new QueryHandler(this);
		}
		else {
			if (retained instanceof QueryHandler) {
				mQueryHandler = (QueryHandler) retained;
				mQueryHandler.attach(this);
			}
			else {
				JNI.log2("ClassCastException(Invalid retained type)");
				throw new ClassCastException("Invalid retained type");
			}
		}
		
		mContentResolver = getContentResolver();
		mAdapter = new CallAdapter(this, 
				R.layout.call_group_collapsed, R.layout.call_group_expanded,
				R.layout.call_item, (TextView) findViewById(R.id.conference));
		setListAdapter(mAdapter);
		
		// Processes the launching intent. A selection left by an earlier instance can survive in
		// the static field, so the activity finishes only when there is still none.
		onNewIntent(getIntent());
		if (sSelectedItem == null) {
			finish();
		}
		else {
			// Listeners are attached only when a call is selected, because every handler
			// dereferences sSelectedItem.
			mMainView.setOnClickListener(this);
			mMuteView.setOnCheckedChangeListener(this);
			mMuteView.setOnClickListener(this);
			mKeypadView.setOnClickListener(this);
			mHoldView.setOnCheckedChangeListener(this);
			mRecordView.setOnCheckedChangeListener(this);
			mJoinView.setOnClickListener(this);
			mSplitView.setOnClickListener(this);
			
			mSpeakerView.setOnClickListener(this);
			mAnswerView.setOnClickListener(this);
			mForwardView.setOnClickListener(this);
			mIgnoreView.setOnClickListener(this);
			mRejectView.setOnClickListener(this);
			mRetryView.setOnClickListener(this);
			mCloseView.setOnClickListener(this);
			mHangupView.setOnClickListener(this);
			mSwitchView.setOnClickListener(this);
			mTransferView.setOnClickListener(this);
			mAttendedTransferView.setOnClickListener(this);
			// Keypad keys use touch events instead of clicks so the tone lasts while the key is
			// held.
			findViewById(R.id.keypad_1).setOnTouchListener(this);
			findViewById(R.id.keypad_2).setOnTouchListener(this);
			findViewById(R.id.keypad_3).setOnTouchListener(this);
			findViewById(R.id.keypad_4).setOnTouchListener(this);
			findViewById(R.id.keypad_5).setOnTouchListener(this);
			findViewById(R.id.keypad_6).setOnTouchListener(this);
			findViewById(R.id.keypad_7).setOnTouchListener(this);
			findViewById(R.id.keypad_8).setOnTouchListener(this);
			findViewById(R.id.keypad_9).setOnTouchListener(this);
			findViewById(R.id.keypad_0).setOnTouchListener(this);
			findViewById(R.id.keypad_star).setOnTouchListener(this);
			findViewById(R.id.keypad_hash).setOnTouchListener(this);	
			
			setUpSeekBars();
			
			JNI.log3(getClass() + ".onCreate() - finished without crash");
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mKeyguardLock.disableKeyguard(); 
		if (mSensorManager != null) {
			mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		// Forgets cached contact data, so rows look up their contacts again.
		mAdapter.clearContactInfo();
		
		mTimer = new Timer();
		// The timer fires on its own thread, first after one second and then every second, and
		// only posts this activity's run() to the UI thread.
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(CallActivity.this);
			}
		}, 1000, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JNI.log2(getClass() + ".onResume()");
		// Controls are refreshed first, and onCallRepositoryChanged(0) then reconciles sList with
		// the library before the listeners are registered.
		setRequestedOrientation(ControlsActivity.getRotationMode());

		logButtonPressed();
		updateControls(sSelectedItem.call().callId, null);
		mAdapter.setExpanded(false);
		onCallRepositoryChanged(0);
		// Registered on every resume and cleared in onPause only when finishing, so a paused but
		// live screen keeps receiving updates.
		Softphone.setCallRepositoryListener(this);
		Softphone.setCallStateListener(this);
		Softphone.setCallHoldListener(this);
		Softphone.setCallRateListener(this);
		Softphone.setAudioRouteListener(this);
		
		ThemeManager.applyTheme(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// These listeners are cleared only when finishing.
		if (isFinishing()) {
			Softphone.setCallRepositoryListener(null);
			Softphone.setCallStateListener(null);
			Softphone.setCallHoldListener(null);
			Softphone.setCallRateListener(null);
			Softphone.setAudioRouteListener(null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops run() and cancels pending QUERY_TOKEN lookups.
		mTimer.cancel();		
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		mAdapter.clearContactInfo();
	
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
		// Re-enables the keyguard and unlocks, so leaving the screen never leaves the overlay or
		// fullscreen mode in place.
		mKeyguardLock.reenableKeyguard();
		if (mScreenLock != null) {
			mScreenLock.unlock();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		JNI.log2(getClass() + ".onDestroy()");
		// After detach, onQueryComplete sees a null activity and only closes the cursor.
		mQueryHandler.detach();
		if (isFinishing()) {
			// When the screen is closing for good, every call in a terminal state in any library
			// group is closed.
			for (int iGroup = 0, nGroup = Softphone.Calls.getGroupCount(); iGroup < nGroup; ++iGroup) {
				String groupId = Softphone.Calls.getGroup(iGroup);
				for (int iCall = 0, nCall = Softphone.Calls.getGroupSize(groupId); iCall < nCall; ++iCall) {
					String callId = Softphone.Calls.getCallFromGroup(groupId, iCall);
					if (CallState.isTerminal(Softphone.Calls.getCallState(callId))) {
						Softphone.Calls.close(callId);
					}
				}
			}
		}
	}

	/**
	 * pos indexes sList. The selected call is transferred to the picked item only if that item is
	 * another standalone or child call that is not in a terminal state.
	 */
	private void attended(int pos) {
		CallItem item = sList.get(pos);
		if (item != sSelectedItem 
				&& item.isGroup() == false
				&& !CallState.isTerminal(Softphone.Calls.getCallState(item.call().callId))) {
			Softphone.Calls.attendedTransfer(sSelectedItem.call().callId, item.call().callId);
		}
	}

	/**
	 * The picked item becomes the selection and its library group becomes active; with
	 * unholdFirstOtherCallAfterHangup, every other call is held first.
	 */
	private void makeSwitch(int pos) {
		CallItem item = sList.get(pos); 
		String callId = item.call().callId;
		if (Settings.unholdFirstOtherCallAfterHangup) {
			Util.holdAllButThis(callId);
		}
		String groupId = Softphone.Calls.getGroupIdForCall(callId);
		Softphone.Calls.setActiveGroup(groupId);
						
		sSelectedItem = item;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Moves the selected call into the picked call's library group, activates that group and
	 * reorders sList. For example, with [A selected, B, C] and C picked: C is wrapped in a new
	 * Group, moved to give [C, A, B], the Group is inserted to give [G, C, A, B], and A is added
	 * to G.
	 */
	private void join(int pos) {
		CallItem item = sList.get(pos);
		
		Call call = item.call();
		Group group;
		String groupId = Softphone.Calls.getGroupIdForCall(call.callId);
		String selectedCallId = sSelectedItem.call().callId;
		Softphone.Calls.moveCall(selectedCallId, groupId);
		Softphone.Calls.setActiveGroup(groupId);
		
		if (!item.isGroup() && !call.isChild()) {
			group = new Group();
			group.add(call);
		}
		else {
			// The picked item is a Group or a child call. For a child, pos is moved to its Group
			// entry; that entry is removed so the member rows at pos can be shifted to the front.
			group = item.group();
			if (!item.isGroup()) {
				pos = sList.indexOf(group);
			}
			sList.remove(pos);
		}
		for (int i = 0; i < group.size(); ++i) {
			sList.add(i, sList.remove(pos + i));
		}
		
		sList.add(0, group);
		group.add(sSelectedItem.call());
		Softphone.Calls.hold(selectedCallId, false); // otherwise disconnects from multiple groups
		// With at most two non-terminal calls left in the group, the picked call is unheld as
		// well.
		if (Util.getNonTerminalGroupSize(groupId) <= 2) {
			Softphone.Calls.hold(call.callId, false); // otherwise disconnects from single main group remaining
		}
		// The group becomes the selection, so updateControls shows the group button set.
		sSelectedItem = group;
		updateControls(group.call().callId, null);
	}
	
	/**
	 * Does nothing without the multiple-calls feature. A click on the collapsed list expands it.
	 * While picking, the click completes the pending join, attended transfer or switch. Otherwise
	 * it selects the tapped item and moves it to the front. An expanded list always collapses
	 * afterwards.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (!Settings.Features.Calls.multiple) {
			return;
		}
		if (mAdapter.isExpanded()) {
			if (mAdapter.isPickingAnotherCall()) {
				// While picking, the adapter position goes through fixPosition before indexing
				// sList.
				int pos = mAdapter.fixPosition(position);
				// The pick type is set by pickAnotherCall() from join, attended transfer or switch.
				switch (mAdapter.getPickType()) {
				case CallAdapter.PICK_TYPE_CONFERENCE:
					join(pos);
					break;
					
				case CallAdapter.PICK_TYPE_ATTENDED_TRANSFER:
					attended(pos);
					break;
					
				case CallAdapter.PICK_TYPE_SWITCH:
					makeSwitch(pos);
					break;
				}
			}
			else {
				CallItem item = mAdapter.getItem(position);
				// A click on the already selected item only collapses the list.
				if (item != sSelectedItem) {
					Call call = item.call();
					if (Settings.unholdFirstOtherCallAfterHangup) {
						Util.holdAllFromOtherGroupsUnholdThis(call.callId);
					}
					// A standalone call moves alone; a Group or child moves together with its
					// member rows, starting from the Group entry.
					if (!item.isGroup() && !call.isChild()) {
						sList.add(0, sList.remove(position));
					}
					else {
						Group group = item.group();
						if (!item.isGroup()) {
							position = sList.indexOf(group);
						}
						for (int i = 0; i <= group.size(); ++i) {
							sList.add(i, sList.remove(position + i));
						}
					}
					sSelectedItem = item;
					updateControls(call.callId, null);
				}
			}
			mAdapter.setExpanded(false);
		}
		else {
			mAdapter.setExpanded(true);
		}
	}
	
	/**
	 * Scans the groups in library order and unholds only the first Established call that is held
	 * locally, then stops.
	 */
	private static void unholdFirst() {
		for (int g = 0, ng = Softphone.Calls.getGroupCount(); g < ng; ++g) {
			String groupId = Softphone.Calls.getGroup(g);
			for (int c = 0, nc = Softphone.Calls.getGroupSize(groupId); c < nc; ++c) {
				String tmpCallId = Softphone.Calls.getCallFromGroup(groupId, c);
				if (Softphone.Calls.getCallState(tmpCallId) == CallState.Established) {
					HoldStates holdStates = Softphone.Calls.getHoldStates(tmpCallId);
					if (holdStates.local == HoldState.Held) {
						Softphone.Calls.hold(tmpCallId, false);
						return;
					}
				}
			}
		}	
	}
	
	/**
	 * With exactly two groups holding non-terminal calls, selects the first sList item that is not
	 * the current selection and activates its group. With three or more, the list expands so the
	 * user picks one. Fewer than two only logs.
	 */
	private void switchCall() {
		int cnt = Util.getGroupsWithNonTerminalCallsCount();
		if (cnt < 2) {
			JNI.log2("In call switch click, but cnt == " + cnt + ". Error? ");
		}
		else if (cnt == 2) {
			for (CallItem item : sList) {
				if (!item.equals(sSelectedItem)) {
					sSelectedItem = item;
					String callId = sSelectedItem.call().callId;
					if (Settings.unholdFirstOtherCallAfterHangup) {
						Util.holdAllButThis(callId);
					}
					Softphone.Calls.setActiveGroup(Softphone.Calls.getGroupIdForCall(callId));
					mAdapter.notifyDataSetChanged();
	                updateControls(callId, null);
					break;
				}
			}
		}
		else {
			mAdapter.setExpanded(true);
			mAdapter.pickAnotherCall(CallAdapter.PICK_TYPE_SWITCH);
		}
	}
	
	public void onClick(View v) {
		// Every click counts as activity and postpones the idle screen lock.
		logButtonPressed();
		int id = v.getId();
		if (id == R.id.answer) {
			Softphone.Calls.answerIncomingCall(sSelectedItem.call().callId);
		}
		else if (id == R.id.ignore) {
			Softphone.Calls.ignoreIncomingCall(sSelectedItem.call().callId);
		}
		else if (id == R.id.forward) {
			Softphone.Calls.ignoreIncomingCall(sSelectedItem.call().callId);
			// The call is ignored, marked for forwarding and handed to MainTabActivity to pick a
			// target; this screen finishes.
			Softphone.Calls.beginForward(sSelectedItem.call().callId);
			startActivity(new Intent(this, MainTabActivity.class));
			finish();
		}
		else if (id == R.id.reject) {
			Softphone.Calls.rejectIncomingCall(sSelectedItem.call().callId);
		}
		else if (id == R.id.retry) {
			// The new call replaces the old item at the same position in the list. Without a new
			// call the closed one stays selected until the repository drops it.
			int position = sList.indexOf(sSelectedItem);

			// The old call is closed before the same number is dialed again.
			Softphone.Calls.close(sSelectedItem.call().callId);
			Call retried = call(sSelectedItem.call().number, false);
			if (retried != null) {
				sSelectedItem = retried;
				sList.set(position, sSelectedItem);
				updateControls(sSelectedItem.call().callId, null);
				mAdapter.notifyDataSetChanged();
			}
		}
		else if (id == R.id.hangup || id == R.id.close) {
			// A group hang-up closes every member; unholdFirst runs only after a single call is
			// hung up.
			if (sSelectedItem.isGroup()) {
				for (Call call : sSelectedItem.group()) {
					Softphone.Calls.close(call.callId);
				}
			}
			else {
				Softphone.Calls.close(sSelectedItem.call().callId);
				if (Settings.unholdFirstOtherCallAfterHangup) {
					unholdFirst();
				}
			}
		}
		else if (id == R.id.switchbutton) {
			switchCall();
		}
		else if (id == R.id.main) {
			startActivity(new Intent(this, MainTabActivity.class));
			this.finish();
		}
		else if (id == R.id.keypad) {
			mKeypadSelector.setChecked(true);
		}
		else if (id == R.id.speaker) {
			AudioRoute[] routes = Util.getKnownAvailableAudioroutes();
			// Zero or one route shows a toast, two routes toggle, and three or more open the
			// chooser. For example, with [Receiver, Speaker] and Speaker current, the route
			// becomes Receiver.
			if (routes.length <= 1) {
				Toast.makeText(this, routes.length == 0 ? R.string.no_audio_route : R.string.one_audio_route, Toast.LENGTH_LONG).show();
			}
			else if (routes.length == 2) {
				AudioRoute current = Instance.Audio.getAudioRoute();
				// Receiver is the fallback when no entry differs from the current route.
				AudioRoute theOther = AudioRoute.Receiver;
				for (int i = 0; i < routes.length; ++i) {
					if (!routes[i].equals(current)) {
						theOther = routes[i];
						break;
					}
				}
				Instance.Audio.setAudioRoute(theOther);
			}
			else {
				// Removing the dialog first forces onCreateDialog to rebuild it with the current
				// routes and selection.
				removeDialog(StateButton.DIALOG_SQUARE_BUTTON);
				showDialog(StateButton.DIALOG_SQUARE_BUTTON);
			}
		}
		else if (id == R.id.transfer) {
			Softphone.Calls.beginTransfer(sSelectedItem.call().callId);
			startActivity(new Intent(this, MainTabActivity.class));
			finish();
		}
		else if (id == R.id.attended_transfer) {
			// Attended transfer is ignored while the list is expanded or when a group or child
			// call is selected.
			if ((mAdapter.isExpanded() || sSelectedItem.isGroup() || sSelectedItem.call().isChild())) {
				return;
			}
			if (Softphone.Calls.getNonTerminalCallCount() < 2) {
				showDialog(DIALOG_ATT_TRANSFER_SINGLE_CALL);
			}
			else {
				mAdapter.setExpanded(true);
				mAdapter.pickAnotherCall(CallAdapter.PICK_TYPE_ATTENDED_TRANSFER);
			}
	
		}
		if (id == R.id.join) {
			if (!(mAdapter.isExpanded() || sSelectedItem.isGroup() || sSelectedItem.call().isChild())) {
				
				// With at most two non-terminal calls, the first other standalone non-terminal
				// item is joined directly; with more, the user picks from the expanded list.
				if (Softphone.Calls.getNonTerminalCallCount() <= 2) {
					for (int i = 0; i < sList.size(); ++i) {
						CallItem item = sList.get(i);
						if (item != sSelectedItem
							&& item.isGroup() == false
							&& !CallState.isTerminal(Softphone.Calls.getCallState(item.call().callId))) {
							join(i);
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
				else {
					mAdapter.setExpanded(true);
					mAdapter.pickAnotherCall(CallAdapter.PICK_TYPE_CONFERENCE);
				}
			}
		}
		else if (id == R.id.split) {
			// For a whole group, every member is split out, held and unlinked, the Group entry is
			// removed, and the last member becomes the selection. For a child call, only that call
			// leaves. Any other selection does nothing.
			Group group = sSelectedItem.group();
			
			if (sSelectedItem.isGroup()) {
				for (Call call : group) {
					Softphone.Calls.splitCall(call.callId);
					Softphone.Calls.hold(call.callId, true);
					call.group = null;
				}
				sList.remove(sSelectedItem);
				sSelectedItem = group.get(group.size() - 1);
			}
			// see updateControls() for button visibility...
			else if (sSelectedItem.call().isChild()){
				Call call = sSelectedItem.call();
				
				String groupId = Softphone.Calls.getGroupIdForCall(call.callId);
				Softphone.Calls.splitCall(call.callId);
				Softphone.Calls.hold(call.callId, true);	
				// With one call left in its library group and another group active, that remaining
				// call is held too.
				if(Softphone.Calls.getGroupSize(groupId) ==1){
					// check if main group is not active...
					String activeGroupId =Softphone.Calls.getActiveGroup();
					if(activeGroupId.equals(groupId) == false){
						String remainingCallId = Softphone.Calls.getCallFromGroup(groupId, 0);
						Softphone.Calls.hold(remainingCallId, true);
					}
				}
				
				group.remove(sSelectedItem);
				// A Group left with one member is dissolved: the member is removed from it, and
				// the Group entry leaves sList.
				if (group.size() == 1) {
					group.remove(0);
					sList.remove(group);
				}
			}
			else{
				return;
			}
			// The call that was split out ends up first in the list and selected.
			sList.remove(sSelectedItem);
			sList.add(0, sSelectedItem);
			updateControls(sSelectedItem.call().callId, null);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fires for user toggles; updateControls removes the hold and record listeners while it syncs
	 * their checked state, so syncing sends nothing back.
	 */
	public void onCheckedChanged(CompoundButton v, boolean checked) {
		logButtonPressed();
		int id = v.getId();
		if (id == R.id.mute) {
			Instance.Audio.setMute(checked);
		}
		else if (id == R.id.hold) {
			// A group is held by making no group active and resumed by reactivating it, so checked
			// is ignored and the action depends only on whether the group was active.
			if (sSelectedItem.isGroup()){
				String firstCallId = sSelectedItem.group().call().callId;
				String groupId = Softphone.Calls.getGroupIdForCall(firstCallId);
				String activeGroupId =Softphone.Calls.getActiveGroup();
				boolean wasActive = activeGroupId.equals(groupId);
				
				if(wasActive){
					// put on hold...
					Softphone.Calls.setActiveGroup("");
				}	
				else{
					Softphone.Calls.setActiveGroup(groupId);
				}
				
			}else{		
						Softphone.Calls.hold(sSelectedItem.call().callId, checked);
				
						// Unholding a call that is alone in its library group also makes that
						// group active.
						if(checked == false){
							String groupId = Softphone.Calls.getGroupIdForCall(sSelectedItem.call().callId);
							if (Softphone.Calls.getGroupSize(groupId) == 1) {
								Softphone.Calls.setActiveGroup(groupId);
							}
							
						}
			}
		}
		else if (id == R.id.record) {
			String callId = sSelectedItem.call().callId;
			// Recording starts only when not already recording, and pauses only when recording; a
			// failed start shows a toast.
			if (checked) {
				if (Softphone.Calls.getRecordState(callId) != RecordState.Recording) {
					if (!Softphone.Calls.startRecord(Softphone.Calls.getGroupIdForCall(callId))) {
						Toast.makeText(getApplicationContext(), R.string.call_recording_failed, Toast.LENGTH_LONG).show();
					}
				}
			}
			else {
				if (Softphone.Calls.getRecordState(callId) == RecordState.Recording) {
					Softphone.Calls.pauseRecord(Softphone.Calls.getGroupIdForCall(callId));
				}
			}
		}
	}
	
	/**
	 * Disabled selectors have no page, so only enabled ones before the checked selector are
	 * counted. For example, with the first selector disabled, the second maps to page 0.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		logButtonPressed();
		int index = 0;
		for (int i = 0; i < group.getChildCount(); ++i) {
			if (group.getChildAt(i).getId() == checkedId) {
				mPager.setCurrentItem(index);
				break;
			}
			if (group.getChildAt(i).isEnabled()) {
				++index;
			}
		}
	}
	
	/**
	 * Reverse of the selector handler: position counts down over enabled selectors, and the one
	 * reached at zero is checked.
	 */
	public void onPageSelected(int position) {
		logButtonPressed();
		if (mFakeSelector.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < mFakeSelector.getChildCount(); ++i) {
				RadioButton selector = (RadioButton) mFakeSelector.getChildAt(i);
				if (selector.isEnabled()) {
					if (position-- == 0) {
						selector.setChecked(true);
						break;
					}
				} 
			}
		}
	}
	
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	public void onPageScrollStateChanged(int state) {
		// A swipe cancels a pending DTMF tone (see mDtmfHandler).
		mPressedButton = null;
	}

	/**
	 * ACTION_DOWN stores the key and schedules the tone; ACTION_UP or ACTION_CANCEL stops the tone
	 * and clears the key. Returning true keeps the key from also handling a click.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		logButtonPressed();
		boolean handled = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mPressedButton = v;
			mDtmfHandler.sendMessageDelayed(new Message(), 55);
			handled = true;
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			Log.d(CallActivity.class.getSimpleName(), "ontouch -  MotionEvent.ACTION_CANCEL");
			Instance.Audio.dtmfOff();
			v.setPressed(false);
			mPressedButton = null;
			handled = true;
			break;
		}
		}
		return handled;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the overlay is shown, key presses do not count as activity, so the idle lock is
		// not pushed back.
		if (mSwLockLayout.getVisibility() != View.VISIBLE) {
			logButtonPressed();
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys adjust the call volume and are consumed.
			VoiceUnit.volumeUp(0);
			return true;
			
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			VoiceUnit.volumeDown(0);
			return true;
			
		case KeyEvent.KEYCODE_BACK:
			// Back is swallowed while the screen is locked; otherwise it falls through to the
			// default handling.
			if (mSwLockLayout.getVisibility() == View.VISIBLE) {
				return true;
			}
			
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * A reading above 3, or equal to the sensor's maximum range, counts as far and unlocks. A
	 * nearer reading locks only when VoiceUnit.isProximity() allows it. For example, a sensor that
	 * reports only 0 or its maximum locks at 0.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (event.values.length == 0) {
			return;
		}
		
		float value = event.values[0];
		if (value > 3 || value == mProximitySensor.getMaximumRange()) {
			mScreenLock.unlock();
		}
		else if (VoiceUnit.isProximity()) {
			mScreenLock.lock();
		}
	}

	/**
	 * With this app's device admin active, lock() turns the screen off through lockNow(). unlock()
	 * briefly acquires a wake lock with ACQUIRE_CAUSES_WAKEUP to turn the screen back on, and
	 * ON_AFTER_RELEASE keeps it on for a while after release. Without admin rights, both fall back
	 * to the overlay.
	 */
	private final class ScreenLockHardware extends ScreenLockSoftware {
		private final ComponentName mDeviceAdmin;
		private final DevicePolicyManager mDevicePolicyManager;
		private final PowerManager.WakeLock mWakeLock;

		public ScreenLockHardware(Context context) {
			super(context);
			mDeviceAdmin = new ComponentName(context, DeviceAdmin.class);
			mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			String tag = context.getPackageName();
			PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, tag);
		}
		
		@Override
		public void lock() {
			if (mDevicePolicyManager.isAdminActive(mDeviceAdmin)) {
				mDevicePolicyManager.lockNow();
			}
			else {
				super.lock();
			}
		}
		
		@Override
		public void unlock() {
			if (mDevicePolicyManager.isAdminActive(mDeviceAdmin)) {
				mWakeLock.acquire();
				mWakeLock.release();
			}
			else {
				super.unlock();
			}
		}
	}
	
	/**
	 * Locks by showing the covering overlay and going fullscreen, and unlocks by hiding it. Both
	 * do nothing when the layout has no overlay.
	 */
	private class ScreenLockSoftware {
		public ScreenLockSoftware(Context context) {
		}

		public void lock() {
			if (mSwLockLayout != null) {
				mSwLockLayout.setVisibility(View.VISIBLE);
				if (mPressMenuView != null) {
					// The press-menu hint shows only when the sensor is not driving the lock,
					// because only then does opening the menu unlock (see onPrepareOptionsMenu).
					mPressMenuView.setVisibility(PreferencesUtil.getBooleanPreference("proximitySensor") ? View.GONE : View.VISIBLE);
				}
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		
		public void unlock() {
			if (mSwLockLayout != null) {
				mSwLockLayout.setVisibility(View.GONE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/**
	 * Reconciles sList with the library. Standalone and child calls are collected by id, ids still
	 * found in any library group are dropped, and whatever remains has ended. Ended calls leave
	 * their Group, which is dissolved once one member is left, and then leave sList.
	 */
	public void onCallRepositoryChanged(int reason) {
		HashMap<String, Call> calls = new HashMap<String, Call>(sList.size());
		
		for (CallItem item : sList) {
			// Group entries are skipped; they are cleaned up through their child calls below.
			if (!item.isGroup()) {
				Call call = (Call) item;
				calls.put(call.callId, call);
			}
		}
		
		for (int iGroup = 0, nGroup = Softphone.Calls.getGroupCount(); iGroup < nGroup; ++iGroup) {
			String groupId = Softphone.Calls.getGroup(iGroup);
			for (int iCall = 0, nCall = Softphone.Calls.getGroupSize(groupId); iCall < nCall; ++iCall) {
				calls.remove(Softphone.Calls.getCallFromGroup(groupId, iCall));
			}
		}
		
		for (Call call : calls.values()) {
			if (call.isChild()) {
				Group group = call.group;
				group.remove(call);
				if (group.size() == 1) {
					group.remove(0);
					sList.remove(group);
				}
			}
			sList.remove(call);
		}	
		if (sList.isEmpty()) {
			// No calls remain, so the screen closes.
			finish();
		}
		else {
			if (sList.size() == 1) {
				Settings.accountManagement.setExpanded(this, false);
			}
		
			// When the selection was removed, any pending pick is cancelled and the front item
			// becomes the selection.
			if (sList.contains(sSelectedItem) == false) {
				if (mAdapter.isPickingAnotherCall()) {
					mAdapter.setExpanded(false);
				} 
				sSelectedItem = sList.get(0); 
				updateControls(sSelectedItem.call().callId, null);
				mAdapter.notifyDataSetChanged();
			}
			else if(sList.size() ==1){
				if (mAdapter.isPickingAnotherCall()) {
					mAdapter.setExpanded(false);
				} 
				// With one item left, the join or split button takes the configured hidden state.
				mGroupView.setVisibility(Settings.call6ButtonsHiddenStateBottomLine);
			}
		}
	}
	
	/**
	 * Puts the call that an accepted transfer created at the front of the list in place of the
	 * transferred call. The transferred call stays selected, so when the repository drops it the
	 * screen selects the new call and shows its controls.
	 */
	public static void replaceCall(String callId, String newCallId) {
		for (CallItem item : sList) {
			// A null newCallId changes nothing, and groups are skipped. Returning right after the
			// removal keeps the for-each iterator from advancing over the changed list.
			if (newCallId != null && !item.isGroup() && item.call().callId.equals(callId)) {
				sList.remove(item);
				sList.add(0, new Call(item.call().accountId, newCallId));
				sSelectedItem = item;
				return;
			}
		}
	}

	/**
	 * Resets the ZRTP panel to hidden, with the light background, before showZrtpGui reveals the
	 * parts the current state needs.
	 */
	protected void hideZrtpGui() {
		mDismissView.setVisibility(View.GONE);
		mTrustView.setVisibility(View.GONE);
		mDontTrustView.setVisibility(View.GONE);
		mVerified.setVisibility(View.GONE);
		mMessageTitle.setVisibility(View.GONE);
		mMessageText.setVisibility(View.GONE);
		mMessageCallerId.setVisibility(View.GONE);
		mEditCallerId.setVisibility(View.GONE);
		mActionLayout.setBackgroundColor(getResources().getColor(R.color.call_actions_light)); 
	}

	private void setZrtpTextsVisible() {
		mMessageText.setVisibility(View.VISIBLE);
		mMessageTitle.setVisibility(View.VISIBLE);
		mActionLayout.setBackgroundColor(getResources().getColor(R.color.call_actions_dark));
	}
	
	/**
	 * Acts only for Established, Trying or Ringing calls that use ZRTP key exchange. While keys
	 * are exchanged, a "hold on" message with Dismiss is shown. Afterwards the SAS becomes the
	 * title and either a PBX enrollment offer or a SAS verification prompt is shown, unless it was
	 * dismissed.
	 */
	protected void showZrtpGui(String callId, CallState state) {
		if (state == CallState.Established || state == CallState.Trying || state == CallState.Ringing) {
			mMessageTitle.setTypeface(Typeface.DEFAULT);
			
			InstanceEx.Calls.RTPSecurity security = Softphone.Calls.getSecurity(callId);
			if (security.keyExchange == InstanceEx.Calls.RTPSecurity.KeyExchange.Zrtp) {
				if (security.state == InstanceEx.Calls.RTPSecurity.State.KeyExchange
						&& !Softphone.Calls.isZrtpSasDismissed(callId)) {
					mMessageTitle.setText(R.string.key_exchange);
					mMessageText.setText(R.string.hold_on_keys);
					mDismissView.setVisibility(View.VISIBLE);
					setZrtpTextsVisible();
				}
				else {
					int sasLength = security.zrtp.sas.length();
					mMessageTitle.setText(security.zrtp.sas);
					// A four- or six-character SAS is shown in a monospace font.
					if (sasLength == 4 || sasLength == 6) {
						mMessageTitle.setTypeface(Typeface.MONOSPACE);
					}
					
					if (security.zrtp.pbxEnrollment && sasLength > 0 && !Softphone.Calls.isZrtpEnrollmentDismissed(callId)) {
						String callerId = Softphone.Calls.getZrtpCallerId(callId);
						if (callerId.length() > 0) {
							mMessageCallerId.setText(callerId);
							mMessageCallerId.setVisibility(View.VISIBLE);
						}
						
						// With both the Pbx and PbxAccepted flags set, Don't Trust is offered;
						// otherwise Trust is offered.
						if ((security.zrtp.cacheEntryFlags & InstanceEx.Calls.RTPSecurity.Flags.Pbx) != 0
								&& (security.zrtp.cacheEntryFlags & InstanceEx.Calls.RTPSecurity.Flags.PbxAccepted) != 0) {
							mMessageText.setText(R.string.offering_enrollment);
							mDontTrustView.setVisibility(View.VISIBLE);
						}
						else {
							mMessageText.setText(R.string.enrolled_offering_enrollment);
							mTrustView.setVisibility(View.VISIBLE);
						}
						setZrtpTextsVisible();
					}
					else if (sasLength > 0 && !Softphone.Calls.isZrtpSasDismissed(callId)) {
						mDismissView.setVisibility(View.VISIBLE);
						// A SAS verified locally with no cache mismatch shows the stored caller
						// id, or "unknown party", plus the edit button; otherwise a compare or
						// mismatch message with the Verified button.
						if (	 (security.zrtp.cacheEntryFlags & InstanceEx.Calls.RTPSecurity.Flags.LocalSasVerified) != 0
								&& !security.zrtp.cacheMismatch) {
							String messageLabel = Softphone.Calls.getZrtpCallerId(callId);							

							if (messageLabel.length() == 0) {
								mMessageText.setText(R.string.unknown_party);
							}
							else {
								mMessageText.setText(messageLabel);
							}
		
							mEditCallerId.setVisibility(View.VISIBLE);
						}
						else {
							if (security.zrtp.cacheMismatch) {
								mMessageText.setText(R.string.cache_mismatch);
							}
							else {
								mMessageText.setText(R.string.please_compare);
							}
							mVerified.setVisibility(View.VISIBLE);
						}
						setZrtpTextsVisible();
					}
				}
			}
		}
	}
	
	/**
	 * Runs every second from run() and after each updateControls; a selected group never shows the
	 * panel.
	 */
	protected void updateZrtpGui() {
		hideZrtpGui();
		if (!sSelectedItem.isGroup()) {
			String callId = sSelectedItem.call().callId;
			CallState state = Softphone.Calls.getCallState(callId);
			showZrtpGui(callId, state);		
		}
		
	}
	
	/**
	 * Rebinds every visible row for callId. A change to the selected single call refreshes the
	 * controls with the new state. A change to another call refreshes the selected call's
	 * controls, because values such as the switch button depend on all calls.
	 */
	public void onCallStateChanged(String callId, CallState state) {
		for (int i = 0; i < mListView.getChildCount(); ++i) {
			View view = mListView.getChildAt(i);
			if (callId.equals(getViewCall(view).callId)) {
				mAdapter.bindState(view, callId, state);
			}
		}
		
		if (!sSelectedItem.isGroup()) {
			if (callId.equals(sSelectedItem.call().callId)) {
				updateControls(callId, state);	
				switch (state) {
				case Terminated:
					// When the idle timeout drives the lock, a terminated call unlocks the screen
					// and resets the idle time.
					if (mScreenLock != null && mProximitySensor == null) {
						mScreenLock.unlock();
					}
					logButtonPressed();
					break;
				}
			}
			else {
				updateControls(sSelectedItem.call().callId, Softphone.Calls.getCallState(sSelectedItem.call().callId));
			}
		}
	}

	public void onCallHoldChanged(String callId, HoldStates hold) {
		// Only rows currently attached to the ListView are rebound.
		for (int i = 0; i < mListView.getChildCount(); ++i) {
			View view = mListView.getChildAt(i);
			if (callId.equals(getViewCall(view).callId)) {
				mAdapter.bindState(view, callId, hold);
			}
		}
	}

	public void onCallRate(String callId) {
		for (int i = 0; i < mListView.getChildCount(); ++i) {
			View view = mListView.getChildAt(i);
			ViewCall call = getViewCall(view);
			if (callId.equals(call.callId)) {
				// Updates the balance shown on the row for the rated call.
				mAdapter.bindBalance(view, callId, call.accountId);
			}
		}
	}

	public void run() {
		// The timer can still post once after finishing starts; those runs do nothing.
		if (isFinishing()) {
			return;
		}
		for (int i = 0; i < mListView.getChildCount(); ++i) {
			View view = mListView.getChildAt(i);
			ViewCall call = getViewCall(view);
			if (call.callId != null) {
				mAdapter.bindTimer(view, call.callId, Softphone.Calls.getCallState(call.callId));
			}
		}
		
		int packetLoss = 0;
		int jitter = 0;
		String callId = sSelectedItem.call().callId;
		if (callId != null) {
			cz.dorvezo.libsoftphone.Call.Statistics statistics = Softphone.Calls.getStatistics(callId);
			packetLoss = statistics.jitterBufferPacketLossPercentage;
			// maxJitter is divided by 8 (8000.0 / 1000.0) and rounded half up; for example, 100
			// becomes 12.5 + 0.5, truncated to 13 ms.
			jitter = (int) (statistics.maxJitter / (8000.0 / 1000.0) + 0.5);
		}
		
		TextView jitterView = (TextView) findViewById(R.id.jitter);
		TextView packetLossView = (TextView) findViewById(R.id.packet_loss);
		if (jitterView != null) {
			jitterView.setText(getResources().getString(R.string.jitter) + ": " + jitter + " ms");
		}
		if (packetLossView != null) {
			packetLossView.setText(getResources().getString(R.string.packet_loss) + ": " + packetLoss + "%");
		}
		
		// The idle lock applies only without a proximity sensor and while the selection is
		// established, 10 seconds after the last interaction.
		if (mScreenLock != null && mProximitySensor == null && isEstablished()) {
			long now = Calendar.getInstance().getTimeInMillis();
			if (now - sLastButtonClick > LOCK_TIMEOUT * 1000) {
				mScreenLock.lock();
			}
		}
		
		updateZrtpGui();
	}

	/**
	 * Button set for a selected group: hangup, not close, plus the switch button when more than
	 * one group holds non-terminal calls. When reached from updateControls the selection is a
	 * group, so transfer is false there.
	 */
	public CallStateFunctions getGroupStateFunctions() {
		CallStateFunctions fn = new CallStateFunctions();
		fn.main = true;
		fn.mute = true;
		fn.speaker = true;
		fn.keypad = true;
		fn.hold = true;
		fn.record = Settings.Features.Calls.recording;
		fn.group = true;
		fn.transfer = Settings.Features.Calls.transfer && !sSelectedItem.isGroup();
		fn.close = false;
		fn.hangup = true;
		fn.workspace = true;
		fn.switchbutton = Util.getGroupsWithNonTerminalCallsCount() > 1;
		return fn;
	}

	/**
	 * Actually returns visible UI elements!
	 */
	public CallStateFunctions getCallStateFunctions(CallState state, List<?> list) {

		// Established adds hold, group and transfer and falls through to the common in-call
		// buttons. Failed states offer retry and close. Ringing incoming calls add ignore and fall
		// through to answer, reject and optional forward. Any other state, for example Terminated,
		// returns null, and updateControls leaves the buttons unchanged.
		CallStateFunctions fn = new CallStateFunctions();
		switch (state) {
		case Established:
			fn.hold = true;
			if (Settings.Features.Calls.groups
				&& Util.getGroupsWithNonTerminalCallsCount() > 1) {
				fn.group = true; 
			}
			if (Settings.Features.Calls.transfer) {
				fn.transfer = true;
			} 
			// Force fall through!
		case Trying:
		case Ringing:
			fn.main = true;
			fn.mute = true;
			fn.speaker = true;
			fn.keypad = true;
			fn.record = Settings.Features.Calls.recording;
			fn.hangup = true;
			break;

		case Busy:
		case Error:
		case Unauthorized:
			fn.main = true;
			fn.mute = true;
			fn.speaker = true;
			fn.retry = true;
			fn.close = true;
			break;

		case IncomingTrying:
		case IncomingRinging:
			fn.ignore = true; /* Force fall through! */
		case IncomingIgnored:
			fn.main = true;
			fn.mute = true;
			fn.speaker = true;
			fn.answer = true;
			fn.reject = true;
			fn.forward = PreferencesUtil
				.getBooleanPreference("adhocForwarding");
			break;
		default:
			return null;
		}
		fn.workspace = true;
		fn.switchbutton = Util.getGroupsWithNonTerminalCallsCount() > 1;
		return fn;
	}

	
	private void updateControls(String callId, CallState state) {
		CallStateFunctions fn;
		// A group uses the group button set; a single call reads its state from the library when
		// none is passed in.
		if (sSelectedItem.isGroup()) {
			fn = mWhitelabelCallActivity.getGroupStateFunctions();
		}
		else {
			if (state == null) {
				state = Softphone.Calls.getCallState(callId);
			}
			fn = mWhitelabelCallActivity.getCallStateFunctions(state, sList);
		}

		if (fn == null) {
			return;
		}
		
		if(fn.mute)
			mMuteView.setChecked(Instance.Audio.isMute());
		
		if(fn.speaker)
			mSpeakerView.setChecked(Instance.Audio.getAudioRoute() == AudioRoute.Speaker);
		
		if(fn.hold){
			// The listener is removed while the box is synced, so onCheckedChanged does not send a
			// hold or unhold back to the library.
			mHoldView.setOnCheckedChangeListener(null);

			boolean held = false;
			
			// A group counts as held when its library group is not the active one; a single call
			// counts as held when its local hold state is Held.
			if (sSelectedItem.isGroup()) {
				String groupId = Softphone.Calls.getGroupIdForCall(sSelectedItem.call().callId);
				String activeGroupId =Softphone.Calls.getActiveGroup();
				if(activeGroupId.equals(groupId) == false){
					held = true;
				}
			} else {
				HoldStates holdStates = Softphone.Calls.getHoldStates(callId);
				if(holdStates.local == HoldState.Held){
					held = true;
				}
			}
			mHoldView.setChecked(held);
			
			mHoldView.setOnCheckedChangeListener(this);			
		}
		if(fn.record){
			mRecordView.setOnCheckedChangeListener(null);
			mRecordView.setChecked(Softphone.Calls.getRecordState(callId) == RecordState.Recording);
			mRecordView.setOnCheckedChangeListener(this);
		}
		
		if(fn.group){
			CompoundButton groupButton;
			// Join is offered for a standalone call, Split for a group or a child call.
			if (!(sSelectedItem.isGroup() || sSelectedItem.call().isChild())) {
				groupButton = mJoinView;
			} else {
				groupButton = mSplitView;
			}
			
			mGroupView.setDisplayedChild(mGroupView.indexOfChild(groupButton));
		}
		
		// Buttons in the six-button grid use the configured hidden state for their line; the
		// action buttons below are simply gone.
		mGroupView.setVisibility(fn.group ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);
		mTransferView.setVisibility(fn.transfer ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);
		mAttendedTransferView.setVisibility(fn.transfer ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);
		
		mMainView.setVisibility(fn.main ? View.VISIBLE : Settings.call6ButtonsHiddenStateTopLine);
		mMuteView.setVisibility(fn.mute ? View.VISIBLE : Settings.call6ButtonsHiddenStateTopLine);
		mSpeakerView.setVisibility(fn.speaker ? View.VISIBLE : Settings.call6ButtonsHiddenStateTopLine);
		mKeypadView.setVisibility(fn.keypad ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);
		mHoldView.setVisibility(fn.hold ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);
		mRecordView.setVisibility(fn.record ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);		
		
		mAnswerView.setVisibility(fn.answer ? View.VISIBLE : View.GONE);
		mForwardView.setVisibility(fn.forward ? View.VISIBLE : View.GONE);
		mIgnoreView.setVisibility(fn.ignore ? View.VISIBLE : View.GONE);
		mRejectView.setVisibility(fn.reject ? View.VISIBLE : View.GONE);
		mRetryView.setVisibility(fn.retry ? View.VISIBLE : View.GONE);
		mCloseView.setVisibility(fn.close ? View.VISIBLE : View.GONE);
		mHangupView.setVisibility(fn.hangup ? View.VISIBLE : View.GONE);
		mSwitchView.setVisibility(fn.switchbutton ? View.VISIBLE : View.GONE);
		mKeypadSelector.setEnabled(fn.keypad);
		
		((WorkspaceAdapter) mPager.getAdapter()).setEnabled(mPager, fn);
		if (fn.workspace) {
			// If the keypad page was shown and is no longer allowed, the view switches to the
			// functions page; otherwise the current selector is re-applied to the pager.
			if (mKeypadSelector.isChecked() && !fn.keypad) {
				mFunctionsSelector.setChecked(true);
			}
			else {
				onCheckedChanged(mFakeSelector, mFakeSelector.getCheckedRadioButtonId());
			}
			mFakeSelector.setVisibility(View.VISIBLE);
		}
		else {
			mFunctionsSelector.setChecked(true);
			mFakeSelector.setVisibility(View.GONE);
		}
		updateZrtpGui();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		logButtonPressed();
		
		// Opening the menu unlocks a screen that was locked by the idle timeout; a lock driven by
		// the proximity sensor is left alone.
		if (mSwLockLayout != null && mScreenLock != null && !PreferencesUtil.getBooleanPreference("proximitySensor")) {
			mScreenLock.unlock();
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Records the interaction time that run() uses for the idle lock.
	 */
	private static void logButtonPressed() {
		sLastButtonClick = Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * A group counts as established when any of its members is Established; a null selection
	 * returns false.
	 */
	private boolean isEstablished() {
		boolean established = false;
		if (sSelectedItem != null) {
			if (sSelectedItem.isGroup()) {
				Group group = sSelectedItem.group();
				for (Call call : group) {
					CallState state = Softphone.Calls.getCallState(call.callId);
					if (state == CallState.Established) {
						established = true;
						break;
					}
				}
			}
			else {
				Call call = sSelectedItem.call();
				CallState state = Softphone.Calls.getCallState(call.callId);
				if (state == CallState.Established) {
					established = true;
				}
			}
		}
		return established;
	}
	
	private void setUpSeekBars() {
		SeekBar inBoostBar = (SeekBar) findViewById(R.id.input_boost_seek_bar);
		SeekBar outBoostBar = (SeekBar) findViewById(R.id.output_boost_seek_bar);
		
		if (inBoostBar != null) {
			// Progress 0 to 15 maps to a boost of -7 to +8 (for example, progress 7 means 0), and
			// every change is saved and applied immediately.
			inBoostBar.setMax(15);
			inBoostBar.setProgress(PreferenceKeys.getVolumeBoostMicrophone() + 7);
			inBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					PreferenceKeys.setVolumeBoostMicrophone(progress - 7);
					Instance.Settings.triggerSettingsChanged();
					Instance2.System.savePersistentData();
				}
			});
		}
			
		if (outBoostBar != null) {
			outBoostBar.setMax(15);
			outBoostBar.setProgress(PreferenceKeys.getVolumeBoostPlayback() + 7);
			outBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					PreferenceKeys.setVolumeBoostPlayback(progress - 7);
					Instance.Settings.triggerSettingsChanged();
					Instance2.System.savePersistentData();
				}
			});
		}
		
	}
	
	/**
	 * The Activity caches each built dialog by id; only the audio-route chooser is removed before
	 * each showing so it is rebuilt.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_ATT_TRANSFER_SINGLE_CALL: {
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.no_suitable_calls)
			.setMessage(R.string.att_transfer_one_call)
			.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							;
						}})
						.create();
			
			break;
		}
		
		case DIALOG_SECURE_INFO: {
			String title = "";
			String message = "";

			// The title carries the SAS when there is one; the message lists the party, PBX trust
			// when mitm is set, and the cipher suite.
			if (sSecurity.zrtp.sas != null && sSecurity.zrtp.sas.length() > 0) {
				title = "SAS " + sSecurity.zrtp.sas;
			}

			if (sSecurity.keyExchange == InstanceEx.Calls.RTPSecurity.KeyExchange.Zrtp) {
				if (sZrtpCallerId.length() == 0) {
					message = "unknown party";
				} else {
					message = sZrtpCallerId;
				}
				message += "\n";
			}

			if (sSecurity.zrtp.mitm) {
				if ((sSecurity.zrtp.cacheEntryFlags & InstanceEx.Calls.RTPSecurity.Flags.PbxAccepted) != 0) {
					message += "PBX: trusted";
				} else {
					message += "PBX: untrusted";
				}
				message += "\n";
			}

			message += sSecurity.cipherSuiteDescrLong;

			dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(
					message).setPositiveButton(
					getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							;
						}
					}).create();
			break;
		}

		case DIALOG_CALLER_ID: {
			final EditText input = new EditText(this);
			Call call = sSelectedItem.call();
			// With no call, the PBX title is used. For a non-PBX call with no stored caller id,
			// the field is pre-filled with the call record's number.
			boolean pbx = true;

			if (call != null && call.callId != null) {
				pbx = Softphone.Calls.getSecurity(call.callId).zrtp.mitm;

				String oldId = Softphone.Calls.getZrtpCallerId(call.callId);
				
				if (!pbx && oldId.length() == 0) {
					oldId = Softphone.Calls.getCallRecord(call.callId).number;
				}
				
				input.setText(oldId);
			}

			// The dialog cannot be cancelled, so one of its two buttons must be used: Confirm
			// stores the typed name, and Cancel marks the SAS verified without storing a name.
			dialog = new AlertDialog.Builder(this).setTitle(
					pbx ? R.string.pbx_name : R.string.party_name)
					.setCancelable(false)
					.setView(input)
					.setPositiveButton(
							getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Call call = sSelectedItem.call();
									if (call != null && call.callId != null) {
										Softphone.Calls.setZrtpCallerId(
												call.callId, input.getText()
														.toString());
									}
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Call call = sSelectedItem.call();
									if (call != null && call.callId != null) {
										Softphone.Calls.setZrtpSasVerified(
												call.callId, true);
									}
								}
							}).create();
			break;
		}

		case StateButton.DIALOG_SQUARE_BUTTON:
			mSelectedRoute = Instance.Audio.getAudioRoute();
			mAudioRoutes = Util.getKnownAvailableAudioroutes();
			
			String availableRoutes = Instance.Audio.getAvailableAudioRoutes();
			// The library's comma-separated route names are mapped to display strings; the
			// pre-checked index is the current route's ordinal, and a tap indexes mAudioRoutes, so
			// both rely on the three lists sharing one order.
			CharSequence[] labels = availableRoutes.split(",");
			
			for (int i = 0; i < labels.length; ++i) {
				if (labels[i].equals("BluetoothSCO")) {
					labels[i] = getResources().getText(R.string.big_bluetooth);
				}
				else if (labels[i].equals("Speaker")) {
					labels[i] = getResources().getText(R.string.big_speaker);
				}
				else if (labels[i].equals("Receiver")) {
					labels[i] = getResources().getText(R.string.big_receiver);
				}
			}
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_audio_route)
			.setSingleChoiceItems(labels, Instance.Audio.getAudioRoute().ordinal(), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					mSelectedRoute = mAudioRoutes[which];
					Instance.Audio.setAudioRoute(mSelectedRoute);
					dialog.dismiss();
				}
			})
			.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	public void onAudioRouteChanged() {
		initSpeakerView();
	}
	
	/**
	 * Static, so it reaches the activity only through mActivity, which attach() and detach()
	 * switch across recreation. The cookie is the Call whose number was looked up.
	 */
	private static final class QueryHandler extends AsyncQueryHandler {
		private CallActivity mActivity;
		
		public QueryHandler(CallActivity activity) {
			super(activity.getContentResolver());
			attach(activity);
		}
		
		public void attach(CallActivity activity) {
			mActivity = activity;
		}
		
		public void detach() {
			mActivity = null;
		}
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			Call call = (Call) cookie;
			
			if (cursor != null) {
				// Results arriving after detach or while finishing are dropped, but the cursor is
				// still closed.
				if (mActivity != null && !mActivity.isFinishing()) {
					if (cursor.moveToFirst()) {
						int type = cursor.getInt(Contact.Phone.Lookup.TYPE_COLUMN_INDEX);
						String label = cursor.getString(Contact.Phone.Lookup.LABEL_COLUMN_INDEX);
						cz.dorvezo.call.ContactInfo info = new cz.dorvezo.call.ContactInfo();
						info.id = cursor.getLong(Contact.Phone.Lookup.ID_COLUMN_INDEX);
						info.name = cursor.getString(Contact.Phone.Lookup.NAME_COLUMN_INDEX);
						info.label = Contact.Utils.getPhoneLabel(mActivity, type, label).toString();
						mActivity.mAdapter.setContactInfo(call.number, info);
					}
					else {
						mActivity.mAdapter.clearContactInfo(call.number);
					}
					// While more QUERY_TOKEN results are queued, the list refresh waits for the
					// last one.
					if (!hasMessages(QUERY_TOKEN)) {
						mActivity.mAdapter.notifyDataSetChanged();
					}
					
					cursor.close();
				}
				else {
					cursor.close();
				}
			}
		}
	}
	
	/**
	 * Pages are the pager's own child views, each tagged with its original index. setEnabled
	 * returns all pages, sorts them by tag and, when the keypad is not allowed, moves page 0
	 * aside. For example, with [keypad, functions] and no keypad, one page remains.
	 */
	private static final class WorkspaceAdapter extends PagerAdapter {
		private final ArrayList<View> mDisabled;
		private final ArrayList<View> mEnabled;
		
		public WorkspaceAdapter(ViewPager pager) {
			int count = pager.getChildCount();
			mDisabled = new ArrayList<View>(count);
			mEnabled = new ArrayList<View>(count);
			for (int i = 0; i < count; ++i) {
				View view = pager.getChildAt(i);
				view.setTag(Integer.valueOf(i));
				mEnabled.add(view);
			}
		}
		
		public void setEnabled(ViewPager pager, CallStateFunctions fn) {
			int count = mEnabled.size();
			mEnabled.addAll(mDisabled);
			mDisabled.clear();
			
			Collections.sort(mEnabled, new Comparator<View>() {
				public int compare(View lhs, View rhs) {
					return ((Integer) lhs.getTag()) - ((Integer) rhs.getTag());
				}
			});
			
			if (!fn.keypad) {
				int i = 0;
				for (View view : mEnabled) {
					if (view.getTag().toString().equals("0")) { // the keypad page; see getTag setup above
						mDisabled.add(mEnabled.remove(i));
						break;
					}
					else {
						++i;
					}
				}
			}
			
			// The pager is notified only when the number of enabled pages changed.
			if (count != mEnabled.size()) {
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			return mEnabled.size();
		}
		

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Pages are never added to or removed from the container; they are shown or hidden
			// instead.
			View view = mEnabled.get(position);
			view.setVisibility(View.VISIBLE);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((View) object).setVisibility(View.GONE);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so the pager does not restore page state.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
		
		@Override
		public int getItemPosition(Object object) {
			// A page moved aside reports POSITION_NONE, which makes the pager destroy and hide it.
			int index = mEnabled.indexOf(object);
			return index == -1 ? POSITION_NONE : index;
		}
	}

}
