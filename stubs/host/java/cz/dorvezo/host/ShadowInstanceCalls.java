package cz.dorvezo.host;

import android.os.SystemClock;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Call;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.Contact;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.HoldStates;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.NatTraversalStatus;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.CodecInfo;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.libsoftphoneEx.ObserverEx;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.sound.VoiceUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphone.Instance.Calls}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. It keeps the engine's calls: each call with its state, hold states, party,
 * account, DTMF digits, recording and ZRTP marks, and the groups the calls are in. There is no SIP network: an outgoing call
 * tries, rings and is answered by the far end, one step per message on the main looper; what else the far end does
 * (call in, hang up, be busy, offer a transfer) is a public static method here that a test or a try calls. Each change
 * reaches the observers on the main looper. A call that ends leaves its record in the call history. An incoming call
 * rings while the app shows it ringing.
 */
@Implements(cz.dorvezo.libsoftphone.Instance.Calls.class)
public class ShadowInstanceCalls
{
	/** One call of the engine. */
	static final class EngineCall
	{
		final String id;
		final String accountId;
		final String number;
		final boolean incoming;
		final long date = System.currentTimeMillis();
		CallState state;
		HoldState localHold = HoldState.None;
		/** Times on SystemClock.elapsedRealtime (the looper's clock), -1 while not reached. */
		long establishedAt = -1;
		long endedAt = -1;
		final StringBuilder dtmf = new StringBuilder();
		boolean transferring;
		boolean forwarding;
		RecordState recordState = RecordState.Initial;
		long recordedMillis;
		long recordingSince;
		boolean sasDismissed;
		/** The far end is a PBX offering ZRTP enrolment. */
		boolean pbx;
		/** The call's history record, once the call has ended. */
		CallHistory.Record record;

		EngineCall(String id, String accountId, String number, boolean incoming, CallState state)
		{
			this.id = id;
			this.accountId = accountId;
			this.number = number;
			this.incoming = incoming;
			this.state = state;
		}

		long talkSeconds()
		{
			if (establishedAt < 0)
				return 0;
			return ((endedAt < 0 ? SystemClock.elapsedRealtime() : endedAt) - establishedAt) / 1000;
		}
	}

	/** Every call of this run by id, ended ones too (the app still asks about a call it has just been told ended). */
	static final Map<String, EngineCall> sCalls = new HashMap<String, EngineCall>();
	/** The call repository: groups in order of creation, each with its calls. */
	static final LinkedHashMap<String, List<String>> sGroups = new LinkedHashMap<String, List<String>>();
	static String sActiveGroup = "";
	/** Numbers whose far end is busy. */
	private static final Set<String> sBusy = new HashSet<String>();
	private static int sNextId = 1;
	private static int sSimulatedMicrophone;
	/** The ringtone that rings for an incoming call (its Ringtones handle), null while none does; the call it rings for. */
	public static String ringtone;
	private static String sRinging;

	static EngineCall call(String callId)
	{
		return callId == null ? null : sCalls.get(callId);
	}

	/** A new call in a group of its own; an outgoing call's group becomes the active group (an incoming one's when answered). */
	static EngineCall create(String accountId, String number, boolean incoming, CallState state)
	{
		EngineCall c = new EngineCall(String.valueOf(sNextId++), accountId, number, incoming, state);
		sCalls.put(c.id, c);
		String group = "g" + c.id;
		List<String> calls = new ArrayList<String>();
		calls.add(c.id);
		sGroups.put(group, calls);
		if (!incoming)
			ShadowInstanceExCalls.setActiveGroup(group);
		reportRepository();
		reportState(c);
		return c;
	}

	/** The outgoing call goes on by one step: Trying to Ringing (or Busy), Ringing to Established (the far end answers). */
	static void progress(final EngineCall c)
	{
		Engine.post(() -> {
			if (c.state == CallState.Trying && sBusy.contains(c.number))
			{
				setState(c, CallState.Busy);
			}
			else if (c.state == CallState.Trying)
			{
				setState(c, CallState.Ringing);
				progress(c);
			}
			else if (c.state == CallState.Ringing)
			{
				setState(c, CallState.Established);
			}
		});
	}

	static void setState(EngineCall c, CallState state)
	{
		c.state = state;
		if (c.id.equals(sRinging) && state != CallState.IncomingRinging)
		{
			sRinging = ringtone = null;
			VoiceUnit.stopVibrate();
		}
		ShadowInstanceLog.traffic("Call " + c.id + " (" + c.number + "): " + state);
		if (state == CallState.Established)
		{
			c.establishedAt = SystemClock.elapsedRealtime();
			if (PreferencesUtil.string2Boolean(Instance.Settings.getOptionValue("recordAllCalls")))
				ShadowInstance2Calls.record(c, true);
		}
		else if (CallState.isTerminal(state))
		{
			c.endedAt = SystemClock.elapsedRealtime();
			ShadowInstance2Calls.record(c, false);
			end(c);
		}
		ShadowInstanceAudio.updateProximity();
		reportState(c);
	}

	/** An ended call: its talk time adds to the totals, and its record goes to the call history. */
	private static void end(EngineCall c)
	{
		long seconds = c.talkSeconds();
		if (seconds > 0)
		{
			for (String key : new String[] { "totalTalkTimeInSeconds", "thisMonthTalkTimeInSeconds" })
			{
				String value = Instance.Settings.getOptionValue(key);
				long total = value == null || value.length() == 0 ? 0 : Long.parseLong(value);
				Instance.Settings.setOptionValue(key, String.valueOf(total + seconds));
			}
		}
		c.record = ShadowInstance2Calls.newRecord(c, result(c));
		c.record.id = ShadowCallHistory.add(c.record);
	}

	private static CallHistory.Result result(EngineCall c)
	{
		switch (c.state)
		{
			case Busy:
				return CallHistory.Result.busy;
			case Error:
			case Unauthorized:
				return CallHistory.Result.error;
			case IncomingMissed:
				return CallHistory.Result.missed;
			case IncomingRejected:
				return CallHistory.Result.rejected;
			case IncomingForwarded:
				return CallHistory.Result.forwarded;
			case IncomingAnsweredElsewhere:
				return CallHistory.Result.answeredElsewhere;
			default:
				if (c.incoming)
					return CallHistory.Result.accepted;
				return c.establishedAt < 0 ? CallHistory.Result.canceled : CallHistory.Result.answered;
		}
	}

	/** Takes the call out of the repository; a group left empty goes too. */
	static void remove(String callId)
	{
		String group = groupOf(callId);
		if (group == null)
			return;
		sGroups.get(group).remove(callId);
		if (sGroups.get(group).isEmpty())
		{
			sGroups.remove(group);
			if (sActiveGroup.equals(group))
				sActiveGroup = "";
		}
		reportRepository();
	}

	static String groupOf(String callId)
	{
		for (Map.Entry<String, List<String>> e : sGroups.entrySet())
		{
			if (e.getValue().contains(callId))
				return e.getKey();
		}
		return null;
	}

	static boolean live(EngineCall c)
	{
		return c != null && !CallState.isTerminal(c.state);
	}

	static boolean incomingLive(EngineCall c)
	{
		return c != null && (c.state == CallState.IncomingTrying || c.state == CallState.IncomingRinging
				|| c.state == CallState.IncomingIgnored);
	}

	static void reportState(final EngineCall c)
	{
		Engine.post(() -> {
			Observer o = ShadowInstance.observer;
			if (o != null)
				o.onCallStateChanged(c.id);
		});
	}

	static void reportHold(final EngineCall c)
	{
		Engine.post(() -> {
			Observer o = ShadowInstance.observer;
			if (o != null)
				o.onCallHoldStateChanged(c.id);
		});
	}

	static void reportRepository()
	{
		Engine.post(() -> {
			ObserverEx o = ShadowInstanceEx.observer;
			if (o != null)
				o.onCallRepositoryChanged();
		});
	}

	/** The far end calls in on the account; the engine tells the app, which reads the new call. @return the call's id */
	public static String incomingCall(final String accountId, String number)
	{
		EngineCall c = create(accountId, number, true, CallState.IncomingRinging);
		ShadowInstance2Calls.sIncoming.put(accountId, c.id);
		Engine.post(() -> {
			Observer o = ShadowInstance.observer;
			if (o != null)
				o.onIncomingCall(accountId);
		});
		return c.id;
	}

	/** The far end hangs up: a talk ends, a call that was never answered here is missed. */
	public static void hangUp(String callId)
	{
		EngineCall c = call(callId);
		if (incomingLive(c))
			setState(c, CallState.IncomingMissed);
		else if (live(c))
			setState(c, CallState.Terminated);
	}

	/** The far end at the number is busy: calls to it end so, instead of ringing. */
	public static void busy(String number)
	{
		sBusy.add(number);
	}

	@Implementation
	protected static CallState getCallState(String callId)
	{
		EngineCall c = call(callId);
		return c == null ? CallState.Terminated : c.state;
	}

	/** Hangs up the call if it is still live (a call not yet answered here is rejected), then takes it out of the repository. */
	@Implementation
	protected static void close(String callId)
	{
		EngineCall c = call(callId);
		if (incomingLive(c))
			setState(c, CallState.IncomingRejected);
		else if (live(c))
			setState(c, CallState.Terminated);
		remove(callId);
	}

	@Implementation
	protected static void answerIncomingCall(String callId)
	{
		EngineCall c = call(callId);
		if (incomingLive(c))
		{
			ShadowInstanceExCalls.setActiveGroup(groupOf(callId));
			setState(c, CallState.Established);
		}
	}

	@Implementation
	protected static void rejectIncomingCall(String callId)
	{
		EngineCall c = call(callId);
		if (incomingLive(c))
			setState(c, CallState.IncomingRejected);
	}

	/**
	 * The app shows the ringing call: it rings with the ringtone chosen (the Ringtones default) unless the ringer is muted,
	 * and vibrates where the ringer should, until it leaves the ringing state.
	 */
	@Implementation
	protected static void notifyIncomingRinging(String callId)
	{
		EngineCall c = call(callId);
		if (c == null || c.state != CallState.IncomingRinging)
			return;
		sRinging = callId;
		ringtone = VoiceUnit.isRingerMuted() ? null : Instance2.Ringtones.getDefaultHandle();
		VoiceUnit.vibrate();
	}

	/** Stops ringing here; the caller still hears it ring. */
	@Implementation
	protected static void ignoreIncomingCall(String callId)
	{
		EngineCall c = call(callId);
		if (c != null && (c.state == CallState.IncomingTrying || c.state == CallState.IncomingRinging))
			setState(c, CallState.IncomingIgnored);
	}

	@Implementation
	protected static void hold(String callId, boolean hold)
	{
		EngineCall c = call(callId);
		if (live(c) && (c.localHold == HoldState.Held) != hold)
		{
			c.localHold = hold ? HoldState.Held : HoldState.None;
			reportHold(c);
		}
	}

	@Implementation
	protected static HoldStates getHoldStates(String callId)
	{
		EngineCall c = call(callId);
		return new HoldStates(c == null ? HoldState.None : c.localHold, HoldState.None);
	}

	@Implementation
	protected static void splitCall(String callId)
	{
		if (groupOf(callId) == null)
			return;
		String group = "g" + sNextId++;
		sGroups.put(group, new ArrayList<String>());
		ShadowInstanceExCalls.moveCall(callId, group);
	}

	/** The party of the call: title and username are the number dialled or calling, the domain that of the account. */
	@Implementation
	protected static Contact getContact(String callId)
	{
		EngineCall c = call(callId);
		if (c == null)
			return new Contact("", "", "");
		return new Contact(c.number, c.number, ShadowInstance2Calls.param(c.accountId, "host"));
	}

	/** No network here: nothing is lost and nothing jitters. */
	@Implementation
	protected static Call.Statistics getStatistics(String callId)
	{
		return new Call.Statistics(new Call.Statistics.Traffic(new Call.Statistics.Traffic.Counts(0, 0),
				new Call.Statistics.Traffic.Counts(0, 0)), 0, 0, 0, 0);
	}

	/** The loopback network has no NAT; the status's constructor is private to the engine. */
	@Implementation
	protected static NatTraversalStatus getNatTraversalStatus(String callId)
	{
		return ReflectionHelpers.callConstructor(NatTraversalStatus.class,
				ReflectionHelpers.ClassParameter.from(String.class, "lo"),
				ReflectionHelpers.ClassParameter.from(String.class, null),
				ReflectionHelpers.ClassParameter.from(boolean.class, false),
				ReflectionHelpers.ClassParameter.from(boolean.class, false));
	}

	/** The first codec of the account's codec order that the engine has (G.729 with its add-on only), "" when none is. */
	@Implementation
	protected static String getCodecString(String callId)
	{
		EngineCall c = call(callId);
		for (String payload : (c == null ? "" : ShadowInstance2Calls.param(c.accountId, "codecOrder")).split(","))
		{
			for (CodecInfo codec : Instance2.Registration.getAllCodecs())
			{
				if (codec.payloadNumber.equals(payload) && (!payload.equals("18") || JNI.isAddonEnabled(JNI.getG729AddonId())))
					return codec.displayName;
			}
		}
		return "";
	}

	@Implementation
	protected static String getDTMFDigits(String callId)
	{
		EngineCall c = call(callId);
		return c == null ? "" : c.dtmf.toString();
	}

	@Implementation
	protected static void clearDTMFDigits(String callId)
	{
		EngineCall c = call(callId);
		if (c != null)
		{
			c.dtmf.setLength(0);
			reportState(c);
		}
	}

	/** The calls hear the raw resource instead of the microphone. */
	@Implementation
	protected static void startSimulatedMicrophone(int rawResourceId)
	{
		sSimulatedMicrophone = rawResourceId;
	}

	@Implementation
	protected static boolean isSimulatedMicrophone()
	{
		return sSimulatedMicrophone != 0;
	}

	@Implementation
	protected static void stopSimulatedMicrophone()
	{
		sSimulatedMicrophone = 0;
	}

	@Resetter
	public static void reset()
	{
		sCalls.clear();
		sGroups.clear();
		sBusy.clear();
		sActiveGroup = "";
		sNextId = 1;
		sSimulatedMicrophone = 0;
		sRinging = ringtone = null;
		// Each test is a new process: no call screen lists calls of an earlier one, and no screen of one hears of calls.
		CallActivity.sList.clear();
		CallActivity.sSelectedItem = null;
		for (String listener : new String[] { "sIncomingCallListener", "sAudioRouteListener", "sCallRepositoryListener",
				"sCallStateListener", "sCallHoldListener", "sCallRateListener" })
			ReflectionHelpers.setStaticField(Softphone.class, listener, null);
	}
}
