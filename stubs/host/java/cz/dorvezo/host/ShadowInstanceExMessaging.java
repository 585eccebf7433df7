package cz.dorvezo.host;

import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.ObserverEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.softphone.ListMessageActivity;
import cz.dorvezo.softphone.MainTabActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphoneEx.InstanceEx.Messaging}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. It keeps the messages (each with one id, its message id and database id alike),
 * their conversations (see {@link ShadowSMSMessage}) and the drafts. A message sent through a registered account is
 * delivered, through any other it fails; each change of its state reaches the observer on the main looper. What a far end
 * sends arrives through {@link #receive}. The app's fetches may come from its own threads.
 */
@Implements(cz.dorvezo.libsoftphoneEx.InstanceEx.Messaging.class)
public class ShadowInstanceExMessaging
{
	/** Stored messages, oldest first. */
	private static final List<SMS.Message> sMessages = new ArrayList<SMS.Message>();
	private static final Map<String, SMS.Message> sDrafts = new HashMap<String, SMS.Message>();
	private static int sLastId;

	private static final Comparator<SMS.Message> OLDEST_FIRST = Comparator
			.comparingLong((SMS.Message m) -> ShadowSMSMessage.of(m).sentDate)
			.thenComparingInt(m -> ShadowSMSMessage.of(m).messageId);

	/** The far end sends the text to the account; the engine stores it unread and tells the app. @return its id */
	public static synchronized int receive(String accountId, String from, String text)
	{
		SMS.Message message = new SMS.Message();
		ShadowSMSMessage m = ShadowSMSMessage.of(message);
		m.accountId = accountId;
		m.recipients.add(new SMS.Recipient(from));
		m.text = text;
		m.direction = SMS.Direction.incoming;
		m.sentDate = System.currentTimeMillis();
		m.unreadCount = 1;
		final int id = store(message);
		Engine.post(() -> {
			ObserverEx o = ShadowInstanceEx.observer;
			if (o != null)
				o.onIncomingMessage(id);
		});
		return id;
	}

	private static int store(SMS.Message message)
	{
		ShadowSMSMessage.of(message).messageId = ++sLastId;
		sMessages.add(message);
		return sLastId;
	}

	private static void reportState(final int id)
	{
		Engine.post(() -> {
			ObserverEx o = ShadowInstanceEx.observer;
			if (o != null)
				o.onMessageStateChanged(id);
		});
	}

	private static SMS.Message find(int id)
	{
		for (SMS.Message m : sMessages)
		{
			if (ShadowSMSMessage.of(m).messageId == id)
				return m;
		}
		return null;
	}

	/** The part of the messages from start, at most limit of them (all with a negative limit), each a copy. */
	private static SMS.FetchResult page(List<SMS.Message> messages, long start, int limit)
	{
		List<SMS.Message> result = new ArrayList<SMS.Message>();
		for (long i = start; i < messages.size() && (limit < 0 || result.size() < limit); i++)
			result.add(ShadowSMSMessage.copy(messages.get((int) i)));
		return ShadowSMSFetchResult.of(result);
	}

	@Implementation
	protected static synchronized SMS.FetchResult fetchMessages(SMS.FetchConstraint constraints)
	{
		List<SMS.Message> found = new ArrayList<SMS.Message>();
		for (SMS.Message message : sMessages)
		{
			ShadowSMSMessage m = ShadowSMSMessage.of(message);
			if ((constraints.recipients == null || constraints.recipients.equals(m.conversation()))
					&& (constraints.messageId == 0 || constraints.messageId == m.messageId)
					&& (constraints.sentDateFrom == 0 || m.sentDate >= constraints.sentDateFrom)
					&& (constraints.sentDateTo == 0 || m.sentDate < constraints.sentDateTo))
				found.add(message);
		}
		found.sort(constraints.orderDirection == SMS.OrderDirection.ascending ? OLDEST_FIRST : OLDEST_FIRST.reversed());
		return page(found, constraints.startAt, constraints.limit);
	}

	@Implementation
	protected static synchronized SMS.Message fetchMessage(int dbId)
	{
		SMS.Message m = find(dbId);
		return m == null ? null : ShadowSMSMessage.copy(m);
	}

	@Implementation
	protected static synchronized boolean deleteAll()
	{
		sMessages.clear();
		return true;
	}

	@Implementation
	protected static synchronized boolean deleteMessage(int dbId)
	{
		return sMessages.remove(find(dbId));
	}

	@Implementation
	protected static synchronized boolean deleteConversation(String remoteAddress)
	{
		boolean deleted = false;
		for (Iterator<SMS.Message> i = sMessages.iterator(); i.hasNext();)
		{
			if (ShadowSMSMessage.of(i.next()).conversation().equals(remoteAddress))
			{
				i.remove();
				deleted = true;
			}
		}
		return deleted;
	}

	/** Stores a copy of the message as sending; it is delivered (or fails) after the call returns. */
	@Implementation
	protected static synchronized boolean sendMessage(SMS.Message message)
	{
		SMS.Message sent = ShadowSMSMessage.copy(message);
		final ShadowSMSMessage m = ShadowSMSMessage.of(sent);
		m.direction = SMS.Direction.outgoing;
		m.status = SMS.Status.Sending;
		final int id = store(sent);
		reportState(id);
		Engine.post(() -> {
			synchronized (ShadowInstanceExMessaging.class)
			{
				boolean registered = Instance2.Registration.getRegistrationState(m.accountId) == RegistrationState.Registered;
				m.status = registered ? SMS.Status.SendSuccessful : SMS.Status.SendFailed;
			}
			reportState(id);
		});
		return true;
	}

	/** The newest message of each conversation, newest first, with the conversation's unread count. */
	@Implementation
	protected static synchronized SMS.FetchResult fetchTopConversations(int limit, int offset)
	{
		List<SMS.Message> messages = new ArrayList<SMS.Message>(sMessages);
		messages.sort(OLDEST_FIRST.reversed());
		Map<String, SMS.Message> top = new LinkedHashMap<String, SMS.Message>();
		Map<String, Integer> unread = new HashMap<String, Integer>();
		for (SMS.Message message : messages)
		{
			ShadowSMSMessage m = ShadowSMSMessage.of(message);
			top.putIfAbsent(m.conversation(), message);
			unread.merge(m.conversation(), m.unreadCount, Integer::sum);
		}
		SMS.FetchResult result = page(new ArrayList<SMS.Message>(top.values()), offset, limit);
		for (int i = 0; i < result.getFetchedCount(); i++)
		{
			ShadowSMSMessage m = ShadowSMSMessage.of(result.getMessage(i));
			m.unreadCount = unread.get(m.conversation());
		}
		return result;
	}

	@Implementation
	protected static synchronized int getConversationCount()
	{
		Set<String> conversations = new HashSet<String>();
		for (SMS.Message m : sMessages)
			conversations.add(ShadowSMSMessage.of(m).conversation());
		return conversations.size();
	}

	@Implementation
	protected static synchronized int getTotalCount()
	{
		return sMessages.size();
	}

	@Implementation
	protected static synchronized void markConversationRead(String remoteAddress)
	{
		for (SMS.Message message : sMessages)
		{
			ShadowSMSMessage m = ShadowSMSMessage.of(message);
			if (m.conversation().equals(remoteAddress))
				m.unreadCount = 0;
		}
	}

	@Implementation
	protected static synchronized SMS.Message loadDraftMessage(String conversation)
	{
		SMS.Message draft = sDrafts.get(conversation);
		return draft == null ? null : ShadowSMSMessage.copy(draft);
	}

	@Implementation
	protected static synchronized boolean saveDraftMessage(String conversation, SMS.Message draft)
	{
		sDrafts.put(conversation, ShadowSMSMessage.copy(draft));
		return true;
	}

	@Implementation
	protected static synchronized void clearDraftMessage(String conversation)
	{
		sDrafts.remove(conversation);
	}

	@Resetter
	public static synchronized void reset()
	{
		sMessages.clear();
		sDrafts.clear();
		sLastId = 0;
		// Each test is a new process: no screen of an earlier one hears of messages or is the open conversation.
		ReflectionHelpers.setStaticField(Softphone.class, "sMessageStateListener", null);
		ReflectionHelpers.<List<?>>getStaticField(Softphone.class, "sIncomingMessageListeners").clear();
		ListMessageActivity.sInstance = null;
		MainTabActivity.instance = null;
		SoftphoneApplication.sIsSMSNotification = false;
	}
}
