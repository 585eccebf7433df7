/*
 * Shows a table of quick-dial slots and, depending on the mode, either dials or texts a slot's
 * number or opens QuickDialEditActivity to change it. The inner adapter walks the layout once,
 * renumbers every slot view to its index, and keys the stored items by that index in a SparseArray
 * loaded through QuickDialUtil. Taps and long presses set mItem and pass it to clickSIPButton in
 * normal mode; in edit mode, or on an empty slot, they open the editor with the slot index as
 * request code, and onActivityResult writes the result back and saves. The mode is kept across
 * state restores and is switched by the options menu and the BACK key.
 */
package cz.dorvezo.softphone;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.QuickDialUtil.QuickDialItem;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public final class QuickDialTableActivity extends SoftphoneActivity {

	private static final int MODE_NORMAL = 1;
	private static final int MODE_EDIT = 2;

	private static final String MODE_STATE_KEY = "mode";

	/**
	 * Item of the slot tapped last; clickSIPButton reads it, including when it runs from a
	 * context-menu choice with no view of its own.
	 */
	private QuickDialItem mItem;
	private QuickDialAdapter mAdapter;
    private ViewGroup mTableView;
    
    private int mMode = MODE_NORMAL;
    
    /**
     * "call" dials, "text" opens messaging, and any other action string offers a Call/Message
     * context menu when SMS accounts are enabled, or else dials.
     */
    private void clickSIPButton(View view, String action) {
		String number = mItem.number;
       	// A slot whose number is empty does nothing.
       	if (number.length()==0) {
       		return;
       	}
           	    
       	if (action.equals( "call" )) {
       		Contact.prepareCall(this, number);
       	}else if (action.equals("text")) {
    		SMS.FetchConstraint constraint = new SMS.FetchConstraint();
    		// One message is enough to learn whether a history exists.
    		constraint.limit					= 1;
    		constraint.recipients 				= number + "&";

    		// Show the local history if it exists, otherwise start a new message.
    		// Note : add & to recipient list as groups (messages) are identified so
    		SMS.FetchResult messageHistory = InstanceEx.Messaging.fetchMessages(constraint);
    		
    		// A stored conversation opens ListMessageActivity with the "&"-suffixed recipient;
    		// otherwise NewMessageActivity gets the bare number.
    		if ((messageHistory != null) && (messageHistory.getFetchedCount() > 0)) {
   	    	 	Intent intent = new Intent(this, ListMessageActivity.class);
   	    	 	intent.putExtra("recipient", number + "&");
   	    	 	intent.putExtra("smssendresult", "");
   	    	 	startActivity(intent);
    		}else{
   	    		Intent intent = new Intent(this, NewMessageActivity.class);
   	    		intent.putExtra("recipient", number);
   	    		startActivity(intent);
    		}
       	} else {
    		List<ListData> enabledAccounts = new ArrayList<ListData>();
    		SMSUtil.fillAccountEnableLists(enabledAccounts);  		

    		if(enabledAccounts.size() > 0){
    			// Registering just around openContextMenu shows the menu only for this explicit
    			// request and not on later long presses of the same view.
    			registerForContextMenu(view);
    			openContextMenu(view);
    			unregisterForContextMenu(view);
    		}else{
    			Contact.prepareCall( this, number );
    		}
       	}
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// cleanup menu
    	menu.clearHeader();
    	menu.clear();
    	
   		menu.setHeaderTitle(R.string.please_choose_an_action);
   		// Ids 2000 and 2001 are matched in onContextItemSelected.
   		menu.add(0, 2000, 0, R.string.call);
   		menu.add(0, 2001, 0, R.string.send_a_message);
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		  case 2000: {
			// A null view is fine here because the "call" and "text" branches never use it.
			clickSIPButton(null, "call");
			break;
		  }
		  case 2001: {
			clickSIPButton(null, "text");
			break;
		  }
		}
		return super.onContextItemSelected(item);
    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is the slot index passed to startActivityForResult. RESULT_OK stores the
		// returned item, RESULT_REMOVED clears the slot, and any other result returns without
		// saving.
		switch (resultCode) {
		case RESULT_OK:
			if (data == null) return;
			QuickDialItem item = (QuickDialItem) data.getSerializableExtra(QuickDialEditActivity.INTENT_EXTRA_ITEM);
			if (item != null) {
				mAdapter.setItem(requestCode, item);
			} else return;
			break;
		case QuickDialEditActivity.RESULT_REMOVED:
			mAdapter.removeItem(requestCode);
			break;
		default:
			return;
		}
		// Reached only after a stored or removed slot; the default branch and a missing item
		// return before saving.
		QuickDialUtil.save(this, mAdapter.mList);
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(MODE_STATE_KEY, mMode);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so mAdapter exists; onResume applies the same visibility again
		// after re-binding.
		mMode = savedInstanceState.getInt(MODE_STATE_KEY, MODE_NORMAL);
		mAdapter.setEditVisibility(mMode == MODE_EDIT ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so the table shows the stored slots; bind fills only occupied
		// slots, and empty ones keep the look set by removeItem or the layout.
		mAdapter.mList = QuickDialUtil.load(this);
		mAdapter.bind();
		mAdapter.setEditVisibility(mMode == MODE_EDIT ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.quick_dial_table);
		
		Util.setBackToCallView(this);
		
		mTableView = (ViewGroup) findViewById(R.id.table);
		mAdapter = new QuickDialAdapter(mTableView);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Rebuilt on each preparation so the menu matches the current mode.
	    menu.clear();
		if (mMode == MODE_EDIT) {
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.quick_dial_table_edit_mode, menu);
		} else {
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.quick_dial_table, menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_edit) {
			mMode = MODE_EDIT;
			mAdapter.setEditVisibility(View.VISIBLE);
			return true;
		} else if (item.getItemId() == R.id.menu_cancel_edit) {
			mMode = MODE_NORMAL;
			mAdapter.setEditVisibility(View.GONE);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mMode == MODE_EDIT) {
				mMode = MODE_NORMAL;
				mAdapter.setEditVisibility(View.GONE);
			} else {
				// In normal mode, BACK switches the parent tab host to the dialer tab instead of
				// leaving.
				TabActivity tabHost = (TabActivity) getParent();
				tabHost.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
			}
			return true;
		case KeyEvent.KEYCODE_CALL:
			View currentFocus = getCurrentFocus();
			// The focused view's id is its slot index only for views inside the table, so CALL is
			// handled only while the table holds focus.
			if (!mTableView.hasFocus() || currentFocus == null) {
				return super.onKeyDown(keyCode, event);
			}
			QuickDialItem item = mAdapter.getItem(currentFocus.getId());
			if (item != null) {
				Contact.prepareCall(this, item.number);
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * List of slot views in layout order; each view's index equals its id and its key in mList.
	 */
	private final class QuickDialAdapter extends ArrayList<View>
		implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {
		
		private static final long serialVersionUID = 8408949192089434699L;

		/**
		 * Slot index to stored item; absent keys are empty slots.
		 */
		public SparseArray<QuickDialItem> mList;
		
		public QuickDialAdapter(ViewGroup tableView) {
			init(tableView);
			
			// The stored slots, so that a result that comes before the first onResume keeps them.
			mList = QuickDialUtil.load(QuickDialTableActivity.this);
		}
		
		/**
		 * Depth-first walk: each view with id R.id.item gets the current list size as its new id,
		 * so three slot views become 0, 1 and 2; other view groups are searched, but a slot's own
		 * children are not.
		 */
		private void init(ViewGroup vg) {
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				if (v.getId() == R.id.item) {
					v.setId(size());
					v.setOnClickListener(this);
					v.setOnLongClickListener(this);
					v.setOnFocusChangeListener(this);
					add(v);
				} else if (v instanceof ViewGroup) {
					init((ViewGroup) v);
				}
			}
		}
		
		public void setEditVisibility(int visibility) {
			for (View v : this) {
				ViewHolder vh = getViewHolder(v);
				int editVisibility = visibility;
				// Unless the setting allows it, empty slots keep the edit icon hidden even in edit
				// mode.
				if (!Settings.quickDialShowEditWhenEmpty && visibility == View.VISIBLE && vh.empty ) {
					editVisibility = View.GONE;
				}
				vh.edit.setVisibility(editVisibility);
			}
		}
		
		public QuickDialItem getItem(int position) {
			return mList.get(position);
		}
		
		public void setItem(int position, QuickDialItem item) {
			mList.put(position, item);
		}
		
		public void removeItem(int position) {
			// Resets the slot's widgets to the no-contact look before dropping its item.
			ViewHolder vh = getViewHolder(get(position));
			vh.photo.setImageResource(R.drawable.bitmap_quick_dial_no_contact);
			vh.name.setText(R.string.empty);
			vh.empty = true;
			vh.label.setText("");
			vh.add.setVisibility(View.VISIBLE);
			// With this setting off, the label stays visible with empty text.
			if (Settings.hideQuickDialType) {
				vh.label.setVisibility(View.GONE);
			}
			
			mList.remove(position);
		}
		
		public void bind() {
			for (View v : this) {
				QuickDialItem item = mList.get(v.getId());
				if (item != null) bindView(v, item);
			}
		}
		
		private void bindView(View view, QuickDialItem item) {
			ViewHolder vh = getViewHolder(view);

			// Falls back to the no-photo image when no bitmap is loaded.
			Bitmap photo = QuickDialUtil.loadPhoto(QuickDialTableActivity.this, item.getPhotoFile());
			if (photo == null) {
				vh.photo.setImageResource(R.drawable.bitmap_quick_dial_no_photo);
			} else {
				vh.photo.setImageBitmap(photo);
			}
			
			vh.name.setText(item.name);
			vh.empty = false;
			// A missing label is either hidden or blanked, depending on the setting.
			if (!TextUtils.isEmpty(item.label)) {
				vh.label.setText(item.label);
				vh.label.setVisibility(View.VISIBLE);
			}else {
				if( Settings.quickDialHideEmptyLabel ){
					vh.label.setVisibility(View.GONE);
				}else{
					vh.label.setText("");
				}
			}
			vh.add.setVisibility(View.GONE);
		}

		@Override
		public boolean onLongClick(View v) {
			// With this setting, a long press behaves exactly like a tap.
			if(Settings.ignoreQuickdialLongClick){
				onClick(v);
			}else{
				int position = v.getId();
				mItem = mAdapter.getItem(position);
				if (mMode != MODE_EDIT &&  mItem != null) {
					// The long-press action is the mirror of onClick, so quickdialSwitchActions
					// swaps the two gestures.
					clickSIPButton(v, Settings.quickdialSwitchActions ? Util.ACTION_ON_TAP : Util.ACTION_ON_LONG_PRESS);
				} else {
					Intent intent = new Intent(QuickDialTableActivity.this, QuickDialEditActivity.class);
					// An empty slot opens the editor with a fresh item for this index; the request
					// code is the slot index that onActivityResult uses.
					intent.putExtra(QuickDialEditActivity.INTENT_EXTRA_ITEM, mItem != null ? mItem : new QuickDialItem(position));
					startActivityForResult(intent, position);
				}
			}
			// Returning true consumes the long press so no click follows it.
			return true;
		}

		@Override
		public void onClick(View v) {
			int position = v.getId();
			mItem = mAdapter.getItem(position);
			if (mMode != MODE_EDIT &&  mItem != null) {
				clickSIPButton(v, Settings.quickdialSwitchActions ? Util.ACTION_ON_LONG_PRESS : Util.ACTION_ON_TAP );
			} else {
				Intent intent = new Intent(QuickDialTableActivity.this, QuickDialEditActivity.class);
				intent.putExtra(QuickDialEditActivity.INTENT_EXTRA_ITEM, mItem != null ? mItem : new QuickDialItem(position));
				startActivityForResult(intent, position);
			}
			
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Mirrors focus into the selected state so a focused slot is shown as selected.
			v.setSelected(hasFocus);
		}
		
		private ViewHolder getViewHolder(View view) {
			// The holder is built once per view, cached in its tag, and starts as empty until
			// bindView fills it.
			ViewHolder vh = (ViewHolder) view.getTag();
			if (vh == null) {
				vh = new ViewHolder();
				vh.photo = (ImageView) view.findViewById(R.id.photo);
				vh.name = (TextView) view.findViewById(R.id.name);
				vh.label = (TextView) view.findViewById(R.id.label);
				vh.edit = (ImageView) view.findViewById(R.id.edit);
				vh.add = (ImageView) view.findViewById(R.id.add);
				vh.empty = true;
				view.setTag(vh);
			}
			return vh;
		}
		
		private final class ViewHolder {
			public ImageView photo;
			public TextView name;
			public TextView label;
			public ImageView edit;
			public ImageView add;
			public boolean empty;
		}
	}
}
