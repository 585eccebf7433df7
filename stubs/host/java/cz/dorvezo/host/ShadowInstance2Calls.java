package cz.dorvezo.host;

import android.os.SystemClock;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphone2.RecordState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphone2.Instance2.Calls}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java, on the calls that {@link ShadowInstanceCalls} keeps. It places the calls,
 * hands the app the incoming ones, records calls (a recording is a silent WAV file in the data folder, as long as the
 * recording ran) and gives each call its history record.
 */
@Implements(cz.dorvezo.libsoftphone2.Instance2.Calls.class)
public class ShadowInstance2Calls
{
	/** The newest incoming call of each account, until the app reads it. */
	static final Map<String, String> sIncoming = new HashMap<String, String>();

	private static final int SAMPLE_RATE = 8000;

	/** A parameter of the account, "" where the account or the parameter is missing. */
	static String param(String accountId, String name)
	{
		XMLTree account = Instance2.Registration.findAccountById(accountId);
		XMLTree value = account == null ? null : account.getChild(name);
		return value == null ? "" : value.getValue();
	}

	/**
	 * Places a call: it tries, rings and the far end answers. A Google Voice ("gv") account places no SIP call.
	 * @return the new call's id, null when there is no such account or nothing to call
	 */
	@Implementation
	protected static String callWithAccountId(String number, String accountId)
	{
		XMLTree account = Instance2.Registration.findAccountById(accountId);
		if (account == null || number == null || number.length() == 0 || "gv".equals(account.getAttribute("type")))
			return null;
		// The engine dials the number as the account's rewriting rules make it.
		number = ShadowInstanceExNumberRewriting.rewrite(accountId, number).number;
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.create(accountId, number, false, CallState.Trying);
		ShadowInstanceCalls.progress(c);
		return c.id;
	}

	/** The app is told of an incoming call by its account (Softphone.onIncomingCall) and reads the call's id here. */
	@Implementation
	protected static String readIncomingCall(String accountId)
	{
		return sIncoming.remove(accountId);
	}

	@Implementation
	protected static String getAccountId(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		return c == null ? null : c.accountId;
	}

	/** Starts or goes on recording the live calls of the group (the app passes a group id, CallActivity.onCheckedChanged). */
	@Implementation
	protected static boolean startRecord(String groupId)
	{
		return recordGroup(groupId, true);
	}

	@Implementation
	protected static boolean pauseRecord(String groupId)
	{
		return recordGroup(groupId, false);
	}

	private static boolean recordGroup(String groupId, boolean on)
	{
		List<String> calls = ShadowInstanceCalls.sGroups.get(groupId);
		boolean done = false;
		if (calls != null)
		{
			for (String callId : calls)
			{
				ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
				if (c.state == CallState.Established)
				{
					record(c, on);
					ShadowInstanceCalls.reportState(c);
					done = true;
				}
			}
		}
		return done;
	}

	/** Starts or pauses the call's recording; the time recorded adds up. */
	static void record(ShadowInstanceCalls.EngineCall c, boolean on)
	{
		long now = SystemClock.elapsedRealtime();
		if (on && c.recordState != RecordState.Recording)
		{
			c.recordState = RecordState.Recording;
			c.recordingSince = now;
		}
		else if (!on && c.recordState == RecordState.Recording)
		{
			c.recordState = RecordState.Paused;
			c.recordedMillis += now - c.recordingSince;
		}
	}

	@Implementation
	protected static RecordState getRecordState(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		return c == null ? RecordState.Initial : c.recordState;
	}

	@Implementation
	protected static long getRecordedDuration(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		if (c == null)
			return 0;
		long millis = c.recordedMillis;
		if (c.recordState == RecordState.Recording)
			millis += SystemClock.elapsedRealtime() - c.recordingSince;
		return millis / 1000;
	}

	/** The record of an ended call as the history keeps it; for a live call, its record so far. */
	@Implementation
	protected static CallHistory.Record getCallRecord(String callId)
	{
		ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
		if (c == null)
			return null;
		return c.record != null ? c.record : newRecord(c, CallHistory.Result.initiated);
	}

	static CallHistory.Record newRecord(ShadowInstanceCalls.EngineCall c, CallHistory.Result result)
	{
		long seconds = c.talkSeconds();
		String recording = null;
		if (c.recordState != RecordState.Initial && c.endedAt >= 0)
			recording = writeRecording(c);
		return new CallHistory.Record(0, c.date, seconds, seconds, result,
				c.incoming ? CallHistory.Direction.incoming : CallHistory.Direction.outgoing, c.number, c.number, recording);
	}

	/** The recording of a call: 16-bit mono silence at 8 kHz, as long as the recording ran. */
	private static String writeRecording(ShadowInstanceCalls.EngineCall c)
	{
		int dataBytes = (int) (c.recordedMillis * SAMPLE_RATE / 1000) * 2;
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes());
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE)
				.putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
		header.put("data".getBytes()).putInt(dataBytes);
		String path = Engine.file("recording-" + c.id + "-" + c.date + ".wav").getAbsolutePath();
		try (OutputStream out = new FileOutputStream(path))
		{
			out.write(header.array());
			out.write(new byte[dataBytes]);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return path;
	}

	@Resetter
	public static void reset()
	{
		sIncoming.clear();
	}
}
