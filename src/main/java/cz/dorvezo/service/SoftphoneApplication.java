/*
 * Application singleton that boots the softphone library once and turns its events into activity
 * launches and status-bar notifications. onCreate stores sInstance, which start() and the
 * receivers read, so start() must follow it. start() runs once, guarded by sRunning, and registers
 * this object as the call and message listener along with two broadcast receivers. Registration,
 * call and SMS notifications use separate IDs 0, 1 and 2. The top-bar preference in the boot
 * receiver's file decides which of the first two appears.
 */
package cz.dorvezo.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.preferences.Constants;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.receiver.BootReceiver;
import cz.dorvezo.receiver.ConnectivityReceiver;
import cz.dorvezo.receiver.IncomingGSMCallReceiver;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.DialerActivity;
import cz.dorvezo.softphone.ListMessageActivity;
import cz.dorvezo.softphone.LoggingSettingsActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.theme.ThemeManager;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.lang.reflect.Method;
import java.util.List;

public final class SoftphoneApplication extends Application
		implements Softphone.IncomingCallListener,
		Softphone.IncomingMessageListener,
		Softphone.RegistrationListener {
	public final static int MISSED_CALL_NOTIFICATION_ID = 159753;
	/**
	 * Assigned as the last step of onCreate; static methods and other components reach the
	 * application through it.
	 */
	public static SoftphoneApplication sInstance;
	/**
	 * Set at the start of start(), so any later or nested call returns at once.
	 */
	private static boolean sRunning;
	/**
	 * Set when the SMS notification opens the main tabs because unread
	 * messages belong to more than one conversation.
	 */
	public static boolean sIsSMSNotification = false;
	/**
	 * Created and registered in start() against the application instance.
	 */
	private static BroadcastReceiver mConnectivityReceiver;
	private static BroadcastReceiver mIncomingGSMCallReceiver;
	/**
	 * A dim-screen lock that also wakes the device; onIncomingCall holds it for five seconds.
	 */
	private PowerManager.WakeLock mWakeLock;
	public NotificationManager mNotificationManager;
	public ConnectivityManager mConnectivityManager;
	private static final int NOTIFICATION_ID = 0;
	private static final int NOTIFICATION_CALL_ID = 1;
	public static final int NOTIFICATION_SMS_ID = 2;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("Softphone", "SoftphoneApplication.onCreate()");
		Translator.init(this);
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
		// ON_AFTER_RELEASE keeps it on briefly after the timeout.
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, getPackageName());
		
		SharedPreferences logPrefsFile = getSharedPreferences(LoggingSettingsActivity.LOGGING_PREFERENCES,
				Context.MODE_PRIVATE);
		// Early value taken before the library exists. start() later overrides it from the
		// library's LOG_SDCARD option.
		Settings.loggingEnabled = logPrefsFile.getBoolean(Constants.LOG_SDCARD, false);

		JNI.log3("Program started\n Device:" + android.os.Build.BRAND + " " + android.os.Build.DEVICE + " " + android.os.Build.DISPLAY + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.SDK);
		try {
			PackageManager packageManager = getPackageManager();
			// If the package lookup fails, the exception is swallowed and the version name is left
			// as it was.
			PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
			JNI.log3("Program version " + info.versionName + " build " + info.versionCode);
			AndroidUtil.sProgramVersionName = info.versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException nnfe) { }
		
		// start() and the service dereference this field, so they rely on onCreate having
		// finished.
		sInstance = this;
	}

	public void onIncomingCall(final String accountId, final String callId) {
		// The timed acquire releases itself after 5000 ms with no explicit release, and it wakes
		// the screen for the call screen.
		mWakeLock.acquire(5000);
		Intent intent = new Intent(this, CallActivity.class);
		intent.putExtra("accountId", accountId);
		intent.putExtra("callId", callId);
		// Required to start an activity from a non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/* Shows a new message in the open conversation, or plays a sound and
	 * fires a notification when the conversation is not on screen.
	 */
	public void onIncomingMessage(final int messageId) {

		// Fetched before the unread count is refreshed, then reused for both the list and the
		// notification.
		SMS.Message message = InstanceEx.Messaging.fetchMessage(messageId);

		/* notify the user for having new sms */
		SMSUtil.updateNumberSMSUnread();
			// When a conversation screen is on top of any task, the message is appended there with
			// the short sound; otherwise the long sound plays and a notification is posted.
			if (isContextRunning("cz.dorvezo.softphone.ListMessageActivity")) {
			SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_INCOMING_SMALL);
			ListMessageActivity.sInstance.addMessageToList(message);
		} else {
			SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_INCOMING_LARGE);
			doNotification(message);
		}
	}
	
	/**
	 * Posts a persistent, vibrating SMS notification whose tap target depends on how unread
	 * messages spread across correspondents. For example, three unread messages all from one
	 * number open that conversation, while unread ones from two numbers open the main tabs with
	 * sIsSMSNotification set.
	 */
	private void doNotification(SMS.Message message){
		/* construct and fire the notification */
		Notification notification = new Notification();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.icon = R.drawable.ic_sms_incoming;
		notification.when = System.currentTimeMillis();
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.remote_view_notification);
		contentView.setImageViewResource(R.id.image, R.drawable.sms_unread);
		contentView.setTextViewText(R.id.name, getText(R.string.app_name));

		Intent i = null;
		PendingIntent contentIntent = null;
		
		/*
		start the ListMessageActivity only when 
		a) only one message is unread in the log
		b) if there is more than one message, all those messages are for the same 
		correspondent (receipient, if we want to use this word?), 
		otherwise we start the MainTabActivity
		*/
		boolean startListMessage = true; //case a
		
		String recipient = message.getRecipients();
		
		// Uses the default constraint. Each fetched entry carries recipients and an unread count,
		// and the loop stops at the first unread entry whose recipients differ from the new
		// message's.
		SMS.FetchResult fetchResult = InstanceEx.Messaging.fetchMessages(new SMS.FetchConstraint());
		int numberMessages = fetchResult.getFetchedCount();
		for (int im = 0; im < numberMessages; im++) {
			SMS.Message aMessage = fetchResult.getMessage(im);
			if (aMessage.getUnreadCount() > 0) {
				if (recipient.equals(aMessage.getRecipients()) == false) {	//case b
					startListMessage = false;
					break;
				}
			}
		}
		
		// With a single unread message, the text preview is shown instead of a count.
		if (SMSUtil.countUnreadSMS() > 1) { //means that's more than one message unread
			contentView.setTextViewText(R.id.state, SMSUtil.countUnreadSMS() + " " + getText(R.string.messages));
			if (startListMessage) {
				i = new Intent(this, ListMessageActivity.class);
				i.putExtra("recipient", message.getRecipients()); //we need a number as extra information for the list activity
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				i = new Intent(this, MainTabActivity.class);
				sIsSMSNotification = true;
			}
		} else {
			i = new Intent(this, ListMessageActivity.class);
			i.putExtra("recipient", message.getRecipients()); //we need a number as extra information for the list activity
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			/* take the first 20 chars, if the sms is to long, then truncate */
			String text = message.getText();
			// For example, a 25-character text keeps its first 20 characters. '...' is appended
			// whatever the length, so 'Hi' shows as 'address: Hi...'.
			if(text.length() > 20)
				text = text.substring(0, 20);
			contentView.setTextViewText(R.id.state, message.getRecipient(0).address + ": " + text + "...");
		}
		
		notification.contentView = contentView;
		// Request code 0 is shared, so FLAG_UPDATE_CURRENT replaces the extras of any pending
		// intent already issued, keeping the recipient current.
		contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;

		// The fixed ID replaces the previous SMS notification instead of adding another.
		SoftphoneApplication.sInstance.mNotificationManager.notify(NOTIFICATION_SMS_ID, notification);
	}

	/**
	 * One-time startup in a fixed order: theme and dialer reset, the whitelabel hook, library
	 * init, logging and addons, connection, listeners, service, ringtones, receivers, hold music
	 * and account sanitizing. Repeated calls do nothing.
	 */
	public static void start() {
		if (!sRunning) {
			sRunning = true;
			
			if (Settings.Features.isThemeSupportEnabled)
				ThemeManager.theme = ThemeManager.getThemeValues(ThemeManager.sCurrentThemeId);
			
			DialerActivity.saveCurrentNumber(""); //helps us to restart the last number from zero

			// Initialize the whitelabel settings
			JNI.log3("Initializing whiletabels");
			try {
				// Looked up by name. If the class or its static initSettings method is absent or
				// throws, the exception is only logged and startup continues.
				Class<?> cls = Class.forName("cz.dorvezo.settings.WhitelableSpecificSettings");
				Method initSettingsMethod = cls.getMethod("initSettings");
				// The null target is passed because initSettings is invoked as a static method.
				initSettingsMethod.invoke(null);
			} catch (Exception ex) {
				JNI.log3(ex.toString());
			}
			
			Settings.accountManagement.addExtraResourcePlists();
			
			JNI.log3("Initializing library");
			Softphone.init(sInstance);
			Softphone.setObserver(new Softphone(sInstance));

			JNI.log3("Starting logging");
			// Queries the library after Softphone.init and replaces the early value taken in
			// onCreate.
			Settings.loggingEnabled = PreferencesUtil.string2Boolean(Instance.Settings.getOptionValue(Constants.LOG_SDCARD));
			JNI.setLoggingEnabled();
			
			// Addons flagged always-on are enabled again on every start.
			if (Settings.Addons.G729.alwaysOn)
				JNI.setAddonEnabled(JNI.getG729AddonId(), true);
				
			if (Settings.Addons.Zrtp.alwaysOn)
				JNI.setAddonEnabled(JNI.getZrtpAddonId(), true);
			
			JNI.trafficLog("Program started\nAndroid version: " +
						    Settings.osVersionCode +
						    "\nSoftphone version: " +
						    Settings.getAppVersion(sInstance) + "\n" +
						    "Application: " +
						    JNI.getApplicationId() + "\n");
			
			// ConnectivityReceiver calls the same method on each later connectivity broadcast.
			Softphone.manageConnection(sInstance);
			
			Softphone.setIncomingCallListener(sInstance);
			Softphone.setIncomingMessageListener(sInstance);

			JNI.log3("Starting service");
		
			// SoftphoneService.onCreate calls start() again, which returns at once since sRunning
			// is true, and then updates the notification.
			sInstance.startService(new Intent(sInstance, SoftphoneService.class));

			JNI.log3("Initializing ringtones");
			Settings.accountManagement.initRingtones();

			mConnectivityReceiver = new ConnectivityReceiver();
			mIncomingGSMCallReceiver = new IncomingGSMCallReceiver();
			IntentFilter connectionFilter = new IntentFilter();
			connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// A custom VPN action, which ConnectivityReceiver filters for repeats.
			connectionFilter.addAction("vpn.connectivity");
			sInstance.registerReceiver(mConnectivityReceiver, connectionFilter);
			sInstance.registerReceiver(mIncomingGSMCallReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			
			// For example, resource 'hold' with extension 'wav' sets the hold file option to
			// 'hold.wav'; without an extension the option is left alone.
			if (Settings.mohResourceExtension != null)
				Instance.Settings.setOptionValue(Constants.MOH_FILE, Settings.mohResource + '.' + Settings.mohResourceExtension);
			
			// Perform sanity check on all accounts
			int cnt = InstanceEx.Registration.getAccountCount();
			// Sanitizes each account index before the library's updateAll(false); with zero
			// accounts, only that call runs.
			for (int i = 0; i < cnt; i += 1) {
				Settings.accountManagement.sanitizeAccount(i);
			}
			InstanceEx.Registration.updateAll(false);
		}
	}

	public static boolean running() {
		return sRunning;
	}

	/**
	 * A library callback without arguments: looks up the default account and its state, then
	 * builds the notification through the overload below.
	 */
	public void onRegistrationStateChanged() {
		String accountId = InstanceEx.Registration.getDefaultAccountId();
		XMLTree account = InstanceEx.Registration.findAccountById(accountId);
		RegistrationState state = Softphone.getRegistrationState(accountId);
		onRegistrationStateChanged(accountId, account, state);
	}

	/**
	 * Notification 1 shows an in-call notice only while top-bar notifications are off and an
	 * established call exists; in every other case it is cancelled.
	 */
	public void onCallStateChanged() {
		if (!areNotificationsEnabled()) {
			if (Softphone.existEstablishedCall()) {
				Notification notification = new Notification();
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.when = 0L;

				notification.icon = R.drawable.phonegreen2;

				RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.remote_view_notification);
				contentView.setImageViewResource(R.id.image, R.drawable.icon);
				contentView.setTextViewText(R.id.name, getText(R.string.app_name));
				contentView.setTextViewText(R.id.state, getText(R.string.call_in_progress));
				notification.contentView = contentView;

				Intent notificationIntent = new Intent(this, MainTabActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				notification.contentIntent = contentIntent;

				SoftphoneApplication.sInstance.mNotificationManager.notify(NOTIFICATION_CALL_ID, notification);
			} else {
				SoftphoneApplication.sInstance.mNotificationManager.cancel(NOTIFICATION_CALL_ID);
			}
		} else {
			SoftphoneApplication.sInstance.mNotificationManager.cancel(NOTIFICATION_CALL_ID);
		}
	}

	public void onMessageStateChanged(final int messageId) {
	}

	/**
	 * Rebuilds notification 0 from the account and state, but only when top-bar notifications are
	 * on. A null account is shown as state None, which falls through to the red icon.
	 */
	public void onRegistrationStateChanged(final String accountId, final XMLTree account,
			final RegistrationState state) {
		if (areNotificationsEnabled()) {
			Notification notification = new Notification();
			RegistrationState useState = state;

			if (account == null)
				useState = RegistrationState.None;

			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.when = 0L;
			
			XMLTree child;
			String stateText;
			
			boolean fwd = Util.ifForwardOn(account);

			boolean incomingDisabled = false;
			if (account != null) {
				child = account.getChild("incomingDisabled");
				if (child != null) {
					// Only the value '1' disables incoming calls; a missing child or any other
					// value keeps them enabled.
					incomingDisabled = child.getValue().equals("1");
				}
			}
			// With incoming calls disabled, NotRegistered and Registered share the green or
			// forward icon. Otherwise NotRegistered is green, and Registered is green2, or blue
			// when forwarding. Transitional states are yellow and every other state is red.
			if (incomingDisabled) {
				switch (useState) {
				case NotRegistered:
				case Registered:
					notification.icon = fwd ? R.drawable.conn_indicator_forward : R.drawable.phonegreen;
					break;
				case Unregistering:
				case Registering:
				case Discovering:
					notification.icon = R.drawable.phoneyellow;
					break;
				default:
					notification.icon = R.drawable.phonered;
					break;
				}
			} else {
				switch (useState) {
				case NotRegistered:
					notification.icon = R.drawable.phonegreen;
					break;
				case Registered:
					notification.icon = fwd ? R.drawable.phoneblue : R.drawable.phonegreen2;
					break;
				case Unregistering:
				case Registering:
				case Discovering:
					notification.icon = R.drawable.phoneyellow2;
					break;
				default:
					notification.icon = R.drawable.phonered;
					break;
				}
			}
			

			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.remote_view_notification);
			contentView.setImageViewResource(R.id.image, R.drawable.icon);
			contentView.setTextViewText(R.id.name, getText(R.string.app_name));
			stateText = "";
			
			// A null account or a missing title throws and is swallowed, leaving just the state
			// label; a title 'Work' gives 'Work - ' followed by the label.
			try {
				stateText += account.getChild("title").getValue() + " - ";
			} catch (Exception x) {}
			stateText += Softphone.getRegistrationStateLabel(this, useState);
			contentView.setTextViewText(R.id.state, stateText);
			notification.contentView = contentView;

			Intent notificationIntent = new Intent(this, MainTabActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.contentIntent = contentIntent;

			SoftphoneApplication.sInstance.mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}
	
	public boolean areNotificationsEnabled() {
		SharedPreferences preferences =
			getSharedPreferences(BootReceiver.BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE);
		// Defaults to true when the flag was never saved.
		return preferences.getBoolean(BootReceiver.TOP_BAR_NOTIFY, true);
	}

	public void updateNotification() {
		// Reapplies the stored preference, for example when the service is created.
		setNotificationEnabled(areNotificationsEnabled());
	}
	
	public void clearNotification(int id){
		SoftphoneApplication.sInstance.mNotificationManager.cancel(id);
	}

	/**
	 * true shows the current registration state at once and registers this object to receive later
	 * changes. false unregisters it and cancels notification 0.
	 */
	public void setNotificationEnabled(final boolean state) {
		if (state) {
			String accountId = InstanceEx.Registration.getDefaultAccountId();
			XMLTree account = InstanceEx.Registration.findAccountById(accountId);
			RegistrationState regState = Softphone.getRegistrationState(accountId);
			onRegistrationStateChanged(accountId, account, regState);
			Softphone.setNotificationListener(this);
		} else {
			Softphone.setNotificationListener(null);
			SoftphoneApplication.sInstance.mNotificationManager.cancel(NOTIFICATION_ID);
		}

		// Runs either way; it consults the stored preference itself, not the argument, to decide
		// the call notification.
		onCallStateChanged();
		
	}
	
	/* Check if the context is running */
	public boolean isContextRunning(String packagePathContext){
		// Scans every running task and matches by substring of the top activity's component
		// string, for example the full class name of ListMessageActivity.
		ActivityManager ac = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = ac.getRunningTasks(Integer.MAX_VALUE);
		for(ActivityManager.RunningTaskInfo taskInfo : taskList){
			if(taskInfo.topActivity.toString().contains(packagePathContext)){
				return true;
			}
		}
		return false;
	}
}
