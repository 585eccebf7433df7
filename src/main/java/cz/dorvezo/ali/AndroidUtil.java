/*
 * Static helpers: a version name field and a log call that joins tag and message into one line,
 * e.g. log("Net", "up") writes "Net: up".
 */
package cz.dorvezo.ali;

import cz.dorvezo.jni.JNI;

public final class AndroidUtil
{
	/** versionName of the installed package, set at application start. */
	public static String sProgramVersionName;

	/**
	 * Writes to the application log through JNI.log3, with the tag before the message.
	 */
	public static void log(String tag, String msg)
	{
		JNI.log3(tag + ": " + msg);
	}
}
