/*
 * Holds what the call screen shows for one softphone call. The constructor takes the contact's
 * title and username from the call, the account title from the account's XML tree, and a
 * three-character country flag code when the globe option is on. The group and info fields stay
 * writable, so a Group and the adapter's contact lookup can attach to the call after it is built.
 */
package cz.dorvezo.call;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;
import cz.dorvezo.libsoftphone.Contact;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.preferences.Constants;
import cz.dorvezo.preferences.PreferencesUtil;

public class Call implements CallItem {
	public final String accountId, callId;
	public final String name, number, account, country;
	public Group group;
	public ContactInfo info;

	public Call(final String accountId, final String callId) {
		this(accountId, callId, InstanceEx.Registration.findAccountById(accountId));
	}

	public Call(final String accountId, final String callId, final XMLTree acc) {
		this.accountId = accountId;
		this.callId = callId;

		final Contact contact = Softphone.Calls.getContact(callId);
		this.name = contact.title;
		this.number = contact.username;

		// With no account tree, the account text is the empty string, not null.
		if(acc != null)
			this.account = acc.getChild("title").getValue();
		else
			this.account = "";

		Callee callee = new Callee(this.number);
		final CountryCodeRecord record = callee.getCountryRecord();
		// country stays null unless the option is on and the flag is exactly three characters; the
		// adapter hides the country view when it is null.
		if (PreferencesUtil.string2Boolean(Instance.Settings.getOptionValue(Constants.GLOBE)) 
				&& record!=null && record.mFlag!=null && record.mFlag.length()==3)
				country = record.mFlag;
		else
			country = null;

		callee.done();
	}

	public boolean isChild() {
		return group != null;
	}

	@Override public boolean isGroup() {
		return false;
	}

	@Override public Group group() {
		return group;
	}

	@Override public Call call() {
		return this;
	}

	@Override public String toString() {
		// The looked-up contact name wins over the softphone title; the collapsed group row joins
		// these strings.
		return info != null ? info.name : name;
	}
}
