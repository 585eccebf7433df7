package cz.dorvezo.util;

import android.os.Build;

/**
 * Lightweight normalizer.
 * 
 */
public final class Normalizer {

	/*
	 * Below API level 9 the native library is used instead of java.text.Normalizer.
	 * On any failure the input is returned unchanged.
	 */
	private static String normalize(String value) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				value = Native.normalize(value);
			} else {
				value = Java.normalize(value);
			}
		} catch (Throwable t) {
			// keep the input unchanged
		}
		return value;
	}

	/**
	 * Remove all combining diacritical marks (such as accents)
	 * from characters in the given input string.
	 */
	public static String removeAccents(String value) {
		final String normalizedValue = normalize(value);

		// NFD splits accented letters into base letter plus marks, which this strips; if
		// normalizing failed, precomposed letters keep their accents.
		return normalizedValue.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	private static final class Native {
		static {
			// A load failure is caught by the Throwable handler in normalize.
			System.loadLibrary("normalizer");
		}

		private static native String normalize(String value);
	}

	private static final class Java {

		private static String normalize(String value) {
			return java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFD);
		}
	}
}
