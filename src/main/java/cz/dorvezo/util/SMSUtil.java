/*
 * Static helpers that link the messaging engine to Android contacts and the UI. They look up
 * contacts by number or name, build outgoing SMS.Message objects, play sounds, open contact
 * screens, decide whether messaging is available, refresh the SMS tab badge and list the accounts
 * that allow messages. Lookups use Activity.managedQuery, so the calling activity manages the
 * cursors. getAccounts produces the raw strings that fillAccountEnableLists parses into ListData
 * rows.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.ContactDetailActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;

import java.net.URLDecoder;
import java.util.List;

public class SMSUtil {
	/**
	 * Positions in PHONE_PROJECTION; the lookup methods read cursor columns by these indexes, so
	 * they must follow the projection order.
	 */
	public static final int ID_COLUMN_INDEX = 0;
	public static final int KEY_COLUMN_INDEX = 1;
	public static final int NAME_COLUMN_INDEX = 2;
	public static final int CONTACT_ID_COLUMN_INDEX = 3;
	public static final int LABEL_COLUMN_INDEX = 4;
	public static final int NUMBER_COLUMN_INDEX = 5;

	public static final String MESSAGE_ID = "id";
	public static final String MESSAGE_RECIPIENT = "recipient";
	public static final String SMS_SEND_RESULT = "smssendresult";
	public static final String SMS_SEND_RESULT_FAIL = "fail";
	public static final int SMS_TAB_INDEX = 4;

	public static final int MAX_MESSAGES_A_FETCH = 25;

	public static final int ID_SOUND_SMS_INCOMING_LARGE = R.raw.s1;
	public static final int ID_SOUND_SMS_INCOMING_SMALL = R.raw.received_message;
	public static final int ID_SOUND_SMS_OUTCOMING = R.raw.sent_message;

	public static final String[] PHONE_PROJECTION = new String[] { Phone._ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME,
			Phone.CONTACT_ID, Phone.LABEL, Phone.NUMBER };

	/**
	 * Has six entries so the same column indexes stay in range; positions 3, 4 and 5 all repeat
	 * Contacts._ID.
	 */
	public static final String[] CONTACT_PROJECTION = new String[] { Contacts._ID, Contacts.LOOKUP_KEY,
			Contacts.DISPLAY_NAME, Contacts._ID, Contacts._ID, Contacts._ID };

	/**
	 * The number may arrive URL-encoded: "%2B420123" is decoded to "+420123" before the exact
	 * match on Phone.NUMBER. Only the first matching row is used. No match, a decoding error or
	 * any query failure returns null.
	 */
	public static String getContactName(Activity activity, String contactNumber) {
		String name = null;
		try {
			String localNumber = URLDecoder.decode(contactNumber, "UTF-8");

			// Does a query against the table and returns a Cursor object
			Cursor cursor = activity.managedQuery(Phone.CONTENT_URI, PHONE_PROJECTION, Phone.NUMBER + "=?",
					new String[] { localNumber }, null);

			if (cursor.moveToFirst())
				name = cursor.getString(NAME_COLUMN_INDEX);
		} catch (Exception e) {
			e.printStackTrace();
			name = null;
		}
		return name;
	}

	/**
	 * Reverse of getContactName: an exact match on the display name, without URL decoding,
	 * returning the first row's number or null.
	 */
	public static String getContactNumber(Activity activity, String contactName) {
		String number = null;
		try {
			// Does a query against the table and returns a Cursor object
			Cursor cursor = activity.managedQuery(Phone.CONTENT_URI, PHONE_PROJECTION, Phone.DISPLAY_NAME + "=?",
					new String[] { contactName }, null);

			if (cursor.moveToFirst())
				number = cursor.getString(NUMBER_COLUMN_INDEX);
		} catch (Exception e) {
			e.printStackTrace();
			number = null;
		}
		return number;
	}

	/**
	 * Matches address against Phone.DATA as given, without decoding, and returns the owning
	 * contact's id; 0 means no match or a failed query.
	 */
	public static long getContactId(Activity activity, String address) {
		long contactId = 0;
		try {
			Cursor cursor = activity.managedQuery(Phone.CONTENT_URI, PHONE_PROJECTION, Phone.DATA + "=?",
					new String[] { address }, null);
			if (cursor.moveToFirst()) {
				contactId = cursor.getLong(CONTACT_ID_COLUMN_INDEX);
			}
		} catch (Exception e) {
			e.printStackTrace();
			contactId = 0;
		}
		return contactId;
	}

	/**
	 * Same query as getContactId but returns the lookup key or null; viewContact combines both
	 * into a lookup URI.
	 */
	public static String getContactKey(Activity activity, String address) {
		String contactKey = null;
		try {
			Cursor cursor = activity.managedQuery(Phone.CONTENT_URI, PHONE_PROJECTION, Phone.DATA + "=?",
					new String[] { address }, null);
			if (cursor.moveToFirst()) {
				contactKey = cursor.getString(KEY_COLUMN_INDEX);
			}
		} catch (Exception e) {
			e.printStackTrace();
			contactKey = null;
		}
		return contactKey;
	}

	/**
	 * Stamps the current time and adds one SMS.Recipient per list entry in list order; an empty
	 * list yields a message with no recipients.
	 */
	public static SMS.Message createMessage(String body, List<String> recipients) {
		SMS.Message message = SMS.Message.create();
		message.setSentDate(System.currentTimeMillis());
		message.setText(body);
		message.setDirection(SMS.Direction.outgoing);
		for (int i = 0, n = recipients.size(); i < n; ++i) {
			String s = recipients.get(i);
			SMS.Recipient rec = new SMS.Recipient(s);
			message.addRecipient(rec);
		}
		return message;
	}

	public static void sipCall(Activity activity, String addressPhone) {
		if (Util.canCall(true, activity)) {
			Contact.prepareCall(activity, addressPhone);
		}
	}

	/**
	 * Joins entries with commas, using the contact name when one is found and the raw number
	 * otherwise. For example, ["123", "456"] with only 123 saved as Ann gives "Ann,456". Each
	 * entry costs one contact query, and an empty list returns "".
	 */
	public static String getContactString(Activity activity, List<String> list) {
		String retValue = "";
		for (int i = 0; i < list.size(); i++) {
			String number = list.get(i);
			String name = SMSUtil.getContactName(activity, number);
			if (!retValue.equalsIgnoreCase(""))
				retValue += ",";
			if (name != null)
				retValue += name;
			else
				retValue += number;
		}
		return retValue;
	}

	public static void playSound(Context context, int idSound) {
		try {
			String SCHEME = "android.resource://";
			Uri ringtoneURI = Uri.parse(SCHEME + context.getPackageName() + "/" + idSound);
			Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneURI);
			ringtone.play();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addToContact(Activity activity, String addressNumber) {
		Intent intent = new Intent(Contact.Insert.ACTION, Contact.CONTENT_URI);
		intent.putExtra(Contact.Insert.PHONE, addressNumber);
		activity.startActivity(intent);
	}

	public static void viewContact(Activity activity, String addressNumber) {
		Intent intent = new Intent(activity, ContactDetailActivity.class);
		// Id and key come from two separate queries; with no matching contact they are 0 and null.
		intent.setData(Contact.Utils.getLookupUri(getContactId(activity, addressNumber),
				getContactKey(activity, addressNumber)));
		activity.startActivity(intent);
	}

	/**
	 * Requires the SMS feature flag. Then it is true when the engine already holds messages, or
	 * when some enabled account has allowMessage "1"; the scan stops at the first such account.
	 */
	public static boolean isEnabled() {
		boolean result = false;
		if (Settings.Features.isSMSEnabled) {
			if (InstanceEx.Messaging.getTotalCount() > 0) {
				result = true;
			} else {
				int[] accountIndexes = Instance2.Registration.getEnabledAccounts();
				for (int i = 0, n = accountIndexes.length; i < n; i++) {
					XMLTree allowMessage = Instance2.Registration.getAccount(accountIndexes[i]).getChild("allowMessage"); //$NON-NLS-1$
					if (allowMessage != null && allowMessage.getValue().equals("1")) { //$NON-NLS-1$
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	public static void updateNumberSMSUnread() {
		// Does nothing unless the main tab activity and its tab widget exist; it touches views, so
		// it must run on the UI thread.
		if (MainTabActivity.instance != null && MainTabActivity.instance.getTabWidget() != null) {
			View smsTab = MainTabActivity.instance.getTabWidget().getChildTabViewAt(SMS_TAB_INDEX);
			if (smsTab != null) {
				TextView countSMSView = (TextView) smsTab.findViewById(R.id.count);
				int count = SMSUtil.countUnreadSMS();
				// The text is always updated, but the badge is visible only for counts above zero.
				countSMSView.setText(String.valueOf(count));
				if (count > 0)
					countSMSView.setVisibility(View.VISIBLE);
				else
					countSMSView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Counts messages that have any unread item, not the sum of unread items: unread counts 2, 0
	 * and 5 give 2.
	 */
	public static int countUnreadSMS() {
		SMS.FetchResult fr = InstanceEx.Messaging.fetchMessages(new SMS.FetchConstraint());
		int total = 0;
		int counter = fr.getFetchedCount();
		for (int i = 0; i < counter; i++) {
			SMS.Message msg = fr.getMessage(i);
			if (msg.getUnreadCount() > 0) {
				total++;
			}
		}
		return total;
	}

	public static void fillAccountEnableLists(List<ListData> list) {
		list.clear();
		String[] accounts = getAccounts();
		for (int i = 0; i < accounts.length; i++) {
			// Empty strings are the placeholders getAccounts uses for accounts that do not allow
			// messages.
			if ((!accounts[i].equals(""))) {
				Account item = new Account(accounts[i]);
				if (item.mMap != null) {
					if (!item.mDisabled) {
						String name = null;
						Node node = item.mMap.get("title");
						if (node != null) {
							name = node.getBasicValue();
						}
						if (name == null) {
							name = "???";
						}
						boolean incomingDisabled = false;
						String incomingDisabledValue = null;
						Node incomingDisabledNode = item.mMap.get("incomingDisabled");
						if (incomingDisabledNode != null) {
							incomingDisabledValue = incomingDisabledNode.getBasicValue();
						}
						// Only the exact value "1" disables incoming; a missing node or another
						// value leaves it enabled.
						if (incomingDisabledValue != null && incomingDisabledValue.equals("1")) {
							incomingDisabled = true;
						}
						String id = item.mId;
						String defaultId = InstanceEx.Registration.getDefaultAccountId();
						boolean isDefault = false;
						if (id != null && defaultId != null)
							isDefault = defaultId.equals(id);
						boolean isGsm = item.isGsm();
						// GSM accounts are listed only when Settings.showGSMAccount is set; other
						// accounts always are.
						if (!isGsm || Settings.showGSMAccount) {
							ListData ld = new ListData(item.mId, incomingDisabled, name, isDefault, isGsm);
							list.add(ld);
						}
					}
				}
			}
		}
	}

	public static String[] getAccounts() {
		// Each slot holds the account's string form when allowMessage is "1" and "" otherwise, so
		// positions stay aligned with account indexes.
		String[] res = new String[InstanceEx.Registration.getAccountCount() - 1];
		for (int i = 0; i < res.length; i++) {
			XMLTree xt = InstanceEx.Registration.getAccount(i).getChild("allowMessage"); //$NON-NLS-1$
			if ((xt != null) && (xt.getValue().equals("1"))) { //$NON-NLS-1$
				res[i] = InstanceEx.Registration.getAccount(i).toString();
			} else {
				res[i] = ""; //$NON-NLS-1$
			}
		}
		return res;
	}
}
