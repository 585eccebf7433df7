package cz.dorvezo.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.Instance;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A wrapper around hardware microphone and speaker.
 */
public class VoiceUnit {

	/**
	 * Selected audio implementation.
	 */
	public static Implementation implementation;

	static final String TAG = "VoiceUnit";

	private static boolean sProximity;
	static PowerManager.WakeLock sWakeLock;

	static AudioManager sAudioManager;
	static Vibrator sVibrator;
	/**
	 * new Handler() binds to the Looper of the thread that first loads this class, and fails if
	 * that thread has none. Delayed speakerphone checks run there.
	 */
	static Handler sHandler = new Handler();
	static volatile boolean sActive;
	static TelephonyManager sTelephonyManager;

	static volatile boolean sMicrophoneSilent;
	static volatile boolean sSpeakerSilent;
	static volatile boolean sWantSilence;

	static Context sContext;

	static volatile int sSampleRate;
	static volatile int sFrameSize;
	static final int FRAME_LENGTH = 20; // ms

	static AudioRoute sRoute;

	static Thread sRecorderThread;
	static final int AUDIO_FORMAT = android.media.AudioFormat.ENCODING_PCM_16BIT;
	static final int CHANNEL_CONFIGURATION = android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO;

	public static enum Implementation {
		Java, OpenSL
	}

	/**
	 * The buffer size has to be big enough to avoid buffer underruns due to
	 * scheduling time. This is no concern of the recorder since it is driven
	 * from the playback thread.
	 */
	static int getPlaybackBufferSize(int sampleRate) {
		// For an unsupported rate getMinBufferSize returns a negative error code, which is passed
		// on unchanged.
		return AudioTrack.getMinBufferSize(sampleRate,
				CHANNEL_CONFIGURATION, AUDIO_FORMAT);
	}

	/**
	 * The buffer should be several times bigger than a frame to ensure glitch
	 * resistance. But to keep the latency low, it should not be too much more
	 * than 2x the frame size.
	 */
	static int getRecorderBufferSize(int sampleRate) {
		return 2 * AudioRecord.getMinBufferSize(sampleRate,
				CHANNEL_CONFIGURATION, AUDIO_FORMAT);
	}

	/**
	 * Estimates the number of samples it takes for a given sample to go from
	 * recv to send. In practice this number is not reliable, so an application
	 * that wants to cancel the speaker-microphone echo properly has to compute
	 * the cancellation delay itself.
	 */
	public static int getPlaybackToRecorderDelayInSamples(int sampleRate) {
		int playbackBufferSize = getPlaybackBufferSize(sampleRate);
		int recorderBufferSize = getRecorderBufferSize(sampleRate);
		// Mean of the two sizes: for example, 2048 and 4096 give 3072.
		return (playbackBufferSize + recorderBufferSize) / 2;
	}

	/**
	 * Returns the last value set by setProximity.
	 */
	public static boolean isProximity() {
		return sProximity;
	}

	public static void setProximity(boolean value) {
		sProximity = value;
	}

	/**
	 * The isHeld checks keep acquire and release paired, so repeated calls with the same value
	 * have no further effect.
	 */
	public static void setPowerLock(boolean value) {
		if (value) {
			if (!sWakeLock.isHeld()) {
				sWakeLock.acquire();
			}

		} else {
			if (sWakeLock.isHeld()) {
				sWakeLock.release();
			}

		}
	}

	public static int getSampleRate() {
		return sSampleRate;
	}

	/**
	 * Sets the sample rate and recomputes the frame size.
	 */
	public static void setSampleRate(int sampleRate) {
		sSampleRate = sampleRate;
		// 20 ms frames: 8000 Hz gives 160 samples, 16000 Hz gives 320.
		sFrameSize = sSampleRate * FRAME_LENGTH / 1000;
	}

	// -----------------------------------------------------------------------------------------
	// Vibration
	//
	private static final long[] VIBRATION = { 0, 1000, 1000 };

	// -----------------------------------------------------------------------------------------
	// Routing
	//

	public native static void onRouteChanged(AudioRoute route);

	public static AudioRoute getDesiredRoute() {
		// The first call caches the device's current route. After that, this reflects the last
		// setRoute, not the hardware.
		if (sRoute == null)
			sRoute = getRoute();
		return sRoute;
	}

	/**
	 * Returns the route currently active on the device.
	 */
	public static AudioRoute getRoute() {
		return BluetoothSCO.isConnected() ? AudioRoute.BluetoothSCO
				: sAudioManager.isSpeakerphoneOn() ? AudioRoute.Speaker
						: AudioRoute.Receiver;
	}

	private static void trySetBluetooth(boolean value) {
		// Below API level 8 this does nothing, so route changes there only toggle the speaker.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO)
			return;

		if (value) {
			if (BluetoothSCO.isAvailable())
				BluetoothSCO.start();
		} else {
			BluetoothSCO.stop();
		}
	}

	public static void setSpeakerphone(boolean value) {
		sAudioManager.setSpeakerphoneOn(value);

		// After 500 ms, re-applies the speaker state that the desired route calls for. This
		// overrides any change made in between. The speaker is only turned off while SCO is not
		// connected.
		sHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AudioRoute desired = getDesiredRoute();
				if (desired == AudioRoute.Speaker)
					sAudioManager.setSpeakerphoneOn(true);
				else if (!BluetoothSCO.isConnected()) {
					sAudioManager.setSpeakerphoneOn(false);
				}
			}
		}, 500);
	}

	/**
	 * Switches the running call to the supplied route.
	 */
	public static void setRoute(AudioRoute value) {
		// Compared against the desired route. Before any setRoute, that is the device route, so
		// asking for the current route does nothing and onRouteChanged is not called.
		if (value == getDesiredRoute())
			return;

		Log.d(TAG, "Switching route to " + value.toString());
		// Set before setSpeakerphone so that its delayed check sees the new route.
		sRoute = value;

		switch (value) {
		case Receiver:
			trySetBluetooth(false);
			setSpeakerphone(false);
			onRouteChanged(AudioRoute.Receiver);
			break;

		case Speaker:
			trySetBluetooth(false);
			setSpeakerphone(true);
			onRouteChanged(AudioRoute.Speaker);
			break;

		case BluetoothSCO:
			// Speaker goes off before SCO starts. The other routes stop SCO first. The native side
			// is told Receiver for Bluetooth.
			setSpeakerphone(false);
			trySetBluetooth(true);
			onRouteChanged(AudioRoute.Receiver);
			break;
		}
	}

	/**
	 * Checks if bluetooth SCO can be used at all.
	 */
	public static boolean canUseBluetoothSCO() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO)
			return false;
		return BluetoothSCO.isAvailable();
	}

	/**
	 * Returns a list of all routes supported by the hardware device. If a
	 * bluetooth headset is connected or disconnected, this method returns a
	 * different list of available audio routes.
	 */
	public static AudioRoute[] getAvailableRoutes() {
		ArrayList<AudioRoute> ret = new ArrayList<AudioRoute>();
		ret.add(AudioRoute.Receiver);
		ret.add(AudioRoute.Speaker);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO
				&& BluetoothSCO.isHeadsetConnected())
			ret.add(AudioRoute.BluetoothSCO);

		return ret.toArray(new AudioRoute[0]);
	}

	// -----------------------------------------------------------------------------------------
	// Ringer
	//
	public static boolean isRingerMuted() {
		// Vibrate and silent modes both count as muted.
		return sAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
	}

	public static boolean shouldRingerVibrate() {
		return sAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
	}

	// -----------------------------------------------------------------------------------------
	// Call mode
	//
	private static int sCallMode;

	private static void setMode(int value) {
		// The two conditions exclude each other: ringtone forces the speaker, and any other mode
		// uses the route stored in Instance.Audio.
		if (value == AudioManager.MODE_RINGTONE)
			setRoute(AudioRoute.Speaker);

		if (value != AudioManager.MODE_RINGTONE)
			setRoute(Instance.Audio.getAudioRoute());
	}

	private static void setCallMode() {
		setMode(sCallMode);
	}

	// -----------------------------------------------------------------------------------------
	// Volume control
	//
	public static int getMaxVolume() {
		return sAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}

	public static int getVolume() {
		return sAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	}

	public static void setVolume(int value) {
		// Flags 0 changes volume without UI, unlike volumeUp and volumeDown.
		sAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, value, 0);
		if (sPlaybackThread != null)
			sPlaybackThread.syncPlaybackVolume();
	}

	public static void volumeUp(int stream) {
		sAudioManager.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE,
				AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		if (sPlaybackThread != null)
			sPlaybackThread.syncPlaybackVolume();
	}

	public static void volumeDown(int stream) {
		sAudioManager.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		if (sPlaybackThread != null)
			sPlaybackThread.syncPlaybackVolume();
	}

	// -----------------------------------------------------------------------------------------
	// Threads
	//
	private static PlaybackThread sPlaybackThread;

	public static void start() {
		Log.d(TAG, "Starting, current route is " + getRoute().toString()
				+ ", desired is " + getDesiredRoute().toString() + "...");

		sWantSilence = false;
		// Both sides start out silent, so a silence() call before the threads report runs its
		// callback at once.
		sMicrophoneSilent = true;
		sSpeakerSilent = true;

		sActive = true;
		// Created on the caller's thread, so silence callbacks run there.
		// oneThreadSwitchedToSilence must not be called before start().
		sOnSilenceFinishedHandler = new Handler();

		if (hasPlaybackMode()) {
			sPlaybackThread = new PlaybackThread();
		}
		if (hasRecorderMode()) {
			sRecorderThread = new RecorderThread();
		}

		// The playback thread starts the recorder once its track is set up; without playback the
		// recorder is started here.
		if (sPlaybackThread != null) {
			sPlaybackThread.start();
		} else if (sRecorderThread != null) {
			sRecorderThread.start();
		}

		Log.d(TAG, "VoiceUnit started");
	}

	/**
	 * Sets sActive to false, waits for the playback and recorder threads to
	 * finish and stops bluetooth SCO.
	 */
	public static void stop() {
		Log.d(TAG, "Stopping...");
		// Cleared before joining so that the threads can see it and return. join blocks until they
		// do.
		sActive = false;

		try {
			if (sPlaybackThread != null) {
				sPlaybackThread.join();
				sPlaybackThread = null;
			}

			if (sRecorderThread != null) {
				sRecorderThread.join();
				sRecorderThread = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		trySetBluetooth(false);
		Log.d(TAG, "VoiceUnit stopped");
	}

	/**
	 * Starts vibration.
	 */
	public static void vibrate() {
		// When the ringer should not vibrate, sVibrator stays null, so isVibrating reports false.
		if (!shouldRingerVibrate())
			return;
		sVibrator = (Vibrator) sContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Pattern: no delay, 1 s on, 1 s off. Repeat index 0 loops it until stopVibrate.
		sVibrator.vibrate(VIBRATION, 0);
	}

	public static boolean isVibrating() {
		return sVibrator != null;
	}

	/**
	 * Stops current vibration.
	 */
	public static void stopVibrate() {
		if (sVibrator != null) {
			sVibrator.cancel();
			sVibrator = null;
		}
	}

	/**
	 * Initializes the audio unit - call this method when the application
	 * starts.
	 */
	public static void init(Context context) {
		sContext = context;

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "VoiceUnit");

		sAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Resets mode and mute at startup so that a previous session's state does not carry over.
		sAudioManager.setMode(AudioManager.MODE_NORMAL);
		sAudioManager.setMicrophoneMute(false);
		sTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// The field is static, so the argument to getInt is ignored. If the field is absent,
			// the catch falls back to MODE_IN_CALL.
			Field f = AudioManager.class.getField("MODE_IN_COMMUNICATION");
			sCallMode = f.getInt(AudioManager.class);
			AndroidUtil.log(TAG, "Detected call mode: MODE_IN_COMMUNICATION");
		} catch (Throwable e) {
			sCallMode = AudioManager.MODE_IN_CALL;
			AndroidUtil.log(TAG, "Detected call mode: MODE_IN_CALL");
		}
	}

	private static Runnable sOnSilenceFinished = null;

	/**
	 * Runs onFinished right away if both microphone and speaker are silent,
	 * otherwise asks the audio threads to go silent and remembers onFinished
	 * for later.
	 */
	public static void silence(Runnable onFinished) {
		// When already silent, onFinished runs synchronously on the caller's thread. Otherwise
		// only the latest callback is kept, and an earlier pending one is replaced.
		if (sMicrophoneSilent && sSpeakerSilent) {
			onFinished.run();
		} else {
			sOnSilenceFinished = onFinished;
			sWantSilence = true;
		}
	}

	private static Handler sOnSilenceFinishedHandler;

	public static void oneThreadSwitchedToSilence() {
		sOnSilenceFinishedHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs only once both sides are silent. The callback is cleared before it runs, so
				// a later notification with both silent does not run it again.
				if (sSpeakerSilent && sMicrophoneSilent
						&& sOnSilenceFinished != null) {
					Runnable onFinished = sOnSilenceFinished;
					sOnSilenceFinished = null;
					onFinished.run();
				}
			}
		});
	}

	/**
	 * Cancels the silence signal, allowing the threads to run after
	 * silence/stop have been called and have not yet finished the ongoing
	 * activity.
	 */
	public static void restore() {
		// Only withdraws the request. The silent flags are left as they are.
		sWantSilence = false;
	}

	static native void recv(int sampleRate, short[] frame);
	static native void send(int sampleRate, short[] frame);
	private native static boolean hasPlaybackMode();
	private native static boolean hasRecorderMode();
	public native static boolean isActive();

	// -----------------------------------------------------------------------------------------
	// Flow control
	//
	private static ConcurrentLinkedQueue<short[]> sFramePool = new ConcurrentLinkedQueue<short[]>();
}
