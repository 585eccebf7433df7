package cz.dorvezo.host;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphoneEx.CallEx;
import cz.dorvezo.libsoftphoneEx.InstanceEx.Calls.RTPSecurity;
import cz.dorvezo.libsoftphoneEx.ObserverEx;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphoneEx.InstanceEx.Calls}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java, on the calls that {@link ShadowInstanceCalls} keeps: transfers (blind and
 * attended, and those the far end offers), forwarding, call groups and the call's security. With the ZRTP add-on enabled
 * an established call is encrypted by ZRTP, with a short authentication string to compare; the ZRTP cache keeps what is
 * known of each far end (account and number). A far end may be a PBX that offers enrolment ({@link #offerPbxEnrollment}).
 */
@Implements(cz.dorvezo.libsoftphoneEx.InstanceEx.Calls.class)
public class ShadowInstanceExCalls
{
	/** Transfers the far end has offered, by the offering call. */
	private static final Map<String, CallEx.OfferedTransferInfo> sOffered = new HashMap<String, CallEx.OfferedTransferInfo>();

	/** What the ZRTP cache holds of a far end: its cache flags and the name given it. */
	private static final class CacheEntry
	{
		int flags;
		String callerId = "";
	}

	/** The ZRTP cache, by far end (account and number). */
	private static final Map<String, CacheEntry> sCache = new HashMap<String, CacheEntry>();

	private static CacheEntry cached(ShadowInstanceCalls.EngineCall c)
	{
		return sCache.computeIfAbsent(c.accountId + " " + c.number, k -> new CacheEntry());
	}

	/** The far end of the call is a PBX (a trusted man in the middle) that offers ZRTP enrolment. */
	public static void offerPbxEnrollment(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		c.pbx = true;
		cached(c).flags |= RTPSecurity.Flags.Pbx;
		ShadowInstanceCalls.reportState(c);
	}

	/** The far end of the established call offers to transfer it to the address; the engine tells the app. */
	public static void offerTransfer(final String callId, String address)
	{
		sOffered.put(callId, new CallEx.OfferedTransferInfo(address, null));
		Engine.post(() -> {
			ObserverEx o = ShadowInstanceEx.observer;
			if (o != null)
				o.onTransferOffered(callId);
		});
	}

	private static void reportTransferResult(final String callId)
	{
		Engine.post(() -> {
			ObserverEx o = ShadowInstanceEx.observer;
			if (o != null)
				o.onTransferResult(callId, true);
		});
	}

	/** Calls the offered address on the offering call's account; the offering call ends. @return the new call's id */
	@Implementation
	protected static String acceptOfferedTransfer(String offeringCallId)
	{
		CallEx.OfferedTransferInfo offer = sOffered.remove(offeringCallId);
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(offeringCallId);
		if (offer == null || c == null)
			return null;
		String callId = ShadowInstance2Calls.callWithAccountId(offer.address, c.accountId);
		if (ShadowInstanceCalls.live(c))
			ShadowInstanceCalls.setState(c, CallState.Terminated);
		return callId;
	}

	/** The far end of the transferrer is connected to that of the other call; both calls here end. */
	@Implementation
	protected static boolean attendedTransfer(String transferrer, String callInProgress)
	{
		ShadowInstanceCalls.EngineCall a = ShadowInstanceCalls.call(transferrer);
		ShadowInstanceCalls.EngineCall b = ShadowInstanceCalls.call(callInProgress);
		if (!ShadowInstanceCalls.live(a) || !ShadowInstanceCalls.live(b))
			return false;
		ShadowInstanceCalls.setState(a, CallState.Terminated);
		ShadowInstanceCalls.setState(b, CallState.Terminated);
		reportTransferResult(transferrer);
		return true;
	}

	@Implementation
	protected static boolean isTransferring(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		return c != null && c.transferring;
	}

	@Implementation
	protected static void beginTransfer(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		if (ShadowInstanceCalls.live(c))
			c.transferring = true;
	}

	@Implementation
	protected static void cancelTransfer(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		if (c != null)
			c.transferring = false;
	}

	/** Blind transfer: the far end is sent to the recipient, and the call here ends. */
	@Implementation
	protected static void finishTransfer(String transferee, String recipient, String mode)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(transferee);
		if (c == null || !c.transferring)
			return;
		c.transferring = false;
		if (ShadowInstanceCalls.live(c))
			ShadowInstanceCalls.setState(c, CallState.Terminated);
		reportTransferResult(transferee);
	}

	@Implementation
	protected static boolean isForwarding(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		return c != null && c.forwarding;
	}

	@Implementation
	protected static void beginForward(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		if (ShadowInstanceCalls.incomingLive(c))
			c.forwarding = true;
	}

	@Implementation
	protected static void cancelForward(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		if (c != null)
			c.forwarding = false;
	}

	/** The incoming call is redirected to the address and ends here as forwarded. */
	@Implementation
	protected static void finishForward(String callId, String forwardAddress, String forwardAccountId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		if (c == null || !c.forwarding)
			return;
		c.forwarding = false;
		if (ShadowInstanceCalls.incomingLive(c))
			ShadowInstanceCalls.setState(c, CallState.IncomingForwarded);
	}

	@Implementation
	protected static String getActiveGroup()
	{
		return ShadowInstanceCalls.sActiveGroup;
	}

	/** The calls of the group are resumed and those of every other group held; "" holds them all. */
	@Implementation
	protected static boolean setActiveGroup(String groupId)
	{
		ShadowInstanceCalls.sActiveGroup = groupId == null ? "" : groupId;
		for (Map.Entry<String, List<String>> e : ShadowInstanceCalls.sGroups.entrySet())
		{
			boolean hold = !e.getKey().equals(ShadowInstanceCalls.sActiveGroup);
			for (String callId : e.getValue())
			{
				ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
				if (ShadowInstanceCalls.live(c) && !ShadowInstanceCalls.incomingLive(c)
						&& (c.localHold == HoldState.Held) != hold)
				{
					c.localHold = hold ? HoldState.Held : HoldState.None;
					ShadowInstanceCalls.reportHold(c);
				}
			}
		}
		return true;
	}

	/** Moves the call into the group (a conference); a group left empty goes. */
	@Implementation
	protected static boolean moveCall(String callId, String groupId)
	{
		List<String> target = ShadowInstanceCalls.sGroups.get(groupId);
		String from = ShadowInstanceCalls.groupOf(callId);
		if (target == null || from == null)
			return false;
		if (!from.equals(groupId))
		{
			ShadowInstanceCalls.remove(callId);
			target.add(callId);
		}
		return true;
	}

	@Implementation
	protected static String getGroup(int groupIndex)
	{
		return new ArrayList<String>(ShadowInstanceCalls.sGroups.keySet()).get(groupIndex);
	}

	@Implementation
	protected static int getGroupCount()
	{
		return ShadowInstanceCalls.sGroups.size();
	}

	@Implementation
	protected static int getGroupSize(String groupId)
	{
		List<String> calls = ShadowInstanceCalls.sGroups.get(groupId);
		return calls == null ? 0 : calls.size();
	}

	@Implementation
	protected static String getGroupIdForCall(String callId)
	{
		return ShadowInstanceCalls.groupOf(callId);
	}

	@Implementation
	protected static String getCallFromGroup(String groupId, int index)
	{
		return ShadowInstanceCalls.sGroups.get(groupId).get(index);
	}

	@Implementation
	protected static int getNonTerminalCallCount()
	{
		int count = 0;
		for (List<String> calls : ShadowInstanceCalls.sGroups.values())
		{
			for (String callId : calls)
			{
				if (ShadowInstanceCalls.live(ShadowInstanceCalls.call(callId)))
					count++;
			}
		}
		return count;
	}

	@Implementation
	protected static boolean dismissZrtpSas(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		if (c == null)
			return false;
		c.sasDismissed = true;
		return true;
	}

	@Implementation
	protected static boolean setZrtpSasVerified(String callId, boolean verified)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		if (c == null)
			return false;
		CacheEntry e = cached(c);
		e.flags = verified ? e.flags | RTPSecurity.Flags.LocalSasVerified : e.flags & ~RTPSecurity.Flags.LocalSasVerified;
		return true;
	}

	@Implementation
	protected static boolean toggleZrtpEnrollmentAccepted(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		if (c == null)
			return false;
		cached(c).flags ^= RTPSecurity.Flags.PbxAccepted;
		return true;
	}

	/** Names the far end in the ZRTP cache; naming it is verifying its SAS. */
	@Implementation
	protected static boolean setZrtpCallerId(String callId, String callerId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		if (c == null)
			return false;
		cached(c).callerId = callerId;
		cached(c).flags |= RTPSecurity.Flags.LocalSasVerified;
		return true;
	}

	/** Forgets what the ZRTP cache holds of every far end: its name, verified SAS and PBX enrollment. */
	@Implementation
	protected static void clearZrtpCache()
	{
		sCache.clear();
	}

	/** One dismissal hides the call's ZRTP banner: its SAS and the PBX's enrolment offer. */
	@Implementation
	protected static boolean isZrtpEnrollmentDismissed(String callId)
	{
		return isZrtpSasDismissed(callId);
	}

	@Implementation
	protected static boolean isZrtpSasDismissed(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		return c != null && c.sasDismissed;
	}

	@Implementation
	protected static String getZrtpCallerId(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		return c == null ? "" : cached(c).callerId;
	}

	/**
	 * An established call is encrypted by ZRTP when the add-on is enabled; its SAS is four letters made from the call.
	 * A PBX far end takes part as a man in the middle. Otherwise the call is unencrypted.
	 */
	@Implementation
	protected static RTPSecurity getSecurity(String callId)
	{
		RTPSecurity security = new RTPSecurity();
		security.zrtp = new RTPSecurity.Zrtp();
		security.zrtp.sas = "";
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		if (c != null && c.state == CallState.Established && JNI.isAddonEnabled(JNI.getZrtpAddonId()))
		{
			security.state = RTPSecurity.State.Encrypted;
			security.keyExchange = RTPSecurity.KeyExchange.Zrtp;
			// The cipher suite named here is the same for every encrypted call in this stub,
			// whereas a ZRTP key exchange negotiates its cipher, hash and key agreement with the
			// far end.
			security.cipherSuiteDescrShort = "AES-128";
			security.cipherSuiteDescrLong = "AES-128 CM, HMAC-SHA1 32, DH-3072";
			// The SAS in this stub is four hex digits from the hash code of the call's id and
			// date, so it follows no key exchange. ZRTP derives the SAS from the hash of the key
			// agreement, so both ends see the same string only when no man in the middle is
			// present.
			security.zrtp.sas = String.format("%04x", (c.id + c.date).hashCode() & 0xffff);
			security.zrtp.cacheEntryFlags = cached(c).flags;
			security.zrtp.mitm = security.zrtp.pbxEnrollment = c.pbx;
		}
		else
		{
			security.state = RTPSecurity.State.Unencrypted;
			security.keyExchange = RTPSecurity.KeyExchange.None;
			security.cipherSuiteDescrShort = "";
			security.cipherSuiteDescrLong = "";
		}
		return security;
	}

	@Resetter
	public static void reset()
	{
		sOffered.clear();
		sCache.clear();
	}
}
