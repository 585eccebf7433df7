package cz.dorvezo.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphone.Instance.System}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. It remembers whether the app is in the background.
 */
@Implements(cz.dorvezo.libsoftphone.Instance.System.class)
public class ShadowInstanceSystem
{
	private static boolean sBackground;
	/** The CPU build the engine reports; a test may make the phone a slow one. */
	public static String cpuVersion = "armeabi-v7a-neon";

	@Implementation
	protected static boolean applicationIsInBackground()
	{
		return sBackground;
	}

	@Implementation
	protected static void applicationWillEnterForeground()
	{
		sBackground = false;
	}

	@Implementation
	protected static void applicationDidEnterBackground()
	{
		sBackground = true;
	}

	/** The stand-in is the same on every host; unless a test says otherwise it reports a CPU build the app knows as a fast one. */
	@Implementation
	protected static String getCpuVersion()
	{
		return cpuVersion;
	}

	@Resetter
	public static void reset()
	{
		sBackground = false;
		cpuVersion = "armeabi-v7a-neon";
	}
}
