package cz.dorvezo.host;

import cz.dorvezo.libsoftphone.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphone.Instance.Registration}: the engine can't be had here,
 * so this Robolectric shadow does its work in Java. It remembers the network the app reported; with none, accounts
 * don't register.
 */
@Implements(cz.dorvezo.libsoftphone.Instance.Registration.class)
public class ShadowInstanceRegistration
{
	/** The network the app reported last; null before the first report. */
	public static Network network;

	@Implementation
	protected static void networkParametersChanged(Network n)
	{
		network = n;
	}

	@Resetter
	public static void reset()
	{
		network = null;
	}
}
