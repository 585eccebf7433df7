/*
 * Remembers, separately for calls and for registrations, the last user a whitelabel post was made
 * for and when, in private shared preferences, and says whether another post is due. The should
 * methods read a name and timestamp pair, and the save methods overwrite that pair with the
 * current time. Nothing here saves on its own, so callers must save after posting for the 14-day
 * suppression to take effect.
 */
package cz.dorvezo.shop;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.service.SoftphoneApplication;

import java.util.Calendar;

public class Licensing {
	private static final String SHOP_PREFERENCES = "SHOP_PREFERENCES";
	private static final String LAST_CALL_NAME = "LAST_CALL_NAME";
	private static final String LAST_CALL_TIME = "LAST_CALL_TIME";
	private static final String LAST_REGISTRATION_NAME = "LAST_REGISTRATION_NAME";
	private static final String LAST_REGISTRATION_TIME = "LAST_REGISTRATION_TIME";
	
	/**
	 * Returns false only when the stored name equals user and the stored time is under 14 days
	 * old. Any other user, including one never stored, yields true.
	 */
	private static boolean shouldWhitelablePost(String user, String lastNameName, String lastTimeName) {
		boolean result = true;
		SharedPreferences prefs = SoftphoneApplication.sInstance.getSharedPreferences(SHOP_PREFERENCES, Context.MODE_PRIVATE);
		String lastName = prefs.getString(lastNameName, "");
		if (user.equals(lastName)) {
			long lastTime = prefs.getLong(lastTimeName, 0);
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// 14 days in milliseconds is 1,209,600,000, which still fits in an int. A post saved
			// at time T blocks the same user until T plus that amount, and a default stored time
			// of 0 never blocks.
			if (lastTime + 14*24*3600*1000 > currentTime) {
				result = false;
			}
		}
		return result;
	}
	
	public static boolean shouldWhitelablePostCall(String user) {
		return shouldWhitelablePost(user, LAST_CALL_NAME, LAST_CALL_TIME);
	}
	
	public static boolean shouldWhitelablePostRegistration(String user) {
		return shouldWhitelablePost(user, LAST_REGISTRATION_NAME, LAST_REGISTRATION_TIME);
	}
	
	public static void saveWhitelableUser(String user, String lastNameName, String lastTimeName) {
		SharedPreferences prefs = SoftphoneApplication.sInstance.getSharedPreferences(SHOP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(lastNameName, user);
		edit.putLong(lastTimeName, Calendar.getInstance().getTimeInMillis());
		// commit writes synchronously, so a check made right after this sees the new pair.
		edit.commit();
	}
	
	public static void saveWhitelableUserCall(String user) {
		saveWhitelableUser(user, LAST_CALL_NAME, LAST_CALL_TIME);
	}
	
	public static void saveWhitelableUserRegistration(String user) {
		saveWhitelableUser(user, LAST_REGISTRATION_NAME, LAST_REGISTRATION_TIME);
	}
}
