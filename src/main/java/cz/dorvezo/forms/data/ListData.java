/*
 * Builds rows for the account lists. Each account becomes a ListData carrying its id, title, flags
 * and whether it is the default account, and fillLists sorts these rows into enabled and disabled
 * lists.
 */
package cz.dorvezo.forms.data;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.Util;

import java.util.List;

public class ListData {

	public String mId;
	public boolean mIncomingDisabled;
	public String mTitle;
	public boolean mDef;
	public boolean mGSM;
	public ListData(String id, boolean incomingDisabled, String title,
			boolean def, boolean GSM) {
		mId = id;
		mIncomingDisabled = incomingDisabled;
		mTitle = title;
		mDef = def;
		mGSM = GSM;
	}


	/**
	 * Empties both lists first, so callers get only the current accounts. Accounts without a map
	 * are skipped, and GSM accounts are skipped unless Settings.showGSMAccount is set.
	 */
	public static void fillLists(List<ListData> enabled, List<ListData> disabled) {
		enabled.clear();
		disabled.clear();
		String accounts[] = Util.getAccounts(); 
		for (int i = 0; i< accounts.length; i++) {
			Account account = new Account(accounts[i]);
			if (account.mMap != null) {
			String title = null;
				Node n = account.mMap.get("title");
				if (n != null)
					title = n.getBasicValue();
				// A missing title node or value shows as "???".
				if(title == null)
					title = "???";
				
				String incommingDisabledString = null;
				n = account.mMap.get("incomingDisabled");
				if(n != null)
					incommingDisabledString = n.getBasicValue();
				// Only the exact string "1" counts as incoming disabled; an absent node or any
				// other text gives false.
				boolean incommingDisabled = (incommingDisabledString != null && incommingDisabledString.equals("1")); 
				String id = account.mId;
				String def = InstanceEx.Registration.getDefaultAccountId();
				// False when either id is null.
				boolean isDefault = (id != null && def != null) ? def.equals(id) : false;
				boolean gsm = account.isGsm();
				if(gsm && !Settings.showGSMAccount)
					continue;
				ListData ld = new ListData(account.mId, incommingDisabled, title, isDefault, gsm);
				if(account.mDisabled) {
					disabled.add(ld);
				} else {
					enabled.add(ld);
				}
			}
		}

	}
}
