/*
 * Robolectric tests that drive the softphone's dialer, call screen, notifications and audio
 * helpers against shadowed engine classes, checking both what the screens show and what the
 * engine's Softphone and Instance APIs report. Most tests save an account through
 * ShadowInstance2Registration, open the tab activity to reach the dialer, and press its keypad
 * buttons. They then open whichever activity the app asked for, taking it from the application
 * shadow's queue of started intents. Every screen opened through shown is kept in mScreens so that
 * end can take it down. Work the app posts to the main looper runs only when idle or idleFor is
 * called, so each click whose effect is asserted is followed by one of them.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.components.Call6ButtonsLayout;
import cz.dorvezo.host.ContactsProvider;
import cz.dorvezo.host.ShadowInstance2Registration;
import cz.dorvezo.host.ShadowInstance;
import cz.dorvezo.host.ShadowInstanceAudio;
import cz.dorvezo.host.ShadowInstanceCalls;
import cz.dorvezo.host.ShadowInstanceExCalls;
import cz.dorvezo.host.ShadowInstanceExRegistration;
import cz.dorvezo.host.ShadowVoiceUnit;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.receiver.BootReceiver;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.sound.VoiceUnit;
import cz.dorvezo.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallsTest
{
	/** Alice's enabled account, as an earlier run of the app left it in the engine. */
	static final String ACCOUNT = "<account id=\"1\"><title>Alice</title><username>alice</username><host>sip.example</host></account>";

	/**
	 * The application Robolectric built for this test; its shadow holds the started-activity and
	 * stopped-service queues the tests read.
	 */
	private final SoftphoneApplication mApp = (SoftphoneApplication) RuntimeEnvironment.getApplication();
	/**
	 * Replaced on every call to dialer(), so after a second dialer() the menu test checks the
	 * finishing state of the new tab activity, not the first one.
	 */
	private ActivityController<MainTabActivity> mTabs;
	/**
	 * Only controllers passed through shown land here; activities built directly with
	 * buildActivity are not torn down by end.
	 */
	private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

	/** The call screens go as the test ends (their timer with them); the switches stay as they are in this build. */
	@After
	public void end()
	{
		// Each controller moves the activity one lifecycle step per call, so destroy is reached
		// through pause and stop in that order.
		for (ActivityController<?> screen : mScreens)
			screen.pause().stop().destroy();
		// These switches are static fields, so a value a test sets would otherwise carry into the
		// next test that runs in the same sandbox.
		Settings.Features.Calls.multiple = false;
		Settings.Features.Calls.transfer = false;
		Settings.Features.Calls.groups = false;
	}

	/**
	 * Runs every task that is due now on the main looper; delayed tasks wait until idleFor moves
	 * the looper clock past their time.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app starts and shows its dialer, its account registered. */
	private DialerActivity dialer()
	{
		// Idling after resume lets the startup work the app posted run, so the dialer comes back
		// with its account already registered.
		mTabs = Robolectric.buildActivity(MainTabActivity.class).create().start().resume();
		idle();
		// The tab activity hosts its pages through a LocalActivityManager, and the cast holds only
		// while the dialer is the page that opens first.
		return (DialerActivity) mTabs.get().getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * The account is saved before dialer() runs, so it is already in the engine when the app
	 * starts.
	 */
	private DialerActivity start()
	{
		ShadowInstance2Registration.saved(mApp, ACCOUNT);
		return dialer();
	}

	/**
	 * Each character picks its button by c - '0', so '7' maps to index 7 and dial_button_7; only
	 * the digits 0 to 9 are valid, and '+' (which is '0' minus 5) would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void type(Activity dialer, String digits)
	{
		int[] keys = { R.id.dial_button_0, R.id.dial_button_1, R.id.dial_button_2, R.id.dial_button_3, R.id.dial_button_4,
				R.id.dial_button_5, R.id.dial_button_6, R.id.dial_button_7, R.id.dial_button_8, R.id.dial_button_9 };
		for (char c : digits.toCharArray())
			dialer.findViewById(keys[c - '0']).performClick();
	}

	/**
	 * Each call removes one intent from the shadow's queue, and null means nothing more was
	 * started; the forwarding and transfer tests assert that null.
	 */
	private Intent started()
	{
		return shadowOf(mApp).getNextStartedActivity();
	}

	/** Opens the next activity the app started, as the phone does. */
	private <T extends Activity> T opened(Class<T> cls)
	{
		// The class is asserted first, then the same intent is used to build the activity, so its
		// action, data and extras reach the screen just as the app sent them.
		Intent intent = started();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return shown(Robolectric.buildActivity(cls, intent));
	}

	private <T extends Activity> T shown(ActivityController<T> controller)
	{
		// setup runs create, start, postCreate and resume, and the controller is recorded before
		// idling so end can destroy it even if an assert fails afterwards.
		mScreens.add(controller.setup());
		idle();
		return controller.get();
	}

	/** Dials the number from the dialer; the call screen opens and the far end answers. */
	private CallActivity call(DialerActivity dialer, String number)
	{
		type(dialer, number);
		dialer.findViewById(R.id.dial_button_call).performClick();
		// The call screen must be the next activity started after the call button is pressed; any
		// other activity fails the class check in opened.
		return opened(CallActivity.class);
	}

	/** The calls the engine holds, group by group. */
	private static String call(int index)
	{
		// Counts calls across groups in the engine's group order. For example, with groups A and B
		// of sizes 2 and 1, index 2 is B's first call. The method returns null when the index
		// reaches the total count, including when there are no groups.
		int i = 0;
		for (int g = 0; g < Softphone.Calls.getGroupCount(); g++)
		{
			String group = Softphone.Calls.getGroup(g);
			for (int c = 0; c < Softphone.Calls.getGroupSize(group); c++, i++)
			{
				if (i == index)
					return Softphone.Calls.getCallFromGroup(group, c);
			}
		}
		return null;
	}

	/**
	 * Reads the current text of a TextView under v; a view with that id that is not a TextView
	 * makes the cast throw.
	 */
	private static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window's view tree from the decor view rather than only the content view.
	 */
	private static String text(Activity a, int id)
	{
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Returns View.VISIBLE, INVISIBLE or GONE; INVISIBLE still takes up layout space, while GONE
	 * does not.
	 */
	private static int shown(Activity a, int id)
	{
		return a.findViewById(id).getVisibility();
	}

	/** The first row of the call list as it shows now. */
	private static View row(CallActivity call)
	{
		// Passing a null convertView makes the adapter build a fresh row from its current data, so
		// the row reflects the engine's state at call time rather than what the list last drew.
		return call.getListAdapter().getView(0, null, call.getListView());
	}

	private static void touch(View v, int action)
	{
		// Sends one event with zero down and event times at the view's own origin, which is enough
		// for press, release and cancel handling that ignores position.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private static CallHistory.Record lastRecord()
	{
		// Index 0 is read as the newest record; with an empty history this throws
		// ArrayIndexOutOfBoundsException.
		return CallHistory.getAllRecords()[0];
	}

	/** The Bluetooth headset of the phone connects. */
	private void headsetConnects()
	{
		// The device's class is built by reflection through BluetoothClass's int constructor,
		// which the public SDK does not expose; the class marks the device as a hands-free audio
		// device.
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)));
		// The app learns about the headset only from this broadcast; the route test shows
		// BluetoothSCO is added to the available routes only after it is sent.
		mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		idle();
	}

	// Jobs of the dialer

	@Test
	public void dialingANumberPlacesACallThatTheFarEndAnswers()
	{
		DialerActivity dialer = start();
		CallActivity call = call(dialer, "123");

		assertEquals(CallState.Established, Softphone.Calls.getCallState(call(0)));
		assertEquals("123", text(call, R.id.name));
		assertEquals("", dialer.mTextDial.getText());
		// 65 seconds of looper time pass while the call is up, and both the history duration and
		// the talk-time total are measured against that clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		call.findViewById(R.id.hangup).performClick();
		idle();

		assertTrue(call.isFinishing());
		assertEquals(CallHistory.Result.answered, lastRecord().result);
		assertEquals(65, lastRecord().duration);
		// The total is kept as a string option in seconds; a fresh test starts it at zero, so one
		// 65-second call leaves "65".
		assertEquals("65", Instance.Settings.getOptionValue("totalTalkTimeInSeconds"));

		// With the field empty, the call button fills in the last dialled number instead of
		// placing a call; the dial field was emptied when the call was placed.
		dialer.findViewById(R.id.dial_button_call).performClick();
		assertEquals("123", dialer.mTextDial.getText());
	}

	@Test
	public void callFromAnotherAppIsPlacedOnTheDefaultAccount()
	{
		ShadowInstance2Registration.saved(mApp, ACCOUNT);
		// A sip: URI with ACTION_CALL, the same kind of intent another app would send.
		Intent outside = new Intent(Intent.ACTION_CALL, Uri.parse("sip:bob@sip.example"));
		// Resolving against the manifest checks that the intent filter routes this intent to the
		// call screen before the test opens that screen directly.
		ResolveInfo screen = mApp.getPackageManager().resolveActivity(outside, 0);
		assertEquals(CallActivity.class.getName(), screen.activityInfo.name);
		// setClassName makes the intent explicit with the resolved activity while keeping its
		// action and data.
		shown(Robolectric.buildActivity(CallActivity.class, outside.setClassName(mApp, screen.activityInfo.name)));

		// The contact's username is the URI without its sip: scheme.
		assertEquals("bob@sip.example", Softphone.Calls.getContact(call(0)).username);
		assertEquals(CallState.Established, Softphone.Calls.getCallState(call(0)));
	}

	@Test
	public void keypadEntersDigitsWithTheirTones()
	{
		DialerActivity dialer = start();
		View five = dialer.findViewById(R.id.dial_button_5);

		// The tone starts on touch down and stops on release, where -1 means no tone is playing;
		// touching a key alone does not type a digit.
		touch(five, MotionEvent.ACTION_DOWN);
		assertEquals('5', ShadowInstanceAudio.tone());
		touch(five, MotionEvent.ACTION_UP);
		assertEquals(-1, ShadowInstanceAudio.tone());
		// The click enters the digit, and a long click on 0 enters '+', so the field reads "5+".
		five.performClick();
		// The long press on 0 enters '+' rather than 0.
		dialer.findViewById(R.id.dial_button_0).performLongClick();
		assertEquals("5+", dialer.mTextDial.getText());

		// Clears the whole field at once, not just one digit.
		dialer.findViewById(R.id.dial_scross).performClick();
		assertEquals("", dialer.mTextDial.getText());
	}

	@Test
	public void deleteHeldAgainSoonRepeatsUntilTheTouchIsCancelled() throws Exception
	{
		DialerActivity dialer = start();
		// Twenty digits are typed, so the check below that fewer than 18 remain needs at least
		// three deletions, more than two single presses would give.
		type(dialer, "12345678901234567890");
		View delete = dialer.findViewById(R.id.dial_button_delete);
		touch(delete, MotionEvent.ACTION_DOWN);
		Thread.sleep(50);
		touch(delete, MotionEvent.ACTION_UP);
		// pressed again while the first press's deleting still waits: it deletes on while held
		touch(delete, MotionEvent.ACTION_DOWN);
		Thread.sleep(600);
		// the system cancels the touch: deleting stops as on a release
		touch(delete, MotionEvent.ACTION_CANCEL);
		Thread.sleep(150);
		idle();
		String left = dialer.mTextDial.getText();
		// The failure message carries the text that was left.
		assertTrue(left, left.length() < 18);
		Thread.sleep(300);
		idle();
		// Another 300 ms with no change shows the repeating stopped at the cancel.
		assertEquals(left, dialer.mTextDial.getText());
	}

	@Test
	public void internationalNumberShowsItsCountryWhereTheGlobeIsOn()
	{
		DialerActivity dialer = start();
		// The option is set after the dialer is open and still takes effect for digits typed
		// afterwards.
		Instance.Settings.setOptionValue("globe", "on");
		dialer.findViewById(R.id.dial_button_0).performLongClick();
		type(dialer, "420601");
		// The country is shown only for a number entered after the '+' from the long press on 0.
		assertEquals("CZE", dialer.mCountry.getText().toString());
		assertEquals(View.VISIBLE, dialer.mCountryLayout.getVisibility());

		dialer.findViewById(R.id.dial_scross).performClick();
		type(dialer, "0601");
		// Without a leading '+' the country area becomes INVISIBLE, keeping its space, rather than
		// GONE.
		assertEquals(View.INVISIBLE, dialer.mCountryLayout.getVisibility());
	}

	@Test
	public void phoneButtonCallsThroughThePhonesOwnDialer()
	{
		DialerActivity dialer = start();
		type(dialer, "123");
		// The number goes to the system dialer as a tel: URI through ACTION_CALL; the engine
		// places no call.
		dialer.findViewById(R.id.dial_button_gsm).performClick();

		Intent intent = started();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals(Uri.parse("tel:123"), intent.getData());
	}

	@Test
	public void textButtonOpensThePhonesMessaging()
	{
		DialerActivity dialer = start();
		type(dialer, "123");
		dialer.findViewById(R.id.dial_button_sms).performClick();

		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("sms:123"), intent.getData());
	}

	@Test
	public void voicemailButtonCallsTheMailboxTheServerReported()
	{
		ShadowInstance2Registration.saved(mApp, ACCOUNT);
		Instance.Settings.setOptionValue("vmcheck", "on");
		DialerActivity dialer = dialer();
		// For account "1" the shadow reports a count of 2, which appears on the note, and the
		// mailbox number 900, which the button then dials as tel:900.
		ShadowInstanceExRegistration.voicemail("1", 2, 0, "900");
		idle();

		// The check option is set before the dialer opens, and the report arrives after it is
		// showing.
		assertEquals("2", text(dialer, R.id.dial_voice_mail_note));
		assertEquals(View.VISIBLE, shown(dialer, R.id.dial_button_vm));
		dialer.findViewById(R.id.dial_button_vm).performClick();
		assertEquals(Uri.parse("tel:900"), started().getData());
	}

	@Test
	public void addButtonSavesTheNumberAsAContact()
	{
		DialerActivity dialer = start();
		type(dialer, "123");
		dialer.findViewById(R.id.dial_button_add).performClick();

		Intent intent = started();
		assertEquals(Intent.ACTION_INSERT, intent.getAction());
		assertEquals("123", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void accountChosenInTheProvidersDialogCallsNext()
	{
		// Two accounts are saved, and the engine starts without the tab activity, so the dialog is
		// the only screen.
		ShadowInstance2Registration.saved(mApp, ACCOUNT, "<account id=\"2\"><title>Bob</title><username>bob</username><host>sip.example</host></account>");
		SoftphoneApplication.start();
		ProvidersDialogActivity providers = Robolectric.buildActivity(ProvidersDialogActivity.class).setup().get();

		// Child 1 of the table is the row for the account with id 2, and child 1 of that row is
		// its title.
		ViewGroup bob = (ViewGroup) ((ViewGroup) providers.findViewById(R.id.providers_dialog_table)).getChildAt(1);
		assertEquals("Bob", ((TextView) bob.getChildAt(1)).getText().toString());
		// 20 sp at hdpi
		assertEquals(30f, ((TextView) bob.getChildAt(1)).getTextSize(), 0.5f);
		// Choosing a row makes that account the default and closes the dialog in the same click.
		bob.performClick();
		assertEquals("2", Softphone.Registration.getDefaultAccountId());
		assertTrue(providers.isFinishing());
	}

	@Test
	public void menuHidesOrExitsTheApp()
	{
		DialerActivity dialer = start();
		// Hiding closes the tabs but leaves the account registered.
		shadowOf(dialer).clickMenuItem(R.id.menu_dialer_hide);
		assertTrue(mTabs.get().isFinishing());
		assertEquals(RegistrationState.Registered, Softphone.Registration.getRegistrationState("1"));

		dialer = dialer();
		// Exiting asks for confirmation first; confirming unregisters the account and stops the
		// service.
		shadowOf(dialer).clickMenuItem(R.id.menu_dialer_exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(mTabs.get().isFinishing());
		assertEquals(RegistrationState.NotRegistered, Softphone.Registration.getRegistrationState("1"));
		assertEquals(SoftphoneService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
	}

	// Jobs of the call screen

	@Test
	public void incomingCallRingsWithTheCallersContact()
	{
		// The test provider has to be registered before the contact is added, so that the caller's
		// number 555 resolves to the saved name.
		ContactsProvider.register();
		ContactsProvider.add(mApp.getContentResolver(), "Bob Brown", "555");
		start();
		ShadowInstanceCalls.incomingCall("1", "555");
		idle();

		CallActivity call = opened(CallActivity.class);
		assertEquals("Bob Brown", text(row(call), R.id.name));
		assertEquals(View.VISIBLE, shown(call, R.id.answer));
		assertEquals(View.VISIBLE, shown(call, R.id.reject));
	}

	@Test
	public void incomingCallIsIgnoredAnsweredOrRejected()
	{
		start();
		String first = ShadowInstanceCalls.incomingCall("1", "555");
		idle();
		CallActivity call = opened(CallActivity.class);

		// Ignoring keeps the call alive as IncomingIgnored and hides only the ignore button, so
		// the call can still be answered below.
		call.findViewById(R.id.ignore).performClick();
		idle();
		assertEquals(CallState.IncomingIgnored, Softphone.Calls.getCallState(first));
		assertEquals(View.GONE, shown(call, R.id.ignore));
		call.findViewById(R.id.answer).performClick();
		idle();
		assertEquals(CallState.Established, Softphone.Calls.getCallState(first));
		assertEquals(View.VISIBLE, shown(call, R.id.hangup));
		call.findViewById(R.id.hangup).performClick();
		idle();

		// A second incoming call opens a new screen, and rejecting it closes that screen and
		// records the call as rejected.
		ShadowInstanceCalls.incomingCall("1", "556");
		idle();
		call = opened(CallActivity.class);
		call.findViewById(R.id.reject).performClick();
		idle();
		assertTrue(call.isFinishing());
		assertEquals(CallHistory.Result.rejected, lastRecord().result);
	}

	@Test
	public void ringingCallPlaysTheChosenRingtoneUntilAnswered()
	{
		start();
		List<String> handles = new ArrayList<String>();
		Instance2.Ringtones.getRingtoneHandles(handles);
		// The third handle becomes the default, so the engine must offer at least three ringtones.
		Instance2.Ringtones.setDefaultHandle(handles.get(2));
		ShadowInstanceCalls.incomingCall("1", "555");
		idle();
		CallActivity call = opened(CallActivity.class);

		// The shadow keeps the handle that is playing and clears it to null when ringing stops.
		assertEquals(handles.get(2), ShadowInstanceCalls.ringtone);
		call.findViewById(R.id.answer).performClick();
		idle();
		assertNull(ShadowInstanceCalls.ringtone);
	}

	@Test
	public void forwardedCallGoesToTheNextNumberDialled()
	{
		ShadowInstance2Registration.saved(mApp, ACCOUNT);
		// Ad hoc forwarding must be on for the forward button to forward the call.
		Instance.Settings.setOptionValue("adhocForwarding", "on");
		DialerActivity dialer = dialer();
		String callId = ShadowInstanceCalls.incomingCall("1", "555");
		idle();
		CallActivity call = opened(CallActivity.class);

		// Forwarding sends the user back to the tabs, and the engine marks the call as forwarding
		// until a number is dialled.
		call.findViewById(R.id.forward).performClick();
		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(Softphone.Calls.isForwarding(callId));
		// While a call is forwarding, the dialer's call button forwards it to this number instead
		// of opening a new call screen.
		type(dialer, "777");
		dialer.findViewById(R.id.dial_button_call).performClick();
		idle();

		// No activity was started, so no call screen opened, and the forwarded call leaves no
		// group behind.
		assertNull(started());
		assertEquals(CallState.IncomingForwarded, Softphone.Calls.getCallState(callId));
		assertEquals(CallHistory.Result.forwarded, lastRecord().result);
		assertEquals(0, Softphone.Calls.getGroupCount());
	}

	@Test
	public void busyCallIsRetriedOrClosed()
	{
		// The shadow answers every call to 123 as busy.
		ShadowInstanceCalls.busy("123");
		CallActivity call = call(start(), "123");
		String first = call(0);
		assertEquals(CallState.Busy, Softphone.Calls.getCallState(first));
		assertEquals(View.VISIBLE, shown(call, R.id.retry));
		assertEquals(View.VISIBLE, shown(call, R.id.close));

		// Retrying places a new call with a new id, which is also busy; the screen stays open.
		call.findViewById(R.id.retry).performClick();
		idle();
		String second = call(0);
		assertFalse(first.equals(second));
		assertEquals(CallState.Busy, Softphone.Calls.getCallState(second));
		// Closing ends the busy call, finishes the screen and leaves a busy record in the history.
		call.findViewById(R.id.close).performClick();
		idle();
		assertTrue(call.isFinishing());
		assertEquals(0, Softphone.Calls.getGroupCount());
		assertEquals(CallHistory.Result.busy, lastRecord().result);
	}

	@Test
	public void retryWithoutAnAccountClosesTheScreen()
	{
		ShadowInstanceCalls.busy("123");
		CallActivity call = call(start(), "123");
		// no account to call again with: the busy call closes, and the screen with it
		Instance2.Registration.deleteAccount("1");
		call.findViewById(R.id.retry).performClick();
		idle();
		assertTrue(call.isFinishing());
		assertEquals(0, Softphone.Calls.getGroupCount());
	}

	@Test
	public void holdAndMute()
	{
		CallActivity call = call(start(), "123");
		String callId = call(0);

		// The same button toggles hold, and the row shows the on-hold text while the call is held.
		call.findViewById(R.id.hold).performClick();
		idle();
		assertEquals(HoldState.Held, Softphone.Calls.getHoldStates(callId).local);
		assertEquals(mApp.getString(R.string.on_hold), text(row(call), R.id.state));
		call.findViewById(R.id.hold).performClick();
		idle();
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(callId).local);

		// The mute button changes the engine's mute state directly, so no idle is needed.
		call.findViewById(R.id.mute).performClick();
		assertTrue(Instance.Audio.isMute());
	}

	@Test
	public void audioGoesToSpeakerOrHeadsetAndVolumeKeysSetTheVolume()
	{
		AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		// Bluetooth SCO must be reported as usable off a call, or it is not offered as a route.
		shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
		CallActivity call = call(start(), "123");

		// With only the receiver and the speaker available, the button switches straight to the
		// speaker and labels itself with the route.
		call.findViewById(R.id.speaker).performClick();
		idle();
		assertEquals(AudioRoute.Speaker, Instance.Audio.getAudioRoute());
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(mApp.getString(R.string.speaker), text(call, R.id.speaker));

		headsetConnects();
		// Once a headset is connected the button opens a chooser; item 2 is Bluetooth, third after
		// Receiver and Speaker.
		call.findViewById(R.id.speaker).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The route becomes BluetoothSCO only once the system reports the SCO link as connected.
		mApp.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		idle();
		assertEquals(AudioRoute.BluetoothSCO, Instance.Audio.getAudioRoute());
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(mApp.getString(R.string.bluetooth), text(call, R.id.speaker));

		// Starting from 1, a single volume-up key press raises the voice-call stream by one step,
		// to 2.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
		call.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	@Test
	public void keypadPageSendsDtmf()
	{
		CallActivity call = call(start(), "123");
		// A second of looper time passes before the keypad page's buttons are used.
		call.findViewById(R.id.keypad).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View five = call.findViewById(R.id.keypad_5);

		touch(five, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		assertEquals('5', ShadowInstanceAudio.tone());
		touch(five, MotionEvent.ACTION_UP);
		idle();
		assertEquals(-1, ShadowInstanceAudio.tone());
		// The digit is sent to the call as DTMF and is also echoed in the call's row.
		assertEquals("5", Softphone.Calls.getDTMFDigits(call(0)));
		assertEquals("5", text(row(call), R.id.dtmf_text));
	}

	@Test
	public void blindTransferSendsTheCallToTheNextNumberDialled()
	{
		DialerActivity dialer = start();
		// The switch is set before the call, so the call screen shows the transfer button.
		Settings.Features.Calls.transfer = true;
		CallActivity call = call(dialer, "123");
		String callId = call(0);

		// A blind transfer closes the call screen at once and sends the user to the tabs, with the
		// engine marking the call as transferring.
		call.findViewById(R.id.transfer).performClick();
		assertTrue(call.isFinishing());
		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(Softphone.Calls.isTransferring(callId));
		// The next number dialled becomes the transfer target; no call screen opens, and the
		// transferred call ends, recorded under its own number 123.
		type(dialer, "456");
		dialer.findViewById(R.id.dial_button_call).performClick();
		idle();

		assertNull(started());
		assertEquals(0, Softphone.Calls.getGroupCount());
		assertEquals("123", lastRecord().number);
	}

	/** With several calls on: a first call, then from the main screen a second one. */
	private CallActivity twoCalls()
	{
		// Several calls are allowed only while the switch is on, and it must be on before the
		// second call is placed.
		DialerActivity dialer = start();
		Settings.Features.Calls.multiple = true;
		CallActivity first = call(dialer, "111");
		// The main button returns to the tabs while the first call stays up; its screen stays in
		// mScreens.
		first.findViewById(R.id.main).performClick();
		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());
		// The second call's screen is returned, and its list holds both calls.
		CallActivity second = call(dialer, "222");
		assertEquals(2, Softphone.Calls.getNonTerminalCallCount());
		return second;
	}

	@Test
	public void attendedTransferConnectsTheTwoCalls()
	{
		Settings.Features.Calls.transfer = true;
		CallActivity call = twoCalls();

		// The attended transfer asks which call to join, and picking row 0 connects the two calls,
		// after which both end on this side.
		call.findViewById(R.id.attended_transfer).performClick();
		// A null view is accepted here; only the position matters to the list's click handling.
		call.getListView().performItemClick(null, 0, 0);
		idle();

		assertEquals(0, Softphone.Calls.getGroupCount());
		assertTrue(call.isFinishing());
	}

	@Test
	public void conferenceJoinsSplitsAndSwitchesCalls()
	{
		Settings.Features.Calls.groups = true;
		CallActivity call = twoCalls();
		String second = call(1);

		// Joining puts both calls in one group, and neither is held.
		call.findViewById(R.id.join).performClick();
		idle();
		assertEquals(1, Softphone.Calls.getGroupCount());
		assertEquals(2, Softphone.Calls.getGroupSize(Softphone.Calls.getGroup(0)));
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(call(0)).local);
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(call(1)).local);

		// Splitting makes two groups again and holds the second call, so only one group is heard.
		call.findViewById(R.id.split).performClick();
		idle();
		assertEquals(2, Softphone.Calls.getGroupCount());
		assertEquals(HoldState.Held, Softphone.Calls.getHoldStates(second).local);

		// Switching makes the other group active and takes its first call off hold.
		call.findViewById(R.id.switchbutton).performClick();
		idle();
		String active = Softphone.Calls.getActiveGroup();
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(Softphone.Calls.getCallFromGroup(active, 0)).local);
	}

	@Test
	public void recordedCallLeavesItsRecordingInTheHistory()
	{
		DialerActivity dialer = start();
		Settings.Features.Calls.recording = true;
		CallActivity call = call(dialer, "123");
		String callId = call(0);

		// The record button is looked up inside the actions container, so the click reaches the
		// button that sits there.
		View record = call.findViewById(R.id.actions).findViewById(R.id.record);
		record.performClick();
		assertEquals(RecordState.Recording, Softphone.Calls.getRecordState(callId));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		record.performClick();
		assertEquals(RecordState.Paused, Softphone.Calls.getRecordState(callId));
		call.findViewById(R.id.hangup).performClick();
		idle();

		File recording = new File(lastRecord().recording);
		// The file holds a fixed 44 bytes plus 16000 for each recorded second; only the 3 seconds
		// before the pause count, so 44 + 48000 = 48044.
		assertEquals(44 + 3 * 16000, recording.length());
	}

	@Test
	public void secureCallShowsItsSasToVerifyAndName()
	{
		DialerActivity dialer = start();
		// The ZRTP add-on is enabled before the call, so the call is secured and has an SAS.
		JNI.setAddonEnabled(JNI.getZrtpAddonId(), true);
		CallActivity call = call(dialer, "123");
		// The screen shows this SAS as its message title for the user to compare with the far end.
		String sas = Softphone.Calls.getSecurity(call(0)).zrtp.sas;

		assertEquals(sas, text(call, R.id.message_title));
		assertEquals(View.VISIBLE, shown(call, R.id.verified));
		// Marking the SAS as verified opens a dialog that asks for a name for the party.
		call.findViewById(R.id.verified).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Bob");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// CallActivity is a Runnable; running it directly refreshes the message area without
		// waiting for its next scheduled run.
		call.run();
		assertEquals("Bob", text(call, R.id.message_text));
		assertEquals(View.VISIBLE, shown(call, R.id.edit_caller_id));

		call.findViewById(R.id.dismiss).performClick();
		call.run();
		assertEquals(View.GONE, shown(call, R.id.message_title));

		// The ZRTP cache keeps the party's name: the next call to it shows the name and asks for no comparison.
		call.findViewById(R.id.hangup).performClick();
		idle();
		call = call(dialer, "123");
		assertEquals("Bob", text(call, R.id.message_text));
		assertEquals(View.GONE, shown(call, R.id.verified));
	}

	@Test
	public void pbxOfferingEnrolmentIsTrustedFromTheBanner()
	{
		DialerActivity dialer = start();
		JNI.setAddonEnabled(JNI.getZrtpAddonId(), true);
		CallActivity call = call(dialer, "123");
		// The shadow makes the far end offer PBX enrollment on the live call.
		ShadowInstanceExCalls.offerPbxEnrollment(call(0));
		idle();

		assertEquals(View.VISIBLE, shown(call, R.id.trust));
		// Once trusted, the banner swaps its trust button for the option to withdraw trust.
		call.findViewById(R.id.trust).performClick();
		call.run();
		assertEquals(View.GONE, shown(call, R.id.trust));
		assertEquals(View.VISIBLE, shown(call, R.id.dont_trust));
	}

	@Test
	public void screenLocksWhileTheCallIsHeldToTheEar()
	{
		ShadowInstance2Registration.saved(mApp, ACCOUNT);
		Instance.Settings.setOptionValue("lockCallScreen", "on");
		Instance.Settings.setOptionValue("proximitySensor", "on");
		SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// The maximum range is 5, so a reading of 1 counts as near and 5, equal to the maximum, as
		// far.
		shadowOf(proximity).setMaximumRange(5);
		shadowOf(sensors).addSensor(proximity);
		CallActivity call = call(dialer(), "123");

		// While held near the ear the call screen locks and shows its lock layer, and a far
		// reading removes it.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 1 }).build());
		assertEquals(View.VISIBLE, shown(call, R.id.call_locked_layout));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5 }).build());
		assertEquals(View.GONE, shown(call, R.id.call_locked_layout));
	}

	// Jobs of the engine's callbacks

	@Test
	public void callInProgressIsNotifiedWhileTheStatusIsOff()
	{
		// The status bar setting is turned off before the app starts.
		mApp.getSharedPreferences(BootReceiver.BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean(BootReceiver.TOP_BAR_NOTIFY, false).commit();
		CallActivity call = call(start(), "123");

		// Notification id 1 is still posted during the call, showing that a call is in progress.
		Notification n = shadowOf(mApp.mNotificationManager).getNotification(1);
		// The content view is a RemoteViews, so it is inflated with apply before its text can be
		// read.
		assertEquals(mApp.getString(R.string.call_in_progress), text(n.contentView.apply(mApp, null), R.id.state));
		call.findViewById(R.id.hangup).performClick();
		idle();
		assertNull(shadowOf(mApp.mNotificationManager).getNotification(1));
	}

	@Test
	public void missedCallIsNotifiedAndOpensItsHistoryEntry()
	{
		start();
		// The far end hangs up before the call is answered, which is recorded as missed.
		String callId = ShadowInstanceCalls.incomingCall("1", "555");
		idle();
		ShadowInstanceCalls.hangUp(callId);
		idle();

		CallHistory.Record missed = lastRecord();
		assertEquals(CallHistory.Result.missed, missed.result);
		Notification n = shadowOf(mApp.mNotificationManager).getNotification(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HistoryDetailActivity.class.getName(), open.getComponent().getClassName());
		// The record id travels as the "id" extra; the default of 0 makes a missing extra fail
		// unless the id is 0.
		assertEquals(missed.id, open.getLongExtra("id", 0));
	}

	@Test
	public void locksAreHeldWhileRegisteredOrInACall()
	{
		DialerActivity dialer = start();
		// The observer's wake lock is read by reflection; it is held while the account is
		// registered.
		PowerManager.WakeLock wake = ReflectionHelpers.getField(ShadowInstance.observer, "mWakeLock");
		assertTrue(wake.isHeld());
		CallActivity call = call(dialer, "123");
		// After unregistering, the live call alone keeps the lock held.
		Softphone.Registration.unregisterAll();
		idle();
		assertTrue(wake.isHeld());

		call.findViewById(R.id.hangup).performClick();
		idle();
		// Only when the last call ends are the wake lock and the Wi-Fi lock released.
		assertFalse(wake.isHeld());
		assertFalse(ReflectionHelpers.<WifiManager.WifiLock>getField(ShadowInstance.observer, "mWifiLock").isHeld());
	}

	@Test
	public void transferOfferedByTheFarEndIsAccepted()
	{
		CallActivity screen = call(start(), "123");
		// The far end asks to transfer the call to 789, and the new call takes the old one's
		// place.
		ShadowInstanceExCalls.offerTransfer(call(0), "789");
		idle();

		// The count stays at 1 because the old call ends as the new one starts.
		assertEquals(1, Softphone.Calls.getNonTerminalCallCount());
		assertEquals("789", Softphone.Calls.getContact(call(0)).username);
		assertEquals(CallState.Established, Softphone.Calls.getCallState(call(0)));
		// The new call takes the old one's place on the call screen, and hangs up as any call.
		assertFalse(screen.isFinishing());
		assertEquals("789", text(row(screen), R.id.name));
		screen.findViewById(R.id.hangup).performClick();
		idle();
		assertEquals(0, Softphone.Calls.getNonTerminalCallCount());
	}

	@Test
	public void secondCallIsRefusedAndTheBarLeadsBackToTheCall()
	{
		DialerActivity dialer = start();
		CallActivity call = call(dialer, "123");
		call.findViewById(R.id.main).performClick();
		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());
		// The tabs are paused and resumed, as when they return to the front, before the dialer is
		// used again.
		mTabs.pause().resume();

		type(dialer, "456");
		dialer.findViewById(R.id.dial_button_call).performClick();
		// Without the multiple-calls switch, a second call is refused and a dialog activity
		// explains why.
		opened(DialogActivity.class);
		assertEquals(mApp.getString(R.string.call_in_progress), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The back-to-call bar on the dialer reopens the live call's screen.
		View back = dialer.findViewById(R.id.back_to_call);
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertEquals(CallActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void googleVoiceAccountShowsItsDialogInsteadOfACall()
	{
		// The account is given type "gv".
		ShadowInstance2Registration.saved(mApp, "<account id=\"1\" type=\"gv\"><title>Alice</title><username>alice</username><host>sip.example</host></account>");
		DialerActivity dialer = dialer();
		type(dialer, "123");
		dialer.findViewById(R.id.dial_button_call).performClick();
		// The screen is only created, and it finishes during creation, so no later lifecycle step
		// is needed.
		CallActivity call = Robolectric.buildActivity(CallActivity.class, started()).create().get();

		assertTrue(call.isFinishing());
		Intent dialog = started();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		// The dialog activity is told which dialog to show through the "dialog" extra, here 2; no
		// call is placed.
		assertEquals(2, dialog.getIntExtra("dialog", 0));
		assertEquals(0, Softphone.Calls.getGroupCount());
	}

	// The rules the calls rest on

	@Test
	public void terminalStatesEndACallAndGroupsCountTheirLiveCalls()
	{
		// isTerminal holds for exactly these eight states and for no other, and a failure message
		// names the state that broke the rule.
		for (CallState state : CallState.values())
			assertEquals(state.name(), Arrays.asList(CallState.Busy, CallState.Error, CallState.Unauthorized, CallState.Terminated,
					CallState.IncomingRejected, CallState.IncomingMissed, CallState.IncomingForwarded,
					CallState.IncomingAnsweredElsewhere).contains(state), CallState.isTerminal(state));

		start();
		Settings.Features.Calls.multiple = true;
		// The call to 222 ends busy and stays in its own group, so two groups exist while only one
		// holds a live call.
		ShadowInstanceCalls.busy("222");
		Softphone.Calls.callWithAccountId("111", "1");
		String busy = Softphone.Calls.callWithAccountId("222", "1");
		idle();
		assertEquals(2, Softphone.Calls.getGroupCount());
		// A group counts only if at least one of its calls is not terminal.
		assertEquals(1, Util.getGroupsWithNonTerminalCallsCount());
		// The busy call's group has size 0 when terminal calls are left out.
		assertEquals(0, Util.getNonTerminalGroupSize(Softphone.Calls.getGroupIdForCall(busy)));
		assertEquals(1, Softphone.Calls.getNonTerminalCallCount());
	}

	@Test
	public void holdAllButThisHoldsEveryOtherLiveCall()
	{
		start();
		Settings.Features.Calls.multiple = true;
		String a = Softphone.Calls.callWithAccountId("111", "1");
		String b = Softphone.Calls.callWithAccountId("222", "1");
		String c = Softphone.Calls.callWithAccountId("333", "1");
		idle();

		// The given call stays off hold and every other live call is held.
		Util.holdAllButThis(a);
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(a).local);
		assertEquals(HoldState.Held, Softphone.Calls.getHoldStates(b).local);
		assertEquals(HoldState.Held, Softphone.Calls.getHoldStates(c).local);
	}

	@Test
	public void knownAudioRoutesAreThoseTheDeviceOffers()
	{
		shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
		start();
		// Before any headset connects, only the receiver and the speaker are known routes.
		assertEquals(Arrays.asList(AudioRoute.Receiver, AudioRoute.Speaker), Arrays.asList(Util.getKnownAvailableAudioroutes()));

		headsetConnects();
		// The engine lists its routes as a comma-separated string, and the helper maps them to
		// AudioRoute values in the same order.
		assertEquals("Receiver,Speaker,BluetoothSCO", Instance.Audio.getAvailableAudioRoutes());
		assertEquals(Arrays.asList(AudioRoute.Receiver, AudioRoute.Speaker, AudioRoute.BluetoothSCO),
				Arrays.asList(Util.getKnownAvailableAudioroutes()));
	}

	@Test
	public void audioUnitRecordsWhenTheEngineAsksForNoPlayback()
	{
		VoiceUnit.init(mApp);
		// Set before start, so the unit starts with the recorder thread when the engine asks for
		// no playback.
		ShadowVoiceUnit.recorder = true;
		VoiceUnit.setSampleRate(8000);
		VoiceUnit.start();
		// The recorder thread is read from a private static field.
		Thread recorder = ReflectionHelpers.getStaticField(VoiceUnit.class, "sRecorderThread");
		assertTrue(recorder.isAlive());
		// isAlive is false as soon as stop returns, so stop waits for the thread to end.
		VoiceUnit.stop();
		assertFalse(recorder.isAlive());
	}

	@Test
	public void silenceEndsOnceWhenBothAudioThreadsGoSilent()
	{
		VoiceUnit.init(mApp);
		VoiceUnit.start();
		// Both parts start as not silent, so silence has to wait for each of them to report.
		ReflectionHelpers.setStaticField(VoiceUnit.class, "sMicrophoneSilent", false);
		ReflectionHelpers.setStaticField(VoiceUnit.class, "sSpeakerSilent", false);
		int[] finished = { 0 };
		// The callback runs on the main looper, and only after idle, even though it is registered
		// before either thread reports.
		VoiceUnit.silence(() -> finished[0]++);
		// the recorder and the playback go silent, and each says so, before the main thread takes the first note
		ReflectionHelpers.setStaticField(VoiceUnit.class, "sMicrophoneSilent", true);
		VoiceUnit.oneThreadSwitchedToSilence();
		ReflectionHelpers.setStaticField(VoiceUnit.class, "sSpeakerSilent", true);
		VoiceUnit.oneThreadSwitchedToSilence();
		idle();
		// Two reports lead to a single run of the callback.
		assertEquals(1, finished[0]);
		VoiceUnit.stop();
	}

	@Test
	public void callButtonsOtherThanSixAreLaidOutInALine()
	{
		Call6ButtonsLayout buttons = new Call6ButtonsLayout(mApp);
		for (int i = 0; i < 5; i++)
			buttons.addView(new View(mApp));
		// Five children are measured at exactly 300 by 200, one short of the six this layout is
		// named for.
		buttons.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		buttons.layout(0, 0, 300, 200);
		// The fifth child is expected to start at 400, past the 300 the layout was given.
		assertEquals(400, buttons.getChildAt(4).getLeft());
	}
}
