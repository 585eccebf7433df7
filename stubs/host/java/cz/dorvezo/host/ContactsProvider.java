/*
 * Serves contacts, their phone numbers, number lookup and search suggestions for the contacts
 * authority from tables and views in an in-memory SQLite database. Each provider made by
 * register() therefore starts empty and keeps nothing on disk, unlike Android's provider. URIs the
 * matcher does not list, raw contacts among them, throw IllegalArgumentException here, while
 * Android's provider serves them.
 */
package cz.dorvezo.host;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which does not exist under Robolectric.
 * It answers the URIs and columns the app queries: contacts (all, by id, by lookup key, filtered by name, a contact's
 * photo), phone numbers (data/phones), phone lookup (phone_lookup/number) and the search box's suggestions
 * (search_suggest_query/filter), with insert, update and delete, from an in-memory SQLite database. The selections the
 * app passes run as given, also its own SQL naming the provider's view view_contacts_restricted. Every change notifies the observers of com.android.contacts.
 */
public class ContactsProvider extends ContentProvider
{
	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_PHOTO = 3;
	private static final int CONTACTS_FILTER = 4;
	private static final int CONTACTS_LOOKUP = 5;
	private static final int PHONES = 6;
	private static final int PHONES_ID = 7;
	private static final int PHONE_LOOKUP = 8;
	private static final int SUGGESTIONS = 9;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACTS_PHOTO);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/filter", CONTACTS_FILTER);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", CONTACTS_LOOKUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONES_ID);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGESTIONS);
		MATCHER.addURI(ContactsContract.AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SUGGESTIONS);
	}

	private SQLiteDatabase mDb;

	/** Registers a new, empty provider for com.android.contacts; the tests and the start call it. */
	public static ContactsProvider register()
	{
		return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with the given mobile numbers, as the phone's own contacts app would; returns its lookup URI. */
	public static Uri add(ContentResolver resolver, String name, String... numbers)
	{
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact));
		for (String number : numbers)
		{
			ContentValues phone = new ContentValues();
			phone.put(Phone.CONTACT_ID, id);
			phone.put(Phone.NUMBER, number);
			phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
			resolver.insert(Phone.CONTENT_URI, phone);
		}
		return ContactsContract.Contacts.getLookupUri(resolver, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
	}

	@Override
	public boolean onCreate()
	{
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
				+ " custom_ringtone TEXT, photo BLOB)");
		mDb.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT,"
				+ " data2 INTEGER, data3 TEXT, is_super_primary INTEGER NOT NULL DEFAULT 0, min_match TEXT)");
		mDb.execSQL("CREATE VIEW view_contacts_restricted AS SELECT _id, lookup, display_name, custom_ringtone,"
				+ " EXISTS (SELECT 1 FROM phones WHERE contact_id = contacts._id) AS has_phone_number FROM contacts");
		mDb.execSQL("CREATE VIEW view_phones AS SELECT phones._id AS _id, contact_id, data1, data2, data3, is_super_primary,"
				+ " min_match, lookup, display_name, custom_ringtone FROM phones JOIN contacts ON contacts._id = contact_id");
		mDb.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, lookup, display_name, data2 AS type,"
				+ " data3 AS label, data1 AS number, custom_ringtone, min_match FROM view_phones");
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		// Every URI has a null type in this stub, unlike Android's provider, which gives the MIME
		// types of contacts and phone rows.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String table;
		String where;
		String[] whereArgs;
		switch (match(uri))
		{
		case CONTACTS:
			table = "view_contacts_restricted";
			where = null;
			whereArgs = null;
			break;
		case CONTACTS_ID:
			table = "view_contacts_restricted";
			where = "_id = ?";
			whereArgs = new String[]{uri.getLastPathSegment()};
			break;
		case CONTACTS_PHOTO:
			table = "(SELECT _id, photo AS " + ContactsContract.Contacts.Photo.PHOTO + " FROM contacts)";
			where = "_id = ?";
			whereArgs = new String[]{uri.getPathSegments().get(1)};
			break;
		case CONTACTS_FILTER:
			// A name matches when one of its words starts with the filter.
			String filter = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "";
			table = "view_contacts_restricted";
			where = "display_name LIKE ? || '%' OR display_name LIKE '% ' || ? || '%'";
			whereArgs = new String[]{filter, filter};
			break;
		case CONTACTS_LOOKUP:
			table = "view_contacts_restricted";
			where = "lookup = ?";
			whereArgs = new String[]{uri.getPathSegments().get(2)};
			break;
		case PHONES:
			table = "view_phones";
			where = null;
			whereArgs = null;
			break;
		case PHONES_ID:
			table = "view_phones";
			where = "_id = ?";
			whereArgs = new String[]{uri.getLastPathSegment()};
			break;
		case SUGGESTIONS:
			return suggestions(uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "");
		default:
			// Numbers match as Android matches them: on their last digits.
			table = "view_phone_lookup";
			where = "min_match = ?";
			whereArgs = new String[]{PhoneNumberUtils.toCallerIDMinMatch(uri.getLastPathSegment())};
		}
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);
		Cursor cursor = builder.query(mDb, projection, and(where, selection), and(whereArgs, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	/**
	 * The search box's suggestions for a filter, as the phone's provider gives them: each contact whose name matches (its
	 * name, its default or first number, its lookup URI to view), and for a dialable filter rows to dial it and to make
	 * a contact of it.
	 */
	private Cursor suggestions(String filter)
	{
		MatrixCursor rows = new MatrixCursor(new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_ACTION, SearchManager.SUGGEST_COLUMN_INTENT_DATA});
		Cursor contacts = query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter)), new String[]{"_id",
				"lookup", "display_name", "(SELECT data1 FROM phones WHERE contact_id = view_contacts_restricted._id"
				+ " ORDER BY is_super_primary DESC, _id)"}, null, null, "display_name");
		while (contacts.moveToNext())
			rows.addRow(new Object[]{contacts.getLong(0), contacts.getString(2), contacts.getString(3), "android.provider.Contacts.SEARCH_SUGGESTION_CLICKED",
					ContactsContract.Contacts.getLookupUri(contacts.getLong(0), contacts.getString(1))});
		contacts.close();
		if (PhoneNumberUtils.isGlobalPhoneNumber(filter.replaceAll("[ ()]", "")))
		{
			String tel = Uri.fromParts("tel", filter, null).toString();
			rows.addRow(new Object[]{-1, "Dial number", filter, "android.provider.Contacts.SEARCH_SUGGESTION_DIAL_NUMBER_CLICKED", tel});
			rows.addRow(new Object[]{-2, "Create contact", filter, "android.provider.Contacts.SEARCH_SUGGESTION_CREATE_CONTACT_CLICKED", tel});
		}
		return rows;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri result;
		if (match(uri) == CONTACTS)
		{
			// Contacts go straight into the contacts table here, while Android's provider refuses
			// inserts on Contacts.CONTENT_URI and makes contacts only from raw contacts.
			long id = mDb.insert("contacts", null, values);
			if (!values.containsKey(ContactsContract.Contacts.LOOKUP_KEY))
				mDb.execSQL("UPDATE contacts SET lookup = '0r' || _id WHERE _id = ?", new Object[]{id});
			result = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		}
		else
		{
			result = ContentUris.withAppendedId(Phone.CONTENT_URI, mDb.insert("phones", null, phone(values)));
		}
		changed();
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count;
		switch (match(uri))
		{
		case PHONES_ID:
			// A number made the default is the only default of its contact.
			if (values.containsKey(Phone.IS_SUPER_PRIMARY) && values.getAsInteger(Phone.IS_SUPER_PRIMARY) != 0)
				mDb.execSQL("UPDATE phones SET is_super_primary = 0 WHERE contact_id = (SELECT contact_id FROM phones WHERE _id = ?)",
						new Object[]{uri.getLastPathSegment()});
			count = mDb.update("phones", phone(values), and("_id = ?", selection), and(new String[]{uri.getLastPathSegment()}, selectionArgs));
			break;
		case PHONES:
			count = mDb.update("phones", phone(values), selection, selectionArgs);
			break;
		default:
			count = mDb.update("contacts", values, contacts(uri, selection), contactArgs(uri, selectionArgs));
		}
		changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int count;
		switch (match(uri))
		{
		case PHONES_ID:
			count = mDb.delete("phones", and("_id = ?", selection), and(new String[]{uri.getLastPathSegment()}, selectionArgs));
			break;
		case PHONES:
			count = mDb.delete("phones", selection, selectionArgs);
			break;
		default:
			String where = contacts(uri, selection);
			String[] args = contactArgs(uri, selectionArgs);
			mDb.delete("phones", "contact_id IN (SELECT _id FROM contacts" + (where == null ? "" : " WHERE " + where) + ")", args);
			count = mDb.delete("contacts", where, args);
		}
		changed();
		return count;
	}

	private static int match(Uri uri)
	{
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return match;
	}

	/** The contacts an update or delete of contacts, a contact or a lookup URI names. */
	private static String contacts(Uri uri, String selection)
	{
		switch (match(uri))
		{
		case CONTACTS_ID:
			return and("_id = ?", selection);
		case CONTACTS_LOOKUP:
			return and("lookup = ?", selection);
		default:
			return selection;
		}
	}

	private static String[] contactArgs(Uri uri, String[] selectionArgs)
	{
		switch (match(uri))
		{
		case CONTACTS_ID:
			return and(new String[]{uri.getLastPathSegment()}, selectionArgs);
		case CONTACTS_LOOKUP:
			return and(new String[]{uri.getPathSegments().get(2)}, selectionArgs);
		default:
			return selectionArgs;
		}
	}

	/** A phone row's values, with the key its number is looked up by. */
	private static ContentValues phone(ContentValues values)
	{
		ContentValues result = new ContentValues(values);
		if (values.containsKey(Phone.NUMBER))
			result.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(values.getAsString(Phone.NUMBER)));
		return result;
	}

	private static String and(String a, String b)
	{
		if (a == null)
			return b;
		return b == null ? a : "(" + a + ") AND (" + b + ")";
	}

	private static String[] and(String[] a, String[] b)
	{
		if (a == null || b == null)
			return a == null ? b : a;
		String[] result = new String[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	private void changed()
	{
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}
}
