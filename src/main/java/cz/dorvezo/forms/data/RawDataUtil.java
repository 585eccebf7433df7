/*
 * Reads the raw account-template resource as UTF-8 text and returns it whole, logging each failure
 * through JNI.log2.
 */
package cz.dorvezo.forms.data;

import android.content.res.Resources;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.softphone.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class RawDataUtil {
	private static void logException(Exception e) {
		JNI.log2("RawDataUtil.getAccountTemplate() " + e.toString());
	}

	/**
	 * Returns null if the resource cannot be opened or the reader cannot be created. A read error
	 * partway through is logged, and whatever was read so far is still returned.
	 */
	public static String getAccountTemplate() {
		String ret = null;
		InputStream is = null;
		Writer writer = new StringWriter();
		// Text is copied 1024 chars at a time into the StringWriter until read returns -1.
		char[] buffer = new char[1024];
		try {
			is = SoftphoneApplication.sInstance.getResources().openRawResource(R.raw.accounttemplate);
		} catch (Resources.NotFoundException e) {
			logException(e);
			return ret;
		}

		Reader reader;
		try {
			reader = new InputStreamReader(is, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			logException(e1);
			try {
				is.close();
			} catch (IOException e) {
				logException(e);
			}
			return ret;
		}
		try {
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			reader.close();
		} catch (Exception e) {
			logException(e);
		}
		ret = writer.toString();
		// Errors while closing are ignored, since the text is already collected.
		try {
			writer.close();
			reader.close();
		} catch (IOException e) {
		}
		// Logs the whole template text.
		JNI.log2("java:\n" + ret);
		return ret;
	}
}
