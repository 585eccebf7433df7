/*
 * Shows the message history of one SMS conversation and lets the user write, send, copy, paste and
 * delete messages, keeping unsent text as a draft. onCreate decodes the '&'-separated recipient
 * string from the Intent into mNumbers, builds the recipient header, loads the newest page of
 * history through getMoreMessage and restores any saved draft. mMessagesList is the shared model
 * behind ListMessageAdapter: getMoreMessage prepends older pages, sendMessage and addMessageToList
 * append, and refreshListMessages rebinds it. Sending queues the message through
 * InstanceEx.Messaging and polls the newest stored message on a Timer thread until a final status
 * arrives, then updateAfterSendingMessage swaps the list item on the UI thread. mIsSent blocks a
 * second send while a poll runs, and mMenuMultiAccounts tells onContextItemSelected which kind of
 * context menu is open.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.components.CustomizeLayout;
import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.theme.ThemeManager;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ListMessageActivity extends SoftphoneActivity {

    /**
     * Two context menu groups: the message list (delete, copy) and the text field (paste). The
     * account picker uses item ids 0..n-1, which overlap these ids, so the group id alone cannot
     * tell the menus apart.
     */
    private static final int MENU_GROUP_ID_LIST = 0;
    private static final int MENU_ID_DELETE = 0;
    private static final int MENU_ID_COPY = 1;

    private static final int MENU_GROUP_ID_TEXT = 1;
    private static final int MENU_ID_PASTE = 2;

    /**
     * Character limit for the collapsed recipient header built by loadAddressText; longer text is
     * cut to a "& N more..." or "multiple recipients" form.
     */
    private static final int RECIPIENT_TEXT_MAX_LENGTH = 25;

    private static final int DIALOG_SEND_FAIL = 0;
    private static final int DIALOG_DELETE_MESSAGE_FAIL = 1;
    private static final int DIALOG_SENDING = 2;

	public static final int DIALOG_CALL_FAILED = 5003;
	public static final int DIALOG_CALL_FAILED_NETWORK = 5004;
	
	/**
	 * Set in onCreate and cleared in onBackPressed and onDestroy, so it is non-null only while
	 * this activity is alive.
	 */
	public static ListMessageActivity sInstance=null;

	/**
	 * -1 until the first page is loaded, then the sent date of the oldest loaded message.
	 * getMoreMessage passes it as sentDateTo so the next page starts there.
	 */
	private long mSentDateTo = -1;
	private ListView mListViewMessage = null;
	private ListMessageAdapter mListViewMessageAdapter = null;
	/**
	 * Holds the URL-decoded numbers in the order they appear in mRecipients. The recipient buttons
	 * and header text are built in this same order.
	 */
	private List<String> mNumbers = new Vector<String>(); // numbers in
	// recipient
	public String mRecipients = null; // recipient, get from Intent
	private EditText mTextField = null;
	private Button mButtonSend = null;
	private TextView mTextViewContactName = null;
	/**
	 * Newest message is last. A null entry is kept at index 0, and date-divider items are mixed in
	 * between pages.
	 */
	private List<MessageItem> mMessagesList = new ArrayList<MessageItem>();
	private String mTextCopy=null;
	private String mContactName = null;
	/**
	 * Grows by SMSUtil.MAX_MESSAGES_A_FETCH on every getMoreMessage call, whatever the number
	 * actually returned.
	 */
	private int mCountFetchedMessage = 0;

	/**
	 * Message count of the whole conversation, read once in onCreate; it does not change when
	 * messages are sent, received or deleted.
	 */
	private int mTotalMessageOfRecipient=0;
	private List<ListData> mEnabledList = new ArrayList<ListData>();
	/**
	 * True only while the account picker built by onCreateContextMenu is open. The list and text
	 * field menu listeners set it back to false.
	 */
	private Boolean mMenuMultiAccounts = false;
	/**
	 * Id and result extras of a message sent before this screen opened. getMoreMessage polls that
	 * send once, then resets mFirstMessageId to -1.
	 */
	private int mFirstMessageId = -1;
	private String mFirstSendResult = null;
	/**
	 * Built from the text field when Send is clicked and given an account id before sendMessage
	 * runs. sendMessage then replaces it with the newest stored message.
	 */
	private SMS.Message mMessage;

	private Button mButtonDetails;
	private ViewGroup mListRecipientsLayout;
	private ViewGroup mListRecipientsButtons;
	private TextView mListRecipientsText;

	/**
	 * Written on both the UI thread and the Timer thread; updateAfterSendingMessage puts it into
	 * mMessagesList.
	 */
	private MessageItem mSendingItem = null;
	/**
	 * False from the start of a send until polling sees a final status or an empty conversation.
	 * While false, Send only shows DIALOG_SENDING.
	 */
	public boolean mIsSent = true;
	
	/**
	 * Stored in a field because the delete dialog's button reads the position later, when it is
	 * clicked.
	 */
	private int mDeletePosition;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		
		// Starts the application service and publishes this instance before any layout or
		// messaging work.
		SoftphoneApplication.start();
		sInstance = this;

		setRequestedOrientation(ControlsActivity.getRotationMode());

		// turn the proximity sensor option off when the device has no such sensor
		if (PreferencesUtil.getBooleanPreference("proximitySensor")
				&& !(Util.isProximitySensor())) {
			Instance.Settings.setOptionValue("proximitySensor",
					PreferencesUtil.boolean2String(false));
		}

		Bundle bundle = getIntent().getExtras();
		// getExtras() is used without a null check here, so this activity must be started with
		// SMSUtil.MESSAGE_RECIPIENT in its extras.
		mRecipients = bundle.getString(SMSUtil.MESSAGE_RECIPIENT);
		try {
			// Opening the conversation marks it read and clears the SMS notification. Any
			// exception is only printed, so the screen still opens.
			InstanceEx.Messaging.markConversationRead(mRecipients);
			SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_SMS_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// set XML layout
		setContentView(R.layout.message_list);

		mButtonDetails = (Button) findViewById(R.id.details);
		mTextViewContactName = (TextView) findViewById(R.id.message_contact_name);
		mListRecipientsText = (TextView) findViewById(R.id.list_recipients_text);
		mListViewMessage = (ListView) findViewById(R.id.list_message);
		mListRecipientsLayout = (LinearLayout) findViewById(R.id.list_recipients_layout);
		mListRecipientsButtons = (CustomizeLayout) findViewById(R.id.list_recipient_buttons);

		// control button "Details"
		mButtonDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button b = (Button) v;
				// The button's label holds the toggle state: "details" switches to the recipient
				// buttons and relabels it "hide", and any other label switches back to the text
				// form.
				if (b.getText().toString().equals(
						getString(R.string.details))) {
					showRecipientsButton();
					b.setText(getString(R.string.hide));
				} else {
					showRecipientsText();
					b.setText(getString(R.string.details));
				}
			}
		});

		// The recipient string is split on '&' and each part is URL-decoded; for example "111&222"
		// gives two numbers. Numbers are kept undecoded if UTF-8 is unsupported.
		String[] recipientNumbers = mRecipients.split("[&]");
		int count = recipientNumbers.length;
		for (int i = 0; i < count; i++) {
			String item = recipientNumbers[i];
			try {
				item = URLDecoder.decode(item, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mNumbers.add(item);
		}

		/*
		 * A single recipient: hide the recipient list
		 */
		if (count == 1) {
			// A single recipient gets a cached contact name, returned by getContactName and
			// refreshed in onResume.
			mContactName = SMSUtil.getContactName(this, mNumbers.get(0));
			mListRecipientsLayout.setVisibility(View.GONE); // hide
			// recipient
			// list
		} else {
			/*
			 * Otherwise show the list of recipients' names/numbers
			 */
			loadRecipientsToView();
			showRecipientsText();

		}
		// check out how many message in history of the recipients
		SMS.FetchConstraint fc = new SMS.FetchConstraint();
		fc.recipients = mRecipients;
		SMS.FetchResult result = InstanceEx.Messaging.fetchMessages(fc);
		mTotalMessageOfRecipient = result.getFetchedCount();

		mTextViewContactName.setText(SMSUtil.getContactString(this, mNumbers));

		// set up EditText to extend ContextMenu
		mTextField = (EditText) findViewById(R.id.sms_text_field);

		// The context menu for pasting the message
		mTextField
		.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Resets the account-picker flag so onContextItemSelected reaches the paste
				// branch.
				mMenuMultiAccounts = false;
				menu
				.add(MENU_GROUP_ID_TEXT, MENU_ID_PASTE, Menu.NONE,
						R.string.paste);
			}
		});

		/* Switch the message list view to transcript mode "always scroll to bottom" 
		 *  while the text field has focus */
		mTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus changes the mode; losing focus leaves it, and getMoreMessage
				// turns auto-scroll off again.
				if (v.hasFocus()) {
					mListViewMessage.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				}
			}
		});

		// set listener for writing a message
		mTextField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// clear focus of mTextField so message list will be automatically synchronized with keyboard hide
					mTextField.clearFocus();
				}

				// Returning false lets the back key keep its normal handling after focus is
				// cleared.
				return false;
			}
		});

		// set listener count char when writing a message
		mTextField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				TextView numChars = (TextView) findViewById(R.id.sms_num_chars);
				// The counter shows the raw character count over 160 and does not split or block
				// longer text.
				numChars.setText(s.length() + "/160");
				// Send is enabled only when at least one account is enabled and the text is not
				// blank. Because of this, the click handler can read mEnabledList.get(0).
				if (!(mEnabledList.size() <= 0 || mTextField.getText()
						.toString().trim().equals(""))) {
					mButtonSend.setEnabled(true);
				} else {
					mButtonSend.setEnabled(false);
				}
			}

		});

		// set Button Send

		mButtonSend = (Button) findViewById(R.id.send_sms);
		mButtonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// While a previous send is still being polled, a new send is refused with a
				// dialog.
				if(!mIsSent){
					showDialog(DIALOG_SENDING);
				}else{
					String text = mTextField.getText().toString();
					mMessage = SMSUtil.createMessage(text,mNumbers);

					// With several enabled accounts, the activity's own onCreateContextMenu shows
					// an account picker. The button is registered only for the moment of opening,
					// so a long press on it does not show the picker.
					if (mEnabledList.size() > 1) {
						registerForContextMenu(v);
						openContextMenu(v);
						unregisterForContextMenu(v);
					} else {
						mMessage.setAccountId(mEnabledList.get(0).mId);
						sendMessage(null);
					}
				}
			}
		});

		// Filled after the listeners are set but before the draft is put into the text field, so
		// the text watcher sees the accounts when the draft text triggers it.
		SMSUtil.fillAccountEnableLists(mEnabledList);
		// Both extras are only set by the code that opens this screen after a send. They make
		// getMoreMessage poll that message's status.
		mFirstSendResult = getIntent().getExtras() == null ? null : getIntent()
				.getExtras().getString(SMSUtil.SMS_SEND_RESULT);
		mFirstMessageId = getIntent().getExtras() == null ? -1 : getIntent().getExtras().getInt(SMSUtil.MESSAGE_ID);
		
		// Runs before the adapter exists; getMoreMessage skips its adapter refresh while
		// mListViewMessageAdapter is null.
		getMoreMessage();
		mListViewMessageAdapter = new ListMessageAdapter(this, mMessagesList,
				mRecipients);
		mListViewMessage.setAdapter(mListViewMessageAdapter);
		mListViewMessage.setTextFilterEnabled(true);

		// Scrolls to the newest message, which is the last list entry.
		mListViewMessage.setSelection(mMessagesList.size() - 1);
		mListViewMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {


			}
		});

        mListViewMessage.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // Resets the flag so delete and copy are not treated as account choices.
                mMenuMultiAccounts = false;
                menu.add(MENU_GROUP_ID_LIST, MENU_ID_DELETE, Menu.NONE, R.string.delete);
                menu.add(MENU_GROUP_ID_LIST, MENU_ID_COPY, Menu.NONE, R.string.copy);
            }
        });

		// If no draft exists and loadDraftMessage returns null, draft.getText() throws and the
		// catch leaves the field empty. Setting the text fires the text watcher, which sets the
		// Send button state again.
		SMS.Message draft = InstanceEx.Messaging.loadDraftMessage(mRecipients);
		try {
			if (!(mEnabledList.size() <= 0 || draft.getText().trim()
					.equals(""))) {
				mButtonSend.setEnabled(true);
			}
			mTextField.setText(draft.getText());
		} catch (Exception e) {
			mTextField.setText("");
		}
	}

	@Override
	public void onBackPressed() {
		// With no parent activity, this screen was opened on its own, so the main tab screen is
		// started on its SMS tab before this one finishes.
		if(getParent() == null) {
			Intent intent = new Intent(this, MainTabActivity.class);
			intent.putExtra("SMS", true);
			startActivity(intent);
		}
		sInstance=null;
		String content = mTextField.getText().toString();
		// Non-empty text is saved as a draft under mRecipients and restored in onCreate the next
		// time. Empty text saves nothing, and a draft stored earlier is kept.
		if (!content.equals("")) {
			SMS.Message message = SMSUtil.createMessage(content, mNumbers);
			InstanceEx.Messaging.saveDraftMessage(mRecipients, message);
		}
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Called for views registered through registerForContextMenu, which here is only the Send
		// button while several accounts are enabled. Each item id is the account's index in
		// mEnabledList.
		mMenuMultiAccounts = true;

		menu.setHeaderTitle(R.string.pick_an_account);
		int count = mEnabledList.size();
		for (int i = 0; i < count; i++) {
			menu.add(Menu.NONE, i, Menu.NONE, mEnabledList.get(i).mTitle);
		}
	}

	/**
	 * Returns the newest stored message of this conversation, or null when the fetch fails or
	 * returns nothing. Both polling tasks depend on the newest message being the one just sent.
	 */
	private SMS.Message fetchFirstMessage() {
		// fetch the latest message of this conversation
		SMS.FetchConstraint fc = new SMS.FetchConstraint();
		fc.limit = 1;
		fc.recipients = mRecipients;
		SMS.FetchResult history = InstanceEx.Messaging.fetchMessages(fc);
		return history != null && history.getFetchedCount() > 0
				? history.getMessage(0) : null;
	}

	public void sendMessage(String accountTitle) {
		// Does nothing when no message was built. Every path that calls it sets mMessage first.
		if (mMessage != null) {

			mSendingItem = new MessageItem();
			// Cleared before the message is queued, so a Send click during the send shows
			// DIALOG_SENDING.
			mIsSent = false; // the flag show the status of sending a text message.
			InstanceEx.Messaging.sendMessage(mMessage);
			SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_OUTCOMING);
			// mMessage is replaced by the stored latest message, so the list item reflects the
			// saved record and its status. The account title is shown with the item, or is null.
			mMessage = fetchFirstMessage();
			mSendingItem.mMessage = mMessage;
			mSendingItem.mAccountTitle = accountTitle;
			// The item is appended at the end, where updateAfterSendingMessage later expects it
			// when it replaces the last entry.
			mMessagesList.add(mSendingItem);
			refreshListMessages();

			// check result of sending message
			final Timer timer = new Timer();
			TimerTask scanner = new TimerTask() {

				@Override
				public void run() {
					final SMS.Message latestMessage = fetchFirstMessage();

					// A final status replaces the last list item, the one added by sendMessage,
					// with the refreshed message. A conversation emptied while sending ends the polling.
					if(latestMessage == null){
						// Sets mIsSent directly on the Timer thread, without going through the UI
						// thread, and leaves the list item as it is.
						mIsSent = true;
						timer.cancel();
					}else if(latestMessage.getStatus() == SMS.Status.SendFailed
							|| latestMessage.getStatus() == SMS.Status.SendSuccessful
							|| latestMessage.getStatus() == SMS.Status.SendPartialSuccess){
						mSendingItem.mMessage = latestMessage;
						updateAfterSendingMessage(mSendingItem,false);                     
						this.cancel();
						timer.cancel();
					}else if(latestMessage.getStatus() == SMS.Status.Initial){
						// detect first message is only sent  but isn't send-successful
						SMS.FetchConstraint fc1 = new SMS.FetchConstraint();
						fc1.limit = 2;
						fc1.recipients = mRecipients;
						SMS.FetchResult fr = InstanceEx.Messaging.fetchMessages(fc1);
						// Only when a second message exists does it replace the second-to-last
						// list item; in both cases polling stops.
						if(fr != null && fr.getFetchedCount()>1){
							mSendingItem.mMessage = fr.getMessage(1);
							updateAfterSendingMessage(mSendingItem,true);
						}
						this.cancel();
						timer.cancel();
					}
				}
			};

			// The task polls every 100 ms, starting after 100 ms, on the Timer's own thread, and
			// each send creates a new Timer. It cancels itself and its Timer on a final status, or on
			// Initial after checking the second newest message. Any other status keeps it polling.
			timer.scheduleAtFixedRate(scanner, 100, 100);
			// The draft is cleared and the field emptied right after queueing, while the status
			// poll keeps running in the background.
			InstanceEx.Messaging.clearDraftMessage(mRecipients);
			mTextField.setText("");
			mTextField.invalidate(); // repaint the TextView for showing "0/160"
		}
	}

    /**
     * Update the sms sending status and refresh the message list.
     *
     * @param updatedSms Object which holds the sending status, and the sms details.
     * @param updateLastItem Update the second to the last item on the list if true. Otherwise, update the last item.
     */
    private void updateAfterSendingMessage(final MessageItem updatedSms, final boolean updateLastItem) {

        // Timer tasks call this from a background thread, so the list and dialog work is posted to
        // the UI thread.
        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                mIsSent = true;
                // The failure dialog is shown before the list is updated; a successful or partial
                // result shows nothing.
                if(updatedSms.mMessage.getStatus() == SMS.Status.SendFailed) {
                    showDialog(DIALOG_SEND_FAIL);
                }

                // With updateLastItem true, the list needs at least two entries. For example, with
                // 5 entries, position is 4 and index 3 is replaced.
                int position = mMessagesList.size() - 1;
                if (updateLastItem) {
                    // replace the second to the last item with the updated message object
                    mMessagesList.remove(position - 1);
                    mMessagesList.add(position - 1, updatedSms);
                } else {
                    // replace the last item with the updated message object
                    mMessagesList.remove(position);
                    mMessagesList.add(updatedSms);
                }

                refreshListMessages();
            }
        });
    }

    /**
     * Loads one page of older history and puts it at the front of mMessagesList. On the first call
     * it may also start polling a send made before this screen opened.
     */
    public void getMoreMessage() {
        SMS.FetchConstraint fc = new SMS.FetchConstraint();
        fc.limit = SMSUtil.MAX_MESSAGES_A_FETCH;
        fc.recipients = mRecipients;
        if (mSentDateTo != -1) {
            fc.sentDateTo = mSentDateTo;
        }

        // On an empty list a null entry is added first, so index 0 is null even when the fetch
        // returns nothing.
        if (mMessagesList.size()==0){
            mMessagesList.add(null);

        }

        final SMS.FetchResult fr = InstanceEx.Messaging
                .fetchMessages(fc);
        int size;
        if (fr != null && (size = fr.getFetchedCount()) > 0) {

            // The leading null is removed before inserting and added back at the end, so it stays
            // at index 0.
            if (mMessagesList.size() > 0 && mMessagesList.get(0) == null) {
                mMessagesList.remove(0);
            }

            int oldMessagesSize = mMessagesList.size();

            // Each message is inserted at index 0. Results come newest first, so if they are m0
            // (newest), m1, m2, the list becomes [m2, m1, m0, ...older tail], with the oldest at
            // the top.
            for (int i = 0; i < size; i++) {
                SMS.Message message = null;
                try {
                    // Reading the text, direction and sent date here forces any failure now. A
                    // message that throws becomes null, getMessageItem returns null, and it is
                    // skipped.
                    message = fr.getMessage(i);
                    message.getText();
                    message.getDirection();
                    message.getSentDate();

                } catch (Exception e) {
                    e.printStackTrace();
                    message = null;
                }

                final MessageItem messageItem = getMessageItem(message);

                if (messageItem != null)
					mMessagesList.add(0, messageItem);

            }
            // insert a dividing line
            if (mMessagesList.size() - oldMessagesSize > 0) {

                // The divider is built from SIGN and the old mSentDateTo before mSentDateTo is
                // moved to this page's oldest date.
                SMS.Message messageDate = SMSUtil.createMessage(ListMessageAdapter.SIGN
                        + mSentDateTo, mNumbers);

                final MessageItem messageItemDate = getMessageItem(messageDate);

                final MessageItem first = mMessagesList.get(0);
                if (first != null && first.mMessage != null) {
                    // On the first page mSentDateTo is -1, so only the boundary is recorded and no
                    // divider is inserted. Later pages get the divider at the very top.
                    if (mSentDateTo != -1) {
                        mSentDateTo = first.mMessage.getSentDate();
                        mMessagesList.add(0, messageItemDate);
                    } else {
                        mSentDateTo = first.mMessage.getSentDate();
                    }

                }
				mMessagesList.add(0, null);
            }
            if (mListViewMessageAdapter != null) {
                mListViewMessageAdapter.notifyDataSetChanged();
                mListViewMessage.invalidateViews();
            }
        }
        // Runs only while mFirstMessageId is still set, which is at most once, and only when the
        // send-result extra equals SMSUtil.SMS_SEND_RESULT.
        if (mFirstMessageId != -1 && mFirstSendResult != null
                && mFirstSendResult.equals(SMSUtil.SMS_SEND_RESULT)) {

			mIsSent = false; // the status send message is in-progress.

            final Timer timer = new Timer();
            TimerTask scanner = new TimerTask() {

                @Override
                public void run() {
                    SMS.Message latestMessage = fetchFirstMessage();
                    if(latestMessage == null){
                        mIsSent = true;
                        timer.cancel();
                    }else if(latestMessage.getStatus() == SMS.Status.SendFailed
                    		|| latestMessage.getStatus() == SMS.Status.SendSuccessful
							|| latestMessage.getStatus() == SMS.Status.SendPartialSuccess){
                        // Unlike sendMessage, this poll builds a new item from the newest message,
                        // because no item was appended for it. updateAfterSendingMessage then
                        // replaces the last entry.
                        mSendingItem = getMessageItem(latestMessage);
                        updateAfterSendingMessage(mSendingItem,false);
                        this.cancel();
                        timer.cancel();
                    }else if(latestMessage.getStatus() == SMS.Status.Initial){
						// detect first message is only sent  but isn't send-successful
						SMS.FetchConstraint fc1 = new SMS.FetchConstraint();
						fc1.limit = 2;
						fc1.recipients = mRecipients;
						SMS.FetchResult fr = InstanceEx.Messaging.fetchMessages(fc1);
						if(fr != null && fr.getFetchedCount()>1){
							// The item is built from the newest message and then given the
							// second-newest message, which replaces the second-to-last entry.
							mSendingItem = getMessageItem(latestMessage);
							mSendingItem.mMessage = fr.getMessage(1);
							updateAfterSendingMessage(mSendingItem,true);
						}
						this.cancel();
						timer.cancel();
					}
                }
            };
            timer.scheduleAtFixedRate(scanner, 100, 100);
            mFirstMessageId = -1;


        }
        // Auto-scroll to the bottom is turned off after loading a page; the text field's focus
        // listener turns it back on.
        mListViewMessage.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        // Example: with a conversation total of T, the load-more button stays available until this
        // counter, a multiple of SMSUtil.MAX_MESSAGES_A_FETCH, reaches T.
        mCountFetchedMessage += SMSUtil.MAX_MESSAGES_A_FETCH;
    }

	public boolean isShowButtonLoadMoreMessages() {
			// mTotalMessageOfRecipient is the whole history of the conversation, counted in onCreate.
			return mTotalMessageOfRecipient > mCountFetchedMessage;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The account picker comes first. Its item ids are indices into mEnabledList, so they must
		// not reach the list and text branches, whose ids overlap.
		if (mMenuMultiAccounts) {
			if (mMessage != null) {
				mMessage.setAccountId(mEnabledList.get(item.getItemId()).mId);

				// The default account id is read before sending and written back after, so any
				// change the send makes to it is undone.
				String defaultAccountId = InstanceEx.Registration.getDefaultAccountId();
				sendMessage(mEnabledList.get(item.getItemId()).mTitle);
				InstanceEx.Registration.setDefaultAccountId(defaultAccountId);
			}
			mMenuMultiAccounts = false;
			return super.onContextItemSelected(item);
		}

		// Menu info is only present for the list view's menu; the paste branch does not use it.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (item.getGroupId() == MENU_GROUP_ID_LIST) {
			if (item.getItemId() == MENU_ID_DELETE) {
				alertDialogDeleteMessage(info.position);
				return true;

			} else if (item.getItemId() == MENU_ID_COPY) {
				// Copy message
				mTextCopy = mMessagesList.get(info.position).mMessage
				.getText();

				return true;
			}
		} else if (item.getGroupId() == MENU_GROUP_ID_TEXT) {
			if (item.getItemId() == MENU_ID_PASTE) {
				// Paste message
				if (mTextCopy != null) {
					// Paste appends to the end of the field, not at the cursor position.
					mTextField.setText(mTextField.getText().toString()
							+ mTextCopy);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		// The theme is applied before super.onResume. The contact name is read again for a single
		// recipient, since the contact may have been added or edited in the meantime.
		ThemeManager.applyTheme(this);
		if (mNumbers.size() == 1) {
			mContactName = SMSUtil.getContactName(this, mNumbers.get(0));
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		sInstance=null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_SENDING has an error title and only an OK button. All three dialogs here cannot
		// be cancelled by back.
		if (id == DIALOG_SENDING) {
			return new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.error))
			.setMessage(getResources().getString(R.string.sending_message))
			.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setCancelable(false).create();
		}else if (id == DIALOG_SEND_FAIL) {
			return new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.error))
			.setMessage(
					getResources().getString(R.string.message_send_fail))
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).setCancelable(false).create();
		} else if (id == DIALOG_DELETE_MESSAGE_FAIL) {
			return new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.error))
			.setMessage(
					getResources().getString(
							R.string.message_delete_fail))
							.setPositiveButton(getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).setCancelable(false).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Adds one bubble button per number in mNumbers order, labelled with the contact name when one
	 * exists, otherwise with the number.
	 */
	private void loadRecipientsToView() {
		String number;
		String name;

		for (int i = 0; i < mNumbers.size(); i++) {
			number = mNumbers.get(i);

			name = SMSUtil.getContactName(this, number);

			// if the number has no contact name, add it as telephone
			if (name != null)
				mListRecipientsButtons.addView(createAddressView(name));
			else
				mListRecipientsButtons.addView(createAddressView(number));
		}
	}

	/* create button recipient from address */
	private View createAddressView(String address) {

		Button button = (Button) getLayoutInflater().inflate(
				R.layout.contact_bubble_detail, null);
		button.setText(address);

		// set event of clicking
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The clicked button's position among mListRecipientsButtons children is turned
				// into an index into mNumbers.
				int pos = mListRecipientsButtons.indexOfChild(v) - 1;
				String number = mNumbers.get(pos);

				String name = SMSUtil.getContactName(
						ListMessageActivity.this, number);

				// A number without a contact opens the add-contact flow, and a known one opens the
				// contact.
				if (name == null) {
					SMSUtil.addToContact(ListMessageActivity.this, number);					
				} else {
					SMSUtil.viewContact(ListMessageActivity.this, number);
				}
			}
		});

		return button;
	}

	/* show the recipients as text */
	private void showRecipientsText() {
		mListRecipientsButtons.setVisibility(View.GONE);

		loadAddressText();

		mListRecipientsText.setVisibility(View.VISIBLE);
	}

	/* manage layout of buttons */
	private void showRecipientsButton() {
		mListRecipientsButtons.setVisibility(View.VISIBLE);
		mListRecipientsText.setVisibility(View.GONE);
	}

	private void loadAddressText() {
		
		mListRecipientsText.setText(getString(R.string.to)
				+ " ");
		String fittingText = "";
		String overflowText = "";
		// 1 + 1 + 1 + 8 = 11 characters, the length of " & " plus " more...", used to check
		// whether the "& N more..." suffix still fits.
		int suffixLength = 1 + "&".length() + 1 + " more...".length();
		for (int i = 0; i < mNumbers.size(); i++) {
			String number = mNumbers.get(i);

			String name = SMSUtil.getContactName(this, number);

			// The first recipient is always appended in full; fittingText records the header text
			// up to that point.
			if (i == 0) {
				if (name == null) {
					mListRecipientsText.append(number);
				} else {
					mListRecipientsText.append(name);
				}
				fittingText = mListRecipientsText.getText().toString();
			} else {
				/*
				 * If the first recipient alone is longer than
				 * RECIPIENT_TEXT_MAX_LENGTH, display "multiple recipients"
				 */
				if (i == 1) {
					if ((fittingText.length() > RECIPIENT_TEXT_MAX_LENGTH)) {
						mListRecipientsText.setText("To: multiple recipients ("
										+ mNumbers.size() + ")");
						break;
					}
				}

				mListRecipientsText.append(",");

				if (name == null) {
					mListRecipientsText.append(number);
				} else {
					mListRecipientsText.append(name);
				}

				// display recipient list in text partial
				int remainingCount = mNumbers.size() - i;
				if (mListRecipientsText.getText().length()
						+ suffixLength
						+ String.valueOf(remainingCount).length() > RECIPIENT_TEXT_MAX_LENGTH
						&& TextUtils.isEmpty(overflowText)) {
					// fittingText keeps the last text that fit. overflowText is set once, to the first text
					// that leaves no room, and is shown when the text passes 25 characters.
					overflowText = fittingText + " & " + remainingCount
					+ " more...";
				} else {
					fittingText = mListRecipientsText.getText().toString();

				}

				// a conditional to display multiple receivers
				if (mListRecipientsText.getText().length() > RECIPIENT_TEXT_MAX_LENGTH) {
					mListRecipientsText.setText(overflowText);
					break;
				}

			}

		}

	}


	/**
	 * A new adapter is bound on every refresh. The selection is posted so it runs after the list
	 * has laid out the new data, and it scrolls to the newest entry.
	 */
	private void refreshListMessages() {
		mListViewMessageAdapter = new ListMessageAdapter(ListMessageActivity.this,
				mMessagesList, mRecipients);
		mListViewMessage.setAdapter(mListViewMessageAdapter);

		mListViewMessage.post(new Runnable() {


			@Override
			public void run() {
				mListViewMessage.setSelection(mMessagesList.size() - 1);
			}
		});

		mListViewMessageAdapter.notifyDataSetChanged();

		mListViewMessage.invalidateViews();
	}

	/**
	 * Returns null for a null message. The account title is looked up by account id only when more
	 * than one account is enabled.
	 */
	private MessageItem getMessageItem(SMS.Message message) {
		MessageItem messageItem = null;
		if (message != null) {
			messageItem = new MessageItem();
			messageItem.mMessage = message;
			String accountTitle = null;
			// Account titles are attached only when more than one account is enabled. With no
			// matching id, mAccountTitle stays null.
			if (mEnabledList.size() > 1) {
				String id = message.getAccountId();
				for (ListData item : mEnabledList) {
					if (item.mId.equals(id)) {
						accountTitle = item.mTitle;
						break;
					}
				}
				messageItem.mAccountTitle = accountTitle;
			}
		}
		return messageItem;
	}

	public void addMessageToList(SMS.Message message) {
		if (null != message) {
			// Only messages whose recipient string exactly equals mRecipients are appended and
			// marked read; messages for other conversations are ignored.
			if (message.getRecipients().equals(mRecipients)) {
				MessageItem messageItem = getMessageItem(message);
				mMessagesList.add(messageItem);
				InstanceEx.Messaging.markConversationRead(mRecipients);
				refreshListMessages();
			}
		}
	}

	public String getContactName() {
		return mContactName;
	}




    /**
     * The position refers to mMessagesList, which includes the leading null and any date dividers.
     */
    public void alertDialogDeleteMessage(int pos){
        mDeletePosition = pos;
        final AlertDialog.Builder b = new AlertDialog.Builder(this);


        b.setTitle(R.string.delete)
                .setMessage(R.string.delete_message)
                .setCancelable(false)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // delete Message
                        boolean deleteResult = false;
                        // The message is deleted in storage by its id first, and the row is
                        // removed only when that call returns true. A null message counts as a
                        // failure.
                        SMS.Message message = mMessagesList.get(mDeletePosition).mMessage;
                        if(message != null){
                            deleteResult = InstanceEx.Messaging.deleteMessage(message.getMessageId());          
                        }
                        if(!deleteResult){
                            showDialog(DIALOG_DELETE_MESSAGE_FAIL);

                        }else{
                            mMessagesList.remove(mDeletePosition);
                            refreshListMessages();

                        }

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = b.create();
        alert.show();

    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        // Call-error dialog ids are tried first. Any other id falls through to the framework,
        // which calls the one-argument onCreateDialog above for the SMS dialogs.
        Dialog d = Util.createCallErrorDialog(id, this);
        if (d != null) {
            return d;
        }
        return super.onCreateDialog(id, args);
    }

}
