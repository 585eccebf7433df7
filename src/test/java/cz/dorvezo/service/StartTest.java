/*
 * Robolectric tests of application startup. Process start sets SoftphoneApplication.sInstance
 * without the softphone running. start registers an account saved by an earlier run and starts
 * SoftphoneService, and the service keeps a status notification whose icon and text follow the
 * registration. savedAccount writes the account through Instance2 and saves the engine's
 * persistent data, so start finds it as it would after a restart. idle runs the main looper so
 * that queued registration results are delivered.
 */
package cz.dorvezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private final SoftphoneApplication mApp = (SoftphoneApplication) RuntimeEnvironment.getApplication();

	/** An earlier run left this enabled account in the engine. */
	static void savedAccount(SoftphoneApplication app)
	{
		// init comes first so that the account is saved into a freshly started engine.
		Instance2.init(app);
		Tree tree = new Tree();
		tree.load("<account id=\"1\"><title>Alice</title><username>alice</username><host>sip.example</host></account>");
		Instance2.Registration.saveAccount(new XMLTree(tree));
		Instance2.System.savePersistentData();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification status()
	{
		// Id 0 is the status notification the service posts; it reads as null once the service has
		// stopped.
		return shadowOf(mApp.mNotificationManager).getNotification(0);
	}

	@Test
	public void processStartMakesTheApplicationReadyToStart()
	{
		assertSame(mApp, SoftphoneApplication.sInstance);
		assertFalse(SoftphoneApplication.running());
	}

	@Test
	public void startRegistersTheSavedAccountAndStartsTheService()
	{
		savedAccount(mApp);

		SoftphoneApplication.start();
		// The state is Registering right after start and becomes Registered only after the looper
		// runs.
		assertEquals(RegistrationState.Registering, Softphone.Registration.getRegistrationState("1"));
		idle();

		assertEquals(RegistrationState.Registered, Softphone.Registration.getRegistrationState("1"));
		assertEquals(SoftphoneService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void serviceShowsTheStatusUntilItStops()
	{
		ServiceController<SoftphoneService> service = Robolectric.buildService(SoftphoneService.class).create();

		// With no account saved, the service shows the phonered icon.
		assertEquals(R.drawable.phonered, status().icon);
		service.destroy();
		assertNull(status());
	}

	@Test
	public void statusNotificationFollowsTheRegistration()
	{
		savedAccount(mApp);
		Robolectric.buildService(SoftphoneService.class).create();
		idle();

		Notification n = status();
		// The icon is phonegreen2 while the account is Registered and phonegreen after
		// unregisterAll.
		assertEquals(R.drawable.phonegreen2, n.icon);
		TextView state = (TextView) n.contentView.apply(mApp, null).findViewById(R.id.state);
		// The text joins the account title and the state with " - ".
		assertEquals("Alice - Registered", state.getText().toString());
		assertEquals(MainTabActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		Softphone.Registration.unregisterAll();
		idle();
		assertEquals(R.drawable.phonegreen, status().icon);
	}
}
