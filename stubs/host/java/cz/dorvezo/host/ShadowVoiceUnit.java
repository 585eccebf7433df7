package cz.dorvezo.host;

import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.sound.BluetoothSCO;
import cz.dorvezo.sound.VoiceUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.sound.VoiceUnit}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. The audio unit reports the route it switched to; the engine takes it as the
 * route in use. No audio flows here, so the sample natives have no stand-in; the engine asks for playback and recording
 * as a test sets them (neither unless it does).
 */
@Implements(cz.dorvezo.sound.VoiceUnit.class)
public class ShadowVoiceUnit
{
	public static boolean playback, recorder;

	@Implementation
	protected static boolean hasPlaybackMode()
	{
		return playback;
	}

	@Implementation
	protected static boolean hasRecorderMode()
	{
		return recorder;
	}

	@Implementation
	protected static void onRouteChanged(AudioRoute route)
	{
		ShadowInstanceAudio.routeChanged(route);
	}

	/** Each test is a new process: the audio unit and the Bluetooth state start anew with the engine. */
	@Resetter
	public static void reset()
	{
		ReflectionHelpers.setStaticField(VoiceUnit.class, "sRoute", null);
		ReflectionHelpers.setStaticField(VoiceUnit.class, "sProximity", false);
		ReflectionHelpers.setStaticField(VoiceUnit.class, "sVibrator", null);
		playback = recorder = false;
		ReflectionHelpers.setStaticField(BluetoothSCO.class, "adapter", null);
		ReflectionHelpers.setStaticField(BluetoothSCO.class, "available", null);
		for (String flag : new String[] { "active", "running", "connected", "present" })
			ReflectionHelpers.setStaticField(BluetoothSCO.class, flag, false);
	}
}
