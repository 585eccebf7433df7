package cz.dorvezo.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphone2.Instance2.System}: the engine can't be had here, so
 * this Robolectric shadow does its work in Java.
 */
@Implements(cz.dorvezo.libsoftphone2.Instance2.System.class)
public class ShadowInstance2System
{
	@Implementation
	protected static void savePersistentData()
	{
		ShadowInstanceSettings.save();
		ShadowInstance2Registration.save();
		ShadowInstance2Ringtones.save();
	}
}
