package cz.dorvezo.host;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.R;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.CodecInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphone2.Instance2.Registration}: the engine can't be had
 * here, so this Robolectric shadow does its work in Java. It keeps the accounts as xml ({@code <account id=".."
 * disabled="0|1">} with one element per parameter) and the default account in the data folder, and plays the registrar:
 * an enabled account goes Registering, then Registered, or Error when it has no username or host; each change reaches
 * the observer on the main looper. The last account is always the engine's own one for calls through the phone's
 * network (type "gsm", disabled, listed only where Settings.showGSMAccount is on); the app counts the others as
 * getAccountCount() - 1.
 */
@Implements(cz.dorvezo.libsoftphone2.Instance2.Registration.class)
public class ShadowInstance2Registration
{
	private static final String FILE = "accounts.xml";
	private static final String GSM = "<account id=\"gsm\" type=\"gsm\" disabled=\"1\"><title>GSM</title></account>";

	private static final List<Element> sAccounts = new ArrayList<Element>();
	private static String sDefault = "";
	private static final Map<String, RegistrationState> sStates = new HashMap<String, RegistrationState>();
	static
	{
		reset();
	}

	/** Reads the accounts kept in the data folder (engine init). */
	static void load()
	{
		reset();
		if (!Engine.file(FILE).exists())
			return;
		try
		{
			Element root = ShadowTree.parse(new String(Files.readAllBytes(Engine.file(FILE).toPath()), StandardCharsets.UTF_8));
			sDefault = root.getAttribute("default");
			sAccounts.clear();
			for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n instanceof Element)
					sAccounts.add((Element) n);
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static void save()
	{
		if (Engine.dataDir == null)
			return;
		StringBuilder b = new StringBuilder("<accounts default=\"").append(sDefault).append("\">");
		for (Element account : sAccounts)
			b.append(ShadowTree.serialize(account));
		b.append("</accounts>");
		try (OutputStream out = new FileOutputStream(Engine.file(FILE)))
		{
			out.write(b.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A descriptor of its own for the caller, as the engine hands out. */
	private static XMLTree descriptor(String xml)
	{
		Tree tree = new Tree();
		tree.load(xml);
		return new XMLTree(tree);
	}

	private static int indexOf(String accountId)
	{
		for (int i = 0; i < sAccounts.size(); i++)
		{
			if (sAccounts.get(i).getAttribute("id").equals(accountId))
				return i;
		}
		return -1;
	}

	private static boolean enabled(Element account)
	{
		return !account.getAttribute("disabled").equals("1");
	}

	private static String value(Element account, String name)
	{
		org.w3c.dom.NodeList list = account.getElementsByTagName(name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}

	/** The registrar refuses an account without a username or a host. */
	private static String refusal(Element account)
	{
		if (value(account, "username").length() == 0)
			return "No username";
		if (value(account, "host").length() == 0)
			return "No domain";
		return null;
	}

	private static void setState(final String accountId, RegistrationState state)
	{
		sStates.put(accountId, state);
		ShadowInstanceLog.traffic("Account " + accountId + ": " + state);
		Engine.post(() -> {
			Observer o = ShadowInstance.observer;
			if (o != null)
				o.onRegistrationStateChanged(accountId);
		});
	}

	private static void register(final Element account)
	{
		final String id = account.getAttribute("id");
		setState(id, RegistrationState.Registering);
		Engine.post(() -> {
			if (sStates.get(id) == RegistrationState.Registering)
				setState(id, refusal(account) == null ? RegistrationState.Registered : RegistrationState.Error);
		});
	}

	@Implementation
	protected static int getAccountCount()
	{
		return sAccounts.size();
	}

	@Implementation
	protected static String getAccountId(int index)
	{
		return sAccounts.get(index).getAttribute("id");
	}

	@Implementation
	protected static XMLTree getAccount(int index)
	{
		return descriptor(ShadowTree.serialize(sAccounts.get(index)));
	}

	@Implementation
	protected static XMLTree findAccountById(String accountId)
	{
		int i = indexOf(accountId);
		return i < 0 ? null : getAccount(i);
	}

	/** A new account with the factory defaults of every parameter (raw account_defaults). */
	@Implementation
	protected static XMLTree getEmptyAccount()
	{
		try (InputStream in = Instance.context.getResources().openRawResource(R.raw.account_defaults))
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return descriptor(b.toString("UTF-8"));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected static boolean deleteAccount(String accountId)
	{
		int i = indexOf(accountId);
		if (i < 0)
			return false;
		sAccounts.remove(i);
		if (sDefault.equals(accountId))
			sDefault = "";
		RegistrationState state = sStates.remove(accountId);
		if (state != null && state != RegistrationState.None)
			setState(accountId, RegistrationState.None);
		save();
		return true;
	}

	@Implementation
	protected static String validateAccount(XMLTree newAccount, XMLTree existingAccount)
	{
		return refusal(ShadowTree.parse(newAccount.toString()));
	}

	/**
	 * Adds the account, or replaces the one of the same id; an account without an id gets one. A changed account loses its
	 * registration: updateAll registers it again with its new values.
	 */
	@Implementation
	protected static void saveAccount(XMLTree account)
	{
		Element e = ShadowTree.parse(account.toString());
		if (e.getAttribute("id").length() == 0)
			e.setAttribute("id", UUID.randomUUID().toString());
		int i = indexOf(e.getAttribute("id"));
		if (i < 0)
			sAccounts.add(sAccounts.size() - 1, e);
		else if (!sAccounts.set(i, e).isEqualNode(e) && getRegistrationState(e.getAttribute("id")) != RegistrationState.None)
			setState(e.getAttribute("id"), RegistrationState.NotRegistered);
		save();
	}

	@Implementation
	protected static void saveAccount(String accountId)
	{
		save();
	}

	@Implementation
	protected static void moveAccount(int index, int offset)
	{
		Element e = sAccounts.remove(index);
		sAccounts.add(Math.max(0, Math.min(sAccounts.size(), index + offset)), e);
		save();
	}

	@Implementation
	protected static int[] getEnabledAccounts()
	{
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < sAccounts.size(); i++)
		{
			if (enabled(sAccounts.get(i)))
				result.add(i);
		}
		int[] indexes = new int[result.size()];
		for (int i = 0; i < indexes.length; i++)
			indexes[i] = result.get(i);
		return indexes;
	}

	@Implementation
	protected static boolean isAccountEnabled(String accountId)
	{
		int i = indexOf(accountId);
		return i >= 0 && enabled(sAccounts.get(i));
	}

	/** The account chosen as default; while none is, the first enabled account; "" when there is none. */
	@Implementation
	protected static String getDefaultAccountId()
	{
		if (indexOf(sDefault) >= 0)
			return sDefault;
		for (Element account : sAccounts)
		{
			if (enabled(account))
				return account.getAttribute("id");
		}
		return "";
	}

	@Implementation
	protected static void setDefaultAccountId(String accountId)
	{
		sDefault = accountId;
		save();
	}

	@Implementation
	protected static void unregisterAll()
	{
		for (Map.Entry<String, RegistrationState> e : new HashMap<String, RegistrationState>(sStates).entrySet())
		{
			if (e.getValue() != RegistrationState.None && e.getValue() != RegistrationState.NotRegistered)
				setState(e.getKey(), RegistrationState.NotRegistered);
		}
	}

	/** Registers each enabled account that isn't registered or registering, and drops the disabled ones. */
	@Implementation
	protected static void updateAll(boolean now)
	{
		if (ShadowInstanceRegistration.network == Network.NoneAvailable)
			return;
		for (Element account : sAccounts)
		{
			String id = account.getAttribute("id");
			RegistrationState state = getRegistrationState(id);
			if (enabled(account))
			{
				if (state != RegistrationState.Registered && state != RegistrationState.Registering)
					register(account);
			}
			else if (state != RegistrationState.None)
			{
				setState(id, RegistrationState.None);
			}
		}
	}

	@Implementation
	protected static RegistrationState getRegistrationState(String accountId)
	{
		RegistrationState state = sStates.get(accountId);
		return state == null ? RegistrationState.None : state;
	}

	/** This registrar reports no balance. */
	@Implementation
	protected static Balance.Record getBalance(String accountId)
	{
		return null;
	}

	/** The codecs the engine has, in the order of the option allCodecs (their payload numbers). */
	@Implementation
	protected static CodecInfo[] getAllCodecs()
	{
		return new CodecInfo[] {
			new CodecInfo("PCMU", "PCMU", "0", CodecInfo.Quality.Low, 64000),
			new CodecInfo("PCMA", "PCMA", "8", CodecInfo.Quality.Low, 64000),
			new CodecInfo("G.722", "G.722", "9", CodecInfo.Quality.Good, 64000),
			new CodecInfo("GSM", "GSM", "3", CodecInfo.Quality.Low, 13200),
			new CodecInfo("G.729a", "G.729", "18", CodecInfo.Quality.Low, 8000) };
	}

	/** The engine holds the accounts (XML) that an earlier run of the app left, as after a restart. */
	public static void saved(android.content.Context app, String... accounts)
	{
		cz.dorvezo.libsoftphone2.Instance2.init(app);
		for (String xml : accounts)
		{
			Tree tree = new Tree();
			tree.load(xml);
			cz.dorvezo.libsoftphone2.Instance2.Registration.saveAccount(new XMLTree(tree));
		}
		cz.dorvezo.libsoftphone2.Instance2.System.savePersistentData();
	}

	@Resetter
	public static void reset()
	{
		sAccounts.clear();
		sAccounts.add(ShadowTree.parse(GSM));
		sDefault = "";
		sStates.clear();
		// Each test is a new process: no screen of an earlier one hears of registrations, balances or voicemail.
		for (String listener : new String[] { "sRegistrationListener", "sBalanceListener", "sVoicemailListener" })
			ReflectionHelpers.setStaticField(Softphone.class, listener, null);
	}
}
