/*
 * Static helpers shared by the screens. They read and build account values from the engine's XML
 * trees and string maps, and decide whether a call may start, showing the matching error dialog
 * when it may not. They walk the engine's call groups to find, hold or count calls, and they load,
 * scale and size images and text for views. The call-group helpers re-read groups and calls from
 * Softphone.Calls on every call and cache nothing, so each result reflects the engine at that
 * moment. The resource, image and sensor helpers reach the application context through
 * SoftphoneApplication.sInstance, so that field has to be set before they run.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.components.BackToCallTabActivity;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.forms.gui.FormActivityBase;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.preferences.Constants;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers of the application over the engine (Softphone, Instance) and Android.
 */
public class Util {
	/**
	 * Actions of the SIP call button, understood by clickSIPButton of the dialer and quick dial:
	 * a tap calls, a long press offers call or message (a choice that ends in "call" or "text").
	 */
	public static final String ACTION_ON_TAP = "call";
	public static final String ACTION_ON_LONG_PRESS = "choose";

	///////////////////////////////////////////////////////////////////////////////
	//
	// Account values
	//
	///////////////////////////////////////////////////////////////////////////////

	/**
	 * @return the basic value of the node under key, or null when there is no such node.
	 */
	public static String get(Map<String, Node> map, String key) {
		Node n = map.get(key);
		return n == null ? null : n.getBasicValue();
	}

	/**
	 * Each entry becomes a basic node under its key.
	 */
	public static HashMap<String, Node> convertMap(Map<String, String> map) {
		// A fresh map is built on each call, so later changes to the result never reach the source
		// map. Each node's name equals its key, the same shape that addPropsToDefaultValues
		// produces.
		HashMap<String, Node> result = new HashMap<String, Node>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			result.put(e.getKey(), new Node(e.getKey(), e.getValue()));
		}
		return result;
	}

	/**
	 * Puts every property child of the account tree into map as a basic node; the form plists and
	 * the hidden "core" values are not properties. A later child of the same name wins.
	 */
	public static void addPropsToDefaultValues(Tree t, HashMap<String, Node> map) {
		List<Tree> children = t.getChildren();
		for (Tree n : children) {
			String key = n.getName();
			if (key.equals("plist") || key.equals(cz.dorvezo.account.Account.CORE))
				continue;
			// put also overwrites keys the caller placed in map beforehand, so values from the
			// tree take precedence over any defaults already there.
			map.put(key, new Node(key, n.getData()));
		}
	}

	/**
	 * Reads a raw resource as UTF-8 text. Returns null if the resource is missing or unreadable.
	 */
	public static String readResource(int id) {
		// The resource is read in 1024-character chunks until read returns -1, and the whole text
		// is collected in memory as one String.
		StringWriter writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			Reader reader = new InputStreamReader(SoftphoneApplication.sInstance.getResources().openRawResource(id), "UTF-8");
			try {
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				// Closing in finally releases the stream even when a read fails; the outer catch
				// then logs and returns null.
				reader.close();
			}
		} catch (Exception e) {
			JNI.log2("Util.readResource() " + e.toString());
			return null;
		}
		return writer.toString();
	}

	/**
	 * @return a new account id, unique among all accounts.
	 */
	public static String generateId() {
		// No lookup of existing ids is made; the random bits of a version 4 UUID make a clash
		// unlikely.
		return UUID.randomUUID().toString();
	}

	/**
	 * @return the XML of every account, in the engine's order.
	 */
	public static String[] getAccounts() {
		int count = Softphone.Registration.getAccountCount();
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			// Each entry is the account tree serialized with toString, which is the form that the
			// Account(String) constructor parses in startWhitelableAccountDialog.
			result[i] = Softphone.Registration.getAccount(i).toString();
		}
		return result;
	}

	/**
	 * Forwarding is on when the account has a forwarding number. A null account has none.
	 */
	public static boolean ifForwardOn(XMLTree account) {
		if (account == null)
			return false;
		XMLTree number = account.getChild(cz.dorvezo.account.Account.FORWARDINGNUMBER);
		// A missing child and an empty value both mean off, so an account with an empty forwarding
		// child gives false.
		return number != null && number.getValue().length() > 0;
	}

	/**
	 * Comma separated lists: the items of all that are not in chosen, in the order of all. For
	 * example "rfc2833,info,audio" and "info" give "rfc2833,audio".
	 */
	public static String getComplementValues(String all, String chosen) {
		// chosen is split the same way as all, so an item matches only when its text is exactly
		// equal, spaces included. An empty chosen splits to one empty item and removes nothing
		// from a non-empty list.
		List<String> chosenList = Arrays.asList(chosen.split(","));
		StringBuilder result = new StringBuilder();
		for (String s : all.split(",")) {
			if (!chosenList.contains(s)) {
				// The comma is written before every kept item except the first, so the result has
				// no leading or trailing comma. For the example above, rfc2833 is kept, info is
				// skipped, and audio is appended after a comma.
				if (result.length() > 0)
					result.append(',');
				result.append(s);
			}
		}
		return result.toString();
	}

	/**
	 * @return the position of key in list, -1 when it is not there.
	 */
	public static int getIndex(String key, List<String> list) {
		return list.indexOf(key);
	}

	/**
	 * Opens the whitelabel account form. From the accounts list it always creates a new account;
	 * elsewhere it edits the first SIP account and creates one only when there is none.
	 */
	public static void startWhitelableAccountDialog(Activity activity, boolean fromAccounts) {
		String id = null;
		if (!fromAccounts) {
			for (String xml : getAccounts()) {
				Account a = new Account(xml);
				// Entries without an mMap and GSM accounts are passed over, so the first remaining
				// account in engine order is the one edited.
				if (a.mMap != null && !a.isGsm()) {
					id = a.mId;
					break;
				}
			}
		}
		Intent i = new Intent();
		i.setClass(activity, Settings.formActivity);
		i.putExtra(FormActivityBase.INTENT_EXTRA_PATH, Settings.WHITELABLE_NEW_EDIT_ACCOUNT_PLIST_FILE);
		i.putExtra(FormActivityBase.INTENT_EXTRA_PROVIDER_INDEX, 0);
		i.putExtra(FormActivityBase.INTENT_EXTRA_PLIST_FILE, false);
		if (id != null) {
			// Exactly one of the two flags is set: EDIT_ONLY together with the id opens that
			// account, and NEW_ONLY asks for a new one.
			i.putExtra(FormActivityBase.INTENT_EXTRA_EDIT_ONLY, true);
			i.putExtra(FormActivityBase.INTENT_EXTRA_ID, id);
		} else {
			i.putExtra(FormActivityBase.INTENT_EXTRA_NEW_ONLY, true);
		}
		FormActivityBase.requestClear();
		activity.startActivityForResult(i, 158); // SettingsActivity reads request 158's result
	}

	///////////////////////////////////////////////////////////////////////////////
	//
	// Calls
	//
	///////////////////////////////////////////////////////////////////////////////

	/**
	 * Calls need a network and a default account that is Registered or NotRegistered (the states
	 * in which the dialer's call button is active). With showDialog a refusal shows the call error
	 * dialog on the tab host, or on the activity itself outside the tabs.
	 */
	public static boolean canCall(boolean showDialog, Activity activity) {
		// dialog stays 0 when nothing refuses the call, which is why the result is simply dialog
		// == 0.
		int dialog = 0;
		// Disabled calls are checked first, and in that case the account state is not read at all,
		// so the network error takes precedence over a registration error.
		if (Softphone.Calls.disabled()) {
			dialog = MainTabActivity.DIALOG_CALL_FAILED_NETWORK;
		} else {
			RegistrationState state = Softphone.getRegistrationState(Softphone.Registration.getDefaultAccountId());
			// Any other state, for example Registering or Error, refuses the call. Only the
			// default account's state is consulted.
			if (state != RegistrationState.Registered && state != RegistrationState.NotRegistered)
				dialog = MainTabActivity.DIALOG_CALL_FAILED;
		}
		if (dialog != 0 && showDialog) {
			// Inside the tabs getParent is the tab host, so showDialog there makes the host's
			// onCreateDialog build the dialog for the window it owns.
			Activity host = activity.getParent() != null ? activity.getParent() : activity;
			host.showDialog(dialog);
		}
		return dialog == 0;
	}

	/**
	 * @return the dialog of a call error id shown by canCall, or null for any other id.
	 */
	public static Dialog createCallErrorDialog(int id, Activity activity) {
		int title, message;
		// Only the two ids that canCall uses map to a title and a message. The dialog has a single
		// OK button with no listener, and pressing it just dismisses the dialog.
		switch (id) {
			case MainTabActivity.DIALOG_CALL_FAILED:
				title = R.string.connection_failed;
				message = R.string.is_not_registered;
				break;
			case MainTabActivity.DIALOG_CALL_FAILED_NETWORK:
				title = R.string.no_network_connection;
				message = R.string.please_connect_to_network;
				break;
			default:
				return null;
		}
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.create();
	}

	/**
	 * Hands the activity's back_to_call view to the tab host, which shows it while calls exist.
	 * Outside the tabs there is no host and nothing is done.
	 */
	public static void setBackToCallView(Activity activity) {
		Activity parent = activity.getParent();
		// instanceof is false for a null parent, so no separate null check is needed.
		if (parent instanceof BackToCallTabActivity)
			((BackToCallTabActivity) parent).addBackToCallView(activity.findViewById(R.id.back_to_call));
	}

	/**
	 * @return the ids of all calls, group by group.
	 */
	private static List<String> getCalls() {
		// Groups are visited in the engine's index order and calls by their position within each
		// group, so "first" in the finders below means first in this order.
		List<String> calls = new ArrayList<String>();
		int groupCount = Softphone.Calls.getGroupCount();
		for (int groupIt = 0; groupIt < groupCount; ++groupIt) {
			String group = Softphone.Calls.getGroup(groupIt);
			int countCall = Softphone.Calls.getGroupSize(group);
			for (int callIt = 0; callIt < countCall; ++callIt) {
				calls.add(Softphone.Calls.getCallFromGroup(group, callIt));
			}
		}
		return calls;
	}

	/**
	 * @return the first call with a transfer begun, or null.
	 */
	public static String getFirstCallBeeingTransfered() {
		for (String callId : getCalls()) {
			if (Softphone.Calls.isTransferring(callId))
				return callId;
		}
		return null;
	}

	/**
	 * @return the first call with forwarding begun, or null.
	 */
	public static String getFirstCallBeeingForwarded() {
		for (String callId : getCalls()) {
			if (Softphone.Calls.isForwarding(callId))
				return callId;
		}
		return null;
	}

	/**
	 * Both kinds of pending hand-over are cancelled on every call. A call that is both
	 * transferring and forwarding gets both cancels, the transfer first.
	 */
	public static void cancelAllTransfers() {
		for (String callId : getCalls()) {
			if (Softphone.Calls.isTransferring(callId))
				Softphone.Calls.cancelTransfer(callId);
			if (Softphone.Calls.isForwarding(callId))
				Softphone.Calls.cancelForward(callId);
		}
	}

	/**
	 * Holds every other live call and resumes callId.
	 */
	public static void holdAllButThis(String callId) {
		for (String other : getCalls()) {
			// Terminal calls get no hold request. callId itself is left out of the loop and is
			// resumed afterwards without any check of its state.
			if (!other.equals(callId) && !CallState.isTerminal(Softphone.Calls.getCallState(other)))
				Softphone.Calls.hold(other, true);
		}
		// The resume is issued only after every hold, so at no point between the requests are two
		// calls asked to be live.
		Softphone.Calls.hold(callId, false);
	}

	/**
	 * Holds the live calls of the other groups, resumes those of callId's group and makes that
	 * group active.
	 */
	public static void holdAllFromOtherGroupsUnholdThis(String callId) {
		// The hold flag is the negation of group membership. For example, with groups g1 (which
		// holds callId) and g2, the live calls of g1 are resumed and those of g2 are held, all in
		// one pass.
		String groupId = Softphone.Calls.getGroupIdForCall(callId);
		int groupCount = Softphone.Calls.getGroupCount();
		for (int groupIt = 0; groupIt < groupCount; ++groupIt) {
			String group = Softphone.Calls.getGroup(groupIt);
			int countCall = Softphone.Calls.getGroupSize(group);
			for (int callIt = 0; callIt < countCall; ++callIt) {
				String call = Softphone.Calls.getCallFromGroup(group, callIt);
				if (!CallState.isTerminal(Softphone.Calls.getCallState(call)))
					Softphone.Calls.hold(call, !group.equals(groupId));
			}
		}
		// The active group is set after the holds, even when groupId has no live calls left.
		Softphone.Calls.setActiveGroup(groupId);
	}

	/**
	 * @return how many calls of the group are not terminal.
	 */
	public static int getNonTerminalGroupSize(String groupId) {
		int count = 0;
		int countCall = Softphone.Calls.getGroupSize(groupId);
		for (int callIt = 0; callIt < countCall; ++callIt) {
			if (!CallState.isTerminal(Softphone.Calls.getCallState(Softphone.Calls.getCallFromGroup(groupId, callIt))))
				count++;
		}
		return count;
	}

	/**
	 * @return how many groups have at least one call that is not terminal.
	 */
	public static int getGroupsWithNonTerminalCallsCount() {
		int count = 0;
		int groupCount = Softphone.Calls.getGroupCount();
		for (int groupIt = 0; groupIt < groupCount; ++groupIt) {
			// Each group counts once however many live calls it has; groups with 2 and 0 live
			// calls give 1.
			if (getNonTerminalGroupSize(Softphone.Calls.getGroup(groupIt)) > 0)
				count++;
		}
		return count;
	}

	/**
	 * @return the available routes that AudioRoute knows, in the engine's order.
	 */
	public static AudioRoute[] getKnownAvailableAudioroutes() {
		List<AudioRoute> routes = new ArrayList<AudioRoute>();
		// The engine's list is comma separated, and each name must equal an enum constant's name
		// exactly. Unknown names are dropped, and the result keeps the engine's order rather than
		// the enum's.
		for (String name : Instance.Audio.getAvailableAudioRoutes().split(",")) {
			for (AudioRoute route : AudioRoute.values()) {
				if (route.name().equals(name))
					routes.add(route);
			}
		}
		return routes.toArray(new AudioRoute[routes.size()]);
	}

	/**
	 * Unregisters every account and stops the service, so nothing runs after the exit.
	 */
	public static void exitWithUnregisterAll() {
		Softphone.Registration.unregisterAll();
		SoftphoneApplication.sInstance.stopService(new Intent(SoftphoneApplication.sInstance, SoftphoneService.class));
	}

	///////////////////////////////////////////////////////////////////////////////
	//
	// Device and settings
	//
	///////////////////////////////////////////////////////////////////////////////

	public static boolean isProximitySensor() {
		// getDefaultSensor returns null when the device has no proximity sensor, which makes the
		// result false.
		SensorManager sm = (SensorManager) SoftphoneApplication.sInstance.getSystemService(Context.SENSOR_SERVICE);
		return sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
	}

	/**
	 * The emulator's builds are named "sdk"/"google_sdk" and signed "generic".
	 */
	public static boolean isEmulator(Context context) {
		return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT) || Build.FINGERPRINT.startsWith("generic");
	}

	/**
	 * @return the spinner position stored in the "audioMode" option, 0 (autodetect) when unset.
	 */
	public static int getAudioMode() {
		try {
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so an unset option and a malformed one both fall back to 0.
			return Integer.parseInt(Instance.Settings.getOptionValue(Constants.AUDIO_MODE));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Add-ons are listed as "<application id>.<add-on id>"; a null list holds none.
	 */
	public static boolean isG729InList(List<String> list) {
		// The entry must match exactly and case-sensitively; for example, application id A and
		// add-on id G give the entry "A.G".
		return list != null && list.contains(JNI.getApplicationId() + "." + JNI.getG729AddonId());
	}

	/**
	 * Same rule as isG729InList, with the ZRTP add-on id.
	 */
	public static boolean isZrtpInList(List<String> list) {
		return list != null && list.contains(JNI.getApplicationId() + "." + JNI.getZrtpAddonId());
	}

	/**
	 * The code to give the shop on a PC: the installation's id the shop knows the device by.
	 */
	public static String getLicense() {
		return Instance.getUniqueId();
	}

	///////////////////////////////////////////////////////////////////////////////
	//
	// Files, images and views
	//
	///////////////////////////////////////////////////////////////////////////////

	/**
	 * @return milliseconds as elapsed time, e.g. 65000 gives "01:05".
	 */
	public static String getHumanReadableTime(long ms) {
		// Integer division drops the sub-second part, so 65999 ms still gives "01:05". An hour or
		// more switches to the H:MM:SS form.
		return DateUtils.formatElapsedTime(ms / 1000);
	}

	/**
	 * Copies file src to dst. Returns 0 on success, -1 on failure.
	 */
	public static int copy(String src, String dst) {
		try {
			// The output is opened only after the input has opened, so a missing source leaves dst
			// untouched. An existing dst is truncated and overwritten, not appended to.
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dst);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					// The nested finally blocks close the output before the input, and close both
					// even when a write fails. A failure part way through can leave a partial dst
					// while the method returns -1.
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			JNI.log2("Util.copy() " + e.toString());
			return -1;
		}
		return 0;
	}

	public static Drawable loadResource(int resId) {
		return SoftphoneApplication.sInstance.getResources().getDrawable(resId);
	}

	public static Drawable loadAndScaleResource(int resId, int maxHeight, boolean enlarge) {
		// decodeResource returns null for a resource it cannot decode, and scale passes that null
		// on.
		return scale(BitmapFactory.decodeResource(SoftphoneApplication.sInstance.getResources(), resId), maxHeight, enlarge);
	}

	/**
	 * Loads an image from a URL (file:// too). Blocks on the network, so it is called off the UI
	 * thread.
	 */
	public static Drawable loadAndScaleImage(String url, int maxHeight, boolean enlarge) throws IOException {
		// openStream accepts any URL scheme the platform handles. The stream is closed in finally
		// even when decoding throws.
		InputStream in = new URL(url).openStream();
		try {
			// decodeStream returns null for data it cannot decode, so callers can receive null
			// here.
			return scale(BitmapFactory.decodeStream(in), maxHeight, enlarge);
		} finally {
			in.close();
		}
	}

	/**
	 * Scales the bitmap to maxHeight keeping its aspect ratio. A smaller bitmap is enlarged only
	 * with enlarge; maxHeight 0 keeps the size. Null stays null.
	 */
	private static Drawable scale(Bitmap b, int maxHeight, boolean enlarge) {
		if (b == null)
			return null;
		// A taller bitmap is always shrunk, while a shorter one grows only with enlarge. The width
		// uses integer arithmetic: a 400x300 bitmap scaled to maxHeight 150 gets 400*150/300 = 200
		// pixels of width.
		if (maxHeight > 0 && (b.getHeight() > maxHeight || enlarge))
			b = Bitmap.createScaledBitmap(b, b.getWidth() * maxHeight / b.getHeight(), maxHeight, true);
		// Passing the resources sets the drawable's density from the display.
		return new BitmapDrawable(SoftphoneApplication.sInstance.getResources(), b);
	}

	/**
	 * Sets the largest text size, in pixels, not above height at which text fits width. A
	 * negative width sets no limit.
	 */
	public static void adjustTextSize(TextView view, String text, int width, int height) {
		// A copy of the view's paint keeps its typeface and style but lets sizes be tried without
		// changing the view.
		Paint paint = new Paint(view.getPaint());
		// The search starts at height and steps down one pixel at a time. For example, with height
		// 40, a text that measures about 120 px at size 40, and width 100, the loop stops near
		// size 33, the first size where the text fits.
		float size = height;
		paint.setTextSize(size);
		// The loop never goes below size 1, even when nothing fits. A negative width skips the
		// loop entirely and keeps height.
		while (width >= 0 && size > 1 && paint.measureText(text) > width) {
			size--;
			paint.setTextSize(size);
		}
		// COMPLEX_UNIT_PX takes the value as raw pixels, matching the paint measurements, instead
		// of scaling it as sp.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/**
	 * Sets the listener on the view and all its descendants, except the given edit text, which
	 * handles its own keys.
	 */
	public static void setOnKeyListenerToAll(View view, View.OnKeyListener listener, EditText except) {
		// The check compares identity, and a null except matches no view, so in that case every
		// view gets the listener.
		if (view != except)
			view.setOnKeyListener(listener);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setOnKeyListenerToAll(group.getChildAt(i), listener, except);
			}
		}
	}
}
