/*
 * Caches per-number rates as strings in the map itself. A miss starts a lookup through the account
 * management, whose callback later stores or drops the entry and notifies the caller only when a
 * rate arrives.
 */
package cz.dorvezo.rate;

import cz.dorvezo.forms.data.AccountManagement;
import cz.dorvezo.settings.Settings;

import java.util.HashMap;

public class RateCache extends HashMap<String, String> {
	private static final long serialVersionUID = 3243500512746899771L;
	/**
	 * A distinct instance, so callers can tell this pending marker apart from real rates by
	 * identity.
	 */
	public static final String LOADING = new String();
	
	public String queryNumber(final String number, final RateQueryCallback callback) {
		String rate = get(number);
		if (rate == null) {
			if (!Settings.accountManagement.getNumberRate(number, new AccountManagement.RateCallback() {
				
				@Override
				public void onRate(String number, String rate) {
					if (rate == null) {
						remove(number);
					} else {
						put(number, rate);
						if (callback != null) {
							callback.onRateQuerySuccess(number, rate);
						}
					}
				}
			})) {
				rate = null;
			} else {
				rate = LOADING;
			}
		}
		return rate;
	}
	
	public interface RateQueryCallback {
		void onRateQuerySuccess(String number, String rate);
	}
}
