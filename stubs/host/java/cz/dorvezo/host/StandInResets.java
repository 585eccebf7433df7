package cz.dorvezo.host;

import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * Has the stand-ins start anew for each test, as Android's own parts do. Between tests Robolectric calls the
 * {@link Resetter} methods of the shadows that a ShadowProvider brings, but not of the shadows named in
 * robolectric.properties; this provider (listed in META-INF/services) calls theirs. It brings no shadows itself.
 */
public class StandInResets implements ShadowProvider
{
	@Override
	public void reset(ClassTracker classTracker)
	{
		try (InputStream in = StandInResets.class.getClassLoader().getResourceAsStream("robolectric.properties"))
		{
			Properties config = new Properties();
			config.load(in);
			for (String shadow : config.getProperty("shadows").split(","))
			{
				for (Method m : Class.forName(shadow.trim()).getDeclaredMethods())
				{
					if (m.isAnnotationPresent(Resetter.class))
						m.invoke(null);
				}
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String[] getProvidedPackageNames()
	{
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows()
	{
		return Collections.emptyList();
	}
}
