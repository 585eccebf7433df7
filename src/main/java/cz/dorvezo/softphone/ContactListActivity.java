/*
 * Lists contacts that have a phone number, loads them off the main thread through an
 * AsyncQueryHandler, and shows them in a sectioned cursor adapter with a pinned alphabet header.
 * onCreate picks a path from the intent action: pick, search and the default action build the
 * list, while view, create and dial act on the intent and finish without building it. Results flow
 * back through QueryHandler.onQueryComplete, which hands the cursor and an alphabet string from
 * getAlphabet to the adapter and then restores any saved scroll position. The adapter holds back
 * requeries while paused and replays them on resume. Static fields carry the mode and a chosen
 * search result between instances, so a suggestion picked during a pick can be returned by the
 * picking instance.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.components.PinnedHeaderListView;
import cz.dorvezo.components.SectionCursorAdapter;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.theme.ThemeManager;
import cz.dorvezo.util.Normalizer;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.Util;

import java.lang.ref.WeakReference;
import java.util.List;

public final class ContactListActivity extends SoftphoneListActivity
{
  /**
   * Value of SearchManager.ACTION_MSG that turns a search or view intent into a request to call
   * rather than to show contacts.
   */
  private static final String CALL = "call";

  private static final int DIALOG_DELETE_CONTACT = 1;

  private static final int MENU_CALL_CONTACT = Menu.FIRST;
  private static final int MENU_EDIT_CONTACT = Menu.FIRST + 1;
  private static final int MENU_DELETE_CONTACT = Menu.FIRST + 2;

  /**
   * Only one kind of query is ever started, so onQueryComplete never inspects this token.
   */
  private static final int QUERY_TOKEN = 1;
  /**
   * These indexes must match the order of PROJECTION; index 6 is the slot that onCreate fills with
   * the provider's order key column.
   */
  private static final int ID_COLUMN_INDEX = 0;
  private static final int KEY_COLUMN_INDEX = 1;
  private static final int NAME_COLUMN_INDEX = 2;
  private static final int TYPE_COLUMN_INDEX = 3;
  private static final int LABEL_COLUMN_INDEX = 4;
  private static final int NUMBER_COLUMN_INDEX = 5;
  private static final int ORDER_KEY_COLUMN_INDEX = 6;

  private static final String SELECTION = Contact.SELECTION_HAS_PHONE_NUMER;

  private static final String LIST_STATE_KEY = "list";

  /**
   * MODE_DIALOG means initView showed a call dialog and the activity stays open until that dialog
   * is dismissed; onCreate returns before building the list in that mode, so the lifecycle methods
   * skip list work for it.
   */
  private static final int MODE_NORMAL = 1;
  private static final int MODE_SEARCH = 2;
  private static final int MODE_DIALOG = 3;
  private static final int MODE_PICK = 4;

  /**
   * Static so the values outlive one instance: onSearchRequested stores the current mode, a later
   * suggestion click in another instance reads it, and the picking instance's adapter picks up
   * sLastSearchResult when it resumes.
   */
  private static int sLastParentMode = MODE_NORMAL;
  private static Uri sLastSearchResult = null;

  /**
   * Per instance because its last entry stays null until onCreate writes the order key column into
   * it; the adapter's sections and getAlphabet both read that column.
   */
  private String[] PROJECTION =
  {
    "_id",
    Contact.KEY,
    Contact.NAME,
    Contact.TYPE,
    Contact.LABEL,
    Contact.NUMBER,
    null
  };

  /**
   * Set in onCreate to the order key column followed by " COLLATE LOCALIZED ASC", so the list and
   * getAlphabet sort the same way.
   */
  private String ORDER;

  private ContentResolver mContentResolver;
  private QueryHandler mQueryHandler;
  private ContactAdapter mAdapter;

  private int mMode = MODE_NORMAL;

  /**
   * Set in onDestroy and checked by QueryHandler before it touches the activity.
   */
  private boolean mDestroyed;

  /**
   * Search mode replaces this with a filter URI that carries the query.
   */
  private Uri mCursorUri = Contact.CONTENT_URI;
  /**
   * Set when a context menu opens; the edit item and the delete dialog act on it afterwards.
   */
  private Uri mSelectedLookupUri;

  /**
   * Holds the list position from onRestoreInstanceState until the first query completes, because
   * the rows it refers to do not exist before then.
   */
  private Parcelable mListState;

  private PinnedHeaderListView mListView;

  /**
   * Static and holding only a weak reference, so a pending query does not keep a closed activity
   * in memory.
   */
  private static final class QueryHandler extends AsyncQueryHandler
  {
    private final WeakReference<ContactListActivity> mActivityReference;

    public QueryHandler(ContactListActivity activity)
    {
      super(activity.mContentResolver);
      mActivityReference = new WeakReference<ContactListActivity>(activity);
    }

    @Override
    public void startQuery(int token, Object cookie, Uri uri, 
        String[] projection, String selection, String[] selectionArgs, 
        String orderBy)
    {
      ContactListActivity activity = mActivityReference.get();
      if(activity==null || activity.mDestroyed || activity.isFinishing())
        return;
      // The loading dialog also acts as a busy flag: while it is non-null, onContentChanged starts
      // no further query.
      activity.mAdapter.setLoading(activity, true);
      super.startQuery(token, cookie, uri, projection, selection,
          selectionArgs, orderBy);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor)
    {
      ContactListActivity activity = mActivityReference.get();
      if(activity==null || activity.mDestroyed || activity.isFinishing())
      { // the activity is gone, so nobody will take the cursor
        if(cursor!=null)
          cursor.close();
        return;
      }
      activity.mAdapter.setLoading(activity, false);
      // getAlphabet runs its own synchronous query here, on the thread that handles the completion
      // callback.
      activity.mAdapter.changeCursor(cursor, activity.getAlphabet());

      if(activity.mListState!=null)
      {
        // Restored only once and then cleared, so later requeries keep the user's current
        // position.
        activity.mListView.onRestoreInstanceState(activity.mListState);
        activity.mListState = null;
      }
    }
  }

  /**
   * Binds rows to the query cursor, holds back requeries while the activity is paused, and drives
   * the pinned section header.
   */
  private final class ContactAdapter extends SectionCursorAdapter
    implements View.OnClickListener, PinnedHeaderListView.PinnedHeaderAdapter
  {
    /**
     * A content change while paused sets mChanged; onResume replays it as one requery.
     */
    private boolean mChanged;
    private boolean mPaused;
    private ProgressDialog mLoading;

    private final class ViewHolder extends SectionCursorAdapter.ViewHolder
    {
      public TextView name;
      public TextView label;
      public TextView number;
      public ImageView call;
    }

    /**
     * Builds the holder once per row view and caches it in the view tag; the superclass fills in
     * its own fields first.
     */
    @Override
    protected ViewHolder getViewHolder(View view)
    {
      ViewHolder holder = (ViewHolder)view.getTag();
      if(holder==null)
      {
        holder = (ViewHolder)super.getViewHolder(view, new ViewHolder());
        holder.name = (TextView)view.findViewById(R.id.name);
        holder.label = (TextView)view.findViewById(R.id.label);
        holder.number = (TextView)view.findViewById(R.id.number);
        holder.call = (ImageView)view.findViewById(R.id.call);
        view.setTag(holder);
      }
      return holder;
    }

    public ContactAdapter(Context context, int layout)
    {
      super(context, layout, ORDER_KEY_COLUMN_INDEX);
    }

    /**
     * true shows a cancelable, indeterminate dialog only if none is showing and a context is
     * given; false dismisses it and clears the field so the next query can show a new one.
     */
    public void setLoading(Context context, boolean loading)
    {
      if(loading)
      {
        if(context!=null && mLoading==null)
          mLoading = ProgressDialog.show(context, null, context.getString(
              R.string.loading), true, true);
      }
      else if(mLoading!=null)
      {
        mLoading.dismiss();
        mLoading = null;
      }
    }

    /**
     * Called from the activity's onResume. A picking instance with a pending suggestion result
     * returns it and finishes, clearing the static so no other instance reuses it.
     */
    public void onResume()
    {
      setRequestedOrientation(ControlsActivity.getRotationMode());

      if(sLastSearchResult!=null && mMode==MODE_PICK)
      {
        setResult(RESULT_OK, new Intent().setData(sLastSearchResult));
        sLastSearchResult = null;
        finish();
      }
      else
      {
        // Clearing mPaused comes before the replay, so onContentChanged runs the query instead of
        // setting the flag again.
        mPaused = false;
        if(mChanged)
        {
          onContentChanged();
          mChanged = false;
        }
      }
    }

    public void onPause()
    {
      mPaused = true;
      mChanged = false;
    }

    /**
     * When paused, only records the change; otherwise requeries the current URI unless a load is
     * already running.
     */
    @Override
    protected void onContentChanged()
    {
      if(mPaused)
        mChanged = true;
      else if(mLoading==null)
        mQueryHandler.startQuery(QUERY_TOKEN, null, mCursorUri, PROJECTION,
            SELECTION, null, ORDER);
    }

    @Override
    public boolean isEmpty()
    {
      // Reports not empty until a cursor arrives, so the empty view does not flash during the
      // first load.
      return getCursor()!=null && super.isEmpty();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
      View view = super.newView(context, cursor, parent);
      ViewHolder holder = getViewHolder(view);
      // The label and number views become visible only when the provider has phone columns.
      if(Contact.Utils.hasPhone())
      {
        holder.label.setVisibility(View.VISIBLE);
        holder.number.setVisibility(View.VISIBLE);
      }
      // Pick mode hides the call button; otherwise clicks on it reach onClick below.
      if(mMode==MODE_PICK)
        holder.call.setVisibility(View.GONE);
      else
        holder.call.setOnClickListener(this);
      return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
      ViewHolder holder = getViewHolder(view);
      holder.name.setText(cursor.getString(NAME_COLUMN_INDEX));
      if(Contact.Utils.hasPhone())
      {
        int type = cursor.getInt(TYPE_COLUMN_INDEX);
        String label = cursor.getString(LABEL_COLUMN_INDEX);
        String number = cursor.getString(NUMBER_COLUMN_INDEX);
        holder.label.setText(Contact.Utils.getPhoneLabel(context, type, label));
        holder.number.setText(number);
        // The call button's tag is what every call path passes to Contact.prepareCall: the number
        // when phone columns exist, otherwise the row id as a Long.
        holder.call.setTag(number);
      }
      else
        holder.call.setTag(cursor.getLong(ID_COLUMN_INDEX));
      long id = cursor.getLong(ID_COLUMN_INDEX);
      // The photo is loaded synchronously for every bound row and drawn on the call button,
      // falling back to a placeholder.
      Bitmap photoBitmap = Contact.Utils.getPhoto(mContentResolver,
          ContentUris.withAppendedId(Contact.CONTENT_URI, id));
      
      if(photoBitmap != null)
        holder.call.setImageBitmap(photoBitmap);
      else
        holder.call.setImageResource(R.drawable.bitmap_contacts_list_no_photo);
    }

    public void onClick(View view)
    {
      // Util.canCall decides whether the call goes ahead; the tag set in bindView says whom to
      // call.
      if(Util.canCall(true, ContactListActivity.this))
        Contact.prepareCall(ContactListActivity.this, view.getTag());
    }

    @Override
    public int getPinnedHeaderVisibility(int position)
    {
      // An empty list hides the header, and the last row keeps it fully visible.
      int count = getCount();
      if(count==0)
        return PINNED_HEADER_GONE;
      if(count==position+1)
        return PINNED_HEADER_VISIBLE;
      // The row just before the next section's first row is the last row of its section, so its
      // header gets pushed up. With sections starting at 0 and 5, position 4 is pushed up.
      if(position == getPositionForSection(getSectionForPosition(position + 1)) - 1)
        return PINNED_HEADER_PUSHED_UP;
      return PINNED_HEADER_VISIBLE;
    }

    @Override
    public void configurePinnedHeader(View view, int position, int alpha)
    {
      // The header view's tag caches its TextView, and that TextView's tag caches its original
      // text color, so each fade starts from the original and not from an already faded color.
      TextView textView = (TextView)view.getTag();
      if(textView==null)
      {
        textView = (TextView)view.findViewById(R.id.header);
        textView.setTag(Integer.valueOf(textView.getTextColors().getDefaultColor()));
        view.setTag(textView);
      }
      textView.setText(getSections()[getSectionForPosition(position)].toString());
      // Any other alpha keeps the RGB and swaps the alpha; for example alpha 128 on color
      // 0xFF336699 gives 0x80336699.
      if(alpha==255)
        textView.setTextColor(((Integer)textView.getTag()).intValue());
      else
      {
        int color = ((Integer)textView.getTag()).intValue();
        textView.setTextColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
      }
      // The background fades by the same alpha as the text.
      textView.getBackground().setAlpha(alpha);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // In dialog mode onCreate returned before mListView was set, so there is no list state to save
    // or restore.
    if(mMode!=MODE_DIALOG)
      outState.putParcelable(LIST_STATE_KEY, mListView.onSaveInstanceState());
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    if(mMode!=MODE_DIALOG)
      mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
  }

  private void initPick()
  {
    mMode = MODE_PICK;
  }

  /**
   * A call request dials the query directly and finishes; otherwise the query is URI-encoded onto
   * the filter URI, so "a b" becomes the segment "a%20b".
   */
  private void initSearch(Intent intent)
  {
    String query = intent.getStringExtra(SearchManager.QUERY);

    if(CALL.equals(intent.getStringExtra(SearchManager.ACTION_MSG)))
    {
      if(!TextUtils.isEmpty(query))
        Contact.prepareCall(this, query);
      finish();
    }
    else
    {
      mMode = MODE_SEARCH;
      mCursorUri = Uri.withAppendedPath(Contact.CONTENT_FILTER_URI,
          Uri.encode(query));
    }
  }

  /**
   * Either starts a call or shows one contact, then finishes unless a call dialog is still open.
   */
  private void initView(Intent intent)
  {
    if(CALL.equals(intent.getStringExtra(SearchManager.ACTION_MSG)))
    {
      if(Contact.Utils.hasPhone())
      {
        String number = PhoneNumberUtils.getNumberFromIntent(intent, this);
        if(number!=null)
          Contact.prepareCall(this, number);
      }
      else if(Contact.prepareCall(this,
          intent.getData(), new DialogInterface.OnDismissListener()
          {
            public void onDismiss(DialogInterface dialog)
            {
              finish();
            }
          }))
        mMode = MODE_DIALOG;
    }
    else
    {
      // For a contact view the intent data is turned into a lookup URI before it is used.
      Uri lookupUri = intent.getData();
      if(Contact.Utils.hasKey())
      { // an ID in the last segment needs no lookup
        String key = lookupUri.getLastPathSegment();
        try
        {
          // Used only as a test: a numeric segment such as "42" keeps the URI unchanged, and
          // anything else falls into the catch.
          Long.parseLong(key);
        }
        catch(NumberFormatException e)
        { // the last segment is a lookup key, not an ID
          lookupUri = Contact.Utils.getLookupUri(getContentResolver(),
              Contact.Utils.getLookupUri(0, key));
        }
      }

      // A suggestion clicked while the parent was picking is stored for that picking instance,
      // whose adapter onResume returns it; this instance finishes without opening the detail
      // screen.
      if(intent.getAction().equals("android.provider.Contacts.SEARCH_SUGGESTION_CLICKED") &&
          sLastParentMode==MODE_PICK)
      {
        sLastSearchResult = lookupUri;
        finish();
        return;
      }
      else
        startActivity(new Intent(this, ContactDetailActivity.class).
            setData(lookupUri));
    }

    // Every path except a pending call dialog closes this activity right away.
    if(mMode!=MODE_DIALOG)
      finish();
  }

  /**
   * Opens the new-contact screen prefilled with the intent's number, if it has one, and finishes
   * either way.
   */
  private void initCreate(Intent intent)
  {
    String number = PhoneNumberUtils.getNumberFromIntent(intent, this);
    if(number!=null)
      startActivity(new Intent(Contact.Insert.ACTION,
          Contact.CONTENT_URI).putExtra(Contact.Insert.PHONE, number));
    finish();
  }

  /**
   * Starts a call to the intent's number, if it has one, and finishes.
   */
  private void initDial(Intent intent)
  {
    String number = PhoneNumberUtils.getNumberFromIntent(intent, this);
    if(number!=null)
      Contact.prepareCall(this, number);
    finish();
  }

  private void initDefault()
  {
    // Typing in the list opens a local search.
    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    String action = intent.getAction();

    // View, create and dial return early, so only pick, search and the default action reach the
    // list setup below.
    if(Intent.ACTION_PICK.equals(action))
      initPick();
    else if(Intent.ACTION_SEARCH.equals(action))
      initSearch(intent);
    else if(Contact.Search.ACTION_VIEW.equals(action))
    {
      initView(intent);
      return;
    }
    else if(Contact.Search.ACTION_CREATE.equals(action))
    {
      initCreate(intent);
      return;
    }
    else if(Contact.Search.ACTION_DIAL.equals(action))
    {
      initDial(intent);
      return;
    }
    else
      initDefault();

    setContentView(R.layout.contact_list);

    Util.setBackToCallView(this);

    mListView = (PinnedHeaderListView)getListView();
    mListView.setPinnedHeaderView(R.layout.list_section);

    // Pick mode offers no context menu, only a plain tap to choose.
    if(mMode != MODE_PICK)
      mListView.setOnCreateContextMenuListener(this);

    if(mMode == MODE_SEARCH)
    {
      TextView emptyView = (TextView)findViewById(android.R.id.empty);
      emptyView.setText(R.string.no_matching_contacts);
    }

    mContentResolver = getContentResolver();
    mQueryHandler = new QueryHandler(this);
    mAdapter = new ContactAdapter(this, R.layout.contact_item);
    setListAdapter(mAdapter);

    // The order key must be in PROJECTION before the first query; the adapter already takes column
    // 6 as its section column.
    PROJECTION[ORDER_KEY_COLUMN_INDEX] = Contact.Utils.getOrderKey(mContentResolver);
    ORDER = PROJECTION[ORDER_KEY_COLUMN_INDEX]+" COLLATE LOCALIZED ASC";

    // The first query shows the loading dialog through QueryHandler.startQuery.
    mQueryHandler.startQuery(QUERY_TOKEN, null, mCursorUri, PROJECTION,
        SELECTION, null, ORDER);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    ThemeManager.applyTheme(this);
    // In dialog mode onCreate never created the adapter, so it is left alone.
    if(mMode != MODE_DIALOG)
      mAdapter.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    if(mMode != MODE_DIALOG)
      mAdapter.onPause();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    if(mMode == MODE_SEARCH)
      ((SearchManager)getSystemService(Context.SEARCH_SERVICE)).stopSearch();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Lets late query callbacks see that the activity is gone, so they close their cursor; its
    // loading dialog goes with it.
    mDestroyed = true;
    // The check covers instances whose onCreate returned early and never created an adapter.
    if(mAdapter!=null)
      mAdapter.setLoading(this, false);
  }

  /**
   * The delete dialog reads mSelectedLookupUri when OK is pressed, so it deletes the contact whose
   * menu was opened last.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch(id)
    {
    case DIALOG_DELETE_CONTACT:
      dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.delete)
        .setMessage(R.string.alert_delete_contact)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setNegativeButton(android.R.string.cancel,null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            mContentResolver.delete(mSelectedLookupUri, null, null);
          }
        })
        .create();
      break;

    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Pick mode adds no items of its own; search mode hides the search item; the SIM import item
   * appears only if some activity resolves the explicit import intent.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean result;

    if(mMode == MODE_PICK)
      result = super.onCreateOptionsMenu(menu);
    else
    {
      getMenuInflater().inflate(R.menu.contact_list, menu);

      if(mMode == MODE_SEARCH)
        menu.findItem(R.id.menu_search).setVisible(false);

      PackageManager manager = getPackageManager();

      Intent importIntent = new Intent(Intent.ACTION_VIEW);
      importIntent.setType("vnd.android.cursor.item/sim-contact");
      importIntent.setClassName("com.android.phone","com.android.phone.SimContacts");

      List<ResolveInfo> contacts =
          manager.queryIntentActivities(importIntent, PackageManager.MATCH_DEFAULT_ONLY);
      if(contacts.isEmpty())
        menu.findItem(R.id.menu_import_contacts).setVisible(false);
      else
        menu.findItem(R.id.menu_import_contacts).setIntent(importIntent);

      result = super.onCreateOptionsMenu(menu);
    }

    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result;

    int res = item.getItemId();
    if(res == R.id.menu_search)
      result = onSearchRequested();
    else if(res == R.id.menu_new_contact)
    {
      startActivity(new Intent(Contact.Insert.ACTION, Contact.CONTENT_URI));
      result = true;
    }
    else
      result = super.onOptionsItemSelected(item);

    return result;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    // info.id is the row's _id, which is combined with the lookup key when the provider has one.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    Cursor cursor = (Cursor)mAdapter.getItem(info.position);
    if(cursor != null)
    {
      String key = null;
      if(Contact.Utils.hasKey())
        key = cursor.getString(KEY_COLUMN_INDEX);
      // Stored for the edit item and the delete dialog, which run after this method returns.
      mSelectedLookupUri = Contact.Utils.getLookupUri(info.id, key);

      String callTitle;
      if(Contact.Utils.hasPhone())
      {
        int type = cursor.getInt(TYPE_COLUMN_INDEX);
        String label = cursor.getString(LABEL_COLUMN_INDEX);
        // With phone columns the call item names the number's label through the call_number
        // format.
        callTitle = String.format(getString(R.string.call_number),
            Contact.Utils.getPhoneLabel(this, type, label).toString());
      }
      else
        callTitle = getString(R.string.menu_call_contact);
      String name = cursor.getString(NAME_COLUMN_INDEX);
      menu.setHeaderTitle(name);
      menu.add(0, MENU_CALL_CONTACT, 0, callTitle);
      menu.add(0, MENU_EDIT_CONTACT, 0, R.string.menu_edit_contact);
      menu.add(0, MENU_DELETE_CONTACT, 0, R.string.menu_delete_contact);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean result;

    switch(item.getItemId())
    {
    case MENU_EDIT_CONTACT:
      startActivity(new Intent(Intent.ACTION_EDIT, mSelectedLookupUri));
      result = true;
      break;

    case MENU_CALL_CONTACT:
      // Calls through the call button tag of the long-pressed row, the same value a click on that
      // button would pass.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
      if(Util.canCall(true, this))
        Contact.prepareCall(this, ((ContactAdapter.ViewHolder)info.targetView.getTag()).call.getTag());
      result = true;
      break;

    case MENU_DELETE_CONTACT:
      showDialog(DIALOG_DELETE_CONTACT);
      result = true;
      break;

    default:
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * Builds the same lookup URI as the context menu; pick mode returns it to the caller, otherwise
   * the detail screen opens.
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    Cursor cursor = (Cursor)mAdapter.getItem(position);
    if(cursor!=null)
    {
      String key = null;
      if(Contact.Utils.hasKey())
        key = cursor.getString(KEY_COLUMN_INDEX);
      Uri uri = Contact.Utils.getLookupUri(id, key);
      if(mMode == MODE_PICK)
      {
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
      }
      else
        startActivity(new Intent(this, ContactDetailActivity.class).setData(uri));
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean result;
    
    switch(keyCode)
    {
    case KeyEvent.KEYCODE_CALL:
      // The call key dials the selected row only when the list has focus and a row is selected;
      // otherwise the key goes to the default handling.
      View view = mListView.getSelectedView();
      if(!mListView.hasFocus() || view==null)
        result = super.onKeyDown(keyCode, event);
      else
      {
        if(Util.canCall(true, this))
          Contact.prepareCall(this, ((ContactAdapter.ViewHolder)view.getTag()).call.getTag());
        result = true;
      }
      break;
    case KeyEvent.KEYCODE_BACK:
      TabActivity parent = (TabActivity)getParent();
      if(parent==null)
        result = super.onKeyDown(keyCode, event);
      else
      {
        // Inside a tab host, back switches to the dialer tab and is consumed instead of closing
        // the activity.
        parent.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
        result = true;
      }
      break;
    default:
      result = super.onKeyDown(keyCode, event);
    }
    
    return result;
  }

  /**
   * Returns a string that starts with a space followed by the uppercased first letter of each
   * order key, in list order and with duplicates kept; rows "anna", "Bob", "42" give " AB". It
   * returns null if the query failed or returned no cursor.
   */
  private String getAlphabet()
  {
    String[] cols = new String[]{PROJECTION[ORDER_KEY_COLUMN_INDEX]};
    String selection = Contact.Utils.getAddressBookIndexSelection(mContentResolver);
    Cursor cursor = null;
    try
    {
      // Same column and collation as the list query, so the letters follow the list's order.
      cursor = mContentResolver.query(Contact.CONTENT_URI, cols, selection, null, ORDER);
    }
    catch(Exception e)
    { // just to make sure we will not crash
      Log.e(ContactListActivity.class.getSimpleName(),
          "private String getAlphabet() error");
    }
    if(cursor==null)
      return null;
    StringBuilder builder = new StringBuilder(" ");
    while(cursor.moveToNext())
    {
      String alpha = cursor.getString(0);
      if(!TextUtils.isEmpty(alpha))
      {
        char c = alpha.charAt(0);
        // Keys that start with a digit or a symbol add nothing.
        if(Character.isLetter(c))
          builder.append(Character.toUpperCase(c));
      }
    }
    cursor.close();
    // remove accents from the collected letters
    return Normalizer.removeAccents(builder.toString());
  }

  @Override
  public boolean onSearchRequested()
  {
    // Recorded before the search opens, so a suggestion click in another instance knows whether
    // the user was picking a contact.
    sLastParentMode = mMode;
    return super.onSearchRequested();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // In pick mode a successful result from an activity started here is passed straight back to
    // this activity's caller.
    if(mMode==MODE_PICK && resultCode==RESULT_OK)
    {
      setResult(resultCode, data);
      finish();
    }
    else
      super.onActivityResult(requestCode, resultCode, data);
  }
}
