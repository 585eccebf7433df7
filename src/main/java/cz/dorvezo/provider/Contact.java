/*
 * Gives the app one place to read the platform contacts store and to start calls from contact
 * data. Column names, URIs and intent actions live in static fields that stay unset until the
 * Utils instance is built, and each nested class calls load() so that touching it first builds
 * that instance. Phone.Lookup turns a dialed string into a contacts query, and Phone.getDefault
 * picks one number of a contact, either by its primary flag or through a chooser dialog.
 * prepareCall hands the chosen number to account management, while call and sipCall route a dialed
 * number into a transfer, a forward or a new SIP call screen.
 */
package cz.dorvezo.provider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Toast;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.DialogActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The abstract methods are answered by the single Contact_2x instance in Utils, whose constructor
 * also writes all the non-final static fields of this class and its nested classes.
 */
public abstract class Contact implements BaseColumns
{
    // CALL TYPES
    public final static int CALL_TYPE_UNKNOWN = 0;
    /**
     * Codes passed to call(): only CALL_TYPE_SIP starts a call, the next three only show a toast,
     * and any other value, CALL_TYPE_UNKNOWN included, makes call() throw.
     */
    public final static int CALL_TYPE_SIP = 1;
    public final static int CALL_TYPE_GSM = 2;
    public final static int CALL_TYPE_CALLBACK = 3;
    public final static int CALL_TYPE_CALLTHROUGH = 4;

    /**
     * Null until Contact_2x's constructor runs; reading any of these through Contact initializes
     * the class, which creates Utils and so sets them first.
     */
    public static Uri CONTENT_URI;
    public static Uri CONTENT_FILTER_URI;
    public static String KEY;
    public static String NAME;
    public static String TYPE;
    public static String LABEL;
    public static String NUMBER;
    public static String SELECTION_HAS_PHONE_NUMER;

    public static final class Insert
    {
        public static String ACTION;
        public static String PHONE;

        static {
            // Calling the empty load() forces Contact to initialize, which builds Utils and fills
            // these fields, so the first use of Insert already sees them set.
            Contact.load();
        }
    }

    public static final class Search
    {
        public static String ACTION_VIEW;
        public static String ACTION_CREATE;
        public static String ACTION_DIAL;

        static {
            // Same as in Insert: the load() call makes sure Contact_2x has filled these action
            // names.
            Contact.load();
        }
    }

    public static final class Phone implements BaseColumns
    {
        public static Uri CONTENT_URI;
        public static String CONTACT_ID;
        public static String KEY;
        public static String NAME;
        public static String TYPE;
        public static String LABEL;
        public static String NUMBER;
        public static String PRIMARY;
        public static String RINGTONE;
        public static int[] TYPE_PRECEDENCE;

        static {
            // Same as in Insert: the load() call makes sure the Phone names and TYPE_PRECEDENCE
            // are set before use.
            Contact.load();
        }

        public static final class Lookup
        {
            /**
             * Column positions shared by LOOKUP_PROJECTION and PHONE_PROJECTION, so a cursor from
             * either branch of query() can be read with the same indexes.
             */
            public static final int ID_COLUMN_INDEX = 0;
            public static final int KEY_COLUMN_INDEX = 1;
            public static final int NAME_COLUMN_INDEX = 2;
            public static final int TYPE_COLUMN_INDEX = 3;
            public static final int LABEL_COLUMN_INDEX = 4;
            public static final int NUMBER_COLUMN_INDEX = 5;
            public static final int RINGTONE_COLUMN_INDEX = 6;

            protected static Uri CONTENT_FILTER_URI;
            protected static String[] LOOKUP_PROJECTION;
            /**
             * Reading Phone.CONTACT_ID here initializes Phone and thereby Contact, so the names
             * are already set when this array copies them.
             */
            private static final String[] PHONE_PROJECTION = {
                Phone.CONTACT_ID,
                Phone.KEY,
                Phone.NAME,
                Phone.TYPE,
                Phone.LABEL,
                Phone.NUMBER,
                Phone.RINGTONE
            };

            /**
             * Chooses the query by the shape of the string. Dialable text such as "+420 123" goes
             * to the phone-lookup filter URI, with the string encoded as the last path segment.
             * Text such as "alice" is matched exactly against the phone number column. An empty
             * string counts as dialable.
             */
            private static QueryData getQueryData(String dialString)
            {
                QueryData q;
                if (isDialable(dialString)) {
                    q = new QueryData(
                        Uri.withAppendedPath(CONTENT_FILTER_URI, Uri.encode(dialString)),
                        LOOKUP_PROJECTION,
                        null,
                        null,
                        null
                    );
                } else {
                    q = new QueryData(
                        Phone.CONTENT_URI,
                        PHONE_PROJECTION,
                        Phone.NUMBER + "=?",
                        new String[]{dialString},
                        null
                    );
                }
                return q;
            }

            /**
             * Spaces are allowed on top of the characters PhoneNumberUtils accepts; a single other
             * character makes the whole string non-dialable.
             */
            private static boolean isDialable(String dialString)
            {
                for (int i = 0; i < dialString.length(); i++) {
                    char c = dialString.charAt(i);
                    if (!PhoneNumberUtils.isDialable(c) && c != ' ') {
                        return false;
                    }
                }
                return true;
            }

            /**
             * Runs the query synchronously on the caller's thread. startQuery below builds the
             * same query but hands it to an AsyncQueryHandler, which reports back with the given
             * token and cookie.
             */
            public static Cursor query(ContentResolver contentResolver, String dialString)
            {
                QueryData q = getQueryData(dialString);
                return contentResolver.query(q.uri, q.projection, q.selection, q.arguments, q.order);
            }

            public static void startQuery(
                AsyncQueryHandler queryHandler, int token, Object cookie, String dialString
            )
            {
                QueryData q = getQueryData(dialString);
                queryHandler.startQuery(token, cookie, q.uri, q.projection, q.selection, q.arguments, q.order);
            }

            /**
             * Holder for the five ContentResolver query arguments; order is always null here,
             * which leaves the provider's default sort.
             */
            private final static class QueryData
            {
                public Uri uri;
                public String[] projection;
                public String selection;
                public String[] arguments;
                public String order;

                public QueryData(
                    Uri uri,
                    String[] projection,
                    String selection,
                    String[] arguments,
                    String order
                )
                {
                    this.uri = uri;
                    this.projection = projection;
                    this.selection = selection;
                    this.arguments = arguments;
                    this.order = order;
                }
            }
        }

        /**
         * Returns the index of subtype in TYPE_PRECEDENCE, so types earlier in the list give
         * smaller numbers. A type that is not listed gets the array length, e.g. 8 with the list
         * Contact_2x sets, which ranks it after every listed type.
         */
        public static int getTypePrecedence(int subtype)
        {
            int i = 0;
            for (; i < TYPE_PRECEDENCE.length; i++) {
                if (subtype == TYPE_PRECEDENCE[i]) {
                    break;
                }
            }
            return i;
        }

        /**
         * Picks a number from a cursor of one contact's phone rows and reports its cursor row
         * through onPickListener, or returns the dialog that lets the user choose. With no rows it
         * returns null and never calls the listener. With a primary row, or a single number, it
         * calls the listener at once and returns null.
         */
        public static AlertDialog getDefault(
            final Context context, final Cursor cursor, final OnPickListener onPickListener
        )
        {
            AlertDialog result = null;

            // Looked up before the count check, so a cursor that lacks the _id, number or primary
            // column throws even when it is empty.
            final int ID_COLUMN_INDEX = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            final int NUMBER_COLUMN_INDEX = cursor.getColumnIndexOrThrow(NUMBER);
            final int PRIMARY_COLUMN_INDEX = cursor.getColumnIndexOrThrow(PRIMARY);

            if (cursor.getCount() == 0) {
                // no numbers
                result = null;
            } else {
                // A single row is taken as the default whatever its primary flag. With more rows
                // the loop steps on from the cursor's current position, which is before the first
                // row on a fresh cursor, and stops on the first row flagged primary or runs past
                // the last row.
                if (cursor.getCount() == 1) {
                    // one number
                    cursor.moveToFirst();
                } else {
                    // multiple numbers
                    while (cursor.moveToNext() && cursor.getInt(PRIMARY_COLUMN_INDEX) == 0);
                }

                // Past the last row means no row was flagged primary, e.g. three rows that all
                // have primary 0.
                if (cursor.isAfterLast()) {
                    // no default

                    final class CallDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener
                    {
                        /**
                         * Holds unique numbers in cursor order; each item keeps the cursor row it
                         * came from.
                         */
                        private final ArrayAdapter<PhoneItem> mAdapter;
                        private final CheckBox mMakeDefaultNumberView;

                        public CallDialog()
                        {
                            super(context);

                            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Checkbox shown under the list; when it is ticked, the picked number
                            // is written back as the contact's default.
                            mMakeDefaultNumberView = (CheckBox)layoutInflater.inflate(R.layout.remember, null);
                            mAdapter = new ArrayAdapter<PhoneItem>(context, android.R.layout.select_dialog_item);

                            // The search loop above left the cursor past the end, so it is rewound
                            // before the rows are listed.
                            cursor.moveToFirst();

                            do {
                                long id = cursor.getLong(ID_COLUMN_INDEX);
                                String number = cursor.getString(NUMBER_COLUMN_INDEX);

                                boolean numberNotAdded = true;
                                for (int i = 0; i < mAdapter.getCount(); i++) {
                                    // PhoneNumberUtils.compare ignores formatting differences, so
                                    // two rows holding one number in different formats yield a
                                    // single item that keeps the first row's id and position.
                                    if (PhoneNumberUtils.compare(number, mAdapter.getItem(i).number)) {
                                        numberNotAdded = false;
                                        break;
                                    }
                                }
                                if (numberNotAdded) {
                                    mAdapter.add(new PhoneItem(id, number));
                                }
                            } while (cursor.moveToNext());

                            setAdapter(mAdapter, this);
                            setTitle(R.string.call_using);
                            setView(mMakeDefaultNumberView);
                        }

                        @Override
                        public AlertDialog show()
                        {
                            AlertDialog result = null;
                            // With only one unique number no dialog is shown: that item is picked
                            // as if clicked and null is returned, so getDefault returns null as
                            // well.
                            if (mAdapter.getCount() == 1) {
                                onClick(null, 0);
                            } else {
                                result = super.show();
                            }
                            return result;
                        }

                        /**
                         * Called by the dialog on a tap, and by show() with a null dialog when
                         * there is one item.
                         */
                        public void onClick(DialogInterface dialog, int which)
                        {
                            PhoneItem phone = mAdapter.getItem(which);
                            if (mMakeDefaultNumberView.isChecked()) {
                                makeDefault(context.getContentResolver(), phone.id);
                            }
                            // which is the position in mAdapter; the listener takes the item's
                            // cursor row, as duplicates are listed once.
                            onPickListener.onPick(phone.row);
                        }

                        final class PhoneItem
                        {
                            public long id;
                            public String number;
                            // The cursor row that the item was read from.
                            public int row = cursor.getPosition();

                            public PhoneItem(long id, String number)
                            {
                                this.id = id;
                                this.number = number;
                            }

                            /**
                             * ArrayAdapter displays toString(), so the list shows the bare number.
                             */
                            @Override
                            public String toString()
                            {
                                return number;
                            }
                        }
                    }

                    result = (new CallDialog()).show();

                } else {
                    // The cursor still sits on the default row found above, so its position is
                    // reported.
                    onPickListener.onPick(cursor.getPosition());
                }
            }

            return result;
        }

        /**
         * Sets the primary column to 1 on one phone data row, addressed by that row's own id
         * rather than the contact id; the update count is not checked.
         */
        public static void makeDefault(ContentResolver contentResolver, long phoneId)
        {
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, phoneId);
            final ContentValues values = new ContentValues(1);
            values.put(PRIMARY, 1);
            contentResolver.update(uri, values, null, null);
        }

        /**
         * Receives a cursor row position, not a list index.
         */
        public static interface OnPickListener
        {
            public abstract void onPick(int which);
        }
    }

    public abstract boolean hasKey();

    public abstract boolean hasPhone();

    public abstract Uri getContactUri(Uri contactUri);

    public abstract Uri getLookupUri(long contactId, String lookupKey);

    public abstract Uri getLookupUri(ContentResolver contentResolver, Uri contactUri);

    public abstract String getAddressBookIndexSelection(ContentResolver contentResolver);

    public abstract String getOrderKey(ContentResolver contentResolver);

    public abstract Bitmap getPhoto(ContentResolver contentResolver, Uri uri);

    public abstract CharSequence getPhoneLabel(Context context, int type, CharSequence customType);

    /**
     * Does nothing for an empty number or while calls are disabled. Otherwise it stores the number
     * as lastDialedUri. A call being transferred takes the number first, then a call being
     * forwarded, and only when there is neither does callType choose the action.
     */
    public static final void call(final Activity activity, final String number, final int callType)
    {
        if (number.length() != 0 && !Softphone.Calls.disabled()) {
            Instance.Settings.setOptionValue("lastDialedUri", number);
            String call = null;

            if ((call = Util.getFirstCallBeeingTransfered()) != null) {
                Softphone.Calls.finishTransfer(call, number, "");

            } else if ((call = Util.getFirstCallBeeingForwarded()) != null) {
                Softphone.Calls.finishForward(call, number, "");

            } else {
                // Any code outside 1 to 4 throws RuntimeException, after lastDialedUri has already
                // been stored.
                switch (callType) {
                    case CALL_TYPE_SIP:
                        sipCall(activity, number);
                        break;
                    case CALL_TYPE_GSM:
                        Toast.makeText(activity, "GSM call is not yet implemented", Toast.LENGTH_LONG).show();
                        break;
                    case CALL_TYPE_CALLBACK:
                        Toast.makeText(activity, "Callback is not yet implemented", Toast.LENGTH_LONG).show();
                        break;
                    case CALL_TYPE_CALLTHROUGH:
                        Toast.makeText(activity, "Callthrough is not yet implemented", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        throw new RuntimeException("Unknown call type " + callType);
                }
            }
        }
    }

    /**
     * Opens the call screen with a tel: URI, marked as coming from the softphone, when multiple
     * calls are enabled or no non-terminal call exists; otherwise it opens the call-in-progress
     * dialog.
     */
    public final static void sipCall(Activity activity, String number)
    {
        Intent intent;
        if (Settings.Features.Calls.multiple || Softphone.Calls.getNonTerminalCallCount() == 0) {
            intent = new Intent(activity, CallActivity.class);
            intent.setData(Uri.fromParts("tel", number, null));
            intent.putExtra("callFromSoftphone", true);
        } else {
            // another call is already in progress
            intent = new Intent(activity, DialogActivity.class);
            intent.putExtra("dialog", DialogActivity.DIALOG_CALL_IN_PROGRESS);
        }
        activity.startActivity(intent);
    }

    /**
     * An argument typed as String binds to this overload at compile time; a value typed as Object
     * goes to the overloads below even when it holds a String.
     */
    public final static void prepareCall(final Activity activity, final String uri)
    {
        Settings.accountManagement.prepareCall(activity, uri);
    }

    public final static void prepareCall(final Activity activity, final Object lookupKeyOrCallToTransferId)
    {
        prepareCall(activity, lookupKeyOrCallToTransferId, null);
    }

    /**
     * Returns true only when a chooser dialog is left open. A String is trimmed and sent straight
     * on. A Uri gives its last path segment, and any other value its toString(), which is matched
     * against the contact id column. A null argument reaches toString() and throws
     * NullPointerException.
     */
    public final static boolean prepareCall(
        final Activity activity, final Object lookupKeyOrCallToTransferId, final DialogInterface.OnDismissListener onDismissListener
    )
    {
        boolean result;

        if (lookupKeyOrCallToTransferId instanceof String) {
            String phoneNumber = (String)lookupKeyOrCallToTransferId;
            phoneNumber = phoneNumber.trim();
            prepareCall(activity, phoneNumber);
            result = false;

        } else {
            String lookupKey;
            if (lookupKeyOrCallToTransferId instanceof Uri) {
                lookupKey = ((Uri)lookupKeyOrCallToTransferId).getLastPathSegment();
            } else {
                lookupKey = lookupKeyOrCallToTransferId.toString();
            }

            // The column order _id, number, primary matters, because onPick reads the number as
            // column 1.
            final Cursor cursor = activity.getContentResolver().query(
                Phone.CONTENT_URI,
                new String[]{BaseColumns._ID, Phone.NUMBER, Phone.PRIMARY},
                Phone.CONTACT_ID + "=?",
                new String[]{lookupKey},
                Phone.NUMBER + " ASC"
            );

            if (cursor == null) {
                result = false;
            } else {
                // When getDefault finds a default or a single number, it calls onPick before it
                // returns, while the cursor is still open.
                AlertDialog dialog = Phone.getDefault(activity, cursor, new Phone.OnPickListener() {
                    public void onPick(int which)
                    {
                        cursor.moveToPosition(which);
                        prepareCall(activity, cursor.getString(1));
                    }
                });
                // With no dialog open the cursor is closed here; with a dialog it stays open until
                // dismissal, because the click handler still reads from it.
                if (dialog == null) {
                    cursor.close();
                    result = false;
                } else {
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog)
                        {
                            cursor.close();
                            if (onDismissListener != null) {
                                onDismissListener.onDismiss(dialog);
                            }
                        }
                    });
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns null for a null stream, or when closing the stream fails, which drops any decoded
     * bitmap; BitmapFactory itself returns null for data it cannot decode.
     */
    protected Bitmap getPhoto(InputStream stream)
    {
        Bitmap result;

        if (stream == null) {
            result = null;
        } else {
            try {
                result = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (IOException exception) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Creating this during Contact's class initialization is what fills the static name fields.
     */
    public final static Contact Utils = new Contact_2x();

    /**
     * Has no body; calling it only forces Contact's class initialization, and with it the creation
     * of Utils.
     */
    public final static void load()
    {
    }
}
