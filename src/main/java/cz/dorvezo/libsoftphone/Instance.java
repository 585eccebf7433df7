/*
 * Static Java face of the native core. The static initializer loads the native library when the
 * class is first used, and init stores the application context for Java code such as
 * SeekableResourceStream. Every other member is a native static, grouped by service in nested
 * classes that keep no Java state. Calls are addressed by callId strings, and notifications come
 * back through the Observer given to setObserver.
 */
package cz.dorvezo.libsoftphone;

import android.content.Context;

/**
 * Base entry point for the Softphone core: calls, audio, options and the log.
 */
public class Instance
{
	static
	{
		// Before the first native call; the nested System and Settings hide java.lang.System and the app's Settings.
		java.lang.System.loadLibrary(cz.dorvezo.settings.Settings.library);
	}

	/** Application context, set by init(Context). */
	public static Context context;

	/**
	 * Init Instance different interfaces and services that use it
	 */
	public static void init(Context context)
	{
		// The application context is kept instead of the given one, so the static field does not
		// hold on to an activity. Init must run before anything reads Instance.context.
		Instance.context = context.getApplicationContext();
	}

	/** @param observer receiver of the base notifications. */
	public native static void setObserver(Observer observer);

	/** @return an id that stays the same for this installation. */
	public native static String getUniqueId();


	///////////////////////////////////////////////////////////////////////////////


	/**
	 * System interface, allowing access to low-level core services.
	 */
	public static class System
	{
		/**
		 * The two calls below report the moves between foreground and background.
		 */
		public native static boolean applicationIsInBackground();

		/** The application is coming back to the foreground. */
		public native static void applicationWillEnterForeground();

		/** The application went to the background. */
		public native static void applicationDidEnterBackground();

		/** @return the CPU type the core was built for, e.g. "armeabi-v7a-neon". */
		public native static String getCpuVersion();
	}


	///////////////////////////////////////////////////////////////////////////////


	/** Calling services. */
	public static class Calls
	{
		///////////////////////////////////////////////////////////////////////////////
		//
		// State and Control
		//
		///////////////////////////////////////////////////////////////////////////////


		public native static CallState getCallState(String callId);

		/** Hangs up the call if it is still live and removes it from the call repository. */
		public native static void close(String callId);

		public native static void answerIncomingCall(String callId);

		public native static void rejectIncomingCall(String callId);

		/** Stops ringing locally; the call can still be answered or rejected. */
		public native static void ignoreIncomingCall(String callId);

		/** Tells the core that the user is being shown the ringing call. */
		public native static void notifyIncomingRinging(String callId);

		/** @param hold true to put the call on hold, false to resume it. */
		public native static void hold(String callId, boolean hold);

		/**
		 * Read again after Observer.onCallHoldStateChanged for the same callId.
		 */
		public native static HoldStates getHoldStates(String callId);

		/** Moves the call out of its group into a new group of its own. */
		public native static void splitCall(String callId);


		///////////////////////////////////////////////////////////////////////////////
		//
		// Information
		//
		///////////////////////////////////////////////////////////////////////////////


		/** @return the remote party of the call. */
		public native static Contact getContact(String callId);

		public native static Call.Statistics getStatistics(String callId);

		public native static NatTraversalStatus getNatTraversalStatus(String callId);

		/** @return display name of the codec in use. */
		public native static String getCodecString(String callId);

		/** @return the rate of the call, may be null. */
		public native static CallRate.Record getCallRate(String callId);


		///////////////////////////////////////////////////////////////////////////////
		//
		// DTMF
		//
		///////////////////////////////////////////////////////////////////////////////


		/** @return the DTMF digits sent in the call so far, "" if none. */
		public native static String getDTMFDigits(String callId);

		/**
		 * Empties what getDTMFDigits returns for this call.
		 */
		public native static void clearDTMFDigits(String callId);


		///////////////////////////////////////////////////////////////////////////////
		//
		// Simulated Microphone
		//
		///////////////////////////////////////////////////////////////////////////////


		/**
		 * Sends the given raw resource to the calls instead of the microphone.
		 * Pair it with stopSimulatedMicrophone.
		 */
		public native static void startSimulatedMicrophone(int rawResourceId);

		/**
		 * Tells whether the raw resource set by startSimulatedMicrophone is in use, i.e. between
		 * that call and stopSimulatedMicrophone.
		 */
		public native static boolean isSimulatedMicrophone();

		public native static void stopSimulatedMicrophone();
	}


	///////////////////////////////////////////////////////////////////////////////


	/** Registration services. */
	public static class Registration
	{
		/** Tells the core which network is now in use. */
		public native static void networkParametersChanged(Network network);
	}


	///////////////////////////////////////////////////////////////////////////////


	/** Audio routing, mute and DTMF tones. */
	public static class Audio
	{
		public native static void setMute(boolean mute);

		/**
		 * Reports the flag last set with setMute.
		 */
		public native static boolean isMute();

		/**
		 * Read after Observer.onAudioRouteChanged to learn the new route.
		 */
		public native static AudioRoute getAudioRoute();

		public native static void setAudioRoute(AudioRoute route);

		/** @return names of the available routes separated by commas, e.g. "Receiver,Speaker". */
		public native static String getAvailableAudioRoutes();

		/**
		 * Starts playing a DTMF tone. Pair it with dtmfOff.
		 * @param inCall true to also send the digit to the current call.
		 */
		public native static void dtmfOn(byte digit, boolean inCall);

		/**
		 * Ends the tone started by dtmfOn; each dtmfOn needs one of these.
		 */
		public native static void dtmfOff();
	}


	///////////////////////////////////////////////////////////////////////////////


	/** Core options, stored as strings. */
	public static class Settings
	{
		public native static String getOptionValue(String key);

		/**
		 * Changed values are applied and saved by triggerSettingsChanged, so set every changed key
		 * first and then trigger once.
		 */
		public native static void setOptionValue(String key, String value);

		/** Applies and saves the changed options. */
		public native static void triggerSettingsChanged();
	}


	///////////////////////////////////////////////////////////////////////////////


	/** SIP traffic log. */
	public static class Log
	{
		/**
		 * The SIP traffic log gathered so far, as one string.
		 */
		public native static String getLog();

		public native static void clearLog();
	}


	///////////////////////////////////////////////////////////////////////////////
}
