/*
 * Mutable record of a contact's id, key, name, label and number, with two shared sentinel
 * instances.
 */
package cz.dorvezo.softphone;

public class ContactInfo {
	public static final ContactInfo LOADING = new ContactInfo();
	public static final ContactInfo REMOVED = new ContactInfo();

	public long id;
	public String key;
	public String name;
	public String label;
	public String number;
}
