/*
 * Composes an outgoing SMS. Typed or picked recipients become bubble views, and their numbers are
 * kept in mListRecipients in the same order as the bubbles. While the user types, a contact list
 * below suggests matching phone entries. checkSendButton runs after each edit and enables sending
 * only when there is at least one enabled account, some text and a recipient. Sending builds an
 * SMS.Message, asks for an account through a context menu when several are enabled, and then opens
 * ListMessageActivity. Leaving with content reuses the context menu on the send button, switched
 * by mIsOpenSaveDraftMenu and mMenuContext, to save or delete the draft stored under DRAFT_KEY.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.components.CustomizeLayout;
import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.theme.ThemeManager;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;

import java.util.ArrayList;
import java.util.List;

public class NewMessageActivity extends SoftphoneActivity {
	/**
	 * Dialog id handled by onCreateDialog, which builds the discard confirmation for it.
	 */
	private static final int DISCARD_DIALOG = 1000;
	/**
	 * Values stored in mMenuContext so onContextItemSelected can tell the account picker from the
	 * draft menu, since both menus open on the send button.
	 */
	private static final int MENU_CONTEXT_MULTI_ACCOUNTS = 2000;
	private static final int MENU_CONTEXT_DRAFT = 2001;
	/**
	 * Item ids for the draft menu. The account picker instead uses 0-based indexes into
	 * mEnabledList as its item ids.
	 */
	private static final int MENU_ITEM_DELETE_DRAFT = 3001;
	private static final int MENU_ITEM_SAVE_DRAFT = 3002;
	
	/*** Which context menu is currently open */
	private int mMenuContext;	

	private Button mAddContact, mSendButton;
	private EditText mAddressInput, mTextField;
	/**
	 * Collapsed one-line summary of the recipients, shown in place of the bubbles while the
	 * message body has focus.
	 */
	private TextView mSMSNumChars, mRecipientsInText; // To: <Recipients in text>
	private ListView mListContacts;
	/**
	 * Holds the address input plus one bubble per recipient. The DEL handlers treat the first two
	 * children as non-bubbles, so the bubble at child index k matches mListRecipients entry k-2.
	 */
	private ViewGroup mAddressBarContainer;
	
	/*** Numbers of the recipients added so far */ 
	private List<String> mListRecipients;
	/**
	 * Feeds mListContacts with phone rows that match the current address input text.
	 */
	private ContactAdapter mContactAdapter;
		
	/**
	 * Single key under which the draft is saved, loaded and cleared through InstanceEx.Messaging.
	 */
	public static final String DRAFT_KEY = "DRAFT";
	
	/**
	 * Character budget for the collapsed recipient summary built by loadRecipientsToText.
	 */
	final int RECIPIENT_TEXT_MAX_LENGTH = 30;
	
	/**
	 * Built when send is pressed and kept so the account picker callback can set its account
	 * before sendMessage runs.
	 */
	SMS.Message mMessage;						// Current SMS.Message object
	/**
	 * Empty until the end of onCreate fills it. Its size decides whether send is disabled (0),
	 * sends at once (1) or goes through the account picker (more than 1).
	 */
	List<ListData> mEnabledList = new ArrayList<ListData>();
	/**
	 * Set by onBackPressed just before the context menu opens on the send button, so
	 * onCreateContextMenu builds the draft menu instead of the account picker.
	 */
	private boolean mIsOpenSaveDraftMenu = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_message);

		mAddressBarContainer 	= (CustomizeLayout)findViewById(R.id.addressBar_container);
		mAddressInput 			= (EditText)findViewById(R.id.address_input);
		mTextField 				= (EditText)findViewById(R.id.sms_text_field);
		mAddContact 			= (Button)findViewById(R.id.add_contact);
		mSendButton 			= (Button)findViewById(R.id.send_sms);
		mListContacts 			= (ListView)findViewById(R.id.list_contacts);
		mSMSNumChars 			= (TextView)findViewById(R.id.sms_num_chars);
		mRecipientsInText 		= (TextView)findViewById(R.id.address_text);

		mListRecipients 		= new ArrayList<String>();
		// The adapter starts with no cursor; the first filter pass supplies one.
		mContactAdapter 		= new ContactAdapter(this, null);
		
		/*** Setup initial view state */
		mAddressInput.requestFocus();
		/*** Move typed addresses into bubbles when the address bar loses focus */
		mAddressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && !TextUtils.isEmpty(mAddressInput.getText().toString())){
					// Splitting on commas lets a pasted list like "555, 666" become two
					// recipients; addNumberToListRecipients trims each part and skips blanks and
					// duplicates.
					String[] recipients = mAddressInput.getText().toString().split(",");
					for(int i = 0; i < recipients.length; i++){
						addNumberToListRecipients(recipients[i]);
					}
					mAddressInput.setText("");
				}
			}
		});
		/*** DEL on an empty address bar moves focus to the last bubble */
		mAddressInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keycode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keycode == KeyEvent.KEYCODE_DEL) {
						if(TextUtils.isEmpty(mAddressInput.getText().toString())) {
							// More than two children means at least one bubble follows the two
							// fixed children. Focusing the last bubble lets the next DEL remove it
							// through the bubble's own key listener.
							if(mAddressBarContainer.getChildCount() > 2) {
								mAddressBarContainer.getChildAt(mAddressBarContainer.getChildCount()-1).requestFocus();
							}
						}
					}
				}
				// Always returns false, so the EditText still handles the key as usual.
				return false;
			}
		});
		/*** A contact will be automatically added into bubble, when a comma is insert into addressInput. */
		mAddressInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Typing a comma usually puts it at the end, so for "555123," the text before it,
				// "555123", becomes one recipient and the field is cleared. Clearing re-enters
				// this watcher with empty text, which takes the filter branch and empties the
				// suggestions.
				int index = s.toString().lastIndexOf(",");
				if(index == -1){
					mContactAdapter.getFilter().filter(s);	
				}else{
					String number = s.toString().substring(0, index);
					if(!TextUtils.isEmpty(number)){
						addNumberToListRecipients(number);
					}
					mAddressInput.setText("");
				}
				// Rechecked on every change because unconfirmed address text already counts as a
				// recipient for enabling send.
				checkSendButton();
			}
		});
		mTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Entering the message body collapses the bubbles into the one-line summary.
				if(v.isFocused()){
					showRecipientsInText();
				}
			}
		});
		mTextField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkSendButton();
				mSMSNumChars.setText(s.length() + "/160");
				// The count against 160 appears only once the body wraps past one line and is
				// hidden again for a single line.
				if(mTextField.getLineCount() > 1){
					mSMSNumChars.setVisibility(View.VISIBLE);
				}else{
					mSMSNumChars.setVisibility(View.GONE);
				}
			}
		});
		mRecipientsInText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				showRecipientsInBubble();
			}	
		});
		mListContacts.setAdapter(mContactAdapter);
		mListContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Reads the number from the row's view, so the recipient added is exactly what the
				// row displays.
				TextView number = (TextView) v.findViewById(R.id.number);
				addNumberToListRecipients(number.getText().toString());
				mAddressInput.setText("");
				mAddressInput.requestFocus();
			}
		});
		/*** Pick a recipient from the address book */ 
		mAddContact.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(mAddressInput.getText().toString())){
					/*** Add address from address bar into recipient list */
					addNumberToListRecipients(mAddressInput.getText().toString());
					mAddressInput.setText("");
				}
				// The picked contact comes back in onActivityResult, which does not check the
				// request code 1.
				Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(i, 1);
			}
		});
		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String textField = mTextField.getText().toString();
				// Any pending address is flushed first so it is in mListRecipients when the
				// message is built from that list.
				if(!TextUtils.isEmpty(mAddressInput.getText().toString())){
					/*** Add address from address bar into recipient list */
					addNumberToListRecipients(mAddressInput.getText().toString());
					mAddressInput.setText("");
				}
            	/*** Create message */
            	mMessage = SMSUtil.createMessage(textField, mListRecipients);
				// With several accounts, the picker opens on the button and onContextItemSelected
				// sets the chosen account and sends. Registering only around openContextMenu keeps
				// a long press on the button from opening the menu.
				if (mEnabledList.size() > 1){
					registerForContextMenu(v);
					openContextMenu(v);
					unregisterForContextMenu(v);
				}else{
            		// Reached with exactly one enabled account, because checkSendButton keeps the
            		// button disabled while the list is empty.
            		mMessage.setAccountId(mEnabledList.get(0).mId);
					sendMessage();
				}
            }
        });
        // A missing extras bundle throws and leaves recipient empty, and then the saved draft is
        // loaded instead.
        String recipient = "";
        try{
        	/*** Get recipient */
        	recipient = getIntent().getExtras().getString(SMSUtil.MESSAGE_RECIPIENT);
        }catch(Exception e){}
        // An explicit recipient from the caller takes precedence, and the draft is then not
        // loaded.
        if (recipient.equals("")){
        	loadDraftMessage();
        }else{
        	addNumberToListRecipients(recipient);
        }
        // Filled after any draft or recipient is added, so checks fired while loading see no
        // accounts; the call on the next line is the first to see them.
        SMSUtil.fillAccountEnableLists(mEnabledList);
		checkSendButton(); 
	}
	
	/* Sends the current message, opens its conversation in ListMessageActivity
	and clears the draft message */	
	public void sendMessage(){
		// Null until send has been pressed. The message is sent and then refetched, so the opened
		// conversation can use the stored copy's id.
		if (mMessage != null){
			InstanceEx.Messaging.sendMessage(mMessage);
			SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_OUTCOMING);
			/*** Fetch the message just sent */
			SMS.FetchConstraint constraint = new SMS.FetchConstraint();
			// Asks for one message with the same recipients. If anything is fetched, mMessage
			// becomes that first stored message, whose id is passed on.
			constraint.limit = 1;
			constraint.recipients = mMessage.getRecipients();
			SMS.FetchResult history = InstanceEx.Messaging.fetchMessages(constraint);
			if (history != null && history.getFetchedCount() > 0){
				mMessage = history.getMessage(0);
			}
			Intent intent = new Intent(this, ListMessageActivity.class);
			intent.putExtra(SMSUtil.MESSAGE_RECIPIENT, mMessage.getRecipients());
			if (mMessage != null){
				intent.putExtra(SMSUtil.MESSAGE_ID, mMessage.getMessageId());
			}
			intent.putExtra(SMSUtil.SMS_SEND_RESULT, SMSUtil.SMS_SEND_RESULT);
			startActivity(intent);
			finish();
			// finish only schedules the activity's end, so clearing the draft afterwards still
			// runs.
			InstanceEx.Messaging.clearDraftMessage(DRAFT_KEY);
		}
	}
	
	/*** Load draft message */
	public void loadDraftMessage(){
		// Any exception while restoring, such as a null message, silently stops the restore and
		// keeps whatever was filled in so far.
		SMS.Message message = InstanceEx.Messaging.loadDraftMessage(DRAFT_KEY);
		try{
			mTextField.setText(message.getText());
			int n = message.getRecipientCount();
			for (int i = 0; i < n; i++){
				String address = message.getRecipient(i).address;
				// Each address goes through the normal add path, so names are looked up again and
				// duplicates are skipped.
				addNumberToListRecipients(address);
			}	
		}catch (Exception e){}
	}
	
	@Override
	protected void onDestroy(){
		// Closes the suggestion cursor before the activity is torn down.
		mContactAdapter.onDestroy();		
		super.onDestroy();
	}
	
	/*******
	 * Creates a bubble view showing a recipient's name or address.
	 * DEL on a focused bubble removes it and its recipient.
	 */
	private View createRecipientsBubble(String address){
		// Inflated without a parent; addNumberToListRecipients adds it to mAddressBarContainer.
		TextView bubbleAddress = (TextView)getLayoutInflater().inflate(R.layout.contact_bubble, null);
		bubbleAddress.setText(address);
		bubbleAddress.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keycode, KeyEvent event) {
				boolean handled = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN){
					if (keycode == KeyEvent.KEYCODE_DEL){
						if (view.isFocused()==true){
							// The bubble's child index minus the two leading non-bubbles gives its
							// list index, so the third child (index 2) removes entry 0. The
							// recipient is removed before the view, while indexOfChild can still
							// find it.
							mListRecipients.remove(mAddressBarContainer.indexOfChild(view)-2);
							mAddressBarContainer.removeView(view);
							checkSendButton(); 
						}
						// DEL is consumed even when the bubble is not focused, so it never falls
						// through to other handlers.
						handled = true;
					}else{
						handled = false;
					}
				}else{
					// Key-up and other actions are reported as not handled.
					return handled;
				}
				return handled;
			}
		});
		
		// No-op click listener; a bubble is removed only by DEL while it has focus.
		bubbleAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		return bubbleAddress;
	}

	/*** Add number into list & create bubble view */
	private void addNumberToListRecipients(String address){
	    // Trimmed first so " 555 " and "555" count as the same recipient in the duplicate check.
	    String number = address.trim();
	    /*** Only add unique numbers */
	    if (TextUtils.isEmpty(number) || mListRecipients.contains(number)){
	    	return;
	    }
	    
	    /*** Look up the contact name; if none, treat the address as a name and look up its number. */
	    String name = SMSUtil.getContactName(this, number);
	    if (name == null){ 
	    	name = address;
	    	number = SMSUtil.getContactNumber(this, name);
	    	if (number == null){
	    		number = name;
	    	}
	    }
	    // Bubble and number are appended together so bubble order matches list order, which the
	    // DEL handler's index arithmetic relies on.
	    mAddressBarContainer.addView(createRecipientsBubble(name));
	    mListRecipients.add(number);
	}
	
	/* state in text*/
	private void showRecipientsInText(){
		mAddressBarContainer.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the add button's space in the layout while the bubbles
		// are hidden.
		mAddContact.setVisibility(View.INVISIBLE);
		loadRecipientsToText();
		mRecipientsInText.setVisibility(View.VISIBLE);
	}
	
	/* state in bubble*/
	private void showRecipientsInBubble(){
		mAddressBarContainer.setVisibility(View.VISIBLE);
		mAddContact.setVisibility(View.VISIBLE);
		// Moving focus to the address input takes it off the body, so the summary is not shown
		// again until the body regains focus.
		mAddressInput.requestFocus();
		mRecipientsInText.setVisibility(View.GONE);
	}
	
	/* Copy contacts on bubble into mRecipientsInText */
	private void loadRecipientsToText(){
		// Rebuilds the summary from scratch from mListRecipients, looking each name up again
		// rather than reading the bubbles.
		mRecipientsInText.setText(getString(R.string.to) + " ");
		String fittingText = "";
		String overflowText = "";
		int fixLength = " & ".length() + " more...".length(); 
		for(int i = 0; i < mListRecipients.size(); i++){
			String number = mListRecipients.get(i);
			String name = SMSUtil.getContactName(this, number);
			// The first recipient is always shown in full, and fittingText then holds text known
			// to fit.
			if(i == 0){
				if(name == null){
					mRecipientsInText.append(number);
				}else{
					mRecipientsInText.append(name);
				}
				fittingText = mRecipientsInText.getText().toString();
			}else{	// i > 0
				/*** there is more than 1 recipients */
				if(i == 1 && fittingText.length() > RECIPIENT_TEXT_MAX_LENGTH){
					mRecipientsInText.setText("To: multiple recipients (" + mListRecipients.size() + ")");
					return;
				}
				mRecipientsInText.append(",");
				if(name == null){
					mRecipientsInText.append(number);
				}else{
					mRecipientsInText.append(name);
				}
				int remainRecipients = mListRecipients.size() - i;
				// fixLength is 11 (" & " plus " more..."). overflowText is set once, the first time the
				// text plus that suffix and the digit count would pass 30. It then holds the
				// recipients that still fit plus "& N more...". N counts the recipient just
				// appended and all later ones. For example, with 4 recipients and the text after
				// the second at 24 chars, 24+11+1 = 36 > 30, so overflowText becomes "To: <first> & 3
				// more...".
				if(mRecipientsInText.getText().length() + fixLength + String.valueOf(remainRecipients).length() > RECIPIENT_TEXT_MAX_LENGTH && TextUtils.isEmpty(overflowText)){
					overflowText = fittingText + " & "+ remainRecipients + " more...";
				}else{
					// While within budget, fittingText advances to include the recipient just
					// appended.
					fittingText = mRecipientsInText.getText().toString();
				}
				// If the text passes 30, the condition above has already passed, so overflowText is never
				// empty here.
				if(mRecipientsInText.getText().length() > RECIPIENT_TEXT_MAX_LENGTH){ 
					mRecipientsInText.setText(overflowText);
					// Stops at the first recipient that pushes the text past 30, leaving the saved
					// overflow summary in place.
					break;
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful pick adds anything; a cancelled picker leaves the form unchanged.
		if (resultCode == RESULT_OK) {
			String contactId = null;
			Uri uri = data.getData();
			Cursor c =  managedQuery(uri, SMSUtil.CONTACT_PROJECTION, null, null, null);
			// The loop keeps the id from the last row of the picked contact's cursor.
			if (c.moveToFirst())
			{
				do
				{
					contactId = c.getString(SMSUtil.ID_COLUMN_INDEX);
				}while (c.moveToNext());

				// Only the first phone row of that contact is added as a recipient.
				Cursor phone = managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, SMSUtil.PHONE_PROJECTION,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
				if (phone.moveToFirst()){
					addNumberToListRecipients(phone.getString(SMSUtil.NUMBER_COLUMN_INDEX));
				}
			}
			mAddressInput.setText("");
			mAddressInput.requestFocus();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// Pending address text is flushed first so it counts as content worth saving.
		if(!TextUtils.isEmpty(mAddressInput.getText().toString())){
			/*** Add address from address bar into recipient list */
			addNumberToListRecipients(mAddressInput.getText().toString());
			mAddressInput.setText("");
		}
		// Any non-blank body or at least one recipient opens the draft menu on the send button
		// instead of leaving. Otherwise back behaves as usual.
		if (mTextField.getText().toString().trim().equals("")==false || (mListRecipients!=null && mListRecipients.size() >0)) {
			// Must be set before openContextMenu, because onCreateContextMenu reads it to choose
			// the draft menu.
			mIsOpenSaveDraftMenu = true;
			registerForContextMenu(mSendButton);
			openContextMenu(mSendButton);
			unregisterForContextMenu(mSendButton);
		}else{
			super.onBackPressed();
		}		
    }
	
	/*** Discard confirmation dialog */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DISCARD_DIALOG:
				// OK clears the stored draft and closes the screen, while Cancel only dismisses
				// the dialog.
				dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.discard)
                    .setMessage(R.string.your_message_will_be_discarded)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							InstanceEx.Messaging.clearDraftMessage(DRAFT_KEY);
							finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
                            /** User clicked Cancel */
                        }
                    })
                    .create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		break;
		}
		return dialog;
	}
	
	/**
	 * Reset send button. SendButton is enabled when:
	 * 1. Has enough accounts
	 * 2. Has text
	 * 3. Has recipients or has address input
	 */
	private void checkSendButton(){
		if (mEnabledList.size() > 0 && !TextUtils.isEmpty(mTextField.getText().toString()) && 
			(!TextUtils.isEmpty(mAddressInput.getText().toString()) || !mListRecipients.isEmpty())){
			mSendButton.setEnabled(true);
		}else{
			mSendButton.setEnabled(false);
		}
	}

	/**
	 * Create context menu: the account picker when sending,
	 * or the delete/save draft menu when leaving.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is rebuilt on each open, because the same button hosts two different menus.
		menu.clearHeader();
		menu.clear();
		if (view == mSendButton)
		{	
			if (!mIsOpenSaveDraftMenu) {
				menu.setHeaderTitle(R.string.pick_an_account);
				int n = mEnabledList.size();
				for (int i = 0; i < n; i++) {
					// Each account's list index is its item id, which onContextItemSelected uses
					// to look the account up again.
					menu.add(Menu.NONE, i, Menu.NONE, mEnabledList.get(i).mTitle);
				}
				mMenuContext = MENU_CONTEXT_MULTI_ACCOUNTS;
			}else{
				// Reset here, so the next open on the send button shows the account picker unless
				// onBackPressed sets the flag again.
				mIsOpenSaveDraftMenu = false;
				menu.setHeaderTitle(R.string.menu_leave_message);
				menu.add(Menu.NONE, MENU_ITEM_DELETE_DRAFT, Menu.NONE, R.string.menu_delete_draft);
				menu.add(Menu.NONE, MENU_ITEM_SAVE_DRAFT, Menu.NONE, R.string.menu_save_draft);
				mMenuContext = MENU_CONTEXT_DRAFT;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// mMessage is null until send is pressed, so a picker selection only sends the message
		// built on that press.
		if (mMenuContext == MENU_CONTEXT_MULTI_ACCOUNTS && mMessage != null) {
			mMessage.setAccountId(mEnabledList.get(item.getItemId()).mId);
			sendMessage();
		}
		if (mMenuContext == MENU_CONTEXT_DRAFT) {
            switch (item.getItemId()) {
            case MENU_ITEM_DELETE_DRAFT:
                InstanceEx.Messaging.clearDraftMessage(DRAFT_KEY);
                finish();
                break;
            case MENU_ITEM_SAVE_DRAFT:
    			// The draft is rebuilt from the current body and recipients; onBackPressed has
    			// already flushed any typed address into the list.
    			String textField = mTextField.getText().toString();
                SMS.Message message = SMSUtil.createMessage(textField, mListRecipients);
                InstanceEx.Messaging.saveDraftMessage(DRAFT_KEY, message);
                finish();
                break;
            default:
                break;
            }
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		/*** Theme supports */
		ThemeManager.applyTheme(this);
	}
	
	/*** Contact used by watcher in addressbar filtering text */
	private final class ContactAdapter extends CursorAdapter implements Filterable {
		private ContentResolver mContentResolver;
		
		/*** Constructor */ 
		public ContactAdapter(Context context, Cursor c) {
			super(context, c);
			// Resolver kept for the filter queries and the photo lookups in bindView.
			mContentResolver = context.getContentResolver();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View view = inflater.inflate(R.layout.autocomplete_contact_item, null);

			final ViewHolder holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.number = (TextView) view.findViewById(R.id.number);
			holder.photo = (ImageView) view.findViewById(R.id.photo);
			// The holder tag lets bindView reach the row's child views without searching for them
			// again.
			view.setTag(holder);
            return view;
		}

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
              final ViewHolder holder = (ViewHolder) view.getTag();
              holder.name.setText(cursor.getString(SMSUtil.NAME_COLUMN_INDEX));
              final long contactId = cursor.getLong(SMSUtil.CONTACT_ID_COLUMN_INDEX);
              final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

              final Bitmap photo = Contact.Utils.getPhoto(mContentResolver, Contact.Utils.getContactUri(contactUri));
              // Falls back to a default portrait when no photo is found, so a reused row never
              // keeps a previous contact's photo.
              if (photo != null)
            	  holder.photo.setImageBitmap(photo);
              else
            	  holder.photo.setImageResource(R.drawable.empty_portrait);

              holder.number.setText(cursor.getString(SMSUtil.NUMBER_COLUMN_INDEX));
        }

        /*** Closes the adapter's cursor */
        public void onDestroy() {
        	if (getCursor() != null) {
        		getCursor().close();
        	}
        }
        
        @Override public Cursor runQueryOnBackgroundThread(CharSequence query) {
              // Empty input becomes null, which yields an empty cursor with the phone projection,
              // so the list clears instead of showing every contact.
              String filter = TextUtils.isEmpty(query) ? null : query.toString();
              // A filter query provider set on the adapter, if any, overrides the built-in
              // lookups.
              if (getFilterQueryProvider() != null) {
                    return getFilterQueryProvider().runQuery(filter);
              } else if (filter == null) {
                    return new MatrixCursor(SMSUtil.PHONE_PROJECTION);
              } else {
            	  // Matches the text anywhere in the name or number, passed as bound arguments.
            	  // For example, "55" matches both "5551234" and a name containing "55".
            	  String pattern = "%" + filter + "%";
            	  return mContentResolver.query(
            			  ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            			  SMSUtil.PHONE_PROJECTION,
            			  ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ? or " + ContactsContract.CommonDataKinds.Phone.NUMBER + " like ?",
            			  new String[] { pattern, pattern },
            			  null);
              }
        }
        
          /*** Holder pattern */
          private final class ViewHolder {
                public TextView name;
                public TextView number;
                public ImageView photo;
          }
    }
}
