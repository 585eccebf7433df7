/*
 * Holds a contact's title, username and domain, all public and mutable.
 */
package cz.dorvezo.libsoftphone;

public final class Contact
{
    public Contact(String title, String username, String domain)
    {
        this.title = title;
        this.username = username;
        this.domain = domain;
    }

    public String title;
    public String username;
    public String domain;
}
