package cz.dorvezo.libsoftphoneEx;

import cz.dorvezo.ali.PointerHolder;

public final class SMS
{
	public enum Status
	{
		Initial,
		Sending,
		SendingPartialSuccess,
		SendFailed,
		SendPartialSuccess,
		SendSuccessful,
	};
	
	public enum Direction
	{
		unknown,
		incoming,
		outgoing
	}


	///////////////////////////////////////////////////////////////////////////////


	/** A message recipient. */
	public final static class Recipient
	{
		/**
		 * Sets only the address. title stays null and contactId stays 0, meaning no address book
		 * entry is known.
		 */
		public Recipient(String address)
		{
			this.address = address;
		}
		
		
		///////////////////////////////////////////////////////////////////////////////
		
		
		private Recipient(String address, String title, long contactId)
		{
			// Private, so title and contactId can only be set at construction from inside this
			// class or through JNI.
			this.address = address;
			this.title = title;
			this.contactId = contactId;
		}
		
		
		///////////////////////////////////////////////////////////////////////////////
		
		
		/** destination address (E164, phone number, or SIP URI). */
		public String address;
		
		/** Title (display name) of the recipient. */
		public String title;
		
		/** local address book id (zero when not known). */
		public long contactId = 0;
	}
	
	/** Reference to the associated core data. Do not use directly. */
	public final static class Message extends PointerHolder
	{
		/**
		 * Returns a new message backed by native data. Call release when done with it.
		 */
		public native static Message create();
		
		
		///////////////////////////////////////////////////////////////////////////////


		public native int getMessageId();

		public native String getAccountId();

		/** Comma-separated list of recipient phone numbers */
		public native String getRecipients();

		/** Comma-separated list of recipient titles */
		public native String getRecipientTitles();

		/** text of the message. */
		public native String getText();

		public native Direction getDirection();

		public native long getSentDate();

		/** @return the number of unread messages */
		public native int getUnreadCount();

		/** @return the number of recipients */
		public native int getRecipientCount();

		public native Recipient getRecipient(int index);

		/**
		 * Looks the recipient up by its address string, the same key setRecipientSuccessful takes.
		 */
		public native boolean isRecipientSuccessful(String phoneNumber);

		/** @return the number of recipients for which the status of this message is successful. */
		public native int getSuccessfulRecipientCount();

		/**
		 * @param recipient	the added recipient
        */
		public native void addRecipient(Recipient recipient) throws ReadOnlyException;

		/**
		 * Index-based. Valid indexes lie below getRecipientCount. Throws ReadOnlyException when
		 * the message cannot be modified.
		 */
		public native void setRecipient(int index, Recipient newRecipient) throws ReadOnlyException;

		public native void removeRecipient(int index) throws ReadOnlyException;

		/** @return the message status. */
		public native Status getStatus();

		public native void setAccountId(String accountId) throws ReadOnlyException;

		/**
		 * The value is read as milliseconds since the Unix epoch.
		 */
		public native void setSentDate(long unixtimeMillis) throws ReadOnlyException;

		public native void setText(String text) throws ReadOnlyException;

		public native void setDirection(Direction direction) throws ReadOnlyException;
		
		public native void setUnread() throws ReadOnlyException;
		

		///////////////////////////////////////////////////////////////////////////////


		public native boolean isDirty();
		
		
		/**
		 * Marks the message as successful for a particular `phoneNumber`.
		 *
		 * @param phoneNumber	the recipient address
		 */
		public native boolean setRecipientSuccessful(String phoneNumber) throws ReadOnlyException;

		
		///////////////////////////////////////////////////////////////////////////////


		@Override
		public native void release();
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	
	
	public enum OrderDirection
	{
		ascending,
		descending,
	}
	
	
	///////////////////////////////////////////////////////////////////////////////


	public final static class FetchConstraint
	{
		/**
		 * Defaults: start at index 0, no limit (-1), newest first, date bounds 0, messageId 0, and
		 * recipients null.
		 */
		public FetchConstraint()
		{
		}
		
		
		///////////////////////////////////////////////////////////////////////////////
		
		
		private FetchConstraint(long startAt, int limit, OrderDirection orderDirection, long sentDateFrom, long sentDateTo, int messageId, String recipients)
		{
			this.startAt = startAt;
			this.limit = limit;
			this.orderDirection = orderDirection;
			this.sentDateFrom = sentDateFrom;
			this.sentDateTo = sentDateTo;
			this.messageId = messageId;
			this.recipients = recipients;
		}
		
		
		///////////////////////////////////////////////////////////////////////////////
		
		
		/** 0-based index starting the range. */
		public long startAt = 0;
		
		/**
		 * If set, only this given number of messages will be returned in the result.
		 * You can use it with startAt attribute, if you don't want to fetch all the messages
		 */
		public int limit = -1; /// no limit
		
		/** Ascending or descending date order. */
		public OrderDirection orderDirection = OrderDirection.descending;
		
		/** Messages sent since that date/time. */
		public long sentDateFrom = 0;
		
		/** Messages sent before that date/time. */
		public long sentDateTo = 0;
		
		/** Database Id of interesting message. */
		public int messageId = 0;
		
		/** Comma-separated list of recipient phone numbers */
		public String recipients;
	}


	///////////////////////////////////////////////////////////////////////////////


	public final static class FetchResult extends PointerHolder
	{
		/**
		 * Private, so results come only from native fetches such as fetchMessages and
		 * fetchTopConversations.
		 */
		private FetchResult()
		{
		}
		
		
		///////////////////////////////////////////////////////////////////////////////
		
		
		/** @return the number of fetched messages. */
		public native int getFetchedCount();

		/** @return the number of total messages that match the query. */
		public native int getTotalCount();

		/** @return whether the result is empty. */
		public native boolean isEmpty();
		
		public native Message getMessage(int index);
		
		/**
		 * Unlike getMessage, this takes the message out of the result.
		 */
		public native Message removeMessage(int index);


		///////////////////////////////////////////////////////////////////////////////


		@Override
		public native void release();
	}


	///////////////////////////////////////////////////////////////////////////////
}
