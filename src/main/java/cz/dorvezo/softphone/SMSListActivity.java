/*
 * Shows one row per SMS conversation and lets the user open, call, look up or delete each one.
 * refreshAdapter loads every conversation from InstanceEx.Messaging into fetchResult and a new
 * SMSListAdapter. The listener set in onResume and cleared in onPause, and each delete dialog,
 * call refreshAdapter again so the list and the unread count stay current. Context-menu items read
 * their message from fetchResult by list position, so that field must be filled before any
 * long-press. The screen lives inside a TabActivity: it hides its own tab when it is empty and SMS
 * is off, and Back switches to the dialer tab.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.theme.ThemeManager;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SMSListActivity extends SoftphoneListActivity implements Softphone.MessageStateListener {
	private static final int MENU_CALL_NUMBER = 1;
	private static final int MENU_VIEW_THREAD = 2;
	private static final int MENU_VIEW_CONTACT = 3;
	private static final int MENU_CREATE_CONTACT = 4;
	private static final int MENU_REMOVE_CONVERSATION = 5;

	public SMSListAdapter mAdapter;
	public ListView mListView;
	/**
	 * Recipients of the conversation waiting for delete confirmation;
	 * alertDialogDeleteConversation sets it and the dialog's Delete button reads it.
	 */
	private String recipientsDelete;
	/**
	 * Last result of refreshAdapter; list row i is getMessage(i) here, which both context-menu
	 * handlers rely on.
	 */
	SMS.FetchResult fetchResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_list);
		mListView = getListView();
		// A long-press on a row comes to onCreateContextMenu below.
		mListView.setOnCreateContextMenuListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ThemeManager.applyTheme(this);

		// The listener is registered again on each resume before the refresh, so a change made
		// while the screen was away is shown at once. It is removed on pause.
		Softphone.setMessageStateListener(this);
		refreshAdapter();
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume.
		Softphone.setMessageStateListener(null);
		super.onPause();
	}
	private void refreshAdapter() {
		// Fetches every conversation: limit from getConversationCount, offset 0. The result is kept
		// because context-menu positions index straight into it.
		fetchResult = InstanceEx.Messaging.fetchTopConversations(InstanceEx.Messaging.getConversationCount(), 0);
		List<SMS.Message> items = new ArrayList<SMS.Message>();
		int n = fetchResult.getFetchedCount();
		// Example: with no conversations and SMSUtil.isEnabled() false, the SMS tab is hidden, the
		// dialer tab is selected and an empty list is shown. With no conversations but SMS
		// enabled, the else branch runs and also shows an empty list.
		if ((n == 0) && !SMSUtil.isEnabled()) { // hide SMS option if not available
			// getParent() is cast to TabActivity, so this screen must be hosted as a tab.
			TabActivity parent = (TabActivity) this.getParent();
			parent.getTabWidget().getChildTabViewAt(MainTabActivity.TAB_INDEX_SMS).setVisibility(View.GONE);
			parent.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
			setListAdapter(new SMSListAdapter(this, items));
		}
		else {
			// Copies in fetch order, so adapter position i and fetchResult.getMessage(i) name the
			// same conversation.
			for (int i = 0; i < n; i++) {
				items.add(fetchResult.getMessage(i));
			}
			mAdapter = new SMSListAdapter(this, items);
			setListAdapter(mAdapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.sms_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// True for the two items handled here; any other item goes to the superclass.
		boolean ok = true;
		int itemId = item.getItemId();

		if (itemId == R.id.menu_new_message) {
			startActivity(new Intent(SMSListActivity.this, NewMessageActivity.class));
		} 
		else if (itemId == R.id.menu_delete_all_conversations) {
			alertDialogDeleteAll();
		} 
		else {
			ok = super.onOptionsItemSelected(item);
		}

		return ok;
	}
	/**
	 * The messageId is not used: any change re-fetches the whole list and recounts unread
	 * messages.
	 */
	public void onMessageStateChanged(int messageId) {
		refreshAdapter();
		SMSUtil.updateNumberSMSUnread();
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu position indexes straight into fetchResult because refreshAdapter copied the
		// messages in order.
		SMS.Message item = fetchResult.getMessage(info.position);

		if (item != null) {
			menu.setHeaderTitle(getAddresses(item.getRecipientTitles()));
			menu.add(Menu.NONE, MENU_VIEW_THREAD, Menu.NONE, R.string.menu_view_thread);
			// Call, view-contact and create-contact are offered only for a conversation with one
			// recipient, since each needs a single address.
			if (item.getRecipientCount() == 1)
				menu.add(Menu.NONE, MENU_CALL_NUMBER, Menu.NONE, String.format(getString(R.string.call_number), item.getRecipient(0).address));
			if (item.getRecipientCount() == 1){
				String address = item.getRecipient(0).address;
				String contactName = SMSUtil.getContactName(this, address); 
				// A null name means no contact matches the number, so the menu offers to create
				// one. Otherwise it opens the existing contact by its lookup URI.
				if (contactName == null){
					Intent intent = new Intent(Contact.Insert.ACTION, Contact.CONTENT_URI).putExtra(Contact.Insert.PHONE, address);
					// The intent is attached to the menu item, and onContextItemSelected starts it
					// as it is.
					menu.add(Menu.NONE, MENU_CREATE_CONTACT, Menu.NONE, R.string.menu_create_contact).setIntent(intent);
				}
				else{
					Intent intent = new Intent(this, ContactDetailActivity.class).setData(Contact.Utils.getLookupUri(SMSUtil.getContactId(this, address), SMSUtil.getContactKey(this, address)));
					menu.add(Menu.NONE, MENU_VIEW_CONTACT, Menu.NONE, R.string.menu_view_contact).setIntent(intent);
				}
			}
			menu.add(Menu.NONE, MENU_REMOVE_CONVERSATION, Menu.NONE, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ok = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		SMS.Message message = fetchResult.getMessage(info.position);

		switch(item.getItemId()) {
		case MENU_VIEW_THREAD:
			Intent intent = new Intent(this, ListMessageActivity.class);
			intent.putExtra(SMSUtil.MESSAGE_RECIPIENT, message.getRecipients());
			startActivity(intent);
			break;

		case MENU_CALL_NUMBER:
			// Util.canCall gates the call; when it returns false nothing happens.
			if (Util.canCall(true, this))
				Contact.prepareCall(this, message.getRecipient(0).address);
			break;

		case MENU_REMOVE_CONVERSATION:
			alertDialogDeleteConversation(message.getRecipients());
			break;

		case MENU_VIEW_CONTACT:
		case MENU_CREATE_CONTACT:
			startActivity(item.getIntent());
			break;

		default:
			ok = super.onContextItemSelected(item);
			break;
		}

		return ok;
	}
	
	/**
	 * Turns each comma-separated address into its contact name, or keeps the address when no
	 * contact matches, then rejoins them with commas. Example: "111,222" with only 222 saved as
	 * Bob gives "111,Bob"; the trailing comma added by the loop is cut off at the end.
	 */
	public String getAddresses(String recipients) {
		String addresses = "";
		String[] list = recipients.split(",");
		int n = list.length;
		for (int i = 0; i < n; i++){
			String name = SMSUtil.getContactName(this, list[i]);
			if (name == null)
				name = list[i];
			addresses += name + ",";
		}
		if (!addresses.equals(""))
			addresses = addresses.substring(0, addresses.length() - 1);
		return addresses;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ok;
		switch (keyCode) {
		// Back selects the dialer tab and consumes the key instead of leaving the activity.
		case KeyEvent.KEYCODE_BACK:
			TabActivity parent = (TabActivity) this.getParent();
			parent.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
			ok = true;
			break;
		default:
			ok = super.onKeyDown(keyCode, event);
			break;
		}
		return ok;
	}

	public void alertDialogDeleteAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// setCancelable(false) means only the two buttons close the dialog.
		builder.setTitle(R.string.delete)
				.setMessage(R.string.delete_all_message)
				.setCancelable(false)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// After deleting, the list is rebuilt and the unread count recomputed, the
						// same two steps that onMessageStateChanged takes.
						InstanceEx.Messaging.deleteAll();
						refreshAdapter();
						SMSUtil.updateNumberSMSUnread();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();

		alert.show();
	}

	public void alertDialogDeleteConversation(String recipients) {
		// Null or empty recipients open no dialog.
		if (recipients == null || recipients.equals(""))
			return;
		recipientsDelete = recipients;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.delete)
				.setMessage(R.string.delete_conversation)
				.setCancelable(false)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						InstanceEx.Messaging.deleteConversation(recipientsDelete);
						refreshAdapter();
						SMSUtil.updateNumberSMSUnread();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();

		alert.show();
	}
}
