/*
 * Drives the Preferences screens and the phone's system events under Robolectric, then checks what
 * reaches the engine's stored options, the registration state and the call state. Most tests save
 * an account and start the app through preferences(), open a sub-screen by tapping its row, change
 * widgets and press Back, and only then read the options. System events are faked by setting
 * shadow state, sending the matching broadcast and running the main looper, so receivers have
 * acted before anything is asserted. Static build switches that a test changes are put back after
 * every test.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import cz.dorvezo.host.ShadowInstance2Registration;
import cz.dorvezo.host.ShadowInstance2Ringtones;
import cz.dorvezo.host.ShadowInstanceCalls;
import cz.dorvezo.host.ShadowInstanceRegistration;
import cz.dorvezo.host.ShadowInstanceSystem;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.receiver.BootReceiver;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	/**
	 * The application Robolectric built for this test, cast so the tests can reach its
	 * notification manager and send broadcasts through it.
	 */
	private final SoftphoneApplication mApp = (SoftphoneApplication) RuntimeEnvironment.getApplication();

	/** The switches stay as they are in this build. */
	@After
	public void buildSwitches()
	{
		// These flags are statics, so a value one test sets would otherwise carry into the next.
		// The first test expects the controls, advanced and recording layouts to be gone, and that
		// holds only with all three off.
		Settings.showControlsSettings = false;
		Settings.showAdvancedPreferences = false;
		Settings.Features.Calls.recording = false;
	}

	private static void idle()
	{
		// Runs every task queued on the main looper, so posted work, broadcast receivers and call
		// progress finish before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String option(String key)
	{
		// Returns the engine's stored string for the key; toggles read back as "on" or "off" in
		// these tests.
		return Instance.Settings.getOptionValue(key);
	}

	/** The engine holds the account an earlier run left. */
	private void savedAccount()
	{
		ShadowInstance2Registration.saved(mApp, CallsTest.ACCOUNT);
	}

	/** The app starts with its registered account, and the user opens Settings, Preferences. */
	private PreferencesActivity preferences()
	{
		// The account is saved before the app starts so the start registers it. The idle lets that
		// registration finish, which is why tests can expect Registered straight away.
		savedAccount();
		SoftphoneApplication.start();
		idle();
		return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	/** Taps the row and opens the screen it starts, as the phone does. */
	private <T extends Activity> T open(Activity from, int row, Class<T> cls)
	{
		// The click only queues an intent. The oldest unread started intent is taken from the
		// shadow application, checked to target the expected class, and then used to build the
		// screen, so any extras it carries reach that screen.
		from.findViewById(row).performClick();
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void back(Activity a)
	{
		// Only the key-down of Back is sent. The idle runs whatever Back posts before the tests
		// read the stored options.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static void select(Activity a, int spinner, int position)
	{
		((Spinner) a.findViewById(spinner)).setSelection(position);
	}

	private static boolean checked(Activity a, int id)
	{
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private static int shown(Activity a, int id)
	{
		return a.findViewById(id).getVisibility();
	}

	/** The phone's active network is now of the type (-1: none). */
	private void network(int type)
	{
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type means no network, so the active NetworkInfo becomes null. Any other type
		// gives a connected, available network of that type; for example, TYPE_WIFI gives a
		// connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The phone's network changes and the phone says so. */
	private void networkChanges(int type)
	{
		network(type);
		// Changing the shadow alone is not seen by the app. The connectivity broadcast makes its
		// receivers look at the new network, and the idle lets them act.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/** The phone's own call goes to the state and the phone says so. */
	private void gsm(int state)
	{
		// The call state is set before it is announced, so a receiver reading TelephonyManager on
		// the broadcast sees the new state.
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
	}

	private static RegistrationState registration()
	{
		// Registration state of account "1", the account id that every call and check in this
		// class uses.
		return Softphone.Registration.getRegistrationState("1");
	}

	/** A SIP call to the number, answered by the far end. */
	private static String sipCall()
	{
		// Places the call on account "1". The idle runs the queued call progress before the id is
		// returned.
		String callId = Softphone.Calls.callWithAccountId("123", "1");
		idle();
		return callId;
	}

	// Jobs

	@Test
	public void preferencesShowTheRowsOfThisBuildAndOpenThem()
	{
		PreferencesActivity prefs = preferences();

		// These four rows show in every build setup used here. The four layouts below depend on
		// build switches or an addon and are hidden with the defaults.
		for (int row : new int[] { R.id.preferences_sound, R.id.preferences_logging, R.id.preferences_other, R.id.preferences_wifi })
			assertTrue(prefs.findViewById(row).isShown());
		for (int layout : new int[] { R.id.preferences_call_recording_layout, R.id.preferences_zrtp_layout,
				R.id.preferences_controls_layout, R.id.preferences_advanced_layout })
			assertEquals(View.GONE, shown(prefs, layout));
		// Opening the sound row also checks that its tap starts SoundSettingsActivity.
		open(prefs, R.id.preferences_sound, SoundSettingsActivity.class);
	}

	@Test
	public void soundSettingsPreviewAndKeepTheRingtoneAndOptions()
	{
		SoundSettingsActivity sound = open(preferences(), R.id.preferences_sound, SoundSettingsActivity.class);
		// Lists the ringtone handles in the engine's order, so a position clicked in the picker
		// can be matched to its handle.
		List<String> handles = new ArrayList<String>();
		Instance2.Ringtones.getRingtoneHandles(handles);

		sound.findViewById(R.id.ringtone).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking list item 2 only previews it: the engine's preview handle becomes handles[2]
		// while the dialog is still open.
		shadowOf(picker).clickOnItem(2);
		assertEquals(handles.get(2), ShadowInstance2Ringtones.preview);
		// The positive button stops the preview, so preview reads null after the idle. It also
		// keeps item 2, which is checked below as the default ringtone.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(ShadowInstance2Ringtones.preview);
		// Each toggle is clicked once from its stored state, so key tones end "off" and AGC ends
		// "on".
		sound.findViewById(R.id.sound_settings_key_beep).performClick();
		sound.findViewById(R.id.sound_settings_agc).performClick();
		((SeekBar) sound.findViewById(R.id.sound_settings_input_boost_seek_bar)).setProgress(10);
		back(sound);

		assertEquals(handles.get(2), Instance2.Ringtones.getDefaultHandle());
		assertEquals("off", option("keyTones"));
		assertEquals("on", option("agc"));
		// Seek-bar progress is stored shifted by 7, so progress 10 becomes a microphone boost of
		// 3. The last test shows the same shift the other way round.
		assertEquals(3, PreferenceKeys.getVolumeBoostMicrophone());
	}

	@Test
	public void loggingSettingsTurnOnSipTrafficLogging()
	{
		LoggingSettingsActivity logging = open(preferences(), R.id.preferences_logging, LoggingSettingsActivity.class);

		// The SD-card log row is hidden. Its option stays "off" even though the SIP traffic toggle
		// is turned on.
		assertEquals(View.GONE, shown(logging, R.id.log_layout_log_sdcard));
		logging.findViewById(R.id.log_log_sip).performClick();
		back(logging);
		assertEquals("on", option("sipTrafficLogging"));
		assertEquals("off", option("logSdcard"));
	}

	@Test
	public void otherSettingsKeepLockBootStartAndStatusAndAskForDeviceAdmin()
	{
		PreferencesActivity prefs = preferences();
		// The service is created before the screen opens. The last check is that, with the reboot
		// notification turned off, no notification with id 0 is posted.
		Robolectric.buildService(SoftphoneService.class).create();
		OtherSettingsActivity other = open(prefs, R.id.preferences_other, OtherSettingsActivity.class);

		other.findViewById(R.id.other_lock_in_call).performClick();
		other.findViewById(R.id.other_use_hardware_lock).performClick();
		// Turning the hardware lock on sends the user to the system's add-device-admin screen;
		// only that intent's action is checked.
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(mApp).getNextStartedActivity().getAction());
		other.findViewById(R.id.other_reboot_start).performClick();
		other.findViewById(R.id.other_reboot_notify).performClick();
		back(other);

		assertEquals("on", option("lockCallScreen"));
		assertEquals("on", option("hardwareLock"));
		assertEquals("on", option("rebootStart"));
		assertEquals("off", option("rebootNotify"));
		// The reboot-start choice is kept in two places: as the engine option and in
		// BootReceiver's own shared preferences. The boot test shows that a boot reads the
		// receiver's copy.
		assertTrue(mApp.getSharedPreferences(BootReceiver.BOOT_RECEIVER_PREFERENCES, 0).getBoolean(BootReceiver.REBOOT_START, false));
		assertNull(shadowOf(mApp.mNotificationManager).getNotification(0));
	}

	@Test
	public void bootStartsTheAppWhenStartAtBootIsOn()
	{
		savedAccount();
		// With no REBOOT_START flag in the receiver's preferences, a boot broadcast leaves the app
		// stopped even though an account is saved.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertFalse(SoftphoneApplication.running());

		// Once the flag is true, the same broadcast starts the app, and the saved account is
		// registered by the time the looper is idle.
		mApp.getSharedPreferences(BootReceiver.BOOT_RECEIVER_PREFERENCES, 0).edit().putBoolean(BootReceiver.REBOOT_START, true).commit();
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertTrue(SoftphoneApplication.running());
		assertEquals(RegistrationState.Registered, registration());
	}

	@Test
	public void networkChangesUnregisterAndRegisterTheAccount()
	{
		preferences();
		assertEquals(RegistrationState.Registered, registration());

		// -1 removes the active network. The engine is told none is available, the account drops
		// to NotRegistered, and its label reads the no_net string.
		networkChanges(-1);
		assertEquals(Network.NoneAvailable, ShadowInstanceRegistration.network);
		assertEquals(RegistrationState.NotRegistered, registration());
		assertEquals(mApp.getString(R.string.no_net), Softphone.getRegistrationStateLabel(mApp, Softphone.getRegistrationState("1")));

		// When Wi-Fi appears, the account registers again with no user step.
		networkChanges(ConnectivityManager.TYPE_WIFI);
		assertEquals(Network.Wifi, ShadowInstanceRegistration.network);
		assertEquals(RegistrationState.Registered, registration());
	}

	@Test
	public void wiFiOnlyUnregistersTheAccountOnMobileData()
	{
		// Wi-Fi is the active network before the app starts, so the account is registered over
		// Wi-Fi and stays registered when the option is turned on.
		network(ConnectivityManager.TYPE_WIFI);
		WiFiSettingsActivity wifi = open(preferences(), R.id.preferences_wifi, WiFiSettingsActivity.class);

		// Position 1 of the Wi-Fi type spinner stores "wo" as "on"; a later test shows position 0
		// is the off choice.
		select(wifi, R.id.wi_fi_type, 1);
		back(wifi);
		assertEquals("on", option("wo"));
		assertEquals(RegistrationState.Registered, registration());

		// With that option on, moving to mobile data reports ThreeG to the engine and unregisters
		// the account. The label then reads no_wifi rather than no_net.
		networkChanges(ConnectivityManager.TYPE_MOBILE);
		assertEquals(Network.ThreeG, ShadowInstanceRegistration.network);
		assertEquals(RegistrationState.NotRegistered, registration());
		assertEquals(mApp.getString(R.string.no_wifi), Softphone.getRegistrationStateLabel(mApp, Softphone.getRegistrationState("1")));
	}

	@Test
	public void zrtpSettingsKeepTheSasTypeAndClearTheCache()
	{
		// The engine is set up and the ZRTP addon enabled before the Preferences screen is built;
		// the first test does neither and finds the ZRTP layout gone.
		Instance2.init(mApp);
		JNI.setAddonEnabled(JNI.getZrtpAddonId(), true);
		PreferencesActivity prefs = preferences();
		String callId = sipCall();
		// A cached caller name for the live call gives the cache clear something to remove.
		Softphone.Calls.setZrtpCallerId(callId, "Bob");
		assertEquals("Bob", Softphone.Calls.getZrtpCallerId(callId));
		ZRTPSettingsActivity zrtp = open(prefs, R.id.preferences_zrtp, ZRTPSettingsActivity.class);

		zrtp.findViewById(R.id.zrtp_prefer_two_words).performClick();
		zrtp.findViewById(R.id.zrtp_clear_cache).performClick();
		// Clearing asks for confirmation. Only after the positive button and an idle does the
		// call's cached name read as an empty string.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", Softphone.Calls.getZrtpCallerId(callId));
		back(zrtp);
		// The two-words choice is stored under preferBase256Sas, and it is read only after Back.
		assertEquals("on", option("preferBase256Sas"));
	}

	@Test
	public void controlsKeepTheGsmBehaviourAndTurnTheScreens()
	{
		preferences();
		// The switch is turned on after preferences(), and a fresh Preferences screen is built so
		// the controls row is present; the screen preferences() returned was built with the switch
		// off.
		Settings.showControlsSettings = true;
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		ControlsActivity controls = open(prefs, R.id.preferences_controls, ControlsActivity.class);

		// Spinner positions map to stored values: GSM position 1 is "hold" and 2 is "music", per a
		// later test, while rotation position 2 is landscape.
		select(controls, R.id.controls_gsm, 1);
		select(controls, R.id.controls_rotation, 2);
		controls.findViewById(R.id.controls_globe).performClick();
		back(controls);

		assertEquals("hold", option("gsmCallInterruptionBehavior"));
		assertEquals("on", option("globe"));
		// A newly built Preferences screen requests landscape, so the rotation choice reaches
		// screens other than Controls.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				Robolectric.buildActivity(PreferencesActivity.class).setup().get().getRequestedOrientation());
	}

	@Test
	public void gsmCallPlaysMusicToTheSipCallAndTurnsAwayNewOnes()
	{
		preferences();
		// Set directly on the engine before the call, so the behaviour is already in force when
		// the GSM call rings.
		Instance.Settings.setOptionValue("gsmCallInterruptionBehavior", "music");
		String callId = sipCall();

		// With "music", a ringing GSM call switches the SIP call to a simulated microphone instead
		// of holding it, and the local hold state stays None.
		gsm(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(Softphone.Calls.isSimulatedMicrophone());
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(callId).local);
		// A SIP call that arrives during the GSM call is rejected without starting any screen.
		String incoming = ShadowInstanceCalls.incomingCall("1", "555");
		idle();
		assertEquals(CallState.IncomingRejected, Softphone.Calls.getCallState(incoming));
		assertNull(shadowOf(mApp).getNextStartedActivity());
		// When the GSM call ends, the simulated microphone is switched off again.
		gsm(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(Softphone.Calls.isSimulatedMicrophone());
	}

	@Test
	public void audioModeAndCallRecordingSettingsAreKept()
	{
		preferences();
		// Both switches are on before the screen is built, so the advanced and call-recording rows
		// are present.
		Settings.showAdvancedPreferences = true;
		Settings.Features.Calls.recording = true;
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

		AdvancedSettingsActivity advanced = open(prefs, R.id.preferences_advanced, AdvancedSettingsActivity.class);
		// Audio mode position 3 is stored as mode 3 and read back through Util.
		select(advanced, R.id.advanced_audio_mode, 3);
		back(advanced);
		assertEquals(3, Util.getAudioMode());

		CallRecordingSettingsActivity recording = open(prefs, R.id.preferences_call_recording, CallRecordingSettingsActivity.class);
		recording.findViewById(R.id.call_recording_settings_record_all).performClick();
		// Delete-after spinner position 2 is stored as the string "2".
		select(recording, R.id.call_recording_settings_delete_spinner, 2);
		back(recording);
		assertEquals("on", option("recordAllCalls"));
		assertEquals("2", option("deleteRecordedAudioAfterWeeks"));
	}

	// Rules: from option to widget and back

	@Test
	public void wiFiOnlyShowsOffUnlessTheOptionIsOn()
	{
		preferences();
		// An option value other than "on", here "maybe", shows as position 0. Pressing Back writes
		// it back as "off", so an unknown value ends as a definite off.
		Instance.Settings.setOptionValue("wo", "maybe");
		WiFiSettingsActivity wifi = Robolectric.buildActivity(WiFiSettingsActivity.class).setup().get();
		assertEquals(0, ((Spinner) wifi.findViewById(R.id.wi_fi_type)).getSelectedItemPosition());
		back(wifi);
		assertEquals("off", option("wo"));

		// Only "on" selects position 1.
		Instance.Settings.setOptionValue("wo", "on");
		wifi = Robolectric.buildActivity(WiFiSettingsActivity.class).setup().get();
		assertEquals(1, ((Spinner) wifi.findViewById(R.id.wi_fi_type)).getSelectedItemPosition());
	}

	@Test
	public void gsmCallBehaviourFollowsTheOption()
	{
		preferences();
		String callId = sipCall();

		// The option is read at each GSM state change, so changing it between gsm() calls is
		// enough. With "none", an off-hook GSM call neither holds the SIP call nor simulates the
		// microphone.
		Instance.Settings.setOptionValue("gsmCallInterruptionBehavior", "none");
		gsm(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(callId).local);
		assertFalse(Softphone.Calls.isSimulatedMicrophone());
		gsm(TelephonyManager.CALL_STATE_IDLE);

		Instance.Settings.setOptionValue("gsmCallInterruptionBehavior", "hold");
		gsm(TelephonyManager.CALL_STATE_RINGING);
		// With "hold", ringing alone holds the call locally. The return to idle leaves it held;
		// the app does not take it off hold.
		assertEquals(HoldState.Held, Softphone.Calls.getHoldStates(callId).local);
		gsm(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(HoldState.Held, Softphone.Calls.getHoldStates(callId).local);
	}

	@Test
	public void controlsShowTheStoredChoicesAndRotations()
	{
		preferences();
		// A stored "music" shows as GSM position 2. With no rotation stored, the rotation spinner
		// shows position 1.
		Instance.Settings.setOptionValue("gsmCallInterruptionBehavior", "music");
		ControlsActivity controls = Robolectric.buildActivity(ControlsActivity.class).setup().get();
		assertEquals(2, ((Spinner) controls.findViewById(R.id.controls_gsm)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) controls.findViewById(R.id.controls_rotation)).getSelectedItemPosition());

		int[] modes = { ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT };
		// getRotationMode maps each stored position from 0 to 4 to an orientation: 0 is
		// unspecified, 1 portrait, 2 landscape, 3 sensor, and 4 portrait again.
		for (int position = 0; position < modes.length; position++)
		{
			mApp.getSharedPreferences(ControlsActivity.CONTROLS_PREFERENCES, 0).edit().putInt(ControlsActivity.ROTATION, position).commit();
			assertEquals(modes[position], ControlsActivity.getRotationMode());
		}
	}

	@Test
	public void screenLockSubOptionsFollowTheLock()
	{
		preferences();
		// Both options are stored on, yet the screen opens with the hardware-lock box unchecked
		// and the proximity box disabled.
		Instance.Settings.setOptionValue("lockCallScreen", "on");
		Instance.Settings.setOptionValue("hardwareLock", "on");
		OtherSettingsActivity other = Robolectric.buildActivity(OtherSettingsActivity.class).setup().get();
		assertFalse(checked(other, R.id.other_use_hardware_lock));
		assertFalse(other.findViewById(R.id.other_use_proximity_sensor).isEnabled());
		other.findViewById(R.id.other_use_hardware_lock).performClick();
		// Turning the call-screen lock off leaves the hardware-lock box unchecked and disabled,
		// and Back stores hardwareLock as "off".
		other.findViewById(R.id.other_lock_in_call).performClick();
		assertFalse(checked(other, R.id.other_use_hardware_lock));
		assertFalse(other.findViewById(R.id.other_use_hardware_lock).isEnabled());
		back(other);
		assertEquals("off", option("hardwareLock"));
	}

	@Test
	public void soundSettingsShowTheBoostsShiftedAndWarnOfSlowProcessors()
	{
		preferences();
		// The seek bars show each boost shifted by 7: a microphone boost of -7 is progress 0 and a
		// playback boost of 8 is progress 15.
		PreferenceKeys.setVolumeBoostMicrophone(-7);
		PreferenceKeys.setVolumeBoostPlayback(8);
		// This CPU version is set before the screen is built; clicking the bns box then shows the
		// noise_warning dialog.
		ShadowInstanceSystem.cpuVersion = "armeabi-v6";
		SoundSettingsActivity sound = Robolectric.buildActivity(SoundSettingsActivity.class).setup().get();
		assertEquals(0, ((SeekBar) sound.findViewById(R.id.sound_settings_input_boost_seek_bar)).getProgress());
		assertEquals(15, ((SeekBar) sound.findViewById(R.id.sound_settings_output_boost_seek_bar)).getProgress());

		sound.findViewById(R.id.sound_settings_bns).performClick();
		assertEquals(mApp.getString(R.string.noise_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
