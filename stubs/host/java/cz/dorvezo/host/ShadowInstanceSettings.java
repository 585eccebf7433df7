package cz.dorvezo.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Properties;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphone.Instance.Settings}: the engine can't be had here, so
 * this Robolectric shadow does its work in Java. The options are strings kept in the data folder; the engine has a default
 * for each option that the app reads before it ever writes it and could not do without.
 */
@Implements(cz.dorvezo.libsoftphone.Instance.Settings.class)
public class ShadowInstanceSettings
{
	private static final String FILE = "options.properties";
	private static final Properties DEFAULTS = new Properties();
	static
	{
		DEFAULTS.setProperty("gsmCallInterruptionBehavior", "none");
		DEFAULTS.setProperty("sipTrafficLogging", "off");
		DEFAULTS.setProperty("lastDialedUri", "");
		DEFAULTS.setProperty("keyTones", "on");
		DEFAULTS.setProperty("keypadVolume", "80");
		DEFAULTS.setProperty("rebootNotify", "on");
		DEFAULTS.setProperty("deleteRecordedAudioAfterWeeks", "0");
		// payload numbers of the codecs the engine has: PCMU, PCMA, G.722, GSM, G.729
		DEFAULTS.setProperty("allCodecs", "0,8,9,3,18");
	}

	private static Properties sOptions = new Properties(DEFAULTS);

	/** Reads the options kept in the data folder (engine init). */
	static void load()
	{
		sOptions = new Properties(DEFAULTS);
		sOptions.putAll(Engine.load(FILE));
	}

	static void save()
	{
		Engine.store(FILE, sOptions);
	}

	@Implementation
	protected static String getOptionValue(String key)
	{
		return sOptions.getProperty(key);
	}

	@Implementation
	protected static void setOptionValue(String key, String value)
	{
		sOptions.setProperty(key, value);
		save();
	}

	@Implementation
	protected static void triggerSettingsChanged()
	{
		save();
	}

	@Resetter
	public static void reset()
	{
		sOptions = new Properties(DEFAULTS);
	}
}
