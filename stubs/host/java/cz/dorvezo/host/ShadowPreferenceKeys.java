package cz.dorvezo.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.jni.PreferenceKeys}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. The boosts (-7..+8, 0 until set) are options of the engine's option store
 * ({@link ShadowInstanceSettings}), kept with the others.
 */
@Implements(cz.dorvezo.jni.PreferenceKeys.class)
public class ShadowPreferenceKeys
{
	private static int get(String option)
	{
		String value = ShadowInstanceSettings.getOptionValue(option);
		return value == null ? 0 : Integer.parseInt(value);
	}

	@Implementation
	protected static int getVolumeBoostMicrophone()
	{
		return get("volumeBoostMicrophone");
	}

	@Implementation
	protected static int getVolumeBoostPlayback()
	{
		return get("volumeBoostPlayback");
	}

	@Implementation
	protected static void setVolumeBoostPlayback(int value)
	{
		ShadowInstanceSettings.setOptionValue("volumeBoostPlayback", Integer.toString(value));
	}

	@Implementation
	protected static void setVolumeBoostMicrophone(int value)
	{
		ShadowInstanceSettings.setOptionValue("volumeBoostMicrophone", Integer.toString(value));
	}
}
