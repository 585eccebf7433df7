/*
 * Reacts to phone-state broadcasts while the softphone runs. When a cellular call is active, SIP
 * calls are held or fed simulated audio according to a library option; once the phone is idle
 * again, a running simulated microphone is stopped.
 */
package cz.dorvezo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.preferences.Constants;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;

public class IncomingGSMCallReceiver extends BroadcastReceiver {
	
	private void setAllSIPCallsToOnHold() {
		String option = Instance.Settings.getOptionValue(Constants.GSM_CALL_INTERRUPTION_BEHAVIOR);
		// HOLD clears the active call group and MUSIC feeds the configured resource as microphone
		// input; any other value leaves calls untouched.
		if (option.equals(Constants.HOLD)) {
			Softphone.Calls.setActiveGroup("");
		} else if (option.equals(Constants.MUSIC)) {
			Softphone.Calls.startSimulatedMicrophone(Settings.simulatedMicrophoneResource);
		}
	}
	
	private void makeSIPCallPossible() {
		if (Softphone.Calls.isSimulatedMicrophone()) {
			Softphone.Calls.stopSimulatedMicrophone();
		}
	}
	
	public static boolean isGSMCall() {
		try {
			TelephonyManager telephonyManager =
				(TelephonyManager)SoftphoneApplication.sInstance.getSystemService(Context.TELEPHONY_SERVICE);
			// Any non-idle state, ringing or off-hook, counts as a call; a failure such as a
			// missing application instance reports no call.
			return (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
		} catch (Exception e) { 
			return false;
		}
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {

		if (SoftphoneApplication.running()) {
			String action = intent.getAction();
			if (action != null && action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				if (!isGSMCall()) {
					makeSIPCallPossible();
					JNI.log3("IncomingGSMCallReceiver: " + "CALL_STATE_IDLE");
				} else {
					setAllSIPCallsToOnHold();
					JNI.log3("IncomingGSMCallReceiver: " + "CALL_STATE != CALL_STATE_IDLE");
				}
			}
		}
	}
}
