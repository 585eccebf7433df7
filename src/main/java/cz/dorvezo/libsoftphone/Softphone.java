/*
 * Bridges the native softphone engine's observer callbacks to app-level listeners and Android
 * services. Engine events for registration, calls, balance, voicemail, transfers and messages
 * arrive through the ObserverEx methods; most of them update shared static network flags or the
 * per-instance account and call maps, then forward to a single static listener slot, or to a list
 * for incoming messages. While any account is registered or any call is live, a partial wake lock
 * and a Wi-Fi lock are held. manageConnection has to run on connectivity changes so that
 * sNoNetwork and sNoWiFi stay current, since they gate reported registration state and
 * Calls.disabled. Finished calls can raise a missed-call notification and be copied into the
 * platform call log.
 */
package cz.dorvezo.libsoftphone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.CallLog;
import android.text.TextUtils;
import android.widget.Toast;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.data.RingtoneRecord;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.ObserverEx;
import cz.dorvezo.preferences.Constants;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.receiver.IncomingGSMCallReceiver;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.shop.Licensing;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.HistoryDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Softphone extends InstanceEx implements ObserverEx {

	/**
	 * Only the default account's changes reach these listeners; onRegistrationStateChanged and
	 * manageConnection drop events for other accounts.
	 */
	public interface RegistrationListener {
		void onRegistrationStateChanged(String accountId, XMLTree account,
				RegistrationState state);
	}

	public interface BalanceListener {
		void onBalance(String accountId);
	}

	public interface VoicemailListener {
		void onVoicemail(String accountId);
	}

	public interface IncomingCallListener {
		void onIncomingCall(String accountId, String callId);
	}

	public interface AudioRouteListener {
		void onAudioRouteChanged();
	}

	/**
	 * Receives the count of calls not yet in a terminal state, read when the repository changed.
	 */
	public interface CallRepositoryListener {
		void onCallRepositoryChanged(int nonTerminalCallCount);
	}

	public interface CallStateListener {
		void onCallStateChanged(String callId, CallState callState);
	}

	public interface CallHoldListener {
		void onCallHoldChanged(String callId, HoldStates holdStates);
	}

	public interface CallRateListener {
		void onCallRate(String callId);
	}

	public interface IncomingMessageListener {
		void onIncomingMessage(int messageId);
	}

	public interface MessageStateListener {
		void onMessageStateChanged(int messageId);
	}

	/**
	 * Both locks are only created here, tagged with the package name; managePower acquires them
	 * once an account registers or a call appears.
	 */
	public Softphone(Context context) {
		String name = context.getPackageName();

		mWakeLock = ((PowerManager) context
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, name);

		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wifi.createWifiLock(name);
	}

	/**
	 * Holds both locks while at least one account is registered or one call is non-terminal, and
	 * releases both once both maps are empty. The isHeld checks keep acquire and release paired
	 * across the repeated calls made on every registration and call change. Example: one
	 * registered account and no calls keeps the locks; when that account unregisters, both maps
	 * are empty and the locks drop.
	 */
	private void managePower() {
		if (mAccounts.isEmpty() && mCalls.isEmpty()) {
			// turn off locks
			if (mWifiLock.isHeld())
				mWifiLock.release();
			if (mWakeLock.isHeld())
				mWakeLock.release();
		} else {
			// turn on locks
			if (mWakeLock.isHeld() == false)
				mWakeLock.acquire();
			if (mWifiLock.isHeld() == false)
				mWifiLock.acquire();
		}
	}

	/**
	 * A missing network, or one not in CONNECTED state, counts as no network. The engine's network
	 * type, the registrations and the two static flags are updated first, and only then is the
	 * default account's resulting state pushed to both registration listeners.
	 */
	public static void manageConnection(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();

		JNI.log2("cz.dorvezo.libsoftphone.Softphone.manageConnection");

		if (info == null
				|| info.getState() != NetworkInfo.State.CONNECTED) {
			JNI.log2("NetworkType.Type.NoneAvailable");

			Softphone.Registration
					.networkParametersChanged(Network.NoneAvailable);

			// no connection available
			sNoNetwork = true;

			Softphone.Registration.unregisterAll();
		} else {
			// connected, handle the different network types

			sNoNetwork = false;

			// Any connected type other than Wi-Fi is reported to the engine as ThreeG.
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				sNoWiFi = false;
				JNI.log2("NetworkType.Type.Wifi");

				Softphone.Registration
						.networkParametersChanged(Network.Wifi);

				Softphone.Registration.updateAll(true);
			} else {
				JNI.log2("NetworkType.Type.ThreeG");

				Softphone.Registration
						.networkParametersChanged(Network.ThreeG);

				// With the Wi-Fi-only preference set on a non-Wi-Fi link, sNoWiFi blocks registration in
				// the same way as having no network.
				if (PreferencesUtil.getBooleanPreference(Constants.WIFI_ONLY)) {
					sNoWiFi = true;

					// user wants Wi-Fi only but is not on Wi-Fi, unregister
					// everything
					Softphone.Registration.unregisterAll();
				} else {
					sNoWiFi = false;
					Softphone.Registration.updateAll(true);
				}
			}
		}

		// This runs after the flags are set, so getRegistrationState reports None here whenever
		// there is no usable network.
		String id = Softphone.Registration.getDefaultAccountId();
		final XMLTree account = Softphone.Registration
				.findAccountById(id);
		RegistrationState state = getRegistrationState(id);

		if (sNotificationListener != null)
			sNotificationListener.onRegistrationStateChanged(id, account,
					state);

		if (sRegistrationListener != null)
			sRegistrationListener.onRegistrationStateChanged(id, account,
					state);
	}

	/**
	 * Precedence is no network, then Wi-Fi-only without Wi-Fi, then state None shown as no
	 * accounts, and only then the state's own label.
	 */
	public static CharSequence getRegistrationStateLabel(Context context,
			RegistrationState state) {
		return sNoNetwork ? context.getText(cz.dorvezo.softphone.R.string.no_net)
				: sNoWiFi ? context.getText(cz.dorvezo.softphone.R.string.no_wifi)
						: state == RegistrationState.None ? context
								.getText(cz.dorvezo.softphone.R.string.no_accounts) : RegistrationState
								.getLabel(context, state);
	}

	/**
	 * False when either flag written by manageConnection is set.
	 */
	public static boolean isNetwork() {
		return !sNoNetwork && !sNoWiFi;
	}

	/**
	 * Masks the engine's real state as None whenever manageConnection found no usable network, so
	 * callers see accounts as unregistered.
	 */
	public static RegistrationState getRegistrationState(String accountId) {
		return (sNoNetwork || sNoWiFi) == false ? Softphone.Registration
				.getRegistrationState(accountId) : RegistrationState.None;
	}

	/**
	 * An account stays in mAccounts only while Registered; the locks are recomputed before any
	 * listener runs.
	 */
	@Override
	public void onRegistrationStateChanged(String accountId) {
		final XMLTree account = Softphone.Registration
				.findAccountById(accountId);

		RegistrationState state = getRegistrationState(accountId);

		if (state == RegistrationState.Registered) {
			mAccounts.put(accountId, true);
		} else {
			mAccounts.remove(accountId);
		}

		managePower();

		// For whitelabel builds with licensing, a registration is posted when Licensing allows it
		// for the username; an empty host falls back to the proxy value.
		if (cz.dorvezo.settings.Settings.whitelabel
				&& cz.dorvezo.settings.Settings.whitelabelLicensing) {
			// Post Registration
			if (state == RegistrationState.Registered) {
				final String username = account.getChild("username")
						.getValue();
				if (Licensing.shouldWhitelablePostRegistration(username)) {
					String host = account.getChild("host").getValue();
					if (TextUtils.isEmpty(host)) {
						host = account.getChild("proxy").getValue();
					}
					JNI.postRegistration(username, host);
					Licensing.saveWhitelableUserRegistration(username);
				}
			}
		}

		if (accountId.equals(Softphone.Registration
				.getDefaultAccountId()) == true) {
			if (sNotificationListener != null)
				sNotificationListener.onRegistrationStateChanged(accountId,
						account, state);

			if (sRegistrationListener != null)
				sRegistrationListener.onRegistrationStateChanged(accountId,
						account, state);
		}
	}

	/**
	 * Only the default account's balance is forwarded.
	 */
	@Override
	public void onBalance(String accountId) {
		if (sBalanceListener != null
				&& accountId.equals(Softphone.Registration
						.getDefaultAccountId()))
			sBalanceListener.onBalance(accountId);
	}

	/**
	 * The engine's new call id is read first, because both the listener and the reject path need
	 * it.
	 */
	@Override
	public void onIncomingCall(String accountId) {
		String callId = Softphone.Calls.readIncomingCall(accountId);

		if (IncomingGSMCallReceiver.isGSMCall())
			Softphone.Calls.rejectIncomingCall(callId);

		// The listener hears of the call only when no GSM call is on and multiple calls are enabled or this is the sole
		// non-terminal call. Otherwise the call is rejected and closed at once, so a second call
		// never rings without multiple-call support.
		if (sIncomingCallListener != null && !IncomingGSMCallReceiver.isGSMCall()
				&& (cz.dorvezo.settings.Settings.Features.Calls.multiple || Softphone.Calls
						.getNonTerminalCallCount() == 1))
			sIncomingCallListener.onIncomingCall(accountId, callId);
		else {
			Softphone.Calls.rejectIncomingCall(callId);
			Softphone.Calls.close(callId);
		}
	}

	@Override
	public void onAudioRouteChanged() {
		if (sAudioRouteListener != null)
			sAudioRouteListener.onAudioRouteChanged();
	}

	/**
	 * Walks every call of every group and returns on the first Established one; with no groups or
	 * no calls the result is false.
	 */
	public static boolean existEstablishedCall() {
		// iterate over all calls
		int groupCount = Softphone.Calls.getGroupCount();
		for (int groupIt = 0; groupIt < groupCount; ++groupIt) {
			String group = Softphone.Calls.getGroup(groupIt);
			int countCall = Softphone.Calls.getGroupSize(group);

			for (int callIt = 0; callIt < countCall; ++callIt) {
				String callId = Softphone.Calls.getCallFromGroup(group,
						callIt);

				if (Softphone.Calls.getCallState(callId) == CallState.Established) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The call map and locks are updated before the listener runs; terminal states drop the call
	 * from mCalls.
	 */
	@Override
	public void onCallStateChanged(String callId) {
		CallState state = Softphone.Calls.getCallState(callId);

		// The application is told first, before the map, the locks and the listener.
		SoftphoneApplication.sInstance.onCallStateChanged();

		if (CallState.isTerminal(state))
			mCalls.remove(callId);
		else
			mCalls.put(callId, true);

		managePower();

		// For whitelabel builds with licensing, an Established call posts the default account's
		// username together with the remote contact's username, when Licensing allows it.
		if (cz.dorvezo.settings.Settings.whitelabel
				&& cz.dorvezo.settings.Settings.whitelabelLicensing) {
			// Post Call
			if (state == CallState.Established) {
				String id = Softphone.Registration
						.getDefaultAccountId();
				XMLTree account = Softphone.Registration
						.findAccountById(id);
				cz.dorvezo.forms.data.Account a = new cz.dorvezo.forms.data.Account(
						account.toString());
				String username = cz.dorvezo.util.Util.get(a.mMap,
						"username");
				if (Licensing.shouldWhitelablePostCall(username)) {
					Contact contact = Softphone.Calls.getContact(callId);
					JNI.postCall(username, contact.username);
					Licensing.saveWhitelableUserCall(username);
				}
			}
		}

		if (sCallStateListener != null)
			sCallStateListener.onCallStateChanged(callId, state);

		// IncomingMissed, IncomingRejected and Terminated are recorded and then fall through to
		// close the call. Busy is recorded but breaks before the close, so the call stays open.
		// IncomingAnsweredElsewhere and IncomingForwarded skip recording and only close.
		switch (state) {
		case IncomingMissed:
		case IncomingRejected:
		case Busy:
		case Terminated:

			CallHistory.Record record = Softphone.Calls.getCallRecord(callId);
			// With no history record there is no notification and no log entry, but the
			// falling-through states still close the call.
			if (record != null) {
				if (state == CallState.IncomingMissed) {
					Context context = SoftphoneApplication.sInstance;

					// Auto-cancel dismisses the notification when it is tapped; the tap opens the
					// history detail for this record's id.
					Notification notification = new Notification();
					notification.flags =
							notification.flags | Notification.FLAG_AUTO_CANCEL;

					notification.icon = cz.dorvezo.softphone.R.drawable.ic_call_missed;
					notification.when = record.date;

					Intent intent =
							new Intent(context, HistoryDetailActivity.class);
					intent.putExtra("id", record.id);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a
					// newer missed call replaces the earlier id extra, matching the fixed
					// notification id that replaces the earlier notification.
					PendingIntent pend =
							PendingIntent.getActivity(context, 0, intent,
									PendingIntent.FLAG_UPDATE_CURRENT);

					String accountId = Softphone.Calls
							.getAccountId(callId);
					XMLTree account = Softphone.Registration
							.findAccountById(accountId);

					// The title prefix is optional: reading an account titled "Work" gives "Work -
					// " before the result label, and any failure leaves the body as just the
					// label.
					String accountTitle = "";
					try {
						accountTitle =
								account.getChild("title").getValue() + " - ";
					} catch (Exception e) {
					}

					notification.setLatestEventInfo(context, record.title,
							accountTitle + record.getResultLabel(context),
							pend);

					SoftphoneApplication.sInstance.mNotificationManager
							.notify(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID, notification);
				}

				// import into the native call log
				if (cz.dorvezo.settings.Settings.integrateWithNativeHistory == true) {
					// NEW is set to 0, so the entry is not marked as new in the native log.
					ContentValues recordValues = new ContentValues();

					recordValues.put(CallLog.Calls.CACHED_NAME,
							record.title);

					recordValues.put(CallLog.Calls.DATE, record.date);
					recordValues.put(CallLog.Calls.DURATION, record.duration);
					recordValues.put(CallLog.Calls.NEW, 0);

					recordValues.put(CallLog.Calls.NUMBER, record.number);

					// Incoming calls use MISSED_TYPE only when the history result is missed;
					// directions other than incoming and outgoing leave TYPE unset.
					switch (record.direction) {
					case incoming: {
						if (record.result == CallHistory.Result.missed) {
							recordValues.put(CallLog.Calls.TYPE,
									CallLog.Calls.MISSED_TYPE);
						} else
							recordValues.put(CallLog.Calls.TYPE,
									CallLog.Calls.INCOMING_TYPE);
					}
						break;

					case outgoing: {
						recordValues.put(CallLog.Calls.TYPE,
								CallLog.Calls.OUTGOING_TYPE);
					}
						break;

					default:
						break;
					}

					SoftphoneApplication.sInstance.getContentResolver()
							.insert(CallLog.Calls.CONTENT_URI,
									recordValues);
				}
			}

			// Busy stops here; the other recorded states continue into the close below.
			if (state == CallState.Busy)
				break;
		case IncomingAnsweredElsewhere:
		case IncomingForwarded:
			Softphone.Calls.close(callId);
			break;

		default:
			break;
		}

	}

	/**
	 * Hold states are fetched only when a listener is set.
	 */
	@Override
	public void onCallHoldStateChanged(String callId) {
		if (sCallHoldListener != null) {
			HoldStates states = Softphone.Calls.getHoldStates(callId);
			sCallHoldListener.onCallHoldChanged(callId, states);
		}
	}

	@Override
	public void onCallRate(String callId) {
		if (sCallRateListener != null)
			sCallRateListener.onCallRate(callId);
	}

	/**
	 * DNS query results are ignored.
	 */
	@Override
	public void onDNSQueryDone(long queryId, DNSSRVRecord[] records) {
	}

	/**
	 * Throwables from the engine are only printed.
	 */
	@Override
	public void handleThrowable(Throwable thrown) {
		thrown.printStackTrace();
	}

	/**
	 * Only the default account's voicemail is forwarded.
	 */
	@Override
	public void onVoiceMail(String accountId) {
		if (sVoicemailListener != null
				&& accountId.equals(Softphone.Registration
						.getDefaultAccountId()))
			sVoicemailListener.onVoicemail(accountId);
	}

	@Override
	public void onTransferOffered(String callId) {
		// Every offered transfer is accepted without asking the user; the new call takes the old one's place on the call screen.
		CallActivity.replaceCall(callId, Softphone.Calls.acceptOfferedTransfer(callId));
	}

	/**
	 * Transfer results are ignored.
	 */
	@Override
	public void onTransferResult(String callId, boolean success) {
	}

	/**
	 * Every registered message listener is called, but only while the SMS feature is enabled.
	 */
	@Override
	public void onIncomingMessage(int messageId) {
		if (cz.dorvezo.settings.Settings.Features.isSMSEnabled) {
			for (IncomingMessageListener iml : sIncomingMessageListeners) {
				iml.onIncomingMessage(messageId);
			}
		}
	}

	@Override
	public void onMessageStateChanged(int messageId) {
		if (cz.dorvezo.settings.Settings.Features.isSMSEnabled) {
			SoftphoneApplication.sInstance.onMessageStateChanged(messageId);

			if (sMessageStateListener != null)
				sMessageStateListener.onMessageStateChanged(messageId);
		}
	}

	/**
	 * Unmuting once the last non-terminal call ends keeps the next call from starting muted.
	 */
	@Override
	public void onCallRepositoryChanged() {
		final int nonTerminalCallCount =
				Softphone.Calls.getNonTerminalCallCount();

		if (nonTerminalCallCount == 0)
			// no calls left, reset mute
			Instance.Audio.setMute(false);

		if (sCallRepositoryListener != null)
			sCallRepositoryListener
					.onCallRepositoryChanged(nonTerminalCallCount);
	}

	public static final class Calls extends cz.dorvezo.libsoftphoneEx.InstanceEx.Calls {

		/**
		 * True exactly when isNetwork is false.
		 */
		public static boolean disabled() {
			return Softphone.sNoNetwork || Softphone.sNoWiFi;
		}

	}

	/**
	 * Each of these slots holds at most one listener; a setter replaces the previous one, and
	 * passing null clears it. The notification and registration slots receive identical events.
	 */
	private static RegistrationListener sNotificationListener;
	private static RegistrationListener sRegistrationListener;
	private static BalanceListener sBalanceListener;
	private static VoicemailListener sVoicemailListener;
	private static IncomingCallListener sIncomingCallListener;
	private static AudioRouteListener sAudioRouteListener;
	private static CallRepositoryListener sCallRepositoryListener;
	private static CallStateListener sCallStateListener;
	private static CallHoldListener sCallHoldListener;
	private static CallRateListener sCallRateListener;

	/**
	 * Unlike the other slots this is a list, kept unique by listener class in
	 * setIncomingMessageListener.
	 */
	private static List<IncomingMessageListener> sIncomingMessageListeners =
			new ArrayList<IncomingMessageListener>();
	private static MessageStateListener sMessageStateListener;

	/**
	 * Written only by manageConnection and read by the state, label and Calls.disabled checks;
	 * both start false.
	 */
	private static boolean sNoNetwork;
	private static boolean sNoWiFi;

	/**
	 * A Handler built without a looper binds to the looper of the thread that first loads this
	 * class.
	 */
	static Handler sHandler = new Handler();
	private final PowerManager.WakeLock mWakeLock;
	private final WifiManager.WifiLock mWifiLock;
	/**
	 * Keys are ids and every value stored is true, so only key presence matters to managePower.
	 */
	private final HashMap<String, Boolean> mAccounts =
			new HashMap<String, Boolean>();
	private final HashMap<String, Boolean> mCalls =
			new HashMap<String, Boolean>();

	public static void setNotificationListener(RegistrationListener listener) {
		sNotificationListener = listener;
	}

	public static void setRegistrationListener(RegistrationListener listener) {
		sRegistrationListener = listener;
	}

	public static void setBalanceListener(BalanceListener listener) {
		sBalanceListener = listener;
	}

	public static void setVoicemailListener(VoicemailListener listener) {
		sVoicemailListener = listener;
	}

	public static void setIncomingCallListener(IncomingCallListener listener) {
		sIncomingCallListener = listener;
	}

	public static void setAudioRouteListener(AudioRouteListener listener) {
		sAudioRouteListener = listener;
	}

	public static void setCallRepositoryListener(
			CallRepositoryListener listener) {
		sCallRepositoryListener = listener;
	}

	public static void setCallStateListener(CallStateListener listener) {
		sCallStateListener = listener;
	}

	public static void setCallHoldListener(CallHoldListener listener) {
		sCallHoldListener = listener;
	}

	public static void setCallRateListener(CallRateListener listener) {
		sCallRateListener = listener;
	}

	/**
	 * Adds the listener unless one of the same class is already in the list; a second instance of
	 * an already registered class is ignored and the first stays.
	 */
	public static void setIncomingMessageListener(IncomingMessageListener listener) {
		boolean allowed = true;
		for (IncomingMessageListener iml : sIncomingMessageListeners) {
			if (iml.getClass().toString()
					.equals(listener.getClass().toString())) {
				allowed = false;
			}
		}
		if (allowed) {
			sIncomingMessageListeners.add(listener);
		}
	}

	/**
	 * Removes the first listener of the same class, which may be a different instance from the one
	 * passed.
	 */
	public static void removeIncomingMessageListener(IncomingMessageListener listener) {
		for (int i = 0; i < sIncomingMessageListeners.size(); i++) {
			IncomingMessageListener iml = sIncomingMessageListeners.get(i);
			if (iml.getClass().toString()
					.equals(listener.getClass().toString())) {
				sIncomingMessageListeners.remove(i);
				break;
			}
		}
	}

	public static void setMessageStateListener(MessageStateListener listener) {
		sMessageStateListener = listener;
	}

	/**
	 * Installs the observer on both the base and the extended engine instance.
	 */
	public static void setObserver(ObserverEx observer) {
		cz.dorvezo.libsoftphone.Instance.setObserver(observer);
		cz.dorvezo.libsoftphoneEx.InstanceEx.setObserver(observer);
	}

    /**
     * No ringtone is supplied for any URI; null is returned for every input.
     */
    @Override
    public RingtoneRecord ringtoneForURI(String uri) {
        return null;
    }

    /**
     * Shows the engine's registration error text as a long toast.
     */
    @Override
    public void onRegistrationErrorMessage(String accountId, String errMessage)
    {
    	Toast toast = Toast.makeText(context, errMessage, Toast.LENGTH_LONG);
    	toast.show();
    }
}
