/*
 * Robolectric tests of the main tab activity on its first launch in a process. With a saved
 * account it shows the dialer; without one it asks for a new account; and a build with a EULA or a
 * demo limit can end the app. The @Before method restores the static flags that mark a first
 * launch, and the @After method clears the static EULA and demo settings that single tests set.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.host.ShadowInstance2Registration;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest
{
	private final SoftphoneApplication mApp = (SoftphoneApplication) RuntimeEnvironment.getApplication();

	/** A build that asks to accept its EULA in an activity of its own. */
	private static final EulaInterface EULA = new EulaInterface()
	{
		// getAlertDialog gives null and getActivity names a plain Activity, so the test expects
		// the EULA to be asked in that activity and answers it through receiveResult.
		public AlertDialog getAlertDialog(Context context) { return null; }
		public String getEula() { return "EULA"; }
		public String getAccept() { return "accepted"; }
		public Class<?> getActivity() { return Activity.class; }
	};

	@Before
	public void firstLaunchOfTheProcess()
	{
		MainTabActivity.showNewAccountDialog = true;
		// first is a private static field, so it is set through reflection; earlier tests in the
		// same JVM may have left it false.
		ReflectionHelpers.setStaticField(MainTabActivity.class, "first", true);
	}

	@After
	public void buildWithoutEulaOrDemo()
	{
		Settings.eula = null;
		Settings.demo = false;
	}

	private static MainTabActivity launch()
	{
		// The lifecycle runs up to resume, and the looper is drained so work posted during
		// start-up has run before the test looks at started activities and dialogs.
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).create().start().resume().get();
		shadowOf(Looper.getMainLooper()).idle();
		return tabs;
	}

	@Test
	public void mainScreenShowsTheDialerWithTheRegisteredAccount()
	{
		ShadowInstance2Registration.saved(mApp, CallsTest.ACCOUNT);

		MainTabActivity tabs = launch();

		assertEquals(5, tabs.getTabWidget().getTabCount());
		// The SMS tab is one of the five but is hidden, since this test leaves messages switched
		// off.
		assertEquals(View.GONE, tabs.getTabWidget().getChildTabViewAt(MainTabActivity.TAB_INDEX_SMS).getVisibility());
		assertEquals(MainTabActivity.TAB_INDEX_DIALER, tabs.getTabHost().getCurrentTab());
		Activity dialer = tabs.getCurrentActivity();
		assertTrue(dialer instanceof DialerActivity);
		assertEquals("Alice", ((TextView) dialer.findViewById(R.id.dialer_dialing_left_top_text)).getText().toString());
		assertEquals(RegistrationState.Registered, Softphone.Registration.getRegistrationState("1"));
		// With an account saved, no other activity is started, so no new-account prompt appears.
		assertNull(shadowOf(tabs).getNextStartedActivity());
	}

	@Test
	public void withoutAccountTheFirstRunOpensTheNewAccountScreen()
	{
		MainTabActivity tabs = launch();

		// Without an account, the new-account screen is started for a result.
		ShadowActivity.IntentForResult prompt = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(NewAccountActivity.class.getName(), prompt.intent.getComponent().getClassName());
	}

	@Test
	public void decliningTheEulaStopsTheApp()
	{
		Settings.eula = EULA;
		MainTabActivity tabs = launch();

		Intent eula = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Activity.class.getName(), eula.getComponent().getClassName());
		// Only the EULA activity is started; nothing else is queued before it answers.
		assertNull(shadowOf(tabs).getNextStartedActivity());
		// RESULT_CANCELED counts as declining: the tab activity finishes and the softphone service
		// is stopped.
		shadowOf(tabs).receiveResult(eula, Activity.RESULT_CANCELED, null);

		assertTrue(tabs.isFinishing());
		assertEquals(SoftphoneService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void demoBuildEndsAfterItsTime()
	{
		Settings.demo = true;
		MainTabActivity tabs = launch();

		AlertDialog demo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(mApp.getString(R.string.demo_version), shadowOf(demo).getTitle().toString());
		// Confirming the demo dialog and draining the looper lets the app close its main screen.
		demo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(tabs.isFinishing());
	}
}
