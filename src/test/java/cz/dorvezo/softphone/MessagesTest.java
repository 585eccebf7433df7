/*
 * Robolectric tests of the app's text messages: the conversation list tab, writing a new message,
 * single and group conversations, notifications and the unread count on the tab. Messages are
 * received through ShadowInstanceExMessaging and read back from InstanceEx.Messaging, and accounts
 * come from ShadowInstance2Registration. Each test saves accounts, feeds messages in, builds
 * screens and reads rows straight from list adapters. Every screen the test builds is kept and
 * torn down in end(), and every media player the app creates is recorded, so a test can ask which
 * sound is playing. Threads named Timer- started by a send are awaited with timersEnd.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.host.ContactsProvider;
import cz.dorvezo.host.ShadowInstance2Registration;
import cz.dorvezo.host.ShadowInstanceExMessaging;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SMSUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest
{
	/**
	 * Two accounts, with ids 1 and 2 on the same host; tests expect stored messages to carry these
	 * ids as their account id.
	 */
	private static final String ALICE = "<account id=\"1\"><title>Alice</title><username>alice</username><host>sip.example</host><allowMessage>1</allowMessage></account>";
	private static final String BOB = "<account id=\"2\"><title>Bob</title><username>bob</username><host>sip.example</host><allowMessage>1</allowMessage></account>";

	private final SoftphoneApplication mApp = (SoftphoneApplication) RuntimeEnvironment.getApplication();
	/**
	 * Controllers of the screens built with shown(), so end() can pause, stop and destroy each of
	 * them.
	 */
	private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();
	/**
	 * The tab activity's controller, kept so a test can pause and resume it and see the tabs
	 * refresh.
	 */
	private ActivityController<MainTabActivity> mTabs;

	/**
	 * Shadows of every media player the app creates, filled by the create listener set in
	 * messagesOn().
	 */
	private final List<ShadowMediaPlayer> mPlayers = new ArrayList<ShadowMediaPlayer>();

	/** A build that offers messages, on a phone with its contacts, its ringer volume up and the app's sounds at hand. */
	@Before
	public void messagesOn()
	{
		Settings.Features.isSMSEnabled = true;
		ContactsProvider.register();
		mApp.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// ShadowMediaPlayer rejects a data source that has no registered media info. So each sound
		// the app may play is registered with a 500 ms duration and no preparation delay.
		for (int sound : new int[] { R.raw.s1, R.raw.received_message, R.raw.sent_message })
			ShadowMediaPlayer.addMediaInfo(sound(sound), new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
	}

	private DataSource sound(int id)
	{
		// A resource URI built from the package and the raw id; it is the key for the media info
		// and is compared with each player's source.
		return DataSource.toDataSource(mApp, Uri.parse("android.resource://" + mApp.getPackageName() + "/" + id));
	}

	private boolean played(int sound)
	{
		for (ShadowMediaPlayer player : mPlayers)
		{
			// A sound counts as played only while its player is still in the STARTED state; a
			// player that has completed or stopped no longer matches.
			if (player.getDataSource().equals(sound(sound)) && player.getState() == ShadowMediaPlayer.State.STARTED)
				return true;
		}
		return false;
	}

	@After
	public void end()
	{
		// Each built screen goes through pause, stop and destroy, so its activity ends before the
		// next test.
		for (ActivityController<?> screen : mScreens)
			screen.pause().stop().destroy();
		Settings.Features.isSMSEnabled = false;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app starts with its account registered. */
	private MainTabActivity start()
	{
		ShadowInstance2Registration.saved(mApp, ALICE);
		// setup() takes the tabs through create, start, postCreate, resume and visible, and the
		// looper is then drained so work posted during start has run.
		mTabs = Robolectric.buildActivity(MainTabActivity.class).setup();
		idle();
		return mTabs.get();
	}

	private static SMSListActivity messagesTab(MainTabActivity tabs)
	{
		// Clicking the SMS tab's own view switches the tab host; after the looper runs, the
		// current activity is the embedded conversation list.
		tabs.getTabWidget().getChildTabViewAt(MainTabActivity.TAB_INDEX_SMS).performClick();
		idle();
		return (SMSListActivity) tabs.getCurrentActivity();
	}

	/** Opens the activity the app started last, as the phone does. */
	private <T extends Activity> T opened(Class<T> cls)
	{
		// The intent is taken from the application's queue, so started activities are consumed in
		// order; the assertion fails if the next one is of another class.
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return shown(cls, intent);
	}

	private <T extends Activity> T shown(Class<T> cls, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		// The controller is set up and recorded, so end() later tears it down.
		mScreens.add(controller.setup());
		idle();
		return controller.get();
	}

	private ListMessageActivity conversation(String recipient)
	{
		// Recipients travel as one string with each number followed by '&', e.g. "456&" for one
		// number and "111&222&" for a group of two.
		return shown(ListMessageActivity.class, new Intent(mApp, ListMessageActivity.class).putExtra("recipient", recipient));
	}

	private static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Row i of a list as it shows now. */
	private static View row(ListView list, int i)
	{
		// A null recycled view makes the adapter build a new row from its current data, so a check
		// need not wait for the ListView to lay out again.
		return list.getAdapter().getView(i, null, list);
	}

	private static View row(ListMessageActivity conversation, int i)
	{
		return row((ListView) conversation.findViewById(R.id.list_message), i);
	}

	/** Chooses an item of the menu or list dialog shown last. */
	private static void choose(int item)
	{
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Clicks by position and id on the dialog's own list view, then drains the looper so the
		// chosen action runs.
		items.performItemClick(items.getChildAt(item), item, items.getItemIdAtPosition(item));
		idle();
	}

	private static void confirm()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static SMS.Message stored(int i)
	{
		// Fetches every stored message with an empty constraint; the tests read index 0 as the
		// message they just sent.
		return InstanceEx.Messaging.fetchMessages(new SMS.FetchConstraint()).getMessage(i);
	}

	private Notification messageNotification()
	{
		// Null when no message notification is showing, which tests use to see it cleared.
		return shadowOf(mApp.mNotificationManager).getNotification(SoftphoneApplication.NOTIFICATION_SMS_ID);
	}

	private String notificationText()
	{
		// The notification's RemoteViews are inflated to read the text of its state view.
		return text(messageNotification().contentView.apply(mApp, null), R.id.state);
	}

	private Intent notificationTarget()
	{
		// The saved intent is the one the notification would start when tapped.
		return shadowOf(messageNotification().contentIntent).getSavedIntent();
	}

	private static String unreadOnTab(MainTabActivity tabs)
	{
		TextView count = (TextView) tabs.getTabWidget().getChildTabViewAt(MainTabActivity.TAB_INDEX_SMS).findViewById(R.id.count);
		// An empty string stands for a hidden badge, meaning no unread messages.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	/** The Timer threads started since the given ones end once they have seen the sent message's result. */
	private static void timersEnd(Set<Thread> before) throws InterruptedException
	{
		// Any thread named Timer- that was not in the snapshot was started after it. Each gets up
		// to 2000 ms to end and must then be dead, so no timer keeps running into the next test.
		for (Thread timer : Thread.getAllStackTraces().keySet())
		{
			if (timer.getName().startsWith("Timer-") && !before.contains(timer))
			{
				timer.join(2000);
				assertFalse(timer.isAlive());
			}
		}
	}

	@Test
	public void sendingHelloTo123ShowsOneConversationWithThatText() throws InterruptedException
	{
		SMSListActivity list = messagesTab(start());
		// A snapshot of live threads before the send, so timersEnd can find the timers the send
		// creates.
		Set<Thread> timers = Thread.getAllStackTraces().keySet();
		assertEquals(0, list.getListView().getCount());

		shadowOf(list).clickMenuItem(R.id.menu_new_message);
		NewMessageActivity write = opened(NewMessageActivity.class);
		type(write, R.id.address_input, "123");
		type(write, R.id.sms_text_field, "hello");
		// With a recipient and text entered, the send button is enabled.
		assertTrue(write.findViewById(R.id.send_sms).isEnabled());
		write.findViewById(R.id.send_sms).performClick();

		// Sending closes the writer and opens the conversation with that number.
		assertTrue(write.isFinishing());
		ListMessageActivity conversation = opened(ListMessageActivity.class);
		assertEquals("123", text(conversation.getWindow().getDecorView(), R.id.message_contact_name));
		// Row 0 of a conversation holds the load-earlier control, so the first message is at row
		// 1.
		assertEquals("hello", text(row(conversation, 1), R.id.mine_message));
		// The stored message reports success with account id "1", and the sent sound is playing.
		assertEquals(SMS.Status.SendSuccessful, stored(0).getStatus());
		assertEquals("1", stored(0).getAccountId());
		assertTrue(played(R.raw.sent_message));
		timersEnd(timers);

		// After the send, the conversation list shows one row for the number, with its name and
		// last text.
		ListView rows = list.getListView();
		assertEquals(1, rows.getCount());
		assertEquals("123", text(row(rows, 0), R.id.name));
		assertEquals("hello", text(row(rows, 0), R.id.text_message));
	}

	@Test
	public void newMessageTakesRecipientsFromContactsAndKeepsItsDraft()
	{
		ShadowInstance2Registration.saved(mApp, ALICE);
		ContactsProvider.add(mApp.getContentResolver(), "Bob Brown", "555 0100");
		Uri carol = ContactsProvider.add(mApp.getContentResolver(), "Carol Clark", "555 0200");
		NewMessageActivity write = shown(NewMessageActivity.class, new Intent(mApp, NewMessageActivity.class));

		type(write, R.id.address_input, "Bo");
		// Contact filtering runs on a looper thread named "Filter" and posts its result to the
		// main looper, so both are drained before the suggestions are read.
		for (Looper filter : ShadowLooper.getAllLoopers())
		{
			if (filter.getThread().getName().equals("Filter"))
				shadowOf(filter).idle();
		}
		idle();
		ListView found = (ListView) write.findViewById(R.id.list_contacts);
		// "Bo" matches only the first of the two contacts.
		assertEquals(1, found.getCount());
		found.performItemClick(found.getChildAt(0), 0, found.getItemIdAtPosition(0));

		write.findViewById(R.id.add_contact).performClick();
		// The add button asks for a contact with ACTION_PICK for a result, answered here with the
		// second contact's URI.
		Intent pick = shadowOf(write).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(carol));
		// Each chosen contact becomes a bubble showing the contact's name.
		assertEquals("[Bob Brown, Carol Clark]", bubbles(write));

		type(write, R.id.sms_text_field, "see you");
		write.onBackPressed();
		// Pressing back with text typed shows a choice; item 1 keeps the draft, and a new writer
		// is expected to start with the same recipients and text.
		choose(1);
		assertTrue(write.isFinishing());

		NewMessageActivity again = shown(NewMessageActivity.class, new Intent(mApp, NewMessageActivity.class));
		assertEquals("[Bob Brown, Carol Clark]", bubbles(again));
		assertEquals("see you", text(again.getWindow().getDecorView(), R.id.sms_text_field));
	}

	/** The recipients' bubbles, after the address bar's label and field. */
	private static String bubbles(NewMessageActivity write)
	{
		ViewGroup bar = (ViewGroup) write.findViewById(R.id.addressBar_container);
		List<String> names = new ArrayList<String>();
		// Children 0 and 1 are skipped; with two recipients the loop reads children 2 and 3 and
		// gives a list of two names.
		for (int i = 2; i < bar.getChildCount(); i++)
			names.add(((TextView) bar.getChildAt(i)).getText().toString());
		return names.toString();
	}

	@Test
	public void contactOfAConversationViewedFromItsMenu()
	{
		Uri bob = ContactsProvider.add(mApp.getContentResolver(), "Bob", "222");
		MainTabActivity tabs = start();
		// A message from the contact's number makes one conversation row; long pressing it and
		// choosing item 2 opens the contact's details with the contact's URI as data.
		ShadowInstanceExMessaging.receive("1", "222", "hi");
		idle();
		messagesTab(tabs).getListView().getChildAt(0).performLongClick();
		choose(2);
		Intent view = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(bob, view.getData());
	}

	@Test
	public void conversationListOpensCallsAndDeletesConversations()
	{
		MainTabActivity tabs = start();
		ShadowInstanceExMessaging.receive("1", "111", "first");
		ShadowInstanceExMessaging.receive("1", "222", "second");
		idle();
		SMSListActivity list = messagesTab(tabs);
		ListView rows = list.getListView();
		assertEquals(2, rows.getCount());
		// The latest conversation comes first: the message from 222 arrived second, so it is row
		// 0, and its status view is shown.
		assertEquals("222", text(row(rows, 0), R.id.name));
		assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.status).getVisibility());

		rows.getChildAt(0).performClick();
		// Tapping a row opens its conversation, with the recipient in the '&'-terminated form.
		assertEquals("222&", shadowOf(mApp).getNextStartedActivity().getStringExtra("recipient"));

		rows.getChildAt(1).performLongClick();
		choose(1);
		// Item 1 of a row's menu calls the number through a tel: URI.
		assertEquals("tel:111", shadowOf(mApp).getNextStartedActivity().getDataString());

		rows.getChildAt(1).performLongClick();
		// Item 3 asks to delete the conversation; once confirmed, only the other one is left.
		choose(3);
		confirm();
		assertEquals(1, rows.getCount());
		assertEquals("222", text(row(rows, 0), R.id.name));

		// The menu action deletes every conversation along with the stored messages.
		shadowOf(list).clickMenuItem(R.id.menu_delete_all_conversations);
		confirm();
		assertEquals(0, rows.getCount());
		assertEquals(0, InstanceEx.Messaging.getTotalCount());
	}

	@Test
	public void conversationShowsRepliesDeletesAndKeepsTheDraft() throws InterruptedException
	{
		ShadowInstance2Registration.saved(mApp, ALICE);
		ShadowInstanceExMessaging.receive("1", "456", "hi");
		ListMessageActivity conversation = conversation("456&");
		assertEquals("hi", text(row(conversation, 1), R.id.their_message));
		// Opening the conversation marks its received message read.
		assertEquals(0, SMSUtil.countUnreadSMS());

		type(conversation, R.id.sms_text_field, "hello back");
		Set<Thread> timers = Thread.getAllStackTraces().keySet();
		conversation.findViewById(R.id.send_sms).performClick();
		idle();
		// The reply follows the received message at row 2, and the stored message is outgoing.
		assertEquals("hello back", text(row(conversation, 2), R.id.mine_message));
		assertEquals(SMS.Direction.outgoing, stored(0).getDirection());
		timersEnd(timers);

		ListView list = (ListView) conversation.findViewById(R.id.list_message);
		list.getChildAt(2).performLongClick();
		// Item 0 of a message's menu deletes it after confirmation. The adapter keeps the
		// load-earlier row and the received message, and one message stays stored.
		choose(0);
		confirm();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(1, InstanceEx.Messaging.getTotalCount());

		type(conversation, R.id.sms_text_field, "later");
		// Back from a conversation returns to the tab activity, and the typed text is kept as a
		// draft for the next time the conversation opens.
		conversation.onBackPressed();
		assertEquals(MainTabActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		assertEquals("later", text(conversation("456&").getWindow().getDecorView(), R.id.sms_text_field));
	}

	@Test
	public void deletingAMessageWhileItIsSendingLetsTheNextOneGo() throws InterruptedException
	{
		ShadowInstance2Registration.saved(mApp, ALICE);
		ListMessageActivity conversation = conversation("123&");
		Set<Thread> timers = Thread.getAllStackTraces().keySet();
		type(conversation, R.id.sms_text_field, "hello");
		conversation.findViewById(R.id.send_sms).performClick();
		// The message at row 1 is deleted while its send is still running; once the timers end,
		// the next send must still go through and be the one stored message.
		conversation.alertDialogDeleteMessage(1);
		confirm();
		timersEnd(timers);

		type(conversation, R.id.sms_text_field, "again");
		conversation.findViewById(R.id.send_sms).performClick();
		assertEquals(1, InstanceEx.Messaging.getTotalCount());
	}

	@Test
	public void withSeveralAccountsTheSenderPicksOne()
	{
		ShadowInstance2Registration.saved(mApp, ALICE, BOB);
		ListMessageActivity conversation = conversation("123&");
		type(conversation, R.id.sms_text_field, "hello");
		conversation.findViewById(R.id.send_sms).performClick();
		// With two accounts, sending shows an account picker; item 1 is the second account, so the
		// message is stored with id "2".
		choose(1);

		assertEquals("2", stored(0).getAccountId());
	}

	@Test
	public void aDismissedAccountPickerLeavesTheMessageMenuItsOwn()
	{
		ShadowInstance2Registration.saved(mApp, ALICE, BOB);
		ShadowInstanceExMessaging.receive("1", "123", "hi");
		ListMessageActivity conversation = conversation("123&");
		type(conversation, R.id.sms_text_field, "hello");
		conversation.findViewById(R.id.send_sms).performClick();
		// Dismissing the picker leaves the message unsent. The next long press must show the
		// message's own menu, whose item 0 deletes the received message, leaving nothing stored.
		ShadowDialog.getLatestDialog().dismiss();
		idle();

		((ListView) conversation.findViewById(R.id.list_message)).getChildAt(1).performLongClick();
		choose(0);
		confirm();
		assertEquals(0, InstanceEx.Messaging.getTotalCount());
	}

	@Test
	public void groupConversationLoadsEarlierMessages()
	{
		ShadowInstance2Registration.saved(mApp, ALICE);
		// 26 messages to the same two numbers are stored as sent from account 1, with sent times 1
		// s apart starting at 1000 ms.
		for (int i = 0; i < 26; i++)
		{
			SMS.Message message = SMSUtil.createMessage("m" + i, Arrays.asList("111", "222"));
			message.setAccountId("1");
			message.setSentDate(1000L * (i + 1));
			InstanceEx.Messaging.sendMessage(message);
		}
		ListMessageActivity conversation = conversation("111&222&");
		// The list has 26 rows, and row 0 shows the load-earlier button; after it is clicked, the
		// oldest message, m0, shows at row 2.
		assertEquals(26, ((ListView) conversation.findViewById(R.id.list_message)).getCount());
		Button earlier = (Button) row(conversation, 0).findViewById(R.id.message_load_earlier_messages);
		assertEquals(View.VISIBLE, earlier.getVisibility());
		earlier.performClick();
		assertEquals("m0", text(row(conversation, 2), R.id.mine_message));
	}

	@Test
	public void messageToAClosedConversationRaisesTheNotificationThatOpensIt()
	{
		MainTabActivity tabs = start();
		ShadowInstanceExMessaging.receive("1", "789", "are you there?");
		idle();

		// With no conversation open, the tests expect the incoming sound, the incoming icon, and a
		// notification of sender and text followed by "...". The tab badge counts 1.
		assertTrue(played(R.raw.s1));
		assertEquals(R.drawable.ic_sms_incoming, messageNotification().icon);
		assertEquals("789: are you there?...", notificationText());
		assertEquals("1", unreadOnTab(tabs));
		// Opening the notification's target shows the message and clears the notification.
		ListMessageActivity conversation = shown(ListMessageActivity.class, notificationTarget());
		assertEquals("are you there?", text(row(conversation, 1), R.id.their_message));
		assertNull(messageNotification());
	}

	@Test
	public void messageToTheOpenConversationAppearsThere()
	{
		ShadowInstance2Registration.saved(mApp, ALICE);
		ListMessageActivity conversation = conversation("789&");
		// Making the conversation the top activity of the running task lets the app's
		// ActivityManager query see it in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(mApp, ListMessageActivity.class);
		shadowOf(mApp.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

		ShadowInstanceExMessaging.receive("1", "789", "hi");
		// The message arrives and the user drags the list before it is drawn again.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// A down event and a 90-pixel move start a drag on the list while the rest of the posted
		// work still waits; idle() then runs it.
		ListView list = (ListView) conversation.findViewById(R.id.list_message);
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
		idle();

		// The message is expected in the open conversation, with the received sound instead of a
		// notification, and it counts as read.
		assertEquals("hi", text(row(conversation, 1), R.id.their_message));
		assertTrue(played(R.raw.received_message));
		assertNull(messageNotification());
		assertEquals(0, SMSUtil.countUnreadSMS());
	}

	@Test
	public void notificationOpensTheConversationOrTheTabsWhenSeveralCorrespondentsAreUnread()
	{
		MainTabActivity tabs = start();
		ShadowInstanceExMessaging.receive("1", "789", "one");
		ShadowInstanceExMessaging.receive("1", "789", "two");
		idle();
		// Two unread messages from one number show their count in the notification, and its target
		// opens that number's conversation.
		assertEquals("2 " + mApp.getString(R.string.messages), notificationText());
		assertEquals("789&", notificationTarget().getStringExtra("recipient"));

		ShadowInstanceExMessaging.receive("1", "555", "three");
		idle();
		// Once a second number has unread messages, the notification opens the tab activity
		// instead, and after a pause and resume the SMS tab is current.
		assertEquals(MainTabActivity.class.getName(), notificationTarget().getComponent().getClassName());
		mTabs.pause().resume();
		assertEquals(MainTabActivity.TAB_INDEX_SMS, tabs.getTabHost().getCurrentTab());
	}

	@Test
	public void tabCountsUnreadMessagesUntilTheirConversationIsRead()
	{
		MainTabActivity tabs = start();
		assertEquals("", unreadOnTab(tabs));
		ShadowInstanceExMessaging.receive("1", "111", "a");
		ShadowInstanceExMessaging.receive("1", "111", "b");
		ShadowInstanceExMessaging.receive("1", "222", "c");
		idle();
		// Three unread messages from two numbers give a badge of 3. Reading the first number's
		// conversation and refreshing the tabs leaves 1.
		assertEquals("3", unreadOnTab(tabs));

		conversation("111&");
		mTabs.pause().resume();
		assertEquals("1", unreadOnTab(tabs));
	}
}
