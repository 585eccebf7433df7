package cz.dorvezo.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphone2.Instance2.Ringtones}: the engine can't be had here,
 * so this Robolectric shadow does its work in Java. The app registers its ringtones at every start; the engine keeps the
 * default one in the data folder ("default" until one is chosen).
 */
@Implements(cz.dorvezo.libsoftphone2.Instance2.Ringtones.class)
public class ShadowInstance2Ringtones
{
	private static final String FILE = "ringtones.properties";

	/** Titles of the registered ringtones, by handle, in the order of registration. */
	private static final Map<String, String> sTitles = new LinkedHashMap<String, String>();
	private static String sDefault = "default";
	/** The ringtone being previewed, null when none is. */
	public static String preview;

	static void load()
	{
		sDefault = Engine.load(FILE).getProperty("default", "default");
	}

	@Implementation
	protected static void save()
	{
		Properties p = new Properties();
		p.setProperty("default", sDefault);
		Engine.store(FILE, p);
	}

	@Implementation
	protected static void getRingtoneHandles(List<String> rt)
	{
		rt.addAll(sTitles.keySet());
	}

	@Implementation
	protected static String getRingtoneTitle(String rt)
	{
		return sTitles.get(rt);
	}

	@Implementation
	protected static String getDefaultHandle()
	{
		return sDefault;
	}

	@Implementation
	protected static void setDefaultHandle(String rt)
	{
		sDefault = rt;
	}

	@Implementation
	protected static boolean playRingtonePreview(String rt)
	{
		preview = sTitles.containsKey(rt) ? rt : null;
		return preview != null;
	}

	@Implementation
	protected static void stopRingtonePreview()
	{
		preview = null;
	}

	@Implementation
	protected static void registerGeneratedRingtone(String rt, String resExtension, String title, int ringLength, int pauseLength)
	{
		sTitles.put(rt, title);
	}

	@Resetter
	public static void reset()
	{
		sTitles.clear();
		sDefault = "default";
		preview = null;
	}
}
