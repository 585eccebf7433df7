/*
 * Reads a raw resource to its end into a byte array, then serves it from memory as a
 * ByteArrayInputStream.
 */
package cz.dorvezo.ali;

import cz.dorvezo.libsoftphone.Instance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Raw resource read whole into memory, so any position can be reached with reset, mark and skip.
 */
public final class SeekableResourceStream extends ByteArrayInputStream
{
	private SeekableResourceStream(byte[] data)
	{
		super(data);
	}

	/**
	 * @param rawResId raw resource of the application context set in Instance.init.
	 */
	public static SeekableResourceStream getInstance(int rawResId) throws IOException
	{
		// Instance.init must have run first, because Instance.context is read here.
		InputStream in = Instance.context.getResources().openRawResource(rawResId);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Copies in 4096-byte chunks until read returns -1, so the whole resource ends up in
			// memory whatever its length.
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return new SeekableResourceStream(out.toByteArray());
		}
		finally
		{
			// Closes the resource stream whether the copy finished or threw.
			in.close();
		}
	}
}
