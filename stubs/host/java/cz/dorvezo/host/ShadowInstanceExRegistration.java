package cz.dorvezo.host;

import cz.dorvezo.libsoftphoneEx.ObserverEx;
import cz.dorvezo.libsoftphoneEx.Voicemail;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphoneEx.InstanceEx.Registration}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. It keeps what each account's voicemail server last reported; the server's
 * report is a public static method here that a test or a try calls.
 */
@Implements(cz.dorvezo.libsoftphoneEx.InstanceEx.Registration.class)
public class ShadowInstanceExRegistration
{
	private static final Map<String, Voicemail.Record> sVoicemail = new HashMap<String, Voicemail.Record>();

	/** The account's voicemail server reports its messages (the mailbox to call is messageAccount); the engine tells the app. */
	public static void voicemail(final String accountId, int newMessages, int oldMessages, String messageAccount)
	{
		sVoicemail.put(accountId, new Voicemail.Record(newMessages, oldMessages, newMessages > 0, messageAccount));
		Engine.post(() -> {
			ObserverEx o = ShadowInstanceEx.observer;
			if (o != null)
				o.onVoiceMail(accountId);
		});
	}

	@Implementation
	protected static Voicemail.Record getVoicemail(String accountId)
	{
		return sVoicemail.get(accountId);
	}

	@Resetter
	public static void reset()
	{
		sVoicemail.clear();
	}
}
