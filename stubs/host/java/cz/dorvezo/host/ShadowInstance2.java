package cz.dorvezo.host;

import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.theme.ThemeManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphone2.Instance2}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. Its init takes the data folder and reads what the engine keeps there.
 */
@Implements(cz.dorvezo.libsoftphone2.Instance2.class)
public class ShadowInstance2
{
	@Implementation
	protected static void init(String dataPath, String streamingPath)
	{
		Engine.dataDir = new File(dataPath);
		Engine.dataDir.mkdirs();
	}

	@Implementation
	protected static void init()
	{
		ShadowInstanceSettings.load();
		ShadowInstance2Registration.load();
		ShadowInstance2Ringtones.load();
		ShadowJNI.load();
		ShadowCallHistory.load();
		ShadowInstanceExNumberRewriting.load();
		ShadowInstanceAudio.init();
	}

	@Implementation
	protected static String getLibraryType()
	{
		return "stand-in";
	}

	/**
	 * Each test is a new process of the app: the engine goes, and with it the app's once-per-process start
	 * (SoftphoneApplication.start) and the themes it loaded, so that the next test starts the app and the engine again.
	 */
	@Resetter
	public static void reset()
	{
		Engine.dataDir = null;
		ReflectionHelpers.setStaticField(SoftphoneApplication.class, "sRunning", false);
		ReflectionHelpers.setStaticField(ThemeManager.class, "themes", new java.util.ArrayList<Object>());
	}
}
