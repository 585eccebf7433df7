package cz.dorvezo.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphone.Instance.Log}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. The engine's log is text in memory; the engine's other parts append to it.
 */
@Implements(cz.dorvezo.libsoftphone.Instance.Log.class)
public class ShadowInstanceLog
{
	private static final StringBuilder sLog = new StringBuilder();

	public static synchronized void append(String text)
	{
		sLog.append(text);
	}

	/** An event of the engine's SIP traffic (registration, calls): a line of the log while the option sipTrafficLogging is on. */
	static void traffic(String line)
	{
		if ("on".equals(ShadowInstanceSettings.getOptionValue("sipTrafficLogging")))
			append(line + "\n");
	}

	@Implementation
	protected static synchronized String getLog()
	{
		return sLog.toString();
	}

	@Implementation
	protected static synchronized void clearLog()
	{
		sLog.setLength(0);
	}

	@Resetter
	public static synchronized void reset()
	{
		sLog.setLength(0);
	}
}
