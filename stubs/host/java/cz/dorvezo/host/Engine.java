package cz.dorvezo.host;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the native engine's core: what the engine's shadows share. The engine delivers its
 * callbacks to the observers on the main looper, as the real engine does through its message pump.
 */
public final class Engine
{
	/** The engine's data folder, given to Instance2's native init. */
	public static File dataDir;

	/** Runs an engine callback on the main looper, after the call that caused it has returned. */
	public static void post(Runnable callback)
	{
		new Handler(Looper.getMainLooper()).post(callback);
	}

	/** A file in the engine's data folder. */
	public static File file(String name)
	{
		return new File(dataDir, name);
	}

	/** Reads a properties file of the data folder; empty while there is none (or no data folder yet). */
	public static Properties load(String name)
	{
		Properties p = new Properties();
		if (dataDir != null && file(name).exists())
		{
			try (InputStream in = new FileInputStream(file(name)))
			{
				p.load(in);
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return p;
	}

	/** Writes a properties file of the data folder; before the engine's init there is none to write to. */
	public static void store(String name, Properties p)
	{
		if (dataDir == null)
			return;
		try (OutputStream out = new FileOutputStream(file(name)))
		{
			p.store(out, null);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
