/*
 * Cached contact details for one number; LOADING and REMOVED are marker instances compared by
 * identity.
 */
package cz.dorvezo.call;

public final class ContactInfo {
	public static final ContactInfo LOADING = new ContactInfo();
	public static final ContactInfo REMOVED = new ContactInfo();

	public long id;
	public String name;
	public String label;
	public boolean quickDial = false;

}
