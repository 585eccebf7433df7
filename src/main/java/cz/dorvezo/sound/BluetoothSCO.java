/*
 * Tracks the Bluetooth SCO audio link in static state shared by the public API and the broadcast
 * Receiver. isAvailable runs a one-time platform check and caches the result; when SCO is usable
 * off-call, that check also schedules start after 100 ms. start and stop use the running flag so
 * startBluetoothSco and stopBluetoothSco are issued once per transition. Receiver, once registered
 * by init, turns SCO, ACL and adapter broadcasts into the connected and present flags, route
 * reports to VoiceUnit, and delayed SCO retries when a headset appears.
 */
package cz.dorvezo.sound;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.AudioRoute;

/**
 * Bluetooth SCO audio management and logic
 */
public class BluetoothSCO {
	public static final String TAG = "Bluetooth SCO";
	private static BluetoothAdapter adapter;
	/**
	 * Null until isAvailable first runs; after that it holds the cached answer, so the check and
	 * its scheduled start happen only once.
	 */
	private static Boolean available;

	/**
	 * active is the last request made through start or stop; running is true from a
	 * startBluetoothSco call until the matching stop; connected follows the SCO audio broadcasts;
	 * present means a headset of a supported class is known to be attached.
	 */
	private static volatile boolean active = false;
	private static volatile boolean running = false;
	private static volatile boolean connected = false;
	private static volatile boolean present = false;

	/**
	 * ACL events count as a headset arriving or leaving only when the device class equals one of
	 * these.
	 */
	private static int[] supportedClasses = {
		BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO,
		BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE,
		BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET,
		};

	/**
	 * Returns false without a default adapter or without off-call SCO support; in the usable case
	 * it also posts start 100 ms later, so a successful check begins bringing up the link.
	 */
	private static boolean getAvailable() {
		BluetoothAdapter bluetoothAdapter = getAdapter();
		if (bluetoothAdapter == null) {
			AndroidUtil.log(TAG, "No Bluetooth adapter");
			return false;
		} else {
			if (VoiceUnit.sAudioManager.isBluetoothScoAvailableOffCall()) {
				VoiceUnit.sHandler.postDelayed(new Runnable() {
					@Override public void run() {
						start();
					}

				}, 100);
				AndroidUtil.log(TAG, "Ready to be used");
				return true;
			} else {
				AndroidUtil.log(TAG, "Not supported by platform");
				return false;
			}
		}
	}

	public static boolean isAvailable() {
		if (available == null) {
			available = new Boolean(getAvailable());
		}
		return available.booleanValue();
	}

	public static boolean isActive() {
		return active;
	}

	public static boolean isConnected() {
		return connected;
	}

	/**
	 * Goes through isAvailable, so the first query may trigger the one-time check and its delayed
	 * start; without adapter or platform support the answer is always false.
	 */
	public static boolean isHeadsetConnected() {
		if (!isAvailable()) return false;
		return present;
	}

	/**
	 * Start the bluetooth audio
	 * NOTE: this may takes some time -- use isConnected() to detect
	 * successful start
	 */
	public static void start() {
		// The request is recorded on every call, while the running guard keeps repeated calls from
		// issuing startBluetoothSco again.
		active = true;
		if (!running) {
			running = true;
			AndroidUtil.log(TAG, "Starting");
			VoiceUnit.sAudioManager.startBluetoothSco();
		}
	}

	public static void stop() {
		active = false;
		if (running) {
			AndroidUtil.log(TAG, "Stopping");
			running = false;
			VoiceUnit.sAudioManager.stopBluetoothSco();
		}
	}

	public static BluetoothAdapter getAdapter() {
		if (adapter == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
		}
		return adapter;
	}

	/**
	 * Implementation of the Bluetooth SCO state receiver
	 */
	public static class Receiver extends BroadcastReceiver {
		/**
		 * Register the receiver to the application context
		 * @param context application context
		 */
		public static void init(Context context) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			context.registerReceiver(new Receiver(), filter);
		}

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
				// A missing state extra yields -1, which matches no case; other states such as
				// connecting are ignored as well.
				switch (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
					case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
						disconnect();
						break;
					case AudioManager.SCO_AUDIO_STATE_ERROR:
						disconnect();
						break;
					case AudioManager.SCO_AUDIO_STATE_CONNECTED:
						// Audio flowing proves a headset is there, so present is set even if no
						// ACL event was seen.
						connected = true;
						present = true;
						VoiceUnit.onRouteChanged(AudioRoute.BluetoothSCO);

						// preemptively stop the bluetooth
						if (VoiceUnit.getDesiredRoute() != AudioRoute.BluetoothSCO) {
							// An SCO link that came up while another route is wanted, for instance
							// from the delayed start in getAvailable, is released right after
							// being reported.
							stop();
						}
						break;
					}
			} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				final int deviceClass = device.getBluetoothClass().getDeviceClass();
				for (int supportedClass : supportedClasses) {
					if (deviceClass == supportedClass) {
						AndroidUtil.log(TAG, "New headset connected");
						present = true;
						switch (VoiceUnit.getDesiredRoute()) {
							// For any other desired route the headset is only marked present and
							// no SCO is attempted.
							case BluetoothSCO:
							case Receiver:
								// The SCO link may not come up right after
								// the headset connects, so it is started
								// after a short delay and then retried twice
								// if it is still not connected.
								VoiceUnit.sHandler.postDelayed(new Runnable() {
									@Override public void run() {
										switch (VoiceUnit.getDesiredRoute()) {
											case BluetoothSCO:
												// we might want the SCO again
												start();

												break;
											case Receiver:
												// we might want to switch
												// from the speaker
												VoiceUnit.setRoute(AudioRoute.BluetoothSCO);

												break;
										}
									}

								}, 100);
								VoiceUnit.sHandler.postDelayed(new Runnable() {
									@Override public void run() {
										if (!connected && running
												&& VoiceUnit.getDesiredRoute() == AudioRoute.BluetoothSCO) {
											// looks like still nothing; restart the SCO
											AndroidUtil.log(TAG, "Still not running, trying once more");
											// Calls AudioManager directly rather than start,
											// because running is still true and its guard would
											// skip the request.
											VoiceUnit.sAudioManager.stopBluetoothSco();
											VoiceUnit.sAudioManager.startBluetoothSco();
										}
									}

								}, 750);
								VoiceUnit.sHandler.postDelayed(new Runnable() {
									@Override public void run() {
										if (!connected && running
												&& VoiceUnit.getDesiredRoute() == AudioRoute.BluetoothSCO) {
											// just another attempt
											AndroidUtil.log(TAG, "Still not running, trying for the last time");
											VoiceUnit.sAudioManager.stopBluetoothSco();
											VoiceUnit.sAudioManager.startBluetoothSco();
										}
									}

								}, 1500);

						}
						return;
					}
				}
			} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				final int deviceClass = device.getBluetoothClass().getDeviceClass();
				for (int supportedClass : supportedClasses) {
					if (deviceClass == supportedClass) {
						AndroidUtil.log(TAG, "Headset disconnected");
						present = false;
						// TODO: does headset get disconnected also when power is cut?
						disconnect();
					}
				}
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Only the switch to off is handled; a missing extra gives 0, which matches no
				// case.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						AndroidUtil.log(TAG, "Bluetooth disabled");
						present = false;
						disconnect();
						break;
				}
			} else {
				AndroidUtil.log(TAG, "Unknown action " + action);
			}
		}

		/**
		 * Shared teardown for SCO loss, headset departure and adapter shutdown: clears connected,
		 * releases SCO if a start is outstanding while leaving active unchanged, then reports the
		 * fallback route.
		 */
		private static void disconnect() {
			connected = false;
			if (running) {
				running = false;
				VoiceUnit.sAudioManager.stopBluetoothSco();
			}
			// the route will be set just as the BT disconnects from Java
			// perspective, but the VoiceUnit still needs some
			// time to recover from the change
			if (VoiceUnit.getDesiredRoute() == AudioRoute.Speaker) {
				VoiceUnit.sHandler.postDelayed(new Runnable() {
					@Override public void run() {
						VoiceUnit.setSpeakerphone(true);
						VoiceUnit.onRouteChanged(AudioRoute.Speaker);
					}
				}, 100);
			} else {
				VoiceUnit.onRouteChanged(AudioRoute.Receiver);
			}

		}
	}
}
