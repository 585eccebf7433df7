package cz.dorvezo.host;

import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.sound.BluetoothSCO;
import cz.dorvezo.sound.VoiceUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphone.Instance.Audio}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. Routes go through the app's own {@link VoiceUnit} and {@link BluetoothSCO}, as
 * the engine drives them: the routes available are those the device offers, and the route in use is the one VoiceUnit
 * reports back (ShadowVoiceUnit.onRouteChanged). It keeps mute and the DTMF tone playing; a tone sent in a call adds its
 * digit to the established calls of the active group.
 */
@Implements(cz.dorvezo.libsoftphone.Instance.Audio.class)
public class ShadowInstanceAudio
{
	private static AudioRoute sRoute = AudioRoute.Receiver;
	private static boolean sMute;
	private static int sTone = -1;

	/** Engine init: the audio unit and the Bluetooth headset receiver start with the engine. */
	static void init()
	{
		VoiceUnit.init(Instance.context);
		BluetoothSCO.Receiver.init(Instance.context);
	}

	/** The audio unit reports the route now in use. */
	static void routeChanged(AudioRoute route)
	{
		sRoute = route;
		updateProximity();
		Engine.post(() -> {
			Observer o = ShadowInstance.observer;
			if (o != null)
				o.onAudioRouteChanged();
		});
	}

	/** The proximity sensor counts while a call is established and heard at the ear. */
	static void updateProximity()
	{
		boolean established = false;
		for (List<String> calls : ShadowInstanceCalls.sGroups.values())
		{
			for (String callId : calls)
				established |= ShadowInstanceCalls.call(callId).state == CallState.Established;
		}
		VoiceUnit.setProximity(established && sRoute != AudioRoute.Speaker);
	}

	/** @return the DTMF digit whose tone is playing, -1 while none is */
	public static int tone()
	{
		return sTone;
	}

	@Implementation
	protected static void setMute(boolean mute)
	{
		sMute = mute;
	}

	@Implementation
	protected static boolean isMute()
	{
		return sMute;
	}

	@Implementation
	protected static AudioRoute getAudioRoute()
	{
		return sRoute;
	}

	@Implementation
	protected static void setAudioRoute(AudioRoute route)
	{
		VoiceUnit.setRoute(route);
	}

	@Implementation
	protected static String getAvailableAudioRoutes()
	{
		StringBuilder routes = new StringBuilder();
		for (AudioRoute route : VoiceUnit.getAvailableRoutes())
			routes.append(routes.length() == 0 ? "" : ",").append(route.name());
		return routes.toString();
	}

	@Implementation
	protected static void dtmfOn(byte digit, boolean inCall)
	{
		sTone = digit;
		if (!inCall)
			return;
		List<String> calls = ShadowInstanceCalls.sGroups.get(ShadowInstanceCalls.sActiveGroup);
		if (calls == null)
			return;
		for (String callId : calls)
		{
			ShadowInstanceCalls.EngineCall c = ShadowInstanceCalls.call(callId);
			if (c.state == CallState.Established)
			{
				c.dtmf.append((char) digit);
				ShadowInstanceCalls.reportState(c);
			}
		}
	}

	@Implementation
	protected static void dtmfOff()
	{
		sTone = -1;
	}

	@Resetter
	public static void reset()
	{
		sRoute = AudioRoute.Receiver;
		sMute = false;
		sTone = -1;
	}
}
