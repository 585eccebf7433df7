/*
 * Robolectric tests of the account journeys through the UI. They cover login and carrier sign-up
 * from the first-launch dialog, editing and deleting from settings, the accounts list, the
 * provider catalogue, the new-account form with its codec and DTMF panes, the domain checks, and
 * the licensing server's registration reports. Helpers find views by form key or text, show the
 * activity an intent would start, and drive child panes by clicking, filling, confirming and
 * handing the result back to the opener. otherBuild swaps Settings to a non-whitelabel
 * AccountManagement, and the @After method puts the saved one back so that later tests see this
 * build again. CarrierSignUp, ProviderCatalogue and LicensingServer are started and stopped around
 * the tests that need them.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.forms.data.AccountManagement;
import cz.dorvezo.forms.gui.FormActivity;
import cz.dorvezo.forms.gui.FormActivityBase;
import cz.dorvezo.forms.gui.FormElementGuiBase;
import cz.dorvezo.forms.gui.FormPriorityList;
import cz.dorvezo.forms.gui.FormSpinner;
import cz.dorvezo.host.CarrierSignUp;
import cz.dorvezo.host.LicensingServer;
import cz.dorvezo.host.ProviderCatalogue;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Licensing;
import cz.dorvezo.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest
{
	private final SoftphoneApplication mApp = (SoftphoneApplication) RuntimeEnvironment.getApplication();
	private AccountManagement mAccountManagement;

	@Before
	public void firstLaunchOfTheProcess()
	{
		MainTabActivity.showNewAccountDialog = true;
		// first is private and static, so it is set by reflection; static fields can keep their
		// values between tests, hence this reset before every test.
		ReflectionHelpers.setStaticField(MainTabActivity.class, "first", true);
	}

	@After
	public void thisBuild()
	{
		// Deleting an account sets this flag in one test, so it is cleared after every test.
		MainTabActivity.showNewAccountDialogInOnResume = false;
		// mAccountManagement is non-null only after otherBuild. Setting whitelabel back to true
		// and restoring the saved management returns Settings to this build.
		if (mAccountManagement != null)
		{
			Settings.whitelabel = true;
			Settings.accountManagement = mAccountManagement;
		}
	}

	/** The app started as a build without the carrier's account forms, which offers the provider catalogue. */
	private void otherBuild()
	{
		// start runs first so that Settings holds this build's management, which is then saved and
		// replaced.
		SoftphoneApplication.start();
		mAccountManagement = Settings.accountManagement;
		Settings.whitelabel = false;
		Settings.accountManagement = new AccountManagement();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An earlier run left this enabled account in the engine (id "1"); the app then starts. */
	private static void savedAccount(String title, String username, String host)
	{
		Instance2.init(RuntimeEnvironment.getApplication());
		Tree tree = new Tree();
		tree.load("<account id=\"1\"><title>" + title + "</title><username>" + username + "</username><host>" + host + "</host></account>");
		Instance2.Registration.saveAccount(new XMLTree(tree));
		Instance2.System.savePersistentData();
		SoftphoneApplication.start();
	}

	private static MainTabActivity launch()
	{
		// create, start and resume are followed by idle, so posted work such as opening the
		// first-launch dialog has run before the test looks.
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).create().start().resume().get();
		idle();
		return tabs;
	}

	private static String dialerText(MainTabActivity tabs)
	{
		// Reads the top-left text of the dialer, which is the tab host's current activity.
		return ((TextView) tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.dialer_dialing_left_top_text)).getText().toString();
	}

	/** The activity that the intent starts, shown. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T show(Intent intent) throws ClassNotFoundException
	{
		// The class named in the intent's component is loaded and built with that same intent, so
		// its extras reach the activity. setup runs the lifecycle through resume.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	private static FormActivity form(String plist)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormActivity.class);
		intent.putExtra(FormActivityBase.INTENT_EXTRA_PATH, plist);
		return Robolectric.buildActivity(FormActivity.class, intent).setup().get();
	}

	/** The view in the tree that the test matches: a form widget of the key, or a view with the text. */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, String keyOrText)
	{
		// A form widget matches by its XML tag, and any TextView, buttons included, matches by
		// exact text. The search is depth first and returns the first match.
		if (view instanceof FormElementGuiBase && keyOrText.equals(((FormElementGuiBase) view).getXmlTag())
				|| view instanceof TextView && keyOrText.equals(((TextView) view).getText().toString()))
			return (T) view;
		// The loop condition also tests for ViewGroup, so a leaf ends the search without a cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			T found = find(((ViewGroup) view).getChildAt(i), keyOrText);
			if (found != null)
				return found;
		}
		return null;
	}

	static <T extends View> T find(Activity activity, String keyOrText)
	{
		return find(activity.getWindow().getDecorView(), keyOrText);
	}

	private static void type(Activity form, String key, String text)
	{
		((EditText) find(form, key)).setText(text);
	}

	private static void click(Activity activity, String text)
	{
		((View) find(activity, text)).performClick();
	}

	/** The child pane that the form opened by the button, its answer handed back to the form. */
	private static void pane(Activity form, String button, PaneFilling filling) throws Exception
	{
		click(form, button);
		// The pane is built from the exact intent the form started. receiveResult then delivers
		// the pane's result code and intent to the form, as onActivityResult would.
		Intent started = shadowOf(form).getNextStartedActivity();
		Activity pane = show(started);
		filling.fill(pane);
		click(pane, "OK");
		shadowOf(form).receiveResult(started, shadowOf(pane).getResultCode(), shadowOf(pane).getResultIntent());
	}

	private interface PaneFilling
	{
		void fill(Activity pane) throws Exception;
	}

	/** The up (0) or down (1) arrow of a row of the priority list. */
	private static View arrow(FormPriorityList list, int row, int which)
	{
		ViewGroup r = (ViewGroup) list.getChildAt(row);
		// The two arrows are the last two children of a row, up before down, so which 0 picks the
		// second to last child and 1 picks the last.
		return r.getChildAt(r.getChildCount() - 2 + which);
	}

	private static XMLTree account()
	{
		// Index 0 is the first account in engine order, which these tests expect to be the one
		// just saved.
		return Instance2.Registration.getAccount(0);
	}

	private static String value(String name)
	{
		return account().getChild(name).getValue();
	}

	@Test
	public void loggingInSavesTheAccountThatRegistersOnTheDialer() throws Exception
	{
		MainTabActivity tabs = launch();
		// Answering the first-launch dialog with RESULT_LOGIN makes the tabs open the login form.
		shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivityForResult().intent, MainTabActivity.RESULT_LOGIN, null);
		FormActivity login = show(shadowOf(tabs).getNextStartedActivity());
		type(login, "username", "alice");
		type(login, "password", "secret");
		click(login, "OK");
		idle();

		assertTrue(login.isFinishing());
		// Two accounts exist afterwards: the new SIP account and the GSM one. The saved username
		// carries "hk" after the typed name, and the host comes from the carrier's form rather
		// than from the user.
		assertEquals(2, Instance2.Registration.getAccountCount());
		assertEquals("alicehk", value("username"));
		assertEquals("sip.carrier.example", value("host"));
		assertEquals(RegistrationState.Registered, Softphone.Registration.getRegistrationState(account().getAttribute("id")));
		// The dialer shows the typed name, not the saved one.
		assertEquals("alice", dialerText(tabs));
	}

	@Test
	public void registeringOnTheCarriersPageMakesTheAccount() throws Exception
	{
		CarrierSignUp.start();
		try
		{
			MainTabActivity tabs = launch();
			Intent welcome = shadowOf(tabs).getNextStartedActivityForResult().intent;
			NewAccountActivity newAccount = show(welcome);
			ImageView image = (ImageView) newAccount.findViewById(net.jaldalia.bbphoneapp.R.id.clickable_background_image);
			Rect size = image.getDrawable().getBounds();
			// The point is taken in the drawable's own coordinates and mapped through the image
			// matrix into view coordinates, so the touch lands on the same spot of the picture
			// however the image is scaled.
			float[] register = { size.right / 2f, size.bottom * 640f / 980f };
			image.getImageMatrix().mapPoints(register);
			image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, register[0], register[1], 0));
			// The confirmation dialog that the touch opens is accepted.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// The welcome screen finishes with RESULT_REGISTER, which is handed to the tabs so
			// they open the carrier's page.
			assertEquals(MainTabActivity.RESULT_REGISTER, shadowOf(newAccount).getResultCode());
			shadowOf(tabs).receiveResult(welcome, MainTabActivity.RESULT_REGISTER, null);

			Intent page = shadowOf(tabs).getNextStartedActivity();
			EmbededBrowserActivity browser = show(page);
			WebView web = ReflectionHelpers.getField(browser, "mWebView");
			// the user sends the page's form; the carrier's answer leads the browser to the account's link
			HttpURLConnection post = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
			// With redirects not followed, the carrier's redirect response keeps its Location
			// header readable.
			post.setInstanceFollowRedirects(false);
			post.setDoOutput(true);
			try (OutputStream out = post.getOutputStream())
			{
				out.write("username=bob&password=pw".getBytes(StandardCharsets.UTF_8));
			}
			// true means the client handles the link itself. The following asserts show that this
			// saves the account and finishes the browser with RESULT_LOGIN_AFTER_REGISTER.
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, post.getHeaderField("Location")));
			idle();

			assertEquals(MainTabActivity.RESULT_LOGIN_AFTER_REGISTER, shadowOf(browser).getResultCode());
			assertEquals("bobhk", value("username"));
			assertEquals("pw", value("password"));
			assertEquals(RegistrationState.Registered, Softphone.Registration.getRegistrationState(account().getAttribute("id")));
			shadowOf(tabs).receiveResult(page, MainTabActivity.RESULT_LOGIN_AFTER_REGISTER, null);
			// The tabs then open the new account's form, identified by its id extra.
			assertEquals(account().getAttribute("id"), shadowOf(tabs).getNextStartedActivity().getStringExtra(FormActivityBase.INTENT_EXTRA_ID));
		}
		finally
		{
			CarrierSignUp.stop();
		}
	}

	@Test
	public void settingsOpenTheAccountToEditOrDelete() throws Exception
	{
		savedAccount("alice", "alicehk", "sip.carrier.example");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_sip_accounts).performClick();
		Intent edit = shadowOf(settings).getNextStartedActivity();
		FormActivity form = show(edit);
		// The form's username field shows the name without "hk", while the saved username keeps
		// "hk" after the edit.
		assertEquals("alice", ((EditText) find(form, "username")).getText().toString());
		type(form, "password", "new");
		click(form, "OK");

		assertEquals("1", account().getAttribute("id"));
		assertEquals("alicehk", value("username"));
		assertEquals("new", value("password"));

		// The same intent is shown again to reach the delete menu. Confirming leaves only the GSM
		// account and sets the flag that reopens the new-account dialog on resume.
		form = show(edit);
		shadowOf(form).clickMenuItem(R.id.menu_account_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, Instance2.Registration.getAccountCount());
		assertTrue(MainTabActivity.showNewAccountDialogInOnResume);
	}

	@Test
	public void aChangedUserNameRegistersAgain() throws Exception
	{
		savedAccount("alice", "alicehk", "sip.carrier.example");
		MainTabActivity tabs = launch();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_sip_accounts).performClick();
		FormActivity form = show(shadowOf(settings).getNextStartedActivity());
		type(form, "username", "bob");
		click(form, "OK");

		// runOneTask runs only the first queued task, catching the dialer in Registering before
		// idle lets the registration finish.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("bob\n" + mApp.getString(R.string.registration_state_registering), dialerText(tabs));
		idle();
		assertEquals("bob", dialerText(tabs));
		assertEquals("bobhk", value("username"));
	}

	@Test
	public void accountsListOpensTheAccountAndKeepsToOne() throws Exception
	{
		savedAccount("Alice", "alicehk", "sip.carrier.example");
		SipAccountsActivity accounts = Robolectric.buildActivity(SipAccountsActivity.class).setup().get();
		LinearLayout enabled = (LinearLayout) accounts.findViewById(R.id.sip_accounts_enabled);
		assertEquals(1, enabled.getChildCount());
		ViewGroup row = (ViewGroup) enabled.getChildAt(0);
		assertTrue(find(row, "Alice") != null);
		row.performClick();
		assertEquals("1", Instance2.Registration.getDefaultAccountId());

		// The row's last child is its edit button; tapping the row itself has already made the
		// account the default.
		row.getChildAt(row.getChildCount() - 1).performClick();
		Intent edit = shadowOf(accounts).getNextStartedActivity();
		assertEquals("1", edit.getStringExtra(FormActivityBase.INTENT_EXTRA_ID));
		assertTrue(edit.getBooleanExtra(FormActivityBase.INTENT_EXTRA_EDIT_ONLY, false));
		click(accounts, mApp.getString(R.string.add_new_provider));
		// With one account already present, adding another is refused with can_not_create_account.
		assertEquals(mApp.getString(R.string.can_not_create_account), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void providerCatalogueListsTheProvidersAndTheirForm() throws Exception
	{
		ProviderCatalogue.start();
		try
		{
			otherBuild();
			// The executor runs each task on the calling thread, so the catalogue has loaded by
			// the time setup returns.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			ProviderListActivity providers = Robolectric.buildActivity(ProviderListActivity.class).setup().get();
			idle();
			ListView list = providers.getListView();
			// There are three rows: the fixed new-SIP-account row and the two providers.
			assertEquals(3, list.getAdapter().getCount());
			assertEquals(mApp.getString(R.string.new_sip_account), ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());
			assertEquals("Example Voice", ReflectionHelpers.getField(list.getAdapter().getItem(1), "title"));
			assertEquals("Demo SIP", ReflectionHelpers.getField(list.getAdapter().getItem(2), "title"));
			// a row's icon loads, and the loader's threads end once it is idle
			list.getAdapter().getView(1, null, list);
			ThreadPoolExecutor icons = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(providers.getListAdapter(), "getData"), "mThreadPoolExecutor");
			// This polls up to 80 times at 100 ms, about 8 seconds, waiting for the icon loader's
			// pool to drop to zero threads.
			for (int i = 0; i < 80 && icons.getPoolSize() > 0; i++)
				Thread.sleep(100);
			assertEquals(0, icons.getPoolSize());

			list.performItemClick(null, 1, 1);
			FormActivity form = show(shadowOf(providers).getNextStartedActivity());
			type(form, "username", "carol");
			type(form, "password", "pw");
			click(form, "OK");
			assertEquals("Example Voice", value("title"));
			assertEquals("carol", value("username"));
			assertEquals("sip.examplevoice.example", value("host"));
		}
		finally
		{
			ProviderCatalogue.stop();
		}
	}

	@Test
	public void newAccountFormTakesTheCodecsChosenInItsPane() throws Exception
	{
		otherBuild();
		FormActivity form = form("newaccount.plist");
		type(form, "title", "Office");
		type(form, "username", "dave");
		type(form, "host", "sip.office.example");
		// The panes nest: Advanced settings opens Codecs for Wi-Fi, and each result is handed back
		// to its opener before the form's OK.
		pane(form, "Advanced settings", advanced -> pane(advanced, "Codecs for Wi-Fi", codecs -> {
			FormPriorityList enabled = find(codecs, "codecOrder");
			FormPriorityList disabled = find(codecs, "disabledCodecOrder");
			assertEquals("0,8,9,3", enabled.getValue());
			assertEquals("18", disabled.getValue());
			// The down arrow of the last enabled row moves codec 3 out of codecOrder. It joins
			// disabledCodecOrder ahead of 18, which gives "3,18".
			arrow(enabled, 3, 1).performClick();
			assertEquals("0,8,9", enabled.getValue());
		}));
		click(form, "OK");
		idle();

		assertEquals("Office", value("title"));
		assertEquals("0,8,9", value("codecOrder"));
		assertEquals("3,18", value("disabledCodecOrder"));
		assertEquals(RegistrationState.Registered, Softphone.Registration.getRegistrationState(account().getAttribute("id")));
	}

	@Test
	public void anAccountWithoutDomainIsRefused()
	{
		otherBuild();
		FormActivity form = form("newaccount.plist");
		type(form, "username", "dave");
		click(form, "OK");

		// Without a host, the form stays open and no account is added beyond the GSM one.
		assertEquals(mApp.getString(R.string.please_insert_domain), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(form.isFinishing());
		assertEquals(1, Instance2.Registration.getAccountCount());
	}

	@Test
	public void disablingAnAccountWithoutDomainKeepsTheForm()
	{
		savedAccount("Alice", "alice", "sip.example");
		otherBuild();
		Intent intent = new Intent(mApp, FormActivity.class).putExtra(FormActivityBase.INTENT_EXTRA_PATH, "editaccount.plist")
				.putExtra(FormActivityBase.INTENT_EXTRA_ID, "1").putExtra(FormActivityBase.INTENT_EXTRA_MENU_ENABLED, true);
		FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
		type(form, "host", "");
		// Disabling goes through the same domain check, and the saved host stays as it was.
		shadowOf(form).clickMenuItem(R.id.menu_account_disable);

		assertEquals(mApp.getString(R.string.please_insert_domain), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(form.isFinishing());
		assertEquals("sip.example", value("host"));
	}

	@Test
	public void aChoiceWithTitlesAloneGivesTheTitleChosen()
	{
		// With null in place of a value list, getValue gives the chosen title itself.
		FormSpinner transport = new FormSpinner(mApp, "transport", Arrays.asList("udp", "tcp"), null);
		transport.setSelection(1);
		assertEquals("tcp", transport.getValue());
	}

	@Test
	public void dtmfModesMoveBetweenTheEnabledAndTheDisabledList()
	{
		SoftphoneApplication.start();
		// convertMap turns the engine's empty-account strings into nodes; dtmfOrder is then cut
		// down to info alone.
		HashMap<String, Node> values = Util.convertMap(JNI.getEmptyAccount());
		values.put("dtmfOrder", new Node("dtmfOrder", "info"));
		Intent intent = new Intent(mApp, FormActivity.class);
		intent.putExtra(FormActivityBase.INTENT_EXTRA_PATH, "dtmf.plist");
		intent.putExtra(FormActivityBase.INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS, values);
		FormActivity dtmf = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
		FormPriorityList enabled = find(dtmf, "dtmfOrder");
		FormPriorityList disabled = find(dtmf, "disabledDtmfOrder");

		// This equals what getComplementValues gives for "rfc2833,info,audio" and "info".
		assertEquals("rfc2833,audio", disabled.getValue());
		// A sole enabled mode cannot be moved out, but with two rows the last one can.
		assertFalse(arrow(enabled, 0, 1).isEnabled());
		// The down arrow of disabled row 1, audio, moves it into the enabled list, where it lands
		// before info.
		arrow(disabled, 1, 1).performClick();
		assertEquals("audio,info", enabled.getValue());
		assertEquals("rfc2833", disabled.getValue());
		assertTrue(arrow(enabled, 1, 1).isEnabled());
	}

	@Test
	public void registrationIsReportedOncePerUserInFourteenDays() throws Exception
	{
		LicensingServer.start();
		try
		{
			savedAccount("Alice", "alicehk", "sip.carrier.example");
			idle();
		}
		finally
		{
			LicensingServer.stop();
		}
		assertEquals(RegistrationState.Registered, Softphone.Registration.getRegistrationState("1"));
		// Only alicehk's registration was reported, so it is not due again while another user's
		// still is; call reports are not affected.
		assertFalse(Licensing.shouldWhitelablePostRegistration("alicehk"));
		assertTrue(Licensing.shouldWhitelablePostRegistration("bobhk"));
		assertTrue(Licensing.shouldWhitelablePostCall("alicehk"));
		// Backdating the stored time by 15 days, past the fourteen, makes the report due again.
		mApp.getSharedPreferences("SHOP_PREFERENCES", 0).edit().putLong("LAST_REGISTRATION_TIME", System.currentTimeMillis() - 15L * 24 * 3600 * 1000).commit();
		assertTrue(Licensing.shouldWhitelablePostRegistration("alicehk"));
	}

	@Test
	public void theDialerShowsThatTheRegistrarRefusedTheAccount()
	{
		savedAccount("Bob", "bob", "");
		MainTabActivity tabs = launch();

		// The empty host ends in Error, and the dialer shows the title and the state on two lines.
		assertEquals(RegistrationState.Error, Softphone.Registration.getRegistrationState("1"));
		assertEquals("Bob\n" + mApp.getString(R.string.registration_state_error), dialerText(tabs));
	}
}
