package cz.dorvezo.host;

import cz.dorvezo.libsoftphone.Observer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphone.Instance}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. It keeps the observer that the engine's callbacks go to, and the id of this
 * installation (made on first use, kept in the data folder); it stands in for loading the engine's library.
 */
@Implements(cz.dorvezo.libsoftphone.Instance.class)
public class ShadowInstance
{
	private static final String FILE = "instance.properties";

	/** Receiver of the engine's base callbacks; call it through {@link Engine#post}. */
	public static Observer observer;

	/** The engine is this stand-in: no library to load. */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected static void setObserver(Observer o)
	{
		observer = o;
	}

	@Implementation
	protected static String getUniqueId()
	{
		Properties p = Engine.load(FILE);
		String id = p.getProperty("uniqueId");
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			p.setProperty("uniqueId", id);
			Engine.store(FILE, p);
		}
		return id;
	}

	@Resetter
	public static void reset()
	{
		observer = null;
	}
}
