package cz.dorvezo.host;

import cz.dorvezo.libsoftphoneEx.ObserverEx;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphoneEx.InstanceEx}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. It keeps the observer of the engine's extended callbacks.
 */
@Implements(cz.dorvezo.libsoftphoneEx.InstanceEx.class)
public class ShadowInstanceEx
{
	/** Receiver of the engine's extended callbacks; call it through {@link Engine#post}. */
	public static ObserverEx observer;

	@Implementation
	protected static void setObserver(ObserverEx o)
	{
		observer = o;
	}

	@Resetter
	public static void reset()
	{
		observer = null;
	}
}
