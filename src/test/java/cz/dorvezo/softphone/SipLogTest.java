/*
 * Checks the SIP log screen: the engine's traffic log shown as HTML, copied, cleared, saved to a
 * file, sent over Bluetooth, posted to the upload server, and scrolled to a chosen position.
 * start() saves an account and traffic logging before the app starts, so the log already holds the
 * account's registration when a test opens the screen. Dialogs are answered with enter(), and
 * shown() reads back what the screen's web view was given.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.host.SipLogUpload;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SipLogTest
{
	private final SoftphoneApplication mApp = (SoftphoneApplication) RuntimeEnvironment.getApplication();
	/**
	 * Set by open(); the tests read its mLog web view directly.
	 */
	private SipLogActivity mSipLog;

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app starts with SIP traffic logging on and an account that registers, as an earlier run left them. */
	@Before
	public void start()
	{
		// Init comes first so the option, the account and the persistent data are in place before
		// SoftphoneApplication.start() runs.
		Instance2.init(mApp);
		Instance.Settings.setOptionValue("sipTrafficLogging", "on");
		Tree tree = new Tree();
		tree.load("<account id=\"1\"><title>Alice</title><username>alice</username><host>sip.example</host></account>");
		Instance2.Registration.saveAccount(new XMLTree(tree));
		Instance2.System.savePersistentData();
		SoftphoneApplication.start();
		idle();
	}

	private void open()
	{
		mSipLog = Robolectric.buildActivity(SipLogActivity.class).setup().get();
	}

	/** The page the log's view shows: loadData takes its data URI-escaped (a '#' ends it), loadDataWithBaseURL as it is. */
	private static String shown(SipLogActivity sipLog)
	{
		ShadowWebView.LoadData page = shadowOf(sipLog.mLog).getLastLoadData();
		// For example, '*21# at 100%' loaded URI-escaped as '*21%23 at 100%25' has no raw '#', so
		// nothing is cut and decoding gives the text back; a raw '#' would drop the rest of the
		// page. With neither kind of load made, the second branch gets null and throws.
		return page != null ? Uri.decode(page.data.replaceAll("#.*", "")) : shadowOf(sipLog.mLog).getLastLoadDataWithBaseURL().data;
	}

	/** The dialog shown last: its own text field filled, then its positive button. */
	private static void enter(String text)
	{
		// Throws ClassCastException unless the latest dialog is an AlertDialog whose view is an
		// EditText.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void engineLogShownCopiedAndCleared()
	{
		// A line holding '#' and '%' checks that the page keeps both characters as they are.
		JNI.trafficLog("Dialing *21# at 100%\n");
		open();
		String log = Instance.Log.getLog();
		assertTrue(log, log.contains("Account 1: Registered\n"));
		// Each newline of the log becomes <br> on the page.
		assertTrue(shown(mSipLog).contains("Account 1: Registered<br>"));
		assertTrue(shown(mSipLog).contains("Dialing *21# at 100%<br>"));

		mSipLog.findViewById(R.id.sip_log_copy_all).performClick();
		ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy all puts the log text on the clipboard, not the page's HTML.
		assertEquals(log, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		mSipLog.findViewById(R.id.sip_log_clear).performClick();
		// Clearing empties both the page and the engine's log.
		assertEquals("", shown(mSipLog));
		assertEquals("", Instance.Log.getLog());
	}

	@Test
	public void savedToAFileAndSentOverBluetooth() throws Exception
	{
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// An enabled adapter with one bonded device gives the Bluetooth chooser a single entry,
		// which clickOnItem(0) picks below.
		shadowOf(bluetooth).setEnabled(true);
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(headset).setName("Headset");
		shadowOf(bluetooth).setBondedDevices(Collections.singleton(headset));
		open();
		// Read after open() so that the file and the Bluetooth copy are compared with the log as
		// the screen had it.
		String log = Instance.Log.getLog();

		shadowOf(mSipLog).clickMenuItem(R.id.menu_sip_log_save);
		File file = new File(mApp.getFilesDir(), "siplog.txt");
		// The save dialog takes the path typed into it.
		enter(file.getPath());
		assertEquals(log, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		shadowOf(mSipLog).clickMenuItem(R.id.menu_sip_log_bluetooth);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowContentResolver.InsertStatement sent = shadowOf(mApp.getContentResolver()).getInsertStatements().get(0);
		assertEquals("content://com.android.bluetooth.opp/btopp", sent.getUri().toString());
		assertEquals("00:11:22:33:44:55", sent.getContentValues().getAsString("destination"));
		File cached = new File(mApp.getCacheDir(), "sip.log");
		assertEquals("file://" + cached.getPath(), sent.getContentValues().getAsString("uri"));
		assertEquals(log, new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
	}

	/** A build that offers sending the log (this one hides it) posts it to the upload server. */
	@Test
	public void sentToTheUploadServer() throws Exception
	{
		// Set before open() because the send row's visibility is checked right after the screen is
		// built.
		Settings.hideSipLogSendToDorvezo = false;
		SipLogUpload.start();
		try
		{
			open();
			String log = Instance.Log.getLog();
			View send = mSipLog.findViewById(R.id.sip_log_send_to_dorvezo);
			assertEquals(View.VISIBLE, send.getVisibility());

			send.performClick();
			enter("No audio");
			// The typed description comes first, then a newline and the whole log, as one upload.
			assertEquals(Collections.singletonList("No audio\n" + log), SipLogUpload.uploads);
			assertEquals(mApp.getString(R.string.result_two_hundred), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		}
		finally
		{
			// Restored in finally so a failed assertion leaves neither the server running nor the
			// switch changed.
			SipLogUpload.stop();
			Settings.hideSipLogSendToDorvezo = true;
		}
	}

	@Test
	public void jumpsToThePositionChosen()
	{
		open();
		shadowOf(mSipLog).clickMenuItem(R.id.menu_sip_log_jump_to);
		Intent started = shadowOf(mApp).getNextStartedActivity();
		// the height of the page, as a web view that draws it gives (Robolectric's draws none)
		started.putExtra(SipLogJumperDialog.INTENT_EXTRA_ALL_CHARACTERS, 1000);
		SipLogJumperDialog jumper = Robolectric.buildActivity(SipLogJumperDialog.class, started).setup().get();
		SeekBar seek = jumper.findViewById(R.id.sip_log_mover_seek_bar);
		assertEquals(1000, seek.getMax());
		// 300 of 1000 on the seek bar must scroll the web view to 300.
		seek.setProgress(300);
		jumper.findViewById(R.id.sip_log_mover_ok).performClick();

		assertTrue(jumper.isFinishing());
		// The dialog's result is handed back to the log screen by hand, since Robolectric does not
		// deliver it.
		shadowOf(mSipLog).receiveResult(started, shadowOf(jumper).getResultCode(), shadowOf(jumper).getResultIntent());
		assertEquals(300, mSipLog.mLog.getScrollY());
	}
}
