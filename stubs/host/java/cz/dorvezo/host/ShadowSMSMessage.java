package cz.dorvezo.host;

import cz.dorvezo.libsoftphoneEx.SMS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphoneEx.SMS.Message}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. It holds the message's data (the engine's core record) for its message object.
 * A conversation is named by its recipients: each address URL-encoded and followed by '&' (e.g. "%2B123&456&"), as the
 * app splits it and looks a number's conversation up; a recipient's title is its address while the engine knows no other.
 */
@Implements(SMS.Message.class)
public class ShadowSMSMessage
{
	/** The engine's id of the stored message (also its database id); 0 before it is stored. */
	int messageId;
	String accountId = "";
	final List<SMS.Recipient> recipients = new ArrayList<SMS.Recipient>();
	String text = "";
	SMS.Direction direction = SMS.Direction.unknown;
	long sentDate;
	/** 1 for a stored message not yet read; for a conversation's row, the unread messages of the conversation. */
	int unreadCount;
	SMS.Status status = SMS.Status.Initial;

	static ShadowSMSMessage of(SMS.Message message)
	{
		return Shadow.extract(message);
	}

	/** A new message object holding a copy of the message's data, as the engine hands out. */
	static SMS.Message copy(SMS.Message message)
	{
		SMS.Message result = new SMS.Message();
		ShadowSMSMessage from = of(message);
		ShadowSMSMessage to = of(result);
		to.messageId = from.messageId;
		to.accountId = from.accountId;
		for (SMS.Recipient r : from.recipients)
			to.recipients.add(recipient(r));
		to.text = from.text;
		to.direction = from.direction;
		to.sentDate = from.sentDate;
		to.unreadCount = from.unreadCount;
		to.status = from.status;
		return result;
	}

	private static SMS.Recipient recipient(SMS.Recipient r)
	{
		return ReflectionHelpers.callConstructor(SMS.Recipient.class, ClassParameter.from(String.class, r.address),
				ClassParameter.from(String.class, r.title), ClassParameter.from(long.class, r.contactId));
	}

	/** The name of the message's conversation. */
	String conversation()
	{
		StringBuilder b = new StringBuilder();
		for (SMS.Recipient r : recipients)
		{
			try
			{
				b.append(URLEncoder.encode(r.address, "UTF-8")).append('&');
			}
			catch (UnsupportedEncodingException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return b.toString();
	}

	@Implementation
	protected static SMS.Message create()
	{
		return new SMS.Message();
	}

	@Implementation
	protected int getMessageId()
	{
		return messageId;
	}

	@Implementation
	protected String getAccountId()
	{
		return accountId;
	}

	@Implementation
	protected String getRecipients()
	{
		return conversation();
	}

	@Implementation
	protected String getRecipientTitles()
	{
		StringBuilder b = new StringBuilder();
		for (SMS.Recipient r : recipients)
		{
			if (b.length() > 0)
				b.append(',');
			b.append(r.title != null ? r.title : r.address);
		}
		return b.toString();
	}

	@Implementation
	protected String getText()
	{
		return text;
	}

	@Implementation
	protected SMS.Direction getDirection()
	{
		return direction;
	}

	@Implementation
	protected long getSentDate()
	{
		return sentDate;
	}

	@Implementation
	protected int getUnreadCount()
	{
		return unreadCount;
	}

	@Implementation
	protected int getRecipientCount()
	{
		return recipients.size();
	}

	@Implementation
	protected SMS.Recipient getRecipient(int index)
	{
		return recipient(recipients.get(index));
	}

	@Implementation
	protected void addRecipient(SMS.Recipient recipient)
	{
		recipients.add(recipient(recipient));
	}

	@Implementation
	protected SMS.Status getStatus()
	{
		return status;
	}

	@Implementation
	protected void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}

	@Implementation
	protected void setSentDate(long unixtimeMillis)
	{
		sentDate = unixtimeMillis;
	}

	@Implementation
	protected void setText(String text)
	{
		this.text = text;
	}

	@Implementation
	protected void setDirection(SMS.Direction direction)
	{
		this.direction = direction;
	}
}
