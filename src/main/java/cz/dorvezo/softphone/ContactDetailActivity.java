/*
 * Shows one contact's name, photo, ringtone title and phone numbers, and lets the user call a
 * number, make a number the default, or edit or delete the contact. onStart queries the phone rows
 * whose contact id is the last segment of the lookup URI, checks them, then passes the cursor to
 * bindContact for the header and to PhoneAdapter, which folds the rows into one item per distinct
 * number. A content observer reruns the query on each change, asks Contact.Utils for a fresh
 * lookup URI when the old rows no longer match, and finishes the activity when nothing resolves.
 * The cursor lives from onStart to onStop, while the rate cache is carried across configuration
 * changes.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.provider.Contact.Phone;
import static cz.dorvezo.provider.Contact.Utils;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.theme.ThemeManager;
import cz.dorvezo.util.Util;

import java.lang.ref.WeakReference;
import java.util.List;

public final class ContactDetailActivity extends BackToCallListActivity {


	private static final int MENU_CALL_NUMBER = Menu.FIRST;
	private static final int MENU_DEFAULT_NUMBER = Menu.FIRST + 1;

	private static final int DIALOG_DELETE_CONTACT = 1;

	/**
	 * The order of these columns must match the *_COLUMN_INDEX constants below; changing one
	 * without the other reads the wrong column.
	 */
	private static final String[] PROJECTION =  new String[] {
			"_id",
			Phone.KEY,
			Phone.NAME,
			Phone.TYPE,
			Phone.LABEL,
			Phone.NUMBER,
			Phone.PRIMARY,
			Phone.RINGTONE
	};

	private static final int ID_COLUMN_INDEX = 0;
	private static final int KEY_COLUMN_INDEX = 1;
	private static final int NAME_COLUMN_INDEX = 2;
	private static final int TYPE_COLUMN_INDEX = 3;
	private static final int LABEL_COLUMN_INDEX = 4;
	private static final int NUMBER_COLUMN_INDEX = 5;
	private static final int PRIMARY_COLUMN_INDEX = 6;
	private static final int RINGTONE_COLUMN_INDEX = 7;

	/**
	 * createCursor fills the placeholder with the last path segment of mLookupUri.
	 */
	private static final String SELECTION = Phone.CONTACT_ID + "=?";
	private static final String ORDER = Phone.NUMBER + " ASC";

	/**
	 * Comes from the launching intent and is replaced by onActivityResult and updateCursor;
	 * whenever it ends up null the activity finishes.
	 */
	private Uri mLookupUri;

	private PhoneAdapter mAdapter;

	private ContentResolver mContentResolver;
	private ContentObserver mContentObserver;

	/**
	 * After checkCursor succeeds this sits on its first row, which bindContact and
	 * PhoneAdapter.changeCursor read from; it is null between onStop and onStart.
	 */
	private Cursor mCursor;

	private RateCache mRate;

	private ImageView mPhotoView;
	private TextView mNameView;
	private TextView mRingtoneView;

	/**
	 * Set when a context menu opens and read when one of its items is picked.
	 */
	private PhoneItem mSelectedItem;

	@Override
	protected
	void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (resultCode == RESULT_OK) {
			if (intent != null) {
				// A successful edit may return a new URI, which the next query or observer reload
				// uses; an OK result with no data finishes the activity.
				mLookupUri = intent.getData();
				if (mLookupUri == null) {
					finish();
				}
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Handing the rate cache over lets onCreate reuse already fetched rates after a rotation.
		return mRate;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLookupUri = getIntent().getData();
		if (mLookupUri == null) {
			finish();
			return;
		}

		setContentView(R.layout.contact_detail);

		getListView().setOnCreateContextMenuListener(this);

		mPhotoView = (ImageView) findViewById(R.id.photo);
		mNameView = (TextView) findViewById(R.id.name);
		mRingtoneView = (TextView) findViewById(R.id.ringtone);

		// If the requery fails or the rows no longer match, reloadCursor has already closed the
		// old cursor, so a fresh lookup URI is resolved and the new cursor gets the observer.
		mContentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(final boolean selfChange) {
				if (!reloadCursor(mCursor)) {
					mCursor = updateCursor();
					if (mCursor != null) {
						mCursor.registerContentObserver(mContentObserver);
					} else {
						finish();
						return;
					}
				}
				bindContact();

				mAdapter.changeCursor(mCursor);
			}
		};

		mContentResolver = getContentResolver();
		mAdapter = new PhoneAdapter(this, R.layout.contact_detail_item, R.id.action);
		setListAdapter(mAdapter);

		// The retained object must be null or a RateCache; any other type throws.
		final Object retained = getLastNonConfigurationInstance();
		if (retained == null) {
			mRate = new RateCache();
		} else if (retained instanceof RateCache) {
			mRate = (RateCache) retained;
		} else {
			throw new ClassCastException("Invalid retained type");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The stored URI is tried first; only when it yields no matching rows is a fresh lookup
		// URI resolved, and the activity finishes if that also fails.
		mCursor = createCursor();
		if (mCursor == null) {
			mCursor = updateCursor();
			if (mCursor == null) {
				finish();
				return;
			}
		}

		mCursor.registerContentObserver(mContentObserver);

		bindContact();

		mAdapter.changeCursor(mCursor);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// onStart builds a new cursor, so nothing here is kept between visits.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	/**
	 * Read by RingtoneTask so it skips work and view updates once the activity is gone.
	 */
	private boolean mDestroyed;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mDestroyed = true;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Call error dialogs are checked first; the ids below only apply when that returns null.
		Dialog dialog = Util.createCallErrorDialog(id, this);
		if (dialog == null) {
			switch (id) {
				case DIALOG_DELETE_CONTACT:
					dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.delete)
					.setMessage(R.string.alert_delete_contact)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int whichButton) {
							// Unregistering first stops the delete's change notification from
							// reloading a contact that no longer exists.
							mCursor.unregisterContentObserver(mContentObserver);
							mContentResolver.delete(mLookupUri, null, null);
							finish();
						}
					})
					.create();
					break;
				default:
					dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.contact_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.menu_edit_contact:
				// Request code 0; the returned URI is handled in onActivityResult.
				startActivityForResult(new Intent(Intent.ACTION_EDIT, mLookupUri), 0);
				result = true;
				break;
			case R.id.menu_delete_contact:
				showDialog(DIALOG_DELETE_CONTACT);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The position indexes merged adapter items, not cursor rows.
		mSelectedItem = mAdapter.getItem(adapterInfo.position);

		menu.setHeaderTitle(mSelectedItem.number);
		menu.add(0, MENU_CALL_NUMBER, 0, R.string.menu_call_contact);
		// The default option is offered only when no merged row for this number is primary.
		if (!mSelectedItem.primary) {
			menu.add(0, MENU_DEFAULT_NUMBER, 0, R.string.menu_make_default_number);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case MENU_CALL_NUMBER:
				if (Util.canCall(false, this)) {
					Contact.prepareCall(this, mSelectedItem.number);
				}
				result = true;
				break;
			case MENU_DEFAULT_NUMBER:
				Phone.makeDefault(mContentResolver, mSelectedItem.id);
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onListItemClick(final ListView l, final View view, final int position, final long id) {
		if (Util.canCall(false, this)) {
			Contact.prepareCall(this, mAdapter.getItem(position).number);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result;
		switch (keyCode)  {
			case KeyEvent.KEYCODE_CALL:
				if (Util.canCall(false, this)) {
					// The call key passes the whole contact's lookup URI rather than one chosen
					// number.
					Contact.prepareCall(this, mLookupUri);
				}
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Reads the name and ringtone from the cursor's current row. The ringtone title is loaded off
	 * the UI thread, and RingtoneTask sets the view's visibility when it finishes.
	 */
	private void bindContact() {
		final String ringtone = mCursor.getString(RINGTONE_COLUMN_INDEX);
		if (TextUtils.isEmpty(ringtone)) {
			mRingtoneView.setVisibility(View.GONE);
		} else {
			new RingtoneTask(this).execute(Uri.parse(ringtone));
		}

		final Bitmap photo = Contact.Utils.getPhoto(mContentResolver,
				Contact.Utils.getContactUri(mLookupUri));
		if (photo != null) {
			mPhotoView.setImageBitmap(photo);
		} else {
			mPhotoView.setImageResource(R.drawable.empty_portrait);
		}

		mNameView.setText(mCursor.getString(NAME_COLUMN_INDEX));
	}

	/**
	 * Overwrites mLookupUri with the resolved URI, so a null result also leaves mLookupUri null.
	 */
	private Cursor updateCursor() {
		mLookupUri = Contact.Utils.getLookupUri(mContentResolver, mLookupUri);
		return (mLookupUri == null) ? null : createCursor();
	}

	/**
	 * Returns null both when the query fails and when checkCursor rejects the rows.
	 */
	private Cursor createCursor() {
		final String[] selectionArgs = new String[] {
			mLookupUri.getLastPathSegment()
		};

		Cursor cursor = mContentResolver.query(Phone.CONTENT_URI,
				PROJECTION, SELECTION, selectionArgs, ORDER);
		if (cursor != null) {
			if (!checkCursor(cursor)) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}

	/**
	 * When this returns false the cursor has been closed and the caller must replace it.
	 */
	private boolean reloadCursor(final Cursor cursor) {
		boolean result = false;
		if (!cursor.requery()) {
			cursor.close();
		} else if (!checkCursor(cursor)) {
			cursor.close();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Needs at least one row. When keys are supported and the URI has four segments, the third
	 * must equal the row's key: for segments [s0, s1, "k1", "42"] the query used id "42", and a
	 * row with a key other than "k1" marks the URI as stale. On success the cursor is left on its
	 * first row.
	 */
	private boolean checkCursor(final Cursor cursor) {
		boolean result = false;
		if (cursor.moveToFirst()) {
			if (Utils.hasKey()) {
				final List<String> segments = mLookupUri.getPathSegments();
				if (segments.size() == 4) {
					if (!cursor.getString(KEY_COLUMN_INDEX).equals(segments.get(2))) {
						return result;
					}
				}
			}
			result = true;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The theme is applied again on every resume.
		ThemeManager.applyTheme(this);
	}

	/**
	 * One displayed number; the fields are mutable because changeCursor merges later rows into
	 * existing items.
	 */
	private final class PhoneItem {
		public long id;
		public int type;
		public String label;
		public String number;
		public boolean primary;

		public PhoneItem(final long id, final int type, final String label, final String number,
				final boolean primary) {
			this.id = id;
			this.type = type;
			this.label = label;
			this.number = number;
			this.primary = primary;
		}

		@Override
		public String toString() {
			// ArrayAdapter writes this string into R.id.action: the call_number format filled with
			// the number's type label.
			return String.format(getString(R.string.call_number),
					Utils.getPhoneLabel(ContactDetailActivity.this, this.type, this.label).toString());
		}
	}

	/**
	 * Static, with only a weak reference, so a pending load does not keep the activity alive.
	 */
	private static final class RingtoneTask extends AsyncTask<Uri, Void, Ringtone> {
		private final WeakReference<ContactDetailActivity> mActivityReference;

		public RingtoneTask(final ContactDetailActivity activity) {
			mActivityReference = new WeakReference<ContactDetailActivity>(activity);
		}

		@Override
		protected Ringtone doInBackground(final Uri... params) {
			Ringtone ringtone = null;
			if (params.length == 1) {
				final Uri uri = params[0];
				if (uri != null) {
					final ContactDetailActivity activity = mActivityReference.get();
					// Liveness is checked before loading and again in onPostExecute, since the
					// activity may close in between.
					if ((activity != null) && !activity.mDestroyed && !activity.isFinishing()) {
						ringtone = RingtoneManager.getRingtone(activity, uri);
					}
				}
			}
			return ringtone;
		}

		@Override
		protected void onPostExecute(final Ringtone ringtone) {
			final ContactDetailActivity activity = mActivityReference.get();
			if ((activity != null) && !activity.mDestroyed && !activity.isFinishing()) {
				if (ringtone != null) {
					activity.mRingtoneView.setText(ringtone.getTitle(activity));
					activity.mRingtoneView.setVisibility(View.VISIBLE);
				} else {
					activity.mRingtoneView.setVisibility(View.GONE);
				}
			}
		}
	}

	private final class PhoneAdapter extends ArrayAdapter<PhoneItem> {

		public PhoneAdapter(final Context context, final int resource, final int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		/**
		 * The cursor must already be on a valid row, because the do-while reads before it moves.
		 * Change notifications are off during the rebuild, followed by a single notify at the end.
		 */
		public void changeCursor(final Cursor cursor) {
			setNotifyOnChange(false);
			clear();

			do {
				final long id = cursor.getLong(ID_COLUMN_INDEX);
				final int type = cursor.getInt(TYPE_COLUMN_INDEX);
				final String label = cursor.getString(LABEL_COLUMN_INDEX);
				final String number = cursor.getString(NUMBER_COLUMN_INDEX);
				final boolean primary = cursor.getInt(PRIMARY_COLUMN_INDEX) != 0;

				// Merge numbers that compare equal into a single item
				int i;
				final int n = getCount();
				for (i = 0; i < n; ++i) {
					final PhoneItem item = getItem(i);
					// Rows that compare equal become one item that is primary if any of them is,
					// and that takes the type and label with the lower precedence value; an item
					// with precedence 3 is relabelled by a row with precedence 1.
					if (PhoneNumberUtils.compare(number, item.number)) {
						item.primary |= primary;
						if (Phone.getTypePrecedence(item.type) > Phone.getTypePrecedence(type)) {
							item.type = type;
							item.label = label;
						}
						break;
					}
				}

				// i reaches n only when no existing item matched.
				if (i == n) {
					add(new PhoneItem(id, type, label, number, primary));
				}
			} while (cursor.moveToNext());

			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);

			final PhoneItem item = getItem(position);

			bindView(view, item);

			return view;
		}

		private ViewHolder getViewHolder(final View view) {

			// The holder is cached in the view tag, so lookups happen once for each inflated row.
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.number = (TextView) view.findViewById(R.id.number);
				holder.rate = (TextView) view.findViewById(R.id.rate);
				holder.primary = (ImageView) view.findViewById(R.id.primary);
				view.setTag(holder);
			}

			return holder;
		}

		public void bindView(final View view, final PhoneItem item) {
			final ViewHolder holder = getViewHolder(view);

			// Tagging the rate view with its item lets a late callback for a recycled row be
			// ignored.
			holder.rate.setTag(item);

			// Returns a cached rate, null, or the LOADING sentinel; the callback delivers the rate
			// later.
			final String rate = mRate.queryNumber(item.number, new RateCache.RateQueryCallback() {
				@Override
				public void onRateQuerySuccess(final String number, final String rate) {
					Object tag = holder.rate.getTag();
					if (tag == item) {
						holder.rate.setText(rate);
						holder.rate.setVisibility(View.VISIBLE);
					}
				}
			});

			holder.number.setText(item.number);

			// LOADING is compared by reference as a sentinel.
			if ((rate == null) || (rate == RateCache.LOADING)) {
				holder.rate.setVisibility(View.GONE);
			} else {
				holder.rate.setText(rate);
				holder.rate.setVisibility(View.VISIBLE);
			}

			holder.primary.setVisibility(item.primary ? View.VISIBLE : View.GONE);
		}

		private final class ViewHolder {
			public TextView number;
			public TextView rate;
			public ImageView primary;
		}
	}
}
