/*
 * Robolectric tests of the engine behaviour that startup relies on. Options keep their defaults
 * until set, and a set value survives a second init. Accounts saved as XML trees can be found,
 * moved, deleted and counted next to a built-in GSM account. Enabled accounts report every
 * registration change to the observer. engineUp runs init before each test, and save builds one
 * account tree from an id, a disabled flag, a username and a host.
 */
package cz.dorvezo.libsoftphone2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.RegistrationState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The engine's rules that the start rests on: its options, its accounts and their registration. */
@RunWith(RobolectricTestRunner.class)
public class Instance2Test
{
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void engineUp()
	{
		// Every test starts from an initialised engine; tests call init again to check what
		// survives a restart.
		Instance2.init(mApp);
	}

	private static void save(String id, String disabled, String username, String host)
	{
		Tree tree = new Tree();
		// The values are pasted into the XML unescaped, so test data must not contain markup
		// characters.
		tree.load("<account id=\"" + id + "\" disabled=\"" + disabled + "\"><title>" + id + "</title><username>" + username
				+ "</username><host>" + host + "</host></account>");
		Instance2.Registration.saveAccount(new XMLTree(tree));
	}

	private static RegistrationState state(String id)
	{
		return Instance2.Registration.getRegistrationState(id);
	}

	@Test
	public void optionsHaveDefaultsAndAreKept()
	{
		assertEquals("none", Instance.Settings.getOptionValue("gsmCallInterruptionBehavior"));
		assertEquals("off", Instance.Settings.getOptionValue("sipTrafficLogging"));

		Instance.Settings.setOptionValue("gsmCallInterruptionBehavior", "hold");
		Instance2.init(mApp);

		assertEquals("hold", Instance.Settings.getOptionValue("gsmCallInterruptionBehavior"));
	}

	@Test
	public void accountsAreSavedFoundMovedAndDeleted()
	{
		save("a", "0", "alice", "sip.example");
		save("b", "0", "bob", "sip.example");

		// There are three accounts: the two saved ones plus a GSM account, which the engine keeps
		// at index 2.
		assertEquals(3, Instance2.Registration.getAccountCount());
		assertEquals("bob", Instance2.Registration.findAccountById("b").getChild("username").getValue());
		assertEquals("a", Instance2.Registration.getDefaultAccountId());
		assertEquals("gsm", Instance2.Registration.getAccount(2).getAttribute("type"));
		// moveAccount(1, -1) moves the account at index 1 up one place, so b becomes first.
		Instance2.Registration.moveAccount(1, -1);
		assertEquals("b", Instance2.Registration.getAccountId(0));

		Instance2.Registration.deleteAccount("b");
		// Calling init between the delete and the checks shows that the deletion holds across a
		// restart of the engine.
		Instance2.init(mApp);

		assertEquals(2, Instance2.Registration.getAccountCount());
		assertEquals("a", Instance2.Registration.getAccountId(0));
		assertNull(Instance2.Registration.findAccountById("b"));
		assertEquals("rfc2833,info,audio", Instance2.Registration.getEmptyAccount().getChild("dtmfOrder").getValue());
	}

	@Test
	public void enabledAccountsRegisterAndReportEachState()
	{
		final List<String> reported = new ArrayList<String>();
		// A dynamic proxy implements Observer without writing out its other methods; every call
		// returns null. Only onRegistrationStateChanged is recorded, together with the state read
		// at the moment of the report.
		Instance.setObserver((Observer) Proxy.newProxyInstance(Observer.class.getClassLoader(), new Class<?>[] { Observer.class },
				(proxy, method, args) -> {
					if (method.getName().equals("onRegistrationStateChanged"))
						reported.add(args[0] + " " + state((String) args[0]));
					return null;
				}));
		save("a", "0", "alice", "sip.example");
		// b has an empty host and c is disabled.
		save("b", "0", "bob", "");
		save("c", "1", "carol", "sip.example");

		Instance2.Registration.updateAll(true);
		// updateAll moves the state to Registering at once; the outcomes arrive only when the main
		// looper runs.
		assertEquals(RegistrationState.Registering, state("a"));
		shadowOf(Looper.getMainLooper()).idle();

		// Both Registering reports come before either outcome. The empty host ends in Error, and
		// the disabled account c is never reported.
		assertEquals(Arrays.asList("a Registering", "b Registering", "a Registered", "b Error"), reported);
		assertEquals(RegistrationState.None, state("c"));
		Instance2.Registration.unregisterAll();
		// unregisterAll changes the state immediately, with no looper run needed.
		assertEquals(RegistrationState.NotRegistered, state("a"));
	}
}
