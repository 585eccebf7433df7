/*
 * Maps Contact's names onto the ContactsContract API and answers Contact's abstract queries. The
 * constructor writes all of Contact's static column names, URIs, intent actions and the phone type
 * order, and it runs when Contact creates its Utils instance. The other methods build contact and
 * lookup URIs, pick the address-book sort column from a system setting, open contact photos and
 * produce phone type labels.
 */
package cz.dorvezo.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Settings;

import java.io.InputStream;

final class Contact_2x extends Contact
{
    /**
     * The fields written here are shared statics, so another instance would rewrite them with the
     * same values. TYPE_PRECEDENCE gives getTypePrecedence custom 0, mobile 1, home 2, work 3,
     * other 4, home fax 5, work fax 6, pager 7, and 8 for any type not listed.
     */
    public Contact_2x()
    {
        // set constants
        CONTENT_URI = android.provider.ContactsContract.Contacts.CONTENT_URI;
        CONTENT_FILTER_URI = android.provider.ContactsContract.Contacts.CONTENT_FILTER_URI;
        SELECTION_HAS_PHONE_NUMER = "has_phone_number=1";
        KEY = android.provider.ContactsContract.Contacts.LOOKUP_KEY;
        NAME = android.provider.ContactsContract.Contacts.DISPLAY_NAME;
        // The contact-level TYPE, LABEL and NUMBER all name the _id column.
        TYPE = BaseColumns._ID;
        LABEL = BaseColumns._ID;
        NUMBER = BaseColumns._ID;

        // Insert
        Contact.Insert.ACTION = Intent.ACTION_INSERT;
        Contact.Insert.PHONE = android.provider.ContactsContract.Intents.Insert.PHONE;

        // Search
        Contact.Search.ACTION_VIEW = "android.provider.Contacts.SEARCH_SUGGESTION_CLICKED";
        // The search actions are literal intent action strings, not platform constants.
        Contact.Search.ACTION_CREATE = "android.provider.Contacts.SEARCH_SUGGESTION_CREATE_CONTACT_CLICKED";
        Contact.Search.ACTION_DIAL = "android.provider.Contacts.SEARCH_SUGGESTION_DIAL_NUMBER_CLICKED";

        // Phone
        Contact.Phone.CONTENT_URI = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Contact.Phone.CONTACT_ID = android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        Contact.Phone.KEY = android.provider.ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY;
        Contact.Phone.NAME = android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        Contact.Phone.TYPE = android.provider.ContactsContract.CommonDataKinds.Phone.TYPE;
        Contact.Phone.LABEL = android.provider.ContactsContract.CommonDataKinds.Phone.LABEL;
        Contact.Phone.NUMBER = android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER;
        // PRIMARY names the super-primary flag, so getDefault reads and makeDefault sets that
        // flag.
        Contact.Phone.PRIMARY = android.provider.ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY;
        Contact.Phone.RINGTONE = android.provider.ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE;

        // Phone.Lookup
        Contact.Phone.Lookup.CONTENT_FILTER_URI = android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
        // Same column order as Phone.Lookup's index constants; column 0 here is the lookup row's
        // _ID, where PHONE_PROJECTION uses CONTACT_ID.
        Contact.Phone.Lookup.LOOKUP_PROJECTION = new String[]{
            android.provider.ContactsContract.PhoneLookup._ID,
            android.provider.ContactsContract.PhoneLookup.LOOKUP_KEY,
            android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME,
            android.provider.ContactsContract.PhoneLookup.TYPE,
            android.provider.ContactsContract.PhoneLookup.LABEL,
            android.provider.ContactsContract.PhoneLookup.NUMBER,
            android.provider.ContactsContract.PhoneLookup.CUSTOM_RINGTONE
        };

        // Phone type precedence
        Contact.Phone.TYPE_PRECEDENCE = new int[]{
            android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM,
            android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
            android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
            android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
            android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
            android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
            android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
            android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_PAGER
        };
    }

    /**
     * Fixed answers: lookup keys are reported as supported, and hasPhone reports false.
     */
    @Override
    public boolean hasKey()
    {
        return true;
    }

    @Override
    public boolean hasPhone()
    {
        return false;
    }

    @Override
    public Uri getContactUri(Uri contactUri)
    {
        // Keeps only the trailing numeric id of the given URI and rebuilds the URI under
        // Contacts.CONTENT_URI, e.g. an id of 42 gives that base URI plus /42; parseId throws
        // NumberFormatException when the last segment is not a number.
        long id = ContentUris.parseId(contactUri);
        return ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, id);
    }

    @Override
    public Uri getLookupUri(long contactId, String lookupKey)
    {
        return android.provider.ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
    }

    @Override
    public Uri getLookupUri(ContentResolver contentResolver, Uri contactUri)
    {
        return android.provider.ContactsContract.Contacts.getLookupUri(contentResolver, contactUri);
    }

    @Override
    public String getAddressBookIndexSelection(ContentResolver contentResolver)
    {
        // Keeps one contact per first character of the sort column, the one with the lowest _id.
        // For example, with sort_key, Adam (id 3) and Anna (id 7) share "A" and only id 3 passes.
        // The inner select names view_contacts_restricted directly.
        return "_id IN (SELECT MIN(_id) FROM view_contacts_restricted GROUP BY SUBSTR(" + getOrderKey(contentResolver) + ", 1, 1))";
    }

    @Override
    public String getOrderKey(ContentResolver contentResolver) {
        String orderKey = android.provider.ContactsContract.Contacts.DISPLAY_NAME;
        try {
            // A setting of 1 selects sort_key and any other value selects sort_key_alt; when the
            // setting is missing, the display name column stays as the order key.
            orderKey = (Settings.System.getInt(contentResolver, "android.contacts.SORT_ORDER") == 1 ? "sort_key" : "sort_key_alt");
        } catch (Settings.SettingNotFoundException exception) {
            // setting missing, keep display name order
        }
        return orderKey;
    }

    @Override
    public Bitmap getPhoto(ContentResolver contentResolver, Uri uri)
    {
        // The platform returns null when the contact has no photo, and the base getPhoto passes
        // that on as null.
        InputStream stream = android.provider.ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri);
        return getPhoto(stream);
    }

    @Override
    public CharSequence getPhoneLabel(Context context, int type, CharSequence custom)
    {
        // The platform builds the label: a localized name for a standard type, or the custom text
        // when the type is custom.
        return android.provider.ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, custom);
    }
}
